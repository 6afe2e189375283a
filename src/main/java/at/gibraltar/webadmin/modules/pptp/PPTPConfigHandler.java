/*
 * Reads and writes the PPTP or L2TP server settings, which are spread over two files. The server
 * file holds the local address and the remote range; the ppp options file holds DNS, WINS, domain,
 * netmask and name. The two-argument constructor can pick the L2TP files instead. There the server
 * file uses "=" and ";" comments, and its keys become "local ip" and "ip range". The flag set
 * there steers every later get and set, and callers set values and then call commitHandler.
 */
package at.gibraltar.webadmin.modules.pptp;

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

import java.io.IOException;

import org.jdom.JDOMException;

/**
 *  Wrapper to the PPTP (or L2TP) configuration and ppp option files
 */

public class PPTPConfigHandler implements ConfigHandler {
	// keys to get values of the configHandler
	public final static String LOCAL_IP = "localip";
	/**
	 * REMOTE_IP is the whole stored range "a.b.c.d-e". REMOTE_IP_FROM and REMOTE_IP_TO are split
	 * out of it by getValue.
	 */
	public final static String REMOTE_IP = "remoteip";
	public final static String REMOTE_IP_FROM = "remoteipFrom";
	public final static String REMOTE_IP_TO = "remoteipTo";
	/**
	 * HOSTNAME and NAME are the same key, so both reach the options file, and the L2TP branch of
	 * setValue skips both.
	 */
	public final static String HOSTNAME = "name";
	public final static String MS_DNS = "ms-dns";
	public final static String MS_WINS = "ms-wins";
	public final static String NETMASK = "netmask";
	public final static String DOMAIN = "domain";
	public final static String NAME = "name";
	/**
	 * confHandler wraps the server file and optionHandler the ppp options file; commitHandler
	 * writes both.
	 */
	private CommonConfigHandler confHandler,optionHandler;
	private ControlInfo ci;
	/**
	 *  Returns value of given element
	 *
	 *@param  elementName  the name of the Element
	 *@return              the value
	 */
	public String getValue(String elementName) throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		try {
			// For PPTP the result is the address, a "/" and the mask value taken from the options
			// file's netmask. PPTP.performBasicContextChecks splits input of this form at "/".
			if(elementName.equals(LOCAL_IP)) {
				
				if(isL2tpHandler) return confHandler.getValue("local ip");
				String mask = optionHandler.getValue("netmask");
				return confHandler.getValue(LOCAL_IP)+"/"+Helper.getMaskValue(mask);
			} else if(elementName.equals(REMOTE_IP_FROM)) {
				
				if(isL2tpHandler) return Helper.getToken(confHandler.getValue("ip range"),"-",1).trim();
				return Helper.getToken(confHandler.getValue(REMOTE_IP),"-",1).trim();
			} else if(elementName.equals(REMOTE_IP_TO)) {
				
				if(isL2tpHandler) return Helper.getToken(confHandler.getValue("ip range"),"-",2).trim();
				String ip = confHandler.getValue(REMOTE_IP);
				String from = Helper.getToken(ip,"-",1).trim();
				if(Helper.getToken(ip,"-",2) == null) return null;
				String prefix = from.substring(0,from.lastIndexOf("."));
				String res = prefix+"."+Helper.getToken(ip,"-",2);
				if(res!=null) return res.trim();
				return null;
			} else if(elementName.equals(MS_DNS)) {
				return optionHandler.getValue(MS_DNS);
			} else if(elementName.equals(MS_WINS)) {
				return optionHandler.getValue(MS_WINS);
			} else if(elementName.equals(DOMAIN)) {
				return optionHandler.getValue(DOMAIN);
			}
			return null;
		} catch(ElementNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch(NullPointerException e) {
			e.printStackTrace();
			return null;
		} catch(SyntaxException e) {
			e.printStackTrace();
			return null;
		} catch(SemanticException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 *  Not implemented - returns always null
	 *
	 *@param  elementName  Name of this element
	 *@return              null
	 *@exception  ElementNotFoundException  thrown when no element found
	 *@exception  IOException               thrown at io-errors
	 */
	public String getDefaultValue(String elementName) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		return null;
	}
	
	/**
	 *  Not implemented - returns always null
	 *
	 *@param  elementName  Name of the element
	 *@return              null
	 */
	public String getValueRangeInHtml(String elementName) throws IOException, JDOMException, LanguageElemNotFoundException {
		return null;
	}
	
	/**
	 *@param  elementName  name of the Element to change
	 *@param  value        value to set
	 *@exception  MultiplicityException     thrown if element does not exist only once
	 */
	public void setValue(String elementName, String value, ControlInfo ci) throws MultiplicityException, ForbiddenCommandException {
		CommonConfigHandler cch;
		// Only the local address and the range go to the server file; every other key, name
		// included, goes to the options file.
		if(elementName.equals(LOCAL_IP)||elementName.equals(REMOTE_IP)) {
			cch = this.confHandler;
		} else {
			cch = this.optionHandler;
		}
		
		try {
			
			
			// A blank value deletes the key's line if the line is there; a getPos result of -1
			// means it is absent, and then nothing is done.
			if(Helper.isBlank(value)) {
				if(cch.getPos(elementName,"#")!=-1)
					cch.removeLine(cch.getPos(elementName,"#"), true);
			} else {
				
				
				// The L2TP server file uses its own key names, and the name key is never written
				// in L2TP mode.
				if(isL2tpHandler) {
					
					if(elementName.equals(LOCAL_IP)) cch.setValue("local ip",value,ci);
					else if(elementName.equals(REMOTE_IP)) { cch.setValue("ip range",value,ci); }
					else if(!elementName.equals(NAME)) cch.setValue(elementName,value,ci);
				} else {
					cch.setValue(elementName,value,ci);
				}
			}
		} catch(ElementNotFoundException e) {
			// A key not yet in the file is appended as a new line in that file's format:
			// "key=value" for L2TP server keys, "key value" for all others.
			if(isL2tpHandler && elementName.equals(LOCAL_IP)) cch.addLine("local ip="+value);
			else if(isL2tpHandler && elementName.equals(REMOTE_IP)) cch.addLine("ip range="+value);
			else cch.addLine(elementName+" "+value);
		}
	}
	
	/**
	 *  Commits the Handler to the filesystem
	 *
	 */
	public void commitHandler(ControlInfo ci) throws IOException {
		// Each file is closed before it is committed, the server file first and then the options
		// file.
		confHandler.closeFile();
		confHandler.commit(ci);
		optionHandler.closeFile();
		optionHandler.commit(ci);
	}
	
	/**
	 *  Constructor for the PPTPConfigHandler object
	 */
	public PPTPConfigHandler(ControlInfo ci) throws IOException, ConfigFileException,SyntaxException,SemanticException {
		// This constructor always opens the PPTP files, split on space or tab with "#" comments,
		// and leaves the L2TP flag false.
		confHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"pptpd.conf"," \t","#","\n",false,"");
		
		optionHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"/ppp/pptpd-options"," \t","#","\n",false,"");
		
		this.ci = ci;
	}
	
	/**
	 * Field initializers run before any constructor body, so the true set by the L2TP constructor
	 * is not undone by this line coming after it in the source.
	 */
	private boolean isL2tpHandler = false;
	
	public PPTPConfigHandler(ControlInfo ci,boolean isL2tp) throws IOException, ConfigFileException {
		if(isL2tp) {
			// The L2TP server file splits keys from values on "=" and marks comments with ";",
			// unlike the PPTP files.
			confHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"l2tpd/l2tpd.conf","=",";","\n",false,"");
			optionHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"ppp/l2tpd-options"," \t","#","\n",false,"");
			isL2tpHandler = true;
		} else {
			confHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"pptpd.conf"," \t","#","\n",false,"");
			optionHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"/ppp/pptpd-options"," \t","#","\n",false,"");
		}
		
		this.ci = ci;
	}
}
