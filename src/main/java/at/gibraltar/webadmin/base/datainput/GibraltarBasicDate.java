package at.gibraltar.webadmin.base.datainput;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

/**
 * A field holding a date as a string.
 * The format of the date is given by the "format" element in the constraints
 * (default dd.MM.yyyy); the value is checked against this format.
 * 
 */
public class GibraltarBasicDate extends LengthLimitedString
{
	/** The date object.*/
	Date date = new Date();
	/** The format string.*/
	String format = "dd.MM.yyyy";
	
	/**
	 * The method check checks the given String.
	 * 
	 * @throws SyntaxException This exception is called if a given <code>value</code> doesn't comply with the needed syntax.
	 * @throws SemanticException This exception is called if a given <code>value</code> doesn't comply with the needed semantics.
	 */
	public void check() throws SyntaxException, SemanticException
	{
		// An empty value skips the format check and is accepted; date keeps its previous value.
		super.check();
		if (!value.equals(""))
		{
			checkSyntax();
			checkSemantic();
		}
	}
	/**
	 * The method setConstraints sets the constraints, including the optional format.
	 * 
	 * @param element Element
	 */
	public void setConstraints(Element element) throws SyntaxException, SemanticException
	{
		super.setConstraints(element);
		if (element.getChild("format") != null)
		{
			// Only the pattern changes; the current value is not rechecked here.
			format = element.getChild("format").getText();
		}
	}
	/**
	 * The method checkSyntax checks the syntax of the given String.
	 * 
	 * @throws SyntaxException This exception is called if a given <code>value</code> doesn't comply with the needed syntax.
	 */
	private final void checkSyntax() throws SyntaxException
	{
		// OK because checkSyntax can be done in the parser..
		return;
	}
	
	/**
	 * The method checkSemantic checks the semantic of the given String.
	 * 
	 * @throws SemanticException This exception is called if a given <code>value</code> doesn't comply with the needed semantics.
	 */
	private final void checkSemantic() throws SemanticException
	{
		// The round trip rejects what parsing alone would accept. "31.02.2020" parses leniently to
		// 02.03.2020 and "1.2.2020" formats back as "01.02.2020", so both differ and fail.
		// Trailing text such as "01.02.2020x" fails too.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		ParsePosition pos = new ParsePosition(0);
		
		// date is stored even when the check below then throws.
		date = sdf.parse(value , pos);
		
		// the value must be exactly the formatted date
		if (date!=null)
		{
			if (!sdf.format(date).equals(value))
			{
				throw new SemanticException("error_27");
			}
		}
		else
		{
			throw new SemanticException("error_27");
		}
	}
	
	/**
	 * This method sets the format and checks the value against it.
	 * 
	 * @param f "format".
	 */
	public void setFormat(String f)  throws SyntaxException, SemanticException
	{
		// The format is changed before the check, so it stays changed even when the current value
		// no longer fits and an exception is thrown.
		format = f;
		check();
	}
	
	/**
	 * This method returns the format.
	 * 
	 * @return the format which was given. 
	 */
	public String getFormat()
	{
		return format;
	}
	
	/**
	 * This method returns the Date object
	 * 
	 * @return the actual date
	 */
	public Date getDate()
	{
		// Until a non-empty value has been checked, this is the time the object was created.
		return date;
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
	
	/**
	 * The empty / non -filename -default constructor
	 */
	public GibraltarBasicDate()
	{
		super();
		// 10 is exactly the length of dd.MM.yyyy.
		maxLength = 10;
	}
	
	/**
	 * The constructor method with <code>value</code> as default-value. The default format is dd.MM.yyyy.
	 * 
	 * @param value
	 * @throws SyntaxException This exception is called if a given <code>value</code> doesn't comply with the needed syntax.
	 * @throws SemanticException This exception is called if a given <code>value</code> doesn't comply with the needed semantics.
	 */
	public GibraltarBasicDate(String value) throws SyntaxException, SemanticException
	{
		super();
		maxLength = 10;
		setValue(value);
	}
   
	/**
	 * The constructor method with <code>value</code> as default-value and a given format.
	 * 
	 * @param value
	 * @param format
	 * @throws SyntaxException This exception is called if a given <code>value</code> doesn't comply with the needed syntax.
	 * @throws SemanticException This exception is called if a given <code>value</code> doesn't comply with the needed semantics.
	 */
	public GibraltarBasicDate(String value, String format) throws SyntaxException, SemanticException
	{
		super();
		// The length limit follows the pattern, e.g. "dd.MM.yyyy HH:mm" gives 16. It is set before
		// setValue.
		maxLength = format.length();
		this.format = format;
		setValue(value);
	}
}
