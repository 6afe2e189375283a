package at.gibraltar.webadmin.modules.dhcp;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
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
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Hashtable;
import java.util.LinkedList;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * 
 * DHCPConfigHandler.java
 * 
 * configfilehandler for DHCP 
 */
public class DHCPConfigHandler extends BasicConfigHandler {

    public static final String DOMAIN               =    "domain";
    public static final String DEFAULT_LEASE_TIME   =    "default-lease-time";
    public static final String MAX_LEASE_TIME       =    "max-lease-time";
    public static final String DOMAIN_NAME          =    "option domain-name";
    public static final String DNS                  =    "option domain-name-servers";
    public static final String SUBNET               =    "subnet";
    public static final String NETMASK              =    "netmask";
    public static final String RANGE_ROUTER         =    "rangeRouter"; 
    public static final String RANGE_DOMAIN         =    "rangeDomain"; 
    public static final String RANGE_WINS           =    "rangeWins"; 
    public static final String ACTIVATE_DHCP        =    "activateDHCP";
    public static final String INTERFACES           =    "INTERFACES";
    public static final String RANGE_FROM           =    "rangeFrom";
    public static final String RANGE_TO             =    "rangeTo";
    public static final String AUTH                 =    "authoritative;";
    public static final String ROUTERS              =    "option routers";
    public static final String WINS                 =    "option netbios-name-servers";
    public static final String RANGE                =    "range";
    public static final String DEACTIVATE           =    "#@";
    public static final String BROADCAST            =    "option broadcast-address";
    public static final String HOST                 =    "host";
    public static final String MAC_IP               =    "macIP";
    public static final String MAC_ADDRESS          =    "macAddress";
    
    public static final String MAIN_CONF_FILE       =    "dhcp3/dhcpd.conf";
    public static final String DHCP3_FILE           =    "default/dhcp3-server";
	
	private CommonConfigHandler handler;
	private CommonConfigHandler leaseHandler;
    public LinkedList ipList = new LinkedList();
    private String deviceName;
    private int rightSubnetMask = -1;
    
    int domainPos = -1;
	String originSubnet=null;
	
    private ControlInfo ci;
    public DHCPObject dhcp;
	//Used for original value
	String originCheckbox;
	private Hashtable dhcpTable = new Hashtable();
    
    /**
     * activates the given subnet; adds a new subnet block if none exists for it yet
     * @param subnet
     * @param buffer
     * @throws IOException
     */
    public void activateDHCPObject(String subnet, String buffer)throws IOException, SemanticException, SyntaxException{
        BasicConfigHandler selectedHandler;
        DHCPObject temp = (DHCPObject)dhcpTable.get(subnet);
        // A known subnet is printed with an empty prefix, the counterpart of deactivate(), which
        // prints with DEACTIVATE.
        if(temp!=null)
        	temp.printContent(ci, "");//the host is already there, so leave it the way it is.
        else{
        	String address;
        	String netmask;
        	// With an active subnet, the new block goes into that subnet's handler buffer, and
        	// committing is left to the caller.
        	if(dhcp!=null)
        		selectedHandler = dhcp.handler;
        	else
        		selectedHandler = this;
        	
            address = (Helper.getNetworkAddress(subnet)).getValue();
            if(address.indexOf("/")!=-1)
                address = address.substring(0, address.indexOf("/"));
                
            // The new block is written as three lines at positions 1, 2 and 3 of the selected
            // handler's content.
            selectedHandler.addLine(1, SUBNET + " " + address + " " + 
            			            NETMASK + " " +
            			            Helper.getSubnetMask(subnet) + " {"	);
			
			// Holds the broadcast address, again without the "/" suffix.
			netmask = Helper.getBroadcastAddress(subnet).toString();
			if(netmask.indexOf("/")!=-1)
			    netmask = netmask.substring(0, netmask.indexOf("/"));
			selectedHandler.addLine(2,
			        "\t" + BROADCAST + " " + netmask + ";"); 
			selectedHandler.addLine(3, "}");    	     	 	   	     	
			
			// Keeps the active object's first and last line in step with the three lines just added.
			if(dhcp!=null) {
				dhcp.linePos += 3;
				dhcp.lastPos += 3;
			}
			
			// Without an active subnet, nobody else commits this buffer, so it is closed and
			// committed here.
			if(dhcp==null){
				selectedHandler.closeFile();
				selectedHandler.commit(ci);
			}
        }
    }
    
	/**
	 * Prints the content of the active DHCP object
	 */
	public void printContent() throws IOException {
		if(dhcp!=null)
			dhcp.printContent(ci, "");
		else
			Debug.println("the DHCP-Object is null");
	}

    /**
     * Deactivates DHCP
     * @throws IOException
     */
    public void deactivate(ControlInfo ci)throws IOException{
        if(dhcp!=null)
        	dhcp.printContent(ci, DEACTIVATE);
    }
    
    /**
     * saves dns entries temporarily
     * @param val
     */
    public void saveDnsValues(String[] val){
    	if(dhcp!=null)
    		dhcp.saveDnsValues(val);
    }
    
    /**
     * saves wins entries temporarily
     * @param winsVal
     */
    public void saveWinsValues(String[] winsVal){
    	if(dhcp!=null)
    		dhcp.saveWinsValues(winsVal);
    }

    /**
     * saves routers entries temporarily
     * @param routerVal
     */
    public void saveRouterValues(String[] routerVal){
    	if(dhcp!=null)
    		dhcp.saveRouterValues(routerVal);
    }

    /**
     * saves reservation entries temporarily
     * @param macIP
     * @param macAddress
     */
    public void saveReservationValues(String []macIP, String[] macAddress){
    	
    	if(dhcp!=null)
    		dhcp.saveReservationValues(macIP, macAddress);
    }
    
    
    /**
     * Works exactly the same as {@link at.gibraltar.webadmin.base.config.CommonConfigHandler#setValue}
     * @param varname
     * @param value
     * @param ci
     * @throws ElementNotFoundException
     * @throws ForbiddenCommandException
     * @throws MultiplicityException
     */
    public void setBasicValue(String varname, String value, ControlInfo ci) 
        throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException {
    	
        if(varname.equals(DOMAIN))
            this.leaseHandler.replaceLine(domainPos,
                    DOMAIN_NAME + " \"" + toConfigToken(value) + "\";");
        if(varname.equals(DEFAULT_LEASE_TIME))
            leaseHandler.setValue(DEFAULT_LEASE_TIME, toConfigToken(value) + ";", ci);
        if(varname.equals(MAX_LEASE_TIME))
            leaseHandler.setValue(MAX_LEASE_TIME, toConfigToken(value) + ";", ci);  	                    
    }
    
    /**
     * Removes characters that would end a statement, a string or a block in dhcpd.conf
     * @param value
     * @return value without those characters
     */
    private static String toConfigToken(String value){
        if(value == null)
            return value;
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            // Drops double quotes, semicolons, backslashes, braces, CR and LF, which would end a
            // string, a statement or a block or start a new line. For example, `lan";}` becomes
            // `lan`. Null is returned as null and empty stays empty.
            if("\";\\{}\r\n".indexOf(c) == -1)
                result.append(c);
        }
        return result.toString();
    }
    
    /**
     * Commit changes (and close files)
     * @param ci
     * @throws IOException
     */
    public void commitHandler(ControlInfo ci) throws IOException{
        
        // This handler and leaseHandler each hold the main file, and each is closed and committed.
        this.closeFile();
        this.commit(ci);
        this.leaseHandler.closeFile();
        this.leaseHandler.commit(ci);
    }

    /**
     * Saves ranges temporarily
     * @param rangeFrom
     * @param rangeTo
     */
    public void saveRangeValues(String[] rangeFrom, String[] rangeTo){
    	if(dhcp!=null)
    		dhcp.saveRangeValues(rangeFrom, rangeTo);
    }

    /**
     * returns number of DNS entries
     * @return number of dns entries
     */
    public int getDnsEntries(){
    	
    	if(dhcp!=null)
    		return dhcp.dnsList.size();
    	
    	// Zero when no active subnet was found. The other counters below behave the same.
    	return 0;
    }

    /**
     * returns number of routers
     * @return number of routers
     */
    public int getRouterEntries(){
    	if(dhcp!=null)
    		return dhcp.routerList.size();
    	
    	return 0;
    }
    
    /**
     * Returns number of WINS entries
     * @return number of WINS
     */
    public int getWinsEntries(){
    	if(dhcp!=null)
    		return dhcp.winsList.size();
    	
    	return 0;
    }

    /**
	 * Returns number of ranges
	 */
	public int getRangeEntries() {
    	if(dhcp!=null)
    		return dhcp.rangeList.size();
    	
    	return 0;
	}
	
    
    /**
     * Return number of fixed IPs
     * @return number of fixed IPs
     */
    public int getFixedIPs(){
    	if(dhcp!=null)
    		return dhcp.reservationList.size();
    	
    	return 0;
    }
    
    /**
     * Returns the networkAddress
     * @return network address
     */
    public String getNetworkAddress()throws SemanticException, SyntaxException{
    	// Empty until getValue(SUBNET) has recorded a subnet.
    	if(!Helper.isBlank(originSubnet))
    		return Helper.getNetworkAddress(originSubnet).toString();
    	else
    		return "";
    }
    
    /**
     * Checks whether the given line declares one of the subnets in ipList and, 
     * if the line is not commented out, remembers that subnet as the active one
     * 
     * @param line
     * @return index in ipList or -1
     */
    public int foundSubnet(String line)throws SemanticException, SyntaxException{
      	for(int i = 0; i<ipList.size(); i++){
      	    IPv4NetworkAddress temp = Helper.getNetworkAddress(((IPv4SubnetMask)ipList.get(i)).toString());
    	    // This is a substring match, and the first matching ipList entry is returned.
    	    // rightSubnetMask changes only for uncommented lines.
    	    if(line.indexOf(SUBNET + " " + 
    	            temp.toString().substring(0, temp.toString().indexOf("/")))!= -1){
    	        if(!super.isComment(line, "#"))
    	        	rightSubnetMask = i;
    	        return i;
    	    }
    	}
    	
    	return -1;
    }

    /** returns the interfaces where the dhcp server is activated.
     * Returns <code>null</code> if the config file (default/dhcp3-server) 
     * could not be accessed.
     * @return interface names
     */
    /**
     * Whether the device is one of the blank separated names of an INTERFACES value (quotes
     * aside): lan is not listed in "lan2".
     */
    static boolean listsDevice(String devices, String device) {
    	return (" "+devices.replace('"',' ')+" ").indexOf(" "+device+" ") != -1;
    }

    public String getInterfaceValue() {
    	String returnValue;
    	try {
    		returnValue = handler.getValue(INTERFACES);
    	} catch (Exception e) {
    		e.printStackTrace(System.out);
    		ErrorLog.log(e);
    		returnValue = null;
    	}
    	return returnValue;
    }
    
    /** set the device where the dhcp server is to be activated in the default/dhcp3-server file.
     * @param interfaces the interfaces where to activate the dhcp deamon in a space separated list. 
     * @see at.gibraltar.webadmin.base.config.CommonConfigHandler#setValue(String, String, ControlInfo)
     */
    public void setInterfaceValue(String interfaces) throws ElementNotFoundException, ForbiddenCommandException, IOException, MultiplicityException{
    	
    	// Writes and commits the interface file at once.
    	handler.setValue(INTERFACES, interfaces, ci);
		handler.closeFile();
		handler.commit(ci);
    }

    public String getDeviceName() {
    	return deviceName;
    }
    
    /**
     * Initialises ipList with all allowed ipSubnetMasks to this interface
     *
     */
    private final void initIpList(){
        Network network = new Network();
        
        try{
            DatatypeHandler[][] dhtable = network.getExportData("deviceList", ci);
            
            for( int j = 0; j < dhtable[0].length; j++ )
            if(dhtable[0][j].toString().equals(this.deviceName)) // Is this the interface of interest
                if(!dhtable[1][j].toString().equals("0.0.0.0/0"))
                {
                    ipList.add(dhtable[1][j]); // add IP to list                
                        
                }
        }
        catch(Exception e){
            e.printStackTrace(System.out);
            ErrorLog.log(e);
        }
    }
   
    
	public String getValue(String name) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException
	{
	    try{
	    
    	    if(name.equals(DOMAIN)){
    	        // domainPos stays -1 when the constructor found no uncommented domain-name line.
    	        if(domainPos != -1)
    	            return Helper.getToken(super.readLine(domainPos), "\t "
    	                ,3).replace('"', ' ').replace(';', ' ').trim();
    	        else return "wrong domainPos"; 
    	    }      	
    	    
    	    if(name.equals(DEFAULT_LEASE_TIME)){
    	        String value = leaseHandler.getValue(DEFAULT_LEASE_TIME);
    	        if(!Helper.isBlank(value))
    	        {
    	            value = value.replace(';', ' ').trim();	            
    	            // Lease times are read in seconds and returned in minutes with integer
    	            // division: 3600 gives 60 and 90 gives 1. A non-numeric value throws
    	            // NumberFormatException.
    	            int i = (new Integer(value)).intValue(); 
    	            i= i/60;
    	            value = (new Integer(i)).toString();	            
    	            return value;
    	        }
    	    }
    	    
            if(name.equals(MAX_LEASE_TIME)){
                String value = leaseHandler.getValue(MAX_LEASE_TIME);
                if(!Helper.isBlank(value))	
                {            
                    value = value.replace(';', ' ').trim();                	                
                    int i = (new Integer(value)).intValue();
                    i= i/60;
                    value = (new Integer(i)).toString();
                    return value;
                }
            }
            
            if(name.equals(SUBNET)){
                if(getValue(ACTIVATE_DHCP) == "0")
                    return "0";
                else
                	if(rightSubnetMask!=-1){
                	    // originSubnet keeps the first subnet reported, which getNetworkAddress()
                	    // later uses.
                	    if(originSubnet==null)
                	        originSubnet = ipList.get(rightSubnetMask).toString();            
                	    return ipList.get(rightSubnetMask).toString();
                	}
            }
            	    
	        if(name.startsWith(RANGE_DOMAIN)){
	            int index = Helper.getElementIndex(name);
	            // Element names carry a 1-based index, so "rangeDomain1" reads entry 0. These
	            // branches need an active dhcp object.
	            return dhcp.getDnsVal(index-1);
	        }
	        
	        if(name.startsWith(RANGE_ROUTER)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getRouterVal(index-1);
	        }
	        if(name.startsWith(RANGE_WINS)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getWinsVal(index-1);
	        }
	        
	        if(name.startsWith(RANGE_FROM)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getRangeFromVal(index-1);
	        }
	        
	        if(name.startsWith(RANGE_TO)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getRangeToVal(index-1);
	        }    
	        
	        if(name.startsWith(MAC_IP)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getMACIPVal(index-1);
	        }    
	        
	        if(name.startsWith(MAC_ADDRESS)){
	            int index = Helper.getElementIndex(name);
	            return dhcp.getMACAddressVal(index-1);
	        }    
	        
	        if(name.equals(ACTIVATE_DHCP)){
	            StringBuffer process = new StringBuffer();
    	    	String temp = handler.getValue(INTERFACES);
    	    	// The device must be one of the names in the INTERFACES value. originCheckbox
    	    	// records the state as read.
    	    	if(listsDevice(temp,deviceName)){
    	    	    originCheckbox = "1";
    	    	    return "1";
    	    	}
    	    	else{
    	    	    originCheckbox = "0";
    	    		return "0";
    	    	}
    	    }

        }
        catch(ElementNotFoundException e){
            // A missing element yields null, as does any name matched by no branch.
            return null;
        }
        
		return null;
	}
	
	public String getDefaultValue(String varName) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
	    return null;
	}

	public String getValueRangeInHtml(String varName) throws IOException, JDOMException, LanguageElemNotFoundException {
	    String returnValue = "";
	    
		for(int i=0; i<ipList.size();i++){
	        returnValue += "<option value=\""+ ipList.get(i).toString() +"\">"+ 
	        	ipList.get(i).toString() + "</option>";
	    }
	    
	    try{
	        // Adds an empty choice when DHCP is off or no active subnet was found.
	        if(getValue(ACTIVATE_DHCP) ==  "0" || rightSubnetMask == -1) 
	            returnValue += "<option value=\"0\"></option>";
	    }
	    catch(Exception e){
	        ErrorLog.log(e);
	    }
	    
	    return returnValue;
	}	
	
	/**
	 * Creates a new DHCPConfigHandler and reads config file 
	 * @param device: name of device
	 * @param ci : ControlInfo
	 * @throws ConfigFileException
	 * @throws IOException
	 * @throws ElementNotFoundException
	 * @throws ForbiddenCommandException
	 * @throws JDOMException
	 * @throws LanguageElemNotFoundException
	 */
	public DHCPConfigHandler(String device, ControlInfo ci)
	throws ConfigFileException, IOException, ElementNotFoundException, ForbiddenCommandException, JDOMException, LanguageElemNotFoundException, SyntaxException, SemanticException{
	    super(new StringBuffer().append(ConfigFile.getConfigDir()).append(MAIN_CONF_FILE).toString());
		handler = new CommonConfigHandler(new StringBuffer().append(ConfigFile.getConfigDir())
		        .append(DHCP3_FILE).toString(), "=", "#", "\n", false, "");
		leaseHandler = new CommonConfigHandler(new StringBuffer().append(ConfigFile.getConfigDir())
		        .append(MAIN_CONF_FILE).toString(), " ", "#", "\n", false, "");		
	    deviceName = device;
	    this.ci = ci;
	    initIpList();
	
	    //MUST be created BEFORE any reading function are called!
	    for(int i=1; i<=super.allContent.size();i++){
	        String line = super.readLine(i);
	        // "option domain-name" is also a prefix of "option domain-name-servers", so DNS lines
	        // are excluded. If several uncommented lines match, the last one wins.
	        if(!super.isComment(line, "#") && line.indexOf(DOMAIN_NAME) != -1 && 
	                line.indexOf(DNS) == -1)
    		    domainPos = i;
	        
	        // A commented subnet declaration is stored in dhcpTable under its ipList string. An
	        // uncommented one becomes the active dhcp object, and a later one replaces an earlier
	        // one.
	        int index = foundSubnet(line);
	        if(index!=-1)
	        	if(super.isComment(line, "#")){
	        		DHCPObject temp = new DHCPObject(i, this, true);
	        		dhcpTable.put(ipList.get(index).toString(), temp);
	        	}
	        	else
	        		dhcp=new DHCPObject(i, this, false);
	    }
	}
}
