/*
 * Holds the string constants of the system module: keys for form elements and config entries,
 * fixed script paths, and shell command strings. The static initializer picks the command strings
 * once, when the class is initialized, by checking OperatingSystemInfo.isOSWindows(). Any read
 * through SystemConst therefore sees the non-final fields already set. The final constants are the
 * same on every platform, and nothing in this class runs any of the commands.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.io.File;

public class SystemConst {
    public static final String CHANGED_PORT = "changedPort";
    public static final String GIBRALTAR_LICENSE_FILE = "license.key";
    public static final String JETTY_IDENT = "org.mortbay.http.SunJsseListener";
    /**
     * The path is relative and is built with the platform separator, so it is "jetty/jetty.xml" on
     * Unix and "jetty\jetty.xml" on Windows.
     */
    public static final String JETTY_FILE = "jetty" + File.separator
            + "jetty.xml";
    public static final String WEBINTERFACE_PORT = "port";
    public static final String SYSNAME_CHANGED = "SysnameChanged";
	/**
	 * These are protected, so only classes in this package and subclasses can read the reboot and
	 * halt commands and the time and zone keys below.
	 */
	protected static final String CMDREBOOT = "/sbin/reboot";
	protected static final String CMDSHUTDOWN = "/sbin/halt";
	public static final String SYSNAME = "sysName";
	public static final String DOMAIN = "domain";
	protected static final String LOCALTIME = "localtime";
	protected static final String LOCALTIMEUTC = "localtimeUtc";
	protected static final String ZONEINFO = "zoneinfo";
	protected static final String SHUTDOWN = "shutdown";
	protected static final String REBOOT = "reboot";
	/**
	 * These non-final command fields stay null until the static block assigns them. They are
	 * public and not final, so any class can reassign them after initialization.
	 */
	public static String CMDGETHOSTNAME;
	public static String HOSTNAMEFILE;
	/**
	 * Unlike its neighbours, this field is set at its declaration rather than in the static block,
	 * and it holds a key name rather than a command.
	 */
	public static String PING_HOST = "pingHost";
	public static String CMDSETHOSTNAME;
	public static String CMDGETDATE;
	public static String CMDGETDATEUTC;
	public static String ZONEINFODIR;
	public static String CMDGETZONEINFO;
	public static final String SYSLOG = "syslog";
	public static final String NUMBER_OF_SYSLOGS = "NUMBER_OF_SYSLOGS";
	public static final String FREQUENCY = "FREQUENCY";
	public static final String REFRESH_STARTED = "REFRESH_STARTED";
	public static final String TO_REFRESH = "TO_REFRESH";
	public static final String NEW_PASSWORD1 = "newPassword1";
	public static final String NEW_PASSWORD2 = "newPassword2";
	public static final String USER_NAME = "userName";
	public static final String LOG_MAIL = "logMailElem";
	public static final String LOG_MAIL_INTERVALL = "mailIntervall";
	public static final String LOG_MAIL_CRON_FILE = "logcheck";
	/** Definition of the languages that can be set by config pages */
	public static final String DEFAULT_LANGUAGE = "defaultLanguageElem";
	//license pages
	public static final String LICENSE_SERIAL = "serial";
	public static final String LICENSE_OWNER = "licenseOwnerElem";
	public static final String LICENSE_EMAIL = "licenseEmailElem";
	public static final String LICENSE_PURCHASE_DATE = "purchaseDateElem";
	public static final String LICENSE_VALIDITY = "validity";
	public static final String LICENSE_NUMBER_OF_LICENSES = "licenses";
	public static final String LICENSE_VERSION = "version";
	public static final String LICENSE_MODULES = "licenseModules";
	public static final String COBION_LICENSE_ELEM = "cobionLicenseElem";
	public static final String KASPERSKY_LICENSE_ELEM = "kasperskyLicenseElem";
	public static final String LICENSE_CLIENTS = "licenseClients";
	public static final String LICENSE_VPN_NUMBERS = "licenseVPNNumbers";
	public static final String LICENSE_VPN_USERS = "licenseVPNUsers";
	public static final String LICENSE_KASPERSKY_IMAGE = "kasperskyImage";
	public static final String LICENSE_MAC_ADDRESSES = "validMacAddresses";
	public static final String LICENSE_IP_ADDRESSES = "validIpAddresses";
	public static final String AUTOMATIC_UPDATE = "automaticUpdate";
	public static final String UPDATE_DAY = "updateDay";
	public static final String UPDATE_TIME = "updateTime";
	public static final String UPDATE_CRON_FILE = "updateGibraltarFirewall";
	/**
	 * The trailing space lets a caller append an argument by plain string concatenation without
	 * adding a separator.
	 */
	public static final String UPDATE_FIREWALL_SCRIPT = "/sbin/patchall-online ";
	public static final String HDD = "hdd";
	public static final String PREPARE_HDD = "prepare";
	
	/**
	 * The static block assigns these two as well, so they are only visible to the package and
	 * subclasses.
	 */
	protected static String CMD_PREPARE_HDD;
	protected static String CMD_GET_DISCSIZE;
	
	public static String CMD_RESTART_INTERFACE;
	public static String CMD_RESTART_JETTY;
	public static String CMD_PATCHME;
	
	/**
	 * These three script paths are fixed Unix paths and do not depend on the platform check in the
	 * static block.
	 */
	public static final String CMD_GET_SIZE_OF_CONFIG =
		"/usr/share/java/webapps/gibraltar/scripts/get-config-size.sh";
	public static final String CMD_GET_LAST_KAV_UPDATE_TIME =
		"/usr/share/java/webapps/gibraltar/scripts/get-last-kav-update-time.sh";
	public static final String CMD_GET_LAST_CLAMAV_UPDATE_TIME =
		"/usr/share/java/webapps/gibraltar/scripts/get-last-clamav-update-time.sh";
	static {
		// The branch is chosen once per class load, so the platform cannot change while the class
		// is in use.
		if (OperatingSystemInfo.isOSWindows()) {
			CMDGETHOSTNAME = "cmd /c type d:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\hostname";
			HOSTNAMEFILE = "d:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\hostname";
			CMDSETHOSTNAME = "/bin/hostname --file /etc/hostname";
			CMDGETDATE = "cmd /c date /t";
			CMDGETDATEUTC = "cmd /c date /t";
			ZONEINFODIR =
				"d:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\zoneinfo";
			CMDGETZONEINFO =
				"cmd /c type d:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\zoneinfo.txt";
			// On the Windows branch the disc-size command is an empty string rather than a script
			// path.
			CMD_GET_DISCSIZE ="";
			// The hostname-set command and these four script paths are identical in both branches;
			// only the hostname, date, zone and disc-size commands differ.
			CMD_PREPARE_HDD = "/usr/share/java/webapps/gibraltar/scripts/prepare_hdd.sh";
			CMD_RESTART_JETTY = "/usr/share/java/webapps/gibraltar/scripts/restart_jetty.sh";
			CMD_RESTART_INTERFACE = "/usr/share/java/webapps/gibraltar/scripts/restart_interface.sh";
			CMD_PATCHME= "/usr/share/java/webapps/gibraltar/scripts/patchme.sh";
		} else {
			// On the non-Windows branch the zone directory is the system zoneinfo tree, and
			// hostname and date come from standard binaries.
			ZONEINFODIR = "/usr/share/zoneinfo";
			CMDGETHOSTNAME = "/bin/hostname";
			HOSTNAMEFILE = "/etc/hostname";
			CMDSETHOSTNAME = "/bin/hostname --file /etc/hostname";
			CMDGETDATE = "date";
			// This differs from CMDGETDATE only by the --utc flag, which asks date for UTC output
			// instead of local time.
			CMDGETDATEUTC = "date --utc";
			CMDGETZONEINFO = "/usr/share/java/webapps/gibraltar/scripts/get_local_timezone.sh";
			CMD_GET_DISCSIZE = "/usr/share/java/webapps/gibraltar/scripts/get_disc_size.sh";
			CMD_PREPARE_HDD = "/usr/share/java/webapps/gibraltar/scripts/prepare_hdd.sh";
			CMD_RESTART_JETTY = "/usr/share/java/webapps/gibraltar/scripts/restart_jetty.sh";
			CMD_RESTART_INTERFACE = "/usr/share/java/webapps/gibraltar/scripts/restart_interface.sh";
			CMD_PATCHME= "/usr/share/java/webapps/gibraltar/scripts/patchme.sh";

		}
	}

}
