/*
 * Reads and edits two line-based proxy configuration files for a web admin form: the tab-separated
 * ftp-proxy.conf through ftpproxyHandler and the space-separated frox.conf through froxHandler.
 * The constructor loads both files, picks incoming or outgoing mode, lists the interfaces and
 * records the current listening port. getValue and getValueRangeInHtml turn file contents into
 * form values and HTML, while setValue and the setters rewrite lines in memory. Settings are
 * switched off by prefixing their line with "#@ " so that getCommentedValue and the setters can
 * find and restore them later. Nothing reaches disk until commitHandler or commitFroxHandler runs.
 */
package at.gibraltar.webadmin.modules.ftpproxy;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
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
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.nat.NAT;
import at.gibraltar.webadmin.modules.services.Services;

import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

public class FtpproxyConfigHandler implements ConfigHandler {

	public  final static String INCOMING = "incoming";
	public  final static String OUTGOING = "outgoing";


	public final static String CURRENT_DIRECTION = "currentDirection";
	public final static String DEST_ADDRESS = "destAddress";			 //incoming
	public final static String DEST_PORT = "destPort";                   //incoming
	public final static String DEST_TRANSFER_MODE = "destTransferMode";  //incoming
	public final static String ALLOW_MAGIC_USER = "allowMagicUser";      //outgoing
	public final static String USE_MAGIC_CHAR = "useMagicChar";          //outgoing
	public final static  String PORT_ELEM = "portElem";
	public final static String VIRUS_SCANNER = "virusScanner";
	public final static String ACTIVATE_LOCAL_CACHE = "activateLocalCache";
	public final static String CACHE_SIZE = "discCacheSize";
	
	public final static String PORT = "Port";
	public final static String FE_VIRUS_SCANNER = "VirusScanner";
	public final static String FE_CACHE_MODULE = "CacheModule";
	public final static String FE_CACHE_SIZE = "CacheSize";

	public final static String INTERFACE_NAME = "interfaceName";
	
	public final static String CLAMAV = "clamav";
	public final static String KAV = "kav";

	/**
	 * Interface names in the order that getValue addresses them with 1-based indexes.
	 */
	private LinkedList interfaces;
	private CommonConfigHandler ftpproxyHandler, froxHandler; //ftp-proxy.conf, frox.conf
	/**
	 * True when ftp-proxy.conf had an active DestinationAddress line at construction time.
	 */
	private boolean isIncoming;
	/**
	 * Listening port read from frox.conf in the constructor (or the default 2121), used to check
	 * and replace existing redirect rules.
	 */
	private String redirectPort;
	/**
	 * Port submitted through setValue(PORT_ELEM, ...); stays null until that call happens.
	 */
	private String newRedirPort;
	private ControlInfo ci;


	

	/**
	 * Returns the value for the given key.
	 * @throws IOException
	 * @throws JDOMException 
	 * @throws LanguageElemNotFoundException 
	 * @throws ExitCodeException 
	 * @throws ForbiddenCommandException 
	 * @throws ConfigFileException 
	 */
	public String getValue(String key) throws ElementNotFoundException, MultiplicityException, JDOMException, LanguageElemNotFoundException, ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {		
		String value = null, separator = "#@";

		// Only probes for an active DestinationAddress line, and that alone decides the direction:
		// present means incoming, missing means outgoing. The shown text comes from the language
		// session.
		if (key.equalsIgnoreCase(CURRENT_DIRECTION)) {
			try {
				ftpproxyHandler.getValue("DestinationAddress");
				value = ci.langSession.getText("incomingKey");
			} catch (ElementNotFoundException e) {
				value = ci.langSession.getText("outgoingKey");
			}

		} else if (key.equalsIgnoreCase(DEST_ADDRESS)) {
			try {
				value = ftpproxyHandler.getValue("DestinationAddress");
			} catch (ElementNotFoundException e) {
				// A switched-off address survives as a "#@ DestinationAddress" line, so the form
				// still shows the last value.
				value = getCommentedValue("DestinationAddress", separator);			
			}

		} else if (key.equalsIgnoreCase(DEST_PORT)) {
			try {
				value = ftpproxyHandler.getValue("DestinationPort");
			} catch (ElementNotFoundException e) {
				value = getCommentedValue("DestinationPort", separator);			
			}

		} else if (key.equalsIgnoreCase(DEST_TRANSFER_MODE)) {
			try {
				value = ftpproxyHandler.getValue("DestinationTransferMode");
			} catch (ElementNotFoundException e) {
				value = "";
			}

		} else if (key.equalsIgnoreCase(PORT_ELEM)) {
			try{
				value = froxHandler.getValue(PORT);
			}catch (ElementNotFoundException e) {
				// frox.conf has no Port line, so the form falls back to 2121.
				value = "2121"; //default-port
			}

		} else if (key.startsWith(INTERFACE_NAME)) {
			// Index 1 maps to interfaces.get(0); the checkbox name built below uses the same
			// index, so posted fields can be mapped back to this list.
			int elementIndex = Helper.getElementIndex(key);
			String interfaceName = (String) interfaces.get(elementIndex - 1);
			value = "<input type=\"checkbox\" ";

			//check if checkbox checked or unchecked
			boolean ruleExist = false;
			try {
				// The box is ticked when this interface has a TCP REDIRECT rule from port 21 to
				// the current listening port. A ConfigFileException during the check leaves it
				// unticked.
				ruleExist = NAT.existsRule(interfaceName, "", "", "", "", "21", "TCP", "REDIRECT", redirectPort, "1", ci);
			}
			catch(ConfigFileException e){}
			if (ruleExist) {
				value += "checked ";
			}
			value += "value=\"" + interfaceName + "\" "
			+ "name=\"" + INTERFACE_NAME + "_1_"
			+ elementIndex
			+ "\">" + interfaceName;

		} else if (key.equals(VIRUS_SCANNER)) {
			value = "none";
			try{
				value = froxHandler.getValue(FE_VIRUS_SCANNER);
			}catch (ElementNotFoundException e) {
				value = "none";
			}
			// Turns the stored command line back into a scanner key. Both command strings that
			// setValue can write for CLAMAV map to CLAMAV, and any other line, or no line, maps to
			// "none".
			if (value.equals("'\"/system/content/kav/bin/aveclient\" \"-p/var/run/aveserver\" \"-s\" \"%s\"'")) {
				value = KAV;
			}
			else
				if (value.equals("'\"/etc/p3scan/clamdscan.wrapper\" \"%s\"'") || value.equals("'\"/usr/bin/clamscan\" \"%s\"'")) {
					value = CLAMAV;
				}
				else {
					value = "none";
				}

		} else if (key.equals(ACTIVATE_LOCAL_CACHE)) {
			try {
				// Any CacheModule value other than "Local", or no line at all, leaves value null,
				// so the option shows as off.
				if (froxHandler.getValue(FE_CACHE_MODULE).equals("Local")) {
					value = "1";
				}
			} catch (ElementNotFoundException e) {																}

		} else if (key.equals(CACHE_SIZE)) {
			try {
				value = froxHandler.getValue(FE_CACHE_SIZE);
			} catch (ElementNotFoundException e) {																}
		} else {
			// Keys not handled here yield null.
			value = null;
		}

		return value;	
	}

	public String getDefaultValue(String key)throws ElementNotFoundException, 
	MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {		
		// No defaults are supplied for any key.
		return null;		
	}

	public String getValueRangeInHtml(String key) throws IOException, JDOMException, LanguageElemNotFoundException{

		StringBuffer strHtmlValueRange = new StringBuffer();

		// Option lists for the two select fields. The embedded comments carry language key names,
		// and any other key gets an empty string.
		if (key.equalsIgnoreCase(DEST_TRANSFER_MODE)) {

			strHtmlValueRange.append("<option value=\"client\"><!--clientKey-->");
			strHtmlValueRange.append("<option value=\"passive\"><!--passiveKey-->");
			strHtmlValueRange.append("<option value=\"active\"><!--activeKey-->");

		} else if (key.equalsIgnoreCase(VIRUS_SCANNER)) {
			strHtmlValueRange.append("<option value=\"none\">");
			strHtmlValueRange.append("<option value=\"clamav\"><!--clamAntiVirusDaemon-->");
			strHtmlValueRange.append("<option value=\"kav\"><!--kasperskyAntiVirus-->");			
		}

		return strHtmlValueRange.toString();		
	}



	/**
	 * Reads a value from a line of the form separator, space, key, one character, then the value.
	 * It returns an empty string when no such line exists.
	 */
	public String getCommentedValue(String key, String separator) {

		Vector allContent = this.ftpproxyHandler.getAllContent();
		int i = 0;
		String nextLine = "";
		String searchStr = separator + " " + key;

		// Stops at the first line that starts with "#@ key", or after the last line. With empty
		// content nextLine stays "" and the method returns "".
		while (i < allContent.size() && !nextLine.startsWith(searchStr)) {
			nextLine = (String) allContent.get(i);
			i++;
		}

		// Also rejects a bare "#@ key" line that has no separator character after the key.
		if (!nextLine.startsWith(searchStr) || nextLine.length() < separator.length() + key.length() + 2) {
			return "";
		}

		// Skips separator, space, key and one separator character. With "#@" and
		// "DestinationPort", the offset is 2+15+2 = 19, so "#@ DestinationPort\t21" yields "21".
		nextLine = nextLine.substring(separator.length() + key.length() + 2);

		return nextLine;
	}
	
	public void deactivateIncomingOptions(ControlInfo ci){
		// In deactivate mode the value arguments are ignored; each call only comments out the
		// matching line.
		setDestinationAddress("", ci, true);
		setDestinationPort("", ci, true);
		setDestinationTransferMode("", ci,true);
	}
	
	public void deactivateOutgoingOptions(ControlInfo ci){
		// Same as deactivateIncomingOptions, for the three outgoing-only settings.
		setAllowTransProxy("", ci, true);
		setAllowMagicUser("", ci, true);
		setMagicChar("",ci, true);
	}

	public void setDestinationAddress(String dest_address, ControlInfo ci, boolean deactivate){

			
		// Disables the setting by prefixing the active line with "#@ ". Because of that marker,
		// the else branch and getCommentedValue can find the line again. Only positive positions
		// are rewritten.
		if(deactivate){	
			int pos = this.ftpproxyHandler.getPos("DestinationAddress","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			// Looks for a line disabled by deactivation first, then for an active line, and
			// overwrites whichever it finds as "key<TAB>value". A line that is missing entirely is
			// not added.
			int pos = this.ftpproxyHandler.getPos("#@ DestinationAddress");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("DestinationAddress","#");
			}
			if (pos>0)
				this.ftpproxyHandler.replaceLine(pos, "DestinationAddress"+"\t"+singleLine(dest_address));
		}
			
	}
	
	public void setPort(String port, ControlInfo ci, boolean deactivate){
		
		// Same disable/enable scheme as setDestinationAddress, applied to the Port line of
		// ftp-proxy.conf rather than frox.conf.
		if(deactivate){
			int pos = this.ftpproxyHandler.getPos("Port","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ Port");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("Port","#");
			}
			if (pos>0){
				this.ftpproxyHandler.replaceLine(pos, "Port"+"\t"+singleLine(port));
			}
		}
	}
	
	
	public void setDestinationPort(String dest_port, ControlInfo ci, boolean deactivate){
				
		// Same disable/enable scheme as setDestinationAddress, for DestinationPort.
		if(deactivate){
					
			int pos = this.ftpproxyHandler.getPos("DestinationPort","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ DestinationPort");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("DestinationPort","#");
			}
			if (pos>0)
				this.ftpproxyHandler.replaceLine(pos, "DestinationPort"+"\t"+singleLine(dest_port));	
		}
					
	}
	
	public void setDestinationTransferMode(String dest_transfer, ControlInfo ci, boolean deactivate){

		// Same disable/enable scheme as setDestinationAddress, for DestinationTransferMode.
		if(deactivate){
			int pos = this.ftpproxyHandler.getPos("DestinationTransferMode","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ DestinationTransferMode");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("DestinationTransferMode","#");
			}
			if (pos>0){
				this.ftpproxyHandler.replaceLine(pos, "DestinationTransferMode"+"\t"+singleLine(dest_transfer));				
			}
		}	
	}
	
	public void setAllowTransProxy(String trans_proxy, ControlInfo ci, boolean deactivate){

		// Same disable/enable scheme as setDestinationAddress, for AllowTransProxy.
		if(deactivate){
					
			int pos = this.ftpproxyHandler.getPos("AllowTransProxy","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);	
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ AllowTransProxy");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("AllowTransProxy","#");
			}
			if (pos>0){
				this.ftpproxyHandler.replaceLine(pos, "AllowTransProxy"+"\t"+singleLine(trans_proxy));				
			}
		}		
	}
	
	
	public void setAllowMagicUser(String magic_user, ControlInfo ci, boolean deactivate){


		// Same disable/enable scheme as setDestinationAddress, for AllowMagicUser.
		if(deactivate){
			
			int pos = this.ftpproxyHandler.getPos("AllowMagicUser","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ AllowMagicUser");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("AllowMagicUser","#");
			}
			if (pos>0){
				this.ftpproxyHandler.replaceLine(pos, "AllowMagicUser"+"\t"+singleLine(magic_user));
			}
		}
			
	}

	
	public void setMagicChar(String magic_char, ControlInfo ci, boolean deactivate){

		// Same disable/enable scheme as setDestinationAddress, but the form's magic-char value
		// goes into the UseMagicChar line.
		if(deactivate){
	
			int pos = this.ftpproxyHandler.getPos("UseMagicChar","#");
			String line = this.ftpproxyHandler.readLine(pos);
			if(pos>0)
			this.ftpproxyHandler.replaceLine(pos,"#@ "+line);
		}
		else{
			int pos = this.ftpproxyHandler.getPos("#@ UseMagicChar");
			if (pos<0){
				pos = this.ftpproxyHandler.getPos("UseMagicChar","#");
			}
			if (pos>0){
				this.ftpproxyHandler.replaceLine(pos, "UseMagicChar"+"\t"+singleLine(magic_char));
			}
		}
	}	
		

	
	/**
	 * Removes CR and LF so that a form value cannot spill into extra lines of the line-based
	 * files: "a\r\nb" becomes "ab". Null is passed through unchanged.
	 */
	private static String singleLine(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '\r' && c != '\n') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void commitHandler(ControlInfo ci) throws IOException, ConfigFileException{

		// Each handler is closed and then committed; ftp-proxy.conf is handled before frox.conf.
		this.ftpproxyHandler.closeFile();
		this.ftpproxyHandler.commit(ci);
		this.froxHandler.closeFile();
		this.froxHandler.commit(ci); 
		
	}

	public void commitFroxHandler(ControlInfo ci) throws IOException, ConfigFileException{
		
		// Commits only frox.conf and leaves the changes to ftp-proxy.conf pending.
		this.froxHandler.closeFile();
		this.froxHandler.commit(ci);
	}
	
    public void setIsIncoming(boolean value) {
        isIncoming = value;
    }

    
    public boolean isIncoming() {       
        return isIncoming;
    }
	

    public int getNrOfInterfaces() {      
        return interfaces.size();
    }
	

	/**
	 * Set the new Value "value" at key "key" in froxHandler.
	 * @param key name of the input field which was changed by user (this string is used, 
	 * for subsequent calls of setValue method to access input field in config file)
	 * @throws JDOMException 
	 * @throws LanguageElemNotFoundException 
	 * @throws ForbiddenCommandException 
	 * @throws ExitCodeException 
	 */	
	public void setValue(String key, String value, ControlInfo ci) throws ForbiddenCommandException, ExitCodeException, ElementNotFoundException, IOException, ConfigFileException, LanguageElemNotFoundException, JDOMException, MultiplicityException {

		// Cleaned first so that every branch below writes a single-line value.
		value = singleLine(value);

		if (key.equals(PORT_ELEM)) {
			// Kept for setInterfaceValues, so this key must be set before that method runs if the
			// redirect rules are to follow the new port.
			this.newRedirPort = value;
			this.froxHandler.setValue(PORT, value, ci);			
		} else if (key.equals(VIRUS_SCANNER)) {
			// Fallback position used when froxHandler.setValue finds no VirusScanner element to
			// update.
			int pos = this.froxHandler.getPos("VirusScanner");
			if (value.equals(CLAMAV)) {
				// The wrapper command is written when the clamav-daemon service is running;
				// otherwise the direct scanner command is written. getValue maps both back to
				// CLAMAV.
				if(Services.isRunning("clamav-daemon", ci)){
					try {
						this.froxHandler.setValue(FE_VIRUS_SCANNER, "'\"/etc/p3scan/clamdscan.wrapper\" \"%s\"'", ci);
					} catch (ElementNotFoundException e) {
						this.froxHandler.replaceLine(pos, "VirusScanner '\"/etc/p3scan/clamdscan.wrapper\" \"%s\"'");
					}
				}
				else{
					try {
						this.froxHandler.setValue(FE_VIRUS_SCANNER, "'\"/usr/bin/clamscan\" \"%s\"'", ci);
					} catch (ElementNotFoundException e) {
						this.froxHandler.replaceLine(pos, "VirusScanner '\"/usr/bin/clamscan\" \"%s\"'");
					}
				}
			} else if (value.equals(KAV)) {
				try {
					this.froxHandler.setValue(FE_VIRUS_SCANNER, "'\"/system/content/kav/bin/aveclient\" \"-p/var/run/aveserver\" \"-s\" \"%s\"'", ci);
				} catch (ElementNotFoundException e) {
					this.froxHandler.replaceLine(pos, "VirusScanner '\"/system/content/kav/bin/aveclient\" \"-p/var/run/aveserver\" \"-s\" \"%s\"'");
				}

			} else {
				// Any other value, such as "none", comments out the active VirusScanner line with
				// "#". getValue then finds no line and reports "none".
				int pos1 = this.froxHandler.getPos("VirusScanner","#");
				if (pos1 > 0) {
					String l = this.froxHandler.readLine(pos1);
					this.froxHandler.replaceLine(pos1, "#"+l);
				}
			}
		} 
		else if (key.equals(ACTIVATE_LOCAL_CACHE)) {
			// Turning the cache off removes the CacheSize, CacheAll and CacheModule lines instead
			// of commenting them out. Each line is removed only if it is found at a positive
			// position.
			if (Helper.isBlank(value)) {		// deactivate local cache
				if(this.froxHandler.getPos(FE_CACHE_SIZE,"#") > 0 ){
					this.froxHandler.removeLine(this.froxHandler.getPos(FE_CACHE_SIZE,"#"));
				}
				
				if (this.froxHandler.getPos("CacheAll","#") > 0 ) {
					this.froxHandler.removeLine(this.froxHandler.getPos("CacheAll","#"));					
				}
				
				if (this.froxHandler.getPos("CacheModule", "#") > 0) {	// remove tag
					this.froxHandler.removeLine(this.froxHandler.getPos("CacheModule","#"));							
				}
				
			} else { // activate local cache
				// Updates an existing CacheModule line or appends a new one.
				if (this.froxHandler.getPos("CacheModule", "#") > 0) {
					this.froxHandler.setValue(FE_CACHE_MODULE, "Local", ci);
				} else {
					this.froxHandler.addLine( "CacheModule Local");
				}
			}
			
		} else if (key.equals(CACHE_SIZE)) {					
			// A blank size is ignored. The first time a size is set, two lines are appended
			// together: the size line and "CacheAll yes".
			if (!Helper.isBlank(value)) {

				if(this.froxHandler.getPos(FE_CACHE_SIZE,"#") > 0 ){
					this.froxHandler.setValue(FE_CACHE_SIZE, value, ci);
				} 
				else{
					this.froxHandler.addLine(FE_CACHE_SIZE+" "+value +"\n"+"CacheAll yes");
				}
			}
		}
	}


	/**
	 * Updates the transparent redirection rules for port 21 on the given interfaces.
	 * @throws ExitCodeException 
	 * @throws ForbiddenCommandException 
	 * @throws IOException 
	 * @throws ElementNotFoundException 
	 * @throws ConfigFileException 
	 * @throws LanguageElemNotFoundException 
	 * @throws JDOMException 
	 * @throws MultiplicityException 
	 */
	public void setInterfaceValues(String[] formValues, ControlInfo ci) throws ExitCodeException, ForbiddenCommandException, ElementNotFoundException, FileNotFoundException, MultiplicityException, LanguageElemNotFoundException, JDOMException, IOException, ConfigFileException {

		
		// Passes port 21, the new listening port (null unless setValue(PORT_ELEM, ...) ran first),
		// the port read at load time and the submitted interface values to Helper.
		Helper.setRuleForTransparency(ci, "21", newRedirPort, redirectPort, formValues);
	}
	
    public FtpproxyConfigHandler(ControlInfo ci) throws SyntaxException, SemanticException, ElementNotFoundException, ExitCodeException, ForbiddenCommandException, MultiplicityException, JDOMException, LanguageElemNotFoundException, IOException, ConfigFileException{

    	this.ci = ci;
    	// Both files use "#" for comments. They differ in how key and value are separated: a tab
    	// here, a space for frox.conf.
    	ftpproxyHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "ftp-proxy.conf", "\t", "#", "\n", false, "");
        froxHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "frox.conf", " ", "#", "\n", false, "");
       
        // Same DestinationAddress probe that getValue uses for CURRENT_DIRECTION.
        try { // incoming mode if a destination address is configured
            ftpproxyHandler.getValue("DestinationAddress");
            setIsIncoming(true);
        } catch (ElementNotFoundException e) {
            setIsIncoming(false);
        }

        interfaces = Helper.getInterfacesList(ci);
        // Needs froxHandler to exist first. It also has to run before any interfaceName key is
        // read, because getValue uses redirectPort to tick the checkboxes.
        redirectPort = getValue(PORT_ELEM);

}
}
