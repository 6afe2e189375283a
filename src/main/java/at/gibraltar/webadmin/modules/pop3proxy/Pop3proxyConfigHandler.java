/*
 * Reads and edits the p3scan POP3 proxy configuration for a web admin form, together with two
 * SpamAssassin files, the renattach badlist and the NAT redirect rules for POP3 port 110. The
 * constructor loads the p3scan file and scans it once into flags and a port value, opens
 * SpamAssassin's local.cf and the prefs adapter, and reads the extension and interface lists.
 * getValue answers form fields from that cached state. The setters edit lines in memory;
 * commitHandler writes the three held files, while setExtensions commits the renattach file
 * itself. setPortValue must run before setInterfaceValues, which passes the stored redirect port
 * on.
 */
package at.gibraltar.webadmin.modules.pop3proxy;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.nat.NAT;
import at.gibraltar.webadmin.modules.services.Services;

import java.util.LinkedList;
import java.util.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 * <p>Title: Pop3proxyConfigHandler</p>
 * <p>Description: This class handles the configuration file for p3scan
 * and its interfaces to which the rules of Module NAT are applied</p>
 */
public class Pop3proxyConfigHandler implements ConfigHandler {
  /**
   * Main configuration file name
   */
  public static final String USERS_FILE = "p3scan"+File.separator+"p3scan.conf";
  /**
   * File for rename attachments configuration
   */
  public static final String RENATTACH_FILE = "renattach"+File.separator+"renattach.conf";
  public static final String SCANNER_TYPE = "scannertype";
  public static final String CHECK_SPAM = "checkspam";
  public static final String RENAME_ATTACHMENTS = "renAttach";
  public static final String FILE_EXTENSION = "extension";
  public static final String OVERWRITE_HTML = "overwriteHtml";
  public static final String PORT = "port";
  public static final String ACTIVATE_BAYES = "activateBayes";
  public static final String AUTO_LEARN = "autoLearn";
  public static final String INTERFACE_NAME = "interfaceName";

  public static final String SCANNER_TYPE_BASIC = "basic";
  public static final String SCANNER_TYPE_AVP = "avpd";

  private static final String DEFAULT_RENATTACH_LINE = "renattach = /usr/bin/renattach -b -c /etc/renattach/renattach.conf";
  private static final String AVP_SCANNER_LINE = "/system/content/kav/bin/aveclient -p/var/run/aveserver -s";
  private static final String CLAM_SCANNER_LINE = "/usr/bin/clamscan";
  private static final String CLAMD_SCANNER_LINE = "/usr/bin/clamdscan";

  private static final String VIRUSREGEXP_CLAMAV = "^.*:[[:space:]]*(.*) FOUND$";
  private static final String VIRUSREGEXP_KAV = "^LINFECTED[[:space:]](.*)$";



  public static final String SCANNER_TYPE_ELEM =  "scannertype";
  public static final String OVERWRITE_ELEM =  "overwrite";
  public static final String RENATTACH_ELEM =  "renattach";
  public static final String BADLIST_ELEM =   "badlist";
  public static final String CHECK_SPAM_ELEM =  "checkspam";
  public static final String PORT_ELEM =   "port";
  public static final String ACTIVATE_BAYES_ELEM =   "use_bayes";
  public static final String AUTO_LEARN_ELEM =   "auto_learn";
  public static final String VIRUSCODE = "viruscode";

  private static final String SCANNER_ELEM = "scanner";
  private static final String VIRUSREGEXP_ELEM = "virusregexp";


  private ConfigAdapter p3scanConfigAdapter;
  private CommonConfigHandler saConfigHandler;
  private SpamAssassinConfigAdapter saPrefsAdapter;
  private ControlInfo ci;
  /**
   * Lines of the p3scan file as read at construction; initAdapter scans this snapshot, so setter
   * edits made later are not reflected here.
   */
  private Vector content;
  private LinkedList interfaces;
  /**
   * oldRedirPort is the p3scan port read at construction; redirectPort is null until setPortValue
   * stores the newly submitted one. Both are passed to the NAT redirect rule lookups and updates.
   */
  private String redirectPort,oldRedirPort;

  /**
   * These flags start false and only initAdapter sets them, so they describe the file as it was
   * loaded, not any later setter calls.
   */
  private boolean isActivatedKasperskyVScan = false;
  private boolean isActivatedCheckspam     = false;
  private boolean isActivatedRenameAttachments =   false;
  private boolean isActivatedOverwriteHtml =  false;

  private String portValue;

  private Vector extensions;

  /**
   * Walks every p3scan line and sets the flags from active lines. A line disabled as "#@
   * checkspam" fails the exact equals test and a "#@ renattach ..." line fails startsWith, so
   * disabled entries read as off.
   */
  public void initAdapter() {

    content = p3scanConfigAdapter.getContent();
    String line;
    for (int i=0;i<content.size();i++) {
      line = (String)content.get(i);
      if (!Helper.isBlank(line)&&line.startsWith(SCANNER_ELEM)) {
        // Reassigned on each scanner line, so the last one decides. The wrapper name must appear
        // after the start of the line, which holds for any "scanner = <path>" form.
        isActivatedKasperskyVScan = line.indexOf( Pop3proxy.AVE_WRAPPER ) > 0 ;
      }
      if (!Helper.isBlank(line)&&line.equals(CHECK_SPAM_ELEM)) {
        isActivatedCheckspam = true;
      }
      if (!Helper.isBlank(line)&&line.equals(OVERWRITE_ELEM)) {
        isActivatedOverwriteHtml = true;
      }
      if (!Helper.isBlank(line)&&line.startsWith(RENATTACH_ELEM)) {
        isActivatedRenameAttachments = true;
      }
      if (!Helper.isBlank(line)&&line.startsWith(PORT_ELEM)) {
        // Takes everything after the first "=", e.g. "port = 8110" gives "8110"; a port line
        // without "=" yields the whole line, since indexOf returns -1.
        portValue = line.substring(line.indexOf("=")+1).trim();
      }
    }
  }


  /**
   * Flag fields return "1" when active and otherwise fall through to the final null, which the
   * form reads as unchecked. The Bayes and auto-learn values come from local.cf with "0" as
   * default, and the SpamAssassin prefs keys are passed on to the prefs adapter.
   */
  public String getValue(String name) throws ExitCodeException,
    ElementNotFoundException, MultiplicityException, IOException,
    JDOMException, LanguageElemNotFoundException {

    if (name.equalsIgnoreCase(SCANNER_TYPE)) {
      if (isActivatedKasperskyVScan)
        return "1";
    }
    else if (name.equalsIgnoreCase(CHECK_SPAM)) {
      if (isActivatedCheckspam)
        return "1";
    }
    else if (name.equalsIgnoreCase(OVERWRITE_HTML)) {
      if (isActivatedOverwriteHtml)
        return "1";
    }
    else if (name.equalsIgnoreCase(RENAME_ATTACHMENTS)) {
      if (isActivatedRenameAttachments)
        return "1";
    }
    else if (name.startsWith(FILE_EXTENSION)){
      // The element index taken from the field name is one-based, hence the minus one; an index
      // beyond the list size throws.
      return extensions.get(Helper.getElementIndex(name) - 1).toString().trim();
    }
    else if (name.equalsIgnoreCase(PORT)) {
      return portValue;
    }
    else if (name.equals(ACTIVATE_BAYES)) {
      return Helper.nullToValue(saConfigHandler.getValue(ACTIVATE_BAYES_ELEM),"0");
    }
    else if (name.equals(AUTO_LEARN)) {
      return Helper.nullToValue(saConfigHandler.getValue(AUTO_LEARN_ELEM),"0");
    }
    else if (name.equals(SpamAssassinConfigAdapter.SKIP_RBL_ELEM)) {
      return saPrefsAdapter.getValue( SpamAssassinConfigAdapter.SKIP_RBL_ELEM );
    }
    else if (name.equals(SpamAssassinConfigAdapter.ADD_TO_SUBJECT_ELEM)) {
      return saPrefsAdapter.getValue( SpamAssassinConfigAdapter.ADD_TO_SUBJECT_ELEM );
    }
    else if (name.equals(SpamAssassinConfigAdapter.REQUIRED_HITS_ELEM)) {
      return saPrefsAdapter.getValue( SpamAssassinConfigAdapter.REQUIRED_HITS_ELEM );
    }
    else if (name.equals(SpamAssassinConfigAdapter.REPORT_ELEM)) {
      return saPrefsAdapter.getValue( SpamAssassinConfigAdapter.REPORT_ELEM );
    }
    else if (name.startsWith(INTERFACE_NAME)) {
      // Builds a checkbox for one interface, checked only when NAT already holds a TCP REDIRECT
      // rule from port 110 to the port read at construction on that interface.
      int elementIndex = Helper.getElementIndex( name );
      String interfaceEntry = (String)interfaces.get( elementIndex - 1 );
      String html = "<input type=\"checkbox\" ";
      boolean ruleExists = false;
      try {
        ruleExists = NAT.existsRule( interfaceEntry,"","","","","110","TCP",
            "REDIRECT",oldRedirPort,"1",ci);
      }catch(ConfigFileException ex){
        // a failed lookup leaves the checkbox unchecked
      }
      if (ruleExists)
        html+="checked ";
      // The field name takes the form "interfaceName_1_<index>", e.g. "interfaceName_1_2" for the
      // second interface.
      html +="value=\""+interfaceEntry+"\" name=\""+INTERFACE_NAME+"_"+
        "1"+"_"+elementIndex+"\">"+interfaceEntry;

      return html;
    }

    return null;
  }

  public String getDefaultValue(String name) throws ElementNotFoundException,
    MultiplicityException, IOException, JDOMException,
    LanguageElemNotFoundException {
    return null;
  }

  public String getValueRangeInHtml(String name) throws IOException,
    JDOMException, LanguageElemNotFoundException {
    if (name.equalsIgnoreCase( SpamAssassinConfigAdapter.REPORT_ELEM ))
      return saPrefsAdapter.getValueRangeInHtml( SpamAssassinConfigAdapter.REPORT_ELEM );

    return null;
  }


  /**
   * Finds the element's active line, ignoring lines behind "#", and otherwise its disabled "#@ "
   * line; the result is negative when neither exists.
   */
  private final int getLineNr(String elementName) {
    int pos = p3scanConfigAdapter.getPos(elementName,"#");
    if (pos < 0) {
      pos = p3scanConfigAdapter.getPos("#@ "+elementName);
    }
    return pos;
  }


  /**
   * A non-blank value selects the Kaspersky wrapper with virus code 4 and the KAV virus pattern. A
   * blank value selects ClamAV with code 1 and the ClamAV pattern, using the clamd wrapper when
   * the daemon runs and plain clamscan otherwise.
   */
  public void setScannertype(String value, ControlInfo ci, boolean isClamdActive )
    throws ConfigFileException {

    int pos = p3scanConfigAdapter.getPos(SCANNER_TYPE_ELEM,"#");

    int pos2 = p3scanConfigAdapter.getPos(SCANNER_ELEM + " = ","#");

    int pos3 = p3scanConfigAdapter.getPos(VIRUSCODE,"#");

    // Without an active scanner line, the last line of the file is overwritten with the scanner
    // setting.
    if (pos2 < 0) pos2 = p3scanConfigAdapter.getSize()-1;

    if (!Helper.isBlank(value)) { //--Kaspersky scanner selected
      p3scanConfigAdapter.replaceLine(pos2,SCANNER_ELEM +" = "+
          ConfigFile.getConfigDir()+Pop3proxy.AVE_WRAPPER);
      p3scanConfigAdapter.replaceLine(pos3,VIRUSCODE + " = 4");
      p3scanConfigAdapter.replaceLine( p3scanConfigAdapter.getPos(VIRUSREGEXP_ELEM,"#"),
                                   VIRUSREGEXP_ELEM + " = " + VIRUSREGEXP_KAV );
    }
    else {
      p3scanConfigAdapter.replaceLine(pos3,VIRUSCODE + " = 1");

      p3scanConfigAdapter.replaceLine( p3scanConfigAdapter.getPos(VIRUSREGEXP_ELEM,"#"),
                                   VIRUSREGEXP_ELEM + " = " + VIRUSREGEXP_CLAMAV );
      if (isClamdActive)
        p3scanConfigAdapter.replaceLine(pos2,SCANNER_ELEM +" = "+
          ConfigFile.getConfigDir()+Pop3proxy.CLAMDSCAN_WRAPPER);
      else
        p3scanConfigAdapter.replaceLine(pos2,SCANNER_ELEM +" = "+
            CLAM_SCANNER_LINE);

    }
  }


  /**
   * Turns spam checking on by writing the bare keyword and off by writing "#@ checkspam", the form
   * getLineNr finds again on the next call.
   */
  public void setCheckspam(String value, ControlInfo ci) {

    int pos = getLineNr(CHECK_SPAM_ELEM);

    if (!Helper.isBlank(value))
      p3scanConfigAdapter.replaceLine(pos,CHECK_SPAM_ELEM);
    else
      p3scanConfigAdapter.replaceLine(pos,"#@ "+CHECK_SPAM_ELEM);

  }

  /**
   * Disabling prefixes the current line with "#@ ", keeping its arguments for later re-enabling.
   */
  public void setRenattach(String value, ControlInfo ci) {
    int pos = getLineNr(RENATTACH_ELEM);
    String line = p3scanConfigAdapter.readLine(pos);
    if (!Helper.isBlank(value)) {
      // Re-enables by cutting the three-character "#@ " prefix. With no renattach line at all, the
      // default renattach line is appended.
      if (!Helper.isBlank(line)&&line.startsWith("#@ "))
        p3scanConfigAdapter.replaceLine(pos,line.substring(3));
      else if (Helper.isBlank(line))
        p3scanConfigAdapter.addLine(DEFAULT_RENATTACH_LINE);
    }
    else {
      // Nothing to do when the line is missing or already disabled; prefixing again would stack
      // markers.
      if (Helper.isBlank(line)||line.startsWith("#@ "))
        return;
      p3scanConfigAdapter.replaceLine(pos,"#@ "+line);
    }
  }

  public void setOverwrite(String value, ControlInfo ci) {

    int pos = getLineNr(OVERWRITE_ELEM);
    if (!Helper.isBlank(value))
      p3scanConfigAdapter.replaceLine(pos,OVERWRITE_ELEM);
    else
      p3scanConfigAdapter.replaceLine(pos,"#@ "+OVERWRITE_ELEM);
  }

  /**
   * A blank port leaves the file untouched but is still stored, so setInterfaceValues then
   * receives it.
   */
  public void setPortValue(String redirectPort, ControlInfo ci) {

    int pos = getLineNr(PORT_ELEM);

    if (!Helper.isBlank(redirectPort))
      p3scanConfigAdapter.replaceLine(pos,PORT_ELEM+" = "+redirectPort);

    this.redirectPort = redirectPort;
  }

   public void setSAValue(String key, String value, ControlInfo ci) {
     saPrefsAdapter.setValue( key,value,ci );
   }

  /**
   * sets a value of SpamAssassin's config element
   */
  public void setValue(String key, String value, ControlInfo ci )
    throws ElementNotFoundException, MultiplicityException,
    ForbiddenCommandException {

    saConfigHandler.setValue( key,value,ci );


  }



  /**
   * Closes and commits the local.cf, p3scan and prefs files in turn; the renattach file is not
   * handled here.
   */
  public void commitHandler( ControlInfo ci ) throws IOException, ConfigFileException {
    saConfigHandler.closeFile();
    saConfigHandler.commit( ci );
    p3scanConfigAdapter.closeFile();
    p3scanConfigAdapter.commit( ci );
    saPrefsAdapter.closeFile();
    saPrefsAdapter.commit( ci );
  }

  public int getNrOfExtensions() {
    return extensions.size();
  }

  public int getNrOfInterfaces() {
    return interfaces.size();
  }

  private final Vector getFileExtensions() throws IOException, ConfigFileException,
    ElementNotFoundException, MultiplicityException, JDOMException, LanguageElemNotFoundException {

    Vector extensionList = new Vector();
    CommonConfigHandler badList = new CommonConfigHandler(
        ConfigFile.getConfigDir()+RENATTACH_FILE,"=","#","\n",false,null);

    // Several badlist lines are read in file order and their comma-separated entries joined into
    // one list; setExtensions writes one line for up to 16 entries and none for an empty list.
    String[] lines;
    try {
      lines = badList.getMultipleValue( BADLIST_ELEM   );
    } catch (MultiplicityException single) {
      lines = new String[] { badList.getValue( BADLIST_ELEM ) };
    } catch (ElementNotFoundException none) {
      lines = new String[0];
    }
    StringTokenizer st;
    for (int i=0;i<lines.length;i++) {
      // Splits one badlist value on commas and trims each entry, e.g. "exe, com" gives "exe" and
      // "com".
      st = new StringTokenizer( lines[i],"," );
      while (st.hasMoreTokens())
        extensionList.add( st.nextToken().trim() );
    }
    return extensionList;
  }

  /**
   * replaces the badlist lines of the renattach configuration with the sorted extensions
   */
  public void setExtensions(String[] values, ControlInfo ci) throws IOException,
    ConfigFileException, ElementNotFoundException, ForbiddenCommandException,
    MultiplicityException {

    // Opens its own handler on the renattach file, so the extension list cached at construction is
    // not refreshed.
    BasicConfigHandler badListCollapsed = new CommonConfigHandler(
        ConfigFile.getConfigDir()+RENATTACH_FILE,"=","#","\n",false,null);

    // Remembers where the first badlist line sat so the rewritten lines go back to the same place.
    int pos = badListCollapsed.getPos( BADLIST_ELEM );

    // The position is looked up again after each removal because deleting a line shifts the
    // following lines.
    while (badListCollapsed.getPos(BADLIST_ELEM ) > 0)
        badListCollapsed.removeLine(badListCollapsed.getPos( BADLIST_ELEM  ));

     String line = "";
     Arrays.sort(values);

     // The values are sorted in place, so the caller's array is reordered. The first flush happens
     // at i=15 with 16 entries, later ones every 15 entries, e.g. 40 values give lines of 16, 15
     // and 9.
     for (int i=0;i<values.length;i++) {
       line = line + values[i] + ",";
       if (i % 15 == 0 && i!=0) {
         String line2 = line.substring(0,line.length()-1);
         // With a known position, lines are inserted there and pos advances to keep them in order;
         // otherwise they are appended to the end of the file.
         if (pos > 0) {
            badListCollapsed.addLine(pos,BADLIST_ELEM +  "=" + line2);
            pos++;
         }
         else
           badListCollapsed.addLine(BADLIST_ELEM +  "=" + line2);
         line = "";
       }
     }
     // Writes the remaining partial group; an empty array writes no badlist line at all.
     if (line.length() > 0) {
       String line2 = line.substring(0,line.length() - 1);
       if (pos > 0) {
         badListCollapsed.addLine(pos,BADLIST_ELEM +  "=" + line2);
         pos++;
       }
       else {
         badListCollapsed.addLine(BADLIST_ELEM +  "=" + line2);
       }
     }

    badListCollapsed.closeFile();
    badListCollapsed.commit( ci );
  }

   /**
    * Rewrites the scanner lines to match the current state: Kaspersky stays if it was active at
    * load time, else ClamAV via clamd when the clamav-daemon service runs, else plain clamscan.
    * Without an active scanner line beyond the first line, plain clamscan is written.
    */
   public void checkScanner() throws ElementNotFoundException,
       MultiplicityException, ForbiddenCommandException, ExitCodeException,
       IOException, ConfigFileException, LanguageElemNotFoundException,
       JDOMException {

     if (p3scanConfigAdapter.getPos(SCANNER_ELEM + " = ","#") > 0) {
       if ( isActivatedKasperskyVScan )
         setScannertype( "1",ci,false );
       else if ( Services.isRunning( "clamav-daemon",ci ) )
         setScannertype( null,ci,true );
       else
         setScannertype( null,ci,false );
     }
     else
       setScannertype( null,ci,false );
   }


   public void setInterfaceValues(String[] values, ControlInfo ci) throws
       ExitCodeException, ForbiddenCommandException, ElementNotFoundException,
       FileNotFoundException, MultiplicityException,
       LanguageElemNotFoundException, JDOMException, IOException,
       ConfigFileException {
     // Passes the POP3 port, the newly set redirect port and the one read at load time, so the old
     // redirect rules can be matched against the new port.
     Helper.setRuleForTransparency( ci,"110",redirectPort,oldRedirPort,values );
   }

   /**
    * Order matters: initAdapter fills portValue, which getValue(PORT) then copies into
    * oldRedirPort. The NAT lookups in getValue need both ci and oldRedirPort.
    */
   public Pop3proxyConfigHandler( ControlInfo ci) throws SyntaxException,
       SemanticException, LanguageElemNotFoundException, JDOMException,
       ElementNotFoundException, MultiplicityException, ExitCodeException,
       ForbiddenCommandException, IOException, ConfigFileException {

     this.ci = ci;
     p3scanConfigAdapter = new ConfigAdapter(ConfigFile.getConfigDir()+USERS_FILE);
     initAdapter();
     saConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+
         "spamassassin/local.cf"," ",
         "#","\n",false,"\t" );
     saPrefsAdapter = new SpamAssassinConfigAdapter( ci );
      extensions = getFileExtensions();
     interfaces = Helper.getInterfacesList( ci );
     oldRedirPort = getValue( PORT );
   }
 }
