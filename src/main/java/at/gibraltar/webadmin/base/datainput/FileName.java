package at.gibraltar.webadmin.base.datainput;

/**
 * The FileName class inherits LengthLimitedString and contains string-values used for filenames.
 * The rule for valid characters are found in the check() method and are as follows :
 * can not contain "/ \ : * ? < > | and double quotes, and no German umlauts or sharp s
 *
 */
public class FileName extends LengthLimitedString
{
	/**
	 * The constructor-method.
	 */
	public FileName()
	{
		super();
	}
	
	/**
	 * The constructor-method with the string-parameter <code>value</code>.
	 *
	 * @param value
	 * @throws SyntaxException
	 * @throws SemanticException
	 */
	public FileName(String value) throws SyntaxException, SemanticException
	{
		super();
		// The value goes through setValue, so it is handled the same way as one set later.
		setValue (value);
	}
	
	/**
	 * This method checks if the Value is compliant to the syntax and semantic checks. The syntax check
	 * looks for invalid characters, like umlauts or the characters: / \ : * ? < > | and double quotes.
	 * 
	 * @throws SyntaxException This exception is thrown, if German umlauts or one of the illegal characters are used.
	 * @throws SemanticException 
	 */
	public void check() throws SyntaxException, SemanticException
	{
		// The superclass check runs first, so its rules decide before any character test here.
		super.check();
		checkSyntax();
		checkSemantic();
	}
	
	/**
	 * This method checks, if the string <code>value</code> in the class LengthLimitedString 
	 * contains invalid characters for filenames. Each invalid character has its own error key.
	 * 
	 * @throws SyntaxException This Exception is thrown, if the string <code>value</code> contains one of the invalid characters.
	 */
	private final void checkSyntax() throws SyntaxException
	{
		// The tests run in this fixed order and stop at the first hit. A name holding both '/' and
		// '*' reports only error_13. Each forbidden character has its own error key.
		if (value.indexOf("/") != -1) 
		{ 
			throw new SyntaxException("error_13");
		}
		if (value.indexOf("\\") != -1) 
		{ 
			throw new SyntaxException("error_14");
		}
		if (value.indexOf(":") != -1) 
		{ 
			throw new SyntaxException("error_15");
		}
		if (value.indexOf("*") != -1) 
		{ 
			throw new SyntaxException("error_16");
		}
		if (value.indexOf("?") != -1) 
		{ 
			throw new SyntaxException("error_17");
		}
		if (value.indexOf("<") != -1) 
		{ 
			throw new SyntaxException("error_18");
		}
		if (value.indexOf(">") != -1) 
		{ 
			throw new SyntaxException("error_19");
		}
		if (value.indexOf("|") != -1) 
		{ 
			throw new SyntaxException("error_20");
		}
		if (value.indexOf("\"") != -1) 
		{ 
			throw new SyntaxException("error_21");
		}
		// Lower and upper case of an umlaut share one error key.
		if (value.indexOf("ä")!= -1 || value.indexOf("Ä") != -1)
		{
			throw new SyntaxException("error_22");
		}
		if (value.indexOf("ö")!= -1 || value.indexOf("Ö") != -1)
		{
			throw new SyntaxException("error_23");
		}
		if (value.indexOf("ü")!= -1 || value.indexOf("Ü") != -1)
		{
			throw new SyntaxException("error_24");
		}
		// Sharp s is tested on its own and has a separate key.
		if (value.indexOf("ß")!= -1)
		{
			throw new SyntaxException("error_25");
		}
		return;
	}
	
	/**
	 * No semantic checks for filenames.
	 * 
	 * @throws SemanticException
	 */
	private final void checkSemantic() throws SemanticException
	{
		return;
	}
	
	/**
	 * This method returns the value of the string <code>value</code> in the LengthLimitedString - class.
	 * 
	 * @return The string-value of <code>value</code>.
	 */
	public String toString()
	{
		return getValue();
	}
}
