/*
 * Checks the network pages. DNS forwarders are stored one file per domain under SERVERS,
 * interfaces and routes go to etc/network/interfaces, and a page runs a connection test. A renamed
 * interface is followed into every module that names it, so one save is checked against
 * ipsec.conf, the firewall script, a PPPoE peer file and the DHCP server defaults. Refused saves
 * are checked for leaving files unchanged. Only example.com is kept by the rule, so the test that
 * creates example.net deletes it itself.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/** network/index.jsp, interface.jsp, route.jsp and testConnection.jsp. */
public class NetworkTest {
	/**
	 * Directory of forwarder files: each file is named after a domain and holds its nameserver
	 * lines.
	 */
	private static final String SERVERS = "etc/svscan/dnscache/root/servers/";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles("etc/network/interfaces", "etc/ipsec.conf", "etc/network/firewall.sh",
			"etc/ppp/peers/dsl1", "etc/default/dhcp3-server", SERVERS + "example.com");
	private final TestPages.Browser browser;

	public NetworkTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theDnsForwardersAreShownAndSavedOneFilePerDomainAndADuplicateChangesNoFile() throws Exception {
		String page = browser.get("/network/index.jsp");
		assertTrue(page.contains("value=\"example.com\""));
		assertTrue(page.contains("value=\"192.0.2.53\""));
		// the tabs of the module lead to each interface, the routes and the connection test
		assertTrue(page.contains("href=\"interface.jsp?originName=wan&mac=02xfcx00x00x00x02\"") && page.contains("href=\"route.jsp\""));
		// insert_1_0 adds an empty row to the forwarders table.
		page = browser.submit(page, "insert_1_0");
		// 300 cannot be an IPv4 octet, so the save is refused.
		assertFalse(browser.submit(page, "submit_0", "nameserver_1_1", "300.0.2.53").contains(SAVED));
		// Two identical rows refuse the whole save: no example.net file is created and example.com
		// keeps its content.
		page = browser.submit(page, "submit_0", "domain_1_1", "example.net", "nameserver_1_1", "192.0.2.54", "domain_1_2", "example.net", "nameserver_1_2", "192.0.2.54");
		assertTrue(page.contains("This entry is there twice."));
		assertFalse(new File(SERVERS + "example.net").exists());
		assertEquals("192.0.2.53\n", read(SERVERS + "example.com"));

		// Row 1 is set back to example.com and row 2 keeps example.net, so both files exist
		// afterwards, along with a file named @.
		assertTrue(browser.submit(page, "submit_0", "domain_1_1", "example.com", "nameserver_1_1", "192.0.2.53").contains(SAVED));
		assertEquals("192.0.2.54\n", read(SERVERS + "example.net"));
		assertEquals("192.0.2.53\n", read(SERVERS + "example.com"));
		assertTrue(new File(SERVERS + "@").exists());
		// an interface opens after the forwarders' page and after another module's page
		browser.get("/dhcp/index.jsp");
		assertTrue(browser.get("/network/interface.jsp?originName=wan&mac=02xfcx00x00x00x02").contains("value=\"203.0.113.2/24\""));
		// example.net is not among the kept files, so it is removed here.
		new File(SERVERS + "example.net").delete();
	}

	@Test
	public void anInterfaceIsSavedAndItsNewNameReachesEveryModuleThatUsesIt() throws Exception {
		// the menu's link names no interface: the first one is shown
		assertTrue(browser.get("/network/interface.jsp").contains("value=\"lan\""));
		// The parameters come in the opposite order to the link above, and the same interface
		// still opens.
		String page = browser.get("/network/interface.jsp?mac=02xfcx00x00x00x02&originName=wan");
		assertTrue(page.contains("value=\"wan\""));
		assertTrue(page.contains("value=\"203.0.113.2/24\""));
		page = browser.submit(page, "insert_1_0");
		// eth5 is refused as a kernel name. The refused page is then submitted with only device
		// changed, keeping the other fields it carried.
		String refused = browser.submit(page, "submit_0", "device", "eth5", "addressRadio", "static", "automaticBoot", "1", "address_1_2", "203.0.113.3/24");
		assertTrue(refused.contains("This name is reserved for the kernel's interfaces."));
		assertTrue(browser.submit(refused, "submit_0", "device", "extern").contains(SAVED));

		String interfaces = read("etc/network/interfaces");
		assertTrue(interfaces.contains("\tdevice extern\n"));
		assertTrue(interfaces.contains("\taddress1 203.0.113.3/24\n"));
		// The new name extern reaches ipsec.conf, the firewall OUTPUT rule and the PPPoE pty line,
		// while the DHCP interfaces stay on lan.
		assertTrue(read("etc/ipsec.conf").contains("interfaces=\"ipsec0=extern\""));
		assertTrue(read("etc/network/firewall.sh").contains("-A OUTPUT -o extern -j ACCEPT"));
		assertTrue(read("etc/ppp/peers/dsl1").contains("pty \"pppoe -I extern -m 1412\""));
		assertTrue(read("etc/default/dhcp3-server").contains("INTERFACES=\"lan\""));
	}

	@Test
	public void routesAreWrittenToTheInterfaceWhoseSubnetHoldsTheirGateway() throws Exception {
		String page = browser.get("/network/route.jsp");
		assertTrue(page.contains("value=\"203.0.113.1\""));
		page = browser.submit(page, "insert_1_0");
		String refused = browser.submit(page, "submit_0", "routeAddress_1_1", "172.16.0.0/16", "routeIP_1_1", "10.9.9.9");
		assertTrue(refused.contains("No interface has a subnet that holds this gateway."));
		assertTrue(browser.submit(refused, "submit_0", "routeIP_1_1", "192.0.2.254").contains(SAVED));
		String interfaces = read("etc/network/interfaces");
		// Routes are written as network and gateway, with the default route beside the new one.
		assertTrue(interfaces.contains(" 172.16.0.0/16 192.0.2.254\n"));
		assertTrue(interfaces.contains(" default 203.0.113.1\n"));
	}

	@Test
	public void theConnectionTestPingsTheHostItIsGiven() throws Exception {
		String page = browser.get("/network/testConnection.jsp");
		// A host with a space and ';' must not be pinged, so no ping output appears.
		assertFalse(browser.submit(page, "submit_0", "pingHost", "local host;").contains("packets transmitted"));
		// The expected summary says three packets, so the page sends exactly three pings.
		assertTrue(browser.submit(browser.get("/network/testConnection.jsp"), "submit_0", "pingHost", "127.0.0.1").contains("3 packets transmitted, 3 received"));
	}
}
