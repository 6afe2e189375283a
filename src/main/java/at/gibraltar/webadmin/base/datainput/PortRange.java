package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**  
  * 	Klasse für Portnummern und Portbereiche 
  *     bearbeitet die Eingabe auf Korrektheit
  */
public class PortRange extends CommonString
{
  
  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	super.check();
	if (Helper.isBlank(value)) return;
    
	checkSemantic();
  }
  /**
    * 	prüft auf Semanticfehler wie keine Zahl oder Zahl außerhalb von 1 bis 65535,
    *	ein gültiger Bereich wird direkt akzeptiert
    */
  private final void checkSemantic() throws SyntaxException, SemanticException
  {
	try
	{
		// Anything Helper.isCorrectRange accepts is taken as it stands. Otherwise the value must
		// be a single port from 1 to 65535.
		if (Helper.isCorrectRange(this.value)) return;
		int tempint = Integer.parseInt(this.value);
		if ((tempint < 1) || (tempint > 65535))
			throw new SemanticException("error_35");
	}
	catch(NumberFormatException e){
		// A value that is neither an accepted range nor an integer ends up as a SyntaxException.
		throw new SyntaxException("malformedPortError");
	}
  }
    
  /**  
   * 	leerer Konstruktor für später mit setValue zu setzenden Portbereich 
   */
  public PortRange()
  {
  	inStr=":";
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public PortRange(String value) throws SyntaxException, SemanticException
  {
  	super(value);
  	inStr=":";
  }
}
