/*
 * Holds the fields decoded from a license key, which Authentication.checkLicense fills in key
 * order and callers read directly; toString prints a subset for diagnostics.
 */
package at.gibraltar.webadmin.base.authentication;

import java.util.List;

import java.util.Date;

/**
* Information decoded from the license key.
*/
public class LicenseInformation {

    public byte	licVersion;
    public int	serial;
    public String	name;
    public String	email;
    public Date		purchase;
    /**
     * Counted in seconds after purchase; Authentication adds validity*1000 to the purchase
     * milliseconds to get the latest accepted release time.
     */
    public int	validity;
    public String	swVersion;
    public int	numLicenses;
    public List	modules;
    public byte	licenseType;
    public int	numClients;
    public int	numVpnPptp;
    public int	numVpnIpsec;
    public List	macAddresses;
    public List	ipAddressRanges;
    public String validationBinary;
    public String validationMd5Sum;


    public String toString(){
	String str=""; 

	str+="Version of license: " +	licVersion	+"\n";
	str+="Serial: " +	serial	+"\n";
	str+="Purchaser: " +	name	+"\n";
	str+="Purchaser email: " +	email	+"\n";
	str+="Purchase date: " +	purchase +"\n";
	str+="Validity in sec: " +	validity +"\n";
	str+="Version: " +	swVersion	+"\n";
	str+="License Type: " +	licenseType	+"\n";
	// The client, PPTP and IPsec counts are printed in that order, without labels.
	str+=	numClients	+"\n";
	str+=	numVpnPptp	+"\n";
	str+=	numVpnIpsec	+"\n";

	return str;
    }

}
