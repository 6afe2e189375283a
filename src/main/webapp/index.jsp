<%@ include file="/WEB-INF/page.jspf" %>
<%= Control.getStartpage() %>
<%= Control.closeHtml() %>
