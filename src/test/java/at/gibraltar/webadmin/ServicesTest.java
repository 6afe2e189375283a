package at.gibraltar.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.services.CommonServicesConfigHandler;
import at.gibraltar.webadmin.modules.services.DetailServiceConfigHandler;
import at.gibraltar.webadmin.modules.services.Services;

/** services/index.jsp, serviceDetails.jsp and the service API of the other modules. */
public class ServicesTest {
	private final HttpSession session = TestPages.session("root");

	private ControlInfo page(String page, String... params) throws Exception {
		return new ControlInfo(TestPages.request("/services/" + page, session, params), TestPages.response(), false);
	}

	private static String runlevels() throws Exception {
		return new String(Files.readAllBytes(Paths.get("etc/runlevel.conf")), "UTF-8");
	}

	/** The row of a script in the sorted list the page shows. */
	private static int row(CommonServicesConfigHandler handler, String script) {
		for (int i = 1; i <= handler.getNbServices(); i++) {
			if (handler.getServiceObject("x_1_" + i).getSkriptName().equals(script)) return i;
		}
		return -1;
	}

	@Test
	public void servicesAreListedWithTheirStateAndTheirBootStatesSaved() throws Exception {
		ControlInfo ci = page("index.jsp");
		CommonServicesConfigHandler handler = new CommonServicesConfigHandler(ci);
		assertEquals(5, handler.getNbServices());
		int dhcp = row(handler, "dhcp3-server"), pptp = row(handler, "pptpd");
		assertEquals("DHCP server", handler.getValue("script_1_" + dhcp));
		assertTrue(handler.getValue("state_1_" + dhcp).startsWith("running</td>"));
		assertTrue(handler.getValue("state_1_" + dhcp).contains("name=\"button_stop_" + dhcp + "\""));
		assertTrue(handler.getValue("state_1_" + pptp).contains("name=\"button_start_" + pptp + "\""));
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "services/index.xml", "services", null, "1");
		String page = form.showForm("index.jsp", handler, new int[] { handler.getNbServices() }, ci);
		assertTrue(page.contains("name=\"serviceOnOffRadio_1_" + pptp + "\" value=\"0\" checked"));

		// the stop button of a row names its script; safe mode skips the stop, so it still runs
		Services.stopService(handler.getServiceObject("button_stop_" + dhcp).getSkriptName(), ci);
		assertTrue(Services.isRunning("dhcp3-server", ci));

		String[] params = new String[2 * handler.getNbServices()];
		for (int i = 1; i <= handler.getNbServices(); i++) {
			params[2 * i - 2] = "serviceOnOffRadio_1_" + i;
			params[2 * i - 1] = handler.getValue("serviceOnOffRadio_1_" + i);
		}
		params[2 * pptp - 1] = "1";
		params[2 * dhcp - 1] = "0";
		assertTrue(new Services().saveServices(handler, page("index.jsp", params).getRequest(), ci));
		String runlevels = runlevels();
		assertTrue(runlevels.contains("\n20\t0,1,6\t2,3,4,5\t/etc/init.d/pptpd\n"));
		assertTrue(runlevels.contains("\n#20\t0,1,6\t2,3,4,5\t/etc/init.d/dhcp3-server\n"));
	}

	@Test
	public void theDetailsOfAServiceOfferToStartItWhenItIsOffAtBoot() throws Exception {
		ControlInfo ci = page("serviceDetails.jsp");
		CommonServicesConfigHandler list = new CommonServicesConfigHandler(ci);
		DetailServiceConfigHandler handler = new DetailServiceConfigHandler(list.getServiceObject("service_1_" + row(list, "ipsec")));
		assertEquals("/etc/init.d/ipsec", handler.getValue("Command"));
		assertEquals("0,1,6", handler.getValue("OffLevel"));
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "services/serviceDetails.xml", "services", null, "1");
		assertTrue(form.showForm("serviceDetails.jsp", handler, new int[0], ci).contains("/etc/init.d/ipsec"));
		assertEquals(handler.getObj().isActive() ? "<a href='serviceDetails.jsp?msg=stop'>Stop</a>" : "<a href='serviceDetails.jsp?msg=start'>Start</a>",
				handler.getValue("ManuellStartStop"));
		Services.startService(handler.getObj().getSkriptName(), ci);
		assertFalse(Services.isRunning("ipsec", ci));
	}

	@Test
	public void theServiceApiAnswersTheStateAndChangesTheBootState() throws Exception {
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
