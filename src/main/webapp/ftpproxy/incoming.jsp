<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ftpproxy.*" %><%
// The incoming FTP reverse proxy (ftp-proxy): the server it forwards to and the transfer mode.
Ftpproxy ftpproxy = new Ftpproxy();
FormHandler form = submitted(request);
FtpproxyConfigHandler handler = null;
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? ftpproxy.saveValues((FtpproxyConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
if (form == null || (save && errors == null)) {
    handler = new FtpproxyConfigHandler(ci);
    form = newForm(session, template, "incomingUpperCase", ftpproxy.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "incoming.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
