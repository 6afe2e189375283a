<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/ipsec/module.jspf" %><%
// The connections with their state: start, stop, standby and activate them (the state buttons come
// from the handler as they are), open one (detail.jsp, named by the session's conn_name) or a new one, and delete by removing rows.
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
BasicIPSecConfigHandler shown = form == null ? null : (BasicIPSecConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean reload = form == null, saving = false;
ErrorMsgHandler errors = null;
if (form != null) {
    String[] parts = pressed.split("_");
    if (pressed.startsWith("edit_") || pressed.startsWith("new")) {
        int step = ipsec.reactOnButton("button_" + parts[0] + "_2_" + (parts.length > 2 ? parts[2] : "0"), ci);
        if (step == 1) session.setAttribute("conn_name", ipsec.getCurLabel());
        else session.removeAttribute("conn_name");
        out.clearBuffer();
        response.sendRedirect("detail.jsp");
        return;
    } else if (parts.length == 3 && "start activate deactivate stop".indexOf(parts[0]) >= 0) {
        ConnectionInfo conn = shown.getAllConnections()[Integer.parseInt(parts[2]) - 1];
        if (parts[0].equals("start")) ipsec.startIPSecConnection(conn.status, conn.label, ci);
        else if (parts[0].equals("activate")) ipsec.activateIPSecConnection(conn.status, conn.label, ci);
        else if (parts[0].equals("deactivate")) ipsec.deactivateIPSecConnection(conn.status, conn.label, ci);
        else ipsec.stopIPSecConnection(conn.status, conn.label, ci);
        reload = true;
    } else if (valid(form, request, lang)) {
        errors = ipsec.saveTunnelValues(shown, request, ci, form.getMultiplicity()[0]);
        saving = reload = true;
    }
}
BasicIPSecConfigHandler handler = null;
if (reload) {
    ipsec.init(ci);
    handler = shown = new BasicIPSecConfigHandler(ipsec.getConnectionList(ci), ipsec.getInterfaceList(), ipsec.getConfigSetup(), ci);
    form = newForm(session, template, "tunnel", ipsec.getBasicCardList(ci.getFile(), lang), handler);
}
if (saving) saved(form, errors);
%>
<form method="post" action="tunnel.jsp"><input type="hidden" name="<%= IDENTIFIER %>" value="<%= form.getIdentifier() %>">
<table><% for (int i = 1; i <= shown.getAllConnections().length; i++) { %>
  <tr><td><%= shown.getAllConnections()[i - 1].label %></td><td><%= shown.getValue("connStatus_1_" + i) %></tr><% } %>
</table></form>
<%= show(form, "tunnel.jsp", handler, new int[] { shown.getAllConnections().length }, ci) %>
<%= Control.closeHtml() %>
