/*
 * Validates and saves the settings of dial-up and ADSL connections (telephone PPP, PPP over ATM,
 * PPP over Ethernet and PPTP), and starts, stops and queries those connections. The save methods
 * copy request parameters into instance fields, run a private check method that reads the same
 * fields and collects errors in err, and only when err is empty write the values through a
 * PPPDialInHandler or ADSLDialInHandler and commit them. Because the fields are shared per
 * instance, each save must assign its fields before its checks run. The static helpers run shell
 * scripts, or on Windows only print what they would run. The network module's InterfaceChanged
 * event makes the class rewrite interface names inside the stored connection files.
 */
package at.gibraltar.webadmin.modules.dial;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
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
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;
import java.util.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Acts both as a navigation module and as an event listener; the instance fields carry one
 * request's form values from a save method into its check method.
 */
public class Dial implements ModuleInterface, EventListener {
	public static final String CURRENT_IP_ADDRESS = "currentIPElem";

	/**
	 * Recreated at the start of each detail save, filled by the check methods and returned to the
	 * caller when it holds at least one entry.
	 */
	private ErrorMsgHandler err;
	/**
	 * Row values of the last overview save, as collected from the request by
	 * Helper.getValueArrOfRequest.
	 */
	String[] value;
	/**
	 * Raw request parameters of the current detail save; a parameter missing from the request
	 * leaves its field null.
	 */
	private String connName, authorizationType, userName, userPass1,
			userPass2, userPass, modemSpeed, dialUpType, phoneNumber, modemPort, defaultRoute, dialOnDemand, idle,
			holdoff, pppType, atmVci, waitForDialTone, anInterface,
			automaticBoot, modemIP, checkIP, connectionInterval;

	/**
	 * Reports the module as configured for every caller.
	 */
	public boolean isConfigured(ControlInfo controlInfo) {
		return true;
	}

	/**
	 * Offers no export data.
	 */
	public DatatypeHandler[][] getExportData(String moduleName,
			ControlInfo controlInfo) throws MultiplicityException,
			ElementNotFoundException, SyntaxException, SemanticException,
			IOException, ConfigFileException, Exception {
		// Callers get null here, not an empty array.
		return null;
	}

	/**
	 * @param controlInfo
	 * @return Returns the IP of the first dial-in connection
	 */
	public static String getIPOfDialInConnection(ControlInfo controlInfo)
			throws ConfigFileException, ExitCodeException, IOException,
			ForbiddenCommandException {
		// Only the first address currently assigned to ppp0 is returned; a second address on the
		// same interface is ignored.
		LinkedList listOfIPs = new Network().getCurrentIPList("ppp0",
				controlInfo);
		// With no address on ppp0 the list is empty and the method returns null, so callers must
		// handle a missing IP.
		if (listOfIPs.size() > 0) {
			return listOfIPs.get(0).toString();
		}
		return null;
	}

	public void event(String call, String method, LinkedList parameter,
			ControlInfo controlInfo) throws SyntaxException,
			SemanticException, ExitCodeException, IOException,
			ConfigFileException, MultiplicityException,
			LanguageElemNotFoundException, JDOMException,
			ElementNotFoundException, ForbiddenCommandException {

		// Only the network module's InterfaceChanged event is handled; parameter 0 is the old and
		// parameter 1 the new interface name, so the list needs at least two entries. Every other
		// event is ignored.
		if (call.equals("network") && method.equals("InterfaceChanged")) {
			replaceInterfaceNames(parameter.get(0).toString(), parameter.get(1)
					.toString(), controlInfo);
		}

	}

	/**
	 * Walks every configured connection file and replaces each whitespace-separated token equal to
	 * the old interface name with the new one, committing only the files that changed.
	 */
	private final void replaceInterfaceNames(String oldInterfaceName,
			String newInterfaceName, ControlInfo controlInfo)
			throws SyntaxException, SemanticException, ExitCodeException,
			IOException, ConfigFileException, MultiplicityException,
			LanguageElemNotFoundException, JDOMException,
			ElementNotFoundException, ForbiddenCommandException {
		// get all configured connections
		ADSLDialInHandler adslDialInHandler = new ADSLDialInHandler(
				controlInfo);
		// Loads the overview data; it must run before getNrOfConnections and getValue, which read
		// what it loaded.
		adslDialInHandler.initForPPPOverview(false);

		int nrOfConnections = adslDialInHandler.getNrOfConnections();
		boolean exchangeOccured;
		// Connection indices start at 1, matching the overviewName_1_<i> keys.
		for (int i = 1; i <= nrOfConnections; i++) {
			exchangeOccured = false;
			// The overview value is the connection name, which is also the file name under
			// CONN_DIR.
			String actualConnection = adslDialInHandler.getValue("overviewName_1_" + i);

			// The path is config dir + PPPDialInHandler.CONN_DIR + separator + connection name,
			// even though the names come from the ADSL handler.
			ConfigAdapter configAdapter = new ConfigAdapter(new StringBuffer()
					.append(ConfigFile.getConfigDir())
					.append(PPPDialInHandler.CONN_DIR)
					.append(File.separator).append(actualConnection)
					.toString());

			int tempSize = configAdapter.getSize();
			// ConfigAdapter lines are numbered from 1 to getSize().
			for (int j = 1; j <= tempSize; j++) {
				String actualLine = "";
				String tempLine = configAdapter.readLine(j);
				// The line is rebuilt token by token with one space after each token, e.g.
				// "nic-eth0  user x" with old "eth0" and new "eth1" stays "nic-eth0 user x ",
				// while "pty eth0" becomes "pty eth1 ".
				StringTokenizer stringTokenizer = new StringTokenizer(tempLine);
				while (stringTokenizer.hasMoreTokens()) {
					String token = stringTokenizer.nextToken();
					// Only whole tokens match exactly, so "eth0:1" or "nic-eth0" are left as they
					// are.
					if (token.equals(oldInterfaceName)) {
						// replace interface name
						actualLine = actualLine + newInterfaceName + " ";
						exchangeOccured = true;
					} else {
						// leave token
						actualLine = actualLine + token + " ";
					}
				}
				// exchangeOccured is reset only per connection, so once a token has been replaced,
				// every later line of the same file is also written back in its re-spaced form.
				if (exchangeOccured) {
					configAdapter.replaceLine(j, actualLine);
				}
			}
			// Files without a replacement are neither closed nor committed, so an unrelated rename
			// leaves them untouched on disk.
			if (exchangeOccured) {
				configAdapter.closeFile();
				configAdapter.commit(controlInfo);
			}
		}
	}

	public static boolean pppConnectionStarted(String connName,
			ControlInfo controlInfo) {
		// On Windows no script runs and the connection always counts as started.
		if (OperatingSystemInfo.isOSWindows())
			return true;

		try {
			// The status script's exit code decides the result: a normal exit means running, an
			// ExitCodeException means closed.
			Command
					.executeCommand(
							"/usr/share/java/webapps/gibraltar/scripts/get_pppd_dialin_status.sh "
									+ connName, true, controlInfo,
							null);
			return true;
		} catch (ExitCodeException e) {
			// exceptions get only thrown if connection is closed
			return false;
		} catch (Exception e) {
			// Any other failure is logged and reported as not started rather than passed on.
			ErrorLog.log(e);
			return false;
		}
	}

	public static boolean adslPPTPConnectionStarted(String connName,
			ControlInfo controlInfo) throws IOException {
		if (OperatingSystemInfo.isOSWindows())
			return true;

		try {
			// Same pattern as pppConnectionStarted, but queries adsl.sh under the config dir with
			// "status <connName>".
			Command.executeCommand(new StringBuffer().append(
					ConfigFile.getConfigDir()).append(
					"network/adsl.sh status ").append(connName).toString(),
					true, controlInfo, null);
			return true;
		} catch (ExitCodeException e) {
			// exceptions get only thrown if connection is closed
			return false;
		} catch (Exception e) {
			ErrorLog.log(e);
			return false;
		}

	}

	/**
	 * Builds the four navigation tabs in a fixed order: telephone dial-in, ADSL PPTP, ADSL PPP
	 * over ATM, ADSL PPP over Ethernet.
	 */
	public LinkedList getCardList(String currentPageURL,
			ControlInfo controlInfo) throws ElementNotFoundException,
			MultiplicityException, ConfigFileException,
			ForbiddenCommandException, IOException, JDOMException,
			LanguageElemNotFoundException {
		LinkedList result = new LinkedList();

		RegisterCard telRegisterCard = new RegisterCard(
				controlInfo.getLangSession().getText("telDialIn"), "index.jsp",
				false, true);
		// A tab is marked selected only when currentPageURL equals its page exactly; an unknown
		// page leaves all four unselected.
		if (currentPageURL.equals("index.jsp")) {
			telRegisterCard.selected = true;
		}
		result.add(telRegisterCard);

		RegisterCard adslPPTPRegisterCard = new RegisterCard(controlInfo
				.getLangSession().getText("adslPPTP"), "adslPPTP.jsp", false,
				true);
		if (currentPageURL.equals("adslPPTP.jsp")) {
			adslPPTPRegisterCard.selected = true;
		}
		result.add(adslPPTPRegisterCard);

		RegisterCard adslPPPATMRegisterCard = new RegisterCard(controlInfo
				.getLangSession().getText("adslPPPAtm"), "adslPPPAtm.jsp",
				false, true);
		if (currentPageURL.equals("adslPPPAtm.jsp")) {
			adslPPPATMRegisterCard.selected = true;
		}
		result.add(adslPPPATMRegisterCard);

		RegisterCard adslPPPRegisterCard = new RegisterCard(controlInfo
				.getLangSession().getText("adslPPPOe"), "adslPPPEthernet.jsp",
				false, true);
		if (currentPageURL.equals("adslPPPEthernet.jsp")) {
			adslPPPRegisterCard.selected = true;
		}
		result.add(adslPPPRegisterCard);

		return result;
	}

	public ErrorMsgHandler saveModemOverviewValues(int nrOfConnections,
			PPPDialInHandler pppDialInHandler, HttpServletRequest request,
			ControlInfo controlInfo) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException,
			ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException,
			SemanticException, SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		// Collects the overviewName parameter for each of nrOfConnections rows, starting at index
		// 1, into the shared value field.
		value = Helper.getValueArrOfRequest(request, nrOfConnections,
				new String[] { "overviewName" }, "", false,
				1);

		// Store the collected values in the config Handler
		pppDialInHandler.setOverviewValue(value, controlInfo);
		// No validation happens for the overview, so the result is always null.
		return null;// No error found
	}

	public ErrorMsgHandler saveADSLOverviewValues(int nrOfConnections,
			ADSLDialInHandler pppDialInHandler, HttpServletRequest request,
			ControlInfo controlInfo, boolean isADSL) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException,
			ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException,
			SemanticException, SyntaxException, IOException, JDOMException,
			LanguageElemNotFoundException {
		// Same collection as saveModemOverviewValues; isADSL is passed on so the ADSL handler
		// knows which connection type the overview belongs to.
		value = Helper.getValueArrOfRequest(request, nrOfConnections,
				new String[] { "overviewName" }, "", false,
				1);
		// Prints the collected row values through Helper.
		Helper.printArr(value);
		// Store the collected values in the config Handler
		pppDialInHandler.setOverviewValue(value, controlInfo, isADSL);
		return null;// No error found
	}

	public ErrorMsgHandler savePPPDetailValues(PPPDialInHandler pppDialInHandler, HttpServletRequest request, ControlInfo controlInfo, boolean isADSL, boolean isPPPATM)
		throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException,
			VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException,
			JDOMException, LanguageElemNotFoundException
	{
		// A fresh handler keeps errors of an earlier request from being returned again.
		err = new ErrorMsgHandler();

		connName = request.getParameter("connName");
		authorizationType = request.getParameter("authorizationType");
		userName = request.getParameter("user");
		userPass1 = request.getParameter("userPass1");
		userPass2 = request.getParameter("userPass2");
		modemSpeed = request.getParameter("modemSpeedElem");
		dialUpType = request.getParameter("dialUp");
		phoneNumber = request.getParameter("phone");
		modemPort = request.getParameter("port");
		defaultRoute = request.getParameter("defaultRouteElem");
		dialOnDemand = request.getParameter("dialOnDemandElem");
		idle = request.getParameter("idleElem");
		holdoff = request.getParameter("holdoffElem");
		atmVci = request.getParameter("vpi");
		waitForDialTone = request.getParameter("dialWait");
		anInterface = request.getParameter("interfaceElem");
		// pppType is not read here, so the vpi check in performPPPDetailChecks depends only on
		// whatever that field already holds.
		automaticBoot = request.getParameter("automaticBootElem");

		// The checks read the fields just assigned, so this call must stay after the getParameter
		// lines.
		performPPPDetailChecks(controlInfo, pppDialInHandler, isADSL);

		// On any error nothing is written and the errors go back to the page.
		if (err.size() > 0) {
			return err;
		}

		// Store the collected values in the config Handler
		pppDialInHandler.setDetailValue("connName", connName, controlInfo);
		pppDialInHandler.setDetailValue("port", modemPort, controlInfo);
		pppDialInHandler.setDetailValue("modemSpeedElem", modemSpeed, controlInfo);
		pppDialInHandler.setDetailValue("defaultRouteElem", defaultRoute, controlInfo);
		pppDialInHandler.setDetailValue("user", userName, controlInfo);
		pppDialInHandler.setDetailValue("idleElem", idle, controlInfo);
		pppDialInHandler.setDetailValue("dialOnDemandElem", dialOnDemand, controlInfo);

		// Holdoff, dial-tone wait, dial type and phone number only apply to telephone connections
		// and are not written for ADSL.
		if (!isADSL) {
			pppDialInHandler.setDetailValue("holdoffElem", holdoff, controlInfo);
			pppDialInHandler.setDetailValue("dialWait", waitForDialTone, controlInfo);
			pppDialInHandler.setDetailValue("dialUp", dialUpType, controlInfo);
			pppDialInHandler.setDetailValue("phone", phoneNumber, controlInfo);
		}

		pppDialInHandler.setDetailValue("authorizationType", authorizationType, controlInfo);
		// Only userPass1 is stored; userPass2 serves solely for the equality check.
		pppDialInHandler.setDetailValue("userPass", userPass1, controlInfo);

		if (isADSL) {
			// PPP over ATM stores a fixed type "pppAtm" and the vpi value; PPP over Ethernet
			// stores the network interface instead.
			if (isPPPATM) {
				pppDialInHandler.setDetailValue("pppTypeElem", "pppAtm", controlInfo);
				pppDialInHandler.setDetailValue("vpi", atmVci, controlInfo);
			} else {
				pppDialInHandler.setDetailValue("interfaceElem", anInterface, controlInfo);
			}
		}

		pppDialInHandler.setDetailValue("automaticBootElem", automaticBoot, controlInfo);

		// The setDetailValue calls only stage values in the handler; this commit persists them.
		pppDialInHandler.commitHandler(controlInfo);

		return null;// ok
	}

	public ErrorMsgHandler saveADSLPPTPDetailValues(	ADSLDialInHandler pppDialInHandler,
																	HttpServletRequest request,
																	ControlInfo controlInfo)
																	throws ExitCodeException,
																	NoEventSpecifiedException,
																	NoSuchModuleException,
																	ElementNotFoundException,
																	MultiplicityException,
																	IOException, VetoException,
																	ConfigFileException,
																	ForbiddenCommandException,
																	SemanticException,
																	SyntaxException, IOException,
																	JDOMException,
																	LanguageElemNotFoundException {
		// Same flow as savePPPDetailValues: read fields, check, stop on errors, stage, commit.
		err = new ErrorMsgHandler();

		connName = request.getParameter("connName");
		userName = request.getParameter("user");
		userPass1 = request.getParameter("userPass1");
		userPass2 = request.getParameter("userPass2");

		modemIP = request.getParameter("modemIP");
		checkIP = request.getParameter("checkIP");
		// The parameter name "connectionInverval" is used both for reading and for storing, so the
		// form field must carry exactly that name.
		connectionInterval = request.getParameter("connectionInverval");
		defaultRoute = request.getParameter("defaultRouteElem");

		performADSLPPTPDetailChecks(controlInfo, pppDialInHandler);

		if (err.size() > 0) {
			return err;
		}

		// Store the collected values in the config Handler
		pppDialInHandler.setPPTPValue("connName", connName, controlInfo);
		pppDialInHandler.setPPTPValue("modemIP", modemIP, controlInfo);

		// An unchecked checkbox sends no parameter; the null is stored as "0".
		pppDialInHandler.setPPTPValue("checkIP", Helper.nullToValue(checkIP, "0"), controlInfo);

		pppDialInHandler.setPPTPValue("user", userName, controlInfo);
		pppDialInHandler.setPPTPValue("userPass", userPass1, controlInfo);
		pppDialInHandler.setPPTPValue("connectionInverval", connectionInterval, controlInfo);
		pppDialInHandler.setPPTPValue("defaultRouteElem",Helper.nullToValue(defaultRoute,"0"),controlInfo);
		pppDialInHandler.commitHandler(controlInfo);
		// After the commit, cron is reloaded on non-Windows systems, so the new interval takes
		// effect.
		if (!OperatingSystemInfo.isOSWindows()){
			//reload crond
			Command.executeCommand(new StringBuffer().append(ConfigFile.getConfigDir()).append("init.d/cron reload").toString(), false, controlInfo,null);
		}

		return null;// ok
	}

	/**
	 * Has an empty body.
	 */
	private final void reloadConfig(ControlInfo controlInfo)
			throws ForbiddenCommandException, ExitCodeException, JDOMException,
			IOException, LanguageElemNotFoundException, ConfigFileException {
	}

	/**
	 * Removes only the first entry with the passed name
	 * @param login
	 * @param controlInfo
	 */
	public static void removePassEntries(String login, ControlInfo controlInfo) throws ConfigFileException, IOException {
		
		// Both secrets files are read with space or tab as separators and # as comment marker.
		BasicConfigHandler papPassHandler = new CommonConfigHandler(ConfigFile
				.getConfigDir()
				+ "ppp" + File.separator + "pap-secrets", " \t", "#", "\n", false, "");
		BasicConfigHandler chapPassHandler = new CommonConfigHandler(ConfigFile
				.getConfigDir()
				+ "ppp" + File.separator + "chap-secrets", " \t", "#", "\n", false, "");
		
		// chap-secrets is searched first; a match there removes one line and returns, so
		// pap-secrets is only changed when chap-secrets has no match.
		Vector tempVector = chapPassHandler.getAllContent();
		for (int actualIndex = 0; actualIndex < tempVector.size(); actualIndex++) {
			String actualLine = tempVector.get(actualIndex).toString();
			if (!chapPassHandler.isComment(actualLine, "#")) {
				// indexOf is a cheap filter; the real match is the token Helper.getToken returns
				// for position 2 with the same separators.
				if (actualLine.indexOf(login) != -1) {
					if (Helper.getToken(actualLine, " \t", 2).equals(login)) {
						// sort of a hack, to be able to find only the first
						// occurrence of an connection in the list
						chapPassHandler.removeLine(actualIndex + 1);
						// The file is closed before commit, as in the other write paths of this
						// class.
						chapPassHandler.closeFile();
						chapPassHandler.commit(controlInfo);
						return;
					}
				}
			}
		}
		
		// Same single-removal search, applied to pap-secrets.
		tempVector = papPassHandler.getAllContent();
		for (int actualIndex = 0; actualIndex < tempVector.size(); actualIndex++) {
			String actualLine = tempVector.get(actualIndex).toString();
			if (!papPassHandler.isComment(actualLine, "#")) {
				if (actualLine.indexOf(login) != -1) {
					if (Helper.getToken(actualLine, " \t", 2).equals(login)) {
						// sort of a hack, to be able to find only the first
						// occurrence of an connection in the list
						papPassHandler.removeLine(actualIndex + 1);
						papPassHandler.closeFile();
						papPassHandler.commit(controlInfo);
						return;
					}
				}
			}
		}
	}

	/**
	 * Removes only the first connection that is saved in the
	 * AUTOMATIC_BOOT_FILE
	 * 
	 * @param actualConnection
	 * @param controlInfo
	 * @throws ConfigFileException
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static void removePPPOnBootEntries(String actualConnection,
			ControlInfo controlInfo) throws ConfigFileException, FileNotFoundException, IOException {
		ConfigAdapter configAdapter = new ConfigAdapter(new StringBuffer().append(ConfigFile.getConfigDir()).append(
				PPPDialInHandler.AUTOMATIC_BOOT_FILE).toString());
		// getOnBootPos returns -1 when the connection has no startup entry; then the file is left
		// unchanged.
		int linePos = PPPDialInHandler.getOnBootPos(configAdapter, actualConnection);
		if (linePos != -1) {
			// a startup entry exists for actualConnection
			configAdapter.removeLine(linePos);
			configAdapter.closeFile();
			configAdapter.commit(controlInfo);
		}
	}

	/**
	 * Removes only the first entry with the passed name
	 * @param login
	 * @param basicConfigHandler used to manipulate the config files
	 */
	public static void removePassFromHandler(String login,
			CommonConfigHandler basicConfigHandler) {
		// Removes at most one matching line but neither closes nor commits; the caller owns the
		// handler and must persist the change.
		Vector tempVector = basicConfigHandler.getAllContent();
		for (int actualIndex = 0; actualIndex < tempVector.size(); actualIndex++) {
			String actualLine = tempVector.get(actualIndex).toString();
			if (!basicConfigHandler.isComment(actualLine, "#")) {
				if (actualLine.indexOf(login) != -1) {
					if (Helper.getToken(actualLine, " \t", 2).equals(login)) {
						// sort of a hack, to be able to find only the first
						// occurrence of an connection in the list
						basicConfigHandler.removeLine(actualIndex + 1);
						break;
					}
				}
			}
		}
	}

	public static void startPPTPConnection(String connName, ControlInfo controlInfo) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
		
			// On Windows only the command is printed; elsewhere adsl.sh is run with "start
			// <connName>".
			if (OperatingSystemInfo.isOSWindows())
				Debug.println(new StringBuffer().append("executing ").append(ConfigFile.getConfigDir()).append("network/adsl.sh start").append(connName).toString());
			else
				Command.executeCommand(new StringBuffer().append(ConfigFile.getConfigDir()).append("network/adsl.sh start ").append(connName).toString(), true,
									controlInfo, null);
		
	}
	
	public static void stopPPTPConnection(String connName, ControlInfo controlInfo) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
		
		// The stop command runs only when the status script reports the connection as running.
		if (Dial.adslPPTPConnectionStarted(connName, controlInfo))
		{
			if (OperatingSystemInfo.isOSWindows())
				Debug.println(new StringBuffer().append("executing stopping pptp connection ").append(connName).toString());
			else
				Command.executeCommand(new StringBuffer().append(ConfigFile.getConfigDir()).append("network/adsl.sh stop ").append(connName).toString(), true,
									controlInfo, null);
		}
		
	}

	public static void startPPPConnection(String connName, ControlInfo controlInfo) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
		
		if (OperatingSystemInfo.isOSWindows())
			Debug.println(new StringBuffer().append("executing /usr/bin/pon ").append(connName).toString());
		else {
			// pon starts the connection and the status script runs right after it; an
			// ExitCodeException from either call propagates to the caller.
			Command.executeCommand(new StringBuffer().append("/usr/bin/pon ").append(connName).toString(), true,
							controlInfo, null);
			Command.executeCommand(new StringBuffer().append("/usr/share/java/webapps/gibraltar/scripts/get_pppd_dialin_status.sh ").append(connName).toString(), true,
									controlInfo, null);
		}
		
	}
	
	public static void stopPPPConnection(String connName, ControlInfo controlInfo) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
		// poff runs only when pppConnectionStarted reports the connection as up; on Windows that
		// is always the case, so the message is always printed there.
		if (pppConnectionStarted(connName, controlInfo))
		{
			if (OperatingSystemInfo.isOSWindows())
				Debug.println(new StringBuffer().append("executing /usr/bin/poff ").append(connName).toString());
			else {
				Command.executeCommand(new StringBuffer().append("/usr/bin/poff ").append(connName).toString(), true,
									controlInfo, null);
			}
		}
	}

	/**
	 * Adds labelExists when connName names a file in either connection directory, and passNotEqual
	 * when the two passwords differ.
	 */
	private final void performADSLPPTPDetailChecks(	ControlInfo controlInfo,
																				ADSLDialInHandler pppDialInHandler)
																				throws MultiplicityException,
																				LanguageElemNotFoundException,
																				ForbiddenCommandException,
																				ExitCodeException,
																				ElementNotFoundException,
																				JDOMException,
																				IOException,
																				ConfigFileException,
																				SyntaxException,
																				SemanticException {

		// check if the connection name is not already used

		File[] configDir = new File(new StringBuffer().append(
				ConfigFile.getConfigDir()).append(ADSLDialInHandler.CONN_DIR)
				.toString()).listFiles();

		// listFiles returns null when the directory is missing; then this check is skipped.
		if (configDir != null) {
			for (int actualIndex = 0; actualIndex < configDir.length; actualIndex++) {
				// A file with the same name in the ADSL directory clashes unless it is the
				// connection being edited (oldConn), so renaming to the current name passes.
				if (configDir[actualIndex].getName().equals(connName)
						&& !pppDialInHandler.oldConn.equals(connName)&& configDir[actualIndex].isFile()) {
					err.addTranslatedError("connName", "labelExists");
				}

			}
		}

		// In the PPP directory any file with the same name clashes, even if it matches oldConn.
		configDir = new File(new StringBuffer().append(
				ConfigFile.getConfigDir()).append(PPPDialInHandler.CONN_DIR)
				.toString()).listFiles();
		if (configDir != null) {
			for (int actualIndex = 0; actualIndex < configDir.length; actualIndex++) {
				if (configDir[actualIndex].getName().equals(connName)&& configDir[actualIndex].isFile()) {
					// The error is added only when err is still empty, so this loop adds at most
					// one labelExists and never adds it on top of an earlier error.
					if (err.size() == 0)
						err.addTranslatedError("connName", "labelExists");
				}

			}
		}

		// check username and password
		if (!userPass1.equals(userPass2)) {
			err.addTranslatedError("userPass1", "passNotEqual");
		}

	}

	/**
	 * Mirrors performADSLPPTPDetailChecks with the directories swapped and adds checks for dial on
	 * demand and vpi.
	 */
	private final void performPPPDetailChecks(ControlInfo controlInfo, PPPDialInHandler pppDialInHandler,boolean isADSL)
			throws MultiplicityException, LanguageElemNotFoundException,
			ForbiddenCommandException, ExitCodeException,
			ElementNotFoundException, JDOMException, IOException,
			ConfigFileException, SyntaxException, SemanticException {

		// check if the connection name is not already used

		File[] configDir = new File(new StringBuffer().append(
				ConfigFile.getConfigDir()).append(PPPDialInHandler.CONN_DIR)
				.toString()).listFiles();

		// Same own-directory name check as in the ADSL variant, this time for the PPP directory.
		if (configDir != null) {
			for (int actualIndex = 0; actualIndex < configDir.length; actualIndex++) {
				if (configDir[actualIndex].getName().equals(connName)
						&& !pppDialInHandler.oldConn.equals(connName)&& configDir[actualIndex].isFile()) {
					err.addTranslatedError("connName", "labelExists");
				}

			}
		}

		configDir = new File(new StringBuffer().append(
				ConfigFile.getConfigDir()).append(ADSLDialInHandler.CONN_DIR)
				.toString()).listFiles();
		if (configDir != null) {
			for (int actualIndex = 0; actualIndex < configDir.length; actualIndex++) {
				// A same-named file in the ADSL directory clashes even when it matches oldConn,
				// since a name may not be used by both types.
				if (configDir[actualIndex].getName().equals(connName)&& configDir[actualIndex].isFile()) {
					if (err.size() == 0)
						err.addTranslatedError("connName", "labelExists");
				}

			}
		}

		// check username and password
		if (!userPass1.equals(userPass2)) {
			err.addTranslatedError("userPass1", "passNotEqual");
		}

		// check idle and holdoff; they both need dialOnDemand
		if (Helper.isBlank(dialOnDemand)) {
			if (!Helper.isBlank(idle) || !Helper.isBlank(holdoff)) {
				if (!isADSL) {
					err.addTranslatedError("dialOnDemandElem", "idleHoldoff");
				} else {
					err.addTranslatedError("dialOnDemandElem", "idleAdsl");
				}
			}
		}
		// check vpi/vci
		if (!Helper.isBlank(pppType)) {
			if (pppType.equals("pppoe")) {
				if (!Helper.isBlank(atmVci)) {
					err.addTranslatedError("vpi", "vpiVciError");
				}
			}
		}

	}

}
