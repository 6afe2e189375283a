package at.gibraltar.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.SSL.SSL;
import at.gibraltar.webadmin.modules.SSL.SSLConfigHandler;

/** SSL/index.jsp: the sslwrap tunnels of inetd.conf. */
public class SSLTest {
	private final HttpSession session = TestPages.session("root");

	private ControlInfo page(String... params) throws Exception {
		return new ControlInfo(TestPages.request("/SSL/index.jsp", session, params), TestPages.response(), false);
	}

	private static String inetd() throws Exception {
		return new String(Files.readAllBytes(Paths.get("etc/inetd.conf")), "UTF-8");
	}

	@Test
	public void tunnelsAreListedAddedChangedAndDeleted() throws Exception {
		ControlInfo ci = page();
		SSL ssl = new SSL();
		SSLConfigHandler handler = new SSLConfigHandler(ci);
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "SSL/index.xml", "sslTunnel", ssl.getCardList(ci.getFile(), ci), "1");
		String page = form.showForm("index.jsp", handler, new int[] { handler.getEntries() }, ci);
		assertTrue(page.contains("value=\"192.0.2.10\""));

		// add a row: a row action, so the page shows the form again with two rows
		ci = page("localPort_1_1", "https", "redirectIP_1_1", "192.0.2.10", "redirectPort_1_1", "443",
				"button_insert_1_0", "Add", "identifier", "1");
		assertFalse(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
		assertEquals(2, form.getMultiplicity()[0]);

		// a custom service without its port is refused and nothing is written
		String[] rows = { "localPort_1_1", "CUSTOM", "costumPort_1_1", "", "redirectIP_1_1", "192.0.2.10",
				"redirectPort_1_1", "443", "localPort_1_2", "imaps", "redirectIP_1_2", "192.0.2.20",
				"redirectPort_1_2", "143", "button_submit_0", "Save", "identifier", "1" };
		ci = page(rows);
		assertTrue(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
		ErrorMsgHandler errors = ssl.saveBasicValues(form.getMultiplicity()[0], handler, ci.getRequest(), ci);
		assertEquals("customPortMissing", ((ErrorMsgHandler.Error) errors.getErrorVec().get(0)).error);
		assertFalse(inetd().contains("192.0.2.20"));

		rows[3] = "8443";
		ci = page(rows);
		assertTrue(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
		assertNull(ssl.saveBasicValues(form.getMultiplicity()[0], handler, ci.getRequest(), ci));
		String inetd = inetd();
		assertTrue(inetd.startsWith("# inetd.conf of the stand-in appliance\ntime\tstream"));
		assertTrue(inetd.contains("\n8443\tstream\ttcp\tnowait\troot\t/usr/sbin/tcpd\t/usr/sbin/sslwrap\t-cert\t/etc/sslwrap/server.pem\t-addr\t192.0.2.10\t-port\t443\n"));
		assertTrue(inetd.contains("\nimaps\tstream\ttcp\tnowait\troot\t/usr/sbin/tcpd\t/usr/sbin/sslwrap\t-cert\t/etc/sslwrap/server.pem\t-addr\t192.0.2.20\t-port\t143\n"));
		assertEquals(2, new SSLConfigHandler(ci).getEntries());

		// delete both rows and save
		ci = page("button_remove_1_1", "Delete", "identifier", "1");
		form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1");
		ci = page("button_remove_1_1", "Delete", "identifier", "1");
		form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1");
		assertEquals(0, form.getMultiplicity()[0]);
		HttpServletRequest save = page("button_submit_0", "Save", "identifier", "1").getRequest();
		assertNull(ssl.saveBasicValues(form.getMultiplicity()[0], new SSLConfigHandler(ci), save, ci));
		assertFalse(inetd().contains("sslwrap"));
		assertTrue(inetd().contains("time\tstream"));
	}
}
