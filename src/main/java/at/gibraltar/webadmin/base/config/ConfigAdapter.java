/*
 * Gives direct access to the raw lines that BasicConfigHandler loads, without parsing them into
 * keys. Both lookup methods always return null, so getContent is the way to read the file.
 */
package at.gibraltar.webadmin.base.config;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.system.ExitCodeException;

import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Adapter für die Klasse BasicConfigHandler
 */
public class ConfigAdapter extends BasicConfigHandler {

  public ConfigAdapter() {
    super();
  }

  public String getValue(String key) throws
      ExitCodeException, ElementNotFoundException, MultiplicityException,
      IOException, JDOMException,
      LanguageElemNotFoundException {
    // Always null, because this adapter resolves no keys.
    return null;
  }

  public String getValueRangeInHtml(String key) throws
      IOException, JDOMException, LanguageElemNotFoundException {
    return null;
  }
  
  public Vector getContent(){
    // Returns the inherited vector itself, not a copy, so edits through it change this handler's
    // lines.
    return allContent;
  }

  /**
   * Konstruktor, lädt alle Zeilen (allContent) der Datei
   * @param fileName String Voller Pfad der Datei
   */
  public ConfigAdapter(String fileName) throws FileNotFoundException,
      IOException {
    super(fileName);
  }

  public ConfigAdapter(String fileName, boolean decrypt) throws FileNotFoundException,
  IOException {
// The decrypt flag is only passed on to the superclass constructor.
super(fileName, decrypt);
}
}
