/*
 * Models one line of a NAT firewall script as an iptables rule, extending the firewall rule model
 * with a --to / --to-ports value. The line-parsing constructor first asks isStandardIptablesLine
 * whether the text is a nat-table iptables command. If so, it walks the space-separated tokens
 * into the inherited fields, keeping a '!' negation and a '$' shell-variable marker in separate
 * fields and flags; any other line keeps only its raw text. Rule.save uses clear and the setters
 * to refill a rule from form input. toString rebuilds the command from the fields in a fixed
 * option order, or returns the raw text for non-rule and fixed lines.
 */
package at.gibraltar.webadmin.modules.nat;

import at.gibraltar.webadmin.base.system.Helper;

import java.util.StringTokenizer;

/**
 * Table, chain, interfaces, addresses, ports, flags, lineNr, content and fixedRules are inherited
 * from the firewall rule class; only toField is declared here.
 */
public class Iptables extends at.gibraltar.webadmin.modules.firewall.Iptables
{
    /**
     * answers if this is an iptables line of the nat table
     */
    private static final boolean isStandardIptablesLine(String content)
    {
        boolean result = false;
        // The table name is taken by position from the space/tab split and must equal "nat", so
        // the table has to be given right after the program name, as in "iptables -t nat ...".
        String chain = Helper.getToken(content, " \t", 3);

        // Lines disabled with a leading '#' count as rules too; indexOf("-j") > 0 requires a jump
        // option somewhere after the start of the line.
        if ((content.startsWith("iptables") || content.startsWith("#iptables"))
            && (content.indexOf("-j") > 0) && chain.equals("nat"))
        {
            result = true;
        }

        return result;
    }

    /**
     * returns if this line is a valid nat line
     *
     * @return boolean valid nat line ?
     */
    public boolean isValidNATLine()
    {
        // Set once by the line-parsing constructor from isStandardIptablesLine; the other
        // constructors leave the inherited value.
        return iptablesLine;
    }

    public String  getDestIP()
    {
        String  result = "";

        // A leading '!' is stripped in case destIP holds its negation; setDestIP and the parser
        // already move '!' into destNeg, so normally the field is returned unchanged.
        if (!Helper.isBlank(destIP) && destIP.startsWith("!"))
        {
            result = destIP.substring(1);
        }
        else
        {
            result = destIP;
        }

        return result;
    }

    public String  getTrack()
    {
        // Produces the "incoming iface" / "outgoing iface" form that setInterfaces parses back,
        // e.g. input eth0 gives "incoming eth0"; with no input the output interface is reported.
        if (Helper.isBlank(input))
        {
            return new StringBuffer("outgoing ").append(output).toString();
        }

        return new StringBuffer("incoming ").append(input).toString();
    }

    public void setDestIP(String ip, boolean dollar)
    {
        // dollar marks the address as a shell variable, so toString writes '$' in front of it.
        shellDestIP = dollar;
        ip = Helper.nullToValue(ip, "");

        if (ip.startsWith("!"))
        {
            setDestNeg("!");
            destIP = ip.substring(1);
        }
        else
        {
            destIP = ip;
        }
    }

    public void setSourceIP(String ip, boolean dollar)
    {
        shellSourceIP = dollar;
        // Same split as setDestIP, for the source side: '!' goes to sourceNeg and shellSourceIP
        // records the '$' marker.
        ip = Helper.nullToValue(ip, "");

        if (ip.startsWith("!"))
        {
            setSourceNeg("!");
            sourceIP = ip.substring(1);
        }
        else
        {
            sourceIP = ip;
        }
    }

    public void setActive(String a)
    {
        active = a;
    }

    public String toString()
    {
        String  result = "";
        String  prefix = "";

        // Only editable rule lines are rebuilt. Options are appended in the order -t, -A, -i, -o,
        // -p, -s, --sport, -d, --dport, -j, --to or --to-ports, comment, each followed by a space.
        if (this.isIptablesLine() && editable)
        {
            // A missing or "0" active value writes the rule commented out as "#iptables", which
            // the parsing constructor reads back as active "0".
            if ((this.getActive() == null) || this.getActive().equals("0"))
            {
                prefix = "#";
            }

            result = new StringBuffer().append(prefix).append("iptables ").toString();

            if (getTable() != null)
            {
                result = new StringBuffer(result).append("-t ").append(getTable()).append(" ").toString();
            }

            if (!Helper.isBlank(getChain()))
            {
                result =
                    new StringBuffer(result).append("-A ").append(getChain()).append(" ").toString();
            }

            // LOCAL is the value setInterfaces puts on the side that has no interface, so it is
            // never written as -i or -o.
            if (!Helper.isBlank(getInput()) && !getInput().trim().equals("LOCAL"))
            {
                result =
                    new StringBuffer(result).append("-i ").append(getInput()).append(" ").toString();
            }

            if (!Helper.isBlank(getOutput()) && !getOutput().trim().equals("LOCAL"))
            {
                result =
                    new StringBuffer(result).append("-o ").append(getOutput()).append(" ").toString();
            }

            // ANY means "match every protocol" and is left out of the command.
            if (!Helper.isBlank(getProtocol()) && !getProtocol().equalsIgnoreCase("ANY"))
            {
                result =
                    new StringBuffer(result).append("-p ").append(getProtocol()).append(" ").toString();
            }

            if (!Helper.isBlank(getSourceIP()))
            {
                // Negation is written as "-s ! addr", with '!' as its own token, the form the
                // parser recognises.
                String  tempResult = new StringBuffer(result).append("-s ").toString();

                if (!Helper.isBlank(getSourceNeg()))
                {
                    tempResult = new StringBuffer(tempResult).append("!").append(" ").toString();
                }

                if (shellSourceIP)
                {
                    result = new StringBuffer(tempResult).append("$").append(getSourceIP()).append(" ").toString();
                }
                else
                {
                    result = new StringBuffer(tempResult).append(getSourceIP()).append(" ").toString();
                }
            }

            // Ports are written only for TCP or UDP, so ports still stored on a rule with another
            // protocol do not appear in the text.
            if (!Helper.isBlank(getProtocol())
                && (getProtocol().equalsIgnoreCase("TCP") || getProtocol().equalsIgnoreCase("UDP"))
                && !Helper.isBlank(getSourcePort()) && !getSourcePort().equals("ANY"))
            {
                if (shellSourcePort)
                {
                    result = new StringBuffer(result).append("--sport $").append(getSourcePort()).append(" ").toString();
                }
                else
                {
                    result =
                        new StringBuffer(result).append("--sport ").append(getSourcePort()).append(" ").toString();
                }
            }

            if (!Helper.isBlank(getDestIP()))
            {
                String  tempResult = new StringBuffer(result).append("-d ").toString();

                if (!Helper.isBlank(getDestNeg()))
                {
                    tempResult = new StringBuffer(tempResult).append("!").append(" ").toString();
                }

                if (shellDestIP)
                {
                    result = new StringBuffer(tempResult).append("$").append(getDestIP()).append(" ").toString();
                }
                else
                {
                    result = new StringBuffer(tempResult).append(getDestIP()).append(" ").toString();
                }
            }

            if (!Helper.isBlank(getProtocol())
                && (getProtocol().equalsIgnoreCase("TCP") || getProtocol().equalsIgnoreCase("UDP"))
                && !Helper.isBlank(getDestPort()) && !getDestPort().equals("ANY"))
            {
                if (shellDestPort)
                {
                    result = new StringBuffer(result).append("--dport $").append(getDestPort()).append(" ").toString();
                }
                else
                {
                    result = new StringBuffer(result).append("--dport ").append(getDestPort()).append(" ").toString();
                }
            }

            // A rule without a target is written as DROP, and setTarget records this so the object
            // agrees with the text it produced.
            if (getTarget() != null)
            {
                result = new StringBuffer(result).append("-j ").append(getTarget()).append(" ").toString();
            }
            else
            {
                setTarget("DROP");
                result = new StringBuffer(result).append("-j DROP ").toString();
            }

            if (!Helper.isBlank(getToField()))
            {
                // SNAT and DNAT take "--to addr[-addr][:port]"; any other target, e.g. REDIRECT
                // with "8080", is written with --to-ports.
                if ((getTarget() != null)
                    && (getTarget().equals("SNAT") || getTarget().equals("DNAT")))
                {
                    result = new StringBuffer(result).append("--to ").append(getToField()).append(" ").toString();
                }
                else
                {
                    result = new StringBuffer(result).append("--to-ports ").append(getToField()).append(" ").toString();
                }
            }

            if (!Helper.isBlank(getComment()))
            {
                // The comment follows "  # ", which the parser reads back as every token after a
                // standalone '#' token.
                result =
                    new StringBuffer(result).append("  # ").append(getComment()).append(" ").toString();
            }
        }
        else
        {
            // Non-rule lines and fixed rules come back exactly as stored in content.
            result = content;
        }

        return result;
    }

    public void setInterfaces(String ifaces)
    {
        // 'incoming eth0' sets input eth0, output LOCAL and, below, chain PREROUTING; 'outgoing
        // ppp0' sets output ppp0, input LOCAL and chain POSTROUTING. Any first word other than
        // "incoming" counts as outgoing.
        if (ifaces.equals("OUTPUT"))
        {
            setChain("OUTPUT");
        }
        else
        {
            StringTokenizer tokenizer = new StringTokenizer(ifaces);

            if (tokenizer.hasMoreTokens())
            {
                String  direction = tokenizer.nextToken();

                if (tokenizer.hasMoreTokens())
                {
                    String  iface = tokenizer.nextToken();

                    if (direction.equals("incoming"))
                    {
                        setInput(iface.trim());
                        setOutput("LOCAL");
                    }
                    else
                    {
                        setOutput(iface.trim());
                        setInput("LOCAL");
                    }
                }
            }

            // The chain is derived from whichever side holds LOCAL, so for a string with fewer
            // than two tokens the input and output already stored decide it.
            if (getOutput().equals("LOCAL"))
            {
                setChain("PREROUTING");
            }

            if (getInput().equals("LOCAL"))
            {
                setChain("POSTROUTING");
            }
        }
    }

    /**
     * Resets addresses, ports, negations, toField and comment before Rule.save refills them, so
     * values left empty in the form do not survive from the previous rule. Active, protocol,
     * target, chain, interfaces and the port '$' flags are not touched here.
     */
    public void clear()
    {
        setSourceIP("", false);
        setSourcePort("", false);
        setDestIP("", false);
        setDestPort("", false);
        setSourceNeg("");
        setDestNeg("");
        setToField("");
        setComment("");
    }

    private String toField;

    public String getToField()
    {
        return toField;
    }

    public void setToField(String hostport_range)
    {
        toField = hostport_range;
    }


    public Iptables()
    {
        super();
        // initFixedRules runs before anything else so that fixedRules is filled when the line
        // constructor consults it; a new rule always belongs to the nat table.
        super.initFixedRules();
        setTable("nat");
    }

    public Iptables(String line, int number)
    {
        super();
        super.initFixedRules();
        // The line number is kept as text in lineNr.
        lineNr = new Integer(number).toString();
        iptablesLine = isStandardIptablesLine(line);
        content = line;

        if (iptablesLine)
        {
            // A line equal to one of the fixed rules, after trimming, is still parsed but marked
            // not editable, so toString returns its trimmed text instead of rebuilding it.
            if (fixedRules.contains(line.trim()))
            {
                editable = false;
                content = line.trim();
            }

            // Only single spaces separate tokens here, not tabs. Each option takes its argument
            // with nextToken behind a hasMoreTokens guard, so a truncated line just leaves that
            // field unset; tokens that are not recognised are skipped.
            StringTokenizer st = new StringTokenizer(line, " ");

            while (st.hasMoreTokens())
            {
                String  currentopt = st.nextToken();

                // "#iptables" marks a disabled rule.
                if (currentopt.equals("#iptables"))
                {
                    setActive("0");
                }
                else if (currentopt.equals("iptables") && (getActive() != "0"))
                {
                    setActive("1");
                }
                else if (currentopt.equals("-t"))
                {
                    if (st.hasMoreTokens())
                    {
                        setTable(st.nextToken());
                    }
                }
                else if (currentopt.equals("-A"))
                {
                    if (st.hasMoreTokens())
                    {
                        setChain(st.nextToken());
                    }
                }
                else if (currentopt.equals("-i"))
                {
                    if (st.hasMoreTokens())
                    {
                        setInput(st.nextToken());
                    }
                }
                else if (currentopt.equals("-o"))
                {
                    if (st.hasMoreTokens())
                    {
                        setOutput(st.nextToken());
                    }
                }
                else if (currentopt.equals("-s"))
                {
                    if (st.hasMoreTokens())
                    {
                        String  ip = st.nextToken();

                        if (ip.equals("!") && st.hasMoreTokens())
                        {
                            sourceNeg = "!";
                            ip        = st.nextToken();
                        }

                        // A '$' anywhere in the token sets shellSourceIP; cutOutChar is given '$'
                        // to take it out of the stored value, and toString writes '$' in front
                        // again.
                        if (ip.indexOf("$") != -1)
                        {
                            shellSourceIP = true;
                            ip            = Helper.cutOutChar(ip, '$');
                        }

                        sourceIP = ip;
                    }
                }
                else if (currentopt.equals("-d"))
                {
                    if (st.hasMoreTokens())
                    {
                        String  ip = st.nextToken();

                        // Same handling as -s, filling destNeg, shellDestIP and destIP.
                        if (ip.equals("!") && st.hasMoreTokens())
                        {
                            destNeg = "!";
                            ip      = st.nextToken();
                        }

                        if (ip.indexOf("$") != -1)
                        {
                            shellDestIP = true;
                            ip          = Helper.cutOutChar(ip, '$');
                        }

                        destIP = ip;
                    }
                }
                else if (currentopt.equals("-p"))
                {
                    if (st.hasMoreTokens())
                    {
                        setProtocol(st.nextToken());
                    }
                }
                else if (currentopt.equals("--dport"))
                {
                    if (st.hasMoreTokens())
                    {
                        String  port = st.nextToken();

                        // A '$' marks the port as a shell variable, the same way as for addresses.
                        if (port.indexOf("$") != -1)
                        {
                            shellDestPort = true;
                            port          = Helper.cutOutChar(port, '$');
                        }

                        destPort = port;
                    }
                }
                else if (currentopt.equals("--sport"))
                {
                    if (st.hasMoreTokens())
                    {
                        String  port = st.nextToken();

                        if (port.indexOf("$") != -1)
                        {
                            shellSourcePort = true;
                            port            = Helper.cutOutChar(port, '$');
                        }

                        sourcePort = port;
                    }
                }
                else if (currentopt.equals("-j"))
                {
                    if (st.hasMoreTokens())
                    {
                        setTarget(st.nextToken());
                    }

                    // For any target but MASQUERADE, the token after the target is always taken
                    // out of the stream here. It is kept only if it is one of the four --to
                    // spellings followed by a value, so only a --to option can follow -j.
                    // --to-destination and --to-source are read too, but toString writes them back
                    // as --to.
                    if (st.hasMoreTokens() && !getTarget().equals("MASQUERADE"))
                    {
                        currentopt = st.nextToken();

                        if ((currentopt.equals("--to") || currentopt.equals("--to-ports") || currentopt.equals("--to-destination") || currentopt.equals("--to-source"))
                            && st.hasMoreTokens())
                        {
                            setToField(st.nextToken());
                        }
                    }
                }
                else if (currentopt.equals("--to-ports"))
                {
                    // Handles --to-ports when it does not directly follow the target, e.g. after
                    // MASQUERADE, which skips the lookahead above.
                    if (st.hasMoreTokens())
                    {
                        setToField(st.nextToken());
                    }
                }
                else if (currentopt.equals("#"))
                {
                    String  comment = "";

                    // Each token after the '#' gets one trailing space, so "a  b" is read back as
                    // "a b ".
                    while (st.hasMoreTokens())
                    {
                        comment = new StringBuffer(comment).append(st.nextToken()).append(" ").toString();
                    }

                    setComment(comment);
                }
            }
        }
        else
        {
            // For a line that is not a nat rule, the whole text is also kept in table.
            table = line;
        }
    }

    /**
     * Builds a rule straight from field values. Unlike the setters, no '!' or '$' is split out of
     * the addresses or ports, and the negation and shell flags are not set.
     */
    public Iptables(String tab, String chn, String act, String in, String out, String ipSrc, String ipDst, String portSrc, String portDst, String proto, String trg, String toF)
    {
        super();
        super.initFixedRules();
        table          = tab;
        active         = act;
        chain          = chn;
        input          = in;
        output         = out;
        sourceIP       = ipSrc;
        destIP         = ipDst;
        sourcePort     = portSrc;
        destPort       = portDst;
        protocol       = proto;
        target         = trg;
        toField        = toF;
    }

}
