package at.gibraltar.webadmin.base.language;

/**
 * Thrown if a language element can not be found.
 */
public class LanguageElemNotFoundException extends Exception{
  /**
   * The no-argument form uses "langElemNotFound" as its message.
   */
  public LanguageElemNotFoundException(){
    super("langElemNotFound");
  }
  
  public LanguageElemNotFoundException(String s){
    super(s);
  }
}//LanguageElemNotFoundException
