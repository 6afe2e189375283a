/*
 * Loads the postfix transport file into a sorted list of TransportObject entries, one per
 * non-comment, non-blank line whose first field is accepted as a domain. getValue reads the domain
 * or mail server of an entry by 1-based index into that sorted list, and getDomainEntries gives
 * its size.
 */
package at.gibraltar.webadmin.modules.postfix;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.Domain;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.StringComparator;

import java.util.Collections;
import java.util.Vector;

import java.io.IOException;

import org.jdom.JDOMException;

public class PostfixTransportHandler extends at.gibraltar.webadmin.base.config.BasicConfigHandler
{
  public static final String DOMAIN = "domain";
  public static final String MAILSERVER = "mailserverIP";
  
  /**
   * Holds only entries that passed the domain check. Element order is the sort order, not file
   * order, while each object keeps its file line number.
   */
  private Vector transportContent = new Vector();
  
  private CommonConfigHandler handler;
  public Vector getTransportContent()
  {
    return transportContent;
  }
  public PostfixTransportHandler() throws at.gibraltar.webadmin.base.modules.ConfigFileException, java.io.IOException
  {
    super(at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir() + "postfix/transport");

    String line;
    TransportObject ob;
    // readLine takes 1-based line numbers, hence i+1 for each index into allContent.
    for(int i=0; i<super.allContent.size(); i++)
    {
      line = super.readLine(i+1);
      if(!isComment(line, "#") && !at.gibraltar.webadmin.base.system.Helper.isBlank(line))
      {
        ob = new TransportObject(line, i+1);
        // entries whose domain is not valid are skipped
        try
        {
          // The Domain object is built only for its check; any exception it throws drops the line
          // without notice.
          new Domain(ob.getDomain());
          transportContent.add(ob);
        }
        catch(Exception e)
        {
        }
      }
      
    }
    if(transportContent.size() > 0)
      Collections.sort(transportContent, new StringComparator());
  }
  public String getValue(String parameter) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException
  {
    int elementNr = at.gibraltar.webadmin.base.system.Helper.getElementIndex(parameter);
    // Element numbers start at 1; an index of 0 or past the list size makes elementAt throw
    // ArrayIndexOutOfBoundsException.
    TransportObject ob=(TransportObject)transportContent.elementAt(elementNr-1); //Element in der Liste

    if(parameter.startsWith(DOMAIN))
      return ob.getDomain();
    else if(parameter.startsWith(MAILSERVER))
      return ob.getMailserverIP();
	else 
		return null;
  }
  public int getDomainEntries() throws ElementNotFoundException, IOException, JDOMException, LanguageElemNotFoundException, MultiplicityException
  {
    return transportContent.size();
  }

  public String getDefaultValue(String n) {return null;}
  public String getValueRangeInHtml(String n){return null;}
  public void setValue(String parameter, String value, at.gibraltar.webadmin.base.navi.ControlInfo ci ) throws MultiplicityException, ForbiddenCommandException, ElementNotFoundException
  {
  }
  

}
