/*
 * Tests the NAT module against etc/network/firewall.sh, both through its pages and through the
 * static NAT methods and events that other modules use. The page helper builds a ControlInfo for a
 * /nat page from one root session; the direct calls need it instead of a browser. Rules are
 * checked by searching the script for the full iptables line, so any change to spacing or option
 * order in the written line shows up here.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.modules.EventHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.nat.NAT;

/** The NAT pages: rules per track, one rule, the overview; the REDIRECT API and the rename listener. */
public class NatTest {
	private static final String SCRIPT = "etc/network/firewall.sh";
	/**
	 * One root session is shared by every ControlInfo that page() builds within a test.
	 */
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	@org.junit.Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SCRIPT);

	public NatTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	/**
	 * Prefixes /nat/, so callers give only the file name; params are passed on unchanged.
	 */
	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/nat/" + page, session, params);
	}

	@Test
	public void theRulesOfATrackAreSwitchedOffAndDeletedAndKeepTheirAddress() throws Exception {
		String page = browser.submit(browser.get("/nat/index.jsp"), "go_0", "track", "incoming wan");
		assertTrue(page.contains("192.0.2.10:80"));
		// Unticking active keeps the rule but writes it prefixed with '#', with its trailing
		// comment intact.
		page = browser.submit(page, "submit_0", "active_1_1", null);
		assertTrue(page.contains(SAVED));
		assertTrue(read(SCRIPT).contains("\n#iptables -t nat -A PREROUTING -i wan -p TCP -d 203.0.113.2 --dport 80 -j DNAT --to 192.0.2.10:80   # web server"));
		// delete_1_1 acts at once, with no separate save, so the DNAT line is gone straight after.
		browser.submit(browser.get("/nat/index.jsp"), "delete_1_1");
		assertFalse(read(SCRIPT).contains("-j DNAT"));
	}

	@Test
	public void aNewRuleGetsItsTargetAndToFieldAndBackLeadsToTheTrack() throws Exception {
		String page = browser.submit(browser.submit(browser.get("/nat/index.jsp"), "go_0", "track", "incoming wan"), "newRule_0");
		assertEquals("/nat/extendedRuleDetails.jsp", browser.path);
		assertTrue(page.contains("<option value=\"DNAT\">"));
		String[] rule = { "activate", "1", "sourceIpHostAlias", "ANY", "destIpHostAlias", "ANY", "protocol", "TCP", "sourcePort", "ANY",
				"destinationPort", "p_ssh/22", "target", "DNAT", "toField", "192.0.2.20" };
		// An immediate save is refused until Go has been pressed for the protocol, even though TCP
		// is already chosen.
		assertTrue(browser.submit(page, "save_0", rule).contains("Press \"Go\" after changing the protocol."));
		page = browser.submit(page, "go_0", "protocol", "TCP");
		assertTrue(browser.submit(page, "save_0", rule).contains(SAVED));
		// The port alias p_ssh/22 is written as $p_ssh, and the ANY fields add nothing to the
		// line.
		assertTrue(read(SCRIPT).contains("iptables -t nat -A PREROUTING -i wan -p TCP --dport $p_ssh -j DNAT --to 192.0.2.20"));
		// cancel_0 leads back to index.jsp, which still shows the incoming wan track.
		assertTrue(browser.submit(page, "cancel_0").contains("192.0.2.10:80"));
		assertEquals("/nat/index.jsp", browser.path);
	}

	@Test
	public void theOverviewDeletesTheRulesNotSentBack() throws Exception {
		String page = browser.get("/nat/overview.jsp");
		// lineField finds the form field that holds the MASQUERADE line; the part after its last
		// '_' is the row number used by remove_1_N.
		String masquerade = TestPages.lineField(TestPages.post(page), SCRIPT, "MASQUERADE");
		page = browser.submit(page, "remove_1_" + masquerade.substring(masquerade.lastIndexOf('_') + 1));
		assertTrue(browser.submit(page, "submit_0").contains(SAVED));
		assertFalse(read(SCRIPT).contains("MASQUERADE"));
		// Rules not removed, such as the REDIRECT to 2121, are written back.
		assertTrue(read(SCRIPT).contains("-j REDIRECT --to-ports 2121"));
	}

	@Test
	public void theProxiesRedirectRulesAreInsertedFoundAndRemoved() throws Exception {
		ControlInfo ci = page("index.jsp");
		// The rule is looked for before the insert, so the later true result proves insertRule
		// added it.
		assertFalse(NAT.existsRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci));
		NAT.insertRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", "", ci);
		assertTrue(read(SCRIPT).contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 80 -j REDIRECT --to-ports 3128"));
		assertTrue(NAT.existsRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci));
		// After removeRule no trace of port 3128 is left in the script.
		NAT.removeRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci);
		assertFalse(read(SCRIPT).contains("3128"));
	}

	@Test
	public void renamedInterfacesAndAliasesAreFollowed() throws Exception {
		ControlInfo ci = page("index.jsp");
		LinkedList<String> names = new LinkedList<String>();
		names.add("wan");
		names.add("extern");
		// InterfaceChanged passes the old name, then the new one; the MASQUERADE rule moves from
		// wan to extern.
		EventHandler.fireEvent("network", "InterfaceChanged", names, ci);
		assertTrue(read(SCRIPT).contains("iptables -t nat -A POSTROUTING -o extern -j MASQUERADE"));
		names.set(0, "p_http");
		names.set(1, "p_www");
		// The script is edited first, so one rule uses $p_http and the PortAliasChanged event has
		// an alias to rename to $p_www.
		Files.write(Paths.get(SCRIPT), read(SCRIPT).replace("--dport 21 -j REDIRECT", "--dport $p_http -j REDIRECT").getBytes());
		EventHandler.fireEvent("firewall", "PortAliasChanged", names, ci);
		assertTrue(read(SCRIPT).contains("--dport $p_www -j REDIRECT"));
	}
}
