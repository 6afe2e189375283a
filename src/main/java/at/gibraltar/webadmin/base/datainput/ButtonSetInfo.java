/*
 * Groups the buttons of one JDOM definition and renders them together in a single table cell.
 * initElement reads the offset and turns each button child into a ButtonInfo, keeping document
 * order in buttonVector; the wider overloads only forward to it. toString(boolean) appends every
 * button's own toString inside the cell markup from HTMLTags.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;

import java.util.List;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ButtonSetInfo extends ElementInfo
{
    private int offset;
    private Vector buttonVector = new Vector();

	public boolean initElement(Element elem, HttpServletRequest req, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement(Element elem, HttpServletRequest req, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement(Element elem, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		return initElement(elem, lang);
	}

	public boolean initElement(Element elem, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		// Unlike ButtonInfo the offset text is not trimmed, so surrounding whitespace makes new
		// Integer throw NumberFormatException.
		this.offset = new Integer ( elem.getChild( OFFSET ).getText() ).intValue();

		List buttonList = elem.getChildren( "button" );
		ButtonInfo tempButtonDef = new ButtonInfo();

		// The vector is never cleared, so calling initElement a second time appends the new
		// buttons after the old ones.
		for (int i = 0; i < buttonList.size(); i++)
		{
    		tempButtonDef = new ButtonInfo( (Element)buttonList.get(i), lang ); 
    		this.buttonVector.addElement(tempButtonDef);
		}

		return true;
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

	public String toString( boolean editable )
	{
		StringBuffer result = new StringBuffer();

		result.append( HTMLTags.printTdStartTag() );

		for (int i = 0; i < this.buttonVector.size(); i++)
		{
			// append(Object) calls ButtonInfo.toString(), the editable form with subtable counter
			// 0, and no counter is set here, so every button name ends in _0; the editable
			// argument is not passed on.
			result.append( this.buttonVector.elementAt(i) );
		}

		result.append( HTMLTags.printTdEndTag() );

		return result.toString();
	}



	public boolean checkChange( HttpServletRequest req, LanguageSession lang )
	{

	    // nothing to do

		return true;
	}


	public ButtonSetInfo()
	{
	}

	public ButtonSetInfo( Element elem, HttpServletRequest req, ConfigHandler ch, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		initElement( elem, req, ch, lang );
	}

	public ButtonSetInfo( Element elem, LanguageSession lang ) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException
	{
		initElement( elem, lang );
	}
}
