/*
 * Reads and edits the "config setup" section of ipsec.conf and turns its values and the known
 * IPSec connections and network devices into HTML fragments for the admin page. A
 * CommonConfigHandler reads and writes the interfaces and nat_traversal keys, and commitHandler
 * closes and commits its changes. The inherited line-based methods locate the section's first and
 * last line once, in the constructor, so that setValue can rewrite the interfaces line. getValue
 * works as a template lookup: keys of the form type_index are resolved against the connection,
 * interface and ethernet arrays held by the handler, and any key it does not recognise is returned
 * unchanged.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 * This handler manages the basic settings of IPSec like starting and
 * stopping the service.
 */
public class BasicIPSecConfigHandler extends BasicConfigHandler
{
	//config setup file
	public static final String FILE_NAME = "ipsec.conf";
	/**
	 * Scanning for the section starts at this header and stops at the first line beginning with
	 * "conn ".
	 */
	private static final String CONFIG_SETUP = "config setup";
	private static final String COMMENT = "#";

	private static final String INTERFACENAME = "interfaceName";
	
	public static final String DEFAULTROUTE = "%defaultroute";

	public static final String INTERFACE = "interface";
	public static final String INTERFACES = "interfaces";
	
	public static final String INTERFACEOPTION = "interfaceOption";
	public static final String NAT_TRAVERSAL = "nat_traversal";
	
	public static final String DEVICE = "device";
	public static final String DEVICE_NAME = "deviceName";
	
	public static final String BUTTON_START = "button_start";
	public static final String BUTTON_STOP = "button_stop";
	public static final String BUTTON_ACTIVATE = "button_activate";
	public static final String BUTTON_DEACTIVATE = "button_deactivate";
	
	public static final String RADIO_DEFAULT = "radioDefault";
	public static final String RADIO_INTERFACES = "radioInterfaces";
	public static final String RADIO_IPSEC_MODE = "radioIPSecMode";
	
	/**
	 * Values of the RADIO_IPSEC_MODE radio group; getValue returns them for the RADIO_DEFAULT and
	 * RADIO_INTERFACES keys.
	 */
	public static final String IS_DEFAULT = "1";
	public static final String IS_INTERFACES = "2";

	/**
	 * Only the four-argument constructor sets these three fields, and the connection, interface
	 * and isPartOfIpsec lookups in getValue read them.
	 */
	private ConnectionInfo[] allConnections;
	private EthernetInfo[] allInterfaces;
	private CommonIpsecConfigHandler configSetupHandler;

	/**
	 * startLine is the "config setup" header line and endLine is the last line getLineNumber
	 * searches.
	 */
	private int startLine;
	private int endLine;
	
	/**
	 * Ethernet devices from Network; DEVICE keys index them from 1 and getNrOfDevices counts them.
	 */
	private EthernetInfo[] info;
	
	private ControlInfo ci;

	CommonConfigHandler commonHandler;
	
	/**
	 * Gathers a "label;device" entry each time a DEVICE lookup finds its device in the interfaces
	 * line.
	 */
	LinkedList deviceList = new LinkedList();

	/**
	 * Returns allConnections
	 */
	public ConnectionInfo[] getAllConnections()
	{
		return allConnections;
	}
	
	public void setInterfaceValue(String interfaces) throws MultiplicityException,
			ForbiddenCommandException, ElementNotFoundException
	{
		// Carriage returns and line feeds become spaces so the value cannot spill onto further
		// lines of the file.
		commonHandler.setValue(INTERFACES, toSingleLine(interfaces), ci);
	}
	
	public String getInferfaceValue() throws MultiplicityException, LanguageElemNotFoundException,
			JDOMException, IOException, ElementNotFoundException
	{
		return commonHandler.getValue(INTERFACES);
	}
	
	public void setTraversalValue(String natTraversal) throws MultiplicityException,
			ForbiddenCommandException, ElementNotFoundException
	{
		commonHandler.setValue(NAT_TRAVERSAL, toSingleLine(natTraversal), ci);
	}

	/**
	 * Keeps a configuration value on a single line of ipsec.conf.
	 */
	private static String toSingleLine(String value)
	{
		if(value == null)
		{
			return null;
		}
		// For example, "eth0\r\neth1" becomes "eth0  eth1", with one space for each removed
		// character.
		return value.replace('\r', ' ').replace('\n', ' ');
	}

	public void commitHandler() throws IOException
	{
		// The file is closed first and then committed together with the control info.
		commonHandler.closeFile();
		commonHandler.commit(ci);
	}

//----------------------------------------------------------------------------
	
	private final void initStartEndLine()
	{
		// Sets startLine and endLine, which getLineNumber needs before it can run.
		String line;
		int lineNumber;

		lineNumber = super.contains(CONFIG_SETUP, COMMENT);

		startLine = lineNumber;
		lineNumber = startLine;
		line = "";
		
		if(super.checkLineNumber(lineNumber))
		{
			line = super.readLine(lineNumber);
		}

		// Advances until a "conn " line, the end of the valid line numbers, or a null read.
		while(  super.checkLineNumber(lineNumber)
				&& !line.startsWith("conn ")
			 )
		{
			lineNumber++;
			line = super.readLine(lineNumber);
			if(line == null)
			{
				break;
			}
		}
		
		if(super.checkLineNumber(lineNumber))
		{
			endLine = lineNumber - 2;
		}
		else
		{
			endLine = lineNumber - 1;
		}
	}

	/**
	 * Returns the first line in startLine+1..endLine that is not a comment and contains key
	 * followed by '=' or a space.
	 */
	private final int getLineNumber(String key)
	{
		int lineNumber;
		String line = "";

		lineNumber = startLine + 1;
		line = super.readLine(lineNumber);

		// "\tinterfaces=..." stops the scan; "#interfaces=..." is passed over because isComment
		// reports it as a comment.
		while(  lineNumber <= endLine
				&&
				(  line.indexOf(key + "=") == -1 
				   && line.indexOf(key + " ") == -1
					|| super.isComment(line, COMMENT)
				)
			 )
		{
			lineNumber++;
			line = super.readLine(lineNumber);
		}

		// The result is -1 when the scan runs past the end of the section without finding the key.
		if(lineNumber > endLine)
		{
			return -1;
		}
		else
		{
			return lineNumber;
		}
	}

	public void setValue(String name, String value, ControlInfo info)
			throws MultiplicityException, ElementNotFoundException
	{
		if(name.equals(INTERFACES))
		{
			// Only the interfaces key is written here. Its whole line is replaced with a tab,
			// "interfaces=" and the flattened value, and any other name is ignored.
			super.replaceLine(getLineNumber(name), "\t" + INTERFACES + "=" + toSingleLine(value));
		}
	}

//----------------------------------------------------------------------------

	public String getValue(String key) throws MultiplicityException, ElementNotFoundException,
											  IOException, JDOMException,
											  LanguageElemNotFoundException
	{
		String interfaces;
		// Read once and defaulted to "" so the substring tests below can run even when the key is
		// missing.
		interfaces = Helper.nullToValue(commonHandler.getValue(INTERFACES), "");
		
		//get value of NAT_TRAVERSAL parameter
		if(key.equals(NAT_TRAVERSAL))
		{
			String value;
			// Any failure while reading nat_traversal is reported as "0", the same as a value
			// without "yes".
			try
			{
				value = commonHandler.getValue(NAT_TRAVERSAL);
			}
			catch(Exception e)
			{
				return "0";
			}
			if(value != null && value.indexOf("yes") != -1)
			{
				return "1";
			}
			else
			{
				return "0";
			}
		}
		
		//get tag of HTML selection fields
		if(key.equals(RADIO_DEFAULT))
		{
			// When neither radio test matches, these keys contain no underscore, so they fall
			// through to the final return of the key itself.
			if(interfaces.indexOf(DEFAULTROUTE) != -1)
			{
				return IS_DEFAULT;
			}
		}
		else if(key.equals(RADIO_INTERFACES))
		{
			if(interfaces.indexOf(DEFAULTROUTE) == -1)
			{
				return IS_INTERFACES;
			}
		}
		
		//get common defined constructs of this package
		if(!key.startsWith("%default") && key.indexOf("_") != -1)
		{
			// staticIndex stays 1 and forms the middle part of every button name built below.
			int dynamicIndex = 1;
			int staticIndex = 1;
	
			int elementIndex = Helper.getElementIndex(key);
			String type = key.substring(0, key.indexOf("_"));
			ConnectionInfo conInfo = null;
			
			//get connection information
			if(allConnections != null) conInfo = allConnections[elementIndex - 1];
			
			//differentiate to different connections
			if(type.equals(ConnectionInfo.LABEL))
			{
				return conInfo.label;
			}
			else if(type.equals(ConnectionInfo.LEFTSUBNET))
			{
				return conInfo.leftSubnet;
			}
			else if(type.equals(ConnectionInfo.RIGHT))
			{
				// A right side of "%any" is shown as the session's translated "any" text.
				if(conInfo.rightIP.equals("%any"))
				{
					return ci.getLangSession().getText("any");
				}
				else
				{
					return conInfo.rightIP;
				}
			}
			else if(type.equals(ConnectionInfo.LEFT))
			{
				if(conInfo.leftIP.equals(DEFAULTROUTE))
				{
					return ci.getLangSession().getText("dynamicBigLetters");
				}
				else
				{
					return conInfo.leftIP;
				}
			}
			else if(type.equals(ConnectionInfo.RIGHTSUBNET))
			{
				return conInfo.rightSubnet;
			}
			else if(type.equals(ConnectionInfo.CONNSTATUS))
			{
				// The fragment begins inside an open table cell: the status text, then two image
				// buttons in separate cells. For status -1 these are start and activate, for 0
				// start and deactivate, and for 1 deactivate and stop. For elementIndex 3 the
				// start button is named "button_start_1_3".
				String returnString = "";
				if(conInfo.status == -1)
				{
					returnString += conInfo.strStatus
								+ "</td><td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("startIPSec")
							    + "\" src=\""
							    + "../images/start.gif"
							    + "\" name=\"" + BUTTON_START
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" ></td>"
								+ "<td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("activateIPSec")
							    + "\" src=\""
							    + "../images/hourglass.gif"
							    + "\" name=\"" + BUTTON_ACTIVATE
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" >";
				}
				else if(conInfo.status == 0)
				{
					returnString += conInfo.strStatus
								+ "</td><td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("startIPSec")
							    + "\" src=\""
							    + "../images/start.gif"
							    + "\" name=\"" + BUTTON_START
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" ></td>"
								+ "<td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("deactivateIPSec")
							    + "\" src=\""
							    + "../images/stop.gif"
							    + "\" name=\"" + BUTTON_DEACTIVATE
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" >";
				}
				else if(conInfo.status == 1)
				{
					returnString += conInfo.strStatus
								+ "</td><td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("deactivateIPSec")
							    + "\" src=\""
							    + "../images/stop.gif"
							    + "\" name=\"" + BUTTON_DEACTIVATE
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" ></td>"
								+ "<td><input type=\"image\" "
								+ "onfocus=\"if(this.blur)this.blur()\""
								+ " title=\""
								+ ci.getLangSession().getText("stopIPSec")
							    + "\" src=\""
							    + "../images/hourglass.gif"
							    + "\" name=\"" + BUTTON_STOP
							    + "_"
							    + staticIndex
							    + "_"
							    + elementIndex
								+ "\" >";
				}
				else
				{
					// A status other than -1, 0 or 1 yields null.
					return null;
				}
				return returnString;
			}
			//get defined constructs for the interfaces
			else if(type.equals(INTERFACENAME))
			{
				return allInterfaces[elementIndex - 1].name;
			}
			else if(type.equals(INTERFACE))
			{
				// Yields "1" or "0" depending on whether the interface appears in the
				// configSetupFile's interfaces line.
				return isPartOfIpsec(allInterfaces[elementIndex - 1].name);
			}
			else if(type.equals(DEVICE))
			{
				String name = info[elementIndex - 1].name;
				String deviceLabel = "";
				
				// Example: with interfaces="ipsec0=eth0 ipsec1=eth1" and the device eth1, the
				// quotes are removed and the token ipsec1=eth1 matches, so the checkbox is checked
				// and labelled "eth1 (ipsec1)".
				if(interfaces.indexOf(name) != -1)
				{
					interfaces = interfaces.replace('"', ' ').trim();
					StringTokenizer st = new StringTokenizer(interfaces);

					String token;
					
					while(st.hasMoreTokens())
					{
						token = st.nextToken();
						if(Helper.getToken(token, "=", 2).equals(name))
						{
							deviceLabel = Helper.getToken(token, "=", 1);
						}
					}
					if(!Helper.isBlank(deviceLabel))
					{
						// This entry is added on every such lookup, so repeated calls add repeated
						// entries.
						deviceList.add(deviceLabel + ";" + name);
						return "<input type=\"checkbox\" checked value=\"" + name
								 + "\" name=\"" + DEVICE
								 + "_1_"
								 + elementIndex
								 + "\">"
								 + info[elementIndex - 1].name
								 + " (" + deviceLabel
								 + ")";
					}
					else
					{
						return "<input type=\"checkbox\" value=\"" + name
								 + "\" name=\"" + DEVICE
								 + "_1_"
								 + elementIndex
								 + "\">"
								 + info[elementIndex - 1].name;
					}
				}
				else
				{
					return "<input type=\"checkbox\" value=\"" + name
							 + "\" name=\"" + DEVICE
							 + "_1_"
							 + elementIndex
							 + "\">"
							 + info[elementIndex - 1].name;
				}
			}
		}
			
		// Any key not handled above is returned as it is.
		return key;
	}

	/**
	 * Returns interface list as string
	 */
	public String getInterfaceValue() throws MultiplicityException,
		ElementNotFoundException, IOException, JDOMException,
		LanguageElemNotFoundException
	{
		return commonHandler.getValue(INTERFACES);
	}

	/**
	 * Returns the number of ethernet devices
	 */
	public int getNrOfDevices() throws IOException, ForbiddenCommandException,
			ConfigFileException
	{
		// Counts the devices fetched at construction, not the current ones.
		return info.length;
	}

	/**
	 * Returns if the interface with the specified name
	 * is allocated by IPSec.
	 * @param interfaceName Name of the interface as eth0, ...
	 * @return "1" when the device is allocated for IPSec.<br>
	 * "0" when the device is not allocated for IPSec
	 */
	private final String isPartOfIpsec(String interfaceName) throws
		ElementNotFoundException, MultiplicityException,
		IOException, JDOMException, LanguageElemNotFoundException
	{
		String configSetupLine;
		String defaultValue = "0";

		String returnString = "0";
		configSetupLine = configSetupHandler.getValue(INTERFACES);
		// Each token of the interfaces line is compared by the device after its "=".
		if(configSetupLine != null)
		{
			// Quotes are replaced with spaces before tokenizing. A token without '=' is compared
			// as a whole, because indexOf returns -1 and the substring starts at 0.
			StringTokenizer st = new StringTokenizer(configSetupLine.replace('"', ' '));
			while(st.hasMoreTokens())
			{
				String token = st.nextToken();
				if(token.substring(token.indexOf('=') + 1).equals(interfaceName))
					returnString = "1";
			}
		}

		return returnString;
	}

	/**
	 * Returns the range of values in html
	 */
	public String getValueRangeInHtml(String name)
	{
		if(name.equalsIgnoreCase(RADIO_DEFAULT))
		{
			// The label is written as an HTML comment that holds a text key rather than visible
			// text.
			return "<input type=\"radio\" name=\""
							+ RADIO_IPSEC_MODE + "\" value=\""
							+ IS_DEFAULT + "\">"
							+ "<!--" + "ipsecViaDefaultRoute"
							+ "-->";
		}
		else if(name.equalsIgnoreCase(RADIO_INTERFACES))
		{
			return "<input type=\"radio\" name=\""
							+ RADIO_IPSEC_MODE + "\" value=\""
							+ IS_INTERFACES + "\">"
							+ "<!--" + "ipsecViaInterfaces"
							+ "-->";
		}
		else
		{
			// Any other name comes back unchanged, matching getValue's fallback.
			return name;
		}
	}

//----------------------------------------------------------------------------

	public BasicIPSecConfigHandler(ControlInfo ci)
								throws ExitCodeException,
									   ForbiddenCommandException,
									   FileNotFoundException,
									   IOException,
									   ConfigFileException
	{
		// The section bounds are computed from the file as it is read here, and getValue's
		// connection and interface lookups have no data from this constructor.
		super(ConfigFile.getConfigDir() + FILE_NAME);
		initStartEndLine();

		Network network = new Network();

		this.ci = ci;
		info = network.getEthernetInterfaceList(ci, true);

		//init common config handler
		commonHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + FILE_NAME,
									  "=",
									  "#",
									  "\n",
									  true,
									  "\t");

		commonHandler.setPutBefore(true);
	}

    public BasicIPSecConfigHandler(ConnectionInfo[] allConnections,
								   EthernetInfo[] allInterfaces,
								   String configSetupFile,
								   ControlInfo ci)
								throws ExitCodeException,
									   ForbiddenCommandException,
									   IOException,
									   ConfigFileException,
									   FileNotFoundException
    {
		// This constructor also stores the connection and interface arrays and opens the separate
		// configSetupFile, which isPartOfIpsec reads.
		super(ConfigFile.getConfigDir() + FILE_NAME);
		
		//init common config handler
		commonHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + FILE_NAME,
									  "=",
									  "#",
									  "\n",
									  true,
									  "\t");

		commonHandler.setPutBefore(true);
		
		initStartEndLine();
    	this.allConnections = allConnections;
   		this.allInterfaces = allInterfaces;
   		// Reads the file passed in as configSetupFile, not ipsec.conf, so INTERFACE lookups may
   		// see different content than the interfaces value read through commonHandler.
   		configSetupHandler = new CommonIpsecConfigHandler(configSetupFile, "=",
   									   					  "#", "\n", "\n");
   									   
   		this.ci = ci;
		info = new Network().getEthernetInterfaceList(ci, true);
	}
}
