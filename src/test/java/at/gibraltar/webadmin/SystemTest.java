package at.gibraltar.webadmin;

import static at.gibraltar.webadmin.TestPages.http;
import static at.gibraltar.webadmin.TestPages.upload;
import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
import static at.gibraltar.webadmin.TestPages.read;
import static at.gibraltar.webadmin.TestPages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.authentication.Pam;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.modules.system.CrashFileHandler;
import at.gibraltar.webadmin.modules.system.HddConfigHandler;
import at.gibraltar.webadmin.modules.system.HeartbeatConfigHandler;
import at.gibraltar.webadmin.modules.system.SystemConfigHandler;
import at.gibraltar.webadmin.modules.system.SystemModule;

/** system/index.jsp, syslog.jsp, crashedFiles.jsp, hdd.jsp and the licence page /uploadLicense.jsp. */
public class SystemTest {
	private final HttpSession session = TestPages.session("root");
	private final SystemModule system = new SystemModule();

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/system/" + page, session, params);
	}

	@Test
	public void theCommonSettingsAreShownAndSavedAndANewHostNameReachesPptp() throws Exception {
		// the system module writes /etc/hostname: only in stubs/run.sh's namespace is that a stand-in
		assertEquals("gibraltar", read("/etc/hostname").trim());
		String[] kept = { "/etc/hostname", "etc/ppp/chap-secrets", "etc/ppp/pptpd-options", "etc/heartbeat/ha.cf", "etc/heartbeat/haresources" };
		byte[][] originals = new byte[kept.length][];
		for (int i = 0; i < kept.length; i++) originals[i] = Files.readAllBytes(Paths.get(kept[i]));
		try {
			ControlInfo ci = page("index.jsp");
			SystemConfigHandler handler = new SystemConfigHandler(ci);
			FormHandler form = form("system/index.xml");
			String page = form.showForm("index.jsp", handler, new int[0], ci);
			assertTrue(page.contains("value=\"gibraltar\""));
			assertTrue(page.contains("value=\"443\""));
			assertTrue(page.contains("<option value=\"/Europe/Vienna\">"));

			String[] params = { "sysName", "fw2", "domain", "example.com", "zoneinfo", "/Europe/Vienna", "logMailElem",
					"ops@example.com", "defaultLanguageElem", "English", "mailIntervall", "4", "automaticUpdate", "1",
					"updateDay", "2", "updateTime", "3:00", "port", "99999", "button_submit_0", "Save", "identifier", "1" };
			assertFalse(valid(form, page("index.jsp", params)));
			params[19] = "443";
			ci = page("index.jsp", params);
			assertTrue(valid(form, ci));
			assertEquals(-1, system.reactOnButton(""));
			assertEquals(3, system.reactOnButton("submit_0"));
			assertTrue(system.saveSystemValues(handler, ci.getRequest(), ci).isEmpty());

			assertEquals("fw2", read("/etc/hostname"));
			assertTrue(read("etc/resolv.conf").startsWith("search example.com\n"));
			assertTrue(read("etc/postfix/main.cf").contains("myhostname=fw2.example.com"));
			assertTrue(read("etc/aliases").contains("root: ops@example.com"));
			assertTrue(read("etc/cron.d/logcheck").contains("\n0 */4 * * *"));
			assertEquals("0 3 */2 * * root /sbin/patchall-online \n", read("etc/cron.d/updateGibraltarFirewall"));
			assertTrue(read("etc/gibraltar/config").contains("DEFAULT_LANGUAGE=English"));
			assertTrue(read("etc/ppp/chap-secrets").contains("\nalice\tfw2\t\"secret1\"\t"));
			assertTrue(read("etc/ppp/pptpd-options").contains("name fw2"));
			assertTrue(read("etc/heartbeat/ha.cf").contains("\nnode\tfw2\nnode\tgibraltar2\n") && read("etc/heartbeat/haresources").equals("fw2\topenfence\n"));
		} finally {
			for (int i = 0; i < kept.length; i++) Files.write(Paths.get(kept[i]), originals[i]);
		}
	}

	@Test
	public void theHeartbeatSettingsAndTheInterfaceMapAreSaved() throws Throwable {
		TestPages.KeptFiles kept = new TestPages.KeptFiles("etc/heartbeat/ha.cf", "etc/hosts", "etc/baron/iface.map");
		kept.apply(new org.junit.runners.model.Statement() {
			public void evaluate() throws Throwable {
				ControlInfo ci = page("heartbeat.jsp");
				HeartbeatConfigHandler handler = new HeartbeatConfigHandler(ci);
				FormHandler form = form("system/heartbeat.xml");
				String shown = form.showForm("heartbeat.jsp", handler, new int[] { 2 }, ci);
				assertTrue(shown.contains("<option value=\"ttyS1\">") && shown.contains("value=\"gibraltar2\""));
				String[] fields = TestPages.post(shown, "serial", " ", "slaveHostname", "backup", "slaveIP", "192.0.2.9", "mac_1_3", "02:fc:00:00:01:03",
						"master_1_3", "lan", "slave_1_3", "eth2", "button_submit_0", "Save", "identifier", "1");
				assertFalse(valid(form, page("heartbeat.jsp", TestPages.post(shown, "slaveIP", "192.0.2", "button_submit_0", "Save", "identifier", "1"))));
				ci = page("heartbeat.jsp", fields);
				assertTrue(valid(form, ci));
				assertNull(system.saveHeartbeatValues(handler, ci.getRequest(), 3, ci));
				assertEquals("# heartbeat ha.cf\n#serial\t/dev/\nucast\tlan\t192.0.2.9\nnode\tgibraltar\nnode\tbackup\n", read("etc/heartbeat/ha.cf"));
				assertTrue(read("etc/hosts").endsWith("192.0.2.9\tbackup\n"));
				assertTrue(read("etc/baron/iface.map").endsWith("wan\twan\t02:fc:00:00:01:02\nlan\teth2\t02:fc:00:00:01:03\n"));
			}
		}, null).evaluate();
	}

	@Test
	public void shutdownRebootAndDiskPreparationAreConfirmedFirstAndSafeModeRunsNone() throws Exception {
		ControlInfo ci = page("index.jsp");
		assertEquals(1, system.reactOnButton("shutdown_0"));
		assertEquals(4, system.reactOnButton("submit_0"));
		system.shutdownSystem(ci);
		assertEquals(2, system.reactOnButton("reboot_0"));
		assertEquals(-1, system.reactOnButton("reset_0"));
		assertEquals(3, system.reactOnButton("submit_0"));
		assertEquals(2, system.reactOnButton("reboot_0"));
		assertEquals(5, system.reactOnButton("submit_0"));
		system.rebootSystem(ci);
		assertEquals(7, system.reactOnButton("hdd_0"));
		assertEquals(7, system.reactOnButton("submit_0"));
		system.prepareHdd(ci, new HddConfigHandler(ci).getUsedDisc());
		assertEquals(3, system.reactOnButton("submit_0"));
	}

	@Test
	public void theRootPasswordIsChangedOnlyWhenBothEntriesAgree() throws Exception {
		ControlInfo ci = page("index.jsp", "newPassword1", "n3wSecret", "newPassword2", "n3wSecreT");
		ErrorMsgHandler errors = system.savePasswordValues(ci.getRequest(), ci);
		assertEquals("passNotEqual", ((ErrorMsgHandler.Error) errors.getErrorVec().get(0)).error);
		assertTrue(Pam.checkUserPass("root", "gibraltar"));
		ci = page("index.jsp", "newPassword1", "n3wSecret", "newPassword2", "n3wSecret");
		assertEquals(6, system.reactOnButton("changePassword_0"));
		assertNull(system.savePasswordValues(ci.getRequest(), ci));
		assertTrue(Pam.checkUserPass("root", "n3wSecret"));
		assertFalse(Pam.checkUserPass("root", "gibraltar"));
		Pam.changeUserPass("root", "gibraltar");
	}

	@Test
	public void theSyslogIsShownNewestFirstWithItsRefreshSettings() throws Exception {
		ControlInfo ci = page("syslog.jsp");
		SystemConfigHandler handler = new SystemConfigHandler(ci);
		handler.initHandlerForSyslog(3);
		List<String> log = Files.readAllLines(Paths.get("/var/log/syslog"));
		assertEquals(log.get(log.size() - 1), handler.getValue("syslog_1_1"));
		assertEquals(log.get(log.size() - 3), handler.getValue("syslog_1_3"));
		FormHandler form = form("system/syslog.xml");
		assertTrue(form.showForm("syslog.jsp", handler, new int[] { 3 }, ci).contains("value=\"10\""));

		assertFalse(valid(form, page("syslog.jsp", "FREQUENCY", "0", "NUMBER_OF_SYSLOGS", "20", "button_submit_0", "Save", "identifier", "1")));
		handler.setValue("FREQUENCY", "30", ci);
		handler.setValue("NUMBER_OF_SYSLOGS", "20", ci);
		handler.setValue("REFRESH_STARTED", "1", ci);
		handler.commitConfigHandler(ci);
		String config = read("etc/gibraltar/config");
		assertTrue(config.contains("FREQUENCY=30\nNUMBER_OF_SYSLOGS=20\nREFRESH_STARTED=1\n"));
		assertTrue(new SystemConfigHandler(ci).getValue("REFRESH_STARTED").contains("name=\"button_stop\""));
	}

	@Test
	public void crashedFilesAreListedAndTheRemovedOnesDeleted() throws Exception {
		Files.write(Paths.get("etc/crash/_network_interfaces"), "damaged".getBytes());
		Files.write(Paths.get("etc/crash/_postfix_main.cf"), "damaged".getBytes());
		ControlInfo ci = page("crashedFiles.jsp");
		CrashFileHandler handler = new CrashFileHandler(ci);
		assertEquals(2, handler.getNrOfConnections());
		FormHandler form = form("system/crashedFiles.xml");
		String page = form.showForm("crashedFiles.jsp", handler, new int[] { handler.getNrOfConnections() }, ci);
		assertTrue(page.contains("_postfix_main.cf"));
		int interfaces = page.indexOf("_network_interfaces") < page.indexOf("_postfix_main.cf") ? 1 : 2;
		String[] rows = { "file_1_1", handler.getValue("file_1_1"), "file_1_2", handler.getValue("file_1_2"),
				"button_remove_1_" + interfaces, "Delete", "identifier", "1" };
		assertFalse(valid(form, page("crashedFiles.jsp", rows)));
		assertEquals(1, form.getMultiplicity()[0]);
		ci = page("crashedFiles.jsp", "file_1_1", "_postfix_main.cf", "button_submit_0", "Save", "identifier", "1");
		assertTrue(valid(form, ci));
		assertNull(system.saveCrashedFileValues(form.getMultiplicity()[0], handler, ci.getRequest(), ci));
		assertFalse(new File("etc/crash/_network_interfaces").exists());
		assertTrue(new File("etc/crash/_postfix_main.cf").delete());
	}

	@Test
	public void theHardDiskChoiceSetsTheSaveTargetAndFstab() throws Exception {
		ControlInfo ci = page("hdd.jsp");
		HddConfigHandler handler = new HddConfigHandler(ci);
		assertEquals("nodisc", handler.getUsedDisc());
		assertTrue(handler.getValueRangeInHtml("hdd").contains("<option value=\"target0\">HDD0 - 20480,0 MB</option>"));
		assertNull(system.saveHddValues(handler, ci, "target0"));
		assertTrue(read("etc/gibraltar/config").contains("USED_HDD=target0\n"));
		assertTrue(read("etc/gibraltar/config").contains("SAVE_TARGET_HDD=/dev/ide/host0/bus0/target0/lun0/part2\n"));
		assertTrue(read("etc/fstab").contains("/dev/ide/host0/bus0/target0/lun0/part1\tswap\tswap\tdefaults\t0\t0\n"));
		assertTrue(read("etc/fstab").contains("/dev/ide/host0/bus0/target0/lun0/part2\t/var\text3\tdefaults\t0\t0\n"));
		// a small disk gets no swap, and no disk none of both
		assertNull(system.saveHddValues(new HddConfigHandler(ci), ci, "target1"));
		assertTrue(read("etc/fstab").contains("\n/dev/ide/host0/bus0/target1/lun0/part1\t/var\text3\tdefaults\t0\t0\n"));
		assertFalse(read("etc/fstab").contains("target0"));
		assertNull(system.saveHddValues(new HddConfigHandler(ci), ci, "nodisc"));
		assertFalse(read("etc/fstab").contains("/dev/ide/"));
		// a config without the disk is repaired and then saved
		Files.write(Paths.get("etc/gibraltar/config"), read("etc/gibraltar/config").replace("USED_HDD=nodisc\n", "").getBytes());
		assertNull(system.saveHddValues(new HddConfigHandler(ci), ci, "nodisc"));
		String config = read("etc/gibraltar/config");
		assertTrue(config.contains("USED_HDD=nodisc") && config.indexOf("USED_HDD") == config.lastIndexOf("USED_HDD"));
	}

	@Test
	public void theLicencePageShowsTheApplianceAndRefusesKasperskyKeysAndTemporaryLicences() throws Exception {
		String[] page = http("/uploadLicense.jsp", null, null);
		assertTrue(page[2].contains("02:fc:00:00:00:01<BR>02:fc:00:00:00:02"));
		assertTrue(page[2].contains("<td>Kaspersky licence</td><td><div align=center><img src=\"../images/not_ok.gif\">"));
		String[] kaspersky = upload("/uploadLicense.jsp", null, "kav.key", "KEY", "kindOfLicense", "3");
		assertTrue(kaspersky[2].contains("The licence upload failed"));
		Path key = Paths.get("etc/gibraltar/license.key");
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
