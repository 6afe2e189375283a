/*
 * Accepts a path only if something exists there on the file system, after the PathFileName checks
 * pass. check keeps the File it tested for getFile, and both constructors set inStr to "/".
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

import java.io.File;

public class ExistingPathFileName extends PathFileName {
  File file;

  public void check() throws SyntaxException, SemanticException
  {
    // A blank value returns before any check and leaves file as it was.
    if (Helper.isBlank(this.value))
      return;

    super.check();
    checkSyntax();
    checkSemantic();
  }

  private final void checkSyntax() throws SyntaxException
  {;}

  private final void checkSemantic() throws SemanticException
  {
    this.file = new File(this.value);
    if (!this.file.exists())
      throw new SemanticException("error_43");
  }

  public File getFile()
  {
    return this.file;
  }
  
  public String toString(){
	return this.getValue();  
  }
  
  public ExistingPathFileName()
  {
    this.inStr = "/";
  }

  public ExistingPathFileName(String value) throws SyntaxException, SemanticException
  {
    this.inStr = "/";
    this.setValue(value);
  }
}
