<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.system.*" %><%
// The heartbeat (HA) settings: sync interface, serial port, the slave's host name and address, and
// which interface of the master is which of the slave (the interface map).
SystemModule system = new SystemModule();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? system.saveHeartbeatValues((HeartbeatConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, form.getMultiplicity()[0], ci) : null;
HeartbeatConfigHandler handler = null;
if (form == null || save) {
    handler = new HeartbeatConfigHandler(ci);
    LinkedList cards = new LinkedList();
    RegisterCard card = new RegisterCard(lang.getText("heartbeat"), "heartbeat.jsp", false, true);
    card.selected = true;
    cards.add(card);
    form = newForm(session, template, "heartbeat", cards, handler);
}
if (save) saved(form, errors);
out.print(show(form, "heartbeat.jsp", handler, new int[] { handler == null ? 0 : handler.getMultiplicity() }, ci));
%>
<%= Control.closeHtml() %>
