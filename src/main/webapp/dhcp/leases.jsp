<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.dhcp.*" %><%
// The active leases of the DHCP server, read only.
LeaseConfigHandler handler = new LeaseConfigHandler(ci);
FormHandler form = newForm(session, template, "dhcpLeases", new DHCP().getCardList(ci.getFile(), "", lang, ci), handler);
out.print(show(form, "leases.jsp", handler, new int[] { handler.getNrOfLeases() }, ci));
%>
<%= Control.closeHtml() %>
