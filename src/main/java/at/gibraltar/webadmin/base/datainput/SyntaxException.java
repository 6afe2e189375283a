package at.gibraltar.webadmin.base.datainput;

/**
  *     SyntaxException, Fehler bei der Eingabe eines syntaktisch falschen Wertes
  */
public class SyntaxException extends Exception
{
  
  /**
   * Extra detail such as the offending character. It is null unless the two-argument constructor
   * was used.
   */
  private String addMsg;
  
  public String getAddMsg()
  {
    return addMsg;
  }
  
  //Parameterlose Ableitung von Exception
  public SyntaxException()
  {
    super();
  }

  //Ableitung von Exception unter Nutzung der Superklasse (Exception) 
  //und des mitgelieferten einen Uebergabearguments
  public SyntaxException(String s)
  {
    super(s);
  }
  
  //Ableitung von Exception unter Nutzung der Superklasse (Exception) 
  //und einer zusätzlichen Meldung
  public SyntaxException(String s, String addMsg)
  {
    super(s);
    this.addMsg = addMsg;
  }
}
