package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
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

import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.dhcp.DHCP;
import at.gibraltar.webadmin.modules.dhcp.DHCPConfigHandler;
import at.gibraltar.webadmin.modules.dhcp.LeaseConfigHandler;

/** dhcp/index.jsp, detail.jsp and leases.jsp. */
public class DhcpTest {
	private static final String CONF = "etc/dhcp3/dhcpd.conf";
	private final HttpSession session = TestPages.session("root");
	private final DHCP dhcp = new DHCP();

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/dhcp/" + page, session, params);
	}

	@Test
	public void theGlobalSettingsAreShownInMinutesAndSavedInSeconds() throws Exception {
		ControlInfo ci = page("index.jsp");
		DHCPConfigHandler handler = new DHCPConfigHandler("", ci);
		FormHandler form = form("dhcp/index.xml");
		String page = form.showForm("index.jsp", handler, new int[0], ci);
		assertTrue(page.contains("value=\"example.org\""));
		assertTrue(page.contains("value=\"60\""));
		assertTrue(page.contains("value=\"120\""));
		String[] params = { "domain", "example.net;", "default-lease-time", "30", "max-lease-time", "240", "button_submit_0", "Save", "identifier", "1" };
		ci = page("index.jsp", params);
		assertTrue(valid(form, ci));
		assertEquals("semanticError", error(dhcp.saveBasicValues(handler, ci.getRequest(), ci)));
		params[1] = "example.net";
		ci = page("index.jsp", params);
		assertNull(dhcp.saveBasicValues(handler, ci.getRequest(), ci));
		String conf = read(CONF);
		assertTrue(conf.contains("option domain-name \"example.net\";\ndefault-lease-time 1800;\nmax-lease-time 14400;\n"));
	}

	@Test
	public void anInterfaceKeepsItsRangesServersAndReservationsAndCanSwitchSubnet() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get(CONF));
		try {
			ControlInfo ci = page("detail.jsp", "device", "lan");
			DHCPConfigHandler handler = new DHCPConfigHandler("lan", ci);
			FormHandler form = form("dhcp/detail.xml");
			int[] rows = { handler.getRangeEntries(), handler.getDnsEntries(), handler.getRouterEntries(), handler.getWinsEntries(), handler.getFixedIPs() };
			String page = form.showForm("detail.jsp", handler, rows, ci);
			assertEquals("[1, 2, 1, 1, 1]", java.util.Arrays.toString(rows));
			assertTrue(page.contains("name=\"activateDHCP\"  value=\"1\" checked"));
			assertTrue(page.contains("value=\"192.0.2.100\""));

			String[] params = { "activateDHCP", "1", "subnet", "192.0.2.2/24", "rangeFrom_1_1", "192.0.2.100", "rangeTo_1_1", "192.0.2.200",
					"rangeDomain_2_1", "192.0.2.2", "rangeDomain_2_2", "192.0.2.3", "rangeRouter_3_1", "192.0.2.2", "rangeWins_4_1", "192.0.2.4",
					"macAddress_5_1", "00:11:22:33:44:55", "macIP_5_1", "10.9.9.9", "button_submit_0", "Save", "identifier", "1" };
			ci = page("detail.jsp", params);
			assertTrue(valid(form, ci));
			assertEquals("noSubnetForIP", error(dhcp.saveDetailValues(form.getMultiplicity(), handler, ci.getRequest(), ci)));
			params[19] = "192.0.2.10";
			params[13] = "192.0.2.1";
			ci = page("detail.jsp", params);
			assertNull(dhcp.saveDetailValues(form.getMultiplicity(), handler, ci.getRequest(), ci));
			assertTrue(read(CONF).contains("\toption routers 192.0.2.1;\n"));
			assertTrue(read(CONF).contains("\tfixed-address 192.0.2.10;\n"));

			// switch the interface to its other subnet: the old block is switched off whole
			ci = page("detail.jsp", "device", "lan");
			handler = new DHCPConfigHandler("lan", ci);
			form.showForm("detail.jsp", handler, rows, ci);
			params[3] = "172.20.0.1/16";
			ci = page("detail.jsp", params);
			assertNull(dhcp.saveDetailValues(form.getMultiplicity(), handler, ci.getRequest(), ci));
			String conf = read(CONF);
			assertTrue(conf.startsWith("subnet 172.20.0.0 netmask 255.255.0.0 {\n"));
			assertTrue(conf.contains("#@subnet 192.0.2.0 netmask 255.255.255.0 {"));
			for (String line : conf.split("\n")) {
				assertFalse(line, line.contains("192.0.2.") && !line.startsWith("#@"));
			}
			assertTrue(read("etc/default/dhcp3-server").contains("INTERFACES=\"lan\""));
		} finally {
			Files.write(Paths.get(CONF), original);
		}
	}

	@Test
	public void anInterfaceIsNotTakenForAnotherWhoseNameHoldsIt() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get("etc/default/dhcp3-server"));
		try {
			Files.write(Paths.get("etc/default/dhcp3-server"), "INTERFACES=\"lan2\"\n".getBytes());
			assertEquals("0", new DHCPConfigHandler("lan", page("detail.jsp", "device", "lan")).getValue("activateDHCP"));
		} finally {
			Files.write(Paths.get("etc/default/dhcp3-server"), original);
		}
	}

	@Test
	public void theLeasesAreListed() throws Exception {
		ControlInfo ci = page("leases.jsp");
		LeaseConfigHandler handler = new LeaseConfigHandler(ci);
		assertEquals(1, handler.getNrOfLeases());
		assertEquals("192.0.2.150", handler.getValue("ipAddress_1_1"));
		assertEquals("00:aa:bb:cc:dd:ee", handler.getValue("macAddress_1_1"));
		assertEquals("pc1", handler.getValue("hostname_1_1"));
		assertTrue(form("dhcp/leases.xml").showForm("leases.jsp", handler, new int[] { 1 }, ci).contains("pc1"));
	}
}
