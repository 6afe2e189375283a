/*
 * Reaches the system's user database through native methods. Loading the class runs the static
 * block that loads the gibraltarpam library, and Authentication constructs an instance to trigger
 * this. Password checks, password changes and the user and group listings are native; the Java
 * methods combine those listings to answer existence and membership questions.
 */
package at.gibraltar.webadmin.base.authentication;

import java.util.ArrayList;
import java.util.List;

public class Pam {

  static {

	// Do not load libs on Windows or if test credentials are given as properties

	if ( !System.getProperty("os.name").substring(0, 3).equalsIgnoreCase("win") && ((System.getProperty("gibraltar.AdminUserName")==null) || (System.getProperty("gibraltar.AdminUserPass") == null))) {
		System.out.println("Pam.static: Loading PAM native libraries.");
	    	System.loadLibrary("gibraltarpam");
	} else {
		System.out.println("Pam.static: Do not load Libraries for Pam");
	}

    }

    /**
     * Scans every group's member list, so the cost grows with groups times members; a user found
     * in no group gets an empty list. Names are compared with equals, so case matters.
     */
    public static List getUserGroups(String user) {
		ArrayList out = new ArrayList();
		String[] groups = getGroups();
		for (int i = 0; i < groups.length; i++) {
	    	String[] users = getUsersInGroup(groups[i]);
	    	for (int j = 0; j < users.length; j++) {
				if (users[j].equals(user)) out.add(groups[i]);
	        }
		}
		return out;
    }

	/**
	 * Checks if user with name 'user' exists on system/in password db
	 *
	 */
	 public static boolean existsUser(String user){
	 	// A null name returns false before the native user list is fetched.
	 	if ( user == null) {
			return false;
		}
		String[] users = getUsers();
		for (int i = 0; i < users.length; i++) {
			if (users[i].equals(user)) {
				return true;
			}
		}
		return false;
	 }

	/**
	 * Checks if a user with name 'user' is member of group 'group'
	 *
	 */
    public static boolean checkMembership(String user,String group) {
		// A null user returns false; the group name is passed to the native call as given.
		if (  user == null) {
		    return false;
		}
	    String[] users = getUsersInGroup(group);
	    for (int i = 0; i < users.length; i++) {
                if (users[i].equals(user)) {
                    return true;
                }
	    }
		return false;
    }

    public static native boolean checkUserPass(String user, String password);

    public static native boolean changeUserPass(String user, String newPass);

    public static native String[] getUsers();

    public static native String[] getGroups();

    public static native String[] getUsersInGroup(String group);

    /**
     * Manual check from the command line, taking args[0] as the user, args[1] as the password and
     * args[2] as a group. It prints the password result, all users, all groups and the membership
     * result, then each group's members and each user's groups.
     */
    public static void main(String[] args) {
		 System.out.println(Pam.checkUserPass(args[0],args[1]));
	    String[] users = Pam.getUsers();
	    for (int i=0; i< users.length; i++) System.out.println(users[i]);
	    System.out.println("\n\nGroups:");
	    String[] groups = Pam.getGroups();
	    for (int i=0; i< groups.length; i++) System.out.println(groups[i]);
	    System.out.println(Pam.checkMembership(args[0],args[2]));
	    for (int i=0; i< groups.length; i++){
	    System.out.print(groups[i] + ": ");
	      String[] grusers=Pam.getUsersInGroup(groups[i]);
	      for (int j=0;j< grusers.length; j++) System.out.print(grusers[j] + ", ");
	      System.out.println();
	    }
	    for ( int  i=0; i< users.length; i++) {
		System.out.print(users[i] + ": ");
		List l = Pam.getUserGroups(users[i]);
		for (int j = 0; j < l.size(); j++) System.out.print(l.get(j) + ", ");
		System.out.println();
	    }
    }
}
