/*
 * Validates MAC address input. The constructors forbid the letters g to z and allow the colon as
 * the only non-alphanumeric character, through the inherited character check. check() then
 * requires the exact xx:xx:xx:xx:xx:xx layout and throws error_49 for anything else.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**  
  *     Klasse für die Eingabe einer MAC-Addresse
  *     bearbeitet die Eingabe auf Korrektheit 
  */
public class MACAddress extends RestrictedString
{
  public MACAddress()
  {
    inStr = ":";
    // The inherited check compares each letter in upper and lower case, so "G" is refused as well
    // as "g".
    notInStr = "ghijklmnopqrstuvwxyz";
  }

  public MACAddress(String value) throws SyntaxException, SemanticException
  {
    inStr = ":";
	notInStr = "ghijklmnopqrstuvwxyz";
    setValue(value);
  }

  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
    // A blank value returns before both the inherited checks and the layout check, so an empty
    // field is accepted.
    if (Helper.isBlank(value)) return;
    
    super.check();

    checkSyntax();
    checkSemantic();
  }

  /**
    * 	prüft auf Syntax Fehler
    */
  private final void checkSyntax() throws SyntaxException
  {
    boolean berror = true;

    String tempMACAddress = getValue();

    // Only length 17 fits six two-character groups and five colons. Positions 2, 5, 8, 11 and 14
    // must be colons and every other position must not be, so "00:1a:2b:3c:4d:5e" passes.
    if ( tempMACAddress.length() == 17 )
    {
    	//Format xx:xx:xx:xx:xx:xx, nur wenn alle Positionen passen wird berror auf "false" gesetzt
    	if ( ( tempMACAddress.charAt(0) != ':' ) &&
    		 ( tempMACAddress.charAt(1) != ':' ) &&
    		 ( tempMACAddress.charAt(2) == ':' ) &&
    		 ( tempMACAddress.charAt(3) != ':' ) &&
    		 ( tempMACAddress.charAt(4) != ':' ) &&
    		 ( tempMACAddress.charAt(5) == ':' ) &&
    		 ( tempMACAddress.charAt(6) != ':' ) &&
    		 ( tempMACAddress.charAt(7) != ':' ) &&
    		 ( tempMACAddress.charAt(8) == ':' ) &&
    		 ( tempMACAddress.charAt(9) != ':' ) &&
    		 ( tempMACAddress.charAt(10) != ':' ) &&
    		 ( tempMACAddress.charAt(11) == ':' )&&
    		 ( tempMACAddress.charAt(12) != ':' ) &&
    		 ( tempMACAddress.charAt(13) != ':' ) &&
    		 ( tempMACAddress.charAt(14) == ':' ) &&
    		 ( tempMACAddress.charAt(15) != ':' ) &&
    		 ( tempMACAddress.charAt(16) != ':' ) )
    	{
    		berror = false;
    	}
    }

    if ( berror == true ) 
    {
    	throw new SyntaxException("error_49");
    }

  }
  
  
  /** 
    * 	prüft auf Semanticfehler (nicht erforderlich)
    */
  private final void checkSemantic() throws SemanticException
  {
  }

}
