/*
 * Password input: the inherited checks run first, then a non-blank value shorter than six
 * characters is rejected with error_51.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**  
  * Klasse für die Eingabe von Benutzerpasswort
  *     
  **/
public class Password extends AllowedString
{
	private static final int PASSWORD_SIZE = 6;
  /** 
	* alle Prüfungen
	*/
  public void check() throws SyntaxException, SemanticException
  {
    super.check();
    checkSyntax();
  }

  /**
	*	prüft auf Syntax Fehler (zu kurz)
	*/
  private final void checkSyntax() throws SyntaxException
  {
	// A blank value passes this check, while "abc12" (five characters) fails.
	if(Helper.isBlank(value)) return;

    	if (value.length() < PASSWORD_SIZE) throw new SyntaxException("error_51");

  }
  public Password()
  {
  	notInStr = "`";
  }

  public Password(String value) throws SyntaxException, SemanticException
  {
  	super(value);
  	notInStr = "`";
  }

}
