/*
 * Exception for refused access, passing an exception type key and optional text to
 * GibraltarBaseException.
 */
package at.gibraltar.webadmin.base.access;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class AccessDeniedException
	extends GibraltarBaseException
{
	
	/**
	 * Without arguments, the type key defaults to "accessDenied".
	 */
	public AccessDeniedException()
	{
		super("accessDenied");
	}
	
	public AccessDeniedException(String exception_type)
	{
		super(exception_type);
	}
	
	public AccessDeniedException(String exception_type, String text)
	{
		super(exception_type, text);
	}
	

}
