/*
 * Exception of the data-input package whose three constructors only pass their arguments on to
 * GibraltarBaseException.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class BrowserButtonException extends GibraltarBaseException
{
	public BrowserButtonException ()
	{
		super();
	}

	public BrowserButtonException (String s)
	{
		super( s );
	}

	public BrowserButtonException (String s, String m)
	{
		super( s, m );
	}
}
