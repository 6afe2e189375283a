<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/pptp/users.jspf" %>
