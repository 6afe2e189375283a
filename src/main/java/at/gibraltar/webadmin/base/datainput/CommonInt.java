/*
 * Accepts a whole number with an optional leading minus sign and '.' or ',' as thousands
 * separator, never both. checkSyntax rejects other characters, lets checkFormat verify the
 * grouping, then strips the separators and parses the rest into longValue.
 */
package at.gibraltar.webadmin.base.datainput;

public class CommonInt extends LengthLimitedString
{
    //  =====  Fields  =====
    long longValue = 0;

    //  =====  Methods  =====
    public void check() throws SyntaxException, SemanticException
    {
        checkSyntax();
        checkSemantic();
    }

    private final void checkSyntax() throws SyntaxException
    {
    	for ( int i = 0; i < value.length(); i++)
    	{
    		// A '-' counts only at index 0; anywhere else it is rejected with error_44 like any
    		// other foreign character.
    		if ((Character.isDigit(value.charAt(i)) == false) &&
    				(value.charAt(i) != '.') &&
    				(value.charAt(i) != ',') &&
                    (value.charAt(i) != '-' || i != 0))
    		{
				throw new SyntaxException( "error_44" );
    		}
    	}

    	if ( (value.indexOf(".") != -1) && (value.indexOf(",") != -1) )
    	{
    		throw new SyntaxException( "error_01" );
    	}

    	if ( ((value.indexOf(".") == -1) && (value.indexOf(",") == -1)) || checkFormat(value) )
    	{
    		// keep a leading minus sign and all digits, drop the separators
    		String digits = "";

    		// For "-1.234.567" the collected digits are "-1234567", parsed to -1234567; an empty
    		// value leaves longValue unchanged, while "-" alone or a number beyond the long range
    		// fails with error_03.
    		if ( value.startsWith("-") )
    		{
    			digits += "-";
    		}

    		for ( int i = 0; i < value.length(); i++)
    		{
    			if (Character.isDigit(value.charAt(i)) == true)
    			{
    				digits += value.charAt(i);
    			}
    		}

    		if ( ! digits.equals("") )
    		{
    			try
    			{
    				longValue = new Long(digits).longValue();

    			}
    			catch ( NumberFormatException e )
    			{
    				throw new SyntaxException("error_03");
    			}
    		}
    		return;
    	}

    	// Reached when separators are present but the grouping test fails, as for "1.23".
    	throw new SyntaxException( "error_02" );
    }

    // checks that the separators split the number into groups of three digits
    private final boolean checkFormat( String str )
    {
    	int i = 0;

    	// Works from the right: the part after the last separator must be exactly three digits,
    	// and the leftmost part must parse to at most 999. "12.345.678" passes, "1.23" and
    	// "1234.567" fail, and an empty leading group as in ".123" fails on parsing.
    	if( str.indexOf(".") != -1 )
    	{
    		try
    		{
    			i = str.lastIndexOf(".");
    			if( str.substring(i+1).length() != 3 )
    				return false;
    			if( new Integer( str.substring(i+1) ).intValue() > 999 )
    				return false;

    			return checkFormat( str.substring(0,i) );
    		}
    		catch( NumberFormatException nfe)
    		{
    			return false;
    		}
    	}
    	else if( str.indexOf(",") != -1 )
    	{
    		try
    		{
    			i = str.lastIndexOf(",");
    			if( str.substring(i+1).length() != 3 )
    				return false;
    			if( new Integer( str.substring(i+1) ).intValue() > 999 )
    				return false;

    			return checkFormat( str.substring(0,i) );
    		}
    		catch( NumberFormatException nfe)
    		{
    			return false;
    		}
    	}
    	else
    	{
    		try
    		{
    			if( new Integer( str ).intValue() > 999 )
    				return false;

    			return true;
    		}
    		catch( NumberFormatException nfe)
    		{
    			return false;
    		}
    	}
    }

    private final void checkSemantic() throws SemanticException
    {
    }

    //  =====  Accessor defs.  =====
    public long getLongValue()
    {
        return longValue;
    }


    //  =====  Methods  =====
    public String toString()
    {
        return getValue();
    }

    //  =====  Constructors  =====

    public CommonInt() throws SyntaxException
    {
    }

    public CommonInt( String value ) throws SyntaxException, SemanticException
    {
        setValue( value );
    }
}
