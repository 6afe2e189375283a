package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.Control;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;
import java.util.List;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The purpose of this class is to generate the HTML-page for the individual Webadmin-Forms.
 * The sections are read from an XML-template file. This template file contains the text (translated at runtime)
 * and the form of the individual elements.
 * The values of the individual elements, such as Radio buttons or text fields are read from the configuration files.
 * 
 * Entity: Essential class, FormHandler 
 * 
 */
public class FormHandler
{
	/** 
	 * The FIRST_WITDH is the width of the first column in the input form. By default this column has a width of 150 Pixel
	 */
	private int FIRST_WIDTH = 150;
	
	/**
	 * The COLSPAN is the total number of columns. This is currently used to set the maximum number of columns an element is allowed to use.
	 */
	public static final int COLSPAN = 5;
	
	/**
	 * Index of the first form element in the children of the template root;
	 * the entries before it define 'rows' and 'columns'.
	 */
	private static final int LIST_START_INDEX = 2;
	
	/**
	 * Parsed template. Root children 0 and 1 hold 'rows' and 'columns'; form elements start at
	 * LIST_START_INDEX.
	 */
	private Document doc;
	private XMLOutputter out;
	
	/**
	 * The number of rows in the table. <code>rows</code> doesn't represent screen-rows, but various elements.
	 * For example a Group of RadioButtons, which contains three RadioButtons is seen as one row.
	 */
	private int rows = 0;
	
	/**
	 * The number of columns in the table. A few elements like RadioButtons span more than one column on the screen
	 */
	private int cols = 0;
	
	/** 
	 * A linked list, each entry containing the name of a page.
	 * This is used to show each page as a register card.
	 */
	private LinkedList cardList;

	/** 
	 * Each element is stored in a table, the information is read from the XML-template
	 * A table-entry can have the value "null" if the element requires more than one column, such as RadioButtons)
	 * Else it contains the element-Information, see the respective objects (e.g. RadioButtonInfo)
	 * Entity: Essential class, see description above
	 */
	private ElementInfo[][] table;
	
	/** 
	 * If false, elements are read-only. If true, the elements can be changed
	 */
	private boolean writable = false;
	
	/**
	 * Hidden-field markup collects here until the next render writes it and then clears it.
	 */
	private String hiddenField = "";

	/** 
	 * The handler for error messages.
	 * Elements and other callers can add error messages here.
	 */
	private ErrorMsgHandler errorHandler;
	
	/**
	 * The messages are shown at the beginning of the form
	 * Typically, this is used after successfully changing a section to tell the user "successfully added item"
	 */
	private Vector successMsg;
	
	/**
	 * The URL to submit the form to.
	 */
	private String actionUrl = "";
	
	/**
	 * At initialization, the Form-Class receives the Info Class, where the form is located (e.g. config / modules)
	 */
	private ControlInfo controlInfo; 	
	
    private String header; // shown at the beginning of the form
	private boolean upload=false;
	
	private static final String NAME = "name";
	
	//--------------constants for meta refresh tag--------------
	private int metaRefresh=-1;
	/**
	 * The meta refresh tag is written only while this is true. If setRefreshValue was never
	 * called, the tag carries content="-1".
	 */
	boolean toRefresh = false;
	private String untranslatedMsg = null;
	private String helpFile;
	                        
	private boolean writeJavascript = false; // writes the hidden field 'javascript' into the form
	// identifier of the form, compared with the one sent back by the client
	private String identifier = "-1";
	
	// JavaScript code written after the form
	private String javaScriptString = null;
	
	/**
	 * checkInput compares the identifier sent back by the client with this value and throws
	 * BrowserButtonException on a mismatch.
	 */
	public void setIdentifier(String ident)
	{
		identifier = ident;
	}
	/**
	 * This also widens the spacer cell of the error and success rows, which use FIRST_WIDTH + 10
	 * (150 gives 160).
	 */
	public void setNewFirstWidth(int width)
	{
		FIRST_WIDTH = width;
	}
	public String getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Method Name: setRowsCols
	 * 
	 * This reads the number of rows and columns for the form <code>element</code> from the XML-file-template.
	 * 
	 * Description: 
	 * 1. Reads the number of rows from the child element 'rows' of the parameter <code>element</code> and writes this value in the <code>rows</code>
	 * 	  variable of the class FormHandler
	 * 2. Reads the number of columns from the child element 'columns' of the parameter <code>element</code> and writes this value in the <code>columns</code>
	 * 	  variable of the class FormHandler
	 * 
	 * Pre-conditions: The parameter <code>element</code> contains a child elements with the names "rows" and "columns".
	 * For these child-elements, the method <code>getText()</code> must return a <code>String</code> which can be parsed by the
	 * <code>Integer()</code>-constructionmethod
	 * 
	 * Post-conditions:
	 * 1. The value of rows is equal to the value of the child <Rows> of <code>element</code>
	 * 2. The value of cols is equal to the value of the child <Columns> of <code>element</code>
	 * 
	 * @param element
	 */
	private final void setRowsCols(Element element)
	{
		// JDOM getChild returns null for a missing child, which makes getText fail. Non-numeric
		// text throws NumberFormatException.
		Element rowsElement = element.getChild("rows");
		rows = new Integer(rowsElement.getText()).intValue();

		Element colsElement = element.getChild("columns");
		cols = new Integer(colsElement.getText()).intValue();
	}

	/**
	 * This is the big loop, that generates the HTML-Code for the Form. This method generates the error-message-header 
	 * out of all error-messages returned by the individual HTML-element classes. It also generates the registerCard-functionality.
	 * For HTML-elements which span multiple columns, the previous HTML-element must be left empty, 
	 * 	therefore the <code>table</code> array contains a <code>null</code> pointer at such a position.
	 * 
	 * @param buf
     * @param controlInfo
	 * @throws LanguageElemNotFoundException
	 * @throws IOException
	 * @throws JDOMException 
	 * @throws ConfigFileException 
	 * 
	 */
	private final void outputForm(StringBuffer buf, ControlInfo controlInfo) 
		throws IOException, LanguageElemNotFoundException, JDOMException, ConfigFileException
	{
		System.currentTimeMillis();
		
		LanguageSession lSess = controlInfo.getLangSession();
	
		// Order of output: form header, form start tag, queued hidden fields, then the optional
		// refresh tag.
		buf.append(HTMLTags.printFormHeader(header, controlInfo, helpFile));

		buf.append(HTMLTags.printFormStartTag(actionUrl, upload));

		buf.append(hiddenField);
		// Cleared so fields queued for one render are not repeated in the next.
		hiddenField = "";

		
		if (toRefresh)
		{
			buf.append("<meta http-equiv=\"refresh\" content=\"" + metaRefresh + "\">");
		}

		// This message is not removed from the session here, so it shows on every render except
		// requestTempLicense.jsp while it is set.
		if (!controlInfo.getFile().equals("requestTempLicense.jsp"))
             if (this.controlInfo.getSession().getAttribute("commercialErrMsg") != null)
                this.addTranslatedErrorMsg(null, this.controlInfo.getSession().getAttribute("commercialErrMsg").toString());

		// browserRedirect, crashMsg and addCrashMsg are one-shot: each is added, then removed, so
		// it appears once. crashMsg is shown untranslated.
		if (this.controlInfo.getSession().getAttribute("browserRedirect") != null)
		   {
		      this.addTranslatedErrorMsg(null, "noBrowserButtons");
		      this.controlInfo.getSession().removeAttribute("browserRedirect");
		   }
		if (this.controlInfo.getSession().getAttribute("crashMsg") != null)
		   {
		      this.addUntranslatedErrorMsg(null, (String)this.controlInfo.getSession().getAttribute("crashMsg"));
		      this.controlInfo.getSession().removeAttribute("crashMsg");
		   }
		if (this.controlInfo.getSession().getAttribute("addCrashMsg") != null)
		   {
		      this.addTranslatedErrorMsg(null, (String)this.controlInfo.getSession().getAttribute("addCrashMsg"));
		      this.controlInfo.getSession().removeAttribute("addCrashMsg");
		   }
		
		// We catch the ENTER button and set fakeSubmitButton in the form.
		// This fakeSubmitButton is used later in the form by the onclick scripts.
		String cur_buf = "";
		
		// The if has no braces, so only captureEvents depends on document.layers; onkeydown is set
		// in every browser. Enter (key code 13) sets fakeSubmitButton to '1'.
		cur_buf = cur_buf + "<script language='JavaScript1.3'>";
		cur_buf = cur_buf + "if " + "(document.layers)";
		cur_buf = cur_buf + "  document.captureEvents(Event.KEYDOWN);";
		cur_buf = cur_buf + "  document.onkeydown =";
		cur_buf = cur_buf + "    function (evt) { ";
		cur_buf = cur_buf + "      var keyCode = evt ? (evt.which ? evt.which : evt.keyCode) : event.keyCode;";
		cur_buf = cur_buf + "      if (keyCode == 13)   ";
      	cur_buf = cur_buf + "      {";
      	cur_buf = cur_buf + "\t\t\tdocument.form.fakeSubmitButton.value = '1';";
      	cur_buf = cur_buf + "      }";
      	cur_buf = cur_buf + "    }";
      	buf.append(cur_buf + "</script>");
		
		// First pass: collect errors from all elements before any output. The error block is
		// printed above the elements, so it must be complete first.
		for (int j = 0; j < rows; j++)
		{
			for (int k = 0; k < cols; k++)
			{
				// Error messages are collected from every column
				if (table[k][j] != null)
				{
					if (table[k][j].getErrorMsg() != null)
					{
						errorHandler.addTranslatedError(table[k][j].getName(), table[k][j].getErrorMsg(), table[k][j].getAddMsg());
					}
					
					// A group's own errors are merged into the form's handler.
					if (table[k][j] instanceof ElementGroupInfo)
						errorHandler.addTranslatedErrorHandler(((ElementGroupInfo) table[k][j]).getErrorMsgHandler());
					
					// Skip the columns this element covers. With colspan 3 at k=1 this gives k=3,
					// and the loop's k++ goes on at column 4.
					k += table[k][j].getColspan() - 1;
				}
			}
		}

		// Register card functionality
		buf.append(HTMLTags.printRegisterCardStartTag(cardList, controlInfo));
		
		// Start of the table in the cell of the register card
		buf.append("\r\n<table cellpadding=0 cellspacing=0 border=0 width=100%>");
		
		buf.append(HTMLTags.printBlankLine());
		
		if (errorHandler.size() > 0)
		{
			buf.append("\r\n<tr><td width=" + (FIRST_WIDTH + 10) + "></td><td>" + errorHandler.printAllErrors(lSess) + "</td></tr>");
		}
		
		for (int i = 0; i < successMsg.size(); i++)
		{
			buf.append("\r\n<tr><td width=" + (FIRST_WIDTH + 10) + "></td><td>"
                  + HTMLTags.printSuccessMessage((String) successMsg.elementAt(i), lSess) + "</td></tr>");
		}
		
		if (untranslatedMsg != null)
		{
		    buf.append("\r\n<tr><td width=" + (FIRST_WIDTH + 10) + "></td><td>" + untranslatedMsg + "</td></tr>");
		}
		
		for (int j = 0; j < rows; j++)
		{
			for (int k = 0; k < cols; k++)
			{
				// Each row is its own nested table, and column 0 is the label cell FIRST_WIDTH
				// wide. Rows starting with a group get full width and a top-aligned label cell.
				if ((k==0) && !(table[k][j] instanceof ElementGroupInfo))
				{
					buf.append("\r\n<TABLE cellSpacing=\"5\" cellPadding=\"0\"  border=\"0\">");
					
					buf.append("<tr>");
					
					if (table[k][j] instanceof DescriptionInfo)
					{
						DescriptionInfo descInfo = (DescriptionInfo) table[k][j];
						
						String valign = descInfo.getValign();
						String valignCode;
						// A description without valign or align defaults to middle and right.
						if (Helper.isBlank(valign))
						{
							valignCode = " valign='middle' ";
						}
						else
						{
							valignCode = " valign='" + valign + "' ";
						}
						
						String align =descInfo.getAlign();
						String alignCode;
						if (Helper.isBlank(align))
						{
							alignCode = " align='right' ";
						}
						else
						{
							alignCode = " align='" + align + "' ";
						}
						
						buf.append("<td "+alignCode+valignCode+" width=" + FIRST_WIDTH + ">");
					}
					else
					{
						buf.append("<td align='right' valign='middle' width=\"" + FIRST_WIDTH + "\">");
					}
				}
				else if ((k==0))
				{
					buf.append("\r\n<TABLE cellSpacing=\"5\" cellPadding=\"0\" width=\"100%\"  border=\"0\">");
					buf.append("<tr>");
					buf.append("<td align=right valign=top width=\"" + FIRST_WIDTH + "\">");
				}
				
				if (table[k][j] != null)  // Neue Zelle => neues Td anfangen
				{
					// Column 0 already opened its td above, so only later columns open one here.
					if (k != 0)
					{
						buf.append(HTMLTags.printTdStartTag(table[k][j].getColspan()));
					}
					
					
				    // Zusammengehörige Elemente einer Vorlage in eine extra Tabelle schreiben
					if (table[k][j] instanceof ElementGroupInfo)
					{
						// The group renders the rest of the row. Setting k to cols ends the inner
						// loop after the closing td below.
						buf.append(((ElementGroupInfo) table[k][j]).toString(writable, errorHandler, controlInfo.getRequest(), FIRST_WIDTH));
						// Die Vorlage ist fertig abgearbeitet, Rest der Zeile überspringen
						k = cols;
					}
					else
					{
					    buf.append(table[k][j].toString(writable));
					    buf.append(errorHandler.printErrorNr(table[k][j].getName()));
					    
						k += table[k][j].getColspan() - 1;
					}
				}
				else // Element null => leere Zelle in Spalte k
				{
					// An empty cell still gets a td with a non-breaking space so the row keeps its
					// columns. Column 0 opened its td above.
					if (k != 0)
					{
						buf.append("<td>");
					}
					
					buf.append("&nbsp;");
				}
				// Every visited column closes exactly one td, including the cell of a group.
				buf.append("\r\n</td>");
			}
			buf.append("\r\n</tr>");
			buf.append("\r\n</table>");
		}
		
		// Ende Tabelle der Inhaltsdaten innerhalb einer Registerkarte
		buf.append("\r\n</table>");
		buf.append("\r\n</td></tr></table>");
		
		// Insert hidden field 'javascript' and sets it to 0
		if (writeJavascript) {
			buf.append("<input type='hidden' name='javascript' value='0'>");
		}
		
		// Always written with '0'; only the Enter-key script above changes it.
		buf.append("<input type='hidden' name='fakeSubmitButton' value='0'>");
		
		buf.append("</form>");
		
		if(javaScriptString != null)
		{
			buf.append("<script language='javascript'>");
			buf.append(javaScriptString);
			buf.append("</script>");
		}
				
		// Errors and success messages are cleared after each render so they are shown only once.
		errorHandler.empty();
		successMsg.clear();
		
		// errCounter is set 0, to generate new error Numbers the next time
		Control.errCounter = 0;
	}
	
	public String showForm(String url, HttpServletRequest request, String formName, ConfigHandler cfgHandler, int[] multi)
	{
		return "Doesn't work yet";
	}
	
	/**
	 * Renders with the controlInfo and table from earlier calls and does not call initTable.
	 */
	public String showForm() throws LanguageElemNotFoundException, IOException, JDOMException, ConfigFileException 
	{
		return toString(controlInfo).toString();
	}
	
	/**
	 *  This function returns the form as a String
	 */
	
	public String showForm(ControlInfo controlInfo) throws LanguageElemNotFoundException, IOException, JDOMException, ConfigFileException 
	{
		// Replaces the stored controlInfo, then renders the table built earlier.
		this.controlInfo = controlInfo;
		return toString(this.controlInfo).toString();
	}
	
	/**
	 * This method is used to display forms in common mode
	 * 
	 *  @param url the URL to submit the form to
	 *  @param cfgHandler the cfgHandler containing the configfile data to display
	 *  @param multi the multiplicities of the element groups
	 */
	public String showForm(String url, ConfigHandler cfgHandler, int[] multi, ControlInfo controlInfo)
		throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, 
			ExitCodeException, MultiplicityException,
			ElementNotFoundException, InstantiationException, 
			IllegalAccessException, ClassNotFoundException, JDOMException, 
			LanguageElemNotFoundException, IOException, CommercialLicenseInvalidException
	{
		StringBuffer sb = new StringBuffer();
		
		actionUrl = url;
		this.controlInfo = controlInfo;
		// The request is null, so elements are filled from cfgHandler.
		initTable(null, cfgHandler, multi, this.controlInfo.getLangSession());
		
		// so its getting printed out in the jsp-file
		outputForm(sb, this.controlInfo);
		return sb.toString();
	}
	
	/**
	 * Uses the data in the member variable document (XML-file) to generate the table, which is needed
	 * to generate the form as HTML-code. The data is taken directly from the template form.
	 * 
	 * @param request
	 * @param cfgHandler
	 * @param multi The multiplicities of the element groups, in the order of the groups in the template.
	 * @param lSess
	 * @throws ConfigFileException
	 * @throws ForbiddenCommandException
	 * @throws KeyExpiredException
	 * @throws ExitCodeException
	 * @throws ElementNotFoundException
	 * @throws MultiplicityException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws LanguageElemNotFoundException
	 * @throws IOException
	 * @throws JDOMException
	 */

	private final void initTable(HttpServletRequest request, 
									ConfigHandler cfgHandler,
									int[] multi,
									LanguageSession lSess) 
		throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, 
			ExitCodeException, ElementNotFoundException, MultiplicityException,
			ClassNotFoundException, IllegalAccessException, InstantiationException,
			LanguageElemNotFoundException, IOException, JDOMException, CommercialLicenseInvalidException
	{
		System.currentTimeMillis();
		List list;
		
		ElementInfo pos = null;
		
		// Set mode to r or w read or write
		if (controlInfo != null)
		{
			// A mode other than "r" or "w" leaves writable unchanged; the template constructor
			// sets it to true.
			if (controlInfo.getMode().equals("r"))
			{
				setWritable(false);
			} else if (controlInfo.getMode().equals("w"))
			{
				setWritable(true);
			}
		}
		
		// If there are no rows, no table has to be initialized
		if (rows == 0) return;
		
		// Get all XML-Children
		list = doc.getRootElement().getChildren();
		// Indexed [column][row]. A template that places more rows than 'rows' declares, or a
		// column past 'columns', throws ArrayIndexOutOfBoundsException.
		table = new ElementInfo[cols][rows];
		
		Element j = null;
		String sName = "";
		String cName = "";
		
		// Starting with i=2 in 'list', cause the informations in
		// list[0] and list[1] are taken for defining arrays 'cols' and 'rows'
		int i = LIST_START_INDEX;
		// Starts at -1 so that the first placed element lands in row 0.
		int l = -1; // current row
		int k = 0; // current column
		int groupCount = 0;
		
		// if the first visible element does not start in the first column, it starts the first row itself
		int first = i;
		while (controlInfo != null && first < list.size()
				&& ((Element)list.get(first)).getChild("visibility") != null
				&& !((Element)list.get(first)).getChild("visibility").getText().equals(controlInfo.getMode()))
		{
			first++;
		}
		if (first < list.size() && new Integer(((Element)list.get(first)).getChild("offset").getText()).intValue() != 1)
		{
			// A first element at offset 3 takes no new row below (k 0 < 2), so the row is moved to
			// 0 here. At offset 1 the else branch below does it.
			l++;
		}
		
		// For each XML-element
		for (; i < list.size(); i++)
		{
			j = (Element) list.get(i);
			
			if (controlInfo != null)
			{
				// Without a 'visibility' child the element is shown in every mode, otherwise only
				// in the matching mode. With controlInfo null nothing is placed.
				if (j.getChild("visibility") == null || j.getChild("visibility").getText().equals(controlInfo.getMode()))
				{
					// Now we identify the type of the element, its written in the name of the element (file.xml/section/name);
					cName = j.getName();
					// The element name is capitalized to find its class, e.g. "radioButton" gives
					// RadioButtonInfo.
					sName = Character.toUpperCase(cName.charAt(0)) + cName.substring(1);
					
					if (!sName.equals("BlankLine"))
					{
						// There are classes inheriting ElementInfo for each element on the Webadmin forms
						// (e.g. RadioButtonInfo.java). We now look for the 'correct' classname and create
						// an object of it, based on the name stored in the variable 'sName'
						pos = (ElementInfo) Class.forName("at.gibraltar.webadmin.base.datainput." + sName + "Info").newInstance();
						// multi is read in template order of groups and needs at least one entry
						// per group. Group numbers start at 1.
						if (sName.equals("ElementGroup"))
						{
							((ElementGroupInfo) pos).setMultiplicity(multi[groupCount]);
							((ElementGroupInfo) pos).setNumberOfElementGroup(groupCount + 1);
							((ElementGroupInfo) pos).setAccessMode(controlInfo.getMode());
							((ElementGroupInfo) pos).setLanguageSession(this.controlInfo.getLangSession());
							((ElementGroupInfo) pos).setForm(this);
							groupCount++;
						}
						
						// Element will be generated
						if (cfgHandler != null)
							pos.initElement(j, cfgHandler, lSess);
						else if (request != null)
							pos.initElement(j, request, lSess);
						else
							pos.initElement(j, request, cfgHandler, lSess);
						
						// An element not right of the current column starts a new row
						int offset = pos.getOffset() - 1;
						// Offsets are 1-based. An element starting right of the last used column
						// stays in the row; otherwise it starts a new one. With colspan 2 at
						// offset 1, k becomes 1, so a next element at offset 2 starts a new row.
						if (k < offset)
						{
							k = offset;
						} 
						else
						{
							l++;
							k = offset;
						}
						
						// Array setting
						table[k][l] = pos;
						
						// Numbers of columns pays attention
						if (pos.getColspan() > 1)
						{
							k += pos.getColspan() - 1;
						}
					} 
					else
					{
						// A BlankLine takes a row of its own with column 0 left empty.
						l++;
						k = 0;
						table[k][l] = null;
					}
				}
			}
		}
	}
	
	/**
	 * Registers the listener on every group with this number and always returns true, even when
	 * none matches.
	 */
	public boolean addFormActionListener(FormActionListener fal, int elementGroupNr)
	{
		for (int curRow = 0; curRow < rows; curRow++)
		{
			for (int curCol = 0; curCol < cols; curCol++)
			{
				if (!(table[curCol][curRow] == null) && (table[curCol][curRow] instanceof ElementGroupInfo))
				{
					ElementGroupInfo curElementGroupInf = (ElementGroupInfo)table[curCol][curRow];
					
					if (curElementGroupInf.getElementGroupNr() ==  elementGroupNr)
					{
						curElementGroupInf.addFormActionListener(fal);
					}
				}
			}
		}
		return true;
	}
	
	public boolean removeAllSuccessMsg()
	{
		this.successMsg.clear();
		
		return true;
	}
	
	public boolean removeAllFormActionListener()
	{
		for (int curRow = 0; curRow < this.rows; curRow++)
		{
			for (int curCol = 0; curCol < this.cols; curCol++)
			{
				if (!(table[curCol][curRow] == null) && (table[curCol][curRow] instanceof ElementGroupInfo))
				{
					ElementGroupInfo curElementGroupInf = (ElementGroupInfo)table[curCol][curRow];
					
					curElementGroupInf.removeAllFormActionListener();
				}
			}
		}
		return true;
	}
	
	
	/* Checks all input fields for valid input */
	public boolean checkInput(HttpServletRequest request, int[] multi, LanguageSession lSess, String ident) 
			throws IOException, BrowserButtonException
	{  
		// Only accept the form carrying the current identifier
		String act_ident = Helper.nullToValue(ident, ""); 
		// A null ident counts as "", so it matches only an identifier of "". The form is rejected
		// before any field is checked.
		if(!identifier.equals(act_ident))			 
			throw new BrowserButtonException();
				
		boolean noError = true;
		
		for (int curRow = 0; curRow < rows; curRow++)
		{
			for (int curCol = 0; curCol < cols; curCol++)
			{
				if (!(table[curCol][curRow] == null))
				{
					// The non-short-circuit & runs checkChange on every element, so each records
					// its own error even after an earlier failure.
					noError = (table[curCol][curRow].checkChange(request, lSess) & noError);
				}
			}
		}
		return ( noError );
	}
		
	/**
	 * The method toString returns a String, containing the
	 * form as HTML - code.
	 * 
	 * @return the form as HTML - code.
	 *
	 */
	public String toString(ControlInfo ctrl) throws  JDOMException, LanguageElemNotFoundException, IOException, ConfigFileException
	{
		// Using a StringBuffer
		StringBuffer form = new StringBuffer();
		// outputForm writes its data into the StringBuffer and returns it into a string
		outputForm(form, ctrl);
		return form.toString();
	}
	
	/////////////
	//Methods for error handling
	/////////////
	public void addSuccessMsg(String sMsg)
	{
		this.successMsg.addElement(sMsg);
	}
	
	/**
	 * Adds an error message, which is translated, to the ErrorMsgHandler.
	 * 
	 * @param sName = name of the Xml-Element where the error occurred.
	 * @param sMsg = Message describing the error.
	 */
	public void addTranslatedErrorMsg(String sName, String sMsg)
	{
		errorHandler.addTranslatedError(sName, sMsg);
	}
	
	/**
	 * Adds an error message, which is not translated, to the ErrorMsgHandler.
	 * 
	 * @param sName = name of the Xml-Element where the error occurred.
	 * @param sMsg = Message describing the error.
	 */
	public void addUntranslatedErrorMsg(String sName, String sMsg)
	{
		errorHandler.addUntranslatedError(sName, sMsg);
	}
	
	public void addTranslatedErrorMsgHandler(ErrorMsgHandler newHandler)
	{
		errorHandler.addTranslatedErrorHandler(newHandler);
	}
	
	public Vector getErrorMsgVector()
	{
		return errorHandler.getErrorVec();
	}
	
	/**
	 * This methods returns the multiplicity for the elementGroups in an section as an Array containing Integers.
	 */
	public int[] getMultiplicity()
	{
		Vector multiVector = new Vector();
		
		for (int curRow = 0; curRow < this.rows; curRow++)
		{
			for (int curCol = 0; curCol < this.cols; curCol++)
			{
				// Groups are collected row by row, left to right. Before initTable the table is
				// null, so the result is an empty array.
				if (!(table == null) && (table[curCol][curRow] instanceof ElementGroupInfo))
				{
					ElementGroupInfo curElementGroupInf = (ElementGroupInfo)table[curCol][curRow];
					
					multiVector.addElement(new Integer(curElementGroupInf.getMultiplicity()));
				}
			}
		}
		int[] newMulti = new int[multiVector.size()];
		
		for (int curMulti = 0; curMulti < multiVector.size(); curMulti++)
		{
			newMulti[curMulti] = ((Integer)multiVector.elementAt(curMulti)).intValue();
		}
		
		return newMulti;
	}
	
	/**
	 * The method addHiddenField allows to set the value of one ore more HTML-Hidden-fields.
	 * The string <code>name</code> gives the name of the hidden-field as stored in
	 * the <html>-code. The <code>value</code> string is stored with the hidden-field.
	 * 
	 * @param name string containing the name of the hidden-field.
	 * @param value string containing the value of the hidden-field.
	 */
	public void addHiddenField(String name, String value)
	{
		// Queued fields are written by the next render and then dropped.
		hiddenField = hiddenField + "<input type=hidden name=\"" + name + "\" value=\"" + value + "\">";
	}
	
	/**
	 * The method setWritable sets the FormHandler - elements (like RadioButtons or InputFields) into
	 * read-only or write-mode.
	 * 
	 * @param rw boolean, tells if the elements are writable (true) or not (false).
	 */
	public void setWritable(boolean rw)
	{
		writable = rw;
	}
	
	/**
	 * The method enableUpload allows file-uploads 
	 * 
	 * 
	 */
	public void enableUpload()
	{
		upload=true;
	}
	
	
	
	/**
	 * The method getMetaRefresh returns the value for the metaRefresh
	 * @return int metaRefresh
	 */
	
	public int getMetaRefresh()
    {
        return metaRefresh;
    }
	
	/** 
	 * The method setMetaRefresh decides if the meta - refresh tag
	 * is written into the form.
	 *  @param boolean isGibraltarError
	 */
	public void setMetaRefresh(boolean isGibraltarError)
	{
	    this.toRefresh = isGibraltarError;
	}
	
	/**
	 * The method setRefreshValue sets the value for the meta - refresh in
	 * seconds for the page.
	 * @param refreshValue int, defines the refresh value in seconds.
	 */ 
	public void setRefreshValue(int refreshValue)
	{
		this.metaRefresh = refreshValue;
	}
	
	public void setUntranslatedMsg(String sMsg)
	{
		this.untranslatedMsg = sMsg;
	}
	
	/**
	 * setHelpFile allows to set the name of one helpfile
	 * used for a special section.
	 * 
	 * @param string name of the helpfile
	 */
	public void setHelpFile (String name)
	{
		helpFile = name;
	}
	/**
	 * The method setWriteJavascript allows to write a hidden field with the name
	 * javascript and the value 0, if the boolean is set to true
	 * 
	 * @param boolean writeJavascript (true or false)
	 */
	public void setWriteJavascript(boolean writeJavascript)
	{
		this.writeJavascript = writeJavascript;
	}

	
	public void setJavaScriptString(String t_javaScriptString)
	{
		javaScriptString = t_javaScriptString;
	}
	
	public FormHandler(String filename, String header, LinkedList cards, String myIdentifer) throws JDOMException
	{
		// Parses the template at once; a malformed file throws JDOMException. Only rows and cols
		// are read here, and the table is built later by initTable.
		identifier = myIdentifer;
		errorHandler = new ErrorMsgHandler();
		successMsg = new Vector();
		this.header = header;
		cardList = cards;
		
		// goes through the XML-file, the data is stored in "doc"
		doc = new SAXBuilder().build(new File(filename));
		out = new XMLOutputter();
		// rows and cols come from the template root and are not changed afterwards.
		setRowsCols(doc.getRootElement());
		// all elements should be writable
		writable = true;
	}
	
	/**
	 * The empty / non -filename -default constructor
	 */
	public FormHandler()
	{
	}
}
