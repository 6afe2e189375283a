<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/postfix/form.jspf" %>
