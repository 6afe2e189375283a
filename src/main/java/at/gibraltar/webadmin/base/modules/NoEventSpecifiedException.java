/*
 * Checked exception with an optional message; both constructors simply pass through to Exception.
 */
package at.gibraltar.webadmin.base.modules;

public class NoEventSpecifiedException extends Exception
{
  public NoEventSpecifiedException() {
    super();
  }

  public NoEventSpecifiedException(String message) {
    super(message);
  }
}
