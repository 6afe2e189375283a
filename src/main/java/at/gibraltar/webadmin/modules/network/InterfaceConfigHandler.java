/*
 * Wraps the network/interfaces file and gives access to the one section that belongs to a network
 * interface, found by its MAC address. The constructor first makes sure a loopback section and a
 * section for the MAC exist. getStringRep then locates that section, records its first and last
 * line in startPoint and endPoint, and turns it into one semicolon-joined string. That string
 * feeds a CommonConfigHandler that getValue reads from. setValue edits the file lines directly and
 * moves endPoint with every added or removed line, so that getPos and later writes stay inside the
 * section.
 */
package at.gibraltar.webadmin.modules.network;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 * The InterfaceConfigHandler is an abstraction of the configuration file
 * network/interfaces.
 * It provides access to the section of one network interface,
 * identified by its MAC address.
 * <br>*/

public class InterfaceConfigHandler extends BasicConfigHandler {

    /** The name of the configuration file. The name is relative to the
     * configuration file root directory.
     */
    public static final String FILE_NAME = "network/interfaces";

    /** This public field defines an "allocation" as dynamic.
     */
    public static final String DYNAMIC = "dhcp";
    
    public static final String DEFAULT = "default";

    public static final String STATE = "state";
    public static final String ROUTE = "route";
    public static final String ADDRESS = "address";
    public static final String ADDRESS_RADIO = "addressRadio";
    public static final String AUTOMATIC_BOOT = "automaticBoot";
    public static final String MAC = "mac";
    public static final String DEVICE = "device";
    public static final String STATIC = "static";
    public static final String REMOVE = "remove";
    public static final String ADD = "add";
    public static final String DHCP_ADDRESS = "dhcpAddress";

    private String macAddress;

    private String originName;

    /**
     * Set by getValue(ADDRESS_RADIO) to "dhcp" or "static"; it is left unchanged when no address
     * line exists.
     */
    public String originAllocation;

    /**
     * Collects each distinct address value that getValue has returned.
     */
    public LinkedList originIPList;

    private int correctFact;
    
    private CommonConfigHandler commonHandler;

    /**
     * Number of static address lines counted by checkMult during getStringRep.
     */
    private int multiplicity;

    /**
     * startPoint and endPoint are the inclusive file line bounds of this section; getPos scans
     * only between them.
     */
    public int startPoint=0;
    
    public int endPoint=0;

    private LinkedList list;

    /**
     * Device value recorded the last time getValue(DEVICE) ran.
     */
    public String oldDevice;
    private LanguageSession sess;

    private CommonConfigHandler runHandler;

    /**
     * Token taken from the section's first line; setValue uses it as the name in a newly added
     * auto line.
     */
    private String iface;
    
    private ControlInfo ci;
    
    private final void checkMult(String line){
        if ((line.indexOf(ADDRESS)!=-1) &&
            (line.indexOf(DYNAMIC)==-1) &&
            (!isComment(line, "#"))){
                multiplicity++;
        }
    }
    
    /**
    * This method returns just one entry (one configuration),
    * consisting of iface-name and corresponsing network parameters as values.
    */
    public String getStringRep(){
        String result;

        int pos;

        String lineTmp;

        // Starts at the line holding the MAC address; the constructor has already made sure such a
        // line exists.
        pos = contains(macAddress, "#");
        String currentLine = readLine(pos);
        // search for iface
        while(checkLineNumber(pos)){
            // Walks upward from the MAC line until it reaches the iface header, so pos ends on the
            // section header.
            if (currentLine.indexOf("iface") != -1)
                break;
            pos--;
            currentLine = readLine(pos);
        }

        String temp2 = "";
        // An auto line directly above the header belongs to the section, so the section starts
        // there and setValue can find and remove it.
        if ((readLine(pos-1).indexOf("auto")!= -1)){
            startPoint = pos - 1;
        }
        else{
            startPoint = pos;
        }

        lineTmp = readLine(pos).trim();
        checkMult(lineTmp);
        result = currentLine + lineTmp;
        pos++;
        // The line after the header is appended with tabs turned into spaces and trimmed,
        // separated by ";".
        if (checkLineNumber(pos)){
            lineTmp = readLine(pos);
            checkMult(lineTmp);
            result += (";" +(lineTmp).replace('\t',' ').trim());
            pos++;
        }

        if (checkLineNumber(pos)){
            lineTmp = readLine(pos);
            checkMult(lineTmp);
        }

        // Appends following lines until the next iface header or the end of the file. For a tail
        // such as "\tmethod scripted", "\tmac X", "\taddress dhcp" the result ends in ";method
        // scripted;mac X;address dhcp".
        while ((checkLineNumber(pos)) && (lineTmp.indexOf("iface") == -1)){
            result += (";" + (lineTmp).replace('\t',' ').trim());
            pos++;
            lineTmp = readLine(pos);
            if (lineTmp == null) break;
            checkMult(lineTmp);
        }

        // When the scan stopped on the next header, pos-2 excludes both that header and the line
        // just before it, which is the next section's auto or blank line; when the scan ran past
        // the last line, pos-1 is the last line read.
        if (checkLineNumber(pos))
            endPoint = (pos-2);
        else
            endPoint = (pos-1);

        return result;
    }
    
    public int getPos(String keyword){
        // Matches by substring and skips comments. Because of this, "route" also finds "route0",
        // and "address" also finds "address1" and "address dhcp".
        for (int i=startPoint; i<=endPoint; i++){
            if ((readLine(i).indexOf(keyword) != -1) && (!isComment(readLine(i), "#"))){
                return i;
            }
        }        
        return -1;
    }
    
    /**
     * Returns the current value for the given key, or null if the
     * key is not known or no value could be determined.
     */
    public String getValue(String key) throws ElementNotFoundException, MultiplicityException,
        IOException, JDOMException, LanguageElemNotFoundException, ExitCodeException{
        if (key.equals(DEVICE)){
            // Remembers the current device in oldDevice before returning it.
            oldDevice = commonHandler.getValue(DEVICE);
            return commonHandler.getValue(key);
        }
        else if(key.equals(ADDRESS_RADIO)){
            try{
                // An address value of "dhcp" means dynamic allocation; anything else means static.
                if (commonHandler.getUnknownValue(ADDRESS, false).equals(DYNAMIC)){
                    originAllocation = DYNAMIC;
                    return DYNAMIC;
                }
                else{

                    originAllocation = STATIC;
                    return STATIC;
                }
            }catch(ElementNotFoundException ex){
                //assume static if no ADDRESS given
                return STATIC;
            }
        } else if (key.equals(AUTOMATIC_BOOT)){
            // Returns "1" when the section has an auto line, otherwise "0".
            if (getPos("auto")!= -1)
                return "1";
            else
                return "0";
        }
        else if (key.equals(MAC))
            return commonHandler.getValue(MAC);
        else if (key.equals(STATE)){
            try {
                // Builds an HTML cell holding the running or stopped text and a stop or start
                // image button. A ConfigFileException is logged, and the method then falls through
                // to return null.
                if (Network.isRunning(getIfaceName())) {
                    return "<table border=0><tr><td>" + sess.getText("running")
                            + "</td><td>"
                            + "<input type=\"image\" onfocus=\"if(this.blur)this.blur()\" tabindex='99' title=\""
                            + sess.getText("stopInterface")
                            + "\" src=\""+"../images/stop.gif"+"\" name=\"button_stop\" >"
                            + "</td></tr></table>";
                } else {
                    return "<table border=0><tr><td>" + sess.getText("stopped")
                            + "</td><td>"
                            + "<input type=\"image\" onfocus=\"if(this.blur)this.blur()\" tabindex='99' title=\""
                            + sess.getText("startInterface")
                            + "\" src=\""+"../images/start.gif"+"\" name=\"button_start\" >"
                            + "</td></tr></table>";
                }
            } catch (ConfigFileException ex){
                ErrorLog.log(ex);
            }
        }
        else if (key.indexOf(ADDRESS)!=-1){
            try{
                // Key index 1 reads the plain "address" entry, and index n reads "address(n-1)".
                // For example, index 3 reads "address2", which matches the names setValue writes.
                // A missing entry returns null and records nothing.
                int index = Helper.getElementIndex(key);
                String returnValue = "";
                if(index == 1){
                    returnValue = commonHandler.getUnknownValue(key, false);
                }
                else{
                    //concat 
                    String indexedAddress = new StringBuffer(ADDRESS).append(index-1).toString();
                    returnValue = commonHandler.getUnknownValue(indexedAddress, true);
                }
    
                if (!(originIPList.contains(returnValue)))
                    originIPList.add(returnValue);
                return returnValue;
            }
            catch(ElementNotFoundException nf){
                return null;
            }
        }
        else if (key.equals(DHCP_ADDRESS)){
             String returnMsg="";
             Network network = new Network();
             // Only a dynamic interface reports its current addresses. For two IPs a and b the
             // result is ">> <text> (a, b)"; an empty list gives just the prefix, and a static
             // interface gives "".
             if(this.getValue(ADDRESS_RADIO).equals(DYNAMIC)){
                try{
                    LinkedList ipList = network.getCurrentIPList(this.getValue(DEVICE), this.ci);
                    returnMsg = ">> "+sess.getText("currentIPConfig")+" ";
                    for(int i=0; i<ipList.size(); i++){
                        if(i==0) returnMsg+= "(";
                        returnMsg += ipList.get(i).toString();
                        if(i<ipList.size()-1) returnMsg+=", ";
                        else returnMsg+=")";
                    }
                    return returnMsg;
                }catch(ForbiddenCommandException ex){
                    ErrorLog.log(ex);
                    ex.printStackTrace();
                    return "error getting IPs - check webinterface logs";
                }catch(ConfigFileException ex){
                    ErrorLog.log(ex);
                    ex.printStackTrace();
                    return "error getting IPs - check webinterface logs";
                }
            }else{
                return returnMsg;
            }
        }
        return null;
    }
    
    public String getIfaceName(){
        // Returns the second space-separated token of the section's iface line, so "iface eth0
        // inet scripted" gives "eth0".
        String ifaceLine = this.readLine(getPos("iface"));
        StringTokenizer st = new StringTokenizer(ifaceLine, " ");
        st.nextToken();
        return st.nextToken();
    }
    
    public String[] getMultipleValue(String keyword) throws ElementNotFoundException, MultiplicityException{
        return commonHandler.getMultipleValue(keyword);
    }

    /**
     * Returns the number of static address lines counted while reading
     * the interface section.
     */
    public int getMultiplicity() { return multiplicity;}

    /**
     * This method returns the value range as a HTML string, or null
     * if there is no value range defined for the keyword.
     */
    public String getValueRangeInHtml(String keyword) 
        throws IOException, JDOMException, LanguageElemNotFoundException{
        // The "class" options match the "class trusted" line that checkmacAddress writes.
        if (keyword.equals("class"))
            return "<option value=\"trusted\">trusted</option>"+
                   "<option value=\"untrusted\">untrusted</option>";
        if (keyword.equals(ADDRESS_RADIO))
            return "<input type=radio name="+ADDRESS_RADIO+" value=\""+InterfaceConfigHandler.DYNAMIC+"\">"+sess.getText("dynamic")
                +"<input type=radio name="+ADDRESS_RADIO+" value=\""+InterfaceConfigHandler.STATIC+"\">"+sess.getText("static");
        else
            return null;
    }

    public String getRouteName(String routeEntry){
        // Returns the first space-separated token, trimmed; a blank entry gives "".
        String result="";
        StringTokenizer st = new StringTokenizer(routeEntry, " ");
        if (st.hasMoreElements())
            result = st.nextToken();

        return result.trim();
    }

    /**
     * This method writes the given values for the key into the
     * section of this interface.
     */
    public void setValue(String key, String[] value, ControlInfo con) throws
        ElementNotFoundException, MultiplicityException, ForbiddenCommandException {
        // "remove" deletes an existing auto line and "add" inserts "auto <iface>" at startPoint
        // only if none exists. Any other value does nothing, and endPoint moves by one so that the
        // bounds still cover the section.
        if (key.equals(AUTOMATIC_BOOT)){
            if (getPos("auto") != -1){
                if (value[0].equals(REMOVE)){
                    removeLine(getPos("auto"));
                    endPoint--;
                }
            }
            else{
                if (value[0].equals(ADD)){
                    addLine(startPoint, "auto "+iface);
                    endPoint++;
                }
            }
        }
        else if (key.equals(DEVICE)){
            replaceLine(getPos(key), "\t"+key+" "+value[0]);
        }
        else if (key.equals(ADDRESS)){
            // Removes every address line first, including numbered ones and "address dhcp", before
            // writing the new values.
            while (getPos(key)!=-1){
                removeLine(getPos(key));
                endPoint--;
            }
            boolean set=false;
            // Numbering follows the array index, so blank values leave gaps. For example
            // {"a","","c"} writes "address a" and "address2 c". If every value is blank, "address
            // dhcp" is written instead.
            for (int i=0; i<value.length; i++){
                if (!Helper.isBlank(value[i])){
                    set = true;
                    if (i==0)
                        addLine(endPoint-1, "\t"+key+" " + value[i]);
                    else{
                        addLine(endPoint-1, "\t"+key+(i) +" "+ value[i]);
                    }
                    endPoint++;
                }
            }
            if (!set){
                addLine(endPoint-1, "\taddress dhcp");
                endPoint++;
            }
            list.add(key);
        } else if (key.equals(ADDRESS_RADIO)){
            // Both choices clear all address lines. Dynamic adds "address dhcp", while static
            // leaves none, so that a later ADDRESS write can add the static addresses.
            if (value[0].equals(DYNAMIC)){
                while (getPos(ADDRESS)!=-1){
                    removeLine(getPos(ADDRESS));
                    endPoint--;
                }
                addLine(endPoint-1, "\taddress dhcp");
                endPoint++;
            }
            else{
                while (getPos(ADDRESS)!=-1){
                    removeLine(getPos(ADDRESS));
                    endPoint--;
                }
            }
        }
        else if (key.equals(ROUTE)){
            while (getPos(key)!=-1){
                removeLine(getPos(key));
                endPoint--;
            }
            int countAddRoutes= 0;
            // Unlike addresses, routes are numbered by a separate counter, so blanks leave no
            // gaps. For example {"x","","y"} writes "route0 x" and "route1 y".
            for (int i=0; i<value.length; i++){
                if (!(Helper.isBlank(value[i]))){
                    addLine(endPoint-1, "\troute" +(countAddRoutes) +" "+ value[i]);
                    countAddRoutes++;
                    endPoint++;
                }
            }
        }
    }
    
    /**
     * The constructor opens the configuration file, makes sure the loopback
     * and the section for the given MAC address exist, and reads out the
     * section of this interface.
     */
    public InterfaceConfigHandler(String macAddress, String ifaceName, ControlInfo con) throws ConfigFileException, FileNotFoundException, IOException{
        super(ConfigFile.getConfigDir() + FILE_NAME);

        this.macAddress = macAddress;
        this.originName = ifaceName;
        sess = con.getLangSession();
        this.ci=con;

        // Both checks must run before getStringRep, which finds the section through the MAC line.
        // multiplicity is reset so that getStringRep counts from zero.
        checkLoopback();
        checkmacAddress();
        multiplicity = 0;

        // The reading handler is built from the section string with ";" as its line separator.
        commonHandler = new CommonConfigHandler(getStringRep(), " " , "#", "\n", ";",false, "");

        runHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"/"+"network/ifstate" , "=", "#", "\n", false, "");
        list = new LinkedList();
        // Runs after getStringRep, because startPoint is only set there.
        iface = Helper.getToken(this.readLine(startPoint), " ", 2);
        originIPList = new LinkedList();
    }

    private final void checkmacAddress(){
        // When no line holds the MAC, a complete default section is appended at the end of the
        // file, using dhcp addressing, the given device name and class trusted.
        if (contains(macAddress, "#")==-1){
            addLine("");
            addLine("auto "+originName);
            addLine("iface "+originName+" inet scripted");
            addLine("\tmethod scripted");
            addLine("\tmac "+macAddress);
            addLine("\taddress dhcp");
            addLine("\tdevice "+originName);
            addLine("\tclass trusted");
        }
    }

    private final void checkLoopback(){
        // Appends a loopback section only when the exact "iface lo inet loopback" line is missing.
        if (contains("iface lo inet loopback", "#") == -1){
            addLine("auto lo");
            addLine("iface lo inet loopback");
            addLine("");
        }
    }
}
