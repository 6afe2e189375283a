<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.firewall.*" %><%
// One rule, new (?track=) or existing (?lineNr=): basic settings here, advanced matches on
// advancedRuleDetails.jsp and P2P matching on advP2pRuleDetails.jsp, which include this page.
// The three share the rule handler kept in the session.
Rule rule = new Rule();
final String RULE = "rule", NEW_RULE = "isNewRule";
FormHandler form = submitted(request);
RuleConfigHandler handler = (RuleConfigHandler) session.getAttribute(RULE);
boolean load = form == null;
if (form == null && (request.getParameter("lineNr") != null || request.getParameter("track") != null)) {
    handler = new RuleConfigHandler(ci);
    boolean isNew = request.getParameter("lineNr") == null;
    handler.setCurRule(isNew ? handler.getNewRule(-1, request.getParameter("track")) : handler.getIptablesLine(Integer.parseInt(request.getParameter("lineNr"))));
    session.setAttribute(RULE, handler);
    session.setAttribute(NEW_RULE, Boolean.valueOf(isNew));
} else if (form != null) {
    String pressed = Helper.getPressedButton(request);
    String step = rule.reactOnButton(pressed);
    if (step.equals("3") || pressed.startsWith("newRule")) {
        out.clearBuffer();
        response.sendRedirect(step.equals("3") ? "index.jsp" : "extendedRuleDetails.jsp?track=" + java.net.URLEncoder.encode(handler.getCurRule().getInput() + " -> " + Helper.nullToValue(handler.getCurRule().getOutput(), "LOCAL"), "UTF-8"));
        return;
    } else if (step.equals("1")) {
        handler.getCurRule().setProtocol(request.getParameter("protocol"));
        load = true;
    } else if (valid(form, request, lang)) {
        boolean isNew = ((Boolean) session.getAttribute(NEW_RULE)).booleanValue();
        ErrorMsgHandler errors = ci.getFile().equals("advancedRuleDetails.jsp") ? rule.saveAdvanced(handler, request, ci, isNew)
            : ci.getFile().equals("advP2pRuleDetails.jsp") ? rule.saveAdvancedP2p(handler, request, ci, isNew)
            : rule.save(handler, request, ci, isNew);
        saved(form, errors);
        if (errors == null) session.setAttribute(NEW_RULE, Boolean.FALSE);
    }
}
if (load) form = newForm(session, template, "firewallHeader", rule.getCardList(ci.getFile(), lang), handler);
out.print(show(form, ci.getFile(), load ? handler : null, new int[0], ci));
%>
<%= Control.closeHtml() %>
