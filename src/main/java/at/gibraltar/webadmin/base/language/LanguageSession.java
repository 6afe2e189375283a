/*
 * Per-session holder pairing a chosen language with a Language object, so callers fetch texts
 * without passing the language each time; setLanguageObject must run before getText or
 * getLanguages, and clearSession drops both until they are set again.
 */
package at.gibraltar.webadmin.base.language;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * <Description>LanguageSession</Description>.
 */
public class LanguageSession{
  private String m_sLanguage = new String();
  private Language m_lang = null;

  public void setLanguageObject(Language lang){
    m_lang = lang;
  }

  public void setLanguage(String sLang){
    m_sLanguage = sLang;
  }

  public String getLanguage(){
    return m_sLanguage;
  }
  
  public String getText(String sElem) throws IOException, LanguageElemNotFoundException , JDOMException {
    return m_lang.getText(sElem, m_sLanguage);
  }	//getText()  

  public String[] getLanguages(){
    return m_lang.getLanguages();
  }	//getLanguages()

  /** clear all references for this Session */
  public void clearSession(){
    m_sLanguage = null;
    m_lang = null;
  }

  
}
