package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;

/** 
 * <p>Title: Fully featured information about an element from a preference definition file</p>
 * <p>Description: This class stores all information about an element from a preference definition file,
 * encapsulates its checking routines and provides all functions for printing a FORM element on a webpage.
 * A checkChange method reads a new value from the request and checks input according to datatype.</p>
 * <p>This class encapsulates all important routines needed for printing an element tag to a webpage,
 * so creation of datainput elements will de easy.</p>
 * 
 */

public class ElementInfo {

// constants for subelement names - case matters!

    /** prefix tag for styleclass */
    protected static final String STYLE_CLASS = "styleClass";
    /** constant for xml elements createHiddenField */
    protected static final String CREATE_HIDDEN_FIELD = "createHiddenField";
    /** constant for xml elements solicitedInput */
    protected static final String SOLICITED_INPUT = "solicitedInput";

// other constants    
    /** constant for xml element button */
    public static final String BUTTON = "button";
    /** constant for xml element element */
    protected static final String ELEMENT = "element";

    /** constant for HTML types */
    protected static final String TEXT = "text";
    /** constant for xml element length */
    private static final String LENGTH = "length";
    /** constant for xml element fieldLength */
    private static final String FIELD_LENGTH = "fieldLength";
    /** constant for xml element offset */
    protected static final String OFFSET = "offset";
    /** constant for xml element type */
    private static final String TYPE = "type";
    /** constant for xml element name */
    protected static final String NAME = "name";
    /** constant for xml element htmlType */
    private static final String HTML_TYPE = "htmlType";
    /** constant for xml element constraints */
    private static final String CONSTRAINTS = "constraints";
    /** constant for html element select */
    protected static final String SELECT = "select";
    /** constant for html element radio */
    protected static final String RADIO = "radio";
    /** constant for xml element writable */
    protected static final String WRITABLE = "writable";
    
    protected static final String LISTEN_FOR_PARAM = "listenForParamName";
    protected static final String SCRIPT_CODE = "scriptCode";
    protected static final String NOWRAP = "nowrap";
    
    protected static final String TEXTAREA_COLS = "textareaCols";
    protected static final String TEXTAREA_ROWS = "textareaRows";

    private static final String HTMLCOMMENTSTART = "<!--";
    private static final String HTMLCOMMENTEND = "-->";

        
///////////////////////////////////////////////////////////////////////////////
// member variables

    /** length of a value permitted to be stored within config file */
    private int length;
    /** length of input field in HTML */
    private int fieldLength;
    /** offset in cookie */
    private int offset;
    /** type as defined in TYPE */
    private String type;
    /** name of that parameter */
    private String name;
    /** determines which HTML element will be created, one value from the constants defined above */
    private String htmlType;
    /** defines the permissible values or the natural number corresponding to a value in config
     * when it is an html list type */
    private String valueRange;
    /** determines value of styleclass tag for html elements */
    protected String styleClass;
    /** later used for checkings */
    protected String listenForParamName;
    /** script code can be used to execute java script functions on an element */
    protected String scriptCode;
    
    /** value from config file */
    private String value;
    
    /** the datatype section of the XML file determines the class to be instantiated */
    private DatatypeHandler datatype;

    /** if errorNr != 0 refers to errormessage in languagefile */
    protected String errorMessage;
    protected String addMsg;
    
    protected int errorNr;

    /** defines if a value may be changed by the user
     * BUT!!! there could also exist a hidden field, which can be changed to simulate read only functionality
     * or to set a parameter or action code */
    protected boolean writable = true;
    
    /** true (default): normal behavior, creates a hidden field, false: creates no hidden field and no constraints
     * applicable to a text field should be defined */
    protected boolean createHiddenField = true;
    
    /** true - always has to be filled out, false - field can be empty / not selected */
    protected boolean solicitedInput = false;
    
    /** for printing in a no-nowrap mode - mainly used for textfields */
    protected boolean nowrap = true;
    
    
    /** number of columns for textarea */
    protected int textareaCols;
    
    /** number of rows for textarea */
    protected int textareaRows;



///////////////////////////////////////////////////////////////////////////////

 /**
 * This method initiates the class by using DomParser-Objects and sets up everything.
 * Sets up the class, checks for error if a value is set.
 * @param value prominent value to be printed to html element and to be checked
 * @exception ConfigFileException When there is an error in the config file
 * @exception LanguageElemNotFoundException id the element does not exist
 */    
    public boolean initElement(Element elem, String value, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        // new Boolean(text) yields true only for "true" in any letter case, so any other text in
        // these flags, including a typo, reads as false.
        if (elem.getChild(this.WRITABLE)!=null)
          writable = (new Boolean(elem.getChild(WRITABLE).getText())).booleanValue(); // converts String "true" or "false" to boolean
        if (elem.getChild(this.STYLE_CLASS)!=null)
          styleClass = elem.getChild(STYLE_CLASS).getText(); // styleclass is optional
        // length, offset and type are mandatory children. JDOM's getChild returns null when a
        // child is absent, so a missing one throws NullPointerException, and non-numeric text
        // throws NumberFormatException.
        length = (new Integer(elem.getChild(LENGTH).getText())).intValue();
        if (elem.getChild(FIELD_LENGTH)!=null)
          fieldLength = (new Integer(elem.getChild(FIELD_LENGTH).getText())).intValue(); // field length is optional (but makes only sense on text fields)
        if (elem.getChild(TEXTAREA_COLS)!=null)
            textareaCols = (new Integer(elem.getChild(TEXTAREA_COLS).getText())).intValue(); // textarea cols is optional (but makes only sense on text fields)
        if (elem.getChild(TEXTAREA_ROWS)!=null)
            textareaRows = (new Integer(elem.getChild(TEXTAREA_ROWS).getText())).intValue(); // textarea rows is optional (but makes only sense on text fields)           
        if (elem.getChild(CREATE_HIDDEN_FIELD)!=null)
            createHiddenField = (new Boolean(elem.getChild(CREATE_HIDDEN_FIELD).getText())).booleanValue(); // true unless stated otherwise optional            
        if (elem.getChild(SOLICITED_INPUT)!=null)
            solicitedInput = (new Boolean(elem.getChild(SOLICITED_INPUT).getText())).booleanValue(); // true unless stated otherwise optional
        if (elem.getChild(NOWRAP)!=null)
            nowrap = (new Boolean(elem.getChild(NOWRAP).getText())).booleanValue(); // true unless stated otherwise optional            
        if (elem.getChild(SCRIPT_CODE)!=null)
            scriptCode = elem.getChild(SCRIPT_CODE).getText(); // optional
        if (elem.getChild(LISTEN_FOR_PARAM)!=null)
            listenForParamName = elem.getChild(LISTEN_FOR_PARAM).getText();
        offset = (new Integer(elem.getChild(OFFSET).getText())).intValue();
        type = elem.getChild(TYPE).getText();
        if (elem.getChild(HTML_TYPE)!=null)
		  htmlType = elem.getChild(HTML_TYPE).getText();
        // The name is read from the XML only when none is set yet, so a name given to the
        // paramName constructor or through setName in the other overloads takes precedence.
        if (name == null)
		  name = elem.getChild(NAME).getText(); // name of element - e.g. roomname        
        this.value = value; 
        
        try {
          // type must be the simple name of a DatatypeHandler class in this package; for example
          // type EmailAddress loads at.gibraltar.webadmin.base.datainput.EmailAddress. Reflection
          // failures are only printed, and the method still returns true.
          datatype = (DatatypeHandler) (Class.forName("at.gibraltar.webadmin.base.datainput." + type)).newInstance();
          // Constraints are set before the value so that setValue can check the value against
          // them.
          datatype.setConstraints(elem.getChild(CONSTRAINTS));
          if (this.value != null)
            datatype.setValue(this.value);
        }
        catch (ClassNotFoundException e) {e.printStackTrace();}
        catch (IllegalAccessException e) {e.printStackTrace();}
        catch (InstantiationException e) {e.printStackTrace();}

        catch (SyntaxException e) {
            errorMessage = e.getMessage();
            addMsg=e.getAddMsg();
            Debug.println("ElementINfo.initElement has addMsg "+addMsg);
            return false;
        }
        catch (SemanticException e) {
            errorMessage = e.getMessage();
            addMsg = e.getAddMsg();
            return false;
        }
        
        return true;
    }

    /**
     * Overloaded method to use Requests, ConfigHandler or Session.
     * 1. Save the name, remember the value
     * 2. Get the htmlType, set the valueRage (if needed)
     * 3. Call another initElement method
     * @param elem XML document (part) with all necessary information in it
     * @param request the user's HTTP request
     * @param confighandler default value stored somewhere in configfile
     * @param el
     * @return true if everything went well, false if an error occured
     */
    public boolean initElement(Element elem, HttpServletRequest request, ConfigHandler confighandler, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        // The name must be set first because getValue looks the value up under this.name. htmlType
        // must be set before setValueRange, which branches on it; here the htmlType child is
        // mandatory.
        setName(elem.getChild(NAME).getText());
        String setV = getValue(this.name, request, confighandler);
        htmlType = elem.getChild(HTML_TYPE).getText();
        // This runs after getValue, so this.value already holds the request or config value, and
        // the config default is used only when that is null.
        setValueRange(confighandler, el);
        return initElement(elem, setV, el);
    }

    /**
     * Overloaded method to use Requests, ConfigHandler or Session.
     * 1. save the name, remember the value
     * 2. Get the htmlType, set the valueRage (if needed)
     * 3. Call another initElement method
     * @param elem XML document (part) with all necessary information in it
     * @param handler the config handler the value is read from
     * @param el
     * @return true if everything went well, false if an error occured
     */
    public boolean initElement(Element elem, ConfigHandler handler, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        setName(elem.getChild(NAME).getText());
        String setV = getValue(this.name, handler);
        htmlType = elem.getChild(HTML_TYPE).getText();
        setValueRange(handler, el);
        return initElement(elem, setV, el);
    }
  
    /**
     * Overloaded method to use Requests, ConfigHandler or Session.
     * 1. Read the name element (the name itself is not stored here)
     * 2. Get value from parameter
     * 3. Call another initElement method
     * @param elem XML document (part) with all necessary information in it
     * @param request the user's HTTP request
     * @param el
     * @return true if everything went well, false if an error occured
     */
	public boolean initElement(Element elem, HttpServletRequest request, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
    	elem.getChild(NAME).getText();
        // The parameter is looked up under whatever name this.name already holds.
        String setV = getValue(this.name, request);
        return initElement(elem, setV, el);
    }

   /**
     * Get all options for selected or checked elements
     * 
     * @param handler  reference to the ConfigHandler containing the Section
     * @param el 
     * @exception ConfigFileException  a parser error occured
     * @exception ElementNotFoundException   the option is not found
     */
    protected void setValueRange(ConfigHandler handler, LanguageSession el) throws MultiplicityException, ElementNotFoundException, ConfigFileException, java.io.IOException, org.jdom.JDOMException, LanguageElemNotFoundException
    {        
        // Only select and radio elements get a value range. For every other type valueRange stays
        // null, and toString uses that to pick the getHtmlCode overload. htmlType must not be null
        // here.
        if (this.htmlType.equals(SELECT) || this.htmlType.equals(RADIO)) {
          this.valueRange = handler.getValueRangeInHtml(this.name);        
          // Without braces the if covers only the try block: the default is fetched and marked
          // only when no value is present, but translateValueRange below runs for every select or
          // radio.
          if (this.value == null)
            try {
              this.value = handler.getDefaultValue(this.name);
              this.valueRange = parseOptionString(this.htmlType, this.value, this.valueRange);
            }
            catch (ElementNotFoundException e) {} // no default, no problem
            catch (MultiplicityException e) {}            
            translateValueRange(el);
        };        
    }
    
    /**
     * Get the default value from the configFile
     * 
     * @param handler  reference to the ConfigHandler containing the Section
     * @param el reference to the LanguageFile
     */
    protected void setDefaultValue(ConfigHandler handler, LanguageSession el) throws LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException
    {        
        if (this.value == null)
            try {
              this.value = handler.getDefaultValue(this.name);
            }
            catch (ElementNotFoundException e) {} // no default, no problem
            catch (MultiplicityException e) {}            
    }    
    
    /**
     * Parses the optionsString and selects the current value (listbox or no listbox)
     * 
     * @param htmlType   defines what the optionsString looks like
     * @param entry  entry that is defines the key value
     * @param optionsString optionsString
     */
    private final String parseOptionString(String htmlType, String entry, String optionsString) {
        String selectedString;
        
        // This marks the first option whose quoted value equals entry. For example, with entry de,
        // <option value="de">Deutsch becomes <option value="de" selected>Deutsch. Radio inputs get
        // " checked" instead.
        if (optionsString == null)
            return "";
        
        if (entry == null || entry == "")
          return optionsString;

        int pos = optionsString.indexOf("\""+entry+"\"");
        if (pos != -1) {
            selectedString = " selected";
            if (htmlType.equals(RADIO))
                selectedString = " checked";
            // pos + entry.length() + 2 is the index just past the closing quote, where the marker
            // is inserted.
            return optionsString.substring(0,pos+entry.length()+2) + selectedString + optionsString.substring(pos+entry.length()+2);
        }
        else
            return optionsString;
    }
    
 /**
 * Replaces the language keys held in HTML comments of the value range by their translations
 * from the languagefile
 * @param el
 */ 
	private final void translateValueRange (LanguageSession el) throws LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException {

	    if (valueRange == null)
		  return;
	      
		  int pos1, pos2, lastPos3;
		  if (this.valueRange.indexOf(HTMLCOMMENTSTART) == -1)
            return;        
		  String temp = "";
		  pos1 = 0; pos2 = 0; lastPos3 = 0;
		  while ((pos1 != -1) && (this.valueRange.length() > pos1)) {
		    pos1 = this.valueRange.indexOf(HTMLCOMMENTSTART , pos1); 
		    if (pos1 == -1) {
		      // Text after the last comment is copied unchanged.
		      temp += this.valueRange.substring(lastPos3);
		      break;
		    };  
		    // 4 is the length of HTMLCOMMENTSTART.
		    pos2 = pos1 + 4; // pos where the number starts 
		    pos1 = this.valueRange.indexOf(HTMLCOMMENTEND , pos2);
		    temp += this.valueRange.substring(lastPos3, pos2 - HTMLCOMMENTSTART.length());	      		      
            temp += el.getText(this.valueRange.substring(pos2, pos1)); // substitute        
            lastPos3 = pos1 + HTMLCOMMENTEND.length();
            pos1 = pos1 + HTMLCOMMENTEND.length();
              
		  }
		  
		  valueRange = temp;	
	 	
	  }
	
	public void setValue(String val) {
	  this.value = val;
	}
	
	public void setName(String nam) {
	  this.name = nam;
	}
	  
	public void setErrorNr(int nr) {
	  this.errorNr = nr;
	} 	      

	public String getName() {
	  return this.name;
	}
	
    /**
     * 1. Go through if-sequence, check the request, get the parameter
     * @param request
     * @param confighandler
     * @return parameter value (normally from the request)
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws KeyExpiredException
     * @throws ExitCodeException
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws LanguageElemNotFoundException
     * @throws CommercialLicenseInvalidException
     */
    protected String getValue(String parameter, HttpServletRequest request, ConfigHandler confighandler) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, java.io.IOException, org.jdom.JDOMException, LanguageElemNotFoundException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException
    {
        // The request takes precedence over the config handler; with both null the result is an
        // empty string.
        this.value = new String();
        if (request != null)
          this.value = getValue(parameter, request);
        else
        if (confighandler != null)
          this.value = getValue(parameter, confighandler);              
        return this.value;
    }

    /**
     * read request parameter
     * @param request
     * @return parameter value (normally from the request)
     */
    protected String getValue(String parameter, HttpServletRequest request)
    {
        this.value = new String();
        // getParameter returns null when the parameter is absent, so this overwrites the empty
        // string above with null.
        this.value = request.getParameter(parameter);
        return this.value;
    }

    /**
     * Get from confighandler
     * @param handler
     * @return the value from the config file
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws KeyExpiredException
     * @throws ExitCodeException
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws LanguageElemNotFoundException
     * @throws CommercialLicenseInvalidException
     */
    protected String getValue(String parameter, ConfigHandler handler) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, java.io.IOException, org.jdom.JDOMException, LanguageElemNotFoundException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException
    {
        this.value = new String();
        this.value = handler.getValue(parameter);
        return this.value; 
    }

    /**
     * Prints the element in edit mode
     * @return An element of the datainput class (e.g. checkbox, radioboxes, ...) in HTML code.
     */
	public String toString() {
	    return toString(true);
	}

/**
 * Main print method, can be called by helpers
 * @param editMode
 * @return An element of the datainput class (e.g. checkbox, radioboxes, ...) in HTML code.
 */    
	public String toString(boolean editMode) {
	    return toString(editMode, 0);
	}
	
	/**
	 * Helper method with an index appended to the parameter name
	 * @param editMode
	 * @param index
	 * @return An element of the datainput class (e.g. checkbox, radioboxes, ...) in HTML code.
	 */
	public String toString(boolean editMode, int index) {
	    return toString(editMode, index, 0);
    }

	/**
	 * This is the deeper main method, could be called directly by a creating helper's class
	 * @param edit is a page currently in edit mode?
	 * @param index is this a subtable or does it contain several columns?
	 * @param errNr if there is an error, this is the index of the error
	 * @return html code for a specific form element
	 * @see <code>Datainput</code>
	 * @see <code>Datatype</code>
	 */
	public String toString(boolean edit, int index, int errNr)
	{
	    // The red font start tag and the error number depend on the field errorNr, not on the
	    // errNr parameter, which only changes the parameter name.
	    StringBuffer buf = new StringBuffer(); // we must not directly work on an existing stringbuffer
		if (errorNr != 0)
           buf.append(HTMLTags.printFontStartTag("#FF0000"));

        {
           // This replaces a null value in the field itself, not just for this call.
           if (value == null)
			   value = "";
           // Suffixes are appended in order errNr, then index: name room with errNr 2 and index 3
           // gives room_2_3. A value of 0 adds no suffix.
           String newParamName = this.name;
		   if (errNr != 0) // type of helper
              newParamName += "_"+errNr; 
           if (index != 0) // type of helper
              newParamName += "_"+index; 
           if (valueRange != null){
              
              String newName = newParamName;
              String name = this.name;

              // List types get both the bare name and the suffixed name. Non-writable elements are
              // always rendered as not editable.
              buf.append(datatype.getHtmlCode(edit && writable, name, value, htmlType, valueRange, fieldLength, length, newName, styleClass, createHiddenField, scriptCode, textareaCols, textareaRows));
           }   
           else{
              buf.append(datatype.getHtmlCode(edit && writable, newParamName, value, htmlType, valueRange, fieldLength, length, styleClass, createHiddenField, scriptCode, textareaCols, textareaRows));
           }
        }
                         
        if (errorNr != 0) {
           // This produces, for example, "3)", matching the numbering printed by
           // ErrorMsgHandler.printAllErrors.
           buf.append("" + errorNr + ")");
          buf.append(HTMLTags.printFontEndTag());
        }
        return buf.toString();
	}

    public int getOffset() {
   	  return offset;
    }

    public String getErrorMsg() {
      return errorMessage;
    }
  /**
   * @return Returns the colspan - default value is 1
   */  
	public int getColspan() {
	  return 1;
	}
	
    /**
     * Is used by Page to store the values written by the user.
     * Reads the value from the request and checks it
     * @param request
     * @param el
     * @return boolean depending on value Check
     */
    public boolean checkChange(HttpServletRequest request, LanguageSession el) {
   	  	return checkChange(request, (String)null, el);
    }

    /**
     * Is used by all subclasses, reread values and check -
     * @param request
     * @param page
     * @param el
     * @return boolean depending on value Check
     */
	public boolean checkChange(HttpServletRequest request, LanguageSession el, FormHandler page) {
		return checkChange(request,(String)null,el);
	}

	/**
	 * Method for subclasses in Webedit Mode
	 * @param request
	 * @param partName
	 * @param el
	 * @return boolean depending on value Check
	 */
	public boolean checkChange(HttpServletRequest request, String partName, LanguageSession el) {
	    // 0 adds no page suffix, because only pageNr > 0 is appended.
	    return checkChange(request, partName, 0/*colspan*/, el);
	}

	/**
	 * 2nd level method 
	 * @param request
	 * @param partName
	 * @param pageNr
	 * @param el
	 * @return boolean depending on value Check
	 * @see at.gibraltar.webadmin.base.system.Helper#isBlank(String)
	 */
	public boolean checkChange(HttpServletRequest request, String partName, int pageNr, LanguageSession el)
	{
	    try {
		  String setV = null; // with the value coming from the client
		  String thisParamName = this.name;
		  
		  // The name is built as name, then pageNr, then partName: host with page 2 and part a
		  // reads host_2_a. listenForParamName replaces the whole composed name.
		  if (pageNr > 0)
		     thisParamName += "_" + pageNr;
		  if (partName != null)
		     thisParamName += "_" + partName;
		  
		  if (this.listenForParamName != null) {
		    thisParamName = this.listenForParamName;
		    // A session attribute under listenForParamName takes precedence. If it is null and
		    // createHiddenField is set, the request parameter of that same name is used.
		    setV = (String) request.getSession().getAttribute(this.listenForParamName);
		  }
		  
		  if (this.createHiddenField) {
		    if (setV == null) 
		      setV = request.getParameter(thisParamName); // get value from response
		  }
		  else { // for fields without own hidden form elements, the generated html code is taken
		    // Without a hidden field no request value exists, so the freshly generated HTML of the
		    // current value becomes the value to store.
		    setV = this.datatype.getHtmlCode(writable && writable, this.name, this.value, this.htmlType, this.valueRange, this.fieldLength, this.length, this.styleClass, this.createHiddenField, this.scriptCode, this.textareaCols, this.textareaRows);
		    
		  }
		  
		  
          // TODO: this works only for text fields - and only when blank
		  if ((this.solicitedInput) && (Helper.isBlank(setV))) {
            errorMessage = "solicitedInput";
		    return false; // this test must be here because otherwise the next performed one would not take place
          }
		        
		  // A missing parameter counts as an empty value and ends at the final return true.
		  if (setV == null) {
			setValue("");
		    datatype.setValue(null);
          }
		  else {
		    errorMessage = null;
            // The new input is stored here before the datatype checks it. On a Syntax or Semantic
            // exception the rejected text therefore stays in value and is shown again.
            setValue(setV);
            
            // An empty string reaches the datatype as null, so datatypes see blank input as unset.
            if (this.value.equals("")) {
			  datatype.setValue(null);
		    }
            else
              datatype.setValue(this.value);    		    
            return true;         		    
          };

	    } 
	    catch (SyntaxException e) {
		    errorMessage = e.getMessage();
			addMsg=e.getAddMsg();
			Debug.println("ElementINfo.checkChange has addMsg "+addMsg);
	    	return false;
	    }
	    catch (SemanticException e) {
	    	errorMessage = e.getMessage();
	    	addMsg = e.getAddMsg();
		    return false;
		}
		
		return true;
    }

    /**
     * Create and return a complete copy of this object.
     * @return The copy
     */
	public Object clone() {
		// The copy shares the same DatatypeHandler instance. errorNr, errorMessage and addMsg are
		// not copied, so the copy starts without error state.
		ElementInfo ei = new ElementInfo();
		ei.writable = this.writable;
		ei.datatype = this.datatype;
		ei.fieldLength = this.fieldLength;
		ei.htmlType = this.htmlType;
		ei.length = this.length;
		ei.name = this.name;
		ei.offset = this.offset;
		ei.type = this.type;
		ei.value = this.value;
		ei.valueRange = this.valueRange;
		ei.styleClass = this.styleClass;
		ei.createHiddenField = this.createHiddenField;		
		ei.solicitedInput = this.solicitedInput;
		ei.listenForParamName = this.listenForParamName;
		ei.scriptCode = this.scriptCode;
		ei.nowrap = this.nowrap;
		ei.textareaCols = this.textareaCols;
		ei.textareaRows = this.textareaRows;

		return ei;
	}

    /**
     * get htmlType
     * @return A String with the html type
     */
	public String getHtmlType() {
	    return htmlType;
	}

	/**
	 * Get the additional error message
	 * @return Additional error message as String
	 */
	public String getAddMsg(){
		return this.addMsg;
	}
	
	/**
	 * @return Returns the writable.
	 */
	public boolean isWritable() {
		return writable;
	}

    // empty constructor
    public ElementInfo() {
    } 
   
    /**
     * Calls initElement
     * @param elem
     * @param request
     * @param confighandler
     * @param el
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws KeyExpiredException
     * @throws ExitCodeException
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws LanguageElemNotFoundException
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws CommercialLicenseInvalidException
     */
    public ElementInfo(Element elem, HttpServletRequest request, ConfigHandler confighandler, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        // The boolean result of initElement is dropped; callers must read getErrorMsg to detect a
        // rejected value.
        initElement(elem, request, confighandler, el);
    }

    /**
     * Calls initElement
     * @param elem
     * @param value
     * @param el
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws LanguageElemNotFoundException
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws CommercialLicenseInvalidException
     */
    public ElementInfo(Element elem, String value, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        initElement(elem, value, el);
    }
    
    /**
     * Calls initElement
     * @param elem
     * @param paramName
     * @param value
     * @param el
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws LanguageElemNotFoundException
     * @throws java.io.IOException
     * @throws org.jdom.JDOMException
     * @throws CommercialLicenseInvalidException
     */
    public ElementInfo(Element elem, String paramName, String value, LanguageSession el) throws ConfigFileException, ForbiddenCommandException, LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException, at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException {
        name = paramName;
        initElement(elem, value, el);        
    }    
}
