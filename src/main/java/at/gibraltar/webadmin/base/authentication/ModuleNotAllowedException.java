package at.gibraltar.webadmin.base.authentication;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
* Thrown if a module is not enabled by the license.
*/
public class ModuleNotAllowedException extends GibraltarBaseException {

    /**
 constructors
     */
    public ModuleNotAllowedException(){
	// Thrown when the cached license does not list the requested module.
	super();
    }
    public ModuleNotAllowedException(String command,String errorMessage){
	super(command,errorMessage);
    }
  
}
