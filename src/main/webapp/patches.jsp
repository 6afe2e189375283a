<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*,at.gibraltar.webadmin.base.authentication.KeyExpiredException" %><%
// The online patches: the list the update server offers for this licence, download and remove.
SystemModule system = new SystemModule();
UpdateConfigHandler handler = new UpdateConfigHandler(ci);
try {
    handler.initForOnlineUpdate();
    String pressed = Helper.getPressedButton(request);
    if (pressed.startsWith("download")) {
        system.downloadSelectedPatches(ci, handler.getNrOfPatches());
    } else if (pressed.startsWith("remove")) {
        system.savePatchFileValues(handler.getNrOfPatches(), handler, request, ci);
    }
    if (!pressed.equals("")) handler.initForOnlineUpdate();
} catch (KeyExpiredException e) {
    handler = null;
}
FormHandler form = new FormHandler(template, "onlineUpdate", system.getUpdateCardList(ci.getFile(), lang), "patches");
session.setAttribute(ControlInfo.FORM, form);
if (handler == null) {
    out.print("<p class='error'>" + lang.getText(ControlInfo.KEY_EXPIRED) + " <a href='/uploadLicense.jsp'>" + lang.getText("enterLicense") + "</a></p>");
} else {
    out.print(form.showForm("patches.jsp", handler, new int[] { handler.getNrOfPatches() }, ci));
}
%>
<%= Control.closeHtml() %>
