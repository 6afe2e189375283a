<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.services.*" %><%
// One service: its command, boot state and run levels, and a link that starts or stops it.
final String SERVICE = "service";
if (request.getParameter(SERVICE) != null) {
    session.setAttribute(SERVICE, new CommonServicesConfigHandler(ci).getServiceObject("service_1_" + Integer.parseInt(request.getParameter(SERVICE))));
}
ServiceObject service = (ServiceObject) session.getAttribute(SERVICE);
if ("start".equals(request.getParameter("msg"))) Services.startService(service.getSkriptName(), ci);
else if ("stop".equals(request.getParameter("msg"))) Services.stopService(service.getSkriptName(), ci);
DetailServiceConfigHandler handler = new DetailServiceConfigHandler(service);
FormHandler form = newForm(session, template, "services", null, handler);
out.print(show(form, "serviceDetails.jsp", handler, new int[0], ci));
%>
<p><%= lang.getText(Services.isRunning(service.getSkriptName(), ci) ? LangConst.RUNNING : LangConst.STOPPED) %>: <%= handler.getValue("ManuellStartStop") %></p>
<%= Control.closeHtml() %>
