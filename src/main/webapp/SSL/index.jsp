<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.SSL.*" %><%
SSL ssl = new SSL();
FormHandler form = submitted(request);
SSLConfigHandler handler = null;
if (form == null) {
    handler = new SSLConfigHandler(ci);
    form = newForm(session, template, "sslTunnel", ssl.getCardList(ci.getFile(), ci), handler);
} else if (valid(form, request, lang)) {
    ErrorMsgHandler errors = ssl.saveBasicValues(form.getMultiplicity()[0], (SSLConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
    saved(form, errors);
    if (errors == null) {
        // the handler does not refresh its tunnels when it saves: the next one reads them anew
        handler = new SSLConfigHandler(ci);
        session.setAttribute(ControlInfo.HANDLER, handler);
    }
}
out.print(show(form, "index.jsp", handler, new int[] { handler == null ? 0 : handler.getEntries() }, ci));
%>
<%= Control.closeHtml() %>
