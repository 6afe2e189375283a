/*
 * Parses the lines of network/firewall.sh under the config directory into a list of Iptables rule
 * objects, and serves field values and HTML option lists for one selected rule so a web form can
 * show and edit it. The constructor loads host and network-group alias lists and parses every
 * line. setCurRule must come before getValue, and getValue must run before getValueRangeInHtml
 * builds port options, because getValue fills the port alias lists from the rule's protocol.
 * setIptablesLine inserts or replaces a rule by its line number, rewrites the inherited allContent
 * from every rule's text and reparses, so each rule's number matches its list position again.
 */
package at.gibraltar.webadmin.modules.nat;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.firewall.Firewall;

import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * <b><FONT color="#ff0000">Beschreibung: Handler for the Config-File firewall.sh
 * </FONT></b>
 */
public class RuleConfigHandler extends BasicConfigHandler {
    /**
     * Element IDs compared in getValue and getValueRangeInHtml; GO_BUTTON and COMMENT are matched
     * by prefix with startsWith, all others by exact equality.
     */
    public static final String SOURCE_IP = "sourceIpAddress";
    public static final String SOURCE_IP_HOST_ALIAS = "sourceIpHostAlias";
    public static final String SOURCE_IP_GROUP_ALIAS = "sourceIpGroupAlias";
    public static final String DEST_IP = "destIpAddress";
    public static final String DEST_IP_HOST_ALIAS = "destIpHostAlias";
    public static final String DEST_IP_GROUP_ALIAS = "destIpGroupAlias";
    public static final String PROTOCOL = "protocol";
    public static final String SOURCE_PORT_ALIAS = "sourcePort";
    public static final String SOURCE_PORT_GROUP_ALIAS = "sourcePortGroup";
    public static final String SOURCE_PORT_RANGE = "sourcePortRange";
    public static final String DEST_PORT_GROUP_ALIAS = "destinationPortGroup";
    public static final String DEST_PORT_ALIAS = "destinationPort";
    public static final String DEST_PORT_RANGE = "destinationPortRange";
    public static final String ACTIVE = "activate";
    public static final String SOURCE_NEG = "sourceNeg";
    public static final String DEST_NEG = "destNeg";
    public static final String TARGET = "target";
    public static final String TO_FIELD = "toField";
    public static final String REDIRECT_PORT = "redirectPort";
    public static final String LAST_IP = "lastIP";
    public static final String GO_BUTTON = "go";
    public static final String COMMENT = "comment";
    public static final String INTERFACE = "interface";
    
    protected static final String PORT_DELIMITER = "/";
    /**
     * One Iptables per line of allContent, where index i holds line number i + 1; getLines
     * rebuilds it after every save.
     */
    private LinkedList lines = new LinkedList();
    /**
     * Read by getValue, parseToField and the target and port branches of getValueRangeInHtml, so
     * it must be set through setCurRule before they run.
     */
    private Iptables curRule; //current Rule
    private ControlInfo ci;
    
    private String selectedProtocol;
    private String selectedSourcePort;
    /**
     * The host and network-group lists are loaded once in the constructor, while the two port
     * lists below are rebuilt on every getValue call.
     */
    private LinkedList hostAliases;
    private LinkedList netGroupAliases;
    private LinkedList portGroupAliases;
    private LinkedList portAliases;
    
    /**
     * Array order is the option order of the protocol drop-down; "IPv6" keeps its mixed case so
     * getValue can return it unchanged.
     */
    private String[] protocols = {"TCP", "UDP", "ICMP", "GRE", "ESP", "AH", "IPv6", "ANY"};
    
    private String[] ports;
    
    /**
     * <b><FONT color="#ff0000">explanation: init PortList
     * </FONT></b>
     */
    private final void initPortList() throws LanguageElemNotFoundException, MultiplicityException,
                                                     FileNotFoundException, ConfigFileException,
                                                     ElementNotFoundException, JDOMException,
                                                     IOException {
        // Starting from an empty list means a null protocol or any protocol other than TCP or UDP
        // (compared case-insensitively) leaves no port aliases.
        portAliases = new LinkedList();
        
        if (curRule.getProtocol() != null) {
            if (curRule.getProtocol().equalsIgnoreCase("TCP")) {
                portAliases = Firewall.getPortList("TCP", ci, false);
            } else if (curRule.getProtocol().equalsIgnoreCase("UDP")) {
                portAliases = Firewall.getPortList("UDP", ci, false);
            }
        }
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: init PortGroupList
     * </FONT></b>
     */
    private final void initPortGroupList() throws ConfigFileException, IOException,
                                                          ElementNotFoundException, JDOMException,
                                                          MultiplicityException,
                                                          LanguageElemNotFoundException {
        // Same protocol rule as initPortList, here for port groups.
        portGroupAliases = new LinkedList();
        
        if (curRule.getProtocol() != null) {
            if (curRule.getProtocol().equalsIgnoreCase("TCP")) {
                portGroupAliases = Firewall.getPortGroupList("TCP", ci);
            } else if (curRule.getProtocol().equalsIgnoreCase("UDP")) {
                portGroupAliases = Firewall.getPortGroupList("UDP", ci);
            }
        }
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: get requested value for Element
     * </FONT></b>
     * 
     * @param elemID: ConfigElement ID
     * @return the value of the element
     */
    public String getValue(String elemID) throws ElementNotFoundException, MultiplicityException,
                                                 IOException, JDOMException,
                                                 LanguageElemNotFoundException,
                                                 ConfigFileException {
        // Stays empty for unmatched IDs and for IP or port fields whose shell flag is set.
        String ret = "";
        
        // Refreshed on each call because the rule's protocol may have changed since the last one;
        // the port branches of getValueRangeInHtml read these lists afterwards.
        initPortList();
        initPortGroupList();
        
        if (elemID.equals(SOURCE_IP)) {
            // When isShellSourceIP is true the address text field is left empty.
            if (!curRule.isShellSourceIP()) {
                ret = Helper.nullToValue(curRule.getSourceIP(), "");
            }
        } else if (elemID.equals(SOURCE_IP_HOST_ALIAS)) {
            String temp = curRule.getSourceHostAlias();
            // An alias stored on the rule is returned once and then cleared, so the next call
            // derives the selection from the source IP instead.
            if (!Helper.isBlank(temp)) {
                curRule.setSourceHostAlias(null);
                ret = temp;
            } else {
                // An existing rule with a blank source shows ANY; a new rule with a blank source
                // still goes through the alias lookup.
                if (Helper.isBlank(curRule.getSourceIP()) && !(curRule.isNew())) {
                    ret = "ANY";
                } else {
                    ret = Firewall.getHostNetGroupValue(curRule.getSourceIP(), hostAliases,
                                                        netGroupAliases);
                }
            }
        } else if (elemID.equals(SOURCE_NEG)) {
            // Checkbox value: null leaves it unchecked, "1" checks it, whatever non-blank text the
            // rule holds.
            if (Helper.isBlank(curRule.getSourceNeg())) {
                ret = null;
            } else {
                ret = "1";
            }
        } else if (elemID.equals(DEST_IP)) {
            if (!curRule.isShellDestIP()) {
                ret = Helper.nullToValue(curRule.getDestIP(), "");
            }
        } else if (elemID.equals(DEST_IP_HOST_ALIAS)) {
            String temp = curRule.getDestHostAlias();
            if (!Helper.isBlank(temp)) {
                curRule.setDestHostAlias(null);
                ret = temp;
            } else {
                if (Helper.isBlank(curRule.getDestIP()) && !(curRule.isNew())) {
                    ret = "ANY";
                } else {
                    ret = Firewall.getHostNetGroupValue(curRule.getDestIP(), hostAliases,
                                                        netGroupAliases);
                }
            }
        } else if (elemID.equals(DEST_NEG)) {
            if (Helper.isBlank(curRule.getDestNeg())) {
                ret = null;
            } else {
                ret = "1";
            }
        } else if (elemID.equals(ACTIVE)) {
            // A missing active flag reads as "0", inactive.
            ret = Helper.nullToValue(curRule.getActive(), "0");
        } else if (elemID.equals(PROTOCOL)) {
            // A blank protocol is written back to the rule as ANY, so later calls and the port
            // lists see ANY instead of blank.
            if (Helper.isBlank(curRule.getProtocol())) {
                curRule.setProtocol("ANY");
                ret = "ANY";
            } else {
                // For example "tcp" is returned as "TCP", while "IPv6" is kept as is to match its
                // entry in protocols.
                if (curRule.getProtocol().equals("IPv6")) {
                    ret = curRule.getProtocol();
                } else {
                    ret = curRule.getProtocol().toUpperCase();
                }
            }
        } else if (elemID.equals(SOURCE_PORT_ALIAS)) {
            // Same return-once-then-clear handling as the host alias, applied to the source port.
            String srcPortTmp = curRule.getSourcePortAlias();
            if (!Helper.isBlank(srcPortTmp)) {
                curRule.setSourcePortAlias(null);
                ret = srcPortTmp;
            } else {
                if (Helper.isBlank(curRule.getSourcePort()) && !(curRule.isNew())) {
                    ret = "ANY";
                } else {
                    ret = Firewall.getPortAlias(curRule.getSourcePort(), portAliases,
                                                portGroupAliases);
                }
            }
        } else if (elemID.equals(SOURCE_PORT_RANGE)) {
            // Returns the raw port string, which can be null, when the port is not flagged as a
            // shell value.
            if (!curRule.isShellSourcePort()) {
                ret = curRule.getSourcePort();
            }
        } else if (elemID.equals(DEST_PORT_ALIAS)) {
            // Same return-once-then-clear handling for the destination port.
            String distPortTmp = curRule.getDestPortAlias();
            if (!Helper.isBlank(distPortTmp)) {
                curRule.setDestPortAlias(null);
                ret = distPortTmp;
            } else {
                if (Helper.isBlank(curRule.getDestPort()) && !(curRule.isNew())) {
                    ret = "ANY";
                } else {
                    ret = Firewall.getPortAlias(curRule.getDestPort(), portAliases,
                                                portGroupAliases);
                }
            }
        } else if (elemID.equals(DEST_PORT_RANGE)) {
            if (!curRule.isShellDestPort()) {
                ret = curRule.getDestPort();
            }
        } else if (elemID.equals(TARGET)) {
            ret = Helper.nullToValue(curRule.getTarget(), "");
        } else if (elemID.equals(TO_FIELD)) {
            // These three fields are cut out of the rule's single to-field string by parseToField.
            ret = parseToField("firstIP");
        } else if (elemID.equals(REDIRECT_PORT)) {
            ret = parseToField("port");
        } else if (elemID.equals(LAST_IP)) {
            ret = parseToField("lastIP");
        } else if (elemID.startsWith(GO_BUTTON)) {
            // The submit button sits inside noscript, so the browser shows it only when scripting
            // is disabled.
            ret += "<noscript><table border=0><tr><td><input type=\"submit\" class=\"button_small\"  name=\"button_go\" value=\"";
            ret += ci.getLangSession().getText(GO_BUTTON) + "\">";
            ret += "</td></tr></table></noscript>";
        } else if (elemID.startsWith(COMMENT)) {
            // The value can be null when the rule has no comment.
            ret = curRule.getComment();
        } else if (elemID.equals(INTERFACE)) {
            // A blank or LOCAL input shows "OUTPUT" for the OUTPUT chain and "outgoing " plus the
            // output interface otherwise; any other input gives for example "incoming eth0".
            if (Helper.isBlank(curRule.getInput())
                || curRule.getInput().equalsIgnoreCase("LOCAL")) {
                if (curRule.getChain().equals("OUTPUT")) {
                    ret = "OUTPUT";                    
                } else {
                    ret = "outgoing " + curRule.getOutput();
                }
            } else {
                ret = "incoming " + curRule.getInput();
            }
        }
        return ret;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: get setted up rangeList of
     * ConfigElement ID</FONT></b>
     * 
     * @param elemID: ConfigElement ID
     * @return rangeList
     */
    public String getValueRangeInHtml(String elemID) throws ConfigFileException,
                                                            MultiplicityException,
                                                            ElementNotFoundException, IOException,
                                                            JDOMException,
                                                            LanguageElemNotFoundException {
        String ret = "";
        // The literal equals PROTOCOL, so this is the protocol drop-down.
        if (elemID.equals("protocol")) {
            for (int i = 0; i < protocols.length; i++) {
                ret = ret + "<option value=\"" + protocols[i] + "\">" + protocols[i]
                                  + "</option>\n";
            }
        } else if (elemID.equals(SOURCE_IP_HOST_ALIAS)
                           || elemID.equals(DEST_IP_HOST_ALIAS)) {
            // Option order: CUSTOM, a header with value 0 if hosts exist, hosts prefixed h_, a
            // header if groups exist, groups prefixed g_, then ANY; the prefix tells host from
            // group.
            String hAlias = "<option value=\"CUSTOM\">CUSTOM</option>\n";
            
            if (hostAliases.size() > 0) {
                hAlias = hAlias + "<option value=\"0\">"
                                  + ci.getLangSession().getText("dummyHost") + "</option>\n";
            }
            
            for (int i = 0; i < hostAliases.size(); i++) {
                hAlias = hAlias + "<option value=\"h_" + hostAliases.get(i) + "\">"
                                 + hostAliases.get(i) + "</option>\n";
            }
            
            if (netGroupAliases.size() > 0) {
                hAlias = hAlias + "<option value=\"0\">"
                                  + ci.getLangSession().getText("dummyHostGroup")
                                  + "</option>\n";
            }
            
            for (int i = 0; i < netGroupAliases.size(); i++) {
                hAlias = hAlias + "<option value=\"g_" + netGroupAliases.get(i) + "\">"
                                 + netGroupAliases.get(i) + "</option>\n";
            }
            
            hAlias = hAlias + "<option value=\"ANY\">ANY</option>\n";
            
            ret = hAlias;
        } else if (elemID.equals(TARGET)) {
            
            // Target choices depend on the chain: PREROUTING gives DNAT and REDIRECT, POSTROUTING
            // gives SNAT and MASQUERADE, OUTPUT gives DNAT, and a blank or other chain gives no
            // options.
            if (!Helper.isBlank(curRule.getChain())) {
                if (curRule.getChain().equals("PREROUTING")) {
                    ret += "<option value=\"DNAT\">DNAT</option>\n";
                    ret += "<option value=\"REDIRECT\">REDIRECT</option>\n";
                } else if (curRule.getChain().equals("POSTROUTING")) {
                    ret += "<option value=\"SNAT\">SNAT</option>\n";
                    ret += "<option value=\"MASQUERADE\">MASQUERADE</option>\n";
                } else if (curRule.getChain().equals("OUTPUT")) {
                    ret += "<option value=\"DNAT\">DNAT</option>\n";
                }
            }
            
        } else if (elemID.equals(SOURCE_PORT_ALIAS)
                           || elemID.equals(DEST_PORT_ALIAS)) {
            
            // Same layout as the host list with prefixes p_ for ports and s_ for port groups,
            // built from the lists the last getValue call filled.
            String pAlias = "<option value=\"CUSTOM\">CUSTOM</option>\n";
            
            if (portAliases.size() > 0) {
                pAlias = pAlias + "<option value=\"0\">"
                                  + ci.getLangSession().getText("dummyPort") + "</option>\n";
            }
            
            for (int i = 0; i < portAliases.size(); i++) {
                pAlias = pAlias + "<option value=\"p_" + portAliases.get(i) + "\">"
                                 + portAliases.get(i) + "</option>\n";
            }
            
            if (portGroupAliases.size() > 0) {
                pAlias = pAlias + "<option value=\"0\">"
                                  + ci.getLangSession().getText("dummyPortGroup")
                                  + "</option>\n";
            }
            
            for (int i = 0; i < portGroupAliases.size(); i++) {
                pAlias = pAlias + "<option value=\"s_" + portGroupAliases.get(i) + "\">"
                                 + portGroupAliases.get(i) + "</option>\n";
            }
            
            pAlias = pAlias + "<option value=\"ANY\">ANY</option>\n";
            
            ret = pAlias;
        }
        return ret;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: get allContent into lines
     * </FONT></b>
     */
    private final void getLines() {
        // Rebuilt from scratch, and numbering restarts at 1, so every rule gets the number of its
        // current position.
        lines.clear();
        
        String[] lineArr = Helper.convertToStringArr(super.allContent.toArray());
        
        for (int i = 0; i < lineArr.length; i++) {
            String aLine = lineArr[i];
            lines.add(new Iptables(aLine, i + 1));
        }
    }
    
    public void setSelectedProtocol(String selectedProtocol) {
        this.selectedProtocol = selectedProtocol;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: extract Iptables object at lineNumber
     * </FONT></b>
     * 
     * @param lineNumber: the specified lineNumber
     * @return Iptables-value at lineNumber
     */
    public Iptables getIptablesLine(int lineNumber) {
        // Line numbers are 1-based; a number outside 1 to the list size makes LinkedList.get throw
        // IndexOutOfBoundsException.
        return (Iptables) lines.get(lineNumber - 1);
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: save Iptables Object into list
     * </FONT></b>
     * 
     * @param curRule: the specified Iptables
     */
    public void setIptablesLine(Iptables curRule, boolean insert) {
        // The position comes from the rule's own line-number string. Inserting at 5 moves the old
        // rule 5 and everything after it down one; replacing keeps the count.
        Integer lineNumber = new Integer(curRule.getLineNr());
        
        if (insert == true) {
            // insert line before
            lines.add(lineNumber.intValue() - 1, curRule);
        } else {
            // replace
            lines.set(lineNumber.intValue() - 1, curRule);
        }
        
        // The change is written into allContent and reparsed right away, so later getIptablesLine
        // calls see the new numbering.
        saveLines();
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: Prepares a new Line for the specified Position
     * </FONT></b>
     * 
     * @param pos: the specified Position
     */
    public Iptables getNewRule(int pos, String interfaces) {
        // The rule is marked new, which makes getValue run alias lookups for blank addresses and
        // ports instead of showing ANY.
        Iptables newLine = new Iptables();
        newLine.setNew(true);
        newLine.setInterfaces(interfaces);
        newLine.setIptablesLine(true);
        newLine.setActive("1");
        // A position of -1 places the rule relative to the last line matching "iptables -t <table>
        // -A <chain>"; with temp 20, pos becomes 18 and the stored line number 19.
        if (pos == -1) {
            int temp = getLastPos("iptables -t " + newLine.getTable() + " -A "
                                          + newLine.getChain());
            
            pos = temp - 2;
        }
        
        // A result below -1 falls back to the default FORWARD policy line: with temp 0, pos is -2;
        // if getPos then returns 10, pos becomes 12 and the line number 13.
        if (pos < -1) {
            pos = getPos("iptables -t filter -P FORWARD", "#");
            pos += 2;
        }
        // Pre-increment: the stored line number is always pos + 1, and it is kept as a string.
        newLine.setLineNr(new Integer(++pos).toString());
        return newLine;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: get current selected Iptables object
     * </FONT></b>
     * 
     * @return Iptables-value
     */
    public Iptables getCurRule() {
        return curRule;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: save current selected Iptables object
     * </FONT></b>
     * 
     * @param curRule: the specified Iptables object
     */
    public void setCurRule(Iptables curRule) {
        this.curRule = curRule;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: save selected source port
     * </FONT></b>
     * 
     * @param selectedSourcePort: String-data
     */
    public void setSelectedSourcePort(String selectedSourcePort) {
        this.selectedSourcePort = selectedSourcePort;
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: save lines into allContent, then call
     * getLines
     * </FONT></b>
     */
    private final void saveLines() {
        Integer pos;
        // allContent is replaced by a new Vector filled from each rule's toString in list order.
        super.allContent = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            Iptables aLine = (Iptables) lines.get(i);
            pos = new Integer(aLine.getLineNr());
            super.allContent.add(aLine.toString());
        }
        // Reparsing gives each Iptables a line number that matches its new index.
        getLines();
    }
    
    /**
     * <b><FONT color="#ff0000">explanation: parse line to a desired Field( port, firstIP or
     * lastIP)
     * </FONT></b>
     * 
     * @param type: the desired Field
     * @return String-value
     */
    private final String parseToField(String type) {
        
        String temp = curRule.getToField();
        String ret = "";
        if (!Helper.isBlank(temp)) {
            if (type.equals("port")) {
                if (temp.indexOf(":") > 0) {
                    ret = temp.substring(temp.indexOf(":") + 1);
                }
                // For REDIRECT the whole to-field is the port, overriding any text after a colon.
                if (curRule.getTarget().equals("REDIRECT")) {
                    ret = temp;
                }
            } else if (type.equals("firstIP")) {
                if (temp.indexOf("-") > 0
                    && (temp.indexOf(":") < 0 || temp.indexOf("-") < temp.indexOf(":"))) {
                    ret = temp.substring(0, temp.indexOf("-"));
                } else if (temp.indexOf(":") > 0) {
                    ret = temp.substring(0, temp.indexOf(":"));
                } else if (!curRule.getTarget().equals("REDIRECT")) {
                    ret = temp;
                }
            } else if (type.equals("lastIP")) {
                if (temp.indexOf("-") > 0
                    && (temp.indexOf(":") < 0 || temp.indexOf("-") < temp.indexOf(":"))) {
                    // Without a dash before any port part there is no last address, and the
                    // result stays empty.
                    if (temp.indexOf(":") > 0) {
                        ret = temp.substring(temp.indexOf("-") + 1, temp.indexOf(":"));
                    } else {
                        ret = temp.substring(temp.indexOf("-") + 1);
                        
                    }
                }
            }
        }
        
        return Helper.nullToValue(ret, "");
    }
    
    /**
     * Leaves ci and the host and group alias lists null, so getValue and the alias option lists
     * need the other constructor.
     */
    public RuleConfigHandler() {
    }
    
    public RuleConfigHandler(ControlInfo ci) throws MultiplicityException,
                                                    LanguageElemNotFoundException, JDOMException,
                                                    ElementNotFoundException,
                                                    FileNotFoundException, IOException,
                                                    ConfigFileException {
        // The parent loads the file given by this path; getLines below reads the parent's
        // allContent, so it must run after this call.
        super(ConfigFile.getConfigDir() + "network/firewall.sh");
        this.ci = ci;
        // Host and group aliases are read once here, so alias changes made after construction do
        // not show in this handler.
        hostAliases = Firewall.getHostNetAliasList(ci);
        netGroupAliases = Firewall.getNetworkGroupList(ci);
        getLines();
    }
    
}
