<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// The proxy's memory and disk cache.
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
HttpProxyHandler handler = null;
if (form == null) {
    handler = new HttpProxyHandler(ci);
    form = newForm(session, template, "cache", proxy.getCardList(ci.getFile(), ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, proxy.saveCacheValues(0, (HttpProxyHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "cache.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
