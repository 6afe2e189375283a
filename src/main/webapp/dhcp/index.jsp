<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.dhcp.*" %><%
// The global DHCP settings: domain, default and maximum lease time (shown in minutes).
DHCP dhcp = new DHCP();
FormHandler form = submitted(request);
DHCPConfigHandler handler = null;
if (form == null) {
    handler = new DHCPConfigHandler("", ci);
    form = newForm(session, template, "commonSettings", dhcp.getCardList(ci.getFile(), "", lang, ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, dhcp.saveBasicValues((DHCPConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "index.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
