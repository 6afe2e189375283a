/*
 * Builds one form button from a JDOM button definition and renders it as an HTML input element.
 * initElement reads the optional style class, tool tip and image name and the required offset,
 * type, name and title, translating tool tip and title through the LanguageSession; the three
 * wider overloads ignore the request and ConfigHandler and forward to it. toString then composes
 * the input's name from ElementInfo.BUTTON, the button name, an optional subtable counter and the
 * counter set by setCounter. initElement must run before toString, which calls equals on
 * buttonType and buttonName.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ButtonInfo extends ElementInfo
{
	private static final String BUTTON_TYPE = "buttonType";
	private static final String TOOL_TIP = "toolTip";
	private static final String BUTTON_NAME = "buttonName";
	private static final String BUTTON_TITLE = "buttonTitle";
	public static final String IMAGE_BUTTON_TYPE = "image";
	public static final String IMAGE_NAME = "imageName";
	public static final String REMOVE_BUTTON = "remove";

    private String buttonType;
	private String buttonName;
	private String buttonTitle;
	private int offset;
	/**
	 * Last part of the rendered name, 0 until setCounter is called.
	 */
	private int counter = 0;
	private String toolTip;
	private String imageName;

	public boolean initElement( Element elem, HttpServletRequest req, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement( Element elem, HttpServletRequest req, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement( Element elem, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement( Element elem, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		if ( elem.getChild( "styleClass" ) != null )
		{
			styleClass = elem.getChild( STYLE_CLASS ).getText();
		}
		
		if ( elem.getChild( TOOL_TIP ) != null )
		{
			toolTip = lang.getText( elem.getChild( TOOL_TIP ).getText() );
		}
		if ( elem.getChild( IMAGE_NAME ) != null )
		{
			this.imageName = elem.getChild( IMAGE_NAME ).getText();
		}

		// These four children are required: JDOM getChild returns null for a missing one, which
		// ends in a NullPointerException, and an offset that is not an integer after trimming
		// throws NumberFormatException.
		this.offset = new Integer ( elem.getChild( "offset" ).getText().trim() ).intValue();
        this.buttonType = elem.getChild( BUTTON_TYPE ).getText();
        this.buttonName = elem.getChild( BUTTON_NAME ).getText();
		this.buttonTitle = elem.getChild( BUTTON_TITLE ).getText(); 
		
		// The name is set from the untranslated title key before the next step replaces
		// buttonTitle with the translated text, so the name stays the same in every language.
		super.setName( buttonTitle );

		// get the button text in the session's language
		this.buttonTitle = lang.getText( buttonTitle );

		return true;
	}

	public void setCounter(int counter)
	{
		this.counter = counter;
	}

    /**
     * @return the offset
     */
    public int getOffset()
    {
        return this.offset;
    }

	public String toString()
	{
		return toString(true);
	}

    public String toString(boolean editable)
    {
    	return this.toString(editable, 0);
    }
    
	public String toString( boolean editable, int subTableCounter )
	{
        StringBuffer result = new StringBuffer();

        // Image buttons take their picture from ../images/ with tabindex 99 and get no style
        // class; the submit button gets tabindex 1, placing it first in the tab order.
        if (this.buttonType.equals("image"))
		{
		    result.append("<input type=\"" + this.buttonType + "\" " + "onfocus=\"if(this.blur)this.blur()\"" + " src=\"../images/" + this.imageName + "\" tabindex='99' name=\"" + ElementInfo.BUTTON + "_" + this.buttonName);
		}
		else
		{
			if (this.buttonName.equals("submit"))
			{
			    result.append("<input type=\"" + this.buttonType + "\" " + "onfocus=\"if(this.blur)this.blur()\"" + " " + Helper.getClassString(styleClass) + " tabindex='1' name=\"" + ElementInfo.BUTTON + "_" + this.buttonName);
			}
			else
			{
			    result.append("<input type=\"" + this.buttonType + "\" " + "onfocus=\"if(this.blur)this.blur()\"" + " " + Helper.getClassString(styleClass) + " name=\"" + ElementInfo.BUTTON + "_" + this.buttonName);
			}
		}
		// With buttonName remove, subTableCounter 2 and counter 5 the name is ElementInfo.BUTTON
		// followed by _remove_2_5; a subTableCounter of 0 leaves its part out, giving _remove_5.
		if (subTableCounter != 0) result.append ("_" + subTableCounter);
			result.append ("_" + this.counter + "\"");

		if(toolTip != null)
		{
			result.append(" title=\"" + this.toolTip + "\" ");			
		}

        if (this.buttonName.equals(REMOVE_BUTTON))
            result.append("  ");

	    result.append(" value=\"" + this.buttonTitle + "\">");

        return result.toString();
	}


	/**
	 * Always returns true without reading the request or the language session.
	 */
	public boolean checkChange( HttpServletRequest req, LanguageSession lang )
	{
		// nothing to do

		return true;
	}


	public ButtonInfo()
	{
	}

	public ButtonInfo( Element elem, HttpServletRequest req, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		initElement( elem, req, ch, lang );
	}

	public ButtonInfo( Element elem, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		initElement( elem, lang );
	}
}
