package at.gibraltar.webadmin.base.language;

import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.system.Debug;

import java.util.List;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Language {

  public String[] getLanguages() {
	// Copies the configured language names in list order.
	String[] sLanguages = new String[LangConst.languages.size()];
	  for (int i=0; i<sLanguages.length;i++){
		sLanguages[i]=(String)LangConst.languages.get(i);
	  }
	  return sLanguages;
  }

  
  /**
   * Reads and parses the whole language file on each call. The loop does not stop at a match, so
   * the last entry with this key wins. The lookup is synchronized, so only one thread parses at a
   * time.
   */
  protected synchronized String getFromFile(String element,String language) throws JDOMException , LanguageElemNotFoundException{
  	List list;
  	String sReturnValue = new String();
  	boolean bElemFound = false;
    String gtvalue="";

  	SAXBuilder builder = new SAXBuilder();
    // file name of the requested language
  	String sLanguage = (String)LangConst.allLanguages.get(language );
  	Document doc = builder.build(new File(sLanguage));
	
	list = doc.getRootElement().getChildren();
    //all elements of the file will be visited
	for(int i=0; i< list.size(); i++){
	  //each element will be compared in name with the given one
	  if (((Element)list.get(i)).getChild("key").getText().equals(element) ){
                bElemFound = true;
	  	gtvalue = ((Element)list.get(i)).getChild("value").getText();
	  }//if
	}//for
        // gtvalue starts as "", so a missing key is detected through bElemFound and not through
        // null.
        if ((gtvalue==null)||(!bElemFound)){
                throw (new LanguageElemNotFoundException(element));
        }
        else{
        return gtvalue;
        }
  		
  }//getFromFile()
  
  /**
   * Util method to read an Element in the XML File to get a multiLanguage text
   *
   */
  protected String getText(String sElemName, String language ) throws JDOMException , LanguageElemNotFoundException{
    try{
      // Cached texts are keyed as "language:element", e.g. "de" and "title" give "de:title".
      if (LangConst.allValues.get(language + ":" + sElemName)!=null){
      return (String)LangConst.allValues.get(language + ":" + sElemName);
      }
      else{
        String s = new String(getFromFile(sElemName, language));
        LangConst.allValues.put(language+":"+ sElemName, s);
      return s;
      }
    }//try-block
    catch(Exception ex){
      //reload if neccessary
      Debug.println("RE-INIT-TRY because of "+ex.toString()+" ELEMENT "+sElemName);
      // On any failure the configuration is reloaded once with init(true) and the lookup is
      // retried in the reloaded texts. A failed reload is only logged before the retry.
      try {
        LangConst.init(true);
      } catch (ConfigFileException e1) {
        ErrorLog.log("ConfigFileException at Language.getText()");
      }
      String s = (String)LangConst.allValues.get(language + ":" + sElemName);
      if (s == null) throw new LanguageElemNotFoundException(sElemName);
      return s;
    }
  }//getText()

  public Language() throws ConfigFileException , JDOMException{
  }//Language()
}//class
