/*
 * Holds the string keys for translated text and a few image paths, and loads every language's text
 * into static tables. init reads a language directory from the configuration and parses the index
 * file languages.xml found there, which lists each language's key and file name. It then parses
 * each listed file and stores every entry in allValues under the combined key language:entry.
 * languages keeps the language keys in index order, and allLanguages maps each key to its file
 * path. All state is static and shared, so init must finish before the tables are read, and a
 * later call reloads only when asked to or when the previous load did not finish.
 */
package at.gibraltar.webadmin.base.language;

import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * All constants for the language support are defined here.
 */
public class LangConst {
	/**
	 * To find any of these values in allValues, prefix it with a language key and a colon, so with
	 * language key en this one is stored as en:cancelBtn. Hashtable matches with String.equals, so
	 * case and spelling must match the key text in the language file exactly.
	 */
	public final static String CANCEL_BUTTON = "cancelBtn";
	/**
	 * init gives this value no special handling; it is stored and found per language like every
	 * other entry.
	 */
	public final static String DEFAULT = "defaultLanguage";
	public final static String RECORD_SAVED = "RecordSaved";
	public final static String MENU_STATISTICS = "Save";
	public final static String DOUBLE_ENTRY = "doubleEntry";
	public final static String SOLICITED_INPUT = "solicitedInput";
	/**
	 * COMMON_SETTINGS, httpproxy_GENERAL_SETTINGS and ftpproxy_SETTINGS all hold commonSettings,
	 * so all three resolve to one entry per language.
	 */
	public final static String COMMON_SETTINGS = "commonSettings";

	/**
	 * STANDBY holds the same value as ipsec_STANDBY further down, so both read the same entry.
	 */
	public final static String RUNNING = "running";
	public final static String STOPPED = "stopped";
	public final static String DEACTIVATED = "deactivated";
	public final static String STANDBY = "standby";
	public final static String SUBNET = "subnetDesc";

	/**
	 * All groups share one flat key space inside each language file, so a new constant that reuses
	 * an existing value reads that existing text.
	 */
	public final static String BACK = "backBtn";

	public final static String LOGIN_FAILED = "loginFailed";
	public final static String LOGOUT_SUCCESSFUL = "logoutSuccessful";
	public final static String CONTEXT_HELP = "contextHelp";
	public final static String REASON = "reason";

	public final static String CHECK_FOR_UPDATE = "checkForUpdate";
	public final static String VERSION_CHECK = "versionCheck";
	public final static String GET_UPDATE = "getUpdate";
	public final static String GET_UPDATE_LINK = "getUpdateLink";

	public final static String HELP = "help";
	public final static String DELETE_MARKED_ENTRIES = "deleteMarkedEntries";

	public final static String MINIMUM = "minimum";
	public final static String MAXIMUM = "maximum";

	public final static String ACTIVATE_CHANGE_PASS = "activateChangePass";
	public final static String MODULE_NOT_ALLOWED = "moduleNotAllowed";
	public final static String VALUE_DELETE_NOT_ALLOWED = "valueDeleteNotAllowed";
	public final static String GENERATED_AUTOMATICALLY = "generatedAutomatically";

	public final static String GIBRALTAR_LICENSE = "gibraltarLicense";
	public final static String COBION_LICENSE = "cobionLicense";
	public final static String KASPERSKY_LICENSE = "kasperskyLicense";
	/**
	 * Upload success and failure are separate keys, so a language file needs both for each outcome
	 * to have text in allValues.
	 */
	public final static String LICENSE_UPLOAD_SUCCESSFUL = "licenseUploadSuccessful";
	public final static String LICENSE_UPLOAD_FAILED = "licenseUploadFailed";
	public final static String EXPIRATION_DATE = "expirationDate";
	public final static String DEL_CONFIRM = "delConfirm";
	public final static String CHECK_INTERNET_CONNECTION = "checkInternetConnection";
	public final static String NO_VALID_KASPERSKY_LICENSE = "noValidKasperskyLicense";
	public final static String NO_UPDATE_WITH_TEST_LICENSE = "noUpdateWithTestLicense";

	/**
	 * ALLOW and DENY hold the lower-case words allow and deny, while the firewall targets below
	 * hold ACCEPT and DROP; these are four unrelated entries.
	 */
	public final static String ALLOW = "allow";
	public final static String DENY = "deny";
	
	public final static String COMMERCIAL_NOT_VALID_MAC = "commercialNotValidMAC";
	public final static String COMMERCIAL_NOT_VALID_IP = "commercialNotValidIP";

	public final static String NO_BLANK_ALLOWED_ERROR = "noBlankAllowedError";

	// GIF Konstanten

	public final static String DELETE_GIF = "../images/delete.gif";
	/**
	 * Unlike the other constants, these values are relative image paths that begin with ../, so
	 * they resolve against the location of whatever refers to them; init does not read them.
	 */
	public final static String START_GIF = "../images/start.gif";
	public final static String STOP_GIF = "../images/stop.gif";
	public final static String RESTART_GIF = "../images/restart.gif";
	/**
	 * ACTIVATE_GIF and DEACTIVATE_GIF hold the same path, so editing one leaves the other pointing
	 * at the old image.
	 */
	public final static String ACTIVATE_GIF = "../images/hourglass.gif";
	public final static String INFO_GIF = "../images/info.gif";
	public final static String DEACTIVATE_GIF = "../images/hourglass.gif";
	public final static String OK_GIF = "../images/ok.gif";
	public final static String NOT_OK_GIF = "../images/not_ok.gif";
	public final static String ACCEPT_GIF = "../images/accept.gif";
	public final static String REJECT_GIF = "../images/reject.gif";
	public final static String DROP_GIF = "../images/drop.gif";
	public final static String LOG_GIF = "../images/log.gif";

	//allgemeine Fehler
	public final static String FILE_CAUSED_ERROR1 = "fileCausedError1";
	/**
	 * The two numbered FILE_CAUSED_ERROR keys are separate entries, and each must be present in a
	 * language file to be found.
	 */
	public final static String FILE_CAUSED_ERROR2 = "fileCausedError2";
	public final static String FILE_DELETE_ERROR = "fileDeleteError";

	//Wahlmodule
	public final static String dial_ADSL_PPP_ATM = "adslPPPAtm";
	/**
	 * Prefixes such as dial_ exist only in the Java names; the stored values have none, so
	 * constants from different groups can end up with the same value.
	 */
	public final static String dial_ADSL_PPP_OE = "adslPPPOe";
	public final static String dial_ADSL_PPPTP = "adslPPTP";
	public final static String dial_TEL_DIAL = "telDialIn";
	public final static String dial_STOP_CONNECTION = "stopConnection";
	public final static String dial_START_CONNECTION = "startConnection";
	public final static String dial_CONNECTION_STARTED = "connectionStarted";
	public final static String dial_CONNECTION_STOPPED = "connectionStopped";
	public final static String dial_TONE = "tone";
	public final static String dial_PULSE = "pulse";
	public final static String dial_IDLE_HOLDOFF = "idleHoldoff";
	public final static String dial_IDLE_ADSL = "idleAdsl";
	public final static String dial_IDLE_HOLDOFF_REQUIRED =
		"idleHoldoffRequired";
	public final static String dial_PPPOE = "pppoe";
	public final static String dial_PPP_ATM = "pppAtm";
	public final static String dial_VPI_VCI_ERROR = "vpiVciError";
	//---------------------------------------------------------

	//allgemeine Meldungen
	public final static String DEF_ERROR_MSG = "defErrorMsg";
	//---------------------------------------------------------


	//Fehler des ConstantsMgr
	public final static String LANG_ELEM_NOT_FOUND = "langElemNotFound";


	/* Rahmen des Authbuilder:
	 * LoadModuleStructure->LoadModule
	 * (wird nur vom Rahmen aufgerufen):
	 * */
	public final static String WEBADMIN_HEADER = "webadminHeader";
	public final static String DETAILS = "details";
	public final static String ERROR_OCCURED = "error_occured";
	public final static String ERROR_SYSTEM_OUTPUT = "errorSystemOutput";
	public final static String SESSION_EXPIRED = "sessionExpired";
	public final static String NO_BROWSER_BUTTONS = "noBrowserButtons";
	public final static String NO_SYSTEM_OUTPUT = "noSystemOutput";
	public final static String SYSTEM_LOGIN = "systemLogin";
	/*-------------------------------------------------------------------------------*/

	// Authbuilder-Meldungen
	public final static String AUTHENTICATION_FAILED = "authenticationFailed";
	public final static String access_NO_ACCESS_MODE = "noAccessMode";
	public final static String access_USER_NOT_FOUND = "userNotFound";
	public final static String access_MODULE_NOT_FOUND = "moduleNotFound";
	/**
	 * access_NOT_INIT_CORRECTLY and infoSession_NOT_INITIALIZED both hold notInitCorrectly, so
	 * they read one shared entry.
	 */
	public final static String access_NOT_INIT_CORRECTLY = "notInitCorrectly";
	public final static String access_ACCESS_DENIED = "accessDenied";
	//------------------------------------------------------

	// Inputdatenchecker - Fehler
	public final static String datainput_ERROR_01 = "error_01";
	/**
	 * Each numbered input-check value is error_ plus the zero-padded two-digit number in the
	 * constant name; for example, datainput_ERROR_07 holds error_07. This run covers 01 through
	 * 52.
	 */
	public final static String datainput_ERROR_02 = "error_02";
	public final static String datainput_ERROR_03 = "error_03";
	public final static String datainput_ERROR_04 = "error_04";
	public final static String datainput_ERROR_05 = "error_05";
	public final static String datainput_ERROR_06 = "error_06";
	public final static String datainput_ERROR_07 = "error_07";
	public final static String datainput_ERROR_08 = "error_08";
	public final static String datainput_ERROR_09 = "error_09";
	public final static String datainput_ERROR_10 = "error_10";
	public final static String datainput_ERROR_11 = "error_11";
	public final static String datainput_ERROR_12 = "error_12";
	public final static String datainput_ERROR_13 = "error_13";
	public final static String datainput_ERROR_14 = "error_14";
	public final static String datainput_ERROR_15 = "error_15";
	public final static String datainput_ERROR_16 = "error_16";
	public final static String datainput_ERROR_17 = "error_17";
	public final static String datainput_ERROR_18 = "error_18";
	public final static String datainput_ERROR_19 = "error_19";
	public final static String datainput_ERROR_20 = "error_20";
	public final static String datainput_ERROR_21 = "error_21";
	public final static String datainput_ERROR_22 = "error_22";
	public final static String datainput_ERROR_23 = "error_23";
	public final static String datainput_ERROR_24 = "error_24";
	public final static String datainput_ERROR_25 = "error_25";
	public final static String datainput_ERROR_26 = "error_26";
	public final static String datainput_ERROR_27 = "error_27";
	public final static String datainput_ERROR_28 = "error_28";
	public final static String datainput_ERROR_29 = "error_29";
	public final static String datainput_ERROR_30 = "error_30";
	public final static String datainput_ERROR_31 = "error_31";
	public final static String datainput_ERROR_32 = "error_32";
	public final static String datainput_ERROR_33 = "error_33";
	public final static String datainput_ERROR_34 = "error_34";
	public final static String datainput_ERROR_35 = "error_35";
	public final static String datainput_ERROR_36 = "error_36";
	public final static String datainput_ERROR_37 = "error_37";
	public final static String datainput_ERROR_38 = "error_38";
	public final static String datainput_ERROR_39 = "error_39";
	public final static String datainput_ERROR_40 = "error_40";
	public final static String datainput_ERROR_41 = "error_41";
	public final static String datainput_ERROR_42 = "error_42";
	public final static String datainput_ERROR_43 = "error_43";
	public final static String datainput_ERROR_44 = "error_44";
	public final static String datainput_ERROR_45 = "error_45";
	public final static String datainput_ERROR_46 = "error_46";
	public final static String datainput_ERROR_47 = "error_47";
	public final static String datainput_ERROR_48 = "error_48";
	public final static String datainput_ERROR_49 = "error_49";
	public final static String datainput_ERROR_50 = "error_50";
	public final static String datainput_ERROR_51 = "error_51";
	public final static String datainput_ERROR_52 = "error_52";

	/**
	 * These two keys sit between the numbered runs, and their values are words rather than error_
	 * numbers.
	 */
	public final static String datainput_SEMANTIC_ERROR = "semanticError";
	public final static String datainput_SYNTAX_ERROR = "syntaxError";
	/**
	 * The numbered keys resume at 60 and run through 63; no constants exist here for 53 to 59.
	 */
	public final static String datainput_ERROR_60 = "error_60";
	public final static String datainput_ERROR_61 = "error_61";
	public final static String datainput_ERROR_62 = "error_62";
	public final static String datainput_ERROR_63 = "error_63";

	// AntiVirus
	public final static String CLAMAV = "clamAntiVirusDaemon";
	/**
	 * These values are longer than the constant names, so a language file has to be searched for
	 * the value, not the name.
	 */
	public final static String KAV = "kasperskyAntiVirus";

	// Modulsperren
	public final static String locking_MODULE_ALREADY_LOCKED =
		"moduleAlreadyLocked";
	/**
	 * The two lock keys differ only in dependend versus dependant, in both name and value; they
	 * are distinct entries, and using the wrong one loads the other message.
	 */
	public final static String locking_DEPENDEND_MODULE_LOCKED =
		"dependendModuleLocked";
	public final static String locking_DEPENDANT_MODULE_LOCKED =
		"dependantModuleLocked";

	// ssl
	public final static String ssl_SSL_TUNNEL = "sslTunnel";

	public final static String ssl_CUSTOM_PORT_MISSING = "customPortMissing";

	//pptp
	public final static String pptp_USER = "pptpUser";
	public final static String pptp_IP_NOT_IN_SUBNET = "ipNotInSubnet";
	public final static String pptp_IP_NOT_IN_RANGE = "ipNotInRange";
	/**
	 * pptp_SINGLE_USER holds the bare word user, which would be shared with any other constant
	 * given the same value.
	 */
	public final static String pptp_SINGLE_USER = "user";
	public final static String pptp_USER_EXITS = "userExists";
	public final static String pptp_NEW_USER_PASS_REQUIRED =
		"newUserPassRequired";
	public final static String pptp_VPN_USERS_EXCEEDED = "vpnUsersExceeded";
	//*************************************************************************************************
	// ConfigMgr
	public final static String config_ELEM_NOT_FOUND = "configElemNotFound";
	public final static String config_MULTIPLE_NOT_SINGLE =
		"multipleNotSingle";
	public final static String config_SINGLE_NOT_MULTIPLE =
		"singleNotMultiple";
	public final static String config_PREPARE_HDD_FIRST = "prepareHddFirst";
	
	//*************************************************************************************************
	// Modules-Modul
	public final static String modules_CONFIG_ELEM_NOT_FOUND =
		"configFileElemNotFound";
	public final static String modules_CONFIG_FILE_NOT_FOUND =
		"configFileNotFound";
	public final static String modules_NO_EVENTS_SPECIFIED =
		"noEventsSpecified";
	public final static String modules_NO_EVENT_FIRED = "noEventFired";
	public final static String modules_MODULE_NOT_EXISTS = "moduleNotExists";
	//*************************************************************************************************
	//Netzwerk-Modul
	public final static String network_DYNAMIC = "dynamic";
	/**
	 * network_DYNAMIC and network_STATIC hold the bare words dynamic and static;
	 * ipsec_DYNAMIC_BIG_LETTERS is a separate key with the value dynamicBigLetters.
	 */
	public final static String network_STATIC = "static";
	public final static String network_START_INTERFACE = "startInterface";
	public final static String network_STOP_INTERFACE = "stopInterface";
	public final static String network_NO_SUBNET_FOR_ROUTE = "noSubnetForRoute";
	public final static String network_NO_SUBNET_FOR_IP = "noSubnetForIP";
	/**
	 * The stored key is multipleDns, and that value, not the constant name, must appear in a
	 * language file.
	 */
	public final static String network_DNS_ERROR = "multipleDns";

	public final static String network_NET_ADDRESS_SYNTAX = "netAddressSyntax";
	public final static String network_NET_ADDRESS_SEMANTIC =
		"netAddressSemantic";
	public final static String network_NET_ADDRESS_ROUTE_SYNTAX =
		"netAddressRouteSyntax";
	public final static String network_NET_ADDRESS_ROUTE_SEMANTIC =
		"netAddressRouteSemantic";

	public final static String network_TOO_MUCH_DEFAULTS = "tooMuchDefaults";
	public final static String network_TOO_MUCH_EQUAL_ADDRESSES =
		"tooMuchEqualAddresses";
	public final static String network_TOO_MUCH_EQUAL_DEVICES =
		"tooMuchEqualDevices";
	public final static String network_MULTIPLE_ROUTE = "multipleRoute";
	public final static String network_WARNING_LOCK1 = "warningLock1";
	public final static String network_WARNING_LOCK2 = "warningLock2";
	public final static String network_MAC = "mac";
	public final static String network_STATE = "state";
	public final static String network_NAME = "name";
	/**
	 * These keys are ip4 and ip6, while firewall_IPv6 below holds IPv6, so the network and
	 * firewall IPv6 keys are different entries.
	 */
	public final static String network_IPv4 = "ip4";
	public final static String network_IPv6 = "ip6";
	public final static String network_HEADER = "networkHeader";
	public final static String network_DOMAIN = "domainKey";
	public final static String network_WRONG_DEVICE_NAME = "wrongDeviceName";
	public final static String network_IP_IS_BROADCAST_ADDRESS = "ipIsBroadcastAddress";
	public final static String network_IP_IS_NETWORK_ADDRESS = "ipIsNetworkAddress";
	public final static String network_CURRENT_IP_CONFIG = "currentIPConfig";
	public final static String network_CONNECTION_TEST = "connectionTest";
	public final static String network_LINK_CHANGED = "linkChanged";
	public final static String network_IP_CHANGED_NOTICE = "ipChangedNotice";
	public final static String network_IP_EUQUALS_DEFAULT_ROUTE = "ipEqualsDefaultRoute";
	//*************************************************************************************************
	//IPSec-Modul
	public final static String ipsec_LABEL = "label";
	/**
	 * Short generic values such as label, status and remove live in the same per-language key
	 * space as every other group, so reusing one elsewhere reads the same text.
	 */
	public final static String ipsec_STATUS = "status";
	public final static String ipsec_LABELMISSING = "labelMissing";
	public final static String ipsec_REMOVE = "remove";
	public final static String ipsec_SUBNETMISSING = "subnetMissing";
	public final static String ipsec_RIGHTMISSING = "rightMissing";
	public final static String ipsec_PREKEYMISSING = "prekeyMissing";
	public final static String ipsec_NEWCONN = "newConn";
	public final static String ipsec_LABELEXISTS = "labelExists";
	public final static String ipsec_ESTABLISHE = "establishe";
	public final static String ipsec_STANDBY = "standby";
	public final static String ipsec_DEACTIVATE = "deactivate";
	public final static String ipsec_IPSEC = "ipsec";
	public final static String ipsec_EDITCONNECTION = "editConnection";
	public final static String ipsec_HEADER = "ipsecHeader";
	public final static String ipsec_TUNNEL = "tunnel";
	public final static String ipsec_TRANSPORT = "transport";
	public final static String ipsec_CERTS = "certs";
	//****************LANGUAGE CONST***********************
	public final static String ipsec_START_IPSEC = "startIPSec";
	public final static String ipsec_STOP_IPSEC = "stopIPSec";
	public final static String ipsec_ACTIVATE_IPSEC = "activateIPSec";
	public final static String ipsec_DEACTIVATE_IPSEC = "deactivateIPSec";
	/**
	 * The status values begin with an upper-case IPSec, unlike the start and stop values just
	 * above, and a lookup needs that exact case.
	 */
	public final static String ipsec_IPSEC_STARTED = "IPSecStarted";
	public final static String ipsec_IPSEC_STOPPED = "IPSecStopped";
	public final static String ipsec_IPSEC_ACTIVATED = "IPSecActivated";
	public final static String ipsec_IPSEC_DEACTIVATED = "IPSecDeactivated";

	/**
	 * ipsec_EDIT_TUNNEL holds default, the same value as firewall_DEFAULT, and
	 * ipsec_ADVANCED_TUNNEL holds advancedKey, the same value as firewall_ADVANCED_KEY; each pair
	 * reads one shared entry.
	 */
	public final static String ipsec_EDIT_TUNNEL = "default";
	public final static String ipsec_ADVANCED_TUNNEL = "advancedKey";
	public final static String ipsec_HOST = "hostDesc";
	public final static String ipsec_ANY_DISTANT = "anyDistant";
	public final static String ipsec_ANY = "any";
	public final static String ipsec_AUTH_DEFAULT = "defaultAuthbyDesc";
	public final static String ipsec_X509_DESC = "X509Desc";
	public final static String ipsec_PRESHARED = "presharedKeyDesc";
	public final static String ipsec_INTERFACE_NOT_ACTIVATED =
		"ipsecInterfaceNotActivated";
	public final static String ipsec_NEW_CONN_NAME = "newConnName";
	public final static String ipsec_ERROR_AT_UPLOAD = "errorAtUpload";
	public final static String ipsec_LEFT_RIGHT_SUBNET_ERROR =
		"leftRightSubnetError";
	public final static String ipsec_RIGHT_SUBNET_ROUTE_NET_ERROR =
		"rightSubnetRouteNetError";
	public final static String ipsec_SUBNET_AND_L2TP_ERROR = "subnetL2tpError";
	public final static String ipsec_NO_ROUTE_FOUND_FOR_DISTANT =
		"noRouteFoundForDistant";
	public final static String ipsec_DEFAULT_ROUTE_NOT_REACHABLE =
		"defaultRouteNotReachable";
	public final static String ipsec_LEFT_RIGHT_PASSWORD_KOMBINATION =
		"leftRightPasswordKombination";
	public final static String ipsec_NAME_RESERVED = "nameReserved";
	public final static String ipsec_SAVE_REQUIRED = "saveRequired";
	public final static String ipsec_START_SERVICE_FIRST =
		"startIPSECServiceFirst";
	public final static String ipsec_CERT_UPLOADED_SUCCESS =
		"certUploadedSuccessful";
	public final static String ipsec_CERT_DEFECTIVE = "certDefective";
	public final static String ipsec_CERT_ALREADY_EXISTS = "certAlreadyExists";
	public final static String ipsec_CERT_GENERATED = "certGenerated";
	public final static String ipsec_LEFT_CERT_NEEDED = "leftCertNeeded";
	public final static String ipsec_KEY_CONNS = "ipsecKeyConns";
	public final static String ipsec_ERROR_CERT_CREATION =
		"errorAtCertCreation";
	public final static String ipsec_NO_RIGHT_NO_START = "noRightNoStart";
	public final static String ipsec_ONLY_FOUR_DEVICES = "onlyFourDevices";
	public final static String ipsec_AUTOMATIC_IPSEC_COMMENT =
		"automaticIpsecComment";
	public final static String ipsec_CUSTOM_IP_MISSING = "customIPMissing";
	public final static String ipsec_IPSEC_VIA_DEFAULT_ROUTE = "ipsecViaDefaultRoute";
	public final static String ipsec_IPSEC_VIA_INTERFACES = "ipsecViaInterfaces";
	public final static String ipsec_ACTIVATE_FOR_IPSEC_KEY = "activateForIPSecKey";
	public final static String ipsec_DYNAMIC_BIG_LETTERS = "dynamicBigLetters";
	public final static String ipsec_VPN_CONNECTION_EXCEEDED = "vpnConnectionExceeded";
	//**************************************************
	//**********************DynDNS*****************
	public final static String dyndns_DYN_DNS = "dyndns";
	public final static String dyndns_WORKS_WITH_DYNDNS_ORG = "worksWithDynDnsOrg";
	//*************************************************************************************************
	//DHCP-Modul
	public final static String dhcp_IP_SELECT = "ipSelect";
	public final static String dhcp_DHCP_ACTIVATE = "dhcpActivate";
	/**
	 * The stored key is toIPBigger, which differs from the constant name.
	 */
	public final static String dhcp_SECOND_IP_BIGGER = "toIPBigger";
	public final static String dhcp_LEASES = "dhcpLeases";
	//*************************************************************************************************
	//Service-Modul
	public final static String services_UNKNOWN_SERVICE_STATE =
		"servicesUnkownServiceState";
	/**
	 * Among the service keys, only the unknown-state value above begins with services; the rest
	 * use short verb-based values.
	 */
	public final static String services_START_SERVICE = "startService";
	public final static String services_STOP_SERVICE = "stopService";
	public final static String services_RESTART_SERVICE = "restartService";
	public final static String services_ERROR_SAVE_SERVICES = "errorSaveServices";
	public final static String services_OK_SAVE_SERVICES = "okSaveServices";
	public final static String services_OK_START_STOP_SERVICE = "okStartStopService";
	public final static String services_ERROR_START_STOP_SERVICE = "errorStartStopService";

	//*************************************************************************************************
	//System-Modul
	public final static String system_MISSINGSYSNAME = "missingSysName";
	/**
	 * A language file must spell this key exactly as the value shown, missingTimZone, for the
	 * lookup to match.
	 */
	public final static String system_MISSINGTIMEZONE = "missingTimZone";
	public final static String system_REALLYREBOOT = "reallyReboot";
	public final static String system_REALLYSHUTDOWN = "reallyShutdown";
	public final static String system_REALLY_PREPARE_HDD = "reallyPrepareHdd";
	public final static String system_REBOOTS = "reboots";
	public final static String system_SHUTDOWN = "shutdown";
	public final static String system_CHECKPAGE = "checkpage";
	public final static String system_SYSTEM = "system";
	public final static String system_START_REFRESH = "startRefresh";
	public final static String system_STOP_REFRESH = "stopRefresh";
	public final static String system_SYSLOGS = "syslogs";
	public final static String system_PASS_NOT_EQUAL = "passNotEqual";
	public final static String system_DAMAGED_FILES = "damagedFiles";
	public final static String system_MAIL_SUCCESS = "mailSuccessfulSent";
	public final static String system_PASS_CHANGED =
		"passwordChangedSuccessfully";
	public final static String system_WRONG_HOST = "wrongHost";
	public final static String system_SSH_APPLET = "sshApplet";
	public final static String system_UPDATE = "update";
	public final static String system_ONLINE_UPDATE = "onlineUpdate";
	public final static String system_VERSION = "versionInfo";
	public final static String system_DOWNLOAD_AND_INSTALL = "downloadAndInstall";
	public final static String system_HDD_CONFIG = "hddConfig";
	public final static String system_REBOOT_AFTER_HDD_CONF = "rebootForHDD";
	public final static String system_JETTY_RESTARTED = "jettyRestarted";
	
	/**
	 * The temporary-license values are the short forms tempLicSuccess and tempLicFailure.
	 */
	public final static String system_REQUEST_TEMP_LICENSE_SUCCESS = "tempLicSuccess";
	public final static String system_REQUEST_TEMP_LICENSE_FAILURE = "tempLicFailure";
	//*************************************************************************************************
	// konfigMgr
	public final static String config_LOAD_CONFIG = "loadConfig";
	/**
	 * These continue the config_ group declared earlier; the Java prefix groups the constants but
	 * does not change the stored values.
	 */
	public final static String config_SAVE_CONFIG = "saveConfig";
	//*************************************************************************************************
	//InformationSessionBean
	public final static String infoSession_NOT_INITIALIZED =
		"notInitCorrectly";
	//*************************************************************************************************
	//Firewall
	public final static String firewall_HEADER = "firewallHeader";
	/**
	 * firewall_ADVANCED holds advancedTunnel, while firewall_ADVANCED_KEY below holds advancedKey,
	 * so they are two different entries despite their similar names.
	 */
	public final static String firewall_ADVANCED = "advancedTunnel";
	public final static String firewall_MULTIPLE_ALIAS = "multipleAlias";
	public final static String firewall_DEVICE_ERROR = "deviceError";
	public final static String firewall_PORT_ERROR = "portError";
	public final static String firewall_ICMP_ERROR = "icmpError";
	public final static String firewall_IP_IN_ERROR = "ipInError";
	public final static String firewall_IP_OUT_ERROR = "ipOutError";
	public final static String firewall_ADDRESS_IN_ERROR = "addressInError";
	public final static String firewall_ADDRESS_OUT_ERROR = "addressOutError";
	public final static String firewall_GO_NOT_PRESSED_ERROR =
		"goNotPressedError";
	public final static String firewall_MAC_NOT_IN_THIS_CHAIN =
		"macNotPossibleError";
	public final static String firewall_NO_TTL_PACKAGE_MOD_SET =
		"noTTLPackageSet";
	public final static String firewall_LIMIT_BURST_WITHOUT_LIMIT =
		"noLimitError";
	public final static String firewall_NO_RANGE_DEFINED_ERROR =
		"noRangeError";
	public final static String firewall_MALFORMED_PORT_ERROR =
		"malformedPortError";
	public final static String firewall_MALFORMED_LENGTH_ERROR =
		"malformedLengthError";
	public final static String firewall_MALFORMED_SPI_ERROR =
		"malformedSPIError";
	public final static String firewall_NO_ESP_OR_AH_PROTOCOL_ERROR =
		"noESPProtocolError";
	public final static String firewall_NEG_WITHOUT_IP_ERROR =
		"negWithoutIPError";
	public final static String firewall_NO_INPUT_IN_MASQ_ERROR =
		"noInputInMasqError";
	public final static String firewall_GO_BUTTON = "go";
	public final static String firewall_NONE = "none";
	public final static String firewall_IPv6 = "IPv6";
	public final static String firewall_DEFAULT = "default";
	public final static String firewall_ADDITIONAL_INTERFACES =
		"additionalInterfaces";
	public final static String firewall_ADVANCED_KEY = "advancedKey";
	public final static String firewall_ADV_P2P = "advP2pKey";
	/**
	 * The protocol, state and target values are upper-case words, and since matching is
	 * case-sensitive, a language file needs them in upper case too.
	 */
	public final static String firewall_UDP = "UDP";
	public final static String firewall_TCP = "TCP";
	public final static String firewall_ICMP = "ICMP";
	public final static String firewall_STATE_NEW = "NEW";
	public final static String firewall_STATE_ESTABLISHED = "ESTABLISHED";
	public final static String firewall_STATE_RELATED = "RELATED";
	public final static String firewall_STATE_INVALID = "INVALID";
	public final static String firewall_TARGET_ACCEPT = "ACCEPT";
	public final static String firewall_TARGET_DROP = "DROP";
	public final static String firewall_WRONG_DEVICE_NAME = "wrongFirewallDeviceName";
	public final static String firewall_SAME_DEVICE_AS_IN_NETWORK = "sameDeviceAsInNetwork";
	public final static String firewall_FRAGMENTED = "fragmented";
	/**
	 * This value contains a space, so the key text in a language file must contain the same single
	 * space; init stores key text exactly as read.
	 */
	public final static String firewall_NOT_FRAGMENTED = "not fragmented";
	public final static String firewall_ESP = "ESP";
	public final static String firewall_AH = "AH";
	public final static String firewall_TTL = "TTL";
	public final static String firewall_PORT_SERVICE_LIST = "portServiceList";
	public final static String firewall_PROTOCOL_SERVICE_ERROR = "protocolServiceError";
	public final static String firewall_MISSING_TO_FIELD_VALUE = "missingToFieldEntry";
	public final static String firewall_OVERVIEW = "overviewActiveRules"; 
	public final static String firewall_RULE_EDIT_NOT_ALLOWED = "ruleEditNotAllowed";
	public final static String firewall_HOST_NET_ALIASES = "hostNetAliases";
	public final static String firewall_NETWORK_GROUPS = "networkGroups";
	public final static String firewall_PORT_GROUPS = "portGroups";
	public final static String firewall_GROUP_ALREADY_EXISTS = "groupAlreadyExists";
	public final static String firewall_CUSTOM_PORT_RANGE_MISSING = "customPortRangeMissing";
	public final static String firewall_CUSTOM_IP_NET_MISSING = "customIPNetMissing";
	public final static String firewall_ERR_FIREWALL_RULES	= "errFirewallRules";
	public final static String firewall_GROUP_DEFINITION = "groupDefinition";
	public final static String firewall_PORTS = "ports";
	public final static String firewall_PORT_GROUP_PROTOCOL_ERROR = "portGroupProtocolError";
	public final static String firewall_PROTOCOL_CHANGE_NOT_ALLOWED = "protocolChangeNotAllowed";
	public final static String firewall_PORT_ALIASES = "portAliases";
	public final static String firewall_RULE_SAVE_REQUIRED = "ruleSaveRequired";
	public final static String firewall_DUMMY_HOST = "dummyHost";
	public final static String firewall_DUMMY_HOST_GROUP = "dummyHostGroup";
	public final static String firewall_DUMMY_PORT = "dummyPort";
	public final static String firewall_DUMMY_PORT_GROUP = "dummyPortGroup";
	public final static String firewall_NOT_USE_DUMMY = "notUseDummy";
	public final static String firewall_NEG_WITH_HOST_GROUP_ERROR = "negWithGroupError";
	public final static String firewall_SERVICES = "servicesKey";
	public final static String firewall_SOURCE_PORT = "sourcePortKey";
	public final static String firewall_DEST_PORT = "destPortKey";
	public final static String firewall_SERVICE_ALREADY_EXISTS = "serviceAlreadyExists";
	public final static String firewall_TCP_UDP_NEED_PORT = "tcpUdpNeedPort";
	//*************************************************************************************************
	//Trafic Shaping
	public final static String shaping_TEMPLATES = "templates";
	/**
	 * shaping_MIN and shaping_MAX hold min and max, which are separate from MINIMUM and MAXIMUM
	 * near the top, whose values are minimum and maximum.
	 */
	public final static String shaping_MIN = "min";
	public final static String shaping_MAX = "max";
	public final static String shaping_PRIO = "prio";
	public final static String shaping_TEMPLATE_ALREADY_EXISTS =
		"templateAlreadyExists";
	public final static String shaping_RULES = "shapingRules";
	public final static String shaping_PERCENT_ERROR = "percentError"; // rate darf nicht groesser als 100 sein
	public final static String shaping_CUSTOM_BW_MISSING = "customBwMissing";
	public final static String shaping_CUSTOM_TEMPLATE_MISSING = "customTemplateMissing";
	/**
	 * rateHigherThan100 is a separate entry from percentError above, so each needs its own line in
	 * a language file.
	 */
	public final static String shaping_RATE_HIGHER_THAN_100 = "rateHigherThan100";
	//*************************************************************************************************
	//Nat
	public final static String nat_HEADER = "natHeader";
	/**
	 * REDIRECT is upper case, like the firewall target values, and is matched with that case.
	 */
	public final static String nat_TARGET_REDIRECT = "REDIRECT";
	public final static String nat_NO_VALUE_ALLOWED_ERROR = "noValueAllowedError";
	public final static String nat_ERR_NAT_RULES = "errNatRules";
	public final static String nat_OUTPUT_CHAIN = "natOutputChain";
	//**************************************************************************************************
	//***********************Postfixmodul*********************************************
	public final static String postfix_RELAY_OUTGOING = "relayOutgoing";
	public final static String postfix_RELAY_INCOMING = "relayIncoming";
	public final static String postfix_ANTIVIRUS = "antivirus";
	public final static String postfix_ANTISPAM = "antispam";
	public final static String postfix_BOUNCE = "bounce";
	public final static String postfix_DISCARD = "discard";
	public final static String postfix_PASS = "pass";
	public final static String postfix_COMMON_CHECKS = "commonChecks";
	public final static String postfix_ONLY_ALLOWED_WITH_PASS_ERROR = "onlyWithPassError";
	public final static String postfix_SMTP_USER = "smtpUsers";
	public final static String postfix_SMTP_USER_AUTHENTICATION = "smtpUserAuthentication";
	public final static String postfix_BLACKLISTS_WHITELISTS = "blacklists_whitelists";
	//**************************************************************************************************
	//*************************InfoManager*************************
	public final static String controlInfo_LOCKS_MODULE = "locksModule";

	// ************************Httproxy - Module*****************************************
	public final static String httpproxy_GENERAL_SETTINGS = "commonSettings";
	public final static String httpproxy_CACHE_HEADER = "cache";
	public final static String httpproxy_AUTH_HEADER = "authentication";
	public final static String httpproxy_FILTER_HEADER = "contentFilter";
	public final static String httpproxy_DISC_SIZE_ERROR = "discSizeError";
	public final static String httpproxy_NO_AUTHENTICATION = "noAuthKey";
	public final static String httpproxy_SQUID_AUTHENTICATION = "squidAuthKey";
	public final static String httpproxy_LDAP_AUTHENTICATION = "ldapAuthKey";
	public final static String httpproxy_PROXY_USERS = "proxyUsers";
	public final static String httpproxy_NO_DISC_SELECTED_ERROR = "noDiskSelectedError";
	public final static String httpproxy_DISC_SIZE_TOO_SMALL_ERROR = "diskTooSmallError";
	public final static String httpproxy_NTLM_AUTHENTICATION = "ntlmAuthKey";
	public final static String httpproxy_CONTENT_EXCEPTIONS_HEADER = "contentExceptions";

	// ********************************Ftproxy - Module*****************************************
	public final static String ftpproxy_SETTINGS = "commonSettings";
	/**
	 * incomingKey and outgoingKey are separate from the upper-case variants just below, which have
	 * entries of their own.
	 */
	public final static String ftpproxy_INCOMING = "incomingKey";
	public final static String ftpproxy_OUTGOING = "outgoingKey";
	public final static String ftpproxy_INCOMING_UPPER = "incomingUpperCase";
	public final static String ftpproxy_OUTGOING_UPPER = "outgoingUpperCase";
	public final static String ftpproxy_ACTIVE = "activeKey";
	public final static String ftpproxy_PASSIVE = "passiveKey";
	public final static String ftpproxy_CLIENT = "clientKey";
	public final static String ftpproxy_PRESS_GO_FIRST = "pressGoFirstError";

	// *******************************Pop3proxy*****************************************
	public final static String pop3proxy_OVERWRITE_ERROR = "overwriteWithoutCheckspamError";
	public final static String pop3proxy_AUTO_LEARN_WITHOUT_BAYES_ERROR = "autoLearnWithoutBayesError";
	public final static String pop3proxy_ONLY_SUBJECT = "adaptOnlySubject";
	public final static String pop3proxy_MAIL_ATTACHED_RFC822 = "attachMailAsRFC822";
	public final static String pop3proxy_MAIL_ATTACHED_TEXT_ONLY = "attachMailAsText";
	public final static String pop3proxy_RENATTACH = "renattachLabel";

	// **************************Heartbeat********************************************
	public final static String heartbeat = "heartbeat";
	/**
	 * The constant named heartbeat has no upper-case suffix, unlike every other constant in the
	 * class, and its value is also heartbeat.
	 */
	public final static String heartbeat_SYNC = "syncLabel";
	public final static String heartbeat_DETAILS = "detailLabel";
	public final static String heartbeat_EXACTLY_ONE_IP_ERROR = "exactlyOneIPError";

	/**
	 * This key shares the config_ prefix but sits outside the config groups; its value is an
	 * ordinary key like the rest.
	 */
	public final static String config_NO_FLOPPY_WITH_PATCHES = "noFloppyWithPatches";
	
	// Class-Variables
	public static Hashtable allValues;
	/**
	 * Language keys in the order their elements appear in the index file, one item per element, so
	 * a key listed twice appears twice. Each load replaces the list with a new one.
	 */
	protected static LinkedList languages;
	/**
	 * Maps each language key to the full path of its file, formed by concatenating the configured
	 * directory and the file name. If a key appears more than once, the later path is kept.
	 */
	protected static Hashtable allLanguages;

	// Static-Variables
	private static final String LANGUAGE = "languagePath";
	/**
	 * Fixed name of the index file, appended directly to the configured directory.
	 */
	private static final String LANGUAGE_FILE = "languages.xml";
	/**
	 * Full path of the index file from the latest load attempt; it is set before parsing, so it
	 * holds the attempted path even when parsing fails.
	 */
	private static String indexPath;
	/**
	 * Configured language directory, used as a plain prefix for the index and every language file.
	 * With /lang/ the index path is /lang/languages.xml; without a trailing separator, the file
	 * name would be joined straight onto the last directory name.
	 */
	private static String fileLocation = "";
	/**
	 * True only after a load has run to completion; init checks it on entry to decide whether to
	 * reload.
	 */
	private static boolean isInit = false;

	/**
	 * Loads the index and every language file into the static tables. With reinit false, it does
	 * nothing once a load has finished; with reinit true, it always reloads. Parse failures
	 * surface as JDOMException, ConfigFileException can come only from the ConfigFile calls, and a
	 * missing key or value element surfaces as an unchecked NullPointerException.
	 */
	public static void init(boolean reinit)
		throws JDOMException, ConfigFileException {

		// isInit is cleared on entry and set true only at the very end. So after an exception
		// part-way through, it stays false, and the next call with reinit false loads again from
		// scratch instead of keeping the partial tables.
		if (!(isInit) || (reinit)) {
			isInit = false;
			// New tables are assigned before any parsing, so until the load ends, readers of these
			// static fields see empty or partly filled tables. After an exception they keep the
			// partial contents, and the earlier tables are not restored.
			allValues = new Hashtable();
			languages = new LinkedList();
			allLanguages = new Hashtable();

			// get language path
			fileLocation = ConfigFile.getValue(LANGUAGE);
			// The same configuration value is read again and joined with languages.xml; both paths
			// rely on the configured string ending in a separator.
			indexPath = ConfigFile.getValue(LANGUAGE) + LANGUAGE_FILE;

			// read index-Files
			languages = new LinkedList();
			List languageData,
				values;
			// One builder parses the index and then each language file in turn.
			SAXBuilder builder = new SAXBuilder();
			// If the index cannot be parsed, init exits here with all three tables empty and
			// isInit false.
			Document doc = builder.build(new File(indexPath));
			Element root = doc.getRootElement();
			// Every child of the index root counts as a language, whatever its element name; only
			// its key and value children are read. An index root with no children leaves all
			// tables empty but still ends with isInit true.
			languageData = root.getChildren();

			for (int i = 0; i < languageData.size(); i++) {
				Element language = (Element) languageData.get(i);
				// getChild returns null when the child is absent, so a language element without
				// key or value fails at the first getText below.
				Element key = language.getChild("key");
				Element value = language.getChild("value");

				// Key text is used untrimmed, so whitespace around it in the XML becomes part of
				// the language key and of every combined key built from it.
				languages.add(key.getText());
				// A second index element with the same key replaces the earlier path here, while
				// languages keeps both. Entries from both files stay in allValues, and the later
				// file wins wherever entry keys match.
				allLanguages.put(
					key.getText(),
					fileLocation + value.getText());

				// doc and root are reused for the language file; the index's children are already
				// held in languageData, so the outer loop still walks the index.
				doc = builder.build(new File(fileLocation + value.getText()));
				root = doc.getRootElement();
				// As with the index, every child of the language root is treated as an entry,
				// whatever its element name.
				values = root.getChildren();

				for (int j = 0; j < values.size(); j++) {
					// tKey and tValue are null when an entry lacks that child, which fails at
					// getText. Empty text is stored as an empty string.
					Element tKey = ((Element) values.get(j)).getChild("key");
					Element tValue =
						((Element) values.get(j)).getChild("value");
					// The combined key is the language key, a colon and the entry key, so language
					// en with entry cancelBtn gives en:cancelBtn. Neither part is checked for
					// colons, so language a:b with entry c and language a with entry b:c both give
					// a:b:c, and the later put overwrites the earlier one. A repeated entry key in
					// one file also keeps its last value.
					allValues.put(
						key.getText() + ":" + tKey.getText(),
						tValue.getText());
				}
			}
			// Reached only after every file has been parsed; from then on, init(false) returns at
			// once without touching the tables.
			isInit = true;
		}
	}
}
