/*
 * Builds the admin page frame as HTML strings. printHeader returns everything from the html tag up
 * to an open content cell: a header bar with license, support, update, help and logout links, a
 * language form, and a left navigation of permitted modules listing the active module's parts.
 * printFooter closes those elements, and the caller writes page content between the two.
 * printHeader must run first on an instance, because it stores the version that printFooter
 * prints. Visible text comes from the LanguageSession, and failures in the link block and the go
 * button are logged to ErrorLog, not thrown.
 */
package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.access.AccessInfo;
import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.ModuleNotAllowedException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.Iterator;
import java.util.List;

import java.io.IOException;

import org.jdom.JDOMException;

public class Boundary{
	
	/**
	 * Class for the cells of the outer page layout.
	 */
	private static final String CSS_LINE = "grayline";
	private static final String CSS_TAB_DEFAULT  = "tab_default";
	/**
	 * Public, so other page builders can give their links the same look as the navigation and
	 * header links.
	 */
	public static final String CSS_TAB_LINK_DEFAULT  = "tab_link_default";
	public static final String CSS_TITLE_LINK_DEFAULT  = "title_link_default";
	private static final String CSS_MAIN_NAVI  = "main_navi";
	private static final String CSS_BUTTON  = "button";
	private static final String CSS_BUTTON_SMALL  = "button_small";
	private static final String CSS_GO_BUTTON_WIDTH = "WIDTH: 27px";
	private static final String CSS_GRAYLINE = "grayline";
	private static final String HEADER_BG_COLOR = "lightsteelblue";
	/**
	 * Width attribute of the navigation table, in pixels since it has no unit.
	 */
	private static final String NAVI_WIDTH = "130";

	/**
	 * Blurs an element as soon as it gains focus, in browsers that support blur; the same literal
	 * is also written inline in the navigation links.
	 */
	public static final String NO_BORDER = "onfocus=\"if(this.blur)this.blur()\"";  
	public static final String DEL_CONFIRM_REQUIRED = "";
	/**
	 * relative path to the images
	 */
	private String imageDir = new String("../images/");
	/**
	 * variable to control the display of the borders of the main tables
	 * in the html page, for debug set variable to 1; standard: 0
	 */
	private String borderwidth = "0";
	/**
	 * Stays null until printHeaderTable runs, so a footer printed before any header shows "null"
	 * as the version.
	 */
	private String version;
	


	/**
	 * prints start of the document up to the frame
	 * @param title Parameter for head in html
	 */
	public String printHeader(ControlInfo ci, String title, List links, String activeModule, List modules, String activePart, String userContext,String loginLink, String link, String programPath, LanguageSession lang, String languageSelectionLabel) throws JDOMException, LanguageElemNotFoundException, IOException, ConfigFileException{
		// Each step copies the whole string so far into a new buffer and back, which keeps s a
		// complete string after every append.
		String s = new String();
		s = new StringBuffer().append("<html>\n").append("").toString();
		s = new StringBuffer().append(s).append(" <head>\n").toString();
		s = new StringBuffer().append(s).append("  <title>\n").toString();
		s = new StringBuffer().append(s).append("   ").append(title).append("\n").toString();
		s = new StringBuffer().append(s).append("  </title>\n").toString();
		s = new StringBuffer().append(s).append("  <link rel='stylesheet' href='../styles.css' type='text/css'>\n").toString();
		s = new StringBuffer().append(s).append(" </head>\n").toString();
		s = new StringBuffer().append(s).append(" <body  bgcolor='#FFFFFF' text='#000000' leftmargin='0' topmargin='0'>\n").toString();
		s = new StringBuffer().append(s).append("\t<form action='").toString();
		// An empty programPath makes the form post to /changeLanguage.jsp. A non-empty one is
		// prefixed as is, so it needs its own trailing slash: "/admin/" gives
		// /admin/changeLanguage.jsp, but "/admin" gives /adminchangeLanguage.jsp. programPath must
		// not be null.
		if(!programPath.equals("")){
			s = new StringBuffer().append(s).append(programPath).toString();
		}else{
			s = new StringBuffer().append(s).append("/").toString();
		}
		s = new StringBuffer().append(s).append("changeLanguage.jsp'>\n").toString();
		// The link value sits in a single-quoted attribute, so it is escaped; a null link submits
		// an empty value.
		s = new StringBuffer().append(s).append("\t<input type='hidden' name='link' value='").append(escapeAttribute(link)).append("'>\n").toString();
		s = new StringBuffer().append(s).append("  <table border=").append(borderwidth).append(" width=100% cellspacing=0 cellpadding=0>\n").toString();
		s = new StringBuffer().append(s).append("   <tr>\n").toString();
		s = new StringBuffer().append(s).append("    <td valign='bottom' bgcolor='").append(HEADER_BG_COLOR).append("' class='").append(CSS_LINE).append("'>\n").toString();
		// The header table holds the select box named lang and its submit button, and they are
		// submitted with this form.
		s = new StringBuffer().append(s).append(printHeaderTable(userContext, loginLink, programPath, lang, languageSelectionLabel)).toString();
		s = new StringBuffer().append(s).append("    </td>\n").toString();
		s = new StringBuffer().append(s).append("   </tr>\n").toString();
		// The form closes after the first row, so only the hidden link field and the language
		// selection are sent to changeLanguage.jsp.
		s = new StringBuffer().append(s).append("\t</form>\n").toString();
		s = new StringBuffer().append(s).append("   <tr>\n").toString();
		s = new StringBuffer().append(s).append("    <td class='").append(CSS_LINE).append("'>\n").toString();
		s = new StringBuffer().append(s).append("     <table cellpadding='10' cellspacing='0' border='").append(borderwidth).append("' width='100%'>\n").toString();
		s = new StringBuffer().append(s).append("      <tr>\n").toString();
		s = new StringBuffer().append(s).append("       <td valign='top'>\n").toString();
		// The links list becomes printModules' module list and the modules list becomes its parts
		// list, so the argument names shift at this call.
		s = new StringBuffer().append(s).append(printModules(ci, links, activeModule, modules, activePart, lang)).toString();
		s = new StringBuffer().append(s).append("       </td>\n").toString();

		// The result ends inside this open cell; printFooter later closes the cell, the inner
		// table, the outer row and the outer table, then body and html.
		s = new StringBuffer().append(s).append("       <td width='100%' valign='top'>\n").toString();
	return s;
	}

	/**
	 * Null becomes "". Both quote characters are encoded, so the result fits in single- or
	 * double-quoted attributes; "a<'b" becomes "a&lt;&#39;b".
	 */
	private static String escapeAttribute(String value){
		// Entity replacement is done one character at a time, so an input with no special
		// characters is returned with the same content.
		if(value == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * prints the header table with logo, version and links
	 */
	private final String printHeaderTable(String userContext,String loginLink,String programPath, LanguageSession lang, String languageSelectionLabel)  throws JDOMException, LanguageElemNotFoundException, IOException, ConfigFileException{
		String s= null;
		// The version is fetched on every header build and kept in the field for printFooter.
		this.version = Helper.getGibraltarVersion();
		s = new StringBuffer().append(new StringBuffer().append("     <table border=").append(borderwidth).append(" width=100% cellpadding=1 cellspacing=0 bgcolor=#FF7B18>\n").toString()).append("<tr><td></td></tr>      <tr>\n").toString();
		s = new StringBuffer().append(s).append("\t\t\t\t<td colspan='2' valign='top' nowrap width='100%'>\n").toString();
		s = new StringBuffer().append(s).append("\t\t\t\t\t<a href='http://www.vendor.example' target=_blank><img src='").append(imageDir).append("header.jpg' border=0></a></td></tr>").toString();
		s = new StringBuffer().append(s).append("\t\t\t\t\t<tr><td width=50%><span class='gibadmintitle'><b>Gibraltar GibADMIN ").append(version).append("</b></span>\n").toString();
		s = new StringBuffer().append(s).append("\t\t\t\t</td>\n").toString();
		s = new StringBuffer().append(s).append("       <td width='50%' align='right' valign='bottom' nowrap>\n").toString();
 		// printHeaderLinks never throws; on failure it returns an empty string, so the header
 		// table still renders, only without links.
 		s = new StringBuffer().append(s).append(printHeaderLinks(loginLink, programPath, lang, languageSelectionLabel)).toString();
		s = new StringBuffer().append(s).append("       </td>\n").toString();
		s = new StringBuffer().append(s).append("      </tr>\n").toString();
		s = new StringBuffer().append(s).append("     </table>\n").toString();

		return s;

	}

	/**
	 * prints a table containing links to help,online,...
	 */
	private final String printHeaderLinks(String loginLink,String programPath, LanguageSession lang, String languageSelectionLabel)   {
		// Any exception from a language lookup discards the whole partial block, so the header
		// never shows half a link row.
		try{

		String s = new StringBuffer().append("        <table border=").append(borderwidth).append(" cellpadding=0 cellspacing=0>\n").toString();
		s = new StringBuffer().append(s).append("         <tr>\n").toString();
		s = new StringBuffer().append(s).append("          <td align='right' valign='bottom' nowrap>\n").toString();
		s = new StringBuffer().append(s).append("           <p align='right'><a href=/uploadLicense.jsp  class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").append(lang.getText("enterLicense")).append("</a>").append(" | ").toString();
		s = new StringBuffer().append(s).append("           <a href=/supportMail.jsp  class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").append(lang.getText("support")).append("</a>").toString();
		s = new StringBuffer().append(s).append(" | <a href=/update.jsp  class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").append(lang.getText("update")).append("</a>").append(" | ").toString();

		// Only German or English help exists; any other language, for example "French", becomes
		// "English", giving /onlinehelp/English/script/index.html. The original spelling is kept
		// for the two accepted names, so "german" stays lowercase in the path.
		String lng = lang.getLanguage();

		if(!lng.equalsIgnoreCase("german") && !lng.equalsIgnoreCase("english")){
			lng = "English";
		}
		// write up help entry in JavaScript
		s = new StringBuffer().append(s).append("<script language=javascript>").toString();
		// Script-enabled browsers get the script variant of the help pages, and the noscript block
		// links the noscript variant.
		s = new StringBuffer().append(s).append("document.write(\"<a href='").append("/onlinehelp/").append(lng).append("/script/").append("index.html").append("' target='_blank' class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").append(lang.getText("help")).append("</a>\");").toString();
		s = new StringBuffer().append(s).append("</script>").toString();
		s = new StringBuffer().append(s).append("<noscript>").toString();
		s = new StringBuffer().append(s).append("<a href='/onlinehelp/").append(lng).append("/noscript/").append("index.html").append("' target='_blank' class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").append(lang.getText("help")).append("</a>").toString();
		s = new StringBuffer().append(s).append("</noscript>").toString();
		
		s = new StringBuffer().append(s).append(" | ").toString();
		// A null or empty loginLink prints the logout text as plain text. Both checks use the same
		// test, so the anchor is always opened and closed together.
		if((loginLink != null)&&(!loginLink.equals(""))){	
			s = new StringBuffer().append(s).append("<a href='").append(loginLink).append("' class='").append(CSS_TITLE_LINK_DEFAULT).append("'>").toString();
		}

		s = new StringBuffer().append(s).append((lang.getText("logout"))).toString();
		if((loginLink != null) && (!loginLink.equals(""))){
			s = new StringBuffer().append(s).append("</a>\n").toString();
		}
		s = new StringBuffer().append(s).append("           &nbsp;</p>\n").toString();
		s = new StringBuffer().append(s).append("          </td>\n").toString();
		s = new StringBuffer().append(s).append("          <td valign=bottom align=right>\n").toString();
		// The select box goes in its own cell to the right of the link paragraph.
		s = new StringBuffer().append(s).append(printLangSelectBox(lang,languageSelectionLabel)).toString();
		s = new StringBuffer().append(s).append("          </td>\n").toString();
		s = new StringBuffer().append(s).append("         </tr>\n").toString();
		s = new StringBuffer().append(s).append("        </table>\n").toString();
		return s;
	}catch(Exception e){
		ErrorLog.log(e);
		return "";
	}
	}

	
	/**
	 * Builds a one-row table: the label, a select with one option per available language, and a
	 * submit button.
	 */
	private final String printLangSelectBox(LanguageSession lang, String languageSelectionLabel){
		String s = new String();
		// The preselected option is found by a case-sensitive equals, unlike the case-insensitive
		// check in printHeaderLinks.
		String selectedLang = lang.getLanguage();
		String langs[]=lang.getLanguages();
		s = new StringBuffer().append(s).append("           <table width=100% border=").append(borderwidth).append(" cellspacing=0 cellpadding=0>\n").toString();
		s = new StringBuffer().append(s).append("            <tr>\n").toString();
		s = new StringBuffer().append(s).append("             <td align='left' valign='bottom'>").append(languageSelectionLabel).append("</td>\n").toString();
		s = new StringBuffer().append(s).append("             <td align='right' valign='bottom'>\n").toString();
		s = new StringBuffer().append(s).append("              <select name='lang' size=1 >\n").toString();
		// Option values are array indexes, not names. For langs {"German", "English"} with
		// "English" selected, the second option is written as "selected value=1".
		for(int i = 0; i < langs.length; i++){
			s = new StringBuffer().append(s).append("               <option ").toString();
			if(selectedLang.equals(langs[i]))
			{
				s = new StringBuffer().append(s).append("selected ").toString();
			}
			s = new StringBuffer().append(s).append("value=").append(i).append(">").append(langs[i]).append("</option>\n").toString();
		}
		s = new StringBuffer().append(s).append("              </select>\n").toString();
		s = new StringBuffer().append(s).append("             </td>\n").toString();
		// If the "go" text cannot be looked up, the error is logged and the button cell is left
		// out, while the row and table still close.
		try {
			s = new StringBuffer().append(s).append("             <td>&nbsp;<input type='submit' onfocus=\"if(this.blur)this.blur()\" class='").append(CSS_BUTTON_SMALL).append("' value=\"").append(lang.getText("go")).append("\"></td>\n").toString();
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		s = new StringBuffer().append(s).append("            </tr>\n").toString();
		s = new StringBuffer().append(s).append("           </table>\n").toString();
		return s;
	}
	/**
	 * prints end of the document
	 */
	public String printFooter(){
		// Closes what printHeader left open, then adds a centered footer row with the version
		// stored by the last printHeaderTable call.
		String s = new String();
		s = new StringBuffer().append(s).append("       </td>\n").toString();
		s = new StringBuffer().append(s).append("      </tr>\n").toString();
		s = new StringBuffer().append(s).append("     </table>\n").toString();
		s = new StringBuffer().append(s).append("    </td>\n").toString();
		s = new StringBuffer().append(s).append("   </tr>\n").toString();
		s = new StringBuffer().append(s).append("   <tr>\n").toString();
		s = new StringBuffer().append(s).append("    <td>\n").toString();
		s = new StringBuffer().append(s).append("     <P align='center'><small>Gibraltar ").append(version).append(", 2005 by <a href=\"http://www.maker.example\" >Example Systems GmbH</a><small></P>\n").toString();
		s = new StringBuffer().append(s).append("    </td>\n").toString();
		s = new StringBuffer().append(s).append("   </tr>\n").toString();
		s = new StringBuffer().append(s).append("  </table>\n").toString();
		s = new StringBuffer().append(s).append(" </BODY>\n").toString();
		s = new StringBuffer().append(s).append("</HTML>\n").toString();
		return s;
	}

	/**
	 * prints the default page that shows when either no module was chosen
	 * or a not allowed module was chosen
	 */
	public String printStartpage(){
		// Fixed text, not taken from the LanguageSession, so it does not change with the chosen
		// language.
		String s = "<br>Hello this is the startpage of the Gibraltar Web Interface";
		return s;
	}

	/**
	 * Writes the navigation table: first a Home entry, then one row per module the user may open.
	 * The active module's parts are nested in its row. ci supplies the module and file of the
	 * current request.
	 */
	private final String printModules(ControlInfo ci, List modules, String activeModuleName, List parts, String activePartName, LanguageSession lang) throws JDOMException, LanguageElemNotFoundException, IOException{
		String s = "";
		Iterator it = modules.iterator();
		s = new StringBuffer().append(s).append("        <table class='").append(CSS_MAIN_NAVI).append("' cellspacing='5' cellpadding='0' width='").append(NAVI_WIDTH).append("' border='").append(borderwidth).append("'>\n").toString();
		// With no module chosen, Home is the current page and is shown bold without a link. The
		// logout page is the exception and keeps the link to ../index.jsp.
		if(Helper.isBlank(ci.getModule()) && !ci.getFile().equals("logout.jsp")){
			s = new StringBuffer().append(s).append("         <tr><td><b>").append(lang.getText("home")).append("</b></td></tr>\n").toString();
		}else{
			s = new StringBuffer().append(s).append("         <tr><td><a href='../index.jsp' ").append("onfocus=\"if(this.blur)this.blur()\"").append(" class='").append(CSS_TAB_LINK_DEFAULT).append("' >").append(lang.getText("home")).append("</a></td></tr>\n").toString();
		}
		while(it.hasNext()){
			AccessInfo moduleInfo = (AccessInfo)it.next();
			try{
			// For a module the user may not open, checkModule throws ModuleNotAllowedException
			// before anything for it is appended, so that module's row is omitted.
			Authentication.checkModule(moduleInfo.getName());

			String printParts = "";
			// Parts are rendered only under the module whose name equals activeModuleName; other
			// modules show just their name.
			if(moduleInfo.getName().equals(activeModuleName)){
				printParts = printModuleParts(parts, activePartName, lang);
			}
			String link = "";
			String endlink = "";
			// A module with an empty link is shown as plain text instead of an anchor.
			if(!moduleInfo.getLink().equals("")){
				link = new StringBuffer().append("<a href='").append(moduleInfo.getLink()).append("' ").append("onfocus=\"if(this.blur)this.blur()\"").append(" class='").append(CSS_TAB_LINK_DEFAULT).append("'>").toString();
				endlink = "</a>";
			}
			s = new StringBuffer().append(s).append("         <tr>\n").toString();
			s = new StringBuffer().append(s).append("          <td>\n").toString();
			// A module named config, in any case, gets a line break above it, setting it apart
			// from the modules before it.
			if(moduleInfo.getName().equalsIgnoreCase("config")){
			s = new StringBuffer().append(s).append("           <br>\n").toString();
			}
			// The module of the current request is bold and not linked. This uses ci, while the
			// parts above use activeModuleName, so the two can differ.
			if(ci.getModule().equals(moduleInfo.getName())){
				s = new StringBuffer().append(s).append("<b>").append(lang.getText(moduleInfo.getName())).append("</b>\n").toString();
			}else{
				s = new StringBuffer().append(s).append(link).append(lang.getText(moduleInfo.getName())).append(endlink).append("\n").toString();
			}
			s = new StringBuffer().append(s).append(printParts).toString();
			s = new StringBuffer().append(s).append("          </td>\n").toString();
			s = new StringBuffer().append(s).append("         </tr>\n").toString();
			}catch(ModuleNotAllowedException unmoe){
			}catch(NullPointerException e){
			}
		}
		s = new StringBuffer().append(s).append("        </table>\n").toString();
		return s;
	}
	/**
	 * Each part gets its own one-row table holding a list item. The active part is bold and not
	 * linked; the others are linked when their link is not blank. activePartName must not be null:
	 * the NullPointerException would reach printModules, which drops the active module's row.
	 */
	private final String printModuleParts(List parts, String activePartName, LanguageSession lang) throws JDOMException, LanguageElemNotFoundException, IOException{
		String s = "";

		Iterator pIt = parts.iterator();
		while(pIt.hasNext()){
			AccessInfo partInfo = (AccessInfo)pIt.next();
			String link = "";
			String endlink = "";
			s = new StringBuffer().append(s).append("<table border=0><tr>").toString();
			if(!Helper.isBlank(partInfo.getLink())){
				link = new StringBuffer().append("<a href='").append(partInfo.getLink()).append("' ").append("onfocus=\"if(this.blur)this.blur()\"").append(" class='").append(CSS_TAB_LINK_DEFAULT).append("'>").toString();
				endlink = "</a>";
			}
			if(activePartName.equals(partInfo.getName())){
				s = new StringBuffer().append(s).append("<td><li><b>").append(lang.getText(partInfo.getName())).append("</b></td>\n").toString();
			}else{
				s = new StringBuffer().append(s).append("             <td><li>").append(link).append("").append(lang.getText(partInfo.getName())).append("").append(endlink).append("</td>\n").toString();
			}
			
			s = new StringBuffer().append(s).append("</tr></table>").toString();
		}
		return s;
	}
}
