/*
 * Holds one tab entry for navigation: a display name, a target page, selected and configured
 * flags, and a table of parameters. getParameterRep URL-encodes those parameters into a query
 * string, and getLink appends it to the page to form the tab's link.
 */
package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.system.Helper;

import java.util.Hashtable;

import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Class: RegisterCard
 *
 * Method: container class for register card objects
 *****************************************************************************/
public class RegisterCard {
	public String name;
	public String page;
	public boolean selected;
	public boolean configured;
	/**
	 * Parameter names map to values; a name added twice keeps only its latest value.
	 */
	private Hashtable paramTable = new Hashtable();

	/*
	 * Adds parameter to the register card objekt
	 * @param name	String, parameter's name
	 * @param value String, parameter's value
	 */
	public void addParameter(String name, String value) {
		paramTable.put(name, value);
	}
	
	/*
	 * Removes parameter from the register card objekt
	 * @param name	String, parameter's name
	 * @return      Object, null if parameter not found
	 */
	public Object removeParameter(String name) {
		return paramTable.remove(name);
	}
	
	/*
	 * Returns parameter's value
	 * @param name	String, parameter's name
	 * @return      String, encoded parameter's value 
	 */
	public String getParamValue(String name) {
		// The returned value is URL-encoded, not the raw string that addParameter stored.
		return URLEncoder.encode((String) paramTable.get(name));
	}
	
	/*
	 * Returns parameter's string representation formatted for URL
	 * @return      String, parameter's name and value formatted for URL
	 */
	public String getParameterRep() {
		// Hashtable gives no fixed key order, so the order of the pairs in the result may differ
		// from the order they were added.
		String outString = "";
		Enumeration keys;
		String key;
		String value;
		
		keys = paramTable.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = (String) paramTable.get(key);
			key = URLEncoder.encode(key);
			value = URLEncoder.encode(value);
			// The first pair starts with "?" and the rest with "&": a and b give "?a=1&b=2", a
			// value "x y" becomes "x+y", and an empty table yields "".
			if(Helper.isBlank(outString)) {
				outString = "?".concat(key).concat("=").concat(value);
			} else {
				outString = outString.concat("&").concat(key).concat("=").concat(value);
			}
		}
		
		return outString;
	}
	
	/*
	 * Returns link to register card object
	 * @return      String, Link to register card object
	 */
	public String getLink() {
		// Example: page "net.jsp" with a=1 gives "net.jsp?a=1"; with no parameters the link is the
		// page itself.
		return page + getParameterRep();
	}
	
	/*
	 * Constructor of class RegisterCard
	 * 
	 * @param name String, name of the Card
	 * @param page String, link of the Card
	 * @param selected boolean, whether the card is selected
	 * @param configured boolean, whether the card is configured
	 */
	public RegisterCard(String name, String page, boolean selected, boolean configured) {
		this.name       = name;
		this.page       = page;
		this.selected   = selected;
		this.configured = configured;
	}
}
