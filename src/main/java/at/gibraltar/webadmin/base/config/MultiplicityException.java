/*
 * Checked exception for a key whose occurrence count doesn't fit the call.
 */
package at.gibraltar.webadmin.base.config;

public class MultiplicityException extends Exception {

  public MultiplicityException() {
  }

   public MultiplicityException(String message) {
     super(message);
   }

}
