<%@ include file="/WEB-INF/page.jspf" %><%@ page import="com.oreilly.servlet.MailMessage" %><%
// The message goes to the support address through the appliance's own mail server.
String msg = "";
String text = request.getParameter("message");
if (text != null) {
    if (text.trim().equals("")) {
        msg = lang.getText("solicitedInput");
    } else {
        MailMessage mail = new MailMessage("localhost");
        mail.from("root@" + Helper.getHostname());
        mail.to(ControlInfo.SUPPORT_MAIL);
        mail.setSubject(lang.getText("support") + ": " + Helper.getHostname() + " " + Helper.getGibraltarVersion());
        mail.getPrintStream().print(text);
        mail.sendAndClose();
        msg = lang.getText(LangConst.system_MAIL_SUCCESS);
    }
}
%>
<h3><%= lang.getText("support") %></h3>
<p><%= msg %></p>
<form method="post" action="/supportMail.jsp">
  <textarea name="message" cols="60" rows="12"></textarea><br>
  <input type="submit" value="<%= lang.getText("send") %>">
</form>
<%= Control.closeHtml() %>
