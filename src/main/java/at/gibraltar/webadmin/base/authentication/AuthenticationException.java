/*
 * Signals rejected credentials; the no-argument constructor uses the message key
 * "authenticationFailed".
 */
package at.gibraltar.webadmin.base.authentication;

/** Thrown if Credentials are wrong */
public class AuthenticationException extends Exception {
    private static final String DEF_MSG = "authenticationFailed";
    public AuthenticationException() {
	super(DEF_MSG);
    }	
    public AuthenticationException(String s) {
	super(s);
    }
}
