<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// The URLs the content filters leave alone, and the blacklisted domains (with a dot) and URL
// patterns (without).
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
ExceptionConfigHandler handler = null;
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? proxy.saveExceptionValues(form.getMultiplicity(), (ExceptionConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
if (form == null || (save && errors == null)) {
    handler = new ExceptionConfigHandler(ci);
    form = newForm(session, template, "contentExceptions", proxy.getCardList(ci.getFile(), ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "exceptions.jsp", handler, handler == null ? null : new int[] { handler.getNrOfCategories(), handler.getNrOfDomains() }, ci));
%>
<%= Control.closeHtml() %>
