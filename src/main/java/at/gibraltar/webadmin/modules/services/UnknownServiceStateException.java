/*
 * Checked exception for an unknown service state, declared by saveServices and the
 * visible-services handler constructor.
 */
package at.gibraltar.webadmin.modules.services;

public class UnknownServiceStateException extends Exception {
  public UnknownServiceStateException() {
    super("servicesUnkownServiceState");
  }

  public UnknownServiceStateException(String s) {
    super(s);
  }
}
