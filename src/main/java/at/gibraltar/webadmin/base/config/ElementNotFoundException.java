package at.gibraltar.webadmin.base.config;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
 *  Dieser Fehler tritt auf, wenn das gesuchte Element nicht vorhanden ist
 */
public class ElementNotFoundException extends GibraltarBaseException {

	public ElementNotFoundException() {

	}

  public ElementNotFoundException(String message) {
    super(message);
  }
  
  /**
   * replaceValue is handed to the base with the message, as getValue does with the missing key
   * name.
   */
  public ElementNotFoundException(String message, String replaceValue) {
    super(message, replaceValue);
  }
}
