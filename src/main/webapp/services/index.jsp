<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.services.*" %><%
// Every visible service with its run state and its start, stop and restart buttons, and the boot
// state of each, saved together.
Services services = new Services();
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
String done = null;
if (form != null && (pressed.startsWith("start_") || pressed.startsWith("stop_") || pressed.startsWith("restart_"))) {
    String script = ((CommonServicesConfigHandler) session.getAttribute(ControlInfo.HANDLER)).getServiceObject("button_" + pressed).getSkriptName();
    if (pressed.startsWith("start_")) Services.startService(script, ci);
    else if (pressed.startsWith("stop_")) Services.stopService(script, ci);
    else Services.restartService(script, ci, true);
    done = "okStartStopService";
} else if (form != null && valid(form, request, lang)) {
    services.saveServices((CommonServicesConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
    done = "okSaveServices";
}
CommonServicesConfigHandler handler = null;
if (form == null || done != null) {
    handler = new CommonServicesConfigHandler(ci);
    form = newForm(session, template, "services", null, handler);
    if (done != null) form.addSuccessMsg(done);
}
CommonServicesConfigHandler shown = (CommonServicesConfigHandler) session.getAttribute(ControlInfo.HANDLER);
%>
<form method="post" action="index.jsp"><input type="hidden" name="<%= IDENTIFIER %>" value="<%= form.getIdentifier() %>">
<table><% for (int i = 1; i <= shown.getNbServices(); i++) { %>
  <tr><td><a href="serviceDetails.jsp?service=<%= i %>"><%= shown.getValue("script_1_" + i) %></a></td><td><%= shown.getValue("state_1_" + i) %></tr><% } %>
</table></form>
<%= show(form, "index.jsp", handler, new int[] { shown.getNbServices() }, ci) %>
<%= Control.closeHtml() %>
