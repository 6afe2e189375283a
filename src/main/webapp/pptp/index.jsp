<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.pptp.*" %><%
// The PPTP server: local address with its mask, the range handed to clients, domain, DNS and WINS
// server; pptpd restarts when it runs.
PPTP pptp = new PPTP();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? pptp.saveBasicValues((PPTPConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
PPTPConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new PPTPConfigHandler(ci);
    form = newForm(session, template, "commonSettings", pptp.getCardList("index.jsp", ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "index.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
