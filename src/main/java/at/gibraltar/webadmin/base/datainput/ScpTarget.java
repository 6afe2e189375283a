/*
 * Validates user@host:path input by splitting at the first "@" and the first ":". It then
 * constructs a UserName, an FQDomain and a PathFileName from the three parts, and anything their
 * constructors throw rejects the value.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**
 *
 * Diese Klasse ist für die Eingabe in der Form <user@host:path> bestimmt.
 *
 **/

public class ScpTarget extends CommonString
{
	
	/** alle Prüfungen! */
	public void check() throws SyntaxException, SemanticException
	{
		if(Helper.isBlank(value)) return;
		
		int at = value.indexOf("@");
		int second = value.indexOf(":");
		String temp;
		if ((at==-1)||(second==-1))
			throw new SemanticException("error_60");
		temp = value.substring(0,at);
		new UserName(temp);
		temp = value.substring(at+1,second);
		new FQDomain(temp);
		temp = value.substring(second+1,value.length());
		new PathFileName(temp);
		
	}
	
	public ScpTarget() throws SyntaxException {}
	
	public ScpTarget(String value) throws SyntaxException, SemanticException
	{
		setValue(value);
	}
	
}
