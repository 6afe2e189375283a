/*
 * Drives the IPsec admin pages as root through TestPages.Browser and checks the returned pages and
 * the files written: ipsec.conf, ipsec.secrets, the firewall script, the L2TP configs and
 * chap-secrets. Table rows are addressed by button names such as edit_1_2 or remove_1_3, numbered
 * by their order on the page, so several tests find a row's position in the fetched HTML before
 * clicking. Every removal is followed by submit_0 on the page it returned, and the files are
 * checked after that save. Two tests also call the Ipsec module directly, with a ControlInfo built
 * for a page and session, to check its exported interface data and how it reacts to a renamed
 * network device.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.ipsec.Ipsec;

/** The IPsec pages: basics, connections, one connection, its advanced keys, certificates, L2TP and its users. */
public class IpsecTest {
	private static final String CONF = "etc/ipsec.conf", SECRETS = "etc/ipsec.secrets", CHAP = "etc/ppp/chap-secrets";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, SECRETS, CHAP, "etc/network/firewall.sh",
			"etc/l2tpd/l2tpd.conf", "etc/ppp/l2tpd-options", "etc/ipsec.d/certs/client.pem");
	private final TestPages.Browser browser;

	public IpsecTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theInterfacesAreSavedExportedAndFollowARenamedDevice() throws Exception {
		String page = browser.get("/ipsec/index.jsp");
		// Mode 2 lists devices explicitly: row 1 lan and row 2 wan become ipsec0 and ipsec1, and a
		// null nat_traversal unticks the box, written as nat_traversal=no.
		assertTrue(browser.submit(page, "submit_0", "radioIPSecMode", "2", "device_1_1", "lan", "device_1_2", "wan", "nat_traversal", null).contains(SAVED));
		assertTrue(read(CONF).contains("\tinterfaces=\"ipsec0=lan ipsec1=wan\"\n\tnat_traversal=no\n"));
		// A ControlInfo for the index page and a root session lets the module be called without
		// going through HTTP.
		ControlInfo ci = TestPages.page("/ipsec/index.jsp", TestPages.session("root"));
		// The export holds two parallel arrays, virtual names in [0] and devices in [1]; the check
		// joins them as [ipsec0, ipsec1]/[lan, wan].
		DatatypeHandler[][] exported = new Ipsec().getExportData("ipsecInterfaces", ci);
		assertEquals("[ipsec0, ipsec1]/[lan, wan]", Arrays.toString(exported[0]) + "/" + Arrays.toString(exported[1]));
		// The InterfaceChanged event carries the old name, then the new one; renaming wan to ext
		// updates the ipsec1 mapping while ipsec0 keeps lan.
		new Ipsec().event("network", "InterfaceChanged", new LinkedList<Object>(Arrays.asList("wan", "ext")), ci);
		assertTrue(read(CONF).contains("interfaces=\"ipsec0=lan ipsec1=ext\""));
	}

	@Test
	public void theDefaultRouteModeIsExportedAsOneInterface() throws Exception {
		// Mode 1 writes %defaultroute instead of a device list, and the export then has one entry.
		assertTrue(browser.submit(browser.get("/ipsec/index.jsp"), "submit_0", "radioIPSecMode", "1").contains(SAVED));
		assertTrue(read(CONF).contains("\tinterfaces=\"%defaultroute\"\n"));
		assertEquals(1, new Ipsec().getExportData("ipsecInterfaces", TestPages.page("/ipsec/index.jsp", TestPages.session("root")))[0].length);
	}

	@Test
	public void theConnectionsShowTheirStateAndARemovedOneIsDeleted() throws Exception {
		String page = browser.get("/ipsec/tunnel.jsp");
		// Each connection's state is shown next to its label: running for net-to-net, Standby for
		// roadwarrior.
		assertTrue(page.contains("<td>net-to-net</td><td>running") && page.contains("<td>roadwarrior</td><td>Standby"));
		// Row 2 is roadwarrior; the inner submit removes it and the outer one saves, after which
		// only net-to-net remains.
		assertTrue(browser.submit(browser.submit(page, "remove_1_2"), "submit_0").contains(SAVED));
		assertTrue(read(CONF).contains("conn net-to-net"));
		assertFalse(read(CONF).contains("roadwarrior"));
	}

	@Test
	public void aConnectionIsEditedCreatedAndNeedsItsPeerAndThePagesOpenAfterIt() throws Exception {
		// Row 1 is net-to-net, and edit leads to its detail page.
		String page = browser.submit(browser.get("/ipsec/tunnel.jsp"), "edit_1_1");
		assertEquals("/ipsec/detail.jsp", browser.path);
		assertTrue(browser.submit(page, "submit_0", "preKey", "newsecret").contains(SAVED));
		// The secrets line holds the left and right addresses, the quoted key and the label as a
		// trailing comment.
		assertTrue(read(SECRETS).contains("203.0.113.2 203.0.113.5 : PSK \"newsecret\" #net-to-net"));
		// the module's other pages open after the connection's page
		assertTrue(browser.get("/ipsec/index.jsp").contains("name=\"radioIPSecMode\""));
		assertTrue(browser.get("/ipsec/certs.jsp").contains("client.pem"));

		page = browser.submit(browser.get("/ipsec/tunnel.jsp"), "new_1_0");
		String[] road = { "label", "road2", "left", "203.0.113.2/wan", "rightOption", "host", "right", "", "radPreX509", "secret", "preKey", "abc" };
		// With rightOption host and an empty right address, the save fails.
		assertTrue(browser.submit(page, "submit_0", road).contains("Right missing"));
		// Each attempt starts from a fresh form; rightOption any needs no right address and
		// appears as %any in the secrets line, and the /wan after the left address is not part of
		// the conn line.
		assertTrue(browser.submit(browser.submit(browser.get("/ipsec/tunnel.jsp"), "new_1_0"), "submit_0", "label", "road2", "left", "203.0.113.2/wan",
				"rightOption", "any", "radPreX509", "secret", "preKey", "abc", "auto", "add").contains(SAVED));
		assertTrue(read(CONF).contains("conn road2\n\tleft=203.0.113.2\n"));
		assertTrue(read(SECRETS).contains("203.0.113.2 %any : PSK \"abc\" #road2"));
		// A new connection opens port 500 in the firewall script.
		assertTrue(read("etc/network/firewall.sh").contains("--dport 500 -j ACCEPT"));
		// three connections are listed
		assertTrue(browser.get("/ipsec/tunnel.jsp").contains("<td>road2</td>"));

		// "off" and "office" with peers 198.51.100.1 and 198.51.100.10 each keep their own key
		for (String[] conn : new String[][] { { "office", "198.51.100.10", "abc" }, { "off", "198.51.100.1", "def" } }) {
			// Both are host peers on the same left address; office is saved first, off last.
			assertTrue(browser.submit(browser.submit(browser.get("/ipsec/tunnel.jsp"), "new_1_0"), "submit_0", "label", conn[0], "left", "203.0.113.2/wan",
					"rightOption", "host", "right", conn[1], "radPreX509", "secret", "preKey", conn[2]).contains(SAVED));
		}
		page = browser.get("/ipsec/tunnel.jsp");
		// The (?s) pattern spans the whole page and keeps only the row number of the label whose
		// value is exactly off, so office, whose value merely starts with off, does not match.
		String off = page.replaceAll("(?s).*name=\"label_1_(\\d+)\" value=\"off\".*", "$1");
		assertTrue(browser.submit(browser.submit(page, "edit_1_" + off), "submit_0", "preKey", "xyz").contains(SAVED));
		assertTrue(read(SECRETS).contains("203.0.113.2 198.51.100.10 : PSK \"abc\" #office\n"));
		assertTrue(read(SECRETS).endsWith("203.0.113.2 198.51.100.1 : PSK \"xyz\" #off\n"));
	}

	@Test
	public void aConnectionViaTheDefaultRouteTakesItsFirewallRulesAlongWhenDeleted() throws Exception {
		// With %defaultroute as the left side, the port 500 rule is expected on wan.
		assertTrue(browser.submit(browser.submit(browser.get("/ipsec/tunnel.jsp"), "new_1_0"), "submit_0", "label", "mobile", "left", "%defaultroute",
				"rightOption", "any", "radPreX509", "secret", "preKey", "abc").contains(SAVED));
		String rule = "-i wan -p UDP --dport 500 -j ACCEPT";
		assertTrue(read("etc/network/firewall.sh").contains(rule));
		String page = browser.get("/ipsec/tunnel.jsp");
		// net-to-net is row 1, so mobile is row 2 if it is listed before roadwarrior and row 3
		// otherwise.
		int mobile = page.indexOf("<td>mobile</td>") < page.indexOf("<td>roadwarrior</td>") ? 2 : 3;
		assertTrue(browser.submit(browser.submit(page, "remove_1_" + mobile), "submit_0").contains(SAVED));
		// Deleting the connection must also take its port 500 rule out of the firewall script.
		assertFalse(read(CONF).contains("mobile") || read("etc/network/firewall.sh").contains(rule));
	}

	@Test
	public void theAdvancedKeysAreWrittenIntoTheConnection() throws Exception {
		// Editing row 1 selects net-to-net for the advanced page that follows; the page returned
		// here is not needed.
		browser.submit(browser.get("/ipsec/tunnel.jsp"), "edit_1_1");
		// keylife 1 with unit h is written as 1h; ike row 1 and esp row 2 take the chosen ciphers.
		assertTrue(browser.submit(browser.get("/ipsec/advancedDetail.jsp"), "submit_0", "pfs", "1", "keylife", "1", "keylifeunit", "h", "ike_1_1", "aes",
				"esp_1_2", "3des").contains(SAVED));
		// Cuts out the net-to-net section, from after its conn line to the first blank line, so
		// keys of other connections cannot satisfy the checks.
		String conn = read(CONF).split("conn net-to-net\n")[1].split("\n\n")[0];
		assertTrue(conn, conn.contains("\tpfs=yes\n") && conn.contains("\tkeylife=1h\n") && conn.contains("\tesp=3des") && conn.contains("\tike=aes\n"));
	}

	@Test
	public void theCertificatesAreListedDeletedAndGenerated() throws Exception {
		String page = browser.get("/ipsec/certs.jsp");
		assertTrue(page.contains("client.example.org"));
		// The expiry must appear as a month name, a day, a time, a four-digit year and GMT.
		assertTrue(page.matches("(?s).*\\w{3} +\\d+ [\\d:]+ \\d{4} GMT.*"));
		// client.pem is row 1 if listed before host.pem, otherwise row 2.
		int client = page.indexOf("client.pem") < page.indexOf("host.pem") ? 1 : 2;
		assertTrue(browser.submit(browser.submit(page, "remove_1_" + client), "submit_0").contains(SAVED));
		assertFalse(new java.io.File("etc/ipsec.d/certs/client.pem").exists());
		// Removing a host certificate leaves the CA certificate in place.
		assertTrue(new java.io.File("etc/ipsec.d/cacerts/ca.pem").exists());

		// host already has a certificate, so generating one under that name is refused.
		assertTrue(browser.submit(browser.get("/ipsec/certs.jsp"), "generate_0", "genCert", "host").contains("Cert already exists"));
		assertTrue(browser.submit(browser.get("/ipsec/certs.jsp"), "generate_0", "genCert", "gateway", "genKeyLengthElem", "2048", "genDays", "365").contains(SAVED));
		// The new key is named after the certificate, gateway followed by Key.pem, under the
		// private folder of the config directory, and is added to the secrets as an RSA entry.
		assertTrue(read(SECRETS).contains(": RSA " + at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir() + "ipsec.d/private/gatewayKey.pem"));
	}

	@Test
	public void theL2tpServerAndItsUsersAreSaved() throws Exception {
		String page = browser.get("/ipsec/l2tp.jsp");
		assertTrue(browser.submit(page, "submit_0", "remoteipTo", "10.10.10.90").contains("The range must end after it starts."));
		assertTrue(browser.submit(browser.get("/ipsec/l2tp.jsp"), "submit_0", "localip", "10.10.10.2", "remoteipTo", "10.10.10.130", "ms-dns", "192.0.2.53").contains(SAVED));
		assertTrue(read("etc/l2tpd/l2tpd.conf").contains("local ip=10.10.10.2\n"));
		assertTrue(read("etc/l2tpd/l2tpd.conf").contains("ip range=10.10.10.100-10.10.10.130\n"));
		assertTrue(read("etc/ppp/l2tpd-options").contains("ms-dns 192.0.2.53\n"));

		page = browser.submit(browser.get("/ipsec/l2tpUsers.jsp"), "new_1_0");
		assertEquals("/ipsec/l2tpUserDetail.jsp", browser.path);
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "dave", "userPass1", "pw", "userPass2", "pw").contains(SAVED));
		// The tab-separated chap-secrets line is user, server name, quoted password and * for any
		// address.
		assertTrue(read(CHAP).contains("dave\tgibraltar-l2tp\t\"pw\"\t*"));
		page = browser.submit(browser.get("/ipsec/l2tpUsers.jsp"), "new_1_0");
		// dave now exists, so a second user with that name is refused.
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "dave", "userPass1", "pw", "userPass2", "pw").contains("A user of this name exists already."));

		page = browser.get("/ipsec/l2tpUsers.jsp");
		// carol is row 1 if listed before dave, otherwise row 2.
		int carol = page.indexOf("value=\"carol\"") < page.indexOf("value=\"dave\"") ? 1 : 2;
		assertTrue(browser.submit(browser.submit(page, "remove_1_" + carol), "submit_0").contains(SAVED));
		assertFalse(read(CHAP).contains("carol"));
		// Only carol goes; dave and alice remain.
		assertTrue(read(CHAP).contains("dave\tgibraltar-l2tp") && read(CHAP).contains("alice"));
	}
}
