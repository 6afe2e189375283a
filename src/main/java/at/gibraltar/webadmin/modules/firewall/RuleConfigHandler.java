/*
 * Edits firewall rules stored as lines of a shell script under the config directory, wrapping each
 * line in an Iptables object numbered from 1. A caller selects a rule with setCurRule, or builds a
 * positioned default with getNewRule. Form rendering then calls getValue and getValueRangeInHtml
 * for each element name; both read the current rule and the port alias lists that match its
 * protocol. setIptablesLine puts a changed or inserted rule into the list, then rebuilds the base
 * content from every line's text and reparses it, so list positions and line numbers stay in step.
 * curRule must be set before either getter runs, since both dereference it.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

public class RuleConfigHandler extends BasicConfigHandler {
    
    
    /**
     * Form element names matched against the elementName argument of getValue and
     * getValueRangeInHtml; most are compared with equals, but GO_BUTTON, COMMENT and NEW_RULE are
     * matched as prefixes.
     */
    public static final String ACTIVE = "activate";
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
    public static final String STATE = "state";
    public static final String TARGET = "target";
    public static final String ICMP_TYPES = "icmpTypes";
    public static final String FRAGMENTATION = "fragmentation";
    public static final String MACSOURCE = "macSourceAddress";
    public static final String LENGTH = "length";
    public static final String TTL_PACKAGE = "TTLPackage";
    public static final String TTL_PACKAGE_FUNC = "ttlFunc";
    public static final String TTL_MATCH = "TTLMatch";
    public static final String LIMIT = "limit";
    public static final String LIMIT_PERIOD = "period";
    public static final String LIMIT_BURST = "limitBurst";
    public static final String SPI = "spi";   
    public static final String GO_BUTTON = "go";   
    public static final String COMMENT = "comment";   
    public static final String NEW_RULE = "newRule";    
    /**
     * Peer-to-peer checkbox names; getValue returns "1" for each one whose flag, "--" followed by
     * the name, appears anywhere in the rule's ipp2p text.
     */
    public static final String EDONKEY = "edk";
    public static final String KAZAA = "kazaa";
    public static final String GNUTELLA = "gnu";
    public static final String DIRECTCONNECT= "dc";
    public static final String BITTORRENT = "bit";
    public static final String APPLEJUICE = "apple";
	
    /**
     * Also splits the limit value: a stored limit of "5/minute" gives "5" for LIMIT and "/minute"
     * for LIMIT_PERIOD.
     */
    protected static final String PORT_DELIMITER = "/";

    /**
     * One Iptables per script line, including lines that are not rules, so list index i holds file
     * line i+1.
     */
    private LinkedList lines = new LinkedList();
    /**
     * Rule being shown or edited; getValue reads it and, for alias and protocol fields, also
     * changes it.
     */
    private Iptables curRule;
    private ControlInfo ci;
    private String selectedProtocol;
    private String selectedSourcePort;
    /**
     * "IPv6" keeps its mixed case here because getValue returns that protocol unchanged while
     * uppercasing the others, so the selected value matches an option.
     */
    private String[] protocols = { "TCP", "UDP", "ICMP", "GRE", "ESP", "AH", 
        "IPv6", "ANY"};

    private String[] states = { "ANY", "NEW", "ESTABLISHED", "RELATED", "INVALID" };

    private String[] targets = { "ACCEPT", "DROP", "LOG", "REJECT" };

    private String[] icmp = { "ANY", "echo-request", "echo-reply", "destination-unreachable", 
        "source-quench", "redirect", "router-advertisement", "router-solicitation", 
        "time-exceeded", "parameter-problem", "timestamp-request", "timestamp-reply", 
        "address-mask-request", "address-mask-reply" };

    private String[] frags = { "none", "fragmented", "not fragmented" };
    /**
     * Each period keeps its leading slash so it matches the LIMIT_PERIOD value, which is cut from
     * the limit text including the delimiter.
     */
    private String[] periods = { "/second", "/minute", "/hour", "/day" };
    private String[] ttlFuncs = { "none", "set", "inc", "dec" };
    /**
     * Filled only by the constructor that takes a ControlInfo and never refreshed afterwards;
     * getValue and getValueRangeInHtml read these host and net group lists directly.
     */
    private LinkedList hostAliases;
    private LinkedList netGroupAliases;
	/**
	 * Rebuilt before every getValue and getValueRangeInHtml call from curRule's protocol.
	 */
	private LinkedList portGroupAliases;
	private LinkedList portAliases;	
	
	/**
	 * Starts from an empty list and replaces it only when the protocol is TCP or UDP, compared
	 * case-insensitively; for ICMP, ANY or a null protocol the port selects offer just CUSTOM and
	 * ANY.
	 */
	private final void initPortList() throws LanguageElemNotFoundException, MultiplicityException, FileNotFoundException, ConfigFileException, ElementNotFoundException, JDOMException, IOException {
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
	 * Same protocol rule as initPortList, but for port groups: any protocol other than TCP or UDP
	 * leaves the list empty.
	 */
	private final void initPortGroupList() throws ConfigFileException, IOException, ElementNotFoundException, JDOMException, MultiplicityException, LanguageElemNotFoundException {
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
     * Returns the value a form element should show for curRule. Names that match no branch, and
     * branches that decide not to return, end in an empty string; the negation branches return
     * null instead when unset.
     */
    public String getValue(String elementName) throws
    at.gibraltar.webadmin.base.config.ElementNotFoundException,
    at.gibraltar.webadmin.base.config.MultiplicityException,
    java.io.IOException,
    org.jdom.JDOMException, 
    at.gibraltar.webadmin.base.language.LanguageElemNotFoundException, 
    ConfigFileException {
    			
		// Reloaded on every call because the PROTOCOL branch, or a caller, can change curRule's
		// protocol between calls.
		initPortList();
		initPortGroupList();
        System.out.println("ElementName: " + elementName + "---"); //DEBUG
        if (elementName.equals(SOURCE_IP)) {
            // When isShellSourceIP is true, no value is returned here and the method ends with an
            // empty string, leaving the address field blank.
            if (!curRule.isShellSourceIP()) {
                return Helper.nullToValue(curRule.getSourceIP(), "");
            }
        } else if (elementName.equals("sourceNeg")) {
	        // Checkbox value: null when no negation is stored, "1" otherwise.
	        if (Helper.isBlank(curRule.getSourceNeg())) {
	            return null;
	        } else {
	            return "1";
	        }
        } else if (elementName.equals("destNeg")) {
	        if (Helper.isBlank(curRule.getDestNeg())) {
	            return null;
	        } else {
	            return "1";
	        }
        } else if (elementName.equals(SOURCE_IP_HOST_ALIAS)) {
            String sourceHostAlias = curRule.getSourceHostAlias();
            if (!Helper.isBlank(sourceHostAlias)) {
            	// The stored alias is consumed on first read, so a later call falls through to the
            	// branches below and derives the alias from the address.
            	curRule.setSourceHostAlias(null);
                return sourceHostAlias;
            } else if (Helper.isBlank(curRule.getSourceIP()) && !curRule.isNew()) {
            	curRule.setSourceNeg(null);
                return "ANY";	
            } else {
                // Maps the address to a matching host or net group entry through Firewall, using
                // the lists loaded by the constructor.
                return Firewall.getHostNetGroupValue(curRule.getSourceIP(), hostAliases, netGroupAliases);	
            }
        } else if (elementName.equals(DEST_IP)) {
            if (!curRule.isShellDestIP()) {
                return Helper.nullToValue(curRule.getDestIP(), "");
            }
        } else if (elementName.equals(DEST_IP_HOST_ALIAS)) {
            String destHostAlias = curRule.getDestHostAlias();
            if (!Helper.isBlank(destHostAlias)) {
            	curRule.setDestHostAlias(null);
                return destHostAlias;
            } else if (Helper.isBlank(curRule.getDestIP()) && !curRule.isNew()) {
                curRule.setDestNeg(null);
                return "ANY";	
            } else {
                return Firewall.getHostNetGroupValue(curRule.getDestIP(), hostAliases, netGroupAliases);	
            }
        } else if (elementName.equals(ACTIVE)) {
            // An unset active flag reads as "0", so the checkbox shows unchecked.
            return Helper.nullToValue(curRule.getActive(), "0");
        } else if (elementName.equals(PROTOCOL)) {
			// Writing ANY back onto the rule means later initPortList and initPortGroupList calls
			// see ANY and build empty lists.
			if (Helper.isBlank(curRule.getProtocol())) {
                curRule.setProtocol("ANY");
                return "ANY";
            } else {
				// Example: a stored "tcp" is returned as "TCP", while "IPv6" is returned as is,
				// matching the protocols option values.
				if (curRule.getProtocol().equals("IPv6")) {
					return curRule.getProtocol();	
				} else {
					return curRule.getProtocol().toUpperCase();
				}
            }
        } else if (elementName.equals(SOURCE_PORT_ALIAS)) {
            String sourcePortAlias = curRule.getSourcePortAlias();
            // Same one-shot pattern as the host alias: a pending port alias is returned once and
            // then cleared.
            if (!Helper.isBlank(sourcePortAlias)) {
                curRule.setSourcePortAlias(null);
                return sourcePortAlias;
            } else if (Helper.isBlank(curRule.getSourcePort()) && !curRule.isNew()){
                return "ANY";
            } else {
                return Firewall.getPortAlias(curRule.getSourcePort(), portAliases, portGroupAliases);
            }
        } else if (elementName.equals(SOURCE_PORT_RANGE)) {
            // The raw port text fills the range field only when isShellSourcePort is false;
            // otherwise the result is an empty string.
            if (!curRule.isShellSourcePort()) {
                return curRule.getSourcePort();
            }
        } else if (elementName.equals(DEST_PORT_ALIAS)) {
            String destPortAlias = curRule.getDestPortAlias();
            if (!Helper.isBlank(destPortAlias)) {
                curRule.setDestPortAlias(null);
                return destPortAlias;
            } else if (Helper.isBlank(curRule.getDestPort()) && !curRule.isNew()) {
                return "ANY";
            } else {
                return Firewall.getPortAlias(curRule.getDestPort(), portAliases, portGroupAliases);
            }
        } else if (elementName.equals(DEST_PORT_RANGE)) {
            if (!curRule.isShellDestPort()) {
                return curRule.getDestPort();
            }
        } else if (elementName.equals(ICMP_TYPES)) {
            return curRule.getIcmpType();
        } else if (elementName.equals(STATE)) {
            return curRule.getState(); 
        } else if (elementName.equals(TARGET)) {
            return Helper.nullToValue(curRule.getTarget(), "");
        } else if (elementName.equals(FRAGMENTATION)) {
            return curRule.getFragmentation();
        } else if (elementName.equals(SPI)) {
            return curRule.getSpi();
        } else if (elementName.equals(LENGTH)) {
        	return curRule.getLength();
        } else if (elementName.equals(MACSOURCE)) {
        	return curRule.getMac_address();
        } else if (elementName.equals(LIMIT)) {
        	// Returns the count before the delimiter, for example "10" from "10/second"; a blank
        	// limit gives an empty string.
        	if (!Helper.isBlank(curRule.getLimit())) {
        		String limit = curRule.getLimit();
        		return limit.substring(0, limit.indexOf(PORT_DELIMITER));
        	}
        	return "";
        } else if (elementName.equals(LIMIT_PERIOD)) {
            // Keeps the delimiter in the result, so "10/second" gives "/second", which matches an
            // entry of periods.
            if (!Helper.isBlank(curRule.getLimit())) {
        		String limit = curRule.getLimit();
        		return limit.substring(limit.indexOf(PORT_DELIMITER));
        	}
        	return "";
        } else if (elementName.equals(LIMIT_BURST)) {
        	return curRule.getLimitBurst();
        } else if (elementName.equals(TTL_MATCH)) {
			return curRule.getTtl_match();
        } else if (elementName.equals(TTL_PACKAGE_FUNC)) {
			// Drops the first six characters of the stored function text; a blank function falls
			// through to an empty string.
			if (!Helper.isBlank(curRule.getTtl_packageFunc())) {
			return curRule.getTtl_packageFunc().substring(6);
			}
        } else if (elementName.equals(TTL_PACKAGE)) {
            return curRule.getTtl_package();    
        } else if (elementName.startsWith(GO_BUTTON)) { 
        	return "<noscript><table border=0><tr><td><input type=\"submit\" class=\"button_small\"  name=\"button_go\" value=\"" + ci.getLangSession().getText(GO_BUTTON) + "\"></td></tr></table></noscript>";
         } else if (elementName.startsWith(COMMENT)) {         	 		
        	return curRule.getComment();
        }  else if (elementName.startsWith(NEW_RULE)) {
        	// The session's comeFrom attribute defaults to "0"; the add-another-rule button
        	// appears only when it equals "index.jsp".
        	String comeFrom = Helper.nullToValue((String)ci.getSession().getAttribute("comeFrom"), "0");
        	if (comeFrom.equals("index.jsp")) {
        		return "<input type=\"submit\" onfocus=\"if(this.blur)this.blur()\"  class=\"button_large\"  name=\"button_newRule_0\" value=\"" + ci.getLangSession().getText("addAnotherRuleKey") + "\">";	
        	} else {
        	    return "";	
        	}        
        }  else if (elementName.equals(EDONKEY)) {
        	// Substring test on the whole ipp2p text; any other value falls through to an empty
        	// string, leaving the box unchecked.
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--edk") >= 0) {
        		return "1";
        	}
        }  else if (elementName.equals(KAZAA)) {
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--kazaa") >= 0) {
        		return "1";
        	}
        }  else if (elementName.equals(GNUTELLA)) {
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--gnu") >= 0) {
        		return "1";
        	}
        }  else if (elementName.equals(DIRECTCONNECT)) {
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--dc") >= 0) {
        		return "1";
        	}
        }  else if (elementName.equals(BITTORRENT)) {
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--bit") >= 0) {
        		return "1";
        	}
        }  else if (elementName.equals(APPLEJUICE)) {
        	String ipp2p = curRule.getIpp2p();
        	if (ipp2p != null && ipp2p.indexOf("--apple") >= 0) {
        		return "1";
        	}
        } else if (elementName.startsWith("interface")) {
			
        	// Shows the interface pair as "input -> output", with a null output shown as LOCAL.
        	return curRule.getInput() + " -> " + Helper.nullToValue(curRule.getOutput(), "LOCAL");
        }
        return "";

    }

    /**
     * Builds the option list for a select element from the fixed arrays or the alias lists;
     * unknown names give an empty string.
     */
    public String getValueRangeInHtml(String elementName) throws MultiplicityException, ElementNotFoundException, ConfigFileException, IOException, JDOMException, LanguageElemNotFoundException {
        String result = "";
		initPortList();
		initPortGroupList();
		
        if (elementName.equals(PROTOCOL)) {

	        for (int i = 0; i < protocols.length; i++) {
	            result += "<option value=\"" + protocols[i] + "\">" + protocols[i] + "</option>\n"; 
	        }
    	} else if (elementName.equals(SOURCE_PORT_ALIAS) || elementName.equals(DEST_PORT_ALIAS)) {
	        // Option order is CUSTOM, a value-0 label and the ports prefixed "p_", a value-0 label
	        // and the groups prefixed "s_", then ANY; each label appears only when its list is
	        // non-empty, and the prefixes tell a submitted port from a group.
	        String options = "<option value=\"CUSTOM\">CUSTOM</option>\n";
	        
	     	if (portAliases.size() > 0) {
	            
	        	options += "<option value=\"0\">" + ci.getLangSession().getText("dummyPort") + "</option>\n";   
	        }
	     	
	     	for (int i = 0; i < portAliases.size(); i++) {
	             options += "<option value=\"p_" + portAliases.get(i) + "\">" + portAliases.get(i) + "</option>\n";
	        }
	     	
	     	if (portGroupAliases.size() > 0) {
	     		options += "<option value=\"0\">" + ci.getLangSession().getText("dummyPortGroup") + "</option>\n";
		    }

		    for (int i = 0; i < portGroupAliases.size(); i++) {
		        options += "<option value=\"s_" + portGroupAliases.get(i) + "\">" + portGroupAliases.get(i) + "</option>\n";
		    }
		    options += "<option value=\"ANY\">ANY</option>\n";
	        result = options; 

        } else if (elementName.equals(STATE)) {
        	for (int i = 0; i < states.length; i++) {
        		if (states[i].equals("ANY")) {
            		result += "<option value=\"ANY\">" + states[i] + "</option>\n";
        		} else {
            		result += "<option value=\"" + states[i] + "\">" + states[i] + "</option>\n";
        		}
        	}
        } else if (elementName.equals(TARGET)) {
        	for (int i = 0; i < targets.length; i++) {
            	result += "<option value=\"" + targets[i] + "\">" + targets[i] + "</option>\n";
        	}
        } else if (elementName.equals(ICMP_TYPES)) {
        	for (int i = 0; i < icmp.length; i++) {
            	result += "<option value=\"" + icmp[i] + "\">" + icmp[i]  + "</option>\n";
        	}
        } else if (elementName.equals(FRAGMENTATION)) {
        	for (int i = 0; i < frags.length; i++) {
            	result += "<option value=\"" + frags[i] + "\">" + frags[i]  + "</option>\n";
        	}
        } else if (elementName.equals(LIMIT_PERIOD)) {
        	for (int i = 0; i < periods.length; i++) {
            	result += "<option value=\"" + periods[i] + "\">" + periods[i]  + "</option>\n";
        	}
        }  else if (elementName.equals(TTL_PACKAGE_FUNC)) {
        	for (int i = 0; i < ttlFuncs.length; i++) {
            	result += "<option value=\"" + ttlFuncs[i] + "\">" + ttlFuncs[i]  + "</option>\n";
        	}
		} else if (elementName.equals(SOURCE_IP_HOST_ALIAS) || elementName.equals(DEST_IP_HOST_ALIAS)) {	
	        // Same layout as the port select, with hosts prefixed "h_", net groups prefixed "g_",
	        // and labels taken from the dummyHost and dummyHostGroup language keys.
	        String options = "<option value=\"CUSTOM\">CUSTOM</option>\n";
			
	        if (hostAliases.size() > 0) {
               options += "<option value=\"0\">" + ci.getLangSession().getText("dummyHost") + "</option>\n";
	        }
	        
	        for (int i = 0; i < hostAliases.size(); i++) {    
	            options += "<option value=\"h_" + hostAliases.get(i) + "\">" + hostAliases.get(i) + "</option>\n";
	        }
	        
	        if (netGroupAliases.size() > 0) {
               options += "<option value=\"0\">" + ci.getLangSession().getText("dummyHostGroup") + "</option>\n";   
	        }
	        
	        for (int i = 0; i < netGroupAliases.size(); i++) {
	            options += "<option value=\"g_" + netGroupAliases.get(i) + "\">" + netGroupAliases.get(i) + "</option>\n";
	        }
			options += "<option value=\"ANY\">ANY</option>\n";
            result = options;
		}
        return result;      

    }


    /**
     * Rebuilds lines from the base handler's allContent, giving each line its 1-based position as
     * line number.
     */
    private final void getLines() {
        lines.clear();
        String[] contents = Helper.convertToStringArr(super.allContent.toArray());
        for (int i=0; i < contents.length; i++) {
            String content = contents[i];
            lines.add(new Iptables(content, i+1));
        }
    }
            
    public void setSelectedProtocol(String selectedProtocol) {
        this.selectedProtocol = selectedProtocol;    
    }

    /**
     * Takes a 1-based line number: i of 1 returns the first list entry; 0 or a number past the end
     * throws from the list.
     */
    public Iptables getIptablesLine(int i) {
        return (Iptables) lines.get(i-1);
    }

    /**
     * The rule's own line number picks the slot: insert shifts that slot and every later line down
     * one, while replace overwrites it.
     */
    public void setIptablesLine(Iptables iptables, boolean insert) {
        Integer integer = new Integer(iptables.getLineNr());      
        if (insert) {
            lines.add(integer.intValue()-1, iptables);
        } else {
            lines.set(integer.intValue()-1, iptables);
        }                       
        // Renumbers every line from its new position, so lines below an insert are one higher
        // afterwards.
        saveLines();
    }

    /**
     * Builds a default rule (state NEW, active, protocol ANY, marked new) and picks where to
     * insert it. A pos of -1 asks this method to choose; each block below tries only while pos is
     * still -1, choosing by whether the input and output interfaces are specific, ANY or LOCAL.
     */
    public Iptables getNewRule(int pos, String interfaces) {
            Iptables iptables = new Iptables();
            iptables.setInterfaces(interfaces);
            iptables.setIptablesLine(true);
            iptables.setState("NEW");
            iptables.setActive("1");
            iptables.setProtocol("ANY");            	
            iptables.setNew(true);
            // Both interfaces specific: ask getLastPos with the chain prefix plus both the -i and
            // -o keys. If that yields -1, try just before the first chain line with -i, then with
            // -o, then the fixed ICMP flood-protection line.
            if (pos == -1 
            	&& !iptables.getInput().equals("LOCAL") 
            	&& !iptables.getOutput().equals("LOCAL") 
            	&& !iptables.getInput().equals("ANY") 
            	&& !iptables.getOutput().equals("ANY")) {
            	String[] keys = new String[3];
            	keys[0] = "iptables -t " + iptables.getTable() + " -A " + iptables.getChain();
            	keys[1] = "-i";
            	keys[2] = "-o";
            	pos = getLastPos(keys);
            	
            	if (pos == -1) {
				pos = getPos("iptables -t " + iptables.getTable() + " -A " + iptables.getChain() + " -i") - 1;		
            		if (pos < 0) {
            			pos = getPos("iptables -t " + iptables.getTable() + " -A " + iptables.getChain() + " -o") - 1;	
            			if (pos < 0) {
            				pos = getPos("iptables -t filter -A FORWARD -p icmp --icmp-type echo-request -j flood-protect # ICMP ping flood protection");
            			}
            		}
            	} 
            		
            } 
            // Only the output interface specific, input ANY: place by getLastPos with the chain
            // prefix and the -o key.
            if (pos == -1 
            	&& !iptables.getInput().equals("LOCAL") 
            	&& !iptables.getOutput().equals("LOCAL") 
            	&& iptables.getInput().equals("ANY") 
            	&& !iptables.getOutput().equals("ANY")) {
            	String[] keys = new String[2];
            	keys[0] = "iptables -t " + iptables.getTable() + " -A " + iptables.getChain();
            	keys[1] = "-o";
            	pos = getLastPos(keys);
            }
            // Only the input interface specific, output ANY: place by getLastPos with the chain
            // prefix and the -i key.
            if (pos == -1 
            	&& !iptables.getInput().equals("LOCAL") 
            	&& !iptables.getOutput().equals("LOCAL") 
            	&& !iptables.getInput().equals("ANY") 
            	&& iptables.getOutput().equals("ANY")) {
            	String[] keys = new String[2];
            	keys[0] = "iptables -t " + iptables.getTable() + " -A " + iptables.getChain();
            	keys[1] = "-i";
            	pos = getLastPos(keys);
            } 
            // Traffic to LOCAL from a specific input: getLastPos with the -i key, or else one past
            // the loopback accept line of the chain.
            if (pos == -1 
            	&& !iptables.getInput().equals("LOCAL") 
            	&& iptables.getOutput().equals("LOCAL") 
            	&& !iptables.getInput().equals("ANY")){
                        
                String[] keys = new String[2];
                keys[0] = "iptables -t " + iptables.getTable() + " -A " + iptables.getChain();
                keys[1] = "-i";
                pos = getLastPos(keys);
                if (pos == -1) {
	               pos = getPos("iptables -t " + iptables.getTable() + " -A " + iptables.getChain() +" -i lo -j ACCEPT") + 1;
                }           
            }    
            // Begin: default/standard
            if (pos == -1) {
                // Two before the last line of this table and chain; a getLastPos result of -1
                // gives -3, which the next check catches.
                pos = getLastPos("iptables -t " + iptables.getTable() + " -A " + iptables.getChain()) - 2;
            } 

            // Any position below -1 falls back to three before the "exit 0" line found by getPos.
            if (pos < -1) {
                pos = getPos("exit 0", "#")-3;
            }
            // The chosen position is incremented and stored as text: pos 41 becomes line "42",
            // which setIptablesLine with insert turns back into list index 41.
            iptables.setLineNr(new Integer(++pos).toString());
            return iptables;
    }

    public Iptables getCurRule() {
        return curRule;
    }

    public void setCurRule(Iptables curRule) {
        this.curRule = curRule;
    }
	
	public void setSelectedSourcePort(String selectedSourcePort) {
		this.selectedSourcePort = selectedSourcePort;	
	}

    /**
     * Replaces allContent with each line's toString in list order, then reparses it through
     * getLines so every line number equals its new position.
     */
    private final void saveLines() {
        super.allContent = new Vector();
        for (int i=0; i < lines.size(); i++) {
            Iptables iptables = (Iptables) lines.get(i);
            Integer integer = new Integer(iptables.getLineNr());
            super.allContent.add(iptables.toString());
        }    
       
        getLines();
    }
    
    /**
     * Leaves ci, the alias lists and allContent-derived lines unset; getValue and
     * getValueRangeInHtml dereference ci and the host lists, so they need the other constructor.
     */
    public RuleConfigHandler() throws MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException, FileNotFoundException, java.io.IOException, ConfigFileException {}
    
    /**
     * Opens network/firewall.sh under the config directory. The host and net group alias lists are
     * loaded once here, before getLines turns the content the base handler holds for that file
     * into numbered Iptables lines.
     */
    public RuleConfigHandler(ControlInfo ci) throws MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException, FileNotFoundException, java.io.IOException, ConfigFileException {
        super(ConfigFile.getConfigDir() + "network/firewall.sh");
        this.ci = ci;
        hostAliases = Firewall.getHostNetAliasList(ci);
        netGroupAliases = Firewall.getNetworkGroupList(ci);
        getLines();
    } 
}
