/*
 * Exception in the GibraltarBaseException hierarchy, built either with no details or with an
 * exception type key plus a text.
 */
package at.gibraltar.webadmin.base;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

public class NotInitializedCorrectlyException
	extends GibraltarBaseException
{
	public NotInitializedCorrectlyException()
	{
		super();
	}

	public NotInitializedCorrectlyException(String exception_type, String text)
	{
		super(exception_type, text);
	}
}
