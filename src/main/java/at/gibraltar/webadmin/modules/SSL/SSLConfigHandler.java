/*
 * Reads and rewrites the sslwrap tunnel lines of inetd.conf in the config directory. The
 * constructor loads the file through BasicConfigHandler. It then collects into tunnels every
 * uncommented line that contains both the sslwrap binary and its certificate path. getValue and
 * getEntries answer from that list by splitting a line into whitespace-separated fields. setValue
 * instead works on the full file content, dropping all such lines and appending the new ones.
 */
package at.gibraltar.webadmin.modules.SSL;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

public class SSLConfigHandler extends BasicConfigHandler {		

	public static final String LOCAL_PORT = "localPort";	
	public static final String REDIRECT_IP = "redirectIP";
	public static final String REDIRECT_PORT = "redirectPort";
	/**
	 * Form field name, also used as an id prefix in getValue, for the port typed in when CUSTOM is
	 * chosen.
	 */
	public static final String CUSTOM_PORT = "costumPort";
	public static final String CUSTOM = "CUSTOM";
	
	/**
	 * A line counts as a tunnel only if it contains both markers.
	 */
	public static final String IDENTIFIER1 = "/usr/sbin/sslwrap";
	public static final String IDENTIFIER2 = "/etc/sslwrap/server.pem";
	
	private ControlInfo ci;	
	/**
	 * Tunnel lines in file order; the element index of an id selects one of them.
	 */
	private LinkedList tunnels = new LinkedList();
		
	private final void initHandler() {
		 for (int i=0;i<super.allContent.size();i++) {
		 	String tunnel = (String) this.allContent.get(i);
		 	if (!isComment(tunnel,"#")) {
		 		/* check if line contains ssllwrap */
				if (tunnel.indexOf(IDENTIFIER1) != -1 && tunnel.indexOf(IDENTIFIER2) != -1) {			 				  
	 				tunnels.add(tunnel);
		 		} 
		 	} 
		 }
	}
	
	public String getValue(String id) 
		throws ElementNotFoundException, MultiplicityException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.language.LanguageElemNotFoundException {		
		int index = Helper.getElementIndex(id);
		// Element indices start at 1, hence index-1.
		String value = (String)this.tunnels.get(index-1);
		
		if (id.startsWith(LOCAL_PORT)) { /* LOCAL_PORT */  
			// A numeric local port is reported as CUSTOM so the select shows that choice, while a
			// service name such as https is returned as it is; the number itself comes back
			// through the CUSTOM_PORT id.
			String localPort = Helper.getToken(value,"\t ",1);			
			try {
				/* check if localPort is a self defined value */ 
				new Integer(localPort);
				return CUSTOM;
			} catch (NumberFormatException nfe) {				
			}
			return localPort;
			
		} else if (id.startsWith(REDIRECT_IP)) { /* REDIRECTIP */ 
				// Fields are counted on tabs and spaces: in a line written by SSL, field 1 is the
				// local port, 10 is -addr, 11 the address, 12 -port and 13 the port.
				return Helper.getToken(value,"\t ",11);				
				
		} else if (id.startsWith(REDIRECT_PORT)) { /* REDIRECTPORT */ 				
			return Helper.getToken(value,"\t ",13);				
			
		} else if (id.startsWith(CUSTOM_PORT)) { /* CUSTOMPORT */ 				
			// The number is returned only when the first field is numeric; for a service name
			// there is no custom port and the result is null.
			String custom = Helper.getToken(value,"\t ",1).trim();
			try {				
				new Integer(custom);
				return custom;
			} catch (NumberFormatException nfe) {				
			}			
			return null;			
		}		
		// Ids with any other prefix yield null.
		return null;
	}

	public int getEntries() 
		throws at.gibraltar.webadmin.base.language.LanguageElemNotFoundException,org.jdom.JDOMException,java.io.IOException,MultiplicityException, ElementNotFoundException {
    	return this.tunnels.size();    	
	}

	public String getDefaultValue(String id) 
		throws ElementNotFoundException, MultiplicityException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.language.LanguageElemNotFoundException {
		return null;
	}

	public String getValueRangeInHtml(String id) 
		throws java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.language.LanguageElemNotFoundException {
			// Option values are service names; CUSTOM stands for a port the user types in.
			return ""
			+"<option value=\"https\">443/https</option>"
			+"<option value=\"nntps\">563/nntps</option>"
			+"<option value=\"ldaps\">636/ldaps</option>"
			+"<option value=\"ftps-data\">989/ftps-data</option>"
			+"<option value=\"ftps\">990/ftps</option>"
			+"<option value=\"telnets\">992/telnets</option>"
			+"<option value=\"imaps\">993/imaps</option>"
			+"<option value=\"ircs\">994/ircs</option>"
			+"<option value=\"pop3s\">995/pop3s</option>"
			+"<option value=\"CUSTOM\">CUSTOM</option>"
			; 
	}	

	public void setValue(String[] pi,ControlInfo ci) 
		throws at.gibraltar.webadmin.base.config.MultiplicityException	,ForbiddenCommandException,ElementNotFoundException {
		/* remove all existing sslwrap lines, then add the new ones */
		for (int i=0;i<super.allContent.size();i++) {
		 	String tunnel = (String) this.allContent.get(i);
		 	if (!isComment(tunnel,"#")) {
		 		/* check if line contains ssllwrap */
				if (tunnel.indexOf(IDENTIFIER1) != -1 && tunnel.indexOf(IDENTIFIER2) != -1) { 
					/* remove line */
					super.allContent.remove(i);
					// Stepping back after a removal keeps the next line, which has shifted into
					// slot i, from being skipped.
					i--;
				}
		 	}
		 } 
		 
		 for (int i=0;i<pi.length;i++) {
		 	// New tunnel lines are appended after the remaining content.
		 	super.addLine(pi[i]);
		 }		 
	}
	
	public SSLConfigHandler(ControlInfo ci) throws ConfigFileException, java.io.IOException {
		super(ConfigFile.getConfigDir()+"/inetd.conf");
		this.ci = ci;
		
		// The tunnel list is filled once, after the super constructor has loaded the file content.
		initHandler();
	}
}
