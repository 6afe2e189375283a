package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**
 *
 * Diese Datenklasse wurde für die Angabe einer URL (http:// oder https://) erstellt.
 *
 **/

public class URL extends CommonString
{
	HostName host;
	Domain domain;


	/** alle Prüfungen! */
	public void check() throws SyntaxException, SemanticException
	{
		super.check();

		if(Helper.isBlank(value)) return;
		
		// One of the two scheme markers must occur somewhere in the value; otherwise error_61 is
		// thrown.
		int http = value.indexOf("http://");
		int https = value.indexOf("https://");
		if ((http==-1)&&(https==-1))
			throw new SemanticException("error_61");

		// The second token split at "//" is validated as an FQDomain, and its exceptions
		// propagate.
		String temp = Helper.getToken(value, "//", 2);
		new FQDomain(temp);
		
		checkSyntax();
		checkSemantic();
	}

	/**
		*	prüft auf Syntax Fehler
		*/
	private final void checkSyntax() throws SyntaxException
	{
	}
    
	/**
		* 	prüft auf Semanticfehler 
		*/
	private final void checkSemantic() throws SemanticException
	{
	}
  
 	/**
		* 	HostName
		*/
	public HostName getHostName()
	{
		// Returns a new empty object instead of null while host is unset.
		if (host == null) return new HostName();
		else return host;
	}
    
 	/**
		* 	Domain
		*/
	public Domain getDomain()
	{
		// Returns a new empty object instead of null while domain is unset.
		if (domain == null) return new Domain();
		else return domain;
	}


	public String toString()
	{
		return getValue();
	}
    
  /**  
   * 	leerer Konstruktor für später mit setValue zu setzende URL 
   */
	public URL()
	{
	  notInStr = "äüöÜÄÖ ";
	}
  
	public URL(String value) throws SyntaxException, SemanticException
	{
		setValue(value);
		notInStr = "äüöÜÄÖ ";
	}
  
}
