/*
 * Holds one IPsec connection as three groups of fields: old values read from a
 * SpecialIpsecConfigHandler, new values taken from an HTTP request, and public summary fields used
 * for display. The string constants serve both as config element names and as request parameter
 * names. The reading constructor fills only the old values, setNewValues must be called separately
 * to fill the new ones, and the no-argument constructor fills only the summary fields.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class ConnectionInfo {
	
	public static final String LABEL = "label";
	public static final String DEFAULT = "default" ;
	public static final String AUTO = "auto";
	
	public static final String CONNSTATUS = "connStatus";
	
	/* LEFT
	 */
	public static final String LEFT = "left";
	public static final String LEFTSUBNET = "leftsubnet"; 
	public static final String LEFTSUBHOST = "leftSubHost";
	public static final String LEFTHOST = "leftHost";
	public static final String LEFTSUB = "leftSub";

	/* RIGHT
	 */ 	  
	public static final String RIGHT = "right";
	public static final String RIGHTOPTION = "rightOption";
	public static final String HOST = "host";
	public static final String OPPORTUNISTIC = "opportunistic";
	public static final String ANY = "any";
	public static final String RIGHTSUBNET = "rightsubnet";
	public static final String RIGHTSUBHOST = "rightSubHost";
	public static final String RIGHTHOST = "rightHost";
	public static final String RIGHTSUB = "rightSub";
	
	/* COMPRESS
	 */
	public static final String COMPRESS = "compress";

	/* Radius Pre Shared / X509
	 */
	public static final String RADPREX509 = "radPreX509"; 
	
	
	/* Authentifizierung
	 */
	// AUTHBY = die auth-methode auswählen
	public static final String AUTHBY = "authby";
	public static final String SECRET = "secret";
	public static final String RSASIG = "rsasig";
	public static final String AUTHORIZED_AUTHORITY = "auth";
		
	public static final String PREKEY = "preKey";
	public static final String RIGHTCERT = "rightcert";

    	public static final String USED_FOR_L2TP = "isL2tp"; 
	
	/* old values */
	protected String oldLabel, oldLeftsubnet, oldRight, oldRightOption, oldRightsubnet, 
	oldIpcompression, oldRadPreX509, oldRightCert, oldPresharedkey,	oldAuto, oldLeft; 

	/* new values */
	protected String newLabel, newLeftsubnet, newLeftSubHost, newRight, newRightOption, 
	newRightsubnet, newRightSubHost, newIpcompression, newPresharedkey,  
	newRightCert, newRadPreX509, newAuto, newLeft, newInterface;
	/**
	 * setNewValues sets isL2TP from the request and always resets customLeft to false.
	 */
	protected boolean isL2TP, customLeft;

	
	public String label;
	public String rightIP;
	public String leftIP;
	public String rightSubnet;
	public String leftSubnet;
	public String authby;
	public int status;
	public String strStatus;

	/**
	 * Reads each old value from the config handler; the secrets handler argument is not read here.
	 */
	private final void setOldValues(SpecialIpsecConfigHandler c, SecretsConfigHandler d)
	throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException,
	LanguageElemNotFoundException {

		oldLabel = c.getValue(LABEL);

		oldLeftsubnet = c.getValue(LEFTSUBNET);

		String rt = c.getValue(RIGHT);
		// A blank right side is stored as "%any", so oldRight is never blank afterwards.
		if (Helper.isBlank(rt)) {
			oldRight = "%any";
		} else {
			oldRight = rt;
		}

		oldRightsubnet = c.getValue(RIGHTSUBNET);

		oldRightCert = c.getValue(RIGHTCERT);
		oldRadPreX509 = c.getValue(RADPREX509);
		oldAuto = c.getValue(AUTO);
		oldLeft = c.getValue(LEFT);
	}


	/**
	 * Parameters missing from the request leave the matching new field null.
	 */
	public void setNewValues(HttpServletRequest req) {

		newLabel = req.getParameter(LABEL);

		newLeftsubnet = req.getParameter(LEFTSUBNET);

		newRight = req.getParameter(RIGHT);
		newRightOption = req.getParameter(RIGHTOPTION);

		newRightsubnet = req.getParameter(RIGHTSUBNET);

		newIpcompression = req.getParameter(COMPRESS);

		newPresharedkey = req.getParameter(PREKEY);

		newRightSubHost = req.getParameter(RIGHTSUBHOST);

		newLeftSubHost = req.getParameter(LEFTSUBHOST);
		
		newRightCert = req.getParameter(RIGHTCERT);
		newRadPreX509 = req.getParameter(RADPREX509);
		
		newAuto = req.getParameter(AUTO);
		try {
			// The left parameter is read as "address/interface", so "a/eth0" gives newLeft "a" and
			// newInterface "eth0". If either split throws, both fields fall back to
			// "%defaultroute" and null, even when the first split succeeded.
			newLeft = Helper.getToken(req.getParameter(LEFT), "/", 1).trim();
			newInterface = Helper.getToken(req.getParameter(LEFT), "/", 2).trim();
		} catch (Exception e) {
			newLeft = "%defaultroute";
			newInterface = null;
		}
		customLeft = false;
        // Any non-blank value of the L2TP parameter counts as true.
        this.isL2TP =( !Helper.isBlank( req.getParameter(USED_FOR_L2TP)));

	}
	
	/**
	 * Returns null for a connection built by the reading constructor, because that constructor
	 * leaves label unset.
	 */
	public String toString() {
		return label;
	}
	
	/** 
	  * Leere Verbindung mit Standardwerten.
	  */
	public ConnectionInfo () {
		// status starts at -1 rather than 0; authby and strStatus stay null.
		this.label = "";
		this.leftIP = "";
		this.rightIP = "";
		this.rightSubnet = "";
		this.leftSubnet = "";
		this.status = -1;
	}
	
	/**
	 * Liest die bestehenden Werte der Verbindung aus dem Config Handler.
	 */
	public ConnectionInfo(SpecialIpsecConfigHandler c, SecretsConfigHandler d) 
	throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException,
	LanguageElemNotFoundException {

		// Only the old values are filled; label, the IP and subnet fields stay null and status
		// stays 0.
		setOldValues(c,d);
	}
}
