<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ipsec.*,at.gibraltar.webadmin.modules.pptp.*" %><%
// The L2TP users: a user removed and saved is deleted; edit or add one in l2tpUserDetail.jsp.
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
if (form != null && (pressed.startsWith("edit_") || pressed.startsWith("new"))) {
    out.clearBuffer();
    response.sendRedirect(pressed.startsWith("edit_") ? "l2tpUserDetail.jsp?user=" + java.net.URLEncoder.encode(request.getParameter("userName_1_" + pressed.substring(pressed.lastIndexOf('_') + 1)), "UTF-8") : "l2tpUserDetail.jsp");
    return;
}
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? new PPTP().saveUserOverviewValues(form.getMultiplicity()[0], (UserOverviewConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
UserOverviewConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new UserOverviewConfigHandler(ci, true);
    form = newForm(session, template, "user", new Ipsec().getBasicCardList(ci.getFile(), lang), handler);
}
if (save) saved(form, errors);
out.print(show(form, "l2tpUsers.jsp", handler, new int[] { handler == null ? 0 : handler.getNrOfL2tpUsers() }, ci));
%>
<%= Control.closeHtml() %>
