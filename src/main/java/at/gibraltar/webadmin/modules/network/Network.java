/*
 * Manages the network settings of the web admin: it finds Ethernet interfaces, reads and writes
 * interface, DNS and route settings through config handlers, and restarts interfaces or services
 * after a save. getEthernetInterfaceList parses `ip link` output and most other methods build on
 * it. getExportData turns the interfaces into parallel columns of device name, address and
 * interface name, which getPublicInterface and saveRouteValues match against gateways. The save
 * methods first collect request errors in the shared field err and return them if there are any;
 * only after that do they commit files and restart what changed.
 */
package at.gibraltar.webadmin.modules.network;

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
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemConst;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * An instance keeps state between calls: err is replaced at the start of each save method and
 * filled by checkNetBroadCast, and handler is filled lazily by getExportData and reused
 * afterwards.
 */
public class Network implements ModuleInterface, EventListener{

    public static final String DEVICE_LIST = "deviceList";

    public static final String ROUTE_LIST = "routeList";

    public static final String CONFIGURATION_WIN = "cmd.exe /C type e:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\ipaddr.txt";

    public static final String CONFIGURATION_LINUX = "/sbin/ip addr show dev ";
    public static final String GET_INTERFACES_LINUX = "/sbin/ip link";
    public static final String GET_ADDRESSES_LINUX = "/sbin/ip addr";
    public static final String GET_INTERFACES_WIN = "cmd.exe /C type e:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\iplink.txt";
    /**
     * This path is relative to the config directory; isRunning counts an interface as up only if
     * this file has a key for it.
     */
    public static final String IFSTATE_FILE = "/network/ifstate";
    /**
     * getEthernetInterfaceList looks for this marker in `ip link` output; only lines containing it
     * yield an interface, whose name is taken from the line before.
     */
    private static final String ETHERNET_INTERFACE = "link/ether";
    public static final String ORIGIN_NAME = "originName";

    public static final String NAME = "network";

    public static final String DNS  = "dns";

    public static final String PING = "ping";

    public static final String INTERFACE = "interface";

    public static final String ROUTING = "routing";

    public static final String NAME_PARAM = "name";

    /**
     * saveEthernetValues fires this event with a list holding the old device name and then the new
     * one.
     */
    public static final String INTERFACE_CHANGED_EVENT = "InterfaceChanged";

    public static final String IP_ADDRESS_CHANGED_EVENT = "IPAddressChanged";

    public static final String IP_ADDRESS_CHANGED = "IPAddressChanged";
    /**
     * This request parameter names the interface on its register card; its value is the MAC with
     * ':' replaced by 'x'.
     */
    public static final String MAC = "mac";
    public static final String DEVICE = "device";
    /**
     * Holds the name prefixes that checkDeniedInterfaces rejects; the constructor fills it, and it
     * is shared by all instances and by the static check.
     */
    private static String[] deniedInterfaces = new String[7];
    ErrorMsgHandler err;
    /**
     * Holds one config handler per interface, indexed like the result of getEthernetInterfaceList;
     * getExportData creates each one on first use.
     */
    private InterfaceConfigHandler[] handler;

    /**
     * Always reports the module as configured, whatever ctrl holds.
     */
    public boolean isConfigured(ControlInfo ctrl) {
      return true;
    }

    /**
     * Only logs the event and never throws VetoException, so this module never blocks another
     * module's change.
     */
    public void event(String source, String event, LinkedList pluginData,
                      ControlInfo ctrl)
	throws VetoException {

        Debug.println("Network.event " + source + " - " + event);
    }


    public DatatypeHandler[][] getExportData(String name, ControlInfo ctrl)
	throws ExitCodeException, MultiplicityException, ElementNotFoundException
	, SyntaxException, SemanticException, IOException, ConfigFileException,
	       ForbiddenCommandException, java.io.IOException, JDOMException,
	       LanguageElemNotFoundException {
	EthernetInfo[] einfo = getEthernetInterfaceList(ctrl, false);

	DatatypeHandler[][] answer = null;
	Vector addresses = new Vector();
	Vector network = new Vector();
	Vector interfaceList = new Vector();
	org.w3c.dom.Element temp = null;
	HashSet excluded = new HashSet();

	// The array is sized by the interface count at the first call and never grows, even if
	// interfaces appear later.
	if (handler == null) {
	    handler = new InterfaceConfigHandler[einfo.length];
	}
	if(name.equals(Network.DEVICE_LIST)){

	    for (int i = 0;i < einfo.length;i++) {

		if(handler[i] == null)
		    handler[i] = new InterfaceConfigHandler(einfo[i].macAddress, einfo[i].name, ctrl);

		// Addresses are stored under the keys address_1_1, address_1_2 and so on, and the
		// handler's multiplicity gives how many there are.
		String[] addr = new String[handler[i].getMultiplicity()];
		for (int e = 0;e < addr.length;e++)
		    addr[e] = handler[i].getValue("address_1_" + (e + 1));
		for (int e = 0;e < addr.length;e++){
		    // All three vectors are appended together, so a given index refers to the same address
		    // in each; blank addresses add nothing.
		    if (!Helper.isBlank(addr[e])) {
			addresses.add(new CommonString(
			    handler[i].getValue(Network.DEVICE)));
			interfaceList.add(
			    new CommonString(handler[i].getIfaceName()));
			if(addr[e].equals("dhcp")){
			    network.add(
				new IPv4NetworkAddress("0.0.0.0/0"));
			}
			else {
			    IPv4SubnetMask ipmask = new IPv4SubnetMask(addr[e]);

			    network.add(
				new IPv4SubnetMask(addr[e]));
			}
		    }
		}
	    }

	    // There is one column per non-blank address found above, which may be zero columns.
	    answer = new DatatypeHandler[3][addresses.size()];

	    for(int i = 0; i < addresses.size(); i++){
		answer[0][i] = (DatatypeHandler)addresses.elementAt(i);
		answer[1][i] = (DatatypeHandler)network.elementAt(i);
		answer[2][i] = (DatatypeHandler)interfaceList.elementAt(i);
	    }

	    return answer;
	}
	else if(name.equals(Network.ROUTE_LIST)){

	    RouteConfigHandler handl = new RouteConfigHandler();
	    int count = handl.getRoutes();

	    // One extra column holds the default route after the count numbered routes.
	    answer = new DatatypeHandler[2][count + 1];


	    // Route keys are 1-based and columns are 0-based, so with count 2, routes 1 and 2 go to
	    // columns 0 and 1 and the default goes to column 2.
	    for(int i = 1; i <= count; i++){
		answer[0][i - 1] = new IPv4(handl.getValue("routeIP_1_" + i));
		answer[1][i - 1] = new IPv4NetworkAddress(handl.getValue("routeAddress_1_" + i));

	    }

	    answer[0][count] = new IPv4(handl.getValue("defaultRouteElem"));
	    answer[1][count] = new IPv4NetworkAddress("0.0.0.0/0");

	    return answer;
	}
	else
	    return answer;
    }

    /**
     * Returns the device name of the first DEVICE_LIST row for which Helper.checkIPsInSubnet
     * accepts the row's network, its IP and the default gateway. It returns null when no default
     * route is set or no row matches.
     */
    public String getPublicInterface(ControlInfo ctrl)
    throws SyntaxException, SemanticException, MultiplicityException,
           LanguageElemNotFoundException, JDOMException, IOException,
           ForbiddenCommandException, ExitCodeException,
           ElementNotFoundException, ConfigFileException{


        String defaultRoute = Network.getDefaultRoute();

        if(defaultRoute==null)
           return null;


	DatatypeHandler[][] data = getExportData("deviceList", ctrl);
	for(int i=0; i < data[0].length; i++){
	    String netmask = data[1][i].toString();
	    if(Helper.checkIPsInSubnet(netmask, Helper.getIPOfMask(netmask), defaultRoute))
                 return data[0][i].toString();
	}
	return null;
    }

    /**
     * Reads defaultRouteElem through a fresh RouteConfigHandler on every call, so the value comes
     * from the current file contents.
     */
    public static String getDefaultRoute()
    throws MultiplicityException, java.io.IOException,
           ElementNotFoundException, ConfigFileException{

      return (new RouteConfigHandler()).getValue("defaultRouteElem");

    }

    /**
     * Matches elements by their toString value, not by equals.
     */
    private final boolean contains(Vector v, String val){
	for(int i = 0; i < v.size(); i++)
	    if(v.get(i).toString().equals(val))
		return true;

	return false;
    }

    /**
     * Builds the navigation tabs in a fixed order: DNS, one tab per Ethernet interface, Routing,
     * then the connection test. cur chooses the selected tab, and an interface tab is selected
     * only if macAddress also matches.
     */
    public LinkedList getCardList(String cur, String macAddress,ControlInfo ctrl)
            throws ExitCodeException, ElementNotFoundException,
            MultiplicityException, ConfigFileException,
            ForbiddenCommandException, java.io.IOException,
            JDOMException, LanguageElemNotFoundException{

        RegisterCard reg;

        LinkedList  list = new LinkedList();

        reg = new RegisterCard("DNS", "index.jsp", false, true);

        if (cur.equals(DNS))
            reg.selected = true;

        list.add(reg);

        EthernetInfo[] einfo = getEthernetInterfaceList(ctrl, false);

        for (int i = 0; i < einfo.length; i++) {
            // This uses a fresh handler for each interface rather than the cached handler array.
            InterfaceConfigHandler handl = new InterfaceConfigHandler(einfo[i].macAddress, einfo[i].name, ctrl);

            reg = new RegisterCard(handl.getValue(Network.DEVICE),
                   "interface.jsp", false, true);
            // The colons are replaced here, and getActConfiguration turns 'x' back into ':' when
            // it shows the MAC.
            reg.addParameter(Network.MAC,
                             einfo[i].macAddress.replace(':', 'x'));
            reg.addParameter(Network.ORIGIN_NAME, handl.getValue(Network.DEVICE));

            if (cur.equals(INTERFACE)){
                if(macAddress.equals(einfo[i].macAddress)){
                  reg.selected = true;
                }
            }
            list.add(reg);
        }

        reg = new RegisterCard("Routing", "route.jsp", false, true);

        if (cur.equals(ROUTING)){
            reg.selected = true;
        }

        list.add(reg);

        reg = new RegisterCard(ctrl.getLangSession().getText("connectionTest"),"testConnection.jsp",
                false, true);

        if (cur.equals(PING))
            reg.selected = true;

        list.add(reg);

        return list;
    }

   /**
    * Returns the first non-null result of Helper.getCriticalIP, in the order interfaces were
    * found, or null if none gives one.
    */
   public static String getCurrentIP(ControlInfo ctrl)
   throws SyntaxException, SemanticException, MultiplicityException,
           LanguageElemNotFoundException, JDOMException, IOException,
           ForbiddenCommandException, ElementNotFoundException,
           ExitCodeException, ConfigFileException {
        Network net = new Network();
        InterfaceConfigHandler handl;

        EthernetInfo[] einfo = net.getEthernetInterfaceList(ctrl, false);
        String ip = null;

        for (int i = 0; i < einfo.length; i++) {
            handl = new InterfaceConfigHandler(einfo[i].macAddress,
                                               einfo[i].name, ctrl);
            ip = Helper.getCriticalIP(handl, ctrl);

            if (ip != null)
                return ip;
        }

        return null;
    }

    /**
     * The names come from getEthernetInterfaceList, so each is the configured device name when one
     * could be read.
     */
    public static LinkedList getInterfaceList(ControlInfo ctrl)
    throws ExitCodeException,
           java.io.IOException, ConfigFileException,
	   ForbiddenCommandException{
        EthernetInfo[] einfo;
        LinkedList list = new LinkedList();
        Network net = new Network();

        einfo = net.getEthernetInterfaceList(ctrl, false);

        for (int i = 0; i < einfo.length; i++) {
            list.add(einfo[i].name);
        }

        return list;
    }

    /**
     * Walks `ip link` output line by line. At each link/ether line, the second token of the
     * previous line is the name with a trailing colon: `2: eth0: <...>` gives `eth0:`, and then
     * `eth0`. When only_static is set, only interfaces whose first address is set and is not dhcp
     * are kept.
     */
    public EthernetInfo[] getEthernetInterfaceList(ControlInfo ctrl, boolean only_static)
	throws ExitCodeException, java.io.IOException, ConfigFileException,
	       ForbiddenCommandException {
	java.util.StringTokenizer st;
	java.util.StringTokenizer temp;

	// On Windows a captured text file in the config directory is read instead of running the
	// command.
	if (OperatingSystemInfo.isOSWindows()) {
	    String [] c = {"cmd","/c","type",ConfigFile.getConfigDir() +
				"iplink.txt"};
	    st = new java.util.StringTokenizer(Command.executeCommand(c, false, ctrl, null), "\n");
	} else {

	    st = new java.util.StringTokenizer(Command.executeCommand(GET_INTERFACES_LINUX, false, ctrl, null), "\n");
	}

	String line = "";
	String prevLine = "";
	EthernetInfo ethernetInfo;
	LinkedList list = new LinkedList();
	while (st.hasMoreTokens()) {
	    prevLine = line;
	    line = st.nextToken();

	    // the interface name stands on the line before its "link/ether" line
	    if (line.indexOf(ETHERNET_INTERFACE) != -1) {
		temp = new java.util.StringTokenizer(prevLine, " \t");
		temp.nextToken();
		String int_name = temp.nextToken();
		// isIFace is true here, so any name containing eth is accepted before the denied prefixes
		// are checked.
		if (checkDeniedInterfaces(int_name, true)) {
		    ethernetInfo = new EthernetInfo();
		    // Drops the trailing colon that `ip link` puts after the name.
		    ethernetInfo.name = int_name.substring(0, int_name.length() - 1);
		    temp = new java.util.StringTokenizer(line, " \t");
		    temp.nextToken();
		    ethernetInfo.macAddress = temp.nextToken();

		    InterfaceConfigHandler ich = new InterfaceConfigHandler(
			ethernetInfo.macAddress, ethernetInfo.name, ctrl);

		    // The configured device name replaces the kernel name; if reading it fails, the kernel
		    // name stays and the error is only logged.
		    try {
			ethernetInfo.name = ich.getValue(DEVICE);
		    } catch (Exception ex) {
			ErrorLog.log(ex);
		    }

		    // Any exception while reading address_1_1 silently leaves the interface out of the
		    // static list.
		    if (only_static) {
			try {
			    String allocation =
				ich.getValue("address_1_1");
			    if (allocation != null && !allocation.equals("dhcp"))
				list.add(ethernetInfo);
			} catch (Exception ex) {
			}
		    }
		    else
			list.add(ethernetInfo);
		}
	    }
	}

	EthernetInfo[] ret = new EthernetInfo[list.size()];

	for (int i = 0; i < list.size(); i++) ret[i] = (EthernetInfo)list.get(i);

	return ret;
    }

    /**
     * Scans `ip addr` output for the block that belongs to iface. It collects the token that
     * Helper.getToken returns at position 2 from every IPv4 `inet` line in that block.
     */
    public LinkedList getCurrentIPList(String iface, ControlInfo ctrl) throws java.io.IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException{
      java.util.StringTokenizer st;

      if(OperatingSystemInfo.isOSWindows())
	st = new java.util.StringTokenizer(Command.executeCommand("cmd.exe /C type " + ConfigFile.getConfigDir() + "ipAddr.conf", false, ctrl, null), "\n");
      else
	  st = new java.util.StringTokenizer(Command.executeCommand(GET_ADDRESSES_LINUX, false, ctrl, null), "\n");

      LinkedList list = new LinkedList();
      boolean neededInterface = false;

      while(st.hasMoreTokens()){
	  String line = st.nextToken();
	  // A line containing `iface:` opens the block; the next line is read at once, so the header
	  // itself is never tested for inet.
	  if(line.indexOf(iface + ":") != -1){
	      neededInterface = true;
	      if(st.hasMoreTokens())
		  line = st.nextToken();
	  }

	  // The inet6 test is needed because "inet" is also a substring of IPv6 lines.
	  if(line.indexOf("inet") != -1 && line.indexOf("inet6") == -1 && neededInterface){
	      list.add(Helper.getToken(line," \t",2));
	  }

	  // Header lines begin with `N:`, so a colon within the first three characters closes the
	  // block. This runs after the inet test and so cannot drop an address line.
	  if(line.length() > 3 && line.substring(0,3).indexOf(":") != -1)
	      neededInterface = false;
      }

      return list;
    }

    /**
     * Returns true when a name is allowed. With isIFace set, names containing eth pass at once;
     * otherwise names starting with a denied prefix, or equal to lo, are refused. For a device
     * name typed by the user (isIFace false), eth1 is therefore refused while lan0 is accepted.
     */
    public static boolean checkDeniedInterfaces(String deviceName, boolean isIFace) {
	if (isIFace && deviceName.indexOf("eth") != -1) return true;

	for (int i = 0; i < deniedInterfaces.length; i++) {
	    if (deviceName.trim().startsWith(deniedInterfaces[i]))
		return false;
	}

	if (deviceName.equals("lo"))
	    return false;

	return true;
    }

    /**
     * Builds domain and nameserver pairs from the request and returns the index of the first
     * duplicate without writing anything. Otherwise it stores the pairs, restarts dnscache and
     * returns what setDnsValues returned.
     */
    public int saveDnsValues(int multiplicity, DnsConfigHandler handl,
	    HttpServletRequest request, ControlInfo ctrl)
    throws ElementNotFoundException,
           MultiplicityException, ExitCodeException, ForbiddenCommandException,
           JDOMException, ConfigFileException, java.io.IOException{
        int errorpos;

        Domain[] domains = new Domain[multiplicity];
        // the entries setDnsValues takes, checked for a duplicate before any file is touched
        String[] entries = new String[multiplicity];

        for (int i = 0; i < domains.length; i++) {
            domains[i] = new Domain
                             (request.getParameter("domain_1_" + (i + 1)),
                              request.getParameter("nameserver_1_" + (i + 1)));
            // A pair with either part blank leaves its entry null.
            if (!Helper.isBlank(domains[i].name) && !Helper.isBlank(domains[i].nameserverIP)) entries[i] = domains[i].toString();
        }
        errorpos = Helper.checkMultipleValues(entries);
        if (errorpos >= 0) return errorpos;

	errorpos = handl.setDnsValues(domains, ctrl);
	handl.closeNetworkFile(ctrl);
	// The service is taken down and then brought up; this order is what restarts it with the new
	// file.
	Command.executeCommand("svc -d /etc/svscan/dnscache", true, ctrl, null);
	Command.executeCommand("svc -u /etc/svscan/dnscache", true, ctrl, null);

        return errorpos;
    }

    /**
     * Applies the interface form and returns err if any errors were collected, before anything is
     * committed; otherwise it returns null. On a device rename, running dhcp3-server and ipsec are
     * stopped, InterfaceChanged is fired, the interface is restarted, those services are restarted
     * and the firewall script is rerun. A change of allocation mode or of the address list only
     * restarts the interface.
     */
    public ErrorMsgHandler saveEthernetValues(int multiplicity, InterfaceConfigHandler
                               handl, HttpServletRequest request, ControlInfo ctrl)
            throws ExitCodeException, NoEventSpecifiedException,
	    NoSuchModuleException,
               ElementNotFoundException,
               MultiplicityException,
               java.io.IOException, VetoException, ConfigFileException,
	       SyntaxException,
               SemanticException,
               ForbiddenCommandException, java.io.IOException, JDOMException,
	       LanguageElemNotFoundException{
	boolean changed = false;
	org.jdom.Element temp = null;
	boolean restart = false;

        err = new ErrorMsgHandler();

        // A switch between static and dhcp, compared with the allocation loaded into the handler,
        // needs a restart.
        if (!request.getParameter("addressRadio").equals(handl.originAllocation))
            restart = true;

        if(request.getParameter("automaticBoot") != null)
            handl.setValue("automaticBoot",
                              Helper.getSingleArr("add"), ctrl);
        else
            handl.setValue("automaticBoot",
                              Helper.getSingleArr("remove"), ctrl);



	String device = request.getParameter(Network.DEVICE);
        if(device != null) {
            // isIFace is false, so names starting with eth, wlan, ppp and the other denied
            // prefixes are refused.
            if(checkDeniedInterfaces(device, false))
                handl.setValue(Network.DEVICE,
                            Helper.getSingleArr(request.getParameter(Network.DEVICE)),
                            ctrl);
            else
                err.addTranslatedError(Network.DEVICE, "wrongDeviceName");
        }

        handl.setValue("addressRadio",
                              Helper.getSingleArr(request.getParameter("addressRadio")),
                              ctrl);

	if (request.getParameter("addressRadio").equals("static")) {
	    String[] addrarr = new String[multiplicity];

	    for (int i = 0; i < addrarr.length; i++) {
		addrarr[i] = request.getParameter("address_1_" + (i + 1));
	    }

            // If Helper.getCriticalIP gives an address for this interface and the new list lacks
            // it, the first new address is stored in the session as newIP.
            String tempIP = Helper.getCriticalIP(handl, ctrl);

            if (tempIP != null) {
                boolean ip_get = false;

                for (int i = 0; i < addrarr.length; i++) {
                    if (addrarr[i].equals(tempIP))
                        ip_get = true;
                }

                if(ip_get == false && addrarr.length > 0)
		    ctrl.getSession().setAttribute("newIP", addrarr[0]);
            }


            // Helper.checkMultipleValues returns the 0-based index of a duplicate or -1; index 1
            // maps to the field address_1_2.
            if (Helper.checkMultipleValues(addrarr) != -1) {
                err.addTranslatedError("address_1_" + (Helper.checkMultipleValues(addrarr) + 1), "doubleEntry");
            }
	    else
                handl.setValue("address",
                               addrarr,
                               ctrl);

            if (multiplicity == 0) {
                handl.setValue("addressRadio",
                              Helper.getSingleArr("static"),
                              ctrl);
            }

            // Any difference from the address list loaded into the handler forces an interface
            // restart.
            if (!Helper.listsEqual(handl.originIPList, Helper.convertArrToList(addrarr)))
               restart = true;
	}


        // A configured device name that appears twice is an error and keeps the file from being
        // committed.
        String temp1 = checkConfig("device", handl);
        if (temp1 != null)
            err.addTranslatedError(Network.DEVICE, temp1);
        if(err.size() > 0) return err;

	// The file is closed before commit, and both happen only after validation has passed.
	handl.closeFile();
	handl.commit(ctrl);

	if(device != null && !device.equals(handl.oldDevice)) {
            changed = true;
        }

        if (changed) {
	    // The running state is recorded before stopping, so that only services that were running
	    // are started again.
	    boolean dhcpwasrun = Services.isRunning("dhcp3-server", ctrl);
	    boolean ipsecwasrun = Services.isRunning("ipsec", ctrl);

            if(dhcpwasrun)
                Services.stopService("dhcp3-server", ctrl);

            if(ipsecwasrun)
                Services.stopService("ipsec", ctrl);

            LinkedList l = new LinkedList();
            l.add(handl.oldDevice);
            l.add(device);
            EventHandler.fireEvent(Network.NAME, Network.INTERFACE_CHANGED_EVENT, l, ctrl);

            restartInterface(ctrl, handl.getIfaceName());


            if(dhcpwasrun)
	        Services.startService("dhcp3-server", ctrl);

            if(ipsecwasrun)
                Services.startService("ipsec", ctrl);


	    Firewall.executeScript(ctrl);

        }
        // In the rename case the interface has already been restarted, so it is not restarted a
        // second time.
        if(restart && !changed) {
            restartInterface(ctrl, handl.getIfaceName());
        }
	return null;
    }

    /**
     * Runs the restart command only off Windows and only if isRunning finds iface in the ifstate
     * file. Otherwise it just logs, so an interface that is down stays down.
     */
    public void restartInterface(ControlInfo ctrl, String iface)
	throws MultiplicityException, LanguageElemNotFoundException,
	       JDOMException, ElementNotFoundException, ExitCodeException,
	       java.io.IOException, ForbiddenCommandException,
	       ConfigFileException {
	boolean wasRunning = isRunning(iface);

	if (OperatingSystemInfo.isOSWindows() || !wasRunning) {
	    Debug.println("executing the syscommands for stopping and " +
			  "starting the interface - iface: " + iface +
			  " wasRunning is " + wasRunning);
	} else {
	    Command.executeCommand(SystemConst.CMD_RESTART_INTERFACE + " "
		+ iface, true, ctrl, null);
	}
    }

    /**
     * Checks static routes and the default gateway against the subnets from
     * getExportData(DEVICE_LIST). It writes each route into the config of the interface whose
     * subnet holds its gateway, then restarts the interfaces whose subnets contain a changed
     * gateway. It returns err on field errors and null on success.
     */
    public ErrorMsgHandler saveRouteValues(int count, RouteConfigHandler handl,
                                     HttpServletRequest request,
                                     ControlInfo ctrl)
    throws ExitCodeException, NoEventSpecifiedException,
    NoSuchModuleException, ElementNotFoundException,MultiplicityException,
    java.io.IOException, VetoException, ConfigFileException,
    java.io.IOException, ForbiddenCommandException, SemanticException,
    SyntaxException, java.io.IOException, JDOMException,
    LanguageElemNotFoundException{
	// When a default gateway is given it sits at index 0 of tmps, so tmps index i maps to field i
	// + 1 - defaultpos; with a default, tmps[1] is routeIP_1_1.
	int defaultpos = 0;
	LinkedList oldEntries = new LinkedList();
        LinkedList changedList = new LinkedList();

        err = new ErrorMsgHandler();


        String defRouteFromConfig = request.getParameter("defaultRouteElem");
	LinkedList tmps = new LinkedList();
	String[] tmp = new String[count];

	for (int i = 0; i < count; i++) {
            String routeaddress = request.getParameter("routeAddress_1_" + (i + 1));
            String routeIP = request.getParameter("routeIP_1_" + (i + 1));

            tmps.add(new RouteInfo(routeaddress, routeIP));

            // Holds the submitted routes as gateway-destination strings, later compared with
            // originRouterConfigList.
            oldEntries.add(routeIP + "-" + routeaddress);
	    // Gateway and destination are joined for the duplicate check, and rows blank in both stay
	    // null.
	    if (!Helper.isBlank(routeIP) || !Helper.isBlank(routeaddress))
		tmp[i] = routeIP + routeaddress;

        }
        if(!Helper.isBlank(defRouteFromConfig)){
           tmps.add(0, new RouteInfo("default",defRouteFromConfig));
           defaultpos = 1;
        }

	// tmp never holds the default entry, so errorpos + 1 maps straight to a numbered field.
	int errorpos = Helper.checkMultipleValues(tmp);

        if (errorpos != -1)
            err.addTranslatedError("routeAddress_1_" + (errorpos + 1),
                                   "doubleEntry");


        DatatypeHandler[][] datarray = getExportData(Network.DEVICE_LIST, ctrl);

	int ipsFound = 0;

        DatatypeHandler[] interfaceArr = datarray[2];

        DatatypeHandler[] networkAddressArr = datarray[1];

	DatatypeHandler[] ipArr = datarray[0];

	// Stores, for each tmps entry, the device name of the interface whose subnet holds its
	// gateway.
	String[] dev = new String[tmps.size()];

	boolean defaultRouteFound = false;
        for(int i = 0; i < tmps.size(); i++){

	    boolean broadcastFound = false;
            ipsFound = 0;
            RouteInfo routeInfo = (RouteInfo)tmps.get(i);

	    for(int e = 0; e < datarray[0].length; e++){

		IPv4NetworkAddress address = null;

		try{
		    address = Helper.getNetworkAddress(networkAddressArr[e].getValue());
		}catch(SemanticException ex){
		    address = new IPv4NetworkAddress("0.0.0.0/0");
		}

		if(!address.getValue().equals("0.0.0.0/0")){

		    // A configured IP equal to the default gateway only sets a session message; validation
		    // continues.
		    if( Helper.getIPOfMask((datarray[1][e].getValue()).toString()).equals(defRouteFromConfig) ){
			ctrl.getSession().setAttribute("msg", "ipEqualsDefaultRoute");
		    }

		    String tmpMask = address.getValue().substring(address.getValue().indexOf("/"), address.getValue().length());

		    // The default entry and entries with a blank gateway count as placed, so they never
		    // raise noSubnetForRoute.
		    if(routeInfo.routeAddress.equals("default") || Helper.isBlank(routeInfo.routeIP)){
			ipsFound = 1;
		    }

		    if(!routeInfo.routeAddress.equals("default") && !Helper.isBlank(routeInfo.routeIP) && Helper.checkIPAddress(address.toString(), routeInfo.routeIP)){

			// Only the first matching subnet claims the route.
			if(ipsFound == 0){

			    ipsFound = 1;
			    dev[i] = ipArr[e].toString();

			    if(! checkNetBroadCast("routeIP_1_" +
						   (i + 1 - defaultpos), routeInfo.routeIP + tmpMask))
				errorpos = 1;
			}
		    }

		    // defaultRouteFound persists across i, so the gateway is matched while i is 0, where
		    // the default entry sits, and dev[0] gets that interface.
		    if(!Helper.isBlank(defRouteFromConfig) &&
		       (Helper.checkIPAddress(address.toString(), defRouteFromConfig) &&
			       !defaultRouteFound)){

			dev[i] = ipArr[e].toString();
			defaultRouteFound = true;

			if(! checkNetBroadCast("defaultRouteElem",
					       routeInfo.routeIP + tmpMask))
			    errorpos = 1;
		    }
		}
	    }


	    // The missing-subnet error for the default gateway is reported only once, on the first
	    // pass.
	    if(!defaultRouteFound && !Helper.isBlank(defRouteFromConfig) && i == 0)
		err.addTranslatedError("defaultRouteElem", "noSubnetForRoute");

	    if(ipsFound == 0){

		err.addTranslatedError("routeIP_1_" + (i + 1 - defaultpos),
					   "noSubnetForRoute");

	    }

        }

        if(err.size() > 0) return err;

        EthernetInfo[] einfo = getEthernetInterfaceList(ctrl, false);
        InterfaceConfigHandler[] iHandlers = new InterfaceConfigHandler[einfo.length];

        // Each interface's route key is rewritten in full. Slots for routes on other interfaces
        // stay null, and the default entry is written as "default " followed by the gateway.
        for (int i = 0; i < einfo.length; i++) {
          iHandlers[i] = new InterfaceConfigHandler(einfo[i].macAddress, einfo[i].name, ctrl);
          String[] rArr = new String[tmps.size()];

          for (int e = 0; e < tmps.size(); e++) {
            if (iHandlers[i].getValue(Network.DEVICE).equals(dev[e])) {
              RouteInfo routeInfo = (RouteInfo) tmps.get(e);
              if(!Helper.isBlank(routeInfo.routeAddress) && !Helper.isBlank(routeInfo.routeIP))
                rArr[e] = routeInfo.routeAddress+" "+routeInfo.routeIP;
            }
          }

         iHandlers[i].setValue("route",
                                 rArr,
                                 ctrl);
        // Each interface file is closed and committed after its route key is set.
        iHandlers[i].closeFile();
        iHandlers[i].commit(ctrl);
	  }


        // A changed default route adds both the new and the old gateway, so the interfaces on
        // either side get restarted.
        if(!defRouteFromConfig.equals(handl.originDefaultRoute)){
            changedList.add(defRouteFromConfig+"-"+"0.0.0.0/0");
            if(!Helper.isBlank(handl.originDefaultRoute)){
               changedList.add(handl.originDefaultRoute+"-"+"0.0.0.0/0");
       }
        }

       if(!Helper.listsEqual(oldEntries, handl.originRouterConfigList)){
          changedList.addAll(Helper.getChanges(handl.originRouterConfigList, oldEntries));
      }

         LinkedList restart = new LinkedList();

         for(int x = 0; x < networkAddressArr.length; x++){
           for(int y = 0; y < changedList.size(); y++){
             String changedIP = Helper.getToken((String)changedList.get(y), "-", 1);
		IPv4NetworkAddress tmpAddress = null;

		try{
		    tmpAddress = Helper.getNetworkAddress(networkAddressArr[x].getValue());
		}catch(SemanticException ex){
		    tmpAddress = new IPv4NetworkAddress("0.0.0.0/0");
		}

		if (!changedIP.equals("0.0.0.0/0") && Helper.checkIPAddress(tmpAddress.toString(), changedIP) && !restart.contains(interfaceArr[x].toString())){
                 restart.add(interfaceArr[x].toString());
             }
           }
         }

         for(int x = 0; x < restart.size(); x++){
            restartInterface(ctrl, (String)restart.get(x));
         }

	return null;
    }

    /**
     * Reads ifstate as key=value lines with # comments. The interface counts as running exactly
     * when getValue finds its key; other exceptions propagate.
     */
    public static boolean isRunning(String iface)
    throws LanguageElemNotFoundException, java.io.IOException,
    JDOMException, ElementNotFoundException,
    MultiplicityException, ConfigFileException{
	try{
	    (new CommonConfigHandler(ConfigFile.getConfigDir() +
			      Network.IFSTATE_FILE, "=", "#", "\n", false, "")).getValue(iface);
	}catch (ElementNotFoundException e) {
	    return false;
	}
	return true;
    }

    /**
     * Returns true if addr parses as an IPv4SubnetMask. Otherwise it records ipIsNetworkAddress in
     * err if addr parses as a network address, and ipIsBroadcastAddress if not, and returns false
     * in both cases; err must already exist.
     */
    private final boolean checkNetBroadCast(String name, String addr){

	try{
	    IPv4SubnetMask ip = new IPv4SubnetMask(addr);
	}catch(Exception ex){
	    try{
		IPv4NetworkAddress net = new IPv4NetworkAddress(addr);
		err.addTranslatedError(name, "ipIsNetworkAddress");
		return false;
	    }catch(Exception exe){
		err.addTranslatedError(name, "ipIsBroadcastAddress");
		return false;
	    }
	}

	return true;
    }

    public String checkDefaultRoute(InterfaceConfigHandler handl){
        int found = 0;

        for(int i = 0; i < handl.size(); i++){
            if(handl.readLine(i + 1).indexOf("default") != -1 && handl.readLine(i + 1).indexOf("route") != -1)
                if(!handl.isComment(handl.readLine(i + 1), "#"))
                    found++;
            if(found == 2)
                return "tooMuchDefaults";
        }
        return null;
    }

    /**
     * Renders the live state of device as an HTML table. The first output line gives the name,
     * taken from the second token without its colon. It also gives the state: the third
     * comma-separated flag, cut to two characters, so `<BROADCAST,MULTICAST,UP,LOWER_UP>` shows
     * "UP".
     */
    public String getActConfiguration(String device, LanguageSession lang, String mac, ControlInfo ctrl)
	throws ExitCodeException, java.io.IOException, JDOMException,
	       LanguageElemNotFoundException, ConfigFileException,
	       ForbiddenCommandException {

	java.util.StringTokenizer st;
	String output;

	if(OperatingSystemInfo.isOSWindows())
	    output = Command.executeCommand("cmd.exe /C type e:\\tomcat\\webapps\\gibraltar\\WEB-INF\\classes\\config\\" + "ipaddr.txt", false, ctrl, null);
	else {
	    // The array form passes device as a single argument.
	    String[] c = {"/sbin/ip", "addr", "show", "dev", device};
	    output = Command.executeCommand(c, false, ctrl, null);
	}

        String text = "";
	st = new java.util.StringTokenizer(output, "\n");
	boolean outputStart = true;
        text = text + "<table border=1>";
	text = text + "<tr><td>"+lang.getText("mac")+"</td><td>"+mac.replace('x', ':')+"</td></tr>";
	while(st.hasMoreElements()){
	    String line = st.nextToken();
	    if(outputStart){
		java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(line, " ");
		String dev = tokenizer.nextToken();
		dev = tokenizer.nextToken();
		text = text + "<tr><td>" + lang.getText("name") +"</td>";
		text = text + "<td>" + dev.substring(0, dev.indexOf(":"));
		String stat = tokenizer.nextToken();
		tokenizer = new java.util.StringTokenizer(stat, ",");
		tokenizer.nextToken();
		tokenizer.nextToken();

		stat = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
		text = text + "<tr><td>" + lang.getText("state") + "</td>";
		text = text + "<td>" + (stat.length() >= 2 ? stat.substring(0, 2) : "") + "</td></tr>";
		outputStart = false;
		continue;
	    }
	    // inet6 is tested first because "inet" also matches IPv6 lines.
	    if(line.indexOf("inet6") != -1){
		text = text + "<tr><td>" + lang.getText("ip6") + "</td>";
		text = text + "<td>" + Helper.getToken(line.trim(), " ", 2) + "</td></tr>";
	    }
	    else{
		if(line.indexOf("inet") != -1){
		    text = text + "<tr><td>" + lang.getText("ip4") + "</td>";
		    text = text + "<td>" + Helper.getToken(line.trim(), " ", 2) + "</td></tr>";
		}
	    }
	}
	text = text + "</table>";
	return text;
    }


        /**
         * Compares the second space-separated token of each non-comment line containing dev with
         * that of the previous such line. For dev "device", it returns tooMuchEqualDevices when
         * two consecutive matches share a value. Only adjacent matches are compared, so the values
         * a, b, a pass.
         */
        public String checkConfig(String dev, InterfaceConfigHandler handl){
            String temp = null;
            for(int i = 0; i < handl.size(); i++){
                if(handl.readLine(i + 1).indexOf(dev) != -1)
                    if(!handl.isComment(handl.readLine(i + 1), "#")){
                        java.util.StringTokenizer st = new java.util.StringTokenizer(handl.readLine(i + 1), " ");
                        st.nextToken();
                        if(st.hasMoreElements()){
                            String tmp = st.nextToken();
                            if(tmp.equals(temp) && dev.equals("device"))
                                return "tooMuchEqualDevices";
                            else
                                temp = tmp;
                        }
                    }
            }
            return null;
        }


	public String toString(){
		return "Networkmodul";
	}


    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    public String convert(String value){
	if(value == null)
	    return "";
	else
	    return value;
    }

    /**
     * Every construction rewrites the same static prefix array, so all instances and the static
     * check see these seven prefixes.
     */
    public Network(){
      this.deniedInterfaces[0] = "ipsec";
      this.deniedInterfaces[1] = "eth";
      this.deniedInterfaces[2] = "wlan";
      this.deniedInterfaces[3] = "ppp";
      this.deniedInterfaces[4] = "slip";
      this.deniedInterfaces[5] = "sit";
      this.deniedInterfaces[6] = "inet";
    }
}
