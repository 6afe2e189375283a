/*
 * Drives the FTP proxy pages through a browser logged in as root, then reads back the files the
 * module writes. frox.conf holds the outgoing proxy, ftp-proxy.conf the incoming one, and
 * firewall.sh the REDIRECT and ACCEPT lines. Each test fetches a page and submits a form by naming
 * its button, followed by alternating field names and values. Paths are relative to the working
 * directory. One test appends a daemon name to etc/init.d/running and then calls
 * Ftpproxy.useClamAVDaemon directly, without the browser.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.modules.ftpproxy.Ftpproxy;

/** ftpproxy/index.jsp (frox, outgoing), incoming.jsp (ftp-proxy) and the ClamAV switch. */
public class FtpproxyTest {
	/**
	 * Every file these tests write or append to, including etc/init.d/running, which one test
	 * extends by hand.
	 */
	private static final String[] FILES = { "etc/network/firewall.sh", "etc/frox.conf", "etc/ftp-proxy.conf", "etc/init.d/running" };
	private final TestPages.Browser browser;

	/**
	 * JUnit applies this rule around every test method and hands it FILES, the files the tests
	 * change.
	 */
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(FILES);

	public FtpproxyTest() throws Exception {
		// JUnit 4 builds a new instance for each test method, so each test logs in afresh and
		// starts with its own browser state.
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theOutgoingProxyGetsItsPortRedirectsScannerAndCacheAndARefusedSaveChangesNoFile() throws Exception {
		String page = browser.get("/ftpproxy/index.jsp");
		assertTrue(page.contains("Redirected interfaces: <input type=\"checkbox\" checked value=\"lan\" name=\"interfaceName_1_1\">"));
		String script = read("etc/network/firewall.sh");
		// A local cache with an empty size must be refused. The script was read just before, so
		// the next assertion can prove the refused save left firewall.sh unchanged.
		String refused = browser.submit(page, "submit_0", "portElem", "2200", "interfaceName_1_1", "lan", "activateLocalCache", "1", "discCacheSize", "");
		assertTrue(refused.contains("Please enter the cache size."));
		assertEquals(script, read("etc/network/firewall.sh"));
		// The form is fetched again instead of reusing the refused page, so the save starts from a
		// fresh form.
		assertTrue(browser.submit(browser.get("/ftpproxy/index.jsp"), "submit_0", "portElem", "2200", "interfaceName_1_1", "lan", "virusScanner", "clamav",
				"activateLocalCache", "1", "discCacheSize", "500").contains(SAVED));
		String frox = read("etc/frox.conf");
		assertTrue(frox.contains("Port 2200\n"));
		assertTrue(frox.contains("VirusScanner '\"/usr/bin/clamscan\" \"%s\"'"));
		assertTrue(frox.contains("CacheSize 500\n"));
		script = read("etc/network/firewall.sh");
		// Two lines are expected: the nat REDIRECT from port 21 to 2200, and an INPUT ACCEPT for
		// 2200 on the same interface.
		assertTrue(script.contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 21 -j REDIRECT --to-ports 2200"));
		assertTrue(script.contains("-A INPUT -i lan -p TCP --dport 2200 -j ACCEPT"));
		// The redirect to 2121 that the script held before must be gone once the port becomes
		// 2200.
		assertFalse(script.contains("--to-ports 2121"));
	}

	@Test
	public void theIncomingProxyForwardsToItsServerUntilTheOutgoingOneIsSavedAgain() throws Exception {
		String page = browser.get("/ftpproxy/incoming.jsp");
		assertTrue(page.contains("value=\"192.168.1.20\""));
		// 99999 is above 65535, the largest TCP port, so this save must fail.
		assertFalse(browser.submit(page, "submit_0", "destPort", "99999").contains(SAVED));
		page = browser.submit(browser.get("/ftpproxy/incoming.jsp"), "submit_0", "destAddress", "192.0.2.30", "destTransferMode", "passive");
		assertTrue(page.contains(SAVED) && page.contains("<td colspan=1>incoming"));
		String conf = read("etc/ftp-proxy.conf");
		assertTrue(conf.contains("\nDestinationAddress\t192.0.2.30\n"));
		// The incoming save writes DestinationAddress plainly, while AllowTransProxy is written
		// under the '#@ ' prefix.
		assertTrue(conf.contains("\n#@ AllowTransProxy\tyes\n"));
		// the outgoing page opens after the incoming one, and its save parks the incoming options
		assertTrue(browser.submit(browser.get("/ftpproxy/index.jsp"), "submit_0").contains("<td colspan=1>outgoing"));
		// After the outgoing save, the destination address is still in the file, now under '#@ ',
		// so the incoming settings are kept for later.
		assertTrue(read("etc/ftp-proxy.conf").contains("\n#@ DestinationAddress\t192.0.2.30\n"));
	}

	@Test
	public void aRunningClamavDaemonIsUsedThroughItsWrapper() throws Exception {
		browser.submit(browser.get("/ftpproxy/index.jsp"), "submit_0", "virusScanner", "clamav");
		// Appending clamav-daemon to etc/init.d/running makes the daemon count as running when
		// useClamAVDaemon reads the file.
		Files.write(Paths.get("etc/init.d/running"), (read("etc/init.d/running") + "clamav-daemon\n").getBytes());
		Ftpproxy.useClamAVDaemon(TestPages.page("/ftpproxy/index.jsp", TestPages.session("root")));
		// The expected path is built by replacing /usr/bin/clamdscan inside the literal, which
		// gives /etc/p3scan/clamdscan.wrapper.
		assertTrue(read("etc/frox.conf").contains("VirusScanner '\"/usr/bin/clamdscan.wrapper\" \"%s\"'".replace("/usr/bin/clamdscan", "/etc/p3scan/clamdscan")));
	}
}
