<%@ page contentType="text/html; charset=UTF-8" buffer="64kb" errorPage="/ErrorDisplay.jsp"
    import="java.io.*,com.oreilly.servlet.MultipartRequest,at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.language.*,at.gibraltar.webadmin.base.authentication.*,at.gibraltar.webadmin.base.system.Helper,at.gibraltar.webadmin.modules.system.*"
%><%
// The licence page, reachable without a login: it is how an appliance without a valid key gets one.
// It shows the licence, uploads an appliance or Kaspersky key and requests a temporary licence.
ControlInfo ci = new ControlInfo(request, response, false);
LanguageSession lang = ci.getLangSession();
String msg = "";
if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
    File uploadDir = new File(System.getProperty("java.io.tmpdir"), "licenseUpload");
    uploadDir.mkdirs();
    MultipartRequest upload = new MultipartRequest(request, uploadDir.getPath(), 1024 * 1024);
    String name = upload.getFilesystemName("file");
    String dir = uploadDir.getPath() + File.separator;
    boolean valid = false;
    try {
        if (LicenseKeyConfigHandler.KASPERSKY_LICENSE.equals(upload.getParameter(LicenseKeyConfigHandler.KIND_OF_LICENSE))) {
            valid = name != null && SystemModule.uploadKasperskyLicense(name, dir, ci);
        } else {
            valid = name != null && SystemModule.checkGibraltarLicense(name, dir, ci);
        }
    } catch (CommercialLicenseInvalidException e) {
        valid = false;
    }
    msg = lang.getText(valid ? LangConst.LICENSE_UPLOAD_SUCCESSFUL : LangConst.LICENSE_UPLOAD_FAILED);
} else if (request.getParameter("requestTempLicense") != null) {
    boolean granted = false;
    try {
        granted = new SystemModule().requestTempLicense(request, ci);
    } catch (FileNotFoundException noKey) {
        granted = false;
    }
    msg = lang.getText(granted ? LangConst.system_REQUEST_TEMP_LICENSE_SUCCESS : LangConst.system_REQUEST_TEMP_LICENSE_FAILURE);
}
// the licence's own data is there to show only while it is valid
boolean valid = Authentication.isLicenseValid(Helper.getGibraltarVersion(), new java.util.Date());
LicenseKeyConfigHandler licence = new LicenseKeyConfigHandler(ci, valid);
String[] shown = !valid
    ? new String[] { "cobionLicenseElem", "kasperskyLicenseElem", LicenseKeyConfigHandler.LAST_CLAMAV_UPDATE, "macAddresses" }
    : new String[] { "serial", "licenseOwnerElem", "licenseEmailElem", "purchaseDateElem", "validity", "version", "licenses",
        "licenseClients", "licenseVPNNumbers", "licenseVPNUsers", "licenseModules", "validMacAddresses",
        "cobionLicenseElem", "kasperskyLicenseElem", LicenseKeyConfigHandler.LAST_CLAMAV_UPDATE, "macAddresses" };
out.print(Control.openHtml(ci));
%>
<h3><%= lang.getText(LangConst.GIBRALTAR_LICENSE) %></h3>
<p class="error"><%= msg %></p>
<table><% for (int i = 0; i < shown.length; i++) { %>
  <tr><td><%= lang.getText(shown[i]) %></td><td><%= Helper.nullToValue(licence.getValue(shown[i]), "") %></td></tr><% } %>
</table>
<form method="post" action="/uploadLicense.jsp" enctype="multipart/form-data">
  <%= licence.getValueRangeInHtml(LicenseKeyConfigHandler.GIBRALTAR_LICENSE_ELEMENT) %><%= lang.getText(LangConst.GIBRALTAR_LICENSE) %>
  <%= licence.getValueRangeInHtml(LicenseKeyConfigHandler.KASPERSKY_LICENSE_ELEMENT) %><%= lang.getText(LangConst.KASPERSKY_LICENSE) %><br>
  <%= licence.getValue("uploadFile") %>
  <input type="submit" value="<%= lang.getText("enterLicense") %>">
</form>
<form method="post" action="/uploadLicense.jsp">
  <%= lang.getText("emailElem") %> <input type="text" name="emailElem" size="30">
  <%= lang.getText("nameElem") %> <input type="text" name="nameElem" size="30">
  <input type="submit" name="requestTempLicense" value="<%= lang.getText("requestTempLicense") %>">
</form>
<%= Control.closeHtml() %>
