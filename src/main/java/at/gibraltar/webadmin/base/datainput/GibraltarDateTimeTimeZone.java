/*
 * Validates a date-time followed by a time-zone token, with the three parts separated by spaces.
 * check() splits the value on spaces and hands the first two tokens, rejoined with one space, to a
 * GibraltarDateTime built with this object's format. The third token goes to a GibraltarTimeZone,
 * so each part is validated by its own class and kept for getDateTime and getTimeZone. The format
 * can be changed through setConstraints or setFormat before checking. An empty value skips all
 * checks and leaves both parts as they were.
 */
package at.gibraltar.webadmin.base.datainput;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * This Class is for entering a TimeStampStrings with the TimeZone. the TimeZone
 * could be set in a Subclass by changing the TimeZone Attribute
 */
public class GibraltarDateTimeTimeZone extends CommonString
{
    private static final String DATETIME = "dd.MM.yyyy HH:mm:ss"; //default format
    /**
     * 29 leaves room for the 19-character default date-time, one space and a zone of up to 9
     * characters, which is the GibraltarTimeZone maximum.
     */
    private static final int MAXLENGTH = 29;

    /* Common Attributes */
    int maxLength = 0;
    /**
     * Passed on to the nested GibraltarDateTime, so it describes only the date and time tokens and
     * never the zone.
     */
    String format = "";

    /* Common Object */
    GibraltarDateTime datetime;
    /**
     * datetime and timezone stay null until check() handles a non-empty value, and every such
     * check replaces both with new objects.
     */
    GibraltarTimeZone timezone;

    /* Abstract Methods implementation of the Common Methods */

    /**
     * This Function is to set the constraints..the only constraint which would be allowed here at the  moment is the format..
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
        // Only a format child changes anything; without one the current format is kept, and any
        // other children are ignored.
        if (constraints.getChild("format") != null)
            format = constraints.getChild("format").getText();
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
        StringTokenizer strtoke;

        // An empty value is accepted without any test and leaves datetime and timezone unchanged.
        if (!value.equals(""))
        {
         // you have to differ between the
         // format with and without time-zone field
         // that could be only done by a StringTokenizer at the moment
         strtoke = new StringTokenizer(value, " ");
         // Exactly three tokens are required; StringTokenizer treats runs of spaces as one
         // separator. For example, 01.02.2003 04:05:06 CET+01 gives three tokens, while a value
         // with no zone gives two and fails with error_28.
         if (strtoke.countTokens() != 3)
             throw new SyntaxException("error_28");

         // The nested constructors may throw SyntaxException or SemanticException for their part,
         // and that exception leaves check() unchanged.
         datetime = new GibraltarDateTime (strtoke.nextToken() + " "+ strtoke.nextToken(),format);
         timezone = new GibraltarTimeZone (strtoke.nextToken());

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
        // Unlike the GibraltarTimeTimeZone version, this does not re-run check(), so the stored
        // parts keep reflecting the old format until the next check.
        format = newFormat;
    }

    /**
     * This Methods returns the Format Attribute ...
     *
     * @return String format
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * This Methods returns the 'TimeZone object'
     *
     * @return GibraltarTimeZone
     */
    public GibraltarTimeZone getTimeZone()
    {
        return timezone;
    }

    /**
     * This Methods returns the 'DateTime Object'
     *
     * @return GibraltarDateTime
     */
    public GibraltarDateTime getDateTime()
    {
        return datetime;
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
     *
     */
    public GibraltarDateTimeTimeZone ()
            throws SyntaxException
    {
        // The format default mirrors GibraltarDateTime, while the length also covers the zone
        // part.
        format = DATETIME;
        maxLength = MAXLENGTH;
    }

    /**
     * this Constructor
     *
     * @param String date
     */
    public GibraltarDateTimeTimeZone (String strb)
            throws SyntaxException, SemanticException
    {
        format = DATETIME;
        maxLength = MAXLENGTH;
        // format is set first so that any check started from setValue splits and validates the
        // value with it.
        this.setValue(strb); //throws a Systax Exception
    }

    /**
     * constructor for this class
     *
     * @param String Format Format to use
     * @param String date
     */
    public GibraltarDateTimeTimeZone (String strb,
                                      String frmt)
            throws SyntaxException, SemanticException
    {
        super();
        format = frmt; //TODO EXCEPTION if it is Empty!!
        maxLength = MAXLENGTH;
        this.setValue(strb);
    }
}
