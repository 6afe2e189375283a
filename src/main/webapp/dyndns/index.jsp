<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.dyndns.*,at.gibraltar.webadmin.modules.services.Services" %><%
DynDns dyndns = new DynDns();
FormHandler form = submitted(request);
DynDnsConfigHandler handler = null;
if (form == null) {
    handler = new DynDnsConfigHandler(ci);
    form = newForm(session, template, "dyndns", dyndns.getCardList(ci.getFile(), ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, dyndns.saveBasicValues((DynDnsConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "index.jsp", handler, new int[0], ci));
%>
<p>ddclient: <%= lang.getText(Services.isRunning("ddclient", ci) ? LangConst.RUNNING : LangConst.STOPPED) %></p>
<%= Control.closeHtml() %>
