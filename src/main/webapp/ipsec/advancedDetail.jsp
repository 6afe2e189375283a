<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/ipsec/module.jspf" %><%
// The advanced parameters of the session's connection (conn_name): type, PFS, compression, keying
// tries, key life and the IKE and ESP algorithms (their checkboxes come from the handler as they are).
int[] algorithms = { SpecialIpsecConfigHandler.nrOfElements("IKE"), SpecialIpsecConfigHandler.nrOfElements("ESP") };
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? ipsec.saveAdvancedDetailValues(algorithms, (SpecialIpsecConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
SpecialIpsecConfigHandler handler = new SpecialIpsecConfigHandler((String) session.getAttribute("conn_name"), ci, false);
boolean fresh = form == null || (save && errors == null);
if (fresh) form = newForm(session, template, "advancedKey", ipsec.getDetailCardList(ci.getFile(), lang), handler);
if (save) saved(form, errors);
StringBuffer boxes = new StringBuffer("<p>IKE: ");
for (int i = 1; i <= algorithms[0]; i++) boxes.append(handler.getValue("ike_1_" + i)).append(" &nbsp; ");
boxes.append("</p><p>ESP: ");
for (int i = 1; i <= algorithms[1]; i++) boxes.append(handler.getValue("esp_1_" + i)).append(" &nbsp; ");
out.print(show(form, "advancedDetail.jsp", fresh ? handler : null, new int[0], ci).replace("</form>", boxes + "</p></form>"));
%>
<%= Control.closeHtml() %>
