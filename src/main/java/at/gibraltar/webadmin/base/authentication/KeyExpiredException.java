package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
* Thrown if the license key is missing, expired or invalid.
*/
public class KeyExpiredException extends GibraltarBaseException {

    /**
 constructors
     */
    public KeyExpiredException(){
	// Carries neither a command nor a message.
	super();
    }
    /**
     * Passes the command and message to the base class.
     */
    public KeyExpiredException(String command,String errorMessage){
	super(command,errorMessage);
    }
  
}
