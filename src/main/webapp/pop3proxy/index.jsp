<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.pop3proxy.*" %><%
// Virus scanner, spam check, HTML, the proxy port and the interfaces whose POP3 traffic is redirected
// to it (the checkboxes come from the handler as they are), Bayes and the SpamAssassin preferences.
// The handler that showed the page saves it: it knows the port the old redirects use.
Pop3proxy proxy = new Pop3proxy();
FormHandler form = submitted(request);
Pop3proxyConfigHandler shown = form == null ? null : (Pop3proxyConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? proxy.saveValues(shown, request, shown.getNrOfInterfaces(), ci) : null;
Pop3proxyConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = shown = new Pop3proxyConfigHandler(ci);
    form = newForm(session, template, "commonSettings", proxy.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
StringBuffer interfaces = new StringBuffer("<p>" + lang.getText("transparentProxy") + ": ");
for (int i = 1; i <= shown.getNrOfInterfaces(); i++) interfaces.append(shown.getValue("interfaceName_1_" + i)).append(" &nbsp; ");
out.print(show(form, "index.jsp", handler, new int[0], ci).replace("</form>", interfaces + "</p></form>"));
%>
<%= Control.closeHtml() %>
