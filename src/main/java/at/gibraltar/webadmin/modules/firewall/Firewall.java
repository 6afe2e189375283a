/*
 * Manages the rules in the firewall shell script and the alias tables that the web administration
 * pages edit: additional interfaces, port aliases, port groups, host and net aliases, and network
 * groups. Each save method reads indexed form fields from the request, validates them, and refuses
 * deletions still referenced by filter rules, NAT rules or group definitions. It then writes
 * through a config handler, commits, and executes the script. Renames are announced as events, and
 * event() reacts by rewriting every matching rule line in the script and every group definition,
 * so a rename in one table reaches all references. Each rule edit opens its own handler on the
 * same script file and closes and commits it when done.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.HTMLTags;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventHandler;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Hashtable;
import java.util.LinkedList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/***
 *   Firwallmodul. Serverseitige Firewallfunktionalet
 */

public class Firewall implements ModuleInterface, EventListener {
   /**
    * Path of the rule script relative to the config directory. Every reader and writer here
    * prefixes it with ConfigFile.getConfigDir(), so all of them work on the same file.
    */
   public static final String FIREWALL_SH = "network"+File.separator+"firewall.sh";
   
   /**
    * Session attribute key. It is set to "true" whenever a deletion is refused because the value
    * is still referenced by a rule or a group.
    */
   public static final String ERR_DELETE = "errDelete";

   /**
    * Marker values coming from the rule form. ANY clears the field and CUSTOM means the free-text
    * field is used instead of an alias; see setSourcePort and the related setters, which compare
    * against these exact strings.
    */
   public static final String ANY = "ANY";
   public static final String CUSTOM = "CUSTOM";
   public static final String ANY_ANY = "ANY -> ANY";
   public static final String LOCAL = "LOCAL";
   public static final String ANY_LOCAL = "ANY_LOCAL";
   
   /**
    * Chain names; insertRule looks up the last position of the rule's chain to place a new rule.
    */
   public static final String INPUT = "INPUT";
   public static final String OUTPUT = "OUTPUT";
   public static final String FORWARD = "FORWARD";
   public static final String PREROUTING = "PREROUTING";
   public static final String POSTROUTING = "POSTROUTING";
   
   /**
    * Table names as used in iptables commands; insertRule searches for lines starting with the
    * filter table's append command.
    */
   public static final String FILTER_TABLE = "filter";
   public static final String NAT_TABLE = "nat";
   public static final String MANGLE_TABLE = "mangle";
   
   // Event in onderen Modulen
   
   public static final String PORTLIST_CHANGED_EVENT = "portlistChanged";
   /**
    * Event name shared by three senders: the network module, the ipsec module and this module
    * itself. event() tells them apart by srcModule, and each sender uses a different parameter
    * layout.
    */
   public static final String INTERFACE_CHANGED_EVENT = "InterfaceChanged";
   
   /**
    * Rename events fired by this module's save methods. The two parameters are the prefixed old
    * name and the prefixed new name ("g_", "h_", "p_" or "s_").
    */
   public static final String NET_GROUP_ALIAS_CHANGED_EVENT = "NetGroupAliasChanged";
   public static final String HOST_NET_ALIAS_CHANGED_EVENT = "HostNetAliasChanged";
   public static final String PORT_ALIAS_CHANGED_EVENT = "PortAliasChanged";
   public static final String PORT_GROUP_ALIAS_CHANGED_EVENT = "PortGroupAliasChanged";
   
   // noetige Konstanten zum auffinden der bestimmten Parameter in den 
   // Config Files und nachfolgender Verarbeitung
   
   public static final int INTERFACES_IDENT = 1;
   /**
    * Selectors for countOccurenceInRules and replaceValues. INTERFACES_IDENT checks the input and
    * output interface, the host and network-group kinds check the source and destination address,
    * and the two port kinds check the source and destination port.
    */
   public static final int HOST_ALIASES_IDENT = 2;
   public static final int NET_GROUP_ALIASES_IDENT = 3;
   public static final int PORTS_IDENT = 4;
   public static final int PORT_GROUP_ALIASES_IDENT = 5;
     
   /**
    * Network helper used by getEthernetNameList; saveInterfaceValues creates its own local
    * instance instead.
    */
   private Network nw = new Network();
   
   public DatatypeHandler[][] getExportData (String config, ControlInfo control) 
                  throws MultiplicityException, ElementNotFoundException, SyntaxException,
                         SemanticException, java.io.IOException,ConfigFileException, Exception{
      
   	// Returns null for every config, so no export data is offered.
   	return null;  
   }

   public boolean isConfigured(ControlInfo control){
       
       // Always reports the module as not configured, whatever control holds.
       return false;
   }
   
   public void event(String srcModule, String eventName, LinkedList params, ControlInfo control) 
      throws MultiplicityException, ForbiddenCommandException, ExitCodeException, 
      ElementNotFoundException, SyntaxException, SemanticException, JDOMException, 
      LanguageElemNotFoundException, VetoException, IOException, FileNotFoundException,
      ConfigFileException{
      
      // Trace of every incoming event; several branches below can match independently since they
      // are separate if statements.
      Debug.println("Firewall:event "+srcModule+" - "+eventName);
      
      // Wird ausgeloest wenn im Netzwerk Modul ein Ethernetaliasname geandert wird
      
      if (srcModule.equals("network") && eventName.equals(INTERFACE_CHANGED_EVENT)) {
      
         // Rename from the network module: params[0] is the old and params[1] the new interface
         // name. Every filter rule, active or not, gets the new name in its input and output
         // field.
         replaceValues(true,INTERFACES_IDENT,true,params.get(0).toString() ,params.get(1).toString() , control);
      }
      
      // Wird ausgeloest wenn im IPSEC Modul ein Layer2Aliasname geandert wird, 
      // bzw. wenn man im IpsecModul ein Layer2Interface loescht
      
      if (srcModule.equals("ipsec")) {
      
         // For ipsec renames, params[0] is a Boolean direction flag and every further entry is an
         // "old;new" pair split by Helper.getToken.
         if (eventName.equals(INTERFACE_CHANGED_EVENT)) {
         
           // The order matters when renames chain. With entries "a;b" and "b;c", the forward loop
           // first turns a into b and then every b, including the former a, into c. The reverse
           // loop handles b to c first, so the former a ends up as b.
           if (((Boolean)params.get(0)).booleanValue() == true) {
        
               for (int i=1;i<params.size();i++) {
        
                   String value = params.get(i).toString();
                   // Here replaceActive is false, so only active rules are rewritten on the ipsec
                   // path; inactive rules keep the old name.
                   replaceValues(true,INTERFACES_IDENT,false,Helper.getToken(value,";",1) ,Helper.getToken(value,";",2) , control);
               }
            
           } else {
               
               for (int i=params.size()-1;i>=1;i--) {
        
                   String value = params.get(i).toString();
                   replaceValues(true,INTERFACES_IDENT,false,Helper.getToken(value,";",1) ,Helper.getToken(value,";",2) , control);
               }
           }
         }
   
         // Each parameter is the name of a deleted interface. Every filter rule using it as input
         // or output is deactivated and gets a note in its comment.
         if (eventName.equals("InterfaceDeleted")) {
            for (int i=0;i<params.size();i++) {
               uncommentInterfaceName(true,params.get(i).toString(),control);
            }
         }
      }
     
      // Wird ausgeloest wenn ein Netzwerkgruppenaliasname geandert wird
      
      if (srcModule.equals("firewall") && eventName.equals(NET_GROUP_ALIAS_CHANGED_EVENT)) {
      
         // Network group renamed; the names carry the "g_" prefix as fired by
         // saveNetworkGroupDetailValues and are matched against the source and destination address
         // fields.
         replaceValues(true,NET_GROUP_ALIASES_IDENT,true,params.get(0).toString() ,params.get(1).toString() , control);
      }
      
      if (srcModule.equals("firewall") && eventName.equals(PORT_GROUP_ALIAS_CHANGED_EVENT)) {
         // Port group renamed; the "s_" names are matched against the source and destination port
         // fields, where port groups are referenced.
         replaceValues(true,PORT_GROUP_ALIASES_IDENT,true,params.get(0).toString() ,params.get(1).toString() , control);
      }
      
      if (srcModule.equals("firewall") && eventName.equals(HOST_NET_ALIAS_CHANGED_EVENT)) {
      
         String oldValue = params.get(0).toString();
         String newValue = params.get(1).toString();
         replaceValues(true,HOST_ALIASES_IDENT,true,oldValue,newValue,control);
         // A host alias rename must also reach the network groups that list the alias.
         // updateNetworkGroupDefinitions strips the "h_" prefix itself before searching.
         updateNetworkGroupDefinitions(oldValue,newValue,control);
      }
      
      if (srcModule.equals("firewall") && eventName.equals(PORT_ALIAS_CHANGED_EVENT)) {
      
         String oldValue = params.get(0).toString();
         String newValue = params.get(1).toString();
         replaceValues(true,PORTS_IDENT,true,oldValue,newValue,control);
         // A port alias rename also rewrites the port groups containing the alias, after the rule
         // lines themselves.
         updatePortGroupDefinitions(oldValue,newValue,control);
      }
      
      if (srcModule.equals("firewall") && eventName.equals(INTERFACE_CHANGED_EVENT)) {
      
         // Rename of an additional interface fired by saveInterfaceValues with unprefixed names;
         // it is handled like the network module's rename.
         replaceValues(true,INTERFACES_IDENT,true,params.get(0).toString() ,params.get(1).toString() , control);
      }
   }
   
   /**
      Diese Funktion wird ausgeloest, wenn beispielsweise ein Layer2Aliasname geloescht wird.
      Dann werden alle filter bzw. nat Regeln, in denen das Interface vorkommt, deaktiviert
      und mit einem Kommentar versehen.
      
      @param filter true bedeutet filter, false nat
      @param layer2AliasName Ethernetaliasname bzw. Layer2. Aliasname
      @param control Gibt diverse Daten fuer die Ausfuehrung von Programmteilen vor.
   
   */
          
   public static void uncommentInterfaceName(boolean filter,String layer2AliasName,ControlInfo control) 
      throws JDOMException, LanguageElemNotFoundException, IOException, FileNotFoundException, 
      ConfigFileException {
   
      int i;
      // A fresh handler on the script; lines are addressed 1 to getSize(), one-based.
      BasicConfigHandler fwhandler = new ConfigAdapter(ConfigFile.getConfigDir()+FIREWALL_SH);
    
      Iptables iptable;         
      int startPos=1;
   
      // ermittle Zeile fuer Zeile
      
      for (i=startPos;i<=fwhandler.getSize();i++) {
         String line;
         int input,output;
         input = output = 0;
         
          // Blank lines are skipped before parsing, so only lines with content are turned into
          // rule objects.
          line = fwhandler.readLine(i);
          
          // Keine Leerzeile
          
          if (Helper.isBlank(line) == false) {
      
             
              // Zeile in das Onjekt einlesen
       
              if (filter == true) {
                  // The filter flag picks the parser. The NAT variant is assignable to Iptables,
                  // so the same accessors serve both.
                  iptable = new Iptables(line,i);
              } else {
                  iptable = new at.gibraltar.webadmin.modules.nat.Iptables(line,i);
              }
      
              // Pruefe ob eine iptbales Zeile vorliegt.
      
              if (iptable.isIptablesLine() == true && 
                 (Helper.nullToValue(iptable.getInput(),"").equals(layer2AliasName) ||
                  Helper.nullToValue(iptable.getOutput(),"").equals(layer2AliasName))) {
      
                  // The text is looked up in the session language, so the note is written in the
                  // language of the user whose action caused the deletion.
                  String msgString = control.getLangSession().getText("automaticIpsecComment");
                  String comment = Helper.nullToValue(iptable.getComment(),"");
                  // Clears the active marker of the matched rule before its line is rewritten.
                  iptable.setActive(null);
                  // Example: comment "web" becomes "web : " followed by the note. A blank comment,
                  // or one that already contains the note, is replaced by the note alone, so
                  // repeated deletions do not stack the note.
                  if (comment.indexOf(msgString) == -1 && !Helper.isBlank(comment)) {
                     msgString = comment+" : "+msgString;
                  }
                  iptable.setComment(msgString);

                  // The line is replaced in place, so the line count and the index i stay valid
                  // for the rest of the loop.
                  fwhandler.replaceLine(i, iptable.toString());                                          
              }
          }
      }
   
      // Closing comes before commit; the same order is used by every method here that edits the
      // script.
      fwhandler.closeFile();
      fwhandler.commit(control);
   }
   
   /**
      Zaehlt die filter bzw. nat Regeln, in denen der uebergebene Wert vorkommt.
      
      @param filter true bedeutet filter, false nat
      @param rule Art des Wertes (Interface, Hostalias, Netzwerkgruppe, Port, Portgruppe)
      @param countActive true, wenn auch inaktive Regeln gezaehlt werden
      @param value gesuchter Wert
   
   */
          
   private final int countOccurenceInRules(boolean filter,int rule,boolean countActive,String value) throws IOException,
                                FileNotFoundException, ConfigFileException {
   
      // Counts script lines whose selected fields equal value exactly. Each line adds at most one,
      // even when both fields match: a rule with input eth1 and output eth1 counts 1. Callers pass
      // prefixed alias names ("p_", "h_", "g_", "s_") or plain interface names, and every caller
      // here passes countActive true, so inactive rules still block a deletion.
      int i;
   
      Iptables iptable;         

      BasicConfigHandler fwhandler = new ConfigAdapter(ConfigFile.getConfigDir()+FIREWALL_SH);
    
      int counter = 0;
   
      // ermittle Zeile fuer Zeile
      
      for (i=1;i<=fwhandler.getSize();i++) {
         String line;
         boolean found = false;
         
          // Every line is parsed here, blank or not; a line only counts if the parsed fields match
          // value.
          line = fwhandler.readLine(i);
      
          // Zeile in das Onjekt einlesen
       
          if (filter == true) {
              iptable = new Iptables(line,i);
          } else {
              iptable = new at.gibraltar.webadmin.modules.nat.Iptables(line,i);
          }

          // With countActive false, inactive rules would be ignored.
          if (iptable.isActive() || countActive) {
             
             if (rule == INTERFACES_IDENT) {
   
                if (Helper.nullToValue(iptable.getInput(),"").equals(value)) {
                   counter++;
                   found = true;
                }
                // The found flag stops a rule from counting twice when value is both input and
                // output.
                if (Helper.nullToValue(iptable.getOutput(),"").equals(value) && found == false) {
                   counter++;    
                }
             }
             
             if (rule == PORTS_IDENT || rule == PORT_GROUP_ALIASES_IDENT) {
   
                String destPort = Helper.nullToValue(iptable.getDestPort(),"");
                String srcPort = Helper.nullToValue(iptable.getSourcePort(),"");



                // For the two port kinds, a match in the destination port counts first and the
                // source port only counts if the destination did not match.
                if (destPort.equals(value)) {
                   counter++;
                   found = true;
                }
                                   
                if (srcPort.equals(value) && found == false) {
                   counter++;
                }         
             }
                    
             if (rule == HOST_ALIASES_IDENT || rule == NET_GROUP_ALIASES_IDENT) {
   
                String srcIp = Helper.nullToValue(iptable.getSourceIP(),"");
                String destIp = Helper.nullToValue(iptable.getDestIP(),"");

                // For the two address kinds, a source match counts and the destination is only
                // checked when the source did not match.
                if (srcIp.equals(value)) {
                   counter++;
                   found = true;
                }
                                   
                if (destIp.equals(value) && found == false  && found == false) {
                   counter++;
                }         
             }
          }
      }
   
      return counter;    
   }
   
   /**
      Ersetzt in allen filter bzw. nat Regeln den alten Wert durch den neuen Wert.
      
      @param filter true bedeutet filter, false nat
      @param rule Art des Wertes (Interface, Hostalias, Netzwerkgruppe, Port, Portgruppe)
      @param replaceActive true, wenn auch inaktive Regeln geaendert werden
      @param oldValue alter Wert
      @param newValue neuer Wert
      @param control Gibt diverse Daten fuer die Ausfuehrung von Programmteilen vor.
   
   */
          
   public static void replaceValues(boolean filter,int rule,boolean replaceActive,String oldValue,String newValue,ControlInfo control)
                               throws IOException, FileNotFoundException,
                               ConfigFileException {
   
      int i;
   
      Iptables iptable;         

      // Rewrites the selected fields of every matching line. Both fields are replaced
      // independently: a rule from eth1 to eth1 renamed to eth2 becomes eth2 to eth2. Only changed
      // lines are written back, and the line count is kept, so indices stay aligned.
      BasicConfigHandler fwhandler = new ConfigAdapter(ConfigFile.getConfigDir()+FIREWALL_SH);
    
      int startPos=1;
   
      // ermittle Zeile fuer Zeile
      
      for (i=startPos;i<=fwhandler.getSize();i++) {
         String line;
         boolean changed = false;
         boolean found = false;
         
         line = "";
         
          line = fwhandler.readLine(i);
      
          // Zeile in das Onjekt einlesen
       
          if (filter == true) {
              iptable = new Iptables(line,i);
          } else {
              iptable = new at.gibraltar.webadmin.modules.nat.Iptables(line,i);
          }

          // With replaceActive false, only active rules are touched; the ipsec rename path relies
          // on this.
          if (iptable.isActive() || replaceActive) {

             if (rule == INTERFACES_IDENT) {

                 if (Helper.nullToValue(iptable.getInput(),"").equals(oldValue)) {
                    // Interfaces are set directly, without the extra flag that the alias setters
                    // below take.
                    iptable.setInput(newValue);
                    changed = true;
                 }
                 if (Helper.nullToValue(iptable.getOutput(),"").equals(oldValue)) {
                    iptable.setOutput(newValue);
                    changed = true;
                 }
             }
             
             if (rule == PORTS_IDENT || rule == PORT_GROUP_ALIASES_IDENT) {
   
                String destPort = Helper.nullToValue(iptable.getDestPort(),"");
                String srcPort = Helper.nullToValue(iptable.getSourcePort(),"");

                if (destPort.equals(oldValue)) {
                   // Alias values are set with the flag true, as everywhere in this class where an
                   // alias name is stored. ANY or custom text is set with false.
                   iptable.setDestPort(newValue,true);
                   changed = true;
                }
                                   
                if (srcPort.equals(oldValue)) {
                   iptable.setSourcePort(newValue,true);
                   changed = true;
                }         
             }
                    
             if (rule == HOST_ALIASES_IDENT || rule == NET_GROUP_ALIASES_IDENT) {
   
                String srcIp = Helper.nullToValue(iptable.getSourceIP(),"");
                String destIp = Helper.nullToValue(iptable.getDestIP(),"");

                if (srcIp.equals(oldValue)) {
                   iptable.setSourceIP(newValue,true);
                   changed = true;
                }
                                   
                if (destIp.equals(oldValue)) {
                   iptable.setDestIP(newValue,true);
                   changed = true;
                }         
             }
   
      
             if (changed == true) {
                 // Unchanged lines are never rewritten, so their formatting and comments stay as
                 // they are in the file.
                 fwhandler.replaceLine(i, iptable.toString());                                          
             }
          }
      }
   
      // One commit for all replacements, after the whole file was scanned.
      fwhandler.closeFile();
      fwhandler.commit(control);
   }
    
   /**
      Es werden alle noetigen neue Eingaben in der firewall.sh mit den neuesten werten durchgefuehrt.
      
      @param input Name des eingehenden Interfaces
      @param output Name des ausgehenden Interfaces
      @param srcIp  Ziel der Quellipadresse
      @param dstIp  Ziel der Zielipadresse
      @param srcPort Ziel der Quellporte
      @param dstPort Ziel der Zielporte
      @param protocol Name des Protocols z.B. TCP,UDP
      @param target z.B. ACCEPT, REJECT
      @param state z.B. NEW, ESTABLISHED
      @param active Wert des firewall.sh Config parameters CONFIG_INSIDE_FWADMIN
      @param comment Kommentar fuer die Zeile
      @param control Gibt diverse Daten fuer die Ausfuehrung von Programmteilen vor.
      
   */
   
public static void insertRule(String input,String output,String srcIp,String dstIp,
                          String srcPort,String dstPort,
                          String protocol,String target,String state,
                          String active,String comment,ControlInfo control) 
                          throws MultiplicityException, LanguageElemNotFoundException,JDOMException, 
                                 ElementNotFoundException, ConfigFileException, FileNotFoundException,
                                 IOException {
   
   // The rule handler is opened per call and closed and committed at the end of the method.
   RuleConfigHandler handler = new RuleConfigHandler(control);
   
   Iptables iptable;    
      
   // The active value is passed first; it is also part of the rule text that existsRule and
   // removeRule compare.
   iptable = new Iptables(active,input,output,srcIp,dstIp,srcPort,
                          dstPort,protocol,target,state);
   iptable.setComment(comment);                           
   // The same "input -> output" label that existsRule and removeRule set on their reference rule
   // before rendering it.
   iptable.setInterfaces(input+" -> "+output);
   // Marks the object as a rule line so the handler writes it as a command rather than as plain
   // text.
   iptable.setIptablesLine(true); 
   
   // Position relativ zur letzten Regel der Chain bestimmen

   iptable.setLineNr((new Integer(handler.getLastPos("iptables -t filter -A "+iptable.getChain())-2) ).toString());
   
   // The line number was derived from the last position the handler reports for lines appending to
   // the rule's chain in the filter table, minus 2. For example, a position of 40 gives "38".
   handler.setIptablesLine(iptable,true);
   
   // Closing and committing write the inserted rule; the script is not executed here.
   handler.closeFile();
   handler.commit(control);
}

   /**
      Gibt die Anzeige des Weges "input -> output" zurueck, leere Interfaces werden als LOCAL angezeigt.
      
      @param input "Eingangsinterface"
      @param output "Ausgangsinterface"
      
   */

   public static String getTrack(String input,String output) {
      // A missing interface is shown as LOCAL; for example, null and "eth0" give "LOCAL -> eth0".
      return Helper.nullToValue(input,LOCAL)+" -> "+Helper.nullToValue(output,LOCAL);
   }

   /**
      Gibt zurueck obe bereits genau die gleiche Iptables oder nat Regel existiert
      
      @param input Name des eingehenden Interfaces
      @param output Name des ausgehenden Interfaces
      @param srcIp  Ziel der Quellipadresse
      @param dstIp  Ziel der Zielipadresse
      @param srcPort Ziel der Quellporte
      @param dstPort Ziel der Zielporte
      @param protocol Name des Protocols z.B. TCP,UDP
      @param target z.B. ACCEPT, REJECT
      @param state z.B. NEW, ESTABLISHED
      @param active Wert des firewall.sh Config parameters CONFIG_INSIDE_FWADMIN
      @param control Gibt diverse Daten fuer die Ausfuehrung von Programmteilen vor.
   
   */
    
   public static boolean existsRule(String input,String output,String srcIp,String dstIp,
                             String srcPort,String dstPort,
                             String protocol,String target,String state,
                             String active,ControlInfo control) 
                             throws MultiplicityException, LanguageElemNotFoundException,JDOMException,
                                    ElementNotFoundException, ConfigFileException, FileNotFoundException,
                                    IOException{
      boolean exists = false;
      // Rules are read through the rule handler, the same one that insertRule and removeRule use.
      BasicConfigHandler fwhandler = new RuleConfigHandler(control);
   
      Iptables iptables1;
      
      // Reference rule built from the same fields and label as insertRule, so rendering it gives
      // the text that an inserted rule has in the file.
      iptables1 = new Iptables(active,input,output,srcIp,dstIp,srcPort, dstPort,
                               protocol,target,state);
      iptables1.setInterfaces(input+" -> "+output);
          
      // The content is copied into an array whose index i corresponds to line i+1, as removeRule
      // relies on.
      LinkedList all = new LinkedList(fwhandler.getAllContent());
      String[] rules;
      
      rules = Helper.convertToStringArr(all.toArray());    
      
      
      // Um den Kommentar zu ignorieren muesen die Strings hintereinander aufgeteilt werden.
      
      for (int i=0;i<rules.length;i++) {
         
         String compString;
         
         // A "#" after the first character cuts the line before the hash, dropping the character
         // just before it, and the rest is trimmed. "rule # web" becomes "rule". A line starting
         // with "#" is compared whole.
         if (rules[i].indexOf("#") > 0) {
            compString = rules[i].substring(0,rules[i].indexOf("#")-1).trim();
         } else {
            compString = rules[i].trim();
         }
         
         // No break after a match; the full scan gives the same result, since any match sets
         // exists.
         if (compString.equals(iptables1.toString().trim())) { 
            exists = true;      
         }   
      }
   
      return exists;        
   }
   
   
   
   /**
      Entfernt die Regel mit genau diesen Werten aus der firewall.sh.
      
      @param input Name des eingehenden Interfaces
      @param output Name des ausgehenden Interfaces
      @param srcIp  Ziel der Quellipadresse
      @param dstIp  Ziel der Zielipadresse
      @param srcPort Ziel der Quellporte
      @param dstPort Ziel der Zielporte
      @param protocol Name des Protocols z.B. TCP,UDP
      @param target z.B. ACCEPT, REJECT
      @param state z.B. NEW, ESTABLISHED
      @param active Wert des firewall.sh Config parameters CONFIG_INSIDE_FWADMIN
      @param control Gibt diverse Daten fuer die Ausfuehrung von Programmteilen vor.
      
   */
   
public static void removeRule(String input,String output,String srcIp,String dstIp,
                          String srcPort,String dstPort,
                          String protocol,String target,String state,
                          String active,ControlInfo control) 
                          throws MultiplicityException, LanguageElemNotFoundException,JDOMException,
                                 ElementNotFoundException, ConfigFileException, FileNotFoundException,
                                 IOException{
   
  // The rule handler is opened per call and committed at the end of the method.
  BasicConfigHandler fwhandler = new RuleConfigHandler(control);
   
  Iptables iptables1;
      
   // Reference rule rendered exactly as in existsRule; only lines whose text without its comment
   // equals it are removed.
   iptables1 = new Iptables(active,input,output,srcIp,dstIp,srcPort, dstPort,
                            protocol,target,state);
   iptables1.setInterfaces(input+" -> "+output);
   
   LinkedList all = new LinkedList(fwhandler.getAllContent());
   String[] rules;
      
   rules = Helper.convertToStringArr(all.toArray());  
      
   for (int i=rules.length-1;i>=0;i--) {

      // Um den Kommentar zu ignorieren muesen die Strings hintereinander aufgeteilt werden.
   
      String compString;
   
      if (rules[i].indexOf("#") > 0) {
         compString = rules[i].substring(0,rules[i].indexOf("#")-1).trim();
      } else {
         compString = rules[i].trim();
      }
    
      if (compString.equals(iptables1.toString().trim())) {    
         // The handler numbers lines from one, hence the i+1 for array index i.
         fwhandler.removeLine(i+1);
      } 
   }

   // Nothing is written before the close and commit; the script is not run here.
   fwhandler.closeFile();
   fwhandler.commit(control);
}

   /**
      Nur eine Hilfsmethode um die firewall.sh zur Ausfuehrung zu bringen
   */
    
   public static void executeScript(ControlInfo control) 
         throws ConfigFileException, ForbiddenCommandException, ExitCodeException, IOException{
    
      // Unter Windows wird das Skript nicht ausgefuehrt
      if (! OperatingSystemInfo.isOSWindows()){
         // The permission change runs before the script is invoked through sh. On Windows neither
         // command runs, and only a trace line is printed.
         Command.executeCommand("chmod 0755 /etc/network/firewall.sh", true, control, null);
         
        //execute script after writing config files
         Command.executeCommand("sh /etc/network/firewall.sh",true,control,null);
      } else {
         Debug.println("executing command sh /etc/network/firewall.sh");
      }
   }
   
   public LinkedList getCardList(String file,ControlInfo control) throws ExitCodeException,
                     ElementNotFoundException,MultiplicityException,ConfigFileException, ForbiddenCommandException, IOException,
                     JDOMException, LanguageElemNotFoundException {
                     
      RegisterCard card;
      
      // Tabs in display order; at most one of them is marked selected, according to the current
      // page.
      LinkedList cards = new LinkedList();
      
      // The first tab always links to index.jsp. It is highlighted when the page is index.jsp or
      // extendedIndex.jsp, and for any other page it is left unselected.
      if (file.equals("index.jsp")) {
         // wird angezeigt auf der Seite der einfachen Firewalluebersicht bzw. der erweiterten
         card = new RegisterCard(control.getLangSession().getText("firewallHeader"),"index.jsp",false,true);
      
         if (file.equals("index.jsp")) {
            card.selected = true;
         }
      
         cards.add(card);
      } else {
         // wird angezeigt auf der Seite der einfachen Firewalluebersicht bzw. der erweiterten          
         card = new RegisterCard(control.getLangSession().getText("firewallHeader"),"index.jsp",false,true);
      
         if (file.equals("extendedIndex.jsp")) {
            card.selected = true;
         }
      
         cards.add(card);
      }
      
      // Each further tab is highlighted only when file names its page exactly; for example,
      // "overview.jsp" selects this one, and an unknown page selects none.
      card = new RegisterCard(control.getLangSession().getText("overviewActiveRules"),"overview.jsp",false,true);
      
      if (file.equals("overview.jsp")) {
         card.selected = true;
      }
      
      cards.add(card);
      
      card = new RegisterCard(control.getLangSession().getText("additionalInterfaces"),"interfaces.jsp",false,true);
      
      if (file.equals("interfaces.jsp")) {
         card.selected = true;
      }
      
      cards.add(card);
      
      card = new RegisterCard(control.getLangSession().getText("portAliases"),"portlist.jsp",false,true);
      
      if (file.equals("portlist.jsp")) {
         card.selected = true;
      }
      cards.add(card);

      card = new RegisterCard(control.getLangSession().getText("portGroups"),"portGroups.jsp",false,true);
      
      if (file.equals("portGroups.jsp")) {
         card.selected = true;
      }
      
      cards.add(card);
      
      card = new RegisterCard(control.getLangSession().getText("hostNetAliases"),"hostNetAliases.jsp",false,true);
      
      if (file.equals("hostNetAliases.jsp")) {
         card.selected = true;
      }
      
      cards.add(card);
      
      card = new RegisterCard(control.getLangSession().getText("networkGroups"),"networkGroups.jsp",false,true);
      
      if (file.equals("networkGroups.jsp")) {
         card.selected = true;
      }
      
      cards.add(card);  
      // The list is freshly built on every call, so callers can change the selected flags freely.
      return cards;
   }
   
   /**
    * Lesen aller Ethenetschnittstellennamen 
    * @throws ConfigFileException
    * @throws ExitCodeException
    * @throws ForbiddenCommandException
    * @throws IOException
    * @return String[]
    */
    
   public String[] getEthernetNameList(ControlInfo control) throws ConfigFileException,ExitCodeException,ForbiddenCommandException,IOException {      
      int i;
   
      EthernetInfo ethernetInfoArr[];
      
      // With the false flag passed to the network module, its interface list is fetched and
      // reduced to names.
      ethernetInfoArr = nw.getEthernetInterfaceList(control,false);
      
      // The result has one slot per interface in the same order; an empty interface list gives an
      // empty array.
      String retArr[] = new String[ethernetInfoArr.length];
      
      for (i=0;i<ethernetInfoArr.length;i++) {
         retArr[i]=ethernetInfoArr[i].name;
      }
      
      return retArr;
   }

   /**
      Holt alle Portaliasnamen, gefiltert nach Protokoll (TCP, UDP oder both)
      
      @return LinkedList
   */
   
   public static LinkedList getPortList(String filter,ControlInfo control,boolean withProtocol) 
             throws LanguageElemNotFoundException, JDOMException, ElementNotFoundException, 
                    MultiplicityException, ConfigFileException, FileNotFoundException, IOException {
    
   int i;
   String aliasName,tcpPort,udpPort;
   LinkedList retList= new LinkedList();
   // The handler is opened with kind 1 and read with the PORT_SERVICE_NAME, PORT_NUMBER, TCP_PORT
   // and UDP_PORT keys, indexed from 1 as "_1_" plus the row.
   FirewallAliasConfigHandler fwahandler= new FirewallAliasConfigHandler(control,1);

   int size=fwahandler.getNrOfElements();

   // ermiteln der vorhandenen Portaliasnamen
   
   for (i=1;i<=size;i++) {
         
      boolean written = false;
      
      if (withProtocol == false) {
         // Without protocol, the entry is "service/number", for example "ssh/22". With protocol,
         // only the service name is kept and a protocol suffix is appended below.
         aliasName = fwahandler.getValue(FirewallAliasConfigHandler.PORT_SERVICE_NAME+"_1_"+i)+"/"+
                     fwahandler.getValue(FirewallAliasConfigHandler.PORT_NUMBER+"_1_"+i);
      } else {
         aliasName = fwahandler.getValue(FirewallAliasConfigHandler.PORT_SERVICE_NAME+"_1_"+i);
      }
      
      // A non-null value marks that the protocol is enabled for this alias; the value itself is
      // not used.
      tcpPort = fwahandler.getValue(FirewallAliasConfigHandler.TCP_PORT+"_1_"+i);
      udpPort = fwahandler.getValue(FirewallAliasConfigHandler.UDP_PORT+"_1_"+i);
      
      // Only "TCP", "UDP" and "both" add anything; any other filter returns an empty list.
      if (filter.equals("TCP")) {
      if (tcpPort != null) {
         written = true; 
         if (withProtocol == false) {
         retList.add(aliasName);
         } else {
         retList.add(aliasName+"/TCP");
         }
      }
      
      } else if (filter.equals("UDP")) {
      if (udpPort != null && written == false) {
         written = true;
         if (withProtocol == false) {
         retList.add(aliasName);
         } else {
         retList.add(aliasName+"/UDP");
         }
      }
      } else if (filter.equals("both")) {
      // For "both" without protocol, every alias is listed regardless of its enabled protocols.
      if (withProtocol == false && written == false) {
        retList.add(aliasName);
      } else {
      // With protocol, the suffix reflects the enabled protocols: both give "/TCP-UDP", otherwise
      // "/UDP" or "/TCP". The written flag keeps one entry per alias; for example, a TCP-only
      // "ssh" gives "ssh/TCP".
      if (tcpPort != null && udpPort != null && written == false) {
         written = true;
         retList.add(aliasName+"/TCP-UDP");
      }
      
      if (udpPort != null && written == false) {
         written = true;
         retList.add(aliasName+"/UDP");
      }
      
      if (tcpPort != null && written == false) {
         written = true;
         retList.add(aliasName+"/TCP");
      }
      
      }
      }
   }   
   
   return retList;
   }
   
   public String reactOnButton(String button) {
      // Only the prefix counts: "goBack" gives "1", "submitForm" gives "2", and anything else
      // gives "-1".
      if (button.startsWith("go")) {
          return "1";
      } else if (button.startsWith("submit")) {
          return "2";
      } else {
          return "-1";
      }
   }
    
   /*!!
      Es werden die Eingaben auf der Modulspezifischen Seite in der BasicConfigHandler gespeichert    
   */
    
   public ErrorMsgHandler saveValues(int numberOfValues, FirewallConfigHandler handler,HttpServletRequest request,ControlInfo control) 
                                 throws ExitCodeException,IOException, ForbiddenCommandException, ConfigFileException {
      int i;
      String active;
      Integer lineNr;
   
      // The stateful settings come from the "established" and "related" parameters and are stored
      // before the per-rule flags.
      handler.setStateful(request.getParameter("established"),request.getParameter("related"));
   
      Hashtable params = new Hashtable();
   
      for (i=0;i<numberOfValues;i++) {
   
         // Rows are numbered from 1 in the field names, hence i+1.
         active  = request.getParameter("active_1_"+(i+1));
           // A missing or non-numeric line number makes the Integer constructor throw
           // NumberFormatException.
           lineNr = new Integer(request.getParameter("lineNr_1_"+(i+1)));
           
           // Nicht angehakte Checkboxen liefern null
      
           if (active == null) {
               active = "0";
           }
           
           // The map is keyed by line number, so two rows with the same line number leave only the
           // later flag.
           params.put(lineNr,active);
       }
   
       // The changed flags are stored in the handler before it is closed.
       handler.saveChangedList(params);
       handler.closeFile();   
   
       // jetzt sind alle Aenderungen in config gespeichert und muessen in das OS hinunter-
       // geschrieben werden.
   
       handler.commit(control);
       // The script runs only after the commit, so it sees the new config.
       executeScript(control);
   
       // Null means success; this method never returns errors.
       return null;
    }
    
   /*!!
      Es werden die Eingaben der additionalinterfaces auf der Modulspezifischen Seite in der 
      FirewallInterfaceConfigHandler gespeichert.
      
      @param request
   */
    public ErrorMsgHandler saveInterfaceValues(FirewallInterfaceConfigHandler handler, HttpServletRequest request,
                                               ControlInfo control, int nrElements) 
                                               throws ExitCodeException, NoEventSpecifiedException, 
                                                      NoSuchModuleException, ElementNotFoundException, 
                                                      MultiplicityException, IOException, VetoException, 
                                                      ConfigFileException, ForbiddenCommandException, 
                                                      SemanticException, SyntaxException, java.io.IOException,
                                                      JDOMException, LanguageElemNotFoundException {  
   
      int i;
      // Errors are collected per form field and returned as a whole, so the page can mark every
      // bad row.
      ErrorMsgHandler msgHandler = new ErrorMsgHandler();
   
      String[] keyArr = {FirewallInterfaceConfigHandler.INTERFACE};
   
      // Interface names are read one per row from the INTERFACE fields.
      String[] values = Helper.getValueArrOfRequest(request, nrElements, keyArr,"",true,1);

   Network nw = new Network();
   // The current system interfaces; a new name may not repeat one of them, compared ignoring case.
   EthernetInfo[] infoArr = nw.getEthernetInterfaceList(control,false);

      for (i=0;i<values.length;i++) {
      
         // Names starting with "eth" or "ipsec", or equal to "lo", are rejected for the row with a
         // translated error.
         if (values[i].startsWith("eth") || values[i].startsWith("ipsec") || values[i].equals("lo")) {
            msgHandler.addTranslatedError(FirewallInterfaceConfigHandler.INTERFACE+"_1_"+(i+1),"wrongFirewallDeviceName");
         }

      for (int j=0;j<infoArr.length;j++) {
         // A name equal to an existing system interface, like "ETH0" against "eth0", gets its own
         // error on the same row.
         if (infoArr[j].name.equalsIgnoreCase(values[i])) {
            msgHandler.addTranslatedError(FirewallInterfaceConfigHandler.INTERFACE+"_1_"+(i+1),"sameDeviceAsInNetwork");
         }
      }
      }
   
      // The values are reread with "-" as separator; a result other than -1 is treated as the
      // index of a duplicated row, and only that row gets the error.
      i= Helper.checkMultipleValues(Helper.getValueArrOfRequest(request, 
                                        nrElements, keyArr,"-",true,1));
                                     
      if (i != -1) {
      
         msgHandler.addTranslatedError(FirewallInterfaceConfigHandler.INTERFACE+"_1_"+(i+1),"doubleEntry");
      }
   
      // Format and duplicate errors return before any deletion check or write.
      if (msgHandler.size() > 0) {
         // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
         // nicht mehr korrekt
         return msgHandler;
      }
   
      // The identifiers of the submitted rows; origin entries without a submitted identifier are
      // treated as deleted.
      String[] identValues = Helper.getValueArrOfRequest(request, nrElements, 
                                            new String[] {FirewallInterfaceConfigHandler.IDENT},"",false,1);
                                            
      // Each deleted entry is an "id;name" string; the second token is the interface name.
      LinkedList deletedValues = Helper.getDeletions(handler.getOriginValues(),
                                                     Helper.convertArrToList(identValues));
   
      for (i=0;i<deletedValues.size();i++) {
      
         String value,errorMsg;
      
         errorMsg = "";
      
         value = deletedValues.get(i).toString();
         value = Helper.getToken(value,";",2);
         // The first count scans filter rules and the second NAT rules, matching the
         // errFirewallRules and errNatRules texts below.
         int counterInput = countOccurenceInRules(true,INTERFACES_IDENT,true,value);
         int counterOutput = countOccurenceInRules(false,INTERFACES_IDENT,true,value);
      
         if (counterInput > 0 || counterOutput > 0) {
            // The error goes to the row where the name originally stood, found by its index among
            // the original aliases.
            int index = Helper.getIndex(Helper.convertListToStringArr(handler.getOriginAliases()), value);
            errorMsg = control.getLangSession().getText("valueDeleteNotAllowed");
            if (counterInput > 0) {
               LinkedList errList = Helper.getSingleList(counterInput+" "+control.getLangSession().getText("errFirewallRules"));
               errorMsg = errorMsg+HTMLTags.formatErrorList(errList);          
            }
         
            if (counterOutput > 0) {
               LinkedList errList = Helper.getSingleList(counterOutput+" "+control.getLangSession().getText("errNatRules"));
               errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
            }
            msgHandler.addUntranslatedError(FirewallInterfaceConfigHandler.INTERFACE+"_1_"+(index+1),errorMsg);
            // The session flag tells the page that a deletion was refused.
            request.getSession().setAttribute(ERR_DELETE,"true");
         }
      }
   
      // A refused deletion stops the save entirely, so no row is written.
      if (msgHandler.size() > 0) {
         // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
         // nicht mehr korrekt
         return msgHandler;
      }
   
      // The new values are stored and committed before the rename events, because the listeners
      // rewrite rules in the script.
      handler.setValue(values,control);
      handler.commitHandler(control);    
      
      // Hier werden die Events erstellt, die mitteilen, dass Layer2Interfaces geaendert 
      // wurden
      
      values = Helper.getValueArrOfRequest(request, nrElements, 
                                           new String[] {FirewallInterfaceConfigHandler.IDENT,
                                                         FirewallInterfaceConfigHandler.INTERFACE},";",false,1);
          
   
      // Rows are matched by line number: if the submitted "line;name" list carries a different
      // name for an origin line, the helper's non-null result is the new name and an event is
      // fired.
      LinkedList originValues = handler.getOriginValues();
   
      for (i=0;i<originValues.size();i++) {
         
         String oValues = originValues.get(i).toString();
         String lineNr = Helper.getToken(oValues,";",1);
         String originValue = Helper.getToken(oValues,";",2);
         String newValue = Helper.getNewChangedEntry(lineNr,originValue,Helper.convertArrToList(values),";");
      
         if (newValue != null) {
            LinkedList paramList = new LinkedList();
            paramList.add(originValue);
            paramList.add(newValue);
            // The event comes from "firewall" with plain names; event() then rewrites the filter
            // rules.
            EventHandler.fireEvent("firewall",INTERFACE_CHANGED_EVENT,paramList,control);
         }
      }
                   
      // The script runs after all rename events have rewritten the rules.
      executeScript(control);
      
      return null;              
   }

   /*!!
      Es werden die Eingaben auf der Modulspezifischen Seite fuer die portlist in der 
      FirewallConfigHandler gespeichert.
      
      @param request
      @param control
   */
   public ErrorMsgHandler savePortListValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
                                             ControlInfo control, int nrElements) 
                                             throws ExitCodeException, NoEventSpecifiedException,
                                                    NoSuchModuleException, ElementNotFoundException, 
                                                    MultiplicityException, IOException, VetoException,
                                                    ConfigFileException, ForbiddenCommandException, 
                                                    SemanticException, SyntaxException, java.io.IOException,
                                                    JDOMException, LanguageElemNotFoundException {
   int i;
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
   
   // Diese Werte muessen ausgewertet werden. Wird auch fuer das setzen der 
   // Portaliesnamen benutzt.
   
   String[] keyArr = {FirewallAliasConfigHandler.PORT_SERVICE_NAME,FirewallAliasConfigHandler.PORT_NUMBER,
                      FirewallAliasConfigHandler.TCP_PORT,FirewallAliasConfigHandler.UDP_PORT};
   
   // Each row is "service;number;tcp;udp", the order of keyArr, with tokens taken from position 1.
   String[] values = Helper.getValueArrOfRequest(request,nrElements, keyArr,";",false,1);
   
   // Pruefe ob nur gewisse Portprotokolle zulaessig sind.
   
   for (i=0;i<values.length;i++) {
   
      String tcpPort = Helper.getToken(values[i],";",3);
      String udpPort = Helper.getToken(values[i],";",4);
      
      // Both protocol tokens read "null" when neither protocol is chosen; the row then gets
      // protocolServiceError at its TCP field.
      if (tcpPort.equals("null") && udpPort.equals("null")) {
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.TCP_PORT+"_1_"+(i+1),"protocolServiceError");
      }
   }
   
   // pruefen ob die hinzugefuegten Portalieasnamen korrekt sind.
   
   String[] serviceNameArr = Helper.getValueArrOfRequest(request, nrElements, 
                      new String[] {FirewallAliasConfigHandler.PORT_SERVICE_NAME},";",false,1);
   
   // Duplicate service names are reported at the first duplicated row found.
   i = Helper.checkMultipleValues(serviceNameArr);
   
   if (i != -1) {
      
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.PORT_SERVICE_NAME+"_1_"+(i+1),"doubleEntry");
   }
   
   // Errors so far return before the usage checks.
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
   
   // Pruefe ob geloeschte Ports auch in Gebrauch sind
   
   String[] identValues = Helper.getValueArrOfRequest(request, nrElements, 
                                         new String[] {FirewallAliasConfigHandler.IDENT_NAME},"",false,1);
   
   // Origin rows missing from the submitted identifiers are treated as deleted, each given as
   // "id;name".
   LinkedList deletedValues = Helper.getDeletions(handler.getOriginValues(),Helper.convertArrToList(identValues));
   
   for (i=0;i<deletedValues.size();i++) {
   
      String value,errorMsg;
      
      errorMsg = "";
      
      value = deletedValues.get(i).toString();
      value = Helper.getToken(value,";",2);
      // Rules reference port aliases with a "p_" prefix, so the count uses the prefixed name in
      // filter and NAT rules.
      int counter = countOccurenceInRules(true,PORTS_IDENT,true,"p_"+value);
      int counterNat = countOccurenceInRules(false,PORTS_IDENT,true,"p_"+value);
      // The error row is the original position of the alias among the original aliases, plus one.
      int index = Helper.getIndex(Helper.convertListToStringArr(handler.getOriginAliases()), value);
      
      if (counter > 0) {
         LinkedList errList = Helper.getSingleList(counter+" "+
                              control.getLangSession().getText("errFirewallRules"));
         errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
      }
         
      if (counterNat > 0) {
         LinkedList errList = Helper.getSingleList(counterNat+" "+
                              control.getLangSession().getText("errNatRules"));
         errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
      }
      
      // Groups store the plain alias name, so the lookup uses the name without prefix.
      LinkedList portGroups = getPortGroupsAffected(value,control);
      LinkedList showGroups = new LinkedList();
      
      for (int j=0;j<portGroups.size();j++) {                                 
         showGroups.add(control.getLangSession().getText("groupDefinition")+": "+portGroups.get(j).toString());
      }
                            
      if (showGroups.size() > 0) {
         errorMsg = errorMsg+HTMLTags.formatErrorList(showGroups);
      }
                            
      // Any rule use or group membership refuses the deletion; the translated lead text is placed
      // before the collected lists.
      if (!Helper.isBlank(errorMsg)) {
         request.getSession().setAttribute(ERR_DELETE,"true");        
         errorMsg = control.getLangSession().getText("valueDeleteNotAllowed")+errorMsg;
         msgHandler.addUntranslatedError("portServiceName_1_"+(index+1),errorMsg);    
      }
   }
   
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
   
   // Pruefe ob nur gewisse Protokolle fuer einen bestimmten Portnamen geandert werden
   // duerfen, z. B wenn tcp und udp fuer einen bestimmten Portnamen vorhanden ist, so 
   // duerfen nicht mehr nur eine nur mehr ausgewaehlt werden
   
   // Initialisiere die Zeileninhalte
   
   String[] valuesTCP = Helper.getValueArrOfRequest(request, nrElements, 
                                                    new String[] {FirewallAliasConfigHandler.IDENT_TCP,
                                                    FirewallAliasConfigHandler.TCP_PORT},";",false,1);
   
   String[] valuesUDP = Helper.getValueArrOfRequest(request, nrElements, 
                                                    new String[] {FirewallAliasConfigHandler.IDENT_UDP,
                                                    FirewallAliasConfigHandler.UDP_PORT},";",false,1);
   
   // The original TCP and UDP values per row, read by the same index, so both lists must be in the
   // same row order.
   LinkedList valuesTCPLst = handler.getOriginTCPValues();
   LinkedList valuesUDPLst = handler.getOriginUDPValues();
   
   for (i=0;i<valuesTCPLst.size();i++) {
      
      String errorMsg = "";
      
      String allTcpVal = valuesTCPLst.get(i).toString();
      String allUdpVal = valuesUDPLst.get(i).toString();
      // The first token is the line identifier used to match the submitted "id;value" pairs, and
      // the second is the original value.
      String line = Helper.getToken(allTcpVal,";",1);
      String newTcpVal = Helper.getToken(allTcpVal,";",2);
      String newUdpVal = Helper.getToken(allUdpVal,";",2);

      // A non-null result means the protocol setting of that line was changed in the form.
      String newImpTcpVal = Helper.getNewChangedEntry(line,newTcpVal,Helper.convertArrToList(valuesTCP),";");
      String newImpUdpVal = Helper.getNewChangedEntry(line,newUdpVal,Helper.convertArrToList(valuesUDP),";");
      
      // The port name comes from the same index in the original values, so this assumes those
      // lists are aligned with the TCP list.
      String portName = Helper.getToken(handler.getOriginValues().get(i).toString(),";",2);  
     
      // A protocol change is refused only when the port belongs to a group, since groups carry a
      // fixed protocol; ports outside groups may change freely.
      if (newImpTcpVal != null || newImpUdpVal != null) {
      
         LinkedList portGroups = getPortGroupsAffected(portName,control); 
         LinkedList showGroups = new LinkedList();
      
         for (int j=0;j<portGroups.size();j++) {                                 
            showGroups.add(control.getLangSession().getText("groupDefinition")+": "+portGroups.get(j).toString());
         }
                            
         if (showGroups.size() > 0) {
           errorMsg = errorMsg+HTMLTags.formatErrorList(showGroups);
         }

         if (!Helper.isBlank(errorMsg)) {
           request.getSession().setAttribute(ERR_DELETE,"true");
           errorMsg = control.getLangSession().getText("protocolChangeNotAllowed")+errorMsg;
           // The error row is i+1, the row position in the original list, not a looked-up index.
           msgHandler.addUntranslatedError("portServiceName_1_"+(i+1),errorMsg);
         }
      }
   }
   
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
              
   // All checks passed; the port list is stored and committed before the rename events are fired.
   handler.setPortlistValues(values,control);
   handler.commitHandler(control);
   
   // Jetzt muesen eventuelle Alias-Namensaenderungen bekannt gemacht werden. So dass alle
   // fw Aufrufe entsprechend geaendert werden koennen
   
   String portlistValues[] = Helper.getValueArrOfRequest(request,nrElements, 
                             new String[] {FirewallAliasConfigHandler.IDENT_NAME,
                                           FirewallAliasConfigHandler.PORT_SERVICE_NAME},";",false,1);
                                                    
   // Renames are detected per original line as in saveInterfaceValues, and fired with "p_" on both
   // names so that the listeners match the rule text.
   LinkedList originValues = handler.getOriginValues();
   
   for (i=0;i<originValues.size();i++) {
         
         String oValues = originValues.get(i).toString();
         String lineNr = Helper.getToken(oValues,";",1);
         String originValue = Helper.getToken(oValues,";",2);
         String newValue = Helper.getNewChangedEntry(lineNr,originValue,
                                                     Helper.convertArrToList(portlistValues),";");
      
         if (newValue != null) {
            LinkedList paramList = new LinkedList();
            paramList.add("p_"+originValue);
            paramList.add("p_"+newValue);
            EventHandler.fireEvent("firewall",PORT_ALIAS_CHANGED_EVENT,paramList,control);
         }
   }
   
   // The script runs after rules and port groups have been rewritten by the events.
   executeScript(control);
      
   return null;   
   }
   
   /**
    * Gibt alle Gruppen zurueck, in denen eines der Aliasnamen vorkommt
    * @return
    * @throws ConfigFileException
    * @throws VetoException
    * @throws ExitCodeException
    * @throws ForbiddenCommandException
    * @throws IOException
    * @throws JDOMException
    * @throws IOException
    * @throws ElementNotFoundException
    * @throws SemanticException
    * @throws SyntaxException
    * @param aliasName
    * @param control
    * @throws LanguageElemNotFoundException
    * @throws MultiplicityException
    */
   public static LinkedList getNetworkGroupsAffected(String aliasName, ControlInfo control) throws ExitCodeException,
                                  ElementNotFoundException, MultiplicityException, 
                                  IOException, VetoException, ConfigFileException,
                                  ForbiddenCommandException, SemanticException, SyntaxException,
                                  java.io.IOException, JDOMException, LanguageElemNotFoundException {
   
   LinkedList networkGroupList;
   String groupName;
   int i;
   int nrElements;
   FirewallAliasConfigHandler handler;
   
   networkGroupList = new LinkedList();
   // The kind-3 handler is read with GROUP_NAME keys; for each group a kind-4 handler opened with
   // the group name is read with GROUP_DETAIL_VALUE keys.
   handler = new FirewallAliasConfigHandler(control,3);
   nrElements = handler.getNrOfElements();
   
   for (i=0;i<nrElements;i++) {
      groupName = handler.getValue(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(i+1)); 
      // A new handler is opened per group, so the cost grows with the number of groups.
      FirewallAliasConfigHandler aliasHandler = new FirewallAliasConfigHandler(control,groupName,4);
      int nrAliases = aliasHandler.getNrOfElements();
      
      for (int j=0;j<nrAliases;j++) {
         String detailValue = aliasHandler.getValue(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+(j+1));
         // Detail values are compared to the plain name; a group containing the alias twice is
         // still listed once.
         if (detailValue.equals(aliasName) && !networkGroupList.contains(groupName)) {
            networkGroupList.add(groupName);
         }   
      }   
   }

   return networkGroupList;
   }
   
   /**
    * Gibt alle Gruppen zurueck, in denen eines der Aliasnamen vorkommt
    * @return
    * @throws ConfigFileException
    * @throws VetoException
    * @throws ExitCodeException
    * @throws ForbiddenCommandException
    * @throws IOException
    * @throws JDOMException
    * @throws IOException
    * @throws ElementNotFoundException
    * @throws SemanticException
    * @throws SyntaxException
    * @param aliasName
    * @param control
    * @throws LanguageElemNotFoundException
    * @throws MultiplicityException
    */
   public static LinkedList getPortGroupsAffected(String aliasName, ControlInfo control) throws ExitCodeException,
                                  ElementNotFoundException, MultiplicityException, 
                                  IOException, VetoException, ConfigFileException,
                                  ForbiddenCommandException, SemanticException, SyntaxException,
                                  java.io.IOException, JDOMException, LanguageElemNotFoundException {
   
   LinkedList portGroupList;
   String groupName;
   int i;
   int nrElements;
   FirewallAliasConfigHandler handler;
   
   portGroupList = new LinkedList();
   // Same scan as getNetworkGroupsAffected, over the handler kinds 5 and 6.
   handler = new FirewallAliasConfigHandler(control,5);
   nrElements = handler.getNrOfElements();
   
   for (i=0;i<nrElements;i++) {
      groupName = handler.getValue(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(i+1)); 
      FirewallAliasConfigHandler aliasHandler = new FirewallAliasConfigHandler(control,groupName,6);
      int nrAliases = aliasHandler.getNrOfElements();
      
      for (int j=0;j<nrAliases;j++) {
         String detailValue = aliasHandler.getValue(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+(j+1));
         // Returns group names in the order they are listed; the list is empty when no group
         // contains the alias.
         if (detailValue.equals(aliasName) && !portGroupList.contains(groupName)) {
            portGroupList.add(groupName);
         }   
      }   
   }

   return portGroupList;
   }
   
   private final void updatePortGroupDefinitions(String oldPortName,String newPortName,ControlInfo control) throws ExitCodeException,
                                  ElementNotFoundException, MultiplicityException, 
                                  IOException, VetoException, ConfigFileException,
                                  ForbiddenCommandException, SemanticException, SyntaxException,
                                  java.io.IOException, JDOMException, LanguageElemNotFoundException {
   
   // The prefixes are removed because group details hold plain names, while the event carries "p_"
   // names.
   oldPortName = FirewallAliasConfigHandler.cutPrefix(oldPortName,false);
   newPortName = FirewallAliasConfigHandler.cutPrefix(newPortName,false);
   
   // Only groups that contain the old name are rewritten; the others keep their definitions.
   LinkedList groupList = getPortGroupsAffected(oldPortName,control);
   
   for (int i=0;i<groupList.size();i++) {
      FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(control,groupList.get(i).toString(),6);
      int size = handler.getNrOfElements();
      LinkedList valueList = new LinkedList();
      // The group's protocol is read first and passed back unchanged, since the setter takes the
      // protocol along with the members.
      String protocol = getProtocolOfPortGroup(groupList.get(i).toString(),control);
      
      for (int j=1;j<=size;j++) {
         String value = handler.getValue(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+j);
         String toUse = value;

         // Members are copied in order, with only the old name swapped. For example, [http, https]
         // with http renamed to www becomes [www, https].
         if (value.equals(oldPortName)) {
            toUse = newPortName;
         }
         
         valueList.add(toUse);
      }
 
      // Each group is stored and committed on its own, right after its members are rebuilt.
      handler.setPortGroupDetailValues(groupList.get(i).toString(),protocol,Helper.convertListToStringArr(valueList),control);
      handler.commitHandler(control);
   }
   }
   
   private final void updateNetworkGroupDefinitions(String oldValue,String newValue,ControlInfo control) throws ExitCodeException,
                                  ElementNotFoundException, MultiplicityException, 
                                  IOException, VetoException, ConfigFileException,
                                  ForbiddenCommandException, SemanticException, SyntaxException,
                                  java.io.IOException, JDOMException, LanguageElemNotFoundException {
   
   // Same procedure as updatePortGroupDefinitions, but without a protocol; the prefix is stripped
   // because group details hold plain host names.
   oldValue = FirewallAliasConfigHandler.cutPrefix(oldValue,false);
   newValue = FirewallAliasConfigHandler.cutPrefix(newValue,false);
   
   LinkedList groupList = getNetworkGroupsAffected(oldValue,control);
   
   for (int i=0;i<groupList.size();i++) {
      FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(control,groupList.get(i).toString(),4);
      int size = handler.getNrOfElements();
      LinkedList valueList = new LinkedList();
      
      for (int j=1;j<=size;j++) {
         String value = handler.getValue(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+j);
         String toUse = value;

         if (value.equals(oldValue)) {
            toUse = newValue;
         }
         
         valueList.add(toUse);
      }
 
      // Each affected group gets its full member list back, with only the renamed entry changed.
      handler.setNetworkGroupDetailValues(groupList.get(i).toString(),Helper.convertListToStringArr(valueList),control);
      handler.commitHandler(control);
   }
   }

   /*!!
      Es werden die Eingaben auf der Modulspezifischen Seite fuer die hostNetGroupListe in der 
      FirewallConfigHandler gespeichert.
      
      @param request
      @param control
   */
   public ErrorMsgHandler saveHostNetValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
                                            ControlInfo control, int nrElements) 
                                            throws ExitCodeException, NoEventSpecifiedException,
                                                   NoSuchModuleException, ElementNotFoundException, 
                                                   MultiplicityException, IOException, VetoException,
                                                   ConfigFileException, ForbiddenCommandException, 
                                                   SemanticException, SyntaxException, 
                                                   java.io.IOException, JDOMException, 
                                                   LanguageElemNotFoundException {
   int i;
   
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
   
   // Diese Werte muessen ausgewertet werden. Wird auch fuer das setzen der 
   // Hostaliasnamen benutzt.
   
   String[] keyArr = {FirewallAliasConfigHandler.HOST_ALIAS,FirewallAliasConfigHandler.HOST_ALIAS_VALUE};
   
   // Each row is "alias;value", used both for checking and for storing below.
   String[] values = Helper.getValueArrOfRequest(request,nrElements, keyArr,";",false,1);
   
   // pruefen ob die hinzugefuegten Hostaliasnamen korrekt sind.
   
   String[] serviceNameArr = Helper.getValueArrOfRequest(request, nrElements, 
                             new String[] {FirewallAliasConfigHandler.HOST_ALIAS},";",false,1);
   
   // Duplicate alias names are reported at the first duplicated row found.
   i = Helper.checkMultipleValues(serviceNameArr);
   
   if (i != -1) {
      
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.HOST_ALIAS+"_1_"+(i+1),"doubleEntry");
   }
   
   // Pruefe ob gelschte Hosts auch in Gebrauch sind
   
   String[] identValues = Helper.getValueArrOfRequest(request, nrElements, 
                                         new String[] {FirewallAliasConfigHandler.IDENT_NAME},"",false,1);
   
   // Deleted rows are origin entries without a submitted identifier, each given as "id;name".
   LinkedList deletedValues = Helper.getDeletions(handler.getOriginValues(),Helper.convertArrToList(identValues));
   
   for (i=0;i<deletedValues.size();i++) {
      
      String value,errorMsg;
      
      errorMsg = "";
      
      value = deletedValues.get(i).toString();
      value = Helper.getToken(value,";",2);
      // Rules reference host aliases with a "h_" prefix, so both counts use the prefixed name.
      int counter = countOccurenceInRules(true,HOST_ALIASES_IDENT,true,"h_"+value);
      int counterNat = countOccurenceInRules(false,HOST_ALIASES_IDENT,true,"h_"+value);
      int index = Helper.getIndex(Helper.convertListToStringArr(handler.getOriginAliases()), value);
      
      if (counter > 0 || counterNat > 0) {
         if (counter > 0) {
            LinkedList errList = Helper.getSingleList(counter+" "+
                           control.getLangSession().getText("errFirewallRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
         }
         
         if (counterNat > 0) {
            LinkedList errList = Helper.getSingleList(counterNat+" "+
                 control.getLangSession().getText("errNatRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
         }
         
         // The session flag is set as soon as any rule uses the alias, before the group check.
         request.getSession().setAttribute(ERR_DELETE,"true");
      } 
      
      // Network groups hold plain host names, so the lookup uses the name without prefix.
      LinkedList netGroups = getNetworkGroupsAffected(value,control);
      LinkedList showGroups = new LinkedList();
      
      for (int j=0;j<netGroups.size();j++) {                                 
            showGroups.add(control.getLangSession().getText("groupDefinition")+": "+netGroups.get(j).toString());
      }
                            
      if (showGroups.size() > 0) {
         errorMsg = errorMsg+HTMLTags.formatErrorList(showGroups);
      }
                            
      // Unlike the interface check, a group membership alone also refuses the deletion; the error
      // goes to the alias row's original position.
      if (!Helper.isBlank(errorMsg)) {
         request.getSession().setAttribute(ERR_DELETE,"true");        
         errorMsg = control.getLangSession().getText("valueDeleteNotAllowed")+errorMsg;
         msgHandler.addUntranslatedError("aliasName_1_"+(index+1),errorMsg);    
      }   
   }
   
   // Duplicate and deletion errors both stop the save; nothing has been written at this point.
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }

   // The values are stored and committed before the rename events, since the listeners rewrite the
   // script and the group definitions.
   handler.setHostNetValues(values,control);
   handler.commitHandler(control);
   
   // Nachbehandlung um alle Aliesnamenseteranderungen mitbekanntzumachen.
   
   String valuesAliases[] = Helper.getValueArrOfRequest(request,nrElements, 
                             new String[] {FirewallAliasConfigHandler.IDENT_NAME,
                                           FirewallAliasConfigHandler.HOST_ALIAS},";",false,1);
                                                    
   LinkedList originValues = handler.getOriginValues();
   
   for (i=0;i<originValues.size();i++) {
         
         String oValues = originValues.get(i).toString();
         String lineNr = Helper.getToken(oValues,";",1);
         String originValue = Helper.getToken(oValues,";",2);
         
         String newValue = Helper.getNewChangedEntry(lineNr,originValue,
                                                     Helper.convertArrToList(valuesAliases),";");
      
         if (newValue != null) {
            LinkedList paramList = new LinkedList();
            // Both names are prefixed with "h_" so that event() matches them against the source
            // and destination address fields.
            paramList.add("h_"+originValue);
            paramList.add("h_"+newValue);
            EventHandler.fireEvent("firewall",HOST_NET_ALIAS_CHANGED_EVENT,paramList,control);
         }
   }
   
   // The script runs once, after all events have been handled.
   executeScript(control);
      
   return null;   
   }
   
   public static LinkedList getHostNetAliasList(ControlInfo control) throws MultiplicityException, 
                             LanguageElemNotFoundException, JDOMException, java.io.IOException,
                             ElementNotFoundException, ConfigFileException {
                             
   FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(control,2);
   int nr = handler.getNrOfElements();
   
   LinkedList retList = new LinkedList();
   
   for (int i=0;i<nr;i++) {
      // Plain alias names without prefix, in stored order; the fields are read from 1 to the
      // number of elements.
      retList.add(handler.getValue(FirewallAliasConfigHandler.HOST_ALIAS+"_1_"+(i+1)));
   }
   
   return retList;
   }
   
   public static LinkedList getNetworkGroupList(ControlInfo control) throws MultiplicityException, 
                             LanguageElemNotFoundException, JDOMException, java.io.IOException,
                             ElementNotFoundException, ConfigFileException {
                             
   FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(control,3);
   int nr = handler.getNrOfElements();
   
   LinkedList retList = new LinkedList();
   
   for (int i=0;i<nr;i++) {
      // Plain group names without the "g_" prefix used in rules.
      retList.add(handler.getValue(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(i+1)));
   }

   return retList;
   }
   
   public static LinkedList getPortGroupList(String protocol,ControlInfo control) throws MultiplicityException, 
                             LanguageElemNotFoundException, JDOMException, java.io.IOException,
                             ElementNotFoundException, ConfigFileException {
                             
   FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(control,5);
   int nr = handler.getNrOfElements();
   
   LinkedList retList = new LinkedList();
   
   for (int i=0;i<nr;i++) {
      String prot = handler.getValue(FirewallAliasConfigHandler.PORT_GROUP_PROTOCOL+"_1_"+(i+1));
      // Only "TCP" or "UDP" filter by exact protocol; any other value, such as "both", returns
      // every group.
      if (protocol.equals("TCP") || protocol.equals("UDP")) {
         if (prot.equals(protocol)) {
            retList.add(handler.getValue(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(i+1)));
         }
      } else {
         retList.add(handler.getValue(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(i+1)));
      }
   }

   return retList;
   }
   
   public ErrorMsgHandler savePortGroupOverviewValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
      ControlInfo control,int nrElements) 
      throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, java.io.IOException, JDOMException, LanguageElemNotFoundException {
      
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
                             
   String keys[] = {FirewallAliasConfigHandler.GROUP_NAME,
                    FirewallAliasConfigHandler.GROUP_VALUE};
                             
   // Each row is "name;value", stored as a whole once the deletion check passes.
   String[] values = Helper.getValueArrOfRequest(request,nrElements, keys,";",false,1);
  
   
   String[] nameValues = Helper.getValueArrOfRequest(request, 
                             nrElements, new String[] {FirewallAliasConfigHandler.GROUP_NAME},"",false,1);
   
   // Here the original values are compared whole to the submitted names, without splitting off an
   // identifier token.
   LinkedList deletedValues = Helper.getDeletions(handler.getOriginValues(),Helper.convertArrToList(nameValues));
   
   for (int i=0;i<deletedValues.size();i++) {
   
      String errorMsg,groupName;
      
      errorMsg = "";
      // Rules reference port groups with "s_"; the first count scans filter rules and the second
      // NAT rules.
      groupName = deletedValues.get(i).toString();
      int counterInput = countOccurenceInRules(true,PORT_GROUP_ALIASES_IDENT,true,"s_"+groupName);
      int counterOutput = countOccurenceInRules(false,PORT_GROUP_ALIASES_IDENT,true,"s_"+groupName);
      
      if (counterInput > 0 || counterOutput > 0) {
         // The error row is the group's position among the original values, plus one.
         int index = Helper.getIndex(Helper.convertListToStringArr(handler.getOriginValues()), groupName);
         errorMsg = control.getLangSession().getText("valueDeleteNotAllowed");
         if (counterInput > 0) {
            LinkedList errList = Helper.getSingleList(counterInput+" "+control.getLangSession().getText("errFirewallRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);          
         }
         
         if (counterOutput > 0) {
            LinkedList errList = Helper.getSingleList(counterOutput+" "+control.getLangSession().getText("errNatRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
         }
         msgHandler.addUntranslatedError(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(index+1),errorMsg);
         request.getSession().setAttribute(ERR_DELETE,"true");
      }
   }
   
   // No rename events follow on this page; only deletions are checked.
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
   

   
   // The overview is stored, committed and applied by running the script.
   handler.setPortGroupOverviewValues(values,control);
   
   handler.commitHandler(control);
   executeScript(control);
   
   return null;
   }
    
   public ErrorMsgHandler saveNetworkGroupOverviewValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
      ControlInfo control,int nrElements) 
      throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, java.io.IOException, JDOMException, LanguageElemNotFoundException {
                                
   int i;
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
   
   String keys[] = {FirewallAliasConfigHandler.GROUP_NAME,
                    FirewallAliasConfigHandler.GROUP_VALUE};
                             
   String[] values = Helper.getValueArrOfRequest(request,nrElements, keys,";",false,1);
  
   String[] nameValues = Helper.getValueArrOfRequest(request, 
                             nrElements, new String[] {FirewallAliasConfigHandler.GROUP_NAME},"",false,1);
   
   // Same procedure as the port group overview, with deletions found by comparing whole original
   // values to the submitted names.
   LinkedList deletedValues = Helper.getDeletions(handler.getOriginValues(),Helper.convertArrToList(nameValues));
   
   for (i=0;i<deletedValues.size();i++) {
   
      String errorMsg,groupName;
      
      errorMsg = "";
      groupName = deletedValues.get(i).toString();
      // Network groups appear in rules with a "g_" prefix, in the source and destination address
      // fields.
      int counterInput = countOccurenceInRules(true,NET_GROUP_ALIASES_IDENT,true,"g_"+groupName);
      int counterOutput = countOccurenceInRules(false,NET_GROUP_ALIASES_IDENT,true,"g_"+groupName);
      
      if (counterInput > 0 || counterOutput > 0) {
         int index = Helper.getIndex(Helper.convertListToStringArr(handler.getOriginValues()), groupName);
         errorMsg = control.getLangSession().getText("valueDeleteNotAllowed");
         if (counterInput > 0) {
            LinkedList errList = Helper.getSingleList(counterInput+" "+control.getLangSession().getText("errFirewallRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);          
         }
         
         if (counterOutput > 0) {
            LinkedList errList = Helper.getSingleList(counterOutput+" "+control.getLangSession().getText("errNatRules"));
            errorMsg = errorMsg+HTMLTags.formatErrorList(errList);
         }
         
         msgHandler.addUntranslatedError(FirewallAliasConfigHandler.GROUP_NAME+"_1_"+(index+1),errorMsg);
         request.getSession().setAttribute(ERR_DELETE,"true");
      }
   }
   
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }

   // The overview is stored only after no deleted group is still used by a rule.
   handler.setNetworkGroupOverviewValues(values,control);
   
   handler.commitHandler(control);
   executeScript(control);
   
   return null;
   }
   
   public ErrorMsgHandler savePortGroupDetailValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
      ControlInfo control,int nrElements) 
      throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, java.io.IOException, JDOMException, LanguageElemNotFoundException {
      
   int i;
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
                             
   String key[] = {FirewallAliasConfigHandler.GROUP_DETAIL_VALUE};
                             
   // Member names are read one per row; groupName and protocol come from single request fields.
   String[] values = Helper.getValueArrOfRequest(request,nrElements, key,"",false,1);
   
   String groupName = request.getParameter(FirewallAliasConfigHandler.GROUP_NAME);
   String protocol = request.getParameter(FirewallAliasConfigHandler.PORT_GROUP_PROTOCOL);
   
   // A member listed twice is reported at the first duplicated row.
   i = Helper.checkMultipleValues(values);
   
   if (i != -1) {
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+(i+1),"doubleEntry");
   }
   
   // The name is checked with the port group prefix; if the handler reports it as existing, the
   // save is refused at the GROUP_NAME field.
   if (handler.groupNameExists(FirewallAliasConfigHandler.PORT_GROUP_PREFIX+groupName)==true) {
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.GROUP_NAME,"groupAlreadyExists");
   }
 
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
   
   for (i=0;i<values.length;i++) {
   	// Each member's protocol is looked up from the port list. A port whose result equals TCP_UDP
   	// fits any group, and any other port must match the group's protocol.
   	String checkProtocol = getProtocolOfPort(values[i],control);
    if (checkProtocol.equals(FirewallAliasConfigHandler.TCP_UDP) == false) {
       if (checkProtocol.equals(protocol) == false) {
          // The message appends the required protocol, so the user sees which one the group
          // expects.
          String errMsg = control.getLangSession().getText("portGroupProtocolError");
          errMsg = errMsg+" "+protocol;
          msgHandler.addUntranslatedError(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+(i+1),errMsg);
       }
    	}
   }
   
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }

   // The group is stored and committed before a rename event, so the listeners read the stored
   // definitions.
   handler.setPortGroupDetailValues(groupName,protocol,values,control);
   handler.commitHandler(control);

   // When the request's name differs from handler.getGroupName(), the handler's name is sent as
   // the old name and the request's name as the new one, both with "s_".
   if (groupName.equals(handler.getGroupName()) == false) {
      LinkedList params = new LinkedList();
      
      params.add("s_"+handler.getGroupName());
      params.add("s_"+groupName);
      
      // event() then rewrites the rule ports that refer to the old group.
      EventHandler.fireEvent("firewall",PORT_GROUP_ALIAS_CHANGED_EVENT,params,control);
   }
   
   executeScript(control);
   
   return null;
   }
   
   public ErrorMsgHandler saveNetworkGroupDetailValues(FirewallAliasConfigHandler handler, HttpServletRequest request,
      ControlInfo control,int nrElements) 
      throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, java.io.IOException, JDOMException, LanguageElemNotFoundException {
      
   int i;
   ErrorMsgHandler msgHandler = new ErrorMsgHandler();
                             
   String key[] = {FirewallAliasConfigHandler.GROUP_DETAIL_VALUE};
                             
   String[] values = Helper.getValueArrOfRequest(request,nrElements, key,"",false,1);
   
   String groupName = request.getParameter(FirewallAliasConfigHandler.GROUP_NAME);
   
   i = Helper.checkMultipleValues(values);
   
   if (i != -1) {
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.GROUP_DETAIL_VALUE+"_1_"+(i+1),"doubleEntry");
   }
   
   // Same existence check as for port groups, with the network group prefix.
   if (handler.groupNameExists(FirewallAliasConfigHandler.NET_GROUP_PREFIX+groupName)==true) {
         msgHandler.addTranslatedError(FirewallAliasConfigHandler.GROUP_NAME,"groupAlreadyExists");
   }
 
   if (msgHandler.size() > 0) {
      // wenn Fehler aufgetreten sind, dabnndann sind alle vom Benutzer eingegebenen Werte
      // nicht mehr korrekt
      return msgHandler;
   }
   handler.setNetworkGroupDetailValues(groupName,values,control);
   handler.commitHandler(control);

   // A rename is announced with "g_" names, so event() rewrites the address fields of the rules.
   if (groupName.equals(handler.getGroupName()) == false) {
      LinkedList params = new LinkedList();
      
      params.add("g_"+handler.getGroupName());
      params.add("g_"+groupName);
      
      EventHandler.fireEvent("firewall",NET_GROUP_ALIAS_CHANGED_EVENT,params,control);
   } 
   
   executeScript(control);
   
   return null;
   }
   
   
   /*!!
      Es werden die Eingaben auf der Modulspezifischen Seite in der FirewallHandler Config gespeichert.
      
      @param request
      @param control
   */
   public void saveOverviewValues(FirewallConfigHandler handler, HttpServletRequest request,
                                  ControlInfo control,int nrElements) 
                                  throws ExitCodeException, NoEventSpecifiedException,
                                         NoSuchModuleException, ElementNotFoundException,
                                         MultiplicityException, IOException, VetoException, 
                                         ConfigFileException, ForbiddenCommandException, 
                                         SemanticException , SyntaxException , 
                                         java.io.IOException , JDOMException , 
                                         LanguageElemNotFoundException {
   
      // Only the line numbers of the submitted rows are read; the handler decides what they mean.
      String[] values = Helper.getValueArrOfRequest(request,nrElements, 
                                                    new String[]{"lineNr"},"",true,1);
   
      // The overview values are stored, then the file is closed, committed and the script run, in
      // that order.
      handler.setOverviewValues(values,control);
      
      handler.closeFile();
      handler.commit(control);
      
      executeScript(control);
   }
   
   public static String getProtocolOfPort(String serviceName,ControlInfo control) 
                        throws MultiplicityException, LanguageElemNotFoundException, JDOMException,
                               java.io.IOException, ElementNotFoundException, ConfigFileException {
   FirewallAliasConfigHandler fwahandler= new FirewallAliasConfigHandler(control,1);
   
   int size = fwahandler.getNrOfElements();
   
   // Scans the port aliases in order; the first name match decides.
   for (int i=1;i<=size;i++) {
      String name = fwahandler.getValue(FirewallAliasConfigHandler.PORT_SERVICE_NAME+"_1_"+i);
      
      if (name.equals(serviceName)) {
      String tcpPort = fwahandler.getValue(FirewallAliasConfigHandler.TCP_PORT+"_1_"+i);
      String udpPort = fwahandler.getValue(FirewallAliasConfigHandler.UDP_PORT+"_1_"+i);
      
      // Both protocols present give "TCP-UDP", otherwise "TCP" or "UDP". A matching entry with
      // neither lets the scan continue.
      if (tcpPort != null && udpPort != null) {
         return "TCP-UDP";
      }
      
      if (tcpPort != null) {
         return "TCP";
      }
      
      if (udpPort != null) {
         return "UDP";
      }
      }
   }
   // Null when no port alias carries the given name.
   return null;
   }
   
   public static String getProtocolOfPortGroup(String serviceName,ControlInfo control) 
                        throws MultiplicityException, LanguageElemNotFoundException, JDOMException,
                               java.io.IOException, ElementNotFoundException, ConfigFileException {
   FirewallAliasConfigHandler fwahandler= new FirewallAliasConfigHandler(control,serviceName,6);
   
   // The group handler holds a single protocol field, read without the "_1_" index suffix.
   return fwahandler.getValue(FirewallAliasConfigHandler.PORT_GROUP_PROTOCOL);
   }
   
	/* (Kein Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
	   // Fixed label for the module, used wherever the module object is printed.
	   return "Firwallmodul";
		}

	/**
		Diese Funktion dient dazu die Portnamenliste entsprechend auf Sourceport zu setzen
	*/
	
public static void setSourcePort(HttpServletRequest request,Iptables iptable,ErrorMsgHandler msgHandler) {

   // Missing parameters become empty strings, so the comparisons below never see null.
   String srcPort = Helper.nullToValue(request.getParameter("sourcePort"),"");
   String srcPortRange = Helper.nullToValue(request.getParameter("sourcePortRange"),"");
   // Only the part before "/" counts: "p_ssh/22" gives "p_ssh".
   String value = Helper.getToken(srcPort,"/",1);
   
   // A value of "0" is the placeholder entry and is flagged. Errors are only recorded when a
   // handler is given, but the port is always set.
   if (value.equals("0") && msgHandler != null) {
      msgHandler.addTranslatedError("sourcePort","notUseDummy");
   }
   
   if (Helper.isBlank(srcPortRange) && value.equals(Firewall.CUSTOM) && msgHandler != null) {
      msgHandler.addTranslatedError("sourcePortRange","customPortRangeMissing");
   }
   
   // ANY clears the port. An alias is stored with the flag true, and CUSTOM stores the typed range
   // with false.
   if (value.equals(Firewall.ANY)) {
      iptable.setSourcePort("",false);
   } else {
      if (!value.equals(Firewall.ANY) && !value.equals(Firewall.CUSTOM)) {
         iptable.setSourcePort(value,true);
      } else {
         iptable.setSourcePort(srcPortRange,false);
      }
   }
}

	/**
		Diese Funktion dient dazu die Portnamenliste entsprechend auf Destport zu setzen
	*/
	
public static void setDestPort(HttpServletRequest request,Iptables iptable,ErrorMsgHandler msgHandler) {

   // Same handling as setSourcePort, for the destination port fields.
   String destPort = Helper.nullToValue(request.getParameter("destinationPort"),"");
   String destPortRange = Helper.nullToValue(request.getParameter("destinationPortRange"),"");
   String value = Helper.getToken(destPort,"/",1);
   
   // Alle Dummyeintrge muessen entfernt werden
   
   if (value.equals("0") && msgHandler != null) {
      msgHandler.addTranslatedError("destinationPort","notUseDummy");
   }
   
   if (Helper.isBlank(destPortRange) && value.equals(Firewall.CUSTOM) && msgHandler != null) {
      msgHandler.addTranslatedError("destinationPortRange","customPortRangeMissing");
   }
   
   // ANY clears the destination port, an alias is stored with the flag true, and CUSTOM stores the
   // typed range.
   if (value.equals(Firewall.ANY)) {
      iptable.setDestPort("",false);
   } else {
      if (!value.equals(Firewall.ANY) && !value.equals(Firewall.CUSTOM)) {
         iptable.setDestPort(value,true);
      } else {
         iptable.setDestPort(destPortRange,false);
      }
   }
}

   public static String convertToAny(String value) {
      
      // A blank value becomes ANY; any other text is returned unchanged.
      if (Helper.isBlank(value)) {
         return ANY;
      } 
      return value;
   }
   
	/**
		Diese Funktion dient dazu die Quell-IP bzw. den Quellhostalias zu setzen
	*/
	
public static void setSourceValue(HttpServletRequest request,Iptables iptable,ErrorMsgHandler msgHandler) {

   // Missing parameters become empty strings before any comparison.
   String ipAddress = Helper.nullToValue(request.getParameter("sourceIpAddress"),"");
   String ipHostAlias = Helper.nullToValue(request.getParameter("sourceIpHostAlias"),"");
 
   // A host alias of "0" is the placeholder and is flagged, as is CUSTOM with no address typed.
   if (ipHostAlias.equals("0") && msgHandler != null) {
      msgHandler.addTranslatedError("sourceIpHostAlias","notUseDummy");
   }
   
   if (Helper.isBlank(ipAddress) && ipHostAlias.equals(Firewall.CUSTOM) && msgHandler != null) {
      msgHandler.addTranslatedError("sourceIpAddress","customIPNetMissing");
   }
   
   // ANY clears the source with null, while setDestValue clears the destination with an empty
   // string. An alias is stored with the flag true, and CUSTOM stores the typed address.
   if (ipHostAlias.equals(Firewall.ANY)) {
      iptable.setSourceIP(null,false);
   } else {  
      if (!ipHostAlias.equals(Firewall.ANY) && !ipHostAlias.equals(Firewall.CUSTOM)) {
         iptable.setSourceIP(ipHostAlias,true);   
      } else {
         iptable.setSourceIP(ipAddress,false);
      }
   }
}

	/**
		Diese Funktion dient dazu die Ziel-IP bzw. den Zielhostalias zu setzen
	*/
	
public static void setDestValue(HttpServletRequest request,Iptables iptable,ErrorMsgHandler msgHandler) {

   String ipAddress = Helper.nullToValue(request.getParameter("destIpAddress"),"");
   String ipHostAlias = Helper.nullToValue(request.getParameter("destIpHostAlias"),"");
     
   if (ipHostAlias.equals("0") && msgHandler != null) {
      msgHandler.addTranslatedError("destIpHostAlias","notUseDummy");
   }
   
   if (Helper.isBlank(ipAddress) && ipHostAlias.equals(Firewall.CUSTOM) && msgHandler != null) {
      msgHandler.addTranslatedError("destIpAddress","customIPNetMissing");
   }
   
   // ANY clears the destination, an alias is stored with the flag true, and CUSTOM stores the
   // typed address.
   if (ipHostAlias.equals(Firewall.ANY)) {
      iptable.setDestIP("",false);
   } else {  
      if (!ipHostAlias.equals(Firewall.ANY) && !ipHostAlias.equals(Firewall.CUSTOM)) {
         iptable.setDestIP(ipHostAlias,true);   
      } else {
         iptable.setDestIP(ipAddress,false);
      }
   }
}

	/**
		Diese Funktion dient dazu in einer Liste von Portaliasnamen den uebergebenen String zu suchen.
		Wenn er gefunden wird, dann wird er mit p_ prefix erganzst und zurueckgegeben, ansonsten 
		wird CUSTOM zurueckgegeben
		
		@param sourceString
		@param portAliasListe
	*/
	
	public static String getPortAlias(String sourceString,LinkedList portAliasListe,LinkedList groupList) {
	   // Entries look like "ssh/22". The part before "/" is prefixed with "p_", so a sourceString
	   // of "p_ssh" returns "p_ssh/22".
	   for (int i=0;i<portAliasListe.size();i++) {
	   String actString = portAliasListe.get(i).toString();
	   String portAlias = "p_"+Helper.getToken(actString,"/",1);
	   // The check for "/" after the first character skips entries without a number part.
	   if (actString.indexOf("/") > 0 && portAlias.equals(sourceString)) {
	      return "p_"+actString;
	   }
	   }
	   
	   // Port groups match on their "s_" name and return the given string unchanged.
	   for (int i=0;i<groupList.size();i++) {
	      String grpName = "s_"+groupList.get(i);
	      if (grpName.equals(Helper.nullToValue(sourceString,""))) {
	         return sourceString;
	      }
	   }
	   
	   // Anything not found, including null, falls back to CUSTOM.
	   return CUSTOM;
	}

	/**
	   Diese Funktion dient dazu um rauszufinden ob der Parameter sourceString in einer Liste von Portnamen vorkommt
	*/
	
	public static boolean isInPortList(String[] values,String sourceString) {
	   int i;
	   
	   // Same matching as getPortAlias over an array: true when some "name/number" entry prefixed
	   // with "p_" equals sourceString.
	   for (i=0;i<values.length;i++) {
	      String actString = values[i];
	      String portAlias = "p_"+Helper.getToken(actString,"/",1);
	      if (actString.indexOf("/") > 0 && portAlias.equals(sourceString)) {
	         return true;
	      }
	   }
	   
	   return false;   
	}
	
	/**
		Diese Funktion gibt den korrekten Hostalias Namen zurueck.
		
		@param sourceString der Parameter ist ein Aliasname der ueberprueft werden soll	
		@param hostAliasList Alle verfuegbaren Hostaliesnamen
		@param networkGroupList Alle verfuegbaren Hostnetzwerkgruppennamen
	*/
	
	public static String getHostNetGroupValue(String sourceString,LinkedList hostAliasList,LinkedList networkGroupList) {

	   // A blank value is treated as custom, not as a missing alias.
	   if (Helper.isBlank(sourceString)) {
	      return CUSTOM;
	   }
	   
	   // Host aliases are matched with "h_" and network groups with "g_". A match returns the
	   // input unchanged, so "h_web" stays "h_web", and anything else falls back to CUSTOM.
	   for (int i=0;i<hostAliasList.size();i++) {
	   String hostAlias = "h_"+hostAliasList.get(i).toString();
	   if (hostAlias.equals(Helper.nullToValue(sourceString,""))) {
	      return sourceString;
	      }
	   }
	   
	   for (int i=0;i<networkGroupList.size();i++) {
	      String netGrp = "g_"+networkGroupList.get(i).toString();
	      if (netGrp.equals(Helper.nullToValue(sourceString,""))) {
	         return sourceString;
	      }
	   }
	   
	   return CUSTOM;
	}
	
   /**
      Gibt "!" zurueck, wenn der String nicht leer ist, sonst einen leeren String.
   */
   
   public static String checkForNegation(String srcString) {
      
      // Any non-blank text, even "no", gives "!"; only a blank string gives "".
      if (Helper.isBlank(srcString)) {
         return "";
      }
      return "!";
   }
}
