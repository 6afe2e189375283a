/*
 * Exercises the HTTP proxy admin pages as root through TestPages.Browser. Each test fetches a JSP
 * and submits its form with a button name and name/value pairs, then checks both the page that
 * comes back and the configuration files the save wrote. A JUnit rule built from the configuration
 * paths wraps every test. Several steps chain: the page returned by one submit is the form posted
 * by the next, so button and field names refer to that returned page.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** The HTTP proxy pages: basics, cache, users and NTLM, one user, content filter, exceptions. */
public class HttpproxyTest {
	/**
	 * The paths are relative, so they resolve against the working directory; the same constants
	 * feed both the rule and read().
	 */
	private static final String SQUID = "etc/squid.conf", USERS = "etc/squid/users", SMB = "etc/samba/smb.conf";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(SQUID, USERS, SMB, "etc/krb5.conf", "etc/samba/adgroups",
			"etc/gibraltar/config", "etc/network/firewall.sh", "etc/runlevel.conf", "etc/squid/allowed_urls", "etc/squid/domains", "etc/squid/regex");
	private final TestPages.Browser browser;

	/**
	 * JUnit builds a fresh instance for each test method, so each test gets its own logged-in
	 * browser.
	 */
	public HttpproxyTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void thePortAndTheTransparentRedirectsAreSaved() throws Exception {
		String page = browser.get("/httpproxy/index.jsp");
		assertTrue(page.contains("Transparent proxy on: <input type=\"checkbox\""));
		// 99999 is above the highest TCP port, 65535, so the save is refused and the saved message
		// is absent.
		assertFalse(browser.submit(page, "submit_0", "httpPortElem", "99999").contains(SAVED));
		// A fresh GET gives an unchanged form; interfaceName_1_1 fills row 1 of the
		// transparent-interface table, and the squid file must then begin with the port line
		// followed by log_fqdn on.
		assertTrue(browser.submit(browser.get("/httpproxy/index.jsp"), "submit_0", "httpPortElem", "8080", "hostnameForLogging", "1",
				"interfaceName_1_1", "lan").contains(SAVED));
		assertTrue(read(SQUID).startsWith("http_port 8080\nlog_fqdn on\n"));
		String script = read("etc/network/firewall.sh");
		// Choosing lan as a transparent interface adds a NAT rule that sends its port 80 traffic
		// to the proxy port 8080, and the next check's rule opens 8080 on lan.
		assertTrue(script.contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 80 -j REDIRECT --to-ports 8080"));
		assertTrue(script.contains("-A INPUT -i lan -p TCP --dport 8080 -j ACCEPT"));
	}

	@Test
	public void theCacheIsSavedAndADiskCacheNeedsASize() throws Exception {
		String page = browser.get("/httpproxy/cache.jsp");
		// A disk cache switched on with an empty size is refused with its own message.
		assertTrue(browser.submit(page, "submit_0", "useDiscCache", "1", "discCacheSize", "").contains("Please enter the cache size."));
		assertTrue(browser.submit(browser.get("/httpproxy/cache.jsp"), "submit_0", "ramCacheSize", "16", "maxObjectSize", "8192", "useDiscCache", "1",
				"discCacheSize", "200").contains(SAVED));
		// The 200 from discCacheSize becomes the cache_dir size in MB; 16 and 256 are squid's
		// first- and second-level directory counts.
		assertTrue(read(SQUID).contains("cache_mem 16 MB\nmaximum_object_size 8192 KB\ncache_dir ufs /var/spool/squid 200 16 256\n"));
		// the users' page opens after the cache page
		assertTrue(browser.get("/httpproxy/auth.jsp").contains("name=\"authentication\""));
	}

	@Test
	public void proxyUsersAreChosenWithGoListedRenamedAndRemoved() throws Exception {
		// Go reloads the page for the chosen authentication type, which then lists the existing
		// user alice; the save is a separate submit on that page.
		String page = browser.submit(browser.get("/httpproxy/auth.jsp"), "go_0", "authentication", "ncsa_auth");
		assertTrue(page.contains("value=\"ncsa_auth\" selected") && page.contains("value=\"alice\""));
		assertTrue(browser.submit(page, "submit_0").contains(SAVED));
		assertTrue(read(SQUID).contains("\nauth_param basic program /usr/lib/squid/ncsa_auth /etc/squid/users\n"));
		// The users file must hold alice's single line unchanged.
		assertEquals("alice:$apr1$abc$xyz\n", read(USERS));

		// one user: a new one needs a password, both entries must agree, a rename keeps the password
		page = browser.submit(browser.get("/httpproxy/auth.jsp"), "newUser_0");
		// browser.path records where the last response came from, here the user detail page.
		assertEquals("/httpproxy/userDetail.jsp", browser.path);
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "bob").contains("A new user needs a password."));
		// Both checks post the same detail form; s3cret and s3creT differ only in case, which
		// still counts as different.
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "bob", "userPass1", "s3cret", "userPass2", "s3creT").contains("The two passwords differ."));
		// The user parameter opens the detail page on an existing entry, so its name can be
		// changed.
		page = browser.get("/httpproxy/userDetail.jsp?user=alice");
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "ann", "changePass", "1", "userPass1", "s3cret", "userPass2", "s3cret").contains(SAVED));
		assertEquals("ann:$apr1$abc$xyz\n", read(USERS));

		// a removed user is deleted, and a save without Go takes the type chosen
		page = browser.submit(browser.get("/httpproxy/auth.jsp"), "remove_1_1");
		assertTrue(browser.submit(page, "submit_0", "authentication", "getpwnam_auth").contains(SAVED));
		assertEquals("", read(USERS));
		// getpwnam_auth leaves the ncsa line in the file but commented out with a leading #.
		assertTrue(read(SQUID).contains("\n#auth_param basic program /usr/lib/squid/ncsa_auth /etc/squid/users\n"));
	}

	@Test
	public void joiningTheDomainWritesSambaAndKerberosAndLoadsItsGroups() throws Exception {
		// Go switches the page to NTLM, which shows the domain join fields; this page is posted
		// for both joins.
		String page = browser.submit(browser.get("/httpproxy/auth.jsp"), "go_0", "authentication", "ntlm_auth");
		// An empty domainAdmin stops the join with the required-field message.
		assertTrue(browser.submit(page, "join_0", "serverIP", "192.0.2.5", "domainAdmin", "", "domainAdminPwd", "pw").contains("Please fill in this field."));
		page = browser.submit(page, "join_0", "serverIP", "192.0.2.5", "domainAdmin", "admin", "domainAdminPwd", "pw");
		assertTrue(page.contains(SAVED));
		String smb = read(SMB);
		// Only the server IP is posted; the workgroup and realm checked here come out of the join,
		// not from a submitted field. The message argument prints the whole file when the check
		// fails.
		assertTrue(smb, smb.contains("workgroup=CORP") && smb.contains("realm=CORP.EXAMPLE.ORG") && smb.contains("password server=192.0.2.5"));
		assertTrue(read("etc/krb5.conf").contains("\tdefault_realm = CORP.EXAMPLE.ORG\n"));
		assertTrue(read("etc/samba/adgroups").contains("CORP\\Proxy Users"));
		String squid = read(SQUID);
		assertTrue(squid.contains("\nauth_param ntlm program /usr/bin/ntlm_auth"));
		// no group yet: the access line names no group acl
		assertTrue(squid.contains("\nhttp_access allow authenticated\n") && squid.contains("\n#acl allowedUsers external"));

		// saveGroup_0 posts a group from the list the join wrote to adgroups; the doubled
		// backslash in the Java literal is a single one in the value.
		assertTrue(browser.submit(page, "saveGroup_0", "adGroups", "CORP\\Proxy Users").contains(SAVED));
		assertTrue(read("etc/gibraltar/config").contains("USED_AD_GROUP=CORP\\Proxy Users"));
		// With a group set, squid gets an external acl for it and the access line adds
		// allowedUsers, replacing the groupless form checked earlier.
		assertTrue(read(SQUID).contains("\nacl allowedUsers external wbinfo_group_helper CORP\\Proxy Users"));
		assertTrue(read(SQUID).contains("\nhttp_access allow authenticated allowedUsers\n"));
		assertTrue(browser.get("/httpproxy/auth.jsp").contains("CORP.EXAMPLE.ORG"));
	}

	@Test
	public void theContentFiltersAreSwitchedAndKasperskyNeedsALicence() throws Exception {
		String page = browser.get("/httpproxy/filter.jsp");
		// Kaspersky alone is refused because no valid licence is found.
		assertTrue(browser.submit(page, "submit_0", "kav", "1").contains("No valid Kaspersky licence"));
		// A null value unticks kav, so only ClamAV, the URL filter and the cookie filter are
		// switched on.
		page = browser.submit(browser.get("/httpproxy/filter.jsp"), "submit_0", "kav", null, "clamAV", "1", "activateFilter", "1", "cookie", "1");
		// The double space belongs to the expected HTML, so the check also proves the
		// activateFilter box comes back ticked.
		assertTrue(page.contains(SAVED) && page.contains("name=\"activateFilter\"  value=\"1\" checked"));
		String squid = read(SQUID);
		assertTrue(squid.contains("\nload_module /usr/lib/squid/clamavscan.so /var/lib/clamav\n"));
		// The URL filter shows up as a redirect_program line rather than a loaded module.
		assertTrue(squid.contains("\nredirect_program /usr/sbin/cobion-url-filter\n"));
		assertTrue(squid.contains("\nload_module /usr/lib/squid/cookies.so /etc/squid/allowed_urls\n"));

		// without its line, the HTML filter goes in before the ActiveX and JavaScript lines, which stay
		java.nio.file.Files.write(java.nio.file.Paths.get(SQUID), squid.replace("#load_module /usr/lib/squid/htmlfilter.so\n", "").getBytes("UTF-8"));
		assertTrue(browser.submit(browser.get("/httpproxy/filter.jsp"), "submit_0", "javascript", "1").contains(SAVED));
		// The HTML filter line goes just above the activex line, which stays commented, while
		// script.so is switched on by javascript=1.
		assertTrue(read(SQUID).contains("\nload_module /usr/lib/squid/htmlfilter.so\n#load_module /usr/lib/squid/activex.so /etc/squid/allowed_urls\n"
				+ "load_module /usr/lib/squid/script.so /etc/squid/allowed_urls\n"));
	}

	@Test
	public void exceptionsAndBlacklistsAreWrittenToTheirLists() throws Exception {
		String page = browser.get("/httpproxy/exceptions.jsp");
		// An empty first URL row is refused.
		assertFalse(browser.submit(page, "submit_0", "url_1_1", "").contains(SAVED));
		// url rows go to allowed_urls with a leading ^, dstdomain row 1 to the domains list and
		// row 2 to the regex list, as the three equality checks show.
		assertTrue(browser.submit(browser.get("/httpproxy/exceptions.jsp"), "submit_0", "url_1_1", "www.example.com", "dstdomain_2_1", "tracker.example.net",
				"dstdomain_2_2", "casino").contains(SAVED));
		assertEquals("^www.example.com\n", read("etc/squid/allowed_urls"));
		assertEquals("tracker.example.net\n", read("etc/squid/domains"));
		assertEquals("casino\n", read("etc/squid/regex"));
		// Squid reads the blocked domains from the list file through a dstdomain acl.
		assertTrue(read(SQUID).contains("\nacl deniedUrls dstdomain \"/etc/squid/domains\"\n"));
	}
}
