/*
 * Form handler for a single NAT rule. save takes the current rule from RuleConfigHandler, clears
 * it and refills it from the request, checking the negations, addresses, protocol, ports, target
 * and the --to value. Problems collect in the shared ErrorMsgHandler err: some checks return at
 * once, while the rest are gathered and returned together before anything is written. Only an
 * error-free save stores the rule, closes and commits the file and runs the firewall script. The
 * other interface methods return fixed values or only log.
 */
package at.gibraltar.webadmin.modules.nat;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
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
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.firewall.Firewall;

import java.util.LinkedList;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * This module handles the netfilter rules in the NAT chain,
 * checks the submitted data and saves it if it is valid.
 */
public class Rule implements ModuleInterface, EventListener {
  /**
   * Shared by save and checkNatToField. Nothing in this class empties it, so it holds every error
   * added through this object.
   */
  private ErrorMsgHandler err = new ErrorMsgHandler();

  /**
   * @return always null
   */
  public DatatypeHandler[][] getExportData(String prefix, ControlInfo controlInfo) throws MultiplicityException, ElementNotFoundException, SyntaxException, SemanticException, IOException, ConfigFileException, Exception {
    return null;
  }


  /**
   * @return always false
   */
  public boolean isConfigured(ControlInfo controlInfo) {
    return false;
  }

  /**
   * Called when a specific event has occurred; the event is only logged.
   */
  public void event(String eventName, String operation, LinkedList dataSets,
      ControlInfo controlInfo) throws VetoException {
    // Only logs the event; it never throws VetoException.
    Debug.println("Dial.event " + eventName + " - " + operation);
  }


  /**
   * Returns a linked list with register cards to display in the currently viewed file.
   * The Information for each register card must supply a visual-name, the file name
   * and a selected/unselected flag.
   */
  public LinkedList getCardList(String name, LanguageSession language)
      throws ElementNotFoundException, MultiplicityException,
      ConfigFileException, ForbiddenCommandException, IOException,
      JDOMException,
      LanguageElemNotFoundException {
    // Always a single card for extendedRuleDetails.jsp, marked selected only when that page is the
    // one being shown.
    LinkedList list = new LinkedList();

    RegisterCard card = new RegisterCard(language.
        getText("default"), "extendedRuleDetails.jsp", false, true);
    if (name.equals("extendedRuleDetails.jsp"))
      card.selected = true;
    list.add(card);

    return list;
  }


  /**
   * saves the user settings using the handler.
   * @param iptables The ConfigHandler that is used for this save (for this time).
   * @param request Contains Settings from the webpage to this module.
   * @param controlInfo The control info object that determines the access rights to the module.
   * @param uniqueLines pass the signal to the config File parser, if the data-set is managing a unique line or a data-set.
   * @return An error message or null if the procedure was successful.
   */
  public ErrorMsgHandler save(RuleConfigHandler iptables, HttpServletRequest request,
      ControlInfo controlInfo, boolean uniqueLines) throws IOException,
      ForbiddenCommandException, ConfigFileException, ExitCodeException, SyntaxException {
    Iptables iptablesLine = iptables.getCurRule();
    // clear removes the values of the previous rule first, and the activate checkbox then decides
    // the active flag: a missing parameter gives "0", which toString writes as a commented-out
    // line.
    iptablesLine.clear();
    if (Helper.isBlank(((ServletRequest)request).getParameter("activate")))
      iptablesLine.setActive("0");
    else
      iptablesLine.setActive("1");




    // set source and destination ip address

    String sourceIp = Helper.nullToValue(((ServletRequest)request).getParameter("sourceIpAddress"), "");
    String sourceAlias = ((ServletRequest)request).getParameter("sourceIpHostAlias");
    // A negation needs an address: with alias CUSTOM and no typed address, a checked sourceNeg is
    // refused at once.
    if (Helper.isBlank(sourceIp) && sourceAlias.equals("CUSTOM") &&
        !Helper.isBlank(((ServletRequest)request).getParameter("sourceNeg"))) {
      err.addTranslatedError("sourceNeg", "negWithoutIPError");
      return err;
    }
    // Group aliases, those starting with "g_", cannot be negated.
    if (!Helper.isBlank(((ServletRequest)request).getParameter("sourceNeg"))
        && sourceAlias.startsWith("g_")) {
      err.addTranslatedError("sourceNeg", "negWithGroupError");
      return err;
    }
    iptablesLine.setSourceNeg(Firewall.checkForNegation(
        ((ServletRequest)request).getParameter("sourceNeg")));
    String destIp = Helper.nullToValue(((ServletRequest)request).getParameter("destIpAddress"), "");
    String destAlias = ((ServletRequest)request).getParameter("destIpHostAlias");
    // For the destination, the missing-address case is only recorded and save goes on, so the
    // remaining fields are still checked; destNeg then keeps the empty value clear gave it.
    if (Helper.isBlank(destIp) && destAlias.equals("CUSTOM") &&
        !Helper.isBlank(((ServletRequest)request).getParameter("destNeg"))) {
      err.addTranslatedError("destNeg", "negWithoutIPError");
    }
    else {
      if (!Helper.isBlank(((ServletRequest)request).getParameter("destNeg"))
          && destAlias.startsWith("g_")) {
        err.addTranslatedError("destNeg", "negWithGroupError");
        return err;
      }
      iptablesLine.setDestNeg(Firewall.checkForNegation(
          ((ServletRequest)request).getParameter("destNeg")));
    }
    // err is passed along, so address problems found there join the same list that is checked
    // before saving.
    Firewall.setSourceValue(request, iptablesLine, err);
    Firewall.setDestValue(request, iptablesLine, err);

    // Protocol is not reset by clear, so the rule still holds the previous protocol, or ANY when
    // it had none.
    if (Helper.isBlank(iptablesLine.getProtocol())) // ANY is used by default
      iptablesLine.setProtocol("ANY".toUpperCase());


    // check if protocol has changed
    String protocol = ((ServletRequest)request).getParameter("protocol");
    // The stored protocol must equal the submitted one, ignoring case; a changed protocol is
    // refused with goNotPressedError before any port or target is read.
    if (!Helper.nullToValue(iptablesLine.getProtocol(), "").
        equalsIgnoreCase(protocol)) {
      err.addTranslatedError("protocol", "goNotPressedError");
      return err;
    }
    iptablesLine.setProtocol(((ServletRequest)request).getParameter("protocol"));


    // check ports
    if (iptablesLine.getProtocol().equalsIgnoreCase("TCP") ||
        iptablesLine.getProtocol().equalsIgnoreCase("UDP")) {
      Firewall.setSourcePort(request, iptablesLine, err);
      Firewall.setDestPort(request, iptablesLine, err);
    }

    iptablesLine.setTarget(((ServletRequest)request).getParameter("target"));
    // MASQUERADE takes no --to value: if toField, redirectPort or lastIP is filled, an error is
    // reported for the first filled one, checked in that order.
    if (iptablesLine.getTarget().equals("MASQUERADE")) {
      if (!Helper.isBlank(((ServletRequest)request).getParameter("toField")))
        err.addTranslatedError("toField", "noInputInMasqError");
      else if (!Helper.isBlank(((ServletRequest)request).getParameter("redirectPort")))
        err.addTranslatedError("redirectPort", "noInputInMasqError");
      else if (!Helper.isBlank(((ServletRequest)request).getParameter("lastIP")))
        err.addTranslatedError("lastIP", "noInputInMasqError");
      else
        iptablesLine.setToField("");
    }
    else if (iptablesLine.getTarget().equals("REDIRECT")) {
      // REDIRECT takes only a port. toField and lastIP must be empty, and TCP or UDP need
      // redirectPort; a given port is checked by checkNatToField and stored as toField, which
      // toString writes as --to-ports.
      if (!Helper.isBlank(((ServletRequest)request).getParameter("toField")))
        err.addTranslatedError("toField", "noValueAllowedError");
      else if (!Helper.isBlank(((ServletRequest)request).getParameter("lastIP")))
        err.addTranslatedError("lastIP", "noValueAllowedError");
      else if ((iptablesLine.getProtocol().equalsIgnoreCase("TCP") ||
          iptablesLine.getProtocol().equalsIgnoreCase("UDP")) &&
          Helper.isBlank(((ServletRequest)request).getParameter("redirectPort")))
        err.addTranslatedError("redirectPort", "solicitedInput");
      else if (Helper.isBlank(((ServletRequest)request).getParameter("redirectPort")))
      iptablesLine.setToField(((ServletRequest)request).getParameter("redirectPort"));
      else
      iptablesLine.setToField(checkNatToField(((ServletRequest)request).getParameter("redirectPort"), iptables));
    }
    else if (iptablesLine.getTarget().equals("SNAT")) {
      if (!Helper.isBlank(((ServletRequest)request).getParameter("lastIP")))
        err.addTranslatedError("lastIP", "noValueAllowedError");
      else if (Helper.isBlank(((ServletRequest)request).getParameter("toField")))
        err.addTranslatedError("toField", "solicitedInput");
      else {
        String toField = checkNatToField(((ServletRequest)request).getParameter("toField"), iptables);
        if (!Helper.isBlank(((ServletRequest)request).getParameter("redirectPort"))) {
          toField += ":" + ((ServletRequest)request).getParameter("redirectPort");
        }
        iptablesLine.setToField(toField);
      }
    }
    else if (iptablesLine.getTarget().equals("DNAT")) {
      if (Helper.isBlank(((ServletRequest)request).getParameter("toField")))
        err.addTranslatedError("toField", "solicitedInput");
      else {
        String toField = checkNatToField(((ServletRequest)request).getParameter("toField"), iptables);
        if (!Helper.isBlank(((ServletRequest)request).getParameter("lastIP"))) {
          // Both are initialised first so that each variable is assigned even when its constructor
          // throws.
          IPv4 toIP = new IPv4();
          IPv4 lastIP = new IPv4();
          try {
            toIP = new IPv4(((ServletRequest)request).getParameter("toField"));
          } catch (SemanticException ex) {
            err.addTranslatedError("toField", "semanticError");
          }
          try {
            lastIP = new IPv4(((ServletRequest)request).getParameter("lastIP"));
          } catch (SemanticException ex) {
            err.addTranslatedError("toField", "semanticError");
          }

          // The end of the range must be numerically greater than its start, compared through
          // getBinaryValue.
          if (toIP.getBinaryValue() >= lastIP.getBinaryValue())
            err.addTranslatedError("lastIP", "toIPBigger");
          toField += "-" + ((ServletRequest)request).getParameter("lastIP");
        }
        if (!Helper.isBlank(((ServletRequest)request).getParameter("redirectPort"))) {
          toField += ":" + ((ServletRequest)request).getParameter("redirectPort");
        }
        iptablesLine.setToField(toField);
      }
    }


    if (!Helper.isBlank("comment"))
      iptablesLine.setComment(((ServletRequest)request).getParameter("comment"));

    // All gathered errors are returned before anything is stored, so an invalid form leaves the
    // file as it was, although the rule object has already been changed.
    if (err.size() > 0)
      return err;

    // Order matters: the rule goes into the handler, then the file is closed and committed, and
    // only after the commit is the firewall script run.
    iptables.setIptablesLine(iptablesLine, uniqueLines);

    // save data to the config file and run the firewall script
    iptables.closeFile();
    iptables.commit(controlInfo);
    Firewall.executeScript(controlInfo);

    // From here on the rule counts as an existing one.
    iptablesLine.setNew(false);

    return null;
  }

  /**
   * Function which checks the field toField: an IP address, or a port for REDIRECT and MASQUERADE rules
   */
  private final String checkNatToField(String data, RuleConfigHandler iptables) {
    // The target already set on the current rule decides the check: REDIRECT or MASQUERADE expect
    // a port, anything else an IPv4 address. The value is returned unchanged even when invalid;
    // failures only add to err under "toField".
    at.gibraltar.webadmin.modules.firewall.Iptables iptablesLine = iptables.getCurRule();
    if (!iptablesLine.getTarget().equalsIgnoreCase("REDIRECT") &&
        !iptablesLine.getTarget().equalsIgnoreCase("MASQUERADE")) {
      try {
        new IPv4(data);
      } catch (SemanticException ex) {
        err.addTranslatedError("toField", "semanticError");
      } catch (SyntaxException ex) {
        err.addTranslatedError("toField", "syntaxError");
      }
    }
    // check if port number is valid
    else {
      try {
        Integer port = new Integer(data);
        // Out-of-range numbers go through the same NumberFormatException path, so "0", "70000" and
        // "abc" all give malformedPortError.
        if (port.intValue() <= 0 || port.intValue() > 65535)
          throw new NumberFormatException();
      } catch (NumberFormatException ex) {
        err.addTranslatedError("toField", "malformedPortError");
      }
    }
    return data;
  }
}
