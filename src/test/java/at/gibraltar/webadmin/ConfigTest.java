package at.gibraltar.webadmin;

import static org.junit.Assert.assertArrayEquals;
import static at.gibraltar.webadmin.TestPages.error;
import static at.gibraltar.webadmin.TestPages.form;
import static at.gibraltar.webadmin.TestPages.read;
import static at.gibraltar.webadmin.TestPages.valid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Download;
import at.gibraltar.webadmin.modules.config.Config;
import at.gibraltar.webadmin.modules.config.ConfigModuleConfigHandler;
import at.gibraltar.webadmin.modules.config.DownloadBean;

/** config/index.jsp, save.jsp, load.jsp, downloadConfig.jsp: saving, loading and downloading the configuration. */
public class ConfigTest {
	private final HttpSession session = TestPages.session("root");

	private ControlInfo page(String page, String... params) throws Exception {
		return TestPages.page("/config/" + page, session, params);
	}

	@Test
	public void theSaveSettingsAreShownAndSaved() throws Exception {
		ControlInfo ci = page("index.jsp");
		Config module = new Config();
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "config/index.xml", "commonSettings", module.getCardList(ci.getFile(), ci.getLangSession()), "1");
		// no floppy drive on this machine: the drive select offers none
		String page = form.showForm("index.jsp", new ConfigModuleConfigHandler(), new int[0], ci);
		assertTrue(page.contains("value=\"floppy\" checked name=\"SAVE_TARGET\""));
		assertTrue(page.contains("<option value=\"no_floppy\"></option></select>"));

		ci = page("index.jsp", "SAVE_TARGET", "email", "SAVE_TARGET_FLOPPY", "no_floppy", "SAVE_TARGET_EMAIL",
				"backup@example.org", "SAVE_AUTOFORMAT", "1", "button_submit_0", "Save", "identifier", "1");
		assertTrue(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
		assertNull(module.saveBasicValues(new ConfigModuleConfigHandler(), ci.getRequest(), ci));
		String config = new String(Files.readAllBytes(Paths.get("etc/gibraltar/config")), "UTF-8");
		assertTrue(config.contains("\nSAVE_TARGET=email\n"));
		assertTrue(config.contains("\nSAVE_TARGET_EMAIL=backup@example.org\n"));
		assertTrue(config.contains("\nSAVE_TARGET_FLOPPY=\n"));
		assertTrue(config.contains("\nSAVE_AUTOFORMAT=yes\n"));
		assertTrue(config.contains("\nSAVE_SHUTDOWN=no\n"));

		// the floppy target passes when the configuration fits on a floppy
		ci = page("index.jsp", "SAVE_TARGET", "floppy", "SAVE_TARGET_FLOPPY", "0", "button_submit_0", "Save");
		assertNull(module.saveBasicValues(new ConfigModuleConfigHandler(), ci.getRequest(), ci));
		ci = page("index.jsp", "SAVE_TARGET_EMAIL", "backup at example", "button_submit_0", "Save", "identifier", "1");
		assertFalse(form.checkInput(ci.getRequest(), form.getMultiplicity(), ci.getLangSession(), "1"));
	}

	@Test
	public void theConfigurationIsSavedAndLoadedAndThePagesLeadToEachOther() throws Exception {
		Config module = new Config();
		ConfigModuleConfigHandler handler = new ConfigModuleConfigHandler();
		ControlInfo ci = page("save.jsp", "radio", "usb", "button_submitSave_0", "Save");
		assertNull(module.performSaveConfig(handler, ci.getRequest(), ci));
		assertEquals("save.jsp", handler.navigate(ci.getRequest(), ci, session));
		ci = page("save.jsp", "radio", "hdd", "button_submitSave_0", "Save");
		assertEquals("prepareHddFirst", error(module.performSaveConfig(handler, ci.getRequest(), ci)));
		ci = page("save.jsp", "button_submitSave_0", "Save");
		assertEquals("noSaveTargetSelected", error(module.performSaveConfig(handler, ci.getRequest(), ci)));
		assertEquals("downloadConfig.jsp", handler.navigate(page("save.jsp", "button_download_0", "Download").getRequest(), ci, session));

		ci = page("load.jsp", "radio", "source", "button_submitLoad_0", "Load");
		assertEquals("load.jsp", handler.navigate(ci.getRequest(), ci, session));
		assertEquals("loadSuccessfull", session.getAttribute("error"));
		ci = page("load.jsp", "button_submitLoad_0", "Load");
		handler.navigate(ci.getRequest(), ci, session);
		assertEquals("noLoadTargetSelected", session.getAttribute("error"));
		FormHandler form = new FormHandler(ConfigFile.getValue("modulePath") + "config/load.xml", "loadConfig", module.getCardList(ci.getFile(), ci.getLangSession()), "1");
		assertTrue(form.showForm("load.jsp", handler, new int[0], ci).contains("value=\"source\" name=\"radio\""));
	}

	@Test
	public void theDownloadStreamsTheArchiveThatIsThere() throws Exception {
		ControlInfo ci = page("downloadConfig.jsp");
		byte[] archive = { 31, -117, 8, 0, 1, 2, 3 };
		Files.write(Paths.get(DownloadBean.FILE), archive);
		try {
			DownloadBean.createCopy(ci);
			ByteArrayOutputStream streamed = new ByteArrayOutputStream();
			HttpServletResponse response = TestPages.response();
			when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
				public void write(int b) { streamed.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener listener) { }
			});
			Download.generateDownload(response, DownloadBean.FILE, false);
			DownloadBean.deleteCopy(ci);
			assertArrayEquals(archive, streamed.toByteArray());
		} finally {
			new File(DownloadBean.FILE).delete();
		}
	}
}
