/*
 * Lists the .pem files in the certs, cacerts and private subdirectories of the ipsec.d folder
 * under the config directory, and answers form element lookups about them. The constructor stores
 * the ControlInfo and then runs init, which needs it for the session and for running commands. On
 * non-Windows systems init runs a script once per user and CA certificate and caches each subject
 * line, and getValue later splits those cached lines into organisation, common name and email.
 * Expiration dates are not cached: each lookup runs another script. The session attribute
 * "unknownFile1" is overwritten with the path of each certificate just handled.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.LinkedList;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.jdom.JDOMException;

public class CertConfigHandler implements ConfigHandler {
	
	public static final String CERT = "genCert";	
	public static final String KEY_LENGTH = "genKeyLengthElem";
	public static final String DAYS = "genDays";
	public static final String LAND = "genLand";
	public static final String REGION = "genRegionElem";
	public static final String CITY = "genCityElem";
	public static final String ORGANISATION = "genOrganisationElem";
	public static final String ORGANISATIONAL_UNIT = "genOrgUnit";
	public static final String COMMON_NAME = "genCommonNameElem";
	public static final String EMAIL = "genEmailElem";
	public static final String USER_FILE_NAME = "userFileName";	
	public static final String USER_ORG_NAME = "userOrganisationName";
	public static final String USER_COMMON_NAME = "userCommonName";	
	public static final String USER_EMAIL = "userEmail";
	public static final String USER_EXPIRATION_DATE = "userExpirationDate";
	public static final String CA_FILE_NAME = "caFileName";	
	public static final String CA_ORG_NAME = "caOrganisationName";
	public static final String CA_COMMON_NAME = "caCommonName";
	public static final String CA_EMAIL = "caEmail";	
	public static final String CA_EXPIRATION_DATE = "caExpirationDate";
	public static final String PRIVATE_FILE_NAME = "privateFileName";
	public static final String PASSWORD = "passwordElem";
	
	public static final String GEN_CERT = "/usr/share/java/webapps/gibraltar/scripts/generate_x509_host_certificate.sh";
	public static final String GEN_CLIENT_CERT = "/usr/share/java/webapps/gibraltar/scripts/generate_x509_client_certificate.sh";
	public static final String CLIENT_CERT_NAME = "/tmp/client_cert.p12";
	
	/**
	 * These relative paths are appended straight to ConfigFile.getConfigDir() with no separator in
	 * between, so the config directory string must already end with one.
	 */
	public static final String USERCERT_DIR = "ipsec.d" + File.separator + "certs";
	public static final String CACERT_DIR = "ipsec.d" + File.separator + "cacerts";
	public static final String PRIVATE_DIR = "ipsec.d" + File.separator + "private";
	
	public static final String OUTPUT = "Subject: C=AT, ST=Upper Austria, L=Steyr, O=Gibraltar, OU=Gibraltar development, CN=cert-host.example/emailAddress=not specified";
	public static final String SCRIPT = "/usr/share/java/webapps/gibraltar/scripts/get_certificate_subject.sh";
	public static final String GET_EXP_DATE = "/usr/share/java/webapps/gibraltar/scripts/get_certificate_expiration_date.sh";

	/**
	 * Set by the constructor before init runs; it supplies the session and is passed to every
	 * Command.executeCommand call.
	 */
	private ControlInfo ci;
						   
	private String[] userCerts;
	private String[] caCerts;
	private String[] privateCerts;
	/**
	 * Parallel to userCerts: userCertOutputs[i] holds the subject line of userCerts[i], and
	 * caCertOutputs works the same way for caCerts.
	 */
	private String[] userCertOutputs;
	private String[] caCertOutputs;
						
	/**
	 * Accepts only names ending in lower-case ".pem", so a file named "a.PEM" is not listed.
	 */
	class PemFileFilter implements FilenameFilter {
			public boolean accept(File dir, String name) {
				return (name.endsWith(".pem"));
			}
	};
	
	private final void init() throws ExitCodeException, IOException, ForbiddenCommandException, ConfigFileException {
		userCerts = getPemFileNames(ConfigFile.getConfigDir() + USERCERT_DIR);
		// getPemFileNames returns null for a missing path or a non-directory, so null is replaced
		// with an empty array and the lengths and loops below still work.
		if (userCerts == null) userCerts = new String[0];

		caCerts = getPemFileNames(ConfigFile.getConfigDir() + CACERT_DIR);
		if (caCerts == null) caCerts = new String[0];

		privateCerts = getPemFileNames(ConfigFile.getConfigDir() + PRIVATE_DIR);
		if (privateCerts == null) privateCerts = new String[0];
		
		userCertOutputs = new String[userCerts.length];

		caCertOutputs = new String[caCerts.length];
		
		String configDir = ConfigFile.getConfigDir();
		
		for (int i = 0; i < userCertOutputs.length; i++) {
            if (OperatingSystemInfo.isOSWindows())
                userCertOutputs[i] = "Subject: C=AT, ST=Upper Austria, L=Steyr, O=Gibraltar, OU=Gibraltar development, CN=cert-host.example/emailAddress=not specified";
            else {
				// The session attribute is set before each script run, so after the loop it names
				// the last certificate processed.
				ci.getSession().setAttribute("unknownFile1", USERCERT_DIR + "/" + userCerts[i]);
                // The script's output is stored as the subject line for this index and is later
                // split on commas by getOrgName, getCommonName and getEmail.
                userCertOutputs[i] = Command.executeCommand(SCRIPT + " " + configDir + USERCERT_DIR + File.separator + userCerts[i], false, ci, null);
                
            }
		}		

		for (int i = 0; i < caCertOutputs.length; i++) {
            if (OperatingSystemInfo.isOSWindows())
                caCertOutputs[i] = "Subject: C=AT, ST=Upper Austria, L=Steyr, O=Gibraltar, OU=Gibraltar development, CN=cert-host.example/emailAddress=not specified";
            else {
				ci.getSession().setAttribute("unknownFile1", CACERT_DIR + "/" + caCerts[i]);
                caCertOutputs[i] = Command.executeCommand(SCRIPT + " " + configDir + CACERT_DIR + File.separator + caCerts[i], false, ci, null);
                
            }
		}
				                             
	}

	/**
	 * Pairs user certificates with private keys by name: "host.pem" gives base name "host", which
	 * matches private file "hostKey.pem", so "host.pem" is added. The base name ends at the first
	 * dot, so "host.v2.pem" also adds "host.pem", and two such certificates can add the same name
	 * twice.
	 */
	public LinkedList getCertsWithPrivatePartner() {
		LinkedList list = new LinkedList();
	
		for (int i = 0; i < userCerts.length; i++) {
			String certName = userCerts[i];
			String baseName = certName.substring(0, certName.indexOf("."));
			for (int j = 0; j < privateCerts.length; j++) {
					if (privateCerts[j].equals(baseName + "Key.pem")) {
					list.add(baseName + ".pem");
				}
			}
		}
		
		return list;
	}

	public int getNrOfUserCerts() {
		return userCerts.length;
	}

	public int getNrOfCaCerts() {
		return caCerts.length;
	}
	
	public int getNrOfPrivateCerts() {
		return privateCerts.length;
	}
	
	/**
	 * Returns the internal array itself, so a caller that changes its elements also changes what
	 * getValue returns.
	 */
	public String[] getUserCerts() {
		return userCerts;
	}
	
	public String[] getCaCerts() {
		return caCerts;
	}
	
	/**
	 * Returns null and logs when the path is missing or is not a directory; otherwise returns the
	 * result of File.list, whose order is not specified.
	 */
	private final String[] getPemFileNames(String dirPath) {
		String[] pemFiles = null;
		File dir = new File(dirPath);

		if (!dir.exists())
        {
			ErrorLog.log( "Does not exist:: " + dirPath);
			return null;
		}

		if (!dir.isDirectory()) 
        {
			ErrorLog.log( "Is no directory:: " + dirPath);
			return null;
		}

		pemFiles = dir.list(new PemFileFilter());

		return pemFiles;
	}

	public String getValue(String element) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		String returnValue = "";

		// Generation form elements are answered with null before any index is parsed.
		if (element.startsWith("gen")) {
			return null;
		}		

		// The index is used as 1-based (number - 1) for every array below; an index outside the
		// array's range throws ArrayIndexOutOfBoundsException, which is not caught here.
		int number = Helper.getElementIndex(element);
		
		if (element.startsWith(CertConfigHandler.USER_FILE_NAME)) {
			// Records the selected user certificate's relative path in the session before
			// returning its name.
			ci.getSession().setAttribute("unknownFile1", USERCERT_DIR + "/" + userCerts[number - 1]);
			return userCerts[number - 1];
		} else if (element.startsWith(CertConfigHandler.CA_FILE_NAME)) {
			return caCerts[number - 1];
		} else if (element.startsWith(USER_ORG_NAME)) {
			return getOrgName(userCertOutputs[number - 1]);
		} else if (element.startsWith(USER_COMMON_NAME)) {
			return getCommonName(userCertOutputs[number - 1]);
		} else if (element.startsWith(USER_EMAIL)) {
			return getEmail(userCertOutputs[number - 1]);
		} else if (element.startsWith(CA_ORG_NAME)) {
			return getOrgName(caCertOutputs[number - 1]);
		} else if (element.startsWith(CA_COMMON_NAME)) {
			return getCommonName(caCertOutputs[number - 1]);
		} else if (element.startsWith(CA_EMAIL)) {
			return getEmail(caCertOutputs[number - 1]);
		} else if (element.startsWith(PRIVATE_FILE_NAME)) {
			return privateCerts[number - 1];
		} else if (element.startsWith(CertConfigHandler.USER_EXPIRATION_DATE)) {
            // On Windows no script runs and a fixed expiration line is formatted instead.
            if (OperatingSystemInfo.isOSWindows())
                return Ipsec.getFormatedDate("Not After : Sep 19 13:08:16 2007 GMT");
            else {
                try {
                    // If the script or the formatting throws, the error is logged and control
                    // falls through to the final return, so the caller gets null.
                    return Ipsec.getFormatedDate(Command.executeCommand("sh " + GET_EXP_DATE + " " + ConfigFile.getConfigDir() + USERCERT_DIR + File.separator + userCerts[number - 1], false, ci, null));
                } catch (Exception e) {
                    ErrorLog.log("Error at executing the script to get the expiration date " + e.getMessage());
                }
            }
		} else if (element.startsWith(CA_EXPIRATION_DATE)) {
            if (OperatingSystemInfo.isOSWindows())
                return Ipsec.getFormatedDate("Not After : Sep 19 13:08:16 2007 GMT");
            else {
                try {
                    return Ipsec.getFormatedDate(Command.executeCommand("sh " + GET_EXP_DATE + " " + ConfigFile.getConfigDir() + CACERT_DIR + File.separator + caCerts[number - 1], false, ci, null));
                } catch (Exception e) {
                    ErrorLog.log(e.getMessage());
                }
            }
		}
		
		// Reached for unmatched element names and after a failed expiration lookup.
		return null;
	}

	
	/** 
	 * Liefert den Common Name aus dem sechsten Feld der Subject-Zeile,
	 * ohne ein angehaengtes "/emailAddress=...".
	 */

	private final String getCommonName(String name) { 
		// Example: for a sixth field "CN=gw/emailAddress=x", splitting on "=" and taking the
		// second token gives "gw/emailAddress", and cutting at "/" leaves "gw". Any exception is
		// logged and yields null.
		try {
			String inter = Helper.getToken(name, ",", 6).trim();
			String com = Helper.getToken(inter,"=",2);
			if ( com.indexOf("/") != -1) {
				String uitgang = com.substring( 0, com.indexOf("/"));
				return uitgang;
			} else {
				return com;
			}
		} catch (Exception e) {
			Debug.println(e.toString());
			ErrorLog.log("Probleme beim Common-Namen bei Zertifikat ");
			ErrorLog.log(e);
			return null;
		}
	}


	/**
	 * For the sixth field "CN=gw/emailAddress=x", the second "/" token is "emailAddress=x" and its
	 * second "=" token gives "x". If the field has no "/", the result is null.
	 */
	private final String getEmail(String name) { 
		try {
			// z.B. CN=.../emailAddress=...
			String inter = Helper.getToken(name, ",", 6).trim();
			if ( inter.indexOf("/") == -1) {
				return null;
			} else {
				inter = Helper.getToken(inter, "/", 2);
				String l = Helper.getToken(inter, "=", 2);
				return l.trim();
			}
		} catch (Exception e) {
			Debug.println(e.toString());
			ErrorLog.log("Probleme Email bei Zertifikat ");
			ErrorLog.log(e);
			return null;
		}
	}
	
	/**
	 * Takes the fourth comma-separated field, for example "O=Org", and returns the text after "=",
	 * here "Org"; any exception is logged and yields null.
	 */
	private final String getOrgName(String name) { 
		try {
			String inter = Helper.getToken(name, ",", 4).trim();
			inter = Helper.getToken(inter,"=",2);
            return inter;
		} catch (Exception e) {
			Debug.println(e.toString());
			ErrorLog.log("Probleme beim Org-Namen bei Zertifikat ");
			ErrorLog.log(e);
			return null;
		}
	}
	
	
	/**
	 * No element has a default value.
	 */
	public String getDefaultValue(String element) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		return null;
	}

	/**
	 * Only the key length element gets options (1024, 2048, 4096); with no selected attribute a
	 * browser shows the first one, 1024. Every other element gets null.
	 */
	public String getValueRangeInHtml(String element) throws IOException, JDOMException, LanguageElemNotFoundException {
		StringBuffer buffer = new StringBuffer();

		String result;
		
		if (element.equals(CertConfigHandler.KEY_LENGTH)) {
			/* possible key length values */
			buffer.append("<option value=\"" + 1024 + "\">" + 1024);
			buffer.append("<option value=\"" + 2048 + "\">" + 2048);
			buffer.append("<option value=\"" + 4096 + "\">" + 4096);
		
			result = buffer.toString();
			return result;
		} else {				
			return null;
		}
	}

	/**
	 * ci must be assigned before init, because init reads the session from it; any exception from
	 * init propagates and no handler is created.
	 */
	public CertConfigHandler(ControlInfo ci) throws ExitCodeException, IOException, ForbiddenCommandException, ConfigFileException {
			this.ci = ci;

			init();
	}
}
