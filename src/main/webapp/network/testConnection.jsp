<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.network.Network,at.gibraltar.webadmin.modules.system.SystemConfigHandler,at.gibraltar.webadmin.modules.system.SystemConst" %><%
// The connection test: the appliance pings the host given and shows what ping printed.
FormHandler form = submitted(request);
SystemConfigHandler handler = null;
String answer = "";
if (form == null) {
    handler = new SystemConfigHandler(ci);
    form = newForm(session, template, "connectionTest", new Network().getCardList(Network.PING, "", ci), handler);
} else if (valid(form, request, lang)) {
    try {
        answer = Helper.convertToHTML(Command.executeCommand("ping -c 3 -w 10 " + request.getParameter(SystemConst.PING_HOST), false, ci, null), ci);
    } catch (ExitCodeException unreachable) {
        answer = unreachable.getMessage();
    }
}
out.print(show(form, "testConnection.jsp", handler, new int[0], ci));
%>
<p><%= answer %></p>
<%= Control.closeHtml() %>
