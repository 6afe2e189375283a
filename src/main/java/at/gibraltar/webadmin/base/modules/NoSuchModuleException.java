package at.gibraltar.webadmin.base.modules;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
 * <h2>NoSuchModuleException</h2>
 *
 * <p><strong>General Information:</strong><p>
 *
 * This exception is thrown if a requested module does not exist.<p>
 */
public class NoSuchModuleException extends GibraltarBaseException
{
  public NoSuchModuleException(){
    super();
  }

  /**
   * checkModule passes "moduleNotExists" as key and the requested module key as module.
   */
  public NoSuchModuleException(String key,String module) {
    super(key,module);
  }
}
