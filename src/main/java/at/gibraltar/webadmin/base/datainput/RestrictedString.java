package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**  
  * 	Klasse für beliebige, in der Länge begrenzte Zeichenketten mit beschraenkter Zeichenmenge
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class RestrictedString extends LengthLimitedString
{
  
  /** 
    * 	setzt die Constraints, zusätzlich zu denen aus Super auch notInStr
    */
  public void setConstraints(Element constraints) throws SyntaxException, SemanticException
  {
	super.setConstraints(constraints);

	// Only notInStr is read from the constraints; inStr keeps its current value.
	if (constraints.getChild("notInStr") != null)
	{
		this.notInStr = constraints.getChild("notInStr").getText();
	}
  }
  
  /**  
   * 	setzt die zusätzlich erlaubten Sonderzeichen
   */
  public void setInStr(String inStr) throws SyntaxException, SemanticException
  {
	// Changing the character set re-checks the current value at once, so this can throw for a
	// value that was valid before.
	this.inStr = inStr;
	check();
  }
  
  
  /**  
   * 	setzt die Zeichen die nicht erlaubt sind
   */
  public void setNotInStr(String notInStr) throws SyntaxException, SemanticException
  {
	this.notInStr = notInStr;
	check();
  }
  
  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	super.check();
	checkSyntax();
    checkSemantic();
  }

  /**
    * 	prüft auf unerlaubte Zeichen: Sonderzeichen müssen in inStr stehen,
    *	Buchstaben und Ziffern dürfen nicht in notInStr stehen
    */
	private final void checkSyntax() throws SyntaxException
	{
		boolean berror = false;
		char cfehler = ' ';
		char	tempc;
		// The loop does not stop at the first hit, so the message names the last offending
		// character.
		for (int i=0 ; i <= value.length()-1 ; i++)
		{
			tempc = value.charAt(i);
			if ( Character.isLetter(tempc) || Character.isDigit(tempc) )
			{
				// Letters and digits are tested in both upper and lower case, so a "g" in notInStr
				// also refuses "G".
				if ( (notInStr.indexOf(value.toUpperCase().charAt(i)) != -1) || (notInStr.indexOf(value.toLowerCase().charAt(i)) != -1 )) 
				{
					berror = true;
					cfehler = tempc;
				}
			}
			else
			{
				// Every other character, space included, must appear in inStr. With an empty inStr
				// only letters and digits pass.
				if (inStr.indexOf(tempc) == -1) 
				{
					berror = true;
					cfehler = tempc;
				}
			}
		}
		if (berror)
		{
			// The detailed exception passes through these handlers unchanged. They only catch a
			// failing text lookup, after which the plain error below is thrown.
			try
			{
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
   * 	liefert die zusätzlich erlaubten Sonderzeichen
   */
public String getInStr()
{
	return this.inStr;
}
  
  /**  
   * 	liefert die nicht erlaubten Zeichen
   */
  public String getNotInStr()
  {
    return this.notInStr;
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
  public RestrictedString()
  {
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public RestrictedString(String value) throws SyntaxException, SemanticException
  {
	setValue(value);
  }

  /** 
    * 	Konstruktor mit erlaubten und nicht erlaubten Zeichen
    */
  public RestrictedString(String value, String inStr, String notInStr) throws SyntaxException, SemanticException
  {
	this.inStr = inStr;
	this.notInStr = notInStr;
	//alles muss vor setValue stehen, da setValue den checkSyntax durchführt
	//bzw. setValue definiert this.value und kann daher erst ausfgerufen werden
	//wenn inStr und notInStr definiert wurden
	setValue(value);
  }

}
