/*
 * Exercises the DHCP pages against etc/dhcp3/dhcpd.conf and etc/default/dhcp3-server, mostly
 * through a Browser. One test builds a DHCPConfigHandler directly from a ControlInfo of the shared
 * root session. Global settings, an interface's ranges, reservations and subnet switch, and the
 * lease list are each checked in the page HTML and then in the written files. The test that
 * rewrites the interfaces file by hand puts its original bytes back in a finally block.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.dhcp.DHCPConfigHandler;

/** dhcp/index.jsp, detail.jsp and leases.jsp. */
public class DhcpTest {
	private static final String CONF = "etc/dhcp3/dhcpd.conf";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, "etc/default/dhcp3-server");
	/**
	 * Session used only for the ControlInfo objects that the page helper builds, apart from the
	 * Browser's own login.
	 */
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	public DhcpTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	/**
	 * Prefixes the module folder, so tests pass just the page name and its parameter pairs.
	 */
	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/dhcp/" + page, session, params);
	}

	@Test
	public void theGlobalSettingsAreShownInMinutesAndSavedInSeconds() throws Exception {
		String page = browser.get("/dhcp/index.jsp");
		assertTrue(page.contains("value=\"example.org\""));
		assertTrue(page.contains("value=\"60\""));
		assertTrue(page.contains("value=\"120\""));
		// the tabs lead to each interface and to the leases
		assertTrue(page.contains("href=\"detail.jsp?device=lan\"") && page.contains("href=\"leases.jsp\""));
		// The trailing semicolon in the domain is refused, while the lease times submitted here
		// ride along on the refused page into the next submit.
		String refused = browser.submit(page, "submit_0", "domain", "example.net;", "default-lease-time", "30", "max-lease-time", "240");
		assertTrue(refused.contains("This value is not valid here."));
		assertTrue(browser.submit(refused, "submit_0", "domain", "example.net").contains(SAVED));
		// Lease times are entered in minutes and written in seconds: 30 becomes 1800 and 240
		// becomes 14400.
		assertTrue(read(CONF).contains("option domain-name \"example.net\";\ndefault-lease-time 1800;\nmax-lease-time 14400;\n"));
	}

	@Test
	public void anInterfaceKeepsItsRangesServersAndReservationsAndCanSwitchSubnet() throws Exception {
		String page = browser.get("/dhcp/detail.jsp?device=lan");
		assertTrue(page.contains("name=\"activateDHCP\"  value=\"1\" checked"));
		assertTrue(page.contains("value=\"192.0.2.100\""));
		// Reservation row 5_1 gets an address outside the interface's subnet, which must be
		// refused before anything is written.
		String refused = browser.submit(page, "submit_0", "macAddress_5_1", "00:11:22:33:44:55", "macIP_5_1", "10.9.9.9");
		assertTrue(refused.contains("This address is not in the interface's subnet."));
		assertTrue(browser.submit(refused, "submit_0", "macIP_5_1", "192.0.2.10", "rangeRouter_3_1", "192.0.2.1").contains(SAVED));
		assertTrue(read(CONF).contains("\toption routers 192.0.2.1;\n"));
		assertTrue(read(CONF).contains("\tfixed-address 192.0.2.10;\n"));

		// switch the interface to its other subnet: the old block is switched off whole
		assertTrue(browser.submit(browser.get("/dhcp/detail.jsp?device=lan"), "submit_0", "subnet", "172.20.0.1/16").contains(SAVED));
		String conf = read(CONF);
		assertTrue(conf.startsWith("subnet 172.20.0.0 netmask 255.255.0.0 {\n"));
		assertTrue(conf.contains("#@subnet 192.0.2.0 netmask 255.255.255.0 {"));
		// Every line still naming the old 192.0.2. network must carry the #@ prefix, so no part of
		// the old block stays active.
		for (String line : conf.split("\n")) {
			assertFalse(line, line.contains("192.0.2.") && !line.startsWith("#@"));
		}
		assertTrue(read("etc/default/dhcp3-server").contains("INTERFACES=\"lan\""));
	}

	@Test
	public void anInterfaceIsNotTakenForAnotherWhoseNameHoldsIt() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get("etc/default/dhcp3-server"));
		try {
			// lan2 contains lan as a substring; activateDHCP reading 0 shows the interface list is
			// matched by whole name.
			Files.write(Paths.get("etc/default/dhcp3-server"), "INTERFACES=\"lan2\"\n".getBytes());
			assertEquals("0", new DHCPConfigHandler("lan", page("detail.jsp", "device", "lan")).getValue("activateDHCP"));
		} finally {
			Files.write(Paths.get("etc/default/dhcp3-server"), original);
		}
	}

	@Test
	public void theLeasesAreListedAndThePagesOpenAfterEachOtherAndAfterAnotherModule() throws Exception {
		String leases = browser.get("/dhcp/leases.jsp");
		assertTrue(leases.contains("pc1") && leases.contains("00:aa:bb:cc:dd:ee"));
		// a lease without a host name is listed too
		assertTrue(leases.contains("192.0.2.151") && leases.contains("00:aa:bb:cc:dd:ef"));
		assertTrue(browser.get("/dhcp/index.jsp").contains("value=\"example.org\""));
		// Visiting another module between pages checks that the DHCP detail page still renders its
		// range afterwards.
		browser.get("/network/route.jsp");
		assertTrue(browser.get("/dhcp/detail.jsp?device=lan").contains("value=\"192.0.2.100\""));
	}
}
