/*
 * Checks dyndns/index.jsp against etc/ddclient.conf and etc/default/ddclient. The page shows the
 * account and refuses a non-numeric interval without touching the file. On a valid submit it
 * writes login, password and host in that order, and the interval in seconds.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

/** dyndns/index.jsp: the ddclient account. */
public class DyndnsTest {
	private static final Path CONF = Paths.get("etc/ddclient.conf");
	private static final Path DEFAULTS = Paths.get("etc/default/ddclient");
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF.toString(), DEFAULTS.toString());

	@Test
	public void theAccountIsShownAndSavedAndABadIntervalIsRefused() throws Exception {
		String original = new String(Files.readAllBytes(CONF), "UTF-8");
		// a comment that names the password line must not move the host line
		Files.write(CONF, ("# the password line must precede the host\n" + original).getBytes("UTF-8"));
		TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
		String page = browser.get("/dyndns/index.jsp");
		assertTrue(page.contains("value=\"myhost.dyndns.org\""));
		assertTrue(page.contains("value=\"mylogin\""));
		assertTrue(page.contains("value=\"5\""));
		assertTrue(page.contains("192.0.2.10"));

		String refused = browser.submit(page, "submit_0", "server", "new.dyndns.org", "loginElem", "newlogin", "passwordElem", "newsecret", "daemon_interval", "ten", "run_ipup", null);
		assertFalse(refused.contains(SAVED));
		// A refused submit must leave the old login in the file.
		assertTrue(new String(Files.readAllBytes(CONF), "UTF-8").contains("mylogin"));

		String saved = browser.submit(refused, "submit_0", "daemon_interval", "10", "run_ipup", null);
		assertTrue(saved.contains(SAVED));
		String conf = new String(Files.readAllBytes(CONF), "UTF-8");
		assertTrue(conf.contains("\nlogin=newlogin\npassword=newsecret\nnew.dyndns.org\n"));
		String defaults = new String(Files.readAllBytes(DEFAULTS), "UTF-8");
		assertTrue(defaults.contains("run_ipup=\"false\""));
		// The interval is shown in minutes and stored in seconds: 10 becomes 600.
		assertTrue(defaults.contains("daemon_interval=600"));
		assertTrue(browser.get("/dyndns/index.jsp").contains("value=\"10\""));
	}
}
