package at.gibraltar.webadmin.base.datainput;

import org.jdom.Element;

/**  
  * 	Klasse für beliebige, in der Länge begrenzte Zeichenketten 
  *     bearbeitet die Eingabe auf Korrektheit
  *
  */
public class LengthLimitedString extends CommonString
{
	/**
	 * These defaults, 0 to 255 characters, apply until a constructor, setter or setConstraints
	 * replaces them.
	 */
	int maxLength = 255;
	int minLength = 0;
  
	/**  
		*	prüft die übergebenen Grenzen bei einer Grenzänderung für Widersprüche
		*/
	private final void checkMinMax() throws SyntaxException
	{
		// Rejects a negative minimum or a minimum above the maximum. Equal bounds are allowed.
		if (minLength < 0 || minLength > maxLength) throw new SyntaxException("error_46");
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
    * 	prüft, ob ein nicht leerer Wert innerhalb der Längengrenzen liegt
    */
	private final void checkSyntax() throws SyntaxException
	{
		// An empty value is never rejected here, so minLength only constrains non-empty input.
		if (!(value.length() == 0 ))
		{
			if (value.length() > this.maxLength || value.length() < this.minLength )
			{
				throw new SyntaxException("error_33");
			}
		}
	}
 
  /**
    * 	keine semantische Prüfung
    */
  private final void checkSemantic() throws SemanticException
  {
  }
 
  /**  
   * 	setzt die maximal zulässige Zeichenanzahl
   */
  public void setMaxLength(int maxLength) throws SyntaxException, SemanticException
  {
	// The new bound is stored before it is checked, so it stays in place even when checkMinMax or
	// check throws.
	this.maxLength = maxLength;
	checkMinMax();
	check();
  }
  
  /**  
   * 	setzt die minimal zulässige Zeichenanzahl
   */
  public void setMinLength(int minLength) throws SyntaxException, SemanticException
  {
	// As with setMaxLength, the bound remains set if either check throws.
	this.minLength = minLength;
	checkMinMax();
	check();
  }

  /** 
    * 	setzt die Constraints, zusätzlich zu denen aus Super auch maxLength und minLength
    */
  public void setConstraints(Element constraints) throws SyntaxException, SemanticException
  {
	// Bounds read here are not passed through checkMinMax, and the current value is not
	// re-checked.
	super.setConstraints(constraints);

	if (constraints.getChild("maxLength") != null)
	{
		// A non-numeric maxLength or minLength text throws NumberFormatException.
		this.maxLength = new Integer(constraints.getChild("maxLength").getText()).intValue();
	}

	if (constraints.getChild("minLength") != null)
	{
		this.minLength = new Integer(constraints.getChild("minLength").getText()).intValue();
	}
  }

  /** 
    * 	liefert die zulässige maximale Zeichenlänge als Integer
    */
  public int getMaxLength()
  {
	return this.maxLength;
  }
 
  /** 
    * 	liefert die zulässige minimale Zeichenlänge als Integer
    */
  public int getMinLength()
  {
	return this.minLength;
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
  public LengthLimitedString()
  {
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public LengthLimitedString(String value) throws SyntaxException, SemanticException
  {
	setValue(value);
  }

  /** 
    * 	Konstruktor mit einer Laengenbeschraenkung
    */
  public LengthLimitedString(String value, int maxLength) throws SyntaxException, SemanticException
  {
    	// Only the upper bound is given, so minLength keeps its default of 0.
    	this.maxLength = maxLength;
	//alles muss vor setValue stehen, da setValue den checkSyntax durchführt
	//bzw. setValue definiert this.value und kann daher erst ausfgerufen werden
	//wenn maxLength definiert wurde	
	checkMinMax();
	setValue(value);
  }
  
  /** 
    * 	Konstruktor mit einer minimalen und maximale Laengenbeschraenkung
    */
  public LengthLimitedString(String value, int minLength, int maxLength) throws SyntaxException, SemanticException
  {
    	this.maxLength = maxLength;
    	this.minLength = minLength;
	//alles muss vor setValue stehen, da setValue den checkSyntax durchführt
	//bzw. setValue definiert this.value und kann daher erst ausfgerufen werden
	//wenn maxLength und minLength definiert wurde
	checkMinMax();
	setValue(value);
  }

}
