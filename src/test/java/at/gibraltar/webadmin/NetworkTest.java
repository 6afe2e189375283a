package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
import static at.gibraltar.webadmin.TestPages.read;
import static at.gibraltar.webadmin.TestPages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.modules.network.DnsConfigHandler;
import at.gibraltar.webadmin.modules.network.InterfaceConfigHandler;
import at.gibraltar.webadmin.modules.network.Network;
import at.gibraltar.webadmin.modules.network.RouteConfigHandler;
import at.gibraltar.webadmin.modules.system.SystemConfigHandler;

/** network/index.jsp, interface.jsp, route.jsp and testConnection.jsp. */
public class NetworkTest {
	private final HttpSession session = TestPages.session("root");
	private final Network network = new Network();

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/network/" + page, session, params);
	}

	@Test
	public void theDnsForwardersAreShownAndSavedOneFilePerDomain() throws Exception {
		ControlInfo ci = page("index.jsp");
		DnsConfigHandler handler = new DnsConfigHandler(ci);
		assertEquals(1, handler.getNameserverEntries());
		FormHandler form = form("network/index.xml");
		String page = form.showForm("index.jsp", handler, new int[] { 1 }, ci);
		assertTrue(page.contains("value=\"example.com\""));
		assertTrue(page.contains("value=\"192.0.2.53\""));
		String[] rows = { "domain_1_1", "example.com", "nameserver_1_1", "192.0.2.53", "domain_1_2", "example.net",
				"nameserver_1_2", "300.0.2.54", "button_submit_0", "Save", "identifier", "1" };
		form.checkInput(page("index.jsp", "button_insert_1_0", "Add", "identifier", "1").getRequest(), null, ci.getLangSession(), "1");
		assertFalse(valid(form, page("index.jsp", rows)));
		rows[7] = "192.0.2.54";
		ci = page("index.jsp", rows);
		assertTrue(valid(form, ci));
		assertEquals(-1, network.saveDnsValues(form.getMultiplicity()[0], handler, ci.getRequest(), ci));
		String servers = "etc/svscan/dnscache/root/servers/";
		assertEquals("192.0.2.54\n", read(servers + "example.net"));
		assertEquals("192.0.2.53\n", read(servers + "example.com"));
		assertTrue(new File(servers + "@").exists());
	}

	@Test
	public void anInterfaceIsSavedAndItsNewNameReachesEveryModuleThatUsesIt() throws Exception {
		String[] kept = { "etc/network/interfaces", "etc/ipsec.conf", "etc/network/firewall.sh", "etc/ppp/peers/dsl1", "etc/default/dhcp3-server" };
		byte[][] originals = new byte[kept.length][];
		for (int i = 0; i < kept.length; i++) originals[i] = Files.readAllBytes(Paths.get(kept[i]));
		try {
			ControlInfo ci = page("interface.jsp", "mac", "02xfcx00x00x00x02", "originName", "wan");
			InterfaceConfigHandler handler = new InterfaceConfigHandler("02:fc:00:00:00:02", "wan", ci);
			FormHandler form = form("network/interface.xml");
			String page = form.showForm("interface.jsp", handler, new int[] { handler.getMultiplicity() }, ci);
			assertTrue(page.contains("value=\"wan\""));
			assertTrue(page.contains("value=\"203.0.113.2/24\""));
			assertTrue(network.getActConfiguration("wan", ci.getLangSession(), "02:fc:00:00:00:02", ci).contains("203.0.113.2/24"));

			String[] params = { "device", "eth5", "addressRadio", "static", "automaticBoot", "1", "address_1_1", "203.0.113.2/24",
					"address_1_2", "203.0.113.3/24", "button_submit_0", "Save", "identifier", "1" };
			form.checkInput(page("interface.jsp", "button_insert_1_0", "Add", "identifier", "1").getRequest(), null, ci.getLangSession(), "1");
			ci = page("interface.jsp", params);
			assertTrue(valid(form, ci));
			assertEquals("wrongDeviceName", error(network.saveEthernetValues(form.getMultiplicity()[0], handler, ci.getRequest(), ci)));
			handler = new InterfaceConfigHandler("02:fc:00:00:00:02", "wan", ci);
			form.showForm("interface.jsp", handler, new int[] { handler.getMultiplicity() }, ci);
			params[1] = "extern";
			ci = page("interface.jsp", params);
			assertNull(network.saveEthernetValues(2, handler, ci.getRequest(), ci));

			String interfaces = read("etc/network/interfaces");
			assertTrue(interfaces.contains("\tdevice extern\n"));
			assertTrue(interfaces.contains("\taddress1 203.0.113.3/24\n"));
			assertTrue(read("etc/ipsec.conf").contains("interfaces=\"ipsec0=extern\""));
			assertTrue(read("etc/network/firewall.sh").contains("-A OUTPUT -o extern -j ACCEPT"));
			assertTrue(read("etc/ppp/peers/dsl1").contains("pty \"pppoe -I extern -m 1412\""));
			assertTrue(read("etc/default/dhcp3-server").contains("INTERFACES=\"lan\""));
		} finally {
			for (int i = 0; i < kept.length; i++) Files.write(Paths.get(kept[i]), originals[i]);
		}
	}

	@Test
	public void routesAreWrittenToTheInterfaceWhoseSubnetHoldsTheirGateway() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get("etc/network/interfaces"));
		try {
			ControlInfo ci = page("route.jsp");
			RouteConfigHandler handler = new RouteConfigHandler();
			assertEquals("203.0.113.1", handler.getValue("defaultRouteElem"));
			FormHandler form = form("network/route.xml");
			form.showForm("route.jsp", handler, new int[] { handler.getRoutes() }, ci);
			String[] params = { "defaultRouteElem", "203.0.113.1", "routeAddress_1_1", "172.16.0.0/16", "routeIP_1_1", "10.9.9.9",
					"button_submit_0", "Save", "identifier", "1" };
			form.checkInput(page("route.jsp", "button_insert_1_0", "Add", "identifier", "1").getRequest(), null, ci.getLangSession(), "1");
			ci = page("route.jsp", params);
			assertTrue(valid(form, ci));
			assertEquals("noSubnetForRoute", error(network.saveRouteValues(1, handler, ci.getRequest(), ci)));
			params[5] = "192.0.2.254";
			ci = page("route.jsp", params);
			assertNull(network.saveRouteValues(1, new RouteConfigHandler(), ci.getRequest(), ci));
			String interfaces = read("etc/network/interfaces");
			assertTrue(interfaces.contains(" 172.16.0.0/16 192.0.2.254\n"));
			assertTrue(interfaces.contains(" default 203.0.113.1\n"));
			assertEquals(1, new RouteConfigHandler().getRoutes());
		} finally {
			Files.write(Paths.get("etc/network/interfaces"), original);
		}
	}

	@Test
	public void theConnectionTestPingsTheHostItIsGiven() throws Exception {
		ControlInfo ci = page("testConnection.jsp");
		FormHandler form = form("network/testConnection.xml");
		form.showForm("testConnection.jsp", new SystemConfigHandler(ci), new int[0], ci);
		assertFalse(valid(form, page("testConnection.jsp", "pingHost", "local host;", "button_submit_0", "Go", "identifier", "1")));
		ci = page("testConnection.jsp", "pingHost", "127.0.0.1", "button_submit_0", "Go", "identifier", "1");
		assertTrue(valid(form, ci));
		String answer = Command.executeCommand("ping -c 3 -w 10 " + ci.getRequest().getParameter("pingHost"), false, ci, null);
		assertTrue(answer.contains("3 packets transmitted, 3 received"));
	}
}
