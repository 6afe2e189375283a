<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.config.*" %><%
// Save the configuration now to the chosen target, or go on to its download.
Config module = new Config();
FormHandler form = submitted(request);
ConfigModuleConfigHandler handler = null;
if (form == null) {
    handler = new ConfigModuleConfigHandler();
    form = newForm(session, template, "saveConfig", module.getCardList(ci.getFile(), lang), handler);
} else {
    ConfigModuleConfigHandler stored = (ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER);
    if (Helper.getPressedButton(request).startsWith("submitSave") && valid(form, request, lang)) {
        saved(form, module.performSaveConfig(stored, request, ci));
    }
    String next = stored.navigate(request, ci, session);
    if (!next.equals(ci.getFile())) {
        out.clearBuffer();
        response.sendRedirect(next);
        return;
    }
}
out.print(show(form, "save.jsp", handler, new int[0], ci));
ConfigModuleConfigHandler navigation = (ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER);
%>
<%= navigation.getNaviButtonSettings(lang) %><%= navigation.getNaviButtonLoad(lang) %>
<%= Control.closeHtml() %>
