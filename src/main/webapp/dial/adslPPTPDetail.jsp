<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.dial.*" %><%
// One ADSL PPTP connection (?conn=NAME, none for a new one): modem address, line check, user and
// password, the cron interval that redials it, and the default route.
Dial dial = new Dial();
FormHandler form = submitted(request);
boolean save = form != null && valid(form, request, lang);
ErrorMsgHandler errors = save ? dial.saveADSLPPTPDetailValues((ADSLDialInHandler) session.getAttribute(ControlInfo.HANDLER), request, ci) : null;
ADSLDialInHandler handler = null;
if (form == null || (save && errors == null)) {
    handler = new ADSLDialInHandler(ci);
    handler.initForDetail(save ? request.getParameter("connName") : request.getParameter("conn"));
    form = newForm(session, template, "adslPPTP", dial.getCardList("adslPPTP.jsp", ci), handler);
}
if (save) saved(form, errors);
out.print(show(form, "adslPPTPDetail.jsp", handler, new int[0], ci));
%>
<%= Control.closeHtml() %>
