<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.pop3proxy.*" %><%
// Renaming dangerous attachments on or off, and the list of their extensions.
Pop3proxy proxy = new Pop3proxy();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? proxy.saveRenattachValues((Pop3proxyConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, form.getMultiplicity(), ci) : null;
Pop3proxyConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new Pop3proxyConfigHandler(ci);
    form = newForm(session, template, "renattachLabel", proxy.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "renattach.jsp", handler, new int[] { handler == null ? 0 : handler.getNrOfExtensions() }, ci));
%>
<%= Control.closeHtml() %>
