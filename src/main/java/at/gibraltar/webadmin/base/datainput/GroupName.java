/*
 * Validates a group name as a RestrictedString of at most 19 characters whose first character must
 * be a letter. check() runs the parent's string tests, then an empty syntax hook, then the
 * first-letter rule.
 */
package at.gibraltar.webadmin.base.datainput;

public class GroupName extends RestrictedString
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
        // Reads the first character, so the value must be non-empty here; e.g. admins passes and
        // 1admins fails with error_32.
        if (!Character.isLetter(value.charAt(0)))
        {
            throw new SemanticException("error_32");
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
     * Constructor
     *
     * for this class
     * all internal values needed for correct check are set to the
     * default value
     */
    public GroupName ()
    {
        // Only maxLength is set, and the other RestrictedString limits keep their inherited
        // values.
        maxLength = 19;
    }

    /**
     * this Constructor
     *
     * @param String strb the String to check
     */
    public GroupName
            (String strb)
            throws SyntaxException, SemanticException
    {
        maxLength = 19;
        // maxLength is assigned before setValue, which may throw either declared exception.
        this.setValue(strb);
    }
}
