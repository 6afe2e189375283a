<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.nat.*" %><%
// All active NAT rules; a row removed and saved deletes its rule. Each handler renders once: it
// records the lines it shows.
NAT nat = new NAT();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
if (save) {
    nat.saveOverviewValues((NatConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci, form.getMultiplicity()[0]);
}
NatConfigHandler handler = null;
if (form == null || save) {
    handler = new NatConfigHandler(ci);
    form = newForm(session, template, "overviewActiveRules", nat.getCardList(ci.getFile(), lang), handler);
    if (save) saved(form, null);
}
out.print(show(form, "overview.jsp", handler, new int[] { handler == null ? 0 : handler.getMultiplicity() }, ci));
%>
<%= Control.closeHtml() %>
