<%@ page isErrorPage="true" contentType="text/html; charset=UTF-8"
    import="at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.authentication.*,at.gibraltar.webadmin.base.modules.exceptionModule.*"
%><%
// The error page of every page (WEB-INF/page.jspf), and with ?detail=true the details window of the
// last error of this session.
final String LAST_ERROR = "exception";
if ("true".equals(request.getParameter("detail"))) {
    ExceptionSession last = (ExceptionSession) session.getAttribute(LAST_ERROR);
%><html><head><title>Details</title><link rel='stylesheet' href='/styles.css'></head><body><pre><%
    if (last != null && last.getException() != null) last.getException().printStackTrace(new java.io.PrintWriter(out));
%></pre></body></html><%
    return;
}
Throwable t = exception;
if (t instanceof AuthenticationException || t instanceof SessionExpiredException || t instanceof KeyExpiredException
        || t instanceof CommercialLicenseInvalidException || t instanceof ModuleNotAllowedException) {
    response.sendRedirect("/login.jsp");
    return;
}
if (t != null) {
    Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
    ExceptionSession last = new ExceptionSession();
    last.setException(e);
    session.setAttribute(LAST_ERROR, last);
%><html><head><title>Error</title><link rel='stylesheet' href='/styles.css'>
<script>function openErrorWindow() { window.open('ErrorDisplay.jsp?detail=true', 'details', 'width=700,height=500,scrollbars=yes,resizable=yes'); }</script>
</head><body><%
    Control.handleUnexpextedError(e, request, response, Control.ci, out);
    if (response.isCommitted()) {
        out.clearBuffer();
        return;
    }
%></body></html><%
}
%>
