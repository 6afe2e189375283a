package at.gibraltar.webadmin.modules.dhcp;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
import at.gibraltar.webadmin.base.datainput.IPv4SubnetMask;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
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
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;
import at.gibraltar.webadmin.modules.services.Services;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * This is the DHCP module.
 */
public class DHCP implements ModuleInterface, EventListener {
   
   /** restart DHCP
    * @param info control information
    * @throws LanguageElemNotFoundException if language element not found
    * @throws JDOMException if config file corrupt
    * @throws ExitCodeException if process has exit code x
    * @throws IOException if reading or writing fails
    * @throws ForbiddenCommandException if command is forbidden
    * @throws ConfigFileException if disc access fails
    */
   public void restartService(ControlInfo info) throws LanguageElemNotFoundException, JDOMException, ExitCodeException, IOException, ForbiddenCommandException,
           ConfigFileException {
      // Restarts the dhcp3-server service. Every save path that changes the configuration ends
      // here.
      Services.restartService("dhcp3-server", info, false);
   }
   
   
   /**
    * exports content  
    * @param nameAbbrev abbreviation for ExportedData table
    * @param context control information
    * @throws ElementNotFoundException if element in config not found
    * @throws MultiplicityException if config data too many times present
    * @throws SyntaxException if data illegal
    * @throws SemanticException if "
    * @throws IOException if reading or writing fails
    * @throws ConfigFileException if disc access fails
    * @return the exported data tabely
    */
   public DatatypeHandler[][] getExportData(String nameAbbrev, ControlInfo context)
         throws MultiplicityException, ElementNotFoundException, SyntaxException, SemanticException, IOException, ConfigFileException, Exception {
      // This module exports no data table.
      return null;
   }
   
   /**
    * checks if configured
    * @param context control information
    * @return true if configured
    */
   public boolean isConfigured (ControlInfo context) {
      // This module always reports itself as configured.
      return true;
   }
   
   /**
    * this module is able to listen to events from other modules.
    * please make this method synchronized to avoid problems with multiple threads and parallel events.
    * @param sourceModule the module which send the event.
    * @param eventName the name of the send events.
    * @param eventValues the values of the event notification.
    * @param controlInfo control infos
    * @throws VetoException if we don't want that the other module touches configfiles now.
    * @throws IOException if reading or writing fails
    * @throws ConfigFileException if disc access fails
    * @throws ElementNotFoundException if element in config not found
    * @throws MultiplicityException if config data too many times present
    * @throws IOException if reading or writing fails
    * @throws LanguageElemNotFoundException if language element not found
    * @throws ForbiddenCommandException if command is forbidden
    * @throws ExitCodeException if process has exit code x 
    * @throws JDOMException if config file corrupt
    * @throws SemanticException if config data illegal
    * @throws SyntaxException if config data has illegal syntax
    */
   public void event (String sourceModule,String eventName, LinkedList eventValues, ControlInfo controlInfo) throws VetoException, IOException, ConfigFileException
   , ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException, ForbiddenCommandException, ExitCodeException, SyntaxException, SemanticException {
      Debug.println("DHCP.event "+sourceModule+" - "+eventName);
      // Only the network module's InterfaceChanged event is handled; all other events are logged
      // and ignored.
      if(sourceModule.equals("network") &&(eventName.equals("InterfaceChanged"))) {         
         // The event carries the old interface name at position 0 and the new one at position 1,
         // so it needs at least two values.
         replaceInterfaceNames(eventValues.get(0).toString(),eventValues.get(1).toString(),controlInfo);
      }
   }
   
   
   /**
    * change interface names in the activated interfaces of DHCP
    * @param oldName interface name to replace
    * @param newName interfcae to replace oldName
    * @param controlInfo control infos
    * @throws SyntaxException if config data has illegal syntax
    * @throws SemanticException if config data illegal
    * @throws ExitCodeException if process has exit code x
    * @throws IOException if reading or writing fails
    * @throws ConfigFileException if disc access fails
    * @throws MultiplicityException if config data too many times present
    * @throws LanguageElemNotFoundException if language element not found
    * @throws JDOMException if config file corrupt
    * @throws ElementNotFoundException if element in config not found
    * @throws ForbiddenCommandException if command is forbidden
    */
   private final void replaceInterfaceNames(final String oldName, final String newName, ControlInfo controlInfo ) throws SyntaxException, SemanticException, ExitCodeException, IOException, ConfigFileException
   , MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException, ForbiddenCommandException {
      CommonConfigHandler dhcpDefault=new CommonConfigHandler(ConfigFile.getConfigDir()+"default/dhcp3-server","=","#","\n",false,"");
      String dhcpDeviceString=dhcpDefault.getValue("INTERFACES");
      // INTERFACES is stored quoted, e.g. "eth0 eth1". The quotes become spaces and are trimmed
      // off, leaving plain space-separated names.
      dhcpDeviceString=dhcpDeviceString.replace('"',' ');
      dhcpDeviceString=dhcpDeviceString.trim(); //Delete all whitespace from bothe ends
      String devices="";
      // Tokens are counted from 1. The loop ends when getToken yields null for the index past the
      // last name.
      String savedDevice=Helper.getToken(dhcpDeviceString," ",1);
      int i=1;
      boolean isReplaced=false;
      while(savedDevice != null) {
         i++;
         savedDevice=savedDevice.trim();
         // Only whole names are compared. Example: oldName eth0 and newName lan0 turn "eth0 eth1"
         // into "lan0 eth1". Order and all other names are kept.
         if(savedDevice.equals(oldName)) {
            isReplaced=true;
            devices=devices+newName+" ";
         } else {
            devices=devices+savedDevice+" ";         
         }
         savedDevice=Helper.getToken(dhcpDeviceString," ",i);
      }
      devices=devices.trim();
      if(isReplaced) { //No need to write if nothing was change
         // The value is quoted again, matching the format read above.
         dhcpDefault.setValue("INTERFACES","\""+devices+"\"",controlInfo);
         
         dhcpDefault.closeFile();
         dhcpDefault.commit(controlInfo); 
      }
   }
   
   
   /**
    * gets a data table for the config card line
    * @param actual name of the actual page
    * @param selectedInterface name of the selected interface
    * @param sess the language session
    * @param controlInfo control infos 
    * @throws ExitCodeException if process has exit code x 
    * @throws ElementNotFoundException if element in config not found
    * @throws MultiplicityException if config data too many times present
    * @throws ConfigFileException if disc access fails
    * @throws ForbiddenCommandException if command is forbidden
    * @throws JDOMException if config file corrupt
    * @throws IOException if reading or writing fails
    * @throws LanguageElemNotFoundException if language element not found
    * @return a data table which contains card names and it's real page names
    */
   public LinkedList getCardList (String actual,String selectedInterface, LanguageSession sess, ControlInfo controlInfo) throws ExitCodeException, ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException {
      RegisterCard card;
      LinkedList cardTable=new LinkedList();
      // Card order is fixed: common settings first, then one card per interface, with leases last.
      card=new RegisterCard(sess.getText("commonSettings"),"index.jsp",false,true);
      if(actual.equals("index.jsp"))
         card.selected=true;
      cardTable.add(card);
      Network network=new Network();
      EthernetInfo[] interfaces=network.getEthernetInterfaceList(controlInfo,true);
      for(int i=0;i<interfaces.length;i++) {
         // Interface cards all point to detail.jsp and are told apart by the "device" parameter.
         // The selected card is chosen by interface name, not by page name.
         card=new RegisterCard(interfaces[i].name,"detail.jsp",false,true);
         if(selectedInterface.equals(interfaces[i].name))
            card.selected=true;
         card.addParameter("device",interfaces[i].name);
         cardTable.add(card);
      }
      card=new RegisterCard(sess.getText("dhcpLeases"),"leases.jsp",false,true);
      if(actual.equals("leases.jsp"))
         card.selected=true;
      cardTable.add(card);
      return cardTable;
   }
   
   /**
    * Checks if at least one interface is activated for DHCP
    * @param controlInfo control infos 
    * @throws Exception if it fails...
    * @return true if at least one interface is activated for DHCP
    */
   public static boolean isAnyDHCPActivated(ControlInfo controlInfo) throws Exception {
      Network network=new Network();
      EthernetInfo[] interfaces=network.getEthernetInterfaceList(controlInfo,true);
      for(int interfaceCtr=0 ;interfaceCtr < interfaces.length ;interfaceCtr++) {//search all the interfaces
         DHCPConfigHandler dhcp= new DHCPConfigHandler(interfaces[interfaceCtr].name,controlInfo);
         // Returns at the first interface whose ACTIVATE_DHCP value is "1". An empty interface
         // list gives false. One config handler is opened per interface until a match is found.
         if (dhcp.getValue(DHCPConfigHandler.ACTIVATE_DHCP).equals("1")) {
            return true ;//we found!
         }
      }//for inteface	
      return false;	
   }
   
   /**
    * save common entries
    * @param dhcp config handler
    * @param request servlet request
    * @param controlInfo control infos 
    * @throws ExitCodeException if process has exit code x
    * @throws NoEventSpecifiedException if no event specified
    * @throws NoSuchModuleException if no such module 
    * @throws ElementNotFoundException if element in config not found
    * @throws MultiplicityException if config data too many times present
    * @throws IOException if reading or writing fails
    * @throws VetoException if we don't want that the other module touches configfiles now.
    * @throws ConfigFileException if disc access fails
    * @throws ForbiddenCommandException if command is forbidden
    * @throws IOException if reading or writing fails
    * @throws SemanticException if this data are illegal here
    * @throws SyntaxException if this syntax is illegal here
    * @throws JDOMException if config file corrupt
    * @throws LanguageElemNotFoundException if language element not found
    * @return Error msg handler
    */
   public ErrorMsgHandler saveBasicValues(DHCPConfigHandler dhcp, HttpServletRequest request, ControlInfo controlInfo) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
      // general stuff
      ErrorMsgHandler error;
      error=new ErrorMsgHandler();
      //check for errors
      if(error.size()>0 ) {
         return error;
      }
      //get values from request
      String domainName=Helper.nullToValue(request.getParameter(DHCPConfigHandler.DOMAIN),"");
      //the domain name must not contain characters with a meaning in the dhcpd config syntax
      if(hasConfigSyntaxChar(domainName)) {
         error.addTranslatedError(DHCPConfigHandler.DOMAIN,"semanticError");
         return error;
      }
      //the values of the lease times are in minutes
      String maxTime=Helper.nullToValue(request.getParameter(DHCPConfigHandler.MAX_LEASE_TIME),"");
      String defaultTime=Helper.nullToValue(request.getParameter(DHCPConfigHandler.DEFAULT_LEASE_TIME),"");
      
      //the values in the dhcp config file are in seconds
      int maxTimeInt;
      int defaultTimeInt;
      try {
         maxTimeInt=(new Integer(maxTime)).intValue()*60;
      } catch(NumberFormatException nfe) {
         error.addTranslatedError(DHCPConfigHandler.MAX_LEASE_TIME,"semanticError");
         return error;
      }
      try {
         defaultTimeInt=(new Integer(defaultTime)).intValue()*60;
      } catch(NumberFormatException nfe) {
         error.addTranslatedError(DHCPConfigHandler.DEFAULT_LEASE_TIME,"semanticError");
         return error;
      }
      
      //save values
      dhcp.setBasicValue(DHCPConfigHandler.DOMAIN,domainName,controlInfo);
      dhcp.setBasicValue(DHCPConfigHandler.DEFAULT_LEASE_TIME,(new Integer(defaultTimeInt)).toString(),controlInfo);
      dhcp.setBasicValue(DHCPConfigHandler.MAX_LEASE_TIME,(new Integer(maxTimeInt)).toString(),controlInfo);
      
      //save to disc
      dhcp.commitHandler(controlInfo);
      
      //restart dhcp service
      restartService(controlInfo);
      return null;
   }
   
   /**
    * checks if a value contains characters which end a quoted string or a statement in the dhcpd config
    * @param value the value to check
    * @return true if such a character is found
    */
   private static boolean hasConfigSyntaxChar(String value) {
      for(int i=0;i<value.length();i++) {
         char c=value.charAt(i);
         // A quote or backslash would end or escape a quoted string; ';', braces, '#' and line
         // breaks would end a statement, open a block or start a comment. Any one of them rejects
         // the value.
         if(c=='"' || c=='\\' || c==';' || c=='\n' || c=='\r' || c=='{' || c=='}' || c=='#') {
            return true;
         }
      }
      // An empty value contains none of these characters and gives false.
      return false;
   }
   
   /**saves all the data for a dhcp
    * @param indices indices for page
    * @param dhcp config handler
    * @param request servlet request
    * @param controlInfo control infos
    * @throws ExitCodeException if process has exit code x
    * @throws NoEventSpecifiedException if no event specified
    * @throws NoSuchModuleException if no such module
    * @throws ElementNotFoundException if element in config not found
    * @throws MultiplicityException if config data too many times present
    * @throws IOException if reading or writing fails
    * @throws VetoException if we don't want that the other module touches configfiles now.
    * @throws ConfigFileException if disc access fails
    * @throws ForbiddenCommandException if command is forbidden
    * @throws SyntaxException if config data has illegal syntax
    * @throws IOException if reading or writing fails
    * @throws JDOMException if config file corrupt
    * @throws LanguageElemNotFoundException if language element not found
    * @throws SemanticException if config data illegal
    * @return an errorMsghandler
    */
   public ErrorMsgHandler saveDetailValues(int[] indices, DHCPConfigHandler dhcp, HttpServletRequest request, ControlInfo controlInfo) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
      ErrorMsgHandler error;
      boolean isActivate=false,isCheckboxChanged=false;
      error=new ErrorMsgHandler();
      
      String subnetString=request.getParameter(DHCPConfigHandler.SUBNET);
      String savedDevices=dhcp.getInterfaceValue();
      
      //fetch active interfaces
      savedDevices=savedDevices.replace('"',' ');
      savedDevices=savedDevices.trim(); //Delete all whitespace from bothe ends
      
      Debug.println("DHCP_____________SAVE_DETAIL_VALUE");
      //get the value of the active checkbox
      String temp=Helper.nullToValue(request.getParameter(DHCPConfigHandler.ACTIVATE_DHCP),"0");
      if(!temp.equals(dhcp.originCheckbox))
         isCheckboxChanged=true;
      
      //if checkbox is examined
      if(request.getParameter(DHCPConfigHandler.ACTIVATE_DHCP) != null) {
         //if the interface has not yet been activated
         if(!DHCPConfigHandler.listsDevice(savedDevices,dhcp.getDeviceName())) { //device not found in list
            //seperate interface entries
            if(!Helper.isBlank(savedDevices))
               savedDevices=savedDevices+" "+dhcp.getDeviceName();
            else
               savedDevices=dhcp.getDeviceName();
         }
         // The list is always written back in double quotes, e.g. "eth0 eth1", even when it did
         // not change.
         dhcp.setInterfaceValue("\""+savedDevices+"\"");
         
         //else checkbox is not examined
      } else {
         //deactivate interface
         if(DHCPConfigHandler.listsDevice(savedDevices,dhcp.getDeviceName())) {//device found in list
            savedDevices=(" "+savedDevices+" ").replace(" "+dhcp.getDeviceName()+" "," ").trim();
            
         }
         dhcp.setInterfaceValue("\""+savedDevices+"\"");
         //a subnet is given while the interface was not active before
         if(!Helper.isBlank(subnetString) && dhcp.originCheckbox.equals("0")) {
            //if the interface has not yet been activated
            if(!DHCPConfigHandler.listsDevice(savedDevices,dhcp.getDeviceName())) { //device not found in list
               //seperate interface entries
               if(!Helper.isBlank(savedDevices))
                  savedDevices=savedDevices+" "+dhcp.getDeviceName();
               else
                  savedDevices=dhcp.getDeviceName();
            }
            dhcp.setInterfaceValue("\""+savedDevices+"\"");
         }
         // An interface that was active before and is now unchecked is deactivated and the service
         // restarted. The detail values of the request are neither checked nor saved.
         if(dhcp.originCheckbox.equals("1")) {
            dhcp.deactivate(controlInfo);
            //restart dhcp service
            restartService(controlInfo);
            return null;
         }
      }
      if(!Helper.isBlank(subnetString) && !subnetString.equals("0")) {
         if(!Helper.isBlank(subnetString) && !subnetString.equals("0") && !subnetString.equals(dhcp.originSubnet)) {
            // A changed subnet activates the new subnet in place of the old one, deactivates,
            // records the new subnet and restarts. It returns before any range, router or
            // reservation in this request is checked or saved.
            dhcp.activateDHCPObject(subnetString, dhcp.originSubnet); // subnets activated
            dhcp.deactivate(controlInfo);
            dhcp.originSubnet=subnetString;
            //restart dhcp service
            restartService(controlInfo);
            return null;
         }
         
         //check for double inputs in server ranges
         String[] userRanges = {DHCPConfigHandler.RANGE_TO, DHCPConfigHandler.RANGE_FROM};
         // checkMultipleValues gives -1 when there are no duplicates, otherwise a zero-based row
         // index. Field names use the 1-based row: index 0 reports on RANGE_TO + "_1_1".
         int index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[0],userRanges ,"\n" , true,1));
         if(index!=-1){//error!
            error.addTranslatedError(DHCPConfigHandler.RANGE_TO+"_1_"+(index+1),"doubleEntry");
         }
         
         //check for double inputs in reservations
         //mac addresses
         String[] reservationsMac = {DHCPConfigHandler.MAC_ADDRESS};
         String[] reservationsIp = {DHCPConfigHandler.MAC_IP};
         index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[4],reservationsMac ,"\n" , true,5));
         if(index!=-1){//error!
            error.addTranslatedError(DHCPConfigHandler.MAC_ADDRESS+"_5_"+(index+1),"doubleEntry");
         }
         //ips
         index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[4],reservationsIp ,"\n" , true,5));
         if(index!=-1){//error!
            error.addTranslatedError(DHCPConfigHandler.MAC_IP+"_5_"+(index+1),"doubleEntry");
         }
         
         //check for double dns domain inputs
         String[] dns = {DHCPConfigHandler.RANGE_DOMAIN};
         index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[1],dns ,"\n" , true,2));
         if(index!=-1){ //error
            error.addTranslatedError(DHCPConfigHandler.RANGE_DOMAIN+"_2_"+(index+1),"doubleEntry");
         }
         
         //check for double router inputs
         String[] routers={DHCPConfigHandler.RANGE_ROUTER};
         index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[2],routers ,"\n" , true,3));
         if(index!=-1){ //error
            error.addTranslatedError(DHCPConfigHandler.RANGE_ROUTER+"_3_"+(index+1),"doubleEntry");
         }
         
         //check for double win inputs
         String[] wins={DHCPConfigHandler.RANGE_WINS};
         index=Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,indices[3],wins ,"\n" , true,4));
         if(index!=-1){ //error
            error.addTranslatedError(DHCPConfigHandler.RANGE_WINS+"_4_"+(index+1),"doubleEntry");
         }
         
         //check the router values
         String[] routerValues=Helper.getValueArrOfRequest(request,indices[2],routers ,"" , true,3);
         for(int i=0;i<routerValues.length;i++) {
            //skip empty router entries
            if(!Helper.isBlank(routerValues[i])) {
               //check if router value is in the subnet range
               if(Helper.checkIPAddress(dhcp.getNetworkAddress(),routerValues[i])==false) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_ROUTER+"_3_"+(i+1),"noSubnetForRoute");
               }
               try{//check the router value
                  IPv4SubnetMask tempRoute=new IPv4SubnetMask(routerValues[i]+dhcp.originSubnet.substring(dhcp.originSubnet.indexOf("/"),dhcp.originSubnet.length()));
               }catch(SemanticException se) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_ROUTER+"_3_"+(i+1),"semanticError");
               }
            }
         }
         
         //check the ips from reservations
         String[] reservationsKeyValues={DHCPConfigHandler.MAC_IP};
         String[] reservationsKeyMACs={DHCPConfigHandler.MAC_ADDRESS};
         String[] reservationValues_MAC=Helper.getValueArrOfRequest(request,indices[4],reservationsKeyMACs , "" , true,5);
         String[] reservationValues=Helper.getValueArrOfRequest(request,indices[4],reservationsKeyValues ,"" , true,5);
         for(int i=0;i<reservationValues.length;i++) {
            //skip empty entries
            if(!Helper.isBlank(reservationValues[i])) {
               //check if ip value is in the subnet range
               if(Helper.checkIPAddress(dhcp.getNetworkAddress(),reservationValues[i])==false) {
                  error.addTranslatedError(DHCPConfigHandler.MAC_IP+"_5_"+(i+1),"noSubnetForIP");
               }
            }
         }
         
         //check range values
         String[] rangeTo={DHCPConfigHandler.RANGE_TO};
         String[] rangeFrom={DHCPConfigHandler.RANGE_FROM};
         String[] rangeToValues=Helper.getValueArrOfRequest(request,indices[0],rangeTo , "" , true,1);
         String[] rangeFromValues=Helper.getValueArrOfRequest(request,indices[0],rangeFrom ,"" , true,1);
         for(int i=0;i<rangeToValues.length;i++) {
            //only complete ranges are checked
            if(!Helper.isBlank(rangeToValues[i]) && !Helper.isBlank(rangeFromValues[i])) {
               //check if from_value is in the subnet range
               if(Helper.checkIPAddress(dhcp.getNetworkAddress(),rangeFromValues[i])==false) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_FROM+"_1_"+(i+1),"noSubnetForIP");
               }
               //check if to_value is in the subnet range
               if(Helper.checkIPAddress(dhcp.getNetworkAddress(),rangeToValues[i])==false) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_TO+"_1_"+(i+1),"noSubnetForIP");
               }
               //check if from_value bigger than to_value
               IPv4 fromIP=new IPv4(rangeFromValues[i]);
               IPv4 toIP=new IPv4(rangeToValues[i]);
               if(fromIP.getBinaryValue()>=toIP.getBinaryValue()) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_TO+"_1_"+(i+1),"toIPBigger" );
               }
               //check the from_value
               try{
                  IPv4SubnetMask tempFromIP=new IPv4SubnetMask(rangeFromValues[i]+dhcp.originSubnet.substring(dhcp.originSubnet.indexOf("/"),dhcp.originSubnet.length()));
               }catch(SemanticException se) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_FROM+"_1_"+(i+1),"semanticError");
               }
               //check the to_value
               try{
                  IPv4SubnetMask tempToIP=new IPv4SubnetMask(rangeToValues[i]+dhcp.originSubnet.substring(dhcp.originSubnet.indexOf("/"),dhcp.originSubnet.length()));
               }catch(SemanticException se) {
                  error.addTranslatedError(DHCPConfigHandler.RANGE_TO+"_1_"+(i+1),"semanticError");
               }
            }
         }
         //if some errors occured print it
         if(error.size()>0 ) {
            return error;
         }
         
         //retrieve the dns values
         String[] dnsNames=Helper.getValueArrOfRequest(request,indices[1],dns , "" , true,2);
         
         //save DHCP values
         dhcp.saveReservationValues(reservationValues,reservationValues_MAC);
         dhcp.saveDnsValues(dnsNames);
         dhcp.saveRouterValues(routerValues);
         dhcp.saveWinsValues(Helper.getValueArrOfRequest(request,indices[3],wins,"",true,4));
         dhcp.saveRangeValues(rangeFromValues,rangeToValues);
         dhcp.printContent();
         //restart dhcp service
         restartService(controlInfo);
         return null;
      }
      // Reached when no subnet was chosen (blank or "0"): the interface is deactivated and the
      // "ipSelect" error is shown.
      dhcp.deactivate(controlInfo);
      error.addTranslatedError(null,"ipSelect");
      return error;
   }
}
