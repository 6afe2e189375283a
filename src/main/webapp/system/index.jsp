<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// Common settings, the root password, and shutdown, reboot and disk preparation, each confirmed
// first: the SystemModule kept in the session remembers which one waits.
SystemModule system = (SystemModule) session.getAttribute("systemModule");
if (system == null) {
    system = new SystemModule();
    session.setAttribute("systemModule", system);
}
FormHandler form = submitted(request);
SystemConfigHandler handler = null;
String pressed = Helper.getPressedButton(request);
int step = system.reactOnButton(pressed);
String confirm = null;
// the root password has a form of its own beside the settings, with the same identifier
FormHandler passwords = (FormHandler) session.getAttribute("passwordForm");
if (form == null || step == -1) {
    handler = new SystemConfigHandler(ci);
    form = newForm(session, template, "commonSettings", system.getCardList(ci.getFile(), lang, false), handler);
    passwords = new FormHandler(template.replace("index.xml", "password.xml"), "changePassword", null, form.getIdentifier());
    session.setAttribute("passwordForm", passwords);
} else if (step == 1 || step == 2 || (step == 7 && pressed.startsWith("hdd"))) {
    confirm = step == 1 ? "confirmShutdown" : step == 2 ? "confirmReboot" : "confirmPrepareHdd";
} else if (step == 4) {
    system.shutdownSystem(ci);
} else if (step == 5) {
    system.rebootSystem(ci);
} else if (step == 7) {
    system.prepareHdd(ci, new HddConfigHandler(ci).getUsedDisc());
} else if (step == 6 && valid(passwords, request, lang)) {
    saved(passwords, system.savePasswordValues(request, ci));
} else if (step == 3 && valid(form, request, lang)) {
    system.saveSystemValues((SystemConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
    saved(form, null);
}
if (confirm != null) {
%><form method="post" action="index.jsp"><p><%= lang.getText(confirm) %></p>
<input type="hidden" name="<%= IDENTIFIER %>" value="<%= form.getIdentifier() %>">
<input type="submit" name="button_submit_0" value="<%= lang.getText("ok") %>">
<input type="submit" name="button_reset_0" value="<%= lang.getText("cancelBtn") %>"></form><%
} else {
    out.print(show(form, "index.jsp", handler, new int[0], ci) + show(passwords, "index.jsp", handler, new int[0], ci));
}
%>
<%= Control.closeHtml() %>
