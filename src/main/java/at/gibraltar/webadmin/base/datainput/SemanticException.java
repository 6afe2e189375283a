package at.gibraltar.webadmin.base.datainput;

/**
  *     SemanticException, zusätzliche Fehler bei der Eingabe eines falschen
  *     bzw. nicht einhaltbaren Wertes
  */
public class SemanticException extends Exception
{
  
  /**
   * Extra text shown with the error, such as the violated bound. It is null when the one-argument
   * or no-argument constructor was used.
   */
  private String addMsg;
  
  public String getAddMsg()
  {
    return addMsg;
  }
  
  //Parameterlose Ableitung von Exception
  public SemanticException()
  {
    super();
  }

  //Ableitung von Exception unter Nutzung der Superklasse (Exception) 
  //und des mitgelieferten einen Uebergabearguments
  public SemanticException(String s)
  {
    super(s);
  }
  
  //Ableitung von Exception unter Nutzung der Superklasse (Exception) 
  //und einer zusätzlichen Meldung
  public SemanticException(String s, String addMsg)
  {
    super(s);
    this.addMsg = addMsg;
  }
}
