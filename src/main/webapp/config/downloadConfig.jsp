<%@ page contentType="text/html; charset=UTF-8" errorPage="/ErrorDisplay.jsp"
    import="java.io.File,at.gibraltar.webadmin.base.navi.*,at.gibraltar.webadmin.base.system.Download,at.gibraltar.webadmin.modules.config.DownloadBean"
%><%
// The archive of the configuration, streamed as a download; without an archive the page says so.
ControlInfo ci = new ControlInfo(request, response);
DownloadBean.createCopy(ci);
if (new File(DownloadBean.FILE).exists()) {
    out.clear();
    Download.generateDownload(response, DownloadBean.FILE, false);
    DownloadBean.deleteCopy(ci);
    out = pageContext.pushBody();
} else {
    out.print(Control.openHtml(ci));
    out.print("<p class='error'>" + ci.getLangSession().getText("noConfigArchive") + "</p>");
    out.print(Control.closeHtml());
}
%>
