<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// The content filters of the proxy: virus scanners, the URL filter and the cookie, ActiveX,
// JavaScript and Flash filters.
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
FilterConfigHandler handler = null;
if (form == null) {
    handler = new FilterConfigHandler(ci);
    form = newForm(session, template, "contentFilter", proxy.getCardList(ci.getFile(), ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, proxy.saveFilterValues(0, (FilterConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "filter.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
