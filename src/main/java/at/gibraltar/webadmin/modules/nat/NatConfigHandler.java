package at.gibraltar.webadmin.modules.nat;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.StringComparator;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.firewall.FirewallInterfaceConfigHandler;
import at.gibraltar.webadmin.modules.ipsec.Ipsec;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 * NatConfigHandler
 * extends basicConfigHandler
 *
 */
public class NatConfigHandler extends BasicConfigHandler
{

  private final static String TRACK = "track";
  public final static String ACTIVE = "active";
  public final static String SOURCE_IP = "sourceIP";
  public final static String DEST_IP = "destIP";
  public final static String PROTOCOL = "protocol";
  public final static String SOURCE_PORT = "sourcePort";
  public final static String DEST_PORT = "destPort";
  public final static String TARGET = "target";
  public final static String LINE_NR = "lineNr";
  public final static String ESTABLISHED = "established";
  public final static String RELATED = "related";
  public final static String GO_BUTTON = "go";
  public final static String COMMENT = "comment";

  /** Attributes */
  private Vector tracks;
  private int multiplicity;
  private LinkedList lines = new LinkedList();
  private LinkedList changedLines = new LinkedList();
  private String selectedValue;
  private LinkedList selectedLines;
  private int lastLineInChain=0;
  private ControlInfo ci;
  private LinkedList lineNumberList = new LinkedList();
  private boolean overview = false;

  /**
   * initialises Vector tracks which contains eg:
   * "outgoing eth1" "incoming ipsec"    
   */
  private final void initTrackVector(ControlInfo ci) throws ForbiddenCommandException,
    ConfigFileException, IOException, ElementNotFoundException,
    MultiplicityException, SyntaxException, SemanticException,
    LanguageElemNotFoundException, JDOMException, ExitCodeException
  {
    EthernetInfo[] ethList = new Network().getEthernetInterfaceList(ci, false);
    LinkedList interfaceList = new LinkedList();

    // Add interfaces to interface list
    for (int i = 0; i < ethList.length; i++)
    {
      interfaceList.add(ethList[i].name);
    }

    // Load Ipsec interfaces, add to interface list
    DatatypeHandler[][] val = new Ipsec().getExportData("ipsecInterfaces", ci);

    for (int j = 0; j < val[0].length; j++)
    {
      // "%defaultroute" is left out of the IPsec interfaces, so it gets no tracks.
      if (!val[0][j].toString().equals("%defaultroute"))
      {
        interfaceList.add(val[0][j].toString());
      }
    }

    FirewallInterfaceConfigHandler fih = new FirewallInterfaceConfigHandler();

    // Add Interfaces of Firewall
    interfaceList.addAll (fih.getInterfaceList());

    // Build Tracks
    tracks = new Vector();
    for(int i=0;i<interfaceList.size();i++)
    {
      String iface = (String) interfaceList.get(i);
      // Every interface gives two tracks, which getSource/getDest later split at the first blank.
      tracks.addElement("outgoing " + iface);
      tracks.addElement("incoming " + iface);
    }
    Collections.sort(tracks,new StringComparator());
  } // initTrackVector

  /**
   * creates lines with iptables informations
   */
  public void getLines()
  {
    lines.clear();
    String[] configFileContents = Helper.convertToStringArr(super.allContent.toArray());
    for (int i = 0; i < configFileContents.length; i++)
    {
      String zeile = configFileContents[i];
      lines.add(new Iptables(zeile, i + 1));
    }
    // A new list holding the same objects as lines. Reordering it leaves lines, and thus the track
    // selection, unchanged.
    changedLines = new LinkedList(lines);
  }

  /**
   * looks for all lines which have the format of an NAT line
   * (iptables -t nat -A POSTROUTING -d 203.0.113.10 -s
   * 203.0.113.10 ${DEBUG} -j DNAT --to-destination 192.168.110.4)
   * the found lines are stored in a LinkedList
   */
  private final LinkedList getSelectedLines(String chain)
  {
    LinkedList natLines = new LinkedList();
    Iptables zeile;
    zeile = new Iptables();
    String source = "";
    String dest = "";
    
    // Only a track string longer than five characters is parsed, and "OUTPUT" is exactly six.
    // Otherwise source and dest stay "", so in the third branch only a line whose interfaces are
    // both "" could match.
    if (chain != null && chain.length() > 5)
    {      
      if (chain.equals("OUTPUT"))
      {
        source = "OUTPUT";
      }
      else
      {
        source = getSource(chain);
        dest = getDest(chain);
      }
    }

    for (int i = 0; i < lines.size(); i++)
    {
      zeile = (Iptables) lines.get(i);
      if (overview == false)
      {
        /**
         * Only lines of table nat are considered
         */
        if (Helper.isBlank(zeile.getTable()) || !zeile.getTable().equals("nat")) continue;
        // "outgoing X" yields source "LOCAL" and dest "X". It selects lines with no input
        // interface whose output interface is X.
        if (zeile.isIptablesLine() && source.equals("LOCAL"))
        {
          if (Helper.isBlank(zeile.getInput()) && compare(zeile.getOutput(), dest))
          {
            natLines.add(zeile);
          }
        }
        else if ((zeile.isIptablesLine() && dest.equals("LOCAL")))
        {
          if (Helper.isBlank(zeile.getOutput()) && compare(zeile.getInput(), source))
          {
            natLines.add(zeile);
          }
        }
        else if ((zeile.isIptablesLine() && source != null
          && dest != null && !source.equals("OUTPUT")))
        {
          if (compare(zeile.getInput(), source) && compare(zeile.getOutput(), dest))
          {
            natLines.add(zeile);
          }
        }
        else if ((zeile.isIptablesLine() && zeile.getChain().equals("OUTPUT")))
        {
          natLines.add(zeile);
        }
      }
      else if (zeile.isValidNATLine() && zeile.isActive())
      {
        natLines.add(zeile);
      }
    }
    // getValue reads this field. A selection must therefore run, e.g. through getMultiplicity,
    // before rows are rendered.
    selectedLines = natLines;
    return natLines;
  } // getSelectedLines      

  /**
   * moves the line selected with the up-button to a new line number,
   * the object in the LinkedList is changed (changedLines)
   * @param selected Number which was choosed in the GUI
   */
  public void moveLineUp(int selected, String track)
  {
    // selected is the 1-based row within the track's lines. The first row has nothing above it.
    if (selected >= 2)
    {
      LinkedList selectedLines = getSelectedLines(track);
      Iptables help;
      Iptables temp;
      int lineBefore;
      int lineAfter;
      help = (Iptables) selectedLines.get(selected - 1);
      lineAfter = Integer.parseInt(help.getLineNr());
      temp = (Iptables) selectedLines.get(selected - 2);
      lineBefore = Integer.parseInt(temp.getLineNr());
      temp = (Iptables) changedLines.remove(lineAfter - 1);
      changedLines.add(lineBefore - 1, temp);
      help = (Iptables) changedLines.remove(lineBefore);
      changedLines.add(lineAfter - 1, help);
    }
  } // moveLineUp

  /**
   * moves the line selected with the down-button to a new line number,
   * the object in the LinkedList is changed (changedLines)
   * @param selected Number which was choosed in the GUI
   */
  public void moveLineDown(int selected, String track)
  {
    LinkedList selectedLines = getSelectedLines(track);
    // The last row (selected == size) has nothing below it.
    if (selected <= selectedLines.size() - 1)
    {
      Iptables help;
      Iptables temp;
      int lineBefore;
      int lineAfter;
      help = (Iptables) selectedLines.get(selected - 1);
      lineBefore = Integer.parseInt(help.getLineNr());
      temp = (Iptables) selectedLines.get(selected);
      lineAfter = Integer.parseInt(temp.getLineNr());
      temp = (Iptables) changedLines.remove(lineBefore - 1);
      changedLines.add(lineAfter - 1, temp);
      help = (Iptables) changedLines.remove(lineAfter - 2);
      changedLines.add(lineBefore - 1, help);
    }
  } // moveLineDown

  /**
   * removes the selected line number,
   * the object of the linkedList which represents this line is deleted.
   * @param selected Number which was choosed in the GUI
   */
  public void removeLine(int selected, String track)
  {
    Iptables zeile;
    // selected is the 1-based row within the track. The removal uses that line's file number.
    zeile = (Iptables) getSelectedLines(track).get(selected - 1);
    int textZeile = Integer.parseInt(zeile.getLineNr());
    changedLines.remove(textZeile - 1);
  }  // removeLine

  /**
   * saves the changed list of lines
   */
  public void saveChangedList(Hashtable changedEnabledFlags)
  {
    super.allContent = new Vector();
    Iptables iptables;
    for (int i = 0; i < changedLines.size(); i++)
    {
      iptables = (Iptables) changedLines.get(i);
      
      // The flags are keyed by the line number from the last load, not by the line's current
      // position in changedLines.
      Integer lineNr = new Integer(iptables.getLineNr());
      // Do not change enabled flag of special elements (e.g. Drop Rule)
      if (changedEnabledFlags != null
      && changedEnabledFlags.containsKey(lineNr) 
      && (! iptables.isSpecialIptablesLine()))
      {
        // setActive changes the shared Iptables object. changedLines is a new list holding the
        // same objects as lines.
        iptables.setActive((String) changedEnabledFlags.get(lineNr));
      }
      
      super.allContent.add(iptables.toString());
    }
    // Reloads from the rewritten content. Lines are renumbered 1..n and changedLines again matches
    // lines.
    getLines();
  } // saveChangedList

  /**
   * Compares two strings (case-sensitive), but also handles null
   * (would not be null as argument 2 in our case).
   */
  private final boolean compare(String arg1, String arg2)
  {
    // arg1 null with arg2 null gives true, and arg1 null with arg2 set gives false. A set arg1
    // with arg2 null gives false through equals.
    if (arg1 == null && arg2 == null)
    {
      return true;
    }
    if (arg1 == null && arg2 != null)
    {
      return false;
    }
    if (arg1.equals(arg2))
    {
      return true;
    }
    else
    {
      return false;
    }
  } // compare

  /**
   * inserts a line in the liste
   * @param contentList the linked-List which is changed
   * @param iptableZeile is the line which is inserted
   * @param position after this line number the line is inserted
   */
  public LinkedList insertIptablesLine(LinkedList contentList,
    Iptables iptableZeile, int position)
  {
    // The line goes at index position+1, after the element at index position. E.g. position 0 puts
    // it second.
    position = position + 1;
    contentList.add(position, iptableZeile);
    return contentList;
  } // insertIptablesLine

  /**
   * for testing, the content is printed in the shell
   */
  public void printFile()
  {
    for (int i = 0; i < changedLines.size(); i++)
    {
      if (((Iptables) changedLines.get(i)).isIptablesLine())
      {
        System.out.println(changedLines.get(i).toString());
      }
    }
  }

  /** getNrOfLines(String track)
   * total number of lines (only regarding the selected tracks )
   */
  private final int getNrOfLines(String chain)
  {
    int gesamt = 0;
    gesamt = getSelectedLines(chain).size();
    return gesamt;
  }

  /**
   * looks for the NAT track (source) in the string which
   * contains iptables informations, therefore it must be in
   * format: "outgoing eth1" or "incoming eth1"
   * @param elem the string with the informations
   */
  private final String getSource(String elem)
  {
    String source = "";
    StringTokenizer tokens = new StringTokenizer(elem);
    if (tokens.hasMoreTokens())
    {
      source = tokens.nextToken();
      if (source.equalsIgnoreCase("outgoing"))
      {
        source = "LOCAL";
      }
      else
      {
        if (tokens.hasMoreTokens())
        {
          source = tokens.nextToken();
        }
      }
    }
    return source;
  }

  /**
   * looks for the NAT track (destination) in the string which
   * contains iptables informations, therefore it must be in
   * format: "outgoing eth1" or "incoming eth1"
   * @param elem the string with the informations
   */
  private final String getDest(String elem)
  {
    String dest = "";
    StringTokenizer tokens = new StringTokenizer(elem);
    if (tokens.hasMoreTokens())
    {
      dest = tokens.nextToken();
      if (dest.equalsIgnoreCase("incoming"))
      {
        dest = "LOCAL";
      }
      else
      {
        if (tokens.hasMoreTokens())
        {
          dest = tokens.nextToken();
        }
      }
    }
    return dest;
  }

  /**
   * This method does not perform any useful operation!
   *
   */
  public String getDefaultValue(String elementName) throws ElementNotFoundException,
    MultiplicityException, IOException, JDOMException,
    LanguageElemNotFoundException
  {
    return null;
  }

  /**
   * getValue(String elementname)
   * returns the value if the elements of the selected-tracks list
   */
  public String getValue(String elementName) throws ElementNotFoundException,MultiplicityException,
    IOException, JDOMException, LanguageElemNotFoundException
  {
    // The index taken from the element name, minus one, addresses selectedLines. For a negative
    // index zeile stays null, and only the TRACK and GO_BUTTON branches avoid using it.
    int lineNumber = Helper.getElementIndex(elementName) - 1;
    Iptables zeile = null;
    
    
    if(lineNumber >=0 ) zeile=(Iptables) this.selectedLines.get(lineNumber);
    if (elementName.startsWith(ACTIVE))
    {
      if ("0".equals(Helper.nullToValue(zeile.getActive(), "0")))
      {
        return null;
      }
      else
      {
        return zeile.getActive();
      }
    }
    else if (elementName.startsWith(SOURCE_IP))
    {
      String source;
      String ip;
      source = Helper.nullToValue(zeile.getSourceNeg(), "");
      // For a shell-style address the first two characters are dropped before display. The same
      // applies to the destination address and port below.
      if (zeile.isShellSourceIP())
      {
        ip = source + zeile.getSourceIP().substring(2);
      }
      else
      {
        ip = source + Helper.nullToValue(zeile.getSourceIP(), "ANY");
      }
      return ip;
    }
    else if (elementName.startsWith(DEST_IP))
    {
      String dest;
      String ip;
      dest = Helper.nullToValue(zeile.getDestNeg(), "");
      if (zeile.isShellDestIP())
      {
        ip = dest + zeile.getDestIP().substring(2);
      }
      else
      {
        ip = dest + Helper.nullToValue(zeile.getDestIP(), "ANY");
      }
      return ip;
    }
    else if (elementName.startsWith(PROTOCOL))
    {
      return zeile.getProtocol();
    }
    else if (elementName.startsWith(DEST_PORT))
    {
      if (zeile.isShellDestPort())
      {
        return zeile.getDestPort().substring(2);
      }
      else
      {
        return Firewall.convertToAny(zeile.getDestPort());
      }
    }
    else if (elementName.startsWith(TARGET))
    {
      return zeile.getTarget();
    }
    else if (elementName.equals(TRACK))
    {
      return selectedValue;
    }
    else if (elementName.startsWith(LINE_NR))
    {
      // Each rendered row records its line number here. setOverviewValues only considers lines
      // recorded this way.
      lineNumberList.add(zeile.getLineNr());
      return zeile.getLineNr();
    }
    else if (elementName.startsWith("toField"))
    {
      return zeile.getToField();
    }
    else if(elementName.startsWith(GO_BUTTON))
    {
      String goString = "<noscript>"
        + "<table border=0>"
        + "<tr>"
        + "<td>"
        + "<input type=\"submit\" class=\"button_small\" "
        + " name=\"button_go\" value=\"" + ci.getLangSession().getText(GO_BUTTON) + "\">"
        + "</td>"
        + "</tr>"
        + "</table>" + "</noscript>";

      return goString;  
    }
    else if (elementName.startsWith(COMMENT))
    {

      if (! Helper.isBlank(zeile.getComment()))
      {
        // The comment ends up inside a double-quoted title attribute, hence the escaping.
        String comment = "<img src='../images/info.gif' title=\""
          + escapeAttribute(Helper.nullToValue(zeile.getComment(), ""))
          + "\" border=0>";
        return comment;
      }
      return null;
    }
    else if (elementName.startsWith(TRACK))
    {
      if (zeile.getChain().equals("OUTPUT"))
      {
        return ci.getLangSession().getText("natOutputChain");        
      }
      else
      {
        return zeile.getTrack();
      }
    }
    return null;
  } // getValue(elementName)

  /**
   * Encodes text for use inside an HTML attribute value.
   */
  private static String escapeAttribute(String text)
  {
    // A single pass over the input, so the & of an entity it inserts is never escaped again.
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Set values of Overview Table
   */
  public void setOverviewValues (String [] checkedLineNumbers, ControlInfo ci)
    throws ForbiddenCommandException, ConfigFileException, IOException,
    MultiplicityException, ForbiddenCommandException
    {
  /**
   * Remove all listed lines which were not checked
   */
  int numberOfDeletedLines=0;
  for (int j = 0; j < lineNumberList.size(); j++)
  { 
    // deleteThisLine is set when the line's number is among the checked numbers. Only lines not
    // found there are removed.
    String checkedLineString = lineNumberList.get(j).toString();
    boolean deleteThisLine=false;
    for (int i = 0; i < checkedLineNumbers.length; i++)
    {
      if(checkedLineString.equals(checkedLineNumbers[i]))
      {
        deleteThisLine = true;
        
      }
    }
    if(deleteThisLine == false)
    {
      removeLine(new Integer(checkedLineString).intValue() - numberOfDeletedLines);
      numberOfDeletedLines++;
    }
  }
    } // setOverviewValues
  
  public void setSelectedValue(String value)
  {
    selectedValue = value;
  }


  /**
   * getValueRangeInHtml(...)
   * returns selectable tracks 
   */
  public String getValueRangeInHtml(String elementName) throws IOException, JDOMException
    ,LanguageElemNotFoundException
  {
    String name = "";
    if (elementName.equals(TRACK))
    {
      for (int i = 0; i < tracks.size(); i++)
      {
        name = name + "<option value=\"" + tracks.elementAt(i) + "\">" + tracks.elementAt(i) + "</option>";
      }
      // OUTPUT follows the sorted tracks. Its value matches the special case in getSelectedLines.
      name = name + "<option value=\"OUTPUT\">" 
        + ci.getLangSession().getText("natOutputChain")
        + "</option>";
    }
    return name;
  }

  public Vector getTracks()
  {
    return tracks;
  }

  public int getMultiplicity()
  {
    // Recomputing the count also refreshes selectedLines for later getValue calls.
    return getNrOfLines(selectedValue);
  }

  /**
   * Returns the lineNr of the element at the given index of the selected lines,
   * the lineNr of the last element if index <= 0,
   * or -1 if there are no selected lines
   */
  public Integer getElementLineNr (String track,int index)
  {
    LinkedList selectedLines = getSelectedLines(track);
    Integer lineNr = new Integer(-1);
    if (selectedLines.size() > 0)
    {
      if (index > 0)
      {
        at.gibraltar.webadmin.modules.firewall.Iptables lineAfter = (Iptables) selectedLines.get(index - 1);
        lineNr = new Integer(lineAfter.getLineNr());
      }
      else
        if (index <= 0)
        {
          at.gibraltar.webadmin.modules.firewall.Iptables lineAfter = (Iptables) selectedLines.getLast();
          lineNr = new Integer(lineAfter.getLineNr()) ;
        }
    }
    return lineNr;
  }

  private final void getLastLineOfChain(String chain)
  {
    Iptables zeile;
    for (int i = 0; i < changedLines.size(); i++)
    {
      zeile = (Iptables) changedLines.get(i);
      // The chain match ignores case. The field keeps the 0-based index of the last match, and
      // keeps its old value if nothing matches.
      if (!Helper.isBlank(zeile.getChain()) &&
          zeile.getChain().equalsIgnoreCase(chain))
      {
        lastLineInChain = i;
      }
    }
  } // getLastLineOfChain

  public String getSelectedValue()
  {
    return selectedValue;
  }

  /**
   * returns the complete configfile
   * @return the changedLines LinkedList<Iptables> containing all the data
   */
  public LinkedList getChangedLines()
  {
    return changedLines;
  }

  /**
   * @param list LinkedList
   */
  public void setChangedLines(LinkedList list)
  {
    changedLines = list;
  }

  /**
   * constructor
   * @param ci ControlInfo
   * @param selectedValue String the selected track
   */
  public NatConfigHandler(ControlInfo ci,String selectedValue) throws ForbiddenCommandException,
    FileNotFoundException, IOException, ConfigFileException, ElementNotFoundException,
    MultiplicityException, SyntaxException, SemanticException,
    LanguageElemNotFoundException, JDOMException, ExitCodeException
  {
    // Line numbers from getLines are 1-based, so line n is at index n-1 of both lines and
    // changedLines. The move and remove methods depend on this.
    super(ConfigFile.getConfigDir() + Firewall.FIREWALL_SH);
    this.ci=ci;
    setSelectedValue(selectedValue);
    initTrackVector(ci);
    getLines();    

  } // constructor
  
  /**
   * Overview mode. getSelectedLines ignores the track and lists every valid, active NAT line.
   * tracks is not built here, and selectedValue stays unset.
   */
  public NatConfigHandler(ControlInfo ci) throws ExitCodeException,ForbiddenCommandException, 
    FileNotFoundException, IOException, ConfigFileException, ElementNotFoundException, 
    MultiplicityException, SyntaxException, SemanticException, LanguageElemNotFoundException, JDOMException
  {
    super(ConfigFile.getConfigDir() + Firewall.FIREWALL_SH);
    lineNumberList = new LinkedList();
    this.ci = ci;
    this.overview=true;
    getLines();
  } // constructor

} // class NatConfigHandler
