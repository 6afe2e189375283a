/*
 * Validates a host name as a RestrictedString that also allows the hyphen and rejects the
 * characters in notInStr. After the parent's string tests, the semantic check requires the first
 * and last characters to be letters or digits and forbids two dots in a row.
 */
package at.gibraltar.webadmin.base.datainput;

public class HostName extends RestrictedString
{

    /* implementation of the Common Methods */

    /**
     * This Function is used to check if everything is in the right range.
     * It performs also the Syntax - and SemanticCheck
     *
     * @exception SyntaxException Exception
     *
     * @exception SemanticException Exception
     */
    public void check()
        throws SyntaxException, SemanticException
    {
        super.check(); // because of the standart String tests
        checkSyntax();
        checkSemantic();
    }

    /**
     * This Method calls all the Methods responsible for the SyntaxTests.
     *
     * @exception SyntaxException Exception
     */
    private final void checkSyntax()
        throws SyntaxException
    {
    }

    /**
     * This Method calls all the methods responsibel for the
     * Semantic tests.
     *
     * @exception SemanticException Exception
     */
    private final void checkSemantic()
        throws SemanticException
    {
        // An empty value skips all semantic rules.
        if (value.length() > 0)
        {
            // e.g. -host fails with error_06, host- with error_07 and a..b with error_09, while
            // web-1.example passes.
            if ((Character.isLetter(value.charAt(0)) == false))
            {
                if ((Character.isDigit(value.charAt(0)) == false))
                {
                    throw new SemanticException("error_06"); //einbuchstabe
                }
            }
            if ((Character.isLetter(value.charAt(value.length() - 1)) ==
                      false))
            {
                if ((Character.isDigit(value.charAt(value.length() - 1)) ==
                     false))
                {
                    throw new SemanticException("error_07"); //einbuchstabe
                }
            }
            // Runs of three or more dots also fail, since they contain two dots in a row.
            if (value.indexOf("..") != -1)
                throw new SemanticException("error_09");
        }
    }

    /**
     * Description of the Method
     *
     * @return String containing the value
     */
    public String toString()
    {
        return (getValue());
    }

    /**
     * constructor for this class
     * all internal values needed for correct check are set to the
     * default value
     */
    public HostName ()
    {
        // Only the hyphen is added to the allowed characters, and no length limits are set here,
        // so the inherited ones apply.
        inStr = "-";
        notInStr = ""+"\u00f6\u00e4\u00fc\u00df";
    }

    public HostName (String strb)
            throws SyntaxException, SemanticException
    {
        inStr = "-";
        notInStr = ""+"\u00f6\u00e4\u00fc\u00df";
        // inStr and notInStr are assigned before setValue, which may throw either declared
        // exception.
        this.setValue(strb);
    }
}
