/*
 * Shared key names for the configuration directory and module path settings.
 */
package at.gibraltar.webadmin.base.system;

public class SystemConst {
	public final static String CONFIG_DIR = "configDir";
	public final static String MODULE_PATH = "modulePath";
}
