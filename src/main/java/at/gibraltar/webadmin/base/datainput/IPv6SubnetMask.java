package at.gibraltar.webadmin.base.datainput;

/**  
  * 	Klasse für IPv6 Subnetzmasken 
  *     bearbeitet die Eingabe auf Korrektheit, die Semantik des Subnetzwertes wird
  *     durch die Speicherung als binären Wert wiedergegeben.
  *     Übergebene Werte können als "/xx", als IPv6-Adresse mit "/xx" oder als
  *     reine IPv6-Adresse eingegeben werden.
  *     
  *     Einschränkungen: die Bitlänge muss zwischen 1 und 127 liegen
  */
public class IPv6SubnetMask extends IPv6
{
  private static final int SLASHY = 1;			// Übergabe wie z.B. "/25"
  private static final int IPSLASHY = 2;		// ipv6 mit Mask wie z.B. "2001:db8:f001:249:11ff:bbeb:2ef3:0491/64"
  private static final int IP = 3;				// ipv6 wie z.B. "2001:db8:f001:2401:bbeb:11ff:2ef3:0491"
  
  IPv6 ip;
  int kindOfPresentation = SLASHY;					// wie wurde bei der Übergabe das Subnet repräsentiert (s.o.)

  /** 
    * 	alle Prüfungen
    */
  public void check() throws SyntaxException, SemanticException
  {
	// No slash means a plain IPv6 address validated by the parent's check. checkSemantic then only
	// tests the binValue that check left; it does not set it.
	if (value.indexOf("/") == -1) 
	{
		//Übernahme einer IPv6 Adresse ohne Mask
		super.check();
		kindOfPresentation = IP;
	}
	else if  ( value.indexOf("/") == 0)
	{
		kindOfPresentation = SLASHY;
	}
	else
	{
		// Address with a suffix: the part before the slash becomes its own IPv6 object, and value
		// keeps only the suffix. For example, "2001:db8::1/64" leaves "/64". getValue joins both
		// parts again.
		ip = new IPv6(value.substring(0, value.indexOf("/")));
		value = value.substring(value.indexOf("/"));		
		kindOfPresentation = IPSLASHY;
	}

	checkSyntax();
    checkSemantic();
  }

  /**
    * 	keine zusätzliche Syntaxprüfung
    */
  private final void checkSyntax()	throws SyntaxException
  {
  } 
 
  /** 
    * 	prüft die Bitlänge der Maske und ob die Maske zusammenhängend ist
    */
  private final void checkSemantic() throws SemanticException
  {
	int bitlength;
	
	if ((kindOfPresentation == SLASHY) || (kindOfPresentation == IPSLASHY)) 
	{
		// Everything after the slash must parse as a decimal integer. A suffix such as "/" alone
		// or "/x" throws NumberFormatException, not SemanticException.
		bitlength = new Integer(value.substring(value.indexOf("/")+1)).intValue();
		if ((bitlength> 0) && (bitlength < 128)) 
		{
			setBinaryValue(bitlength);
		}
		else 
		{
			throw new SemanticException("error_35");
		}
	}
	else if (kindOfPresentation == IP) 
	{
		//Übernahme einer IPv6 Adresse ohne Mask
		//ab hier wird nicht getestet ob die Netmask 128 bit lang ist.
	}

	// Rejects a binary value whose last '1' comes after its last '0', for example all ones or
	// anything ending in 1, and any value where a '1' follows a '0'. A /xx suffix of 1 to 127
	// is contiguous and passes.
	if ((binValue.lastIndexOf("1") > binValue.lastIndexOf("0")) || (binValue.indexOf("01") != -1))
	{
				throw new SemanticException("error_37");
	}
  }

	/**
	 * setzt den binären Wert aus bitlength Einsen, aufgefüllt mit Nullen auf 128 Bit
	 * @param bitlength
	 */
	private final void setBinaryValue(int bitlength) 
	{
		// Example: bitlength 64 gives 64 ones followed by 64 zeros, 128 characters in total.
		binValue="";
						
		for (int k = 1; k <= bitlength; k++) 
		{
			binValue+="1";
		}

		for (int l = bitlength; l < 128; l++) 
		{
			binValue += "0";
		}
	}

  /** 
    * 	liefert den Subnetzwert 
    */
  public String getValue()
  {
  	if (kindOfPresentation == IPSLASHY)
  	{
  		return ip.toString()+value;
  	}
	return value;
  }

  /** 
    * 	liefert den Subnetzwert
    */

  public String toString()
  {
  	return getValue();
  }

  /**  
   * 	leerer Konstruktor für später mit setValue zu setzenden Subnetzwert 
   */
  public IPv6SubnetMask()
  {
	maxLength = 43;
	minLength = 2;
	content = "0123456789abcdef:/";
  }

  public IPv6SubnetMask(String value) throws SyntaxException, SemanticException
  {
	maxLength = 43;
	minLength = 2;
	content = "0123456789abcdef:/";
	setValue(value);
  }
}
