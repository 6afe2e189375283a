/*
 * Validates values posted from the HTTP proxy admin pages, stores them through config handlers and
 * applies them by running system commands and restarting the squid service. Most save methods
 * follow one pattern. They reset the shared err handler, read request values into fields, and run
 * private context checks that add translated errors. They return err if any error was added, and
 * otherwise commit the handler, restart squid and return null. The check methods read the fields,
 * so each save method must fill them before calling its check. On Windows, external commands are
 * only printed and fixed sample data stands in for their output.
 */
package at.gibraltar.webadmin.modules.httpproxy;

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
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.network.Network;
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Each save method overwrites err and the form fields it uses, so these fields only describe the
 * latest call that set them.
 */
public class HttpProxy implements ModuleInterface, EventListener {
	/**
	 * Collects validation errors for the save in progress; the private check methods append to it,
	 * and callers test its size to decide whether to stop before committing.
	 */
	private ErrorMsgHandler err;
	private String httpPort;
	private String logFqdn;
	private String visibleHostname;
	private String ramCacheSize;
	private String objectSize;
	private String useDiscCache;
	private String diskCacheSize;
	private String user;
	private String userPass1;
	private String userPass2;
	private String changePass;

	/**
	 * Accepts every event and never vetoes.
	 */
	public void event(String moduleName, String eventName, LinkedList params,
			ControlInfo controlInfo) throws VetoException {
	}

	public DatatypeHandler[][] getExportData(String moduleName,
			ControlInfo controlInfo) throws MultiplicityException,
			ElementNotFoundException, SyntaxException, SemanticException,
			IOException, ConfigFileException, Exception {
		// This module supplies no export data.
		return null;
	}

	public boolean isConfigured(ControlInfo controlInfo) {
		// The module always reports itself as configured, whatever controlInfo holds.
		return true;
	}

	/**
	 * Returns a LinkedList of registerCard objects containing infos needed for
	 * registerCards
	 */
	public LinkedList getCardList(String currentTab, ControlInfo controlInfo)
			throws ElementNotFoundException, MultiplicityException,
			ConfigFileException, ForbiddenCommandException, IOException,
			JDOMException, LanguageElemNotFoundException {

		// Cards are added in tab order and the list keeps that order.
		LinkedList al = new LinkedList();

		RegisterCard rc1 = new RegisterCard(controlInfo.getLangSession()
				.getText("commonSettings"), "index.jsp", false, true);
		// A card is selected only when currentTab equals its page name exactly; for "cache.jsp"
		// only the second card is selected.
		if (currentTab.equals("index.jsp")) {
			rc1.selected = true;
		}
		al.add(rc1);

		RegisterCard rc2 = new RegisterCard(controlInfo.getLangSession()
				.getText("cache"), "cache.jsp", false, true);
		if (currentTab.equals("cache.jsp")) {
			rc2.selected = true;
		}
		al.add(rc2);

		RegisterCard rc3 = new RegisterCard(controlInfo.getLangSession()
				.getText("authentication"), "auth.jsp", false, true);
		if (currentTab.equals("auth.jsp")) {
			rc3.selected = true;
		}
		al.add(rc3);

		RegisterCard rc4 = new RegisterCard(controlInfo.getLangSession()
				.getText("contentFilter"), "filter.jsp", false, true);
		if (currentTab.equals("filter.jsp")) {
			rc4.selected = true;
		}
		al.add(rc4);

		RegisterCard rc5 = new RegisterCard(controlInfo.getLangSession()
				.getText("contentExceptions"), "exceptions.jsp", false, true);
		if (currentTab.equals("exceptions.jsp")) {
			rc5.selected = true;
		}
		al.add(rc5);
		
		return al;
	}

	/**
	 * Settings for httpproxy module
	 * 
	 */

	public ErrorMsgHandler saveUserOverviewValues(int page,
			UserConfigHandler handler, HttpServletRequest request,
			ControlInfo controlInfo) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException,
			ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException,
			SemanticException, SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		// Stores the per-row userName values of this page in the user config handler.
		handler.setOverviewValue(Helper.getValueArrOfRequest(request, page,
				new String[] { "userName" }, "", false, 1), controlInfo);

		// Copies the authentication mode chosen in the user handler into the proxy config. Each
		// handler has closeFile called before commit, and the proxy handler goes first.
		HttpProxyHandler httpproxyHandler = new HttpProxyHandler(controlInfo);
		httpproxyHandler.setAuthValue(handler.getSelectedAuth());
		httpproxyHandler.closeFile();
		httpproxyHandler.commit(controlInfo);
		handler.closeFile();
		handler.commit(controlInfo);

		// Squid restarts with the new auth setting, and then winbind is removed from the boot
		// sequence and stopped.
		restartService(controlInfo);
		Services.changeBootupState(controlInfo, "winbind",
					false);
				Services.stopService("winbind", controlInfo);

		return null;
	}

	public ErrorMsgHandler saveUserDetailValues(UserConfigHandler handler,
			HttpServletRequest request, ControlInfo controlInfo)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException,
			SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		// These fields must be set before performUserDetailContextChecks runs, because that method
		// reads user, userPass1, userPass2 and changePass from the fields and not from the
		// request.
		user = request.getParameter("userNameElem");
		userPass1 = request.getParameter("userPass1");
		userPass2 = request.getParameter("userPass2");
		changePass = request.getParameter("changePass");

		performUserDetailContextChecks(request, controlInfo, handler);

		// Blank-separated values are rejected because user and userPass1 are later joined into one
		// htpasswd command line.
		if (!isOneArgument(user)) {
			err.addTranslatedError("userNameElem", "noBlankAllowedError");
		}
		if (!isOneArgument(userPass1)) {
			err.addTranslatedError("userPass1", "noBlankAllowedError");
		}

		// Context errors and argument errors are returned together, so nothing is written while
		// any field is invalid.
		if (err.size() > 0) {
			return err;
		}

		
		// A non-blank password is only applied for a new user or when changePass was ticked. An
		// existing user first gets the name updated in the handler and committed, and then
		// htpasswd sets the password. A new user is written by htpasswd alone.
		if (!Helper.isBlank(userPass1)) {
			if (handler.newUser || changePass != null) {
				if (!handler.newUser) { // a rename keeps the user's line
					handler.setDetailValue(user, userPass1, controlInfo);
					handler.commitHandler(controlInfo);
				}
				// htpasswd -b takes the password from the command line and creates or updates the
				// user's entry in USERS_FILE under the config directory.
				String htpasswdCmd = "htpasswd -b " + ConfigFile.getConfigDir()
				+ UserConfigHandler.USERS_FILE + " " + user + " " + userPass1;
				// the password is masked in the logged form of the command
				String htpasswdLogCmd = "htpasswd -b " + ConfigFile.getConfigDir()
				+ UserConfigHandler.USERS_FILE + " " + user + " ********";
				// On Windows only the masked command is printed and nothing is run.
				if (!OperatingSystemInfo.isOSWindows()) {
					ErrorLog.log("executing the command " + htpasswdLogCmd);

					Command.executeCommand(htpasswdCmd, true, controlInfo, null);
				} else {
					Debug.println("executing the command " + htpasswdLogCmd);
				}
			}
		} else {
			ErrorLog.log("only change the name - no password change");
			// With a blank password the user line is still updated with the new name, and
			// userPass1 is passed through as given.
			handler.setDetailValue(user, userPass1, controlInfo);
			handler.commitHandler(controlInfo);

		}
		return null;
	}

	/**
	 * 
	 * Performs the context checks for the user detail page.
	 * 
	 * 
	 * @param request
	 *            the servlet request
	 * @param controlInfo
	 *            the controlInfo
	 * @param handler
	 *            the handler of the currently edited user
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws ForbiddenCommandException
	 * @throws ExitCodeException
	 * @throws ElementNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ConfigFileException
	 * @throws SyntaxException
	 * @throws SemanticException
	 */
	private final void performUserDetailContextChecks(
			HttpServletRequest request, ControlInfo controlInfo,
			UserConfigHandler handler) throws MultiplicityException,
			LanguageElemNotFoundException, ForbiddenCommandException,
			ExitCodeException, ElementNotFoundException, JDOMException,
			IOException, ConfigFileException, SyntaxException,
			SemanticException {

		// A separate handler is loaded in overview mode so that every existing user can be
		// compared with the edited name.
		UserConfigHandler über = new UserConfigHandler(controlInfo);
		über.initForOverview();
		String current = null;

		int nrOfUsers = über.getNrOfUsers();

		for (int i = 0; i < nrOfUsers; i++) {
			// Keys are numbered from 1, so i = 0 reads "userName_1_1".
			current = über.getValue("userName_1_" + (i + 1));
			// A name clash counts only when the matching entry sits at a different line than the
			// edited user. Saving user "bob" under the same name therefore passes, while renaming
			// someone else to "bob" fails with userExists.
			if ((current.equals(user))
					&& ((handler.getPos(über
							.getContentString(i), "#")) != handler.lineNumber)) {
				err.addTranslatedError("userNameElem", "userExists");
				return;
			}
		}

		
		// A new user needs both password fields. Only one error is added: userPass1 if it is
		// blank, otherwise userPass2. The method then returns before the mismatch check.
		if (handler.newUser) {
			if (Helper.isBlank(userPass1.trim())
					|| Helper.isBlank(userPass2.trim())) {
				if (Helper.isBlank(userPass1.trim()))
					err.addTranslatedError("userPass1", "newUserPassRequired");
				else
					err.addTranslatedError("userPass2", "newUserPassRequired");
				return;
			}
		}

		// For a password change, both fields must be filled before equality is checked. If either
		// one is blank, the method returns without comparing them.
		if (changePass != null || handler.newUser) {
			if (Helper.isBlank(userPass1.trim())) {
				err.addTranslatedError("userPass1", "solicitedInput");
			}

			if (Helper.isBlank(userPass2.trim())) {
				err.addTranslatedError("userPass2", "solicitedInput");
			}

			if (err.size() > 0)
				return;

			if (!userPass1.equals(userPass2)) {
				err.addTranslatedError("userPass1", "passNotEqual");
			}
		}

		// An existing user who types a password without ticking changePass gets an error. For
		// example, userPass1 "x", userPass2 "" and changePass null ask the user to activate the
		// change.
		if (!(Helper.isBlank(userPass1) && Helper.isBlank(userPass2))
				&& changePass == null && !handler.newUser) {
			err.addTranslatedError("changePass", "activateChangePass");
		}

	}

	/*
	 * Settings for the basic page
	 */

	public ErrorMsgHandler saveBasicValues(int page, HttpProxyHandler handler,
			HttpServletRequest request, ControlInfo controlInfo)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException,
			SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		// Both values are stored as received, with no context checks, so err is still empty at the
		// size test below.
		httpPort = request.getParameter("httpPortElem");
		logFqdn = request.getParameter("hostnameForLogging");
		
		if (err.size() > 0) {
			return err;
		}

		handler.setBasicValue("httpPortElem", httpPort, controlInfo);

		handler.setBasicValue("hostnameForLogging", logFqdn, controlInfo);

		Network net = new Network();

		// Transparency rules are rebuilt from the current ethernet interface list and the new
		// port, using the page's request rows.
		handler.setRulesForTransparency(net.getEthernetInterfaceList(
				controlInfo, false), httpPort, page, request, controlInfo);

		// The firewall script runs after the transparency rules are set and before the basic
		// section is committed.
		Firewall.executeScript(controlInfo);

		handler.commitHandler(controlInfo, "basic");

		restartService(controlInfo);

		return null;
	}

	/* ***** General context checks ******* */

	/**
	 * Perform some context checks for the Cache page.
	 * 
	 * @param request
	 *            the servlet request
	 * @param handler
	 *            reference to the config file handler
	 * @param controlInfo
	 *            the controlInfo
	 * @param page
	 *            the current page
	 * 
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * 
	 */
	private final void performCacheContextChecks(HttpServletRequest request,
			HttpProxyHandler handler, ControlInfo controlInfo, int page)
			throws JDOMException, LanguageElemNotFoundException, IOException {

		// A disc cache size is required only when the disc cache option is non-blank; the other
		// cache values are not checked here.
		if (!Helper.isBlank(request.getParameter("useDiscCache"))) {
			if (Helper.isBlank(request.getParameter("discCacheSize"))) {
				err.addTranslatedError("discCacheSize", "discSizeError");
				return;
			}
		}

	}

	/* Seetings for cache module */

	public ErrorMsgHandler saveCacheValues(int page, HttpProxyHandler handler,
			HttpServletRequest request, ControlInfo controlInfo)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException,
			SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		// The checks read the request directly, so they can run before the fields below are
		// filled.
		performCacheContextChecks(request, handler, controlInfo, page);

		if (err.size() > 0) {
			return err;
		}

		ramCacheSize = request.getParameter("ramCacheSize");
		objectSize = request.getParameter("maxObjectSize");
		useDiscCache = request.getParameter("useDiscCache");
		diskCacheSize = request.getParameter("discCacheSize");
		
		// All four values are stored in the handler, but they are committed only after the error
		// test that follows.
		handler.setCacheValue("ramCacheSize", ramCacheSize, controlInfo);
		handler.setCacheValue("maxObjectSize", objectSize, controlInfo);
		handler.setCacheValue("useDiscCache", useDiscCache, controlInfo);
		handler.setCacheValue("discCacheSize", diskCacheSize, controlInfo);
		
		
		if (err.size() > 0)
			return err;

		handler.commitHandler(controlInfo, "cache");

		restartService(controlInfo);

		return null;
	}

	/* Settings for contentfilter module */

	public ErrorMsgHandler saveFilterValues(int page,
			FilterConfigHandler handler, HttpServletRequest request,
			ControlInfo controlInfo) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException,
			ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException,
			SemanticException, SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		// Reads the categoryDesc value of each row on the page, one entry per row.
		String[] tmp = Helper.getValueArrOfRequest(request, page,
				new String[] { "categoryDesc" }, "", false, 1);

		String val = "";

		// Stores the indexes of rows whose value is non-blank and does not start with "null", one
		// per line. For {"a", "", "null", "b"}, val becomes "0\n3\n".
		for (int k = 0; k < tmp.length; k++) {
			if (!Helper.isBlank(tmp[k]) && !tmp[k].startsWith("null")) {
				val = val + k + "\n";
			}
		}

		// htmlFilter is "1" when either activeX or javascript is set, and empty when neither is.
		if (!Helper.isBlank(request.getParameter("activeX")) || !Helper.isBlank(request.getParameter("javascript"))) {
			handler.setValue("htmlFilter", "1",controlInfo);
		} else {
			handler.setValue("htmlFilter", "", controlInfo);
		}

		// A missing license only records an error. The remaining values are still set on the
		// handler, but the check before commitHandler stops the commit.
		if (!Helper.isBlank(request.getParameter("kav"))) {
			if (!SystemModule.checkKasperskyLicense(controlInfo))

				err.addTranslatedError("kav", "noValidKasperskyLicense");
		}

		handler.setValue("categoryDesc", val, controlInfo);

		handler.setValue("blockedUrl", request.getParameter("blockedUrl"),
				controlInfo);

		handler.setValue("clamAV", request.getParameter("clamAV"), controlInfo);

		handler
				.setValue("kav", request.getParameter("kav"),
						controlInfo);

		handler.setValue("activateFilter", request
				.getParameter("activateFilter"), controlInfo);

		handler.setValue("cookie", request.getParameter("cookie"), controlInfo);
		
		handler.setValue("activeX", request.getParameter("activeX"),controlInfo);
		
		handler.setValue("javascript", request.getParameter("javascript"),controlInfo);

		handler.setValue("flash", request.getParameter("flash"), controlInfo);

		if (err.size() > 0)
			return err;

		handler.commitHandler(controlInfo);

		// The kav service is started if it is not already running, and enabled at boot. This
		// happens only with a valid license and a kav value that is present, not the text "null"
		// and not blank.
		if (SystemModule.checkKasperskyLicense(controlInfo) && request.getParameter("kav") != null) {
			if(!request.getParameter("kav").equals("null") ){
				if(!Helper.isBlank(request.getParameter("kav"))){
					if (!Services.isRunning("kav", controlInfo))
						Services.startService("kav", controlInfo);
					
					Services.changeBootupState(controlInfo, "kav", true);
				}
			}
		}

		restartService(controlInfo);

		return null;
	}

	/* Settings for exceptions page */

	public ErrorMsgHandler saveExceptionValues(int[] pages,
			ExceptionConfigHandler handler, HttpServletRequest request,
			ControlInfo controlInfo) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException,
			ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException,
			SemanticException, SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {

		// Unlike the other save methods, this one neither resets nor fills err, and it always
		// returns null. URL exceptions come from the row page pages[0].
		handler.setValue(Helper.getValueArrOfRequest(request, pages[0],
				new String[] { "url" }, "", false, 1), controlInfo);

		// Destination domains come from pages[1], so the caller must pass at least two page
		// numbers.
		handler
				.setListValues(
						request,
						Helper
								.getValueArrOfRequest(request, pages[1],
										new String[] { "dstdomain" }, "", false,
										2), controlInfo);

		handler.commitHandler(controlInfo);
		restartService(controlInfo);
		return null;
	}

	/* Settings for NTLM authentification page */

	public ErrorMsgHandler saveNtlmValues(int page, UserConfigHandler handler,
			HttpServletRequest request, ControlInfo controlInfo)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException,
			SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		err = new ErrorMsgHandler();

		String windowsDomain = "";
		String preW2kDomainName = "";
		// A blank or null field gets solicitedInput. A value containing whitespace additionally
		// gets noBlankAllowedError, because all three are put into command lines.
		String serverIP = request.getParameter("serverIP");
		String domainAdmin = request.getParameter("domainAdmin");
		String pass = request.getParameter("domainAdminPwd");
		
		if(Helper.isBlank(serverIP)){
			err.addTranslatedError("serverIP", "solicitedInput");
		}
		
		if(Helper.isBlank(domainAdmin)){
			err.addTranslatedError("domainAdmin", "solicitedInput");
		}
		
		if(Helper.isBlank(pass)){
			err.addTranslatedError("domainAdminPwd", "solicitedInput");
		}

		if(!isOneArgument(serverIP)){
			err.addTranslatedError("serverIP", "noBlankAllowedError");
		}

		if(!isOneArgument(domainAdmin)){
			err.addTranslatedError("domainAdmin", "noBlankAllowedError");
		}

		if(!isOneArgument(pass)){
			err.addTranslatedError("domainAdminPwd", "noBlankAllowedError");
		}
		
		// Nothing is looked up or joined unless all three fields passed both checks.
		if(err.size() > 0)
			return err;	
		
		if (!OperatingSystemInfo.isOSWindows()) {
			// The lookup output is parsed by line and colon position, so a change in its layout
			// changes the values read.
			String Log = Command.executeCommand("net ads lookup -S " + serverIP,
					false, controlInfo, null);

			// values are taken from fixed lines of the lookup output
			if (Log.length() > 0) {
				preW2kDomainName = Helper.getToken(Helper.getToken(Log, "\n", 18),
						":", 2).trim();
			}

			if (Log.length() > 0) {
				windowsDomain = Helper.getToken(Helper.getToken(Log, "\n", 16),
						":", 2).trim();
			}
		} else {
			Debug.println("... executing net ads lookup");
			// On Windows, fixed sample domain names replace the lookup result.
			preW2kDomainName ="test";windowsDomain="test.local";
		}
		
		// The domain values are stored before the join. An empty lookup output leaves both domain
		// names as empty strings.
		handler.setADAuthValues("windowsDomain", windowsDomain, controlInfo);
		handler.setADAuthValues("serverIP", serverIP, controlInfo);
		handler.setADAuthValues("preW2kDomainName", preW2kDomainName, controlInfo);

		if (!OperatingSystemInfo.isOSWindows()) {
			// The administrator name and password are joined with "%" as the -U argument of the
			// join command.
			Command.executeCommand("net ads JOIN -U " + domainAdmin + "%"
					+ pass, false, controlInfo, null);
			
			// winbind is restarted after the join and enabled at boot.
			Command.executeCommand("/etc/init.d/winbind restart", true,
					controlInfo, null);
			
			Services.changeBootupState(controlInfo, "winbind", true);
		} else {
			Debug.println("... joining the domain and starting winbind");
		}

		// As on the user overview page, the selected auth mode is copied into the proxy config,
		// and both handlers are closed and committed.
		HttpProxyHandler proxyHandler = new HttpProxyHandler(controlInfo);

		proxyHandler.setAuthValue(handler.getSelectedAuth());
		proxyHandler.closeFile();
		proxyHandler.commit(controlInfo);
		handler.closeFile();
		handler.commit(controlInfo);

		restartService(controlInfo);

		// The group list is refreshed last, after winbind and squid have restarted.
		getADGroups(handler, controlInfo);

		return null;
	}

	/** Whether the value stays one argument of a command line, which is split at blanks. */
	private static boolean isOneArgument(String value) {
		// Null and the empty string both pass, so blank values must be caught by separate checks.
		// "abc" passes and "a b" fails.
		return value == null || value.matches("\\S*");
	}

	public void restartService(ControlInfo controlInfo)
			throws LanguageElemNotFoundException, JDOMException,
			ExitCodeException, IOException, ForbiddenCommandException,
			ConfigFileException {
		// Every save path applies its changes by restarting the squid service through Services.
		Services.restartService("squid", controlInfo, false);
	}

	public ErrorMsgHandler saveGroup(UserConfigHandler handler,
			HttpServletRequest request, ControlInfo controlInfo)
			throws ForbiddenCommandException, ExitCodeException,
			ElementNotFoundException, IOException, ConfigFileException,
			SyntaxException, SemanticException, MultiplicityException,
			LanguageElemNotFoundException, JDOMException {

		String adGroups = request.getParameter("adGroups");

		// A blank adGroups parameter leaves the stored groups unchanged, but winbind and squid are
		// still restarted.
		if(!Helper.isBlank(adGroups))
			handler.setGibConfValue("adGroups",adGroups,controlInfo);

		if (!OperatingSystemInfo.isOSWindows()) {
			Command.executeCommand("/etc/init.d/winbind restart", true,
					controlInfo, null);
			
			Services.changeBootupState(controlInfo, "winbind", true);
		} else {
			Debug.println("... starting winbind");
		}
		
		// Reapplies the selected auth mode to the proxy config before squid restarts.
		HttpProxyHandler proxyHandler = new HttpProxyHandler(controlInfo);
		proxyHandler.setAuthValue(handler.getSelectedAuth());
		proxyHandler.closeFile();
		proxyHandler.commit(controlInfo);
		
		restartService(controlInfo);
		
		return null;

	}

	public void getADGroups(UserConfigHandler handler, ControlInfo controlInfo)
			throws ConfigFileException, IOException, FileNotFoundException,
			ForbiddenCommandException {
		if (!OperatingSystemInfo.isOSWindows()) {
			try {
				// Passes the output of wbinfo -g, the winbind group list, to the handler. If the
				// command fails with a non-zero exit code, the exception is caught and the handler
				// keeps its previous groups.
				handler.setGroups(Command.executeCommand("wbinfo -g", false,
						controlInfo, null));
			} catch (ExitCodeException e) {
			}
		} else {
			Debug.println("... getting groups from AD controller");
			// On Windows, three sample groups separated by newlines stand in for the command
			// output.
			handler.setGroups("group1\ngroup2\ngroup3\n");
		}
	}
	
	

}
