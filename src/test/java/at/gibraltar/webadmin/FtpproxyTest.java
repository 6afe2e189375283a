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

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpSession;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.ftpproxy.Ftpproxy;
import at.gibraltar.webadmin.modules.ftpproxy.FtpproxyConfigHandler;

/** ftpproxy/index.jsp (frox, outgoing), incoming.jsp (ftp-proxy) and the ClamAV switch. */
public class FtpproxyTest {
	private static final String[] FILES = { "etc/network/firewall.sh", "etc/frox.conf", "etc/ftp-proxy.conf", "etc/init.d/running" };
	private final HttpSession session = TestPages.session("root");
	private final Ftpproxy ftpproxy = new Ftpproxy();

	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(FILES);

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/ftpproxy/" + page, session, params);
	}

	/** The outgoing page shown and submitted with the changes; the error key of the save, or null. */
	private String saveOutgoing(String... changes) throws Exception {
		ControlInfo ci = page("index.jsp");
		FtpproxyConfigHandler handler = new FtpproxyConfigHandler(ci);
		FormHandler form = form("ftpproxy/index.xml");
		String html = form.showForm("index.jsp", handler, new int[0], ci);
		for (int i = 1; i <= handler.getNrOfInterfaces(); i++) html += handler.getValue("interfaceName_1_" + i);
		ci = page("index.jsp", post(html, changes));
		assertTrue(valid(form, ci));
		return error(ftpproxy.saveFroxValues(handler, ci.getRequest(), handler.getNrOfInterfaces(), ci));
	}

	private static String error(at.gibraltar.webadmin.base.datainput.ErrorMsgHandler errors) {
		return errors == null ? null : TestPages.error(errors);
	}

	@Test
	public void theOutgoingProxyGetsItsPortRedirectsScannerAndCache() throws Exception {
		assertEquals("discSizeError", saveOutgoing("activateLocalCache", "1", "discCacheSize", "", "button_submit_0", "Save", "identifier", "1"));
		assertNull(saveOutgoing("portElem", "2200", "interfaceName_1_1", "lan", "virusScanner", "clamav", "activateLocalCache", "1",
				"discCacheSize", "500", "button_submit_0", "Save", "identifier", "1"));
		String frox = read("etc/frox.conf");
		assertTrue(frox.contains("Port 2200\n"));
		assertTrue(frox.contains("VirusScanner '\"/usr/bin/clamscan\" \"%s\"'"));
		assertTrue(frox.contains("CacheSize 500\n"));
		String script = read("etc/network/firewall.sh");
		assertTrue(script.contains("iptables -t nat -A PREROUTING -i lan -p TCP --dport 21 -j REDIRECT --to-ports 2200"));
		assertTrue(script.contains("-A INPUT -i lan -p TCP --dport 2200 -j ACCEPT"));
		assertFalse(script.contains("--to-ports 2121"));
	}

	@Test
	public void theIncomingProxyForwardsToItsServerUntilTheOutgoingOneIsSavedAgain() throws Exception {
		ControlInfo ci = page("incoming.jsp");
		FtpproxyConfigHandler handler = new FtpproxyConfigHandler(ci);
		FormHandler form = form("ftpproxy/incoming.xml");
		String html = form.showForm("incoming.jsp", handler, new int[0], ci);
		assertTrue(html.contains("value=\"192.168.1.20\""));
		assertFalse(valid(form, page("incoming.jsp", post(html, "destPort", "99999", "button_submit_0", "Save", "identifier", "1"))));
		ci = page("incoming.jsp", post(html, "destAddress", "192.0.2.30", "destTransferMode", "passive", "button_submit_0", "Save", "identifier", "1"));
		assertTrue(valid(form, ci));
		assertNull(ftpproxy.saveValues(handler, ci.getRequest(), ci));
		String conf = read("etc/ftp-proxy.conf");
		assertTrue(conf.contains("\nDestinationAddress\t192.0.2.30\n"));
		assertTrue(conf.contains("\n#@ AllowTransProxy\tyes\n"));
		assertEquals("incoming", new FtpproxyConfigHandler(ci).getValue("currentDirection"));
		assertNull(saveOutgoing("button_submit_0", "Save", "identifier", "1"));
		assertTrue(read("etc/ftp-proxy.conf").contains("\n#@ DestinationAddress\t192.0.2.30\n"));
		assertEquals("outgoing", new FtpproxyConfigHandler(ci).getValue("currentDirection"));
	}

	@Test
	public void aRunningClamavDaemonIsUsedThroughItsWrapper() throws Exception {
		saveOutgoing("virusScanner", "clamav", "button_submit_0", "Save", "identifier", "1");
		Files.write(Paths.get("etc/init.d/running"), (read("etc/init.d/running") + "clamav-daemon\n").getBytes());
		Ftpproxy.useClamAVDaemon(page("index.jsp"));
		assertTrue(read("etc/frox.conf").contains("VirusScanner '\"/etc/p3scan/clamdscan.wrapper\" \"%s\"'"));
	}
}
