/*
 * Takes the SSL tunnel page through a cycle of adding a tunnel, being refused, saving and
 * deleting, and checks the tunnel lines in inetd.conf, which KeptFiles restores afterwards.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;

import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** SSL/index.jsp: the SSL tunnels in inetd.conf. */
public class SSLTest {
	private static final String INETD = "etc/inetd.conf";
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles(INETD);

	@Test
	public void tunnelsAreListedAddedChangedAndDeleted() throws Exception {
		TestPages.Browser browser = new TestPages.Browser("root", "gibraltar");
		String page = browser.get("/SSL/index.jsp");
		assertTrue(page.contains("value=\"192.0.2.10\""));

		// add a row: a row action, so the page shows the form again with two rows
		page = browser.submit(page, "insert_1_0", "localPort_1_1", "https");
		// The inserted row's fields are numbered 2, after the existing row 1.
		assertTrue(page.contains("name=\"redirectIP_1_2\""));

		// a custom service without its port is refused and nothing is written
		String refused = browser.submit(page, "submit_0", "localPort_1_1", "CUSTOM", "costumPort_1_1", "", "localPort_1_2", "imaps",
				"redirectIP_1_2", "192.0.2.20", "redirectPort_1_2", "143");
		assertTrue(refused.contains("Please enter the custom port."));
		// The refusal comes before anything is written, so the second row's address is not in the
		// file yet.
		assertFalse(read(INETD).contains("192.0.2.20"));

		// The refused page still holds the values posted before, so only the missing port needs
		// adding.
		assertTrue(browser.submit(refused, "submit_0", "costumPort_1_1", "8443").contains(SAVED));
		String inetd = read(INETD);
		// The lines before the tunnels stay in place and in order.
		assertTrue(inetd.startsWith("# inetd.conf of the stand-in appliance\ntime\tstream"));
		// Each tunnel line runs sslwrap through tcpd with the row's target address and port. A
		// custom port takes the place of the service name in the first column.
		assertTrue(inetd.contains("\n8443\tstream\ttcp\tnowait\troot\t/usr/sbin/tcpd\t/usr/sbin/sslwrap\t-cert\t/etc/sslwrap/server.pem\t-addr\t192.0.2.10\t-port\t443\n"));
		assertTrue(inetd.contains("\nimaps\tstream\ttcp\tnowait\troot\t/usr/sbin/tcpd\t/usr/sbin/sslwrap\t-cert\t/etc/sslwrap/server.pem\t-addr\t192.0.2.20\t-port\t143\n"));

		// delete both rows and save
		page = browser.submit(browser.get("/SSL/index.jsp"), "remove_1_1");
		// After the first removal the old row 2 becomes row 1, so the same button removes it too.
		page = browser.submit(page, "remove_1_1");
		assertFalse(page.contains("name=\"redirectIP_1_1\""));
		assertTrue(browser.submit(page, "submit_0").contains(SAVED));
		assertFalse(read(INETD).contains("sslwrap"));
		assertTrue(read(INETD).contains("time\tstream"));
	}
}
