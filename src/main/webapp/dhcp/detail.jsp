<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.dhcp.*" %><%
// DHCP on one interface: on or off, its subnet, ranges, DNS servers, routers, WINS servers and fixed
// addresses. The handler that showed the page saves it; after a save a new one reads the file.
DHCP dhcp = new DHCP();
String device = request.getParameter("device");
FormHandler form = submitted(request);
DHCPConfigHandler handler = null;
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = null;
if (save) {
    errors = dhcp.saveDetailValues(form.getMultiplicity(), (DHCPConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
}
if (form == null || (save && errors == null)) {
    handler = new DHCPConfigHandler(device, ci);
    form = newForm(session, template, "commonSettings", dhcp.getCardList(ci.getFile(), device, lang, ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "detail.jsp?device=" + device, handler, handler == null ? null
    : new int[] { handler.getRangeEntries(), handler.getDnsEntries(), handler.getRouterEntries(), handler.getWinsEntries(), handler.getFixedIPs() }, ci));
%>
<%= Control.closeHtml() %>
