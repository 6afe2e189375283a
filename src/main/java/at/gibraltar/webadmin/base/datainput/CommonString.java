/*
 * Adds a fixed set of forbidden characters, the backtick and both parentheses, to the checks of
 * AllowedString. setValue goes through AllowedString.setValue, whose call to check reaches the
 * override here, so a value passes AllowedString's notInStr test and then this class's own test;
 * both build their messages with the localized reason text when it is available.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;

import java.io.IOException;

import org.jdom.JDOMException;

public class CommonString extends AllowedString
{
	//  =====  Fields  =====
	private String notAllowed = "`()";


	//  =====  Methods  =====

	//  check: check the constraints
	public void check() throws SyntaxException, SemanticException
	{
		super.check();

		checkSyntax();
	}

	//  checkSyntax: check the syntax
	private final void checkSyntax() throws SyntaxException
	{
		for ( int i = 0; i < value.length(); i++ )
		{
			// Because AllowedString.check already rejects notInStr characters in non-blank values,
			// the notInStr branch below can only fire for values it skipped as blank.
			if( notAllowed.indexOf(value.charAt(i)) != -1 )
			{
				try
				{
					throw new SyntaxException("error_44", Control.ci.getLangSession().getText("reason") + " \"" + value.charAt(i) + "\"" );
				} catch (IOException e) {
					// If the reason text cannot be looked up, the message is only the quoted
					// character and, unlike AllowedString, no stack trace is printed.
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				} catch (LanguageElemNotFoundException e) {
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				} catch (JDOMException e) {
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				}
			} else if( notInStr.indexOf(value.charAt(i)) != -1 ) {
				try
				{
					throw new SyntaxException("error_44", Control.ci.getLangSession().getText("reason") + " \"" + value.charAt(i) + "\"" );
				} catch (IOException e) {
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				} catch (LanguageElemNotFoundException e) {
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				} catch (JDOMException e) {
					throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"" );
				}
			}
		}
	}

	//  checkSemantic: check the semantic
	private final void checkSemantic() throws SemanticException
	{
	}

	public void setValue( String value ) throws SyntaxException, SemanticException
	{
		super.setValue( value );
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return value;
	}




	// inserts the ' selected' or ' checked' Suffix into the option string
	private final String parseOptionString( String type, String value, String options )
	{
		int i;
		String selStr = " selected";

		if ( options == null )
			return "";

		if ( value == null || value == "" )
		{
			return options;
		}

		i = options.indexOf( "\"" + value + "\"" );
		if ( i == -1 )
		{
			return options;
		}

		if ( type.equals("radio") )
			selStr = " checked";


		return options.substring(0, i+value.length()+2) + selStr + options.substring(i+value.length()+2);
	}


	/**
	 * Leaves value empty; notInStr stays empty too until setConstraints runs.
	 */
	public CommonString()
	{
	}


	public CommonString( String value ) throws SyntaxException, SemanticException
	{
		setValue( value );
	}
}
