<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// The damaged configuration files kept in crash/: a row removed and saved deletes its file.
SystemModule system = new SystemModule();
FormHandler form = submitted(request);
CrashFileHandler handler = null;
ErrorMsgHandler errors = null;
boolean save = form != null && valid(form, request, lang);
if (save) {
    errors = system.saveCrashedFileValues(form.getMultiplicity()[0], (CrashFileHandler) session.getAttribute(ControlInfo.HANDLER), request, ci);
}
if (form == null || save) {
    handler = new CrashFileHandler(ci);
    form = newForm(session, template, "damagedFiles", system.getCardList(ci.getFile(), lang, false), handler);
    if (save) saved(form, errors);
}
out.print(show(form, "crashedFiles.jsp", handler, new int[] { handler == null ? 0 : handler.getNrOfConnections() }, ci));
%>
<%= Control.closeHtml() %>
