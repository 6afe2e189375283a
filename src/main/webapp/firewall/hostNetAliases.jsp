<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// Host and network aliases: name and address or network.
// The handler that showed the rows saves them: it remembers the names shown, for renames and the
// in-use check.
Firewall firewall = new Firewall();
FormHandler form = submitted(request);

boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? firewall.saveHostNetValues((FirewallAliasConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]) : null;
FirewallAliasConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new FirewallAliasConfigHandler(ci, FirewallAliasConfigHandler.FOR_HOSTS);
    form = newForm(session, template, "hostNetAliases", firewall.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, ci.getFile(), handler, new int[] { handler == null ? 0 : handler.getNrOfElements() }, ci));
%>
<%= Control.closeHtml() %>
