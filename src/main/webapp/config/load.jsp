<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.config.*" %><%
// Load a configuration from the chosen source; the outcome comes back as a key in the session.
Config module = new Config();
FormHandler form = submitted(request);
ConfigModuleConfigHandler handler = null;
if (form == null) {
    handler = new ConfigModuleConfigHandler();
    form = newForm(session, template, "loadConfig", module.getCardList(ci.getFile(), lang), handler);
} else if (valid(form, request, lang)) {
    String next = ((ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER)).navigate(request, ci, session);
    if (!next.equals(ci.getFile())) {
        out.clearBuffer();
        response.sendRedirect(next);
        return;
    }
    String outcome = (String) session.getAttribute("error");
    session.removeAttribute("error");
    if ("loadSuccessfull".equals(outcome)) form.addSuccessMsg(outcome);
    else if (outcome != null) form.addTranslatedErrorMsg(null, outcome);
}
out.print(show(form, "load.jsp", handler, new int[0], ci));
ConfigModuleConfigHandler navigation = (ConfigModuleConfigHandler) session.getAttribute(ControlInfo.HANDLER);
%>
<%= navigation.getNaviButtonSettings(lang) %><%= navigation.getNaviButtonSave(lang) %>
<%= Control.closeHtml() %>
