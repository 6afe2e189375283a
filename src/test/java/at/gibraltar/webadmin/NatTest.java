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
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.EventHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.nat.NAT;
import at.gibraltar.webadmin.modules.nat.NatConfigHandler;
import at.gibraltar.webadmin.modules.nat.Rule;
import at.gibraltar.webadmin.modules.nat.RuleConfigHandler;

/** The NAT pages: rules per track, one rule, the overview; the REDIRECT API and the rename listener. */
public class NatTest {
	private static final String SCRIPT = "etc/network/firewall.sh";
	private final HttpSession session = TestPages.session("root");
	private final NAT nat = new NAT();
	private FormHandler form;

	@org.junit.Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SCRIPT);

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/nat/" + page, session, params);
	}

	private String show(String page, ConfigHandler handler, int rows) throws Exception {
		form = form("nat/" + page.replace(".jsp", ".xml"));
		return form.showForm(page, handler, new int[] { rows }, page(page));
	}

	@Test
	public void theRulesOfATrackAreSwitchedOffAndDeletedAndKeepTheirAddress() throws Exception {
		NatConfigHandler handler = new NatConfigHandler(page("index.jsp"), "incoming wan");
		int rows = handler.getMultiplicity();
		String html = show("index.jsp", handler, rows);
		assertEquals(1, rows);
		assertTrue(html.contains("192.0.2.10:80"));
		ControlInfo ci = page("index.jsp", post(html, "active_1_1", null, "button_submit_0", "Save", "identifier", "1"));
		assertTrue(valid(form, ci));
		assertNull(nat.saveValues(1, handler, ci.getRequest(), ci));
		assertTrue(read(SCRIPT).contains("\n#iptables -t nat -A PREROUTING -i wan -p TCP -d 203.0.113.2 --dport 80 -j DNAT --to 192.0.2.10:80   # web server"));
		handler = new NatConfigHandler(ci, "incoming wan");
		handler.getMultiplicity();
		handler.removeLine(1, "incoming wan");
		handler.saveChangedList(null);
		handler.closeFile();
		handler.commit(ci);
		assertFalse(read(SCRIPT).contains("-j DNAT"));
	}

	@Test
	public void aNewRuleGetsItsTargetAndToField() throws Exception {
		ControlInfo ci = page("extendedRuleDetails.jsp");
		RuleConfigHandler handler = new RuleConfigHandler(ci);
		handler.setCurRule(handler.getNewRule(-1, "incoming wan"));
		String html = show("extendedRuleDetails.jsp", handler, 0);
		assertTrue(html.contains("<option value=\"DNAT\">"));
		Rule rule = new Rule();
		String[] params = { "activate", "1", "sourceIpHostAlias", "ANY", "destIpHostAlias", "ANY", "protocol", "TCP", "sourcePort", "ANY", "destinationPort", "p_ssh/22",
				"target", "DNAT", "toField", "192.0.2.20", "button_save_0", "Save", "identifier", "1" };
		ci = page("extendedRuleDetails.jsp", post(html, params));
		assertTrue(valid(form, ci));
		assertEquals("goNotPressedError", error(rule.save(handler, ci.getRequest(), ci, true)));
		handler.getCurRule().setProtocol("TCP");
		ci = page("extendedRuleDetails.jsp", post(html, params));
		at.gibraltar.webadmin.base.datainput.ErrorMsgHandler saved = new Rule().save(handler, ci.getRequest(), ci, true);
		assertNull(saved == null ? null : error(saved), saved);
		assertTrue(read(SCRIPT).contains("iptables -t nat -A PREROUTING -i wan -p TCP --dport $p_ssh -j DNAT --to 192.0.2.20"));
	}

	@Test
	public void theOverviewDeletesTheRulesNotSentBack() throws Exception {
		NatConfigHandler handler = new NatConfigHandler(page("overview.jsp"));
		int rows = handler.getMultiplicity();
		String html = show("overview.jsp", handler, rows);
		assertEquals(3, rows);
		String masquerade = TestPages.lineField(post(html), SCRIPT, "MASQUERADE");
		ControlInfo ci = page("overview.jsp", post(html, masquerade, null, "button_submit_0", "Save", "identifier", "1"));
		nat.saveOverviewValues(handler, ci.getRequest(), ci, rows);
		assertFalse(read(SCRIPT).contains("MASQUERADE"));
		assertTrue(read(SCRIPT).contains("-j REDIRECT --to-ports 2121"));
	}

	@Test
	public void theProxiesRedirectRulesAreInsertedFoundAndRemoved() throws Exception {
		ControlInfo ci = page("index.jsp");
		assertFalse(NAT.existsRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci));
		NAT.insertRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", "", ci);
		assertTrue(read(SCRIPT).contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 80 -j REDIRECT --to-ports 3128"));
		assertTrue(NAT.existsRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci));
		NAT.removeRule("lan", "", "", "", "", "80", "TCP", "REDIRECT", "3128", "1", ci);
		assertFalse(read(SCRIPT).contains("3128"));
	}

	@Test
	public void renamedInterfacesAndAliasesAreFollowed() throws Exception {
		ControlInfo ci = page("index.jsp");
		LinkedList<String> names = new LinkedList<String>();
		names.add("wan");
		names.add("extern");
		EventHandler.fireEvent("network", "InterfaceChanged", names, ci);
		assertTrue(read(SCRIPT).contains("iptables -t nat -A POSTROUTING -o extern -j MASQUERADE"));
		names.set(0, "p_http");
		names.set(1, "p_www");
		Files.write(Paths.get(SCRIPT), read(SCRIPT).replace("--dport 21 -j REDIRECT", "--dport $p_http -j REDIRECT").getBytes());
		EventHandler.fireEvent("firewall", "PortAliasChanged", names, ci);
		assertTrue(read(SCRIPT).contains("--dport $p_www -j REDIRECT"));
	}
}
