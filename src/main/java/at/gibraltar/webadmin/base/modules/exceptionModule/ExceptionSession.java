/*
 * Holds a single exception, null until setException stores one.
 */
package at.gibraltar.webadmin.base.modules.exceptionModule;

public class ExceptionSession{

	private Exception exc = null;
	
	public void setException(Exception e){
		exc = e;
	}

	public Exception getException(){
		return exc;
	}

}
