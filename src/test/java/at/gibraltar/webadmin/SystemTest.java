/*
 * Checks the system pages through a logged-in Browser: the common settings and everything a new
 * host name reaches, heartbeat, the confirmed shutdown, reboot and disk actions, the root
 * password, the syslog view, crashed files, the disk choice and the licence page. Each save is
 * checked against the files it writes, and KeptFiles restores those files after each test. Several
 * tests submit from a refused page, which keeps the posted values. The password test checks the
 * result through Pam and sets the old password back, because every Browser logs in with it.
 */
package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.SAVED;
import static at.gibraltar.webadmin.TestPages.http;
import static at.gibraltar.webadmin.TestPages.upload;
import static at.gibraltar.webadmin.TestPages.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import at.gibraltar.webadmin.base.authentication.Pam;

/** system/index.jsp, syslog.jsp, crashedFiles.jsp, hdd.jsp, heartbeat.jsp and the licence page /uploadLicense.jsp. */
public class SystemTest {
	/**
	 * /etc/hostname is listed with a leading slash, so it is the absolute path; the other entries
	 * are relative to the working directory.
	 */
	@Rule
	public final TestPages.KeptFiles kept = new TestPages.KeptFiles("/etc/hostname", "etc/ppp/chap-secrets", "etc/ppp/pptpd-options",
			"etc/heartbeat/ha.cf", "etc/heartbeat/haresources", "etc/hosts", "etc/baron/iface.map", "etc/gibraltar/config", "etc/fstab",
			"etc/resolv.conf", "etc/postfix/main.cf", "etc/aliases", "etc/jetty/jetty.xml", "etc/network/firewall.sh");
	private final TestPages.Browser browser;

	public SystemTest() throws Exception {
		browser = new TestPages.Browser("root", "gibraltar");
	}

	@Test
	public void theCommonSettingsAreShownAndSavedAndANewHostNameReachesPptp() throws Exception {
		// the system module writes /etc/hostname: only in stubs/run.sh's namespace is that a stand-in
		assertEquals("gibraltar", read("/etc/hostname").trim());
		String page = browser.get("/system/index.jsp");
		assertTrue(page.contains("value=\"gibraltar\""));
		assertTrue(page.contains("value=\"443\""));
		assertTrue(page.contains("<option value=\"/Europe/Vienna\""));

		// Port 99999 is out of range, so the whole post is refused even though the other fields
		// are valid.
		String refused = browser.submit(page, "submit_0", "sysName", "fw2", "domain", "example.com", "zoneinfo", "/Europe/Vienna", "logMailElem",
				"ops@example.com", "mailIntervall", "4", "automaticUpdate", "1", "updateDay", "2", "updateTime", "3:00", "port", "99999");
		assertFalse(refused.contains(SAVED));
		// a blank host name or port is refused: the host name is the key of the pptp secrets
		refused = browser.submit(refused, "submit_0", "sysName", "", "port", "");
		assertTrue(refused.contains("Please fill in this field.") && !refused.contains(SAVED));
		// The refusals wrote nothing: the host name is still the old one.
		assertEquals("gibraltar", read("/etc/hostname").trim());
		// Posting from the refused page keeps the domain, mail, interval and update values of the
		// first attempt, so only the name and port need setting.
		assertTrue(browser.submit(refused, "submit_0", "sysName", "fw2", "port", "443").contains(SAVED));

		// Written without a trailing newline, which is why the earlier reads were trimmed.
		assertEquals("fw2", read("/etc/hostname"));
		assertTrue(read("etc/resolv.conf").startsWith("search example.com\n"));
		assertTrue(read("etc/postfix/main.cf").contains("myhostname=fw2.example.com"));
		assertTrue(read("etc/aliases").contains("root: ops@example.com"));
		assertTrue(read("etc/cron.d/logcheck").contains("\n0 */4 * * *"));
		assertEquals("0 3 */2 * * root /sbin/patchall-online \n", read("etc/cron.d/updateGibraltarFirewall"));
		assertTrue(read("etc/gibraltar/config").contains("DEFAULT_LANGUAGE=English"));
		// The new name reaches the PPTP secrets and options, and the heartbeat node list and
		// resources.
		assertTrue(read("etc/ppp/chap-secrets").contains("\nalice\tfw2\t\"secret1\"\t"));
		assertTrue(read("etc/ppp/pptpd-options").contains("name fw2"));
		assertTrue(read("etc/heartbeat/ha.cf").contains("\nnode\tfw2\nnode\tgibraltar2\n") && read("etc/heartbeat/haresources").equals("fw2\topenfence\n"));
	}

	@Test
	public void theHeartbeatSettingsAndTheInterfaceMapAreSaved() throws Exception {
		String page = browser.get("/system/heartbeat.jsp");
		assertTrue(page.contains("<option value=\"ttyS1\">") && page.contains("value=\"gibraltar2\""));
		// An address with only three parts is refused.
		assertFalse(browser.submit(page, "submit_0", "slaveIP", "192.0.2").contains(SAVED));
		page = browser.submit(browser.get("/system/heartbeat.jsp"), "insert_1_0");
		// A blank serial port writes the serial line commented out with an empty device. Row 3 is
		// the inserted row and maps the lan interface to eth2 with its MAC.
		String saved = browser.submit(page, "submit_0", "serial", " ", "slaveHostname", "backup", "slaveIP", "192.0.2.9", "mac_1_3", "02:fc:00:00:01:03",
				"master_1_3", "lan", "slave_1_3", "eth2");
		assertTrue(saved.contains(SAVED));
		// The whole ha.cf: ucast on lan to the slave address, then the nodes, with this host first
		// and the new slave second.
		assertEquals("# heartbeat ha.cf\n#serial\t/dev/\nucast\tlan\t192.0.2.9\nnode\tgibraltar\nnode\tbackup\n", read("etc/heartbeat/ha.cf"));
		assertTrue(read("etc/hosts").endsWith("192.0.2.9\tbackup\n"));
		assertTrue(read("etc/baron/iface.map").endsWith("wan\twan\t02:fc:00:00:01:02\nlan\teth2\t02:fc:00:00:01:03\n"));
	}

	@Test
	public void shutdownRebootAndDiskPreparationAreConfirmedFirstAndACancelShowsTheStoredSettings() throws Exception {
		String page = browser.get("/system/index.jsp");
		// shutdown_0 only asks for confirmation. The action needs a second post that carries the
		// identifier of the confirmation page.
		String confirm = browser.submit(page, "shutdown_0");
		assertTrue(confirm.contains("Shut the appliance down now?"));
		// safe mode runs no shutdown
		browser.post("/system/index.jsp", "identifier", identifier(confirm), "button_submit_0", "OK");
		assertTrue(browser.submit(browser.get("/system/index.jsp"), "reboot_0").contains("Reboot the appliance now?"));
		confirm = browser.submit(browser.get("/system/index.jsp"), "hdd_0");
		assertTrue(confirm.contains("Prepare the chosen hard disk now?"));
		// Cancel returns the form with the stored values, not the posted ones. Saving from it
		// writes the stored port into jetty.xml and leaves the host name unchanged.
		String cancelled = browser.post("/system/index.jsp", "identifier", identifier(confirm), "button_reset_0", "Cancel");
		assertTrue(cancelled.contains("value=\"gibraltar\"") && cancelled.contains("value=\"443\""));
		assertTrue(browser.submit(cancelled, "submit_0").contains(SAVED));
		assertTrue(read("etc/jetty/jetty.xml").contains("<Set name=\"Port\">443</Set>"));
		assertEquals("gibraltar", read("/etc/hostname").trim());
	}

	/**
	 * Takes the value of the hidden identifier field. The greedy (?s).* picks the last such field,
	 * and if there is none, replaceAll returns the whole page unchanged.
	 */
	private static String identifier(String page) {
		return page.replaceAll("(?s).*name=\"identifier\" value=\"([^\"]*)\".*", "$1");
	}

	@Test
	public void theRootPasswordIsChangedOnlyWhenBothEntriesAgree() throws Exception {
		String page = browser.get("/system/index.jsp");
		// The two entries differ only in the case of the last letter.
		assertTrue(browser.submit(page, "changePassword_0", "newPassword1", "n3wSecret", "newPassword2", "n3wSecreT").contains("The two passwords differ."));
		assertTrue(browser.submit(page, "changePassword_0", "newPassword1", "", "newPassword2", "").contains("Please fill in this field."));
		// Checked against Pam directly, to show that the refusals left the password unchanged.
		assertTrue(Pam.checkUserPass("root", "gibraltar"));
		assertTrue(browser.submit(browser.get("/system/index.jsp"), "changePassword_0", "newPassword1", "n3wSecret", "newPassword2", "n3wSecret").contains(SAVED));
		try {
			assertTrue(Pam.checkUserPass("root", "n3wSecret"));
			assertFalse(Pam.checkUserPass("root", "gibraltar"));
		} finally {
			// Restores the old password, which every Browser logs in with, so later tests can
			// still log in.
			Pam.changeUserPass("root", "gibraltar");
		}
	}

	@Test
	public void theSyslogIsShownNewestFirstWithItsRefreshSettings() throws Exception {
		String page = browser.get("/system/syslog.jsp");
		List<String> log = Files.readAllLines(Paths.get("/var/log/syslog"));
		// The last log line appears before the one above it: newest first.
		assertTrue(page.indexOf(log.get(log.size() - 1)) < page.indexOf(log.get(log.size() - 2)));
		assertTrue(page.contains("value=\"10\""));
		// A refresh frequency of 0 is refused.
		assertFalse(browser.submit(page, "submit_0", "FREQUENCY", "0", "NUMBER_OF_SYSLOGS", "20").contains(SAVED));
		page = browser.submit(browser.get("/system/syslog.jsp"), "submit_0", "FREQUENCY", "30", "NUMBER_OF_SYSLOGS", "2");
		// NUMBER_OF_SYSLOGS 2 shows only the last two lines: the second-last line is there, the
		// third-last is not.
		assertTrue(page.contains("value=\"30\"") && page.contains(log.get(log.size() - 2)) && !page.contains(log.get(log.size() - 3)));
		// The start button switches the refresh on, and the page then offers stop. The config
		// records REFRESH_STARTED=1.
		page = browser.submit(page, "start");
		assertTrue(page.contains("name=\"button_stop\""));
		assertTrue(read("etc/gibraltar/config").contains("FREQUENCY=30\nNUMBER_OF_SYSLOGS=2\nREFRESH_STARTED=1\n"));
		assertTrue(browser.submit(page, "stop").contains("name=\"button_start\""));
	}

	@Test
	public void crashedFilesAreListedAndTheRemovedOnesDeleted() throws Exception {
		// The test writes these two files itself, and they are not kept by the rule, so the test
		// removes what is left at the end.
		Files.write(Paths.get("etc/crash/_network_interfaces"), "damaged".getBytes());
		Files.write(Paths.get("etc/crash/_postfix_main.cf"), "damaged".getBytes());
		String page = browser.get("/system/crashedFiles.jsp");
		assertTrue(page.contains("_postfix_main.cf"));
		// The list order is not assumed: the interfaces file is row 1 if it is shown first, else
		// row 2.
		int interfaces = page.indexOf("_network_interfaces") < page.indexOf("_postfix_main.cf") ? 1 : 2;
		page = browser.submit(page, "remove_1_" + interfaces);
		assertFalse(page.contains("_network_interfaces"));
		assertTrue(browser.submit(page, "submit_0").contains(SAVED));
		assertFalse(new File("etc/crash/_network_interfaces").exists());
		// delete returns true only if the file still existed, which shows the save removed only
		// the other file.
		assertTrue(new File("etc/crash/_postfix_main.cf").delete());
	}

	@Test
	public void theHardDiskChoiceSetsTheSaveTargetAndFstab() throws Exception {
		String page = browser.get("/system/hdd.jsp");
		assertTrue(page.contains("<option value=\"target0\">HDD0 - 20480,0 MB</option>"));
		assertTrue(browser.submit(page, "submit_0", "hdd", "target0").contains(SAVED));
		assertTrue(read("etc/gibraltar/config").contains("USED_HDD=target0\n"));
		// With swap on part1 the save target is part2. The smaller disk below has /var on part1
		// instead.
		assertTrue(read("etc/gibraltar/config").contains("SAVE_TARGET_HDD=/dev/ide/host0/bus0/target0/lun0/part2\n"));
		assertTrue(read("etc/fstab").contains("/dev/ide/host0/bus0/target0/lun0/part1\tswap\tswap\tdefaults\t0\t0\n"));
		assertTrue(read("etc/fstab").contains("/dev/ide/host0/bus0/target0/lun0/part2\t/var\text3\tdefaults\t0\t0\n"));
		// a small disk gets no swap, and no disk none of both
		browser.submit(browser.get("/system/hdd.jsp"), "submit_0", "hdd", "target1");
		assertTrue(read("etc/fstab").contains("\n/dev/ide/host0/bus0/target1/lun0/part1\t/var\text3\tdefaults\t0\t0\n"));
		assertFalse(read("etc/fstab").contains("target0"));
		browser.submit(browser.get("/system/hdd.jsp"), "submit_0", "hdd", "nodisc");
		assertFalse(read("etc/fstab").contains("/dev/ide/"));
		// a config without the disk is repaired and then saved
		Files.write(Paths.get("etc/gibraltar/config"), read("etc/gibraltar/config").replace("USED_HDD=nodisc\n", "").getBytes());
		assertTrue(browser.submit(browser.get("/system/hdd.jsp"), "submit_0", "hdd", "nodisc").contains(SAVED));
		String config = read("etc/gibraltar/config");
		assertTrue(config.contains("USED_HDD=nodisc") && config.indexOf("USED_HDD") == config.lastIndexOf("USED_HDD"));
		// four saves leave no blank line in fstab
		assertFalse(read("etc/fstab").contains("\n\n"));
	}

	@Test
	public void theLicencePageShowsTheApplianceAndRefusesKasperskyKeysAndTemporaryLicences() throws Exception {
		// http sends no cookie and no seam header, so this is the page as it answers without a
		// login.
		String[] page = http("/uploadLicense.jsp", null, null);
		// page[2] is the body, where the interface MAC addresses are listed separated by <BR>.
		assertTrue(page[2].contains("02:fc:00:00:00:01<BR>02:fc:00:00:00:02"));
		assertTrue(page[2].contains("<td>Kaspersky licence</td><td><div align=center><img src=\"../images/not_ok.gif\">"));
		// upload posts kindOfLicense 3 with a key file, and that kind of licence is refused.
		String[] kaspersky = upload("/uploadLicense.jsp", null, "kav.key", "KEY", "kindOfLicense", "3");
		assertTrue(kaspersky[2].contains("The licence upload failed"));
		Path key = Paths.get("etc/gibraltar/license.key");
		// A licence key is put in place before the temporary request. The file must be unchanged
		// afterwards, and finally removes it along with any .new file the request left.
		Files.write(key, "MFRGGZDF\n".getBytes());
		try {
			String[] temporary = http("/uploadLicense.jsp", null, "emailElem=a@example.org&nameElem=Ann&requestTempLicense=Request");
			assertTrue(temporary[2].contains("The temporary licence was refused."));
			assertEquals("MFRGGZDF\n", read("etc/gibraltar/license.key"));
		} finally {
			Files.delete(key);
			new File("etc/gibraltar/license.key.new").delete();
		}
	}
}
