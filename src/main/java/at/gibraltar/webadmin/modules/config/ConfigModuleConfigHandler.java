/*
 * Maps the configuration form to keys in the gibraltar config file under ConfigFile.getConfigDir()
 * and runs external save-config and load-config commands for each storage target. navigate looks
 * at request parameters named "button_..." to pick the next page, and it runs loadConfig when the
 * load form is submitted. saveSettings stores the form values, and saveConfig dispatches to the
 * save method for the chosen target. getValue and getValueRangeInHtml turn stored values into form
 * values and HTML inputs, and saveSettings turns form values back. On Windows every command is
 * skipped, and user-supplied command arguments are checked against patterns first.
 */
package at.gibraltar.webadmin.modules.config;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.services.Services;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jdom.JDOMException;

public class ConfigModuleConfigHandler extends CommonConfigHandler {

  /**
   * Used both as a form parameter name and as the config key for the stored default target.
   */
  static final String TARGET = "SAVE_TARGET";

  /**
   * The config key holds a full device path such as "/dev/floppy/0", while the form carries only
   * the drive number. getValue and saveSettings convert between the two forms.
   */
  static final String FLOPPY = "SAVE_TARGET_FLOPPY";
  /**
   * Option value meaning "no floppy". It is stored as an empty value and rejected as a save
   * target.
   */
  public static final String NONE = "no_floppy";

  /**
   * Form parameter naming the target chosen for an immediate load or save. It is separate from
   * TARGET, which stores the default.
   */
  public static final String RADIO = "radio";
  public static final String FLOPPY_CONFIG = "floppy";


  final String HDD =       "SAVE_TARGET_HDD";
  final String SSH =       "SAVE_TARGET_SSH";
  final String EMAIL =     "SAVE_TARGET_EMAIL";
  final String AUTOFORMAT= "SAVE_AUTOFORMAT";
  final String AUTOSAVE =  "SAVE_SHUTDOWN";
  final String FILESYSTEM ="SAVE_FILESYSTEM";


  final String UNEXPECTED_ERROR = "unexpectedError";

  final String TARGET_NOT_SAVED = "targetNotSaved";
  final String FLOPPY_NOT_FOUND = "error_43";
  final String HDD_NOT_FOUND    = "hddNotFound";
  final String INVALID_SSH      = "invalidSSH";
  final String INVALID_EMAIL    = "invalidEmail";
  final String INVALID_FILESYSTEM = "invalidFilesystem";

  final String NO_LOAD_TARGET_SELECTED = "noLoadTargetSelected";
  final String NO_SAVE_TARGET_SELECTED = "noSaveTargetSelected";


  final String INDEX_JSP = "index.jsp";
  final String LOAD_JSP = "load.jsp";
  final String SAVE_JSP = "save.jsp";
  final String DOWNLOAD_JSP = "downloadConfig.jsp";

  // the command line is split at blanks, so an argument must hold none
  private static final String SAFE_ARGUMENT = "\\S+";
  /**
   * The whole value must match, so "/dev/floppy/0" passes, while "/dev/floppy/" and "/dev/floppy/0
   * x" are rejected.
   */
  private static final String FLOPPY_DEVICE = "/dev/floppy/[0-9]+";

  /**
   * String.matches tests the entire string, so any extra character fails. A null value is returned
   * unchanged without checking, and a mismatch throws, which stops the command from running.
   */
  private static String checkArgument(String value, String pattern) throws Exception {
    if (value != null && !value.matches(pattern))
      throw new Exception("invalid argument");
    return value;
  }


  public ConfigModuleConfigHandler() throws IOException, ConfigFileException
  {
    // Uses the same file and format arguments as the CommonConfigHandler built in saveConfig, so
    // both read and write the same file.
    super(ConfigFile.getConfigDir()+"/gibraltar/config",

        "=", "#", "\n", false, "");
  }


  public String getValue(String id) throws MultiplicityException,
    ElementNotFoundException, IOException, JDOMException,
    LanguageElemNotFoundException
  {
    // Every id starting with "radio", such as "radioHDD", returns the stored default target. This
    // gives all radio buttons of the load and save pages the same stored value.
    if ( id.startsWith(RADIO) )
      return super.getValue(TARGET);

    if ( id.equals(AUTOFORMAT) )
    {
      // Any case of "yes" becomes "1" and every other stored value becomes "0", which is the
      // form's checkbox encoding.
      if (super.getValue(id).equalsIgnoreCase("yes"))
        return "1";
      else
        return "0";
    }

    if ( id.equals(AUTOSAVE))
    {
      if (super.getValue(id).equalsIgnoreCase("yes"))
        return "1";
      else
        return "0";
    }

    if ( id.equals(FLOPPY) )
    {
        // Keeps only the text after the last '/', so "/dev/floppy/1" gives "1". An empty stored
        // value (NONE) gives "" because lastIndexOf returns -1 and substring starts at 0.
        return super.getValue(FLOPPY).substring( super.getValue(FLOPPY).lastIndexOf("/") + 1);
    }
    return super.getValue(id);
  }



  public String navigate(HttpServletRequest request, ControlInfo controlInfo,
      HttpSession session) throws IOException, Exception {

    // The first parameter whose name starts with "button" and is not "submit" decides the result.
    // Which one comes first depends on the order in which the servlet container lists the
    // parameters. If no such parameter exists, the method falls through to the index page with an
    // error query.
    Enumeration l = request.getParameterNames();

    String nameBase="button";
    String current;

    while (l.hasMoreElements()) {
      current = (String) l.nextElement();

      if (current.startsWith(nameBase)) {
        // For example, "button_save" or "button_save_x" both yield "save".
        String buttonName = getButtonName(current);

        if (buttonName.equalsIgnoreCase("submit"))
          continue;
        else if (buttonName.equalsIgnoreCase("save"))
          return SAVE_JSP;
        else if (buttonName.equalsIgnoreCase("load"))
          return LOAD_JSP;
        else if (buttonName.equalsIgnoreCase("settings"))
          return INDEX_JSP;
        else if (buttonName.equalsIgnoreCase("submitLoad")) {
          // The message key from loadConfig goes into the session attribute "error" even on
          // success ("loadSuccessfull"). An exception from an invalid argument or a failed command
          // leaves this method uncaught.
          session.setAttribute("error", loadConfig(request, controlInfo));
        return LOAD_JSP;
        }  
        else if (buttonName.equalsIgnoreCase("submitSave"))
          {    	
          	// No save is run here; only the save page is chosen.
          	return SAVE_JSP;
          }	
        else if (buttonName.equalsIgnoreCase("download"))
          return DOWNLOAD_JSP;
      
        else {
          // An unrecognised button name records the error key in the session and returns to the
          // settings page.
          session.setAttribute("error", UNEXPECTED_ERROR);
          return INDEX_JSP;
        }
      } // if
    } // while

    return INDEX_JSP+"?error="+UNEXPECTED_ERROR;
  }





  /**
   * Returns the second "_"-separated token. A name with no "_" after the prefix throws
   * NoSuchElementException from StringTokenizer.
   */
  private final String getButtonName(String value) {
    StringTokenizer t = new StringTokenizer(value, "_");

    t.nextToken();

    return t.nextToken();
  }







  /**
   * Only TARGET, FLOPPY, EMAIL, AUTOFORMAT and AUTOSAVE are stored, with names compared ignoring
   * case, and all other parameters are skipped. An exception on one parameter is printed and the
   * loop moves on to the next. Checkboxes are present only when ticked, so their absence is
   * detected after the loop and written as "no".
   */
  public String saveSettings(HttpServletRequest request, ControlInfo controlInfo, ErrorMsgHandler err) throws IOException
  {
    Enumeration l = request.getParameterNames();
    String name;
    String value;
    String type = null;
    String expiration = null;
    boolean autoFormat = false;
    boolean autoSave = false;

    while (l.hasMoreElements())
    {
      name = (String) l.nextElement();
      value = request.getParameter(name);


      try {
          if (name.equalsIgnoreCase(TARGET))
      	    super.setValue(TARGET, value, controlInfo);
      	  else if (name.equalsIgnoreCase(FLOPPY))
      	  {
            // Turns the drive number back into a device path, so "0" becomes "/dev/floppy/0",
            // while NONE is stored empty.
            if (value.equals(ConfigModuleConfigHandler.NONE))
              value = "";
            else
      	      value = "/dev/floppy/"+value;
      	    super.setValue(name, value, controlInfo);
      	  }
        else if (name.equalsIgnoreCase(EMAIL))
          super.setValue(name, value, controlInfo);
          else if (name.equalsIgnoreCase(AUTOFORMAT))
          {
            autoFormat = true;
            super.setValue( name, "yes", controlInfo);
          }
      	  else if (name.equalsIgnoreCase(AUTOSAVE))
      	  {
      	    autoSave = true;
            super.setValue(name, "yes", controlInfo);
      	  }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    } // while

    try
    {
      // Unticked checkboxes send no parameter, so the flags set in the loop decide when "no" is
      // written.
      if (!autoFormat)
        super.setValue(AUTOFORMAT, "no", controlInfo);
      if (!autoSave)
        super.setValue(AUTOSAVE, "no", controlInfo);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The file is closed before commit is called, and this order holds on every path, including
    // after printed exceptions.
    super.closeFile();
    super.commit(controlInfo);
    return "saveSuccessful";
  }



  /**
   * Returns a message key that navigate puts in the session. A floppy number becomes
   * "/dev/floppy/<n>", and the hdd and ssh values are passed through unchanged. Each load method
   * validates its argument, so a bad value throws "invalid argument" instead of returning a key.
   */
  public String loadConfig(HttpServletRequest request, ControlInfo controlInfo) throws Exception
  {
    String target = request.getParameter("radio");

    if (target == null)
      return NO_LOAD_TARGET_SELECTED;
    else if (target.equalsIgnoreCase(FLOPPY_CONFIG))
      loadFromFloppy("/dev/floppy/"+request.getParameter("SAVE_TARGET_FLOPPY"), controlInfo);
    else if (target.equalsIgnoreCase("hdd"))
      loadFromHarddisk(request.getParameter("SAVE_TARGET_HDD"), controlInfo);
    else if (target.equalsIgnoreCase("ssh"))
      loadViaSSH(request.getParameter("SAVE_TARGET_SSH"), controlInfo);
    else if (target.equalsIgnoreCase("usb"))
      loadFromUSB(controlInfo);
    else if (target.equalsIgnoreCase("source"))
      loadFromSource(controlInfo);
    else
      return UNEXPECTED_ERROR;

    return "loadSuccessfull";
  }





  /**
   * Input problems go into err with the offending field where one applies, and a command runs only
   * when its input passes. An unknown target value records nothing and runs nothing.
   */
  public void saveConfig(HttpServletRequest request, ControlInfo controlInfo, ErrorMsgHandler err) throws Exception
  {
    String target = request.getParameter(ConfigModuleConfigHandler.RADIO);
    CommonConfigHandler configHandler;
    String harddisk;

    if (target == null)
      err.addTranslatedError(null, NO_SAVE_TARGET_SELECTED);
    else if (target.equalsIgnoreCase(FLOPPY_CONFIG))
    {
      // The floppy list's empty first option is NONE, so choosing it counts as missing input.
      if ( request.getParameter(ConfigModuleConfigHandler.FLOPPY).equals(ConfigModuleConfigHandler.NONE) )
        err.addTranslatedError(ConfigModuleConfigHandler.FLOPPY, "solicitedInput");
      else
        saveToFloppy("/dev/floppy/"+request.getParameter(ConfigModuleConfigHandler.FLOPPY), controlInfo);
    }
    else if (target.equalsIgnoreCase("hdd"))
    {
      // Reads the stored HDD target and USED_HDD from a new handler over the same file. A USED_HDD
      // value of "nodisc" blocks the save until the disk is prepared.
      configHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"/gibraltar/config", "=", "#", "\n", false, "");
      harddisk = configHandler.getValue(HDD);

      if (configHandler.getValue("USED_HDD").equals("nodisc"))
        err.addTranslatedError(HDD, "prepareHddFirst");
      else
        saveToHarddisk(harddisk, controlInfo);
    }
    else if (target.equalsIgnoreCase("ssh"))
      saveViaSSH(request.getParameter("SAVE_TARGET_SSH"), controlInfo);
    else if (target.equalsIgnoreCase("email"))
    {
      // postfix is started before the address is checked, so it may be started even when the save
      // is then refused for a blank address.
      if (!Services.isRunning("postfix", controlInfo))
        Services.startService("postfix", controlInfo);
      if (Helper.isBlank(request.getParameter(EMAIL)))
        err.addTranslatedError(EMAIL, "solicitedInput");
      else
        saveViaEmail(request.getParameter(EMAIL), controlInfo);
    }
    else if (target.equalsIgnoreCase("usb"))
          saveToUSB(controlInfo);
    else if (target.equalsIgnoreCase("source"))
      saveToSource(controlInfo);
  }





  /**
   * Returns HTML for the field id, or null for unknown ids. TARGET yields the full set of radio
   * buttons, and "radio" plus a target name (compared ignoring case) yields one button posting to
   * RADIO. FLOPPY yields an option list and is the only id compared case-sensitively.
   */
  public String getValueRangeInHtml(String id) {
  	
    if (id.equalsIgnoreCase(ConfigModuleConfigHandler.TARGET)) {
      StringBuffer out = new StringBuffer();
      	
      out.append("<input type=\"radio\" value=\"floppy\" name=\"SAVE_TARGET\"><!--floppy-->");
      out.append("<input type=\"radio\" value=\"hdd\" name=\"SAVE_TARGET\"><!--hdd-->");
      out.append("<input type=\"radio\" value=\"email\" name=\"SAVE_TARGET\"><!--email-->");
      out.append("<input type=\"radio\" value=\"usb\" name=\"SAVE_TARGET\"><!--usb-->");
      out.append("<input type=\"radio\" value=\"source\" name=\"SAVE_TARGET\"><!--source-->");
      

      return out.toString();
    }
    else if (id.equalsIgnoreCase(FILESYSTEM)) {
        StringBuffer sb = new StringBuffer();
        sb.append( "<input type=\"radio\" value=\"vfat\" name=\"SAVE_FILESYSTEM\"> <!--vfat-->" );
        sb.append( "<input type=\"radio\" value=\"ext2\" name=\"SAVE_FILESYSTEM\"> <!--ext2-->" );
        sb.append( "<input type=\"radio\" value=\"ext3\" name=\"SAVE_FILESYSTEM\"> <!--ext3-->" );

        return sb.toString();
      }
    else if (id.equalsIgnoreCase(RADIO + FLOPPY_CONFIG ))
      return "<input type=\"radio\" value=\""+FLOPPY_CONFIG+"\" name=\""+RADIO+"\">";
    else if (id.equalsIgnoreCase(RADIO + "HDD"))
      return "<input type=\"radio\" value=\"hdd\" name=\""+RADIO+"\">";
    else if (id.equalsIgnoreCase(RADIO + "SSH"))
      return "<input type=\"radio\" value=\"ssh\" name=\""+RADIO+"\">";
    else if (id.equalsIgnoreCase(RADIO + "Email"))
      return "<input type=\"radio\" value=\"email\" name=\""+RADIO+"\">";
    else if (id.equalsIgnoreCase(RADIO + "USB"))
      return "<input type=\"radio\" value=\"usb\" name=\""+RADIO+"\">";
    else if (id.equalsIgnoreCase(RADIO + "Source"))
      return "<input type=\"radio\" value=\"source\" name=\""+RADIO+"\">";
    else if (id.equals(FLOPPY))
    {
    	
      String options = "";
      int floppyCount = 0;

      // Windows has no /dev/floppy listing, so two drives are assumed.
      if (OperatingSystemInfo.isOSWindows())
        floppyCount = 2;
      else
      {
        floppyCount = 0;

          // File.list returns null when the directory does not exist, and the loop guard then
          // leaves the count at zero.
          String[] floppyDevices = (new File("/dev/floppy")).list();

          // count the single-character device entries (one per drive); no folder, no drive
          for (int i = 0; floppyDevices != null && i < floppyDevices.length; i++)
          {
            if (floppyDevices[i].length() == 1)
              floppyCount ++;
          }
      }

      // The empty NONE option always comes first. For example, the entries "0", "1" and "raw"
      // count 2, giving options NONE, "Floppy 0" and "Floppy 1".
      options += "<option value=\"" + ConfigModuleConfigHandler.NONE + "\">"+"</option>";
      for (int i=0; i<floppyCount; i++)
        options+="<option value=\""+i+"\">"+"Floppy "+i+"</option>";

      return options;
    }
    return null;
  }


  public void saveToFloppy(String floppyDrive, ControlInfo controlInfo) throws Exception {
  	// Like every save and load method here, this does nothing on Windows and throws before running
  	// if the argument fails its pattern.
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "save-config --target=floppy --to="+checkArgument(floppyDrive, FLOPPY_DEVICE), true, controlInfo, null );
  }


  public void saveToSource(ControlInfo controlInfo) throws Exception
  {
	  
	   if (!OperatingSystemInfo.isOSWindows())
		    Command.executeCommand( "save-config --target=source", true, controlInfo, null);	  
  }

  public void saveToHarddisk(String filesystem, ControlInfo controlInfo) throws Exception {
  	// The value comes from the stored HDD setting read in saveConfig, not from the request.
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "save-config --target=hdd --to="+filesystem, true, controlInfo, null );
  }

  public void saveToUSB(ControlInfo controlInfo) throws Exception {
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "save-config --target=usb", true, controlInfo, null );
  }

  public void saveViaSSH(String accessString, ControlInfo controlInfo) throws Exception{
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "save-config --target=ssh --to="+checkArgument(accessString, SAFE_ARGUMENT), true, controlInfo, null );
  }


  public void saveViaEmail(String email, ControlInfo controlInfo) throws Exception{
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "save-config --target=email --to="+checkArgument(email, SAFE_ARGUMENT), true, controlInfo, null );
  }

  public void loadFromFloppy(String floppyDrive, ControlInfo controlInfo) throws Exception {
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "load-config --source=floppy --from="+checkArgument(floppyDrive, FLOPPY_DEVICE), true, controlInfo, null );
  }

  public void loadFromSource(ControlInfo controlInfo) throws Exception{
  	if (!OperatingSystemInfo.isOSWindows())
      Command.executeCommand( "load-config --source=source", true, controlInfo, null );
  }

  public void loadFromUSB(ControlInfo controlInfo) throws Exception {
   	if (!OperatingSystemInfo.isOSWindows())
     Command.executeCommand( "load-config --source=usb", true, controlInfo, null );
  }


  public void loadFromHarddisk(String filesystem, ControlInfo controlInfo) throws Exception {
   	if (!OperatingSystemInfo.isOSWindows())
     Command.executeCommand( "load-config --source=hdd --from="+checkArgument(filesystem, SAFE_ARGUMENT), true, controlInfo, null );
  }

  /**
   * Always throws, so callers get an exception and no upload takes place.
   */
  public void fileUpload() throws Exception {
      throw new Exception("sorry, feature 'file upload' is not implemented yet");
  }


  public void loadViaSSH(String accessString, ControlInfo controlInfo) throws Exception{
  	if (!OperatingSystemInfo.isOSWindows())
     Command.executeCommand( "load-config --source=ssh --from="+checkArgument(accessString, SAFE_ARGUMENT), true, controlInfo, null );
  }



  /**
   * Builds a form that posts to the load page with a translated caption. If the text lookup fails,
   * the exception is logged and "" is returned, so the page renders without this button. The save
   * and settings variants below work the same way, and all three submit under the name "load".
   */
  public String getNaviButtonLoad(LanguageSession language) {
    try {
      return "<form method=\"POST\" action=\""+LOAD_JSP+"\"><input type=\"submit\" value=\"" +
              language.getText("loadConfig") + "\" name=\"load\"> </form>";
    } catch (Exception ex) {
      ErrorLog.log(ex);
    }

    return "";
  }




  public String getNaviButtonSave(LanguageSession language) {
    try {
      return "<form method=\"POST\" action=\""+SAVE_JSP+"\"><input type=\"submit\" value=\""+
              language.getText("saveConfig") + "\" name=\"load\"> </form>";
    } catch (Exception ex) {
      ErrorLog.log(ex);
    }

    return "";
  }



  public String getNaviButtonSettings(LanguageSession language) {
    try {
      return "<form method=\"POST\" action=\""+INDEX_JSP+"\"><input type=\"submit\" value=\"" +
              language.getText("settings") + "\" name=\"load\"> </form>";
    } catch (Exception ex) {
      ErrorLog.log(ex);
    }
    return "";
  }
}
