<%@ page contentType="text/html; charset=UTF-8" import="at.gibraltar.webadmin.base.navi.*" %><%
session.removeAttribute(ControlInfo.USER);
session.removeAttribute(ControlInfo.PASS);
session.removeAttribute(ControlInfo.TIME_STAMP);
ControlInfo ci = new ControlInfo(request, response, false);
out.print(Control.openHtml(ci));
%>
<p><%= ci.getLangSession().getText("logoutSuccessful") %> <a href="/login.jsp"><%= ci.getLangSession().getText("systemLogin") %></a></p>
<%= Control.closeHtml() %>
