package at.gibraltar.webadmin.base.datainput;

/**  
  * Klasse für allgemeine Zeichenketten für den Pfad- und Dateinamen 
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */

public class PathFileName extends LengthLimitedString
{

  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	// The parent's length limits run first, so an overlong value fails with that error before any
	// character is examined.
	super.check();
	checkSyntax();
    checkSemantic();
  }

  /**
    * 	prüft auf unerlaubte Zeichen wie \ : * ? < > | " sowie Umlaute und ß
    */
	private final void checkSyntax() throws SyntaxException
	{
		// Only the first forbidden character in this order is reported; for example, "a:b*" yields
		// the colon error. The forward slash is not on the list, so directory separators pass.
		if 		(value.indexOf("\\")	!= -1) throw new SyntaxException("error_14");
		else if (value.indexOf(":") 	!= -1) throw new SyntaxException("error_15");
		else if (value.indexOf("*") 	!= -1) throw new SyntaxException("error_16");
		else if (value.indexOf("?")		!= -1) throw new SyntaxException("error_17");
		else if (value.indexOf("<") 	!= -1) throw new SyntaxException("error_18");
		else if (value.indexOf(">") 	!= -1) throw new SyntaxException("error_19");
		else if (value.indexOf("|") 	!= -1) throw new SyntaxException("error_20");
		else if (value.indexOf("\"")	!= -1) throw new SyntaxException("error_21");
		else if (value.indexOf("ä") 	!= -1 ||
			value.indexOf("Ä") 	!= -1) 	throw new SyntaxException("error_22");
		else if (value.indexOf("ö") 	!= -1 ||
			value.indexOf("Ö")		!= -1) 	throw new SyntaxException("error_23");
		else if (value.indexOf("ü") 	!= -1 ||
			value.indexOf("Ü") 	!= -1) throw new SyntaxException("error_24");
		else if (value.indexOf("ß") 	!= -1) throw new SyntaxException("error_25");		//"Sonderzeichen"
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
  public PathFileName()
  {
  	inStr = "/";
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public PathFileName(String value) throws SyntaxException, SemanticException
  {
	inStr = "/";
	setValue(value);
  }

}
