/*
 * Reads and rewrites the alias sections of the firewall shell script, each held between a BEGIN
 * and an END marker line, through a ConfigAdapter. A constructor opens the script and sets the
 * mode (one of the FOR_* values). It then calls init, which first inserts any missing markers and
 * then loads either the whole raw lines of one section or the member tokens of one group line into
 * allContent. getValue answers 1-based indexed keys from allContent and, as a side effect, records
 * origin lists that callers read back. The setters clear the section or insert or replace one
 * group line at positions fixed by init, and commitHandler must follow them to close and commit
 * the file.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 *
 * This handler class is responsible for the alias sections of the firewall
 * shell script.
 */
public class FirewallAliasConfigHandler implements ConfigHandler {

    /**
     * Modes passed to the constructors; init uses them to pick the marker pair to read, and
     * getValue uses them to pick how each line is parsed.
     */
    public static final int FOR_PORTS               = 1;
    public static final int FOR_HOSTS               = 2;
    public static final int FOR_NET_GROUP_OVERVIEW  = 3;
    public static final int FOR_NET_GROUP_DETAIL    = 4;
    public static final int FOR_PORT_GROUP_OVERVIEW = 5;
    public static final int FOR_PORT_GROUP_DETAIL   = 6;
    
    /**
     * Name prefixes written before every alias on the left of '='; cutPrefix strips them again,
     * together with a leading '$' when shellReference is true.
     */
    public static final String PORT_PREFIX          = "p_";
    public static final String HOST_NET_PREFIX      = "h_";
    public static final String NET_GROUP_PREFIX     = "g_";
    public static final String PORT_GROUP_PREFIX     = "s_";
    
    /**
     * The shebang line is the anchor below which checkGroupBodies inserts the wrapper function and
     * any missing markers.
     */
    public static final String BASH_IDENT = "#!/bin/sh";
    public static final String IPTABLES_WRAPPER = "iptables() {";
    
    /**
     * Key stems that getValue matches with startsWith, so an indexed key such as identName_3 or
     * identTCP_1_3 selects the same branch.
     */
    public static final String IDENT_NAME = "identName";
    public static final String IDENT_TCP  = "identTCP";
    public static final String IDENT_UDP  = "identUDP";
    public static final String IDENT_DEVIDER = ";";
    
    public static final String PORT_SERVICE_NAME = "portServiceName";
    public static final String PORT_NUMBER       = "portNumberElem";
    public static final String TCP_PORT          = "tcpPort";
    public static final String UDP_PORT          = "udpPort";
    public static final String TCP               = "TCP";
    public static final String UDP               = "UDP";
    public static final String TCP_UDP           = "TCP-UDP";
    public static final String BOTH_PORTS        = "both";
    
    public static final String HOST_ALIAS        = "aliasName";
    public static final String HOST_ALIAS_VALUE  = "aliasValue";
    
    public static final String GROUP_MEMBERS     = "groupMembers";
    public static final String GROUP_NAME        = "groupName";
    public static final String GROUP_VALUE       = "groupValue";
    public static final String GROUP_DETAIL_VALUE = "groupDetailValue";
    public static final String PORT_GROUP_PROTOCOL  = "portGroupProtocol";
    
    /**
     * Marker lines that bound each section; only the lines strictly between a BEGIN and its END
     * are read, cleared or rewritten.
     */
    public static final String BEGIN_PORTLIST   = "#@@@BEGIN_PORTLIST@@@";
    public static final String END_PORTLIST     = "#@@@END_PORTLIST@@@";
    
    public static final String BEGIN_HOST_ALIASES   = "#@@@BEGIN_HOST_ALIASES@@@";
    public static final String END_HOST_ALIASES     = "#@@@END_HOST_ALIASES@@@";
    
    public static final String BEGIN_NET_GROUP_ALIASES   = "#@@@BEGIN_NET_GROUPS@@@";
    public static final String END_NET_GROUP_ALIASES     = "#@@@END_NET_GROUPS@@@";
    
    public static final String BEGIN_PORT_GROUP_ALIASES  = "#@@@BEGIN_PORT_GROUPS@@@";
    public static final String END_PORT_GROUP_ALIASES    = "#@@@END_PORT_GROUPS@@@";
    
    /**
     * Separators of an alias line such as p_http="80" #TCP: '=' splits name from value, '#' splits
     * value from protocol, and '/' splits entries of the port list in getValueRangeInHtml.
     */
    public static final String DEVIDER          = "=";
    public static final String PROTOCOL_DEVIDER = "#";
    public static final String PORT_DEVIDER     = "/";
    
    
    /* sample for a portlist:
       #@@@BEGIN_PORTLIST@@@
       p_<uniqueID>="<port>" #TCP
       #@@@END_PORTLIST@@@
    */
    
    /* sample for host / network alias:
       #@@@BEGIN_HOST_ALIASES@@@
       h_<uniqueID>="<value>"
       #@@@END_HOST_ALIASES@@@
    */
    
    /* network group sample:
       #@@@BEGIN_NET_GROUPS@@@
       g_<groupname>="{$h_alias1 , $h_alias2}"
       #@@@END_NET_GROUPS@@@
    */
    
    /* port group sample:
       #@@@BEGIN_PORT_GROUPS@@@
       s_<groupname>="{$p_portID1 , $p_portID2}" #TCP
       #@@@END_PORT_GROUPS@@@
    */
    
    
    
    /* the following items are modes for identifying the 
       correct handling of this configHandler */
    private int identifier;
    /* a reference to the controlInfo */
    private ControlInfo ci;
    /**
     * In overview modes this holds whole raw lines of the section; in detail modes it holds the
     * member tokens of one group; getValue reads element id-1 for a key carrying index id.
     */
    private LinkedList allContent;
    private ConfigAdapter adapter;
    /* the allContent list is more or less redundant to the originValues,
       originAliases, originTCPValues and originUDPValues lists */
    private LinkedList originValues;
    /**
     * Filled only as getValue is called with IDENT_* or GROUP_NAME keys, so each list reflects
     * exactly the rows that were asked for and in that order.
     */
    private LinkedList originAliases;
    private LinkedList originTCPValues;
    private LinkedList originUDPValues;
    
    /**
     * Adapter line indexes of the first and last line inside the current marker pair, fixed once
     * by init; in an empty section endPoint is startPoint-1, so every loop over the range does
     * nothing.
     */
    private int startPoint;
    private int endPoint;
    /**
     * Adapter line of the group being edited in a detail mode; for a new group it is set to
     * endPoint, and groupNameExists skips a match on this line only for an existing group.
     */
    private int groupDetailPos;
    private String groupName;
    /**
     * Text after '#' on the edited port group line; it stays null when no line matched, and
     * getValue then reports TCP.
     */
    private String portGroupProtocol;
    
    /**
     * Set by the group constructor from whether groupName is null; decides whether the detail
     * setters insert a new line or replace the one at groupDetailPos.
     */
    private boolean isNew;
    /**
     * Offset from startPoint where a new group line is inserted, read from the session attribute
     * "index"; 0 means the line goes after the last line of the section.
     */
    private int newGroupIndex = 0;
    /**
     * Set by a GROUP_NAME lookup and read by the next GROUP_MEMBERS lookup, so a row's name must
     * be asked for before its members.
     */
    String tempGroupName;
    
    /**
     * false in the two-argument constructor and true in the group constructor; chooses whether
     * cutPrefix removes two or three leading characters.
     */
    private boolean shellReference;
    
    private final void checkGroupBodies() {
        /* ensure, that the needed elements are there */
        int pos = adapter.getPos(BASH_IDENT);
        // Insertion starts on the line just below the shebang line; each added line advances pos
        // so the blocks keep the order written here.
        pos++;
        // The three-line iptables wrapper function is added only when its opening line is absent,
        // and it goes above any markers inserted next.
        if (adapter.getPos(IPTABLES_WRAPPER) == -1) {
            adapter.addLine(pos, IPTABLES_WRAPPER);
            pos++;
            adapter.addLine(pos, "  eval `/usr/bin/mex /sbin/iptables $@`");
            pos++;
            adapter.addLine(pos, "}");
            pos++;
        }
        // Each marker is checked on its own, so markers already present stay where they are and
        // only the missing ones are inserted at pos.
        if (adapter.getPos(BEGIN_PORTLIST) == -1) {
            adapter.addLine(pos, BEGIN_PORTLIST);
            pos++;
        }
        if (adapter.getPos(END_PORTLIST) == -1) {
            adapter.addLine(pos, END_PORTLIST);
            pos++;
        }
        if (adapter.getPos(BEGIN_HOST_ALIASES) == -1) {
            adapter.addLine(pos, BEGIN_HOST_ALIASES);
            pos++;
        }
        if (adapter.getPos(END_HOST_ALIASES) == -1) {
            adapter.addLine(pos, END_HOST_ALIASES);
            pos++;
        }
        if (adapter.getPos(BEGIN_NET_GROUP_ALIASES) == -1) {
            adapter.addLine(pos, BEGIN_NET_GROUP_ALIASES);
            pos++;
        }
        if (adapter.getPos(END_NET_GROUP_ALIASES) == -1) {
            adapter.addLine(pos, END_NET_GROUP_ALIASES);
            pos++;
        }
        if (adapter.getPos(BEGIN_PORT_GROUP_ALIASES) == -1) {
            adapter.addLine(pos, BEGIN_PORT_GROUP_ALIASES);
            pos++;
        }
        if (adapter.getPos(END_PORT_GROUP_ALIASES) == -1) {
            adapter.addLine(pos, END_PORT_GROUP_ALIASES);
            pos++;
        }
    }
    
    /**
     * Will be called in the constructor, in order to find the marked content
     * and put it into the allContent list.
     */
    private final void init()  {
        // Collections are created anew on every init, so the origin lists start empty for each
        // handler.
        String beginSign = "";
        String endSign = "";
        String line = "";
        allContent = new LinkedList();
        originValues = new LinkedList();
        originAliases = new LinkedList();
        originTCPValues = new LinkedList();
        originUDPValues = new LinkedList();
        
        /* ensure, that all needed group bodies are there */
        checkGroupBodies();
        
        // Detail modes parse one group line into member tokens instead of keeping whole lines.
        if (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL ||
            identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL) {
            if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL) {
                beginSign =  BEGIN_NET_GROUP_ALIASES;
                endSign   =  END_NET_GROUP_ALIASES;
            }
            else {
                beginSign =  BEGIN_PORT_GROUP_ALIASES;
                endSign   =  END_PORT_GROUP_ALIASES;
            }
            startPoint = adapter.getPos(beginSign) + 1;
            endPoint   = adapter.getPos(endSign) -1;
            
            // An existing group is located by scanning the section for the line whose name token
            // equals the prefix plus groupName.
            if (!isNew) {
                String currGroup = "";
                for (int i=startPoint; i<=endPoint;i++) {
                    line = adapter.readLine(i);
                    if (!(adapter.isBlankLine(line)) &&
                        !(adapter.isComment(line, "#"))) {
                        // The name token is the text before the first '=', for example g_lan in
                        // g_lan="{$h_a , $h_b}".
                        currGroup = Helper.getToken(line, DEVIDER, 1);
                        if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL) {
                            if (currGroup.equals(NET_GROUP_PREFIX + groupName)) {
                                groupDetailPos = i;
                                // For g_lan="{$h_a , $h_b}" the value {$h_a , $h_b} loses braces
                                // and quotes, becomes "$h_a , $h_b" after trim, and splits at
                                // commas into "$h_a " and " $h_b", which getValue later trims and
                                // cuts to a and b.
                                line = Helper.getToken(line, DEVIDER, 2);
                                line = line.replace('{',' ');
                                line = line.replace('}',' ');
                                line = line.replace('"',' ');
                                line = line.trim();
                                StringTokenizer tokens = new StringTokenizer(line, ",");
                                while (tokens.hasMoreTokens()) {
                                    allContent.add(tokens.nextToken());
                                }
                            }
                        }
                        if (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL) {
                            if (currGroup.equals(PORT_GROUP_PREFIX + groupName)) {
                                groupDetailPos = i;
                                // The protocol is read from the whole line before the line is cut
                                // down, so s_web="{$p_1}" #TCP yields " TCP" or similar text after
                                // '#'.
                                String protocol = Helper.getToken(line, PROTOCOL_DEVIDER, 2);
                                portGroupProtocol = protocol;
                                line = Helper.getToken(line, DEVIDER, 2);
                                // The '#protocol' tail is cut off before braces and quotes are
                                // blanked, so the member split sees only the list.
                                line = Helper.getToken(line, PROTOCOL_DEVIDER, 1);
                                line = line.replace('{',' ');
                                line = line.replace('}',' ');
                                line = line.replace('"',' ');
                                line = line.trim();
                                StringTokenizer tokens = new StringTokenizer(line, ",");
                                while (tokens.hasMoreTokens()) {
                                    // Each member keeps only the text before any '#' it contains.
                                    allContent.add(Helper.getToken(tokens.nextToken(), PROTOCOL_DEVIDER, 1));
                                }
                            }
                        }
                    }
                }
            }
            else {
                // A new group has no line yet, so its position is taken as the last line of the
                // section.
                groupDetailPos = endPoint;
            }
        }
        else {
            // Overview modes keep every non-blank, non-comment line of the chosen section
            // unparsed; getValue splits them on demand.
            if (identifier == FirewallAliasConfigHandler.FOR_PORTS) {
                beginSign =  BEGIN_PORTLIST;
                endSign   =  END_PORTLIST;
            }
            else if (identifier == FirewallAliasConfigHandler.FOR_HOSTS) {
                beginSign =  BEGIN_HOST_ALIASES;
                endSign   =  END_HOST_ALIASES;
            }
            else if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_OVERVIEW) {
                beginSign =  BEGIN_NET_GROUP_ALIASES;
                endSign   =  END_NET_GROUP_ALIASES;
            }
            else if (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_OVERVIEW) {
                beginSign =  BEGIN_PORT_GROUP_ALIASES;
                endSign   =  END_PORT_GROUP_ALIASES;
            }
            startPoint = adapter.getPos(beginSign) + 1;
            endPoint   = adapter.getPos(endSign) -1;
            for (int i=startPoint; i<=endPoint;i++) {
                line = adapter.readLine(i);
                if (!(adapter.isBlankLine(line)) &&
                    !(adapter.isComment(line, "#"))) {
                    allContent.add(line);
                }
            }
        }
    }
    
    /**
     * Will check, if the given group name already exists.
     * this is only useful, if it is a create a new group
     * @param key The String representation of the new group name
     * @return Returns true, if the group name already exists.
     */
    public boolean groupNameExists(String key) {
        // key must carry the prefix, for example g_lan, because it is compared with the full name
        // token; lines are read live from the adapter between startPoint and endPoint.
        boolean retVal = false;
        String line = "";
        String groupName = "";
        Debug.println("checking group name "+startPoint+" - "+endPoint);
        for (int i=startPoint; i<=endPoint;i++) {
            line = adapter.readLine(i);
            if (!(adapter.isBlankLine(line)) &&
                !(adapter.isComment(line, "#"))) {
                groupName = Helper.getToken(line, DEVIDER, 1);
                if (groupName.equals(key)) {
                    // When editing an existing group, a match on its own line is not a clash, so
                    // saving under the same name passes; for a new group any match counts.
                    if (i!=groupDetailPos || isNew) {
                        retVal = true;
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Method returns the number of elements from the respective list depending on
     * the identifier upon which scope the configHandler works.
     * @return Returns the number of elements in the list.
     */        
    public int getNrOfElements() throws MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ElementNotFoundException {
        return allContent.size();
    }
    
    /**
     * The getValue method returns the respective value to an indentifer which depends
     * on the identifier upon which scope the configHandler works.
     * If the key refers to a list element, it carries the element index 1 to
     * LIST_SIZE, e.g. identName_3.
     *
     * @param key The key is the identifier for the given value.
     * @return Returns the value to the respective key, if element was found, else
     * it returns null
     * @throws ConfigFileException if an error occured accessing the config file
     * @throws ElementNotFoundException if there was a parser problem
     * @throws JDOMException if there was a parser problem
     * @throws MultiplicityException if there was a parser problem
     * @throws IOException if there was a problem accessing the config file
     * @throws LanguageElemNotFoundException if there was a problem accessing the
     * language resources
     */
    public String getValue(String key) throws ConfigFileException, ElementNotFoundException,  MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // The element index carried in the key, for example 3 in identName_3 or identTCP_1_3, or
        // -1 when the key carries none.
        int id = Helper.getElementIndex(key);
        String line = "";
        String currProtocol;
        String retVal = "";
        if (id != -1) {
            // Quotes are removed from the whole line first, so p_http="80" #TCP becomes p_http=80
            // #TCP; the index is 1-based, hence id-1.
            line = Helper.cutOutChar(allContent.get(id-1).toString(), '"');
            if (identifier == FirewallAliasConfigHandler.FOR_PORTS) {
                // Text after '#', trimmed: TCP, UDP or TCP-UDP for a port line.
                currProtocol = Helper.getToken(line, PROTOCOL_DEVIDER, 2).trim();
                if (key.startsWith(PORT_NUMBER)) {
                    // From p_http=80 #TCP the text after '=' is 80 #TCP, and the part before '#'
                    // trimmed gives 80.
                    line = Helper.getToken(line, DEVIDER, 2);
                    line = Helper.getToken(line, PROTOCOL_DEVIDER, 1);
                    return line.trim();
                }
                else if (key.startsWith(PORT_SERVICE_NAME)) {
                    // The name before '=' with its prefix removed; with shellReference false,
                    // p_http gives http.
                    line = Helper.getToken(line, DEVIDER, 1);
                    line = line.trim();
                    line = cutPrefix(line, shellReference);
                    return line;
                }
                else if (key.startsWith(TCP_PORT)) {
                    // Returns "1" as a set flag for a TCP or TCP-UDP line and null otherwise,
                    // which callers treat as unset.
                    if (currProtocol.equals(TCP) || currProtocol.equals(TCP_UDP)) {
                        return "1";
                    }
                    else {
                        return null;
                    }
                }
                else if (key.startsWith(UDP_PORT)) {
                    if (currProtocol.equals(UDP) || currProtocol.equals(TCP_UDP)) {
                        return "1";
                    }
                    else {
                        return null;
                    }
                }
                else if (key.startsWith(IDENT_NAME)) {
                    // Every IDENT_NAME lookup appends to both origin lists, so asking the same row
                    // twice records it twice; the result for row 3 named http is 3;http.
                    originAliases.add(cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference));
                    originValues.add(id+IDENT_DEVIDER+cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference));
                    return id+IDENT_DEVIDER+cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference);
                }
                else if (key.startsWith(IDENT_TCP)) {
                    // Re-enters getValue for the same row with a TCP_PORT key, so the result is
                    // 3;1 or 3;null, and this text "null" is what setPortlistValues tests for.
                    String tcpPort = getValue(TCP_PORT+"_1_"+id);
                    originTCPValues.add(id+IDENT_DEVIDER+tcpPort);
                    return id+IDENT_DEVIDER+tcpPort;
                }
                else if (key.startsWith(IDENT_UDP)) {
                    String udpPort = getValue(UDP_PORT+"_1_"+id);
                    originUDPValues.add(id+IDENT_DEVIDER+udpPort);
                    return id+IDENT_DEVIDER+udpPort;
                }
            }
            else if (identifier == FirewallAliasConfigHandler.FOR_HOSTS) {
                if (key.startsWith(HOST_ALIAS)) {
                    line = Helper.getToken(line, DEVIDER, 1);
                    line = line.trim();
                    line = cutPrefix(line, shellReference);
                    return line;
                }
                else if (key.startsWith(HOST_ALIAS_VALUE)) {
                    // Host alias value is the text after '=', trimmed; its quotes were already
                    // removed at the top.
                    line = Helper.getToken(line, DEVIDER, 2);
                    line = line.trim();
                    return line;
                }
                else if (key.startsWith(IDENT_NAME)) {
                    originAliases.add(cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference));
                    originValues.add(id+IDENT_DEVIDER+cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference));
                    return id+IDENT_DEVIDER+cutPrefix(Helper.getToken(line, DEVIDER, 1).trim(), shellReference);
                }
            }
            else if ((identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_OVERVIEW) ||
                     (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_OVERVIEW)) {
                // The name is also kept in tempGroupName for the GROUP_MEMBERS lookup of the same
                // row and appended to originValues.
                if (key.startsWith(GROUP_NAME)) {
                    line = Helper.getToken(line, DEVIDER, 1);
                    line = line.trim();
                    line = cutPrefix(line, shellReference);
                    tempGroupName = line;
                    originValues.add(tempGroupName);
                    return tempGroupName;
                }
                else if (key.startsWith(GROUP_VALUE)) {
                    // Returns the group value after '=' with quotes removed, for example {$h_a ,
                    // $h_b}, which setNetworkGroupOverviewValues writes back inside new quotes.
                    line = Helper.getToken(line, DEVIDER, 2);
                    line = line.trim();
                    return line;
                }
                else if (key.startsWith(GROUP_MEMBERS)) {
                    // A handler created for a new group has no stored members to list.
                    if (isNew) {
                        return null;
                    }
                    // Members come from a second handler in detail mode for tempGroupName, which
                    // opens the script again through its own adapter and reads the session index
                    // like any group handler.
                    FirewallAliasConfigHandler handler;
                    if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_OVERVIEW) {
                        handler = new FirewallAliasConfigHandler(ci, tempGroupName, FOR_NET_GROUP_DETAIL);
                    }
                    else {
                         handler = new FirewallAliasConfigHandler(ci, tempGroupName, FOR_PORT_GROUP_DETAIL);
                    }
                    int size = handler.getNrOfElements();
                    String members = "";
                    // Each member becomes one list item, so two members a and b give
                    // <li>a</li><li>b</li>.
                    for (int i=1; i<=size; i++) {
                        members = members +"<li>"+handler.getValue(GROUP_DETAIL_VALUE+"_1_"+i)+"</li>";
                    }
                    return members;
                }
                else if (key.startsWith(PORT_GROUP_PROTOCOL)) {
                    // Protocol of a port group line: the text after '#', returned untrimmed.
                    currProtocol = Helper.getToken(line, PROTOCOL_DEVIDER, 2);
                     return currProtocol;
                }
            }
            else if ( (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL) ||
                      (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL)
                    ) {
                // Member tokens are trimmed and lose three characters, so " $h_b" becomes b and
                // "$p_1 " becomes 1.
                if (key.startsWith(GROUP_DETAIL_VALUE)) {
                    line = line.trim();
                    line = cutPrefix(line, true);
                    return line;
                }
            }
        }
        // Keys without an index, and indexed keys no branch above answered, reach this point; in
        // detail modes they give the group name and protocol.
        if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL ||
            identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL) {
            if (key.equals(GROUP_NAME)) {
                return groupName;
            }
            else if (key.equals(PORT_GROUP_PROTOCOL)) {
                if (portGroupProtocol != null) {
                  return portGroupProtocol;
                }
                else {
                    // A new group, or one whose line was not found, reports TCP as its protocol.
                    return TCP;
                }
            }
        }
        return null;
    }
    
    /**
     * Removes the alias prefix, two characters such as p_ when shellReference is false or three
     * such as $h_ when true; null gives null, and a string shorter than the cut throws
     * StringIndexOutOfBoundsException.
     */
    public static String cutPrefix(String key, boolean shellReference) {
        if (key == null) {
            return null;
        }
        if (!shellReference) {
            return key.substring(2, key.length());
        }
        else {
            return key.substring(3, key.length());
        }
    }
    
    /**
     * Returns the possible default value of an element from given key.
     * But because there is no use for that here, the method returns null
     * @return Returns null
     */
    public String getDefaultValue(String key) {
        return null;
    }
    
    /**
     * This method updates the portlist
     * @param arrayStr The updated strings.
     * @param ci The controlinfo object is needed for checking permissions on the commit method.
     */
    public void setPortlistValues(String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // The insertion point is taken before cleanAdapter; once the section is emptied,
        // startPoint is the line right below BEGIN, so new lines land in array order.
        int currLine = startPoint;
        /* first of all, we get rid of all values between the marks */
        cleanAdapter();
        
        String line = "";
        String identifier = "";
        String serviceName = "";
        String tcpPort = "";
        String udpPort = "";
        
        // Each element is name;value;tcp;udp, and the local identifier here is the alias name
        // token, not the handler mode.
        for (int i=0; i< arrayStr.length; i++) {
            identifier = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 1);
            serviceName = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 2);
            tcpPort = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 3);
            udpPort = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 4);
            String protocol;
            // The tcp flag is tested first, so http;80;1;null writes p_http="80" #TCP,
            // http;80;null;1 writes UDP, 1;1 writes TCP-UDP, and null;null also writes UDP.
            if (tcpPort.equals("null")) {
                protocol = UDP;
            }
            else if (udpPort.equals("null")) {
                protocol = TCP;
            }
            else {
                protocol = TCP_UDP;
            }
            line = PORT_PREFIX + identifier + DEVIDER + "\"" + serviceName + "\"" +" " + PROTOCOL_DEVIDER + protocol;
            adapter.addLine(currLine, line);
            currLine++;
        }
    }
    
   /**
    * Ensures, that all previously deleted lines are committed
    * @param ci The ControlInfo object is needed to check commit permissions. 
    */
    public void commitHandler(ControlInfo ci) throws IOException {
        // The file is closed before commit is called with ci; the setters above only change the
        // adapter, and this is the only method here that closes or commits it.
        adapter.closeFile();
        adapter.commit(ci);
    }
    
    /**
     * This method returns the possible values of an element from given key.
     * This method is needed, if we want to build up a table and this table contains a dropdown
     * box.
     * @param key This Key represents the identifier.
     * @return This String represents the table rows with the given values and options.
     * @throws MultiplicityException If an error occurs in the SAX Parser will be throwed an Exception.
     * @throws LanguageElemNotFoundException If an error in the Language-file is given.
     * @throws JDOMException If an error occurs in the SAX Parser will be throwed an Exception.
     */
    public String getValueRangeInHtml(String key) throws MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ElementNotFoundException, ConfigFileException {
        String retVal = "";
        // Asked for the protocol in any mode, the result is two radio inputs with the values TCP
        // and UDP.
        if (key.startsWith(PORT_GROUP_PROTOCOL)) {
            return "<input type=radio name=\""+PORT_GROUP_PROTOCOL+"\" value=\""+TCP+"\">"+TCP
		  +"<input type=radio name=\""+PORT_GROUP_PROTOCOL+"\"  value=\""+UDP+"\">"+UDP;
        }
        // The net group member choice starts with an empty option followed by one option per host
        // or net alias.
        if (identifier == FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL) {
            LinkedList list = Firewall.getHostNetAliasList(ci);
            retVal="<option value=\"\"></option>";
            for (int i=0; i<list.size(); i++)
                retVal = retVal + "<option value=\""+list.get(i)+"\">"+list.get(i)+"</option>";
        }
        // For port entries the option value is the text before '/', while the label shows the
        // whole entry, so an entry a/b gives value a and label a/b; other modes get an empty
        // string.
        if (identifier == FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL) {
            LinkedList list = Firewall.getPortList(BOTH_PORTS, ci, true);
            String tempString;
            retVal="<option value=\"\"></option>";
            for (int i=0; i<list.size(); i++) {
                tempString = Helper.getToken(list.get(i).toString(), PORT_DEVIDER, 1);
                retVal = retVal + "<option value=\""+tempString+"\">"+list.get(i).toString()+"</option>";
            }
            
        }
        return retVal;
    }
    
    /**
     * Builds the line of a host/net group from the given members and writes it
     * to the adapter, either as a new line or in place of the existing group.
     * @param group The String representation of the group name.
     * @param arrayStr The group items.
     */
    public void setNetworkGroupDetailValues(String group, String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // Members become $h_ references joined by " , ", so group lan with members a and b becomes
        // g_lan="{$h_a , $h_b}", the form init parses back; no members gives g_lan="{}".
        String newGroup = "";
        for (int i=0; i<arrayStr.length; i++) {
            newGroup = newGroup + "$" + HOST_NET_PREFIX + arrayStr[i];
            if (i!=arrayStr.length-1)
                newGroup = newGroup + " , ";
        }
        newGroup = NET_GROUP_PREFIX + group + "=" + "\"{" + newGroup + "}\"";
        // A new line goes at startPoint plus the session index when one was given; otherwise it
        // goes at endPoint+1, the END marker's line, which pushes END down so the group becomes
        // the last line of the section.
        if (isNew) {
            if (newGroupIndex != 0) {
                adapter.addLine(startPoint+newGroupIndex, newGroup);
            }
            else {
                adapter.addLine(endPoint+1, newGroup);
            }
        }
        else {
            // An existing group's line is overwritten in place at the line init found.
            adapter.replaceLine(groupDetailPos, newGroup);
        }
    }
    
    /**
     * Will add a port group detail to the adapter
     * @param group The String representation of the group name.
     * @param protocol The protocol marker appended to the group line.
     * @param arrayStr The group items.
     */
    public void setPortGroupDetailValues(String group, String protocol, String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // Same line building as for net groups but with $p_ references and a protocol tail, so web
        // with members 1 and 2 and TCP gives s_web="{$p_1 , $p_2}" #TCP.
        String newGroup = "";
        for (int i=0; i<arrayStr.length; i++) {
            newGroup = newGroup + "$" + PORT_PREFIX + arrayStr[i];
            if (i!=arrayStr.length-1)
                newGroup = newGroup + " , ";
        }
        newGroup = PORT_GROUP_PREFIX + group + "=" + "\"{" + newGroup + "}\"" 
                   +" " + PROTOCOL_DEVIDER + protocol;
        if (isNew) {
            if (newGroupIndex != 0) {
                adapter.addLine(startPoint+newGroupIndex, newGroup);
            }
            else {
                adapter.addLine(endPoint+1, newGroup);
            }
        }
        else {
            adapter.replaceLine(groupDetailPos, newGroup);
        }
    }
    
    /**
     * Replaces all host/net alias lines with the given ones.
     * @param arrayStr The aliases as identifier;value strings.
     * @param ci The controlInfo object is needed for checking commit permissions.
     */
    public void setHostNetValues(String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        String newHostNet = "";
        int currLine = startPoint;
        /* first of all, we get rid of all values between the marks */
        cleanAdapter();
        String newIdent = "";
        String newHostNetValue = "";
        
        for (int i=0; i< arrayStr.length; i++) {
            newIdent = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 1);
            newHostNetValue = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 2);
            newHostNet = HOST_NET_PREFIX+newIdent+DEVIDER+"\""+newHostNetValue+"\"";
            adapter.addLine(currLine, newHostNet);
            currLine++;
        }
    }
    
    /**
     * Replaces all network group lines with the given ones.
     * @param arrayStr The groups as name;members strings.
     * @param ci The controlInfo object is needed for checking commit permissions.
     */
    public void setNetworkGroupOverviewValues(String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // Each element is name;members, and the members are written inside quotes unchanged, for
        // example lan;{$h_a , $h_b} gives g_lan="{$h_a , $h_b}".
        String newHostNet = "";
        int currLine = startPoint;
        /* first of all, we get rid of all values between the marks */
        cleanAdapter();
        String groupName = "";
        String groupMembers = "";
        
        for (int i=0; i< arrayStr.length; i++) {
            groupName = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 1);
            groupMembers = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 2);
            newHostNet = NET_GROUP_PREFIX+groupName+DEVIDER+"\""+groupMembers+"\"";
            adapter.addLine(currLine, newHostNet);
            currLine++;
        }
    }
    
    /**
     * Replaces all port group lines with the given ones.
     * @param arrayStr The groups as name;members#protocol strings.
     * @param ci The controlInfo object is needed for checking commit permissions.
     */
    public void setPortGroupOverviewValues(String[] arrayStr, ControlInfo ci) throws ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // The members part is split at '#', so web;{$p_1 , $p_2} #TCP gives s_web="{$p_1 , $p_2}"
        // #TCP; without a '#' tail the line ends in a bare " #" followed by whatever getToken
        // returns.
        String newPortGroup = "";
        int currLine = startPoint;
        /* first of all, we get rid of all values between the marks */
        cleanAdapter();
        String groupName = "";
        String groupMembers = "";
        String groupPorts = "";
        String groupProtocol = "";
        
        for (int i=0; i< arrayStr.length; i++) {
            groupName = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 1);
            groupMembers = Helper.getToken(arrayStr[i], IDENT_DEVIDER, 2);
            groupPorts = Helper.getToken(groupMembers, PROTOCOL_DEVIDER, 1).trim();
            groupProtocol = " "+PROTOCOL_DEVIDER+""+Helper.getToken(groupMembers, PROTOCOL_DEVIDER, 2).trim();
            newPortGroup = PORT_GROUP_PREFIX+groupName+DEVIDER+"\""+groupPorts+"\""+groupProtocol;
            adapter.addLine(currLine, newPortGroup);
            currLine++;
        }
    }
    
    /**
     * Removes all lines between the marks (BEGIN/END) from the adapter.
     */
    private final void cleanAdapter() {
        int corrFactor = 0;
        for (int i=startPoint; i<=endPoint; i++) {
            adapter.removeLine(i-corrFactor);
            corrFactor++;
        }
    }
    
    /**
     * Returns the origin values collected by getValue.
     * @return a LinkedList with the origin values
     */
    public LinkedList getOriginValues() {
        // Returns the list field itself, not a copy, so later getValue calls keep appending to
        // what the caller holds.
        return originValues;
    }
    
    /**
     * Setter method for the the origin values
     * @param originValues a list of key value elements
     */
    public void setOriginValues(LinkedList originValues) {
        // Replaces the list that later GROUP_NAME and IDENT_NAME lookups append to.
        this.originValues = originValues;
    }
    
    /**
     * This method returns the origin aliases aka identName values mainly for
     * helping identifying the correct position inside the config file.
     * @return a LinkedList with identname values
     */
    public LinkedList getOriginAliases() {
        return originAliases;
    }
    
    /**
     * When it comes to the assignment of the imported values, the tcpPort and
     * udpPort values have to be assigned to the correct service as well.
     * @return Returns a LinkedList with the origin TCP values and the respective
     * unique identifier.
     */
    public LinkedList getOriginTCPValues() {
        return originTCPValues;
    }
    
    /**
     * When it comes to the assignment of the imported values, the tcpPort and
     * udpPort values have to be assigned to the correct service as well.
     * @return Returns a LinkedList with the origin UDP values and the respective
     * unique identifier.
     */
    public LinkedList getOriginUDPValues() {
        return originUDPValues;
    }

    /**
     * The group name this handler was created for (null for a new group).
     * @return the group name
     */
    public String getGroupName() {
        return groupName;
    }
    
    /**
     * This is the constructor, which will set the configHandler up for the 
     * firewall shell script.
     * @param ci The connection info is needed for security matters
     * @param identifier One of the FOR_* modes of this handler.
     */
    public FirewallAliasConfigHandler(ControlInfo ci, int identifier) 
        throws IOException, ConfigFileException {

		// All fields init reads are set before init runs; shellReference false makes cutPrefix
		// remove only the two-character prefix.
		adapter = new ConfigAdapter(ConfigFile.getConfigDir() + Firewall.FIREWALL_SH, true);
		this.ci = ci;
		this.identifier = identifier;
                shellReference = false;
		init();
	}
    
    /**
     * This is the constructor, which will set the configHandler up for the 
     * firewall shell script.
     * @param ci The connection info is needed for security matters
     * @param groupName A string which holds the groupname
     * @param identifier One of the FOR_* modes of this handler.
     */
    public FirewallAliasConfigHandler(ControlInfo ci, String groupName, int identifier) 
        throws IOException, ConfigFileException {

        // Used for group detail editing; groupName must be set before init because init searches
        // for prefix plus groupName.
        adapter = new ConfigAdapter(ConfigFile.getConfigDir() + Firewall.FIREWALL_SH, true);
        this.ci = ci;
        this.identifier = identifier;
        this.groupName = groupName;
        // The session attribute "index" is parsed as a decimal integer into newGroupIndex; text
        // that is not an integer makes this throw NumberFormatException.
        String index = (String)ci.getSession().getAttribute("index");
        if (index != null) {
            newGroupIndex = new Integer(index).intValue();
        }
        // A null group name marks a new group: init then reads no members, and the detail setters
        // insert rather than replace.
        if (groupName == null) {
            isNew = true;
        }
        else {
            isNew = false;
        }
        // Group handlers strip three characters in cutPrefix, which matches member tokens such as
        // $h_a.
        shellReference = true;
        init();
    }
}
