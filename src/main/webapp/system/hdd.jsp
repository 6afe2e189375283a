<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// The hard disk the appliance uses, and with it the save target on that disk.
SystemModule system = new SystemModule();
FormHandler form = submitted(request);
HddConfigHandler handler = null;
if (form == null) {
    handler = new HddConfigHandler(ci);
    form = newForm(session, template, "hddConfig", system.getCardList(ci.getFile(), lang, false), handler);
} else if (valid(form, request, lang)) {
    saved(form, system.saveHddValues((HddConfigHandler) session.getAttribute(ControlInfo.HANDLER), ci, request.getParameter(HddConfigHandler.USED_DISC)));
}
out.print(show(form, "hdd.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
