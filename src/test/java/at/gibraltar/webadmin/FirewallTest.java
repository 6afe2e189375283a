/*
 * Exercises the firewall module against etc/network/firewall.sh and etc/network/add_interfaces. It
 * covers rule rows on the tracks and overview pages, the rule detail, advanced and p2p pages,
 * extra interfaces, port and host aliases, network and port groups, and the static rule API. Page
 * tests submit row buttons named action_1_row, then read the script text to check the content and
 * order of its lines. Renames of aliases, groups and interfaces must reach every rule and group
 * that names them. Removing an alias or group still in use must be refused with IN_USE.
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

import org.junit.Test;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.firewall.Firewall;

/** The firewall pages: tracks, overview, rule details, interfaces, aliases and groups, and the rule API. */
public class FirewallTest {
	/**
	 * IN_USE is matched as part of the refusal text shown when a removed alias or group is still
	 * referenced.
	 */
	private static final String SCRIPT = "etc/network/firewall.sh", INTERFACES = "etc/network/add_interfaces",
			IN_USE = "This entry is still in use";
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	@org.junit.Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SCRIPT, INTERFACES);

	public FirewallTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/firewall/" + page, session, params);
	}

	@Test
	public void theRulesOfATrackAreSwitchedMovedAndDeleted() throws Exception {
		String page = browser.get("/firewall/index.jsp");
		assertTrue(page.contains(">clients<"));
		// A null value clears the related box, so the saved state match must list ESTABLISHED
		// alone.
		assertTrue(browser.submit(page, "submit_0", "related", null, "active_1_2", "1").contains(SAVED));
		String saved = read(SCRIPT);
		assertTrue(saved.contains("\niptables -t filter -A FORWARD -i lan -o wan -p UDP --dport $p_dns -j ACCEPT"));
		assertTrue(saved.contains("-i lan -o wan -m state --state ESTABLISHED -j ACCEPT"));

		// Row 1 holds the web rule; moving it down puts the dns rule first in the script.
		page = browser.submit(browser.get("/firewall/index.jsp"), "moveDown_1_1");
		saved = read(SCRIPT);
		assertTrue(saved.indexOf("--dport $p_dns") < saved.indexOf("--dport $s_web"));
		// the last row stays last
		page = browser.submit(page, "moveDown_1_2");
		saved = read(SCRIPT);
		assertTrue(saved.indexOf("--dport $p_dns") < saved.indexOf("--dport $s_web"));
		// Row 1 is now the dns rule; after deleting it only one row is left, so no lineNr_1_2
		// field is rendered.
		page = browser.submit(page, "delete_1_1");
		assertFalse(read(SCRIPT).contains("--dport $p_dns"));
		assertFalse(page.contains("name=\"lineNr_1_2\""));
	}

	@Test
	public void theOverviewDeletesTheRulesNotSentBackAndTheTracksOpenAfterIt() throws Exception {
		String page = browser.get("/firewall/overview.jsp");
		assertTrue(page.contains("lan -&gt; wan"));
		// lineField finds the form field tied to the $p_ssh line; the text after its last
		// underscore is the row index, so a name ending in _3 yields remove_1_3.
		String ssh = TestPages.lineField(TestPages.post(page), SCRIPT, "$p_ssh");
		page = browser.submit(page, "remove_1_" + ssh.substring(ssh.lastIndexOf('_') + 1));
		// The overview removes rows by saving without them, so the other rules, such as the web
		// one, must survive.
		assertTrue(browser.submit(page, "submit_0").contains(SAVED));
		assertFalse(read(SCRIPT).contains("$p_ssh"));
		assertTrue(read(SCRIPT).contains("--dport $s_web"));
		// the tracks' page opens after the overview, and after another module's page
		assertTrue(browser.get("/firewall/index.jsp").contains(">clients<"));
		browser.get("/nat/overview.jsp");
		assertTrue(browser.get("/firewall/index.jsp").contains(">clients<"));
	}

	@Test
	public void aNewRuleIsCheckedAndInsertedAndItsAdvancedAndP2pMatchesKeepItActive() throws Exception {
		String page = browser.submit(browser.get("/firewall/index.jsp"), "newRule_0");
		assertEquals("/firewall/extendedRuleDetails.jsp", browser.path);
		assertTrue(page.contains("<option value=\"h_pc1\">"));
		// Choosing TCP without pressing Go first is refused, since the port fields depend on the
		// protocol; go_0 reloads the form with them.
		String refused = browser.submit(page, "save_0", "activate", "1", "sourceIpHostAlias", "h_pc1", "destIpHostAlias", "ANY", "protocol", "TCP",
				"state", "NEW", "target", "ACCEPT", "comment", "mail");
		assertTrue(refused.contains("Press \"Go\" after changing the protocol."));
		page = browser.submit(refused, "go_0");
		assertTrue(browser.submit(page, "save_0", "activate", "1", "sourceIpHostAlias", "h_pc1", "destIpHostAlias", "ANY", "sourcePort", "ANY",
				"destinationPort", "p_ssh/22", "state", "NEW", "target", "ACCEPT", "comment", "mail").contains(SAVED));
		String saved = read(SCRIPT);
		int inserted = saved.indexOf("-s $h_pc1");
		// The new rule must not open the script and must come before the FORWARD LOG line, so it
		// is reached before logging.
		assertTrue(saved, inserted > 0 && inserted < saved.indexOf("FORWARD -j LOG"));

		// The advanced and p2p pages apply to the rule just saved, which the loop below finds as
		// the last line naming $h_pc1.
		assertTrue(browser.submit(browser.get("/firewall/advancedRuleDetails.jsp"), "save_0", "fragmentation", "ANY", "limit", "5", "period", "/minute",
				"ttlFunc", "none").contains(SAVED));
		assertTrue(browser.submit(browser.get("/firewall/advP2pRuleDetails.jsp"), "save_0", "edk", "1", "bit", "1").contains(SAVED));
		String line = null;
		for (String l : read(SCRIPT).split("\n")) if (l.contains("$h_pc1")) line = l;
		assertTrue(line, line.startsWith("iptables -t filter -A FORWARD -i lan -o wan"));
		assertTrue(line, line.contains("--limit 5/minute") && line.contains("-m ipp2p --edk --bit"));
		// Back leads to the tracks
		assertTrue(browser.submit(browser.get("/firewall/extendedRuleDetails.jsp"), "cancel_0").contains(">clients<"));
		assertEquals("/firewall/index.jsp", browser.path);
	}

	@Test
	public void anExtraInterfaceIsRenamedInTheRulesAndRefusedWithAKernelName() throws Exception {
		// Adds a rule on ppp0 before exit 0, so the interface rename has a line to change.
		Files.write(Paths.get(SCRIPT), (read(SCRIPT).replace("exit 0", "iptables -t filter -A INPUT -i ppp0 -j ACCEPT\nexit 0")).getBytes());
		String page = browser.get("/firewall/interfaces.jsp");
		// eth9 is refused as a name reserved for the appliance's own interfaces.
		String refused = browser.submit(page, "submit_0", "interface_1_1", "eth9");
		assertTrue(refused.contains("This name is reserved for the appliance's own interfaces."));
		assertTrue(browser.submit(refused, "submit_0", "interface_1_1", "ppp1").contains(SAVED));
		assertTrue(read(INTERFACES).contains("interface=ppp1"));
		assertTrue(read(SCRIPT).contains("-A INPUT -i ppp1 -j ACCEPT"));
		String ten = "";
		// With ten extra interfaces, ppp0 to ppp9, the page must still show the tenth.
		for (int i = 0; i < 10; i++) ten += "interface=ppp" + i + "\n";
		Files.write(Paths.get(INTERFACES), ten.getBytes());
		assertTrue(browser.get("/firewall/interfaces.jsp").contains("value=\"ppp9\""));
	}

	@Test
	public void aPortAliasInUseIsKeptAndARenameReachesRulesAndGroups() throws Exception {
		String page = browser.get("/firewall/portlist.jsp");
		// the ssh alias (row 1) is used by a rule: removing its row is refused
		assertTrue(browser.submit(browser.submit(page, "remove_1_1"), "submit_0").contains(IN_USE));
		assertTrue(read(SCRIPT).contains("p_ssh="));
		// Row 3 is renamed to www; the alias definition and the web port group naming it must
		// change together.
		assertTrue(browser.submit(browser.get("/firewall/portlist.jsp"), "submit_0", "portServiceName_1_3", "www").contains(SAVED));
		String saved = read(SCRIPT);
		assertTrue(saved.contains("p_www=\"80\" #TCP"));
		assertTrue(saved.contains("s_web=\"{$p_www , $p_https}\" #TCP"));
	}

	@Test
	public void aHostAliasRenameReachesRulesAndNetworkGroups() throws Exception {
		String page = browser.get("/firewall/hostNetAliases.jsp");
		// An octet above 255 must be refused.
		assertFalse(browser.submit(page, "submit_0", "aliasValue_1_1", "192.0.2.300").contains(SAVED));
		assertTrue(browser.submit(browser.get("/firewall/hostNetAliases.jsp"), "submit_0", "aliasName_1_1", "pc2").contains(SAVED));
		// The rename of pc1 to pc2 must reach both the alias line and the clients group.
		assertTrue(read(SCRIPT).contains("h_pc2=\"192.0.2.10\""));
		assertTrue(read(SCRIPT).contains("g_clients=\"{$h_pc2 , $h_lan}\""));
	}

	@Test
	public void networkGroupsAreCreatedWithTheirMembersAndAGroupInUseIsKept() throws Exception {
		String page = browser.submit(browser.get("/firewall/networkGroups.jsp"), "newGroup_0");
		assertEquals("/firewall/networkGroupDetails.jsp", browser.path);
		// insert_1_0 adds an empty member row, which must be filled in before the group can be
		// saved.
		page = browser.submit(page, "insert_1_0");
		// a new member row must name its member
		String refused = browser.submit(page, "submit_0", "groupName", "servers", "groupDetailValue_1_1", "");
		assertTrue(refused.contains("Please fill in this field.") && !read(SCRIPT).contains("g_servers"));
		// A name already taken by a group is refused, and the resubmit below reuses the refused
		// page with an unused name.
		assertTrue(browser.submit(refused, "submit_0", "groupName", "clients", "groupDetailValue_1_1", "pc1").contains("A group of this name exists already."));
		assertTrue(browser.submit(refused, "submit_0", "groupName", "servers", "groupDetailValue_1_1", "pc1").contains(SAVED));
		assertTrue(read(SCRIPT).contains("g_servers=\"{$h_pc1}\""));

		page = browser.get("/firewall/networkGroups.jsp");
		// Groups are listed in page order, so clients is row 1 when its field comes first and row
		// 2 otherwise.
		String clients = page.indexOf("value=\"clients\"") < page.indexOf("value=\"servers\"") ? "1" : "2";
		assertTrue(browser.submit(browser.submit(page, "remove_1_" + clients), "submit_0").contains(IN_USE));
		assertTrue(read(SCRIPT).contains("g_clients="));
	}

	@Test
	public void portGroupsAreRenamedInTheRules() throws Exception {
		String page = browser.get("/firewall/portGroupDetails.jsp?group=web");
		assertTrue(page.contains("value=\"web\""));
		// A UDP protocol is refused for this group of TCP ports.
		assertTrue(browser.submit(page, "submit_0", "portGroupProtocol", "UDP").contains("Port group protocol error"));
		assertTrue(browser.submit(browser.get("/firewall/portGroupDetails.jsp?group=web"), "submit_0", "groupName", "webports").contains(SAVED));
		// Renaming the group rewrites both its definition and the rule that uses it.
		assertTrue(read(SCRIPT).contains("s_webports=\"{$p_http , $p_https}\" #TCP"));
		assertTrue(read(SCRIPT).contains("--dport $s_webports -j ACCEPT"));
		assertTrue(browser.get("/firewall/portGroups.jsp").contains("value=\"webports\""));
	}

	@Test
	public void theRuleApiInsertsFindsAndRemovesARule() throws Exception {
		ControlInfo ci = page("index.jsp");
		// The same ten arguments describe the rule in every call, so existsRule, insertRule and
		// removeRule address one rule; insertRule takes one more empty argument before the
		// ControlInfo.
		assertFalse(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		Firewall.insertRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", "", ci);
		assertTrue(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		Firewall.removeRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci);
		assertFalse(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		assertFalse(read(SCRIPT).contains("8443"));
	}
}
