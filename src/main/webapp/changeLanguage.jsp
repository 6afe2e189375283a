<%@ page import="at.gibraltar.webadmin.base.navi.*" %><%
// The ControlInfo applies the request's "lang" (an index into the languages) to the session.
new ControlInfo(request, response, false);
response.sendRedirect(request.getParameter(ControlInfo.LINK));
%>
