<%@ include file="/WEB-INF/page.jspf" %><%@ page import="at.gibraltar.webadmin.modules.ipsec.*,com.oreilly.servlet.MultipartRequest" %><%
// Uploads a certificate (*.pem) into ipsec.d/certs, ipsec.d/cacerts or ipsec.d/private (?dir=).
String dir = request.getParameter("dir");
if (!Arrays.asList("certs", "cacerts", "private").contains(dir)) dir = "certs";
UploadConfigHandler handler = new UploadConfigHandler(ci, ConfigFile.getConfigDir() + "ipsec.d" + java.io.File.separator + dir);
String msg = "";
if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
    String name = new MultipartRequest(request, handler.getPath(), 1024 * 1024).getFilesystemName("file");
    if (name == null) msg = lang.getText("errorAtUpload");
    else if (name.endsWith(".pem")) msg = lang.getText("certUploadedSuccessful");
    else {
        new java.io.File(handler.getPath(), name).delete();
        msg = lang.getText("certDefective");
    }
}
%>
<p><%= msg %></p>
<form method="post" enctype="multipart/form-data" action="certUpload.jsp?dir=<%= dir %>">
<%= handler.getValue(UploadConfigHandler.UPLOAD_FILE) %>
<input type="submit" class="button" value="<%= lang.getText("upload") %>">
<%= handler.getValue(UploadConfigHandler.BACK_BUTTON) %>
</form>
<%= Control.closeHtml() %>
