/*
 * Offers Pam's checks without native code: a single user "admin", fixed group names, and a
 * password check that configAuth switches between a built-in credential and per-user values from
 * ConfigFile.
 */
package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;

import java.util.LinkedList;
import java.util.List;

/**
* only for testing purposes
*/
public class TestPam {

    /**
     * When true, checkUserPass looks up passwords in ConfigFile instead of using the built-in
     * admin credential.
     */
    public static boolean configAuth = false;

    /**
     * Set only by a successful ConfigFile check and never cleared here.
     */
    public static String currentUser;

    /**
     * Returns the same two groups for any user.
     */
    public static List getUserGroups(String user) {
	List out = new LinkedList();
	out.add("allAdmins");
	out.add("testGroup2");
	return out;
    }

    public static boolean existsUser(String user) {
	String[] users = getUsers();
	for (int i = 0; i < users.length; i++) {
		if (users[i].equals(user)) {
		    return true;
		}
	}
	return false;
    }

    public static String[] getUsers() {
	String[] s = new String[1];
	s[0] = "admin";
	return  s;
    }

    public static boolean checkUserPass(String user, String password){
	if (user != null && password != null) {
	    if (configAuth == false) {
		if (user.equals("admin") && password.equals("PASSWORD_PLACEHOLDER")) return true;
		else return false;
	    } else {
		return fileAuthentication(user, password);
	    }
	} else {
	    return false;
	}
    }

    private static final boolean fileAuthentication(String user, String password) {
	try {
		// The value stored under the user name must equal the password exactly; a
		// ConfigFileException counts as a failed login.
		if (ConfigFile.getValue(user).equals(password)) {
		    currentUser = user;
		    return true;
		} else {
		    return false;
		}
	} catch (ConfigFileException e) {
	    return false;
	}
    }
}
