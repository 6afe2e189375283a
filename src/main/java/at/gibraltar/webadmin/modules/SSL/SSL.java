/*
 * Manages SSL tunnels that inetd serves through sslwrap. A web form submits one row per tunnel,
 * and saveBasicValues turns each row into an inetd.conf line. It hands those lines to
 * SSLConfigHandler, which replaces the existing sslwrap lines. performContextChecks must run
 * first, because it fills the shared value array and the err handler that the save step then
 * reads. After the handler commits the file, reloadConfig makes a running inetd pick up the
 * change, while the module shows a single register card, exports nothing and only logs the events
 * it receives.
 */
package at.gibraltar.webadmin.modules.SSL;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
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
import at.gibraltar.webadmin.modules.services.Services;

import java.util.LinkedList;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class SSL implements ModuleInterface, EventListener {
	/**
	 * Recreated on every save, so errors from an earlier request never carry over;
	 * performContextChecks adds to it.
	 */
	private ErrorMsgHandler err;

	/**
	 * Field names read from each submitted row, in the order the checks and the save step expect:
	 * local port, custom port, redirect address, redirect port.
	 */
	String[] elementNames = new String[]{
		SSLConfigHandler.LOCAL_PORT, 
		SSLConfigHandler.CUSTOM_PORT,
		SSLConfigHandler.REDIRECT_IP,
		SSLConfigHandler.REDIRECT_PORT
	};
	
  public boolean isConfigured(ControlInfo ci){
  	// The module needs no setup, so it is always reported as configured.
  	return true;
  }
  
	
  /**
   * This module has no export data.
   *
   * @param  name - the name of the section
   * @param  ci   - a <code>ControlInfo</code> object containing necessary data
   * @return always null
   */
	public DatatypeHandler[][] getExportData(String name,ControlInfo ci) throws MultiplicityException,ElementNotFoundException ,SyntaxException ,SemanticException,java.io.IOException,ConfigFileException,Exception{
		return null;
	}
  

  /**
   * Receives the events which affect this module and logs them.
   *
   * @param  op     - a <code>String</code> reperesenting the name of the section
   * @param  object - the reference of the object or a <code>String</code> representing it 
   * @param  n      - a <code>LinkedList</code> containing Lists hanlding relational data
   * @param  ci     - a <code>ControlInfo</code> object containing necessary data
   */
  public void event(String op,String object,LinkedList n,ControlInfo ci) throws VetoException {
  	Debug.println("SSL.event "+op+" - "+object);
	}

	/**
	 * Returns the RegisterCards which should be shown to the user for this module.
	 *
	 * @param  page - the page currently shown; its card is marked as selected
	 * @param  ci   - a <code>ControlInfo</code> super class
	 * @return a <code>LinkedList</code> of <code>RegisterCard</code> objects
	 */
  public LinkedList getCardList(String page,ControlInfo ci) 
		throws ElementNotFoundException,MultiplicityException,ConfigFileException,ForbiddenCommandException,IOException,JDOMException,LanguageElemNotFoundException {
		LinkedList l = new LinkedList();
		// The only card, labelled with the translated sslTunnel text, points at index.jsp and is
		// marked selected only while that page is shown.
		RegisterCard rc = new RegisterCard(ci.getLangSession().getText("sslTunnel"),"index.jsp",false,true);

		if (page.equals("index.jsp")) {rc.selected = true;}
		l.add(rc);

		return l;	
	}
	
	public ErrorMsgHandler saveBasicValues(int cardNumber,SSLConfigHandler cch,HttpServletRequest req,ControlInfo ci) 
		throws ExitCodeException,NoEventSpecifiedException,NoSuchModuleException,ElementNotFoundException,MultiplicityException,IOException,VetoException,ConfigFileException,ForbiddenCommandException,SemanticException,SyntaxException,IOException,org.jdom.JDOMException,LanguageElemNotFoundException {
		err = new ErrorMsgHandler();
		// The checks fill value and err, and any error stops the save before the file is touched,
		// returning the collected errors; on success the method returns null.
		this.performContextChecks(req,ci,cardNumber);
		if (err.size() > 0) {return err;}	
		
		String[] tmp = new String[value.length];
		String localPort,address,port="";
		StringTokenizer tt;
		for (int i=0;i<value.length;i++) {
			// A fresh tokenizer per row supplies the token count, so the redirect address and port
			// are always taken as the last two tokens of the row.
			tt = new StringTokenizer(value[i],";");
			localPort = Helper.getToken(value[i],";",1);
			// A row that chose CUSTOM takes its local port from the second field, the number typed
			// in, instead of a service name.
			if (localPort.equals(cch.CUSTOM)) {
				localPort = Helper.getToken(value[i],";",2);
			}
			
			address = Helper.getToken(value[i],";",tt.countTokens()-1);
			port = Helper.getToken(value[i],";",tt.countTokens());
			
			// Whitespace is stripped so each value stays a single tab-separated field of the
			// written line.
			localPort = removeWhitespace(localPort);
			address = removeWhitespace(address);
			port = removeWhitespace(port);
		
			tmp[i] = localPort+"	"+"stream"+"	tcp	nowait	root	/usr/sbin/tcpd	/usr/sbin/sslwrap"+"	"+"-cert"+"	"+"/etc/sslwrap/server.pem"+"	"+"-addr"+"	"+address+"	"+"-port"+"	"+port;
			
		}
		
		// Old sslwrap lines are replaced by the new set, and the file is closed and committed
		// before inetd is reloaded, so the reload sees the written file.
		cch.setValue(tmp,ci);
		cch.closeFile();
		cch.commit(ci);
    	reloadConfig(ci);
		return null;
	}
	
	/**
	 * Removes all whitespace characters, since each value has to form a
	 * single field of an inetd.conf line.
	 */
	private static String removeWhitespace(String s) {
		// Null passes through unchanged; for example " 44 3\t" becomes "443".
		if (s == null) {return s;}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0;i < s.length();i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && !Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/** 
	* reloads inetd if it is running so the new config takes effect
	*/
	private final void reloadConfig(ControlInfo ci) throws ForbiddenCommandException,ExitCodeException,JDOMException,IOException,LanguageElemNotFoundException,ConfigFileException {
		// On Windows nothing is run and the reload is only logged; elsewhere inetd is reloaded
		// only when Services reports it running.
		if (!OperatingSystemInfo.isOSWindows()) {
			if (Services.isRunning("inetd",ci)) {
				Command.executeCommand("/etc/init.d/inetd reload",true,ci,null);
			}
		} else {
			Debug.println("executed /etc/init.d/inetd reload");
		}
	}
	
	/** the submitted tunnel rows, one ';'-separated entry per row */
	String[] value;
	
	/**
	 * Reads the submitted rows into <code>value</code> and adds an error
	 * for every row that selects CUSTOM without a custom port.
	 */
	private final void performContextChecks(javax.servlet.http.HttpServletRequest req,ControlInfo ci,int cardNumber) {
		// value : localPort - costumPort - redirectIP - redirectPort		
		value = Helper.getValueArrOfRequest(req,cardNumber,this.elementNames,";",false,1);
		/* check local Port */ 
		String val,costumPort;
		// Request parameters number rows from 1, hence i+1, and the error is keyed by the same
		// parameter name as the empty custom-port field.
		for (int i = 0;i < value.length;i++) {
			val = Helper.getToken(value[i],";",1);
			costumPort = req.getParameter(SSLConfigHandler.CUSTOM_PORT+"_1_"+(i+1));
			if (	val.equals(SSLConfigHandler.CUSTOM) 
				&& Helper.isBlank(costumPort)) {
				err.addTranslatedError(SSLConfigHandler.CUSTOM_PORT+"_1_"+(i+1),"customPortMissing");
			}
		}
	}
}
