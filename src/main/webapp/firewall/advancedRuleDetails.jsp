<%@ include file="extendedRuleDetails.jsp" %>
