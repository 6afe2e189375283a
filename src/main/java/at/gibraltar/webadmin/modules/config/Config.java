/*
 * Registers the configuration module with the web admin navigation and runs the module's save
 * steps. getCardList offers two register cards, isConfigured always answers true, getExportData
 * exports nothing and event ignores every event. saveBasicValues and performSaveConfig each start
 * a fresh ErrorMsgHandler in the err field and pass it to a ConfigModuleConfigHandler, which
 * stores settings or runs the save. Each returns that handler only when it holds errors and null
 * on success. Because every call replaces err, the field only ever holds the errors of the latest
 * call.
 */
package at.gibraltar.webadmin.modules.config;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.ExistingPathFileName;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class Config implements ModuleInterface, EventListener {
  /**
   * Shared by both save methods and replaced at the start of each one, so errors never carry over
   * from an earlier request.
   */
  private ErrorMsgHandler err;


  /* (non-Javadoc)
   * @see at.gibraltar.webadmin.base.modules.ModuleInterface#getExportData(java.lang.String, at.gibraltar.webadmin.base.navi.ControlInfo)
   */
  public DatatypeHandler[][] getExportData(String port, ControlInfo controlInfo)
  throws MultiplicityException, ElementNotFoundException, SyntaxException,
  SemanticException, IOException, ConfigFileException,
  ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException
  {
    // No export data exists for this module, so callers always receive null.
    return null;
  }

  /* (non-Javadoc)
   * @see at.gibraltar.webadmin.base.modules.ModuleInterface#isConfigured(at.gibraltar.webadmin.base.navi.ControlInfo)
   */
  public boolean isConfigured(ControlInfo controlInfo){
    // The module needs no setup step, so it always reports itself as configured.
    return true;
  }
  /**
   * Every event is accepted and ignored, so this listener never raises a VetoException.
   */
  public void event(String region, String event, LinkedList data, ControlInfo controlInfo) throws VetoException
  {
  }
  /**
   * Builds the tab row for the module pages, with settings first and save second. A card is marked
   * selected only when registerPage equals its target exactly. For example, "save.jsp" selects the
   * second card, while any other page, such as "load.jsp", leaves both unselected.
   */
  public LinkedList getCardList(String registerPage, LanguageSession language)
  throws ElementNotFoundException, MultiplicityException,
  ConfigFileException, ForbiddenCommandException, IOException,
  JDOMException, LanguageElemNotFoundException {

    LinkedList list = new LinkedList();

    RegisterCard card = new RegisterCard(language.getText("commonSettings"), "index.jsp", false, true);

    if (registerPage.equals("index.jsp"))
      card.selected = true;
    list.add(card);

    card = new RegisterCard(language.getText("saveConfig"), "save.jsp", false, true);
    if (registerPage.equals("save.jsp"))
      card.selected = true;
    list.add(card);

    return list;
  }


  /**
   * Returns true when ExistingPathFileName accepts the string. Any exception thrown while
   * constructing it turns into false, so callers never see that exception.
   */
  public static boolean isPath(String pathString)
  {
    try
    {
      ExistingPathFileName test = new ExistingPathFileName(pathString);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }


  public ErrorMsgHandler saveBasicValues(ConfigModuleConfigHandler config, HttpServletRequest request, ControlInfo controlInfo)
  throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException,
  ElementNotFoundException, MultiplicityException, IOException, VetoException,
  ConfigFileException, ForbiddenCommandException, SemanticException,
  SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {

    err = new ErrorMsgHandler();

    // A missing TARGET parameter counts as "" and skips this check. The floppy-specific error is
    // only recorded; the settings are still written on the next line, and the error decides only
    // what is returned.
    if (Helper.nullToValue(request.getParameter(ConfigModuleConfigHandler.TARGET), "")
        .equals(ConfigModuleConfigHandler.FLOPPY_CONFIG) && !SystemModule.isConfigValidForFloppy(controlInfo))
      err.addTranslatedError(ConfigModuleConfigHandler.TARGET , "noFloppyWithPatches");

    config.saveSettings(request, controlInfo, err);
    // A non-empty handler means at least one field was rejected, and null tells the caller the
    // save went through.
    if (err.size() > 0)
      return err;

    return null;
  }



  /**
   * saveConfig reads the chosen target from the request itself and records input problems in err.
   * Exceptions from the external commands it runs are not caught here and reach the caller.
   */
  public ErrorMsgHandler performSaveConfig(ConfigModuleConfigHandler config, HttpServletRequest request, ControlInfo controlInfo) throws Exception {
    err = new ErrorMsgHandler();
    String targetDevice = request.getParameter(ConfigModuleConfigHandler.RADIO);
    if (err.size() > 0)
      return err;

    config.saveConfig(request, controlInfo, err);
    if (err.size() > 0)
      return err;

    return null;
  }
}
