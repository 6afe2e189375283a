package at.gibraltar.webadmin.base.datainput;

/**  
  * 	Klasse für ein einzelnes Zeichen 
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class SingleCharacter extends ContentLimitedString
{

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
    * 	keine zusätzliche Syntaxprüfung
    */
	private final void checkSyntax() throws SyntaxException
	{
		//da bereits auf maximale Laenge geprüft wurde (super) kann kein Fehler mehr auf
		//Syntax gefunden werden
	}
 
  /**
    * 	keine semantische Prüfung
    */
  private final void checkSemantic() throws SemanticException
  {
    //da bereits auf maximale Laenge geprüft wurde (super) kann kein Fehler mehr auf
	//Semantic gefunden werden	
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
  public SingleCharacter()
  {
	// A limit of one character, set before any value is checked.
	this.maxLength = 1;
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public SingleCharacter(String value) throws SyntaxException, SemanticException
  {
  	// Set before setValue so the checks it triggers already see the one-character limit.
  	this.maxLength = 1;
	setValue(value);
  }

  /** 
    * 	Konstruktor mit erlaubter Zeichenmenge, welcher die Eingabe durchführt
    */
  public SingleCharacter(String value, String content) throws SyntaxException, SemanticException
  {
  	// The given content replaces the allowed character set for this instance before the value is
  	// checked.
  	this.content = content;
  	this.maxLength = 1;
	setValue(value);
  }

}
