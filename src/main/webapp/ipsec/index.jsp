<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/ipsec/module.jspf" %><%
// IPsec via the default route or on chosen interfaces (their checkboxes come from the handler as
// they are), NAT traversal, and starting or stopping ipsec (?newstat=1|0). The Ipsec object lives in
// the session, the handler that showed the page saves it.
if ("1".equals(request.getParameter("newstat"))) ipsec.runIpsec(ci);
else if ("0".equals(request.getParameter("newstat"))) ipsec.stopIpsec(ci);
FormHandler form = submitted(request);
BasicIPSecConfigHandler shown = form == null ? null : (BasicIPSecConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? ipsec.saveBasicValues(shown, request, ci, shown.getNrOfDevices()) : null;
BasicIPSecConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = shown = new BasicIPSecConfigHandler(ci);
    form = newForm(session, template, "commonSettings", ipsec.getBasicCardList(ci.getFile(), lang), handler);
}
if (save) saved(form, errors);
String html = show(form, "index.jsp", handler, new int[0], ci);
StringBuffer devices = new StringBuffer("<p>");
for (int i = 1; i <= shown.getNrOfDevices(); i++) devices.append(shown.getValue("device_1_" + i)).append(" &nbsp; ");
out.print(html.replace("</form>", devices + "</p></form>"));
%>
<p>ipsec: <%= ipsec.getStopRunLink(ci) %></p>
<%= Control.closeHtml() %>
