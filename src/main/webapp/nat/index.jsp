<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.nat.*" %><%
// The NAT rules of one track ("incoming X", "outgoing X" or OUTPUT): on or off, order and deletion,
// and the way to one rule's details.
NAT nat = new NAT();
String track = Helper.nullToValue((String) session.getAttribute("natTrack"), "outgoing wan");
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
NatConfigHandler shown = form == null ? null : (NatConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean reload = form == null;
if (form != null) {
    int row = pressed.indexOf('_') < 0 ? 0 : Integer.parseInt(pressed.substring(pressed.lastIndexOf('_') + 1));
    if (nat.reactOnButton(pressed).equals("1")) {
        track = request.getParameter("track");
        reload = true;
    } else if (pressed.startsWith("edit_") || pressed.startsWith("newRule")) {
        out.clearBuffer();
        response.sendRedirect("extendedRuleDetails.jsp?" + (row > 0 ? "lineNr=" + request.getParameter("lineNr_1_" + row) : "track=" + java.net.URLEncoder.encode(track, "UTF-8")));
        return;
    } else if (pressed.startsWith("moveUp_") || pressed.startsWith("moveDown_") || pressed.startsWith("delete_")) {
        if (pressed.startsWith("moveUp_")) shown.moveLineUp(row, track);
        else if (pressed.startsWith("moveDown_")) shown.moveLineDown(row, track);
        else shown.removeLine(row, track);
        shown.saveChangedList(null);
        shown.closeFile();
        shown.commit(ci);
        at.gibraltar.webadmin.modules.firewall.Firewall.executeScript(ci);
        reload = true;
    } else if (valid(form, request, lang)) {
        saved(form, nat.saveValues(form.getMultiplicity()[0], shown, request, ci));
    }
}
NatConfigHandler handler = null;
int rows = 0;
if (reload) {
    session.setAttribute("natTrack", track);
    handler = new NatConfigHandler(ci, track);
    rows = handler.getMultiplicity();
    form = newForm(session, template, "natHeader", nat.getCardList(ci.getFile(), lang), handler);
}
out.print(show(form, "index.jsp", handler, new int[] { rows }, ci));
%>
<%= Control.closeHtml() %>
