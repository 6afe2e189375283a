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

import java.util.Arrays;
import java.util.LinkedList;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.ipsec.BasicIPSecConfigHandler;
import at.gibraltar.webadmin.modules.ipsec.CertConfigHandler;
import at.gibraltar.webadmin.modules.ipsec.Ipsec;
import at.gibraltar.webadmin.modules.ipsec.SpecialIpsecConfigHandler;
import at.gibraltar.webadmin.modules.pptp.PPTP;
import at.gibraltar.webadmin.modules.pptp.PPTPConfigHandler;
import at.gibraltar.webadmin.modules.pptp.UserDetailConfigHandler;
import at.gibraltar.webadmin.modules.pptp.UserOverviewConfigHandler;

/** The IPsec pages: basics, connections, one connection, its advanced keys, certificates, L2TP and its users. */
public class IpsecTest {
	private static final String CONF = "etc/ipsec.conf", SECRETS = "etc/ipsec.secrets", CHAP = "etc/ppp/chap-secrets";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, SECRETS, CHAP, "etc/network/firewall.sh",
			"etc/l2tpd/l2tpd.conf", "etc/ppp/l2tpd-options", "etc/ipsec.d/certs/client.pem");
	private final HttpSession session = TestPages.session("root");
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, String template, ConfigHandler handler, int[] rows, String extraHtml, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/" + page, session);
		form = form(template);
		String html = form.showForm(page, handler, rows, ci) + extraHtml;
		return TestPages.page("/ipsec/" + page, session, post(html, changes));
	}

	@Test
	public void theInterfacesAreSavedExportedAndFollowARenamedDevice() throws Exception {
		BasicIPSecConfigHandler handler = new BasicIPSecConfigHandler(TestPages.page("/ipsec/index.jsp", session));
		String boxes = "";
		for (int i = 1; i <= handler.getNrOfDevices(); i++) boxes += handler.getValue("device_1_" + i);
		ControlInfo ci = submit("index.jsp", "ipsec/index.xml", handler, new int[0], boxes, "radioIPSecMode", "2", "device_1_1", "lan", "device_1_2", "wan",
				"nat_traversal", null, "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Ipsec().saveBasicValues(handler, ci.getRequest(), ci, handler.getNrOfDevices()));
		assertTrue(read(CONF).contains("\tinterfaces=\"ipsec0=lan ipsec1=wan\"\n\tnat_traversal=no\n"));
		DatatypeHandler[][] exported = new Ipsec().getExportData("ipsecInterfaces", ci);
		assertEquals("[ipsec0, ipsec1]/[lan, wan]", Arrays.toString(exported[0]) + "/" + Arrays.toString(exported[1]));
		new Ipsec().event("network", "InterfaceChanged", new LinkedList<Object>(Arrays.asList("wan", "ext")), ci);
		assertTrue(read(CONF).contains("interfaces=\"ipsec0=lan ipsec1=ext\""));
	}

	@Test
	public void theDefaultRouteModeIsExportedAsOneInterface() throws Exception {
		BasicIPSecConfigHandler handler = new BasicIPSecConfigHandler(TestPages.page("/ipsec/index.jsp", session));
		ControlInfo ci = submit("index.jsp", "ipsec/index.xml", handler, new int[0], "", "radioIPSecMode", "1", "button_submit_0", "Save", "identifier", "1");
		assertNull(new Ipsec().saveBasicValues(handler, ci.getRequest(), ci, handler.getNrOfDevices()));
		assertTrue(read(CONF).contains("\tinterfaces=\"%defaultroute\"\n"));
		assertEquals(1, new Ipsec().getExportData("ipsecInterfaces", ci)[0].length);
	}

	@Test
	public void theConnectionsShowTheirStateAndARemovedOneIsDeleted() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/tunnel.jsp", session);
		Ipsec ipsec = new Ipsec();
		ipsec.init(ci);
		BasicIPSecConfigHandler handler = new BasicIPSecConfigHandler(ipsec.getConnectionList(ci), ipsec.getInterfaceList(), ipsec.getConfigSetup(), ci);
		assertEquals(2, handler.getAllConnections().length);
		assertTrue(handler.getValue("connStatus_1_1").startsWith(ci.getLangSession().getText("running")));
		assertTrue(handler.getValue("connStatus_1_2").startsWith(ci.getLangSession().getText("standby")));
		assertEquals(1, ipsec.reactOnButton("button_edit_2_2", ci));
		assertEquals("roadwarrior", ipsec.getCurLabel());
		ci = submit("tunnel.jsp", "ipsec/tunnel.xml", handler, new int[] { 2 }, "");
		String[] kept = TestPages.dropRow(post(form.showForm("tunnel.jsp", handler, new int[] { 2 }, ci), "button_submit_0", "Save", "identifier", "1"), 2);
		ci = TestPages.page("/ipsec/tunnel.jsp", session, kept);
		assertNull(ipsec.saveTunnelValues(handler, ci.getRequest(), ci, 1));
		assertTrue(read(CONF).contains("conn net-to-net"));
		assertFalse(read(CONF).contains("roadwarrior"));
	}

	@Test
	public void aConnectionIsEditedCreatedAndNeedsItsPeer() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/detail.jsp", session);
		SpecialIpsecConfigHandler handler = new SpecialIpsecConfigHandler("net-to-net", ci, false);
		ci = submit("detail.jsp", "ipsec/detail.xml", handler, new int[0], "", "preKey", "newsecret", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Ipsec().saveDetailValues(0, handler, ci.getRequest(), ci));
		assertTrue(read(SECRETS).contains("203.0.113.2 203.0.113.5 : PSK \"newsecret\" #net-to-net"));

		handler = new SpecialIpsecConfigHandler("", ci, true);
		ci = submit("detail.jsp", "ipsec/detail.xml", handler, new int[0], "", "label", "road2", "left", "203.0.113.2/wan", "rightOption", "host", "right", "",
				"radPreX509", "secret", "preKey", "abc", "button_submit_0", "Save", "identifier", "1");
		assertEquals("rightMissing", error(new Ipsec().saveDetailValues(0, handler, ci.getRequest(), ci)));
		handler = new SpecialIpsecConfigHandler("", ci, true);
		ci = submit("detail.jsp", "ipsec/detail.xml", handler, new int[0], "", "label", "road2", "left", "203.0.113.2/wan", "rightOption", "any",
				"radPreX509", "secret", "preKey", "abc", "auto", "add", "button_submit_0", "Save", "identifier", "1");
		assertNull(new Ipsec().saveDetailValues(0, handler, ci.getRequest(), ci));
		assertEquals("road2", session.getAttribute("conn_name"));
		assertTrue(read(CONF).contains("conn road2\n\tleft=203.0.113.2\n"));
		assertTrue(read(SECRETS).contains("203.0.113.2 %any : PSK \"abc\" #road2"));
		assertTrue(read("etc/network/firewall.sh").contains("--dport 500 -j ACCEPT"));
	}

	@Test
	public void aConnectionViaTheDefaultRouteTakesItsFirewallRulesAlongWhenDeleted() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/detail.jsp", session);
		SpecialIpsecConfigHandler handler = new SpecialIpsecConfigHandler("", ci, true);
		ci = submit("detail.jsp", "ipsec/detail.xml", handler, new int[0], "", "label", "mobile", "left", "%defaultroute", "rightOption", "any",
				"radPreX509", "secret", "preKey", "abc", "button_submit_0", "Save", "identifier", "1");
		assertNull(new Ipsec().saveDetailValues(0, handler, ci.getRequest(), ci));
		String rule = "-i wan -p UDP --dport 500 -j ACCEPT";
		assertTrue(read("etc/network/firewall.sh").contains(rule));
		Ipsec ipsec = new Ipsec();
		ipsec.init(ci);
		BasicIPSecConfigHandler list = new BasicIPSecConfigHandler(ipsec.getConnectionList(ci), ipsec.getInterfaceList(), ipsec.getConfigSetup(), ci);
		ci = TestPages.page("/ipsec/tunnel.jsp", session, "label_1_1", "net-to-net", "label_1_2", "roadwarrior", "button_submit_0", "Save");
		assertNull(ipsec.saveTunnelValues(list, ci.getRequest(), ci, 2));
		assertFalse(read(CONF).contains("mobile") || read("etc/network/firewall.sh").contains(rule));
	}

	@Test
	public void theAdvancedKeysAreWrittenIntoTheConnection() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/advancedDetail.jsp", session);
		SpecialIpsecConfigHandler handler = new SpecialIpsecConfigHandler("net-to-net", ci, false);
		ci = submit("advancedDetail.jsp", "ipsec/advancedDetail.xml", handler, new int[0], handler.getValue("ike_1_1") + handler.getValue("esp_1_2"), "pfs", "1",
				"keylife", "1", "keylifeunit", "h", "ike_1_1", "aes", "esp_1_2", "3des", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		int[] algorithms = { SpecialIpsecConfigHandler.nrOfElements("IKE"), SpecialIpsecConfigHandler.nrOfElements("ESP") };
		assertNull(new Ipsec().saveAdvancedDetailValues(algorithms, handler, ci.getRequest(), ci));
		String conn = read(CONF).split("conn net-to-net\n")[1].split("\n\n")[0];
		assertTrue(conn, conn.contains("\tpfs=yes\n") && conn.contains("\tkeylife=1h\n") && conn.contains("\tesp=3des") && conn.contains("\tike=aes\n"));
	}

	@Test
	public void theCertificatesAreListedDeletedAndGenerated() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/certs.jsp", session);
		CertConfigHandler handler = new CertConfigHandler(ci);
		assertEquals(2, handler.getNrOfUserCerts());
		int client = handler.getValue("userFileName_1_1").equals("client.pem") ? 1 : 2;
		assertEquals("client.example.org", handler.getValue("userCommonName_1_" + client));
		assertTrue(handler.getValue("userExpirationDate_1_" + client).trim().matches("\\w{3} +\\d+ [\\d:]+ \\d{4} GMT"));
		ci = TestPages.page("/ipsec/certs.jsp", session, "userFileName_1_1", handler.getValue("userFileName_1_" + (3 - client)),
				"caFileName_2_1", handler.getValue("caFileName_2_1"), "button_submit_0", "Save");
		assertNull(new Ipsec().saveCertValues(handler, ci.getRequest(), ci, new int[] { 1, 1 }));
		assertFalse(new java.io.File("etc/ipsec.d/certs/client.pem").exists());
		assertTrue(new java.io.File("etc/ipsec.d/cacerts/ca.pem").exists());

		ci = TestPages.page("/ipsec/certs.jsp", session, "genCert", "host", "button_generate_0", "x");
		assertEquals("certAlreadyExists", error(new Ipsec().generateCert(ci.getRequest(), ci)));
		ci = TestPages.page("/ipsec/certs.jsp", session, "genCert", "gateway", "genKeyLengthElem", "2048", "genDays", "365", "button_generate_0", "x");
		assertNull(new Ipsec().generateCert(ci.getRequest(), ci));
		assertTrue(read(SECRETS).contains(": RSA " + at.gibraltar.webadmin.base.modules.ConfigFile.getConfigDir() + "ipsec.d/private/gatewayKey.pem"));
	}

	@Test
	public void theL2tpServerAndItsUsersAreSaved() throws Exception {
		ControlInfo ci = TestPages.page("/ipsec/l2tp.jsp", session);
		PPTPConfigHandler handler = new PPTPConfigHandler(ci, true);
		assertTrue(Ipsec.isL2tpConfigured(ci));
		ci = submit("l2tp.jsp", "ipsec/l2tp.xml", handler, new int[0], "", "remoteipTo", "10.10.10.90", "button_submit_0", "Save", "identifier", "1");
		assertEquals("toIPBigger", error(new Ipsec().saveL2tpValues(handler, ci.getRequest(), ci)));
		ci = submit("l2tp.jsp", "ipsec/l2tp.xml", handler, new int[0], "", "localip", "10.10.10.2", "remoteipTo", "10.10.10.130", "ms-dns", "192.0.2.53",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Ipsec().saveL2tpValues(handler, ci.getRequest(), ci));
		assertTrue(read("etc/l2tpd/l2tpd.conf").contains("local ip=10.10.10.2\n"));
		assertTrue(read("etc/l2tpd/l2tpd.conf").contains("ip range=10.10.10.100-10.10.10.130\n"));
		assertTrue(read("etc/ppp/l2tpd-options").contains("ms-dns 192.0.2.53\n"));

		UserDetailConfigHandler user = new UserDetailConfigHandler(null, ci, true);
		ci = submit("l2tpUserDetail.jsp", "pptp/userDetail.xml", user, new int[0], "", "userNameElem", "dave", "userPass1", "pw", "userPass2", "pw",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new PPTP().saveUserDetailValues(user, ci.getRequest(), ci));
		assertTrue(read(CHAP).contains("dave\tgibraltar-l2tp\t\"pw\"\t*"));
		user = new UserDetailConfigHandler(null, ci, true);
		ci = submit("l2tpUserDetail.jsp", "pptp/userDetail.xml", user, new int[0], "", "userNameElem", "dave", "userPass1", "pw", "userPass2", "pw",
				"button_submit_0", "Save", "identifier", "1");
		assertEquals("userExists", error(new PPTP().saveUserDetailValues(user, ci.getRequest(), ci)));

		UserOverviewConfigHandler users = new UserOverviewConfigHandler(ci, true);
		assertEquals(2, users.getNrOfL2tpUsers());
		ci = submit("l2tpUsers.jsp", "pptp/user.xml", users, new int[] { 2 }, "");
		String[] fields = TestPages.dropRow(post(form.showForm("l2tpUsers.jsp", users, new int[] { 2 }, ci), "button_submit_0", "Save", "identifier", "1"), 1);
		ci = TestPages.page("/ipsec/l2tpUsers.jsp", session, fields);
		assertNull(new PPTP().saveUserOverviewValues(1, users, ci.getRequest(), ci));
		assertFalse(read(CHAP).contains("carol"));
		assertTrue(read(CHAP).contains("dave\tgibraltar-l2tp") && read(CHAP).contains("alice"));
	}
}
