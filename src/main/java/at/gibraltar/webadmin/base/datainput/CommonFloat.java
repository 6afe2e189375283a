/*
 * Accepts a decimal number with an optional leading minus sign and keeps its parsed float in
 * floatValue; check runs only this class's syntax test and the empty semantic test, not the
 * inherited check.
 */
package at.gibraltar.webadmin.base.datainput;

public class CommonFloat extends LengthLimitedString
{
    //  =====  Fields  =====
    float floatValue = 0;

    public void check() throws SyntaxException, SemanticException
    {
        checkSyntax();
        checkSemantic();
    }

    private final void checkSyntax() throws SyntaxException
    {
    	for ( int i = 0; i < value.length(); i++)
    	{
    		// A '-' away from position 0 or a '.' at position 0 gives error_02, any other
    		// non-digit error_44: "-1.5" passes, ".5" and "1-2" fail.
    		if ((Character.isDigit(value.charAt(i)) == false) &&
    		    (value.charAt(i) != '.') && 
    		    (value.charAt(i) != '-'))
    		{
				throw new SyntaxException( "error_44" );
    		}
    		else if ( 
    				((value.charAt(i) == '-') && (i != 0)) || 
					(i==0)&&( (value.charAt(i) == '.') )
    		)
    		{
    			throw new SyntaxException( "error_02" );
    		}
    	}
    	if( value.equals("-.") )
    		throw new SyntaxException( "error_02" );
    	
    	// An empty value keeps the previous floatValue; text like "1.2.3" or "-" passes the loop
    	// but fails parsing with error_03.
    	if ( ! value.equals("") )
    	{
	    	try
	    	{
	    	    floatValue = new Float (value).floatValue();

	    	}
	    	catch ( NumberFormatException e )
	    	{
		    throw new SyntaxException("error_03");
	    	}
    	}
    }

    private final void checkSemantic() throws SemanticException
    {
    }

    //  =====  Accessor defs.  =====
    public float getFloatValue()
    {
        return floatValue;
    }


    //  =====  Methods  =====
    public String toString()
    {
        return getValue();
    }

    //  =====  Constructors  =====

    public CommonFloat() throws SyntaxException
    {
    }

    public CommonFloat( String value ) throws SyntaxException, SemanticException
    {
        setValue( value );
    }
}
