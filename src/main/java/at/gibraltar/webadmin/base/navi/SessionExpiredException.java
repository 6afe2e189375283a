/*
 * Signals a problem authentication has with a session id; this class shows it in the throws clause
 * of ControlInfo.checkAuthentication. Both constructors defer to GibraltarBaseException, the
 * second passing one message.
 */
package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
 * Class:	SessionExpiredException
 * 
 * Needs:	GibraltarBaseException
 *
 * Method: 	Exception that is thrown when authentication has a problem 
 * 			with a session id
 *****************************************************************************/
public class SessionExpiredException extends GibraltarBaseException {
/**
 * Constructor of class SessionExpiredException
 */ 
public SessionExpiredException(){}
/**
 * Constructor of class SessionExpiredException
 * 
 * @param msg	string - message that states the reason of the exception
 */  
public SessionExpiredException(String msg){
        super(msg);
    }
}
