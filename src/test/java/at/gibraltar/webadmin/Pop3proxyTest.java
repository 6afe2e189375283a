/*
 * Checks the POP3 proxy pages and the wrapper scripts Pop3proxy writes. p3scan.conf holds the
 * proxy settings, spamassassin.prefs the spam threshold, renattach.conf the renamed attachments,
 * and the firewall script the transparent redirect. Refused saves are checked in two ways: by
 * comparing the firewall script before and after, and by counting the active renattach lines. The
 * wrapper test calls Pop3proxy.useWrappers directly and deletes both wrapper files in a finally
 * block, since the rule does not keep them.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.modules.pop3proxy.Pop3proxy;

/** The POP3 proxy pages: scanner, spam and redirect settings, attachment renaming, and the scanner wrappers. */
public class Pop3proxyTest {
	private static final String CONF = "etc/p3scan/p3scan.conf", PREFS = "etc/p3scan/spamassassin.prefs", RENATTACH = "etc/renattach/renattach.conf",
			SCRIPT = "etc/network/firewall.sh";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, PREFS, RENATTACH, "etc/spamassassin/local.cf", SCRIPT);
	/**
	 * A root session for building the ControlInfo that useWrappers needs.
	 */
	private final HttpSession session = TestPages.session("root");
	private final TestPages.Browser browser;

	public Pop3proxyTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theSettingsAreWrittenAndTheRedirectFollowsThePortAndARefusedSaveChangesNoFile() throws Exception {
		String page = browser.get("/pop3proxy/index.jsp");
		assertTrue(page.contains("Transparent proxy on: <input type=\"checkbox\""));
		String script = read(SCRIPT);
		// autoLearn without activateBayes is refused; sending activateBayes as null unticks it.
		assertTrue(browser.submit(page, "submit_0", "port", "8111", "interfaceName_1_1", "lan", "activateBayes", null, "autoLearn", "1")
				.contains("Auto learn without bayes error"));
		assertEquals(script, read(SCRIPT));
		assertTrue(browser.submit(browser.get("/pop3proxy/index.jsp"), "submit_0", "port", "8111", "interfaceName_1_1", "lan", "overwriteHtml", "1",
				"requiredHits", "-.5", "addToSubject", "[SPAM] found").contains(SAVED));
		String conf = read(CONF);
		// overwriteHtml becomes the overwrite line right after checkspam, and clamscan is the
		// scanner.
		assertTrue(conf, conf.contains("port = 8111\n") && conf.contains("\ncheckspam\noverwrite\n") && conf.contains("scanner = /usr/bin/clamscan\n"));
		// The typed -.5 is written as -0.5.
		assertTrue(read(PREFS).contains("required_hits -0.5"));
		assertTrue(browser.get("/pop3proxy/index.jsp").contains("value=\"[SPAM] found\""));
		// The redirect follows the chosen port, from 110 to 8111.
		assertTrue(read(SCRIPT).contains("-i lan -p TCP --dport 110 -j REDIRECT --to-ports 8111"));
	}

	@Test
	public void aShortExtensionListIsSavedAndReadBackAndADuplicateIsRefusedWithoutTrace() throws Exception {
		String page = browser.get("/pop3proxy/renattach.jsp");
		// bat in row 2 repeats an entry already in the list.
		String refused = browser.submit(page, "submit_0", "renAttach", "1", "extension_1_2", "bat");
		assertTrue(refused.contains("This entry is there twice."));
		assertTrue(browser.submit(refused, "submit_0", "renAttach", "1", "extension_1_2", "js").contains(SAVED));
		// The expected list is comma-separated in alphabetical order with js among the six.
		assertTrue(read(RENATTACH).contains("badlist=bat,exe,js,pif,scr,vbs\n"));
		assertTrue(browser.submit(browser.get("/pop3proxy/renattach.jsp"), "submit_0").contains(SAVED));
		// one active renattach line, also after the refused save and a second save
		assertEquals(1, Arrays.stream(read(CONF).split("\n")).filter("renattach = /usr/bin/renattach -b -c /etc/renattach/renattach.conf"::equals).count());
		// Six extensions give six rows, so extension_1_6 must exist.
		page = browser.get("/pop3proxy/renattach.jsp");
		assertTrue(page.contains("name=\"renAttach\"  value=\"1\" checked") && page.contains("name=\"extension_1_6\"") && page.contains("value=\"js\""));
		// the settings open after the extensions' page
		assertTrue(browser.get("/pop3proxy/index.jsp").contains("Transparent proxy on"));
	}

	@Test
	public void theWrappersAreWrittenForTheChosenScanner() throws Exception {
		// The wrappers are deleted in finally because they are outside the KeptFiles list.
		try {
			Pop3proxy.useWrappers(TestPages.page("/pop3proxy/index.jsp", session));
			// 28 characters cover '#!/bin/sh' with its newline (10) and /usr/bin/clamdscan (18).
			assertEquals("#!/bin/sh\n/usr/bin/clamdscan", read("etc/p3scan/clamdscan.wrapper").substring(0, 28));
			assertTrue(read("etc/p3scan/aveserver.wrapper").contains("aveclient -p/var/run/aveserver -s"));
		} finally {
			new File("etc/p3scan/clamdscan.wrapper").delete();
			new File("etc/p3scan/aveserver.wrapper").delete();
		}
	}
}
