package at.gibraltar.webadmin.base.datainput;

/**
 * A date field using the format dd.MM.yyyy unless another format is given.
 * The checks are done by the superclass.
 * 
 */

public class GibraltarDate extends GibraltarBasicDate
{
	private static final String SIMPLEDATE="dd.MM.yyyy";
	
	/**
	 * The method check checks the given String.
	 * 
	 * @throws SyntaxException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed syntax
	 * @throws SemanticException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed semantics.
	 */
	public void check() throws SyntaxException, SemanticException
	{
		// All real checks come from GibraltarBasicDate; the two checks here are empty.
		super.check();
		checkSyntax();
		checkSemantic();
	}
	
	/**
	 * No additional syntax checks.
	 * 
	 * @throws SyntaxException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed syntax
	 */
	
	private final void checkSyntax() throws SyntaxException
	{
		// OK because checkSyntax can be done in the parser.. done
		return;
	}
	
	/**
	 * No additional semantic checks.
	 * 
	 * @throws SemanticException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed semantics.
	 */
	
	private final void checkSemantic() throws SemanticException
	{
		return;
	}
	
	/**
	 * The method toString returns the value of the string <code>value</code>
	 * in the LengthLimitedString - class.
	 * 
	 * @return The string-value of <code>value</code>.
	 */
	
	public String toString()
	{
		return getValue();
	}
	
	/**
	 * The empty / non-filename-default constructor
	 */
	public GibraltarDate()
	{
		super();
		maxLength=10;
		format=SIMPLEDATE;
	}
	
	/**
	 * 
	 * @param date
	 * @throws SyntaxException
	 * @throws SemanticException
	 */
	public GibraltarDate(String date) throws SyntaxException, SemanticException
	{
		super();
		maxLength=10;
		format=SIMPLEDATE;
		// maxLength and format are set before setValue so they are in place when the value is
		// stored.
		setValue(date);
	}
	
	/**
	 * The constructor method with <code>date</code> as default-value. The
	 * formatstring contains the useful format. See superclass.
	 * 
	 * @param date
	 * @throws SyntaxException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed syntax
	 * @throws SemanticException
	 *             This exception is called if a given <code>date</code>
	 *             doesn't comply with the needed semantics.
	 */
	public GibraltarDate(String date, String format) throws SyntaxException, SemanticException
	{
		super();
		// maxLength stays 10 whatever the pattern, unlike GibraltarBasicDate(String, String),
		// which uses the pattern length.
		maxLength=10;
		this.format=format;
		setValue(date);
	}
}
