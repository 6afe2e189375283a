package at.gibraltar.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.dyndns.DynDns;
import at.gibraltar.webadmin.modules.dyndns.DynDnsConfigHandler;

/** dyndns/index.jsp: the ddclient account. */
public class DyndnsTest {
	private static final Path CONF = Paths.get("etc/ddclient.conf");
	private static final Path DEFAULTS = Paths.get("etc/default/ddclient");

	@Test
	public void theAccountIsShownAndSavedAndABadIntervalIsRefused() throws Exception {
		String original = new String(Files.readAllBytes(CONF), "UTF-8");
		// a comment that names the password line must not move the host line
		Files.write(CONF, ("# the password line must precede the host\n" + original).getBytes("UTF-8"));
		HttpSession session = TestPages.session("root");
		ControlInfo ci = new ControlInfo(TestPages.request("/dyndns/index.jsp", session), TestPages.response(), false);
		DynDns dyndns = new DynDns();
		DynDnsConfigHandler handler = new DynDnsConfigHandler(ci);
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "dyndns/index.xml", "dyndns", dyndns.getCardList(ci.getFile(), ci), "1");
		String page = form.showForm("index.jsp", handler, new int[0], ci);
		assertTrue(page.contains("value=\"myhost.dyndns.org\""));
		assertTrue(page.contains("value=\"mylogin\""));
		assertTrue(page.contains("value=\"5\""));
		assertTrue(page.contains("192.0.2.10"));

		String[] bad = { "server", "new.dyndns.org", "loginElem", "newlogin", "passwordElem", "newsecret",
				"daemon_interval", "ten", "button_submit_0", "Save", "identifier", "1" };
		ci = new ControlInfo(TestPages.request("/dyndns/index.jsp", session, bad), TestPages.response(), false);
		assertFalse(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));

		String[] good = bad.clone();
		good[7] = "10";
		ci = new ControlInfo(TestPages.request("/dyndns/index.jsp", session, good), TestPages.response(), false);
		assertTrue(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
		assertNull(dyndns.saveBasicValues(handler, ci.getRequest(), ci));
		String conf = new String(Files.readAllBytes(CONF), "UTF-8");
		assertTrue(conf.contains("\nlogin=newlogin\npassword=newsecret\nnew.dyndns.org\n"));
		String defaults = new String(Files.readAllBytes(DEFAULTS), "UTF-8");
		assertTrue(defaults.contains("run_ipup=\"false\""));
		assertTrue(defaults.contains("daemon_interval=600"));
		assertEquals("10", new DynDnsConfigHandler(ci).getValue("daemon_interval"));
	}
}
