/*
 * Models one line of the firewall shell script as an editable iptables rule and writes it back
 * out. The parsing constructor splits a script line into fields, and the other constructors build
 * a rule from scratch. Setters change fields from the web forms, and toString rebuilds the command
 * line from those fields. Lines that are not iptables commands, and the fixed rules listed in
 * initFixedRules, are kept as raw text and written back unchanged. Address and port fields may
 * name shell variables: the '$' is held in a separate flag and added back on output.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.util.StringTokenizer;

public class Iptables {
	/**
	 * The string form is used for indexOf when parsing, and the char form is passed to
	 * Helper.cutOutChar and prepended in toString.
	 */
	public static final String SHELL_IDENT = "$";
	public static final char SHELL_IDENT_CHAR = '$';
	/**
	 * Also added to fixedRules, so a script line equal to this text becomes non-editable.
	 */
	public static final String LAST_FLOOD_RULE = "iptables -t filter -A FORWARD -p icmp --icmp-type echo-request -j flood-protect # ICMP ping flood protection";
	protected boolean isFirewall;
	protected boolean isNew = false;
	protected String lineNr;
	protected String table;
	protected String active;
	protected String chain;
	protected String input;
	protected String output;
	protected String sourceIP;

	/**
	 * The shell flags record that the matching address or port was written as a '$' shell
	 * variable; toString puts the '$' back in front of the stored value.
	 */
	protected boolean shellSourceIP;
	protected boolean shellDestIP;
	protected String destIP;

	protected String sourcePort;
	protected boolean shellSourcePort;
	protected String destPort;
	protected boolean shellDestPort;

	protected String protocol;
	protected String target;
	protected String state;
	protected String fragmentation;
	protected String mac_address;
	protected String limit;
	protected String limitBurst;
	protected String ttl_match;
	protected String ttl_packageFunc;
	protected String ttl_package;
	protected String spi;
	protected String length;
	protected String icmpType;
	/**
	 * False for comments and other script text; toString then returns content verbatim instead of
	 * building a command.
	 */
	protected boolean iptablesLine;
	protected boolean specialIptablesLine;
	protected String comment;
	/**
	 * Cleared by the parsing constructor for fixed rules and for rules jumping to flood-protect,
	 * which makes toString return the stored text.
	 */
	protected boolean editable = true;
	/**
	 * Filled separately for each instance by initFixedRules, which every constructor calls first.
	 */
	protected LinkedList fixedRules = new LinkedList();
	/**
	 * The raw script line; for fixed rules it holds the trimmed text, and it is what toString
	 * returns for non-editable or non-iptables lines.
	 */
	protected String content;
	/**
	 * The negation fields hold "!" when set and blank otherwise; toString only checks for
	 * blankness, so any non-blank value negates.
	 */
	protected String sourceNeg;
	protected String destNeg;

	// EXTENSIONS
	// if you add a extension, do not forget to update
	// toString() and the Stringparser-block
	protected LinkedList ipp2p;

	// Aliases
	protected String sourceHostAlias;
	/**
	 * None of the alias fields is read or written by toString or the parser; they are only stored
	 * and returned through their getters and setters.
	 */
	protected String sourceNetGroupAlias;
	protected String destHostAlias;
	protected String destNetGroupAlias;
	protected String sourcePortAlias;
	protected String sourcePortGroupAlias;
	protected String destPortAlias;
	protected String destPortGroupAlias;

	/**
	 * Returns if this rule is active or not
	 * 
	 * @return boolean
	 */
	public boolean isActive() {
		// Only the exact value "1" counts as active; null, "0" or any other value gives false.
		return Helper.nullToValue(active, "").equals("1");
	}

	/**
	 * checks if the line is a standard iptables line
	 */
	private final boolean isStandardIptablesLine(String line) {
		// A line qualifies only if it starts with iptables or #iptables, contains "-j" after its
		// first character, and the token Helper.getToken returns for index 3 over spaces and tabs
		// is filter or mangle.
		String token = Helper.getToken(line, " \t", 3);
		return (line.startsWith("iptables") || line.startsWith("#iptables"))
				&& line.indexOf("-j") > 0
				&& (token.equals("filter") || token.equals("mangle"));
	}

	/**
	 * initializes all fixed rules
	 */
	protected void initFixedRules() {
		// The parsing constructor compares each trimmed line against these strings for exact
		// equality, so a matching line becomes read-only. Because equality is exact, every
		// spelling that may appear in the script, including upper-case protocol names, needs its
		// own entry.
		fixedRules
				.add("iptables -t filter -A INPUT -j LOG --log-level notice --log-prefix 'DROP '");
		fixedRules.add("iptables -t filter -A INPUT -j DROP");
		fixedRules
				.add("iptables -t filter -A FORWARD -j LOG --log-level notice --log-prefix 'DROP '");
		fixedRules.add("iptables -t filter -A FORWARD -j DROP");
		fixedRules.add("iptables -t filter -A FORWARD -p tcp --syn -j flood-protect # TCP syn flood protection");
		fixedRules
				.add("iptables -t filter -A FORWARD -p tcp --tcp-flags SYN,ACK,FIN,RST RST -j flood-protect # port scan protection");
		fixedRules.add(LAST_FLOOD_RULE);

		// same rules with upper-case protocol names
		fixedRules.add("iptables -t filter -A FORWARD -p TCP --syn -j flood-protect # TCP syn flood protection");
		fixedRules
				.add("iptables -t filter -A FORWARD -p TCP --tcp-flags SYN,ACK,FIN,RST RST -j flood-protect # port scan protection");
		fixedRules
				.add("iptables -t filter -A FORWARD -p ICMP --icmp-type echo-request -j flood-protect # ICMP ping flood protection");

		// Logs packets that reach the flood-protect chain; rules whose target is flood-protect are
		// also made read-only by the parsing constructor.
		fixedRules
				.add("iptables -t filter -A flood-protect -j LOG --log-level notice --log-prefix 'flood-protect '");
	}

	public String getChain() {
		return chain;
	}

	public String getDestIP() {
		return destIP;
	}

	public String getDestPort() {
		return this.destPort;
	}

	public String getInput() {
		return input;
	}

	public String getOutput() {
		return output;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getSourceIP() {
		return this.sourceIP;
	}

	public String getSourcePort() {
		return this.sourcePort;
	}

	public String getTarget() {
		return this.target;
	}

	public void setChain(String newChain) {
		chain = newChain;
	}

	/**
	 * The address setters store the value without a '$', and the flag decides whether toString
	 * writes it back as a shell variable.
	 */
	public void setDestIP(String newDestIP, boolean isVariable) {
		destIP = newDestIP;
		shellDestIP = isVariable;
	}

	public void setDestPort(String newDestPort, boolean isVariable) {
		destPort = newDestPort;
		shellDestPort = isVariable;
	}

	public void setInput(String newInput) {
		input = newInput;
	}

	public void setOutput(String newOutput) {
		output = newOutput;
	}

	public void setProtocol(String newProtocol) {
		protocol = newProtocol;
	}

	public void setSourceIP(String newSourceIP, boolean isVariable) {
		sourceIP = newSourceIP;
		shellSourceIP = isVariable;
	}

	public void setSourcePort(String newSourcePort, boolean isVariable) {
		sourcePort = newSourcePort;
		shellSourcePort = isVariable;
	}

	public void setTarget(String newTarget) {
		target = newTarget;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String b) {
		active = b;
	}

	/**
	 * Converts the state-object to the string-representation
	 */
	public String toString() {
		String tmp = "";
		if (isIptablesLine() && editable) {

			// A null or "0" active value writes the rule commented out with a leading '#', which
			// the parser reads back as active "0".
			if (getActive() == null || getActive().equals("0")) {
				tmp = "#";
			}
			tmp += "iptables ";

			if (getTable() != null) {
				tmp += "-t " + getTable() + " ";
			}

			if (!Helper.isBlank(getChain())) {
				tmp += "-A " + getChain() + " ";
			}

			// LOCAL and ANY are placeholder interface names shown in the UI; they produce no -i or
			// -o option.
			if (!Helper.isBlank(getInput()) && !getInput().trim().equals("LOCAL")
					&& !getInput().trim().equals("ANY")) {
				tmp += "-i " + getInput() + " ";
			}

			if (!Helper.isBlank(getOutput()) && !getOutput().trim().equals("LOCAL")
					&& !getOutput().trim().equals("ANY")) {
				tmp += "-o " + getOutput() + " ";
			}

			if (!Helper.isBlank(getProtocol()) && !getProtocol().equalsIgnoreCase("ANY")) {
				tmp += "-p " + getProtocol() + " ";
			}

			// Negation is written as "-s ! addr", the same form the parser expects after -s and
			// -d.
			if (!Helper.isBlank(getSourceIP())) {
				tmp += "-s ";
				if (!Helper.isBlank(getSourceNeg()))
					tmp += "!" + " ";
				if (shellSourceIP)
					tmp += SHELL_IDENT_CHAR + getSourceIP() + " ";
				else
					tmp += getSourceIP() + " ";
			}

			// Ports are written only for TCP or UDP, compared case-insensitively, and the value
			// "ANY" is left out.
			if (!Helper.isBlank(getProtocol())
					&& (getProtocol().equalsIgnoreCase("TCP") || getProtocol().equalsIgnoreCase("UDP"))) {
				if (!Helper.isBlank(getSourcePort()) && !getSourcePort().equals("ANY")) {
					if (shellSourcePort)
						tmp += "--sport " + SHELL_IDENT_CHAR + getSourcePort() + " ";
					else
						tmp += "--sport " + getSourcePort() + " ";
				}
			}

			if (!Helper.isBlank(getDestIP())) {
				tmp += "-d ";
				if (!Helper.isBlank(getDestNeg()))
					tmp += "!" + " ";
				if (shellDestIP)
					tmp += SHELL_IDENT_CHAR + getDestIP() + " ";
				else
					tmp += getDestIP() + " ";
			}

			if (!Helper.isBlank(getProtocol())
					&& (getProtocol().equalsIgnoreCase("TCP") || getProtocol().equalsIgnoreCase("UDP"))) {
				if (!Helper.isBlank(getDestPort()) && !getDestPort().equals("ANY")) {
					if (shellDestPort)
						tmp += "--dport " + SHELL_IDENT_CHAR + getDestPort() + " ";
					else
						tmp += "--dport " + getDestPort() + " ";
				}
			}

			// An ICMP type is written only when the protocol is ICMP; the value "ANY" is left out.
			if (!Helper.isBlank(getProtocol()) && getProtocol().equalsIgnoreCase("ICMP")) {
				if (!Helper.isBlank(getIcmpType()) && !getIcmpType().equals("ANY")) {
					tmp += "--icmp-type " + getIcmpType() + " ";
				}
			}

			// Example: state "ESTABLISHED,RELATED" gives "-m state --state ESTABLISHED,RELATED ".
			if (!Helper.isBlank(getState()) && !getState().equals("ANY")) {
				tmp += "-m state --state " + getState() + " ";
			}

			if (!Helper.isBlank(getMac_address())) {
				tmp += "-m mac --mac-source " + getMac_address() + " ";
			}

			// A burst value is written only together with a limit, which matches the parser
			// accepting --limit-burst only after a limit was read.
			if (!Helper.isBlank(getLimit())) {
				tmp += "-m limit --limit " + getLimit() + " ";
				if (!Helper.isBlank(getLimitBurst())) {
					tmp += "--limit-burst " + getLimitBurst() + " ";
				}
			}

			// The SPI is written with the esp or ah module matching the protocol; for any other
			// protocol it is dropped from the output.
			if (!Helper.isBlank(getSpi())) {
				if (!Helper.isBlank(getProtocol()) && getProtocol().equalsIgnoreCase("ESP")) {
					tmp += "-m esp --espspi " + getSpi() + " ";
				} else if (!Helper.isBlank(getProtocol()) && getProtocol().equalsIgnoreCase("AH")) {
					tmp += "-m ah --ahspi " + getSpi() + " ";
				}
			}

			if (!Helper.isBlank(getLength())) {
				tmp += "-m length --length " + getLength() + " ";
			}

			if (!Helper.isBlank(getTtl_match())) {
				tmp += "-m ttl --ttl " + getTtl_match() + " ";
			}

			// Only the two values that setFragmentation stores produce output: "fragmented" gives
			// "-f" and "not fragmented" gives "! -f".
			if (!Helper.isBlank(getFragmentation())) {
				if (getFragmentation().equals("fragmented")) {
					tmp += "-f ";
				} else if (getFragmentation().equals("not fragmented")) {
					tmp += "! -f ";
				}
			}

			// EXTENSIONS
			if (!Helper.isBlank(getIpp2p())) {
				// getIpp2p already ends every option with a space, so nothing is added after it;
				// an empty list gives "", which is blank and so skipped.
				tmp += "-m ipp2p " + getIpp2p();
			}

			// For target TTL the TTL function (for example "--ttl-set") and its value follow the
			// target.
			if (getTarget() != null) {
				tmp += "-j " + getTarget() + " ";
				if (getTarget().equals("TTL")) {
					tmp += getTtl_packageFunc() + " " + getTtl_package() + " ";
				}
			} else {
				// A missing target is both written as DROP and stored, so calling toString changes
				// the object.
				setTarget("DROP");
				tmp += "-j DROP ";
			}

			// Two spaces and "# " come before the comment; the parser collects every token after a
			// standalone "#" back into the comment.
			if (!Helper.isBlank(getComment())) {
				tmp += "  # " + getComment() + " ";
			}
		} else {
			// Non-editable and non-iptables lines are returned exactly as stored in content.
			tmp = content;
		}
		return tmp;
	}

	public String getTable() {
		return this.table;
	}

	public void setTable(String newTable) {
		this.table = newTable;
	}

	public String getLineNr() {
		return lineNr;
	}

	public void setLineNr(String string) {
		lineNr = string;
	}

	public boolean isIptablesLine() {
		return iptablesLine;
	}

	public void setIptablesLine(boolean b) {
		iptablesLine = b;
	}

	public String getFragmentation() {
		return fragmentation;
	}

	public String getMac_address() {
		return mac_address;
	}

	public String getState() {
		return state;
	}

	public void setFragmentation(String string) {
		// The form value "none" is stored as "", so toString writes no fragment option.
		if (string.equals("none")) {
			fragmentation = "";
		} else {
			fragmentation = string;
		}
	}

	public void setMac_address(String string) {
		mac_address = string;
	}

	public void setState(String string) {
		state = string;
	}

	public void setInterfaces(String string) {
		// Expects the form "in -> out". Example: "eth0 -> eth1" gives input "eth0" (text before
		// the '-' less one character) and output "eth1" (text two characters after '>'), then
		// chain FORWARD. LOCAL as input gives OUTPUT, LOCAL as output gives INPUT, and LOCAL on
		// both sides leaves the chain unchanged.
		setInput(string.substring(0, string.indexOf('-') - 1).trim());
		setOutput(string.substring(string.indexOf('>') + 2).trim());
		if (!getInput().trim().equals("LOCAL") && !getOutput().trim().equals("LOCAL"))
			setChain("FORWARD");
		else if (getInput().trim().equals("LOCAL") && !getOutput().trim().equals("LOCAL"))
			setChain("OUTPUT");
		else if (!getInput().trim().equals("LOCAL") && getOutput().trim().equals("LOCAL"))
			setChain("INPUT");
	}

	public String getIcmpType() {
		return icmpType;
	}

	public void setIcmpType(String string) {
		icmpType = string;
	}

	/**
	 * resets all information (sourcePort, destIP, ...)
	 */
	public void clear() {
		// Resets only the basic match fields and the comment; shell flags, negations, protocol,
		// target, interfaces and ipp2p keep their values.
		sourceIP = "";
		sourcePort = "";
		destIP = "";
		destPort = "";
		setState("");
		setIcmpType("");
		setComment("");
	}

	/**
	 * Puts all additional information to ''
	 */
	public void clearAdvanced() {
		// Resets the advanced match fields edited on the advanced page; the table and target are
		// not touched here.
		setFragmentation("");
		setMac_address("");
		setLimit("");
		setLimitBurst("");
		setTtl_match("");
		setLength("");
		setTtl_packageFunc("");
		setTtl_package("");
		setSpi("");
	}

	public String getTtl_match() {
		return ttl_match;
	}

	public void setTtl_match(String string) {
		ttl_match = string;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String string) {
		length = string;
	}

	public String getLimit() {
		return limit;
	}

	public String getLimitBurst() {
		return limitBurst;
	}

	public void setLimit(String string) {
		limit = string;
	}

	public void setLimitBurst(String string) {
		limitBurst = string;
	}

	public String getTtl_package() {
		return ttl_package;
	}

	public void setTtl_package(String string) {
		ttl_package = string;
	}

	public String getTtl_packageFunc() {
		return ttl_packageFunc;
	}

	public void setTtl_packageFunc(String string) {
		ttl_packageFunc = string;
	}

	public boolean isSpecialIptablesLine() {
		return specialIptablesLine;
	}

	/**
	 * Returns true, if only state-matching and accepting related/established
	 * packets is configured by this rule
	 */
	public boolean isStatefulMatchingRule() {
		// True only for a filter-table ACCEPT rule whose state is ESTABLISHED, RELATED or
		// ESTABLISHED,RELATED and whose other match fields are all blank. Chain, interfaces and
		// comment are not checked.
		return !Helper.isBlank(getState()) && Helper.isBlank(getDestIP()) && Helper.isBlank(getDestPort())
				&& Helper.isBlank(getFragmentation()) && Helper.isBlank(getIcmpType()) && Helper.isBlank(getLength())
				&& Helper.isBlank(getLimit()) && Helper.isBlank(getLimitBurst()) && Helper.isBlank(getMac_address())
				&& Helper.isBlank(getProtocol()) && Helper.isBlank(getSourceIP()) && Helper.isBlank(getSourcePort())
				&& Helper.isBlank(getSpi()) && Helper.isBlank(getTtl_match()) && Helper.isBlank(getTtl_package())
				&& Helper.isBlank(getTtl_packageFunc()) && getTable().equals("filter")
				&& getTarget().equals("ACCEPT")
				&& (getState().equals("ESTABLISHED") || getState().equals("RELATED") || getState().equals(
						"ESTABLISHED,RELATED"));
	}

	public void setSpecialIptablesLine(boolean b) {
		specialIptablesLine = b;
	}

	public String getSpi() {
		return spi;
	}

	public void setSpi(String string) {
		spi = string;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String string) {
		comment = string;
	}

	/**
	 * Returns if this rule is editable ("1") or not ("0")
	 * 
	 * @return String
	 */
	public String isEditable() {
		// Returns "1" or "0" as a string rather than a boolean.
		if (editable)
			return "1";
		else
			return "0";
	}

	public boolean isShellDestIP() {
		return this.shellDestIP;
	}

	public boolean isShellDestPort() {
		return this.shellDestPort;
	}

	public boolean isShellSourceIP() {
		return this.shellSourceIP;
	}

	public boolean isShellSourcePort() {
		return this.shellSourcePort;
	}

	public void setShellDestIP(boolean shellDestIP) {
		this.shellDestIP = shellDestIP;
	}

	public void setShellDestPort(boolean shellDestPort) {
		this.shellDestPort = shellDestPort;
	}

	public void setShellSourceIP(boolean shellSourceIP) {
		this.shellSourceIP = shellSourceIP;
	}

	public void setShellSourcePort(boolean shellSourcePort) {
		this.shellSourcePort = shellSourcePort;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getDestNetGroupAlias() {
		return destNetGroupAlias;
	}

	public String getDestHostAlias() {
		return destHostAlias;
	}

	public String getSourceNetGroupAlias() {
		return sourceNetGroupAlias;
	}

	public String getSourceHostAlias() {
		return sourceHostAlias;
	}

	public void setDestNetGroupAlias(String string) {
		destNetGroupAlias = string;
	}

	public void setDestHostAlias(String string) {
		destHostAlias = string;
	}

	public void setSourceNetGroupAlias(String string) {
		sourceNetGroupAlias = string;
	}

	public void setSourceHostAlias(String string) {
		sourceHostAlias = string;
	}

	public String getDestPortAlias() {
		return destPortAlias;
	}

	public String getDestPortGroupAlias() {
		return destPortGroupAlias;
	}

	public String getSourcePortAlias() {
		return sourcePortAlias;
	}
	
	public String getSourcePortGroupAlias() {
		return sourcePortGroupAlias;
	}

	public void setDestPortAlias(String string) {
		destPortAlias = string;
	}
	
	public void setDestPortGroupAlias(String string) {
		destPortGroupAlias = string;
	}

	public void setSourcePortAlias(String string) {
		sourcePortAlias = string;
	}
	
	public void setSourcePortGroupAlias(String string) {
		sourcePortGroupAlias = string;
	}

	public String getSourceNeg() {
		return this.sourceNeg;
	}

	public void setSourceNeg(String sourceNeg) {
		this.sourceNeg = sourceNeg;
	}

	public String getDestNeg() {
		return this.destNeg;
	}

	public void setDestNeg(String destNeg) {
		this.destNeg = destNeg;
	}

	// EXTENSIONS
	// currently ipp2p is integrated
	public String getIpp2p() {
		// Joins the stored options, each followed by a space. Example: ["--edk", "--bit"] gives
		// "--edk --bit ". It returns null when no list was ever set and "" for an empty list.
		String tmp = "";
		if (ipp2p != null) {
			for (int i = 0; i < ipp2p.size(); i++) {
				tmp += (String) ipp2p.get(i) + " ";
			}
			return tmp;
		}
		return null;
	}

	public void setIpp2p(LinkedList ipp2p) {
		this.ipp2p =ipp2p;
	}

	// END EXTENSIONS
	

	/**
	 * Constructor for this class
	 */
	public Iptables() {
		// Builds an empty filter rule; iptablesLine stays false, so toString returns content (null
		// here) until setIptablesLine(true) is called.
		initFixedRules();
		setTable("filter");
	}

	/**
	 * Parses one script line: it decides whether the line is an iptables command, then walks its
	 * space-separated tokens and fills the field that belongs to each option. Options whose value
	 * is missing at the end of the line are ignored. Defaults are filled in afterwards from the
	 * chain.
	 */
	public Iptables(String content, int lineNumber) {
		System.out.println(content);
		String secondToken = "";
		boolean token2 = false;

		initFixedRules();
		setLineNr((new Integer(lineNumber)).toString());
		// Tokens are split on spaces only, so a line that uses tabs between options is split
		// differently here than by the check in isStandardIptablesLine.
		iptablesLine = isStandardIptablesLine(content);
		this.content = content;
		if (iptablesLine) {
			// Fixed rules are compared after trimming, and the trimmed text is what toString
			// returns for them.
			if (fixedRules.contains(content.trim())) {
				editable = false;
				this.content = content.trim();
			}

			StringTokenizer st = new StringTokenizer(content, " ");

			String tmp;
			while (st.hasMoreTokens()) {
				// Set when the ipp2p block read one token too many; that token is handled in this
				// round instead of reading a new one.
				if (token2 == true) {
					tmp = secondToken;
					token2 = false;
				} else {
					tmp = st.nextToken();
				}
				if (tmp.equals("#iptables")) {
					setActive("0");
				} else if (tmp.equals("iptables") && getActive() != "0") {
					setActive("1");
				} else if (tmp.equals("-t")) {
					if (st.hasMoreTokens())
						setTable(st.nextToken());
				} else if (tmp.equals("-A")) {
					if (st.hasMoreTokens())
						setChain(st.nextToken());
				} else if (tmp.equals("-i")) {
					if (st.hasMoreTokens())
						setInput(st.nextToken());
				} else if (tmp.equals("-o")) {
					if (st.hasMoreTokens())
						setOutput(st.nextToken());
				} else if (tmp.equals("-s")) {
					// Accepts "-s addr" and "-s ! addr"; a '$' anywhere in the address marks it as
					// a shell variable and is removed from the stored value.
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.equals("!")) {
							if (st.hasMoreTokens()) {
								sourceNeg = "!";
								tmp = st.nextToken();
							}
						}
						if (tmp.indexOf(SHELL_IDENT) != -1) {
							this.shellSourceIP = true;
							tmp = Helper.cutOutChar(tmp, SHELL_IDENT_CHAR);
						}
						sourceIP = tmp;
					}
				} else if (tmp.equals("-d")) {
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.equals("!")) {
							if (st.hasMoreTokens()) {
								destNeg = "!";
								tmp = st.nextToken();
							}
						}
						if (tmp.indexOf(SHELL_IDENT) == -1) {
						} else {
							shellDestIP = true;
							tmp = Helper.cutOutChar(tmp, SHELL_IDENT_CHAR);
						}
						destIP = tmp;
					}
				} else if (tmp.equals("-p")) {
					if (st.hasMoreTokens())
						setProtocol(st.nextToken());
				} else if (tmp.equals("--dport")) {
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.indexOf(SHELL_IDENT) == -1) {
						} else {
							shellDestPort = true;
							tmp = Helper.cutOutChar(tmp, SHELL_IDENT_CHAR);
						}
						destPort = tmp;
					}
				} else if (tmp.equals("--sport")) {
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.indexOf(SHELL_IDENT) == -1) {
						} else {
							shellSourcePort = true;
							tmp = Helper.cutOutChar(tmp, SHELL_IDENT_CHAR);
						}
						sourcePort = tmp;
					}
				} else if (tmp.equals("--icmp-type")) {
					if (st.hasMoreTokens())
						setIcmpType(st.nextToken());
				} else if (tmp.equals("-m")) {
					// Each module must be followed directly by its option, as in "-m state --state
					// NEW" or "-m ah --ahspi 256"; if the option differs, the token after the
					// module name is consumed and dropped.
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.equals("state")) {
							if (st.hasMoreTokens()) {
								if (st.nextToken().equals("--state")) {
									if (st.hasMoreTokens())
										setState(st.nextToken());
								}
							}
						} else if (tmp.equals("mac")) {
							if (st.hasMoreTokens()) {
								if (st.nextToken().equals("--mac-source")) {
									if (st.hasMoreTokens())
										setMac_address(st.nextToken());
								}
							}
						} else if (tmp.equals("limit")) {
							if (st.hasMoreTokens()) {
								if (st.nextToken().equals("--limit")) {
									if (st.hasMoreTokens())
										setLimit(st.nextToken());
								}
							}
						} else if (tmp.equals("length")) {
							if (st.hasMoreTokens()) {
								if (st.nextToken().equals("--length")) {
									if (st.hasMoreTokens())
										setLength(st.nextToken());
								}
							}
						} else if (tmp.equals("ah") || tmp.equals("esp")) {
							if (st.hasMoreTokens()) {
								tmp = st.nextToken();
								if (tmp.equals("--ahspi") || tmp.equals("--espspi")) {
									if (st.hasMoreTokens())
										setSpi(st.nextToken());
								}
							}
						} else if (tmp.equals("ttl")) {
							if (st.hasMoreTokens()) {
								if (st.nextToken().equals("--ttl")) {
									if (st.hasMoreTokens())
										setTtl_match(st.nextToken());
								}
							}
						} else if (tmp.equals("ipp2p")) {
							// EXTENSIONS
							// if this line includes an extension like
							// "-m ipp2p --bittorrent --kazaa", we save
							// these options in the ipp2p list; the first
							// token that is no option is parsed in the next round
							boolean ipp2pInfo = true;
							ipp2p = new LinkedList();
							// Reads "--" options until it meets a token that is not an option,
							// then hands that token to the next round. Example: "-m ipp2p --kazaa
							// --bit -j DROP" gives [--kazaa, --bit], and -j is parsed next.
							while (st.hasMoreTokens() && ipp2pInfo) {
								tmp = st.nextToken();
								if (!tmp.startsWith("--")) {
									ipp2pInfo = false;
									token2 = true;
									secondToken = tmp;
								} else {
									ipp2p.add(tmp);
								}
							}
						}
					}

				} else if (tmp.equals("--limit-burst")) {
					if (st.hasMoreTokens()) {
						// Without an earlier limit the burst value is not consumed here; it is
						// read as the next token and matches no option.
						if (!Helper.isBlank(getLimit())) {
							tmp = st.nextToken();
							setLimitBurst(tmp);
						}
					}
				} else if (tmp.equals("!")) {
					// A standalone "!" is only understood before -f; the token after it is
					// consumed whatever it is.
					if (st.hasMoreTokens()) {
						tmp = st.nextToken();
						if (tmp.equals("-f"))
							setFragmentation("not fragmented");
					}
				} else if (tmp.equals("-f")) {
					setFragmentation("fragmented");
				} else if (tmp.equals("-j")) {
					// For target TTL the next two tokens are the TTL function and its value, for
					// example "--ttl-set 64".
					if (st.hasMoreTokens()) {
						setTarget(st.nextToken());
						if (getTarget().equals("TTL")) {
							if (st.hasMoreTokens()) {
								setTtl_packageFunc(st.nextToken());
								if (st.hasMoreTokens()) {
									setTtl_package(st.nextToken());
								}
							}
						}
					}
				} else if (tmp.equals("#")) {
					// Everything after "#" becomes the comment, each token followed by a space, so
					// "# web server" is stored as "web server ".
					tmp = "";
					while (st.hasMoreTokens()) {
						tmp += st.nextToken() + " ";
					}
					setComment(tmp);
				}
			}

			if (getTable().equalsIgnoreCase("nat")) {
				clear();
				clearAdvanced();
				setIptablesLine(false);
				table = content;
			}

			// Blank interfaces default to ANY only for the directions the chain uses: both for
			// FORWARD, input for INPUT, and output for OUTPUT.
			if ("FORWARD".equals(getChain())) {
				if (Helper.isBlank(getInput()))
					setInput("ANY");
				if (Helper.isBlank(getOutput()))
					setOutput("ANY");
			} else if ("INPUT".equals(getChain())) {
				if (Helper.isBlank(getInput()))
					setInput("ANY");
			} else if ("OUTPUT".equals(getChain())) {
				if (Helper.isBlank(getOutput()))
					setOutput("ANY");
			}

			// Rules that jump to flood-protect are kept read-only, like the fixed rules.
			if (Helper.nullToValue(getTarget(), "").equals("flood-protect"))
				editable = false;
		} else {
			table = content;
		}
	}

	public Iptables(String active, String input, String output, String sourceIP,
			String destIP, String sourcePort, String destPort, String protocol, String state,
			String target) {
		initFixedRules();
		setTable("filter");
		// The source and destination fields are assigned directly, so all four shell flags stay
		// false and no '$' is written for these values.
		setIptablesLine(true);
		setActive(active);
		setInput(input);
		setOutput(output);
		this.sourceIP = sourceIP;
		this.destIP = destIP;
		this.sourcePort = sourcePort;
		this.destPort = destPort;
		setProtocol(protocol);
		setState(state);
		setTarget(target);
	}

}
