<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// The version check: the installed version and the one the update server offers.
UpdateConfigHandler handler = new UpdateConfigHandler(ci);
FormHandler form = new FormHandler(template, LangConst.system_VERSION, new SystemModule().getUpdateCardList(ci.getFile(), lang), "update");
session.setAttribute(ControlInfo.FORM, form);
out.print(form.showForm("update.jsp", handler, new int[0], ci));
%>
<p><%= Helper.nullToValue(handler.getValue(UpdateConfigHandler.CHECK_UPDATE), "") %></p>
<p><%= Helper.nullToValue(handler.getValue(UpdateConfigHandler.GET_UPDATE), "") %></p>
<%= Control.closeHtml() %>
