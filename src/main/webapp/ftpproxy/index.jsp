<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ftpproxy.*" %><%
// The outgoing transparent FTP proxy (frox): port, the interfaces whose FTP is redirected to it,
// virus scanner and local cache. The interface checkboxes come from the handler as they are.
Ftpproxy ftpproxy = new Ftpproxy();
FormHandler form = submitted(request);
FtpproxyConfigHandler handler = null;
boolean save = form != null && valid(form, request, lang);
FtpproxyConfigHandler shown = form == null ? null : (FtpproxyConfigHandler) session.getAttribute(ControlInfo.HANDLER);
ErrorMsgHandler errors = save ? ftpproxy.saveFroxValues(shown, request, shown.getNrOfInterfaces(), ci) : null;
if (form == null || (save && errors == null)) {
    handler = new FtpproxyConfigHandler(ci);
    form = newForm(session, template, "outgoingUpperCase", ftpproxy.getCardList(ci.getFile(), ci), handler);
    shown = handler;
}
if (save) saved(form, errors);
StringBuffer interfaces = new StringBuffer("<p>" + lang.getText("redirectedInterfaces") + ": ");
for (int i = 1; i <= shown.getNrOfInterfaces(); i++) interfaces.append(shown.getValue("interfaceName_1_" + i)).append(" &nbsp; ");
out.print(show(form, "index.jsp", handler, new int[0], ci).replace("</form>", interfaces + "</p></form>"));
%>
<%= Control.closeHtml() %>
