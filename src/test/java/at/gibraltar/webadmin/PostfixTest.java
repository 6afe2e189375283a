/*
 * Tests the mail admin pages as root. Most saves fetch the page fresh and post submit_0 with
 * name/value pairs, and the checks read back main.cf, master.cf, amavisd.conf, the Postfix lookup
 * tables and a cron file. Refusals are recognised by the message text on the returned page, with
 * TWICE as the text for a duplicate table entry. Tables that grow are first submitted with
 * insert_1_0, and the page that comes back is the form that carries the new row.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/** The mail pages: settings, relays, transports, lists, antivirus, antispam, checks and SMTP AUTH users. */
public class PostfixTest {
	/**
	 * TWICE is the message for an entry that repeats another in the same table.
	 */
	private static final String MAIN = "etc/postfix/main.cf", AMAVIS = "etc/amavis/amavisd.conf", CRON = "etc/cron.d/rulesdujour",
			TWICE = "This entry is there twice.";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(MAIN, AMAVIS, "etc/postfix/master.cf", "etc/postfix/transport",
			"etc/postfix/bayes_submitters", "etc/postfix/client_access", "etc/postfix/sender_access", "etc/spamassassin/local.cf");
	private final TestPages.Browser browser;

	public PostfixTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	/** The page opened and saved with the changes; the page that comes back. */
	private String save(String page, String... changes) throws Exception {
		// Because the page is fetched first, each save posts the form as currently stored, with
		// only the given fields changed.
		return browser.submit(browser.get("/postfix/" + page), "submit_0", changes);
	}

	@Test
	public void theCommonSettingsRelaysAndTransportsAreWritten() throws Exception {
		assertTrue(save("index.jsp", "messageSize", "20", "actVirusChecks", null, "domains_1_2", "example.org").contains(SAVED));
		// 20 MB is 20 × 1048576 = 20971520 bytes, and the mailbox limit is written 100 bytes
		// higher.
		assertTrue(read(MAIN).contains("message_size_limit=20971520\nmailbox_size_limit=20971620\n"));
		// 2 GB and more stay positive and are shown again in MB
		assertTrue(save("index.jsp", "messageSize", "2048").contains(SAVED));
		// 2048 MB is 2147483648 bytes, one more than Integer.MAX_VALUE, so an int calculation
		// would wrap negative; the mailbox limit again adds 100.
		assertTrue(read(MAIN).contains("message_size_limit=2147483648\nmailbox_size_limit=2147483748\n"));
		assertTrue(browser.get("/postfix/index.jsp").contains("value=\"2048\""));
		// With virus checks cleared, the smtp service line that hands mail to the content filter
		// is commented out.
		assertTrue(read("etc/postfix/master.cf").startsWith("#smtp\t  inet\tn\t-\tn\t-\t-\tsmtpd -o content_filter"));
		// The domain in row 2 joins amavis's local domains with a leading dot.
		assertTrue(read(AMAVIS).contains("@local_domains_acl=( '.example.com', '.example.org' );"));

		String page = browser.submit(browser.get("/postfix/relay.jsp"), "insert_1_0");
		assertTrue(browser.submit(page, "submit_0", "mynetworks_1_3", "192.168.1.0/24").contains(TWICE));
		assertTrue(browser.submit(page, "submit_0", "mynetworks_1_3", "10.0.0.0/8").contains(SAVED));
		assertTrue(read(MAIN).contains("mynetworks=127.0.0.0/8, 192.168.1.0/24, 10.0.0.0/8\n"));

		page = browser.submit(browser.get("/postfix/transport.jsp"), "insert_1_0");
		// Row 1 gets a new server IP, while row 3, left empty, is dropped, so the table still ends
		// with two lines.
		assertTrue(browser.submit(page, "submit_0", "mailserverIP_1_1", "192.168.1.20", "domain_1_3", "", "mailserverIP_1_3", "").contains(SAVED));
		assertTrue(read("etc/postfix/transport").endsWith("example.com\tsmtp:192.168.1.20\nexample.org\tsmtp:192.168.1.11\n"));
		assertTrue(read(MAIN).contains("myinternaldomains=example.com, example.org\n"));
	}

	@Test
	public void theListsAreRewrittenAndADuplicateIsRefused() throws Exception {
		// Row 2 of the sender list takes an address already listed, so the save is refused.
		assertTrue(save("lists.jsp", "senderValue_2_2", "friend@example.net").contains(TWICE));
		assertTrue(save("lists.jsp", "clientAction_1_1", "0").contains(SAVED));
		// The whole client list is rewritten, and after the save both entries carry the 554 reply.
		assertEquals("192.168.5.5\t554 SMTP server blacklisted\n10.0.0.66\t554 SMTP server blacklisted\n", read("etc/postfix/client_access"));
	}

	@Test
	public void theVirusSettingsAndTheMailChecksAreWritten() throws Exception {
		// Warning the virus sender on its own is refused with this error.
		assertTrue(save("antivirus.jsp", "warnVirusSender", "1").contains("Only with pass error"));
		String page = browser.submit(browser.get("/postfix/antivirus.jsp"), "insert_1_0");
		assertTrue(browser.submit(page, "submit_0", "adminMail", "admin@example.local", "emailVirusLovers_1_2", "lab@example.local").contains(SAVED));
		String amavis = read(AMAVIS);
		assertTrue(amavis.contains("$virus_admin='admin@example.local';") && amavis.contains("@virus_lovers_acl=( 'virus@example.local', 'lab@example.local' );"));

		page = browser.submit(browser.get("/postfix/mailchecks.jsp"), "insert_1_0");
		// Row 9, added by the insert, adds js to the banned-extension alternation.
		assertTrue(browser.submit(page, "submit_0", "extension_1_9", "js", "finalBannedDestiny", "D_DISCARD").contains(SAVED));
		amavis = read(AMAVIS);
		assertTrue(amavis.contains("qr'.\\.(exe|vbs|pif|scr|bat|cmd|com|dll|js)$'ix,"));
		assertTrue(amavis.contains("$final_banned_destiny=D_DISCARD;"));
	}

	@Test
	public void theSpamSettingsTakeNumbersForTheLevelsAndTheRecipientChecksAreWritten() throws Exception {
		// Auto learn without Bayes is refused.
		assertTrue(save("antispam.jsp", "activateBayes", null, "autoLearn", "1").contains("Auto learn without bayes error"));
		// The file is kept so the next checks can prove that the two refused saves change nothing.
		String amavis = read(AMAVIS);
		// The trigger level must be a number.
		assertFalse(save("antispam.jsp", "triggerAction", "abc").contains(SAVED));
		assertFalse(save("antispam.jsp", "addSpamDetectedHdr", "-").contains(SAVED));
		assertEquals(amavis, read(AMAVIS));
		try {
			// Saving twice, the first time with an inserted row, checks that a repeated save with
			// updateRules leaves one line in the cron file and one spam lover, and that 8. is
			// written as 8.0.
			for (int i = 0; i < 2; i++) {
				String page = browser.get("/postfix/antispam.jsp");
				if (i == 0) page = browser.submit(page, "insert_1_0");
				assertTrue(browser.submit(page, "submit_0", "emailSpamLovers_1_1", "ham@example.local", "triggerAction", "8.", "updateRules", "1").contains(SAVED));
			}
			assertTrue(read(AMAVIS).contains("@spam_lovers_acl=( 'ham@example.local' );") && read(AMAVIS).contains("$sa_kill_level_deflt=8.0;"));
			assertEquals(1, read(CRON).split("\n").length);
		} finally {
			// The cron file is not among the kept files, so it is deleted here whether or not the
			// checks pass.
			new File(CRON).delete();
		}

		// Clearing invalidHostname removes its reject rule, while ticking unverifiedRecipient adds
		// its own.
		assertTrue(save("antispam2.jsp", "invalidHostname", null, "unverifiedRecipient", "1").contains(SAVED));
		String main = read(MAIN);
		assertFalse(main.contains("reject_invalid_hostname"));
		assertTrue(main, main.contains("reject_rbl_client zen.spamhaus.org") && main.contains("reject_unverified_recipient"));
	}

	@Test
	public void smtpUsersAreListedSwitchedOnAndANewOneNeedsMatchingPasswords() throws Exception {
		String page = browser.get("/postfix/smtpUser.jsp");
		assertTrue(page.contains("value=\"alice\"") && page.contains("value=\"bob\""));
		// Ticking useSaslAuth on the list page turns SMTP AUTH on in main.cf.
		assertTrue(browser.submit(page, "submit_0", "useSaslAuth", "1").contains(SAVED));
		assertTrue(read(MAIN).contains("smtpd_sasl_auth_enable=yes\n"));

		page = browser.submit(browser.get("/postfix/smtpUser.jsp"), "new_1_0");
		assertEquals("/postfix/smtpUserDetail.jsp", browser.path);
		// Each check posts the same blank detail form, so one refusal does not affect the next
		// attempt.
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "carol", "userPass1", "a", "userPass2", "b").contains("The two passwords differ."));
		// alice already exists, so the name is refused even with matching passwords.
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "alice", "userPass1", "a", "userPass2", "a").contains("A user of this name exists already."));
		assertTrue(browser.submit(page, "submit_0", "userNameElem", "carol", "userPass1", "a", "userPass2", "a").contains(SAVED));
	}
}
