<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/ipsec/module.jspf" %><%
// Host and CA certificates with subject and expiry: delete them by removing rows, generate a host
// certificate or a client certificate (PKCS#12, sent as a download), or upload one (certUpload.jsp).
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
CertConfigHandler shown = form == null ? null : (CertConfigHandler) session.getAttribute(ControlInfo.HANDLER);
ErrorMsgHandler errors = null;
boolean save = form != null && valid(form, request, lang);
if (save && pressed.startsWith("clientCert")) {
    errors = ipsec.generateClientCert(request, ci);
    if (errors == null && new java.io.File(CertConfigHandler.CLIENT_CERT_NAME).exists()) {
        out.clearBuffer();
        Download.generateDownload(response, CertConfigHandler.CLIENT_CERT_NAME, true);
        return;
    }
} else if (save && pressed.startsWith("generate")) {
    errors = ipsec.generateCert(request, ci);
} else if (save) {
    errors = ipsec.saveCertValues(shown, request, ci, form.getMultiplicity());
}
CertConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = shown = new CertConfigHandler(ci);
    form = newForm(session, template, "certs", ipsec.getBasicCardList(ci.getFile(), lang), handler);
}
if (save) saved(form, errors);
%>
<p><a href="certUpload.jsp?dir=certs"><%= lang.getText("hostCertificates") %></a> &nbsp;
<a href="certUpload.jsp?dir=cacerts"><%= lang.getText("caCertificates") %></a> &nbsp;
<a href="certUpload.jsp?dir=private"><%= lang.getText("privateKeys") %></a></p>
<%= show(form, "certs.jsp", handler, new int[] { shown.getNrOfUserCerts(), shown.getNrOfCaCerts() }, ci) %>
<%= Control.closeHtml() %>
