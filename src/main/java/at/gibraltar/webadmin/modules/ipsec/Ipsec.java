/*
 * Manages IPsec settings for the web admin: the interfaces directive in ipsec.conf, one section
 * per connection, the secrets file, X.509 certificate files and the L2TP server settings, and it
 * drives connections through `ipsec auto` commands. Form handlers check request parameters, write
 * through config handlers, commit, and then restart services and add or remove firewall ACCEPT
 * rules for UDP 500, UDP 4500, ESP and AH. State set up by init is shared between calls:
 * getConnectionList fills allConnections, which reactOnButton indexes, and getConnStatus caches
 * the status command output in autoStatus. Renamed or deleted tunnel interfaces are announced
 * through EventHandler, and network InterfaceChanged events rewrite the interfaces directive.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.CommonString;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
import at.gibraltar.webadmin.base.datainput.IPv4NetworkAddress;
import at.gibraltar.webadmin.base.datainput.IPv4SubnetMask;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventHandler;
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
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;
import at.gibraltar.webadmin.modules.pptp.PPTPConfigHandler;
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.Hashtable;
import java.util.LinkedList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Serves as both the module entry point and an event listener, so one instance keeps connection
 * lists, status and errors between page requests; init must run before most instance methods.
 */
public class Ipsec implements ModuleInterface, EventListener{

	public static final String    CUSTOM="CUSTOM";
	/**
	 * Key under which every connection section is stored; each value holds the label on its first
	 * line and the section's key=value lines after it.
	 */
	public static final String    CONN="conn";
	public static final String    LEFTSUBNET="leftsubnet";
	public static final String    RIGHTIP="right";
	public static final String    LEFT_IP="left";
	public static final String    RIGHTSUBNET="rightsubnet";
	/**
	 * Markers searched for in the `ipsec auto --status` output by getConnStatus: "erouted" means
	 * running, "unrouted" means standby, and the SA text upgrades a connection to running.
	 */
	public static final String    EROUTED="erouted";
	public static final String    UNROUTET="unrouted";
	public static final String    IPSEC_ESTABLISHED="IPsec SA established";

	/**
	 * Export data id answered by getExportData with the ipsec-to-device interface pairs.
	 */
	public static final String IPSEC_INTERFACES="ipsecInterfaces";

	/**
	 * Event names: the first is fired by saveBasicValues and also received from the network
	 * module; the second is fired when a tunnel's device disappears from the list.
	 */
	public static final String INTERFACE_CHANGED_EVENT="InterfaceChanged";
	public static final String INTERFACE_DELETED_EVENT="InterfaceDeleted";

  /**Konstante fuer IP-Sec Status aktiv*/
  public static final int RUNNING=1;
  /**Konstante fuer IP-Sec Status Standby*/
  public static final int STANDBY=0;
  /**Konstante fuer IP-Sec Status deaktiviert - keine Verbindung vorhanden!*/
  public static final int DEACTIVATED=-1;
  /**
   * Connection labels that getConnectionList skips and checkNewLabel refuses as new names; filled
   * only by init, so it stays empty before init runs.
   */
  private LinkedList ignoredConns=new LinkedList();
	/**
	 * Reads the whole connection config; getConnectionList and saveDetailValues replace it with a
	 * fresh instance, and checkNewLabel and getConfigSetup read from it, so they see the file as
	 * it was at the last replacement.
	 */
	private CommonIpsecConfigHandler handler;
	/**
	 * Created lazily by getConnectionList or saveDetailValues; saveDetailValues writes preshared
	 * keys through it and commits it after a successful save.
	 */
	private SecretsConfigHandler secretsHandler;
	/**
	 * Cached output of the status command. init sets it to the empty string so the first
	 * getConnStatus call runs the command; nothing in this class clears it afterwards, so later
	 * lookups read that first snapshot.
	 */
	private String autoStatus;
	/**
	 * Result of the latest getConnectionList call, in config order without ignored and %default
	 * sections; reactOnButton turns the 1-based number in a button name into an index here.
	 */
	private ConnectionInfo[] allConnections;
	/**
	 * Connection picked by the last reactOnButton action; getCurLabel reads its label.
	 */
	private ConnectionInfo curConn;
	private ConnectionInfo defaultConn;
	/**
	 * Ethernet interfaces read once in init; getInterfaceList hands out this same array, which is
	 * null before init.
	 */
	private EthernetInfo[] allInterfaces;

	/**
	 * Collects translated messages from the check methods and getLeftNextHop; saveDetailValues and
	 * saveL2tpValues start a new one on each call and return it when any check fails.
	 */
	private ErrorMsgHandler errorHandler;

	/** aktueller Status von IPsec (RUNNING, STANDBY oder DEACTIVATED) */
  private int ipsecStatus;

	/**
	 * Always reports the module as configured, whatever the ControlInfo.
	 */
	public boolean isConfigured(ControlInfo info){
		return true;}

	public EthernetInfo[] getInterfaceList(){
		return allInterfaces;}

	/**@see ModuleInterface#getExportData*/
	public DatatypeHandler[][] getExportData(String dataID, ControlInfo info)
		throws MultiplicityException, ElementNotFoundException, SyntaxException
		, SemanticException, IOException, ConfigFileException,ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException
{
		// Any dataID other than IPSEC_INTERFACES returns null.
		DatatypeHandler[][]result=null;
    if (dataID.equals(IPSEC_INTERFACES)){
			// In interface mode the directive is split into pairs; in default-route mode there is
			// only one tunnel and no device list.
			if (!isActivatedForDefaultRoute()){

				CommonConfigHandler handler=new CommonConfigHandler(
					ConfigFile.getConfigDir()+"ipsec.conf","=","#","\n",true,"\t");
				String aSettings=handler.getValue("interfaces");
				// Quotes become spaces so the tokenizer sees only the pairs; for example
				// `"ipsec0=eth0 ipsec1=eth1"` yields the tokens ipsec0=eth0 and ipsec1=eth1.
				aSettings=aSettings.replace('"',' ').trim();
				StringTokenizer st=new StringTokenizer(aSettings);
				int i=0;
				// Row 0 holds the ipsec names and row 1 the devices, with one column per pair, so
				// `ipsec1=eth1` fills column 1 with "ipsec1" and "eth1".
				result=new DatatypeHandler[2][st.countTokens()];
				while (st.hasMoreTokens()) {
					String temp=st.nextToken();
					result[0][i] = new CommonString(Helper.getToken(temp,"=",1));
					result[1][i] = new CommonString(Helper.getToken(temp,"=",2));
					i++;
				}
			}
			else{
				// Only one row here, so callers must not expect a device row in default-route
				// mode.
				result=new DatatypeHandler[1][1];
				result[0][0]=new CommonString("ipsec0");
			}
    }
    return result;
	}

	/**
	 * Returns false only when the connection's section has no "right" value; any failure while
	 * opening the section propagates as an Exception.
	 */
	public static boolean hasRemoteIP(String connName,ControlInfo info)
		throws Exception
	{
		boolean result=true;

		SpecialIpsecConfigHandler handler=new SpecialIpsecConfigHandler(connName,info,false);
		if (handler.getValue(RIGHTIP)==null)
			result=false;
		return result;
	}

	/**
		@param date date as in ipsec_auto_status.txt in the following format: 2003-03-28:15:59:06
	 	@return 15:59:06 e.g.
	*/
	public static String getFormatedDate(String date)
	{
		// Drops everything before the first colon and joins the remaining parts again:
		// "2003-03-28:15:59:06" splits into 2003-03-28, 15, 59 and 06, which gives "15:59:06". An
		// empty string makes the first nextToken throw NoSuchElementException.
		StringTokenizer st=new StringTokenizer(date,":");
		String result="";
		st.nextToken();
		while (st.hasMoreTokens()){
			result+=st.nextToken();
			if (st.hasMoreTokens()) {
				result+=":";
			}
		}
		return result;
	}

	/**
	 * A missing nat_traversal value counts as "0", and only the exact string "1" turns the result
	 * true.
	 */
	public static boolean isNatTraversalActivated(ControlInfo info)
		throws ElementNotFoundException, JDOMException
		, LanguageElemNotFoundException, MultiplicityException
		, ConfigFileException, ExitCodeException, FileNotFoundException, ForbiddenCommandException, IOException
	{
		boolean result=false;
		BasicIPSecConfigHandler handler=new BasicIPSecConfigHandler(info);
		String val=handler.getValue("nat_traversal");
		val=Helper.nullToValue(val,"0");
		if (val.equals("1"))
			result=true;
		return result;
	}

	/**
	 * Uses a plain substring test, so any interface value containing "ipsec" (such as
	 * `"ipsec0=eth0"`) counts as activated, while `"%defaultroute"` or a missing value do not.
	 */
	public static boolean isInterfaceActivated(ControlInfo info)
		throws ElementNotFoundException, JDOMException
		, LanguageElemNotFoundException, MultiplicityException
		, ConfigFileException, ExitCodeException, FileNotFoundException, ForbiddenCommandException, IOException
	{
		boolean result=false;
		BasicIPSecConfigHandler handler=new BasicIPSecConfigHandler(info);
		String val=handler.getInferfaceValue();
		val=Helper.nullToValue(val,"");
		if (val.indexOf("ipsec")!=-1)
			result=true;
		return result;
	}

	/**
	 * True only when the stored value is exactly two double quotes, which is what saveBasicValues
	 * writes when every device row is blank.
	 */
	public static boolean isActivatedForNothing(ControlInfo info)
		throws ElementNotFoundException, JDOMException
		, LanguageElemNotFoundException, MultiplicityException
		, ConfigFileException, ExitCodeException, FileNotFoundException, ForbiddenCommandException, IOException
	{
		boolean result=false;
		BasicIPSecConfigHandler handler=new BasicIPSecConfigHandler(info);
		Debug.println(handler.getInferfaceValue());
		String val=handler.getInferfaceValue();
		val=Helper.nullToValue(val,"");
		if (val.equals("\"\""))
			result=true;
		return result;
	}

	/**
	 * Reads the radioDefault flag from the basic handler, unlike the instance method of the same
	 * name that searches ipsec.conf for %defaultroute; only "1" means true.
	 */
	public static boolean isActivatedForDefaultRoute(ControlInfo info)
		throws ElementNotFoundException, JDOMException
		, LanguageElemNotFoundException, MultiplicityException
		, ConfigFileException, ExitCodeException, FileNotFoundException, ForbiddenCommandException, IOException
	{
		boolean result=false;
		BasicIPSecConfigHandler handler=new BasicIPSecConfigHandler(info);
		String aDefaultInterface=handler.getValue("radioDefault");
		aDefaultInterface=Helper.nullToValue(aDefaultInterface,"");
		if (aDefaultInterface.equals("1"))
			result=true;
		return result;
	}

	/*
	 * @see at.gibraltar.webadmin.base.modules.EventListener#event(String, String, LinkedList, ControlInfo)
	 * Listener on network event interface changed
	 * @see EventHandler
	 */
	public void event(String origin, String event, LinkedList params, ControlInfo info) 
		throws IOException
    , FileNotFoundException
    , ConfigFileException
    , MultiplicityException
    , LanguageElemNotFoundException 
    , JDOMException
    , ElementNotFoundException
    , ForbiddenCommandException
	{
		// Only a network InterfaceChanged event changes anything; params must hold the old device
		// name at index 0 and the new one at index 1.
		Debug.println("IPSEC.event "+origin+" - "+event);
		if (origin.equals("network") && event.equals(INTERFACE_CHANGED_EVENT))
		{
			replaceInterfaceNames(
				params.get(0).toString(),
				params.get(1).toString(),
				info);
		}
		else if (origin.equals("network") && event.equals("IPAddressChanged"))
		{
		}
	}

  private final void replaceIps(String anIpName,ControlInfo info)
		throws IOException
    , FileNotFoundException
    , ConfigFileException
    , MultiplicityException
    , LanguageElemNotFoundException
    , JDOMException
    , ElementNotFoundException
    , ForbiddenCommandException
  {
  }

 /*	replaces all old interfacenames in the ipsec.conf interfacesDirecitve. This directive looks like following:
 	 interfaces="ipsec0=eth0 ipsec1=eth1 ipsec2=eth2 ipsec3=eth3"
 	<b>NOTE:</b>Parameter is taken from Event!!!!
 	@param oldName name of the interface before the change.
 	@param newName name of the interface after the change.*/
  private final void replaceInterfaceNames(String oldName,String newName,ControlInfo info)
		throws IOException
    , FileNotFoundException
    , ConfigFileException
    , MultiplicityException
    , LanguageElemNotFoundException
    , JDOMException
    , ElementNotFoundException
    , ForbiddenCommandException

  {
		// Rebuilds the directive pair by pair and writes it back only when some pair used the old
		// device; a %defaultroute token is neither matched nor copied into the rebuilt value.
		boolean wasChanged=false;
		CommonConfigHandler handler=new CommonConfigHandler(
			ConfigFile.getConfigDir()+"ipsec.conf","=","#","\n",true,"\t");
		handler.setPutBefore(true);
		String aSettings=handler.getValue("interfaces");
		aSettings=aSettings.replace('"',' ').trim();
		StringTokenizer st=new StringTokenizer(aSettings);
		String aNewSettings="";
		while (st.hasMoreTokens()) {
			String temp=st.nextToken();
			if (!temp.equals("%defaultroute")) {
				// Compares the device half of each pair: with oldName eth1 and newName eth2,
				// "ipsec0=eth0 ipsec1=eth1" becomes "ipsec0=eth0 ipsec1=eth2".
				if (Helper.getToken(temp,"=",2).equals(oldName)){
					aNewSettings += Helper.getToken(temp,"=",1)
						+ "=" + newName + " ";
					wasChanged=true;
				}
				else {
					aNewSettings += temp + " ";

				}
		  }
		}

		// The value is wrapped in quotes again, and closeFile comes before commit, the same order
		// every writer in this class uses.
		if (wasChanged==true) {
			handler.setValue("interfaces","\""+aNewSettings.trim()+"\"",false,info);
			handler.closeFile();
			handler.commit(info);
		}
  }

	/**returns next-hop-address of routingentry with most specific route (via network or default route)
	of existing routing-entry for leftsubnet
	@param info
	@param conn to establish
	*/
	private final String getLeftNextHop(ConnectionInfo conn,ControlInfo info)
		throws ExitCodeException, SyntaxException, SemanticException
		, MultiplicityException, LanguageElemNotFoundException
		, JDOMException
		, IOException
		, ForbiddenCommandException
	  , ElementNotFoundException
		, ConfigFileException
	{
		// Works out left's network from its subnet mask and then picks a gateway from the routing
		// table. Returns "" when no next hop is needed or none applies, a gateway address when one
		// applies, and null after adding an error when right cannot be reached.
		String result="";
		IPv4SubnetMask aSubnet=Helper.getSubnetMaskOfIP(conn.newLeft,info);
		IPv4NetworkAddress aNetwork=Helper.getNetworkAddress(aSubnet.toString());

		Network net=new Network();
		// routeList row 0 holds the next hops and row 1 the destinations; the last column is read
		// as the default route.
		DatatypeHandler[][]data=net.getExportData("routeList",info);
		// checks if right lies in left subnet (local is tunneled!)
		if (conn.newRight.equals("%any")==false
			&& Helper.checkIPsInSubnet(aSubnet.toString(),conn.newLeft,conn.newRight)==true)
		{
			// When right lies in left's own subnet the peer is reached directly, so the result
			// stays empty.
			result="";
		}
		else if (conn.newRight.equals("%any")){
			/*no network where the host lies in => set default route for left*/
			if (Helper.checkIPAddress(aNetwork.toString(),data[0][data[0].length-1].toString()))	result=data[0][data[0].length-1].toString();
		}
		else{
		 for (int i=0;i<data[0].length;i++)
		 {
				String route=data[0][i].toString();
				String routeSubnet=data[1][i].toString();
				if (Helper.checkIPAddress(aNetwork.toString(),route) && Helper.checkIPAddress(routeSubnet,conn.newRight)
						&& routeSubnet.equals("0.0.0.0/0")==false)
					return route;
		 }
		 // Falls back to the default gateway if left can reach it; otherwise an empty result is
		 // kept only when right itself is in left's network.
		 if (Helper.checkIPAddress(aNetwork.toString(),data[0][data[0].length-1].toString())) /*default route*/ result=data[0][data[0].length-1].toString();
		 else if(Helper.checkIPAddress(aNetwork.toString(),conn.newRight))
		 {}
		 else
		 {
			 // Neither a route nor the default gateway leads to right; saveDetailValues stops on
			 // the null result and returns the collected errors.
			 errorHandler.addTranslatedError("right", "noRouteFoundForDistant");
			 result=null;
		 }}

		return result;
	}

	/**generates X509-Cert
  */
	public ErrorMsgHandler generateClientCert(HttpServletRequest request,ControlInfo info)
	throws ConfigFileException, IOException, ForbiddenCommandException, ExitCodeException
	{
		// A null return means the script ran, or was only printed on Windows; a non-null handler
		// carries the creation error.
		ErrorMsgHandler result=new ErrorMsgHandler();

		ConfigFile.getConfigDir();

		// The script reads its arguments by position, so the indexes must match its order: output
		// file, password, key length, validity days, then the subject fields. Only the subject
		// fields are null-checked and turned into empty strings; password, key length and days are
		// passed exactly as the request gives them.
		String[] cmd=new String[13];
		cmd[0]="sh";
		cmd[1]="/usr/share/java/webapps/gibraltar/scripts/generate_x509_client_certificate.sh";
		cmd[2]="/tmp/client_cert.p12";
		cmd[3]=request.getParameter("passwordElem");
		cmd[4]=request.getParameter("genKeyLengthElem");
		cmd[5]=request.getParameter("genDays");
		cmd[6]=Helper.nullToValue(
			request.getParameter("genLand"),"");
		cmd[7]=Helper.nullToValue(
			request.getParameter("genRegionElem"),"");
		cmd[8]=Helper.nullToValue(
			request.getParameter("genCityElem"),"");
		cmd[9]=Helper.nullToValue(
			request.getParameter("genOrganisationElem"),"");
		cmd[10]=Helper.nullToValue(
			request.getParameter("genOrgUnit")					,"");
		cmd[11]=Helper.nullToValue(request.getParameter("genCommonNameElem"),"");
		cmd[12]=Helper.nullToValue(request.getParameter("genEmailElem"),"");
		if (!OperatingSystemInfo.isOSWindows()){
			try {
				// A non-zero exit is logged and turned into the translated errorAtCertCreation
				// message instead of being thrown.
				Command.executeCommand(cmd,true,info,null);
			} catch (ExitCodeException ex){
				ErrorLog.log(ex);
				result.addTranslatedError(null,"errorAtCertCreation");
				return result;
			}
		}
		else{
			Debug.println("executing commmand for generating IPSEC Cert:::");
			Helper.printArr(cmd);
		}

		return null;

	}

	/**@ToDO factor out paramters and make as general as possible*/
	public ErrorMsgHandler generateCert(HttpServletRequest request,ControlInfo info)
	throws ConfigFileException, IOException, ForbiddenCommandException, ExitCodeException
	{
		// The certificate goes to the user-certificate directory as <name>.pem and its key to the
		// private directory as <name>Key.pem; these same two paths are checked, passed to the
		// script and registered in secrets.
		ErrorMsgHandler result=new ErrorMsgHandler();
		String aName=request.getParameter("genCert");
		String aDir=ConfigFile.getConfigDir();
		File certFile=new File(aDir+CertConfigHandler.USERCERT_DIR+
			File.separator+aName +".pem");
		File keyFile=new File(aDir+CertConfigHandler.PRIVATE_DIR+
			File.separator+aName +"Key.pem");
		// Rejects names containing CR or LF, because the name later becomes part of a single
		// secrets line, and rejects names whose canonical paths fall outside the two target
		// directories, such as a name containing "../".
		if ((aName!=null && (aName.indexOf('\n')!=-1 || aName.indexOf('\r')!=-1))
			|| !isInDirectory(new File(aDir+CertConfigHandler.USERCERT_DIR),certFile)
			|| !isInDirectory(new File(aDir+CertConfigHandler.PRIVATE_DIR),keyFile)){
			result.addTranslatedError(null,"errorAtCertCreation");
			return result;
		}
		// An existing certificate is never overwritten; the check looks only at the .pem file, not
		// at the key file.
		if (certFile.exists()){
			result.addTranslatedError(null,"certAlreadyExists");
			return result;
		}
		// This script takes a different argument order from the client-certificate script: key
		// length, days, key path, certificate path and a fixed "true" come before the subject
		// fields.
		String[] cmd=new String[14];
		cmd[0]="sh";
		cmd[1]="/usr/share/java/webapps/gibraltar/scripts/generate_x509_host_certificate.sh";
		cmd[2]=request.getParameter("genKeyLengthElem");
		cmd[3]=request.getParameter("genDays");
		cmd[4]=aDir+CertConfigHandler.PRIVATE_DIR+
			File.separator+aName +"Key.pem";
		cmd[5]=aDir+CertConfigHandler.USERCERT_DIR+
			File.separator+aName +".pem";
		cmd[6]="true";
		cmd[7]=Helper.nullToValue(
			request.getParameter("genLand"),"");
		cmd[8]=Helper.nullToValue(
			request.getParameter("genRegionElem"),"");
		cmd[9]=Helper.nullToValue(
			request.getParameter("genCityElem"),"");
		cmd[10]=Helper.nullToValue(
			request.getParameter("genOrganisationElem"),"");
		cmd[11]=Helper.nullToValue(
			request.getParameter("genOrgUnit")					,"");
		cmd[12]=Helper.nullToValue(request.getParameter("genCommonNameElem"),"");
		cmd[13]=Helper.nullToValue(request.getParameter("genEmailElem"),"");
		if (!OperatingSystemInfo.isOSWindows()){
			try {
				Command.executeCommand(cmd,true,info,null);
			} catch (ExitCodeException ex){
				result.addTranslatedError(null,"errorAtCertCreation");
				return result;
			}
		}
		else{
			Debug.println("executing commmand for generating IPSEC Cert:::");
			Helper.printArr(cmd);
		}
		// update secrets-file
		SecretsConfigHandler handler=new SecretsConfigHandler();
		handler.addLine(": RSA "+aDir+"ipsec.d/private/"+aName+"Key.pem");
		handler.closeFile();
		handler.commit(info);
		return null;
	}

	/**checks that a file lies within the given directory*/
	private static boolean isInDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix test; adding a
		// trailing separator keeps "/conf/certs2/x.pem" from passing for base "/conf/certs".
		// getCanonicalPath can throw IOException.
		String base=dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base+=File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public LinkedList getBasicCardList(String page,LanguageSession lang)
		throws ElementNotFoundException
       , MultiplicityException
       , ConfigFileException
       , ForbiddenCommandException , IOException, JDOMException, LanguageElemNotFoundException
	{
		// Builds the tabs of the main pages in a fixed order, and only the tab whose page equals
		// the given page is marked selected. The commonSettings text is used for both index.jsp
		// and l2tp.jsp.
		LinkedList result=new LinkedList();
		RegisterCard card;
		card=new RegisterCard(lang.getText("commonSettings"),"index.jsp",false,true);
		if (page.equals("index.jsp")) card.selected=true;
		result.add(card);

		card=new RegisterCard(lang.getText("tunnel"),"tunnel.jsp",false,true);
		if (page.equals("tunnel.jsp")) card.selected=true;
		result.add(card);

		card=new RegisterCard(lang.getText("certs"),"certs.jsp",false,true);
		if (page.equals("certs.jsp")) card.selected=true;
		result.add(card);


		card=new RegisterCard(lang.getText("commonSettings"),"l2tp.jsp",false,true);
		if (page.equals("l2tp.jsp")) card.selected=true;
		result.add(card);

		card=new RegisterCard(lang.getText("user"),"l2tpUsers.jsp",false,true);
		if (page.equals("l2tpUsers.jsp")) card.selected=true;
		result.add(card);

		return result;
	}

	public LinkedList getDetailCardList(String page,LanguageSession lang)
		throws ElementNotFoundException
       , MultiplicityException
       , ConfigFileException
       , ForbiddenCommandException , IOException, JDOMException, LanguageElemNotFoundException
	{
		// The two tabs of the connection detail pages, the default settings and the advanced key
		// settings, chosen the same way by page name.
		LinkedList result=new LinkedList();
		RegisterCard card;
		card=new RegisterCard(lang.getText("default"),"detail.jsp",false,true);
		if (page.equals("detail.jsp")) card.selected=true;
		result.add(card);

		card=new RegisterCard(lang.getText("advancedKey"),"advancedDetail.jsp",false,true);
		if (page.equals("advancedDetail.jsp")) card.selected=true;
		result.add(card);
		return result;
	}

	public ErrorMsgHandler saveCertValues(CertConfigHandler handler, HttpServletRequest request, ControlInfo info, int[] anAddInfo)
		throws NoEventSpecifiedException
    , NoSuchModuleException
    , ElementNotFoundException
    , MultiplicityException
    , IOException
    , VetoException
    , ConfigFileException
    , ForbiddenCommandException
		, SemanticException , SyntaxException
		, IOException
	  , JDOMException
    , LanguageElemNotFoundException
	{
				new ErrorMsgHandler();
				// anAddInfo[0] is the number of submitted user-certificate rows and anAddInfo[1]
				// the number of CA rows. Any file that the handler lists but the form no longer
				// contains is deleted.
				String[] aFils=Helper.getValueArrOfRequest(request,anAddInfo[0],new String[]{"userFileName"},"",true,1);
				LinkedList deleteFiles=Helper.getMissingEntries(handler.getUserCerts(),aFils);
				for (int i=0;i<deleteFiles.size();i++)
				{
					File aToDelete=null;
					aToDelete=new File(ConfigFile.getConfigDir()+CertConfigHandler.USERCERT_DIR+
					File.separator+(String)deleteFiles.get(i));
					String aFile=(String)deleteFiles.get(i);
					// The key name is the certificate name up to its first dot plus "Key.pem", so
					// "host.pem" maps to "hostKey.pem" and "my.host.pem" to "myKey.pem". A name
					// without a dot makes substring throw StringIndexOutOfBoundsException.
					aFile=aFile.substring(0,aFile.indexOf("."));
					String key=aFile+"Key.pem";
					File keyFile=new File(ConfigFile.getConfigDir()+CertConfigHandler.PRIVATE_DIR+
					File.separator+key);
					// The secrets entry is removed only when the key file was there, and it is
					// committed separately for each certificate.
					if (keyFile.exists())
					{
						keyFile.delete();
						SecretsConfigHandler secHandler=new SecretsConfigHandler();
						secHandler.removePrivateKeyEntry(key);
						secHandler.closeFile();
						secHandler.commit(info);
					}
					aToDelete.delete();
				}
				// CA-file

				String[] aFils2=Helper.getValueArrOfRequest(request,anAddInfo[1],new String[]{"caFileName"},"",true,2);
				LinkedList deleteFiles2=Helper.getMissingEntries(handler.getCaCerts(),aFils2);
				for (int i=0;i<deleteFiles2.size();i++)
				{
					File aToDelete=null;
					aToDelete=new File(ConfigFile.getConfigDir()+CertConfigHandler.CACERT_DIR+
					File.separator+(String)deleteFiles2.get(i));
					aToDelete.delete();
				}
				// Always returns null; failures come only as exceptions, and File.delete results
				// are not checked.
				return null;
	}

	public ErrorMsgHandler saveTunnelValues(BasicIPSecConfigHandler handler
		, HttpServletRequest request,
		ControlInfo info,
		int dynElemCount)
		throws ExitCodeException
		, NoEventSpecifiedException
    , NoSuchModuleException
    , ElementNotFoundException
    , MultiplicityException
    , IOException
    , VetoException
    , ConfigFileException
    , ForbiddenCommandException
		, SemanticException , SyntaxException
		, IOException
	  , JDOMException
    , LanguageElemNotFoundException

	{
		new ErrorMsgHandler();

		boolean somethingChanged=false;

		// find out, if there are connections, that have been removed, in the config_file
		ConnectionInfo[] aConns=handler.getAllConnections();
		ConnectionInfo aCurConn=null;
		Hashtable oldConns = new Hashtable();
		Hashtable newConns = new Hashtable();

		for (int i=0;i<aConns.length;i++){
			aCurConn=aConns[i];
			oldConns.put(aCurConn.label, aCurConn);
		}

		for (int ictr=0;ictr<dynElemCount;ictr++){
			String temp=request.getParameter("label_1_"+(ictr+1));
			newConns.put(temp, temp);
		}

		SecretsConfigHandler aSecretsHandler=new SecretsConfigHandler();
		// Hashtable enumeration order is unspecified, so removed connections are torn down in no
		// fixed order.
		for (Enumeration e = oldConns.elements(); e.hasMoreElements();)
		{
			aCurConn=(ConnectionInfo)e.nextElement();
			String oldLabel=aCurConn.label;
			if (newConns.containsKey(oldLabel)==false){
				somethingChanged=true;
				// The secrets entry is removed and committed before the daemon and config are
				// touched, once for each removed connection.
				aSecretsHandler.removeValue(
					aCurConn.leftIP,
					aCurConn.rightIP,
					aCurConn.label);
				aSecretsHandler.closeFile();
				aSecretsHandler.commit(info);
				// Acts only on a running connection, which it takes down with delete followed by
				// add before the section is removed.
				stopIPSecConnection(aCurConn.status,oldLabel,info);
				String aRight=aCurConn.rightIP;
				// %any is turned into an empty source so the rule lookup matches the rules
				// saveDetailValues inserted, where %any was blanked the same way.
				if (aRight.equals("%any")) aRight="";
				// Must run before canDelOldRules: that check rereads the connection list, and
				// while the removed section is still there it would match itself and always keep
				// the rules.
				removeConnection(oldLabel,info);
				boolean canDelRules=canDelOldRules(aCurConn.leftIP,aRight,info);
				// a connection via the default route got its rules on the public interface, without an address
				String aLeft=aCurConn.leftIP.equals("%defaultroute") ? "" : aCurConn.leftIP;
				String aDevice=aLeft.equals("") ? Helper.nullToValue(new Network().getPublicInterface(info),"") : Helper.getDeviceOfIP(aLeft,info);
				if (canDelRules){
					// The arguments mirror the insertRule calls in saveDetailValues so the same
					// four rules are found and removed.
					Firewall.removeRule(aDevice, "LOCAL", aRight,aLeft, "",  "500","UDP", "","ACCEPT", "1",info);
					Firewall.removeRule(aDevice, "LOCAL", aRight,aLeft, "",  "4500","UDP", "","ACCEPT", "1",info);
					Firewall.removeRule(aDevice, "LOCAL", aRight,aLeft, "",  "","ESP", "","ACCEPT", "1",info);
					Firewall.removeRule(aDevice, "LOCAL", aRight,aLeft, "",  "","AH", "","ACCEPT", "1",info);
				} //Remove the firewall entries created when creating ipsec-connection
			}
		}
		// The firewall script runs once at the end, and only if at least one connection was
		// removed.
		if (somethingChanged) Firewall.executeScript(info);
		return null;
	}

	public ErrorMsgHandler saveBasicValues(BasicIPSecConfigHandler handler
		, HttpServletRequest request,
		ControlInfo info,
		int dynElemCount)
		throws ExitCodeException
		, NoEventSpecifiedException
    , NoSuchModuleException
    , ElementNotFoundException
    , MultiplicityException
    , IOException
    , VetoException
    , ConfigFileException
    , ForbiddenCommandException
		, SemanticException , SyntaxException
		, IOException
	  , JDOMException
    , LanguageElemNotFoundException

	{
		ErrorMsgHandler result=new ErrorMsgHandler();

		LinkedList actionList=new LinkedList();
		boolean hasChanged=false;

		// Tunnel names are numbered only over non-blank device rows, so rows eth0, blank, eth2
		// give `"ipsec0=eth0 ipsec1=eth2"`.
		int iTunnelCount=0;
		String aParam="";
		String aInterfaceList="\"";
		for (int i=0;i<dynElemCount;i++){
			aParam=request.getParameter("device_1_"+(i+1));
			if (Helper.isBlank(aParam)==false) {
				// A length other than 1 means something follows the opening quote, so a space is
				// placed only between pairs.
				if (aInterfaceList.length()!=1)
					aInterfaceList+=" ";
				aInterfaceList+="ipsec"+iTunnelCount+"="+aParam;

				// handler.deviceList holds the old "ipsecN;device" entries; when the device used
				// to belong to a different tunnel, an "oldName;ipsecN" string such as
				// "ipsec1;ipsec0" is queued for the rename event.
				String aChangedName=checkInterfaceChanged(handler.deviceList,"ipsec"+iTunnelCount+"="+aParam);
				if (aChangedName!=null) {
					String eventName=aChangedName+";"+ "ipsec"+iTunnelCount;
					actionList.add(eventName);
				}
				iTunnelCount++;
			}
		}
		aInterfaceList+="\"";

		// The four-device limit is checked after the list is built but before any event fires or
		// any value is written, so a rejected form changes nothing.
		if (iTunnelCount>4) {
			result.addTranslatedError(null,"onlyFourDevices");
			return result;
		}

		//fire Interface deleted event
		LinkedList list=checkInterfaceDeleted(handler.deviceList,aInterfaceList);
		if (list.size()>0){
			EventHandler.fireEvent("ipsec",INTERFACE_DELETED_EVENT,list,info);
			hasChanged=true;
		}

		// The rename event list starts with a Boolean: false when the form now has more tunnels
		// than before, true otherwise; the rename strings follow it.
		if (actionList.size()>0){
			if (handler.deviceList.size()<iTunnelCount) {
				actionList.add(0,new Boolean(false));
			}
			else {
				actionList.add(0,new Boolean(true));
			}
			EventHandler.fireEvent("ipsec",INTERFACE_CHANGED_EVENT,actionList,info);
			hasChanged=true;
		}

		// The old value is captured before anything is written so the restart decision can compare
		// it with the new value.
		String oldInterfaces=Helper.nullToValue(handler.getInferfaceValue(),"");
		String newInterfaces=Helper.nullToValue(aInterfaceList.trim(),"");
		boolean restartIpsec=false;

		// Mode "1" stores the quoted %defaultroute instead of the pair list; the parameter must be
		// present, or equals throws NullPointerException.
		if (request.getParameter("radioIPSecMode").equals("1")){
			newInterfaces="%defaultroute";
			handler.setInterfaceValue("\"%defaultroute\"");
		}
		else{
			handler.setInterfaceValue(aInterfaceList.trim());
		}

		// An unchecked checkbox sends no parameter, which is stored as "no".
		if (request.getParameter("nat_traversal")==null){
			handler.setTraversalValue("no");
		}
		else{
			handler.setTraversalValue("yes");
		}

		// Committed before any restart so the daemon reads the new file on start.
		handler.commitHandler();

		// The service is restarted only when the interface setting changed and it was running; it
		// is stopped, the firewall script runs if events fired, and then it is started again.
		if (!oldInterfaces.equals(newInterfaces)){
			restartIpsec=Services.isRunning("ipsec",info);
		}

		if (restartIpsec) {
			Services.stopService("ipsec", info);
		}

		if (hasChanged) Firewall.executeScript(info);

		if (restartIpsec) Services.startService("ipsec",info);
		return null;
	}

	/**@return <code>true</code> if ipsec is activated for default route or<br>
		     <code>false</code> if not*/
  public boolean isActivatedForDefaultRoute()
	throws ElementNotFoundException
			,MultiplicityException
      , IOException
      , ConfigFileException
      , ForbiddenCommandException
			, SemanticException , SyntaxException
			, IOException
		  , JDOMException
    	, LanguageElemNotFoundException
  {
		// Searches the raw interfaces directive in ipsec.conf; a missing directive becomes "" and
		// gives false.
		boolean result=false;
		CommonConfigHandler handler=new CommonConfigHandler(
			ConfigFile.getConfigDir()+"ipsec.conf","=","#","\n",true,"\t");
		String aInitialSettings=handler.getValue("interfaces");
		if (Helper.nullToValue(aInitialSettings,"").indexOf("%defaultroute")!=-1)	result=true;
		return result;
  }

	/**checks if interface was deleted
	 * @param oldInterfaces list of old interfaces before changes
	*/
	private final LinkedList checkInterfaceDeleted(LinkedList oldInterfaces
		,String newInterfaces){
		// Old entries are "label;device" strings and the new list is the quoted pair string. A
		// label is reported when its device appears in no pair: old ipsec0;eth0 and ipsec1;eth1
		// against `"ipsec0=eth1"` return [ipsec0].
		LinkedList result=new LinkedList();

		newInterfaces=newInterfaces.replace('"',' ').trim();
		String aLabel="";
		String aOldName="";
		String aNewName="";
		for (int i=0;i<oldInterfaces.size();i++){
			boolean isDeleted=true;
			aOldName=Helper.getToken(oldInterfaces.get(i).toString(),";",2).trim();
			aLabel=Helper.getToken(oldInterfaces.get(i).toString(),";",1).trim();

			StringTokenizer st=new StringTokenizer(newInterfaces);
			while (st.hasMoreTokens()){
				String temp=st.nextToken();
				aNewName=Helper.getToken(temp,"=",2).replace('"',' ').trim();

				if (aNewName.equals(aOldName)){
					isDeleted=false;
				}
			}

			if (isDeleted){
				result.add(aLabel);
			}
		}
		return result;
	}

	/**checks if interface was changed
	 * @param oldInterfaces list of old interfaces before changes
	 * @return null, wenn kein interface umbenannt<br>sonst der bisherige Name
	*/
	private final String checkInterfaceChanged(LinkedList oldInterfaces, String newInterfaces){
		// newInterfaces is one "ipsecN=device" pair. When an old entry has the same device but a
		// different label, that old label is returned: old "ipsec1;eth1" against "ipsec0=eth1"
		// gives "ipsec1". If several entries match, the last one wins.
		String result=null;

		String newIfName=Helper.getToken(newInterfaces,"=",2).replace('"',' ').trim();
		String newIfVal=Helper.getToken(newInterfaces,"=",1).replace('"',' ').trim();
		String oldIf="";
		String oldIfName="";
		String oldIfVal="";
		for (int i=0;i<oldInterfaces.size();i++){
			oldIf=oldInterfaces.get(i).toString();
			oldIfName=Helper.getToken(oldIf,";",2).trim();
			if (oldIfName.equals(newIfName)){
				oldIfVal=Helper.getToken(oldIf,";",1).trim();
				if (!oldIfVal.equals(newIfVal)){
					result=oldIfVal;
				}
			}
		}
		return result;
	}

	/**restarts the ipsec-daemon
	*/
	public void restartIpSec(ControlInfo info)
      throws  LanguageElemNotFoundException
      , JDOMException
      , ExitCodeException
      , IOException
      , ForbiddenCommandException
      , ConfigFileException

	{
		// Delegates to the Services module; the daemon then rereads configuration and secrets.
		Services.restartService("ipsec",info,false);
	}

	public void init(ControlInfo info)
		throws MultiplicityException
    , ElementNotFoundException
    ,ExitCodeException
    , ConfigFileException
    , IOException
    , JDOMException
    , LanguageElemNotFoundException
    , ForbiddenCommandException
	{
		// Labels of the built-in policy connections that the connection list hides and that new
		// connections may not use; calling init again adds duplicates, which contains still
		// handles.
		ignoredConns.add("private");
		ignoredConns.add("block");
		ignoredConns.add("private-or-clear");
		ignoredConns.add("clear");
		ignoredConns.add("packetdefault");
		ignoredConns.add("clear-or-private");
		// Starts as DEACTIVATED whatever the daemon is doing; only runIpsec and stopIpsec change
		// it later.
		this.ipsecStatus=DEACTIVATED;

		// An empty cache makes the first getConnStatus run the status command.
		this.autoStatus="";
		errorHandler=new ErrorMsgHandler();
		allInterfaces=(new Network()).getEthernetInterfaceList(info,false);

		handler=new CommonIpsecConfigHandler();
	}

	public String getConfigSetup()
	  throws  ElementNotFoundException
      , MultiplicityException
      , IOException
      , JDOMException
    , LanguageElemNotFoundException 
	{
		// Needs handler to have been set by init or getConnectionList; before that the call throws
		// NullPointerException.
		return handler.getValue("config");
	}

	/**@return array with ConnectionInfo-Objects*/
	public ConnectionInfo[] getConnectionList(ControlInfo info)
		throws ExitCodeException
		, IOException
    , ElementNotFoundException
    , MultiplicityException
    , ConfigFileException
    , ForbiddenCommandException
	  , JDOMException
    , LanguageElemNotFoundException

	{
		// Replaces handler and secretsHandler on each call, so every caller, canDelOldRules
		// included, refreshes this shared state as a side effect.
		handler= new CommonIpsecConfigHandler();
		secretsHandler=new SecretsConfigHandler();
		String[] aAllConns;
		try{
			// Several conn sections come back as an array. As used here, a MultiplicityException
			// leads to reading the single value, and a missing element gives an empty list.
			aAllConns=handler.getMultipleValue(CONN);
		}
		catch (MultiplicityException ex){
			aAllConns=new String[1];
			aAllConns[0]=handler.getValue(CONN);
		}
		catch (ElementNotFoundException ex){
			aAllConns=new String[0];
		}
		//remove <%default> conn
		int iRemovePos=0;
		// Finds the first section whose label starts with %default; if there is one, the others
		// are copied into an array one element shorter, which matches a single %default section.
		while (iRemovePos<aAllConns.length && aAllConns[iRemovePos].startsWith("%default")==false){
			iRemovePos++;
		}
		if (iRemovePos!=aAllConns.length) {
			String[] aNewAllConns=new String[aAllConns.length-1];
			int iNewAllConnsCount=0;
			for (int i=0;i<aAllConns.length;i++){
				if (aAllConns[i].startsWith("%default")==false) {
					aNewAllConns[iNewAllConnsCount]=aAllConns[i];
					iNewAllConnsCount++;
				}
			}
			aAllConns=aNewAllConns;
		}
		LinkedList aConnList=new LinkedList();
		for (int i=0;i<aAllConns.length;i++){
			ConnectionInfo aConnection=new ConnectionInfo();
			// The first newline-delimited token is the label. nextToken("\0") then switches the
			// delimiter to NUL, which the text does not contain, so the rest of the section comes
			// back as one token that feeds a per-section handler. A section with only a label
			// makes that call throw NoSuchElementException.
			StringTokenizer st=new StringTokenizer(aAllConns[i],"\n");
			// das label muss abgezwickt werden
			aConnection.label=st.nextToken();
			if (ignoredConns.contains(aConnection.label)==false){
				CommonConfigHandler aCurHandler=new CommonIpsecConfigHandler(
					st.nextToken("\0"),"=","#","\n","\n");
				// Each key is optional; a missing key leaves the field as ConnectionInfo
				// initialised it.
				try{
					aConnection.leftSubnet=aCurHandler.getValue(LEFTSUBNET);
				}
				catch(ElementNotFoundException ex){}
				try{
					aConnection.rightIP=aCurHandler.getValue(RIGHTIP);
				}
				catch(ElementNotFoundException ex){}
				try{
					aConnection.rightSubnet=aCurHandler.getValue(RIGHTSUBNET);
				}
				catch(ElementNotFoundException ex){}
				try{
					aConnection.leftIP=aCurHandler.getValue(LEFT_IP);
				}
				catch(ElementNotFoundException ex){}

				// The status comes from the cached autoStatus snapshot, and its translated text is
				// stored for display.
				aConnection.status=getConnStatus(aConnection.label,info);
				switch (aConnection.status){
					case (DEACTIVATED):{
						aConnection.strStatus=info.getLangSession().getText("deactivated");
						break; }
					case (STANDBY):{
						aConnection.strStatus=info.getLangSession().getText("standby");
						break; }
					case (RUNNING):{
						aConnection.strStatus=info.getLangSession().getText("running");
						break; }
				}

				aConnList.add(aConnection);
			}
		}
		ConnectionInfo[] aResult=new ConnectionInfo[aConnList.size()];
		for (int i=0;i<aConnList.size();i++){
			aResult[i]=(ConnectionInfo)aConnList.get(i);
		}
		// Cached so that reactOnButton can map button numbers to these entries, which keep config
		// order.
		allConnections=aResult;

		return aResult;
	}

	/**tries to deactive the connection
		@return <code>true</code> if label existed in config-file <br><code>false</code> if label did not exist in config-file*/
	public boolean removeConnection(String aLabel, ControlInfo info)
		throws ElementNotFoundException
      , MultiplicityException
      , SemanticException
      , SyntaxException
      , ExitCodeException
			, ForbiddenCommandException
      , LanguageElemNotFoundException
	  , JDOMException
      , ConfigFileException
      , FileNotFoundException
      , IOException
	{
		// The section handler is opened for this label, and the change is committed whether or not
		// the label was found.
		SpecialIpsecConfigHandler handler= new SpecialIpsecConfigHandler(aLabel,info,false);
		boolean result=handler.removeConnection(aLabel);
		handler.closeFile();
		handler.commit(info);
		return result;
	}

  /**check if new label_name is really unique*/
  private final boolean checkNewLabel(ConnectionInfo aConn, ControlInfo info)
		throws LanguageElemNotFoundException
		, JDOMException
		, IOException 
    , ElementNotFoundException
    , MultiplicityException
	{
		// Rejects the translated placeholder name given to new connections and the built-in policy
		// labels. An unchanged label is accepted without scanning; otherwise it is compared
		// against every section's first line.
		boolean success=true;
		if (aConn.newLabel.equals(info.getLangSession().getText("newConnName"))){
			errorHandler.addTranslatedError("label","nameReserved");
			return false;
		}
		if (ignoredConns.contains(aConn.newLabel)){
			errorHandler.addTranslatedError("label","ipsecKeyConns");
			return false;
		}
		if (aConn.newLabel.equals(aConn.oldLabel))  return success;
		String index="";
		String[] allValues;
		try{
			// Reads this.handler, which saveDetailValues recreated just before validation, so
			// renames made in this session are seen.
			allValues=handler.getMultipleValue(CONN);
		}
		catch(MultiplicityException ex){
			allValues=new String[1];
			allValues[0]=handler.getValue(CONN);
		}
		catch(ElementNotFoundException ex){
			return true;
		}
		for (int k=0;success && k<allValues.length;k++)
		{
			if (allValues[k]!=null)
	    {
				int iPos=allValues[k].indexOf("\n");
				index=allValues[k].substring(0,iPos);
				// The comparison ignores case, so "office" collides with an existing "Office", and
				// %default sections take part in it.
				if (index.equalsIgnoreCase(aConn.newLabel))
				{
					success=false;
					errorHandler.addTranslatedError("label","labelExists");
				}
			}
		}
		return success;
	}

	/**
	 * Always true; the subnet rules are enforced in checkSubnets, checkRightSubnet and
	 * checkL2tpAndSubnets.
	 */
	private final boolean checkNewLeftsubnet(ConnectionInfo aConn)
	{
		boolean success=true;
		return success;
	}
	/*
		checks that a remote host is given and sets "right" for opportunistic or any
	*/
	private final boolean checkNewRight(ConnectionInfo aConn)
	{
		// Besides validating, this rewrites newRight: "opportunistic" and "any" replace whatever
		// was typed with %opportunistic or %any, which getLeftNextHop and the firewall code later
		// rely on. An unknown option leaves newRight unchanged.
		boolean success=true;
		if (aConn.newRightOption.equals("host")
			) {
			if (aConn.newRight==null ||aConn.newRight.equals("")) {
				errorHandler.addTranslatedError("right","rightMissing");
				return false;
			}
			if (aConn.newRight.equals(aConn.oldRight)) return success;
		}
		else if (aConn.newRightOption.equals("opportunistic")){
			aConn.newRight="%opportunistic";
		}
		else if (aConn.newRightOption.equals("any")){
			aConn.newRight="%any";
		}
		return success;
	}

	/**
	 * Always true; the right subnet is checked in checkRightSubnet and checkSubnets.
	 */
	private final boolean checkNewRightsubnet(ConnectionInfo aConn)
	{
		boolean success=true;
		return success;
	}

	private final boolean checkRadPreX509(ConnectionInfo info)
	{
		boolean success=true;
		// Only the preshared-key mode needs an extra value; rsasig and auth need no input here.
		if (info.newRadPreX509.equals("secret")){
			if (info.newPresharedkey==null ||info.newPresharedkey.equals("")) {
				success=false;
				errorHandler.addTranslatedError("preKey","prekeyMissing");
			}
		}
		else if (info.newRadPreX509.equals("rsasig")){
		}
		else if (info.newRadPreX509.equals("auth")){
		}
		return success;
	}

	/**
	 * Accepts only the five listed auto values; a failure adds no message to errorHandler.
	 */
	private final boolean checkAuto( ConnectionInfo info){
		boolean success=true;
		if (info.newAuto.equals("default") ||
				info.newAuto.equals("route") ||
				info.newAuto.equals("start") ||
				info.newAuto.equals("ignore") ||
				info.newAuto.equals("add"))
		{}
		else success=false;
		return success;
	}

	private final boolean checkConnectionData(
		ConnectionInfo aConn
		, ControlInfo info)

		throws ExitCodeException
		, LanguageElemNotFoundException
		, JDOMException
		, SyntaxException , SemanticException
		, IOException
		, ConfigFileException
		, ElementNotFoundException
		, MultiplicityException
		, ForbiddenCommandException
	{
		// The single & does not short-circuit, so every check runs even after a failure. All
		// messages are collected, and checkNewRight always applies its rewrite of newRight.
		boolean success= true;
		success = success & checkNewLabel(aConn,info);
		success = success & checkNewLeftsubnet(aConn);
		success = success & checkNewRight(aConn);
		success = success & checkNewRightsubnet(aConn);
		success = success & checkRadPreX509(aConn);
		success = success & checkAuto(aConn);
		success = success & checkInterfaceActivated(aConn,info);
		success = success & checkSubnets(aConn);
		success = success & checkRightSubnet(aConn,info);
		success = success & checkL2tpAndSubnets(aConn,info);
		return success;
	}
	private final boolean checkL2tpAndSubnets(ConnectionInfo aConn,ControlInfo info){
		// result records that an error was found, so the method returns its negation. An L2TP
		// connection may have neither subnet, since saveDetailValues forces transport mode for it.
		boolean result=false;
		if (aConn.isL2TP && !Helper.isBlank(aConn.newLeftsubnet)) {
				errorHandler.addTranslatedError("leftsubnet", "subnetL2tpError");
				result=true;
		}
		if (aConn.isL2TP && !Helper.isBlank(aConn.newRightsubnet)) {
				errorHandler.addTranslatedError("rightsubnet", "subnetL2tpError");
				result=true;
		}
		return !result;
	}

	/*checks if rightsubnet lies not within a routing network*/
	private final boolean checkRightSubnet(ConnectionInfo aConn,ControlInfo info)
	throws ExitCodeException, LanguageElemNotFoundException, JDOMException, SyntaxException, SemanticException, ConfigFileException, ElementNotFoundException, MultiplicityException, IOException, ForbiddenCommandException{
		boolean success=true;

		// With no right subnet there is nothing to compare, and the routing table is not read.
		if (Helper.isBlank(aConn.newRightsubnet)) return true;

		Network net=new Network();
		DatatypeHandler[][] routingEntries=net.getExportData("routeList",info);

		for (int i=0;i<routingEntries[0].length;i++){
			String aDestination=routingEntries[1][i].toString();

			// Stops at the first routing destination that checkNetworkAddress matches against the
			// right subnet, so at most one message is added.
			if (Helper.checkNetworkAddress(aConn.newRightsubnet,aDestination)){
				errorHandler.addTranslatedError("rightsubnet",
					"rightSubnetRouteNetError");
				success=false;
				break;
			}
		}
		return success;
	}

	/*checks that leftsubnet and rightsubnet do not overlap*/
	private final boolean checkSubnets(ConnectionInfo conn)
	throws SyntaxException, SemanticException {
		boolean success=true;

		// The overlap test runs only when both subnets are filled in.
		if (Helper.isBlank(conn.newLeftsubnet)) return true;
		if (Helper.isBlank(conn.newRightsubnet)) return true;

		if (Helper.checkNetworkAddress(conn.newLeftsubnet,conn.newRightsubnet)){
			errorHandler.addTranslatedError("leftsubnet",
				"leftRightSubnetError");
			success=false;
		}

		return success;
	}

	/*checks if left interface is activated*/
	private final boolean checkInterfaceActivated(ConnectionInfo conn,ControlInfo info)
	throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException{
		boolean success=true;

		BasicIPSecConfigHandler ipsecHandler= new BasicIPSecConfigHandler(info);
		try{
			// A plain substring search of the interfaces directive, so device eth1 passes against
			// "ipsec0=eth1". Any exception, including a missing directive, is logged and the check
			// passes.
			if (ipsecHandler.commonHandler.getValue("interfaces").indexOf(conn.newInterface)==-1){
				errorHandler.addTranslatedError("left","ipsecInterfaceNotActivated");
				success=false;
			}
		}
		catch(Exception e){
			ErrorLog.log(e);
		}

		return success;
	}

	/*
	@param 0: number of ike-alg nodes
	@param 1: number of esp-alg nodes
	*/
	public ErrorMsgHandler saveAdvancedDetailValues(int[] aDynCount,
		SpecialIpsecConfigHandler handler,
		HttpServletRequest request,
		ControlInfo info)
		throws ExitCodeException
       , ConfigFileException
       , ElementNotFoundException
       , ForbiddenCommandException
       , MultiplicityException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException
	{
		// Checkboxes arrive only when ticked, so each missing one is stored as "no".
		handler.setValue("type",request.getParameter("type"),info);
		if (request.getParameter("pfs")!=null){
			handler.setValue("pfs","yes",info);
		}
		else{
			handler.setValue("pfs","no",info);
		}
		if (request.getParameter("compress")!=null){
			handler.setValue("compress","yes",info);
		}
		else{
			handler.setValue("compress","no",info);
		}
		String aTries=request.getParameter("keyingtries");
		if (aTries!=null) handler.setValue("keyingtries",aTries,info);
		else handler.setValue("keyingtries","",info);

		aTries=request.getParameter("keylife");
		String aTimeUnit=request.getParameter("keylifeunit");
		// A blank or "0" key lifetime passes null for both keylife and rekeymargin. Otherwise the
		// number and unit are joined for both, for example "8" and "h" give "8h".
		if (Helper.isBlank(aTries) || aTries.equals("0")) {
			handler.setValue("keylife",null,info);
			handler.setValue("rekeymargin",null,info);
		}
		else{
			handler.setValue("keylife",aTries+aTimeUnit,info);
			handler.setValue("rekeymargin",aTries+aTimeUnit,info);
		}

		//create esp and ike string
		String theESPString=Helper.getValueOfRequest(request,aDynCount[1],"esp",",",true);
		handler.setValue("esp",theESPString,info);
		//ike
		String theIKEString=Helper.getValueOfRequest(request,aDynCount[0],"ike",",",true);
		handler.setValue("ike",theIKEString,info);
		handler.closeFile();
		handler.commit(info);
		return null;
	}
	/*saves a connection*/
	public ErrorMsgHandler saveDetailValues(
		int count,
		SpecialIpsecConfigHandler handler,
		HttpServletRequest request,
		ControlInfo info)
		throws ExitCodeException
       , SemanticException
       , SyntaxException
       , ConfigFileException
       , ElementNotFoundException
       , ForbiddenCommandException
       , MultiplicityException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException

	{

		// A fresh handler lets checkNewLabel compare against the file as it is now, and a fresh
		// error handler keeps messages from earlier saves out of this result.
		this.handler= new CommonIpsecConfigHandler();

		errorHandler=new ErrorMsgHandler();
    if (secretsHandler==null){
      secretsHandler=new SecretsConfigHandler();
    }
		// The section handler supplies the connection's old values and setNewValues reads the new
		// ones from the request; both sets are used below to update secrets and firewall rules.
		ConnectionInfo aConn=new ConnectionInfo(handler,secretsHandler);
		aConn.setNewValues(request);

		//  check for correctness
		if (checkConnectionData(aConn,info)==false){
			return errorHandler;
		}

		// for this configuration we need a firewall-entry

		/* "left" is not allowed to be a route-entry. So this is set to the following:
     get the most specific route-entry for "left" and sets this one to "leftnexthop";
     if "right" is in "left" (the local lan is the left) then "leftnexthop" is routeEntry
     for "right"*/
		String aLeftNextHop="";
		// No next hop is computed for a default-route connection; a null result means
		// getLeftNextHop already added its routing error.
		if (aConn.newLeft.equals("%defaultroute")==false){
			aLeftNextHop=getLeftNextHop(aConn,info);
			if (aLeftNextHop==null) return errorHandler;
		}

		// key handling
		if (aConn.newRadPreX509!=null && aConn.newRadPreX509.equals("secret")==true){
			handler.setValue("leftcert","",info);
		}
		else{
			String aLeftCert=request.getParameter("leftcert");
			// "-1" and a missing parameter both mean no certificate was chosen, which is rejected
			// in certificate modes.
			if (aLeftCert == null || Helper.nullToValue(aLeftCert,"").equals("-1")) {
				errorHandler.addTranslatedError("leftcert", "leftCertNeeded");
				return errorHandler;
			}
			handler.setValue("leftcert",aLeftCert,info);
		}
		if (aConn.newRadPreX509!=null && aConn.newRadPreX509.equals("secret")){
			// The secrets handler gets both old and new label, left and right so it can update the
			// existing entry, and it may add errors, which stop the save before any config value
			// is written.
			secretsHandler.setValue(
				aConn.oldLabel,
				aConn.newLabel,
				errorHandler,
				aConn.oldRight,
				aConn.newRight,
				aConn.oldLeft,
				aConn.newLeft,
				aConn.newPresharedkey,
				info);
			if (errorHandler.size()!=0) return errorHandler;
			handler.setValue("authby","secret",info);
			handler.setValue("rightcert","",info);
			handler.setValue("rightrsasigkey","",info);
			handler.setValue("leftrsasigkey","",info);
		}
		else if (aConn.newRadPreX509!=null && aConn.newRadPreX509.equals("rsasig")){
			// Certificate modes drop any preshared-key entry the old connection had in secrets.
			secretsHandler.removeValue(aConn.oldLeft,aConn.oldRight,aConn.oldLabel);
			handler.setValue("authby","rsasig",info);
			handler.setValue("rightcert",aConn.newRightCert,info);
			handler.setValue("rightrsasigkey","%cert",info);
			handler.setValue("leftrsasigkey","%cert",info);
		}
		else if (aConn.newRadPreX509!=null && aConn.newRadPreX509.equals("auth")){
			secretsHandler.removeValue(aConn.oldLeft,aConn.oldRight,aConn.oldLabel);
			handler.setValue("rightcert","",info);
			handler.setValue("authby","rsasig",info);
			handler.setValue("rightrsasigkey","%cert",info);
			handler.setValue("leftrsasigkey","%cert",info);
		}

		handler.setValue("leftnexthop",aLeftNextHop,info);
		handler.setValue("auto",aConn.newAuto,info);
		// The conn key is written only for a new or renamed connection, and the session attribute
		// is updated so later pages open the section under its new label.
		if (aConn.oldLabel==null || aConn.oldLabel.equals(aConn.newLabel)==false){
			handler.setValue("conn",aConn.newLabel,info);
			request.getSession(true).setAttribute("conn_name",aConn.newLabel);
		}
		handler.setValue("left",aConn.newLeft,info);
		handler.setValue("leftsubnet",aConn.newLeftsubnet,info);
		handler.setValue("right",aConn.newRight,info);
		handler.setValue("rightsubnet",aConn.newRightsubnet,info);
		// L2TP connections are fixed to UDP port 1701 in transport mode without PFS or
		// compression, overriding whatever the advanced page stored.
		if (aConn.isL2TP) {
			handler.setValue("leftprotoport","17/1701",info);
			handler.setValue("rightprotoport","17/1701",info);
			handler.setValue("type","transport",info);
			handler.setValue("pfs","no",info);
			handler.setValue("compress","no",info);
		}
		else{
			handler.setValue("leftprotoport","",info);
			handler.setValue("rightprotoport","",info);
		}

		// Config and secrets are committed together only when no error was collected.
		if (errorHandler.size()==0) {
			handler.closeFile();
			handler.commit(info);
			secretsHandler.closeFile();
			secretsHandler.commit(info);
			// ipsec reads the new configuration and secrets
			if ("secret".equals(aConn.newRadPreX509) || "rsasig".equals(aConn.newRadPreX509)) restartIpSec(info);

			// Jetzt muess die Firewall etwas machen.
			String aLeftInfo = aConn.newLeft;
			String aLeftInfo_old = aConn.oldLeft;
			String aDevice; // Device muss nicht aconn.newleft entsprechen (default route)
			String aDevice_old; // Device muss nicht aconn.oldleft entsprechen (default route)
			if (!aLeftInfo.equals("%defaultroute")) {
				aDevice=Helper.getToken(request.getParameter("left"),"/",2);
				aDevice_old=Helper.getToken(aConn.oldLeft,"/",2);
			}
			else {
				Network mNet=new Network();
				aLeftInfo=""; // bei default_interface darf man nichts betr. leftInfo machen.
				aLeftInfo_old="";
				aDevice=Helper.nullToValue(mNet.getPublicInterface(info),"");
				aDevice_old=aDevice;
			}
			// Only the address part of the old left is kept for the rule lookup.
			if (!Helper.isBlank(aLeftInfo_old)) {aLeftInfo_old=Helper.getToken(aLeftInfo_old,"/",1);}
			String aRight = aConn.oldRight;
			if (aRight.equals("%any")) {aRight ="";}
			String aRight_new = aConn.newRight;
			if (aRight_new.equals("%any")) {aRight_new ="";}
			// Runs after the new settings are committed, so if this connection still uses the old
			// left and right, it matches itself and the old rules stay in place.
			boolean canDelRules=canDelOldRules(aLeftInfo_old,aRight,info);
		  String sComment=Helper.getAutoGeneratedComment(info);
			// A new connection has no earlier rules, so removal is skipped for it.
			if (!handler.newConn && ( canDelRules))
			{
				Firewall.removeRule(aDevice_old, "LOCAL", aRight,aLeftInfo_old, "",  "","AH", "","ACCEPT", "1",info);
				Firewall.removeRule(aDevice_old, "LOCAL", aRight,aLeftInfo_old, "",  "4500","UDP", "","ACCEPT", "1",info);
				Firewall.removeRule(aDevice_old, "LOCAL", aRight,aLeftInfo_old, "",  "500","UDP", "","ACCEPT", "1",info);
				Firewall.removeRule(aDevice_old, "LOCAL", aRight,aLeftInfo_old, "",  "","ESP", "","ACCEPT", "1",info);
			}
			// Each rule is inserted only when it is missing, so several connections between the
			// same endpoints share one set of rules; sComment tags them as generated.
			if (!Firewall.existsRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "500","UDP", "","ACCEPT", "1",info))
				Firewall.insertRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "500","UDP", "","ACCEPT", "1",sComment,info);

			if (!Firewall.existsRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "","ESP", "","ACCEPT", "1",info))
				Firewall.insertRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "","ESP", "","ACCEPT", "1",sComment,info);

			if (!Firewall.existsRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "","AH", "","ACCEPT", "1",info))
				Firewall.insertRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "","AH", "","ACCEPT", "1",sComment,info);

			if (!Firewall.existsRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "4500","UDP", "","ACCEPT", "1",info))
				Firewall.insertRule(aDevice, "LOCAL", aRight_new,aLeftInfo, "",  "4500","UDP", "","ACCEPT", "1",sComment,info);
			Firewall.executeScript(info);
		}
		else {
			return errorHandler;
		}
		return null;
	}


		/**
	  * checks if the rules for the given connection (ip), can be removed.
	  * We assume that if a rule is to be removed for a connection related to a local ip and/or a
    * remote ip, we can only delete it, if there is no other connection that uses these addresses.
    * All other connections than the one to be changed need also these ipsec rules.<br>
		* In that case we don't delete the old rules.
	  *******/
  private final boolean canDelOldRules(String aLeftInfo, String aRightInfo, ControlInfo info) throws ConfigFileException, ElementNotFoundException, ExitCodeException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException, MultiplicityException
  {
	   // Reloads the connection list, which also replaces handler, secretsHandler and
	   // allConnections. Returns false as soon as any connection uses the same left and right,
	   // with %any on either side compared as the empty string.
	   ConnectionInfo[] myConns= getConnectionList(info);
	   boolean ret = true;
	   for (int i=0; i < myConns.length;i++)
	   {
		   String aLeftIp = myConns[i].leftIP;
		   String aRightIp = myConns[i].rightIP;
		   if (Helper.nullToValue(aRightInfo,"").equals("%any")) aRightInfo = "";
		   if (Helper.nullToValue(aRightIp,"").equals("%any")) aRightIp = "";
		   if (aLeftIp.equals(aLeftInfo) && aRightIp.equals(aRightInfo))
		   {ret = false; break;}
	   }return ret;
  }


	private final void resetConnectionState(
			ControlInfo info,
			String aLabel,
			int aStatus)
                	throws LanguageElemNotFoundException
                      , JDOMException
                      , IOException
                      , ForbiddenCommandException
                      , ExitCodeException
                      , ConfigFileException
  {
		// Reloads a connection into its current state: a standby connection is removed and added
		// again, a running one is removed and brought up, and a deactivated one is left alone.
		if (aStatus != DEACTIVATED)
		{
			if (aStatus == STANDBY)
			{
				executeIPSecCommand(info,"ipsec auto --remove",aLabel);
				executeIPSecCommand(info,"ipsec auto --add",aLabel);
			}
			else
			{
				executeIPSecCommand(info,"ipsec auto --remove",aLabel);
				executeIPSecCommand(info,"ipsec auto --up",aLabel);
			}
		}
	}

	public String getStopRunLink(ControlInfo info)
		throws LanguageElemNotFoundException, IOException, JDOMException{
		// Only mode "w" gets a link; its target and text flip with the cached ipsecStatus, so a
		// RUNNING status offers newstat=0.
		if (info.getMode().equals("w"))
		{
			if (ipsecStatus == RUNNING)
			return	"<a href=\"index.jsp?newstat=0\">"
							+info.getLangSession().getText("stopped")+"</a>";
			else
			return
							"<a href=\"index.jsp?newstat=1\">"
							+info.getLangSession().getText("running")+"</a>";
		}
		else return "&nbsp;";
	}

	/** start ipsec
	*/
	public void runIpsec(ControlInfo info) throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
		if (OperatingSystemInfo.isOSWindows()) {
			System.out.println("startIpsec");
		}
		else {
			// If the command throws, the exception propagates before the status field changes; on
			// Windows the field changes without any command running.
			Command.executeCommand("/etc/init.d/ipsec start",true,info,null);
		}
		this.ipsecStatus=RUNNING;
	}

	/** stop ipsec
	*/
	public void stopIpsec(ControlInfo info) throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
		if (OperatingSystemInfo.isOSWindows()) {
			System.out.println("stopIpsec");
		}
		else {
			Command.executeCommand("/etc/init.d/ipsec stop",true,info,null);
		}
		this.ipsecStatus=STANDBY;
	}

	/** execute a ipsec command
	*/
	public void executeIPSecCommand(ControlInfo info,String cmd,String aLabel)
		throws LanguageElemNotFoundException
           , JDOMException
           , ExitCodeException
           , IOException
           , ConfigFileException
           , ForbiddenCommandException
	{
		// The command and label are joined with one space into a single command string; both
		// platforms log it, and only non-Windows systems run it.
		if (OperatingSystemInfo.isOSWindows()) {
			Debug.println("executing ipseccommand "+cmd+" "+aLabel);
		}
		else {
			Debug.println("executing ipseccommand "+cmd+" "+aLabel);
		Command.executeCommand(cmd+" "+aLabel,true,info,null);
	}
	}

	/**
		given the connections label, return the current state
		@param aLabel the connection to show
		@return one of
		<li><code>RUNNING</code> the connection is established</li>
		<li><code>STANDBY</code> the connection ist inialized but not established</li>
		<li><code>DEACTIVATED</code> there is no such connection</li>
	*/
	public int getConnStatus(String aLabel,ControlInfo info)
		throws ExitCodeException
		, IOException
		, ForbiddenCommandException
		, ConfigFileException
	{
		// Reads the cached status output, or fills the cache on first use from a text file on
		// Windows or from the live command elsewhere.
		int result=DEACTIVATED;
		//runs only once in every page
		if (autoStatus==null || autoStatus.equals("")){
			if (OperatingSystemInfo.isOSWindows()) {
				autoStatus=Command.executeCommand("cmd /c type "+ConfigFile.getConfigDir()+"\\ipsec_auto_status.txt",false,info,null);
			}
			else {
				autoStatus=Command.executeCommand("/usr/sbin/ipsec auto --status",false,info,null);
			}
		}
		StringTokenizer st=new StringTokenizer(autoStatus,"\n");
		String aCurLine="";
		boolean connFound=false;
		while(st.hasMoreElements()){
			aCurLine=st.nextToken();
			// The first line starting with `000 "label"` that contains erouted or unrouted decides
			// between RUNNING and STANDBY. The closing quote keeps label "office" from matching
			// "office2".
			if (connFound==false
					&& aCurLine.startsWith("000 \"" + aLabel.trim() + "\""))
			{
				if (aCurLine.indexOf(EROUTED)!=-1)
				{
					connFound=true;
					result=RUNNING;
				}
				else if (aCurLine.indexOf(UNROUTET)!=-1)
				{
					connFound=true;
					result=STANDBY;
				}
				else result = DEACTIVATED;
			}
		}

		StringTokenizer st2=new StringTokenizer(autoStatus,"\n");
		String aCurLine2="";
		connFound=false;
		/*
		2003-03-28:15:59:06: 000 #5: "ts-gibraltar":4500 STATE_QUICK_I2: IPsec SA established {ESP=>0x05d1ce68 <0xb357674e xfrm=DES-MD5 NATD=10.0.50.1:4500 DPD=none}
		*/
		while(st2.hasMoreElements()){
			aCurLine2=st2.nextToken();
			if (connFound==false
					&& aCurLine2.startsWith("000 #")
					&& aCurLine2.indexOf("\"" + aLabel.trim() + "\"")!=-1
					&& aCurLine2.indexOf(IPSEC_ESTABLISHED)!=-1)
			{
				connFound=true;
				result=RUNNING;
			}
		}
		return result;
	}

	/**
		Should change a connections state from est to sta and so on.
		@param aStat the current state of the connection
		@param aParam one of "est", "sta", "dea" to grow/lower te connection
	*/
	public void setConnStatus(String aLabel,int aStat,String aParam,ControlInfo info)
		throws ExitCodeException
		, IOException
		, ConfigFileException
		, ForbiddenCommandException
	{
		// Applies the command sequence for each target. "est" brings a STANDBY connection up, or
		// adds and then brings up a DEACTIVATED one. "sta" takes a RUNNING connection down or adds
		// a DEACTIVATED one. "dea" takes down and deletes a RUNNING connection or deletes a
		// STANDBY one. A state already at the target gets no command.
		if (aParam.equals("est"))
		{
			if (aStat==STANDBY){
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println(("ipsec auto --up")+" "+aLabel);
				}
				else {
					Command.executeCommand(("ipsec auto --up")+" "+aLabel,true,info,null);
				}
			}
			else if (aStat==DEACTIVATED){
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println(("ipsec auto --add")+" "+aLabel);
					System.out.println("ipsec auto --up "+aLabel);
				}
				else {
					Command.executeCommand(("ipsec auto --add")+" "+aLabel,true,info,null);
					Command.executeCommand("ipsec auto --up "+aLabel,true,info,null);
				}
			}
		}
		else if (aParam.equals("sta"))
		{
			if (aStat==RUNNING){
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println("ipsec auto --down "+aLabel);
				}
				else {
					Command.executeCommand("ipsec auto --down "+aLabel,true,info,null);
				}
			}
			else if (aStat==DEACTIVATED) {
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println(("ipsec auto --add")+" "+aLabel);
				}
				else {
					Command.executeCommand(("ipsec auto --add")+" "+aLabel,true,info,null);
				}
			}
		}
		else if (aParam.equals("dea"))
		{
			if (aStat==RUNNING){
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println("ipsec auto --down "+aLabel);
					System.out.println("ipsec auto --delete "+aLabel);
				}
				else {
					Command.executeCommand("ipsec auto --down "+aLabel,true,info,null);
					Command.executeCommand("ipsec auto --delete "+aLabel,true,info,null);
				}
			}
			else if (aStat==STANDBY) {
				if (OperatingSystemInfo.isOSWindows()) {
					System.out.println("ipsec auto --delete "+aLabel);
				}
				else {
					Command.executeCommand("ipsec auto --delete "+aLabel,true,info,null);
				}
			}
		}
	}

	/**
		set a connection from status deactivated to status standby or
		 from status standby to status running.

		@param aLabel the label of the connection.
		@param aStat the status of the connection.
		@throws LanguageElemNotFoundException
			throws JDOMException
			throws ExitCodeException
			throws IOException
			throws ForbiddenCommandException
			throws ConfigFileException
	*/
	public void startIPSecConnection(int aStat,String aLabel,ControlInfo info)
	throws ConfigFileException
       , ExitCodeException
       , ForbiddenCommandException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException

		{
			// The add step runs only for a deactivated connection, and bringing it up always
			// follows.
			if (aStat==DEACTIVATED)
				executeIPSecCommand(info,"ipsec auto --add",aLabel);
			executeIPSecCommand(info,"ipsec auto --up",aLabel);
		}

	/**
		set a connection from status running to status standby.

		@param aLabel the label of the connection.
		@param aStat the status of the connection.
		@throws LanguageElemNotFoundException
			throws JDOMException
			throws ExitCodeException
			throws IOException
			throws ForbiddenCommandException
			throws ConfigFileException
	*/
	public void stopIPSecConnection(int aStat,String aLabel,ControlInfo info)
	throws ConfigFileException
       , ExitCodeException
       , ForbiddenCommandException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException
		{
			// Only a running connection is touched: deleting and adding it again leaves it loaded
			// but not up.
			if (aStat==RUNNING){
				executeIPSecCommand(info,"ipsec auto --delete",aLabel);
				executeIPSecCommand(info,"ipsec auto --add",aLabel);
			}
		}


	/**
		set a connection from status deactivated to status standby.

		@param aLabel the label of the connection.
		@param aStat the status of the connection.
		@throws LanguageElemNotFoundException
			throws JDOMException
			throws ExitCodeException
			throws IOException
			throws ForbiddenCommandException
			throws ConfigFileException
	*/
	public void activateIPSecConnection(int aStat,String aLabel,ControlInfo info)
	throws ConfigFileException
       , ExitCodeException
       , ForbiddenCommandException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException

		{
			// Only a deactivated connection is added; other states are left alone.
			if (aStat==DEACTIVATED)
				executeIPSecCommand(info,"ipsec auto --add",aLabel);
		}

	/**
		set a connection from status running/standby to status deactivated.

		@param aLabel the label of the connection.
		@param aStat the status of the connection.
		@throws LanguageElemNotFoundException
			throws JDOMException
			throws ExitCodeException
			throws IOException
			throws ForbiddenCommandException
			throws ConfigFileException
	*/
	public void deactivateIPSecConnection(int aStat,String aLabel,ControlInfo info)
	throws ConfigFileException
       , ExitCodeException
       , ForbiddenCommandException
       , IOException
       , JDOMException
       , LanguageElemNotFoundException

		{
			// Takes a running connection down first, then deletes it in every case.
			if (aStat==RUNNING)
				executeIPSecCommand(info,"ipsec auto --down",aLabel);
			executeIPSecCommand(info,"ipsec auto --delete",aLabel);
		}

	public int reactOnButton(String aButton,ControlInfo info)
		throws ElementNotFoundException
      , MultiplicityException
      , SemanticException
      , SyntaxException
      , ExitCodeException
			, ForbiddenCommandException
      , LanguageElemNotFoundException
	  , JDOMException
      , ConfigFileException
      , FileNotFoundException
      , IOException
		{
		// Returns 1 for edit and 2 for new; all other actions return -1.
		int result=-1;
    String action="";
    int mode=1;
		int connectionIndex=0;
		// string is of type <prefix>_<action>_<mode(detail=2)>_<connection number>
		StringTokenizer st=new StringTokenizer(aButton,"_");
		// The first token is a prefix and is discarded; "btn_edit_2_3" gives action edit, mode 2
		// and index 2. A non-numeric mode or number throws NumberFormatException.
		action=st.nextToken();
		action=st.nextToken();
		if (st.hasMoreTokens())
			mode=new Integer(st.nextToken()).intValue();
		if (st.hasMoreTokens()) {
			connectionIndex=new Integer(st.nextToken()).intValue()-1;// the actial connection selected
		}

		// Connection actions run only in detail mode and index allConnections, so
		// getConnectionList must have run on this instance first.
		if (mode==2)
		{
			if (action.equals("remove"))
			{
				curConn=allConnections[connectionIndex];
				if (
					this.removeConnection(
						curConn.label,
						info)
					)
				{
					result=-1;
				}
			}
			else if (action.equals("edit"))
			{
				curConn=allConnections[connectionIndex];
				result=1;
			}
			else if (action.equals("new"))
			{
				result=2;
			}
//=================================== Connection-Status =========
			else if (action.equals("est"))
			{
				curConn=allConnections[connectionIndex];
				// The current status comes from the cached snapshot, so the command sequence is
				// chosen from the first status query on this instance.
				this.setConnStatus(curConn.label,getConnStatus(curConn.label,info),"est",info);
			}
			else if (action.equals("sta"))
			{
				curConn=allConnections[connectionIndex];
				this.setConnStatus(curConn.label,getConnStatus(curConn.label,info),"sta",info);
			}
			else if (action.equals("dea"))
			{
				curConn=allConnections[connectionIndex];
				this.setConnStatus(curConn.label,getConnStatus(curConn.label,info),"dea",info);
			}
//=================================== Connection-Status ========= ENDE
		}
		// "new" and "save" are handled in every mode, after the detail-mode branch.
		if (action.equals("new"))
		{
			result=2;
		}
		if (action.equals("save")){
			result=-1;
		}
		return result;
	}

	/**
		@return the labels name of the currently edited connection
	*/
	public String getCurLabel(){
		// Throws NullPointerException until reactOnButton has picked a connection.
		return curConn.label;
	}

	public ErrorMsgHandler saveL2tpValues(PPTPConfigHandler handler,HttpServletRequest request,ControlInfo info)
		throws ForbiddenCommandException
	       , ElementNotFoundException
	       , ExitCodeException
	       , MultiplicityException
		, LanguageElemNotFoundException
		       , JDOMException
	       , IOException
	       , ConfigFileException
	       , SyntaxException
	       , SemanticException{

		// Validates the L2TP address range and writes it together with the other L2TP settings,
		// then restarts the L2TP daemon.
		errorHandler=new ErrorMsgHandler();

		String aFrom=request.getParameter("remoteipFrom");
		String aTo=request.getParameter("remoteipTo");
		if (!Helper.isBlank(aTo)){
			// to must be bigger than from
			IPv4 fromIp=new IPv4(aFrom);
			IPv4 toIp=new IPv4(aTo);
			if (toIp.getBinaryValue()<=fromIp.getBinaryValue()){
				errorHandler.addTranslatedError("remoteipTo","toIPBigger");
			}
		}
		if (errorHandler.size()>0) return errorHandler;

		handler.setValue("localip",request.getParameter("localip"),info);
		handler.setValue("remoteip",Helper.isBlank(aTo) ? aFrom : aFrom+"-"+aTo,info);
		handler.setValue("domain",request.getParameter("domain"),info);

		handler.setValue("ms-dns",request.getParameter("ms-dns"),info);
		handler.setValue("ms-wins",request.getParameter("ms-wins"),info);
		handler.setValue("name",SystemModule.getSystemName(),info);
		// Committed before the restart so the daemon starts with the new values.
		handler.commitHandler(info);

		Services.restartService("l2tpd",info,false);

		return null;
	}

	public static boolean isL2tpConfigured(ControlInfo info) throws ConfigFileException, ExitCodeException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
		PPTPConfigHandler handler=new PPTPConfigHandler(info,true);
		try{
			// Both the local address and the range start must be non-blank; a missing element
			// counts as not configured.
			return !Helper.isBlank(handler.getValue("localip")) && !Helper.isBlank(handler.getValue("remoteipFrom"));
		}
		catch(ElementNotFoundException ex){
			return false;
		}
	}
}
