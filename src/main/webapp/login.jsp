<%@ page contentType="text/html; charset=UTF-8"
    import="at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.authentication.*,at.gibraltar.webadmin.base.language.*"
%><%
ControlInfo ci = new ControlInfo(request, response, false);
LanguageSession lang = ci.getLangSession();
String msg = "";
if ("true".equals(session.getAttribute(ControlInfo.SESSION_LOGIN_REDIRECT))) {
    session.removeAttribute(ControlInfo.SESSION_LOGIN_REDIRECT);
    msg = lang.getText(LangConst.SESSION_EXPIRED);
}
String user = request.getParameter(ControlInfo.USER);
String pass = request.getParameter(ControlInfo.PASS);
if (user != null && pass != null) {
    try {
        if (Authentication.authenticate(user, pass, request, true)) {
            session.setAttribute(ControlInfo.USER, user);
            session.setAttribute(ControlInfo.PASS, pass);
            session.setAttribute(ControlInfo.JAVASCRIPT, "1".equals(request.getParameter(ControlInfo.JAVASCRIPT)) ? "1" : "0");
            response.sendRedirect("/index.jsp");
            return;
        }
        msg = lang.getText(LangConst.LOGIN_FAILED);
    } catch (KeyExpiredException e) {
        msg = lang.getText(ControlInfo.KEY_EXPIRED) + " <a href='/uploadLicense.jsp'>" + lang.getText("enterLicense") + "</a>";
    } catch (CommercialLicenseInvalidException e) {
        msg = lang.getText(ControlInfo.KEY_EXPIRED) + " <a href='/uploadLicense.jsp'>" + lang.getText("enterLicense") + "</a>";
    }
}
out.print(Control.openHtml(ci));
%>
<h3><%= lang.getText(LangConst.SYSTEM_LOGIN) %></h3>
<p class="error"><%= msg %></p>
<form method="post" action="/login.jsp">
  <input type="hidden" name="<%= ControlInfo.JAVASCRIPT %>" value="0">
  <script>document.forms[document.forms.length - 1].<%= ControlInfo.JAVASCRIPT %>.value = "1";</script>
  <table>
    <tr><td><%= lang.getText("user") %></td><td><input type="text" name="<%= ControlInfo.USER %>"></td></tr>
    <tr><td><%= lang.getText("password") %></td><td><input type="password" name="<%= ControlInfo.PASS %>"></td></tr>
    <tr><td></td><td><input type="submit" value="<%= lang.getText(LangConst.SYSTEM_LOGIN) %>"></td></tr>
  </table>
</form>
<%= Control.closeHtml() %>
