/*
 * Turns the form input of the web admin's mail pages into settings for the mail server (Postfix)
 * and its content filter (Amavis), one save method per page, and rebuilds the page tab list. Every
 * save method follows the same path: it reads the numbered request fields, collects validation
 * errors in an ErrorMsgHandler and returns that handler if it is not empty, otherwise writes the
 * values through the given config handler, commits it and calls reloadConfig. A save method
 * returns null on success, so callers must treat null as "saved". The SMTP user page is the
 * exception: it keeps the submitted user name and passwords in instance fields, which
 * saveSaslUserValues must fill before performDetailContextChecks reads them, and it creates the
 * account with saslpasswd2 instead of reloading a service. On Windows the shell commands are only
 * logged.
 */
package at.gibraltar.webadmin.modules.postfix;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.Domain;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.RestrictedString;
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
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.base.system.TransportRankingComparator;
import at.gibraltar.webadmin.modules.services.Services;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Object that contains all methods to create the content on all pages of module <B>
 * Postfix. </B>
 */

public class Postfix implements ModuleInterface, EventListener {

	/**
	 * First block of the recipient restriction list built by saveAntispam2Values. It starts with a
	 * newline so the setting's value begins on its own line, and each entry is tab-indented so
	 * Postfix reads it as a continuation line. The access maps and the permit rules sit here so
	 * that they are tried before every reject rule added later.
	 */
	private static final String SMTPD_RESTR_PART1 = 
		"\n"
		+ "\tregexp:/etc/postfix/bayes_training_access\n" 
		+ "\tcheck_client_access hash:/etc/postfix/client_access\n"
		+ "\tcheck_sender_access hash:/etc/postfix/sender_access\n"
		+ "\tpermit_mynetworks\n"
		+ "\tpermit_sasl_authenticated\n";
	
	/**
	 * Second block, appended after the optional hostname, RBL and policy checks.
	 * reject_unauth_destination comes after permit_mynetworks and permit_sasl_authenticated from
	 * the first block, so only mail from those clients may be relayed to outside domains.
	 */
	private static final String SMTPD_RESTR_PART2 = 
		"\treject_unauth_pipelining\n" + "\treject_unauth_destination\n"; 

	/**
	 * Third block, appended after the optional sender checks and before the optional unverified
	 * recipient check.
	 */
	private static final String SMTPD_RESTR_PART3 =
		"\treject_unknown_recipient_domain\n"; 
	
	/**
	 * User name from the SMTP user form. saveSaslUserValues sets it on every call, and
	 * performDetailContextChecks and the saslpasswd2 calls then read it, so the fields hold the
	 * state of the latest request only.
	 */
	private String curUser;

	/**
	 * First password field. It is passed on standard input to saslpasswd2 with a trailing newline.
	 */
	private String pwd1;

	/**
	 * Repeated password field. It is only compared with pwd1 and never sent to saslpasswd2.
	 */
	private String pwd2;

	/**
	 * "1" if the changePass box was sent non-blank, otherwise "". performDetailContextChecks uses
	 * it to refuse new passwords for an existing user when the box is not ticked.
	 */
	private String chgPwd;

	/**
	 * Implements {@link at.gibraltar.webadmin.base.modules.ModuleInterface#getExportData(String, ControlInfo)
	 * ModuleInterface.getExportData}. <B>
	 * Description: </B> This method is void, because the module does not have the
	 * implementation of a backup.
	 */
	public DatatypeHandler[][] getExportData(String name, ControlInfo info)
			throws MultiplicityException, ElementNotFoundException,
			SyntaxException, SemanticException, IOException,
			ConfigFileException, Exception {
		// Returning null tells the caller that there is nothing to export for this module.
		return null;
	}

	/**
	 * Implements the method {@link at.gibraltar.webadmin.base.modules.ModuleInterface#isConfigured}.
	 * <b>
	 * Description: </b> The module is always configured.
	 */
	public boolean isConfigured(ControlInfo info) {
		return true;
	}

	/**
	 * Performs the reload of the given service. If <I>runPostmap</I> is
	 * <I>true</I>, the maps <I>transport</I> and <I>bayes_submitters</I> are
	 * rebuilt first. <BR>
	 * The will be a check if the server is active - if yes, a reload is performed.
	 * On Windows the commands are only logged.
	 * <P>
	 * 
	 * @param info
	 *            Hash with operating system information about the client.
	 * @param runPostmap
	 *            If <I>true</I>, the postmap commands are executed.
	 * @param service
	 *            Name of the service to reload.
	 * 
	 * @throws JDOMException
	 * @throws ConfigFileException
	 * @throws ForbiddenCommandException
	 * @throws ExitCodeException
	 * @throws LanguageElemNotFoundException
	 * @throws IOException
	 *  
	 */
	private final void reloadConfig(ControlInfo info, boolean runPostmap,
			String service) throws LanguageElemNotFoundException, JDOMException,
			ExitCodeException, IOException, ForbiddenCommandException, ConfigFileException {
		// On Linux the commands really run; on Windows the else branch only writes them to the
		// debug log.
		if (!OperatingSystemInfo.isOSWindows()) {

			// The maps are rebuilt before the reload, so the reloaded service reads the freshly
			// compiled transport and bayes_submitters tables. The transport page and the first
			// antispam page pass true.
			if (runPostmap) {
				Command.executeCommand("postmap /etc/postfix/transport", true,
						info, null);
				Command.executeCommand("postmap " + 
						"/etc/postfix/bayes_submitters", true, info, null);

			}
			// A reload is only sent if the service is running, so saving settings never starts a
			// stopped service.
			if (Services.isRunning(service, info)) {
				Command.executeCommand("/etc/init.d/" + service + " reload",
						true, info, null);

			}
		} else {

			if (runPostmap) {
				Debug.println("executing postmap /etc/postfix/transport");
				Debug.println("executing postmap " + 
						"/etc/postfix/bayes_submitters");
			}
			// The log line names postfix whatever service was passed in.
			Debug.println("executing /etc/init.d/postfix reload");

		}
	}

	/**
	 * Implements the method
	 * {@link at.gibraltar.webadmin.base.modules.EventListener#event(String, String, LinkedList, ControlInfo)
	 * EventListener.event}. <B>
	 * Description: </B> The event is only logged.
	 */
	public void event(String typ, String param, LinkedList values,
			ControlInfo info) throws VetoException {
		// The event is only written to the log; no veto is raised and the values are not used.
		Debug.println("Postfix.event " + typ + " - " + param);
	}

	/**
	 * Creates the configuration cards and marks the selected card.
	 * 
	 * @param page
	 *            Path of the selected register card.
	 * @param session
	 *            Language support selected by the user.
	 * @return List consisting the register cards.
	 * @throws IOException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws JDOMException
	 * @throws LanguageElemNotFoundException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 *  
	 */
	public LinkedList getCardList(String page, LanguageSession session) throws ElementNotFoundException,
			MultiplicityException, ConfigFileException,
			ForbiddenCommandException, IOException, JDOMException,
			LanguageElemNotFoundException {

		// Builds the nine tabs in a fixed display order. A tab is marked as selected only when
		// page matches its JSP name exactly, so an unknown page gives a list with no tab selected.
		LinkedList cl = new LinkedList();

		RegisterCard rc;

		rc = new RegisterCard(session.getText("commonSettings"), "index.jsp",
				false, true);
		if (page.equals("index.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("relayOutgoing"), "relay.jsp",
				false, true);
		if (page.equals("relay.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("relayIncoming"),
				"transport.jsp", false, true);
		if (page.equals("transport.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("antivirus"), "antivirus.jsp", false,
				true);
		if (page.equals("antivirus.jsp"))
			rc.selected = true;
		cl.add(rc);

		// The antispam settings are split over two tabs that share one label text and differ only
		// in the suffix (1) or (2).
		rc = new RegisterCard(session.getText("antispam") + " (1)",
				"antispam.jsp", false, true);
		if (page.equals("antispam.jsp"))
			rc.selected = true;
		cl.add(rc);
		rc = new RegisterCard(session.getText("antispam") + " (2)",
				"antispam2.jsp", false, true);
		if (page.equals("antispam2.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("blacklists_whitelists"),
				"lists.jsp", false, true);
		if (page.equals("lists.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("commonChecks"), "mailchecks.jsp",
				false, true);
		if (page.equals("mailchecks.jsp"))
			rc.selected = true;
		cl.add(rc);

		rc = new RegisterCard(session.getText("smtpUserAuthentication"),
				"smtpUser.jsp", false, true);
		if (page.equals("smtpUser.jsp"))
			rc.selected = true;
		cl.add(rc);

		return cl;

	}

	/**
	 * Check and save the basis data that are received of the input fields.
	 * 
	 * @param configHandler
	 *            Handler for the configuration file of <B>Postfix. 
	 * @param deleteElem
	 *            Number of elements of the domain list.
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	public ErrorMsgHandler saveBasicValues(PostfixConfigHandler configHandler, int[] deleteElem,
			HttpServletRequest request, ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		// No check adds to this handler before the test below, so this method always goes on to
		// save.
		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		String senderNotify = "'"
				+ Helper.nullToValue(request.getParameter("sender"),
						"Gibraltar firewall");
		configHandler.setValue("$hdrfrom_notify_sender", senderNotify + " <"
				+ Helper.nullToValue(request.getParameter("senderMailAddress"),
						"postmaster@domain.tld") + ">'", info);

		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		// The size limit is stored as sent, without a default. A missing parameter passes null to
		// setValue.
		configHandler
				.setValue("message_size_limit", request
						.getParameter("messageSize"), info);
		configHandler.setValue("actVirusChecks", Helper.nullToValue(request
				.getParameter("actVirusChecks"), ""), info);

		String[] paraName = { "domains" };

		String[] values = null;
		// deleteElem[0] is the number of rows of the domain list, and 1 is the list's group number
		// in the field names (domains_1_n).
		values = Helper.getValueArrOfRequest(request, deleteElem[0], paraName, 
				"", true, 1);

		// Each domain is quoted and gets a leading dot. For the domains a.at and b.at this gives (
		// '.a.at', '.b.at' ), a list that matches the domains and their subdomains.
		String value = "( '." + Helper.getStringFromArray(values, "', '.") + "' )";

		configHandler.setValue("@local_domains_acl", value, info);

		// Commit comes before the reload, so Postfix reads the new values.
		configHandler.commitHandler(info);
		reloadConfig(info, false, "postfix");

		return null;
	}

	/**
	 * Check and save the relay data that are received of the input fields.
	 * 
	 * @param deleteElem
	 *            Number of elements of the network list.
	 * @param configHandler
	 *            Handler for the configuration file of <B>Postfix. 
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	public ErrorMsgHandler saveRelayValues(int deleteElem, PostfixConfigHandler configHandler,
			HttpServletRequest request, ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		String[] paraName = { "mynetworks" };

		String[] values = null;
		// These values are joined with "-" and only used for the duplicate check. The value that
		// is stored is read again below with ", " as separator.
		values = Helper.getValueArrOfRequest(request, deleteElem, paraName, 
				"-", true, 1);

		// checkMultipleValues returns the 0-based index of a repeated entry, or -1 if there is
		// none. The error key adds 1 because the form fields are numbered from 1, so a repeat at
		// index 2 marks field mynetworks_1_3.
		int index = Helper.checkMultipleValues(values);
		if (index != -1) {

			errorMsg.addTranslatedError("mynetworks_1_" + (index + 1),
					"doubleEntry");

		}

		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		configHandler.setValue("mynetworks", 
				Helper.getValueOfRequest(request, deleteElem, 
						"mynetworks", ", ", true), info);

		configHandler.commitHandler(info);
		reloadConfig(info, false, "postfix");

		return null;
	}

	/**
	 * Debug helper that prints each element on its own line. A null element throws a
	 * NullPointerException from toString.
	 */
	public static void printArr(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			System.out.println(array[i].toString());
		}
	}

	/**
	 * Check, save the transport data and creates the file <I>transport</I>.
	 * 
	 * @param elemCount
	 *            Number of transport entries of the input fields.
	 * @param transportHandler
	 *            Handler for the file <I>transport</I>, that offers the
	 *            possibility to send incoming mails to a particular mailserver.
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */

	public ErrorMsgHandler saveTransportValues(int elemCount, PostfixTransportHandler transportHandler,
			HttpServletRequest request, ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		String[] paraName = { "domain", "mailserverIP" };

		String[] values = null;
		// Each row has a domain and a mail server. The duplicate check is done on the rows
		// gathered from both fields, and the error is shown on the mailserverIP field of the
		// repeated row.
		values = Helper.getValueArrOfRequest(request, elemCount, paraName, 
				"-", true, 1);

		int index = Helper.checkMultipleValues(values);
		if (index != -1) {

			errorMsg.addTranslatedError("mailserverIP_1_" + (index + 1),
					"doubleEntry");

		}

		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		// All old transport entries are removed before the new ones are added, so the file ends up
		// holding exactly the rows of this request.
		Vector transportList = transportHandler.getTransportContent();
		Collections.sort(transportList, new TransportRankingComparator());

		// every removed line shifts the following line numbers by one
		int deltaCount = 0;
		for (int t = 0; t < transportList.size(); t++) {
			transportHandler.removeLine(((TransportObject) transportList
					.elementAt(t)).lineNumber
					- deltaCount);
			deltaCount++;

		}
		String internalDomains = "";

		// The loop reads the fields directly, from domain_1_1 up to domain_1_elemCount.
		for (int i = 0; i < elemCount; i++) {
			
			String domainValue = request
					.getParameter("domain_1_" + (i + 1));
			// removed and blank rows are skipped, as for the transport lines
			if (!Helper.isBlank(domainValue)) {
				// Builds a comma-separated list of all non-blank domains. The domains a.at, blank
				// and b.at give "a.at, b.at". A domain without a mail server still counts.
				internalDomains = internalDomains + (internalDomains.length() > 0 ? ", " : "") + domainValue;
			}
			

			String mailserverIP = request
					.getParameter("mailserverIP_1_" + (i + 1));

			// A transport line is only written when both fields are filled, for example a.at, a
			// tab, then smtp:10.0.0.5.
			if (!Helper.isBlank(domainValue)
					&& (!Helper.isBlank(mailserverIP) ) ) {

				transportHandler.addLine(domainValue + "\t"
						+ "smtp:" + mailserverIP);
			}

		}

		// The file is closed and committed before postmap runs in reloadConfig, so postmap reads
		// the complete file.
		transportHandler.closeFile();
		transportHandler.commit(info);
		// The domain list goes into the main Postfix configuration through its own handler, which
		// is committed on its own after the transport file.
		PostfixConfigHandler cfgHandler = new PostfixConfigHandler(info);
		Debug.println("setting myinternalDomainValue " + internalDomains);
		cfgHandler.setValue("myinternaldomains", internalDomains, info);
		
		cfgHandler.commitHandler(info);
		
		// true rebuilds the transport map before Postfix reloads.
		reloadConfig(info, true, "postfix");

		return null;

	}

	/**
	 * Check, save lists data and run <I>postmap</I> on the sender and
	 * client access files.
	 * 
	 * @param deleteElem
	 *            Number of elements of the client and the sender list.
	 * @param listConfigHandler
	 *            Handler for the configuration file of the lists (client and
	 *            sender).
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	public ErrorMsgHandler saveListValues(int[] deleteElem, ListConfigHandler listConfigHandler,
			HttpServletRequest request, ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		String[] oneParam = new String[1];

		String[] clientFields = { "clientValue", "clientAction" };

		// Client rows use group 1 and sender rows group 2 in the field names (clientValue_1_n,
		// senderValue_2_n). The value and the action of a row are joined with ";".
		String[] clients = Helper.getValueArrOfRequest(request, deleteElem[0], 
				clientFields, ";", true, 1);

		String[] senderFields = { "senderValue", "senderAction" };
		String[] senders = Helper.getValueArrOfRequest(request,deleteElem[1],
				senderFields, ";", true, 2);

		oneParam[0] = "clientValue";
		// The duplicate check looks only at the value column, so the same address with two
		// different actions is still refused.
		int index = Helper.checkMultipleValues(Helper.getValueArrOfRequest(request, deleteElem[0],
				oneParam, "-", true, 1));

		if (index != -1) {

			errorMsg.addTranslatedError("clientValue_1_" + (index + 1),
					"doubleEntry");

		}

		oneParam[0] = "senderValue";
		index = Helper.checkMultipleValues(Helper.getValueArrOfRequest(
				request, deleteElem[1], oneParam, "-", true, 2));

		if (index != -1) {

			errorMsg.addTranslatedError("senderValue_2_" + (index + 1),
					"doubleEntry");

		}

		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		
		// true writes the client list and false the sender list. The handler is committed before
		// postmap, which needs the written files.
		listConfigHandler.setValues(clients, true);
		listConfigHandler.setValues(senders, false);

		
		listConfigHandler.commitHandler();

		String configDir = ConfigFile.getConfigDir();
		

		// The hash maps are rebuilt with postmap. No reload follows, because Postfix reads hash
		// maps again when they change.
		if (!Helper.isWindows()) {

			Command.executeCommand("postmap " + configDir
					+ ListConfigHandler.SENDER_ACCESS_FILE, true, info, null);
			
			Command.executeCommand("postmap " + configDir
					+ ListConfigHandler.CLIENT_ACCESS_FILE, true, info, null);
			
		} else {
			Debug.println("executing postmap " + configDir
					+ ListConfigHandler.SENDER_ACCESS_FILE);
			
			Debug.println("executing postmap " + configDir
					+ ListConfigHandler.CLIENT_ACCESS_FILE);
			
		}

		return null;
	}

	/**
	 * Check, save the antivirus data and creates the <I>amavisd.conf<I>.
	 * 
	 * @param lovers
	 *            Number of elements of the virus lovers list.
	 * @param amavisConfHandler
	 *            Handler for the configuration file of <B>Amavis. 
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */


	public ErrorMsgHandler saveAntivirusValues(int lovers, 
			AmavisConfigHandler amavisConfHandler, HttpServletRequest request,
			ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		// A blank address is written as the bare word undef and any other address in single
		// quotes, because amavisd.conf is Perl code.
		if (Helper.isBlank(request.getParameter("adminMail"))){
			amavisConfHandler.setValue("$virus_admin","undef", info);
		}else{
			amavisConfHandler.setValue("$virus_admin","'" + request.getParameter("adminMail") + "'", info);
		}
		if (Helper.isBlank(request.getParameter("quarantineMail"))){
			
			amavisConfHandler.setValue("$virus_quarantine_to","undef", info);	
		}else{
			amavisConfHandler.setValue("$virus_quarantine_to","'" + request.getParameter("quarantineMail") + "'", info);	
			
		}
		
		// set elements $final_virus_destiny
		int errwarn = setDestinyElem(request, amavisConfHandler, "finalVirusDestiny", info);

		// chek sender warning
		errorMsg = chkWarnElem(errorMsg,"warnVirusSender", 
				request.getParameter("warnVirusSender"), errwarn);
		
		// chek recipient warning

		errorMsg = chkWarnElem(errorMsg,"warnVirusRecip", 
				request.getParameter("warnVirusRecip"), errwarn);
		
		// Warning errors from chkWarnElem and duplicate errors are gathered first, so the page
		// shows all of them at once before anything else is stored.
		String[] paraName = { "emailVirusLovers" };
		
		int index = Helper.checkMultipleValues(Helper.getValueArrOfRequest(request,
				lovers, paraName, " ", true, 1));
		if (index != -1) {

			errorMsg.addTranslatedError("emailVirusLovers_1_" + (index + 1),
					"doubleEntry");

		}
		
		// If this returns, the destiny has already been passed to setValue but commitHandler is
		// not reached in this call.
		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		
		// A missing checkbox is stored as "0".
		amavisConfHandler.setValue("$warnvirussender", 
				Helper.nullToValue(request.getParameter("warnVirusSender"), "0"), info);
		amavisConfHandler.setValue("$warnvirusrecip",
				Helper.nullToValue(request.getParameter("warnVirusRecip"), "0"), info);
		
		String[] values = Helper.getValueArrOfRequest(request, lovers, paraName, " ", true, 1);
		
		if (values.length > 0){
			amavisConfHandler.setValue("@virus_lovers_acl", "( '" 
					+ Helper.getStringFromArray(values, "', '") + "' )" , info);	
		}else{
			amavisConfHandler.setValue("@virus_lovers_acl", "(  )" , info);
		}
		
		amavisConfHandler.commitHandler(info);
		
		// Only the filter service is reloaded; the Postfix maps are left as they are.
		reloadConfig(info, false, "amavis");

		return null;
	}

	/**
	 * Check, save the antispam data and creates the <I>amavisd.conf<I>.
	 * 
	 * @param deleteElem
	 *            Number of elements of the spam lovers list and the bayes
	 *            submitters list.
	 * @param amavisConfHandler
	 *            Handler for the configuration file of <B>Amavis. 
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	
	public ErrorMsgHandler saveAntispamValues(
			int[] deleteElem, AmavisConfigHandler amavisConfHandler,
			HttpServletRequest request, ControlInfo info)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		// set modify subject
		amavisConfHandler.setValue("$sa_spam_modifies_subj", 
				Helper.nullToValue(request.getParameter("modifySubject"), "0"), info);
		// The tag gets a trailing space inside the quotes, so "***SPAM***" becomes '***SPAM*** '
		// and the original subject follows after a space.
		if (Helper.isBlank(request.getParameter("modifySubjectTo"))){
			amavisConfHandler.setValue("$sa_spam_subject_tag", "undef" , info);
		}else{
			amavisConfHandler.setValue("$sa_spam_subject_tag", "'" 
					+ ( request.getParameter("modifySubjectTo")) + " '" , info);	
		}
		// set bayes
		String bayes = Helper.nullToValue(request.getParameter("activateBayes"),"0");
		// activate auto learn
		String autolearn = Helper.nullToValue(request.getParameter("autoLearn"),
				"0");

		// Auto-learning needs the Bayes filter, so this combination is refused at once, before any
		// other check runs and before commitHandler.
		if (bayes.equals("0") == true && autolearn.equals("0") == false) {
			errorMsg.addTranslatedError("autoLearn",
					"autoLearnWithoutBayesError");
			return errorMsg;
		}
		
		amavisConfHandler.setValue("use_bayes", bayes , info);
		amavisConfHandler.setValue("auto_learn", autolearn , info);
		
		// set admin "SPAM ADMIN"
		if (Helper.isBlank(request.getParameter("spamAdminMail"))){
			amavisConfHandler.setValue("$spam_admin", "undef" , info);
		}else{
			amavisConfHandler.setValue("$spam_admin", "'" + request.getParameter("spamAdminMail") + "'" , info);	
		}
		// set "SPAM QUARANTINE  TO"
		
		if (Helper.isBlank(request.getParameter("spamQuarantineMail"))){
			amavisConfHandler.setValue("$spam_quarantine_to", "undef", info);
		}else{
			amavisConfHandler.setValue("$spam_quarantine_to", "'" 
					+ request.getParameter("spamQuarantineMail") + "'" , info);
		}
		
		// set SPAM destimy ("FINAL SPAM DESTINATION")
		int errwarn = setDestinyElem(request, amavisConfHandler, "finalSpamDestiny", info);

		
		// chek sender warning
		errorMsg = chkWarnElem(errorMsg,"warnSpamSender", 
				request.getParameter("warnSpamSender"),errwarn);
		
		// Activate ADD SPAM HEADER
		String add_spam_header = Helper.nullToValue(request.getParameter("addSpamDetectedHdr"),"6.0");
		// Scores such as "-.5" or "6." are completed to "-0.5" and "6.0". A missing field becomes
		// "6.0".
		add_spam_header = checkContextOfSpamValues(add_spam_header);

		// Activate TRIGGER ACTION

		String trigger_action = Helper.nullToValue(request.getParameter("triggerAction"),"6.0");
		trigger_action = checkContextOfSpamValues(trigger_action);
		
		amavisConfHandler.setValue("$sa_tag2_level_deflt", add_spam_header,info);
		amavisConfHandler.setValue("$sa_kill_level_deflt", trigger_action,info);
		
		// now, the lovers list
		String[] paraName = { "emailSpamLovers" };

		// deleteElem[0] is the row count of the spam lovers list (group 1), and deleteElem[1] is
		// the row count of the Bayes submitters list (group 2).
		int index = Helper.checkMultipleValues(Helper.getValueArrOfRequest(
				request, deleteElem[0], paraName, " ", true, 1));
		if (index != -1) {

			errorMsg.addTranslatedError("emailSpamLovers_1_" + (index + 1),
					"doubleEntry");

		}
		
		// update of the amavis rules
		amavisConfHandler.setValue("updateRules", 
				Helper.nullToValue(request.getParameter("updateRules"), "0"), info);
		
		// and the bayes trainings submitter
		String[] bayesspfields = { "bayesSubmitters" };

		String[] values2 = null;
		// The entries are joined with a tab, OK and a newline, which is the line format of the
		// bayes_submitters map.
		values2 = Helper.getValueArrOfRequest(request, deleteElem[1], 
				bayesspfields, "\tOK\n", true, 2);

		index = Helper.checkMultipleValues(values2);
		if (index != -1) {

			errorMsg.addTranslatedError("bayesSubmitters_2_" + (index + 1),
					"doubleEntry");

		}

		// If errors were collected, this returns before the address checks below, so those checks
		// always start with an empty handler.
		if (errorMsg.size() > 0) {

			return errorMsg;
		}
		
		amavisConfHandler.setValue("$warnspamsender",
				Helper.nullToValue(request.getParameter("warnSpamSender"), "0"), info);
		
		// check every address of the lovers list
		String[] values = Helper.getValueArrOfRequest(request, deleteElem[0],
				paraName, " ", true, 1);

		// Each address is trimmed and checked by its form. ".." gives error_09. A dot at the start
		// or the end gives error_11. "@@" gives error_12.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();

			if (values[i].indexOf("..") != -1) {
				errorMsg.addTranslatedError("emailSpamLovers_1_"
						+ (i + 1), "error_09");
			}
			if (values[i].charAt(0) == '.'
					|| values[i].charAt(values[i].length() - 1) == '.') {
				errorMsg.addTranslatedError("emailSpamLovers_1_"
						+ (i + 1), "error_11");
			}

			if (values[i].indexOf("@@") != -1) {
				errorMsg.addTranslatedError("emailSpamLovers_1_"
						+ (i + 1), "error_12");
			}

			// Addresses that end in "@" are treated as a local part only. Any other address is
			// only split and checked as long as no earlier entry has produced an error, so the
			// first faulty entry stops the detailed checks of the later ones.
			if (values[i].charAt(values[i].length() - 1) != '@') {

				if (errorMsg.size() <= 0) {
					StringTokenizer token = new StringTokenizer(values[i], "@");
					if (token.countTokens() == 2) {
						String name = token.nextToken();
						String domain = token.nextToken();

						try {
							new RestrictedString(name, "-_+~.",
									"\u00f6\u00e4\u00fc\u00df");
							new Domain(domain);

						} catch (SyntaxException syntaxException) {
							errorMsg.addTranslatedError(
									"emailSpamLovers_1_" + (i + 1),
									"error_44");

						}
					} else {

						errorMsg.addTranslatedError("emailSpamLovers_1_"
								+ (i + 1), "error_11");
					}

				}
			} else {
				// only the local part is given
				try {
					// For "joe@" only "joe" is checked, with the same extra characters as the name
					// part above.
					new RestrictedString(values[i].substring(0, values[i]
							.length() - 1), "-_+~.", "\u00e4\u00f6\u00fc\u00df");
				} catch (SyntaxException syntaxException) {
					errorMsg.addTranslatedError("emailSpamLovers_1_"
							+ (i + 1), "error_44");

				}
			}

		}
		if (errorMsg.size() > 0) {

			return errorMsg;
		}

		if (values.length > 0) {
			// The trimmed values from the loop are stored, not the raw request values.
			amavisConfHandler.setValue("@spam_lovers_acl", "( '" 
					+ Helper.getStringFromArray(values,"', '") + "' )", info);
		}else{
			amavisConfHandler.setValue("@spam_lovers_acl", "(  )", info);
		}

		// now, store the bayes submitters

		amavisConfHandler.setValue("bayesSubmitters", 
				Helper.getStringFromArray(Helper.getValueArrOfRequest(
						request,deleteElem[1],bayesspfields,"\tOK\n",true,2),"\n"), info);

		amavisConfHandler.commitHandler(info);
		
		// true makes reloadConfig rebuild bayes_submitters before it reloads the filter.
		reloadConfig(info, true, "amavis");


		return null;
	}

	/**
	 * Check and save the SMTP recipient restrictions of the second antispam page.
	 * 
	 * @param deleteElem
	 *            Number of elements of the RBL domain list.
	 * @param amavisConfHandler
	 *            Handler for the configuration file of <B>Amavis. 
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	
	public ErrorMsgHandler saveAntispam2Values(int[] deleteElem, 
			AmavisConfigHandler amavisConfHandler, HttpServletRequest request,
			ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		String smtpRestrictions = "";
		
		// handle maps_rbl_domain elements
		String mapsRblDomains =	Helper.getValueOfRequest(request,
				deleteElem[0], "maps_rbl_domains", "\n\treject_rbl_client ",
				true, 1);
		
		if (Helper.isBlank(mapsRblDomains) != true) {
			mapsRblDomains = "\treject_rbl_client " + mapsRblDomains;
		}
		
		// Postfix checks these restrictions from top to bottom and stops at the first one that
		// decides, so the order in which the blocks are appended here is the order in which mail
		// is judged.
		smtpRestrictions = smtpRestrictions
				+ SMTPD_RESTR_PART1;

		// handle attributes of NOT CHECK FOR RFC821 COMPILANCE
		// invalid_hostname
		if (!Helper.isBlank(request.getParameter("invalidHostname")) && request.getParameter("invalidHostname").equals("1")) {

			smtpRestrictions = smtpRestrictions + "\treject_invalid_hostname\n"
				 + "\treject_non_fqdn_hostname\n";
			
		}
		
		// unknown_hostname
		if (!Helper.isBlank(request.getParameter("unknownHostname")) && request.getParameter("unknownHostname").equals("1")) {

			smtpRestrictions = smtpRestrictions + "\treject_unknown_hostname\n";
			
		}
		
		// RBL checks come after the permit rules in the first block, so clients from mynetworks
		// and authenticated clients are never checked against the lists.
		if (Helper.isBlank(mapsRblDomains) != true) {
			smtpRestrictions = smtpRestrictions 
					+ mapsRblDomains + "\n";
		}
		
		// The SPF policy check is placed before reject_unauth_destination.
		if (!Helper.isBlank(request.getParameter("checkPolicyService")) && request.getParameter("checkPolicyService").equals("1")) {
			smtpRestrictions = smtpRestrictions 
				+ "\tcheck_policy_service unix:private/spf\n";
			
		}

		smtpRestrictions = smtpRestrictions + SMTPD_RESTR_PART2;

		// handle attributes of NOT CHECK FOR SENDER COMPILIANCE

		// nonFqdnSender
		if (!Helper.isBlank(request.getParameter("nonFqdnSender")) && request.getParameter("nonFqdnSender").equals("1")) {

			smtpRestrictions = smtpRestrictions + "\treject_non_fqdn_sender\n";
		}

		// nonFqdnRecipient
		if (!Helper.isBlank(request.getParameter("nonFqdnRecipient")) && request.getParameter("nonFqdnRecipient").equals("1")) {

			smtpRestrictions = smtpRestrictions 
				+ "\treject_non_fqdn_recipient\n";
		}

		// unknownSenderDomain
		if (!Helper.isBlank(request.getParameter("unknownSenderDomain")) && request.getParameter("unknownSenderDomain").equals("1")) {

			smtpRestrictions = smtpRestrictions 
				+ "\treject_unknown_sender_domain\n";
			
		}

		// checkSenderAccess
		if (!Helper.isBlank(request.getParameter("checkSenderAccess")) && request.getParameter("checkSenderAccess").equals("1")) {

			smtpRestrictions = smtpRestrictions 
				+ "\tcheck_sender_access hash:/etc/postfix/sender_verification\n";
			
		}


		smtpRestrictions = smtpRestrictions + SMTPD_RESTR_PART3;

		// handle attributes of NOT CHECK FOR RECIPIENT COMPILIANCE

		// unverifiedRecipient
		if (!Helper.isBlank(request.getParameter("unverifiedRecipient")) 
				&& request.getParameter("unverifiedRecipient").equals("1")) {

			smtpRestrictions = smtpRestrictions 
				+ "\treject_unverified_recipient\n";
			
		}

		// The restriction list is stored through the Amavis handler, and both services are
		// reloaded afterwards so that each reads its new settings.
		amavisConfHandler.setValue("smtpd_recipient_restrictions", smtpRestrictions, info);

		amavisConfHandler.commitHandler(info);
		
		reloadConfig(info, false, "amavis");

		reloadConfig(info, false, "postfix");

		return null;

	}

	/**
	 * Saves the SMTP user list page: the switch for SMTP authentication and the list of user names
	 * from the userName_1_n fields.
	 */
	public ErrorMsgHandler saveSmtpUserOverviewValues(int deleteElem, 
			AmavisConfigHandler amavisConfHandler, HttpServletRequest request,
			ControlInfo info) throws ExitCodeException,
			NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();


		// set 'use SMTP USER AUTH'
		if (!Helper.isBlank(request.getParameter("useSaslAuth")) 
				&& request.getParameter("useSaslAuth").equals("1")) {

			amavisConfHandler.setValue("smtpd_sasl_auth_enable", "yes", info);
			
		}else{
			amavisConfHandler.setValue("smtpd_sasl_auth_enable", "no", info);	
		}
		
		String[] paraName = { "userName" };

		String[] userList = null;
		
		userList = Helper.getValueArrOfRequest(request, 
				deleteElem, paraName, "\n", true, 1);
		
		int index = Helper.checkMultipleValues(userList);
		if (index != -1) {

			// A repeated user name is reported on the field key built here, with the same 0-based
			// to 1-based step as in the other save methods.
			errorMsg.addTranslatedError("bayesSubmitters_1_" + (index + 1),
					"doubleEntry");

		}
		
		
		if (errorMsg.size() > 0) {

			return errorMsg;
		}
		
		LinkedList liste = new LinkedList();
		
		// The names are trimmed before they are handed to setSaslUsers.
		for (int i = 0; i < userList.length; i++) {
			liste.add(userList[i].trim());
		}
		
		amavisConfHandler.setSaslUsers(liste, info);
		
		amavisConfHandler.commitHandler(info);
		reloadConfig(info, false, "postfix");
		
		return null;
	}
	
	/**
	 * Creates a new SMTP user or sets a new password for an existing one, from the detail form. An
	 * empty result of getCurUser on the handler means a new user.
	 */
	public ErrorMsgHandler saveSaslUserValues(AmavisConfigHandler amavisConfHandler,
			HttpServletRequest request, ControlInfo info)
			throws ElementNotFoundException, MultiplicityException,
			SemanticException, SyntaxException, LanguageElemNotFoundException,
			ConfigFileException, ForbiddenCommandException, ExitCodeException,
			IOException, JDOMException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();

		// The fields are filled first, because performDetailContextChecks reads them rather than
		// taking them as parameters.
		pwd1 = request.getParameter("userPass1");
		pwd2 = request.getParameter("userPass2");
		curUser = request.getParameter("userNameElem");

		if (Helper.isBlank(request.getParameter("changePass")) == true) {
			chgPwd = "";

		} else {
			chgPwd = "1";
		}

		errorMsg = performDetailContextChecks(info, amavisConfHandler,
				errorMsg);
		if (errorMsg.size() > 0) {
			return errorMsg;
		}

		if (Helper.isBlank(amavisConfHandler.getCurUser())) {
			if (OperatingSystemInfo.isOSWindows()) {
				System.out.println("... creating user " + curUser);
			} else {
				// -c creates the entry, -u sets the realm to the server's myhostname, -a selects
				// the smtpauth application, and -p reads the password from standard input, which
				// is why pwd1 is followed by a newline.
				Command.executeCommand("saslpasswd2 -p -c -u "
						+ amavisConfHandler.getValue("myhostname")
						+ " -a smtpauth " + curUser, true, info, pwd1 + "\n");
			}
		} else {
			if (OperatingSystemInfo.isOSWindows()) {
				System.out.println("... changing password for user " + curUser);
			} else {
				// To change a password the entry is first deleted with -d and then created again
				// with the new password.
				Command.executeCommand("saslpasswd2 -u "
						+ amavisConfHandler.getValue("myhostname") + " -d "
						+ curUser, true, info, null);
				Command.executeCommand("saslpasswd2 -p -c -u "
						+ amavisConfHandler.getValue("myhostname")
						+ " -a smtpauth " + curUser, true, info, pwd1 + "\n");

			}

		}

		// set group of /etc/sasldb2 if file exists
		if (new File("/etc/sasldb2").exists()) {
			if (!OperatingSystemInfo.isOSWindows()) {
				Command.executeCommand("chgrp sasl /etc/sasldb2", true, info,
						null);
			}
		}

		return null;
	}

	/**
	 * Checks the user name and the passwords of the SMTP user input.
	 * 
	 * @param info
	 * @param amavisConfHandler
	 * @param errorMsg
	 * @return The error handler with all found errors.
	 * @throws MultiplicityException
	 * @throws LanguageElemNotFoundException
	 * @throws ForbiddenCommandException
	 * @throws ExitCodeException
	 * @throws ElementNotFoundException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws ConfigFileException
	 * @throws SyntaxException
	 * @throws SemanticException
	 */
	private final ErrorMsgHandler performDetailContextChecks(ControlInfo info,
			AmavisConfigHandler amavisConfHandler, ErrorMsgHandler errorMsg) throws MultiplicityException,
			LanguageElemNotFoundException, ForbiddenCommandException,
			ExitCodeException, ElementNotFoundException, JDOMException,
			IOException, ConfigFileException, SyntaxException, SemanticException {
		// A blank name passes this test; only a non-blank name must pass RestrictedString. Every
		// check below returns at its first error, so the user sees one kind of error at a time.
		if (!Helper.isBlank(curUser)) {
			try {
				new RestrictedString(curUser, "-_+~.", "\u00e4\u00f6\u00fc\u00df");
			} catch (SyntaxException syntaxException) {
				errorMsg.addTranslatedError("userNameElem", "error_44");
				return errorMsg;
			}
		}
		// The list of existing users is read through a new handler, so it does not depend on the
		// handler that is being edited.
		AmavisConfigHandler checkConfHandler = new AmavisConfigHandler(info);
		int nrOfSaslAuthUsers = checkConfHandler.getNrOfSmtpUsers();
		// The name check against existing users only runs when a new user is created, for example
		// entering "joe" while userName_1_2 is already "joe" gives userExists.
		if (Helper.isBlank(amavisConfHandler.getCurUser())) {
			for (int i = 0; i < nrOfSaslAuthUsers; i++) {
				if (checkConfHandler.getValue("userName_1_" + (i + 1)).equals(
						curUser)) {
					errorMsg.addTranslatedError(
							"userNameElem", "userExists");
					return errorMsg;
				}
			}
		}
		
			
		// A new user needs both passwords. If the first is blank the error is shown there;
		// otherwise the second one is marked.
		if (Helper.isBlank(amavisConfHandler.getCurUser())
				&& (Helper.isBlank(pwd1.trim()) || Helper.isBlank(pwd2.trim()))) {
			if (Helper.isBlank(pwd1.trim())) {
				errorMsg.addTranslatedError("userPass1",
						"newUserPassRequired");
			} else {
				errorMsg.addTranslatedError("userPass2",
						"newUserPassRequired");
			}
			return errorMsg;
		}

		// check both passwords
		if ((chgPwd != null || !Helper.isBlank(amavisConfHandler.getCurUser()))) {
			if (Helper.isBlank(pwd1.trim())) {
				errorMsg.addTranslatedError("userPass1",
						"solicitedInput");
			}
			if (Helper.isBlank(pwd2.trim())) {
				errorMsg.addTranslatedError("userPass2",
						"solicitedInput");
			}
			if (errorMsg.size() > 0) {
				return errorMsg;
			}
			// The passwords are compared exactly, so differing spaces make them unequal.
			if (pwd1.equals(pwd2) != true) {
				errorMsg.addTranslatedError("userPass1",
						"passNotEqual");
			}
			if (errorMsg.size() > 0) {
				return errorMsg;
			}
		}
		// For an existing user, any entered password without the change box ticked is refused with
		// activateChangePass.
		if (((!Helper.isBlank(pwd1)) || (!Helper.isBlank(pwd2)))
				&& chgPwd.equals("") && (!Helper.isBlank(amavisConfHandler.getCurUser())) == true) {

			errorMsg.addTranslatedError("changePass",
					"activateChangePass");
			
		}
		return errorMsg;
	}
	/**
	 * Completes a number string of the format "x.y". Values of the format
	 * "-.y" get a leading 0, values of the format "x." get a trailing 0.
	 * 
	 * @param value
	 *            Value to be checked.
	 * @return Checked value.
	 *  
	 */
	private final String checkContextOfSpamValues(String value) {
		// if string has format "-.9", we have to rebuild the string
		if (value.length() > 1 && value.charAt(0) == '-'
				&& value.charAt(1) == '.') {
			// "-.9" becomes "-0.9". The first branch takes priority, so "-." becomes "-0." and is
			// not completed further.
			value = "-0." + value.substring(2);

			// if string has format "9.", we have to add a 0
		} else if (value.length() > 0 && value.charAt(value.length() - 1) == '.') {
			// "9." becomes "9.0". ".5" and the empty string are returned unchanged.
			value = value + "0";

		}

		return value;
	}

	/**
	 * Check, save the much used check field data and creates the
	 * <I>amavisd.conf<I>.
	 * 
	 * @param deleteElem
	 *            Number of elements of the file extension list.
	 * @param amavisConfHandler
	 *            Handler for the configuration file of <B>Amavis. 
	 * @param request
	 *            Servlet request with the input fields.
	 * @param info
	 *            Hash with system information.
	 * @throws IOException
	 * @throws JDOMException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws VetoException
	 * @throws IOException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws NoSuchModuleException
	 * @throws NoEventSpecifiedException
	 * @throws ExitCodeException
	 *  
	 */
	
	public ErrorMsgHandler saveCommonChecksValues(
			int[] deleteElem, AmavisConfigHandler amavisConfHandler,
			HttpServletRequest request, ControlInfo info)
			throws ExitCodeException, NoEventSpecifiedException,
			NoSuchModuleException, ElementNotFoundException,
			MultiplicityException, IOException, VetoException,
			ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException,
			IOException, JDOMException, LanguageElemNotFoundException {

		ErrorMsgHandler errorMsg = new ErrorMsgHandler();


		// The same return value of setDestinyElem is used for both warnings of the banned check.
		int errwarn = setDestinyElem(request, amavisConfHandler, "finalBadHeaderDestiny", info);

		errorMsg = chkWarnElem(errorMsg, "warnHeaderSender", 
				request.getParameter("warnHeaderSender"), errwarn);
		
		// set banned destiny:
		errwarn = setDestinyElem(request, amavisConfHandler, "finalBannedDestiny", info);
		
		//chek sender warning
		errorMsg = chkWarnElem(errorMsg,"warnBannedSender", 
				request.getParameter("warnBannedSender"), errwarn);
		
		//check recipient warning
		errorMsg = chkWarnElem(errorMsg,"warnBannedRecip", 
				request.getParameter("warnBannedRecip"), errwarn);
		
		String[] paraName = { "extension" };

		// The file extensions are joined with no separator, so this array is only used for the
		// duplicate check and for setFileExtensions.
		String[] valueList = Helper.getValueArrOfRequest(request,deleteElem[0],paraName,"",true,1);
		
		int index = Helper.checkMultipleValues(valueList);
		if (index != -1) {

			errorMsg.addTranslatedError("extension_1_" + (index + 1),
					"doubleEntry");

		}
		if (errorMsg.size() > 0) {

			return errorMsg;
		}
		
		// missing warn flags are stored as 0
		amavisConfHandler.setValue("$warnbadhsender",
				Helper.nullToValue(request.getParameter("warnHeaderSender"), "0"), info);

		// Every warn flag that is not sent, including each unticked checkbox, is written as "0".
		amavisConfHandler.setValue("$warnbannedsender",
				Helper.nullToValue(request.getParameter("warnBannedSender"), "0"), info);
		
		amavisConfHandler.setValue("$warnbannedrecip",
				Helper.nullToValue(request.getParameter("warnBannedRecip"), "0"), info);

		// The extension list is handed over as a whole.
		amavisConfHandler.setFileExtensions(valueList);
		
		amavisConfHandler.commitHandler(info);
		reloadConfig(info, false, "amavis");

		return null;
	}

	/**
	 * Checks and sets the different "final destiny" values.
	 * @param request servlet request object
	 * @param configHandler handler for the amavis configuration
	 * @param key1 name of the key (form)
	 * @param info hash with system information
	 * @return -1 if the destiny is D_DISCARD or D_BOUNCE, otherwise 0
	 * @throws LanguageElemNotFoundException
	 * @throws MultiplicityException
	 * @throws ElementNotFoundException
	 * @throws IOException
	 * @throws JDOMException
	 * @throws ConfigFileException
	 * @throws ForbiddenCommandException
	 */
	private final int setDestinyElem(HttpServletRequest request,
			AmavisConfigHandler configHandler, String key1, ControlInfo info)
			throws ForbiddenCommandException, ElementNotFoundException,
			MultiplicityException, LanguageElemNotFoundException, IOException,
			JDOMException, ConfigFileException {
		// A key1 other than the four listed leaves key2 empty.
		String key2 = "";
		int errwarn = 0;

		// Maps a form field name to the amavisd.conf variable. The caller must send the field
		// key1: if it is missing, equals is called on null and throws a NullPointerException.
		if (key1.equals("finalSpamDestiny")){
			key2 =  "$final_spam_destiny";
		}else if (key1.equals("finalVirusDestiny")){
			key2 =  "$final_virus_destiny";
		}else if (key1.equals("finalBadHeaderDestiny")){
			key2 =  "$final_bad_header_destiny";
		}else if (key1.equals("finalBannedDestiny")){
			key2 =  "$final_banned_destiny";
		}
		
		// set destiny elem
		if (request.getParameter(key1).equals("D_DISCARD")) {

			configHandler.setValue(key2, "D_DISCARD", info);
			errwarn = -1;
		} else if (request.getParameter(key1).equals("D_PASS")) {

			// Only D_PASS leaves errwarn at 0. Every value except D_DISCARD and D_PASS is stored
			// as D_BOUNCE, so "D_REJECT" sets D_BOUNCE and -1.
			configHandler.setValue(key2, "D_PASS", info);

		} else {
			configHandler.setValue(key2, "D_BOUNCE", info);
			errwarn = -1;
		}
		
		return errwarn;
	}

	/**
	 * Adds onlyWithPassError for key when a warning is requested while setDestinyElem returned -1.
	 * It returns the same handler, so the callers' assignments keep one shared handler.
	 */
	private final ErrorMsgHandler chkWarnElem(ErrorMsgHandler errorMsg,
			String key, String value, int errwarn) {
		// warnings may only be set if the destiny is D_PASS
		if (errwarn < 0
				&& !Helper.isBlank(value) == true) {
			// For example, a virus destiny of D_DISCARD together with warnVirusSender=1 gives this
			// error on warnVirusSender.
			errorMsg.addTranslatedError(key, "onlyWithPassError");	
		}
		return errorMsg;
	}
}
