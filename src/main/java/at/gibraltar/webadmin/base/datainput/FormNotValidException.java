package at.gibraltar.webadmin.base.datainput;

/**
 * Eine FormNotvalidException wird geworfen, wenn im Formular ungueltige Werte auftreten
 * 
 */
public class FormNotValidException extends Exception
{
	/**
	 * public default Konstruktor
	 */
	public FormNotValidException ()
	{
		super ();
	}
	
	/**
	 * public Konstruktor, der eine eigene Meldung ermöglicht.
	 */
	public FormNotValidException (String message)
 	{
		// The message is passed unchanged to Exception and returned by getMessage().
		super (message);
	}
}
