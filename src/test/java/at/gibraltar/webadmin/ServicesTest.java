/*
 * Tests the service list, the service detail page and the static API of Services against
 * runlevel.conf, which KeptFiles restores. The page tests go through a logged-in Browser, and the
 * API test builds a ControlInfo from a mocked request and calls Services directly. The running
 * state comes from the machine the tests run on, so the assertions check page text and runlevel
 * lines.
 */
package at.gibraltar.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.services.Services;

/** services/index.jsp, serviceDetails.jsp and the service API of the other modules. */
public class ServicesTest {
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles("etc/runlevel.conf");
	private final HttpSession session = TestPages.session("root");

	/**
	 * Builds a page's ControlInfo without a server; params are name and value pairs.
	 */
	private ControlInfo page(String page, String... params) throws Exception {
		return new ControlInfo(TestPages.request("/services/" + page, session, params), TestPages.response(), false);
	}

	/**
	 * Reads the file again on each call, so every assertion sees the latest change.
	 */
	private static String runlevels() throws Exception {
		return new String(Files.readAllBytes(Paths.get("etc/runlevel.conf")), "UTF-8");
	}

	@Test
	public void servicesAreListedWithTheirStateAndTheirBootStatesSaved() throws Exception {
		TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
		String page = browser.get("/services/index.jsp");
		// sorted by their names: DHCP server, Dynamic DNS client, HTTP proxy, IPsec, PPTP server
		assertTrue(page.contains("<a href=\"serviceDetails.jsp?service=1\">DHCP server</a></td><td>running</td>"));
		assertTrue(page.contains("name=\"button_stop_1\""));
		assertTrue(page.contains("<a href=\"serviceDetails.jsp?service=5\">PPTP server</a>"));
		assertTrue(page.contains("name=\"button_start_5\""));
		// Value 0 means off at boot: the save below sets row 5 to 1 and its line loses the #.
		assertTrue(page.contains("name=\"serviceOnOffRadio_1_5\" value=\"0\" checked"));

		// the stop button of a row names its script; safe mode skips the stop, so it still runs
		page = browser.submit(page, "stop_1");
		assertTrue(page.contains("The service has been started or stopped."));
		assertTrue(page.contains("DHCP server</a></td><td>running</td>"));

		// Row 5 is switched on and row 1 off. A boot entry is switched off by putting # before its
		// line and on by removing the #.
		assertTrue(browser.submit(page, "submit_0", "serviceOnOffRadio_1_5", "1", "serviceOnOffRadio_1_1", "0").contains("The boot states have been saved."));
		String runlevels = runlevels();
		// The columns are the order number, two runlevel lists and the script, separated by tabs.
		assertTrue(runlevels.contains("\n20\t0,1,6\t2,3,4,5\t/etc/init.d/pptpd\n"));
		assertTrue(runlevels.contains("\n#20\t0,1,6\t2,3,4,5\t/etc/init.d/dhcp3-server\n"));
	}

	@Test
	public void theDetailsOfAServiceOfferToStartItWhenItIsOffAtBoot() throws Exception {
		TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
		String page = browser.get("/services/serviceDetails.jsp?service=4");
		assertTrue(page.contains("/etc/init.d/ipsec"));
		assertTrue(page.contains("0,1,6"));
		assertTrue(page.contains("<a href='serviceDetails.jsp?msg=stop'>Stop</a>"));
		// Service 5 is off at boot, so its detail page offers a start link.
		assertTrue(browser.get("/services/serviceDetails.jsp?service=5").contains("<a href='serviceDetails.jsp?msg=start'>Start</a>"));
		// safe mode runs no start: pptpd stays stopped
		assertTrue(browser.get("/services/serviceDetails.jsp?msg=start").contains("stopped: <a href='serviceDetails.jsp?msg=start'>"));
		// the list opens after a service's details
		assertTrue(browser.get("/services/index.jsp").contains("name=\"button_stop_1\""));
	}

	@Test
	public void theServiceApiAnswersTheStateAndChangesTheBootState() throws Exception {
		// runlevel.conf carries two lines for squid. changeBootupState comments out both of them
		// and later uncomments both.
		ControlInfo ci = page("index.jsp");
		assertTrue(Services.isRunning("ddclient", ci));
		assertFalse(Services.isRunning("l2tpd", ci));
		// a stopped service is not restarted unless forced; in safe mode neither runs a command
		Services.restartService("l2tpd", ci, false);
		assertFalse(Services.isRunning("l2tpd", ci));
		Services.changeBootupState(ci, "squid", false);
		assertTrue(runlevels().contains("\n#20\t0,1,6\t2,3,4,5\t/etc/init.d/squid\n"));
		assertTrue(runlevels().contains("\n#80\t0,1,6\t-\t/etc/init.d/squid\n"));
		Services.changeBootupState(ci, "squid", true);
		assertTrue(runlevels().contains("\n20\t0,1,6\t2,3,4,5\t/etc/init.d/squid\n"));
		assertTrue(runlevels().contains("\n80\t0,1,6\t-\t/etc/init.d/squid\n"));
		// a script is matched by its whole name: dhcp3 is not dhcp3-server
		String before = runlevels();
		Services.changeBootupState(ci, "dhcp3", false);
		assertEquals(before, runlevels());
	}
}
