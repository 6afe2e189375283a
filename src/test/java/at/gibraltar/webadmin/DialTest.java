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

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.dial.ADSLDialInHandler;
import at.gibraltar.webadmin.modules.dial.Dial;
import at.gibraltar.webadmin.modules.dial.PPPDialInHandler;

/** The dial pages: modem connections, PPPoE and PPP over ATM, ADSL PPTP, each listed and one at a time. */
public class DialTest {
	private static final String PEERS = "etc/ppp/peers/", CHAP = "etc/ppp/chap-secrets", PAP = "etc/ppp/pap-secrets", ON_BOOT = "etc/ppp/ppp_on_boot";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CHAP, PAP, ON_BOOT, PEERS + "isp1", PEERS + "dsl1", PEERS + "atm1",
			"etc/chatscripts/isp1", "etc/network/adsl/pptp1", "etc/cron.d/pptp1");
	private final HttpSession session = TestPages.session("root");
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, String template, ConfigHandler handler, int[] rows, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/dial/" + page, session);
		form = form("dial/" + template);
		return TestPages.page("/dial/" + page, session, post(form.showForm(page, handler, rows, ci), changes));
	}

	private static void delete(String... files) {
		for (String file : files) new File(file).delete();
	}

	@Test
	public void aModemConnectionIsListedAndARemovedOneIsDeletedWithItsSecretAndBootLine() throws Exception {
		ControlInfo ci = TestPages.page("/dial/index.jsp", session);
		PPPDialInHandler handler = new PPPDialInHandler(ci, false, false);
		handler.initForOverview();
		assertEquals(1, handler.getNrOfConnections());
		assertEquals("isp1", handler.getValue("overviewName_1_1"));
		assertTrue(handler.getValue("connState_1_1").contains("name=\"button_stop_1\""));
		ci = submit("index.jsp", "overview.xml", handler, new int[] { 1 }, "button_submit_0", "Save", "identifier", "1");
		ci = TestPages.page("/dial/index.jsp", session, TestPages.dropRow(post(form.showForm("index.jsp", handler, new int[] { 1 }, ci)), 1));
		assertNull(new Dial().saveModemOverviewValues(0, handler, ci.getRequest(), ci));
		try {
			assertFalse(new File(PEERS + "isp1").exists() || new File("etc/chatscripts/isp1").exists());
			assertFalse(read(CHAP).contains("isp1") || read(ON_BOOT).contains("isp1"));
		} finally {
			new File("etc/chatscripts/isp1").createNewFile();
			new File(PEERS + "isp1").createNewFile();
		}
	}

	@Test
	public void aModemConnectionIsEditedAndCreatedAndAnIdleTimeNeedsDialOnDemand() throws Exception {
		ControlInfo ci = TestPages.page("/dial/modemDetail.jsp", session);
		PPPDialInHandler handler = new PPPDialInHandler(ci, false, false);
		handler.initForDetail("isp1");
		ci = submit("modemDetail.jsp", "modemDetail.xml", handler, new int[0], "dialOnDemandElem", null, "button_submit_0", "Save", "identifier", "1");
		assertEquals("idleHoldoff", error(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, false, false)));
		ci = submit("modemDetail.jsp", "modemDetail.xml", handler, new int[0], "port", "/dev/tts/0", "phone", "0800999", "dialUp", "pulse",
				"userPass1", "new", "userPass2", "new", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, false, false));
		assertTrue(read(PEERS + "isp1").contains("/dev/tts/0\n115200\ndefaultroute\n"));
		assertTrue(read("etc/chatscripts/isp1").contains("OK-AT-OK ATX4DP0800999"));
		assertTrue(read(CHAP).contains("\"myuser\"\tisp1\t\"new\"\t*") && !read(CHAP).contains("\"secret\"\t*\n\"myuser\""));
		assertEquals(1, read(CHAP).split("isp1").length - 1);

		handler = new PPPDialInHandler(ci, false, false);
		handler.initForDetail(null);
		ci = submit("modemDetail.jsp", "modemDetail.xml", handler, new int[0], "connName", "isp", "user", "u", "authorizationType", "PAP",
				"userPass1", "p", "userPass2", "p", "port", "/dev/tts/1", "dialUp", "tone", "phone", "123", "automaticBootElem", "1", "button_submit_0", "Save", "identifier", "1");
		try {
			assertNull(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, false, false));
			assertTrue(read(PAP).contains("\"u\"\tisp\t\"p\"\t*"));
			assertEquals("/usr/bin/pon isp1\n/usr/bin/pon isp\n", read(ON_BOOT));
		} finally {
			delete(PEERS + "isp", "etc/chatscripts/isp");
		}
	}

	@Test
	public void pppoeAndAtmConnectionsAreListedAndWritten() throws Exception {
		ControlInfo ci = TestPages.page("/dial/adslPPPEthernet.jsp", session);
		ADSLDialInHandler list = new ADSLDialInHandler(ci);
		list.initForPPPOverview(false);
		assertEquals("1 dsl1", list.getNrOfConnections() + " " + list.getValue("overviewName_1_1"));
		list = new ADSLDialInHandler(ci);
		list.initForPPPOverview(true);
		assertEquals("1 atm1", list.getNrOfConnections() + " " + list.getValue("overviewName_1_1"));

		PPPDialInHandler handler = new PPPDialInHandler(ci, true, false);
		handler.initForDetail("dsl1");
		assertEquals("wan", handler.getValue("interfaceElem"));
		ci = submit("adslPPPEthernetDetail.jsp", "adslPPPEthernetDetail.xml", handler, new int[0], "interfaceElem", "lan", "idleElem", "60",
				"button_submit_0", "Save", "identifier", "1");
		assertEquals("idleAdsl", error(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, true, false)));
		ci = submit("adslPPPEthernetDetail.jsp", "adslPPPEthernetDetail.xml", handler, new int[0], "interfaceElem", "lan", "button_submit_0", "Save",
				"identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, true, false));
		assertTrue(read(PEERS + "dsl1").contains("connect /bin/true\npty \"pppoe -I lan -m 1412\"\n"));

		handler = new PPPDialInHandler(ci, true, true);
		handler.initForDetail("atm1");
		ci = submit("adslPPPAtmDetail.jsp", "adslPPPAtmDetail.xml", handler, new int[0], "vpi", "1.32", "button_submit_0", "Save", "identifier", "1");
		assertNull(new Dial().savePPPDetailValues(handler, ci.getRequest(), ci, true, true));
		assertTrue(read(PEERS + "atm1").contains("plugin pppoatm.so\n1.32\n"));
	}

	@Test
	public void aPptpConnectionIsWrittenWithItsCronLineAndDeleted() throws Exception {
		ControlInfo ci = TestPages.page("/dial/adslPPTPDetail.jsp", session);
		ADSLDialInHandler handler = new ADSLDialInHandler(ci);
		handler.initForDetail("pptp1");
		ci = submit("adslPPTPDetail.jsp", "adslPPTPDetail.xml", handler, new int[0], "userPass2", "other", "button_submit_0", "Save", "identifier", "1");
		assertEquals("passNotEqual", error(new Dial().saveADSLPPTPDetailValues(handler, ci.getRequest(), ci)));
		ci = submit("adslPPTPDetail.jsp", "adslPPTPDetail.xml", handler, new int[0], "checkIP", null, "connectionInverval", "10",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Dial().saveADSLPPTPDetailValues(handler, ci.getRequest(), ci));
		assertTrue(read("etc/network/adsl/pptp1").startsWith("modemIP=10.0.0.138\ncheckIP=0\nuser=pptpuser\ndefaultroute=1\n"));
		assertTrue(read("etc/cron.d/pptp1").startsWith("*/10 *\t* * *\troot\t/etc/network/adsl.sh start 'pptp1'"));

		ADSLDialInHandler list = new ADSLDialInHandler(ci);
		list.initForPPTPOverview();
		assertEquals("pptp1", list.getValue("overviewName_1_1"));
		list.editCronFile(false, "pptp1", ci);
		assertTrue(read("etc/cron.d/pptp1").startsWith("#*/10"));
		ci = TestPages.page("/dial/adslPPTP.jsp", session, "button_submit_0", "Save");
		assertNull(new Dial().saveADSLOverviewValues(0, list, ci.getRequest(), ci, true));
		try {
			assertFalse(new File("etc/network/adsl/pptp1").exists() || new File("etc/cron.d/pptp1").exists() || read(CHAP).contains("pptp1"));
		} finally {
			new File("etc/network/adsl/pptp1").createNewFile();
			new File("etc/cron.d/pptp1").createNewFile();
		}
	}

	@Test
	public void aRenamedInterfaceIsFollowedInThePppoeConnection() throws Exception {
		ControlInfo ci = TestPages.page("/dial/adslPPPEthernet.jsp", session);
		new Dial().event("network", "InterfaceChanged", new LinkedList<Object>(Arrays.asList("wan", "ext")), ci);
		assertTrue(read(PEERS + "dsl1").contains("pty \"pppoe -I ext -m 1412\""));
	}
}
