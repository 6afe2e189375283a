package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
* Thrown if a commercial license is not valid for this system.
*/
public class CommercialLicenseInvalidException extends GibraltarBaseException {

    /**
 constructors
     */
    public CommercialLicenseInvalidException(){
	// Carries neither a command nor a message.
	super();
    }
    /**
     * Passes the failed command and its message to the base class.
     */
    public CommercialLicenseInvalidException(String command,String errorMessage){
	super(command,errorMessage);
    }
  
}
