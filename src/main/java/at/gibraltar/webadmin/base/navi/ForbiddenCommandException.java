/*
 * Signals a command rejected by checkCommand because the access mode does not allow it; both
 * constructors defer to GibraltarBaseException, the second passing a display message and a
 * separate log message.
 */
package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
 * Class:	ForbiddenCommandException
 * 
 * Needs:	GibraltarBaseException
 *
 * Method: 	Exception to be thrown when a user wishes to process a
 * 			command but is not allowed to do so.
 *****************************************************************************/
public class ForbiddenCommandException extends GibraltarBaseException {
/**
 * Constructor of class ForbiddenCommandException
 */ 
public ForbiddenCommandException(){}
/**
 * Constructor of class ForbiddenCommandException
 * 
 * @param msg	string - message that states the reason of the exception
 * @param log	log - the detailed message of the exception
 */    
public ForbiddenCommandException(String msg , String log){
        super(msg,log);
    }
}
