package at.gibraltar.webadmin.base.config;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.Iterator;
import java.util.Vector;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**
 * Implementation of a commonConfigHandler.
 * Seperator, comment must be passed as parameters
 * <br>
 * Common characteristics of a config file (in the constructor):
 * <b>seperator:</b> Key is seperated from value
 * <b>ignoreLeadingWhitespace</b> If a leading whitespace is used for key / value assignments
 * <b>leadingString:</b> Value will be stored if a new value is added or an existing modified
 */
public class CommonConfigHandler extends BasicConfigHandler  {

  /**
   * Prefix written before each continuation line of a multi-line value; getValue turns these tabs
   * back into spaces when reading.
   */
  private static final String WHITESPACE = "\t";
  private Vector allKeys;
  private String seperator, comment, newLine;
  private boolean ignoreLeadingWhitespace;
  // Characters which should be stored in the string as well
  // Typically a whitespace
  private String leadingString;
  private boolean putBeforeKey = false;

  /**
   * If you set this to true, the leadingString will be put at the beginning of a newly added Key.
   * Example: "anotherKey = 5" will be written as "key anotherKey = 5" if leadingString == "key "
   * @param value
   */
  public void setPutBefore(boolean value) {
    putBeforeKey = value;
  }

  /**
   * Counts lines that are neither blank nor comments.
   */
  public int getValidLines() {
    int i=0;
    Iterator it = getAllContent().iterator();
    while (it.hasNext()) {
      String actString = (String)it.next();
      if (!Helper.isBlank(actString) && !isComment(actString, comment)) {
        i++;
      }
    }
    return i;
  }

  public String getSeperator() {
    return seperator;
  }

  public String getComment() {
    return comment;
  }



  /**
   * Fills a vector with each token from a String
   * @param str String from which the vector should be filled
   */
  private final void fillContentVector(String str, String delimiters) {
    allContent = new Vector();
    StringTokenizer strTok = new StringTokenizer(str, delimiters);

    while (strTok.hasMoreElements()) {
      getAllContent().addElement(strTok.nextToken());
    }
  }

  /**
   * adds a new key to the keyList or modifies an existing
   * @param keyName Name of the key
   * @param lineNumber Line on which the key occurs
   * @return IndexInfo of the key for the given line
   */
  private final IndexInfo addKey(String keyName, int lineNumber) {
    // A key seen again gets one more IndexInfo for this line, which is what makes it multivalued.
    KeyInfo tmpKey = getKey(keyName);
    if (tmpKey != null) {
      tmpKey.addIndex(lineNumber, leadingString);
      return tmpKey.getIndexInfo(lineNumber);
    } else {
      tmpKey = new KeyInfo(keyName.trim(), lineNumber, leadingString);
      allKeys.addElement(tmpKey);
      return tmpKey.getIndexInfo(lineNumber);
    }
  }

  /**
   * adds all keys with the keynames to a vector and the associated values
   */
  private final void fillKeyVector() {
    allKeys = new Vector();
    String actLine = null;
    String actKey = null;
    String actValue = null;
    IndexInfo actIndexInfo = null;

    for (int i = 0; i < getAllContent().size(); i++) {
      actLine = (String)allContent.elementAt(i);

      // Comments will be ignored
      if (isComment(actLine, comment) || isBlankLine(actLine)) {
        continue;
      }

      // Personal preferences for editors (whitespaces) will be ignored
      if (ignoreLeadingWhitespace) {
        actLine = actLine.trim();
      }

      // if the line contains only whitespace characters we treat that as value
      if (isWhitespace(actLine)) {
         // A whitespace-only line is attached as a further value of the most recently parsed key,
         // which is how multi-line values are read.
         actIndexInfo.addValueInfo(i, actLine);
         continue;
      }

      StringTokenizer strTok = new StringTokenizer(actLine, seperator);
      // A line contains either a key/value or a key alone
      if (strTok.countTokens() == 1) {
        actKey = strTok.nextToken().trim();
        actValue = "";
      } else {
        actKey = strTok.nextToken().trim();
        actValue = "";
        // j stays 1 while countTokens() counts only the tokens still left, so the separator is
        // re-added after every value token except the last. With "=" as separator, "a=b=c" gives
        // key "a" and value "b=c". "a==b" gives "b" because the tokenizer drops the empty token.
        int j=1;
        while (strTok.hasMoreElements()) {
          if (j != strTok.countTokens()) {
            // If value was seperated by the seperator
            // Should only occur if seperator is blank
            // because the seperator was removed by the tokenizer
            // We have to add the seperator to the value again
            actValue+=strTok.nextToken() + seperator;
          } else {
            actValue+=strTok.nextToken();
          }
        }
      }

      // Stored indexes are zero-based positions in allContent; the line methods below are always
      // called with the index plus one.
      actIndexInfo = addKey(actKey, i);
      actIndexInfo.addValueInfo(i, actValue);
    }
  }

  public String getValue(String keyName) throws
      ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
    KeyInfo tmpKeyInfo = getKey(keyName);
    if (tmpKeyInfo != null) {
      return tmpKeyInfo.getValue(keyName).trim();
    } else {
      throw new ElementNotFoundException("configElemNotFound", keyName);
    }
  }

  /**
   * Helpermethod to get a value which is or might be multivalued
   * @param keyName Name of the key where the value was stored
   * @param noTH If the element index should be appended to the key name
   * @return String representing the value
   */
  public String getUnknownValue(String keyName, boolean noTH) throws
     ElementNotFoundException, MultiplicityException, 
     ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
    int intIndex = 0;
    int indexOfUnder;
    String intIndexString = "";

    // Was there an multiple element which index was included in the keyname ?
    if ( (keyName.indexOf("_")) != -1)  {
      // The element index is taken as one-based and turned into an array position. The suffix
      // "_<group>_<index>" is then cut off the name.
      intIndex = Helper.getElementIndex(keyName);
      intIndex = intIndex - 1;
      keyName = keyName.substring(0, keyName.length() - 3 - String.valueOf(intIndex + 1).length());
      indexOfUnder = 1;
      intIndexString = new Integer(intIndex + 1).toString();
    } else {
      intIndex = 0;
    }
    // With noTH the one-based element number is appended to the stripped name. The number is empty
    // when the name had no underscore.
    if (noTH) {
      keyName = keyName + intIndexString;
    }
    String returnValue = null;

    try {
      returnValue = getValue(keyName);
    } catch (MultiplicityException me) {
      returnValue = getMultipleValue(keyName)[intIndex];
    }

    return returnValue;
  }

  public void clearData() {
    allKeys.removeAllElements();
    allContent.removeAllElements();
  }

    public Vector getKeys(){
        return allKeys;
    }


  public String[] getMultipleValue(String keyName) throws
      MultiplicityException, ElementNotFoundException {
    KeyInfo tmpKeyInfo = getKey(keyName);
    if (tmpKeyInfo != null) {
      return tmpKeyInfo.getMultipleValue(keyName);
    } else {
      throw new ElementNotFoundException("configElemNotFound");
    }
  }

  /**
   * Gets the KeyInfo of a KeyName
   * @param keyName String - Keyname
   * @return KeyInfo - Null, if there is no key with the passed keyName
   */
  private final KeyInfo getKey(String keyName) {
    KeyInfo tmpInfo = null;

    // Linear, case-sensitive search returning the first match. Names are stored trimmed, so an
    // untrimmed name never matches.
    for (int i=0; i<allKeys.size(); i++) {
      tmpInfo = (KeyInfo)allKeys.elementAt(i);
      if (tmpInfo.keyName.equals(keyName)) {
        return tmpInfo;
      }
    }
    return null;
  }

  public void setValue(String keyName, String value, ControlInfo controlInfo) throws
      ElementNotFoundException, MultiplicityException, ForbiddenCommandException {
    KeyInfo tmpInfo = getKey(keyName);

    if (tmpInfo != null) {
      tmpInfo.setValue(value);
    } else {
      throw new ElementNotFoundException("configElemNotFound");
    }
  }

  public void setValue(String keyName, String value, boolean rebuild, ControlInfo controlInfo) throws
      ElementNotFoundException, MultiplicityException, ForbiddenCommandException {
    setValue(keyName, value, controlInfo);
    if (rebuild) {
      // Re-parses allContent so the key list reflects the rewritten lines.
      fillKeyVector();
    }
  }

  public void setMultipleValue(String keyName, String[] values) throws
      ElementNotFoundException, MultiplicityException  {
    KeyInfo tmpInfo = getKey(keyName);
    if (tmpInfo != null) {
      tmpInfo.setMultipleValue(values);
    } else {
      throw new ElementNotFoundException("configElemNotFound");
    }
  }

  public void addLine(int lineNumber, String lineValue, boolean rebuild) {
    super.addLine(lineNumber, lineValue);
    if (rebuild) {
      fillKeyVector();
    }
  }


  public String removeLine(int lineNumber, boolean rebuild) {
    String retValue = super.removeLine(lineNumber);
    if (rebuild) {
      fillKeyVector();
    }
    return retValue;
  }

  protected static String convert(String source) {
    if (source == null) {
      return "";
    } else {
      return source;
    }
  }

  public String getValueRangeInHtml(String keyName) {
    return null;
  }

  /**
   * Shifts every stored value index at or after startLine by offset, so indexes stay in step with
   * allContent after lines are inserted or removed. Only ValueInfo indexes move; IndexInfo.index
   * keeps its parse-time value until fillKeyVector runs again.
   */
  private final void adaptIndexes(int offset, int startLine) {
    KeyInfo tmpK = null;
    IndexInfo tmpI = null;
    Integer tmpIndex = null;

    for (int i=0; i< allKeys.size(); i++) {
      tmpK = (KeyInfo)allKeys.elementAt(i);
      for (int j=0; j<tmpK.indexInfo.size(); j++) {
        tmpI = (IndexInfo)tmpK.indexInfo.elementAt(j);
        for (int k=0; k<tmpI.valueInfo.index.size(); k++) {
          tmpIndex = (Integer)tmpI.valueInfo.index.elementAt(k);
          if (tmpIndex.intValue() >= startLine) {
            tmpI.valueInfo.index.removeElementAt(k);
            tmpI.valueInfo.index.insertElementAt(new Integer(tmpIndex.intValue() + offset), k);
          }
        }
      }
    }
  }


  /**
   * Contructor
   * @param fileName String Fullpath to the file
   * @param seperator String The character which seperates the key from the value
   * @param comment String If the first character of a line this character the line will be treated as comment and ignored
   */
  public CommonConfigHandler(String fileName, String seperator, String comment, String newLine,
                             boolean ignoreLeadingWhitespace, String leadingString) throws IOException {
    super(fileName);
    this.ignoreLeadingWhitespace = ignoreLeadingWhitespace;
    this.leadingString = leadingString;
    this.seperator = seperator;
    this.comment = comment;
    this.newLine = newLine;
    fillKeyVector();
  }

  /**
   * Constructor
   * @param lines Vector containing the rows of the config file
   * @param seperator String The character which seperates the key from the value
   * @param comment String If the first character of a line this character the line will be treated as comment and ignored
   */
  public CommonConfigHandler(Vector lines, String seperator, String comment, String newLine,
                             boolean ignoreLeadingWhitespace, String leadingString)
      throws IOException {
    this.ignoreLeadingWhitespace = ignoreLeadingWhitespace;
    this.leadingString = leadingString;
    this.seperator = seperator;
    this.comment = comment;
    this.newLine = newLine;
    allContent = new Vector();

    // Rows go into a new vector, so adding or removing lines here leaves the caller's vector
    // unchanged.
    for (int i=0; i<lines.size(); i++) {
      getAllContent().add(lines.get(i));
    }
    fillKeyVector();
  }


  /**
   * Constructor
   * @param data String The Filecontent
   * @param seperator String The character which should seperate an key from the value
   * @param comment String If the first character of a line this character the line will be treated as comment and ignored
   * @param delimiters String The charactes which seperates the lines of the file
   */
  public CommonConfigHandler(String data, String seperator, String comment, String newLine,
                             String delimiters, boolean ignoreLeadingWhitespace, String leadingString)
      throws IOException {
    this.leadingString = leadingString;
    this.ignoreLeadingWhitespace = ignoreLeadingWhitespace;
    actPos = 0;
    this.seperator = seperator;
    this.comment = comment;
    this.newLine = newLine;
    // StringTokenizer skips empty tokens, so blank lines between delimiters never reach
    // allContent.
    fillContentVector(data, delimiters);
    fillKeyVector();
  }


  /**
   * Holds one entry in indexInfo per file line on which the key appears; more than one entry means
   * the key is multivalued.
   */
  public class KeyInfo {
    public String keyName;
    public Vector indexInfo = new Vector();


    public void addIndex(int index, String leadingString) {
      indexInfo.addElement(new IndexInfo(index, leadingString));
    }


    /**
     * Gets the value associated with the key
     * @param keyName String The name of key
     * @return String
     * @throws MultiplicityException
     */
    public String getValue(String keyName) throws MultiplicityException {
      checkMultiplicity(false);
      return ( (IndexInfo) indexInfo.elementAt(0)).valueInfo.getValue();
    }

    /**
       * Gets the values associated with the key
    * @param keyName String The name of key
    * @return String[] The values which are associated with the key
    * @throws MultiplicityException
    */
   public String[] getMultipleValue(String keyName) throws
       MultiplicityException {
     checkMultiplicity(true);
     String[] values = new String[indexInfo.size()];
     for (int i=0; i< values.length; i++) {
       values[i] = ((IndexInfo) indexInfo.elementAt(i)).valueInfo.getValue();
     }
     return values;
   }

   public void setValue(String value) throws MultiplicityException {
     checkMultiplicity(false);
     ( (IndexInfo) indexInfo.elementAt(0)).valueInfo.setValue(value, keyName, leadingString);
   }

   /**
    * Adds whitespace to the beginning of each line
    */
   private final String addWhitespace(String value) {
     // Pieces after the first are prefixed with a tab; with newLine "\n", "a\nb" becomes "a\n\tb".
     // Empty pieces are dropped, and a value holding only newLine characters is returned
     // unchanged.
     if (value != null) {
       StringTokenizer strtok = new StringTokenizer(value, newLine);
       if (strtok.hasMoreElements()) {
         String tmpValue = strtok.nextToken();
         while (strtok.hasMoreElements()) {
           tmpValue += newLine + WHITESPACE + strtok.nextToken();
         }
         return tmpValue;
       }
       return value;
     } else {
       return value;
     }
   }


   public void setMultipleValue(String[] values) throws
       MultiplicityException {
     // lastIndex tracks where the last value was written, so inserted values follow it in order.
     int lastIndex = 0, valuesIndex = 0;

     checkMultiplicity(true);

     // Modify is already there
     for (valuesIndex=0; valuesIndex<values.length && valuesIndex< indexInfo.size(); valuesIndex++) {
       // New values added to modify existing ones
       lastIndex = ( (IndexInfo) indexInfo.elementAt(valuesIndex)).valueInfo.setValue(addWhitespace(values[
           valuesIndex]), keyName, leadingString);
     }

     // Add values are there are more new values than there were old values
     if (valuesIndex < values.length) {
       for (int i=valuesIndex; i<values.length; i++) {
         lastIndex = new ValueInfo().addValueToFile(lastIndex, addWhitespace(values[i]), keyName);
       }
       // Delete rest of the values (no more new values, so remove old)
   } else if (valuesIndex < indexInfo.size()) {
     for (int i=valuesIndex; i< indexInfo.size(); i++) {
       ( (IndexInfo) indexInfo.elementAt(i)).valueInfo.remove();
       lastIndex++;
     }
   }
 }

   /**
    * Single access needs at most one occurrence and multiple access at least two, so a key on
    * exactly one line cannot be read through getMultipleValue.
    */
   private final void checkMultiplicity(boolean multivalue) throws
       MultiplicityException {
     if (!multivalue) {
       if (indexInfo.size() > 1) {
         throw new MultiplicityException("multipleNotSingle");
       }
     } else {
       if (indexInfo.size() <= 1) {
         throw new MultiplicityException("singleNotMultiple");
       }
     }
   }

    /**
     * Determines the IndexInfo according to the passed lineNumber
     * @param lineNumber int
     * @return IndexInfo If nothing was found NULL will be returned.
     */
    public IndexInfo getIndexInfo(int lineNumber) {
      IndexInfo tmpInfo = null;
      for (Enumeration e = indexInfo.elements(); e.hasMoreElements(); ) {
        tmpInfo = (IndexInfo)e.nextElement();
        if (tmpInfo.index == lineNumber) {
          return tmpInfo;
        }
      }
      return null;
    }

    public String toString() {
      return keyName;
    }

    public KeyInfo(String keyName,
                   int index,
                   String leadingString) {
      this.keyName = keyName;
      indexInfo.addElement(new IndexInfo(index, leadingString));
    }
  }


  public class IndexInfo {
    public int index;
    public String leadingString = "";
    public ValueInfo valueInfo;

    public void addValueInfo(int index,
                             String value) {
      valueInfo.addValue(index, value);
    }

    public String toString() {
      String tmpStr = "";
      tmpStr += " Index von Key: " + index + "\n";
      tmpStr += valueInfo.toString();

      return tmpStr;
    }

    public IndexInfo(int index, String leadingString) {
      this.valueInfo = new ValueInfo();
      this.leadingString = leadingString;
      this.index = index;
    }

  }

  /**
   * index and values are parallel: position i pairs a line index with the text read from that
   * line.
   */
  class ValueInfo {
    public Vector index = new Vector();
    public Vector values = new Vector();

    public String toString() {
      String tmpStr = "";

      for (int i = 0; i < index.size(); i++) {
        tmpStr = new String(tmpStr + " Index " + ((Integer) index.elementAt(i)).
                            intValue() +
                            " hat den Wert " + (String) values.elementAt(i) +
                            "\n");
      }
      return tmpStr;
    }

    public void addValue(int index, String value) {
      this.index.addElement(new Integer(index));
      this.values.addElement(value);
    }


    public void remove() {
      int networkIndex = 0;

      // Each removal shifts later indexes down by one, so the following entries still point at
      // their lines.
      for (int i=0; i<index.size(); i++) {
        networkIndex = ((Integer)index.elementAt(i)).intValue();
        removeLine(networkIndex + 1);
        adaptIndexes(-1, networkIndex);
      }
    }



    /**
     * The first piece is written as key, separator and text; later pieces start with a tab.
     * Returns the given line plus the number of lines inserted.
     */
    public int addValueToFile(int line, String value, String keyName) {
      StringTokenizer strTok = new StringTokenizer(value, newLine);

      boolean firstLine = true, success = false;

      // Only for not blank lines
      while (strTok.hasMoreElements()) {
        String tmpValue = "";

        if (firstLine) {
          tmpValue = keyName + convertSeperator(seperator) +
              strTok.nextToken();

          firstLine = false;
          // First line should be on a new line (multivalue in one file row is not allowed)
          success = addLine(line + 1, tmpValue);
        } else {
          tmpValue = WHITESPACE + strTok.nextToken();
          success = addLine(line + 1, tmpValue);
        }
        // If file didn't have a endoffile sign then the string has to be appended
        if (!success) {
          addLine(tmpValue);
        }
        adaptIndexes(1, line);
        line++;
      }
      return line;
    }

    /**
     * Expects at least one stored value. Non-blank values are trimmed and joined with newLine, and
     * tabs in continuation lines become spaces: "x" and "\ty" give "x\ny" for newLine "\n".
     */
    public String getValue() {
      String tmpValue = "";
      Enumeration e = values.elements();
      String firstValue = convert((String) e.nextElement());
      if (!isBlankLine(firstValue)) {
        tmpValue = firstValue.trim();
      }

      while (e.hasMoreElements()) {
        String actValue = convert((String) e.nextElement());
        if (!isBlankLine(actValue)) {
          if (isBlankLine(tmpValue)) {
            tmpValue += actValue.trim();
          }
          else {
            tmpValue += newLine + actValue.replace('\t', ' ').trim();
          }
        }
      }
      return tmpValue;
    }

    /**
     * Sets the value which is assigned to a key
     * @param parameter String
     * @param keyName String Used to store a received value
     * @param leadingString String Used to store a received value
     */
    public int setValue(String parameter, String keyName,
                        String leadingString) {
      StringTokenizer strtok = new StringTokenizer(Helper.nullToValue(
          parameter, ""), newLine);
      int counter = 0, networkIndex = 0, lastIndex = 0;
      int indexSize = index.size();
      boolean firstValue = false;

      // No Values available, but the key should be stored
      if (strtok.countTokens() == 0) {
        networkIndex = ((Integer) index.elementAt(counter)).intValue();
        if (putBeforeKey) {
          replaceLine(networkIndex + 1, leadingString + keyName +
                    convertSeperator(seperator) + "");
        } else {
          replaceLine(networkIndex + 1, keyName +
                      convertSeperator(seperator) + "");
        }
          lastIndex = networkIndex;
          counter++;
      }

      // The first token replaces the key line. Later tokens replace continuation lines and get
      // leadingString instead of the key.
      while (strtok.hasMoreElements() && counter < indexSize) {
        networkIndex = ((Integer) index.elementAt(counter)).intValue();
        String tmpValue = "";
        tmpValue = strtok.nextToken();
        if (!firstValue) {
          if (putBeforeKey) {
            replaceLine(networkIndex + 1, leadingString + keyName +
                      convertSeperator(seperator) + tmpValue);
          } else {
            replaceLine(networkIndex + 1, keyName +
                        convertSeperator(seperator) + tmpValue);
          }
          firstValue = true;
          // Subsequent values will be added on a new line
        } else {
          replaceLine(networkIndex + 1, leadingString + tmpValue);
        }
        lastIndex = networkIndex + 1;
        counter++;
      }

      // If there are more values than lines, the surplus values must be added
      if (strtok.hasMoreTokens()) {
        while (strtok.hasMoreTokens()) {
          addLine(lastIndex + 1, leadingString + strtok.nextToken());
          adaptIndexes(1, lastIndex);
          lastIndex++;
        }
        return lastIndex;
      } else if (counter < indexSize) { // There are more lines than values, the surplus lines will be deleted
        for (int i = counter; i < indexSize; i++) {
          removeLine(((Integer) index.elementAt(i)).intValue() + 1);
          adaptIndexes( -1, ( (Integer) index.elementAt(i)).intValue());
        }
        return lastIndex;
      } else {
        return lastIndex;
      }
    }

    /**
    *
    *	replaces separator " \t" by " "
    *
    */
   private final String convertSeperator (String value) {
      // As a tokenizer delimiter " \t" matches either character, so a single space is written back
      // as the separator.
      if (value.equals (" \t")) {
         value = " ";
      }
      return value;
   }

  }
}
