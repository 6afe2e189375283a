<%@ include file="/WEB-INF/page.jspf" %><%@ include file="/WEB-INF/ipsec/module.jspf" %><%
// One connection: the one named by the session's conn_name (set by tunnel.jsp and by a save that
// names it), or a new one when there is none.
String conn = (String) session.getAttribute("conn_name");
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? ipsec.saveDetailValues(0, (SpecialIpsecConfigHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
SpecialIpsecConfigHandler handler = null;
if (form == null || (save && errors == null)) {
    conn = (String) session.getAttribute("conn_name");
    handler = new SpecialIpsecConfigHandler(conn == null ? "" : conn, ci, conn == null);
    form = newForm(session, template, conn == null ? "newConnName" : "editConnection", ipsec.getDetailCardList(ci.getFile(), lang), handler);
}
if (save) saved(form, errors);
out.print(show(form, "detail.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
