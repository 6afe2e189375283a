package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
import static at.gibraltar.webadmin.TestPages.post;
import static at.gibraltar.webadmin.TestPages.read;
import static at.gibraltar.webadmin.TestPages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.pop3proxy.Pop3proxy;
import at.gibraltar.webadmin.modules.pop3proxy.Pop3proxyConfigHandler;

/** The POP3 proxy pages: scanner, spam and redirect settings, attachment renaming, and the scanner wrappers. */
public class Pop3proxyTest {
	private static final String CONF = "etc/p3scan/p3scan.conf", PREFS = "etc/p3scan/spamassassin.prefs", RENATTACH = "etc/renattach/renattach.conf";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(CONF, PREFS, RENATTACH, "etc/spamassassin/local.cf", "etc/network/firewall.sh");
	private final HttpSession session = TestPages.session("root");
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, Pop3proxyConfigHandler handler, int[] rows, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/pop3proxy/" + page, session);
		form = form("pop3proxy/" + page.replace(".jsp", ".xml"));
		String html = form.showForm(page, handler, rows, ci);
		for (int i = 1; i <= handler.getNrOfInterfaces(); i++) html += handler.getValue("interfaceName_1_" + i);
		return TestPages.page("/pop3proxy/" + page, session, post(html, changes));
	}

	@Test
	public void theSettingsAreWrittenAndTheRedirectFollowsThePort() throws Exception {
		Pop3proxyConfigHandler handler = new Pop3proxyConfigHandler(TestPages.page("/pop3proxy/index.jsp", session));
		ControlInfo ci = submit("index.jsp", handler, new int[0], "activateBayes", null, "autoLearn", "1", "button_submit_0", "Save", "identifier", "1");
		assertEquals("autoLearnWithoutBayesError", error(new Pop3proxy().saveValues(handler, ci.getRequest(), handler.getNrOfInterfaces(), ci)));
		handler = new Pop3proxyConfigHandler(ci);
		ci = submit("index.jsp", handler, new int[0], "port", "8111", "interfaceName_1_1", "lan", "overwriteHtml", "1", "requiredHits", "-.5",
				"addToSubject", "[SPAM] found", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Pop3proxy().saveValues(handler, ci.getRequest(), handler.getNrOfInterfaces(), ci));
		String conf = read(CONF);
		assertTrue(conf, conf.contains("port = 8111\n") && conf.contains("\ncheckspam\noverwrite\n") && conf.contains("scanner = /usr/bin/clamscan\n"));
		assertTrue(read(PREFS).contains("required_hits -0.5"));
		assertEquals("[SPAM] found", new Pop3proxyConfigHandler(ci).getValue("addToSubject"));
		assertTrue(read("etc/network/firewall.sh").contains("-i lan -p TCP --dport 110 -j REDIRECT --to-ports 8111"));
	}

	@Test
	public void aShortExtensionListIsSavedAndReadBackAndADuplicateIsRefused() throws Exception {
		Pop3proxyConfigHandler handler = new Pop3proxyConfigHandler(TestPages.page("/pop3proxy/renattach.jsp", session));
		assertEquals(6, handler.getNrOfExtensions());
		ControlInfo ci = submit("renattach.jsp", handler, new int[] { 6 }, "extension_1_2", "bat", "button_submit_0", "Save", "identifier", "1");
		assertEquals("doubleEntry", error(new Pop3proxy().saveRenattachValues(handler, ci.getRequest(), new int[] { 6 }, ci)));
		ci = submit("renattach.jsp", handler, new int[] { 6 }, "renAttach", "1", "extension_1_2", "js", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(new Pop3proxy().saveRenattachValues(handler, ci.getRequest(), new int[] { 6 }, ci));
		assertTrue(read(RENATTACH).contains("badlist=bat,exe,js,pif,scr,vbs\n"));
		assertTrue(read(CONF).contains("\nrenattach = /usr/bin/renattach -b -c /etc/renattach/renattach.conf\n"));
		handler = new Pop3proxyConfigHandler(ci);
		assertEquals("1/6/js", handler.getValue("renAttach") + "/" + handler.getNrOfExtensions() + "/" + handler.getValue("extension_1_3"));
	}

	@Test
	public void theWrappersAreWrittenForTheChosenScanner() throws Exception {
		try {
			Pop3proxy.useWrappers(TestPages.page("/pop3proxy/index.jsp", session));
			assertEquals("#!/bin/sh\n/usr/bin/clamdscan", read("etc/p3scan/clamdscan.wrapper").substring(0, 28));
			assertTrue(read("etc/p3scan/aveserver.wrapper").contains("aveclient -p/var/run/aveserver -s"));
		} finally {
			new File("etc/p3scan/clamdscan.wrapper").delete();
			new File("etc/p3scan/aveserver.wrapper").delete();
		}
	}
}
