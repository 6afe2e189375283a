/*
 * Builds HTML fragments as plain strings for the admin pages, from fixed tags through to
 * translated headers, messages and the tab row of register cards. Methods that take a
 * LanguageSession or ControlInfo look up translated text and may throw that lookup's exceptions.
 * printRegisterCardStartTag opens a table and a data cell that printRegisterCardEndTag later
 * closes, so the two are used as a pair around page content. That start tag also embeds a script
 * whose calc function picks the spacer width from the screen size, using a per-page value from
 * getChangedSetting.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.ModuleInfo;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Class for HTML Code
 */
public class HTMLTags
{
    public static final String RED = "#FF0000";
    public static final String GREEN = "#008000";

    /**
     * opening font tag with the given color
     */
    public static String printFontStartTag (String color)
    {
        // The color is quoted here, unlike the font tags built in GibraltarMarkup.
        return ("<font color=\"" + color + "\">");
    }

    public static String formatErrorList (java.util.LinkedList errorMsgs)
    {
        String retVal = "";
        // Each element's toString becomes one list item, no enclosing list tag is added, and an
        // empty list yields an empty string.
        for (int i = 0; i < errorMsgs.size(); i++) {
            retVal += "<li>";
            retVal += errorMsgs.get(i).toString();
            retVal += "</li>";
        }
        return (retVal);
    }

    /**
     * closing font tag
     */
    public static String printFontEndTag ()
    {
        return ("</font>");
    }

    /**
     * horizontal rule
     */
    public static String printHrTag ()
    {
        return ("<hr>");
    }

    /**
     * opening form tag, multipart if withForm is set
     */
    public static String printFormStartTag (String action, boolean withForm)
    {
        // withForm selects the multipart/form-data encoding used for file uploads; both variants
        // end with an empty paragraph.
        if (!withForm)
            return ("<form name=\"form\" action=\"" + action +
                    "\" method=POST><p></p>");
        else
            return ("<form name=\"form\" action=\"" + action +
                    "\" method=POST ENCTYPE=\"multipart/form-data\"><p></p>");
    }

    /**
     * closing form tag
     */
    public static String printFormEndTag ()
    {
        return ("</form>");
    }

    /**
     * opening table tag
     */
    public static String printTableStartTag ()
    {
        return ("\r\n<table cellpadding=0 cellspacing=0 border=0 width=100%> ");
    }

    /**
     * blank table row
     */
    public static String printBlankLine ()
    {
        return ("\r\n<TR><TD><P>&nbsp;</P></TD></TR>");
    }

    /**
     * closing table tag
     */
    public static String printTableEndTag ()
    {
        return ("\r\n</table>");
    }

    /**
     * opening row tag
     */
    public static String printTrStartTag ()
    {
        return ("\r\n  <tr>");
    }

    /**
     * closing row tag
     */
    public static String printTrEndTag ()
    {
        return ("\r\n  </tr>");
    }

    /**
     * opening cell tag spanning the given columns
     */
    public static String printTdStartTag (int colspan)
    {
        // e.g. colspan 3 gives <td colspan=3> after a line break and indentation.
        return ("\r\n    <td colspan=" + colspan + ">");
    }

    /**
     * opening cell tag
     */
    public static String printTdStartTag ()
    {
        return ("\r\n    <td \"nowrap\">");
    }

    /**
     * closing cell tag
     */
    public static String printTdEndTag ()
    {
        return ("</td>");
    }

    /**
     * submit button
     */
    public static String printSubmitButton ()
    {
        return ("\r\n      <input type=submit value=Submit>");
    }

    /**
     * reset button
     */
    public static String printResetButton ()
    {
        return ("\r\n      <input type=reset value=Reset>");
    }


    /**
     * prints out the header of a form and creates ContextHelp if helpKey is not null
     * help file is (e.g.). "german/script/ErrorHeader_1en"
     * @param headerKey String
     * @param ci ControlInfo
     * @param helpKey String
     * @exception java.io.IOException
     * @exception org.jdom.JDOMException
     * @exception at.gibraltar.webadmin.base.language.LanguageElemNotFoundException
     *
     * @return String
     */
    public static String printFormHeader (String headerKey,ControlInfo ci,String helpKey) throws IOException,
            JDOMException,LanguageElemNotFoundException
    {
        String header="";
        header+="\r\n<TABLE class=\"module_title\" cellSpacing=\"0\" cellPadding=\"3\" width=\"100%\" border=\"0\">";
        header+="\r\n<tr><td class=\"title\">" + ci.getLangSession().getText(headerKey) + "</td>";
        // A null helpKey leaves out the help cell entirely.
        if(helpKey!=null){
            String language=ci.getLangSession().getLanguage();
            // Only german and english help folders are linked, and any other session language
            // falls back to English. The two accepted names keep the case in which the session
            // returns them.
            if((!language.equalsIgnoreCase("german"))&&(!language.equalsIgnoreCase("english"))){
               language="English";
            }
            header+="<td align=right>";
            header+="<script language=javascript>";
            // The script link and the noscript link differ only in the script or noscript path
            // segment, e.g. /onlinehelp/English/script/ followed by the key.
            header+="document.write(\"<a href='/onlinehelp/"+language+"/script/"+helpKey+"' target='_blank'><img border=0 title='"+ci.getLangSession().getText("contextHelp")+"' src='../images/help.gif'></a>\");";
            header+="</script>";
            header+="<noscript>";
            header+="<a href='/onlinehelp/"+language+"/noscript/"+helpKey+"' target='_blank'><img border=0 title='"+ci.getLangSession().getText("contextHelp")+"' src='../images/help.gif'></a>";
            header+="</noscript>";
            header+="</td>";
        }
        header+="</tr></table>";

        return(header);
    }

    /**
     * prints out a success message
     * @param successKey String
     * @param langSess LanguageSession
     * @exception java.io.IOException
     * @exception org.jdom.JDOMException
     * @exception at.gibraltar.webadmin.base.language.LanguageElemNotFoundException
     * @return String
     */
    public static String printSuccessMessage(String successKey,LanguageSession langSess) throws IOException,
            JDOMException,LanguageElemNotFoundException
    {
     // With a key whose translation is Saved, the result is <font color="#008000">Saved.
     String success="<font color=\""+GREEN+"\">";
     success+=langSess.getText(successKey);
     return(success);
    }

    /**
     * prints out the error message
     *
     * @param e ErrorMsgHandler.Error
     * @param langSess LanguageSession
     * @exception java.io.IOException
     * @exception org.jdom.JDOMException
     * @exception at.gibraltar.webadmin.base.language.LanguageElemNotFoundException
     * @return String
     */
    public static String printErrorMessage(ErrorMsgHandler.Error e,LanguageSession langSess) throws IOException,
            JDOMException,LanguageElemNotFoundException
    {
        String error="";
        // translate decides whether e.error is a language key to look up or text to show as it is.
        if(e.translate){
            error=getErrorFormat(langSess.getText(e.error));
        }else{
            error=getErrorFormat(e.error);
        }

        // Extra detail is appended after one space only when Helper.isBlank reports it as not
        // blank.
        if(!Helper.isBlank(e.addMsg)){
            error+=" "+e.addMsg;
        }
        // Each message ends with a line break so that several can be concatenated.
        error+="<br>";

        return(error);
    }

    /**
     * formats an error in html
     * @param error String
     * @return String
     */
    public static String getErrorFormat(String error)
    {
        return("<font color=\""+RED+"\">"+error);
    }


    /**
     * opening tags of the register cards of the current module part
     */
    public static String printRegisterCardStartTag (LinkedList registerCards, ControlInfo ci) throws JDOMException,
        IOException, ConfigFileException
    {
        String outstr = "";
        // A null list gives just the table and a data cell spanning 10 columns, with no tab row.
        if (registerCards == null)
        {
            outstr += "\r\n<TABLE cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\" border=\"0\">";
            outstr += "\r\n<TD class=\"tab_data\" colSpan=\"10\">";
            return (outstr);
        }
        // tdOpen counts cells in the tab row so that the data cell below can span them all.
        int tdOpen = 0;
        outstr += "\r\n<TABLE cellSpacing=\"0\" cellPadding=\"0\" width=\"100%\" border=\"0\">";
        outstr += "\r\n<TR>";
        // count how many real TDs we have to build
        int countRegisterCard = 0;

        // in HTML
        for (int i = 0; i < registerCards.size(); i++)
        {
            RegisterCard actRegisterCard = (RegisterCard) registerCards.get(i);

            //MODULE PARTS
            String modPart = ModuleInfo.getPartOfModule(ci.getModule(),
                actRegisterCard.
                page);
            modPart = Helper.nullToValue(modPart, "");
            String currPart = ci.getModulePart();
            // Only cards whose page belongs to the current module part are drawn; the rest add no
            // cell.
            if (modPart.equals(currPart))
            {            
                countRegisterCard++;
                // The selected card is shown as plain text, and the others as links to getLink().
                if (actRegisterCard.selected)
                {
                    outstr += "\r\n<TD class=\"tab_selected\" width=\"10%\" align=\"middle\"><img src=\"../images/dummy.gif\" width=\"90\" height=\"1\" border=\"0\"><br>" +
                              actRegisterCard.name + "</TD>";
                    tdOpen++;
                }
                else
                {
                    outstr += "\r\n<TD class=\"tab_default\" width=\"10%\" align=\"middle\"><img src=\"../images/dummy.gif\" width=\"90\" height=\"1\" border=\"0\"><A class=\"tab_link_selected\" onfocus=\"if(this.blur)this.blur()\" href=\"" +
                              actRegisterCard.getLink() + "\"><br>" +
                              actRegisterCard.name + "</A></TD>";
                    tdOpen++;
                }
                // A spacer cell follows each drawn card unless that card is the last list element,
                // even if later elements were filtered out.
                if (i != registerCards.size() - 1)
                    outstr += "\r\n<TD class=\"tab_spacer\"><img src=../images/dummy.gif width=\"10\" heigth=\"1\" border=\"0\"></TD>";
            }
            // This runs for every list element, drawn or not. With three drawn cards tdOpen
            // reaches 6, and the final spacer adds one more, for a colSpan of 7.
            tdOpen++;
        }

        // -1 means the page has no small-screen spacer setting.
        int fact=getChangedSetting(ci);

        // The calc function is emitted in every case but is only called when fact is not -1.
        outstr+=makeJavascript(fact);

        if(fact != -1){
        // The normal spacer takes whatever width the 10% cards leave, e.g. three cards on the
        // ipsec tunnel page give calc(70,60).
        outstr+=("\r\n<script>calc("+(100-(countRegisterCard*10))+","+fact+");</script>");

        // Browsers without scripts get the normal width.
        outstr+=("<noscript><TD class='tab_spacer' width='" + (100 - (countRegisterCard*10)) + "%'><span style='FONT-SIZE: 1px; WIDTH: 2px'>&nbsp;</span></TD></noscript>");
        }else{
            // Pages without a setting get the spacer cell directly, with no script call.
            outstr+=("<TD class='tab_spacer' width='" + (100 - (countRegisterCard*10)) + "%'><span style='FONT-SIZE: 1px; WIDTH: 2px'>&nbsp;</span></TD>");
        }

    tdOpen++;
    outstr += "\r\n</TR>";
    outstr += "\r\n<TR>";
    // The data cell spans every counted cell so the content area runs under the whole tab row.
    outstr += "\r\n<TD class=\"tab_data\" colSpan=\"" + tdOpen + "\">";
    return (outstr);
}

    /**
     * spacer width for small screens on some module pages, -1 if none
     * @param cinf ControlInfo
     * @return int
     */
private static final int getChangedSetting(ControlInfo cinf){
  // A null ControlInfo is treated like a page with no setting.
  if(cinf==null){
   return(-1);
  }

  // Null module or file values become empty strings so that the equals calls below cannot throw.
  String module=Helper.nullToValue(cinf.getModule(),"");
  String file=Helper.nullToValue(cinf.getFile(),"");

    // Small-screen spacer percentages for specific module pages; every other combination returns
    // -1.
    if(module.equals("firewall")&&file.equals("index.jsp")){
            return(5);
    }
    if(module.equals("ipsec")&&file.equals("tunnel.jsp")){
            return(60);
    }
    if(module.equals("system")&&file.equals("syslog.jsp")){
            return(35);
    }
return(-1);
}

    /**
     * makes a js to adjust the tabcards
     * @param fact int (how much the tabcard should be?)
     * @return String
     */
private final static String makeJavascript(int fact){
String outstr="";
outstr+="\n\r <script language=javascript>";
outstr+="\n\r function calc(originFact,newFact) {";
outstr+="\n\r var fact=0;";

// On screens up to 1024 pixels wide the page-specific factor replaces the computed width.
outstr+="\n\r if(screen.width<=1024) {";
outstr+="\n\r    fact=newFact;";
outstr+="\n\r } else {";
outstr+="\n\r    fact=originFact;";
outstr+="\n\r };";
outstr+="\n\r document.write(\"<td width='\" + fact + \"%' class='tab_spacer'><span style='FONT-SIZE: 1px; WIDTH: 2px'>&nbsp;</span></TD>\")";
outstr+="\n\r }";
outstr+="\n\r </script>";

return(outstr);
}

    /**
     * closing tags of the register cards
     */
    public static String printRegisterCardEndTag ()
    {
        // Closes the data cell, row and table opened by printRegisterCardStartTag.
        return ("</td></tr></table>");
    }
}
