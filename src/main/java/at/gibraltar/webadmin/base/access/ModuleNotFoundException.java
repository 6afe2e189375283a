/*
 * Exception for a name that is neither a known module nor a section, passing a type key and
 * optional text upward.
 */
package at.gibraltar.webadmin.base.access;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class ModuleNotFoundException
	extends GibraltarBaseException
{
	
	/**
	 * Defaults the type key to "moduleNotFound", the key AccessMode.getAccess also uses.
	 */
	public ModuleNotFoundException()
	{
		super("moduleNotFound");
	}
	
	public ModuleNotFoundException(String exception_type)
	{
		super(exception_type);
	}	
	
	public ModuleNotFoundException(String exception_type, String text)
	{
		super(exception_type, text);
	}
}
