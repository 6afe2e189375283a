package at.gibraltar.webadmin.base.modules;

/**
 * Exception for problems with module dependencies.
 */
public class DependencyException extends Exception{
  /**
   * The no-argument form leaves the message null.
   */
  public DependencyException(){
  }
  public DependencyException(String s){
    super(s);
  }
}
