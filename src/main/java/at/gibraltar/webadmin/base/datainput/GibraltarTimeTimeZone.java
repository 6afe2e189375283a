/*
 * Validates a time that may be followed by a time zone, for example 12:30:00 CET+01:00. check()
 * splits the value by the length of the format string, not by a separator. The first
 * format.length() characters go to a GibraltarTime, and anything after one further skipped
 * character goes to a GibraltarTimeZone. Both objects are kept for getTime and getTimeZone. format
 * and maxLength come from the constants, the constructor arguments, setConstraints or the setters,
 * and the setters re-run check() at once.
 */
package at.gibraltar.webadmin.base.datainput;

import org.jdom.Element;

/**
 * This Class is for entering a TimeStampStrings with the TimeZone. the TimeZone
 * could be set in a Subclass by changing the TimeZone Attribute
 */
public class GibraltarTimeTimeZone extends CommonString
{
    private static final String FORMAT = "HH:mm:ss"; //default format
    /**
     * 18 fits the 8-character default time, one separator and a 9-character zone, e.g. 12:30:00
     * CET+01:00.
     */
    private static final int MAXLENGTH = 18;

    /* CommonAttributes */
    int maxLength = 0;
    String format = "";

    /* Commnon Object */
    GibraltarTime time;
    /**
     * Both parts stay null until check() handles a non-empty value. timezone keeps its previous
     * object when a later value has no zone part, because only time is replaced in that branch.
     */
    GibraltarTimeZone timezone;

    /* Abstract Methods implementation of the Common Methods */

    /**
     * This Function is to set the constraints format and maxLength..
     * in this way the subclasses can overide the default format to set their own
     *
     * @exception SyntaxException Exception
     *
     * @exception SemanticException Exception
     *
     */
    public void setConstraints(Element constraints)
            throws SyntaxException, SemanticException
    {
        // Each child is optional, and a missing one keeps the current value.
        if (constraints.getChild("format") != null)
            format = constraints.getChild("format").getText();
        // Text in maxLength that is not a decimal integer makes new Integer throw
        // NumberFormatException, which is not one of the declared exceptions.
        if (constraints.getChild("maxLength") != null)
            maxLength = (new Integer(constraints.getChild("maxLength").
                                     getText())).intValue();
    }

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
        // An empty value skips the split and both nested checks.
        if (!value.equals(""))
        {
         // you have to differ between the
         // format with and without time-zone field
         if (value.length() > format.length())
         {
             time = new GibraltarTime (value.substring(0, format.length()),
                                       format);
             // The +1 skips exactly one separator character without checking what that character
             // is.
             timezone = new GibraltarTimeZone (value.substring(format.length() +
                     1));
         }
         else
         {
             // Values no longer than the format also go here, and GibraltarTime's own checks
             // decide whether they match.
             time = new GibraltarTime (value, format);
         }
         checkSyntax();
         checkSemantic();
        }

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
    }

    /**
     * This Function is to change the Format ...you can set the format string description under Above under the format Attribute
     * So you could also use the other GibraltarDate Classes indivual like GibraltarDate,GibraltarDateTime,GibraltarTime
     *
     * @param String newFormat
     *
     * @exception SyntaxException Exception
     *
     * @exception SemanticException Exception
     *
     */
    public void setFormat(String newFormat)
            throws SyntaxException, SemanticException
    {
        format = newFormat;
        // Re-validates the current value immediately, so changing the format can throw for a value
        // that was accepted before.
        check();
    }

    /**
     * This funcition is to change the maxLength value and checks the value again
     *
     * @param int new maxLength
     *
     * @exception SyntaxException Exception
     *
     * @exception SemanticException Exception
     *
     */
    public void setMaxLength(int newMaxLength)
            throws SyntaxException, SemanticException
    {
        maxLength = newMaxLength;
        // Re-runs check() on the current value right after the change, so any exception from the
        // new setting surfaces here.
        check();
    }

    /**
     * Description of the Method
     *
     * @return String format
     */
    public String getFormat()
    {
        return (format);
    }

    /**
     * Description of the Method
     *
     * @return int maxlenght
     */
    public int getMaxLength()
    {
        return (maxLength);
    }

    /**
     * Description of the Method
     *
     * @return GibraltarTime
     */
    public GibraltarTime getTime()
    {
        return (time);
    }

    /**
     * Description of the Method
     *
     * @return GibraltarTimeZone
     */
    public GibraltarTimeZone getTimeZone()
    {
        return (timezone);
    }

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
     */
    public GibraltarTimeTimeZone ()
            throws SyntaxException
    {
        // The defaults pair the plain time pattern with a length that also covers a zone.
        format = FORMAT;
        maxLength = MAXLENGTH;
    }

    /**
     * this Constructor
     *
     * @param String date
     */
    public GibraltarTimeTimeZone (String strb)
            throws SyntaxException, SemanticException
    {
        format = FORMAT;
        maxLength = MAXLENGTH;
        // format is set first so that any check started from setValue splits the value with it.
        this.setValue(strb); //throws a Systax Exception
    }

    /**
     * constructor for this class
     *
     * @param String Format Format to use
     * @param String date
     */
    public GibraltarTimeTimeZone (String strb,
                                  String frmt)
            throws SyntaxException, SemanticException
    {
        super();
        format = frmt; //TODO EXCEPTION if it is Empty!!
        maxLength = MAXLENGTH;
        this.setValue(strb);
    }
}
