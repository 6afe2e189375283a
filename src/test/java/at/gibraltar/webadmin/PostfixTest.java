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

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.postfix.AmavisConfigHandler;
import at.gibraltar.webadmin.modules.postfix.ListConfigHandler;
import at.gibraltar.webadmin.modules.postfix.Postfix;
import at.gibraltar.webadmin.modules.postfix.PostfixConfigHandler;
import at.gibraltar.webadmin.modules.postfix.PostfixTransportHandler;

/** The mail pages: settings, relays, transports, lists, antivirus, antispam, checks and SMTP AUTH users. */
public class PostfixTest {
	private static final String MAIN = "etc/postfix/main.cf", AMAVIS = "etc/amavis/amavisd.conf", CRON = "etc/cron.d/rulesdujour";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(MAIN, AMAVIS, "etc/postfix/master.cf", "etc/postfix/transport",
			"etc/postfix/bayes_submitters", "etc/postfix/client_access", "etc/postfix/sender_access", "etc/spamassassin/local.cf");
	private final HttpSession session = TestPages.session("root");
	private FormHandler form;

	/** The page shown through its template with the handler, then the request of its submit with the changes. */
	private ControlInfo submit(String page, ConfigHandler handler, int[] rows, String... changes) throws Exception {
		ControlInfo ci = TestPages.page("/postfix/" + page, session);
		form = form("postfix/" + page.replace(".jsp", ".xml"));
		String html = form.showForm(page, handler, rows, ci);
		if (handler instanceof PostfixConfigHandler && page.equals("index.jsp")) html += handler.getValue("domains_1_1") + handler.getValue("domains_1_2");
		ci = TestPages.page("/postfix/" + page, session, post(html, changes));
		assertTrue(valid(form, ci));
		return ci;
	}

	private static final String[] SAVE = { "button_submit_0", "Save", "identifier", "1" };

	private static String[] with(String... changes) {
		String[] all = new String[changes.length + SAVE.length];
		System.arraycopy(changes, 0, all, 0, changes.length);
		System.arraycopy(SAVE, 0, all, changes.length, SAVE.length);
		return all;
	}

	@Test
	public void theCommonSettingsRelaysAndTransportsAreWritten() throws Exception {
		ControlInfo ci = TestPages.page("/postfix/index.jsp", session);
		PostfixConfigHandler handler = new PostfixConfigHandler(ci);
		ci = submit("index.jsp", handler, new int[0], with("messageSize", "20", "actVirusChecks", null, "domains_1_2", "example.org"));
		assertNull(new Postfix().saveBasicValues(handler, new int[] { handler.getNrOfDomains() }, ci.getRequest(), ci));
		assertTrue(read(MAIN).contains("message_size_limit=20971520\nmailbox_size_limit=20971620\n"));
		assertTrue(read("etc/postfix/master.cf").startsWith("#smtp\t  inet\tn\t-\tn\t-\t-\tsmtpd -o content_filter"));
		assertTrue(read(AMAVIS).contains("@local_domains_acl=( '.example.com', '.example.org' );"));

		handler = new PostfixConfigHandler(ci);
		ci = submit("relay.jsp", handler, new int[] { 2 }, with("mynetworks_1_3", "192.168.1.0/24"));
		assertEquals("doubleEntry", error(new Postfix().saveRelayValues(3, handler, ci.getRequest(), ci)));
		ci = submit("relay.jsp", handler, new int[] { 2 }, with("mynetworks_1_3", "10.0.0.0/8"));
		assertNull(new Postfix().saveRelayValues(3, handler, ci.getRequest(), ci));
		assertTrue(read(MAIN).contains("mynetworks=127.0.0.0/8, 192.168.1.0/24, 10.0.0.0/8\n"));

		PostfixTransportHandler transport = new PostfixTransportHandler();
		ci = submit("transport.jsp", transport, new int[] { 2 }, with("mailserverIP_1_1", "192.168.1.20", "domain_1_3", "", "mailserverIP_1_3", ""));
		assertNull(new Postfix().saveTransportValues(3, transport, ci.getRequest(), ci));
		assertTrue(read("etc/postfix/transport").endsWith("example.com\tsmtp:192.168.1.20\nexample.org\tsmtp:192.168.1.11\n"));
		assertTrue(read(MAIN).contains("myinternaldomains=example.com, example.org\n"));
	}

	@Test
	public void theListsAreRewrittenAndADuplicateIsRefused() throws Exception {
		ControlInfo ci = TestPages.page("/postfix/lists.jsp", session);
		ListConfigHandler handler = new ListConfigHandler(ci);
		ci = submit("lists.jsp", handler, handler.getMultiplicity(), with("senderValue_2_2", "friend@example.net"));
		assertEquals("doubleEntry", error(new Postfix().saveListValues(new int[] { 2, 2 }, handler, ci.getRequest(), ci)));
		handler = new ListConfigHandler(ci);
		ci = submit("lists.jsp", handler, handler.getMultiplicity(), with("clientAction_1_1", "0"));
		assertNull(new Postfix().saveListValues(new int[] { 2, 2 }, handler, ci.getRequest(), ci));
		assertEquals("192.168.5.5\t554 SMTP server blacklisted\n10.0.0.66\t554 SMTP server blacklisted\n", read("etc/postfix/client_access"));
	}

	@Test
	public void theVirusSettingsAndTheMailChecksAreWritten() throws Exception {
		ControlInfo ci = TestPages.page("/postfix/antivirus.jsp", session);
		AmavisConfigHandler handler = new AmavisConfigHandler(ci);
		ci = submit("antivirus.jsp", handler, new int[] { 1 }, with("warnVirusSender", "1"));
		assertEquals("onlyWithPassError", error(new Postfix().saveAntivirusValues(1, handler, ci.getRequest(), ci)));
		handler = new AmavisConfigHandler(ci);
		ci = submit("antivirus.jsp", handler, new int[] { 1 }, with("adminMail", "admin@example.local", "emailVirusLovers_1_2", "lab@example.local"));
		assertNull(new Postfix().saveAntivirusValues(2, handler, ci.getRequest(), ci));
		String amavis = read(AMAVIS);
		assertTrue(amavis.contains("$virus_admin='admin@example.local';") && amavis.contains("@virus_lovers_acl=( 'virus@example.local', 'lab@example.local' );"));

		handler = new AmavisConfigHandler(ci);
		ci = submit("mailchecks.jsp", handler, new int[] { 8 }, with("extension_1_9", "js", "finalBannedDestiny", "D_DISCARD"));
		assertNull(new Postfix().saveCommonChecksValues(new int[] { 9 }, handler, ci.getRequest(), ci));
		amavis = read(AMAVIS);
		assertTrue(amavis.contains("qr'.\\.(exe|vbs|pif|scr|bat|cmd|com|dll|js)$'ix,"));
		assertTrue(amavis.contains("$final_banned_destiny=D_DISCARD;"));
	}

	@Test
	public void theSpamSettingsAndTheRecipientChecksAreWritten() throws Exception {
		ControlInfo ci = TestPages.page("/postfix/antispam.jsp", session);
		AmavisConfigHandler handler = new AmavisConfigHandler(ci);
		ci = submit("antispam.jsp", handler, new int[] { 0, 1 }, with("activateBayes", null, "autoLearn", "1"));
		assertEquals("autoLearnWithoutBayesError", error(new Postfix().saveAntispamValues(new int[] { 0, 1 }, handler, ci.getRequest(), ci)));
		try {
			for (int i = 0; i < 2; i++) {
				handler = new AmavisConfigHandler(ci);
				ci = submit("antispam.jsp", handler, new int[] { i, 1 }, with("emailSpamLovers_1_1", "ham@example.local", "triggerAction", "8.", "updateRules", "1"));
				assertNull(new Postfix().saveAntispamValues(new int[] { 1, 1 }, handler, ci.getRequest(), ci));
			}
			assertTrue(read(AMAVIS).contains("@spam_lovers_acl=( 'ham@example.local' );") && read(AMAVIS).contains("$sa_kill_level_deflt=8.0;"));
			assertEquals(1, read(CRON).split("\n").length);
		} finally {
			new File(CRON).delete();
		}

		handler = new AmavisConfigHandler(ci);
		ci = submit("antispam2.jsp", handler, new int[] { 1 }, with("invalidHostname", null, "unverifiedRecipient", "1"));
		assertNull(new Postfix().saveAntispam2Values(new int[] { 1 }, handler, ci.getRequest(), ci));
		String main = read(MAIN);
		assertFalse(main.contains("reject_invalid_hostname"));
		assertTrue(main, main.contains("reject_rbl_client zen.spamhaus.org") && main.contains("reject_unverified_recipient"));
	}

	@Test
	public void smtpUsersAreListedSwitchedOnAndANewOneNeedsMatchingPasswords() throws Exception {
		ControlInfo ci = TestPages.page("/postfix/smtpUser.jsp", session);
		AmavisConfigHandler handler = new AmavisConfigHandler(ci);
		assertEquals("2 alice bob", handler.getNrOfSmtpUsers() + " " + handler.getValue("userName_1_1") + " " + handler.getValue("userName_1_2"));
		ci = submit("smtpUser.jsp", handler, new int[] { 2 }, with("useSaslAuth", "1"));
		assertNull(new Postfix().saveSmtpUserOverviewValues(2, handler, ci.getRequest(), ci));
		assertTrue(read(MAIN).contains("smtpd_sasl_auth_enable=yes\n"));

		handler = new AmavisConfigHandler(ci);
		handler.setCurUser("");
		ci = submit("smtpUserDetail.jsp", handler, new int[0], with("userNameElem", "carol", "userPass1", "a", "userPass2", "b"));
		assertEquals("passNotEqual", error(new Postfix().saveSaslUserValues(handler, ci.getRequest(), ci)));
		ci = submit("smtpUserDetail.jsp", handler, new int[0], with("userNameElem", "alice", "userPass1", "a", "userPass2", "a"));
		assertEquals("userExists", error(new Postfix().saveSaslUserValues(handler, ci.getRequest(), ci)));
		ci = submit("smtpUserDetail.jsp", handler, new int[0], with("userNameElem", "carol", "userPass1", "a", "userPass2", "a"));
		assertNull(new Postfix().saveSaslUserValues(handler, ci.getRequest(), ci));
	}
}
