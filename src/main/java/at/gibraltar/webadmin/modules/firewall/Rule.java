/*
 * Serves the firewall rule detail pages: it lists the three register cards (default, advanced,
 * P2P) and maps button names to action codes. It saves each page's form fields into the rule
 * currently held by RuleConfigHandler. Each save method reads the current rule, changes it from
 * the request and then returns an ErrorMsgHandler at the first hard error. With no error it writes
 * the line back, closes and commits the file, runs the firewall script and returns null. Callers
 * therefore treat null as success.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventListener;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Module for a single firewall rule: provides the register cards of the rule
 * pages and saves the basic, advanced and P2P settings of the current rule.
 */
public class Rule implements ModuleInterface, EventListener {

	/**
	 * Replaced at the start of every call to save; saveAdvanced and saveAdvancedP2p use their own
	 * local handlers instead.
	 */
	ErrorMsgHandler err = new ErrorMsgHandler();

	/**
	 * Method implements all information to export the configuration of a module.
	 * No function until now
	 *
	 * @param path
	 *            Path where the files are located
	 * @param control
	 *            ControlInfo
	 * @return DatatypeHandler m[][]
	 */
	public DatatypeHandler[][] getExportData(String path, ControlInfo control)
			throws MultiplicityException, ElementNotFoundException, SyntaxException,
			SemanticException, IOException, ConfigFileException, Exception {
		// Export is not supported, so callers always get null.
		return null;
	}

	public boolean isConfigured(ControlInfo control) {
		return false;
	}

	public void event(String type, String argument, LinkedList line, ControlInfo controlInfo)
			throws VetoException {
		// Events are only logged; this module never raises a VetoException.
		Debug.println("Rule.event " + type + " - " + argument);

	}

	public LinkedList getCardList(String selectedPage, LanguageSession session)
			throws ElementNotFoundException, MultiplicityException, ConfigFileException,
			ForbiddenCommandException, IOException, JDOMException,
			LanguageElemNotFoundException {
		// Builds the cards in a fixed order; the card whose JSP name equals selectedPage is marked
		// selected, and none is marked if no name matches.
		LinkedList r = new LinkedList();
		RegisterCard tmp;

		// Default page
		tmp = new RegisterCard(session.getText("default"),
				"extendedRuleDetails.jsp", false, true);
		if (selectedPage.equals("extendedRuleDetails.jsp")) {
			tmp.selected = true;
		}
		r.add(tmp);

		// Advanced page
		tmp = new RegisterCard(session.getText("advancedKey"),
				"advancedRuleDetails.jsp", false, true);
		if (selectedPage.equals("advancedRuleDetails.jsp")) {
			tmp.selected = true;
		}
		r.add(tmp);

		// Advanced P2P
		tmp = new RegisterCard(session.getText("advP2pKey"),
				"advP2pRuleDetails.jsp", false, true);
		if (selectedPage.equals("advP2pRuleDetails.jsp")) {
			tmp.selected = true;
		}
		r.add(tmp);

		return r;
	}

	public String reactOnButton(String button) {

		// Prefixes are tested in order, so "goSave" gives "1". Example: "saveRule" gives "2",
		// "cancelEdit" gives "3", and any other name gives "-1".
		if (button.startsWith("go")) {
			return "1";
		}

		if (button.startsWith("save")) {
			return "2";
		}

		if (button.startsWith("cancel")) {
			return "3";
		}

		return "-1";
	}

	public ErrorMsgHandler save(RuleConfigHandler cH, HttpServletRequest req,
			ControlInfo controlInfo, boolean isNewRule) throws ExitCodeException, IOException,
			ForbiddenCommandException, ConfigFileException {
		// The basic fields are cleared before the request is read, so the current rule already
		// holds the cleared and partly updated values when an error is returned.
		err = new ErrorMsgHandler();
		Iptables tmpIpt = cH.getCurRule();

		tmpIpt.clear();
		// The checkbox parameter is present only when ticked; a missing or blank value deactivates
		// the rule.
		if (Helper.isBlank(req.getParameter("activate"))) {
			tmpIpt.setActive("0");
		} else {
			tmpIpt.setActive("1");
		}

		Firewall.setSourceValue(req, tmpIpt, err);
		Firewall.setDestValue(req, tmpIpt, err);

		// Negation is refused when the address is a group, meaning it starts with "g_".
		if (!Helper.isBlank(req.getParameter("sourceNeg"))
				&& tmpIpt.getSourceIP().startsWith("g_")) {
			err.addTranslatedError("sourceNeg", "negWithGroupError");
			return err;
		}
		if (!Helper.isBlank(req.getParameter("destNeg"))
				&& tmpIpt.getDestIP().startsWith("g_")) {
			err.addTranslatedError("destNeg", "negWithGroupError");
			return err;
		}

		String goHitted = req.getParameter("protocol");
		// The protocol in the request must equal, ignoring case, the one already stored on the
		// current rule; otherwise the save stops with goNotPressedError before anything else is
		// changed.
		if (!Helper.nullToValue(tmpIpt.getProtocol(), "")
				.equalsIgnoreCase(goHitted)) {
			err.addTranslatedError("protocol", "goNotPressedError");
			return err;
		}

		tmpIpt.setProtocol(req.getParameter("protocol"));
		// the SPI is only kept for ESP and AH
		if (!tmpIpt.getProtocol().equals("ESP")
				&& !tmpIpt.getProtocol().equals("AH")) {
			tmpIpt.setSpi("");
		}
		// A blank protocol is stored as ANY, which toString leaves out of the command.
		if (Helper.isBlank(tmpIpt.getProtocol())) {
			tmpIpt.setProtocol("ANY");
			tmpIpt.setSpi("");
		}

		// Ports are read from the request only for TCP or UDP, the same protocols for which
		// toString writes them.
		if (tmpIpt.getProtocol().equalsIgnoreCase("TCP")
				|| tmpIpt.getProtocol().equalsIgnoreCase("UDP")) {
			Firewall.setSourcePort(req, tmpIpt, err);
			Firewall.setDestPort(req, tmpIpt, err);
		}

		if (tmpIpt.getProtocol().equalsIgnoreCase("ICMP")) {
			tmpIpt.setIcmpType(req.getParameter("icmpTypes"));
		}

		tmpIpt.setState(req.getParameter("state"));
		tmpIpt.setTarget(req.getParameter("target"));
		if (!Helper.isBlank("comment")) {
			tmpIpt.setComment(req.getParameter("comment"));
		}
		tmpIpt.setDestNeg(Firewall.checkForNegation(req.getParameter("destNeg")));
		tmpIpt.setSourceNeg(Firewall.checkForNegation(req.getParameter("sourceNeg")));

		// Errors added by the Firewall helpers are collected first; one or more of them stops the
		// save without writing anything.
		if (err.size() > 0) {
			return err;
		} else {
			// in this case there's no parameter error...
			cH.setIptablesLine(tmpIpt, isNewRule);

			// The file is written, closed and committed before the script runs, so the script sees
			// the new rule.
			cH.closeFile();
			cH.commit(controlInfo);

			Firewall.executeScript(controlInfo);

			// After a successful save the rule is no longer treated as new.
			tmpIpt.setNew(false);
			return null;
		}
	}

	public ErrorMsgHandler saveAdvanced(RuleConfigHandler cH, HttpServletRequest req,
			ControlInfo controlInfo, boolean isNewRule) throws ExitCodeException, IOException,
			ForbiddenCommandException, ConfigFileException {
		ErrorMsgHandler err = new ErrorMsgHandler();
		Iptables tmpIpt = cH.getCurRule();
		// All advanced fields are reset first, so a field left empty in the form is removed from
		// the rule.
		tmpIpt.clearAdvanced();

		tmpIpt.setFragmentation(req.getParameter("fragmentation"));

		if (!Helper.isBlank(req.getParameter("macSourceAddress"))) {
			// A MAC source address is refused on the OUTPUT and POSTROUTING chains.
			if (tmpIpt.getChain().equals("OUTPUT")
					|| tmpIpt.getChain().equals("POSTROUTING")) {
				err.addTranslatedError("macSourceAddress", "macNotPossibleError");
				return err;
			}
			tmpIpt.setMac_address(req.getParameter("macSourceAddress"));
		}

		if (!Helper.isBlank(req.getParameter("limit"))) {
			// Limit and period are joined without a separator, so "5" with a period of "/minute"
			// gives "5/minute".
			tmpIpt.setLimit(req.getParameter("limit") + req.getParameter("period"));
		}

		if (!Helper.isBlank(req.getParameter("limitBurst"))) {
			// A burst value needs a limit in the same request.
			if (Helper.isBlank(req.getParameter("limit"))) {
				err.addTranslatedError("limitBurst", "noLimitError");
				return err;
			}
			tmpIpt.setLimitBurst(req.getParameter("limitBurst"));
		}

		if (!Helper.isBlank(req.getParameter("length"))) {
			try {
				// A value Helper.isCorrectRange accepts is stored as given; anything else must be
				// a single integer from 0 to 65535. Example: "70000" or "abc" both end in
				// malformedLengthError.
				if (Helper.isCorrectRange(req.getParameter("length"))) {
					tmpIpt.setLength(req.getParameter("length"));
				} else {
					int test = Integer.parseInt(req.getParameter("length"));
					if (test < 0 || test > 65535) {
						throw new NumberFormatException();
					}
					tmpIpt.setLength(req.getParameter("length"));
				}
			} catch (NumberFormatException e) {
				err.addTranslatedError("length", "malformedLengthError");
				return err;
			}
		}

		if (!Helper.isBlank(req.getParameter("spi"))) {
			// The SPI is accepted only for ESP or AH, compared case-sensitively, and then passes
			// the same range or 0 to 65535 check as the length.
			if (Helper.isBlank(tmpIpt.getProtocol())
					|| !(tmpIpt.getProtocol().equals("ESP") || tmpIpt.getProtocol().equals(
							"AH"))) {
				err.addTranslatedError("spi", "noESPProtocolError");
				return err;
			}

			try {
				if (Helper.isCorrectRange(req.getParameter("spi"))) {
					tmpIpt.setSpi(req.getParameter("spi"));
				} else {
					int test = Integer.parseInt(req.getParameter("spi"));
					if (test < 0 || test > 65535) {
						throw new NumberFormatException();
					}
					tmpIpt.setSpi(req.getParameter("spi"));
				}
			} catch (NumberFormatException e) {
				err.addTranslatedError("spi", "malformedSPIError");
				return err;
			}
		}

		if (!Helper.isBlank(req.getParameter("TTLMatch"))) {
			tmpIpt.setTtl_match(req.getParameter("TTLMatch"));
		}

		// Any TTL function other than "none" needs a TTL value. It turns the rule into a
		// mangle-table TTL rule, and "set" becomes "--ttl-set".
		if (!req.getParameter("ttlFunc").equals("none")) {
			if (Helper.isBlank(req.getParameter("TTLPackage"))) {
				err.addTranslatedError("TTLPackage", "noTTLPackageSet");
				return err;
			}

			tmpIpt.setTtl_packageFunc("--ttl-" + req.getParameter("ttlFunc"));
			tmpIpt.setTtl_package(req.getParameter("TTLPackage"));
			tmpIpt.setTable("mangle");
			tmpIpt.setTarget("TTL");
		} else {
			tmpIpt.setTtl_packageFunc("");
			tmpIpt.setTtl_package("");
			// Without a TTL function the rule returns to the filter table, and a blank or TTL
			// target falls back to DROP, so the rule never keeps a TTL target outside the mangle
			// table.
			tmpIpt.setTable("filter");
			if (Helper.isBlank(tmpIpt.getTarget()) || "TTL".equals(tmpIpt.getTarget())) {
				tmpIpt.setTarget("DROP");
			}
		}

		cH.setIptablesLine(tmpIpt, isNewRule);

		cH.closeFile();
		cH.commit(controlInfo);

		// The script is made executable and run on non-Windows systems; on Windows the command is
		// only logged.
		if (!OperatingSystemInfo.isOSWindows()) {
			Command.executeCommand("chmod +x /etc/network/firewall.sh", true,
					controlInfo, null);
			Command.executeCommand("sh /etc/network/firewall.sh", true, controlInfo,
					null);
		} else {
			Debug.println("executing command sh /etc/network/firewall.sh");
		}

		return null;
	}

	public ErrorMsgHandler saveAdvancedP2p(RuleConfigHandler cH, HttpServletRequest req,
			ControlInfo controlInfo, boolean isNewRule) throws ExitCodeException, IOException,
			ForbiddenCommandException, ConfigFileException {
		ErrorMsgHandler err = new ErrorMsgHandler();
		Iptables tmpIpt = cH.getCurRule();

		// Each ticked checkbox adds its option in a fixed order. With none ticked the list is
		// empty, which toString leaves out.
		LinkedList ipp2p = new LinkedList();
		if (!Helper.isBlank(req.getParameter("edk"))) {
			ipp2p.add("--edk");
		}
		if (!Helper.isBlank(req.getParameter("kazaa"))) {
			ipp2p.add("--kazaa");
		}
		if (!Helper.isBlank(req.getParameter("dc"))) {
			ipp2p.add("--dc");
		}
		if (!Helper.isBlank(req.getParameter("bit"))) {
			ipp2p.add("--bit");
		}
		if (!Helper.isBlank(req.getParameter("apple"))) {
			ipp2p.add("--apple");
		}
		if (!Helper.isBlank(req.getParameter("gnu"))) {
			ipp2p.add("--gnu");
		}
		// The new list replaces any options the rule had before, so unticked protocols are
		// removed.
		tmpIpt.setIpp2p(ipp2p);

		cH.setIptablesLine(tmpIpt, isNewRule);

		cH.closeFile();
		cH.commit(controlInfo);

		if (!OperatingSystemInfo.isOSWindows()) {
			Command.executeCommand("chmod +x /etc/network/firewall.sh", true,
					controlInfo, null);
			Command.executeCommand("sh /etc/network/firewall.sh", true, controlInfo,
					null);
		} else {
			Debug.println("executing command sh /etc/network/firewall.sh");
		}

		// Always returns null, since this page performs no validation.
		return null;

	}
}
