/*
 * Exception for a user name the authentication backend does not know, passing a type key and
 * optional text upward.
 */
package at.gibraltar.webadmin.base.access;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class UserNotFoundException
	extends GibraltarBaseException
{
	
	/**
	 * Defaults the type key to "userNotFound", matching the key AccessMode.getAccess throws with.
	 */
	public UserNotFoundException()
	{
		super("userNotFound");
	}
	
	public UserNotFoundException(String exception_type)
	{
		super(exception_type);
	}	
	
	public UserNotFoundException(String exception_type, String text)
	{
		super(exception_type, text);
	}
}
