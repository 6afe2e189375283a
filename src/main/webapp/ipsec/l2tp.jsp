<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ipsec.*,at.gibraltar.webadmin.modules.pptp.PPTPConfigHandler" %><%
// The L2TP server: local address, the range handed to clients, domain, DNS and WINS server.
Ipsec ipsec = new Ipsec();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? ipsec.saveL2tpValues((PPTPConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
PPTPConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new PPTPConfigHandler(ci, true);
    form = newForm(session, template, "l2tp", ipsec.getBasicCardList(ci.getFile(), lang), handler);
}
if (save) saved(form, errors);
out.print(show(form, "l2tp.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
