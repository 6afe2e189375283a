/*
 * Holds a string value that is rejected when it contains a character of the configured notInStr
 * set, and renders values as HTML form controls. setConstraints reads that set from a JDOM
 * element, setValue stores a value and validates it through check, and the getHtmlCode pair builds
 * markup, escaping values with escapeHtml and marking the chosen option with parseOptionString.
 * Constraints only take effect when check runs, so setConstraints has to come before setValue.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.Control;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AllowedString implements DatatypeHandler
{
    //  =====  Fields  =====
    String inStr = "";
    /**
     * Characters a non-blank value may not contain; while it stays empty, every value passes.
     */
    String notInStr = "";

    String value = "";


    //  =====  Methods  =====

    //  check: check the constraints
    public void check() throws SyntaxException, SemanticException
    {
    	// if value is empty don't check
    	if (Helper.isBlank(value))	return;

        checkSyntax();
    }

    //  checkSyntax: check the syntax
    private final void checkSyntax() throws SyntaxException
    {

    	// Only the first forbidden character is reported, with the localized reason text in front
    	// of it; if that lookup fails the stack trace is printed and the message is just the
    	// quoted character.
    	for ( int i = 0; i < value.length(); i++ )
    	{
    	    if ( notInStr.indexOf(value.charAt(i)) != -1 )
    		{
    			try
    			{
    				throw new SyntaxException("error_44", Control.ci.getLangSession().getText("reason") + " " + "\"" + value.charAt(i) + "\"" );
    			} catch (IOException e) {
    				e.printStackTrace();
    				throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"");
    			} catch (LanguageElemNotFoundException e) {
    				e.printStackTrace();
    				throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"");
    			} catch (JDOMException e) {
    				e.printStackTrace();
    				throw new SyntaxException("error_44", "\"" + value.charAt(i) + "\"");
    			}
    		}
    	}
    }


    /**
     * A missing child keeps the earlier setting, and the current value is not checked again here.
     */
    public void setConstraints( Element elem ) throws SyntaxException, SemanticException
    {
        if ( elem.getChild("inStr") != null )
        {
            inStr = elem.getChild("inStr").getText();
        }
        if ( elem.getChild("notInStr") != null )
        {
            notInStr = elem.getChild("notInStr").getText();
        }
    }

    public void setValue( String value ) throws SyntaxException, SemanticException
    {
        if ( value == null )
            value = "";
        // Assigned before check runs, so after a SyntaxException getValue returns the rejected
        // text.
        this.value = value;

        check();
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }




    /**
     * Each name="oldName" in options becomes name="newName" before delegating, e.g. <input
     * name="a"> with oldName a and newName b turns into <input name="b">.
     */
    public String getHtmlCode(boolean editable, String oldName, String value, String type, String options, int size, int maxLength, String newName, String style, boolean parentLinked, String javacode, int cols, int row)
    {
    	String newStr = "name=\"" + newName + "\"";
    	String oldStr = "name=\"" + oldName + "\"";

    	String newOptions = "";
		int i = options.indexOf(oldStr);
		int j = 0;
    	while ( i != -1 )
    	{
    		newOptions += options.substring( j, i);
    		newOptions += newStr;
    		j = i + oldStr.length();
    		i = options.indexOf(oldStr, j);
    	}
    	newOptions += options.substring(j);

    	return getHtmlCode( editable, newName, value, type, newOptions, size, maxLength, style, parentLinked, javacode, cols, row );
    }






    /**
     * Renders the value argument, not the field. When editable, a null type gives a text input,
     * select wraps the options in a select element, radio returns the options alone, checkbox is
     * checked only for value "1", textarea holds the escaped value, and any other type becomes an
     * input of that type.
     */
    public String getHtmlCode(boolean editable, String name, String value, String type, String options, int size, int maxLength, String style, boolean parentLinked, String javacode, int cols, int row)
    {
    	if ( editable )
    	{
    		if ( type == null )
    		{
    			return "<input type=\"text\" " + "name=\"" + name + "\" " + Helper.getClassString(style) + " value=\"" + escapeHtml(value) + "\" size=\"" + size + "\" maxLength=\"" + maxLength + "\">"; 
    		}
    		else if( type.equals("select") )
    		{
    			StringBuffer tmp = new StringBuffer();
    			tmp.append("<select name=\"" + name + "\" " + Helper.getClassString(style) + " " + Helper.nullToValue(javacode, "") + ">");
    			tmp.append(parseOptionString( type, value, options ));
    			tmp.append("</select>");
    			return tmp.toString();
    		}
    		else if( type.equals("radio") )
    		{
    			return parseOptionString( type, value, options );
    		}
    		else if( type.equals("checkbox"))
    		{
    			if( value.equals("1"))
    				return "<input type=\"" + type + "\" " + Helper.getClassString(style) +"name=\"" + name + "\" " + Helper.nullToValue(javacode, "") + " value=\"1\" checked>";
    			else
    				return "<input type=\"" + type + "\" " + Helper.getClassString(style) +"name=\"" + name + "\" " + Helper.nullToValue(javacode, "") + " value=\"1\">";
    		}    		
    		else if( type.equals("textarea") )
    		{
    			String tmp;

    			tmp = "<textarea name=\"" + name + "\" " + Helper.getClassString(style) + " " + Helper.nullToValue(javacode, "") + " cols=\"" + cols + "\" rows=\"" + row + "\">";

     			if ( !Helper.isBlank(value) )
    			{
    				tmp += escapeHtml(value);
    			}

    			tmp += "</textarea>";

    			return tmp;
    		}
    		else
    		{
    			return "<input type=\"" + type + "\" " + Helper.getClassString(style) +"name=\"" + name + "\" " + Helper.nullToValue(javacode, "") + " value=\"" + escapeHtml(value) + "\" size=\"" + size + "\" maxLength=\"" + maxLength + "\">";
    		}
    	}
    	else
    	{
	    	// Read-only output is a hidden input for type hidden, the escaped text plus a hidden
	    	// input with the same value when parentLinked, else the escaped text alone.
	    	if ( type.equals("hidden") )
			{
				return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escapeHtml(value) + "\">";
			}
			else if ( parentLinked )
			{
				return escapeHtml(value) + "<input type=\"hidden\"" + " name=\"" + name + "\" value=\"" + escapeHtml(value) + "\">";
			}
			else
			{
				return escapeHtml(value);
			}
    	}
    }


    // encodes the characters with a special meaning in HTML text and attributes
    private static String escapeHtml( String str )
    {
    	if ( str == null )
    		return str;

    	// Each character is handled once, so entities already present are escaped again: "&lt;"
    	// becomes "&amp;lt;".
    	StringBuffer result = new StringBuffer( str.length() );
    	for ( int i = 0; i < str.length(); i++ )
    	{
    		char c = str.charAt(i);
    		switch ( c )
    		{
    			case '&':  result.append("&amp;");  break;
    			case '<':  result.append("&lt;");   break;
    			case '>':  result.append("&gt;");   break;
    			case '"':  result.append("&quot;"); break;
    			case '\'': result.append("&#39;");  break;
    			default:   result.append(c);
    		}
    	}
    	return result.toString();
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

		// The suffix goes right after the closing quote of the first quoted match anywhere in
		// options: <option value="b">B</option> with value b becomes <option value="b"
		// selected>B</option>.
		i = options.indexOf( "\"" + value + "\"" );
		if ( i == -1 )
		{
			return options;
		}

		if ( type.equals("radio") )
			selStr = " checked";


		return options.substring(0, i+value.length()+2) + selStr + options.substring(i+value.length()+2);
    }


    public AllowedString()
    {
    }


    /**
     * On a plain AllowedString notInStr is still empty here, so check rejects nothing and the
     * value is only stored.
     */
    public AllowedString( String value ) throws SyntaxException, SemanticException
    {
        setValue( value );
    }
}
