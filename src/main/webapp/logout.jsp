<%@ page contentType="text/html; charset=UTF-8" import="at.gibraltar.webadmin.base.navi.*" %><%
// the user's module locks go with the login
at.gibraltar.webadmin.base.locking.ModuleLock.freeLock((String) session.getAttribute(ControlInfo.USER));
session.removeAttribute(ControlInfo.USER);
session.removeAttribute(ControlInfo.PASS);
session.removeAttribute(ControlInfo.TIME_STAMP);
ControlInfo ci = new ControlInfo(request, response, false);
out.print(Control.openHtml(ci));
%>
<p><%= ci.getLangSession().getText("logoutSuccessful") %> <a href="/login.jsp"><%= ci.getLangSession().getText("systemLogin") %></a></p>
<%= Control.closeHtml() %>
