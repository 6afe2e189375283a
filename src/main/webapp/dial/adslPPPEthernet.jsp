<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/dial/overview.jspf" %>
