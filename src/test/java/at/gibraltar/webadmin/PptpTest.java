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
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.pptp.PPTP;
import at.gibraltar.webadmin.modules.pptp.PPTPConfigHandler;
import at.gibraltar.webadmin.modules.pptp.UserDetailConfigHandler;
import at.gibraltar.webadmin.modules.pptp.UserOverviewConfigHandler;

/** The PPTP pages: the server, its users, one user, and the users following a new host name. */
public class PptpTest {
	private static final String CONF = "etc/pptpd.conf", OPTIONS = "etc/ppp/pptpd-options", CHAP = "etc/ppp/chap-secrets";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, OPTIONS, CHAP);
	private final HttpSession session = TestPages.session("root");
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, ConfigHandler handler, int[] rows, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/pptp/" + page, session);
		form = form("pptp/" + page.replace(".jsp", ".xml"));
		return TestPages.page("/pptp/" + page, session, post(form.showForm(page, handler, rows, ci), changes));
	}

	@Test
	public void theServerIsSavedWithItsMaskAndAClearedFieldLeavesTheOthers() throws Exception {
		PPTPConfigHandler handler = new PPTPConfigHandler(TestPages.page("/pptp/index.jsp", session));
		assertEquals("192.168.10.1/16", handler.getValue("localip"));
		ControlInfo ci = submit("index.jsp", handler, new int[0], "remoteipFrom", "10.0.0.5", "button_submit_0", "Save", "identifier", "1");
		assertEquals("ipNotInSubnet", error(new PPTP().saveBasicValues(handler, ci.getRequest(), ci)));
		ci = submit("index.jsp", handler, new int[0], "remoteipTo", "192.168.10.120", "domain", "", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new PPTP().saveBasicValues(handler, ci.getRequest(), ci));
		assertEquals("option /etc/ppp/pptpd-options\nlocalip 192.168.10.1\nremoteip 192.168.10.100-120\n", read(CONF));
		assertEquals("name gibraltar\nrefuse-pap\nrequire-mschap-v2\nnetmask 255.255.0.0\nms-dns 192.168.10.1\nms-wins 192.168.10.2\n", read(OPTIONS));
		ci = submit("index.jsp", handler, new int[0], "remoteipTo", "", "button_submit_0", "Save", "identifier", "1");
		assertNull(new PPTP().saveBasicValues(handler, ci.getRequest(), ci));
		UserDetailConfigHandler user = new UserDetailConfigHandler("bob", ci);
		ci = submit("userDetail.jsp", user, new int[0], "userIP", "192.168.10.100", "button_submit_0", "Save", "identifier", "1");
		assertNull(new PPTP().saveUserDetailValues(user, ci.getRequest(), ci));
	}

	@Test
	public void usersAreAddedEditedCheckedAndDeleted() throws Exception {
		ControlInfo ci = TestPages.page("/pptp/userDetail.jsp", session);
		UserDetailConfigHandler handler = new UserDetailConfigHandler(null, ci);
		ci = submit("userDetail.jsp", handler, new int[0], "userNameElem", "alice2", "userPass1", "pw", "userPass2", "pw", "userIP", "192.168.10.160",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new PPTP().saveUserDetailValues(handler, ci.getRequest(), ci));
		handler = new UserDetailConfigHandler("alice", ci);
		ci = submit("userDetail.jsp", handler, new int[0], "userIP", "10.1.1.1", "button_submit_0", "Save", "identifier", "1");
		assertEquals("ipNotInRange", error(new PPTP().saveUserDetailValues(handler, ci.getRequest(), ci)));
		ci = submit("userDetail.jsp", handler, new int[0], "changePass", "1", "userPass1", "new", "userPass2", "new", "button_submit_0", "Save", "identifier", "1");
		assertNull(new PPTP().saveUserDetailValues(handler, ci.getRequest(), ci));
		String chap = read(CHAP);
		assertTrue(chap.contains("alice\tgibraltar\t\"new\"\t*\n") && chap.contains("alice2\tgibraltar\t\"pw\"\t192.168.10.160"));

		UserOverviewConfigHandler users = new UserOverviewConfigHandler(ci);
		assertEquals("ANY", users.getValue("userIP_1_1"));
		int rows = users.getNrOfUsers();
		ci = submit("user.jsp", users, new int[] { rows }, "button_submit_0", "Save", "identifier", "1");
		ci = TestPages.page("/pptp/user.jsp", session, TestPages.dropRow(post(form.showForm("user.jsp", users, new int[] { rows }, ci)), 1));
		assertNull(new PPTP().saveUserOverviewValues(rows - 1, users, ci.getRequest(), ci));
		assertFalse(read(CHAP).contains("alice\t"));
		assertTrue(read(CHAP).contains("bob\t") && read(CHAP).contains("carol\tgibraltar-l2tp"));
	}

	@Test
	public void aNewHostNameIsWrittenIntoTheUsersAndTheOptions() throws Exception {
		ControlInfo ci = TestPages.page("/system/index.jsp", session);
		new PPTP().event("system", "SysnameChanged", new LinkedList<Object>(Arrays.asList("gw2")), ci);
		assertTrue(read(CHAP).contains("alice\tgw2\t\"secret1\"\t*\nbob\tgw2\t\"secret2\"\t192.168.10.150\n"));
		assertTrue(read(OPTIONS).startsWith("name gw2\n"));
	}
}
