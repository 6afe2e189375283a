<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.config.*" %><%
// The save settings: target, floppy drive, e-mail address, formatting and saving at shutdown.
Config module = new Config();
FormHandler form = submitted(request);
ConfigModuleConfigHandler handler = null;
if (form == null) {
    handler = new ConfigModuleConfigHandler();
    form = newForm(session, template, "commonSettings", module.getCardList(ci.getFile(), lang), handler);
} else if (valid(form, request, lang)) {
    saved(form, module.saveBasicValues((ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci));
}
out.print(show(form, "index.jsp", handler, new int[0], ci));
ConfigModuleConfigHandler navigation = (ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER);
%>
<%= navigation.getNaviButtonSave(lang) %><%= navigation.getNaviButtonLoad(lang) %>
<%= Control.closeHtml() %>
