/*
 * Covers the dial-up module: modem peers with their chat scripts, the CHAP and PAP secrets and the
 * boot list. It also covers PPPoE and PPP-over-ATM peers, and PPTP connections with their settings
 * and cron files. Most tests move from a list page to a detail page by submitting an edit or new
 * button, then check browser.path and the files under etc. Removal tests recreate the files they
 * deleted as empty ones in a finally block, and connections created by a test are deleted again
 * the same way. The last test calls Dial.event directly, with the rename given as the old name
 * followed by the new one.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.dial.Dial;

/** The dial pages: modem connections, PPPoE and PPP over ATM, ADSL PPTP, each listed and one at a time. */
public class DialTest {
	/**
	 * Relative paths under the working directory; PEERS is a folder prefix that is joined with a
	 * connection name.
	 */
	private static final String PEERS = "etc/ppp/peers/", CHAP = "etc/ppp/chap-secrets", PAP = "etc/ppp/pap-secrets", ON_BOOT = "etc/ppp/ppp_on_boot";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CHAP, PAP, ON_BOOT, PEERS + "isp1", PEERS + "dsl1", PEERS + "atm1",
			"etc/chatscripts/isp1", "etc/network/adsl/pptp1", "etc/cron.d/pptp1");
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	public DialTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	/**
	 * Files that are already gone are skipped quietly, since File.delete then just returns false.
	 */
	private static void delete(String... files) {
		for (String file : files) new File(file).delete();
	}

	@Test
	public void aModemConnectionIsListedAndARemovedOneIsDeletedWithItsSecretAndBootLine() throws Exception {
		String page = browser.get("/dial/index.jsp");
		assertTrue(page.contains("<td>isp1</td>") && page.contains("name=\"button_stop_1\""));
		try {
			// remove_1_1 only marks the row; the second submit of submit_0 performs the save that
			// deletes the files.
			assertTrue(browser.submit(browser.submit(page, "remove_1_1"), "submit_0").contains(SAVED));
			assertFalse(new File(PEERS + "isp1").exists() || new File("etc/chatscripts/isp1").exists());
			assertFalse(read(CHAP).contains("isp1") || read(ON_BOOT).contains("isp1"));
		} finally {
			// Puts back, as empty files, the ones the removal deleted.
			new File("etc/chatscripts/isp1").createNewFile();
			new File(PEERS + "isp1").createNewFile();
		}
	}

	@Test
	public void aModemConnectionIsEditedAndCreatedOnAPortOfTheApplianceAndAnIdleTimeNeedsDialOnDemand() throws Exception {
		String page = browser.submit(browser.get("/dial/index.jsp"), "edit_1_1");
		assertEquals("/dial/modemDetail.jsp", browser.path);
		// the appliance's serial ports are offered
		assertTrue(page.contains("<option value=\"/dev/tts/0\"") && page.contains("<option value=\"/dev/tts/1\""));
		// Clearing dial on demand while an idle time is set must be refused with the Idle holdoff
		// message.
		assertTrue(browser.submit(page, "submit_0", "dialOnDemandElem", null).contains("Idle holdoff"));
		assertTrue(browser.submit(page, "submit_0", "port", "/dev/tts/1", "phone", "0800999", "dialUp", "pulse", "userPass1", "new", "userPass2", "new").contains(SAVED));
		assertTrue(read(PEERS + "isp1").contains("/dev/tts/1\n115200\ndefaultroute\n"));
		// Pulse dialling and the new number end up in one dial command of the chat script.
		assertTrue(read("etc/chatscripts/isp1").contains("OK-AT-OK ATX4DP0800999"));
		assertTrue(read(CHAP).contains("\"myuser\"\tisp1\t\"new\"\t*") && !read(CHAP).contains("\"secret\"\t*\n\"myuser\""));
		// Splitting on isp1 yields one more piece than there are occurrences, so exactly one
		// secret line for isp1 is left after the password change.
		assertEquals(1, read(CHAP).split("isp1").length - 1);

		page = browser.submit(browser.get("/dial/index.jsp"), "new_1_0");
		try {
			assertTrue(browser.submit(page, "submit_0", "connName", "isp", "user", "u", "authorizationType", "PAP", "userPass1", "p", "userPass2", "p",
					"port", "/dev/tts/1", "dialUp", "tone", "phone", "123", "automaticBootElem", "1").contains(SAVED));
			assertTrue(read(PEERS + "isp").contains("/dev/tts/1\n"));
			assertTrue(read(PAP).contains("\"u\"\tisp\t\"p\"\t*"));
			// The new connection asks to start at boot, so its pon line is appended after the one
			// for isp1.
			assertEquals("/usr/bin/pon isp1\n/usr/bin/pon isp\n", read(ON_BOOT));
		} finally {
			delete(PEERS + "isp", "etc/chatscripts/isp");
		}
	}

	@Test
	public void pppoeAndAtmConnectionsAreListedAndWritten() throws Exception {
		assertTrue(browser.get("/dial/adslPPPAtm.jsp").contains("<td>atm1</td>"));
		String page = browser.submit(browser.get("/dial/adslPPPEthernet.jsp"), "edit_1_1");
		assertEquals("/dial/adslPPPEthernetDetail.jsp", browser.path);
		assertTrue(page.contains("<option value=\"wan\" selected"));
		// An idle time on this PPPoE connection is refused with the Idle adsl message; the next
		// submit leaves it out.
		assertTrue(browser.submit(page, "submit_0", "interfaceElem", "lan", "idleElem", "60").contains("Idle adsl"));
		assertTrue(browser.submit(page, "submit_0", "interfaceElem", "lan").contains(SAVED));
		assertTrue(read(PEERS + "dsl1").contains("connect /bin/true\npty \"pppoe -I lan -m 1412\"\n"));

		page = browser.get("/dial/adslPPPAtmDetail.jsp?conn=atm1");
		assertTrue(browser.submit(page, "submit_0", "vpi", "1.32").contains(SAVED));
		assertTrue(read(PEERS + "atm1").contains("plugin pppoatm.so\n1.32\n"));
	}

	@Test
	public void aPptpConnectionIsWrittenWithItsCronLineAndDeleted() throws Exception {
		String page = browser.get("/dial/adslPPTPDetail.jsp?conn=pptp1");
		assertTrue(browser.submit(page, "submit_0", "userPass2", "other").contains("The two passwords differ."));
		assertTrue(browser.submit(browser.get("/dial/adslPPTPDetail.jsp?conn=pptp1"), "submit_0", "checkIP", null, "connectionInverval", "10").contains(SAVED));
		assertTrue(read("etc/network/adsl/pptp1").startsWith("modemIP=10.0.0.138\ncheckIP=0\nuser=pptpuser\ndefaultroute=1\n"));
		assertTrue(read("etc/cron.d/pptp1").startsWith("*/10 *\t* * *\troot\t/etc/network/adsl.sh start 'pptp1'"));

		// a stopped connection is not redialled by cron
		page = browser.get("/dial/adslPPTP.jsp");
		assertTrue(page.contains("<td>pptp1</td>"));
		page = browser.submit(page, "stop_1");
		// Stopping comments out the cron line with a leading #, so cron no longer redials the
		// connection.
		assertTrue(read("etc/cron.d/pptp1").startsWith("#*/10"));
		try {
			assertTrue(browser.submit(browser.submit(page, "remove_1_1"), "submit_0").contains(SAVED));
			// Removal must take the settings file, the cron file and the CHAP line with it.
			assertFalse(new File("etc/network/adsl/pptp1").exists() || new File("etc/cron.d/pptp1").exists() || read(CHAP).contains("pptp1"));
		} finally {
			new File("etc/network/adsl/pptp1").createNewFile();
			new File("etc/cron.d/pptp1").createNewFile();
		}
	}

	@Test
	public void aRenamedInterfaceIsFollowedInThePppoeConnection() throws Exception {
		ControlInfo ci = TestPages.page("/dial/adslPPPEthernet.jsp", session);
		// The list holds the old interface name, then the new one; the PPPoE pty line must follow
		// the rename from wan to ext.
		new Dial().event("network", "InterfaceChanged", new LinkedList<Object>(Arrays.asList("wan", "ext")), ci);
		assertTrue(read(PEERS + "dsl1").contains("pty \"pppoe -I ext -m 1412\""));
	}
}
