package at.gibraltar.webadmin.modules.pop3proxy;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Class: <b>Pop3proxy</b>
 * 
 * The module for the POP3/SMTP Module this class is the "controller" class in MVC
 */

public class Pop3proxy implements ModuleInterface, EventListener {

   /**
    * The system-path to the aveserver-Wrapper
    */
   public static String AVE_WRAPPER = "p3scan/aveserver.wrapper";

   /**
    * The system-path to the ClamdScan-Wrapper
    */
   public static String CLAMDSCAN_WRAPPER = "p3scan/clamdscan.wrapper";

   // this is an error msg handler
   private ErrorMsgHandler err;

   /**
    * @see at.gibraltar.webadmin.base.modules.ModuleInterface#getExportData(String, ControlInfo)
    */
   public DatatypeHandler[][] getExportData(final String language, 
      final ControlInfo request)
      throws MultiplicityException, ElementNotFoundException,
         SyntaxException, SemanticException, java.io.IOException,
         ConfigFileException,Exception {
      // This module exports no data.
      return null;
   }

   /**
    * @see at.gibraltar.webadmin.base.modules.EventListener#event(String, String, LinkedList, ControlInfo)
    */
   public void event(
      String name, 
      String module, 
      LinkedList eventData, 
      ControlInfo request) 
   	throws VetoException{
      // Events from other modules are ignored and never vetoed.
      return;
   }

   /**
    * @see at.gibraltar.webadmin.base.modules.ModuleInterface#isConfigured(ControlInfo)
    */
   public boolean isConfigured(final ControlInfo request) {
      // The module is reported as configured at all times.
      return true;
   }

   /**
    * @see at.gibraltar.webadmin.base.modules.ModuleInterface#getCardList(String, ControlInfo)
    */
   public LinkedList getCardList(final String current, final ControlInfo request)
      throws ElementNotFoundException, MultiplicityException,
         ConfigFileException, ForbiddenCommandException, java.io.IOException,
         org.jdom.JDOMException, LanguageElemNotFoundException {

      // Every card starts unselected; only the card whose page equals current is marked selected.
      // A null current throws here.
      boolean select = false;
      final LinkedList ret = new LinkedList();

      RegisterCard rc = new RegisterCard(
         request.getLangSession().getText("commonSettings"), "index.jsp",
         select, true);
      if (current.equals("index.jsp")) {
         rc.selected = true;
      }
      ret.add(rc);

      rc = new RegisterCard(
         request.getLangSession().getText("renattachLabel"), "renattach.jsp",
         select, true);
      if (current.equals("renattach.jsp")) {
         rc.selected = true;
      }
      ret.add(rc);

      return ret;
   }

   /**
    * save Pop3proxy data for Index.jsp
    * @param conf
    * @param request
    * @param c
    */
   public ErrorMsgHandler saveValues(final Pop3proxyConfigHandler conf, 
      final HttpServletRequest request, final int interfaceSize,
      final ControlInfo c)
      throws ConfigFileException, java.io.IOException,
         LanguageElemNotFoundException, org.jdom.JDOMException,
         ExitCodeException, ForbiddenCommandException,
         ElementNotFoundException, MultiplicityException {
      ErrorMsgHandler err = new ErrorMsgHandler();

      // Any non-blank scanner type needs a valid Kaspersky license; without one, the method
      // returns before commitHandler, so nothing is committed.
      if (!Helper.isBlank(request.getParameter("scannertype"))) {
         if (!SystemModule.checkKasperskyLicense(c)) {
            err.addTranslatedError("scannertype", "noValidKasperskyLicense");
            return err;
         }
         conf.setScannertype(request.getParameter("scannertype"), c,
            Services.isRunning("clamav-daemon", c));
      } else {
         conf.setScannertype(request.getParameter("scannertype"), c,
            Services.isRunning("clamav-daemon", c));
      }

      conf.setCheckspam(request.getParameter("checkspam"), c);

      // HTML overwriting is only allowed together with spam checking.
      if (Helper.isBlank(request.getParameter("checkspam"))) {
         if (!Helper.isBlank(request.getParameter("overwriteHtml"))) {
            err.addTranslatedError("overwriteHtml",
               "overwriteWithoutCheckspamError");
            return err;
         }
      }
      conf.setOverwrite(request.getParameter("overwriteHtml"), c);

      conf.setPortValue(request.getParameter("port"), c);

      final String[] intName = new String[interfaceSize];
      // Fields are named interfaceName_1_1 up to interfaceName_1_N; an absent field leaves a null
      // entry in the array.
      for (int i = 0; i < interfaceSize; i++) {
         intName[i] = request.getParameter("interfaceName_1_" + (i + 1));
      }

      final String bayes = Helper.nullToValue(request
         .getParameter("activateBayes"), "0");
      final String autoLearn = Helper.nullToValue(request
         .getParameter("autoLearn"), "0");
         
      // Missing checkboxes default to "0"; auto-learning is rejected unless Bayes is enabled,
      // again before any commit.
      if(bayes.equals("0") && !autoLearn.equals("0")){
         err.addTranslatedError("autoLearn", "autoLearnWithoutBayesError");
         return err;
      }
         
      conf.setValue("use_bayes", bayes, c);
      conf.setValue("auto_learn", autoLearn, c);
      conf.setSAValue("skipRbl", Helper.nullToValue(request.getParameter("skipRbl"), "0"), c);
      conf.setSAValue("addToSubject", Helper.nullToValue(request.getParameter("addToSubject"), ""), c);
      conf.setSAValue("report", Helper.nullToValue(request.getParameter("report"), "0"), c);
      
      // normalize values like "-.5" and "5." to "-0.5" and "5.0"
      String rh = Helper.nullToValue(request.getParameter("requiredHits"), "5.0");
      // A lone "-." has no digits and is rejected. A missing value defaults to "5.0"; "." alone
      // becomes ".0".
      if(rh.length() > 1 && rh.charAt(0) == '-' && rh.charAt(1) == '.') {
         if(rh.length() <= 2) {
            err.addTranslatedError("requiredHits" , "error_02");
            return err;
         }
         else {
            rh = "-0." + rh.substring(2);
         }
      }
      else {
         if(rh.length() > 0 && rh.charAt(rh.length() - 1) == '.') {
            rh += "0";
         }
      }
      conf.setSAValue("requiredHits", rh, c);
      // the redirect rules are written only for a save that passed its checks
      conf.setInterfaceValues(intName, c);

      // commit the handler
      conf.commitHandler(c);
      setPermissions(c);

      Firewall.executeScript(c);
      restartService(c);
      // Null means success; callers treat a non-null handler as validation errors.
      return (null);
   }

   /**
    * save renattach data for renattach.jsp
    * @param conf
    * @param request
    * @param indicees
    * @param c
    */
   public ErrorMsgHandler saveRenattachValues(final Pop3proxyConfigHandler conf, 
      final HttpServletRequest request, int[] indicees,
      final ControlInfo c) throws ElementNotFoundException, ExitCodeException,
      ForbiddenCommandException, LanguageElemNotFoundException,
      MultiplicityException, ConfigFileException, java.io.IOException,
      org.jdom.JDOMException {
   
      ErrorMsgHandler err = new ErrorMsgHandler();

      // setting Extensions
      final String[] keys = { "extension" };
      // Only the first entry of indicees is used, as the row count of the extension list.
      final String[] extensions = Helper.getValueArrOfRequest(request,
         indicees[0], keys, "", true, 1);

      // checkMultipleValues returns -1 when all values differ; otherwise the returned index is
      // made 1-based to match the field name, e.g. index 2 marks "extension_1_3".
      int doubleEntry = Helper.checkMultipleValues(extensions);
      if (doubleEntry != -1) {
         err.addTranslatedError("extension" + "_1_" + (doubleEntry + 1),
            "doubleEntry");
      }
      // Any error returns before setExtensions and commit, so the stored list stays unchanged.
      if (err.size() > 0) {
         return err;
      }

      // setting Renattach, only for a save that passed: the handler stays in the session
      conf.setRenattach(request.getParameter("renAttach"), c);
      conf.setExtensions(extensions, c);

      // commit the handler
      conf.commitHandler(c);
      setPermissions(c);

      restartService(c);
      return (null);
   }

   /**
    * Switching ClamAV on or off as a "scannertype" of POP3/p3scan, if no 
    * scannertype is set.
    * @param enableAV 
    * @param c
    * @throws LanguageElemNotFoundException
    * @throws ElementNotFoundException
    * @throws MultiplicityException
    * @throws SemanticException
    * @throws SyntaxException
    * @throws ConfigFileException
    * @throws IOException
    * @throws ExitCodeException
    * @throws ElementNotFoundException
    * @throws JDOMException
    * @throws ForbiddenCommandException
    */
   public static void useClamAVDaemon(boolean enableAV, final ControlInfo c)
      throws LanguageElemNotFoundException, ElementNotFoundException,
      MultiplicityException, SemanticException, SyntaxException,
      ConfigFileException, java.io.IOException, ExitCodeException,
      ElementNotFoundException, org.jdom.JDOMException,
      ForbiddenCommandException {

      Pop3proxyConfigHandler conf = new Pop3proxyConfigHandler(c);
      String oldVal = conf.getValue("scannertype");
      // An existing scannertype is left untouched; only a blank one is switched by enableAV. The
      // commit and restart still happen either way.
      if(Helper.isBlank(oldVal)){
         conf.setScannertype(oldVal, c, enableAV);
      }
      // commit the handler
      conf.commitHandler(c);

      Pop3proxy.restartService(c);
   }

   /**
    * @param c
    * @throws LanguageElemNotFoundException
    * @throws ElementNotFoundException
    * @throws MultiplicityException
    * @throws ConfigFileException
    * @throws IOException
    * @throws ExitCodeException
    * @throws ElementNotFoundException
    * @throws JDOMException
    * @throws ForbiddenCommandException
    */
   public static void restartService(ControlInfo c)
      throws LanguageElemNotFoundException, ElementNotFoundException,
      MultiplicityException, ConfigFileException, java.io.IOException,
      ExitCodeException, ElementNotFoundException, org.jdom.JDOMException,
      ForbiddenCommandException {
      // Restarts only a running p3scan; a stopped service stays stopped, so saving settings never
      // starts it.
      if(Services.isRunning("p3scan",c)) {
         Services.stopService("p3scan", c);
         Services.startService("p3scan",c);
      }
   }

   /**
    * Checks if the clamdscan-wrapper and aveserver-wrapper exist and 
    * generates them if they do not. On non-Windows systems the permissions 
    * are set, the scanner is checked and the service is restarted.
    * @param c
    * @throws ExitCodeException
    * @throws ForbiddenCommandException
    * @throws ElementNotFoundException
    * @throws SyntaxException
    * @throws SemanticException
    * @throws LanguageElemNotFoundException
    * @throws JDOMException
    * @throws IOException
    * @throws ConfigFileException
    * @throws MultiplicityException
    */
   public static void useWrappers(final ControlInfo c)
      throws ExitCodeException, ForbiddenCommandException,
      ElementNotFoundException, SyntaxException, SemanticException,
      LanguageElemNotFoundException, org.jdom.JDOMException, java.io.IOException,
      ConfigFileException, MultiplicityException {
      // checking clamdscan-wrapper
      if (!Helper.fileExists(ConfigFile.getConfigDir() + CLAMDSCAN_WRAPPER)) {
         createWrapper(ConfigFile.getConfigDir() + CLAMDSCAN_WRAPPER, c);
      }

      // checking aveserver-wrapper
      if (!Helper.fileExists(ConfigFile.getConfigDir() + AVE_WRAPPER)) {
         createWrapper(ConfigFile.getConfigDir() + AVE_WRAPPER, c);
      }
      if(! OperatingSystemInfo.isOSWindows()){
         // The wrappers are shell scripts, so they are made executable; on Windows they are
         // created but never chmod-ed or used for a scanner check.
         Command.executeCommand("chmod 755 " + ConfigFile.getConfigDir() + CLAMDSCAN_WRAPPER, true, c, null);
         Command.executeCommand("chmod 755 " + ConfigFile.getConfigDir() + AVE_WRAPPER, true, c, null);
   
         Pop3proxyConfigHandler conf = new Pop3proxyConfigHandler(c);
         // The scanner check runs only after both wrappers exist and are executable, and its
         // result is committed before the restart.
         conf.checkScanner();
         conf.commitHandler(c);
         restartService(c);
      }
   }

   /**
    * Creates the wrapper with the given filename
    * 
    * @param filename
    * @param c
    * @throws FileNotFoundException
    * @throws IOException
    * @throws ConfigFileException
    */
   private static final void createWrapper(String filename, ControlInfo c)
      throws FileNotFoundException, java.io.IOException, ConfigFileException {

      BasicConfigHandler wrapper = new ConfigAdapter(filename, true);
      wrapper.addLine("#!/bin/sh");
      // The match is a substring of the whole path, so any filename containing "clamdscan" gets
      // the clamdscan body and one containing "aveserver" gets the aveclient body.
      if (filename.indexOf("clamdscan") > 0) {
         wrapper.addLine("/usr/bin/clamdscan");
      } else if (filename.indexOf("aveserver") > 1) {
         wrapper
            .addLine("/system/content/kav/bin/aveclient -p/var/run/aveserver -s");
      }
      wrapper.addLine("ret=$?");
      // Only exit code 1 from clamdscan or 4 from aveclient is passed through; every other exit
      // code is turned into 0 before the script exits.
      if (filename.indexOf("clamdscan") > 0) {
         wrapper.addLine("if [ $ret -ne 1 ]; then");
      } else if (filename.indexOf("aveserver") > 1) {
         wrapper.addLine("if [ $ret -ne 4 ]; then");
      }
      wrapper.addLine("\tret=0");
      wrapper.addLine("fi");
      wrapper.addLine("exit $ret");
      wrapper.closeFile();

      wrapper.commit(c);
   }
   
   /**
    * Sets the permissions of the renattach, users and SpamAssassin 
    * configfiles to 644 on non-Windows systems.
    * @param c
    * @throws ExitCodeException
    * @throws ForbiddenCommandException
    * @throws IOException
    * @throws ConfigFileException
    */
   private final void setPermissions(ControlInfo c) 
   throws ExitCodeException,ForbiddenCommandException, java.io.IOException, ConfigFileException{
     if(! OperatingSystemInfo.isOSWindows()){
        // Files that p3scan's helpers read are set to 644 after each commit; nothing is done on
        // Windows.
        Command.executeCommand("chmod 644 " + ConfigFile.getConfigDir() + Pop3proxyConfigHandler.RENATTACH_FILE, true, c, null);
        Command.executeCommand("chmod 644 " + ConfigFile.getConfigDir() + Pop3proxyConfigHandler.USERS_FILE, true, c, null);
        Command.executeCommand("chmod 644 " + ConfigFile.getConfigDir() + SpamAssassinConfigAdapter.FILE, true, c, null);
     }
   }
}
