<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// The proxy port, host names in the log, and the interfaces whose web traffic is redirected to the
// proxy (the checkboxes come from the handler as they are). The handler that showed the page saves
// it: it knows the port the old redirects use.
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
HttpProxyHandler handler = null;
HttpProxyHandler shown = form == null ? null : (HttpProxyHandler) session.getAttribute(ControlInfo.HANDLER);
if (form == null) {
    handler = shown = new HttpProxyHandler(ci);
    form = newForm(session, template, "commonSettings", proxy.getCardList(ci.getFile(), ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, proxy.saveBasicValues(shown.getInterfaces(), shown, request, ci));
}
StringBuffer interfaces = new StringBuffer("<p>" + lang.getText("transparentProxy") + ": ");
for (int i = 1; i <= shown.getInterfaces(); i++) interfaces.append(shown.getValue("interfaceName_1_" + i)).append(" &nbsp; ");
out.print(show(form, "index.jsp", handler, new int[0], ci).replace("</form>", interfaces + "</p></form>"));
%>
<%= Control.closeHtml() %>
