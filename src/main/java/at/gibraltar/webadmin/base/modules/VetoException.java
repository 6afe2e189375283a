/*
 * Checked exception with an optional message, delegating both constructors to Exception.
 */
package at.gibraltar.webadmin.base.modules;

public class VetoException extends Exception
{
    public VetoException() {
        super();
    }

    public VetoException(String message) {
        super(message);
    }
}
