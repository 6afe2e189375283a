/*
 * Exercises the PPTP pages through a logged-in Browser and checks pptpd.conf, the pptpd options
 * and chap-secrets after each save, along with the handler that reacts to a new host name. The
 * KeptFiles rule restores those three files after each test. The last test skips HTTP: it builds a
 * ControlInfo from a mocked request and session and calls the module's event method directly, as
 * an announcement from the system module would.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.pptp.PPTP;

/** The PPTP pages: the server, its users, one user, and the users following a new host name. */
public class PptpTest {
	private static final String CONF = "etc/pptpd.conf", OPTIONS = "etc/ppp/pptpd-options", CHAP = "etc/ppp/chap-secrets";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, OPTIONS, CHAP);
	/**
	 * A mocked session with a user attribute, used only to build the ControlInfo for the direct
	 * event call.
	 */
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	public PptpTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theServerIsSavedWithItsMaskAndAClearedFieldLeavesTheOthers() throws Exception {
		String page = browser.get("/pptp/index.jsp");
		// The local address is shown with its prefix length; /16 appears in the options file below
		// as netmask 255.255.0.0.
		assertTrue(page.contains("value=\"192.168.10.1/16\""));
		// A range start outside the local subnet is refused. The next save starts from a freshly
		// loaded page.
		assertTrue(browser.submit(page, "submit_0", "remoteipFrom", "10.0.0.5").contains("Ip not in subnet"));
		// Clearing domain leaves the other option lines alone: name, netmask and both server lines
		// are still written. The new range end is written as a last octet only, as 100-120.
		assertTrue(browser.submit(browser.get("/pptp/index.jsp"), "submit_0", "remoteipTo", "192.168.10.120", "domain", "").contains(SAVED));
		assertEquals("option /etc/ppp/pptpd-options\nlocalip 192.168.10.1\nremoteip 192.168.10.100-120\n", read(CONF));
		assertEquals("name gibraltar\nrefuse-pap\nrequire-mschap-v2\nnetmask 255.255.0.0\nms-dns 192.168.10.1\nms-wins 192.168.10.2\n", read(OPTIONS));
		assertTrue(browser.submit(browser.get("/pptp/index.jsp"), "submit_0", "remoteipTo", "").contains(SAVED));
		// without an end the range is one address: a user's address inside it is taken
		assertTrue(browser.submit(browser.get("/pptp/userDetail.jsp?user=bob"), "submit_0", "userIP", "192.168.10.100").contains(SAVED));
	}

	@Test
	public void usersAreAddedEditedCheckedAndDeleted() throws Exception {
		// new_1_0 redirects to the detail page for a new user.
		String page = browser.submit(browser.get("/pptp/user.jsp"), "new_1_0");
		assertEquals("/pptp/userDetail.jsp", browser.path);
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "alice2", "userPass1", "pw", "userPass2", "pw", "userIP", "192.168.10.160").contains(SAVED));
		page = browser.get("/pptp/userDetail.jsp?user=alice");
		// An address outside the server's range is refused.
		assertTrue(browser.submit(page, "submit_0", "userIP", "10.1.1.1").contains("Ip not in range"));
		// a quote would end the quoted secret
		assertTrue(browser.submit(browser.get("/pptp/userDetail.jsp?user=alice"), "submit_0", "changePass", "1", "userPass1", "a\"b", "userPass2", "a\"b")
				.contains("No blank allowed error"));
		// With changePass ticked and both entries equal, the new secret is written in quotes.
		assertTrue(browser.submit(browser.get("/pptp/userDetail.jsp?user=alice"), "submit_0", "changePass", "1", "userPass1", "new", "userPass2", "new").contains(SAVED));
		String chap = read(CHAP);
		// Each chap-secrets line holds the user, the server name, the quoted secret and the
		// address, separated by tabs. A user without a fixed address gets *, which the list shows
		// as ANY.
		assertTrue(chap.contains("alice\tgibraltar\t\"new\"\t*\n") && chap.contains("alice2\tgibraltar\t\"pw\"\t192.168.10.160"));

		page = browser.get("/pptp/user.jsp");
		assertTrue(page.contains("ANY"));
		// remove_1_1 drops the first row from the form only; the separate submit_0 is what writes
		// the file.
		assertTrue(browser.submit(browser.submit(page, "remove_1_1"), "submit_0").contains(SAVED));
		assertFalse(read(CHAP).contains("alice\t"));
		// The remaining entries stay, including one whose server column is not the host name.
		assertTrue(read(CHAP).contains("bob\t") && read(CHAP).contains("carol\tgibraltar-l2tp"));
	}

	@Test
	public void aNewHostNameIsWrittenIntoTheUsersAndTheOptions() throws Exception {
		ControlInfo ci = TestPages.page("/system/index.jsp", session);
		// The event's argument list holds the new host name first. Every secret line and the name
		// line of the options are rewritten to it, and the secrets and addresses are kept.
		new PPTP().event("system", "SysnameChanged", new LinkedList<Object>(Arrays.asList("gw2")), ci);
		assertTrue(read(CHAP).contains("alice\tgw2\t\"secret1\"\t*\nbob\tgw2\t\"secret2\"\t192.168.10.150\n"));
		assertTrue(read(OPTIONS).startsWith("name gw2\n"));
	}
}
