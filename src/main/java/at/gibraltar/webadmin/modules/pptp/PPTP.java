/*
 * Drives the PPTP settings pages and keeps the PPTP files in step with the system name. Each save
 * method takes an HTTP request and runs a check method. The check method parses the parameters
 * into instance fields and adds any problems to the shared error handler. Only when that handler
 * stays empty are the values written through a config handler and committed, so a non-null return
 * means nothing was written. The event method reacts to a system rename by rewriting every user
 * line and the hostname while the pptpd service is stopped. The card-list methods build the tab
 * entries for the index, user and user detail pages.
 */
package at.gibraltar.webadmin.modules.pptp;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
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
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class PPTP implements ModuleInterface ,EventListener {
	/**
	 * Each save method replaces this with a fresh handler and the check methods add to it. It is
	 * instance state, so two saves running at once on one object would share it.
	 */
	private ErrorMsgHandler err;
	
	/**
	 *  Not implemented
	 *
	 *@return    null
	 */
	public DatatypeHandler[][] getExportData(String moduleDir,ControlInfo ci)throws MultiplicityException, ElementNotFoundException, SyntaxException, SemanticException, IOException, ConfigFileException, Exception  {
		return null;
	}
	
	/**
	 *  Indicates, if this Module is configured
	 *
	 *@param  ci  ControlInfo for persistence
	 *@return    always true
	 */
	public boolean isConfigured(ControlInfo ci) {
		return true;
	}
	
	String[] elementNames;
	String[] value;
	/**
	 * The check methods fill these from the request and the save methods read them afterwards.
	 * They keep whatever the last call left until the next call overwrites them.
	 */
	private String localip,netmask,remoteFrom,remoteTo,remote,domain,wins,dns,user,userPass1
	,userPass2,userIP,changePass;
	
	/**
	 * Only the system module's SysnameChanged event is handled; param must carry the new name as
	 * its first element, and every other event is ignored.
	 */
	public void event(String moduleName,String eventName,LinkedList param,ControlInfo ci) throws VetoException, ExitCodeException, MultiplicityException, SyntaxException, SemanticException, LanguageElemNotFoundException, JDOMException, IOException, ForbiddenCommandException, ElementNotFoundException, ConfigFileException {
		Debug.println("PPTP.event "+moduleName+" - "+eventName);
		if(moduleName.equals("system")) {
			if(eventName.equals("SysnameChanged")) {
				// The service is stopped before the files are edited. It is started again only if
				// it was running before, so a stopped service stays stopped.
				boolean isRun = Services.isRunning("pptpd",ci);
				if(isRun) Services.stopService("pptpd",ci);
				/************************update Name here************************/
				updatePPTPUsers(param.get(0).toString(),ci);
				PPTPConfigHandler pch = new PPTPConfigHandler(ci);
				pch.setValue(PPTPConfigHandler.HOSTNAME,param.get(0).toString(),ci);
				pch.commitHandler(ci);
				/*****************************************************************/
				if(isRun) Services.startService("pptpd",ci);
			}
		}
	}
	
	private final void updatePPTPUsers(String name,ControlInfo ci) throws IOException,ConfigFileException,MultiplicityException,LanguageElemNotFoundException,JDOMException,ForbiddenCommandException,ElementNotFoundException,ExitCodeException {
		UserOverviewConfigHandler uoch = new UserOverviewConfigHandler(ci);
		// Users are numbered from 1, so the keys run userName_1_1 up to userName_1_n; with no
		// users the loop does nothing.
		for(int i=1;i<=uoch.getNrOfUsers();i++) {
			String currName = uoch.getValue("userName_1_"+i);
			UserDetailConfigHandler udch = new UserDetailConfigHandler(currName,ci);
			String currIP = uoch.getValue("userIP_1_"+i);
			// A blank IP or the word ANY is stored as "*", the same wildcard saveUserDetailValues
			// uses.
			if(Helper.isBlank(currIP) || currIP.equals("ANY")) currIP = "*";
			// The rewritten line holds user, new name, the old password in double quotes and the
			// IP, separated by tabs, so each password stays the same.
			udch.setValue(currName+"\t"+name+"\t\""+udch.oldPass+"\"\t"+currIP,ci);
			udch.commitHandler(ci);
		}
	}
	
	public LinkedList getCardList(String id,ControlInfo ci) throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException {
		LinkedList ll = new LinkedList();
		RegisterCard rc = new RegisterCard(ci.getLangSession().getText("commonSettings"),"index.jsp",false,true);
		// Exactly one tab is marked selected, the one whose page matches id; an unknown id leaves
		// both unselected.
		if(id.equals("index.jsp")) rc.selected = true;
		ll.add(rc);
		RegisterCard rc2 = new RegisterCard(ci.getLangSession().getText("pptpUser"),"user.jsp",false,true);
		if(id.equals("user.jsp")) rc2.selected = true;
		ll.add(rc2);
		return ll;
	}
	
	public LinkedList getSingleCardList(ControlInfo ci) throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException {
		LinkedList ll = new LinkedList();
		RegisterCard rc2 = new RegisterCard(ci.getLangSession().getText("user"),"userDetail.jsp",false,true);
		rc2.selected = true;
		ll.add(rc2);
		return ll;
	}
	
	public ErrorMsgHandler saveBasicValues(PPTPConfigHandler pch,HttpServletRequest request,ControlInfo ci) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
		err = new ErrorMsgHandler();
		
		// This must run before any write, because it fills localip, remote, netmask, domain, wins
		// and dns, which the setValue calls below read.
		performBasicContextChecks(request);
		
		if(err.size()>0)  // Fehler Aufgetreten
			return err;
		pch.setValue(PPTPConfigHandler.LOCAL_IP,localip,ci);
		pch.setValue(PPTPConfigHandler.REMOTE_IP,remote,ci);
		pch.setValue(PPTPConfigHandler.NETMASK,netmask,ci);
		pch.setValue(PPTPConfigHandler.DOMAIN,domain,ci);
		pch.setValue(PPTPConfigHandler.MS_DNS,dns,ci);
		pch.setValue(PPTPConfigHandler.MS_WINS,wins,ci);
		// The name line always takes the current system name, whatever the request holds.
		pch.setValue(PPTPConfigHandler.NAME,SystemModule.getSystemName(),ci);
		
		pch.commitHandler(ci);
		// Restarting pptpd after the commit makes the server read the new files.
		reloadConfig(ci);
		return null;
	}
	
	public ErrorMsgHandler saveUserDetailValues(UserDetailConfigHandler udch,HttpServletRequest request,ControlInfo ci) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
		err = new ErrorMsgHandler();
		user = request.getParameter("userNameElem");
		userPass1 = request.getParameter("userPass1");
		userPass2 = request.getParameter("userPass2");
		userIP = request.getParameter("userIP");
		changePass = request.getParameter("changePass");
		// A blank IP becomes the wildcard "*", which performDetailContextChecks treats as needing
		// no range check.
		if(Helper.isBlank(userIP)) userIP = "*";
		
		performDetailContextChecks(request,ci,udch,udch.isL2tpUser());
		
		if(err.size()>0)  // Fehler Aufgetreten
			return err;
		
		String toSet = "";
		// A new password is written only if the changePass box was sent or the user is new.
		// Otherwise the password already on file is kept. Example: "bob", host gw, "pw1", "*" are
		// written with tabs between them.
		if(changePass!=null || udch.newUser) toSet = user+"\t"+udch.hostname+"\t"+"\""+userPass1+"\""+"\t"+userIP;
		else toSet = user+"\t"+udch.hostname+"\t"+"\""+udch.oldPass+"\""+"\t"+userIP;
		udch.setValue(toSet,ci);
		
		udch.commitHandler(ci);
		
		return null;
	}
	
	public ErrorMsgHandler saveUserOverviewValues(int i,UserOverviewConfigHandler uoch,HttpServletRequest request,ControlInfo ci) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
		err = new ErrorMsgHandler();
		// The request's userName values for row i replace the overview; the file is closed before
		// it is committed, the same order PPTPConfigHandler.commitHandler uses.
		uoch.setValue(Helper.getValueArrOfRequest(request,i,new String[]{"userName"},"",false,1),ci);
		uoch.closeFile();
		uoch.commit(ci);
		
		return null;
	}
	
	private final void reloadConfig(ControlInfo ci) throws ForbiddenCommandException,ExitCodeException,JDOMException,IOException,LanguageElemNotFoundException,ConfigFileException {
		Services.restartService("pptpd",ci,false);
	}
	
	private final void performDetailContextChecks(HttpServletRequest request,ControlInfo ci,UserDetailConfigHandler udch,boolean isL2tp) throws MultiplicityException,LanguageElemNotFoundException,ForbiddenCommandException,ExitCodeException,ElementNotFoundException,JDOMException,IOException,ConfigFileException,SyntaxException,SemanticException {
		// The handler and the user count come from the L2TP or the PPTP list, as the flag chooses,
		// so duplicates are only sought within the same protocol.
		UserOverviewConfigHandler uoch = new UserOverviewConfigHandler(ci,isL2tp);
		int nrUsers;
		
		if(isL2tp) nrUsers = uoch.getNrOfL2tpUsers();
		else nrUsers = uoch.getNrOfUsers();
		
		for(int i=0;i<nrUsers;i++) {
			// Overview rows are 1-based while i starts at 0, hence i+1. The first error found ends
			// the check at once.
			if(uoch.getValue("userName_1_"+(i+1)).equals(user)) {
				if(isL2tp) {
					if(uoch.getL2tpUsersList().contains(user) && udch.newUser) {
						err.addTranslatedError("userNameElem","userExists");
						return;
					}
				} else if((udch.getPos(uoch.getContentString(i),"#"))!=udch.lineNumber) {
					err.addTranslatedError("userNameElem","userExists");
					return;
				}
			}
		}
		// A new user needs both password fields filled. Only one message is added, naming the
		// first empty field.
		if(udch.newUser && (Helper.isBlank(userPass1.trim()) || Helper.isBlank(userPass2.trim()))) {
			if(Helper.isBlank(userPass1.trim())) err.addTranslatedError("userPass1","newUserPassRequired");
			else err.addTranslatedError("userPass2","newUserPassRequired");
			return;
		}
		// When setting a password, both fields must be filled before they are compared, so a
		// missing field is not also reported as a mismatch.
		if(changePass!=null || udch.newUser) {
			if(Helper.isBlank(userPass1.trim())) err.addTranslatedError("userPass1","solicitedInput");
			if(Helper.isBlank(userPass2.trim())) err.addTranslatedError("userPass2","solicitedInput");
			if(err.size()>0) return;
			
			if(!userPass1.equals(userPass2)) err.addTranslatedError("userPass1","passNotEqual");
		}
		
		if(!userIP.equals("*") && containsWhitespace(userIP)) {
			err.addTranslatedError("userIP","noBlankAllowedError");
		} else if(!userIP.equals("*")) {
			PPTPConfigHandler ph = new PPTPConfigHandler(ci,isL2tp);
			IPv4 rangeFrom = new IPv4(ph.getValue(PPTPConfigHandler.REMOTE_IP_FROM));
			IPv4 rangeTo = new IPv4(Helper.nullToValue(ph.getValue(PPTPConfigHandler.REMOTE_IP_TO), ph.getValue(PPTPConfigHandler.REMOTE_IP_FROM)));
			IPv4 userIPt = new IPv4(userIP);
			if(userIPt.getBinaryValue()>rangeTo.getBinaryValue() || userIPt.getBinaryValue()<rangeFrom.getBinaryValue())
				err.addTranslatedError("userIP","ipNotInRange");
		}
		// Typing a password for an existing user without ticking changePass is reported, because
		// the save would otherwise keep the old password without a word.
		if((!Helper.isBlank(userPass1) || !Helper.isBlank(userPass2)) && changePass==null && !udch.newUser) {
			err.addTranslatedError("changePass","activateChangePass");
		}
		
		// Double quotes are refused because the password is written inside double quotes on the
		// user line.
		if(containsWhitespace(userPass1) || userPass1.indexOf('"')>=0) err.addTranslatedError("userPass1","noBlankAllowedError");
		if(user!=null && containsWhitespace(user)) err.addTranslatedError("userNameElem","noBlankAllowedError");
	}
	
	private static boolean containsWhitespace(String s) {
		for(int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			// ISO control characters count as well as whitespace, since either would break the
			// tab-separated user line.
			if(Character.isWhitespace(c) || Character.isISOControl(c)) return true;
		}
		return false;
	}
	
	private final void performBasicContextChecks(HttpServletRequest request) throws SyntaxException,SemanticException {
		localip = request.getParameter("localip");
		String fullIP = localip;
		// The local address arrives with a "/" suffix. The netmask is taken from the full value
		// first, then the address is cut at "/", so the order of these lines matters.
		netmask = Helper.getSubnetMask(localip);
		localip = localip.substring(0,localip.indexOf("/"));
		remoteFrom = request.getParameter("remoteipFrom");
		remoteTo = request.getParameter("remoteipTo");
		// range is stored as "a.b.c.d-e", e being the last octet of the upper bound
		if(!Helper.isBlank(remoteTo))
			remote = remoteFrom+"-"+Helper.getToken(remoteTo,".",4);
		else
			remote = remoteFrom;
		domain = request.getParameter("domain");
		wins = request.getParameter("ms-wins");
		dns = request.getParameter("ms-dns");
		
		// Both ends must lie in the local subnet. If either fails, the order check below is
		// skipped.
		if(!Helper.checkIPsInSubnet(fullIP,localip,remoteFrom))	err.addTranslatedError("remoteipFrom", "ipNotInSubnet");
		if(!Helper.isBlank(remoteTo) && !Helper.checkIPsInSubnet(fullIP,localip,remoteTo)) err.addTranslatedError("remoteipTo", "ipNotInSubnet");
		if(err.size()>0) return;
		
		if(!Helper.isBlank(remoteTo)) {
			IPv4 from = new IPv4(remoteFrom);
			IPv4 to = new IPv4(remoteTo);
			if(to.getBinaryValue()<=from.getBinaryValue())
				err.addTranslatedError("remoteipTo", "toIPBigger");
			else if((to.getBinaryValue()>>8)!=(from.getBinaryValue()>>8))
				err.addTranslatedError("remoteipTo", "ipNotInSubnet");
		}
	}
}
