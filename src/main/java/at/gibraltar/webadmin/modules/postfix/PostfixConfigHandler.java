/*
 * Reads and changes postfix and amavis mail settings for the admin UI. Plain values come from
 * main.cf, the virus-check switch from master.cf, the domain checkboxes from the transport file
 * and the scanned-domain list, and the notify sender from the amavis handler. Writes go through
 * AmavisConfigHandler, except the virus-check switch, which swaps commented and uncommented smtp
 * lines in master.cf. commitHandler then writes master.cf and hands the rest to the amavis
 * handler. Indexed parameters, such as network or domain entries, are 1-based.
 */
package at.gibraltar.webadmin.modules.postfix;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;

import java.util.Vector;

import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

public class PostfixConfigHandler implements at.gibraltar.webadmin.base.config.ConfigHandler
{
  public static final String MYHOSTNAME = "myhostname";
  public static final String MYDOMAIN = "mydomain";
  public static final String MYNETWORKS = "mynetworks";
  public static final String MYINTERNAL_DOMAINS = "myinternaldomains";
  public static final String ACT_VIRUS_CHECKS = "actVirusChecks";
  public static final String SENDER_ELEM = "sender";
  public static final String SENDER_EMAIL_ELEM = "senderMailAddress";
  public static final String DOMAINS_ELEM = "domains";
  public static final String MESSAGE_SIZE_ELEM = "messageSize";
  public static final String MAILBOX_SIZE_LIMIT = "mailbox_size_limit";
  public static final String HDRFROM="$hdrfrom_notify_sender";
  public static final String SCANNED_DOMAINS="@local_domains_acl";
  public static final String MESSAGE_SIZE_LIMIT="message_size_limit";
  /**
   * The two smtp service lines differ only in the content filter option; one of them is meant to
   * be active and the other commented out with '#'.
   */
  public static final String MASTER_CF_ACTIVATE_CHECKS_LINE="smtp\t  inet\tn\t-\tn\t-\t-\tsmtpd -o content_filter=amavis:[127.0.0.1]:10024";
  public static final String MASTER_CF_DEACTIVATE_CHECKS_LINE="smtp\t  inet\tn\t-\tn\t-\t-\tsmtpd";
  
  private Vector scannedDomains;
  /**
   * Only read from in this class; setValue sends main.cf keys to amavisConfigHandler instead.
   */
  private CommonConfigHandler mainCFConfigHandler = new CommonConfigHandler(at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir() + "postfix/main.cf", "=", "#", "\n", false, "\t");
  public AmavisConfigHandler amavisConfigHandler;
  private at.gibraltar.webadmin.base.config.ConfigAdapter masterCFConfigHandler;
  private PostfixTransportHandler transportConfigHandler;
  private String senderName;
  private String senderEmail;

  public PostfixConfigHandler(at.gibraltar.webadmin.base.navi.ControlInfo ci) throws at.gibraltar.webadmin.base.modules.ConfigFileException, java.io.IOException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, org.jdom.JDOMException, ForbiddenCommandException, ExitCodeException
  {

    
    // The amavis handler is built first because getValuesOfNotifyMail and the scanned-domain list
    // both read from it.
    amavisConfigHandler = new AmavisConfigHandler(ci);
    masterCFConfigHandler = new ConfigAdapter(at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir() + "postfix/master.cf");

    transportConfigHandler = new PostfixTransportHandler();
    getValuesOfNotifyMail();
    scannedDomains = amavisConfigHandler.getList(SCANNED_DOMAINS);
  }

  public String getValue(String parameter) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException
  {
    if(parameter.equals(SENDER_ELEM))
      return senderName;
    else if(parameter.equals(SENDER_EMAIL_ELEM))
      return senderEmail;
    else if(parameter.equals(MESSAGE_SIZE_ELEM))
    {
      //amavis message_size_limit in MB, postfix message_size_limit in bytes!
      return at.gibraltar.webadmin.base.system.Helper.convertBytesTo(mainCFConfigHandler.getValue(MESSAGE_SIZE_LIMIT),"MB");
    }
    else if(parameter.startsWith(ACT_VIRUS_CHECKS))
    {
      // Virus checks count as on when getPos finds the filtered smtp line at a position above 0.
      if(masterCFConfigHandler.getPos(MASTER_CF_ACTIVATE_CHECKS_LINE,"#")>0)
        return "1";
      else
        return "0";
    }
    else if(parameter.startsWith(DOMAINS_ELEM))
    {
      // Builds a checkbox for the i-th entry of the sorted transport list, checked when its domain
      // is among the scanned domains; for index 2 the field is named "domains_1_2".
      int i = at.gibraltar.webadmin.base.system.Helper.getElementIndex(parameter);
      TransportObject tr = (TransportObject)transportConfigHandler.getTransportContent().elementAt(i-1);
      String tmp =  "<input type=\"checkbox\"";
      if(scannedDomains.contains(tr.getDomain()))
        tmp=tmp + " checked";
      tmp = tmp + " value=\"" + tr.getDomain() + "\" name=\"" + DOMAINS_ELEM + "_1_" + i + "\"> " + tr.getDomain();
      if(i>0)
        return tmp; 
      else
        return null;
    }
    else if(!parameter.startsWith(MYNETWORKS))
      return mainCFConfigHandler.getValue(parameter);
    else
    {
      return at.gibraltar.webadmin.base.system.Helper.getToken(mainCFConfigHandler.getValue(MYNETWORKS), ",",at.gibraltar.webadmin.base.system.Helper.getElementIndex(parameter)).trim();
    }
  }
  public int getNetworkEntries() throws ElementNotFoundException, IOException, JDOMException, LanguageElemNotFoundException, MultiplicityException
  {
    // StringTokenizer skips empty pieces, so "a,,b" counts as two networks.
    String mynets =  mainCFConfigHandler.getValue(MYNETWORKS);
    StringTokenizer tk = new StringTokenizer(mynets,",");
    return tk.countTokens();
  }
  
  public String getDefaultValue(String n){return null;}

  // not implemented
  public String getValueRangeInHtml(String n){return null;}
  
  public void setValue(String parameter, String value, at.gibraltar.webadmin.base.navi.ControlInfo ci) throws ForbiddenCommandException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.modules.ConfigFileException
  {

    if(parameter.equals(ACT_VIRUS_CHECKS))
    {
      // A blank value turns checks off by commenting the filtered line and restoring the plain
      // one; any other value does the reverse.
      if(at.gibraltar.webadmin.base.system.Helper.isBlank(value))
      {
        //deactivate virus scans
        masterCFConfigHandler.replaceLine(MASTER_CF_ACTIVATE_CHECKS_LINE, "#"+MASTER_CF_ACTIVATE_CHECKS_LINE);
        masterCFConfigHandler.replaceLine("#"+MASTER_CF_DEACTIVATE_CHECKS_LINE, MASTER_CF_DEACTIVATE_CHECKS_LINE);
      }
      else
      {
        //activate virus scans
        masterCFConfigHandler.replaceLine("#"+MASTER_CF_ACTIVATE_CHECKS_LINE, MASTER_CF_ACTIVATE_CHECKS_LINE);
        masterCFConfigHandler.replaceLine(MASTER_CF_DEACTIVATE_CHECKS_LINE, "#"+MASTER_CF_DEACTIVATE_CHECKS_LINE);
      }
    }
    else if(parameter.equals(HDRFROM) || parameter.equals(SCANNED_DOMAINS))
    {
      amavisConfigHandler.setValue(parameter,value, ci);
    } 
    else if(parameter.equals(MESSAGE_SIZE_LIMIT))
    {
      // The mailbox limit is set to the message limit in bytes plus this many bytes.
      int increment=100; //Messageanhang beim Mailboxsize
      amavisConfigHandler.setValue(parameter, value, ci);
      // Example: if convertToBytes gives "10485760" for the MB value, mailboxSize becomes
      // "10485860". A result that is not a whole number makes Long.valueOf throw
      // NumberFormatException.
      String mailboxSize = new Long(Long.valueOf(at.gibraltar.webadmin.base.system.Helper.convertToBytes(value,"MB")).longValue() + increment).toString();
      Debug.println("mailboxsize=" + mailboxSize);
      // When mailbox_size_limit is missing (-1), a new line is inserted right after
      // message_size_limit's position in the loaded main.cf data.
      if(amavisConfigHandler.getPosInMainCf(MAILBOX_SIZE_LIMIT) != -1)
        amavisConfigHandler.setValue(MAILBOX_SIZE_LIMIT, mailboxSize, ci);
      else
        //value not existent, insert in loaded data of amavis config handler.
        amavisConfigHandler.addLineInMainCf(new StringBuffer(MAILBOX_SIZE_LIMIT + "=" + mailboxSize).toString(),amavisConfigHandler.getPosInMainCf(MESSAGE_SIZE_LIMIT)+1);
    }
    else if(parameter.equals(MYDOMAIN))
    {
      amavisConfigHandler.setValue(parameter, value, ci);
      // mydomain is set twice: as given, and under "$mydomain" wrapped in single quotes, so
      // "example.org" is stored as "'example.org'".
      amavisConfigHandler.setValue("$"+parameter, new StringBuffer("'" + value + "'").toString(), ci);
    }
    else
    {
      amavisConfigHandler.setValue(parameter,value, ci);
    }
  }
  /**
   * Splits the notify sender header, held as a quoted name followed by an address in angle
   * brackets. The name runs from after the first apostrophe to the character before '<', which
   * drops the space there, and the address lies between '<' and '>'. A value lacking '<' or '>'
   * makes substring throw.
   */
  private final void getValuesOfNotifyMail() throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException, ConfigFileException
  {
    String hdrFrom = amavisConfigHandler.getValue(HDRFROM);
    senderName = hdrFrom.substring(hdrFrom.indexOf("'")+1,hdrFrom.indexOf("<")-1);
    senderEmail = hdrFrom.substring(hdrFrom.indexOf("<")+1,hdrFrom.indexOf(">"));
  }
  public void commitHandler(at.gibraltar.webadmin.base.navi.ControlInfo ci) throws java.io.IOException
  {
    
    // master.cf is closed and committed before the amavis handler commits.
    masterCFConfigHandler.closeFile();
    masterCFConfigHandler.commit(ci);
  
    amavisConfigHandler.commitHandler(ci);
     
  }
  /**
   * Counts only transport entries with a valid domain, the same list getValue indexes for domain
   * checkboxes.
   */
  public int getNrOfDomains() throws LanguageElemNotFoundException, JDOMException, IOException, MultiplicityException, ElementNotFoundException
  {
    return transportConfigHandler.getDomainEntries();
  }
}
