/*
 * Static checks on JVM system properties: whether the OS name starts with "win" in any case,
 * whether both name and password are set for the admin or guest user, and test authentication,
 * enabled exactly on Windows.
 */
package at.gibraltar.webadmin.base.system;

public class OperatingSystemInfo {
	public static boolean isOSWindows() {
		return System.getProperty("os.name").substring(0, 3)
				.equalsIgnoreCase("win");
	}

	public static boolean haveAdminUserProperty() {
		return System.getProperty("gibraltar.AdminUserName") != null
				&& System.getProperty("gibraltar.AdminUserPass") != null;
	}

	public static boolean haveGuestUserProperty() {
		return System.getProperty("gibraltar.GuestUserName") != null
				&& System.getProperty("gibraltar.GuestUserPass") != null;
	}

	public static boolean useTestAuthentication() {
		return isOSWindows();
	}
}
