/*
 * Runs an endless background loop that, except on Windows, computes the MD5 digest of /sbin/glc
 * and stops the squid, ftp-proxy and p3scan services when it differs from MD5SUM. Each round then
 * lists processes and runs a start script if glc looks absent. getInstance lazily creates one
 * instance, which keeps the first ControlInfo; later arguments are ignored. The caller must start
 * the thread. Exceptions in a round are swallowed, so the loop always continues.
 */
package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.modules.services.Services;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class GlcTester extends Thread {

	static private int intervall = 60;
	static private String filename = "/sbin/glc";
	static private GlcTester _instance;
	static private final String MD5SUM = "2767d4fc3ee47ddf99f7d6575cfe683c";
	private ControlInfo ci;

	static public synchronized GlcTester getInstance(ControlInfo ci) {
		if (_instance == null)
			_instance = new GlcTester(ci);
		return _instance;
	}

	public void run() {
		byte[] buf = new byte[65536];
		while (true) {
			if (!OperatingSystemInfo.isOSWindows()) {
				try {
					MD5InputStream md5Stream = new MD5InputStream(
							new BufferedInputStream(new FileInputStream(
									filename)));
					int len;
					// Reading to the end feeds every byte into the digest; the buffer contents are
					// discarded.
					while ((len = md5Stream.read(buf)) != -1)
						;
					if (!MD5.asHex(md5Stream.hash()).equals(MD5SUM)) {
						stopServices(ci);
					}
					md5Stream.close();
				} catch (Exception e) {
				}
			}

			String out = "";
			if (!OperatingSystemInfo.isOSWindows()) {
				try {
					out = Command.executeCommand("ps ax", false, ci, null);
				} catch (ExitCodeException e) { /* do nothing */
				} catch (ForbiddenCommandException e) { /* do nothing */
				} catch (IOException e) { /* do nothing */
				} catch (ConfigFileException e) { /* do nothing */
				}
				;
				// ps failure leaves out empty; "glc" must appear after the first character.
				if (out.equals("") || out.indexOf("glc") <= 0) {
					// starten
					try {
						Command.executeCommand(
								"/usr/share/java/webapps/gibraltar/scripts/start_glc.sh",
								true, ci, null);
					} catch (IOException e) { /* do nothing */
					} catch (ExitCodeException e) {/* do nothing */
					} catch (ForbiddenCommandException e) { /* do nothing */
					} catch (ConfigFileException e) {/* do nothing */
					}
				}

			}
			try {
				// Waits 60 seconds by default; an interrupt only cuts the wait short.
				Thread.sleep(intervall * 1000);
			} catch (InterruptedException e) { /* do nothing */
			}
		}

	}

	private final void stopServices(ControlInfo ci)
			throws ForbiddenCommandException, ConfigFileException, IOException,
			ExitCodeException {

		Services.stopService("squid", ci);
		Services.stopService("ftp-proxy", ci);
		Services.stopService("p3scan", ci);
	}

	private GlcTester(ControlInfo ci) {
		this.ci = ci;
	}
}
