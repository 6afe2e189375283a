/*
 * Collects validation errors in two parallel vectors: one holds Error records (message key,
 * optional extra message, translate flag), the other the name of the element each error belongs
 * to, at the same index. An error's number is its position plus one. printAllErrors renders every
 * entry with that number, while getErrorNr and printErrorNr look up an element's number so it can
 * be shown beside its field. init creates both vectors, so empty() discards everything gathered so
 * far.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;

import java.util.Vector;

public class ErrorMsgHandler {
  
	
	/**
	 * errorVec and errorElementNames must stay the same length, since every add method appends to
	 * both.
	 */
	private Vector errorVec;
	private Vector errorElementNames;

	private final void init() {
	    this.errorVec = new Vector();
	    this.errorElementNames = new Vector();
	}

	public void addTranslatedError(String elementName, String error) {
		errorVec.addElement(new Error(error, null, true));
		errorElementNames.addElement(elementName);
	}

	public void addTranslatedError(String elementName, String error, String addMsg) {
	    errorVec.addElement(new Error(error, addMsg, true));
  	  	errorElementNames.addElement(elementName);
  	}

	public void addUntranslatedError(String elementName, String error) {
		errorVec.addElement(new Error(error, null, false));
		errorElementNames.addElement(elementName);
	}

	public void addUntranslatedError(String elementName, String error, String addMsg) {
	    errorVec.addElement(new Error(error, addMsg, false));
	  	errorElementNames.addElement(elementName);
	}
	
	public void addTranslatedErrorHandler(ErrorMsgHandler eM_Helper) {
		if (eM_Helper == null)
			return;
		if (eM_Helper.getErrorElementNames().size() == 0)
		  	return;
		// Appends both vectors of the other handler, so the index pairing holds and merged errors
		// are numbered after the existing ones.
		errorElementNames.addAll(eM_Helper.getErrorElementNames());
	    errorVec.addAll(eM_Helper.getErrorVec());
	}

	  
	public String printAllErrors(LanguageSession el) throws LanguageElemNotFoundException, java.io.IOException, org.jdom.JDOMException
	{
		String s = "";
		for (int i=0; i<errorVec.size(); i++) {
		    // An entry whose element name is null prints its message without a number prefix.
		    if (errorElementNames.elementAt(i) != null)
		       s +=  HTMLTags.getErrorFormat(""+(i+1)+") ");
		    s +=  HTMLTags.printErrorMessage((Error)errorVec.elementAt(i), el);
		}
		return s;
	}
	  
	public Vector getErrorVec() {
	  	return errorVec;
	}

	public Vector getErrorElementNames() {
	  	return errorElementNames;
	}
	  
	public int size(){
	  	return errorVec.size();
	}
	  
	public int getErrorNr(String elementName){
	    // indexOf gives -1 for an unknown name, so this returns 0; for a duplicate name it uses
	    // the first match. For example, the third error gives index 2, which returns 3.
	    return errorElementNames.indexOf(elementName)+1;
	}
	
	public String printErrorNr(String elementName){
	    int i = 0;
	    String s = "";
	    i = errorElementNames.indexOf(elementName);
	    // Gives the same number as getErrorNr, but as markup; an unknown name gives an empty
	    // string.
	    if (i!=-1)
	       s += GibraltarMarkup.getHtmlFormattedString(""+(i+1)+")", "error");
	    return s;
	}
	  
	public void empty()
	{
	  this.init();
	}
	  
	public ErrorMsgHandler()
	{
	  this.init();
	}

	public class Error {
	  public String error;
	  public String addMsg;
	  public boolean translate=true;

	  /**
	   * 
	   * @param error the error-string-identifier
	   * @param addMsg an additional message that can be added to the message
	   */
	  public Error(String error, String addMsg, boolean translate){
		this.error = error;
		this.addMsg = addMsg;
		this.translate = translate;
	  }
	}

}
