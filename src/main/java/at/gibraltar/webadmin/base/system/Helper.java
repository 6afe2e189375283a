package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
import at.gibraltar.webadmin.base.datainput.IPv4Broadcast;
import at.gibraltar.webadmin.base.datainput.IPv4NetworkAddress;
import at.gibraltar.webadmin.base.datainput.IPv4SubnetMask;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.nat.NAT;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.InterfaceConfigHandler;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Contains frequently used methods.
 * If there is no Class for your new method or the already existing does not fit,
 * create it here.
 * 
 * 
 */
public class Helper
{
	private static String version;
	private static String hostname;
	private static String os;

	/**
	 * Decides if the clients browser supports javascript.
	 * 
	 * @param controlInfo
	 *            holds the session
	 * @return True if the browser supports javascript
	 */
	public static boolean hasJavascript(ControlInfo controlInfo)
	{
		// Only the exact value "1" means JavaScript. A missing or blank attribute counts as "0".
		String helpString = nullToValue((String) controlInfo.getSession().getAttribute("javascript"), "0");

		if (helpString.equals("1"))
		{
			return true;
		} else
			return false;
	}

	/**
	 * Decides if the clients browser supports javascript.
	 * 
	 * @param request
	 *            holds the session
	 * @return True if the browser supports javascript
	 */
	public static boolean hasJavascript(HttpServletRequest request)
	{
		// The attribute is read through toString, so it need not be a String.
		Object attribute = request.getSession().getAttribute("javascript");
		String helpString = nullToValue(attribute == null ? null : attribute.toString(), "0");

		if (helpString.equals("1"))
		{
			return true;
		} else
			return false;
	}

	/**
	 * Creates a string of tags representing all the elements of a given list
	 * 
	 * @param list
	 * @return A string of tags representing all the elements of a given list
	 */
	public static String createValueRange(LinkedList list)
	{
		String vRange = "";
		for (int i = 0; i < list.size(); i++)
		{
			vRange += "<option value=\"" + list.get(i) + "\">" + list.get(i) + "</option>";
		}
		return vRange;
	}

	/**
	 * Creates a list with one register card
	 * <p />
	 * For list which do not use the registers like ip, interface, port
	 * <p />
	 * 
	 * @param link
	 *            Link of the card
	 * @param controlInfo
	 * @param linkText
	 *            Key of text in language file to be displayed
	 * @return A list with one register card
	 * @throws ElementNotFoundException
	 * @throws MultiplicityException
	 * @throws ConfigFileException
	 * @throws ForbiddenCommandException
	 * @throws IOException
	 * @throws JDOMException
	 * @throws LanguageElemNotFoundException
	 */
	public static LinkedList getSingleCardList(String link, ControlInfo controlInfo, String linkText)
		throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException
	{
		LinkedList l = new LinkedList();
		String linkvalue = controlInfo.getLangSession().getText(linkText);
		RegisterCard rc = new RegisterCard(linkvalue, link, false, true);
		rc.selected = true;
		l.add(rc);

		return l;
	}

	/**
	 * Creates a copy of a file
	 * 
	 * @param fileCopiedFrom
	 *            File to be copied
	 * @param fileCopiedTo
	 *            File to be created
	 * @param deletePlace
	 *            If true the original file will be deleted
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(File fileCopiedFrom, File fileCopiedTo, boolean deletePlace) throws FileNotFoundException, IOException
	{
		FileInputStream fis = new FileInputStream(fileCopiedFrom);
		FileOutputStream fos = new FileOutputStream(fileCopiedTo);
		// Both streams are opened before the source is deleted. A missing source therefore throws
		// before anything is removed, but by then the destination already exists and is truncated.
		// The result of delete is ignored.
		if (deletePlace && fileCopiedFrom.exists())
			fileCopiedFrom.delete();
		int bytesRead;
		byte[] buf = new byte[1024];
		for (; (bytesRead = fis.read(buf)) != -1;)
			fos.write(buf, 0, bytesRead);
		fis.close();
		fos.close();
	}

	/**
	 * Check which OS is used
	 * 
	 * @return True if Windows
	 */
	public static boolean isWindows()
	{
		// The operating system is checked once and kept for all later calls.
		if (os == null)
		{
			if (OperatingSystemInfo.isOSWindows())
				os = "win";
			else
				os = "linux";
		}
		return os.equalsIgnoreCase("win");

	}

	/**
	 * Mark file as executable
	 * 
	 * @param fileName
	 *            File to mark
	 * @param controlInfo
	 * @throws ConfigFileException
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @throws IOException
	 */
	public static void markExecutable(String fileName, ControlInfo controlInfo) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException
	{

		// Check OS:
		if (isWindows())
		{
			Debug.println("executing chmod +x " + fileName);
		} else
			Command.executeCommand("chmod +x " + fileName, true, controlInfo, null);
	}

	/**
	 * Returns the new entry if entry has been edited
	 * 
	 * @param originIndex
	 *            Equals index of unchanged part of the entry
	 * @param originEntry
	 *            The initial entry
	 * @param changes
	 *            List with edited entries to be searched
	 * @param cutOutChar
	 *            String to separate values in the newEntry
	 * @return The new entry if entry has been edited else null
	 */
	public static String getNewChangedEntry(String originIndex, String originEntry, LinkedList changes, String cutOutChar)
	{
		Debug.println("SEARCHING FOR NEW CHANGED ENTRY for origin Entry " + originEntry + " originINdex " + originIndex);
		for (int i = 0; i < changes.size(); i++)
		{
			String fromList = changes.get(i).toString();
			// Each change is read as tokens, where token 1 is the index and token 3 the new entry;
			// token 2 is not used. If token 3 is absent, helpEntry is null and null is returned,
			// the same as no match.
			String cutFromList = getToken(fromList, cutOutChar, 1);
			String helpEntry = getToken(fromList, cutOutChar, 3);
			if (cutFromList.equals(originIndex) && !originEntry.equals(helpEntry))
				return helpEntry;
		}
		return null;
	}

	/**
	 * Cuts out c of value ands trims the value.
	 * 
	 * @param value
	 * @param c
	 *            char to cut out from value
	 * @return value without c
	 */
	public static String cutOutChar(String value, char c)
	{
		// Inner occurrences become spaces rather than being removed, so "a-b-" with '-' gives "a
		// b".
		String newValue = value.replace(c, ' ').trim();
		return newValue;
	}

	/**
	 * Check if a file exists
	 * 
	 * @param path
	 *            Absolutely path of the file
	 * @return True if the file exist
	 */
	public static boolean fileExists(String path)
	{
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Create a file
	 * 
	 * @param file
	 *            Name of the file
	 * @throws IOException
	 */
	public static void createFile(String file) throws IOException
	{
		File f = new File(file);
		if (!f.exists())
			f.createNewFile();
	}

	/**
	 * Creates a new gib file
	 * 
	 * @param file
	 *            Absolute path of file ot be created
	 * @throws IOException
	 */
	public static void createNewGibFile(String file) throws IOException
	{
		Helper.createFile(file);
		if (!Helper.isWindows())
			Runtime.getRuntime().exec(new String[] { "chmod", "644", file });
		else
			Debug.println("Set permissions to the new file!");
	}

	/**
	 * Delete file
	 * 
	 * @param file
	 *            Absolute path of file to be deleted
	 */
	public static void deleteFile(String file)
	{
		File f = new File(file);
		if (f.exists())
			f.delete();
	}

	/**
	 * Return Version of Gibraltar
	 * 
	 * @return Gibraltar Version
	 */
	public static String getGibraltarVersion() throws IOException
	{
		try
		{
			if (version == null)
			{
				BasicConfigHandler cCH;
				if (OperatingSystemInfo.isOSWindows())
					cCH = new CommonConfigHandler(
						ConfigFile.getConfigDir() + "gibraltar/version",
						"",
						"#",
						"\n",
						false,
						null);
				else
					cCH = new CommonConfigHandler("/system/etc-static/gibraltar/version", "", "#", "\n", false, null);
				// The value read first is kept in a static field until setVersionNull is called.
				version = cCH.readLine();
			}

			return version;

		} catch (ConfigFileException e)
		{
			// On ConfigFileException a fixed message is returned instead of throwing. Nothing is
			// cached, so the next call reads the file again.
			ErrorLog.log("Exception at Helper.getGibraltarVersion");
			ErrorLog.log(e);
		}
		return "exception at Helper.getGibraltarVersion";
	}

	/**
	 * Sets the value of version to null so that it can be newly set
	 */
	public static void setVersionNull()
	{
		version = null;
	}

	/**
	 * Get the edited hostname
	 * 
	 * @return The hostname
	 * @throws IOException
	 */
	public static String getHostname() throws FileNotFoundException, IOException
	{
		try
		{
			if (hostname == null)
			{
				ConfigAdapter configAdapter =
					new ConfigAdapter(ConfigFile.getConfigDir() + File.separator + "hostname");
				// Cached like the version; setHostnameNull forces the next call to read the file
				// again.
				hostname = configAdapter.readLine();
			}

			return hostname;
		} catch (ConfigFileException e)
		{
			ErrorLog.log("Exception at Helper.getHostname");
			ErrorLog.log(e);
		}
		return "exception at Helper.getHostname";
	}

	/**
	 * sets the value of hostname to null so that it can be set new
	 */
	public static void setHostnameNull()
	{
		hostname = null;
	}

	/**
	 * Get the critical IP of the Interface used by client
	 * 
	 * @param iCH
	 *            Source of the IP-addresses to choose from
	 * @param controlInfo
	 * @return The critical IP or null if none is found
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ExitCodeException
	 * @throws ElementNotFoundException
	 * @throws ConfigFileException
	 */
	public static String getCriticalIP(InterfaceConfigHandler iCH, ControlInfo controlInfo)
		throws SyntaxException, SemanticException, MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ExitCodeException, ElementNotFoundException,
		ConfigFileException
	{
		String criticalIP = null;
		for (int i = 0; i < iCH.getMultiplicity(); i++)
		{
			// Addresses are read from address_1_1 up to address_1_n, each as "address/mask". The
			// first one whose subnet contains the client's remote address is returned, and null if
			// none does.
			String ip = iCH.getValue("address_1_" + (i + 1));
			boolean criticalIp =
				Helper.checkIPsInSubnet(ip, ip.substring(0, ip.indexOf("/")), controlInfo.getRequest().getRemoteAddr());
			if (criticalIp == true)
			{
				criticalIP = ip;
				break;
			}
		}
		return criticalIP;
	}

	/**
	 * Checks if an ip is critical
	 * 
	 * @param criticalIP
	 * @param controlInfo
	 * @return True if ip is critical
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ExitCodeException
	 * @throws ElementNotFoundException
	 * @throws ConfigFileException
	 */
	public static boolean isCriticalIP(String criticalIP, ControlInfo controlInfo)
		throws SyntaxException, SemanticException, MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ExitCodeException, ElementNotFoundException,
		ConfigFileException
	{

		int i = 0;
		String ip = criticalIP;
		boolean criticalIp =
			Helper.checkIPsInSubnet(ip, ip.substring(0, ip.indexOf("/")), controlInfo.getRequest().getRemoteAddr());
		return criticalIp;
	}

	/**
	 * Replaces the line breaks with break tags
	 * 
	 * @param output
	 * @param controlInfo
	 * @return value with line breaks
	 */
	public static String convertToHTML(String output, ControlInfo controlInfo)
	{
		if (Helper.isBlank(output))
		{
			try
			{
				// Blank output is replaced by the localized noSystemOutput text. Language file
				// errors give fixed English messages instead of throwing.
				String temp = controlInfo.getLangSession().getText("noSystemOutput");
				return temp;
			} catch (IOException e)
			{
				return "Unexpected Error. Please contact Administrator (Error: Necessary language file not found )";
			} catch (JDOMException e)
			{
				return "Unexpected Error. Please contact Administrator (Error: Language file not valid)";
			} catch (LanguageElemNotFoundException e)
			{
				return "Unexpected Error. Please contact Administrator ";
			}
		} else
		{
			// StringTokenizer skips empty tokens, so blank lines vanish: "a\n\nb" becomes
			// "a<br>b<br>".
			StringTokenizer st = new StringTokenizer(output, "\n");
			String values = "";

			while (st.hasMoreTokens())
			{
				values = values + st.nextToken() + "<br>";
			}

			return values;
		}
	}

	/**
	 * Get subnet mask
	 * 
	 * @param address
	 * @return The subnet mask
	 * @throws SemanticException
	 * @throws SyntaxException
	 */
	public static String getSubnetMask(String address) throws SemanticException, SyntaxException
	{
		IPv4SubnetMask subnetMask = new IPv4SubnetMask(address);
		String mask = "";
		long mval = subnetMask.getMaskBinaryValue();
		long byte1 = (mval >> 24) % 256;
		if (byte1 < 0)
			byte1 += 256;

		mask += byte1 + ".";
		byte1 = (mval >> 16) % 256;
		if (byte1 < 0)
			byte1 += 256;
		mask += byte1 + ".";
		byte1 = (mval >> 8) % 256;
		if (byte1 < 0)
			byte1 += 256;
		mask += byte1 + ".";
		byte1 = mval % 256;
		if (byte1 < 0)
			byte1 += 256;
		mask += byte1;

		return mask;

	}

	/**
	 * Counts the set bits of the given mask, e.g. 24 for 255.255.255.0
	 * 
	 * @param mask
	 * @return The number of set bits
	 * @throws SyntaxException
	 * @throws SemanticException
	 */
	public static int getMaskValue(String mask) throws SyntaxException, SemanticException
	{
		IPv4 mask2 = new IPv4(mask);
		int m = mask2.getBinaryValue();
		int counter = 0;
		for (int i = 0; i < 32; i++)
		{
			if ((m & 0x80000000) == 0x80000000)
				counter = counter + 1;
			m = m << 1;

		}
		return counter;
	}

	/*
	 * Rounds to values to x.x (1 decimal place)
	 */
	public static double round(double value)
	{
		DecimalFormat decimalFormat = new DecimalFormat("0.0");
		String adjsutedValue = decimalFormat.format(value);
		// DecimalFormat follows the default locale, which may use a comma as decimal separator.
		// The comma is turned into a point so parseDouble accepts it. For example, 3.14159 gives
		// 3.1.
		adjsutedValue = adjsutedValue.replace(',', '.');
		return Double.parseDouble(adjsutedValue);
	}

	/**
	 * Decides if all entries are in both of the given lists
	 * 
	 * @param list1
	 *            First list to be compared
	 * @param list2
	 *            Second list to be compared
	 * @return True if every entries of the first list are in both lists
	 */
	public static boolean listsEqual(LinkedList list1, LinkedList list2)
	{
		if (list1.size() != list2.size())
			return false;
		// Equal sizes plus containsAll ignore how often entries occur, so [a,a,b] and [a,b,b]
		// count as equal.
		return list1.containsAll(list2);
	}

	/**
	 * Creates a list with entries contained in the second list but not in the first
	 * If an entry is contained in the first but not in the second it will also be in the returning list
	 * 
	 * @param list1
	 * @param list2
	 * @return The entries contained in only one of the lists
	 */
	public static LinkedList getChanges(LinkedList list1, LinkedList list2)
	{
		LinkedList changedList = new LinkedList();
		// compare list2 with list1
		for (int i = 0; i < list2.size(); i++)
		{
			String entry = (String) list2.get(i);
			// Entries only in list2 come first, then those only in list1. Entries repeated in
			// list2 are added once per occurrence.
			if (list1.contains(entry) == false)
				changedList.add(entry);
		}
		// compare list1 with list2
		for (int i = 0; i < list1.size(); i++)
		{
			String entry = (String) list1.get(i);
			if (list2.contains(entry) == false && changedList.contains(entry) == false)
				changedList.add(entry);
		}
		return changedList;
	}

	/**
	 * Get the index of value in array
	 * 
	 * @param array
	 * @param value
	 * @return The index of value in array or -1 if not existing
	 */
	public static int getIndex(String array[], String value)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * Creates a list with one value and returns it
	 * 
	 * @param value
	 * @return The single list
	 */
	public static LinkedList getSingleList(String value)
	{
		LinkedList singleList = new LinkedList();
		singleList.add(value);
		return singleList;
	}

	/**
	 * Determines the entries of the first list that are not contained in the second
	 * 
	 * @param list1
	 * @param list2
	 * @return All the entries of the first list that are not contained in the second
	 */
	public static LinkedList getDeletions(LinkedList list1, LinkedList list2)
	{
		LinkedList deletions = new LinkedList();
		for (int i = 0; i < list1.size(); i++)
		{
			String entry = (String) list1.get(i);
			if (list2.contains(entry) == false)
				deletions.add(entry);
		}
		return deletions;
	}

	/**
	 * Prints all entries with Debug
	 * 
	 * @param list
	 *            List to be printed out
	 */
	public static void printList(List list)
	{
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
			Debug.println((String) iterator.next());
	}

	/**
	 * Prints all entries with Debug
	 * 
	 * @param array
	 *            Array to be printed out
	 */
	public static void printArr(Object array[])
	{
		for (int i = 0; i < array.length; i++)
			Debug.println(array[i].toString());
	}

	/**
	 * Get the device the IP is bound to
	 * 
	 * @param ip
	 * @param controlInfo
	 * @return The device the IP is bound to
	 * @throws ExitCodeException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ForbiddenCommandException
	 * @throws ElementNotFoundException
	 * @throws ConfigFileException
	 */
	public static String getDeviceOfIP(String ip, ControlInfo controlInfo) throws ExitCodeException, SyntaxException, SemanticException, MultiplicityException,
		LanguageElemNotFoundException, JDOMException, IOException, ForbiddenCommandException, ElementNotFoundException, ConfigFileException
	{
		Network network = new Network();
		DatatypeHandler DHPairs[][] = null;
		DHPairs = network.getExportData("deviceList", controlInfo);
		String s = null;
		for (int i = 0; i < DHPairs[0].length; i++)
		{
			// DHPairs[0] holds device names and DHPairs[1] the matching "address/mask" values at
			// the same index. Only the address part is compared, and the first match wins.
			if (DHPairs[1][i].toString().substring(0, DHPairs[1][i].toString().indexOf("/")).equals(ip))
				return DHPairs[0][i].toString();
		}
		return null;
	}

	/**
	 * Strips the mask from IP /4 is assumed
	 * 
	 * @param mask
	 *            String containing the mask ex: 192.168.5.12/24
	 * @return IP as string ex: 192.168.5.12
	 */
	public static String getIPOfMask(String mask)
	{
		if (mask == null)
			return "";
		// A null mask returns "". A value without "/" throws StringIndexOutOfBoundsException.
		return mask.substring(0, mask.indexOf("/"));
	}

	/**
	 * Get the sub mask of the IP
	 * 
	 * @param ip
	 * @param controlInfo
	 * @return The sub mask of the IP
	 * @throws ExitCodeException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ForbiddenCommandException
	 * @throws ElementNotFoundException
	 * @throws ConfigFileException
	 */
	public static IPv4SubnetMask getSubnetMaskOfIP(String ip, ControlInfo controlInfo)
		throws ExitCodeException, SyntaxException, SemanticException, MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ForbiddenCommandException,
		ElementNotFoundException, ConfigFileException
	{
		Network network = new Network();
		DatatypeHandler DHPairs[][] = null;
		DHPairs = network.getExportData("deviceList", controlInfo);
		String s = null;
		for (int i = 0; i < DHPairs[0].length; i++)
		{
			// The entries of DHPairs[1] must be IPv4SubnetMask instances for this cast.
			if (DHPairs[1][i].toString().substring(0, DHPairs[1][i].toString().indexOf("/")).equals(ip))
				return (IPv4SubnetMask) DHPairs[1][i];
		}
		return null;
	}

	/**
	 * Converts an array of Objects to an array of Strings
	 * 
	 * @param oArray
	 *            Objects to be converted
	 * @return Converted array of Objects
	 */
	public static String[] convertToStringArr(Object oArray[])
	{
		String sArray[] = new String[oArray.length];
		for (int i = 0; i < sArray.length; i++)
			sArray[i] = oArray[i].toString();

		return sArray;
	}

	/**
	 * Joins the entries of the list, each followed by a line break
	 * 
	 * @param list
	 * @return The joined entries
	 */
	public static String convertListToString(List list)
	{
		String string = "";
		for (int i = 0; i < list.size(); i++)
		{
			string = string + (String) list.get(i);
			string = string + "\n";
		}
		return string;
	}

	/**
	 * Single Bytes to KB, MB or GB
	 * 
	 * @param bytes
	 * @param unit
	 * @return Number on byte to unit
	 */
	public static String convertBytesTo(String bytes, String unit)
	{
		// Integer division truncates, so "1536" in KB gives "1" and anything below 1 GB gives "0"
		// in GB. An unknown unit returns the value unchanged, and a non-numeric string throws
		// NumberFormatException.
		long ibytes = new Long(bytes).longValue();
		if (unit.equalsIgnoreCase("KB"))
			ibytes = ibytes / 1024;
		else if (unit.equalsIgnoreCase("MB"))
			ibytes = ibytes / (1024 * 1024);
		else if (unit.equalsIgnoreCase("GB"))
			ibytes = ibytes / (1024 * 1024 * 1024);

		return new String(Long.toString(ibytes));
	}

	/**
	 * Convert to Bytes from KB, MB or GB
	 * 
	 * @param number
	 * @param unit
	 * @return Number multiplied with unit
	 */
	public static String convertToBytes(String number, String unit)
	{
		// An unknown unit returns the number unchanged.
		long ibytes = new Long(number).longValue();
		if (unit.equalsIgnoreCase("KB"))
			ibytes = ibytes * 1024;
		else if (unit.equalsIgnoreCase("MB"))
			ibytes = ibytes * (1024 * 1024);
		else if (unit.equalsIgnoreCase("GB"))
			ibytes = ibytes * (1024 * 1024 * 1024);

		return new String(Long.toString(ibytes));
	}

	/**
	 * Searches all parameters which start with "button" for the one pressed
	 * 
	 * @param request
	 * @return "submit_0" : If the submit is activated Otherwise: The name of
	 *         the pressed button
	 */
	public static String getPressedButton(HttpServletRequest request)
	{

		// A form submitted by script sets fakeSubmitButton to "1", and this takes precedence over
		// any button parameter.
		if (Helper.nullToValue(request.getParameter("fakeSubmitButton"), "").equals("1"))
		{
			return "submit_0";
		} else
		{
			Enumeration parameterNames = request.getParameterNames();
			String parameter = "";
			boolean foundButton = false;

			while (parameterNames.hasMoreElements() && !foundButton)
			{
				String helpString = (String) parameterNames.nextElement();
				if (helpString.startsWith("button"))
				{
					// image buttons send their name with a two character suffix (".x" / ".y")
					if (helpString.indexOf(".") != -1)
						parameter = helpString.substring(helpString.indexOf("_") + 1, helpString.length() - 2);
					else
						parameter = helpString.substring(helpString.indexOf("_") + 1, helpString.length());

					foundButton = true;

				}
			}
			return parameter;
		}
	}

	/**
	 * Converts a list of Strings to an array of Strings
	 * 
	 * @param list
	 * @return The entries of the list as array
	 */
	public static String[] convertListToStringArr(List list)
	{
		String array[] = new String[list.size()];
		int i = 0;
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			array[i] = (String) iterator.next();
			i++;
		}
		return array;
	}

	/**
	 * Return all used entries that are not in the excludeEntries
	 * 
	 * @param totalEntries
	 *            Array with all possible entries
	 * @param excludeEntries
	 *            Array of entries not to be in result
	 * @return Entries used with the exclusion of excludeEntries
	 */
	public static LinkedList getMissingEntries(String totalEntries[], String excludeEntries[])
	{
		LinkedList missingEntries = new LinkedList();
		Hashtable totalEntriesHashtable = new Hashtable();
		Hashtable excludeEntriesHashtable = new Hashtable();
		for (int i = 0; i < totalEntries.length; i++)
			totalEntriesHashtable.put(totalEntries[i], totalEntries[i]);

		for (int i = 0; i < excludeEntries.length; i++)
			excludeEntriesHashtable.put(excludeEntries[i], excludeEntries[i]);

		// Hashtable removes duplicates and gives no input order, so the result order is not that
		// of totalEntries. Null entries are rejected by Hashtable.
		for (Enumeration enumeration = totalEntriesHashtable.elements(); enumeration.hasMoreElements();)
		{
			String helpString = enumeration.nextElement().toString();
			if (!excludeEntriesHashtable.containsKey(helpString))
				missingEntries.add(helpString);
		}

		return missingEntries;
	}

	/**
	 * Creates a list with the values of all elements in the array
	 * 
	 * @param oArray
	 * @return List with array values
	 */
	public static LinkedList convertArrToList(Object[] oArray)
	{
		LinkedList list = new LinkedList();

		for (int i = 0; i < oArray.length; i++)
			list.add(oArray[i]);

		return list;
	}

	/**
	 * Creates an array with one value
	 * 
	 * @param value
	 * @return The single array
	 */
	public static String[] getSingleArr(String value)
	{
		String singleArr[] = new String[1];
		singleArr[0] = value;
		return singleArr;
	}

	/**
	 * Sorts the given entries based on ranking
	 * <p />
	 * Input arrays have to be of the same length. The order is determined by
	 * RankingComparator.
	 * 
	 * @param objectRanks
	 *            Rank of the String on the same position in the array entries
	 * @param entries
	 *            List to be sorted
	 * @return The entries sorted by rank
	 * @see at.gibraltar.webadmin.base.system.RankingObject
	 * @see at.gibraltar.webadmin.base.system.RankingComparator
	 */
	public static String[] sort(int objectRanks[], String entries[])
	{
		RankingObject toBeSorted[] = new RankingObject[entries.length];
		for (int i = 0; i < entries.length; i++)
			toBeSorted[i] = new RankingObject(objectRanks[i], entries[i]);

		Arrays.sort(toBeSorted, new RankingComparator());
		String sortedList[] = new String[toBeSorted.length];
		for (int i = 0; i < toBeSorted.length; i++)
			sortedList[i] = toBeSorted[i].o.toString();

		return sortedList;
	}

	/**
	 * Get element of position in string
	 * 
	 * @param line
	 *            Input String
	 * @param delimiters
	 *            Seperator String
	 * @param wordNumber
	 *            number of word to be returned
	 * 
	 * @return <b>null</b> if wordNumber exceeds the number of tokens in line
	 *         Otherwise returns token
	 * @see java.util.StringTokenizer
	 */
	public static String getToken(String line, String delimiters, int wordNumber)
	{
		// wordNumber counts from 1. Consecutive delimiters count as one, so getToken("a::b", ":",
		// 2) is "b". A wordNumber of 0 or less, or larger than the token count, returns null.
		StringTokenizer st = new StringTokenizer(line, delimiters);
		int i = 0;
		String curStr = null;
		while (st.hasMoreElements() && i < wordNumber)
		{
			i++;
			curStr = st.nextToken();
		}
		if (i == wordNumber)
			return curStr;
		else
			return null;
	}

	/**
	 * Return token of wordNumber. Whitespase is the seperator character
	 * 
	 * @see at.gibraltar.webadmin.base.system.Helper#getToken
	 * @param line
	 * @param wordNumber
	 * @return String
	 */
	public static String getWhitespaceToken(String line, int wordNumber)
	{
		return getToken(line, " \t", wordNumber);
	}

	/**
	 * Tests whether value is blank, if so returns replaceBy else returns value
	 * 
	 * @param value
	 *            String which will be tested
	 * @param replaceBy
	 *            String with which value will be replaced if blank
	 * @return !isBlank(value) ? value : replaceBy
	 */
	public static String nullToValue(String value, String replaceBy)
	{
		// Blank values are replaced too, not only null, so "  " becomes replaceBy.
		if (!isBlank(value))
			return value;
		else
			return replaceBy;
	}

	/**
	 * Checks whether both ips are in a subnet. Logical AND is used
	 * 
	 * @param mask
	 *            String with address and mask of the subnet
	 * @param ip
	 *            String in form xxx.xxx.xxx.xxx of the subnet
	 * @param compareIP
	 *            String in form xxx.xxx.xxx.xxx to be compared
	 * @return True if ip and compareIP are in a subnet
	 * @throws SemanticException
	 * @throws SyntaxException
	 * @see at.gibraltar.webadmin.base.datainput.IPv4SubnetMask
	 */
	public static boolean checkIPsInSubnet(String mask, String ip, String compareIP) throws SemanticException, SyntaxException
	{
		IPv4SubnetMask cIPMask;
		IPv4 subnetIP;
		IPv4 cIP;
		cIPMask = new IPv4SubnetMask(mask);
		subnetIP = new IPv4(ip);
		cIP = new IPv4(compareIP);

		return (cIPMask.getBinaryValue() & subnetIP.getBinaryValue())
			== (cIPMask.getBinaryValue() & cIP.getBinaryValue());
	}

	/**
	 * Checks whether compName is a network address in a network
	 * 
	 * <p>
	 * networkAddress is a network address and compName can be a host or a network
	 * address
	 * </p>
	 * 
	 * @param networkAddress
	 *            String representing the subnet
	 * @param compName
	 *            String representing the host
	 * @return True if compName can be in the subnet
	 */
	public static boolean checkNetworkAddress(String networkAddress, String compName) throws SemanticException, SyntaxException
	{
		IPv4NetworkAddress netAdd1 = new IPv4NetworkAddress(networkAddress);
		IPv4NetworkAddress netAdd2 = null;
		try
		{
			// A value that is not a valid network address makes this constructor throw
			// SemanticException. It is then treated as a host address and its masked bits are
			// compared with those of the network.
			netAdd2 = new IPv4NetworkAddress(compName);
		} catch (SemanticException e)
		{
			IPv4 ip1 = new IPv4(compName);
			IPv4 nip1 = new IPv4(netAdd1.getIPValue());
			if ((netAdd1.getBinaryValue() & ip1.getBinaryValue()) == (netAdd1.getBinaryValue() & nip1.getBinaryValue()))
				return true;
			else
				return false;
		}
		IPv4 ip1 = new IPv4(netAdd1.getIPValue());
		IPv4 ip2 = new IPv4(netAdd2.getIPValue());
		long comparedValue = (~netAdd1.getBinaryValue()) | ip2.getBinaryValue();
		if ((netAdd1.getBinaryValue() & ip2.getBinaryValue())
			== (netAdd1.getBinaryValue() & ip1.getBinaryValue())
			&& (netAdd1.getBinaryValue() & comparedValue) == (netAdd1.getBinaryValue() & ip1.getBinaryValue()))
			return true;
		else
			return false;
	}

	/**
	 * Checks whether the ip is in the network
	 * 
	 * @param netAddress
	 *            String representing the subnet
	 * @param ip
	 *            String representing the host to be checked
	 * @return True if ip can be in the subnet
	 */
	public static boolean checkIPAddress(String netAddress, String ip) throws SemanticException, SyntaxException
	{
		IPv4NetworkAddress netAdd1 = new IPv4NetworkAddress(netAddress);
		IPv4 ip1 = new IPv4(ip);

		if ((netAdd1.getMaskBinaryValue() & netAdd1.getIPBinaryValue()) == (netAdd1.getMaskBinaryValue() & ip1.getBinaryValue()))
			return true;
		else
			return false;
	}

	/**
	 * Replaces all substrings of substr in str with the empty String ("")
	 * 
	 * @see at.gibraltar.webadmin.base.system.Helper#replaceAllStrings
	 * @param str
	 *            String to be searched and containing the substring that shall
	 *            be cut out
	 * @param substr
	 *            String to be cut out
	 * @return A string with all substrings cut out
	 */
	public static String cutOutString(String str, String substr)
	{
		return replaceAllStrings(str, substr, "");
	}

	/**
	 * Replaces all substrings of searchString in str with replaceString
	 * 
	 * @param str
	 *            String containing the substrings to be replaced
	 * @param replaceString
	 *            equals "" the return string is simmilar to cutOutString
	 * @return A string with all occurrences of searchString replaced by
	 *         replaceString
	 */
	public static String replaceAllStrings(String str, String searchString, String replaceString)
	{
		if (str == null)
		{
			return null;
		}
		if (searchString.length() == 0 || str.indexOf(searchString) == -1)
		{
			return str;
		}
		boolean finished = false;
		int from = 0;
		while (!finished)
		{
			int posSubString = str.indexOf(searchString, from);
			if (posSubString == -1)
			{
				finished = true;
			} else
			{
				// The search goes on behind the replacement, so a replacement that holds
				// searchString is not replaced again. Removing "ab" from "aabb" gives "ab".
				str = str.substring(0, posSubString) + replaceString + str.substring(posSubString + searchString.length(), str.length());
				from = posSubString + replaceString.length();
			}
		}
		return str;
	}

	/**
	 * Replaces all given characters by spaces and trims the result after each one
	 * 
	 * @param str
	 *            String with subString to replace
	 * @param chars
	 *            Chars to be cut out
	 * @return Modified str
	 */
	public static String replaceAllChars(String str, String chars)
	{
		String returnString = str;
		for (int i = 0; i < chars.length(); i++)
		{
			char c = chars.charAt(i);
			returnString = returnString.replace(c, ' ');
			// The trim after each character also removes spaces produced by earlier characters at
			// the ends.
			returnString = returnString.trim();
		}
		return returnString;
	}

	/**
	 * Tests whether entries of values are unique in the whole array
	 * @param values
	 *            String[]
	 * @return The index of the first non blank entry that occurs more than
	 *         once, else -1
	 */
	public static int checkMultipleValues(String[] values)
	{
		// A single entry cannot repeat. An empty array also returns -1 because the loops do not
		// run.
		if (values.length == 1)
			return -1;
		for (int i = 0; i < values.length; i++)
		{
			String s1 = values[i];
			for (int j = 0; j < values.length; j++)
			{
				// Blank entries never count as duplicates. The result is the first index whose
				// value occurs again anywhere, so {"a","b","a"} gives 0.
				if (!Helper.isBlank(s1) && s1.equals(values[j]) && i != j && s1.length() >= 1)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Creates a list with the filenames (not the full path) of all files (no
	 * directories) in the folder
	 * 
	 * @param folderName
	 *            Path to folder
	 * @return List with the filenames (not the full path) of all files (no
	 *         directories)
	 */
	public static LinkedList getFilesInFolder(String folderName)
	{
		LinkedList files = new LinkedList();
		File folder = new File(folderName);
		// listFiles returns null when folderName is not an existing directory.
		File filesInFolder[] = folder.listFiles();
		for (int i = 0; i < filesInFolder.length; i++)
		{
			if (filesInFolder[i].isFile())
				files.add(filesInFolder[i].getName());
		}
		return files;
	}

	/**
	 * Translates a substring of a string to an integer
	 * 
	 * <p>
	 * <b>Example </b><br>
	 * str = title_123 <br>
	 * int = cutIntOfString(str, str.indexOf("_") + 1) returns 123
	 * </p>
	 * 
	 * @param str
	 *            Input string
	 * @param pos
	 *            Position with in str where integer starts
	 * @return Integer found after pos
	 */
	public static int cutIntOfString(String str, int pos)
	{
		// Everything from pos to the end must be an integer, or NumberFormatException is thrown.
		// "title_123" with pos 6 gives 123.
		Integer i = new Integer(str.substring(pos, str.length()));
		return i.intValue();
	}

	/**
	 * Get the number after the last "_" of the label
	 * @param label
	 * @return The number after the last "_" or -1 if there is no "_"
	 */
	public static int getElementIndex(String label)
	{
		// "eth_12" gives 12. A text after the last "_" that is not a number throws
		// NumberFormatException.
		if (label.lastIndexOf("_") != -1)
			return cutIntOfString(label, label.lastIndexOf("_") + 1);
		else
			return -1;
	}

	/**
	 * Symmetry op getSubnetMask
	 * 
	 * @param subnetMask
	 *            As string
	 * @return Corresponding IPv4NetworkAddress for given subnetMask
	 * @throws SemanticException
	 * @throws SyntaxException
	 */
	public static IPv4NetworkAddress getNetworkAddress(String subnetMask) throws SemanticException, SyntaxException
	{
		IPv4SubnetMask mask = new IPv4SubnetMask(subnetMask);
		IPv4NetworkAddress networkAddress = new IPv4NetworkAddress((mask.getBinaryValue() & mask.getIPBinaryValue()), mask.getMask());

		return networkAddress;
	}

	/**
	 * Symmetry op getSubnetMask
	 * 
	 * @see at.gibraltar.webadmin.base.system.Helper#getSubnetMask
	 * @param subnetMask
	 *            As string
	 * @return Corresponding IPv4Broadcast for given subnetMask
	 * @throws SemanticException
	 * @throws SyntaxException
	 */
	public static IPv4Broadcast getBroadcastAddress(String subnetMask) throws SemanticException, SyntaxException
	{
		IPv4SubnetMask mask = new IPv4SubnetMask(subnetMask);
		IPv4Broadcast broadcastAddress =
			new IPv4Broadcast(mask.getIPBinaryValue() | ~(mask.getMaskBinaryValue()), mask.getMask());

		return broadcastAddress;
	}

	/**
	 * Creates an HTML class attribute
	 * @param classString
	 * @return The class attribute or "" if classString is null
	 */
	public static String getClassString(String classString)
	{
		if (classString != null)
			return " class=\"" + classString + "\" ";
		else
			return "";
	}

	/**
	 * Tests if str is blank string
	 * 
	 * @param str
	 *            String to be tested
	 * @return True if str is blank
	 */
	public static boolean isBlank(String str)
	{
		if (str == null)
			return true;
		// Catches both "" and whitespace-only strings, since trim removes every character up to
		// the space.
		if (str.trim().length() == 0)
			return true;
		if (str == "")
			return true;

		return false;
	}

	/**
	 * Get value of appropriate parameter in request
	 * 
	 * @param request
	 * @param row
	 *            Index of appropriate row
	 * @param parameter
	 *            Name of the parameter
	 * @param seperator
	 *            Seperator char
	 * @param skipNull
	 *            If true empty string will not be included
	 * @return The value of the parameter
	 */
	public static String getValueOfRequest(HttpServletRequest request, int row, String parameter, String seperator, boolean skipNull)
	{
		String value = null;

		for (int i = 1; i <= row; i++)
		{
			boolean paramIsNotNull = true;
			// Rows run from 1 to row, and the separator goes only between kept values. The result
			// is null when row is below 1 or every value is skipped.
			String newValue = request.getParameter(parameter + "_1_" + i);
			if (skipNull && isBlank(newValue))
				paramIsNotNull = false;

			if (paramIsNotNull)
			{
				if (value == null)
				{
					value = newValue;
				} else
				{
					value = value + seperator + newValue;
				}
			}
		}
		return value;

	}

	/**
	 *  Same function as above when multiple interfaces are supported
	 *  
	 *  <p>
	 *	The id of the fields of the table is changed
	 *	</p>
	 * 
	 * @param request
	 * @param row
	 * @param parameter
	 * @param seperator
	 * @param skipNull
	 * @param intNo
	 * @return The value of the parameter
	 */
	public static String getValueOfRequest(HttpServletRequest request, int row, String parameter, String seperator, boolean skipNull, int intNo)
	{
		String value = null;

		for (int i = 1; i <= row; i++)
		{
			boolean paramIsNotNull = true;
			// Same as above, with the interface number in place of the fixed 1 in the parameter
			// name.
			String newValue = request.getParameter(parameter + "_" + intNo + "_" + i);
			if (skipNull && isBlank(newValue))
				paramIsNotNull = false;

			if (paramIsNotNull)
			{
				if (value == null)
				{
					value = newValue;
				} else
				{
					value = value + seperator + newValue;
				}
			}
		}
		return value;

	}
	/**
	 * Collects the values of the given parameters for each row of the request
	 * 
	 * @param request
	 * @param row
	 * @param parameterArr
	 * @param seperator
	 * @param skipNull
	 * @param intNo
	 * @param ignoreEmptyEntries
	 * @return String[]
	 */
	private static final String[] getValueArrOfRequestInternal(
		HttpServletRequest request,
		int row,
		String parameterArr[],
		String seperator,
		boolean skipNull,
		int intNo,
		boolean ignoreEmptyEntries)
	{
		// Parameter names are built as name_intNo_row, with rows counted from 1. Each kept row
		// joins all parameters, each followed by the separator, so the values "x" and "y" with ";"
		// become "x;y;" with a trailing separator.
		String value[] = new String[row];
		int ignoreEntries = 0;
		for (int i = 0; i < row; i++)
		{
			boolean paramIsNull = false;
			String newValue = "";
			for (int j = 0; j < parameterArr.length; j++)
			{
				String param = request.getParameter(parameterArr[j] + "_" + intNo + "_" + (i + 1));
				// A blank value becomes a single space only when skipNull is false and
				// ignoreEmptyEntries is true. Otherwise string concatenation appends a missing
				// parameter as the text "null".
				if (!skipNull && Helper.isBlank(param) && ignoreEmptyEntries)
					param = " ";
				newValue = newValue + param + seperator;
				// With skipNull, one blank parameter drops the whole row, not just that value.
				if (skipNull && Helper.isBlank(param))
					paramIsNull = true;
			}

			if (paramIsNull == false)
			{
				// Counts the kept rows despite its name. The compacted array below is sized from
				// it.
				ignoreEntries++;
				value[i] = newValue;
			}
		}
		String newArrValue[] = null;
		int curArrIndex = 0;
		// With skipNull the result holds only the kept rows, in row order, and may be shorter than
		// row. Without it every row keeps its own index and no entry is null.
		if (skipNull)
		{
			newArrValue = new String[ignoreEntries];
			for (int i = 0; i < row; i++)
			{
				if (value[i] != null)
				{
					newArrValue[curArrIndex] = value[i];
					curArrIndex++;
				}
			}
			return newArrValue;
		} else
			return value;
	}

	/**
	 * 
	 * @param request
	 * @param row
	 * @param parameterArr
	 * @param seperator
	 * @param skipNull
	 * @param intNo
	 * @param ignoreEmptyEntries
	 * @return String[]
	 */
	public static String[] getValueArrOfRequest(
		HttpServletRequest request,
		int row,
		String parameterArr[],
		String seperator,
		boolean skipNull,
		int intNo,
		boolean ignoreEmptyEntries)
	{
		return getValueArrOfRequestInternal(request, row, parameterArr, seperator, skipNull, intNo, ignoreEmptyEntries);
	}

	/**
	 * 
	 * 
	 * @param request
	 * @param row
	 * @param searchVis
	 * @param seperator
	 * @param skipNull
	 * @param intNo
	 * @return String[]
	 */
	public static String[] getValueArrOfRequest(
		HttpServletRequest request,
		int row,
		String searchVis[],
		String seperator,
		boolean skipNull,
		int intNo)
	{
		return getValueArrOfRequestInternal(request, row, searchVis, seperator, skipNull, intNo, false);
	}

	/**
	 * Checks range between two numbers on correctness for accepting in webif. Correct ranges
	 * contain only numbers between 1 and 65535, the first not greater than the second
	 * 
	 * @param range
	 *            Range string to be checked for correctness
	 * @return Returns true if range is correct
	 */
	public static boolean isCorrectRange(String range)
	{
		boolean isValid = true;
		// The range has the form "first:second", and bounds must lie in 1..65535. Without a colon,
		// indexOfColon is -1 and the whole string is checked as the second bound, so "80" is
		// valid. ":80" leaves the first bound unchecked and is valid. "80:" leaves secondInt at 0,
		// so 80 > 0 makes it invalid. An empty string passes because neither part is checked.
		int indexOfColon = range.indexOf(":");
		int firstInt=0, secondInt=0;
	
		String errorSite = "";
		// we check only the 1th entry
		if (indexOfColon > 0)
		{
			String firstRange = range.substring(0, indexOfColon);
			try
			{
				firstInt = Integer.parseInt(firstRange);
				if (firstInt <= 0 || firstInt > 65535)
				{
					isValid = false;
				}
			} catch (NumberFormatException e)
			{
				isValid = false;
			}
		}
		// we check only the 2nd entry
		if (indexOfColon < range.length() - 1)
		{
			String secondRange = range.substring(indexOfColon + 1);
			try
			{
				secondInt = Integer.parseInt(secondRange);
				if (secondInt <= 0 || secondInt > 65535)
				{
					isValid = false;
				}
			} catch (NumberFormatException e)
			{
				isValid = false;
			}
		}
		// check second range is lower than first
		if (firstInt > secondInt)
		{
			// Equal bounds such as "80:80" are accepted; only a first bound above the second is
			// rejected.
			isValid = false;
		}

		return isValid;

	}

	/**
	 * Adds together values of a String Array separated by separate
	 *
	 * @param vis String[]
	 * @param separate String
	 * @return String
	 */
	public static String getStringFromArray(String[] vis, String separate)
	{
		String s = "";
		for (int i = 0; i < vis.length; i++)
		{
			// Each entry is trimmed, and the separator goes only between entries.
			s += vis[i].trim();
			if (i < vis.length - 1)
				s += separate;
		}
		return s;
	}

	/**
	 * Read out auto generated comment "generatedAutomatically"
	 *
	 * @param controlInfo ControlInfo
	 * @throws LanguageElemNotFoundException
	 * @throws IOException
	 * @throws JDOMException
	 * @return String
	 */
	public static String getAutoGeneratedComment(ControlInfo controlInfo)
		throws LanguageElemNotFoundException, IOException, JDOMException
	{
		// The two texts are joined without a separator.
		return controlInfo.getLangSession().getText("generatedAutomatically")
			+ controlInfo.getLangSession().getText(controlInfo.getModule());
	}

	/**
	 * Function is read a MAC adress for a specific Ethernet interface name
	 *
	 * @param ifName String
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @param controlInfo ControlInfo
	 * @throws IOException
	 * @throws ConfigFileException
	 * @return String
	 */
	public static String getMacFromIFName(String ifName, ControlInfo controlInfo)
		throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException
	{
		Network net = new Network();
		EthernetInfo etherNet[] = net.getEthernetInterfaceList(controlInfo, false);
		int i;
		for (i = 0; i < etherNet.length; i++)
		{
			if (etherNet[i].name.equals(ifName))
				break;
		}
		String value = "";
		// i equals the array length only when no interface name matched; "" is then returned.
		if (i != etherNet.length)
		{
			value = etherNet[i].macAddress;
		}

		return value;
	}

	/**
	 * Function is get a complete list of interfaces for a controlInfo
	 *
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @param controlInfo ControlInfo
	 * @throws IOException
	 * @throws ConfigFileException
	 * @return LinkedList<String>
	 */
	public static LinkedList getInterfacesList(ControlInfo controlInfo)
		throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException
	{
		Network net = new Network();
		EthernetInfo etherNet[] = net.getEthernetInterfaceList(controlInfo, false);
		LinkedList ll = new LinkedList();
		for (int i = 0; i < etherNet.length; i++)
			ll.add(etherNet[i].name);
		return ll;
	}

	/**
	 * Set the rules for NAT and Firewall automatically
	 * <p/>
	 * The NAT rules redirect to the new port and the Firewall rules
	 * accept the new port locally; the rules of the old port are removed
	 *
	 * @param controlInfo ControlInfo
	 * @param onActiveIFs Value passed to the NAT rules
	 * @param newPort New port which is set
	 * @param oldPort Old port which is deleted
	 * @param vis Interfaces the new rules are set for
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @throws ElementNotFoundException
	 * @throws FileNotFoundException
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ConfigFileException
	 */
	public static void setRuleForTransparency(
		ControlInfo controlInfo,
		String onActiveIFs,
		String newPort,
		String oldPort,
		String vis[])
		throws ExitCodeException,
			ForbiddenCommandException,
			ElementNotFoundException,
			FileNotFoundException,
			MultiplicityException,
			LanguageElemNotFoundException,
			JDOMException,
			IOException,
			ConfigFileException
	{
		LinkedList interfaces = Helper.getInterfacesList(controlInfo);

		for (int i = 0; i < interfaces.size(); i++)
		{
			// The rules of the old port are removed on every interface before the new ones are
			// inserted. If oldPort equals newPort, the rule is therefore set again on the
			// interfaces in vis. NAT removal is skipped for a blank oldPort.
			if ((!isBlank(oldPort))
				&& NAT.existsRule((String) interfaces.get(i), "", "", "", "", onActiveIFs, "TCP", "REDIRECT", oldPort, "1", controlInfo))
				NAT.removeRule((String) interfaces.get(i), "", "", "", "", onActiveIFs, "TCP", "REDIRECT", oldPort, "1", controlInfo);
			if (!isBlank((String) interfaces.get(i))
				&& Firewall.existsRule(
					(String) interfaces.get(i),
					"LOCAL",
					"",
					"",
					"",
					oldPort,
					"TCP",
					"ANY",
					"ACCEPT",
					Helper.getAutoGeneratedComment(controlInfo),
					controlInfo))
				Firewall.removeRule(
					(String) interfaces.get(i),
					"LOCAL",
					"",
					"",
					"",
					oldPort,
					"TCP",
					"ANY",
					"ACCEPT",
					"1",
					controlInfo);
		}
		// New rules are only inserted where none exists yet, so repeated calls do not create
		// duplicates. Blank interface names are skipped.
		for (int i = 0; i < vis.length; i++)
		{
			if ((!isBlank(vis[i]))
				&& (!NAT.existsRule(
					vis[i],
					"",
					"",
					"",
					"",
					onActiveIFs,
					"TCP",
					"REDIRECT",
					newPort,
					"1",
					controlInfo)))
				NAT.insertRule(
					vis[i],
					"",
					"",
					"",
					"",
					onActiveIFs,
					"TCP",
					"REDIRECT",
					newPort,
					"1",
					Helper.getAutoGeneratedComment(controlInfo),
					controlInfo);

			if ((!isBlank(vis[i]))
				&& !Firewall.existsRule(
					vis[i],
					"LOCAL",
					"",
					"",
					"",
					newPort,
					"TCP",
					"ANY",
					"ACCEPT",
					Helper.getAutoGeneratedComment(controlInfo),
					controlInfo))
				Firewall.insertRule(
					vis[i],
					"LOCAL",
					"",
					"",
					"",
					newPort,
					"TCP",
					"ANY",
					"ACCEPT",
					"1",
					Helper.getAutoGeneratedComment(controlInfo),
					controlInfo);
		}
	}

	/**
	 * Get a random Integer converted to a string
	 * @param ceil of the random number
	 * @return Random number converted to a string
	 */
	public static String getRandomIntAsString(int ceil)
	{
		Random random = new Random();
		// The result lies in 0..ceil-1; Random.nextInt throws IllegalArgumentException for a ceil
		// of 0 or less.
		return new String(new Integer(random.nextInt(ceil)).toString());
	}

	/**
	 * Get new entry and replace an entry direct att a special position of the
	 * config file.
	 * <p />
	 * If SearchLabel doesn't exist the new entry is added at the end of the config
	 * file if posLabel is empty, otherwise after the line of posLabel.
	 * 
	 * <p/>
	 * Example for use: addOrReplaceLine(enhancedConfigHandler, "hostname",
	 * "hostname=" + hostnameState.title,
	 * "# GENERAL SETTINGS");
	 *
	 * @param enhancedConfigHandler
	 * @param searchLabel
	 *            String
	 * @param newEntry
	 *            String
	 * @param posLabel
	 *            If the posLabel is empty the new line will added at the end of the file.
	 * @return ConfigAdapter
	 */
	public static ConfigAdapter addOrReplaceLine(
		ConfigAdapter enhancedConfigHandler,
		String searchLabel,
		String newEntry,
		String posLabel)
	{

		int pos = enhancedConfigHandler.getPos(searchLabel);
		if (pos < 0)
		{
			if (isBlank(posLabel))
			{
				enhancedConfigHandler.addLine(newEntry);
			} else
			{

				int posLabelValue = enhancedConfigHandler.getPos(posLabel);
				// Insertion happens only for a position greater than 0. If posLabel is not found,
				// or is at position 0, nothing is added and the handler is returned unchanged.
				if (posLabelValue > 0)
					enhancedConfigHandler.addLine(posLabelValue + 1, newEntry);
			}
		} else
		{
			// An existing searchLabel line is replaced in place; posLabel is then not used.
			enhancedConfigHandler.replaceLine(pos, newEntry);
		}
		return enhancedConfigHandler;
	}

} // class File: Helper.java
