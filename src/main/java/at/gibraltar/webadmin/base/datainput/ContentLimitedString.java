/*
 * Restricts a value to the characters listed in content, ignoring case, on top of the checks of
 * LengthLimitedString. setContent and setConstraints set the list; setContent re-checks the
 * current value at once, setConstraints does not.
 */
package at.gibraltar.webadmin.base.datainput;

import org.jdom.Element;

// content holds the characters the value may consist of

public class ContentLimitedString extends LengthLimitedString
{
	/**
	 * null means no restriction; getContent reports it as an empty string.
	 */
	String content = null;
	
	public void check() throws SyntaxException, SemanticException
	{
		super.check();

		checkSyntax();
		checkSemantic();
	}

	private final void checkSyntax() throws SyntaxException
	{
		if ( content == null )
			return;
		
		// A character passes if its lowercase or uppercase form is in content: with content "abc",
		// "AbC" passes and "abd" fails with error_05.
		for ( int i = 0; i < value.length(); i++ )
		{
		    // first check for all lowercase, then for all uppercase
            
		    if ((content.indexOf( value.toLowerCase().charAt(i) ) == -1) &&
                (content.indexOf( value.toUpperCase().charAt(i) ) == -1))
		    {
		        throw new SyntaxException ( "error_05" );
		    }
		}
	}

	private final void checkSemantic() throws SemanticException
	{
	}


	public void setConstraints( Element elem ) throws SyntaxException, SemanticException
	{
		super.setConstraints( elem );

		if ( elem.getChild("content") != null )
		{
			content = elem.getChild("content").getText();
		}
	}


	public void setContent( String content ) throws SyntaxException, SemanticException
	{
		this.content = content;
		check();
	}

	public String getContent()
	{
		if ( content == null )
			return "";
		return content;
	}


	public String toString()
	{
		return getValue();
	}


	public ContentLimitedString()
	{
	}

	public ContentLimitedString( String value ) throws SyntaxException, SemanticException
	{
		setValue( value );
	}

	public ContentLimitedString( String value, int maxLength ) throws SyntaxException, SemanticException
	{
		setValue( value );
		setMaxLength( maxLength );
	}

	public ContentLimitedString( String value, String content ) throws SyntaxException, SemanticException
	{
		// setValue runs before setContent, so the value is first checked while content is still
		// null and then again against the new content.
		setValue( value );
		setContent( content );
	}

	public ContentLimitedString( String value, int maxLength, String content ) throws SyntaxException, SemanticException
	{
		setValue( value );
		setMaxLength( maxLength );
		setContent( content );
	}
}
