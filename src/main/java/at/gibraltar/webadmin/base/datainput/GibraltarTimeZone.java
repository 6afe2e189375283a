/*
 * Validates a time-zone string made of three letters, optionally followed by a sign and an hour
 * offset with optional minutes, for example CET, CET+1 or CET+01:00. check() first runs the
 * RestrictedString tests, which receive the inStr and notInStr character sets and the length
 * bounds of 3 to 9 set by the constructors. It then runs a syntax scan that checks the value
 * position by position.
 */
package at.gibraltar.webadmin.base.datainput;

public class GibraltarTimeZone extends RestrictedString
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
        // Each index has its own rule, and rules for positions beyond the value's length never
        // run; e.g. ABC passes with only the letter test.
        for (int i = 0; i < value.length(); i++)
        {
            // Indexes 0 to 2 must be letters, otherwise error_05.
            if (!(i > 2))
            {
                if (!Character.isLetter(value.charAt(i)))
                    throw new SyntaxException("error_05");
            }
            else if (i == 3)
            {
                // indexOf finds the first + or - anywhere in the string, and the test passes when
                // either one sits at index 3.
                if (!((value.indexOf("+") == 3) ||
                      (value.indexOf("-") == 3)))
                    throw new SyntaxException("error_29");
            }
            else if (i == 4)
            {
                // The first hour digit is required once the value reaches index 4.
                if (!Character.isDigit(value.charAt(i)))
                    throw new SyntaxException("error_30");
            }
            else if (i == 5)
            {
                // Index 5 is either the colon after a one-digit hour, e.g. CET+1:30, or a second
                // hour digit. A second digit requires the first to be 0 or 1, so +12 passes and
                // +23 fails with error_02.
                if (!Character.isDigit(value.charAt(i)))
                {
                    if (!(value.indexOf(":") == i))
                        throw new SyntaxException("error_05");
                }
                else
                {
                    if (!(value.charAt(i - 1) == '0'))
                        if (!(value.charAt(i - 1) == '1'))
                            throw new SyntaxException("error_02");
                }
            }
            else if (i == 6)
            {
                if (!Character.isDigit(value.charAt(i)))
                {
                    // A colon at index 6 follows a two-digit hour, e.g. CET+01:00. Because indexOf
                    // finds the first colon, this only passes when no colon appeared at index 5.
                    if (!(value.indexOf(":") == i))
                        throw new SyntaxException("error_05");
                }
            }
            else if (i >= 7)
            {
                // Every character from index 7 on must be a digit.
                if (!Character.isDigit(value.charAt(i)))
                    throw new SyntaxException("error_30");
            }
        } //for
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
    public GibraltarTimeZone ()
    {
        // inStr adds the sign and colon characters for RestrictedString to accept, and notInStr
        // lists characters for it to reject.
        inStr = "+-:";
        notInStr = ""+"\u00e4\u00f6\u00fc\u00df";
        // 9 fits the longest shape, e.g. CET+01:00, and 3 fits a bare abbreviation.
        maxLength = 9;
        minLength = 3;
    }

    public GibraltarTimeZone (String strb)
            throws SyntaxException, SemanticException
    {
        inStr = "+-:";
        notInStr = ""+"\u00e4\u00f6\u00fc\u00df";
        maxLength = 9;
        minLength = 3;
        // All restrictions are assigned before setValue, which may throw either declared
        // exception.
        this.setValue(strb);
    }
}
