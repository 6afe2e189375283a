<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// One port group (?group=NAME, none for a new one): its name, protocol and port aliases.
// The handler that showed the rows saves them: it remembers the names shown, for renames and the
// in-use check.
Firewall firewall = new Firewall();
FormHandler form = submitted(request);
String group = request.getParameter("group");
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? firewall.savePortGroupDetailValues((FirewallAliasConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]) : null;
FirewallAliasConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new FirewallAliasConfigHandler(ci, group, FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL);
    form = newForm(session, template, "portGroups", firewall.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, ci.getFile() + (group == null ? "" : "?group=" + group), handler, new int[] { handler == null ? 0 : handler.getNrOfElements() }, ci));
%>
<%= Control.closeHtml() %>
