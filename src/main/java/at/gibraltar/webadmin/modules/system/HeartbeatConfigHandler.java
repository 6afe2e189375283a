package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;
import java.util.Vector;

import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 *  User interface handler for the heartbeat configuration and
 *  interface mapping configuration.
 *
 */
public class HeartbeatConfigHandler implements ConfigHandler {

   /**
    * Element name of the sync ethernet interface element.
    */
   public static final String SYNC_IF_ELEM = "syncIF";

   /**
    * Element name of the serial element.
    */
   public static final String SER_ELEM = "serial";

   /**
    * Element name of one master interface element.
    */
   public static final String MASTER_IF_ELEM = "master";

   /**
    * Element name of one slave interface element.
    */
   public static final String SLAVE_IF_ELEM = "slave";

   public static final String MAC_IF_ELEM = "mac";

   public static final String DETAIL_MASTER = "oneMaster";

   public static final String DETAIL_SLAVE = "oneSlave";

   public static final String DETAIL_MAC = "oneMac";


   /**
    * Element name of the slave hostname.
    */
   public static final String SLAVENAME = "slaveHostname";

   public static final String SLAVEIP = "slaveIP";

   public static final String SLAVEPWD = "slavePwd";

   /**
    * Element name of one line of the iface.map file.
    */
   public static final String IFACE_LINE = "ifaceLine";

   /**
    * Used to store the content of hosts
    */
   public static final String HOSTS_LINE = "hostsLine";

   /**
    * The path relative to the configdir to the heartbeat configuration file.
    */
   private static final String HA_CF_FILE = "heartbeat/ha.cf";


   /**
    * The path relative to the configdir to the heartbeat resources file.
    */
   private static final String HARESOURCES_FILE = "heartbeat/haresources";

   /**
    * The path relative to the configdir to the hosts file.
    */
   private static final String HOSTSFILE = "hosts";

   /**
    * Iface.map file name, relative to the configdir.
    */
   private static final String IFACE_MAP_FILE = "baron/iface.map";

   /**
    * Control info of the current session.
    */
   private ControlInfo ci;

   /**
    * List that contains the ethernet interfaces
    */
   private LinkedList interfaces;

   /**
    * List that contains the serial interfaces
    */
   private LinkedList serials;

   /**
    * A list containing the interface mapping, from the iface.map file.
    */
   private LinkedList ifacemapping;

   /**
    * The config handler of the config file, ha.cf
    */
   private CommonConfigHandler hacfConfigHandler;

   /**
    * The config handler for config file, haresources
    */
   private ConfigAdapter haresourcesConfigAdapter;

   /**
    * The config handler of the hosts file.
    */
   private ConfigAdapter hosts;

   /**
    * The config handler of the iface.map file.
    */
   private ConfigAdapter ifaceMapAdapter;

   /**
    * This variable is only important if the handler is dealing with a interface
    * mapping detail.
    */
   private String slaveHostname = "";

   /**
    * This variable is only important if the handler is dealing with a interface
    * mapping detail.
    */
   private String slaveIP = "";

   /**
    * This variable is only important if the handler is dealing with a interface
    * mapping detail. It indicates which line in the ifaceMapList is meant.
    */
   private int listIndex = 0;

   /**
    * Initializes everything we need...
    */
   private final void init(ControlInfo ci) throws ForbiddenCommandException,
      ExitCodeException, IOException, ConfigFileException, ElementNotFoundException,
      MultiplicityException{
      initInterfaceList();
      initSerialList(ci);

      // the slave IP is the third tab separated token of the raw ucast line
      slaveIP = Helper.getToken(hacfConfigHandler.readLine(
	 hacfConfigHandler.getPos("ucast", "#")) , "\t", 3).trim();
      // The second node entry is taken as the slave hostname; fewer than two node entries makes
      // this index throw.
      slaveHostname = hacfConfigHandler.getMultipleValue("node")[1];
      // Rebuilt on every init, so it drops mapping lines removed by a commit.
      ifacemapping = initIfacemapping();
   }

   /**
    * Keeps only the non comment lines of iface.map, in file order, so positions in this list are
    * not file line numbers. listIndex and the element indexes are 1-based positions in this list.
    */
   private final LinkedList initIfacemapping(){
      Vector content = ifaceMapAdapter.getAllContent();
      LinkedList list = new LinkedList();
      for (int i = 0; i < content.size(); i++){
	 if (!ifaceMapAdapter.isComment((String)content.get(i), "#"))
	    list.add((String)content.get(i));
      }
      return list;
   }


   /**
    * As the commitHandler in this class does not set values via set<ElementName> methods on config
    * handlers, the getValue method returns its values directly from the config handler.
    */
   public String getValue(String elementName){
      if (elementName.equals(SYNC_IF_ELEM)){
	 try{
	    // The second tab separated field of the ucast line is the sync interface. A
	    // NullPointerException from this lookup is turned into a null value.
	    return Helper.getToken(hacfConfigHandler.readLine(
	       hacfConfigHandler.getPos("ucast", "#")), "\t", 2).trim();
	 } catch (NullPointerException e){
	    return null;
	 }
      }
      else if (elementName.equals(SER_ELEM)){
	 // A position of 0 or less counts as no active serial line and yields an empty string.
	 // Otherwise the device path in the second field, as written by setValue with a /dev/ prefix,
	 // is split on "/" and its second token is returned.
	 if (hacfConfigHandler.getPos("serial", "#") > 0)
	    return Helper.getToken(
	       Helper.getToken(
	          hacfConfigHandler.readLine(
             hacfConfigHandler.getPos("serial", "#")), "\t", 2).trim(), "/", 2);
	 else
	    return "";
      }
      else if (elementName.equals(SLAVENAME)){
	 return slaveHostname;
      }
      else if (elementName.equals(SLAVEIP)){
	 return slaveIP;
      }
      else if (elementName.startsWith(SLAVEPWD)){
	 // The password is never read back, so the field is always shown empty.
	 return "";
      }
      else if (elementName.startsWith(MASTER_IF_ELEM)){
	 // The element index is 1-based. Columns 1, 2 and 3 of a mapping line hold master, slave and
	 // mac.
	 int index = Helper.getElementIndex(elementName);
	 return Helper.getToken((String)ifacemapping.get(index - 1), "\t", 1);
      }
      else if (elementName.startsWith(SLAVE_IF_ELEM)){
	 int index = Helper.getElementIndex(elementName);
	 return Helper.getToken((String)ifacemapping.get(index - 1), "\t", 2);
      }
      else if (elementName.startsWith(MAC_IF_ELEM)){
	 int index = Helper.getElementIndex(elementName);
	 return Helper.getToken((String)ifacemapping.get(index - 1), "\t", 3);
      }
      else if (elementName.equals(DETAIL_MASTER)){
	 // listIndex 0 means no single mapping line is selected, so there is no detail value.
	 if (listIndex > 0)
	    return Helper.getToken((String)ifacemapping.get(listIndex - 1), "\t", 1);
	 else
	    return null;
      }
      else if (elementName.equals(DETAIL_SLAVE)){
	 if (listIndex > 0)
	    return Helper.getToken((String)ifacemapping.get(listIndex - 1), "\t", 2);
	 else
	    return null;
      }
      else if (elementName.equals(DETAIL_MAC)){
	 if (listIndex > 0)
	    return Helper.getToken((String)ifacemapping.get(listIndex - 1), "\t", 3);
	 else
	    return null;
      }

      // else
      return null;
   }

   /**
    * This handler has no default values.
    */
   public String getDefaultValue(String elementName) throws ElementNotFoundException,
      MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
      return null;
   }

   /**
    * Initializes the ethernet interface list.
    */
   private final void initInterfaceList() throws ExitCodeException,
      ForbiddenCommandException, IOException, ConfigFileException{
      Network network = new Network();
      EthernetInfo[] ethList = network.getEthernetInterfaceList(ci, false);
      interfaces = new LinkedList();

      for (int i = 0; i < ethList.length; i++){
	 interfaces.add(ethList[i].name);
      }
   }

   private final void initSerialList(ControlInfo ci) throws ExitCodeException,
      ForbiddenCommandException, IOException, ConfigFileException{

      String output = "";
      // On Windows a fixed sample of dmesg output is used instead of running the command. From
      // "ttyS1 at 0x02f8 (irq = 5) is a 16550A" the name ttyS1 is taken, and the "LSR safety
      // check" line has no irq and is skipped.
      if (Helper.isWindows())
	 output =
	    "ttyS00 at 0x03f8 (irq = 4) is a 16550A\nttyS1 at 0x02f8 "+
	 "(irq = 5) is a 16550A\nttyS1: LSR safety check engaged!";

      else
	 output = Command.executeCommand("grep ttyS /var/log/dmesg", false, ci, null);

      StringTokenizer stringTokenizer = new StringTokenizer(output, "\n");
      String string = "";
      serials = new LinkedList();
      // The leading blank entry offers an empty choice in the serial select. setValue writes a
      // blank value as a commented out serial line.
      serials.add(" ");
      while (stringTokenizer.hasMoreTokens()){
	 string = stringTokenizer.nextToken();

	 // Only lines containing "irq" after their first character count as port lines; their first
	 // space separated token is the device name.
	 if (string.indexOf("irq") > 0){
	    serials.add(Helper.getToken(string, " ", 1));
	 }
      }
   }

   public String getValueRangeInHtml(String elementName) throws IOException,
      JDOMException, LanguageElemNotFoundException{
      String html = "";

      // Master and sync interface selects share the list of current ethernet interface names.
      if (elementName.equals(SYNC_IF_ELEM) || elementName.equals(MASTER_IF_ELEM)
         || elementName.equals(DETAIL_MASTER)){
	 for (int i = 0; i < interfaces.size(); i++){
	    html = html + "<option value=\"" + interfaces.get(i) + "\">"
	    + interfaces.get(i) + "</option>";
	 }

	 return html;
      }
      else if (elementName.equals(SER_ELEM)){
	 for (int i = 0; i < serials.size(); i++){
	    html = html + "<option value=\"" + serials.get(i) + "\">"
	    + serials.get(i) + "</option>";
	 }

	 return html;
      }
      // else
      return html;
   }

   /**
    * Each file is closed and then committed. The following init rereads them, so slaveIP,
    * slaveHostname and ifacemapping reflect the written content. listIndex is kept.
    */
   public void commitHandler(ControlInfo ci) throws ForbiddenCommandException,
      ExitCodeException, ElementNotFoundException, IOException, ConfigFileException,
      MultiplicityException{

      // ha.cf
      hacfConfigHandler.closeFile();
      hacfConfigHandler.commit(ci);

      // haresources
      haresourcesConfigAdapter.closeFile();
      haresourcesConfigAdapter.commit(ci);

      // hosts
      hosts.closeFile();
      hosts.commit(ci);

      // iface.map
      ifaceMapAdapter.closeFile();
      ifaceMapAdapter.commit(ci);

      // reinit from the committed files
      init(ci);
   }

   /**
    * CR and LF are always removed. Tabs are also removed, except in whole line values, where tabs
    * separate the fields.
    */
   public void setValue(String elementName, String value, ControlInfo ci)
   throws ForbiddenCommandException, ExitCodeException, IOException, ConfigFileException,
      ElementNotFoundException, MultiplicityException{

      // values are written by replacing whole lines of the config files
      if (elementName.equals(HOSTS_LINE) || elementName.equals(IFACE_LINE))
	 value = stripChars(value, "\r\n");
      else
	 value = stripChars(value, "\r\n\t");

      int pos = 0;

      // node entries are read before any change. SysnameChanged and SLAVENAME find the line to
      // replace by the old names at index 0 and 1.
      String[] names = hacfConfigHandler.getMultipleValue("node");

      if (elementName.equals(SYNC_IF_ELEM)){
	 // The whole ucast line is rebuilt with the interface and the address getIP finds for it, so a
	 // SLAVEIP value set earlier in the same round is overwritten.
	 pos = hacfConfigHandler.getPos("ucast", "#");
	 hacfConfigHandler.replaceLine(
	    pos, "ucast\t" + value + "\t" + getIP(value, ci));
      }
      else if (elementName.equals(SER_ELEM)){
	 String comment = "";

	 pos = hacfConfigHandler.getPos("serial", "#");

	 // A blank value still writes the line, but commented out, for example "#serial\t/dev/".
	 if (Helper.isBlank(value))
	    comment = "#";

	 // A position of 0 or less means no active serial line. The commented "#serial" line is reused
	 // as the slot instead of appending.
	 if (pos <= 0){
	    // no active serial line yet, replace the commented out one
	    pos = hacfConfigHandler.getPos(
	       "#" + HeartbeatConfigHandler.SER_ELEM);
	    hacfConfigHandler.replaceLine(
	       pos, comment + HeartbeatConfigHandler.SER_ELEM + "\t/dev/" + value);

	 }
	 else{
	    // just rewrite
	    hacfConfigHandler.replaceLine(
	       pos, comment + HeartbeatConfigHandler.SER_ELEM + "\t/dev/" + value);
	 }
      }
      else if (elementName.equals("SysnameChanged")){
	 hacfConfigHandler.replaceLine(
	    hacfConfigHandler.getPos(
	       names[0]), "node\t" + value);

	 // change in haresources too...
	 pos = haresourcesConfigAdapter.getPos("openfence");
	 haresourcesConfigAdapter.replaceLine(
	    pos, value + "\topenfence");

      }
      else if (elementName.equals(SLAVENAME)){
	 hacfConfigHandler.replaceLine(
	    hacfConfigHandler.getPos(
	       names[1]), "node\t" + value);
      }
      else if (elementName.equals(SLAVEIP)){
	 // Only the third field is replaced; the interface in the second field is kept.
	 pos = hacfConfigHandler.getPos("ucast", "#");
	 String ucast = hacfConfigHandler.readLine(pos);
	 hacfConfigHandler.replaceLine(
	    pos, "ucast\t" + Helper.getToken(ucast, "\t", 2) + "\t" + value);
      }
      else if (elementName.equals(HOSTS_LINE)){
	 // slaveHostname is the value read at the last init, so a new SLAVENAME set in the same round
	 // does not change which hosts line is matched. A blank or unknown hostname appends a new line
	 // instead of replacing one.
	 if (Helper.isBlank(slaveHostname) ||
	    hosts.getPos(slaveHostname) < 0){
	    hosts.addLine(value);
	 }
	 else{
	    hosts.replaceLine(
	       hosts.getPos(slaveHostname), value);
	 }
      }
      else if (elementName.equals(IFACE_LINE)){
	 // listIndex 0 means the handler was not built for one existing mapping line, so the value is
	 // appended as a new line.
	 if (listIndex == 0){
	    // this is the case if we have to make a new mapping line in the iface.map file...
	    // nothing to replace...
	    ifaceMapAdapter.addLine(value);
	 }
	 else{
	    // normal case, just replace some old line with new content...
	    ifaceMapAdapter.replaceLine(
	       ifaceMapAdapter.readLine(
	          ifaceMapAdapter.getPos((String)ifacemapping.get(listIndex-1))), value);
	 }
      }
   }

   /**
    * Replaces every non comment line of iface.map with newContent and keeps comments. The cached
    * ifacemapping list changes only on the next init.
    */
   public void setInterfaceValues(String[] newContent, ControlInfo ci){
      int index = ifaceMapAdapter.size();
      // Walks from the last line to the first, so removing a line never shifts a line that has not
      // been visited yet. File positions here are 1-based.
      while (index >= 1){
	 Debug.println(ifaceMapAdapter.readLine(index));
	 if (!ifaceMapAdapter.isComment(
	    ifaceMapAdapter.readLine(index), "#"))
	    ifaceMapAdapter.removeLine(index);
	 index--;
      }
      // now only comments are left...
      for (int i = 0; i < newContent.length; i++)
	 ifaceMapAdapter.addLine(stripChars(newContent[i], "\r\n"));
   }

   /**
    * Returns the given value without any of the given characters.
    */
   private static String stripChars(String value, String chars){
      // null passes through unchanged.
      if (value == null)
	 return null;
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++){
	 char c = value.charAt(i);
	 if (chars.indexOf(c) < 0)
	    sb.append(c);
      }
      return sb.toString();
   }

   /**
    * This is the number of non comment iface.map lines as of the last init.
    */
   public int getMultiplicity(){
      return ifacemapping.size();
   }

   /**
    * Gets the IP address of the given interface
    */
   private final String getIP(String iface, ControlInfo ci)throws ForbiddenCommandException,
      ExitCodeException, IOException, ConfigFileException{
      Network network = new Network();
      String ip = Helper.getToken((String)network.getCurrentIPList(iface, ci).get(0), "/", 1);
      return ip;
   }

   /**
    * Constructs a HeartbeatConfigHandler.
    *
    * @param ci The control info of the current session.
    *
    * @throws SyntaxException, SemanticException, LanguageElemNotFoundException, JDOMException
    *         if the init of the navigation tree fails (heartbeat specific
    *            network interface part).
    * @throws ElementNotFoundException, MultiplicityException
    *         if a language element is not found or has the wrong multiplicity.
    * @throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException
    *         if there was an exception when accessing the interface info
    */
   public HeartbeatConfigHandler(ControlInfo ci) throws SyntaxException,
      SemanticException, LanguageElemNotFoundException, JDOMException,
      ElementNotFoundException, MultiplicityException, ExitCodeException,
      ForbiddenCommandException, IOException, ConfigFileException{
      // This must be set before init runs, because initInterfaceList reads the ci field rather
      // than taking a parameter.
      this.ci = ci;
      String configFilePath = ConfigFile.getConfigDir() +
      HA_CF_FILE;
      hacfConfigHandler = new CommonConfigHandler(configFilePath, "\t",
	 "#", "\n", false, null);

      String hacfFilePath = ConfigFile.getConfigDir() +
      HARESOURCES_FILE;
      haresourcesConfigAdapter = new ConfigAdapter(hacfFilePath);

      String hostsPath = ConfigFile.getConfigDir() + HOSTSFILE;
      hosts = new ConfigAdapter(hostsPath);

      String ifaceMapPath = ConfigFile.getConfigDir() +
      IFACE_MAP_FILE;
      ifaceMapAdapter = new ConfigAdapter(ifaceMapPath);
      // Reads ha.cf and iface.map and builds the interface and serial lists, so all four adapters
      // must exist first.
      init(ci);
   }

   /**
    * Construct a new Handler and set the configured value to the given valueIndex, so we are able
    * to use this handler for a control of the config settings of exactly ONE valueIndex.
    *
    * @param ci The control info of the current session.
    * @param valueIndex index of the element that has multiplicity > 1 for which you want to
    * get handled here.
    *
    * @throws SyntaxException, SemanticException, LanguageElemNotFoundException, JDOMException
    *         if the init of the navigation tree fails (heartbeat specific
    *            network interface part).
    * @throws MultiplicityException, LanguageElemNotFoundException, ElementNotFoundException,
    *         if a language element is not found or has the wrong multiplicity.
    * @throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException
    *         if there was an exception when accessing the interface info
    */
   public HeartbeatConfigHandler(ControlInfo ci, int valueIndex) throws SyntaxException,
      SemanticException, LanguageElemNotFoundException, JDOMException,
      ElementNotFoundException, MultiplicityException, ExitCodeException,
      ForbiddenCommandException, IOException, ConfigFileException{
      this.ci = ci;
      String configFilePath = ConfigFile.getConfigDir() +
      HA_CF_FILE;
      hacfConfigHandler = new CommonConfigHandler(configFilePath, "\t",
	 "#", "\n", false, null);

      String hacfFilePath = ConfigFile.getConfigDir() +
      HARESOURCES_FILE;
      haresourcesConfigAdapter = new ConfigAdapter(hacfFilePath);

      String hostsPath = ConfigFile.getConfigDir() + HOSTSFILE;
      hosts = new ConfigAdapter(hostsPath);

      String ifaceMapPath = ConfigFile.getConfigDir() +
      IFACE_MAP_FILE;
      ifaceMapAdapter = new ConfigAdapter(ifaceMapPath);
      init(ci);
      // A valueIndex of 0 selects no existing line, and setValue then appends on IFACE_LINE.
      // Otherwise it must lie between 1 and the number of mapping lines.
      this.listIndex = valueIndex;
   }
}
