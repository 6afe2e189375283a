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

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.httpproxy.ExceptionConfigHandler;
import at.gibraltar.webadmin.modules.httpproxy.FilterConfigHandler;
import at.gibraltar.webadmin.modules.httpproxy.HttpProxy;
import at.gibraltar.webadmin.modules.httpproxy.HttpProxyHandler;
import at.gibraltar.webadmin.modules.httpproxy.UserConfigHandler;

/** The HTTP proxy pages: basics, cache, users and NTLM, one user, content filter, exceptions. */
public class HttpproxyTest {
	private static final String SQUID = "etc/squid.conf", USERS = "etc/squid/users", SMB = "etc/samba/smb.conf";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SQUID, USERS, SMB, "etc/krb5.conf", "etc/samba/adgroups",
			"etc/gibraltar/config", "etc/network/firewall.sh", "etc/runlevel.conf", "etc/squid/allowed_urls", "etc/squid/domains", "etc/squid/regex");
	private final HttpSession session = TestPages.session("root");
	private final HttpProxy proxy = new HttpProxy();
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, ConfigHandler handler, int[] rows, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/httpproxy/" + page, session);
		form = form("httpproxy/" + page.replace(".jsp", ".xml"));
		String html = form.showForm(page, handler, rows, ci);
		if (handler instanceof HttpProxyHandler) {
			for (int i = 1; i <= ((HttpProxyHandler) handler).getInterfaces(); i++) html += handler.getValue("interfaceName_1_" + i);
		}
		return TestPages.page("/httpproxy/" + page, session, post(html, changes));
	}

	private static String errorOf(at.gibraltar.webadmin.base.datainput.ErrorMsgHandler errors) {
		return errors == null ? null : error(errors);
	}

	@Test
	public void thePortAndTheTransparentRedirectsAreSaved() throws Exception {
		HttpProxyHandler handler = new HttpProxyHandler(TestPages.page("/httpproxy/index.jsp", session));
		ControlInfo bad = submit("index.jsp", handler, new int[0], "httpPortElem", "99999", "button_submit_0", "Save", "identifier", "1");
		assertFalse(valid(form, bad));
		ControlInfo ci = submit("index.jsp", handler, new int[0], "httpPortElem", "8080", "hostnameForLogging", "1", "interfaceName_1_1", "lan",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(proxy.saveBasicValues(handler.getInterfaces(), handler, ci.getRequest(), ci));
		assertTrue(read(SQUID).startsWith("http_port 8080\nlog_fqdn on\n"));
		String script = read("etc/network/firewall.sh");
		assertTrue(script.contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 80 -j REDIRECT --to-ports 8080"));
		assertTrue(script.contains("-A INPUT -i lan -p TCP --dport 8080 -j ACCEPT"));
	}

	@Test
	public void theCacheIsSavedAndADiskCacheNeedsASize() throws Exception {
		HttpProxyHandler handler = new HttpProxyHandler(TestPages.page("/httpproxy/cache.jsp", session));
		ControlInfo ci = submit("cache.jsp", handler, new int[0], "useDiscCache", "1", "discCacheSize", "", "button_submit_0", "Save", "identifier", "1");
		assertEquals("discSizeError", errorOf(proxy.saveCacheValues(0, handler, ci.getRequest(), ci)));
		ci = submit("cache.jsp", handler, new int[0], "ramCacheSize", "16", "maxObjectSize", "8192", "useDiscCache", "1", "discCacheSize", "200",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(proxy.saveCacheValues(0, handler, ci.getRequest(), ci));
		String squid = read(SQUID);
		assertTrue(squid.contains("cache_mem 16 MB\nmaximum_object_size 8192 KB\ncache_dir ufs /var/spool/squid 200 16 256\n"));
	}

	@Test
	public void proxyUsersAreSwitchedOnListedRenamedAndRemoved() throws Exception {
		UserConfigHandler handler = new UserConfigHandler(TestPages.page("/httpproxy/auth.jsp", session));
		handler.initForOverview();
		assertEquals(1, handler.getNrOfUsers());
		handler.setSelectedAuth("ncsa_auth");
		ControlInfo ci = submit("auth.jsp", handler, new int[] { 1 }, "button_submit_0", "Save", "identifier", "1");
		assertNull(proxy.saveUserOverviewValues(1, handler, ci.getRequest(), ci));
		assertTrue(read(SQUID).contains("\nauth_param basic program /usr/lib/squid/ncsa_auth /etc/squid/users\n"));
		assertEquals("alice:$apr1$abc$xyz\n", read(USERS));

		// one user: a new one needs a password, both entries must agree, a rename keeps the password
		handler = new UserConfigHandler(ci);
		handler.initForDetail(null, null);
		ci = submit("userDetail.jsp", handler, new int[0], "userNameElem", "bob", "button_submit_0", "Save", "identifier", "1");
		assertEquals("newUserPassRequired", errorOf(proxy.saveUserDetailValues(handler, ci.getRequest(), ci)));
		ci = submit("userDetail.jsp", handler, new int[0], "userNameElem", "bob", "userPass1", "s3cret", "userPass2", "s3creT", "button_submit_0", "Save", "identifier", "1");
		assertEquals("passNotEqual", errorOf(proxy.saveUserDetailValues(handler, ci.getRequest(), ci)));
		handler = new UserConfigHandler(ci);
		handler.initForDetail("alice", "$apr1$abc$xyz");
		ci = submit("userDetail.jsp", handler, new int[0], "userNameElem", "ann", "changePass", "1", "userPass1", "s3cret", "userPass2", "s3cret",
				"button_submit_0", "Save", "identifier", "1");
		assertNull(proxy.saveUserDetailValues(handler, ci.getRequest(), ci));
		assertEquals("ann:$apr1$abc$xyz\n", read(USERS));

		handler = new UserConfigHandler(ci);
		handler.initForOverview();
		handler.setSelectedAuth("getpwnam_auth");
		ci = TestPages.page("/httpproxy/auth.jsp", session, "button_submit_0", "Save");
		assertNull(proxy.saveUserOverviewValues(1, handler, ci.getRequest(), ci));
		assertEquals("", read(USERS));
		assertTrue(read(SQUID).contains("\n#auth_param basic program /usr/lib/squid/ncsa_auth /etc/squid/users\n"));
	}

	@Test
	public void joiningTheDomainWritesSambaAndKerberosAndLoadsItsGroups() throws Exception {
		UserConfigHandler handler = new UserConfigHandler(TestPages.page("/httpproxy/auth.jsp", session));
		handler.initForOverview();
		handler.setSelectedAuth("ntlm_auth");
		ControlInfo ci = submit("auth.jsp", handler, new int[] { 1 }, "serverIP", "192.0.2.5", "domainAdmin", "", "domainAdminPwd", "pw",
				"button_join_0", "Join", "identifier", "1");
		assertEquals("solicitedInput", errorOf(proxy.saveNtlmValues(0, handler, ci.getRequest(), ci)));
		ci = submit("auth.jsp", handler, new int[] { 1 }, "serverIP", "192.0.2.5", "domainAdmin", "admin", "domainAdminPwd", "pw",
				"button_join_0", "Join", "identifier", "1");
		assertNull(proxy.saveNtlmValues(0, handler, ci.getRequest(), ci));
		String smb = read(SMB);
		assertTrue(smb, smb.contains("workgroup=CORP") && smb.contains("realm=CORP.EXAMPLE.ORG") && smb.contains("password server=192.0.2.5"));
		assertTrue(read("etc/krb5.conf").contains("\tdefault_realm = CORP.EXAMPLE.ORG\n"));
		assertTrue(read("etc/samba/adgroups").contains("CORP\\Proxy Users"));
		assertTrue(read(SQUID).contains("\nauth_param ntlm program /usr/bin/ntlm_auth"));

		ci = TestPages.page("/httpproxy/auth.jsp", session, "adGroups", "CORP\\Proxy Users", "button_saveGroup_0", "Save");
		assertNull(proxy.saveGroup(handler, ci.getRequest(), ci));
		assertTrue(read("etc/gibraltar/config").contains("USED_AD_GROUP=CORP\\Proxy Users"));
		assertTrue(read(SQUID).contains("\nacl allowedUsers external wbinfo_group_helper CORP\\Proxy Users"));
		assertEquals("CORP.EXAMPLE.ORG", new UserConfigHandler(ci).getValue("integratedIn"));
	}

	@Test
	public void theContentFiltersAreSwitchedAndKasperskyNeedsALicence() throws Exception {
		FilterConfigHandler handler = new FilterConfigHandler(TestPages.page("/httpproxy/filter.jsp", session));
		ControlInfo ci = submit("filter.jsp", handler, new int[0], "kav", "1", "button_submit_0", "Save", "identifier", "1");
		assertEquals("noValidKasperskyLicense", errorOf(proxy.saveFilterValues(0, handler, ci.getRequest(), ci)));
		ci = submit("filter.jsp", handler, new int[0], "kav", null, "clamAV", "1", "activateFilter", "1", "cookie", "1", "button_submit_0", "Save", "identifier", "1");
		assertNull(errorOf(new HttpProxy().saveFilterValues(0, handler, ci.getRequest(), ci)));
		String squid = read(SQUID);
		assertTrue(squid.contains("\nload_module /usr/lib/squid/clamavscan.so /var/lib/clamav\n"));
		assertTrue(squid.contains("\nredirect_program /usr/sbin/cobion-url-filter\n"));
		assertTrue(squid.contains("\nload_module /usr/lib/squid/cookies.so /etc/squid/allowed_urls\n"));
		assertEquals("1", new FilterConfigHandler(ci).getValue("activateFilter"));
	}

	@Test
	public void exceptionsAndBlacklistsAreWrittenToTheirLists() throws Exception {
		ExceptionConfigHandler handler = new ExceptionConfigHandler(TestPages.page("/httpproxy/exceptions.jsp", session));
		int[] rows = { handler.getNrOfCategories(), handler.getNrOfDomains() };
		assertEquals("[1, 2]", java.util.Arrays.toString(rows));
		ControlInfo bad = submit("exceptions.jsp", handler, rows, "url_1_1", "", "button_submit_0", "Save", "identifier", "1");
		assertFalse(valid(form, bad));
		ControlInfo ci = submit("exceptions.jsp", handler, rows, "url_1_1", "www.example.com", "dstdomain_2_1", "tracker.example.net", "dstdomain_2_2", "casino",
				"button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(proxy.saveExceptionValues(rows, handler, ci.getRequest(), ci));
		assertEquals("^www.example.com\n", read("etc/squid/allowed_urls"));
		assertEquals("tracker.example.net\n", read("etc/squid/domains"));
		assertEquals("casino\n", read("etc/squid/regex"));
		assertTrue(read(SQUID).contains("\nacl deniedUrls dstdomain \"/etc/squid/domains\"\n"));
	}
}
