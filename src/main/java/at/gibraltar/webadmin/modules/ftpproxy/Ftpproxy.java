package at.gibraltar.webadmin.modules.ftpproxy;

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
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.services.Services;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Module implementation for ftpproxy (frox).
 *
 */
public class Ftpproxy implements ModuleInterface, EventListener{
	private ErrorMsgHandler err;

	/*
	 * This module does not expose options
	 */
	public DatatypeHandler[][] getExportData(String page, ControlInfo controlInfo) throws MultiplicityException, ElementNotFoundException, SyntaxException, SemanticException, IOException, ConfigFileException, Exception{
		// Returning null means there are no exported options.
		return null;
	}

	/*
	 * This module is always configured
	 */
	public boolean isConfigured(ControlInfo controlInfo){
		return true;
	}

	public void event(String eventName,String eventParam, LinkedList modParams, ControlInfo controlInfo) throws VetoException {

	}


	/**
	 * Builds the card list
	 * @param page the page for which to build the list
	 */
	public LinkedList getCardList(String page, ControlInfo controlInfo) throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException{
		LinkedList list=new LinkedList();
		RegisterCard rc;
		
		rc=new RegisterCard(controlInfo.getLangSession().getText("outgoingUpperCase"),"index.jsp",false,true);
		// A tab is marked selected only on an exact page match. Any other page leaves both tabs
		// unselected.
		if(page.equals("index.jsp")){
			rc.selected=true;
		}
		list.add(rc);
		
		rc=new RegisterCard(controlInfo.getLangSession().getText("incomingUpperCase"),"incoming.jsp",false,true);
		if(page.equals("incoming.jsp")){
			rc.selected=true;
		}
		list.add(rc);

		return list;
	}


	/**
	 * Saves the values
	 * @param froxHandler initialized froxHandler
	 * @param request request with all parameters
	 * @param amountWrapper the number of incoming interfaces
	 * @param controlInfo ControlInfo object
	 * @return either a field with errors or null
	 */
	public ErrorMsgHandler saveFroxValues(FtpproxyConfigHandler froxHandler, HttpServletRequest request, int amountWrapper, ControlInfo controlInfo) throws ForbiddenCommandException, ExitCodeException, ElementNotFoundException, IOException, ConfigFileException, LanguageElemNotFoundException, JDOMException, MultiplicityException{
		ErrorMsgHandler err=new ErrorMsgHandler();
		froxHandler.setValue("portElem",request.getParameter("portElem"),controlInfo);

		String[] l=new String[amountWrapper];

		// Reads one interface name per incoming interface, numbered from 1. For example,
		// amountWrapper 3 reads interfaceName_1_1, interfaceName_1_2 and interfaceName_1_3. Zero
		// gives an empty array.
		for (int i = 0; i < amountWrapper; i++) {
			l[i] = request.getParameter("interfaceName_1_"+(i+1));
		}

		// check for valid kaspersky license
		if(request.getParameter("virusScanner").equals("kav")){
			if(!SystemModule.checkKasperskyLicense(controlInfo)){
				err.addTranslatedError("virusScanner","noValidKasperskyLicense");
			}
		}

		// The early return skips the commit. The port value already set on the handler stays
		// uncommitted.
		if(err.size()>0){
			return err;
		}

		froxHandler.setValue("virusScanner",request.getParameter("virusScanner"),controlInfo);


		froxHandler.setValue("activateLocalCache",request.getParameter("activateLocalCache"),controlInfo);

		// A disc cache size is required only when the local cache field is non-blank. Otherwise
		// any submitted size is ignored.
		if(!Helper.isBlank(request.getParameter("activateLocalCache"))){
			if(!Helper.isBlank(request.getParameter("discCacheSize"))){
				froxHandler.setValue("discCacheSize",request.getParameter("discCacheSize"),controlInfo);
			} else {
				err.addTranslatedError("discCacheSize","discSizeError");
			}
		}

		if(err.size()>0){
			return err;
		} else{
			// The commit, firewall script and frox restart run only when no error was collected,
			// and in this order.
			// save interface names: their redirect rules are written only for a save that passed
			froxHandler.setInterfaceValues(l,controlInfo);
			// Outgoing again: the incoming options of ftp-proxy.conf are parked.
			froxHandler.deactivateIncomingOptions(controlInfo);
			froxHandler.setIsIncoming(false);
			froxHandler.commitHandler(controlInfo);

			Firewall.executeScript(controlInfo);

			Services.restartService("frox",controlInfo,false);
			return null;
		}
	}

	/**
	 * Saves the values
	 * @param handler the initialized ftpproxyConfigHandler
	 * @param request request with all parameters
	 * @param controlInfo ControlInfo object
	 * @return either a field with errors or null
	 */
	public ErrorMsgHandler saveValues(FtpproxyConfigHandler handler, HttpServletRequest request, ControlInfo controlInfo) throws ConfigFileException, IOException, LanguageElemNotFoundException, JDOMException, ExitCodeException, ForbiddenCommandException{
		ErrorMsgHandler err=new ErrorMsgHandler();
		handler.setDestinationAddress(request.getParameter("destAddress"),controlInfo,false);
		handler.setDestinationPort(request.getParameter("destPort"),controlInfo,false);
		handler.setDestinationTransferMode(request.getParameter("destTransferMode"),controlInfo,false);
		// The handler is switched to incoming mode and its outgoing options are turned off before
		// the commit. This method never reports errors.
		handler.setIsIncoming(true);
		handler.deactivateOutgoingOptions(controlInfo);
		handler.commitHandler(controlInfo);
		// Incoming settings restart the ftp-proxy service, while outgoing settings restart frox.
		Services.restartService("ftp-proxy",controlInfo,false);
		return null;
	}


	/**
	 * Rewrites the ftpproxy configuration, keeping clamav as virus scanner if it is set, and restarts frox
	 * @param controlInfo ControlInfo object
	 */
	public static void useClamAVDaemon(ControlInfo controlInfo) throws LanguageElemNotFoundException, ElementNotFoundException, MultiplicityException, SemanticException, SyntaxException, ConfigFileException, IOException, ExitCodeException, ElementNotFoundException, JDOMException, ForbiddenCommandException{
		FtpproxyConfigHandler handler=new FtpproxyConfigHandler(controlInfo);
		// The scanner value is written back only when it is already clamav. The commit and the
		// frox restart happen in every case.
		if(handler.getValue("virusScanner").equals("clamav")){
			handler.setValue("virusScanner","clamav",controlInfo);
		}
		handler.commitHandler(controlInfo);
		Services.restartService("frox",controlInfo,false);
	}
}
