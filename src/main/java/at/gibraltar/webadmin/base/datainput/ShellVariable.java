package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;

import java.io.IOException;

import org.jdom.JDOMException;

/**  
  * 	Klasse für allgemeine Shellvariablen, zusätzlich ist der Unterstrich erlaubt,
  *     Umlaute und ß nicht
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class ShellVariable extends RestrictedString
{
	/**
	 * These are refused even though RestrictedString would accept them as letters. They are
	 * checked after all of the parent's checks.
	 */
	private String denied = "äöüßÜÄÖ";

  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	super.check();
	checkSyntax();
  }

  /**
    * 	prüft auf nicht erlaubte Zeichen 
    */
	private final void checkSyntax() throws SyntaxException
	{
		boolean berror = false;
		char cfehler = ' ';
		// The scan continues past the first hit, so the message names the last denied character.
		for (int i=0 ; i <= value.length()-1 ; i++)
		{
			if ( denied.indexOf(value.charAt(i)) != -1 )
			{
				berror = true;
				cfehler = value.charAt(i);
			}
		}
		if (berror)
		{
			try
			{
				// The detailed exception leaves unchanged. Only a failing text lookup is caught,
				// and then the plain error below is thrown.
				throw new SyntaxException("error_44", Control.ci.getLangSession().getText("reason")+" \""+cfehler+"\"");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (LanguageElemNotFoundException elemE)
			{
				elemE.printStackTrace();
			}
			catch (JDOMException jE)
			{
				jE.printStackTrace();
			}
			throw new SyntaxException("error_44");
		}
	}

  /**
    * 	keine semantische Prüfung
    */
  private final void checkSemantic() throws SemanticException
  {
  }
 
  /** 
    * 	liest den Wert der Zeichenkette 
    */
  public String toString()
  {
	return getValue();
  }
 
  /**  
   * 	leerer Konstruktor für später mit setValue zu setzende Zeichenkette 
   */
  public ShellVariable()
  {
  	// Appends to the inherited allowed set instead of replacing it, so underscore is added to
  	// whatever inStr already holds.
  	this.inStr += "_";
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public ShellVariable(String value) throws SyntaxException, SemanticException
  {
	super();
  	this.inStr += "_";	
	setValue(value);
  }

}
