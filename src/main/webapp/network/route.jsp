<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.network.*" %><%
// The default gateway and the static routes, each written to the interface whose subnet holds its gateway.
Network network = new Network();
FormHandler form = submitted(request);
RouteConfigHandler handler = null;
if (form == null) {
    handler = new RouteConfigHandler();
    form = newForm(session, template, "routing", network.getCardList(Network.ROUTING, "", ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, network.saveRouteValues(form.getMultiplicity()[0], (RouteConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "route.jsp", handler, new int[] { handler == null ? 0 : handler.getRoutes() }, ci));
%>
<%= Control.closeHtml() %>
