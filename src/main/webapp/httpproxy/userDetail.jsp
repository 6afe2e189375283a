<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// One proxy user (?user=NAME, none for a new one): its name and its password.
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
UserConfigHandler handler = null;
if (form == null) {
    handler = new UserConfigHandler(ci);
    handler.initForOverview();
    String user = request.getParameter("user"), hash = null;
    for (int i = 1; i <= handler.getNrOfUsers(); i++) {
        if (handler.getValue("userName_1_" + i).equals(user)) hash = handler.getValue("userPass_1_" + i);
    }
    handler.initForDetail(user, hash);
    form = newForm(session, template, "proxyUsers", proxy.getCardList("auth.jsp", ci), handler);
} else if (valid(form, request, lang)) {
    saved(form, proxy.saveUserDetailValues((UserConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "userDetail.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
