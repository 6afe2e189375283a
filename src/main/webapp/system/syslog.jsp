<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// The newest lines of the syslog, newest first; the page reloads itself while the refresh runs.
SystemConfigHandler handler = new SystemConfigHandler(ci);
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
if (form != null && (pressed.startsWith("start") || pressed.startsWith("stop"))) {
    handler.setValue("REFRESH_STARTED", pressed.startsWith("start") ? "1" : "0", ci);
    handler.commitConfigHandler(ci);
    handler = new SystemConfigHandler(ci);
} else if (form != null && valid(form, request, lang)) {
    handler.setValue("FREQUENCY", request.getParameter("FREQUENCY"), ci);
    handler.setValue("NUMBER_OF_SYSLOGS", request.getParameter("NUMBER_OF_SYSLOGS"), ci);
    handler.commitConfigHandler(ci);
    handler = new SystemConfigHandler(ci);
} else if (form != null) {
    handler = null;
}
if (handler != null) {
    int lines = Integer.parseInt(handler.getValue("NUMBER_OF_SYSLOGS").trim());
    handler.initHandlerForSyslog(lines);
    form = newForm(session, template, "syslogs", new SystemModule().getCardList(ci.getFile(), lang, false), handler);
    if (handler.getValue("TO_REFRESH").trim().equals("1")) {
        form.setMetaRefresh(true);
        form.setRefreshValue(Integer.parseInt(handler.getValue("FREQUENCY").trim()));
    }
    out.print(show(form, "syslog.jsp", handler, new int[] { lines }, ci));
} else {
    out.print(show(form, "syslog.jsp", null, null, ci));
    handler = new SystemConfigHandler(ci);
}
%>
<form method="post" action="syslog.jsp"><input type="hidden" name="<%= IDENTIFIER %>" value="<%= form.getIdentifier() %>">
<%= handler.getValue("REFRESH_STARTED") %></form>
<%= Control.closeHtml() %>
