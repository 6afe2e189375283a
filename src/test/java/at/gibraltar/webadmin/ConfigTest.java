/*
 * Drives the configuration pages through a logged-in TestPages.Browser and checks both the HTML
 * they return and the text written to etc/gibraltar/config. Each test fetches a page and submits a
 * named button with field overrides. A refused page is passed into the next submit, so its other
 * values carry over. The download test creates the archive file itself and deletes it again, so
 * the error branch of downloadConfig.jsp can be checked afterwards.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.modules.config.DownloadBean;

/** config/index.jsp, save.jsp, load.jsp, downloadConfig.jsp: saving, loading and downloading the configuration. */
public class ConfigTest {
	/**
	 * The rule is given the configuration file that the save test rewrites.
	 */
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles("etc/gibraltar/config");
	private final TestPages.Browser browser;

	/**
	 * JUnit builds a new instance for each test method, so every test starts with its own Browser.
	 */
	public ConfigTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theSaveSettingsAreShownAndSaved() throws Exception {
		// no floppy drive on this machine: the drive select offers none
		String page = browser.get("/config/index.jsp");
		assertTrue(page.contains("value=\"floppy\" checked name=\"SAVE_TARGET\""));
		assertTrue(page.contains("<option value=\"no_floppy\"></option></select>"));

		// An address without an at sign must be refused; the next submit starts from this refused
		// page, so SAVE_TARGET stays email.
		String refused = browser.submit(page, "submit_0", "SAVE_TARGET", "email", "SAVE_TARGET_EMAIL", "backup at example");
		assertFalse(refused.contains(SAVED));
		String saved = browser.submit(refused, "submit_0", "SAVE_TARGET_EMAIL", "backup@example.org", "SAVE_AUTOFORMAT", "1");
		assertTrue(saved.contains(SAVED));
		String config = TestPages.read("etc/gibraltar/config");
		assertTrue(config.contains("\nSAVE_TARGET=email\n"));
		assertTrue(config.contains("\nSAVE_TARGET_EMAIL=backup@example.org\n"));
		assertTrue(config.contains("\nSAVE_TARGET_FLOPPY=\n"));
		// A checked SAVE_AUTOFORMAT box sent as 1 is written as yes, while SAVE_SHUTDOWN, not
		// sent, is written as no and the unused floppy field is written empty.
		assertTrue(config.contains("\nSAVE_AUTOFORMAT=yes\n"));
		assertTrue(config.contains("\nSAVE_SHUTDOWN=no\n"));
		// the floppy target passes when the configuration fits on a floppy
		assertTrue(browser.submit(browser.get("/config/index.jsp"), "submit_0", "SAVE_TARGET", "floppy").contains(SAVED));
	}

	@Test
	public void theConfigurationIsSavedAndLoadedAndThePagesLeadToEachOther() throws Exception {
		String page = browser.get("/config/save.jsp");
		assertTrue(browser.submit(page, "submitSave_0", "radio", "usb").contains(SAVED));
		assertTrue(browser.submit(browser.get("/config/save.jsp"), "submitSave_0", "radio", "hdd").contains("Prepare hdd first"));
		// A null value leaves the radio group unsent, which must yield the missing-target message
		// rather than a save.
		assertTrue(browser.submit(browser.get("/config/save.jsp"), "submitSave_0", "radio", null).contains("No save target has been selected."));
		// the navigation forms under each page post to the other pages
		assertTrue(browser.get("/config/save.jsp").contains("<form method=\"POST\" action=\"load.jsp\">"));
		// The load page is reached through the navigation form's button, as a user on save.jsp
		// would reach it.
		page = browser.post("/config/load.jsp", "load", "Load config");
		assertTrue(page.contains("value=\"source\" name=\"radio\""));
		assertTrue(browser.submit(page, "submitLoad_0", "radio", "source").contains("The configuration has been loaded."));
		assertTrue(browser.submit(browser.get("/config/load.jsp"), "submitLoad_0", "radio", null).contains("No load source has been selected."));
	}

	@Test
	public void theDownloadStreamsTheArchiveThatIsThere() throws Exception {
		// The archive must exist before the download button is pressed; the finally block removes
		// it even when an assertion fails.
		Files.write(Paths.get(DownloadBean.FILE), "an archive".getBytes("UTF-8"));
		try {
			// The submit returns the raw body of the download, so the whole response must equal
			// the bytes written above.
			assertEquals("an archive", browser.submit(browser.get("/config/save.jsp"), "download_0"));
			assertEquals("/config/downloadConfig.jsp", browser.path);
		} finally {
			new File(DownloadBean.FILE).delete();
		}
		// With the file gone, the same page must render an error paragraph instead of streaming.
		assertTrue(browser.get("/config/downloadConfig.jsp").contains("<p class='error'>"));
	}
}
