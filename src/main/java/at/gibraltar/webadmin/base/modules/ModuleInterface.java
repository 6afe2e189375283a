package at.gibraltar.webadmin.base.modules;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.navi.ControlInfo;

import java.io.IOException;

/**
 * <h2>ModuleInterface</h2>
 *
 * <p><strong>General Information:</strong><p>
 *
 * This interface declares methods that must be implemented by every
 * module-class to find out the exported elements
 */
public interface ModuleInterface
{
  /**
   * ModuleInfo calls this only after the name passed isInExportList, on a fresh instance created
   * through the public no-arg constructor that implementing classes must provide.
   */
  public abstract DatatypeHandler[][] getExportData(String exportName, ControlInfo controlInfo)
                                                    throws  MultiplicityException,ElementNotFoundException,SyntaxException,SemanticException,IOException,ConfigFileException, Exception;

  // ************************************************************************
  /**
   * returns whether the module is configured
   *
   * @param   controlInfo
   */

  public abstract boolean isConfigured(ControlInfo controlInfo);
}
