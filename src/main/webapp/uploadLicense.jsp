<%@ page contentType="text/html; charset=UTF-8" buffer="64kb" errorPage="/ErrorDisplay.jsp"
    import="java.io.File,com.oreilly.servlet.MultipartRequest,at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.language.*,at.gibraltar.webadmin.modules.system.SystemModule"
%><%
// Reachable without a login: it is how an appliance without a valid key gets one.
ControlInfo ci = new ControlInfo(request, response, false);
LanguageSession lang = ci.getLangSession();
String msg = "";
if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
    File uploadDir = new File(System.getProperty("java.io.tmpdir"), "licenseUpload");
    uploadDir.mkdirs();
    MultipartRequest upload = new MultipartRequest(request, uploadDir.getPath(), 1024 * 1024);
    String name = upload.getFilesystemName("file");
    boolean valid = false;
    try {
        valid = name != null && SystemModule.checkGibraltarLicense(name, uploadDir.getPath() + File.separator, ci);
    } catch (at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException e) {
        valid = false;
    }
    msg = lang.getText(valid ? LangConst.LICENSE_UPLOAD_SUCCESSFUL : LangConst.LICENSE_UPLOAD_FAILED);
}
out.print(Control.openHtml(ci));
%>
<h3><%= lang.getText(LangConst.GIBRALTAR_LICENSE) %></h3>
<p class="error"><%= msg %></p>
<form method="post" action="/uploadLicense.jsp" enctype="multipart/form-data">
  <input type="file" name="file" size="33">
  <input type="submit" value="<%= lang.getText("enterLicense") %>">
</form>
<%= Control.closeHtml() %>
