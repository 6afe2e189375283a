<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ipsec.*,at.gibraltar.webadmin.modules.pptp.*" %><%
// One L2TP user (?user=NAME, none for a new one): name, password and a fixed address or any.
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? new PPTP().saveUserDetailValues((UserDetailConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
UserDetailConfigHandler handler = null;
if (form == null) {
    handler = new UserDetailConfigHandler(request.getParameter("user"), ci, true);
    form = newForm(session, template, "user", new Ipsec().getBasicCardList("l2tpUsers.jsp", lang), handler);
}
if (save) saved(form, errors);
out.print(show(form, "l2tpUserDetail.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
