package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
import static at.gibraltar.webadmin.TestPages.post;
import static at.gibraltar.webadmin.TestPages.read;
import static at.gibraltar.webadmin.TestPages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.firewall.FirewallAliasConfigHandler;
import at.gibraltar.webadmin.modules.firewall.FirewallConfigHandler;
import at.gibraltar.webadmin.modules.firewall.FirewallInterfaceConfigHandler;
import at.gibraltar.webadmin.modules.firewall.Rule;
import at.gibraltar.webadmin.modules.firewall.RuleConfigHandler;

/** The firewall pages: tracks, overview, rule details, interfaces, aliases and groups, and the rule API. */
public class FirewallTest {
	private static final String SCRIPT = "etc/network/firewall.sh", INTERFACES = "etc/network/add_interfaces";
	private final HttpSession session = TestPages.session("root");
	private final Firewall firewall = new Firewall();
	private FormHandler form;

	@org.junit.Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SCRIPT, INTERFACES);

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/firewall/" + page, session, params);
	}

	/** Renders the page's template with the handler, as the page does, and returns the HTML. */
	private String show(String page, ConfigHandler handler, int rows) throws Exception {
		form = form("firewall/" + page.replace(".jsp", ".xml"));
		return form.showForm(page, handler, new int[] { rows }, page(page));
	}

	/** The request of a submit of the shown form, with the changes, after its input check. */
	private ControlInfo submit(String page, String html, String... changes) throws Exception {
		ControlInfo ci = page(page, post(html, changes));
		assertTrue(valid(form, ci));
		return ci;
	}

	@Test
	public void theRulesOfATrackAreSwitchedMovedAndDeleted() throws Exception {
		FirewallConfigHandler handler = new FirewallConfigHandler(page("index.jsp"), "lan -> wan");
		int rows = handler.getMultiplicity();
		String html = show("index.jsp", handler, rows);
		assertEquals(2, rows);
		assertTrue(html.contains(">clients<"));
		ControlInfo ci = submit("index.jsp", html, "related", null, "active_1_2", "1", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.saveValues(2, handler, ci.getRequest(), ci));
		String saved = read(SCRIPT);
		assertTrue(saved.contains("\niptables -t filter -A FORWARD -i lan -o wan -p UDP --dport $p_dns -j ACCEPT"));
		assertTrue(saved.contains("-i lan -o wan -m state --state ESTABLISHED -j ACCEPT"));

		handler = new FirewallConfigHandler(ci, "lan -> wan");
		handler.moveLineDown(1, "lan -> wan");
		handler.saveChangedList(null);
		handler.closeFile();
		handler.commit(ci);
		saved = read(SCRIPT);
		assertTrue(saved.indexOf("--dport $p_dns") < saved.indexOf("--dport $s_web"));
		handler = new FirewallConfigHandler(ci, "lan -> wan");
		handler.removeLine(1, "lan -> wan");
		handler.saveChangedList(null);
		handler.closeFile();
		handler.commit(ci);
		assertFalse(read(SCRIPT).contains("--dport $p_dns"));
		assertEquals(1, new FirewallConfigHandler(ci, "lan -> wan").getMultiplicity());
	}

	@Test
	public void theOverviewDeletesTheRulesNotSentBack() throws Exception {
		FirewallConfigHandler handler = new FirewallConfigHandler(page("overview.jsp"));
		int rows = handler.getMultiplicity();
		String html = show("overview.jsp", handler, rows);
		assertTrue(html.contains("lan -&gt; wan"));
		String ssh = TestPages.lineField(post(html), SCRIPT, "$p_ssh");
		ControlInfo ci = submit("overview.jsp", html, ssh, null, "button_submit_0", "Save", "identifier", "1");
		firewall.saveOverviewValues(handler, ci.getRequest(), ci, rows);
		assertFalse(read(SCRIPT).contains("$p_ssh"));
		assertTrue(read(SCRIPT).contains("--dport $s_web"));
	}

	@Test
	public void aNewRuleIsCheckedAndInsertedAndItsAdvancedAndP2pMatchesKeepItActive() throws Exception {
		ControlInfo ci = page("extendedRuleDetails.jsp");
		RuleConfigHandler handler = new RuleConfigHandler(ci);
		handler.setCurRule(handler.getNewRule(-1, "lan -> wan"));
		String html = show("extendedRuleDetails.jsp", handler, 0);
		assertTrue(html.contains("<option value=\"h_pc1\">"));
		Rule rule = new Rule();
		ci = submit("extendedRuleDetails.jsp", html, "activate", "1", "sourceIpHostAlias", "h_pc1", "destIpHostAlias", "ANY", "protocol", "TCP",
				"state", "NEW", "target", "ACCEPT", "comment", "mail", "button_save_0", "Save", "identifier", "1");
		assertEquals("goNotPressedError", error(rule.save(handler, ci.getRequest(), ci, true)));
		handler.getCurRule().setProtocol("TCP");
		ci = submit("extendedRuleDetails.jsp", html, "activate", "1", "sourceIpHostAlias", "h_pc1", "destIpHostAlias", "ANY", "protocol", "TCP",
				"sourcePort", "ANY", "destinationPort", "p_ssh/22", "state", "NEW", "target", "ACCEPT", "comment", "mail", "button_save_0", "Save", "identifier", "1");
		assertNull(rule.save(handler, ci.getRequest(), ci, true));
		String saved = read(SCRIPT);
		int inserted = saved.indexOf("-s $h_pc1");
		assertTrue(saved, inserted > 0 && inserted < saved.indexOf("FORWARD -j LOG"));

		ci = page("advancedRuleDetails.jsp", "fragmentation", "ANY", "limit", "5", "period", "/minute", "ttlFunc", "none");
		assertNull(rule.saveAdvanced(handler, ci.getRequest(), ci, false));
		ci = page("advP2pRuleDetails.jsp", "edk", "1", "bit", "1");
		assertNull(rule.saveAdvancedP2p(handler, ci.getRequest(), ci, false));
		String line = null;
		for (String l : read(SCRIPT).split("\n")) if (l.contains("$h_pc1")) line = l;
		assertTrue(line, line.startsWith("iptables -t filter -A FORWARD -i lan -o wan"));
		assertTrue(line, line.contains("--limit 5/minute") && line.contains("-m ipp2p --edk --bit"));
	}

	@Test
	public void anExtraInterfaceIsRenamedInTheRulesAndRefusedWithAKernelName() throws Exception {
		Files.write(Paths.get(SCRIPT), (read(SCRIPT).replace("exit 0", "iptables -t filter -A INPUT -i ppp0 -j ACCEPT\nexit 0")).getBytes());
		FirewallInterfaceConfigHandler handler = new FirewallInterfaceConfigHandler();
		String html = show("interfaces.jsp", handler, handler.getNrOfInterfaces());
		ControlInfo ci = submit("interfaces.jsp", html, "interface_1_1", "eth9", "button_submit_0", "Save", "identifier", "1");
		assertEquals("wrongFirewallDeviceName", error(firewall.saveInterfaceValues(handler, ci.getRequest(), ci, 1)));
		ci = submit("interfaces.jsp", html, "interface_1_1", "ppp1", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.saveInterfaceValues(handler, ci.getRequest(), ci, 1));
		assertTrue(read(INTERFACES).contains("interface=ppp1"));
		assertTrue(read(SCRIPT).contains("-A INPUT -i ppp1 -j ACCEPT"));
		String ten = "";
		for (int i = 0; i < 10; i++) ten += "interface=ppp" + i + "\n";
		Files.write(Paths.get(INTERFACES), ten.getBytes());
		assertEquals("ppp9", new FirewallInterfaceConfigHandler().getValue("interface_1_10"));
	}

	@Test
	public void aPortAliasInUseIsKeptAndARenameReachesRulesAndGroups() throws Exception {
		FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(page("portlist.jsp"), FirewallAliasConfigHandler.FOR_PORTS);
		int rows = handler.getNrOfElements();
		String html = show("portlist.jsp", handler, rows);
		assertEquals(5, rows);
		// the ssh alias (row 1) is used by a rule: removing its row is refused
		ControlInfo ci = page("portlist.jsp", TestPages.dropRow(post(html, "button_submit_0", "Save", "identifier", "1"), 1));
		assertTrue(error(firewall.savePortListValues(handler, ci.getRequest(), ci, rows - 1)).startsWith("This entry is still in use"));
		handler = new FirewallAliasConfigHandler(ci, FirewallAliasConfigHandler.FOR_PORTS);
		html = show("portlist.jsp", handler, rows);
		ci = submit("portlist.jsp", html, "portServiceName_1_3", "www", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.savePortListValues(handler, ci.getRequest(), ci, rows));
		String saved = read(SCRIPT);
		assertTrue(saved.contains("p_www=\"80\" #TCP"));
		assertTrue(saved.contains("s_web=\"{$p_www , $p_https}\" #TCP"));
	}

	@Test
	public void aHostAliasRenameReachesRulesAndNetworkGroups() throws Exception {
		FirewallAliasConfigHandler handler = new FirewallAliasConfigHandler(page("hostNetAliases.jsp"), FirewallAliasConfigHandler.FOR_HOSTS);
		String html = show("hostNetAliases.jsp", handler, handler.getNrOfElements());
		assertFalse(valid(form, page("hostNetAliases.jsp", post(html, "aliasValue_1_1", "192.0.2.300", "button_submit_0", "Save", "identifier", "1"))));
		ControlInfo ci = submit("hostNetAliases.jsp", html, "aliasName_1_1", "pc2", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.saveHostNetValues(handler, ci.getRequest(), ci, 2));
		assertTrue(read(SCRIPT).contains("h_pc2=\"192.0.2.10\""));
		assertTrue(read(SCRIPT).contains("g_clients=\"{$h_pc2 , $h_lan}\""));
	}

	@Test
	public void networkGroupsAreCreatedAndAGroupInUseIsKept() throws Exception {
		FirewallAliasConfigHandler detail = new FirewallAliasConfigHandler(page("networkGroupDetails.jsp"), null, FirewallAliasConfigHandler.FOR_NET_GROUP_DETAIL);
		String html = show("networkGroupDetails.jsp", detail, 0);
		ControlInfo ci = submit("networkGroupDetails.jsp", html, "groupName", "clients", "groupDetailValue_1_1", "pc1", "button_submit_0", "Save", "identifier", "1");
		assertEquals("groupAlreadyExists", error(firewall.saveNetworkGroupDetailValues(detail, ci.getRequest(), ci, 1)));
		ci = submit("networkGroupDetails.jsp", html, "groupName", "servers", "groupDetailValue_1_1", "pc1", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.saveNetworkGroupDetailValues(detail, ci.getRequest(), ci, 1));
		assertTrue(read(SCRIPT).contains("g_servers=\"{$h_pc1}\""));

		FirewallAliasConfigHandler overview = new FirewallAliasConfigHandler(ci, FirewallAliasConfigHandler.FOR_NET_GROUP_OVERVIEW);
		html = show("networkGroups.jsp", overview, overview.getNrOfElements());
		ci = page("networkGroups.jsp", "groupName_1_1", "servers", "groupValue_1_1", "{$h_pc1}", "button_submit_0", "Save", "identifier", "1");
		assertTrue(error(firewall.saveNetworkGroupOverviewValues(overview, ci.getRequest(), ci, 1)).startsWith("This entry is still in use"));
		assertTrue(read(SCRIPT).contains("g_clients="));
	}

	@Test
	public void portGroupsAreRenamedInTheRules() throws Exception {
		FirewallAliasConfigHandler detail = new FirewallAliasConfigHandler(page("portGroupDetails.jsp"), "web", FirewallAliasConfigHandler.FOR_PORT_GROUP_DETAIL);
		String html = show("portGroupDetails.jsp", detail, detail.getNrOfElements());
		assertTrue(html.contains("value=\"web\""));
		ControlInfo ci = submit("portGroupDetails.jsp", html, "portGroupProtocol", "UDP", "button_submit_0", "Save", "identifier", "1");
		assertTrue(error(firewall.savePortGroupDetailValues(detail, ci.getRequest(), ci, 2)).startsWith("Port group protocol error"));
		ci = submit("portGroupDetails.jsp", html, "groupName", "webports", "button_submit_0", "Save", "identifier", "1");
		assertNull(firewall.savePortGroupDetailValues(detail, ci.getRequest(), ci, 2));
		assertTrue(read(SCRIPT).contains("s_webports=\"{$p_http , $p_https}\" #TCP"));
		assertTrue(read(SCRIPT).contains("--dport $s_webports -j ACCEPT"));
		FirewallAliasConfigHandler overview = new FirewallAliasConfigHandler(ci, FirewallAliasConfigHandler.FOR_PORT_GROUP_OVERVIEW);
		assertTrue(show("portGroups.jsp", overview, overview.getNrOfElements()).contains("value=\"webports\""));
	}

	@Test
	public void theRuleApiInsertsFindsAndRemovesARule() throws Exception {
		ControlInfo ci = page("index.jsp");
		assertFalse(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		Firewall.insertRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", "", ci);
		assertTrue(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		Firewall.removeRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci);
		assertFalse(Firewall.existsRule("ANY", "LOCAL", "", "", "", "8443", "TCP", "", "ACCEPT", "1", ci));
		assertFalse(read(SCRIPT).contains("8443"));
	}
}
