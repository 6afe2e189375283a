package at.gibraltar.webadmin.base.modules.exceptionModule;

/**
 * this is the base class for all Gibraltar-Exceptions
 * This class is used for the language dependent error messages 
 */

public 	class GibraltarBaseException extends Exception{
	/**
	 * Empty rather than null unless set, so ExceptionHandler appends only its leading space.
	 */
	private String untranslatedMsg ="";
	public void setUntranslatedMsg(String s){
		untranslatedMsg = s;
	}
	public String getUntranslatedMsg(){
		return untranslatedMsg;
	}
	public GibraltarBaseException(){super();}

	public GibraltarBaseException(String s){
		super(s);
	}

	/**
	 * ExceptionHandler passes getMessage() to the language session as a text key.
	 */
	public GibraltarBaseException(String translatatedMessage, String untranslatedMessage){
		super(translatatedMessage);
		setUntranslatedMsg(untranslatedMessage);
	}
}
