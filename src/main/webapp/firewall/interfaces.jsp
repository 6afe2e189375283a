<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// Additional firewall interfaces (ppp, tun, ...); a renamed one is renamed in the rules, one still in use is kept.
// The handler that showed the rows saves them: it remembers the names shown, for renames and the
// in-use check.
Firewall firewall = new Firewall();
FormHandler form = submitted(request);

boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? firewall.saveInterfaceValues((FirewallInterfaceConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]) : null;
FirewallInterfaceConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new FirewallInterfaceConfigHandler();
    form = newForm(session, template, "additionalInterfaces", firewall.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, ci.getFile(), handler, new int[] { handler == null ? 0 : handler.getNrOfInterfaces() }, ci));
%>
<%= Control.closeHtml() %>
