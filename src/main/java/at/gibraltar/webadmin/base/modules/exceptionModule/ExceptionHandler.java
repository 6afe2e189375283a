/*
 * Turns an exception into an HTML error fragment in the user's language. Direct subclasses of
 * GibraltarBaseException get a translated short message plus their untranslated detail text. Any
 * other exception is shown through its toString text, and the joined string is formatted with the
 * error style.
 */
package at.gibraltar.webadmin.base.modules.exceptionModule;

import at.gibraltar.webadmin.base.datainput.GibraltarMarkup;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;

import java.io.IOException;

import org.jdom.JDOMException;

public class ExceptionHandler{
	private static final String ROOT = "root";

	public static String getHtml(Exception e,LanguageSession lang ){
		String shortMessage = "";
		String detailMessage = "";
		
		// Both null checks return plain diagnostic text, not formatted HTML, so null input never
		// throws here.
		if(lang ==null){
			return "language session is null ";
		}
 		if(e ==null){
			return "exception is null ";
		}
		Class eParent= e.getClass().getSuperclass();
		String parent = eParent.getName();
	
 		// Only the direct superclass name is compared, so a class deriving from a
 		// GibraltarBaseException subclass takes the toString branch.
 		if(parent.equals("at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException")){
			// ExitCodeException messages are shown unchanged; every other such message is used as
			// a language key.
			if(e.getClass().getName().equals("at.gibraltar.webadmin.base.system.ExitCodeException")){
				shortMessage = e.getMessage();
			}else{
				
				shortMessage = getTranslatedMessage(e, lang);			}
			detailMessage =new StringBuffer( " ").append(((GibraltarBaseException)e).getUntranslatedMsg()).toString();
		}else{
			shortMessage =e.toString();
		}
 		return GibraltarMarkup.getHtmlFormattedString (new StringBuffer().append(shortMessage).append(detailMessage).toString(), "error");
	}

	/**
	 * A missing key falls back to the default text, while an unreadable or invalid language file
	 * gives a fixed English message.
	 */
	private static final String getTranslatedMessage(Exception e, LanguageSession lang){
		
		String message = "";
		try{
			message = lang.getText(e.getMessage());
		}catch(IOException ie){
			message = "Unexpected Error. Please contact Administrator (Error: Necessary language file not found)";
		
	    }catch(JDOMException je){
			message = "Unexpected Error. Please contact Administrator (Error: Language file not valid)";
		
	    }catch(LanguageElemNotFoundException ene){
			message = getDefaultMessage(e,lang);
	    }
		return message;
		
	}

	
	private static final String getDefaultMessage(Exception e, LanguageSession lang){
		String message = "";
		try{
			message = lang.getText("defErrorMsg");
		}catch(IOException ie){
			message = "Unexpected Error. Please contact Administrator (Error: Necessary language file not found )";
		
	    }catch(JDOMException je){
			message = "Unexpected Error. Please contact Administrator (Error: Language file not valid)";
		
	    }catch(LanguageElemNotFoundException ene){
			message = "Unexpected Error. Please contact Administrator ";
	    }
		return message;
		
	}

}
