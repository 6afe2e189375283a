package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import at.gibraltar.webadmin.base.access.AccessInfo;
import at.gibraltar.webadmin.base.access.AccessMode;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.GlcTester;

/** The framework's own pages: login, start page, logout, change language. */
public class BasePagesTest {
	private static final String NO_LICENCE = "The licence key is missing, invalid or expired.";

	@Test
	public void loginIsRefusedForWantOfALicenceEvenWithTheRightPassword() throws Exception {
		String[] right = http("/login.jsp", null, "user=root&pass=gibraltar&javascript=1");
		assertEquals("200", right[0]);
		assertTrue(right[2].contains(NO_LICENCE));
		assertTrue(right[2].contains("<a href='/uploadLicense.jsp'>"));
		String[] empty = http("/login.jsp", null, "user=root&pass=");
		assertTrue(empty[2].contains(NO_LICENCE));
	}

	@Test
	public void aPageReachedWithoutLoginSendsTheBrowserToLogin() throws Exception {
		String[] start = http("/index.jsp", null, null);
		assertEquals("302", start[0]);
		assertTrue(start[1].endsWith("/login.jsp"));
	}

	@Test
	public void startPageBuildsTheMenuBehindTheLicenceCheck() throws Exception {
		HttpServletRequest request = TestPages.request("/index.jsp", TestPages.session("root"));
		ControlInfo ci = new ControlInfo(request, TestPages.response(), false);
		String page = Control.openHtml(ci) + Control.getStartpage() + Control.closeHtml();
		assertTrue(page.contains("Host: gibraltar"));
		assertTrue(page.contains("<b>Home</b>"));
		assertTrue(page.contains("startpage"));
		assertTrue(page.contains("Gibraltar 2.2"));
		// the access file grants root every module in manifest order; the licence allows none
		List modules = AccessMode.getAcessibleModules(request, ci.getSection());
		assertEquals(16, modules.size());
		assertEquals("network", ((AccessInfo) modules.get(0)).getName());
		assertEquals("w", ((AccessInfo) modules.get(0)).getAccessMode());
		assertFalse(page.contains("../network/"));
	}

	@Test
	public void aMissingTextKeyEndsInLanguageElemNotFound() throws Exception {
		ControlInfo ci = new ControlInfo(TestPages.request("/index.jsp", TestPages.session(null)), TestPages.response(), false);
		assertEquals("Home", ci.getLangSession().getText("home"));
		try {
			ci.getLangSession().getText(null);
			fail();
		} catch (LanguageElemNotFoundException expected) {
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		String[] page = http("/logout.jsp", null, null);
		assertEquals("200", page[0]);
		assertTrue(page[2].contains("You have been logged out successfully."));
	}

	@Test
	public void changeLanguageSendsTheBrowserToTheLink() throws Exception {
		String[] page = http("/changeLanguage.jsp?lang=0&link=/logout.jsp", null, null);
		assertEquals("302", page[0]);
		assertTrue(page[1].endsWith("/logout.jsp"));
	}

	@Test
	public void theGlcWatchdogKeepsRunningInSafeMode() throws Exception {
		new ControlInfo(TestPages.request("/index.jsp", TestPages.session(null)), TestPages.response(), false);
		Thread.sleep(2000);
		assertTrue(GlcTester.getInstance(null).isAlive());
	}
}
