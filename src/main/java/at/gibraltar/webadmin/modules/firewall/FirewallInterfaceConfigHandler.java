/*
 * Reads and rewrites the interface entries of the network/add_interfaces key=value file through
 * one CommonConfigHandler. Entries are counted, then fetched one at a time by an index taken from
 * the requested node name. Each fetched value is also recorded in one of two lists, so callers can
 * later compare against what was originally read. New values are staged by setValue, which
 * replaces all existing entries in the handler's data, and reach the file only through
 * commitHandler.
 */
package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Class to handle the configured interfaces of the system. Implements the
 * interface ConfigHandler on top of the file network/add_interfaces.
 */
public class FirewallInterfaceConfigHandler implements ConfigHandler {
	/** interface value for the interfaces */
	public static final String INTERFACE = "interface";
	/** identifier for the interfaces */
	public static final String IDENT = "ident";
	/** delimiter for the ident values */
	public static final String IDENT_DEVIDER = ";";

	/** list with the configured interfaces of the system */
	private LinkedList originValues;
	/** list with the configured interface aliases */
	private LinkedList originAliases;

	/** holds the common configuration handler for the interfaces */
	private CommonConfigHandler commonHandler = new CommonConfigHandler(
			ConfigFile.getConfigDir() + "/network/add_interfaces", "=", "#",
			"\n", false, "");

	/**
	 * Getter for the number of configured interfaces.
	 *
	 * @return number of interfaces
	 * @throws ElementNotFoundException
	 *             if no interface is defined
	 * @throws MultiplicityException
	 *             if more interfaces are defined
	 * @throws LanguageElemNotFoundException
	 *             if the language file isn't complete
	 * @throws IOException
	 *             if something goes wrong operating at the config file
	 * @throws JDOMException
	 *             if something goes wrong with the xml language file
	 */
	public int getNrOfInterfaces() throws MultiplicityException,
			LanguageElemNotFoundException, JDOMException, IOException,
			ElementNotFoundException {
		// The count comes from which exception getValue throws: no exception means exactly one
		// entry, ElementNotFoundException means none, and MultiplicityException means several,
		// whose number is the length of the getMultipleValue array, e.g. three "interface=" lines
		// give 3.
		try {
			// try to get the value for interface
			commonHandler.getValue(INTERFACE);
			return 1; // when exactly 1 interface exists, the method
			// getValue doesn't throw a MultiplicityException
		} catch (ElementNotFoundException e) {
			// The missing entry is printed to standard output rather than rethrown, and zero is
			// reported, so getInterfaceList then loops no times and returns an empty list.
			System.out.println(e.toString());
			return 0;
		} catch (MultiplicityException e) {
			return commonHandler.getMultipleValue(INTERFACE).length;
		}
	}

	/**
	 * Method to get some value under an index. The value names must look like
	 * <elementname>_<index>_<index-2>, see the method
	 * CommonConfigHandler.getUnknownValue for more details.
	 *
	 * @param node
	 *            the xml tag
	 * @return the value for the element
	 * @throws ElementNotFoundException
	 *             if no interface is defined
	 * @throws MultiplicityException
	 *             if more interfaces are defined
	 * @throws LanguageElemNotFoundException
	 *             if the language file isn't complete
	 * @throws IOException
	 *             if something goes wrong operating at the config file
	 * @throws JDOMException
	 *             if something goes wrong with the xml language file
	 */
	public String getValue(String node) throws ElementNotFoundException,
			MultiplicityException, IOException, JDOMException,
			LanguageElemNotFoundException {
		// The same index builds the lookup key "interface_1_<index>" and, for non-interface nodes,
		// the returned ident, so both kinds of node name reach the same entry.
		int index = Helper.getElementIndex(node);
		String interfaceAlias = commonHandler.getUnknownValue(INTERFACE + "_1_"
				+ index, false);
		// Nodes starting with "interface" yield the bare alias. Any other node yields
		// "<index>;<alias>", e.g. index 2 with alias eth1 gives "2;eth1". Every call appends to
		// the matching list, so fetching the same node twice records it twice.
		if (node.startsWith(INTERFACE)) {
			originAliases.add(interfaceAlias);
			return interfaceAlias;
		} else {
			// The recorded string is exactly the one returned, so originValues mirrors what
			// callers were given.
			originValues.add(index + IDENT_DEVIDER + interfaceAlias);
			return index + IDENT_DEVIDER + interfaceAlias;
		}
	}

	/**
	 * Method which sets the values for the different interfaces. Every entry
	 * of the array is written as one interface line.
	 *
	 * @param data
	 *            the data array with the interface names
	 * @param info
	 *            Provides information about current man/mas and user
	 * @throws ElementNotFoundException
	 *             if no interface is defined
	 * @throws ForbiddenCommandException
	 *             if the user isn't allowed to set the interfaces
	 * @throws MultiplicityException
	 *             if more interfaces are defined
	 * @throws LanguageElemNotFoundException
	 *             if the language file isn't complete
	 * @throws IOException
	 *             if something goes wrong operating at the config file
	 * @throws JDOMException
	 *             if something goes wrong with the xml language file
	 */
	public void setValue(String[] data, ControlInfo info)
			throws ElementNotFoundException, ForbiddenCommandException,
			MultiplicityException, IOException, JDOMException,
			LanguageElemNotFoundException {
		// clear the datastructure for the new values
		commonHandler.clearData();

		// add the new values and write them into the commonhandler structure
		for (int i = 0; i < data.length; i++) {
			// Each array element becomes its own "interface=" line in array order, so an empty
			// array leaves no interface entries at all. The info argument is not consulted here.
			commonHandler.addLine(INTERFACE + "="
					+ data[i]);
		}
	}

	/**
	 * Method to save the values permanantly into the config file.
	 *
	 * @param info
	 *            Provides information about current man/mas and user
	 * @throws IOException
	 *             if something goes wrong operating at the config file
	 */
	public void commitHandler(ControlInfo info) throws IOException {
		// Until this runs, lines staged by setValue exist only in the handler's data. The
		// ControlInfo is passed on only at commit.
		commonHandler.closeFile();
		commonHandler.commit(info);
	}

	/**
	 * Method which provides a LinkedList with all configured interfaces.
	 *
	 * @return a LinkedList with the configured interfaces
	 * @throws ElementNotFoundException
	 *             if no interface is defined
	 * @throws ForbiddenCommandException
	 *             if the user isn't allowed to get the values
	 * @throws MultiplicityException
	 *             if more interfaces are defined
	 * @throws LanguageElemNotFoundException
	 *             if the language file isn't complete
	 * @throws IOException
	 *             if something goes wrong operating at the config file
	 * @throws JDOMException
	 *             if something goes wrong with the xml language file
	 */
	public LinkedList getInterfaceList() throws ElementNotFoundException,
			ForbiddenCommandException, MultiplicityException, IOException,
			JDOMException, LanguageElemNotFoundException {
		LinkedList orig = new LinkedList();

		// If there are no entries, the count is zero and no values are fetched.
		int nrOfInt = getNrOfInterfaces();

		// Indices run from 1 up to and including the count, matching the "interface_1_<i>" key
		// shape.
		for (int i = 1; i <= nrOfInt; i++) {
			// Because the node begins with "interface", each result is the bare alias, and it is
			// also appended to originAliases as a side effect.
			orig.add(getValue("interface_1_" + i));
		}

		return orig;
	}

	/**
	 * Method which returns an HTML element that corresponds to this value. Not
	 * used for this handler.
	 *
	 * @param elementName
	 *            identifier for the field
	 * @return HTML Stringelement
	 */
	public String getValueRangeInHtml(String elementName) {
		// Callers receive null and must cope with it, since this handler offers no value range.
		return null;
	}

	/**
	 * Returns the default value for this type of elements. Not used for this
	 * class.
	 *
	 * @param elementName
	 *            identifier for the field
	 * @return the default value
	 */
	public String getDefaultValue(String elementName) {
		// As with the value range, null is returned for every element name.
		return null;
	}

	/**
	 * Holds all origin interface aliases which have been fetched.
	 *
	 * @return LinkedList with the origin interface aliases
	 */
	public LinkedList getOriginAliases() {
		// The field itself is returned, so callers see later additions and can alter the list held
		// by this handler.
		return originAliases;
	}

	/**
	 * Holds all origin interfaces which have been fetched.
	 *
	 * @return LinkedList with the origin interfaces
	 */
	public LinkedList getOriginValues() {
		// Entries here have the "<index>;<alias>" form produced for non-interface nodes in
		// getValue.
		return originValues;
	}

	/**
	 * Default constructor for the class handler.
	 *
	 * @throws IOException
	 *             if an IO error occured
	 * @throws ConfigFileException
	 *             if the configuration file contains errors
	 */
	public FirewallInterfaceConfigHandler() throws IOException,
			ConfigFileException {
		super();
		// Both lists start empty here and are never cleared in this class, so they keep growing
		// across all getValue calls made through this instance.
		originAliases = new LinkedList();
		originValues = new LinkedList();
	}
}
