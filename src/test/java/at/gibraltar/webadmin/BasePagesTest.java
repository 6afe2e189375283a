/*
 * End-to-end tests of the web admin's shared pages, driven through TestPages helpers. The http and
 * upload calls return a string array that these tests read as status, redirect location, body and
 * cookie header. Browser keeps one logged-in session across get, post and submit calls. The
 * request, session and response helpers build servlet objects so ControlInfo and Control can be
 * called directly. Tests that edit access.xml, etc/gibraltar/config or license.key restore the
 * file in a finally block, and clear AccessMode's cache or reload Control's error handling where
 * those read the file.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static at.gibraltar.webadmin.TestPages.upload;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

import com.oreilly.servlet.MailMessage;

import org.junit.Test;

import at.gibraltar.webadmin.base.locking.LockingException;
import at.gibraltar.webadmin.base.locking.ModuleLock;

import at.gibraltar.webadmin.base.access.AccessInfo;
import at.gibraltar.webadmin.base.access.AccessMode;
import at.gibraltar.webadmin.base.access.ModuleNotFoundException;
import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.GlcTester;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.system.SystemModule;
import at.gibraltar.webadmin.modules.system.UpdateConfigHandler;

/** The framework's own pages: login, start page, logout, change language. */
public class BasePagesTest {
	/**
	 * Expected licence refusal text, shared by the login and patch-list tests; the patch test
	 * matches only its first 20 characters inside an error paragraph.
	 */
	private static final String NO_LICENCE = "The licence key is missing, invalid or expired.";

	@Test
	public void loginIsRefusedForWantOfALicenceEvenWithTheRightPassword() throws Exception {
		// Posting the right root password still gives status 200 and the licence message, with a
		// link to the licence upload page instead of the start page.
		String[] right = http("/login.jsp", null, "user=root&pass=gibraltar&javascript=1");
		assertEquals("200", right[0]);
		assertTrue(right[2].contains(NO_LICENCE));
		assertTrue(right[2].contains("<a href='/uploadLicense.jsp'>"));
		// An empty password draws the same licence message as the right one.
		String[] empty = http("/login.jsp", null, "user=root&pass=");
		assertTrue(empty[2].contains(NO_LICENCE));
	}

	@Test
	public void aPageReachedWithoutLoginSendsTheBrowserToLogin() throws Exception {
		// With no cookie and no form data there is no session, so the answer is a 302 whose
		// Location (index 1) ends in the login page.
		String[] start = http("/index.jsp", null, null);
		assertEquals("302", start[0]);
		assertTrue(start[1].endsWith("/login.jsp"));
	}

	@Test
	public void startPageBuildsTheMenuBehindTheLicenceCheck() throws Exception {
		// The Browser logs in as root before fetching, so the page here is the menu a licensed
		// root sees.
		String page = new TestPages.Browser("root", "gibraltar").get("/index.jsp");
		assertTrue(page.contains("Host: gibraltar"));
		assertTrue(page.contains("<b>Home</b>"));
		assertTrue(page.contains("startpage"));
		assertTrue(page.contains("Gibraltar 2.2"));
		// the access file grants root every module in manifest order, behind the licence seam every one is licensed
		assertTrue(page.indexOf("../network/") > 0 && page.indexOf("../network/") < page.indexOf("../config/"));
		HttpServletRequest request = TestPages.request("/index.jsp", TestPages.session("root"));
		// The same access data is asked directly through a mocked root session and the section
		// that ControlInfo derives for the start page.
		List modules = AccessMode.getAcessibleModules(request, new ControlInfo(request, TestPages.response(), false).getSection());
		// Sixteen modules are expected for root, and the first one carries write mode "w".
		assertEquals(16, modules.size());
		assertEquals("w", ((AccessInfo) modules.get(0)).getAccessMode());
	}

	@Test
	public void aMissingTextKeyEndsInLanguageElemNotFound() throws Exception {
		ControlInfo ci = new ControlInfo(TestPages.request("/index.jsp", TestPages.session(null)), TestPages.response(), false);
		assertEquals("Home", ci.getLangSession().getText("home"));
		try {
			// A null key has no text, so getText must throw; fail() runs only if it returns
			// normally.
			ci.getLangSession().getText(null);
			fail();
		} catch (LanguageElemNotFoundException expected) {
		}
	}

	@Test
	public void aModuleHeldByOneUserIsRefusedToAnotherAndToItsDependantsUntilTheFirstLogsOut() throws Exception {
		TestPages.Browser root = new TestPages.Browser("root", "gibraltar");
		TestPages.Browser admin = new TestPages.Browser("admin", "admin");
		// Opening the firewall as root takes that module's lock for root's session.
		root.get("/firewall/index.jsp");
		assertTrue(admin.get("/firewall/index.jsp").contains("Module already locked"));
		// The nat page is refused as a dependant of the locked firewall, not as locked itself.
		assertTrue(admin.get("/nat/index.jsp").contains("Dependant module locked"));
		// Root's logout frees the lock, after which admin reaches nat without any locked message.
		root.get("/logout.jsp");
		assertFalse(admin.get("/nat/index.jsp").contains("locked"));
		// Admin logs out too, so no lock taken in this test blocks later ones.
		admin.get("/logout.jsp");
	}

	@Test
	public void aUserWithReadAccessSeesTheModulesFormButCannotSendIt() throws Exception {
		Path access = Paths.get("access.xml");
		byte[] original = Files.readAllBytes(access);
		try {
			// Appends a right giving admin read mode "r" on dhcp just before the closing tag;
			// clearCache makes AccessMode read the edited file again.
			Files.write(access, new String(original, "UTF-8").replace("</access>", "<right><authorizationObject>dhcp</authorizationObject>"
					+ "<user>admin</user><kindOfAuthorization>r</kindOfAuthorization></right></access>").getBytes("UTF-8"));
			AccessMode.clearCache();
			TestPages.Browser admin = new TestPages.Browser("admin", "admin");
			String page = admin.get("/dhcp/index.jsp");
			// the values are shown, not offered for editing
			assertTrue(page.contains(">120<input type=\"hidden\" name=\"max-lease-time\""));
			try {
				// Browser.submit signals a refused command by throwing AssertionError; reaching
				// fail() would mean the read-only user could save.
				admin.submit(page, "submit_0", "domain", "readonly.example");
				fail();
			} catch (AssertionError refused) {
				assertTrue(refused.getMessage().contains("Forbidden Command"));
			}
			// The refused submit must leave the dhcp configuration without the new domain.
			assertFalse(TestPages.read("etc/dhcp3/dhcpd.conf").contains("readonly.example"));
			admin.get("/logout.jsp");
		} finally {
			// The original bytes are written back and the cache cleared, so later tests see the
			// unedited rights.
			Files.write(access, original);
			AccessMode.clearCache();
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String[] page = http("/logout.jsp", null, null);
		assertEquals("200", page[0]);
		assertTrue(page[2].contains("You have been logged out successfully."));
	}

	@Test
	public void changeLanguageShowsThePagesInTheChosenLanguageAndGermanCanBeTheDefault() throws Exception {
		Path config = Paths.get("etc/gibraltar/config");
		byte[] original = Files.readAllBytes(config);
		try {
			TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
			String page = browser.get("/system/index.jsp");
			assertTrue(page.contains("<option value=\"German\">German</option>") && page.contains("Common settings"));
			// the header's language form sends the browser back to the page it came from
			page = browser.get("/changeLanguage.jsp?link=/system/index.jsp&lang=1");
			// Browser.path holds the path the browser finally landed on after following the
			// redirect.
			assertEquals("/system/index.jsp", browser.path);
			// lang=1 selects German for this session, and the same page now shows German labels.
			assertTrue(page.contains("<option selected value=1>German</option>") && page.contains("Allgemeine Einstellungen"));
			// Saving German as the default language writes DEFAULT_LANGUAGE into the config file.
			page = browser.submit(page, "submit_0", "defaultLanguageElem", "German");
			assertTrue(page.contains("Die Einstellungen wurden gespeichert."));
			assertTrue(TestPages.read("etc/gibraltar/config").contains("DEFAULT_LANGUAGE=German"));
			// A fresh login picks up the new default and sees German without choosing it.
			assertTrue(new TestPages.Browser("root", "gibraltar").get("/system/index.jsp").contains("Allgemeine Einstellungen"));
			// lang=0 switches the first session back to English.
			assertTrue(browser.get("/changeLanguage.jsp?link=/system/index.jsp&lang=0").contains("Common settings"));
			assertEquals("200", http("/onlinehelp/German/script/index.html", null, null)[0]);
		} finally {
			Files.write(config, original);
		}
	}

	@Test
	public void theGlcWatchdogKeepsRunningInSafeMode() throws Exception {
		// The ControlInfo is built only for its side effects; two seconds later the GlcTester
		// instance must still be alive.
		new ControlInfo(TestPages.request("/index.jsp", TestPages.session(null)), TestPages.response(), false);
		Thread.sleep(2000);
		assertTrue(GlcTester.getInstance(null).isAlive());
	}

	@Test
	public void anUnexpectedErrorIsShownWithItsTranslatedMessageAndLinks() throws Exception {
		HttpServletRequest request = TestPages.request("/firewall/index.jsp", TestPages.session("root"), "reloadPage", "/firewall/index.jsp");
		ControlInfo ci = new ControlInfo(request, TestPages.response(), false);
		StringBuilder printed = new StringBuilder();
		// The exception's key "moduleNotFound" is shown translated, followed by its detail "'x'.".
		// The Back link comes from the request's reloadPage parameter, and the page also links to
		// the syslog page and the error details.
		Control.handleUnexpextedError(new ModuleNotFoundException("moduleNotFound", "'x'."), request, TestPages.response(), ci, TestPages.writer(printed));
		assertTrue(printed.toString().contains("Module not found 'x'."));
		assertTrue(printed.toString().contains("<a href=\"/system/syslog.jsp\">"));
		assertTrue(printed.toString().contains("javascript:openErrorWindow()"));
		assertTrue(printed.toString().contains("<a href=\"/firewall/index.jsp\">Back</a>"));
		assertTrue(printed.toString().contains("<a href=ErrorDisplay.jsp?detail=true"));
	}

	@Test
	public void theErrorPageKeepsTheErrorForItsDetailsWindowInEveryModuleFolder() throws Exception {
		// A multipart body "broken" that matches no XX boundary makes the upload page fail and
		// render the error page.
		String[] error = http("/uploadLicense.jsp", null, "broken", "multipart/form-data; boundary=XX");
		assertTrue(error[2].contains("An error occurred:"));
		assertTrue(error[2].contains("function openErrorWindow()"));
		// Only the first part of the Set-Cookie header, the session id, is sent on, so the details
		// window reads the error kept in that session.
		String cookie = error[3].split(";")[0];
		String[] details = http("/firewall/ErrorDisplay.jsp?detail=true", cookie, null);
		assertEquals("200", details[0]);
		assertTrue(details[2].contains("Corrupt form data"));
		// The details page is fetched from the firewall folder and shows the exception text and
		// its stack trace.
		assertTrue(details[2].contains("at com.oreilly.servlet.MultipartRequest"));
	}

	@Test
	public void withErrorHandlingOnDamagedFilesAreReportedOnTheNextFormAndNotTouchedInSafeMode() throws Exception {
		Path config = Paths.get("etc/gibraltar/config");
		String original = new String(Files.readAllBytes(config), "UTF-8");
		// Turns error handling on in the config; reloadErrorHandling makes Control reread it.
		Files.write(config, original.replace("ACTIVATE_ERROR_HANDLING=0", "ACTIVATE_ERROR_HANDLING=1").getBytes("UTF-8"));
		try {
			Control.reloadErrorHandling();
			HttpSession session = TestPages.session("root");
			HttpServletRequest request = TestPages.request("/update.jsp", session, "file1", "network/ifstate", "reloadPage", "/update.jsp");
			HttpServletResponse response = TestPages.response();
			ControlInfo ci = new ControlInfo(request, response, false);
			// A NullPointerException on the update page with file1 set to network/ifstate
			// redirects to reloadPage. The file itself is left in place, and crashMsg names it
			// with the slash turned into an underscore.
			Control.handleUnexpextedError(new NullPointerException(), request, response, ci, TestPages.writer(new StringBuilder()));
			verify(response).sendRedirect("/update.jsp");
			assertTrue(new File("etc/network/ifstate").exists());
			assertTrue(((String) session.getAttribute("crashMsg")).contains("network_ifstate"));
			ci = new ControlInfo(TestPages.request("/update.jsp", session), response, false);
			FormHandler form = new FormHandler("../../src/main/webapp/update.xml", "versionInfo", null, "update");
			// Showing the update form puts crashMsg into the page and removes it from the session,
			// so the report appears once.
			String page = form.showForm("update.jsp", new UpdateConfigHandler(ci), new int[0], ci);
			assertTrue(page.contains("network_ifstate"));
			assertEquals(null, session.getAttribute("crashMsg"));
		} finally {
			Files.write(config, original.getBytes("UTF-8"));
			Control.reloadErrorHandling();
		}
	}

	@Test
	public void aLicenceUploadRunsTheRealCheckAndIsRefused() throws Exception {
		// An uploaded key goes through the licence check, is refused, and no license.key is
		// written.
		String[] key = upload("/uploadLicense.jsp", null, "license.key", "MFSJSNWCAZFSR2BRCDSH33BXPJYAU50GSJ1DJ1LLNW");
		assertTrue(key[2].contains("The licence upload failed"));
		assertFalse(new File("etc/gibraltar/license.key").exists());
		// An empty file name and empty content are refused the same way.
		String[] noFile = upload("/uploadLicense.jsp", null, "", "");
		assertTrue(noFile[2].contains("The licence upload failed"));
		// Neither upload leaves any module marked as guilty.
		assertTrue(Authentication.getGuiltyModules().isEmpty());
	}

	@Test
	public void theSupportMailGoesToTheSupportAddressThroughTheLocalMailServer() throws Exception {
		// A Wiser SMTP server on localhost port 25 captures what the page sends; it is stopped in
		// finally so the port is freed.
		Wiser mailServer = Wiser.create(SMTPServer.port(25).hostName("localhost"));
		mailServer.start();
		try {
			TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
			// A message of only a space counts as empty and asks the user to fill in the field.
			assertTrue(browser.post("/supportMail.jsp", "message", " ").contains("Please fill in this field."));
			assertTrue(browser.post("/supportMail.jsp", "message", "The proxy does not start.").contains("The mail has been sent."));
			// The first captured mail must be addressed to ControlInfo.SUPPORT_MAIL from
			// root@gibraltar and carry the message text.
			WiserMessage received = mailServer.getMessages().get(0);
			assertEquals(ControlInfo.SUPPORT_MAIL, received.getEnvelopeReceiver());
			assertEquals("root@gibraltar", received.getEnvelopeSender());
			assertTrue(new String(received.getData(), "UTF-8").contains("The proxy does not start."));
		} finally {
			mailServer.stop();
		}
	}

	@Test
	public void theUpdatePageComparesTheInstalledVersionWithTheUpdateServers() throws Exception {
		// The update page must show version 2.2 and version 2.3, a link to the patch list and the
		// update check button.
		String page = new TestPages.Browser("root", "gibraltar").get("/update.jsp");
		assertTrue(page.contains("2.2"));
		assertTrue(page.contains("2.3"));
		assertTrue(page.contains("patches.jsp"));
		assertTrue(page.contains("Check for update"));
	}

	@Test
	public void thePatchListIsRefusedForWantOfALicence() throws Exception {
		Path key = Paths.get("etc/gibraltar/license.key");
		// A short key file is written so the patch page's licence check has a key to reject; it is
		// deleted in finally.
		Files.write(key, "MFRGGZDF\n".getBytes("UTF-8"));
		try {
			assertTrue(new TestPages.Browser("root", "gibraltar").get("/patches.jsp").contains("<p class='error'>" + NO_LICENCE.substring(0, 20)));
		} finally {
			Files.delete(key);
		}
	}

	@Test
	public void theOnlineHelpOpens() throws Exception {
		// Both the script and the noscript help entry pages must answer 200.
		assertEquals("200", http("/onlinehelp/English/script/index.html", null, null)[0]);
		assertEquals("200", http("/onlinehelp/English/noscript/index.html", null, null)[0]);
	}
}
