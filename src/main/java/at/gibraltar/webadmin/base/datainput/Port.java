package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**  
  * 	Klasse für Portnummern 
  *     bearbeitet die Eingabe auf Korrektheit
  */
public class Port extends RestrictedString
{

  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	super.check();
      // A blank value is accepted once the parent's checks have passed.
      if (Helper.isBlank(value))return;
    checkSemantic();
  }

  /**
    * 	prüft auf Semanticfehler wie keine Zahl oder Zahl außerhalb von 1 bis 65535
    */
  private final void checkSemantic() throws SyntaxException, SemanticException
  {
	try
	{
            // Non-numeric input becomes a SyntaxException, and a number outside 1 to 65535 becomes
            // a SemanticException. Both 0 and 65536 fail.
            int tempint = Integer.parseInt(this.value);
	    if ((tempint < 1) || (tempint > 65535))
         	 throw new SemanticException("error_35");
	}
	catch(NumberFormatException e){
		throw new SyntaxException("malformedPortError");
	}
  }
  
  /**  
   * 	leerer Konstruktor für später mit setValue zu setzenden Port 
   */
  public Port()
  {
  }

  /** 
    * 	Konstruktor, welcher die Eingabe durchführt
    */
  public Port(String value) throws SyntaxException, SemanticException
  {
	super(value);
  }

}
