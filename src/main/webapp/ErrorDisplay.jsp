<%@ page isErrorPage="true" contentType="text/html; charset=UTF-8"
    import="at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.authentication.*"
%><%
Throwable t = exception;
if (t instanceof AuthenticationException || t instanceof SessionExpiredException || t instanceof KeyExpiredException
        || t instanceof CommercialLicenseInvalidException || t instanceof ModuleNotAllowedException) {
    response.sendRedirect("/login.jsp");
    return;
}
if (t != null) {
    Control.handleUnexpextedError(t instanceof Exception ? (Exception) t : new Exception(t), request, response, Control.ci, out);
}
%>
