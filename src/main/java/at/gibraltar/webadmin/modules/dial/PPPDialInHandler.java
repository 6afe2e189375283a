/*
 * Keeps PPP dial-in connections: a pppd peer file under ppp/peers, a chat script under chatscripts
 * and an entry in pap-secrets or chap-secrets, all relative to the config dir. For the overview,
 * initForOverview scans the peers directory and leaves out peers that carry an ATM plugin or a
 * "connect /bin/true" line. getValue and setOverviewValue then address those peers by a 1-based
 * index, and setOverviewValue deletes the ones the user dropped. For the detail page,
 * initForDetail opens one connection's files and getValue reads settings from them. setDetailValue
 * appends new file text field by field, and commitHandler replaces the old files and commits the
 * secrets. The adsl flag turns off everything modem- and chat-script-related.
 */
package at.gibraltar.webadmin.modules.dial;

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
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;
import java.util.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * An instance carries state from call to call, so the order is init method, then getValue or
 * setDetailValue calls, then commitHandler or setOverviewValue.
 */
public class PPPDialInHandler implements ConfigHandler {

	/**
	 * The keys given by the Module which identify the values that are edited
	 */
	public static final String OVERVIEW_NAME = "overviewName";
	/**
	 * Overview keys carry a row number suffix, e.g. "connState2", which Helper.getElementIndex
	 * extracts.
	 */
	public static final String CONN_STATE = "connState";

	/* these dirs are relative to the config dir */
	public static final String CONN_DIR = new StringBuffer("ppp").append(
		File.separator).append("peers").toString();
	public static final String PPP_DIR = "ppp";
	public static final String CHATSCRIPT_DIR ="chatscripts";

	public static final String AUTOMATIC_BOOT = "automaticBootElem"; 
	/**
	 * Holds one pon line per connection started at boot. getValue and setAutomaticBootValue read
	 * and edit it.
	 */
	public static final String AUTOMATIC_BOOT_FILE = 
		new StringBuffer().append(PPP_DIR).append(File.separator).append("ppp_on_boot").toString();
	public static final String STATUS_SCRIPT = "/usr/share/java/webapps/gibraltar/scripts/get_pppd_dialin_status.sh";
	public static final String CONN_NAME = "connName";
	public static final String AUTHORIZATION_TYPE = "authorizationType";
	public static final String INTERFACE = "interfaceElem";
	public static final String USER_NAME = "user";
	public static final String USER_PASS1 = "userPass1";
	public static final String USER_PASS2 = "userPass2";
	public static final String USER_PASS = "userPass";
	public static final String MODEM_SPEED = "modemSpeedElem";
	public static final String DIAL_UP_TYPE = "dialUp";
	public static final String PHONE_NUMBER = "phone";
	public static final String MODEM_PORT = "port";
	public static final String DEFAULT_ROUTE = "defaultRouteElem";
	public static final String DIAL_ON_DEMAND = "dialOnDemandElem";
	public static final String IDLE = "idleElem";
	public static final String HOLDOFF = "holdoffElem";
	public static final String DIAL_WAIT = "dialWait";
	public static final String PPP_TYPE = "pppTypeElem";
	public static final String ATM_VPI = "vpi";

	/**
	 * Substrings that mark a peer as ATM or PPPoE rather than a dial-in. setDetailValue writes
	 * exactly such lines at PPP_TYPE and in the adsl block, so those peers drop out of the
	 * overview scan.
	 */
	public static final String PPP_ATM_IDENT = "plugin";
	public static final String PPP_OE_IDENT = "connect /bin/true";

	public static final String TONE = "tone";
	public static final String PULSE = "pulse";

	public static final String PPPOE = "pppoe";
	public static final String PPP_ATM = "pppAtm";

	public static final String PAP = "PAP";
	public static final String CHAP = "CHAP";

	/**
	 * The Windows directories are relative to the config dir, while the Linux ones are absolute
	 * device directories.
	 */
	public static final String COM_DIR_WIN = "dev\\tts\\";
	public static final String  USB_DIR_WIN = "dev\\tty\\";

	public static final String COM_DIR_LINUX = "/dev/tts/";
	public static final String USB_DIR_LINUX = "/dev/tty/";
	
	/* nicht als dienst */
	private String automaticBootSearch;
	
	/**
	 * connList and allPaths are parallel: index i in both is the same peer. setOverviewValue
	 * depends on that, so they must only be appended together.
	 */
	private LinkedList connList = new LinkedList();
	private  LinkedList allPaths = new LinkedList();
	
	private ControlInfo ci;

	/**
	 * Empty string for a new connection. On the overview it is overwritten by every OVERVIEW_NAME
	 * lookup, so a row's CONN_STATE must be asked after that row's name.
	 */
	String oldConn;
	
	private boolean newConn = false;

	/**
	 * Only filled by getAuthenticationType. USER_PASS therefore returns null unless
	 * AUTHORIZATION_TYPE was read first.
	 */
	private String currentPass;
	
	/**
	 * The new peer file text. Every setDetailValue call appends to it, so the order of the calls
	 * is the order of the lines in the written file.
	 */
	private String connFileValue = "";

	/**
	 * Starts with the chat abort conditions and a modem reset. The PHONE_NUMBER branch of
	 * setDetailValue appends the dial and CONNECT lines.
	 */
	private String chatscriptFileValue = "ABORT\tBUSY " 
		+ "ABORT 'NO CARRIER' ABORT VOICE ABORT 'NO DIALTONE' " 
		+ "ABORT 'NO DIAL TONE' ABORT 'NO ANSWER' ABORT DELAYED\n" 
		+ "'' ATZ\n";

	/**
	 * Must be set by DIAL_UP_TYPE before PHONE_NUMBER arrives, because that branch calls equals on
	 * it.
	 */
	private String dialUpType;

	/**
	 * Must be set before USER_PASS, which writes it into the secrets line.
	 */
	private String userName;
	
	private String vpiVci;

	/**
	 * The new connection name; used as file name and as remotename.
	 */
	private String newConnection;
	
	/**
	 * The handlers to write the entries in different files
	 */
	private CommonConfigHandler connHandler;
	/**
	 * Opened only for non-adsl connections. getDialUpType and getPhoneNumber read it, so they
	 * apply to modem connections only.
	 */
	private ConfigAdapter chatScriptHandler;
	private CommonConfigHandler papSecretHandler;
	private CommonConfigHandler chapSecretHandler;
	/**
	 * Chosen by AUTHORIZATION_TYPE. It must be set before USER_PASS and before commitHandler, both
	 * of which use it.
	 */
	private CommonConfigHandler newSecretHandler;
	/* for nachlesen des pass */
	private CommonConfigHandler oldSecretHandler;
	
	/**
	 * Defaults to true, so a new connection reports "1" for DIAL_WAIT. getDialUpType overwrites it
	 * from the stored script, and DIAL_WAIT in setDetailValue overwrites it from the form.
	 */
	private boolean waitForDialTone = true;
	
	/**
	 * adsl suppresses modem speed, port and chat script handling. pppOverAtm only decides whether
	 * the PPPoE lock and connect lines are written.
	 */
	private boolean adsl;
	private boolean pppOverAtm;

	/**
	 * Opens the files of the given connection (none if it is new)
	 * and the pap and chap secrets files.
	 */
	public void initForDetail(String oldConn) throws ConfigFileException,
	FileNotFoundException, IOException {

		// Stored before the null check so that a new connection ends up with "" rather than null,
		// which the later string building and isBlank checks expect.
		this.oldConn = oldConn;
		
		/* save the unknownfiles that are used in this module */

		if (oldConn == null) {
			this.newConn = true;
			this.oldConn = "";
		} else {
			// The name becomes part of file paths below, so it is validated before any path is
			// built.
			checkConnectionName(oldConn);
			// Records in the session, under numbered unknownFile keys, which files this module
			// touches. The chat script takes slot 2 only for modem connections.
			ci.getSession().setAttribute("unknownFile1", new StringBuffer(
				CONN_DIR.replace('\\', '/')).append("/").append(oldConn).toString());
			
			if (!adsl) {
			ci.getSession().setAttribute("unknownFile2", new StringBuffer(
				CHATSCRIPT_DIR.replace('\\', '/')).append("/").append(oldConn).toString());
			} 

			// For a new connection connHandler stays null. That is why getValue reads it only when
			// newConn is false.
			connHandler = new CommonConfigHandler(new StringBuffer(ConfigFile
				.getConfigDir()).append(CONN_DIR).append(File.separator).append(
					oldConn).toString(), " \t", "#", "\n", false, "");

			if (!adsl) {
				/* this is  not needed for adsl */
				chatScriptHandler = new ConfigAdapter(new StringBuffer(ConfigFile
					.getConfigDir()).append(CHATSCRIPT_DIR).append(File.separator)
					.append(oldConn).toString());
			}
		}
		
		/* we also read in the secrets-files */

		papSecretHandler = new CommonConfigHandler(new StringBuffer(ConfigFile
			.getConfigDir()).append(PPP_DIR).append(File.separator).append(
				"pap-secrets").toString(), " \t", "#", "\n", false, "");

		// Both secrets files are opened in every case: getAuthenticationType searches both, and
		// setDetailValue may pick either one as newSecretHandler.
		chapSecretHandler = new CommonConfigHandler(new StringBuffer(ConfigFile
			.getConfigDir()).append(PPP_DIR).append(File.separator).append(
				"chap-secrets").toString(), " \t", "#", "\n", false, "");

		// For example oldConn "isp" gives "/usr/bin/pon isp", the line getValue looks for in
		// ppp_on_boot.
		automaticBootSearch = new StringBuffer("/usr/bin/pon ").append(
			this.oldConn).toString();
	}
	

	/**
	 * no Unknown-files necessary (no writing here).
	 */
	public void initForOverview() throws ConfigFileException, IOException {
		
		File[] files = new File(new StringBuffer(ConfigFile.getConfigDir())
			.append(CONN_DIR).toString()).listFiles();
		
		for (int i = 0; i < files.length; i++) {
			// Skips editor backup names containing "~" and the two boot files that live in the
			// same directory.
			if (files[i].isFile()
				&& files[i].getName().indexOf("~") == -1
				&& !files[i].getName().equals("ppp_on_boot")
				&& !files[i].getName().equals("ppp_on_boot.dsl")) {
				BasicConfigHandler tempIn = new ConfigAdapter(
					files[i].getAbsolutePath());
				Vector allContent = tempIn.getAllContent();
				/* проверить может это таки ехернет соединение */
				boolean found = false;
				// A peer is not listed if any uncommented line contains "plugin" or "connect
				// /bin/true". Every line is checked, so the match can be anywhere in the file.
				for (int j = 0; j < allContent.size(); j++) {
					String valToCheck = (String) allContent.get(j);
					/* dann waere es ein ethernetkonfig und daher keine einwahl */
					if (!tempIn.isComment(valToCheck, "#")
						&& (valToCheck.indexOf(PPP_ATM_IDENT) != -1 
							|| valToCheck.indexOf(PPP_OE_IDENT) != -1)) {
						found = true;
					}
				}
				// Name and absolute path are added in the same step so their indices stay aligned.
				if (!found) {
					connList.add(files[i].getName());
					allPaths.add(files[i].getAbsolutePath());
				}
			}
		}
	}


	public String getValue(String parameter) throws ExitCodeException,
	ElementNotFoundException, MultiplicityException, IOException,
	JDOMException, LanguageElemNotFoundException, ConfigFileException, 
	ForbiddenCommandException {

		// The suffix is 1-based: "overviewName3" returns connList.get(2). The lookup also sets
		// oldConn, which the CONN_STATE branch of the same row uses.
		if (parameter.startsWith(OVERVIEW_NAME)) {
			/* the names are sorted into a list */
			int index = Helper.getElementIndex(parameter);
			oldConn = (String) connList.get(index - 1);
			
			// Each row overwrites unknownFile1, so the session keeps the peer file of the last row
			// asked.
			ci.getSession().setAttribute("unknownFile1", new StringBuffer(
					CONN_DIR.replace('\\', '/')).append("/").append(oldConn).toString());

			return oldConn;
		}
		
		// Returns the state text, closes the table cell and adds an image button named
		// button_stop_N or button_start_N. The button's name carries the same row index, so a
		// submitted button identifies both the row and the action.
		if (parameter.startsWith(CONN_STATE)) {
			if (Dial.pppConnectionStarted(oldConn, ci)) {
				return new StringBuffer(ci.getLangSession().getText("running"))
				.append("</td><td><input type=\"image\" title=\"").append(
						ci.getLangSession().getText("stopConnection")).append(
								"\" src=\"").append("../images/stop.gif").append(
										"\" name=\"button_stop_").append(Helper
												.getElementIndex(parameter)).append("\" >").toString();
			} else {
				return new StringBuffer(ci.getLangSession()
					.getText("stopped")).append(
					"</td><td><input type=\"image\" title=\"").append(
					ci.getLangSession().getText("startConnection")).append(
					"\" src=\"").append("../images/start.gif").append(
					"\" name=\"button_start_").append(Helper
					.getElementIndex(parameter)).append("\" >")
					.toString();
			}
		} else if (!this.newConn || parameter.equals(DIAL_WAIT)){
			try { 
				if (parameter.equals(CONN_NAME)) {
					return oldConn;
				} else if  (parameter.equals(USER_NAME)) {
					// Quotes become spaces and are trimmed away: the stored value "\"name1\""
					// becomes "name1".
					String toReturn = connHandler.getValue("user");
					return toReturn.replace('"', ' ').trim();
				} else if (parameter.equals(MODEM_SPEED)) {
					return getModemSpeed();
				} else if (parameter.equals(DIAL_UP_TYPE)) {
					return getDialUpType();
				} else if (parameter.equals(PHONE_NUMBER)) {
					return getPhoneNumber();
				} else if (parameter.equals(MODEM_PORT)) {
					return getModemPort();
				} else if (parameter.equals(DIAL_ON_DEMAND)) {
					String toTest = connHandler.getValue("demand");
					/* falls er nicht gefunden wird, dann soll es unabhaengig
					 * vom wert kein demand geben*/
					toTest = "1";
					return toTest;  
				} else if (parameter.equals(DEFAULT_ROUTE)) {
					String toTest = connHandler.getValue("defaultroute");
					toTest = "1";
					return toTest;
				} else if (parameter.equals(IDLE)) {
					// Read by keyword through connHandler. A missing keyword raises
					// ElementNotFoundException, which the catch below turns into null.
					return connHandler.getValue("idle");
				} else if (parameter.equals(HOLDOFF)) {
					return connHandler.getValue("holdoff");
				} else if (parameter.equals(AUTHORIZATION_TYPE)) {
					// Besides returning PAP or CHAP, this fills currentPass and oldSecretHandler
					// and sets session slots, so it has to run before USER_PASS.
					return getAuthenticationType();
				} else if (parameter.startsWith(USER_PASS)) {
					// startsWith matches both userPass1 and userPass2, so both fields get the same
					// stored password.
					return currentPass;
				} else if (parameter.startsWith(ATM_VPI)) {
					return getAtmVci();
				} else if (parameter.startsWith(DIAL_WAIT)) {
					if (waitForDialTone) {
						return "1";
					} else {
						return "0";
					}
				} else if (parameter.equals(INTERFACE)) {
					return getInterface();
				} else if (parameter.equals(AUTOMATIC_BOOT)) {
					// Answers "0" when ppp_on_boot is missing. Otherwise it answers "1" when the
					// file holds the pon line built in initForDetail.
					if (oldConn != null && 
						Helper.fileExists(new StringBuffer(ConfigFile
						.getConfigDir()).append(AUTOMATIC_BOOT_FILE).toString())) {
						/* these are not gonig to be deamons - so we do allow only
						 * entries in the file and no comenting here (!) */
						BasicConfigHandler isOnBoot = new ConfigAdapter(
							new StringBuffer(ConfigFile.getConfigDir()).append(
								AUTOMATIC_BOOT_FILE).toString()); 

						if (isOnBoot.getPos(automaticBootSearch) == -1) {
							return "0";
						} else {
							return "1";
						} // if
					} else {
						return "0";
					} // if 
				} else if (parameter.startsWith("currentIPElem")) {
					if (getNrOfConnections() == 1) {
						return Dial.getIPOfDialInConnection(ci);
					}
				} // if
			} catch (ElementNotFoundException enfe) {
				return null;
			}
		} // if
		return null;
	} // getValue

	/**
	 * The logic for the authorization is that we have to
	 * to the open the files and see if there is an entry
	 * if there is we can assume that we will not find an entry
	 * in the other file
	 */
	private final String getAuthenticationType() {
		// Searches chap-secrets first and pap-secrets only if nothing matches there, so a
		// connection found in both reports CHAP.
		Vector allContent = chapSecretHandler
			.getAllContent();
		/* number of the unknown file slot: 2 for adsl, otherwise 3
		 * (slot 2 is then taken by the chatscript) */
		String rightNumber;
		if (adsl) {
			rightNumber = "2";
		} else {
			rightNumber = "3";
		}
		for (int i = 0; i < allContent.size(); i++) {
			String toLook = allContent.get(i).toString();
			// The indexOf test is a quick prefilter. The real match is token 2, the column where
			// setDetailValue writes the connection name, and token 3 holds the quoted password.
			if (!chapSecretHandler
					.isComment(toLook, "#") 
				&& toLook.indexOf(oldConn) != -1
				&& Helper.getToken(toLook, " \t",2)
					.equals(oldConn)) {
				currentPass = Helper.getToken(toLook, " \t",3);
				if (currentPass != null) {
					currentPass = currentPass.replace('"', ' ').trim();
				}
				// Remembering which file held the entry lets setDetailValue remove it and
				// commitHandler write that file back.
				oldSecretHandler = chapSecretHandler;
				ci.getSession().setAttribute(new StringBuffer("unknownFile")
					.append(rightNumber).toString(), 
					new StringBuffer(
						PPP_DIR.replace('\\', '/'))
					.append("/").append("chap-secrets").toString()
					);
				ci.getSession().setAttribute(
					new StringBuffer("unknownCommand").append(rightNumber)
					.toString(), "createFromDefault");				
				return CHAP;
			}
		} // for 
		
		// Same match as above, applied to pap-secrets.
		Vector allContent1 = papSecretHandler
			.getAllContent();
		for (int i = 0; i < allContent1.size(); i++) {
			String toLook = allContent1.get(i).toString();
			if (!papSecretHandler
					.isComment(toLook, "#") 
				&& toLook.indexOf(oldConn) != -1
				&& Helper.getToken(toLook, " \t",2)
					.equals(oldConn)) {
				currentPass = Helper.getToken(toLook, " \t",3);
				if (currentPass != null) {
					currentPass = currentPass.replace('"', ' ').trim();
				}
				oldSecretHandler = papSecretHandler;
				ci.getSession().setAttribute(new StringBuffer("unknownFile")
					.append(rightNumber).toString(), 
					new StringBuffer(
						PPP_DIR.replace('\\', '/'))
					.append("/").append("pap-secrets").toString()
					);
				ci.getSession().setAttribute(
						new StringBuffer("unknownCommand").append(rightNumber)
						.toString(), "createFromDefault");				
				return PAP;
			}
		}
		// With no entry in either file, oldSecretHandler and currentPass keep their earlier
		// values.
		return null;
	}

	/**
	 * Liest die Geschwindigkeit des Modems aus der Datei der Verbindung
	 */
	private final String getModemSpeed() {
		// Returns the first line that parses as a whole number, normalised by Long: "115200" gives
		// "115200" and "0115200" also gives "115200". Lines such as "noauth" throw and are
		// skipped, and null means no numeric line was found.
		Vector allContent = connHandler.getAllContent();
		for (int i = 0; i < allContent.size(); i++) {
			String toLook = (String) allContent.get(i);
			try {
				/* the first line that is a number is the speed */
				return new Long(toLook).toString();
			} catch (Exception e) {
				/* kann ignoriert werden */
			}
		}
		return null;
	}

	/**
	 * Scans from the bottom and returns the last uncommented, non-blank line whole. It therefore
	 * depends on the vpi line, which setDetailValue writes raw, being the last one in the file.
	 */
	private final String getAtmVci() {
		Vector allContent = connHandler.getAllContent();
		/* wir lesen die zeile mit den daten von unten nach oben, damit mit
		 * den daten enden */
		for (int i = allContent.size() - 1; i >= 0 ; i--) {
			String toLook = (String) allContent.get(i);
				if (!connHandler.isComment(toLook, "#")
					 && !Helper.isBlank(toLook)) {
						return toLook;
				}
		}
		return null;
	}
	
	/**
	 * Scans from the bottom for the pty line. With the line setDetailValue writes, pty "pppoe -I
	 * eth0 -m 1412", the space-separated tokens are pty, "pppoe, -I and eth0, so token 4 gives
	 * eth0.
	 */
	private final String getInterface() {
		Vector allContent = connHandler.getAllContent();
		/* wir lesen die zeile mit den daten von unten nach oben, damit mit
		 * den daten enden */
		for (int i = allContent.size() - 1; i >= 0 ; i--) {
			String toLook = (String) allContent.get(i);
				
			if (!connHandler.isComment(toLook, "#")
				&& !Helper.isBlank(toLook) 
				&& toLook.indexOf("pty") != -1) {
				// A line with fewer than four tokens yields "" instead of null.
				return Helper.nullToValue(Helper.getToken(toLook," ", 4), "");
			}
		}
		return null;
	}	
	

	/**
	 * Interpret whether the dialup is ATX3DT, ATX3DP, ATX4DT, ATX4DP
	 * and return tone for DT / pulse for DP; X3 means not waiting for
	 * the dial tone
	 */
	private final String getDialUpType() {
		Vector allContent = chatScriptHandler.getAllContent();

		// Reset on every call. Any line containing "X3", commented or not, sets it to false, even
		// the line that then returns.
		waitForDialTone = true;
				
		// The first uncommented dial line decides the result, and tone is tested before pulse. For
		// example "OK-AT-OK ATX4DT0123" gives TONE and leaves waitForDialTone true.
		for (int i = 0; i < allContent.size(); i++) {
			String toLook = (String) allContent.get(i);
			if (toLook.indexOf("X3") != -1) {
				waitForDialTone = false;
			} 
			/* -- wir tun uns das jetzt ein bischen einfacher und tuen en dialtypen
			 * und die warten auf den dialtone jetzt unabhaengig voneinander
			 */
			if (!chatScriptHandler.isComment(toLook, "#") && 
					(toLook.indexOf("ATX3DT") != -1 || toLook.indexOf("ATX4DT") != -1)) {
						return TONE; 
					} else if (!chatScriptHandler.isComment(toLook, "#") && 
							(toLook.indexOf("ATX3DP") != -1 || toLook.indexOf("ATX4DP") != -1)) {
								return PULSE; 
					}
		}
		return null;
	}

	private final String getPhoneNumber() {
		// Takes the text after the first uncommented line's "ATX" plus six characters. In
		// "OK-AT-OK ATX4DT0123", "ATX" starts at 9, so the substring from 15 is "0123". Quotes are
		// turned into spaces and trimmed.
		Vector allContent = chatScriptHandler.getAllContent();
		for (int i = 0; i < allContent.size(); i++) {
			String toLook = (String) allContent.get(i);
			if (!chatScriptHandler.isComment(toLook, "#") && 
					toLook.indexOf("ATX") != -1) {
						/* 6 ist die laenge von ATX4DT - dann kommt die nummer */
						return toLook.substring(toLook.indexOf("ATX") + 6, toLook.length())
							.replace('\'', ' ')
								.trim();
					}
		}
		return null;
	}
	
	private final String getModemPort() {
		// Returns the whole first uncommented line containing "/dev/", e.g. "/dev/tts/0", which is
		// the bare port line setDetailValue writes.
		Vector allContent = connHandler.getAllContent();
		for (int i = 0; i < allContent.size(); i++) {
			String toLook = (String) allContent.get(i);
			if (!connHandler.isComment(toLook, "#") 
					&& toLook.indexOf("/dev/") != -1) {
						return toLook;
					}
		}
		return null;
	}

	

	public int getNrOfConnections() {
		return connList.size();
	}


	public String getDefaultValue(String key) throws ElementNotFoundException,
	MultiplicityException, IOException, JDOMException,
	LanguageElemNotFoundException {
		return null;
	}	

	/**
	 * Each parameter adds its own HTML fragment independently, and an unknown parameter gives "".
	 */
	public String getValueRangeInHtml(String parameterName) throws IOException,
	JDOMException, LanguageElemNotFoundException {
		StringBuffer ausgabe = new StringBuffer();
		if (parameterName.equals(AUTHORIZATION_TYPE)) {
			ausgabe.append(
			"<input type=\"radio\" value=\"PAP\" name=\"authorizationType\">" +
			PAP);
			ausgabe.append(
				"<input type=\"radio\" value=\"CHAP\" name=\"authorizationType\">" 
				+ CHAP);
		}
		// A fixed list of speeds, written as option tags for a select element.
		if (parameterName.equals(MODEM_SPEED)) {
			ausgabe.append("<option value=\"");
			ausgabe.append("2400");
			ausgabe.append("\">");
			ausgabe.append("2400");

			ausgabe.append("<option value=\"");
			ausgabe.append("4800");
			ausgabe.append("\">");
			ausgabe.append("4800");

			ausgabe.append("<option value=\"");
			ausgabe.append("9600");
			ausgabe.append("\">");
			ausgabe.append("9600");

			ausgabe.append("<option value=\"");
			ausgabe.append("14400");
			ausgabe.append("\">");
			ausgabe.append("14400");

			ausgabe.append("<option value=\"");
			ausgabe.append("19200");
			ausgabe.append("\">");
			ausgabe.append("19200");

			ausgabe.append("<option value=\"");
			ausgabe.append("28800");
			ausgabe.append("\">");
			ausgabe.append("28800");

			ausgabe.append("<option value=\"");
			ausgabe.append("38400");
			ausgabe.append("\">");
			ausgabe.append("38400");

			ausgabe.append("<option value=\"");
			ausgabe.append("57600");
			ausgabe.append("\">");
			ausgabe.append("57600");

			ausgabe.append("<option value=\"");
			ausgabe.append("115200");
			ausgabe.append("\">");
			ausgabe.append("115200");
		}
		if (parameterName.equals(DIAL_UP_TYPE)) {
			ausgabe.append("<input type=\"radio\" name=\"dialUp\" value=\"tone\">" +
				"<!--tone-->");
			ausgabe.append("<input type=\"radio\" name=\"dialUp\" value=\"pulse\">" +
				"<!--pulse-->");
		}
		// The port label keeps one digit at index 3, which is turned back into a 0-based device.
		// "COM1" gives /dev/tts/0 and "USB2" gives /dev/tty/ACM1. The option value is always a
		// Linux path, even when the list was read on Windows.
		if (parameterName.equals(MODEM_PORT)) {
			try {
				LinkedList list = getModemPortList();
				for (int i = 0; i < list.size(); i++) {
					String complete = (String)list.get(i);
					int portNr = new Integer(complete.substring(3,4)).intValue();
					if (complete.indexOf("COM") != -1) {
						ausgabe.append("<option value=\"").append("/dev/tts/").append(
							portNr - 1).append("\">").append(complete).append(
								"").toString();
					} else {
						ausgabe.append("<option value=\"").append("/dev/tty/ACM")
							.append(portNr - 1).append("\">").append(complete)
								.append("").toString();
					}
				}
			} catch (ConfigFileException cfe) {
				// On a config error the options built so far are still returned.
				ErrorLog.log(cfe);
			} 
		}
		if ( parameterName.equals(PPP_TYPE) ) {
			ausgabe.append("<input type=\"radio\" name=\"pppTypeElem\" value=" +
					"\"pppoe\"><!--pppoe-->");
			ausgabe.append("<input type=\"radio\" name=\"pppTypeElem\" value=" +
					"\"pppAtm\"><!--pppAtm-->");
		}
		if ( parameterName.equals(INTERFACE) ) {
			try {
				// Any failure to read the interfaces is logged, and the options built so far are
				// returned.
				LinkedList list = Network.getInterfaceList(ci);
				for (int i = 0; i < list.size(); i++) {
					ausgabe.append("<option value=\"").append((String)list.get(i))
						.append("\">").append((String)list.get(i)).append("").toString();
				}
			} catch (Exception e) {
				ErrorLog.log("Error at getting the network interfaces in PPPDialInHandler");
				ErrorLog.log(e);
			} // try/catch
		} // if
		return ausgabe.toString();

	}
	
	/**
	 * Returns a LinkedList with the available modem-ports, named COMn
	 * and USBn, counted from 1.
	 * @throws ConfigFileException
	 */
	public LinkedList getModemPortList() throws ConfigFileException {
		LinkedList list = new LinkedList();
		String dirComPorts;
		String dirUsb;
		// On Windows the device directories are emulated under the config dir. On Linux the real
		// device directories are read.
		if (OperatingSystemInfo.isOSWindows()) {
			/* this is a dir in the root-dir of the config-dir */
			dirComPorts = new StringBuffer(ConfigFile.getConfigDir()).append(
				COM_DIR_WIN).toString(); 
			dirUsb = new StringBuffer(ConfigFile.getConfigDir()).append(USB_DIR_WIN)
				.toString();
		} else {
			dirComPorts = COM_DIR_LINUX;
			dirUsb = USB_DIR_LINUX;
		} 
		File comPorts = new File(dirComPorts);
		if (comPorts.exists()) {
			File[] comFiles = comPorts.listFiles();

			if (comFiles != null) {
				for (int i = 0; i < comFiles.length; i++) {
					// Each entry in the tts directory is taken as a 0-based number: "0" becomes
					// COM1.
					int portNumber =
						/* der erste is null aber com1 */
						new Integer(comFiles[i].getName()).intValue() + 1;
					list.add(new StringBuffer("COM").append(portNumber).toString());
				}
			}
		}
		File usbPorts = new File(dirUsb);
		if (usbPorts.exists()) {
			File[] usbFiles = usbPorts.listFiles();
			if (usbFiles != null) {
				for (int i = 0; i < usbFiles.length; i++) {
					String name = usbFiles[i].getName();
					// Only ACM devices count. The three-character prefix is cut off, so "ACM0"
					// becomes USB1.
					if (name.indexOf("ACM") != -1) {
						int usbPort =
							new Integer(name.substring(3, name.length())).intValue();

						/* bei linux beginnt es mit 0 ; und alle kommen
						 * in die liste */
						list.add(new StringBuffer("USB").append(usbPort + 1)
								.toString());
					} // if indexOf ACM 
				} // for
				// Returns the same list as the final return. COM entries always come before USB
				// entries.
				return list;
			} // usb files != null
		}
		return list;
	}


	/**
	 * Deletes all the former connections that are not in the list.
	 */
	public void setOverviewValue(String[] items, ControlInfo ci)
	throws ExitCodeException, IOException, ConfigFileException,
	MultiplicityException,  ForbiddenCommandException {
		// items holds the names still shown. Every scanned connection missing from it is stopped,
		// and its files and entries are removed. This needs the lists that initForOverview filled
		// in the same instance.
		LinkedList userList = Helper.convertArrToList(items);

		for (int i = 0; i < connList.size(); i++) {
			String toLook = (String) connList.get(i);
			if (!userList.contains(toLook)) {
				/* taucht der name nicht wieder in der liste auf, dann wurde er geloescht
				 * bzw soll geloescht werden */
				Dial.stopPPPConnection(toLook, ci);
				
				// Uses the absolute path recorded during the scan at the same index as the name.
				File toDelete = new File((String)allPaths.get(i));
				if (toDelete.exists() && toDelete.isFile()) {
					toDelete.delete();
				} else {
					// A missing peer file is only logged. The chat script, secrets and boot
					// cleanup below still run.
					ErrorLog.log(new StringBuffer("File ").append(toDelete
						.getAbsolutePath())
						.append(" does not exist in the connections - can not delete")
						.toString());
				}
				
				/* delete the chatscript too */
				toDelete = new File(new StringBuffer(ConfigFile.getConfigDir())
					.append(CHATSCRIPT_DIR).append(File.separator).append(toLook)
					.toString());
				// The chat script path is built from the name, because the overview scan recorded
				// only peer paths.
				if (toDelete.exists()) {
					toDelete.delete(); 
				}
				// Secrets lines and the ppp_on_boot line go last, after the connection has been
				// stopped.
				Dial.removePassEntries(toLook, ci);
				Dial.removePPPOnBootEntries(toLook, ci);
			}
		}
	}


	/**
	 * Handles one form field per call by appending text. Required order: CONN_NAME before
	 * USER_NAME, which uses newConnection. DIAL_UP_TYPE and DIAL_WAIT before PHONE_NUMBER.
	 * AUTHORIZATION_TYPE and USER_NAME before USER_PASS. The same field sent twice is appended
	 * twice.
	 */
	public void setDetailValue(String parameterName, String newValue,
								ControlInfo ci) throws IOException,
								ExitCodeException, ConfigFileException,
								MultiplicityException, ForbiddenCommandException {
		if (parameterName.equals(CONN_NAME)) {
			newConnection = newValue;
			
			// Renaming a running connection stops it under the old name, since commitHandler
			// deletes the old peer file.
			if (!Helper.isBlank(oldConn)
				&& !newValue.equals(oldConn)) {
				/* wenn die verbindung noch laeuft und der user den namen aendert */
				if (Dial.pppConnectionStarted(oldConn, ci)) {
					Dial.stopPPPConnection(oldConn, ci);	
				}
			}
			// Every connection gets hide-password and noauth as its first lines, provided
			// CONN_NAME is the first field handled.
			connFileValue = new StringBuffer(connFileValue).append("hide-password\n").toString();

			connFileValue = new StringBuffer(connFileValue).append("noauth\n").toString();
			// The peer runs chat with a script of the new connection's name, which commitHandler
			// writes under chatscripts.
			if (!adsl) {
				/* im chatscript kommt der name rein */

				connFileValue = new StringBuffer(connFileValue).append("connect \"")
					.append("/usr/sbin/chat -v -f /etc/chatscripts/").append(newValue)
						.append("\"\n").toString();
			}
		} else if (parameterName.equals(USER_NAME)) {
			userName = newValue;
			// remotename is the connection name, the same value USER_PASS writes into column 2 of
			// the secrets line.
			connFileValue = new StringBuffer(connFileValue).append("user \"").append(newValue).append("\"\n").toString();
			connFileValue = 
				new StringBuffer(connFileValue).append("remotename ").append(newConnection).append("\n").toString();	
	
			// The adsl option set. Without pppOverAtm it ends in "connect /bin/true", which makes
			// the overview scan treat the peer as PPPoE.
			if (adsl) {
			/* wenn wir meinen, dass es sich hier um einen pppoe handelt */
			connFileValue = new StringBuffer(connFileValue).append("persist\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("lcp-echo-interval 5\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("lcp-echo-failure 7\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("nobsdcomp\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("nodeflate\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("noaccomp\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("nopcomp\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("noccp\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("novj\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("novjccomp\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("nocrtscts\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("local\n").toString();
			connFileValue = new StringBuffer(connFileValue).append("persist\n").toString();
			if (!pppOverAtm) {
				connFileValue = new StringBuffer(connFileValue).append("lock\n").toString();
				connFileValue = new StringBuffer(connFileValue).append("connect /bin/true\n").toString();
			}
			}
		} else if (parameterName.equals(MODEM_SPEED)) {
			if (!adsl) {
			// Written as a bare number, which getModemSpeed finds as the first numeric line.
			connFileValue = new StringBuffer(connFileValue).append(newValue).append("\n").toString();
			}
		} else if (parameterName.equals(DIAL_UP_TYPE)) {
			this.dialUpType = newValue;
		} else if (parameterName.equals(PHONE_NUMBER)) {
			if (!adsl) {
				// Builds the dial command: X4 waits for a dial tone and X3 does not, DT is tone
				// and DP is pulse. For example dialUpType "tone", no waiting and number 0123 give
				// "OK-AT-OK ATX3DT0123".
				if (dialUpType.equals(TONE)) {
					if (waitForDialTone) {
						chatscriptFileValue = new StringBuffer(chatscriptFileValue).append("OK-AT-OK ATX4DT")
						.append(newValue).append("").toString();
					} else {
						chatscriptFileValue =  new StringBuffer(chatscriptFileValue).append("OK-AT-OK ATX3DT")
						.append(newValue).append("").toString();	
					}
				} else { // PULSE
					if (waitForDialTone) {
						chatscriptFileValue = new StringBuffer(chatscriptFileValue).append("OK-AT-OK ATX4DP")
						.append(newValue).append("").toString();
					} else {
						chatscriptFileValue = new StringBuffer(chatscriptFileValue).append("OK-AT-OK ATX3DP")
						.append(newValue).append("").toString();
					}
				}
				/* wir msssen am ende anscheinend schon ein carriage return machen -
				 * sonst funktioniert es nicht */
				chatscriptFileValue = new StringBuffer(chatscriptFileValue).append("\nCONNECT \\d\\c").toString();
			}//if
		} else if (parameterName.equals(MODEM_PORT)) {
			if (!adsl) {
			// Written as a bare device path such as /dev/tts/0, which getModemPort finds by its
			// "/dev/".
			connFileValue = new StringBuffer(connFileValue).append(newValue).append("\n").toString();
			}
		} else if (parameterName.equals(DIAL_ON_DEMAND)) {
			// The checkbox sends a non-blank value only when it is checked, so an unchecked box
			// writes nothing.
			if (!Helper.isBlank(newValue)) {
				/* wenn checked=1, dann ist String. mit 1 gefuellt */
				connFileValue = new StringBuffer(connFileValue).append("demand\n").toString();
			}
		} else if (parameterName.equals(DEFAULT_ROUTE)) {
			// Exactly one of defaultroute or nodefaultroute is written, always followed by
			// noipdefault.
			if (Helper.isBlank(newValue)) {
				connFileValue = new StringBuffer(connFileValue).append("nodefaultroute\n").toString();
			} else {
				connFileValue = new StringBuffer(connFileValue).append("defaultroute\n").toString(); 
			}
			/* die eintraege fuehren wir immer durch */
			connFileValue = new StringBuffer(connFileValue).append("noipdefault\n").toString();
		} else if (parameterName.equals(IDLE)) {
			// idle and holdoff are written only when a value was given.
			if (!Helper.isBlank(newValue)) {
				connFileValue = new StringBuffer(connFileValue).append("idle ").append(newValue).append("\n").toString();
			}
		} else if (parameterName.equals(HOLDOFF)) {
			if (!Helper.isBlank(newValue)) {
				connFileValue = new StringBuffer(connFileValue).append("holdoff ").append(newValue).append("\n").toString();
			}	
		} else if (parameterName.equals(AUTHORIZATION_TYPE)) {
			// Any value other than CHAP selects pap-secrets.
			if (newValue.equals(CHAP)) {
				newSecretHandler = chapSecretHandler;
			} else {
				newSecretHandler = papSecretHandler;
			} // if
		} else if (parameterName.startsWith(USER_PASS)) {
			// The old entry is removed from whichever file held it, and the new line goes into the
			// chosen file. Switching from PAP to CHAP therefore moves the entry. Example new line:
			// "user1" tab isp tab "secret" tab *.
			if (!newConn) {
				/* wir handeln die lline nur dann ab
				 * wenn die BB-Verbindung nicht neu 
				 * und ein secrethandler da ist*/
				if (oldSecretHandler != null) {
					Dial.removePassFromHandler(oldConn, oldSecretHandler);
				}
			} // if
			newSecretHandler.addLine(new StringBuffer("\"")
				.append(userName).append("\"\t").append(newConnection)
				.append("\t\"").append(newValue).append("\"\t*").toString());
			/* der *, weil wir keine ip's verwenden */
		} else if (parameterName.equals(PPP_TYPE)) {
			/* nur wenn es nicht pppOE ist, dann werden wir den pppatm anlegen */
			if (!Helper.isBlank(newValue) && !newValue.equals(PPPOE)) {
				connFileValue = new StringBuffer(connFileValue).append("plugin pppoatm.so\n").toString();
			}
		} else if (parameterName.equals(ATM_VPI)) {
			// Written raw on its own line. getAtmVci reads back the last such line.
			connFileValue = new StringBuffer(connFileValue).append(newValue).append("\n").toString();
		} else if (parameterName.equals(DIAL_WAIT)) {
			/* wenn NULL, then ATX3DT */
			if (Helper.isBlank(newValue)) {
				waitForDialTone = false;
			} else {
				waitForDialTone = true;	
			}
		} else if (parameterName.equals(INTERFACE)) {
			/* pty "pppoe -I eth0 -m 1412"*/
			connFileValue = new StringBuffer(connFileValue).append(
				"pty \"pppoe -I ").append(newValue).append(" -m 1412\"").toString();
		} else if (parameterName.equals(AUTOMATIC_BOOT)) {
			setAutomaticBootValue(newValue, ci);
		}
	} // setDetailValue

	/**
	 * Adds or removes the pon line of the connection in ppp_on_boot.
	 */
	private final void setAutomaticBootValue(String newState, ControlInfo ci) 
		throws ExitCodeException, ForbiddenCommandException, FileNotFoundException,
			IOException, ConfigFileException {
		
		String file = new StringBuffer(ConfigFile.getConfigDir()).append(AUTOMATIC_BOOT_FILE).toString();
		String addLine = null;
	
		// A missing file is created first so that ConfigAdapter has a file to open.
		boolean fileExistsBefore = Helper.fileExists(file);
		int toDelete = -1;
		if (!fileExistsBefore) {
			/* damit mir ConfigAdapter einen File erstellt, fehlt eine Datei */
			new File(file);
			Helper.createNewGibFile(file);
		}
	
		BasicConfigHandler isOnBoot = new ConfigAdapter(file);
		// null means unchecked: the lines for both the old and the new name are removed. Otherwise
		// the old name's line is removed and a line for the new name is added if none exists.
		// Renaming "isp" to "isp2" with the box checked replaces "/usr/bin/pon isp" with
		// "/usr/bin/pon isp2".
		if (newState == null) {
			int toDeletePos = getOnBootPos(isOnBoot, oldConn);
			// For a new connection oldConn is "", so the isBlank check keeps any line from being
			// removed on its behalf.
			if (toDeletePos != -1 && !Helper.isBlank(oldConn)) {
				isOnBoot.removeLine(toDeletePos);
			}
			toDeletePos = getOnBootPos(isOnBoot, newConnection);
			if (toDeletePos != -1) {
				// duplicate is stopped by the remove
				isOnBoot.removeLine(toDeletePos);
			}
		} else {
			/* belonging to the old connection */
			int toDeletePos = getOnBootPos(isOnBoot, oldConn);
			if (toDeletePos != -1 && !Helper.isBlank(oldConn)) {
				// duplicate is stopped by the remove
				isOnBoot.removeLine(toDeletePos);
			}
			if (getOnBootPos(isOnBoot, newConnection) == -1) {
				/* new line (and connection) */
				addLine = new StringBuffer("/usr/bin/pon ").append(newConnection).toString();
				isOnBoot.addLine(addLine);
			}
		}
		
		// The file is closed before commit, in the same order commitHandler uses.
		isOnBoot.closeFile();
		isOnBoot.commit(ci);
	}

	/**
	 * The line number of the connection's own pon line in ppp_on_boot, or -1: the whole line must
	 * match, so that "isp" does not find "/usr/bin/pon isp2".
	 */
	static int getOnBootPos(BasicConfigHandler onBoot, String conn) {
		// Compares whole lines, so "isp" does not match "/usr/bin/pon isp2". The +1 turns the
		// 0-based Vector index into the line number passed to removeLine: a match at index 1
		// returns 2.
		int index = onBoot.getAllContent().indexOf("/usr/bin/pon " + conn);
		return index == -1 ? -1 : index + 1;
	}
	
	/**
	 * A connection name is used as a file name in the peers and
	 * chatscripts directories and must not contain a path.
	 */
	private static void checkConnectionName(String name) throws IOException {
		// null passes. "." and ".." are rejected, and so is any name with a path part, because new
		// File("a/b").getName() is "b".
		if (name != null && (name.equals(".") || name.equals("..")
			|| !new File(name).getName().equals(name))) {
			throw new IOException("Invalid connection name: " + name);
		}
	}

	/**
	 * Both names are validated before anything is deleted. The old peer file is deleted and then
	 * the new one written, so an unchanged name also works. Chat script and secrets follow.
	 * newSecretHandler must have been set by AUTHORIZATION_TYPE.
	 */
	public void commitHandler(ControlInfo ci) throws IOException, ConfigFileException {
		checkConnectionName(newConnection);
		File oldFile = null;
		if (!newConn) {
		checkConnectionName(oldConn);
		oldFile = new File(new StringBuffer(ConfigFile.getConfigDir()).append(
			CONN_DIR).append(File.separator).append(oldConn).toString());
		if (oldFile.exists()) {
			oldFile.delete();
		}
		} 
		
		BasicConfigHandler toSave = new ConfigAdapter(
			new StringBuffer(ConfigFile.getConfigDir()).append(CONN_DIR).append(
				File.separator).append(newConnection).toString(),
					true);
		// The whole accumulated peer text goes in as a single addLine call.
		toSave.addLine(connFileValue);
		toSave.closeFile();
		toSave.commit(ci);

		// The old chat script is removed only for existing modem connections, because adsl
		// connections have none.
		if (!newConn && !adsl) {
			oldFile = new File(new StringBuffer(ConfigFile.getConfigDir()).append(
				CHATSCRIPT_DIR).append(File.separator).append(oldConn).toString());
			if (oldFile.exists()) {
				oldFile.delete();	
			}
		}

		if (!adsl) {
			toSave = new ConfigAdapter(
				new StringBuffer(ConfigFile.getConfigDir()).append(CHATSCRIPT_DIR).append(
					File.separator).append(newConnection).toString(), true);
			toSave.addLine(chatscriptFileValue);
			toSave.closeFile();
			toSave.commit(ci);
		}
		
		/* the old secrets have been read for deleting recently */
		if (!newConn && oldSecretHandler != null) {
			oldSecretHandler.closeFile();
			oldSecretHandler.commit(ci);
		} 
		// and the new for saving the new pw-entry
		newSecretHandler.closeFile();
		newSecretHandler.commit(ci);
	}


	/**
	 * Only stores the context and the two flags. No files are read until an init method is called.
	 */
	public PPPDialInHandler(ControlInfo ci, boolean adsl, boolean pppOverATM) throws IOException,
			ConfigFileException, SyntaxException, SemanticException {
		this.ci = ci;
		this.adsl = adsl;
		this.pppOverAtm = pppOverATM;
	}



}
