/*
 * Serves the NAT page of the web admin. It builds the page's tab cards, writes rule edits from
 * submitted forms into the NAT configuration and reruns the firewall script. It also keeps stored
 * rules in step when other modules report renamed or removed interfaces and aliases. The static
 * existsRule, insertRule and removeRule each open a RuleConfigHandler, build an Iptables line for
 * the nat table's PREROUTING chain with the interface tagged as incoming, and then match or place
 * that line among the file's lines. Every writing path keeps one order: change the handler, call
 * closeFile, then commit with the ControlInfo.
 */
package at.gibraltar.webadmin.modules.nat;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Hashtable;
import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/****************************************************************
 * class for handling the NAT module
 ****************************************************************/
public class NAT implements ModuleInterface, EventListener
{
    /**
     * Prefix written before the input interface in each rule's interface setting, giving text such
     * as "incoming eth0"; all three static rule methods build it the same way, so their rule texts
     * match.
     */
    public static final String INCOMING    = "incoming";
    public static final String OUTGOING    = "outgoing";
    public static final String PREROUTING = "PREROUTING";
    /**
     * Used only by getEthernetNameList to read the interface list.
     */
    private Network nw = new Network();

    /**
     * Returns the module's two tab cards in fixed order, the header page and then the active-rule
     * overview. A card is marked selected only when page equals its file name exactly, so any
     * other page leaves both cards unselected.
     */
    public LinkedList getCardList(String page, LanguageSession ls)
            throws ElementNotFoundException, MultiplicityException,
            ConfigFileException, ForbiddenCommandException,
            IOException, JDOMException, LanguageElemNotFoundException
    {
        LinkedList l = new LinkedList();
        RegisterCard index = new RegisterCard(ls.getText("natHeader"), "index.jsp", false, true);
        if (page.equals("index.jsp")) index.selected = true;
        l.add(index);
        RegisterCard overview = new RegisterCard(ls.getText("overviewActiveRules"), "overview.jsp", false, true);
        if (page.equals("overview.jsp")) overview.selected = true;
        l.add(overview);
        return l;
    }

    /**
     * Reads the submitted overview form, leaving out the lineNr fields, and hands the values to
     * the handler. The file is closed before the commit, as in every writer here.
     */
    public void saveOverviewValues(NatConfigHandler cm, HttpServletRequest request, ControlInfo ci, int numOfLines) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
                                                                                                                                                MultiplicityException,
                                                                                                                                                IOException,
                                                                                                                                                VetoException,
                                                                                                                                                ConfigFileException,
                                                                                                                                                ForbiddenCommandException,
                                                                                                                                                SemanticException,
                                                                                                                                                SyntaxException,
                                                                                                                                                IOException,
                                                                                                                                                JDOMException,
                                                                                                                                                LanguageElemNotFoundException
    {
        int j = 1;
        String[] ommit = {"lineNr"}; //ommit for setOverviewvalues because they are not saved to the file.
        String[] values = Helper.getValueArrOfRequest(request, numOfLines, ommit, "", true, j);
        cm.setOverviewValues(values, ci);
        cm.closeFile(); //closes the file
        cm.commit(ci);

        // Reached only after commit returns normally, since any exception above skips the firewall
        // script.
        Firewall.executeScript(ci);
    }

    //returns a stringarray containing the ethernetinterfacenames.
    public String[] getEthernetNameList(ControlInfo ci)
                throws                   ConfigFileException,
                                ForbiddenCommandException, IOException, ExitCodeException
    {
        // The false flag is passed through to Network unchanged. Names come back one per
        // interface, in the order Network lists them, so an empty interface list gives an empty
        // array.
        EthernetInfo[] ethInfo = nw.getEthernetInterfaceList(ci, false);
        String[] eths = new String[ethInfo.length];
        for(int i = 0; i < ethInfo.length; i++)
        {
            eths[i] = ethInfo[i].name;
        }
        return eths;
    }

    //Returns "1" for a "go" button, "2" for a "submit" button and "-1" for any other button.
    public String reactOnButton(String buttonName)
    {
        // The go test runs first, so a name matching both prefixes, such as goSubmit, yields "1".
        // buttonName must not be null.
        if(buttonName.startsWith("go")){ return "1";}
        if(buttonName.startsWith("submit")){ return "2";}
        return "-1";
    }

    /**
     * there is no export data for this module
     * @see ModuleInterface#getExportData(String,ControlInfo)
     */
    public DatatypeHandler[][] getExportData(String event, ControlInfo ci) throws
                                                            MultiplicityException,
                                                            ElementNotFoundException,
                                                            SyntaxException,
                                                            SemanticException,
                                                            IOException,
                                                            ConfigFileException, Exception
    {
        // Callers receive null, not an empty array, and must check for it.
        return null;
    }

    /**
     * do we have to safe the values to the module file?
     * No nothing is inserted into the module file
     * @see ModuleInterface#isConfigured(ControlInfo)
     */
    public boolean isConfigured(ControlInfo ci){return false;}

    /**
     * event fired after saving values
     * @see EventListener#event(String,String,LinkedList ,ControlInfo)
     */
    public void event(String module, String event, LinkedList param, ControlInfo ci) throws
                org.jdom.JDOMException,
                LanguageElemNotFoundException,
                VetoException,
                ConfigFileException,
                FileNotFoundException,
                IOException
    {
        // Each branch below is a separate if rather than an else-if, but a given module and event
        // pair reaches at most one of them. module and event must be non-null. Every branch that
        // reads param.get(0) and param.get(1) needs at least two entries, which it passes to
        // Firewall in list order.
        Debug.println("NAT.event " + module + " - " + event);

        // InterfaceChanged of network
        if(module.equals("network") && event.equals("InterfaceChanged"))
        {
            // update values
            Firewall.replaceValues(false,1,true,param.get(0).toString(),param.get(1).toString(),ci);
        }

        // IpSec Interface changed, deleted or added
        if(module.equals("ipsec"))
        {
            // For ipsec the first parameter must be a Boolean flag, or the cast fails. Every later
            // entry is one string holding two ';'-separated fields, and tokens 1 and 2 go to
            // replaceValues; for example, "ipsec0;ipsec1" yields ipsec0 and ipsec1. Unlike the
            // network branch, the third argument here is false.
            if(event.equals("InterfaceChanged"))
            {
                //added
                if(((Boolean) param.get(0)).booleanValue()==true)
                {
                    for(int i=1;i<param.size();i++)
                    {
                        String interf=param.get(i).toString();
                        Firewall.replaceValues(false,1,false,Helper.getToken(interf,";",1),Helper.getToken(interf,";",2),ci);
                    }
                }
                //deleted - done from bottom up
                else
                {
                    // The deleted case walks from the last entry down to index 1, so index 0, the
                    // flag, is never treated as an interface pair. The replacements therefore
                    // happen in reverse list order.
                    for(int i=param.size()-1;i>=1;i--)
                    {
                        String interf=param.get(i).toString();
                        Firewall.replaceValues(false,1,false,Helper.getToken(interf,";",1),Helper.getToken(interf,";",2),ci);
                    }
                }
            }
            //InterfaceDeleted - uncomment the rules of each deleted interface
            if(event.equals("InterfaceDeleted"))
            {
                // Here every entry from index 0 onward is a bare interface name with no flag, and
                // each is passed on its own to uncommentInterfaceName.
                for(int i=0;i<param.size();i++)
                {
                    Firewall.uncommentInterfaceName(false,param.get(i).toString(),ci);
                }
            }
        }

        //FIREWALL
        //NetGroupAliasChanged of firewall
        if(module.equals("firewall") && event.equals("NetGroupAliasChanged"))
        {
            // update values
            Firewall.replaceValues(false,3,true,param.get(0).toString(),param.get(1).toString(),ci);
        }
        //PortGroupAliasChanged of firewall
        if(module.equals("firewall") && event.equals("PortGroupAliasChanged"))
        {
            // update values
            Firewall.replaceValues(false,5,true,param.get(0).toString(),param.get(1).toString(),ci);
        }
        //HostNetAliasChanged of firewall
        if(module.equals("firewall") && event.equals("HostNetAliasChanged"))
        {
            // update values
            Firewall.replaceValues(false,2,true,param.get(0).toString(),param.get(1).toString(),ci);
        }
        //PortAliasChanged of firewall
        if(module.equals("firewall") && event.equals("PortAliasChanged"))
        {
            // update values
            Firewall.replaceValues(false,4,true,param.get(0).toString(),param.get(1).toString(),ci);
        }
        //InterfaceChanged of firewall - handled last
        if(module.equals("firewall") && event.equals("InterfaceChanged"))
        {
            // update values
            Firewall.replaceValues(false,1,true,param.get(0).toString(),param.get(1).toString(),ci);
        }
    }

    /**
     * checks whether the given nat rule already exists
     **/
    public static boolean existsRule(String inIf, String outIf, String sourceIP, String destIP, String sourcePort, String destPort, String proto, String target, String to, String active, ControlInfo ci)
        throws	MultiplicityException,
                LanguageElemNotFoundException,
                JDOMException,
                ElementNotFoundException,
                FileNotFoundException,
                IOException,
                ConfigFileException
    {
        // Builds the candidate rule the way insertRule does, but without a comment, because stored
        // comments are cut off before comparing. The loop does not stop at the first match, so the
        // whole file is always read, and any matching line makes the result true.
        boolean result = false;
        BasicConfigHandler cm = new RuleConfigHandler(ci);

        Iptables ip = new Iptables("nat","PREROUTING",active,inIf,outIf,sourceIP,destIP,sourcePort,destPort,proto,target,to);
        ip.setInterfaces(new StringBuffer(INCOMING).append(" ").append(inIf).toString());
        ip.setIptablesLine(true);

        String iptablesrules[]  = Helper.convertToStringArr(cm.getAllContent().toArray());

        //search all elements
        for(int i = 0;i < iptablesrules.length;i++)
        {
            String currentLine;
            //if there are comments only the part before them is compared
            if(iptablesrules[i].indexOf("#") >0)
            {
                // A '#' after the first character ends the compared part. The substring stops one
                // character before the '#', which drops the separating space, so "A -j DNAT #web"
                // compares as "A -j DNAT". A line that starts with '#' has indexOf 0, fails the
                // test and is compared whole.
                currentLine = iptablesrules[i].substring(0, iptablesrules[i].indexOf("#")-1).trim();
            }
            else
            {
                currentLine = iptablesrules[i].trim();
            }
            // Both sides are trimmed and then compared exactly, so any difference in spacing or
            // option order counts as a different rule.
            if (currentLine.equals(ip.toString().trim()))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * inserts a rule into the NAT rules
     **/
    public static void insertRule(String inIf, String outIf, String sourceIP, String destIP, String sourcePort, String destPort, String proto, String target, String to,
                                  String active, String comment, ControlInfo ci)
        throws	MultiplicityException,
                LanguageElemNotFoundException,
                JDOMException,
                ElementNotFoundException,
                FileNotFoundException,
                IOException,
                ConfigFileException
    {
        RuleConfigHandler cm = new RuleConfigHandler(ci);

        // The comment and the incoming interface tag are set before placing the rule. The
        // interface text matches what existsRule and removeRule build, so a rule inserted here can
        // later be found and removed by them.
        Iptables ip = new Iptables("nat","PREROUTING",active,inIf,outIf,sourceIP,destIP,sourcePort,destPort,proto,target,to);

        ip.setComment(comment);

        // set Interfaces
        ip.setInterfaces(new StringBuffer(INCOMING).append(" ").append(inIf).toString());
        ip.setIptablesLine(true);


        //get lastPos of row with right chain
        Integer pos = new Integer(cm.getLastPos(new StringBuffer("iptables -t nat -A ").append(ip.getChain()).toString()));

        //If there is no rule with this chain in iptables file, the rule has to be inserted after the default line
        if(pos.toString().startsWith("-"))
        {
            Integer pos2 = new Integer(cm.getLastPos("iptables -t filter -P FORWARD DROP"));
            pos = new Integer(pos2.intValue() + 3);
        }

        // The position is handed to the rule as text, and setIptablesLine with true writes the
        // rule at that position. closeFile precedes commit, and the firewall script is not run
        // here.
        ip.setLineNr(pos.toString());

        //set changed line
        cm.setIptablesLine(ip, true);
        cm.closeFile();
        cm.commit(ci);
    }

    /**
     * Builds the same rule text as existsRule and deletes every stored line that matches it,
     * duplicates included, then closes and commits. The firewall script is not run here.
     */
    public static void removeRule(String inIf, String outIf, String sourceIP, String destIP, String sourcePort, String destPort, String proto, String target, String to, String active, ControlInfo ci)
        throws	MultiplicityException,
                LanguageElemNotFoundException,
                JDOMException,
                ElementNotFoundException,
                FileNotFoundException,
                IOException,
                ConfigFileException
    {
        BasicConfigHandler cm = new RuleConfigHandler(ci);

        //rule to be removed
        Iptables ip = new Iptables("nat","PREROUTING",active,inIf,outIf,sourceIP,destIP,sourcePort,destPort,proto,target,to);
        ip.setIptablesLine(true);

        //set Interfaces
        ip.setInterfaces(new StringBuffer(INCOMING).append(" ").append(inIf).toString());

        String iptablesrules[]  = Helper.convertToStringArr(cm.getAllContent().toArray());

        //search all elements
        for(int i = iptablesrules.length - 1;i >= 0;i--)
        {
            // Lines are visited from last to first, so a removal can only shift lines that have
            // already been checked, and the remaining indices stay valid.
            String currentLine;
            //if there are comments only the part before them is compared
            if(iptablesrules[i].indexOf("#") >0)
            {
                currentLine = iptablesrules[i].substring(0, iptablesrules[i].indexOf("#")-1).trim();
            }
            else
            {
                currentLine = iptablesrules[i].trim();
            }
            if (currentLine.equals(ip.toString().trim()))
            {
                // i is zero-based, so removeLine is given i + 1, the one-based line number of
                // element i.
                cm.removeLine(i + 1);
            }
        }
        cm.closeFile();
        cm.commit(ci);
    }

    /**
     *   this function save the given values and execute the script
     */
    public ErrorMsgHandler saveValues(int rows,NatConfigHandler cm,HttpServletRequest request,ControlInfo ci)
    throws IOException, ForbiddenCommandException, ConfigFileException, ExitCodeException

    {
        ErrorMsgHandler emh=new ErrorMsgHandler();
        if(emh.size()>0) return emh;
        else
        {
            // Maps each row's line number to its active value; saveChangedList receives this
            // table.
            Hashtable tab=new Hashtable();

            //get all parameterValues - and save them to the hashtable(lineNr -> "1"/"0").
            for(int i=0;i<rows;i++)
            {
                // Row fields are numbered from 1, so row i reads active_1_(i+1) and
                // lineNr_1_(i+1). An unchecked box sends no active field and is stored as "0". For
                // example, rows=2 with active_1_1="1", lineNr_1_1="12" and lineNr_1_2="15" gives a
                // table mapping 12 to "1" and 15 to "0".
                String active=request.getParameter(new StringBuffer("active_1_").append(i+1).toString());
                String lineNr=request.getParameter(new StringBuffer("lineNr_1_").append(i+1).toString());
                // lineNr must be present and numeric, or new Integer throws NumberFormatException.
                // A repeated line number keeps the value of the last row that carries it.
                Integer l=new Integer(lineNr);
                if(active==null)active="0";
                tab.put(l,active);
            }//for

            // The handler writes the table, the file is closed and committed, and the firewall
            // script runs only after all of that returns normally.
            cm.saveChangedList(tab);
            cm.closeFile();
            cm.commit(ci);
            //run the firewall script
            Firewall.executeScript(ci);
        }//else
        // A successful save returns null, so callers get null when saving went through.
        return null;
    }//saveValues




}
