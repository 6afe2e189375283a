/*
 * Manages two postfix access tables, one for clients and one for senders, as allow/deny lists for
 * the admin UI. The constructor makes sure both files exist, opens each with a CommonConfigHandler
 * and reads its keys. getValue and getMultiplicity answer from those key lists,
 * getValueRangeInHtml supplies the allow/deny choices, setValues replaces one table's entries in
 * memory, and commitHandler writes both tables out. Indexed parameters are 1-based, so element n
 * maps to key n-1.
 */
package at.gibraltar.webadmin.modules.postfix;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ListConfigHandler implements at.gibraltar.webadmin.base.config.ConfigHandler
{
	public static final String SENDER_ACCESS_FILE = "postfix" + File.separator + "sender_access";
	public static final String CLIENT_ACCESS_FILE = "postfix" + File.separator + "client_access";
	public static final String OK = "OK";
	public static final String DENIED_CODE = "554";
	public static final String CLIENT_VALUE = "clientValue";
	public static final String CLIENT_ACTION = "clientAction";
	public static final String SENDER_VALUE = "senderValue";
	public static final String SENDER_ACTION = "senderAction";
  
  private CommonConfigHandler senderHandler, clientHandler;
  /**
   * Assigned only in the constructor, from getKeys, and used by getValue and getMultiplicity.
   */
  private Vector senderKeys, clientKeys;
  private ControlInfo ci;

  public ListConfigHandler(ControlInfo ci) throws at.gibraltar.webadmin.base.modules.ConfigFileException, FileNotFoundException, java.io.IOException
  {
  
    String configDir = at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir();
    at.gibraltar.webadmin.base.system.Helper.createFile(configDir + SENDER_ACCESS_FILE);
    at.gibraltar.webadmin.base.system.Helper.createFile(configDir + CLIENT_ACCESS_FILE);
    // Fields split on tab or space and '#' starts a comment; both tables use the same settings.
    senderHandler = new CommonConfigHandler(configDir + SENDER_ACCESS_FILE, "\t ", "#", "\n", false, "");
    clientHandler = new CommonConfigHandler(configDir + CLIENT_ACCESS_FILE, "\t ", "#", "\n", false, "");
    senderKeys = senderHandler.getKeys();
    clientKeys = clientHandler.getKeys();
    this.ci=ci;

  }
  
  public String getValue(String parameter) throws ElementNotFoundException, MultiplicityException, IOException, org.jdom.JDOMException, LanguageElemNotFoundException
  {
    int i = at.gibraltar.webadmin.base.system.Helper.getElementIndex(parameter);
    String temp="";

    if(parameter.startsWith(CLIENT_ACTION))
    {
      // An action is "1" only when the stored value, trimmed, equals OK ignoring case; any other
      // value, such as a 554 rejection, gives "0".
      temp = clientHandler.getValue(clientKeys.get(i-1).toString());
      if(temp.trim().equalsIgnoreCase(OK))
        return "1";
      else
        return "0";
    }
    else if(parameter.startsWith(CLIENT_VALUE))
    {
      return clientKeys.get(i-1).toString();
    }
    else if(parameter.startsWith(SENDER_ACTION))
    {
      temp = senderHandler.getValue(senderKeys.get(i-1).toString());

      if(temp.trim().equalsIgnoreCase(OK))
        return "1";
      else
        return "0";
    }
    else if(parameter.startsWith(SENDER_VALUE))
    {
      return senderKeys.get(i-1).toString();
    }
    else
      return null;

  }
  public String getDefaultValue(String n){return null;}
  /**
   * Element 0 holds the number of client keys and element 1 the number of sender keys.
   */
  public int[] getMultiplicity(){int[] ret = new int[2]; ret[0]=clientKeys.size();ret[1]=senderKeys.size();return ret;}
  public String getValueRangeInHtml(String parameter) throws java.io.IOException, org.jdom.JDOMException, LanguageElemNotFoundException
  {
    String opt="";
    // The option values 1 and 0 match the codes getValue returns for actions and the flag
    // setValues reads.
    opt += "<option value=\"1\">"+ci.getLangSession().getText("allow")+"</option>";
    opt += "<option value=\"0\">"+ci.getLangSession().getText("deny")+"</option>";

    return opt;

  }
  public void commitHandler() throws java.io.IOException
  {
    // Each handler's file is closed before its commit, the sender table first, then the client
    // table.
    senderHandler.closeFile();
    senderHandler.commit(ci);
    clientHandler.closeFile();
    clientHandler.commit(ci);
  }

  public void setValues(String[] in, boolean isClient)
  {
    
    Vector OKvalues = new Vector();
    Vector DENIEDvalues = new Vector();
    CommonConfigHandler ch;
    String message;
    if(isClient)
    {
      ch=clientHandler;
      message = "SMTP server blacklisted";
    }
    else
    {
      ch=senderHandler;
      message = "SMTP address blacklisted";
    }
    // Existing entries of the chosen table are dropped, so the array passed in becomes the table's
    // whole content.
    ch.clearData();

    for(int i=0; i<in.length; i++)
    {
      // Each input is "value;flag"; flag "1" allows, any other flag denies. For example "host;0"
      // with isClient becomes "host\t554 SMTP server blacklisted", and "host;1" becomes
      // "host\tOK".
      if(Helper.getToken(in[i], ";", 2).equals("1"))
      {
        OKvalues.add(Helper.getToken(in[i], ";", 1) + "\t" + OK);
      }
      else 
      {
        DENIEDvalues.add(Helper.getToken(in[i], ";", 1) + "\t" + DENIED_CODE  + " " + message);
      }
    }
    // Allowed lines are added before denied ones, so the table holds all OK entries first whatever
    // the input order.
    ch.addVector(OKvalues);
    ch.addVector(DENIEDvalues);
    
  }

}
