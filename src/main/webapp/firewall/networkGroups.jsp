<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// The network groups; a group removed and saved is deleted unless a rule uses it.
// The handler that showed the rows saves them: it remembers the names shown, for renames and the
// in-use check.
Firewall firewall = new Firewall();
FormHandler form = submitted(request);
if (form != null && (Helper.getPressedButton(request).startsWith("edit_") || Helper.getPressedButton(request).startsWith("newGroup"))) {
    String pressed = Helper.getPressedButton(request);
    out.clearBuffer();
    response.sendRedirect(pressed.startsWith("edit_") ? "networkGroupDetails.jsp?group=" + request.getParameter("groupName_1_" + pressed.substring(pressed.lastIndexOf(95) + 1)) : "networkGroupDetails.jsp");
    return;
}
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? firewall.saveNetworkGroupOverviewValues((FirewallAliasConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]) : null;
FirewallAliasConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new FirewallAliasConfigHandler(ci, FirewallAliasConfigHandler.FOR_NET_GROUP_OVERVIEW);
    form = newForm(session, template, "networkGroups", firewall.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, ci.getFile(), handler, new int[] { handler == null ? 0 : handler.getNrOfElements() }, ci));
%>
<%= Control.closeHtml() %>
