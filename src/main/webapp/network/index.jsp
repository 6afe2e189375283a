<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.network.*" %><%
// The name servers dnscache asks for each domain.
Network network = new Network();
FormHandler form = submitted(request);
DnsConfigHandler handler = null;
int entries = 0;
boolean save = form != null && valid(form, request, lang);
if (save) {
    int duplicate = network.saveDnsValues(form.getMultiplicity()[0], (DnsConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
    if (duplicate >= 0) {
        form.addTranslatedErrorMsg("domain_1_" + (duplicate + 1), "doubleEntry");
        save = false;
    }
}
if (form == null || save) {
    handler = new DnsConfigHandler(ci);
    entries = handler.getNameserverEntries();
    form = newForm(session, template, "dnsForwarders", network.getCardList(Network.DNS, "", ci), handler);
    if (save) saved(form, null);
}
out.print(show(form, "index.jsp", handler, new int[] { entries }, ci));
%>
<%= Control.closeHtml() %>
