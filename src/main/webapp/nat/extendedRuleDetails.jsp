<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.nat.*" %><%
// One NAT rule, new (?track=) or existing (?lineNr=), with its target and to-field.
Rule rule = new Rule();
final String RULE = "natRule", NEW_RULE = "isNewNatRule";
FormHandler form = submitted(request);
RuleConfigHandler handler = (RuleConfigHandler) session.getAttribute(RULE);
boolean load = form == null;
if (form == null) {
    handler = new RuleConfigHandler(ci);
    boolean isNew = request.getParameter("lineNr") == null;
    handler.setCurRule(isNew ? handler.getNewRule(-1, request.getParameter("track")) : handler.getIptablesLine(Integer.parseInt(request.getParameter("lineNr"))));
    session.setAttribute(RULE, handler);
    session.setAttribute(NEW_RULE, Boolean.valueOf(isNew));
} else {
    String pressed = Helper.getPressedButton(request);
    if (pressed.startsWith("cancel")) {
        out.clearBuffer();
        response.sendRedirect("index.jsp");
        return;
    } else if (pressed.startsWith("go")) {
        handler.getCurRule().setProtocol(request.getParameter("protocol"));
        load = true;
    } else if (valid(form, request, lang)) {
        ErrorMsgHandler errors = rule.save(handler, request, ci, ((Boolean) session.getAttribute(NEW_RULE)).booleanValue());
        saved(form, errors);
        if (errors == null) session.setAttribute(NEW_RULE, Boolean.FALSE);
    }
}
if (load) form = newForm(session, template, "natHeader", rule.getCardList(ci.getFile(), lang), handler);
out.print(show(form, "extendedRuleDetails.jsp", load ? handler : null, new int[0], ci));
%>
<%= Control.closeHtml() %>
