package at.gibraltar.webadmin.modules.dyndns;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.services.Services;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * This class provides the DynDns module.
 */
public class DynDns implements ModuleInterface, EventListener {

    /**
     * Exports the configuration data.
     *
     * @param language    not used.
     * @param ci          the control info.
     * @return always null.
     * @exception MultiplicityException if one of the values is not unique.
     * @exception ElementNotFoundException if an expected value is not found.
     * @exception SyntaxException if there is a syntax error in the configuration file.
     * @exception SemanticException if there is a semantic error in the configuration file.
     * @exception IOException if the configuration file cannot be read.
     * @exception ConfigFileException if the configuration file cannot be read.
     * @exception Exception if an unexpected error occurs (catch block)
     */
    public DatatypeHandler[][] getExportData(String language, ControlInfo ci) throws MultiplicityException,
      ElementNotFoundException, SyntaxException, SemanticException, IOException,
      ConfigFileException, Exception {

        // Nothing is exported for this module, so callers get null rather than an empty array.
        return null;
    }

    /**
     * Indicates whether the module is configured or not.
     *
     * @param ci          the control info.
     * @return always true.
     */
    public boolean isConfigured(ControlInfo ci) {

        // The module always counts as configured, even when hostConfigured would return false.
        return true;
    }

    /**
     * Indicates whether hostname, login, or password are already configured.
     *
     * @param ci          the control info.
     * @return true if configured, else false.
     *
     */
    public static boolean hostConfigured(ControlInfo ci) throws
      MultiplicityException, LanguageElemNotFoundException, JDOMException,
      IOException, ExitCodeException, ElementNotFoundException,
      ConfigFileException {

        // A new handler is built on every call, so both ddclient files are opened each time, and
        // this may throw if either cannot be read.
        DynDnsConfigHandler dynDnsConfigHandler = new DynDnsConfigHandler(ci);
        String hostname = dynDnsConfigHandler.getValue(DynDnsConfigHandler.HOSTNAME);
        String login = dynDnsConfigHandler.getValue(DynDnsConfigHandler.LOGIN);
        String password = dynDnsConfigHandler.getValue(DynDnsConfigHandler.PASSWORD);
        // Counts as unconfigured only when all three values are blank. A single filled-in value,
        // for example just a login, makes the method return true.
        boolean notConfigured = Helper.isBlank(hostname)
          && Helper.isBlank(login)
          && Helper.isBlank(password);
        return !notConfigured;
    }

    /**
     * Receives events from the parameter elements when they listen for events from the module.
     *
     * @param event the name of the event.
     * @param data the additional data.
     * @param vec a list of events.
     * @param ci the control info.
     * @exception VetoException if the event is not allowed.
     * @see EventListener#event
     */
    public void event(String event, String data, LinkedList vec, ControlInfo ci)
      throws VetoException {
        // The event is only logged, and no event is ever vetoed.
        Debug.println("SSL.event " + event + " - " + data);
    }

    /**
     * Provides the "RegisterCards" for consistent switching between the
     * different pages of the GUI.
     *
     * @param langId          the current page.
     * @param ci          the control info.
     * @return a list of RegisterCard objects.
     */
    public LinkedList getCardList(String langId, ControlInfo ci)
      throws ElementNotFoundException, MultiplicityException, ConfigFileException,
      ForbiddenCommandException, IOException, JDOMException,
      LanguageElemNotFoundException{
        LinkedList cardVec = new LinkedList();

        RegisterCard card0 = new RegisterCard(ci.getLangSession().getText("dyndns"), "index.jsp",
                                              false, true);
        // Only the card for index.jsp is marked selected. Any other page id leaves the single card
        // unselected.
        if (langId.equals("index.jsp")) card0.selected = true;
        cardVec.add(card0);

        return cardVec;
    }




    /**
     * Handles and stores all basic configuration values of the module.
     *
     * @param ch          the ConfigHandler for getting the configuration values.
     * @param req         the HttpServletRequest for retrieving the submitted values.
     * @param ci          the control info.
     * @return always null.
     * @exception ExitCodeException if a shell program exits with an exit code not equal 0.
     * @exception ConfigFileException if the configuration file cannot be read.
     * @exception ElementNotFoundException if an expected value is not found.
     * @exception MultiplicityException if one of the values is not unique.
     * @exception IOException if the configuration file cannot be read.
     * @exception VetoException if the event is not allowed.
     * @exception NoEventSpecifiedException if the event is not specified.
     * @exception NoSuchModuleException if the module doesn't exist.
     * @exception ForbiddenCommandException if the Command used to access the parameter is not allowed.
     * @exception SemanticException if the event is not allowed.
     * @exception SyntaxException if the event is not allowed.
     */
    public ErrorMsgHandler saveBasicValues(DynDnsConfigHandler ch,
                                           HttpServletRequest req, ControlInfo ci)
      throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException,
      ElementNotFoundException, MultiplicityException, IOException,
      VetoException, ConfigFileException, ForbiddenCommandException,
      SemanticException, SyntaxException, IOException, JDOMException,
      LanguageElemNotFoundException {

        // Each field is read under the same keyword it is stored under, so the form parameter
        // names must equal the DynDnsConfigHandler keyword constants. A missing parameter comes
        // back as null, and setValue turns it into an empty string.
        String runProcmail = req.getParameter(DynDnsConfigHandler.UPDATE_ON_DIAL_IN);
        String procmailHomedir =
          req.getParameter(DynDnsConfigHandler.UPDATE_INTERVAL);
        String defaultEncoding = req.getParameter(DynDnsConfigHandler.LOGIN);
        String hostname = req.getParameter(DynDnsConfigHandler.PASSWORD);
        String fromaddress = req.getParameter(DynDnsConfigHandler.HOSTNAME);
        ch.setValue(DynDnsConfigHandler.UPDATE_ON_DIAL_IN, runProcmail, ci);
        ch.setValue(DynDnsConfigHandler.UPDATE_INTERVAL, procmailHomedir, ci);
        ch.setValue(DynDnsConfigHandler.LOGIN, defaultEncoding, ci);
        ch.setValue(DynDnsConfigHandler.PASSWORD, hostname, ci);
        ch.setValue(DynDnsConfigHandler.HOSTNAME, fromaddress, ci);
        // The values are committed before ddclient is restarted, so the restarted service reads
        // the new files.
        ch.commitHandler(ci);
        Services.restartService("ddclient", ci, false);

        // Errors surface only as thrown exceptions, and the returned ErrorMsgHandler is always
        // null.
        return null;
    }
}
