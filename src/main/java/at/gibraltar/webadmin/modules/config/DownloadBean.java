/*
 * Packs /etc into the archive named by FILE with an external command and deletes it again
 * afterwards. createCopy must run before the archive is read, and deleteCopy after.
 */
package at.gibraltar.webadmin.modules.config;

import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Command;

/**
 * Bean for Downloading the /etc Directory.
 **/
public class DownloadBean {

  public static final String FILE = "/tmp/etc.tgz";

  public static void createCopy(ControlInfo controlInfo) throws Exception{
    // The literal path here is the same as FILE, so deleteCopy removes exactly this archive.
    Command.executeCommand("save-etc /etc /tmp/etc.tgz no-stop", true, controlInfo, null);
  }

  public static void deleteCopy(ControlInfo controlInfo) throws Exception{
    Command.executeCommand("rm -f " + FILE, true, controlInfo, null);
  }

}
