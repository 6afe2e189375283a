package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

import java.util.StringTokenizer;

/**
 * This class checks a fully qualified domain name.
 * FQDomain stands for Fully Qualified Domain.
 */

public class FQDomain extends RestrictedString{

  HostName host;
  Domain domain;

  /**
   * This checks the FUlly Qualfied Domain Name.
   * @exception SyntaxException if the host or domain part is invalid
   * @exception SemanticException if too few tokens are in the string
   */
  public void check() throws SyntaxException, SemanticException
  {
    if (Helper.isBlank(this.value))
      return;

    StringTokenizer  st1 = new StringTokenizer(this.value, ".");
    String sTmp;

    if(st1.countTokens()<2)
        throw new SemanticException("error_26"); // domain must have a TLD
    else if (st1.countTokens()==2)
        this.domain = new Domain(this.value);
    else {
        sTmp = st1.nextToken();
        String domainPart = this.value.substring(sTmp.length()+1); // remaining domain part
        this.host = new HostName(sTmp);
        this.domain = new Domain(domainPart);
        }
    checkSyntax();
    checkSemantic();
  };
  
  private final void checkSyntax() throws SyntaxException
  {;}

  private final void checkSemantic() throws SemanticException
  {;}

  /**
   * This returns the host name 
   * @return The hostname
   */  
  public HostName getHostName()
  {
    // An empty HostName is returned instead of null when the name had only two labels or check has
    // not run.
    if (this.host==null)
      return new HostName();
    return this.host;
  }

 /**
  * This returns the domain part
  * @return the domain part, or an empty Domain if none is set
  */  
  public Domain getDomain()
  {
    if (this.domain==null)
      return new Domain();
    return this.domain;
  }

  public String toString(){
    return this.getValue();
  }

  public FQDomain()
  {}
  
  public FQDomain(String value) throws SyntaxException, SemanticException
  {
    this.setValue(value);
  }

}
