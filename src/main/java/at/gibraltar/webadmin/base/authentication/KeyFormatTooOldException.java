package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
* Thrown if the license key format is too old.
*/
public class KeyFormatTooOldException extends GibraltarBaseException {

    /**
 constructors
     */
    public KeyFormatTooOldException(){
	// Carries neither a command nor a message.
	super();
    }
    /**
     * Passes the command and message to the base class.
     */
    public KeyFormatTooOldException(String command,String errorMessage){
	super(command,errorMessage);
    }
  
}
