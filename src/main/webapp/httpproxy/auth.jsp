<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.httpproxy.*" %><%
// Who may use the proxy: nobody asked, the proxy's own users (listed here, each edited on
// userDetail.jsp) or the members of an Active Directory domain (NTLM), joined here and optionally
// narrowed to one AD group.
HttpProxy proxy = new HttpProxy();
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
UserConfigHandler shown = form == null ? null : (UserConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean reload = form == null;
if (form != null) {
    if (pressed.startsWith("edit_") || pressed.startsWith("newUser")) {
        out.clearBuffer();
        response.sendRedirect("userDetail.jsp" + (pressed.startsWith("edit_") ? "?user=" + java.net.URLEncoder.encode(request.getParameter("userName_1_" + pressed.substring(pressed.lastIndexOf('_') + 1)), "UTF-8") : ""));
        return;
    }
    // the chosen type counts for Go and for every save
    shown.setSelectedAuth(request.getParameter("authentication"));
    if (pressed.startsWith("go")) reload = true;
    else if (valid(form, request, lang)) {
        ErrorMsgHandler errors = pressed.startsWith("join") ? proxy.saveNtlmValues(0, shown, request, ci)
            : pressed.startsWith("saveGroup") ? proxy.saveGroup(shown, request, ci)
            : proxy.saveUserOverviewValues(form.getMultiplicity()[0], shown, request, ci);
        reload = errors == null;
        if (!reload) form.addTranslatedErrorMsgHandler(errors);
    }
}
UserConfigHandler handler = null;
if (reload) {
    handler = new UserConfigHandler(ci);
    handler.initForOverview();
    if (shown != null && form != null) handler.setSelectedAuth(shown.getSelectedAuth());
    form = newForm(session, template, "authentication", proxy.getCardList(ci.getFile(), ci), handler);
    if (!pressed.equals("") && !pressed.startsWith("go")) saved(form, null);
}
out.print(show(form, "auth.jsp", handler, new int[] { handler == null ? 0 : handler.getNrOfUsers() }, ci));
%>
<%= Control.closeHtml() %>
