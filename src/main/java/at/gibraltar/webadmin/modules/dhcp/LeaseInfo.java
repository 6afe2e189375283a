/*
 * Holds one lease's fields; toString gives its IP address.
 */
package at.gibraltar.webadmin.modules.dhcp;

public class LeaseInfo
{
	String hostName;
	String macAddress;
	String leaseFrom;
	String leaseTo;
	String ip;
	
	public String toString()
	{
		return ip;
	}
}
