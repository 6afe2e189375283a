package at.gibraltar.webadmin.modules.network;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;
import java.util.Enumeration;

/**
 * This class gives access to the routes in the network/interfaces config file
 * of the config directory.
 *
 */

public class RouteConfigHandler extends CommonConfigHandler
{
	public static final String DEFAULT_ROUTE = "defaultRouteElem";
	public static final String DEFAULT = "default";
	public static final String ROUTE = "route";
	public static final String ROUTE_IP = "routeIP";
	public static final String ROUTE_ADDRESS = "routeAddress";
	public String originDefaultRoute;
	public LinkedList originRouterConfigList = new LinkedList();
	private LinkedList routeList = new LinkedList();

	/**
	 *
	 * Returns a value that is indiced bey the given keyName
	 *
	 * @param keyName  name of the index, either the default route key or a
	 *                 route key ending in "_" and the route number
	 * @return  The value of the index
	 * @exception ElementNotFoundException     If the given index is not defined.
	 * @exception MultiplicityException  If the index is multiple indiced, but
	 *             is called with a non-multiple indiced index.
	 */

	public String getValue(String keyName) throws ElementNotFoundException, MultiplicityException {

		if (keyName.equals(DEFAULT_ROUTE)) {
			String defaultRoute = getDefaultRoute();
			// Reading the default route also records it in originDefaultRoute.
			originDefaultRoute = defaultRoute;
			return defaultRoute;
		} else {

			// The route number is the text after the last "_", counted from 1: "routeIP_2" reads
			// routeList index 1.
			int routeNum = Helper.cutIntOfString(keyName, keyName.lastIndexOf("_") + 1);

			RouteInfo routeInfo = (RouteInfo) routeList.get(routeNum - 1);
			
			// Each route read is recorded once, as "IP-address", in the order first read.
			if (!originRouterConfigList.contains( routeInfo.routeIP + "-" + routeInfo.routeAddress ))
				originRouterConfigList.add( routeInfo.routeIP + "-" + routeInfo.routeAddress );

			// Any key containing "routeIP" gets the IP; every other route key gets the address.
			if (keyName.indexOf(ROUTE_IP) != -1) {
				return routeInfo.routeIP;
			} else {
				return routeInfo.routeAddress;
			}
		}
	}

	private final void init() {
		Enumeration lines = this.allContent.elements();
		String line = null;

		while (lines.hasMoreElements()) {
			line = (String) lines.nextElement();

			// skip comments
			if (super.isComment(line, "#"))
				continue;

			if (( line.indexOf(ROUTE) != -1 ) && (line.indexOf("127.0.0.0") == -1)) {
				// Lines containing "default" anywhere are left to getDefaultRoute, so they never
				// enter routeList.
				if( line.indexOf(DEFAULT) != -1 ) continue;
				// Tokens 2 and 3 of the trimmed line, as Helper counts them.
				String routeAddress = Helper.getWhitespaceToken((line.trim()), 2);
				String routeIP = Helper.getWhitespaceToken((line.trim()), 3);
				this.routeList.add(new RouteInfo(routeAddress, routeIP));
			}
		}
	}

	/**
	 *
	 * How many routes there are
	 *
	 * @return number of routes.
	 * @exception  ElementNotFoundException     declared, not thrown here.
	 */
	public int getRoutes() throws ElementNotFoundException {
		return routeList.size();
	}

	/**
	 *
	 * Looks for the first non-comment default route line and returns its
	 * third token.
	 *
	 * @return the default route, or null if there is none
	 * @exception  ElementNotFoundException     declared, not thrown here.
	 */
	public String getDefaultRoute() throws ElementNotFoundException {

		Enumeration lines = this.allContent.elements();
		String line = null;

		while (lines.hasMoreElements()) {
			line = (String) lines.nextElement();
			// skip comments
			if (super.isComment(line, "#"))
				continue;

			if ((line.indexOf(ROUTE) != -1) && (line.indexOf("127.0.0.0") == -1)) {
				if (line.indexOf(DEFAULT) == -1)
					continue;

				// Only the first matching line counts; later default lines are ignored.
				String retRoute = Helper.getWhitespaceToken((line.trim()), 3);
				return retRoute;
			}
		}

		return null;
	}

	public RouteConfigHandler() throws IOException, ConfigFileException {
		super("" + ConfigFile.getConfigDir() + "/network/interfaces", 
			" \t", "#", "\n", true, "");
		// Runs after super has loaded allContent. routeList is built only here.
		init();
	}
}
