package at.gibraltar.webadmin.base.config;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.Vector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.jdom.JDOMException;

/**
 * Holds a text file as a list of lines (allContent) that are edited in memory, written to filePath
 * plus ".new", and then swapped in by commit. Line numbers taken or returned by these methods
 * start at 1, and -1 means not found.
 */
public abstract class BasicConfigHandler implements ConfigHandler
{
  private static final String NEW = ".new";
  private BufferedReader reader;
  private PrintWriter writer;
  protected Vector allContent = new Vector();
  protected int actPos;
  protected String filePath;


  public abstract String getValue(String key)
      throws ConfigFileException, ForbiddenCommandException, ExitCodeException,
      ElementNotFoundException, MultiplicityException, IOException, JDOMException,
      LanguageElemNotFoundException;

  /**
   * Appends to allContent instead of replacing it, so a second call gives the lines twice. Bytes
   * are decoded with the platform default charset.
   */
  public void readFile(String filePath) throws IOException, FileNotFoundException
  {
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath))));
    String line = reader.readLine();
    while (line != null)
    {
      allContent.addElement(line);
      line = reader.readLine();
    }
    reader.close();
  }

  private final void flush() throws IOException
  {
    writer = new PrintWriter(new FileWriter(new File(filePath + NEW)));
    for (int i = 0; i < allContent.size(); i++)
    {
      this.writer.println((String) allContent.elementAt(i));
    }
  }

  public String getDefaultValue(String key)
      throws ElementNotFoundException, MultiplicityException, IOException, JDOMException,
      LanguageElemNotFoundException
  {
    return null;
  }

  /**
   * Writes the whole buffer to the ".new" file, not to filePath itself. Each line ends with the
   * platform line separator.
   */
  public void closeFile() throws IOException
  {
    flush();
    writer.flush();
    writer.close();
  }

  /**
   * Call only after closeFile, which writes the ".new" file that this method renames over the old
   * one.
   */
  public void commit(ControlInfo controlInfo) throws IOException
  {
    File f = new File(filePath + NEW);
    File oldFile = new File(filePath);

    // get permissions and owner of config file and commit the permissions to the new file
    try
    {
      // chmod/chown are not available under windows
      if (!Helper.isWindows() && oldFile.exists())
      {
        Command.executeCommand("chmod --reference=" + filePath + " " + filePath + NEW, true, controlInfo, null);
        Command.executeCommand("chown --reference=" + filePath + " " + filePath + NEW, true, controlInfo, null);
      }
    }
    catch (Exception ex)
    {
      ErrorLog.log(new StringBuffer("BasicConfigHandler.commit(): ").append(ex.toString()).toString());
    }

    // The old file is deleted first, so the rename is not blocked by an existing target.
    File oldConfigFile = new File(filePath);
    oldConfigFile.delete();
    f.renameTo(new File(filePath));
  }

  /**
   * Reads the next line of the file. Each call steps down by one line, so only
   * following lines can be read.
   *
   * @return String
   */
  public String readLine()
  {
    if (actPos < allContent.size())
    {
      String temp = (String) allContent.elementAt(actPos);
      actPos++;
      return temp;
    }
    return null;
  }

  /**
   * returns the line of a number. Requires the User to enter the right linenumber.
   */
  public String readLine(int lineNumber)
  {
    if (checkLineNumber(lineNumber))
    {
      String line = (String) (allContent.elementAt(lineNumber - 1));
      return line;
    }
    else
      return null;
  }

  /**
   * Checks, if the linenumber is legal to enter (Not null or higher than the amount of lines).
   */
  public boolean checkLineNumber(int lineNumber)
  {
    if (lineNumber <= allContent.size() && lineNumber > 0)
      return true;
    else
      return false;
  }

  /**
   * Determines wether a line is commented out by the given comment char or not.
   *
   * @param line String
   * @return boolean
   */
  public boolean isComment(String line, String comment)
  {
    if (line != null)
    {
      for (int i = 0; i < line.length(); i++)
      {
        if (!Character.isWhitespace(line.charAt(i)))
        {
          // comment-char weil sublocation nichts vom handler weiß
          if (line.charAt(i) == comment.charAt(0))
            return true;
          else
            return false;
        }
      }
      return false;
    }
    else
      return false;

  }

  public void replaceLine(int lineNumber, String line)
  {
    if (checkLineNumber(lineNumber))
    {
      allContent.removeElementAt(lineNumber - 1);
      allContent.insertElementAt(line, lineNumber - 1);
    }
    return;
  }

  public boolean isWhitespace(String line)
  {
    // Checks only the first character, so an empty line throws.
    return Character.isWhitespace(line.charAt(0));
  }

  /**
   * An empty line counts as blank.
   */
  public boolean isBlankLine(String line)
  {
    boolean isBlank = true;
    for (int i = 0; i < line.length(); i++)
    {
      if (!Character.isWhitespace(line.charAt(i)))
        isBlank = false;
    }
    return isBlank;
  }

  public int size()
  {
    return allContent.size();
  }

  public int contains(String text, String comment)
  {
    for (int i = 0; i < allContent.size(); i++)
    {
      String line = (String) allContent.elementAt(i);

      if (line.indexOf(text) != -1 && !(isComment(line, comment)))
      {
        return i + 1;
      }
    }
    return -1;
  }

  /**
   * Only the first line that matches exactly is replaced.
   */
  public boolean replaceLine(String oldLine, String newLine)
  {
    for (int i = 0; i < allContent.size(); i++)
    {
      if (((String) (allContent.elementAt(i))).equals(oldLine))
      {
        allContent.removeElementAt(i);
        allContent.insertElementAt(newLine, i);
        return true;
      }
    }
    return false;
  }

  public int getPos(String text)
  {
    for (int i = 0; i < allContent.size(); i++)
    {
      if (readLine(i + 1).indexOf(text) != -1)
        return i + 1;
    }
    return -1;
  }

  public int getPos(String text, String comment)
  {
    for (int i = 0; i < allContent.size(); i++)
    {
      if (readLine(i + 1).indexOf(text) != -1 && !(isComment(readLine(i + 1), comment)))
      {
        return i + 1;
      }
    }
    return -1;
  }

  public int getLastPos(String text)
  {
    int value = -1;
    for (int i = 0; i < allContent.size(); i++)
    {
      if (readLine(i + 1).indexOf(text) != -1)
        value = i + 1;
    }
    return value;
  }

  /**
   * Finds the last line that holds every entry of texts. For an empty array every line matches, so
   * a 5-line file gives 5.
   */
  public int getLastPos(String[] texts)
  {
    int value = -1;

    for (int i = 0; i < allContent.size(); i++)
    {
      boolean gibtEs = true;

      for (int j = 0; gibtEs && j < texts.length; j++)
      {
        if (readLine(i + 1).indexOf(texts[j]) == -1)
          gibtEs = false;
      }
      if (gibtEs && i != allContent.size())
        value = i + 1;
    }

    return value;
  }

  /**
   * Adds a line to the very end of the file.
   *
   * @param line String
   */
  public void addLine(String line)
  {
    allContent.addElement(line);
  }

  /**
   * Adds a line at the given position to the file.
   *
   * @param at   int
   * @param line String
   * @return boolean
   */
  public boolean addLine(int at, String line)
  {
    allContent.insertElementAt(line, at - 1);
    return true;
  }

  public void addVector(Vector vec)
  {
    allContent.addAll(vec);
  }

  /**
   * Removes the line at the given position from the file.
   *
   * @param at int
   * @return String
   */
  public String removeLine(int at)
  {
    String elem = (String) (allContent.get(at - 1));
    allContent.removeElementAt(at - 1);
    return elem;
  }

  /**
   * Removes the last line and throws if the buffer is empty.
   */
  public String removeLine()
  {
    String elem = (String) (allContent.get(allContent.size() - 1));
    allContent.removeElementAt(allContent.size() - 1);
    return elem;
  }

  /**
   * This method will be called to retreive a set of values for the given sublocation
   * as HTML.
   */
  public abstract String getValueRangeInHtml(String sublocation) throws MultiplicityException, ElementNotFoundException,
      ConfigFileException, IOException, JDOMException, LanguageElemNotFoundException;

  public int getSize()
  {
    return allContent.size();
  }

  /**
   * Returns the live list, so changes made through it alter what flush writes.
   */
  public Vector getAllContent()
  {
    return allContent;
  }

  public BasicConfigHandler()
  {
    actPos = 0;
  }

    public BasicConfigHandler(String filePath) throws FileNotFoundException, IOException
    {
        File f = new File(filePath);
        this.filePath = filePath;
        readFile(filePath);
        actPos = 0;
    }

    /**
     * When the file is missing and create is false, the buffer stays empty but filePath is still
     * set, so closeFile and commit can create the file later.
     */
    public BasicConfigHandler(String filePath, boolean create) throws FileNotFoundException, IOException
    {
        File f = new File(filePath);
        boolean doreadfile = true;
        if(!f.exists() && create) {
            Helper.createNewGibFile(filePath);
            f = new File(filePath);
        } else if(!f.exists())
                doreadfile=false;

        this.filePath = filePath;
        actPos = 0;
        if(doreadfile)
            readFile(filePath);
    }


}
