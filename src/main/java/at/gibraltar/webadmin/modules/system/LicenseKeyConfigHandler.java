package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.authentication.LicenseInformation;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jdom.JDOMException;

/**
 * The configuration-viewer for the License Key menu item.
 *
 */
public class LicenseKeyConfigHandler implements ConfigHandler {
	
	public static final String UPLOAD_FILE = "uploadFile";
	public static final String BACK_BUTTON = "backButton";
	public static final String KIND_OF_LICENSE = "kindOfLicense";
	public static final String GIBRALTAR_LICENSE_ELEMENT	= "gibraltarLicenseElement";
	public static final String COBION_LICENSE_ELEMENT		= "cobionLicenseElement";
	public static final String KASPERSKY_LICENSE_ELEMENT	= "kasperskyLicenseElement";
	public static final String MAC_ADDRESSES		= "macAddresses";
	public static final String LAST_KAV_UPDATE		= "kavDBDate";
	public static final String LAST_CLAMAV_UPDATE   = "clamavDBDate";
	
	public static final String GIBRALTAR_LICENSE = "1";
	public static final String COBION_LICENSE = "2";
	public static final String KASPERSKY_LICENSE = "3";
	
	private ControlInfo ci;
	private LicenseInformation lic;
		
	/**
	 * There is no default value which could be returned for the the passed
	 * entryName.
	 *
	 * @param entryName Name of the entry of the config file. Is ignored here.
	 * @throws ElementNotFoundException If the specified element does not exist.
	 * @throws MultiplicityException If the specified element exists more than
	 * once in the web-interface.
	 */
	public String getDefaultValue(final String entryName)
		throws ElementNotFoundException, MultiplicityException
	{

		// No entry has a default value, so null is always returned.
		return null;
	}

	/**
	 * Returns the value shown for the given entry of the License Key page
	 * (license data, license state of the virus scanners, MAC addresses,
	 * date of the last virus database update).
	 *
	 * <p>Entries not covered here return null.
	 *
	 * @param entryName Name of the entry.
	 * @return The value of the entry, or null if the entry is unknown.
	 * @throws IOException 
	 * @throws KeyExpiredException 
	 * @throws ExitCodeException 
	 * @throws MultiplicityException 
	 * @throws LanguageElemNotFoundException 
	 * @throws JDOMException 
	 * @throws ElementNotFoundException 
	 * @throws ConfigFileException 
	 * @throws ForbiddenCommandException 
	 * @throws CommercialLicenseInvalidException 
	 */
	public String getValue(String entryName) 
		throws IOException, KeyExpiredException, ExitCodeException, MultiplicityException, 
				LanguageElemNotFoundException, JDOMException, ElementNotFoundException, 
				ConfigFileException, ForbiddenCommandException, CommercialLicenseInvalidException
	{
		// The entries are checked in sequence and the first match returns; an unknown name falls
		// through to null.
		if (entryName.equals("serial"))
			return new Integer(lic.serial).toString();

		if (entryName.equals("licenseOwnerElem"))
			return lic.name;

		if (entryName.equals("licenseEmailElem"))
			return lic.email;
		
		if (entryName.equals("purchaseDateElem"))
			return lic.purchase.toString();

		if (entryName.equals("licenses"))
			return new Integer(lic.numLicenses).toString();

		if (entryName.equals("version"))
			return lic.swVersion;

		// validity is given in seconds
		if (entryName.equals("validity"))
			return new Date(lic.purchase.getTime() 
					+ (lic.validity * 1000L)).toString();

		if (entryName.equals("uploadFile"))
			return "<INPUT TYPE=\"FILE\" NAME=\"file\" SIZE=\"33\" class=\"file\" \">";
		
		if (entryName.equals("licenseModules"))
		{
			LinkedList guiltyModules = Authentication.getGuiltyModules();
			String templateString = "";
			
			// Each module text gets a "- " prefix; an empty list yields an empty string.
			for (int i = 0; i < guiltyModules.size(); i++)
			{					
				templateString+="- "+Helper.cutOutString(ci.getLangSession().getText(guiltyModules.get(i).toString()),"<br>");					
				if (!(i == (guiltyModules.size()-1)))
					;
				else
					;
			}								
			return templateString;
		}
		
		if (entryName.equals("cobionLicenseElem"))
		{
			if (SystemModule.checkCobionLicense(ci) == true)
			{
				String templateString = "<td><img src=\"../images/ok.gif\"></td>";
				templateString +="<td>" +ci.getLangSession().getText("expirationDate")+": "+SystemModule.getCobionExpirationDate(ci)+"</td>";			
				return templateString;
			}
			else
				return "<div align=center><img src=\"../images/not_ok.gif\"></div>";
		}
		
		if (entryName.equals("kasperskyLicenseElem"))
		{
			String templateString;
			// On Windows the Kaspersky license is always shown as not valid, without calling the
			// license check.
			if (Helper.isWindows() == false)
			{
				if (SystemModule.checkKasperskyLicense(ci) == true)
				{
					templateString = "<td><img src=\"../images/ok.gif\"></td>";
					// Only token 1 of the comma-separated expiration output is shown.
					templateString +="<td>" +ci.getLangSession().getText("expirationDate")+": "+Helper.getToken(SystemModule.getKasperskyExpirationDate(ci),",",1)+"</td>";			
				}
				else
					templateString = "<div align=center><img src=\"../images/not_ok.gif\"></div>";
			}
			else
				templateString = "<div align=center><img src=\"../images/not_ok.gif\"></div>";			
			return templateString;
		}
		
		if (entryName.equals("licenseClients"))
			return new Integer(Authentication.getNumberOfClients()).toString();
		
		if (entryName.equals("licenseVPNNumbers"))		
			return new Integer(Authentication.getNumberOfVpnConnections()).toString()+" + 1 (Tunnel, Roadwarrior)";	

		if (entryName.equals("licenseVPNUsers"))
			return new Integer(Authentication.getNumberOfVpnUsers()).toString();
					
		if (entryName.equals("kasperskyImage"))
		{			
			String templateString = "<img src='images/kaspersky.gif' border='0'>";			
			return templateString;
		}
		
		if (entryName.equals("macAddresses"))
		{
			Network network = new Network();
			String templateString = "";
			EthernetInfo[] eifs = network.getEthernetInterfaceList(ci, false);
			// <BR> goes only between addresses, never after the last one; two interfaces give
			// "a<BR>b", none give an empty string.
			for (int i = 0; i < eifs.length; i++)
			{
				templateString += eifs[i].macAddress;
				if (i != (eifs.length - 1))
					templateString +="<BR>";
			}
			return templateString;
		}
		
		if (entryName.equals("validMacAddresses"))
		{
			// The list becomes newline-separated text, and each newline turns into <BR> so every
			// address gets its own line.
			String validMacAddresses = Helper.convertListToString(lic.macAddresses);
			validMacAddresses = Helper.replaceAllStrings(validMacAddresses, "\n", "<BR>");
			return validMacAddresses;
		}
		
		if (entryName.equals(LAST_KAV_UPDATE))
		{		
			// On Windows a fixed string is returned and no script is run.
			if (Helper.isWindows() == true)
				return "11.3.2005";
			// The hh field is a 12-hour clock value; any ParseException shows the license message
			// instead of a date.
			DateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
			// The update script runs only when the updater log exists; without it the license
			// message is shown.
			if (Helper.fileExists("/var/log/kav/kavupdater.log"))
				try
            	{
					return format.parse(Command.executeCommand("/usr/share/java/webapps/gibraltar/scripts/get-last-kav-update-time.sh", false, ci, null)).toString();
            	}
            	catch (ParseException e)
            	{
            		return ci.getLangSession().getText("noValidKasperskyLicense");
            	}
			else
				return ci.getLangSession().getText("noValidKasperskyLicense");				
		}
		
		if (entryName.equals(LAST_CLAMAV_UPDATE))
		{			
			if (Helper.isWindows() == true)
				return "11.3.2005";
			// Month and day names are parsed in the default locale, so script output in another
			// language ends up in the raw-output branch.
			DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
			format.setTimeZone(TimeZone.getDefault());
			
            try
            {
            	return format.parse(Command.executeCommand("/usr/share/java/webapps/gibraltar/scripts/get-last-clamav-update-time.sh", false, ci, null)).toString();
            }
            catch (ParseException e)
            {
            	// not parseable: show the raw script output
            	return Command.executeCommand("/usr/share/java/webapps/gibraltar/scripts/get-last-clamav-update-time.sh", false, ci, null);
            }			
		}
		
		return null;
	}

	/**
	 * Returns the radio button for the given kind of license, or an empty
	 * string for any other entry.
	 *
	 * @param entryName Name of the license element.
	 * @return The HTML radio button of the license element, or an empty string.
	 */
	public String getValueRangeInHtml(final String entryName)
	{
		String templateString="";
		
		// Only the first license kind is pre-checked, so it is the default choice; the values "1",
		// "2" and "3" are submitted under kindOfLicense.
		if (entryName.equals(GIBRALTAR_LICENSE_ELEMENT))
			templateString = "<input checked type=\"radio\" name=\""+KIND_OF_LICENSE+"\" value=\""+GIBRALTAR_LICENSE+"\"><!--gibraltarLicense-->";
		
		if (entryName.equals(COBION_LICENSE_ELEMENT))
			templateString = "<input type=\"radio\" name=\""+KIND_OF_LICENSE+"\" value=\""+COBION_LICENSE+"\"><!--cobionLicense-->";
		
		if (entryName.equals(KASPERSKY_LICENSE_ELEMENT))
			templateString = "<input type=\"radio\" name=\""+KIND_OF_LICENSE+"\" value=\""+KASPERSKY_LICENSE+"\"><!--kasperskyLicense-->";
		
		return templateString;
	}

	public boolean hasValidMacInLicense()
	{
		// True only if the license lists at least one MAC address; a null list counts as none.
		return lic.macAddresses != null && lic.macAddresses.size() > 0;
	}
	
	public boolean hasValidIpInLicense()
	{
		// True only if the license lists at least one IP address range; a null list counts as
		// none.
		return lic.ipAddressRanges != null && lic.ipAddressRanges.size() > 0;
	}

	/**
	 * Constructor. Reads the license if requested.
	 *
	 * @param ci Control information of the current session.
	 * @param allowRevoked If true, the license is checked and loaded.
	 * @throws IOException 
	 * @throws ForbiddenCommandException 
	 * @throws ExitCodeException 
	 * @throws ConfigFileException 
	 * @throws KeyExpiredException 
	 * @throws CommercialLicenseInvalidException 
	 */
	public LicenseKeyConfigHandler(final ControlInfo ci, final boolean allowRevoked)
		throws IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException, KeyExpiredException, CommercialLicenseInvalidException
	{
		// The license is loaded only when allowRevoked is true; otherwise lic stays null, so
		// callers must not then request entries that read lic or call hasValidMacInLicense or
		// hasValidIpInLicense.
		this.ci = ci;
		
		if (allowRevoked == true)
		{
			lic = Authentication.checkLicense(false);		
		}
		
	}
}
