package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.List;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Diese Klasse ist die Moeglichkeit mehrere Zeilen in einer Eingabetabelle
 * darzustellen bzw. zu verwalten. Damit lassen sich beispielsweise Listendaten
 * darstellen.
 */
public class ElementGroupInfo extends ElementInfo
{
  /*
   * offset: gibt die offsetstelle in dieser Tabelle als Multiplikator zu colspan
   * an
   */
  public static final String MULT_DEL = "multDel";

  protected final static String DELETABLE = "deletable";

  protected final static String SHOW_LINE_NUMBERS = "showLineNumbers";

  protected final static String ADDITIONAL_HEADER = "additionalHeader";

  protected final static String DESCRIPTION = "description";

  protected final static String DESCRIPTIONHEAD = "descriptionHead";

  protected final static String BUTTONFOOTER = "buttonFooter";

  protected final static String COLSPAN = "colspan";

  protected final static String SUBMIT = "submit";

  protected final static String UP = "up";

  protected final static String DOWN = "down";

  protected final static String INSERT = "insert";

  protected final static String REMOVE = "remove";

  public final static String MULT_DEL_BUTTON = "button_delMultEntries";

  public final static String MOVE_INDEX_BUTTON = "moveIndex";

  public final static String FROM_INDEX_MOVE = "fromIndexMove";

  public final static String TO_INDEX_MOVE = "toIndexMove";

  private int multiplicity = 1;

  private int colspan = 1;

  private int additional_header = 0; // number of additional table headers
  // before the checkbox column starts

  private boolean deletable = true;

  private boolean showLineNumbers = false;

  private Vector elementVector = new Vector();

  private Vector buttonVector = new Vector();

  private Vector buttonFooterVector = new Vector();

  private Vector descriptionHeadVector = new Vector();

  private Vector listener = new Vector();

  private DescriptionInfo description;

  private FormHandler form;

  private Vector elementRowDummy = new Vector();

  private ErrorMsgHandler errorHandler;

  private int offset = 1; // zeile tabelle

  private int numberOfElementGroup;

  private String accessMode;

  private LanguageSession langSess;

  /**
   * @param int multiplicity
   */
  public void setMultiplicity(int multiplicity)
  {
    this.multiplicity = multiplicity;
  }

  /**
   * @param String accessMode
   */
  public void setAccessMode(String accessMode)
  {
    this.accessMode = accessMode;
  }

  /**
   * @return int
   */
  public int getMultiplicity()
  {
    return multiplicity;
  }

  /**
   * 
   * @param elementDoc
   * @param handler
   * @param langObj
   * @return
   * @throws ConfigFileException
   * @throws ForbiddenCommandException
   * @throws KeyExpiredException
   * @throws ExitCodeException
   * @throws ElementNotFoundException
   * @throws MultiplicityException
   * @throws LanguageElemNotFoundException
   * @throws IOException
   * @throws JDOMException
   * @throws CommercialLicenseInvalidException
   */
  public boolean initElement(Element elementDoc, ConfigHandler handler, LanguageSession langObj)
          throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException,
          ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException,
          CommercialLicenseInvalidException
  {
    return initElement(elementDoc, null, handler, langObj);
  }

  /**
   * 
   * @param elementDoc
   * @param request
   * @param langObj
   * @return
   * @throws ConfigFileException
   * @throws ForbiddenCommandException
   * @throws KeyExpiredException
   * @throws ExitCodeException
   * @throws ElementNotFoundException
   * @throws MultiplicityException
   * @throws LanguageElemNotFoundException
   * @throws IOException
   * @throws JDOMException
   * @throws CommercialLicenseInvalidException
   */
  public boolean initElement(Element elementDoc, HttpServletRequest request, LanguageSession langObj)
          throws ConfigFileException, ForbiddenCommandException, KeyExpiredException, ExitCodeException,
          ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException,
          CommercialLicenseInvalidException
  {
    return initElement(elementDoc, request, null, langObj);
  }

  /**
   * 
   * @param elementDoc
   * @param request
   * @param handler
   * @param langObj
   * @return
   * @throws ConfigFileException
   * @throws ForbiddenCommandException
   * @throws KeyExpiredException
   * @throws ExitCodeException
   * @throws ElementNotFoundException
   * @throws CommercialLicenseInvalidException
   * @throws MultiplicityException
   * @throws LanguageElemNotFoundException
   * @throws IOException
   * @throws JDOMException
   */
  public boolean initElement(Element elementDoc, HttpServletRequest request, ConfigHandler handler,
          LanguageSession langObj) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException,
          ExitCodeException, ElementNotFoundException, CommercialLicenseInvalidException, MultiplicityException,
          LanguageElemNotFoundException, IOException, JDOMException
  {
    // init Vars
    errorHandler = new ErrorMsgHandler();
    boolean noError = true;

    // get config elements
    colspan = new Integer(elementDoc.getChild(COLSPAN).getText()).intValue();

    offset = new Integer(elementDoc.getChild("offset").getText()).intValue();

    if (elementDoc.getChild(DESCRIPTION) != null)
    {
      description = new DescriptionInfo(elementDoc.getChild(DESCRIPTION), langObj);
    }

    if (elementDoc.getChild(DELETABLE) != null)
    {
      String delIn = elementDoc.getChild(DELETABLE).getText();
      // Boolean parsing gives true only for "true" in any letter case. Any other text, including
      // an empty one, makes the group not deletable.
      deletable = new Boolean(delIn).booleanValue();
    }

    if (elementDoc.getChild(SHOW_LINE_NUMBERS) != null)
    {
      String lineNumberIn = elementDoc.getChild(SHOW_LINE_NUMBERS).getText();
      showLineNumbers = new Boolean(lineNumberIn).booleanValue();
    }

    if (elementDoc.getChild(ADDITIONAL_HEADER) != null)
    {
      String additionalIn = elementDoc.getChild(ADDITIONAL_HEADER).getText();
      additional_header = new Integer(additionalIn).intValue();
    }

    ElementInfo elementHelp = new ElementInfo();
    String elementName;
    String elementVal = "";
    List elementList = elementDoc.getChildren(ElementInfo.ELEMENT);
    Vector tmpElementVector = new Vector();
    ElementInfo tmpInfoForXMLElem;

    // multiplicity decides how many rows are built, so setMultiplicity must come before this call.
    // numberOfElementGroup must also be set before it, because it is part of every field name.
    for (int rowIndex = 0; rowIndex < multiplicity; rowIndex++)
    {
      tmpElementVector = new Vector();

      for (int nameLoop = 0; nameLoop < elementList.size(); nameLoop++)
      {
        // Field names follow the pattern name_group_row, with a 1-based row. For example,
        // "price_2_3" is the third row of group 2. The same pattern is used for error keys in
        // checkChange and in toString.
        elementName = ((Element) elementList.get(nameLoop)).getChild(ElementInfo.NAME).getText() + "_"
                + numberOfElementGroup + "_" + (rowIndex + 1);

        elementVal = getValue(elementName, request, handler);
        tmpInfoForXMLElem = new ElementInfo((Element) elementList.get(nameLoop), elementVal, langObj);

        // change ValueRange out of other ElemInfo
        tmpInfoForXMLElem.setValueRange(handler, langObj);

        // add Error Msg to global errorHandler
        if (tmpInfoForXMLElem.getErrorMsg() != null)
        {
          errorHandler.addTranslatedError(tmpInfoForXMLElem.getName() + "_" + numberOfElementGroup + "_"
                  + (rowIndex + 1), tmpInfoForXMLElem.getErrorMsg(), tmpInfoForXMLElem.getAddMsg());
        }

        // With an accessMode, an entry is kept only if it has no visibility child or if that
        // child's text equals accessMode. With a null accessMode, every entry is kept. The head
        // and button loops below apply the same rule.
        if (accessMode != null
                && (((Element) elementList.get(nameLoop)).getChild("visibility") == null || ((Element) elementList
                        .get(nameLoop)).getChild("visibility").getText().equals(accessMode)))
        {
          tmpElementVector.addElement(tmpInfoForXMLElem);
        }
        else if (accessMode == null)
        {
          tmpElementVector.addElement(tmpInfoForXMLElem);
        }
      }

      // elementVector is not cleared, so each call appends another multiplicity rows.
      elementVector.addElement(tmpElementVector);
    }

    // create an element row (Dummy) for insert into elementGroupInfo
    for (int dummyLoop = 0; dummyLoop < elementList.size(); dummyLoop++)
    {
      // The dummy row starts with a null value and then takes the default values. insertElement
      // clones it for every new row.
      tmpInfoForXMLElem = new ElementInfo((Element) elementList.get(dummyLoop), null, langObj);

      // change ValueRange out of other ElemInfo
      tmpInfoForXMLElem.setValueRange(handler, langObj);
      tmpInfoForXMLElem.setDefaultValue(handler, langObj);

      elementRowDummy.addElement(tmpInfoForXMLElem);
    }

    DescriptionInfo descriptionHead = new DescriptionInfo();
    List descList = elementDoc.getChildren(DESCRIPTIONHEAD);

    for (int descLoop = 0; descLoop < descList.size(); descLoop++)
    {
      DescriptionInfo descriptionHeadTmp = new DescriptionInfo((Element) descList.get(descLoop), langObj);

      if (accessMode != null
              && (((Element) descList.get(descLoop)).getChild("visibility") == null || ((Element) descList
                      .get(descLoop)).getChild("visibility").getText().equals(
                      accessMode)))
      {
        descriptionHeadVector.addElement(descriptionHeadTmp);
      }
      else if (accessMode == null)
      {
        descriptionHeadVector.addElement(descriptionHeadTmp);
      }
    }

    ButtonInfo buttonInfo = new ButtonInfo();
    List buttonList = elementDoc.getChildren(ElementInfo.BUTTON);

    for (int buttonLoop = 0; buttonLoop < buttonList.size(); buttonLoop++)
    {
      ButtonInfo buttonInfoTmp = new ButtonInfo((Element) buttonList.get(buttonLoop), langObj);

      if (accessMode != null
              && (((Element) buttonList.get(buttonLoop)).getChild("visibility") == null || ((Element) buttonList
                      .get(buttonLoop)).getChild("visibility").getText()
                      .equals(accessMode)))
      {
        buttonVector.addElement(buttonInfoTmp);
      }
      else if (accessMode == null)
      {
        buttonVector.addElement(buttonInfoTmp);
      }
    }

    ButtonInfo tmpButtonFooter = new ButtonInfo();
    List buttonFooterList = elementDoc.getChildren(BUTTONFOOTER);

    for (int footerLoop = 0; footerLoop < buttonFooterList.size(); footerLoop++)
    {
      ButtonInfo tmpButtonFooterInfo = new ButtonInfo((Element) buttonFooterList.get(footerLoop), langObj);

      if (accessMode != null
              && (((Element) buttonFooterList.get(footerLoop)).getChild("visibility") == null || ((Element) buttonFooterList
                      .get(footerLoop)).getChild("visibility").getText()
                      .equals(accessMode)))
      {
        buttonFooterVector.addElement(tmpButtonFooterInfo);
      }
      else if (accessMode == null)
      {
        buttonFooterVector.addElement(tmpButtonFooterInfo);
      }
    }

    return noError;
  }

  /**
   * Methode, welche den Inhalt der Daten in HTML form als String zurueckliefert
   * 
   * @return String
   */

  public String toString()
  {
    return toString(true);

  }

  /**
   * 
   * @param showLabel
   * @return
   */
  public String toString(boolean showLabel)
  {
    // A tableWidth of 0 is written as width="0" on the header table.
    return this.toString(showLabel, null, null, 0);
  }

  /**
   * Methode, welche den Inhalt der Daten in HTML form als String zurueckliefert
   * 
   * @param boolean showLabel
   * @return String
   */
  public String toString(boolean showLabel, ErrorMsgHandler errorMsgObj, HttpServletRequest request, int tableWidth)
  {
    StringBuffer htmlBuffer = new StringBuffer();

    // var vorhanden -> Zelle geoeffnet
    boolean headerTdOpen = false;
    String jsString = "", jsButtonString = "";
    String msg = "";

    try
    {
      // langSess must have been set, either by the constructor or by setLanguageSession. A failure
      // is only logged, and the confirm text stays empty.
      msg = langSess.getText("delConfirm");
    }
    catch (Exception e)
    {
      ErrorLog.log("error at ElemengroupInfoToString: " + e.toString());
    }

    if (!Helper.isBlank(jsButtonString))
    {
      jsString += "<script language=javascript>";
      jsString += "function confirmSubmit() {";
      jsString += "var agree=confirm(\"" + msg + "\");";
      jsString += "\tif (agree)";
      jsString += "return true ;";
      jsString += "else ";
      jsString += "return false ;";
      jsString += "}";
      jsString += "</script>";
    }

    if (!Helper.isBlank(jsString))
    {
      htmlBuffer.append(jsString);
    }

    // ---------> Write column Header
    for (int descLoop = 0; descLoop < descriptionHeadVector.size(); descLoop++)
    {
      String td_align = "";
      String td_valign = "";

      // The first description head gets a table of its own and closes its cell. Every later head
      // is written as a th inside one bordered table, which is opened once through headerTdOpen
      // and closed after the data rows.
      if (descLoop == 0)
      {
        htmlBuffer.append("\r\n" + "<table border=0 width=\"" + tableWidth + "\"><tr>");
        DescriptionInfo tmpDescInfo = (DescriptionInfo) descriptionHeadVector.elementAt(descLoop);

        if (!Helper.isBlank(tmpDescInfo.getAlign()))
        {
          td_align = " align=\"" + tmpDescInfo.getAlign() + "\" ";
        }

        if (!Helper.isBlank(tmpDescInfo.getValign()))
        {
          td_valign = " valign=\"" + tmpDescInfo.getValign() + "\" ";
        }

        htmlBuffer.append("<td" + td_align + td_valign + ">");
        htmlBuffer.append(((ElementInfo) descriptionHeadVector.elementAt(descLoop)).toString(showLabel));
        htmlBuffer.append("</td></tr></table></td>");
      }
      else
      {
        if (!headerTdOpen)
        {
          htmlBuffer
                  .append("\r\n"
                          + "<td><table style=\"BORDER-RIGHT: 1px solid; BORDER-TOP: 1px solid; BORDER-LEFT: 1px solid; BORDER-BOTTOM: 1px solid\" cellSpacing=\"0\" cellPadding=\"2\" border=\"0\">");

          headerTdOpen = true;
        }

        htmlBuffer.append("<th class=\"column_header\">");
        htmlBuffer.append(((ElementInfo) descriptionHeadVector.elementAt(descLoop)).toString(showLabel));
        htmlBuffer.append("</th>");
      }

      if (elementVector.size() > 0)
      {
        Vector eleTmp = (Vector) elementVector.elementAt(0);
        int showDelChk = eleTmp.size();

        if (showLineNumbers)
        {
          showDelChk++;
        }

        // header of the delete column: additional headers and the delete button
        if (this.deletable && descLoop == showDelChk)
        {
          try
          {
            for (int th = 0; th < additional_header; th++)
            {
              htmlBuffer.append("<th class=\"column_header\"></th>");
            }

            htmlBuffer.append("<th class=\"column_header\">"
                        + "<input type=\"image\"  tabindex='99' onfocus=\"if(this.blur)this.blur()\" src=\"../images/delete.gif\" name=\""
                        + this.MULT_DEL_BUTTON + "_" + numberOfElementGroup + "_"
                        + 0 + "\" title=\""
                        + langSess.getText("deleteMarkedEntries") + "\"</th>");
          }
          catch (Exception E3)
          {
            Debug.println(E3.toString());
            ErrorLog.log("Error at ElementGroupInfo.toString()");
            ErrorLog.log(E3);
          }
        }// if -> showDelChk
      }

    } // for

    // A trailing empty header cell at 100% width takes up the remaining table width.
    htmlBuffer.append("<Th class=\"column_header\" width=\"100%\"><P align=\"left\">&nbsp;</P></TH>");

    // slideZeile
    int rowIndex;
    int colIndex = 0;
    Vector rowVector; // entspricht einer Zeile

    ElementInfo tmpMultInfo;

    // ---------> Create data table
    for (rowIndex = 0, rowVector = new Vector(); rowIndex < elementVector.size(); rowIndex++)
    {
      htmlBuffer.append(HTMLTags.printTrStartTag());

      rowVector = (Vector) elementVector.elementAt(rowIndex);

      for (colIndex = 0; colIndex < rowVector.size(); colIndex++)
      {
        tmpMultInfo = (ElementInfo) rowVector.elementAt(colIndex);

        if (colIndex == 0 && showLineNumbers)
        {
          if (((ElementInfo) rowVector.elementAt(0)).isWritable())
          {
            htmlBuffer.append("<td align='right'>" + (rowIndex + 1) + ". </td>");
          }
          else
          {
            htmlBuffer.append("<td align='right' valign=\"top\">" + (rowIndex + 1) + ". </td>");
          }
        }

        if (tmpMultInfo.nowrap)
        {
          htmlBuffer.append("<td valign=\"top\" nowrap>");
        }
        else
        {
          htmlBuffer.append("<td valign=\"top\" >");
        }

        htmlBuffer.append(tmpMultInfo.toString(showLabel, rowIndex + 1, numberOfElementGroup));

        // print errorMsg's after all content of the cell has been added
        if (errorMsgObj != null)
        {
          htmlBuffer.append(errorMsgObj.printErrorNr(((ElementInfo) rowVector.elementAt(colIndex)).getName()
                  + "_" + numberOfElementGroup + "_" + (rowIndex + 1)));
        }

        htmlBuffer.append(HTMLTags.printTdEndTag());
      }// for -> ColIndex
      if (deletable)
      {

        String requestUpCheckBox = null;
        try
        {
          // A null request throws here, and the catch leaves the box unchecked. The checkbox names
          // are multDel1, multDel2 and so on, by 1-based row, which is what the delMultEntries
          // action in checkChange reads.
          requestUpCheckBox = request.getParameter(MULT_DEL + (rowIndex + 1));
        }
        catch (java.lang.NullPointerException npe)
        {
        }

        if (requestUpCheckBox != null)
        {
          htmlBuffer.append("<td valign=\"top\"><input checked type=checkbox value=1 tabindex='99' name=\""
                  + MULT_DEL + (rowIndex + 1) + "\"></td>");

        }
        else
        {
          htmlBuffer.append("<td  valign=\"top\"><input type=checkbox value=1 tabindex='99' name=\""
                  + MULT_DEL + (rowIndex + 1) + "\"></td>");
        }
      }

      // ---------> Write Buttons into <TD>
      for (int buttonLoop = 0; buttonLoop < buttonVector.size(); buttonLoop++)
      {
        ((ButtonInfo) buttonVector.elementAt(buttonLoop)).setCounter(rowIndex + 1);
        htmlBuffer.append("\r\n    <td valign=\"top\" \"nowrap\">");
        htmlBuffer.append(((ElementInfo) buttonVector.elementAt(buttonLoop)).toString(showLabel,
                numberOfElementGroup));
        htmlBuffer.append(HTMLTags.printTdEndTag());
      }

      htmlBuffer.append(HTMLTags.printTrEndTag());
    } // for -> slideZeile

    // This closes the bordered table opened for the column headers.
    htmlBuffer.append("\r\n</table></td></tr>");

    // ---------> create Description Footer button in Table
    if (buttonFooterVector.size() > 0)
    {
      htmlBuffer.append("<tr>");
    }

    for (int fbLoop = 0; fbLoop < buttonFooterVector.size(); fbLoop++)
    {
      htmlBuffer.append("<td>");
      ((ButtonInfo) buttonFooterVector.elementAt(fbLoop)).setCounter(0);

      htmlBuffer.append(HTMLTags.printTdStartTag());
      htmlBuffer.append(((ElementInfo) buttonFooterVector.elementAt(fbLoop)).toString(showLabel,
              numberOfElementGroup));
      htmlBuffer.append("</td>");
    }

    if (buttonFooterVector.size() > 0)
    {
      htmlBuffer.append("</tr>");
    }

    return htmlBuffer.toString();
  }

  /**
   * Methode um offset der elementGruppe bestimmen zu koennen (ob nach rechts zu
   * verschieben oder nicht)
   * 
   * @return int
   */
  public int getOffset()
  {
    return this.offset;
  }

  /**
   * @return int - colspan
   */
  public int getColspan()
  {
    return colspan;
  }

  /**
   * Methode, welche alle ErrorMeldungen in diesem Element zurueckliefert
   * 
   * @return ErrorMsgHandler
   */
  public ErrorMsgHandler getErrorMsgHandler()
  {
    return errorHandler;
  }

  /**
   * gibt die Nummer dieses ElementGroups zurueck
   * 
   * @return int
   */
  public int getElementGroupNr()
  {
    return this.numberOfElementGroup;
  }

  /**
   * Methode, welche einen FormActionListener bei diesem Element anmeldet
   * 
   * @param FormActionListener
   * @return boolean, gibt an, ob das hinzufuegen des Listeners erfolgreich war
   */
  public boolean addFormActionListener(FormActionListener tmpListener)
  {
    // A listener that is already registered is not added again. The method returns true in either
    // case.
    if (!listener.contains(tmpListener))
    {
      listener.add(tmpListener);
    }
    return true;
  }

  /**
   * Methode, welche alle Listener bei diesem Element abmeldet
   * 
   * @return boolean, gibt an, ob das entfernen der Listener erfolgreich war
   */
  public boolean removeAllFormActionListener()
  {
    listener.removeAllElements();
    return true;
  }

  /**
   * Methode, welche als Parameter die Nummer dieses ElementGroups erwartet
   * 
   * @param int
   * @return void
   */
  public void setNumberOfElementGroup(int elementGroupNr)
  {
    this.numberOfElementGroup = elementGroupNr;
  }

  /**
   * Methode zum Ausloesen des Zustandspruefungsprozesses dieses Elements
   * 
   * @return boolean, gibt zurueck, ob alle Elemente in diesem ElementGroup
   *         erfolgreich geaendert werden konnten
   */
  public boolean checkChange(HttpServletRequest request, LanguageSession langObj)
  {
    String pressedButtonName = "";

    request.getParameterNames();
    int pos = 0;
    pressedButtonName = Helper.getPressedButton(request);

    if (Helper.isBlank(pressedButtonName))
    {
      // When no button was pressed, no cell is checked and the group reports success.
      return true;
    }

    ElementInfo elementInfo;
    boolean retVal = true;
    int rowLoop, colLoop;
    String counterString;
    Vector tmpRowVector;

    // This replaces the handler filled by initElement, so only the errors from this check remain.
    this.errorHandler = new ErrorMsgHandler();

    // Loop for every element

    for (rowLoop = 0, tmpRowVector = new Vector(); rowLoop < elementVector.size(); rowLoop++)
    {
      tmpRowVector = (Vector) elementVector.elementAt(rowLoop);

      // collect errorMsg's in one object
      for (colLoop = 0; colLoop < tmpRowVector.size(); colLoop++)
      {
        counterString = (new Integer(rowLoop + 1)).toString();
        // The non-short-circuit & makes checkChange run on every cell even after one has failed,
        // so every cell processes the request.
        retVal = retVal
                & ((ElementInfo) tmpRowVector.elementAt(colLoop)).checkChange(request, counterString,
                        numberOfElementGroup, langObj);

        elementInfo = (ElementInfo) tmpRowVector.elementAt(colLoop);

        // Cell errors go into errorHandler only when the pressed button starts with "submit". Row
        // actions such as up or insert do not show validation errors.
        if ((elementInfo.getErrorMsg() != null) && (pressedButtonName.startsWith(SUBMIT)))
        {
          // if Submit pressed -> add error to page
          errorHandler.addTranslatedError(elementInfo.getName() + "_" + numberOfElementGroup + "_"
                  + counterString, elementInfo.getErrorMsg(), elementInfo.getAddMsg());
        }
      }
    }

    /*
     * Durchfuehrung der Button-Aktionen (up, down, insert, remove, ...) in der
     * elementGroup, nur wenn der Button zu dieser elementgruppe gehoert
     */
    if (!(pressedButtonName.equals(SUBMIT + "_0")))
    {
      try
      {
        // Once a button other than the plain submit is pressed, the validation result from the
        // loop above is dropped. Only an unrecognised action, a button of another group or an
        // unparseable name sets retVal back to true.
        retVal = false;

        // Button names have the form action_group_row, and the part between the first and the last
        // underscore must equal numberOfElementGroup. For example, "up_2_5" acts on group 2. A
        // name with fewer than two underscores makes substring throw
        // StringIndexOutOfBoundsException, which the catch below handles. Names starting with
        // MOVE_INDEX_BUTTON skip the group check.
        if ((new Integer(pressedButtonName.substring(pressedButtonName.indexOf("_") + 1, pressedButtonName
                .lastIndexOf("_"))).intValue() == numberOfElementGroup)
                || pressedButtonName.startsWith(MOVE_INDEX_BUTTON))
        {

          // -1 da von 1 bis x gezaehlt wird
          int counter;
          int elementCounterNumber = elementVector.size();
          // The row part of the name is 1-based and is turned into a 0-based index. For example,
          // "up_2_5" gives counter 4, and a row part of 0 gives -1.
          counter = (new Integer(pressedButtonName.substring(pressedButtonName.lastIndexOf("_") + 1))).intValue() - 1;

          if (pressedButtonName.startsWith(UP))
          {
            moveUpElement(counter);
          }
          else if (pressedButtonName.startsWith(DOWN))
          {
            moveDownElement(counter);
          }
          else if (pressedButtonName.startsWith(INSERT))
          {
            // The new row goes in after the clicked row: row 3 (counter 2) inserts at index 3. A
            // row part of 0 gives counter -1, which becomes rowPosition 0, and insertElement
            // appends in that case.
            insertElement(counter + 1);
          }
          else if (pressedButtonName.startsWith(REMOVE))
          {
            if (Helper.hasJavascript(request) && !Helper.isBlank(""))
            {
              retVal = true;
            }

            // forward destroy on EventListener
            removeElement(counter);

          }
          else if (pressedButtonName.startsWith("delMultEntries"))
          {
            // number of elements already removed
            int elementsRemoved = 0;
            // elementCounterNumber holds the row count from before any removal, so every checkbox
            // number that was rendered is still visited while elementVector shrinks.
            for (int loopElement = 0; loopElement < elementCounterNumber; loopElement++)
            {
              if (request.getParameter(MULT_DEL + (loopElement + 1)) != null)
              {
                // Each earlier removal shifts the later rows down by one, so the checkbox index is
                // reduced by the number of rows already removed. For example, with boxes 2 and 4
                // checked, index 1 is removed first, and then index 3 - 1 = 2 is removed.
                removeElement(loopElement - elementsRemoved);
                elementsRemoved++;
              }
            }

            if (Helper.hasJavascript(request) && !Helper.isBlank(""))
            {
              retVal = true;
            }

            return retVal;
          }
          else if (pressedButtonName.startsWith(MOVE_INDEX_BUTTON))
          {
            ErrorMsgHandler errorObj = new ErrorMsgHandler();

            String fromIndexString = request.getParameter(FROM_INDEX_MOVE);
            String toIndexString = request.getParameter(TO_INDEX_MOVE);
            int from = 0, to = 0;

            if (Helper.isBlank(fromIndexString))
            {
              errorObj.addTranslatedError(FROM_INDEX_MOVE, "solicitedInput");
            }
            if (Helper.isBlank(toIndexString))
            {
              errorObj.addTranslatedError(TO_INDEX_MOVE, "solicitedInput");
            }

            if (!(Helper.isBlank(toIndexString) || Helper.isBlank(fromIndexString)))
            {
              try
              {
                from = (new Integer(fromIndexString)).intValue();
                to = (new Integer(toIndexString)).intValue();

                // from and to are 1-based and are checked against the row count taken before the
                // action.
                if (from < 1 || from > elementCounterNumber)
                {
                  errorObj.addTranslatedError(FROM_INDEX_MOVE, "error_35");
                }
                if (to < 1 || to > elementCounterNumber)
                {
                  errorObj.addTranslatedError(TO_INDEX_MOVE, "error_35");
                }
              }
              catch (NumberFormatException nfe)
              {

              }
            }

            // If either index fails to parse, the NumberFormatException is swallowed, errorObj
            // stays empty and from = to = 0, so no rows move.
            if (errorObj.size() <= 0)
            {
              if (from <= to)
              {
                // A move is done as a chain of adjacent swaps so that listeners see every single
                // step. For example, from 2 to 5 calls moveDownElement on indices 1, 2 and 3,
                // which leaves the row at position 5. When from equals to, nothing happens.
                for (int loop = from; loop < to; loop++)
                {
                  moveDownElement(loop - 1);
                }
              }
              else
              {
                for (int loop = from; loop > to; loop--)
                {
                  moveUpElement(loop - 1);
                }
              }
            }
            else
            {
              // form must have been set through setForm before a move with bad input, because it
              // is dereferenced here.
              form.addTranslatedErrorMsgHandler(errorObj);
            }
          }
          else
          {
            retVal = true;
          }

        }
        else
        {
          retVal = true;
        }

      }
      catch (StringIndexOutOfBoundsException exc)
      {
        Debug.println("catched exception (StringINdexOutOfBoundsException in ElementGroupInfo)");
        retVal = true;
      }
    }// if -> not submit

    return retVal;
  }

  /**
   * methode zum verschieben eines Elements in der internen liste
   * 
   * @param int position, des elements das nach oben geschoben werden soll
   * @return boolean wahr, wenn erfolgreich
   */
  private final boolean moveUpElement(int position)
  {
    // Index 0 cannot move further up. Out-of-range indices return false without telling any
    // listener.
    if (position <= 0)
    {
      return false; // falls das element an erster stelle steht kann es nicht
    }
    if (position >= elementVector.size())
    {
      return false;
    }
    // mehr hinaufgeschoben werden

    // hochschieben der beiden zu veraendernden Werte
    Vector one = (Vector) elementVector.elementAt(position - 1);
    Vector two = (Vector) elementVector.elementAt(position);
    int loop2;
    boolean retVal = true;

    // hochschieben der zeilen der Elemente (in Vector)
    elementVector.setElementAt(one, position);
    // The two rows are swapped, and the listeners then receive the index the row was moved from.
    elementVector.setElementAt(two, position - 1);

    // hochschieben aller Elemente-Darstellungen in diesem ElementGroup
    for (loop2 = 0; loop2 < listener.size(); loop2++)
    {
      ((FormActionListener) listener.elementAt(loop2)).moveElementUp(position);
    }

    return retVal;
  }

  /**
   * methode zum verschieben eines Elements in der internen liste
   * 
   * @param int position, des elements das nach unten geschoben werden soll
   * @return boolean wahr, wenn erfolgreich
   */
  private final boolean moveDownElement(int position)
  {
    if (position < 0)
    {
      return false;
    }
    // The last row, and anything beyond it, cannot move down. A group with no rows also returns
    // false here.
    if (position >= elementVector.size() - 1)
    {
      return false; // falls das element an letzter stelle steht kann es nicht
    }
    // mehr hinabgeschoben werden
    int loop2;
    boolean retVal = true;

    // tauschen der beiden zu veraendernden elemente
    Vector one = (Vector) elementVector.elementAt(position);
    Vector two = (Vector) elementVector.elementAt(position + 1);

    // herunterschieben der zeilen in liste
    elementVector.setElementAt(one, position + 1);
    elementVector.setElementAt(two, position);

    // tauschen aller elemente darstellungen in diesem ElementGroup
    for (loop2 = 0; loop2 < listener.size(); loop2++)
    {
      ((FormActionListener) listener.elementAt(loop2)).moveElementDown(position);
    }
    return retVal;
  }

  /**
   * erzeugt eine Kopie der uebergebenen Elementzeile, jedes Element wird
   * geklont
   * 
   * @param Vector elementDummy : zu kopierende zeile
   * @return Vector neue zeile
   */
  private final Vector cloneElementVector(Vector elementDummy)
  {

    Vector newElementVector = new Vector();

    for (int count = 0; count < elementDummy.size(); count++)
    {
      // Each cell is cloned so that inserted rows do not hold the dummy's own ElementInfo objects.
      newElementVector.addElement(((ElementInfo) elementDummy.elementAt(count)).clone());
    }

    return newElementVector;

  }

  /**
   * Methode hinzufuegen oder einfuegen eines row-elements an stelle
   * rowPosition, wenn der wert 0 uebergeben wird wird angehaengt
   * 
   * @param int rowPosition : ; zeilenposition der veraenderung, wenn =0 wird
   *            angehaengt
   * @return boolean __default True
   */
  private final boolean insertElement(int rowPosition)
  {
    // rowPosition may equal the row count, which inserts at the end. 0 appends instead of
    // inserting at the front, and the listeners still receive 0.
    if (rowPosition < 0 || rowPosition > elementVector.size())
    {
      return false;
    }

    if (rowPosition == 0)
    {
      elementVector.addElement(cloneElementVector(elementRowDummy));
    }
    else
    {
      elementVector.insertElementAt(cloneElementVector(elementRowDummy), rowPosition);
    }

    // weiterleiten des einfuegens an alle eventListeners
    for (int loop = 0; loop < listener.size(); loop++)
    {
      ((FormActionListener) listener.elementAt(loop)).insertElement(rowPosition);
    }

    // multiplicity keeps track of the row count after an insert or a remove.
    multiplicity++;
    return true;
  }

  /**
   * removes a row from elementVector and the subcomponents
   * 
   * @param rowPosition
   * @return boolean default True
   */
  private final boolean removeElement(int rowPosition)
  {
    if (rowPosition < 0 || rowPosition >= elementVector.size())
    {
      return false;
    }

    // The row is removed before the listeners are told, so they receive the index of a row that is
    // already gone.
    elementVector.removeElementAt(rowPosition);

    multiplicity--;

    for (int loop = 0; loop < listener.size(); loop++)
    {
      ((FormActionListener) listener.elementAt(loop)).removeElement(rowPosition);
    }

    return true;
  }

  /**
   * 
   * @param langObj
   */
  public void setLanguageSession(LanguageSession langObj)
  {
    this.langSess = langObj;
  }

  /**
   * 
   * @param formObj
   */
  public void setForm(FormHandler formObj)
  {
    this.form = formObj;
  }

  /**
   * leerer konstruktor
   */
  public ElementGroupInfo()
  {

  }

  /**
   * Konstruktor, welcher als Parameter ein Element, den Request der Umgebung,
   * den ConfigHandler und die LanguageSession benoetigt
   * 
   * @param Element
   * @param HttpServletRequest
   * @param ConfigHandler
   * @param LanguageSession
   */
  public ElementGroupInfo(Element elementDoc, final HttpServletRequest request, final ConfigHandler handler,
          LanguageSession langObj) throws ConfigFileException, ForbiddenCommandException, KeyExpiredException,
          ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException,
          IOException, JDOMException, CommercialLicenseInvalidException
  {

    this.langSess = langObj;
    errorHandler = new ErrorMsgHandler();
    // initElement runs inside the constructor, before any setter can be called. Rows are therefore
    // built with group number 0, multiplicity 1 and a null accessMode, which means no visibility
    // filtering.
    this.initElement(elementDoc, request, handler, langObj);
  }
}
