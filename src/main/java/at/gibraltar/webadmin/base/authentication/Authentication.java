package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.Control;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.SessionExpiredException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import com.bitzi.util.Base32;
import java.util.LinkedList;
import java.util.List;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * This Class authenticates a User against the PAM Services.
 * It's static that means you can use it direct. ClassName.method()
 * Usage:
 * <code>
 * <CODE>
 * Authentication.authenticate("username","password",request,firstAuth);
 * </CODE>
 * </code>
 * If this returns true the User is authenticated.
 * 
 */
public class Authentication {
    /** String containing the License Information */
    private static String licenseData =null;
    /** Decoded License Information */
    private static LicenseInformation lic = null;
    private static LinkedList moduleList = null;
    /** Number of IPsec VPN Connections */
    private static int vpnConnections = 0;
    /** Number of Users using PPTP VPN */
    private static int vpnUsers = 0;
    /** Keyword for the IPsec VPN connections */
    private static final String VPN_KEYWORD = "VPN_CONNECTIONS";
    /** Keyword for the PPTP VPN users */
    private static final String VPN_USER = "VPN_USER";


    /** Keyword for license file, used for test purposes */
    private static final String TEST_LICENSE = "Test License";

    /** Use these Constants for module checking. Authentication.checkModule(MODULE) */
    public static final String CONFIG_MODULE = "config";
    public static final String DHCP_MODULE = "dhcp";
    public static final String SYSTEM_MODULE = "system";
    public static final String DIAL_MODULE = "dial";
    public static final String FIREWALL_MODULE = "firewall";
    public static final String FTPPROXY_MODULE = "ftpproxy";
    public static final String HTTPPROXY_MODULE = "httpproxy";
    public static final String IPSEC_MODULE = "ipsec";
    public static final String NAT_MODULE = "nat";
    public static final String NETWORK_MODULE = "network";
    public static final String POP3PROXY_MODULE = "pop3proxy";
    public static final String POSTFIX_MODULE = "postfix";
    public static final String PPTP_MODULE = "pptp";
    public static final String SERVICES_MODULE = "services";
    public static final String SSL_MODULE = "SSL";
    public static final String SHAPING_MODULE = "shaping";

    /** License file, relative to the config directory */
    public static final String LICENSE_FILE = "gibraltar/license.key";


    /** Load Pam Library on non-Windows systems and read the license */
    static {
        // Constructing a Pam runs its static initializer, which loads the native library that
        // Pam.checkUserPass needs. The license file is read once here so that the first check
        // finds data.
        if(!OperatingSystemInfo.isOSWindows())
        { 
            new Pam();
        }
        //trigger first read at startup of webadmin
        updateLicenseData();
    }

    /** Get The UserName that is logged in.
     *  @param request The HttpServletRequest
     */
    public static String getUserName(HttpServletRequest request) {
        return (String) request.getSession().getAttribute("user");
    }
	/**
	 * checkLicense(false) serves the cached license up to 20 times and rereads the key file on the
	 * next call. The counter is shared by all callers.
	 */
	public static final int COUNTER_BORDER = 20;
    public static int counter = 0;

    /** Try to authenticate a User.
     *  @param un The Username
     *  @param pw The Password
     *  @param request The HttpServletRequest
     *  @return true if the credentials are valid
     *  @exception SessionExpiredException if the session timed out or no credentials were given for an old session
     *  @exception KeyExpiredException if the license is too old or invalid
     */
    public static synchronized boolean authenticate(String  un,
						    String  pw,
						    HttpServletRequest request,
						    boolean firstAuth) 
    throws ConfigFileException,
    SessionExpiredException,
    KeyExpiredException,
    IOException,
    CommercialLicenseInvalidException {
	// The license is checked before the credentials, so an expired or invalid key blocks every
	// login, even one with a correct password.
	if(
	    isLicenseValid(
		Helper.getGibraltarVersion(),
		new Date()
		)
	     == false
	   ){
	   throw new KeyExpiredException();
	}

        if (un != null && pw != null) {
            //first retrieve session start
            if (Control.ACTIVATE_SESSION_HANDLING && !firstAuth) {
                Date date = (Date)request.getSession().getAttribute("timestamp");
                Date now = new Date();
                if (date!=null) {
                    // 1000*60*20 = 1,200,000 ms, a 20 minute idle limit. It is only checked on
                    // later requests. A session without a timestamp passes.
                    if (now.getTime()-date.getTime()>(1000*60*20)) {
                        request.getSession().setAttribute("sessionLoginRedirect", "true");
                        throw new SessionExpiredException();
                    }
                }
            }
            //set the current time as activity time
            request.getSession().setAttribute("timestamp", new Date());

	    // Exactly one backend is asked: TestPam when test authentication is on, otherwise the
	    // native Pam.
	    if (OperatingSystemInfo.useTestAuthentication()
		&& TestPam.checkUserPass(un,pw)==true) 
	    {
		ControlInfo.firstAuth = true;
		return true;
	    }
	    if (!OperatingSystemInfo.useTestAuthentication()
		&& Pam.checkUserPass(un,pw)==true) 
	    {
		ControlInfo.firstAuth = true;
		return true;
	    }
            return false;
        }
            //exception has only to be thrown if request session is not new
            if (!request.getSession().isNew()) {
                throw new SessionExpiredException();
            }
	    else
	    {
		return false;
	    }
    }
    
    /** 
     * getGuiltyModules
     */
     public static LinkedList getGuiltyModules() 
     throws 
       KeyExpiredException,
       CommercialLicenseInvalidException
     {
        /* make sure we don't use outdated key-files */
        checkLicense(true);
        moduleList = new LinkedList();
        if (lic.modules != null) moduleList.addAll(lic.modules);
        return moduleList;
     }
    /**
     * This function sets the internal LicenseData
     * to the latest value read from file system
     */
    public static boolean updateLicenseData(){
	    // Cleared first, so a missing config dir, an unreadable file or a failed read leaves
	    // licenseData null. Only the first line of the file is kept.
	    File f = null;
	    licenseData = null;
	    try {
		f = new File(ConfigFile.getConfigDir()+LICENSE_FILE);
	    } catch (ConfigFileException e) {
		ErrorLog.log("Error at updateLicenseData");
		ErrorLog.log(e);
	    }
	    if (f != null && f.canRead()) {
		try {
		    BufferedReader r = new BufferedReader(new FileReader(f));
		    String inputLine;
		    inputLine = r.readLine();
		    licenseData = inputLine;
		    return true;
		} catch (IOException e) {
		    return false;
		}
	    }
	    else{
		return false;
	    }

    }

    /** This function returns the licenseInfo Object => the updated license data */
    public static LicenseInformation getLicenseInformation()
	throws KeyExpiredException,
	    CommercialLicenseInvalidException {
	if (licenseData == null) {
	    throw new KeyExpiredException();
	}

	return checkLicense(false);
    }

    /**
    * Helper functions:
    * decode the fields of the license key, advancing the key index
    */

    private static final byte decodeByteFromKey(byte[] keyarr,KeyIndex ind) {
	// Each decode helper advances ind by the bytes it consumed. Reading past the end throws, and
	// checkLicense turns that into KeyExpiredException.
	int i;
	i = ind.ind;
	ind.ind += 1;
	return keyarr[i];
    }


    /**
     * Four bytes, least significant first. Negative bytes get 256 added to read as unsigned, e.g.
     * 0xFF,0x01,0,0 gives 255 + 256 = 511.
     */
    private static final int decodeIntegerFromKey(byte[] keyarr, KeyIndex ind) {
	int val = 0;
	for(int i = 0; i < 4; i++, ind.ind++) {
	    if (keyarr[ind.ind] >= 0)
		val |= keyarr[ind.ind] << (i*8);
	    else
		val |= (keyarr[ind.ind] + 256) << (i*8);
	}
	return val;
    }
    
    /**
     * Reads up to a zero byte, casting each byte to char, then steps past the terminator.
     */
    private static final String decodeStringFromKey(byte[] keyarr, KeyIndex ind) {
	StringBuffer buf = new StringBuffer();
	while(keyarr[ind.ind] != 0) {
	    buf.append((char) keyarr[ind.ind++]);
	}
	ind.ind++;
	return buf.toString();
    }
	
	/**
	 * StringTokenizer drops empty tokens, so "a;;b" gives [a, b] and "" gives an empty list.
	 */
	private static final List decodeStringListFromString(String str){
		List l = new LinkedList();
		StringTokenizer st = new StringTokenizer(str,";");
		while (st.hasMoreTokens()) l.add(st.nextToken());
		return l;
	}

    /** 
     *  This Function greps the KeyFile for Licensedata and verifies it.
     *  @return the decoded license, or null if no license data is available
     *  @exception KeyExpiredException Is Thrown if the Key is Expired
     */
    public static LicenseInformation checkLicense(boolean forceRead)
	throws KeyExpiredException,
		CommercialLicenseInvalidException {
	// A cached license is returned unless forceRead is set or the counter reached its border.
	// Otherwise the file is reread and decoded again.
	try {
	// reread of license.key from file system
		if ( (forceRead == false) && (lic != null)	){
			if (counter < COUNTER_BORDER) {
				counter++;
				return lic;
			}
			else {
				counter = 0;
				updateLicenseData();
			}
		}
	    else { // read license.key
			// The new object replaces the cache before decoding, so a failure below leaves a
			// partly filled lic cached.
			lic=new LicenseInformation();
			updateLicenseData();
			counter++;
	    }

	    // No key data: the module list is emptied and null is returned, which isLicenseValid
	    // reports as invalid.
	    if (licenseData == null) {
		if (lic.modules != null) lic.modules.clear();
		return null;
	    }

	    KeyIndex ind = new KeyIndex();
	    SHA1Digest digester = new SHA1Digest();
	    // The field order below must match the layout of the key: basic fields, module list
	    // (version 2 and up), version-3 fields, commercial fields, then the signature.
	    byte[] keyfile = Base32.decode(licenseData);

	    /* basic information */
	    lic.licVersion = decodeByteFromKey(keyfile,ind);
	    lic.serial = decodeIntegerFromKey(keyfile,ind);
	    lic.name = decodeStringFromKey(keyfile,ind);
	    lic.email = decodeStringFromKey(keyfile,ind);

	    int rawPurch = decodeIntegerFromKey(keyfile,ind);
	    // Seconds since the epoch, widened to long before multiplying. For example, 2,000,000,000
	    // s * 1000 would overflow an int.
	    lic.purchase = new Date(((long) rawPurch) * 1000);

	    lic.validity = decodeIntegerFromKey(keyfile,ind);
	    lic.swVersion = decodeStringFromKey(keyfile,ind);
	    lic.numLicenses = decodeIntegerFromKey(keyfile,ind);

	    if (lic.licVersion >= 2) {
		lic.modules = decodeStringListFromString(decodeStringFromKey(keyfile,ind));
		/* secure handling of old keyfiles */
		if (lic.licVersion == 2) {
		    // In version 2 keys the last two module entries carry "name=count", and the text after
		    // the first '=' is parsed, e.g. "x=4" gives 4.
		    String ipsecPar = (String) lic.modules.get(lic.modules.size() - 2);
		    ipsecPar = ipsecPar.substring(ipsecPar.indexOf("=") + 1);
		    lic.numVpnIpsec = new Integer(ipsecPar).intValue();
		    String pptpPar = (String) lic.modules.get(lic.modules.size() - 1);
		    pptpPar = pptpPar.substring(pptpPar.indexOf("=") + 1);
		    lic.numVpnPptp = new Integer(pptpPar).intValue();
		}
	    }

	    // Anything below version 3 is rejected here, after the module list has been read.
	    if (lic.licVersion < 3) throw new KeyFormatTooOldException();

	    lic.licenseType = decodeByteFromKey(keyfile,ind);
	    lic.numClients = decodeIntegerFromKey(keyfile,ind);
	    // These overwrite any VPN counts taken from a version 2 module list.
	    lic.numVpnPptp	= decodeIntegerFromKey(keyfile,ind);
	    lic.numVpnIpsec	= decodeIntegerFromKey(keyfile,ind);

	    //when commercial license, decode following
	    if (lic.licenseType == 1) {
		    // licenseType 1 is the only type with MAC, IP range and validation fields.
		    lic.macAddresses = decodeStringListFromString(decodeStringFromKey(keyfile,ind));
		    lic.ipAddressRanges = decodeStringListFromString(decodeStringFromKey(keyfile,ind));
		    lic.validationBinary = decodeStringFromKey(keyfile,ind);
		    lic.validationMd5Sum = decodeStringFromKey(keyfile,ind);
	    }


	    // The digest covers exactly the bytes decoded so far. Any field added above shifts where
	    // the signature starts.
	    digester.update(keyfile,0,ind.ind);
	    byte[] digest = new byte[digester.getDigestSize()];
	    digester.doFinal(digest,0);

	    // the remaining bytes of the key are the signature
	    byte[] signature = new byte[keyfile.length - ind.ind];
	    for(int i = 0; i < keyfile.length - ind.ind; i++)
		signature[i] = keyfile[ind.ind + i];

	    // On non-Windows systems the commercial binding is checked before the signature. On
	    // Windows neither native call runs.
	    if (OperatingSystemInfo.isOSWindows() == false){
            	if (lic.licenseType == 1 &&
            		nativeIsLicenseValidCommercial(
                		Helper.convertListToStringArr(lic.macAddresses),
                		Helper.convertListToStringArr(lic.ipAddressRanges),
                		lic.validationBinary,
                		lic.validationMd5Sum
                		) == false
                   ){
                    throw new CommercialLicenseInvalidException();
                }
		// This clears an earlier commercial error once the binding check has passed. It needs
		// Control.ci to be set.
		Control.ci.getSession().removeAttribute("commercialErrMsg");
                if (nativeVerifySignature(digest, signature)==false) 
		    throw new KeyExpiredException();
	    }
	    else{
		if (Helper.fileExists("c:\\temp.txt")) {
		    Debug.println("throwing commercial exception 1");
		    throw new CommercialLicenseInvalidException();
		}
		else{
		    Control.ci.getSession().removeAttribute("commercialErrMsg");
		}

	    }
	} catch (Exception e) {
	    // A commercial failure narrows the modules to network and dial and stores a message key in
	    // the session: the MAC message if the key lists MACs, otherwise the IP message.
	    if (e instanceof CommercialLicenseInvalidException ){
		    lic.modules.clear();
		    lic.modules.add(Authentication.NETWORK_MODULE);
		    lic.modules.add(Authentication.DIAL_MODULE);
		    if (lic.macAddresses.size() > 0){
			    try{
				Control.ci.getSession().setAttribute(
					"commercialErrMsg",
					"commercialNotValidMAC"
					);
			    }
			    catch(Exception f){
				    Debug.println("catching something strange.. "+f.toString());
				    Debug.println("maybe Control.ci is null.."+Control.ci);
			    }
				
		    }
		    else{
			    try{
				Control.ci.getSession().setAttribute(
					"commercialErrMsg",
					"commercialNotValidIP"
					);
			    }
			    catch(Exception f){
				    ErrorLog.log("catching something strange.. "+f.toString());
				    ErrorLog.log("maybe Control.ci is null.."+Control.ci);
			    }
		    }
		    Debug.println("throwing commercial exception 2");

		    throw new CommercialLicenseInvalidException(); 		
	    }
	    // Every other failure, including KeyFormatTooOldException and decode errors, empties the
	    // module list and ends as KeyExpiredException.
	    if (lic.modules != null) lic.modules.clear();
	    throw new KeyExpiredException();
	}
	// The VPN limits change only after a full decode, never on a cached return.
	vpnConnections = lic.numVpnIpsec;
	vpnUsers = lic.numVpnPptp;
	return lic;
    }

    /**
     * A blank name always passes. Otherwise a license with a module list must already be cached by
     * checkLicense.
     */
    public static void checkModule(String module) throws ModuleNotAllowedException {
		if (Helper.isBlank(module)) {
			return;
		}
	   if (lic.modules.contains(module) == false)
	   	throw new ModuleNotAllowedException();
	    return;
    }

    private static final native boolean nativeVerifySignature(
	byte[] digest,byte[] signature);
	
    private static final native boolean nativeIsLicenseValidCommercial(
	String macAddresses[],
	String ipRanges[],
	String validationBinary,
	String validationMd5Sum
	);

    public static boolean isTestLicense() 
    throws KeyExpiredException, CommercialLicenseInvalidException{
	// Only an swVersion of exactly "Test License" counts as a test license.
	if (checkLicense(false).swVersion.equals(TEST_LICENSE)) return true;
	else return false;
    }
    
    
    /**
     * Checks if the gibraltarVersion and the release date match with the expiration
     * date of this license.
     */
    public static boolean isLicenseValid(String gibraltarVersion, Date releaseDate)
    	throws CommercialLicenseInvalidException {
	try{
	    // Valid if the running version starts with the licensed version, e.g. "2.0-test1" with
	    // "2.0", or if releaseDate is within purchase + validity seconds.
	    LicenseInformation lic = Authentication.checkLicense(false);
	    if(lic == null) return false;
	    if (gibraltarVersion.startsWith(lic.swVersion)
		|| releaseDate.getTime() <= lic.purchase.getTime() + (lic.validity * 1000L)) {
		return true;
	    }
	}
	catch(CommercialLicenseInvalidException clie){
		// Commercial failures propagate. Every other error, and a null license, counts as invalid.
		throw clie;
	}
	catch(Exception e){
		return false;
	}
	    
	return false;
    }
	    
	    
	public static void main(String args[]) throws Exception {
		licenseData = args[0];
		System.out.println("--------------------------------------");
		System.out.println(Authentication.checkLicense(false));
		System.out.println("--------------------------------------");
		System.out.println(Authentication.isLicenseValid("2.0-test1", new Date()));
	}

    /**
     * getNumberOfClients
     */
     public static int getNumberOfClients() { return lic.numClients; }
	
    /**
     * getNumberOfVpnConnections
     */
     public static int getNumberOfVpnConnections() { return vpnConnections; }
	
    /**
     * getNumberOfVpnUsers
     */
     public static int getNumberOfVpnUsers() { return vpnUsers; }

    /**
     * vpnsExceeded: Checks if maximum of IPsec VPN Connections is exceeded.
     * @param	count 	VPN-Count of module IPsec
     * @return 	boolean indicates whether the maximum is exceeded.
     */
     public static boolean vpnsExceeded(int count) { 
		// The limit itself is still allowed: with 5 connections licensed, 5 gives false and 6
		// gives true.
		return count >= vpnConnections + 1;
	}
    public static boolean vpnUsersExceeded(int count) {
		// Here reaching the limit already counts: with 5 users licensed, 5 gives true.
		return count >= vpnUsers; 
	}

	/**
	 * A mutable cursor, because the decode helpers must advance a position shared between calls.
	 */
	private static class KeyIndex
	{
	    public int ind = 0;
	}
    }
