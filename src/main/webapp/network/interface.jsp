<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.network.*" %><%
// One interface, chosen by its MAC address: alias, start at boot, DHCP or static addresses, and its
// live state. The handler that showed the page saves it: it remembers the alias and addresses shown.
Network network = new Network();
String mac = request.getParameter(Network.MAC), origin = request.getParameter(Network.ORIGIN_NAME);
if (mac == null) {
    // without a MAC (the menu's link) the first interface is shown
    EthernetInfo first = network.getEthernetInterfaceList(ci, false)[0];
    mac = first.macAddress;
    origin = first.name;
}
mac = mac.replace('x', ':');
FormHandler form = submitted(request);
InterfaceConfigHandler handler = null;
if (form == null) {
    handler = new InterfaceConfigHandler(mac, origin, ci);
    form = newForm(session, template, "interfaces", network.getCardList(Network.INTERFACE, mac, ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, network.saveEthernetValues(form.getMultiplicity()[0], (InterfaceConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
InterfaceConfigHandler shown = (InterfaceConfigHandler) session.getAttribute(ControlInfo.HANDLER);
out.print(show(form, "interface.jsp?" + Network.MAC + "=" + mac.replace(':', 'x') + "&" + Network.ORIGIN_NAME + "=" + origin,
        handler, new int[] { handler == null ? 0 : handler.getMultiplicity() }, ci));
%>
<%= network.getActConfiguration(shown.getIfaceName(), lang, mac, ci) %>
<%= Control.closeHtml() %>
