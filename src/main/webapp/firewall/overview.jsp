<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// All active rules; a row removed and saved deletes its rule. Each handler renders once: it records
// the lines it shows.
Firewall firewall = new Firewall();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
if (save) {
    firewall.saveOverviewValues((FirewallConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]);
}
FirewallConfigHandler handler = null;
if (form == null || save) {
    handler = new FirewallConfigHandler(ci);
    form = newForm(session, template, "overviewActiveRules", firewall.getCardList(ci.getFile(), ci), handler);
    if (save) saved(form, null);
}
out.print(show(form, "overview.jsp", handler, new int[] { handler == null ? 0 : handler.getMultiplicity() }, ci));
%>
<%= Control.closeHtml() %>
