/*
 * Holds a combined date-and-time string and validates it through the GibraltarBasicDate checks.
 * The default pattern is dd.MM.yyyy HH:mm:ss with a maximum length of 19, unless the caller
 * supplies a format. Each constructor sets format and maxLength before calling setValue, so any
 * validation started from setValue sees those values. check() runs the parent's tests first and
 * then this class's own syntax and semantic hooks. Those hooks have empty bodies, so the parent's
 * checks decide the outcome.
 */
package at.gibraltar.webadmin.base.datainput;

/**
 * This class is able to store dates and times
 * it makes it easy to check for valid time or date Strings
 *
 * The default format dd.MM.yyyy HH:mm:ss is set in this class
 *
 */
public class GibraltarDateTime extends GibraltarBasicDate
{
    /* implementation of the Common Methods */

    /**
     * This Function is used to check if everything is in the right range.
     * It performs also the Syntax - and SemanticCheck
     * It needs to have a format string and a string with the date/time
     *
     * @exception SyntaxException Exception
     *
     * @exception SemanticException Exception
     */
    public void check()
        throws SyntaxException, SemanticException
    {
        super.check(); // some Standard Tests for Time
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
    {}

    /**
     * This Method calls all the methods responsibel for the
     * Semantic tests.
     *
     * @exception SemanticException Exception
     */
    private final void checkSemantic()
        throws SemanticException
    {}

    /**
     * this Method calls the getValue() Method
     *
     * @return String containing the date/tiem
     */
    public String toString()
    {
        return (getValue());
    }

    /**
     * constructor for this class
     * all internal values needed for correct check are set to the
     * default value
     *
     */
    public GibraltarDateTime ()
    {
        format="dd.MM.yyyy HH:mm:ss"; //default format
        // 19 is the length of the default pattern, e.g. 01.02.2003 04:05:06 is 10 date characters,
        // one space and 8 time characters.
        maxLength=19;
    }

    /**
     * this Constructor
     * @param String date
     */
    public GibraltarDateTime (String strb)
        throws SyntaxException, SemanticException
    {
     super ();  // call the dafult Constructor
     format="dd.MM.yyyy HH:mm:ss";
     maxLength=19;
     // format and maxLength are assigned before this call because setValue may throw
     // SyntaxException or SemanticException for the given value.
     this.setValue(strb); //throws a Systax Exception
    }

    /**
     * constructor for this class
     *
     * @param String Format Format to use
     * @param String date Date to parse
     */
    public GibraltarDateTime (String strb, String frmt)
            throws SyntaxException, SemanticException
    {
    super();
    format=frmt;  //TODO EXCEPTION if it is Empty!!
    // maxLength stays 19 whatever frmt is, so a custom pattern is still paired with the default
    // length.
    maxLength=19;
    this.setValue(strb);

    }
}
