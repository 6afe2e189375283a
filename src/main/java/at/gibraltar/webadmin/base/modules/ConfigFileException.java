package at.gibraltar.webadmin.base.modules;

/**
 * Thrown if the configuration file or one of its elements can not be read.
 */
public class ConfigFileException extends Exception{
  /**
   * The message names the cause, e.g. "configFileElemNotFound(key)".
   */
  public ConfigFileException(){
  }
  public ConfigFileException(String s){
    super(s);
  }
}
