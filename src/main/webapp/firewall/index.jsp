<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// The rules of one track ("IN -> OUT"): on or off, the stateful boxes, order and deletion, and the
// way to one rule's details. extendedIndex.jsp shows the same with more columns.
Firewall firewall = new Firewall();
String track = Helper.nullToValue((String) session.getAttribute("track"), "lan -> wan");
FormHandler form = submitted(request);
String pressed = Helper.getPressedButton(request);
FirewallConfigHandler shown = form == null ? null : (FirewallConfigHandler) session.getAttribute(ControlInfo.HANDLER);
boolean reload = form == null;
if (form != null) {
    int row = pressed.indexOf('_') < 0 ? 0 : Integer.parseInt(pressed.substring(pressed.lastIndexOf('_') + 1));
    if (firewall.reactOnButton(pressed).equals("1")) {
        track = request.getParameter("inputif") + " -> " + request.getParameter("outputif");
        reload = true;
    } else if (pressed.startsWith("edit_") || pressed.startsWith("newRule")) {
        session.setAttribute("comeFrom", "index.jsp");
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
        Firewall.executeScript(ci);
        reload = true;
    } else if (valid(form, request, lang)) {
        saved(form, firewall.saveValues(form.getMultiplicity()[0], shown, request, ci));
    }
}
FirewallConfigHandler handler = null;
int rows = 0;
if (reload) {
    session.setAttribute("track", track);
    handler = new FirewallConfigHandler(ci, track);
    rows = handler.getMultiplicity();
    form = newForm(session, template, "firewallHeader", firewall.getCardList(ci.getFile(), ci), handler);
}
out.print(show(form, ci.getFile(), handler, new int[] { rows }, ci));
%>
<%= Control.closeHtml() %>
