/*
 * Holds one route's address and IP as two public, mutable strings.
 */
package at.gibraltar.webadmin.modules.network;

public class RouteInfo {
	public String routeAddress;
	public String routeIP;

	public RouteInfo( String routeAddress, String routeIP ) {
		this.routeAddress = routeAddress;
		this.routeIP = routeIP;
	}
}
