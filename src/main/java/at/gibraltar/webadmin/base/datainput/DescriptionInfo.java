package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *
 * A DescriptionInfo class
 *
 */
public class DescriptionInfo extends ElementInfo {
	
	//static strings for XML input
	protected static final String DUMMY_WIDTH = "dummyWidth";
	protected static final String ALIGN = "align";
	protected static final String VALIGN = "valign";
	protected static final String ADD_STRING = "additionalString";
	protected static final String OFFSET = "offset";
	
	//member variables
	private String text;
	private int counter = 0; //should anyway be set by external method
	private int offset; // offset to the next Info Class
	private String align = "";
	private String valign = "";
	private String addString;
	private int dummyWidth;// width of a dummy transparent picture to insert, 0 if no picture is wanted
	private LanguageSession langSess;
	
	
	/**
	 * init the element with the content of this element tree. Returns true on success. 
	 */
	public boolean initElement(Element elem, HttpServletRequest req, ConfigHandler confHandlerSess, LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		// req and confHandlerSess are not used; every overload reads the same children through
		// initElement(elem, langSess).
		return initElement(elem,langSess);
	}
	
	/**
	 * If you don't need any usr parameters this is the right method to be called.
	 */
	public boolean initElement(Element elem, HttpServletRequest req, LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		return initElement(elem,langSess);
	}
	
	/**
	 * If you don't need an HttpServletRequest this is the right method to be called.
	 */
	public boolean initElement(Element elem, ConfigHandler confHandlerSess, LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		return initElement(elem,langSess);
	}
	
	/**
	 * reads text, align, valign, additionalString, offset and dummyWidth from the xml-input
	 * and translates the text.
	 * If you need access to usr params or to the confhan then override this method
	 */
	public boolean initElement(Element elem, LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		// The text child is required: JDOM's getChild returns null when it is absent, so a missing
		// element ends init with a NullPointerException.
		this.text = elem.getChild(ElementInfo.TEXT).getText();
	
		// align and valign are optional; when absent the NullPointerException is swallowed and the
		// previous value, initially "", stays.
		try{
			this.align = elem.getChild(ALIGN).getText();
		} catch( NullPointerException e) {}
		try{
			this.valign = elem.getChild(VALIGN).getText();
		} catch( NullPointerException e) {}
		// additionalString is optional too, but is reset to "" when absent so toString never
		// appends a leftover value.
		try{
			this.addString = elem.getChild(ADD_STRING).getText();
		} catch( NullPointerException e) {this.addString = "";}		
		
		//this might throw a NullPointer, but this would mean an error...
		super.setName(text);
		// offset is required: a missing child throws NullPointerException, a non-numeric one
		// NumberFormatException.
		this.offset = (new Integer(elem.getChild(OFFSET).getText())).intValue();
		this.counter = 0; //should anyway be set by external method
		
		//translate
		this.langSess = langSess;
		this.text = this.langSess.getText(this.text);
		
		// dummyWidth is optional and keeps its previous value, initially 0 meaning no spacer
		// image, when absent.
		if( elem.getChild(DUMMY_WIDTH) != null ) {
			this.dummyWidth = (new Integer(elem.getChild(DUMMY_WIDTH).getText())).intValue();
		}
		
		// Always true; every failure leaves as an exception instead.
		return true;
	}
	
	/**
	 * returns the HTML string.
	 */
	public String toString() {
		return this.toString(true);
	}
	
	/**
	 * returns the HTML string, AddPreAndPostString is ignored here.
	 */
	public String toString(boolean AddPreAndPostString) {
		String dummy = "";
		
		if( dummyWidth != 0) {// insert a dummy picture, if it is not 0
			// For dummyWidth 20 this yields width="20" height="1", a 20 by 1 spacer.
			dummy = "<img src=../images/dummy.gif width=\"" + dummyWidth + "\" height=\"1\" border=\"0\">";
		}
		
		return "<p>" + text + addString + dummy + "</p>";
	}
	
	/**
	 * sets the counter
	 */
	public void setCounter( int count) {
		this.counter = count;
	}
	
	/**
	 * returns the offset
	 */
	public int getOffset() {
		return this.offset;
	}
	
	/**
	 * Checks if a change occured comparing the params of this request with the 
	 * user data stored in this class.
	 */
	public boolean checkChange(HttpServletRequest req, LanguageSession langSession) {
		// Always reports a change, since this element holds no user input to compare.
		return true; // here is absolutely no change possible
	}
	
	/**
	 * returns the align
	 */
	public String getAlign() {
		return this.align;
	}
	
	
	/**
	 * returns the vertical align
	 */
	public String getValign() {
		return this.valign;
	
	}
	
	
	// ------------------------- Constructors -------------------------

	//should not be used. Use initialization method instead.
	public DescriptionInfo(){};
	
	public DescriptionInfo(Element elem, HttpServletRequest req, ConfigHandler confHandlerSess, 
	   LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException{
		this.initElement(elem, req, confHandlerSess, langSess);
	}
	
	//constructor without usr data
	public DescriptionInfo(Element elem, LanguageSession langSess) throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		this.initElement(elem,langSess);
	}
	
}
