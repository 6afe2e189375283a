/*
 * Validates an e-mail address held in the inherited value. check() skips blank input, splits the
 * value at "@" into exactly two parts kept in localPart and domainPart, rejects dot misuse in the
 * local part, builds a Domain from the domain part, and finally rejects a doubled "@".
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

import java.util.StringTokenizer;

public class EmailAddress extends RestrictedString{

  /**
   * Both parts stay empty until check() tokenizes a non-blank value; they are set before the later
   * checks, so a failed check can leave them filled.
   */
  String localPart = "";
  String domainPart = "";

  /**
   * A blank address is accepted without any check.
   */
  public void check() throws SyntaxException, SemanticException
  {
    if (Helper.isBlank(value))
      return;

    // StringTokenizer merges adjacent delimiters, so a@@b still yields two tokens; checkSemantic
    // rejects "@@" separately.
    StringTokenizer st = new StringTokenizer(this.value, "@");
    if (st.countTokens() != 2)
      throw new SyntaxException("error_11");

    this.localPart = st.nextToken();
    this.domainPart = st.nextToken();

    RestrictedString localPartRS  = new RestrictedString(this.localPart, "-_+~.",  "öäüß");
    // StringTokenizer never returns an empty token, so the charAt calls below always have at least
    // one character; "a..b@x" fails here with error_09.
    if (this.localPart.indexOf("..") !=-1) throw new SyntaxException("error_09");
    // The local part may neither start nor end with a dot.
    if (this.localPart.charAt(0)=='.' || this.localPart.charAt(this.localPart.length()-1) == '.') throw new SyntaxException("error_11");

    Domain dn;

    dn = new Domain(this.domainPart);
    checkSyntax();
    checkSemantic();
  }

  private final void checkSyntax() throws SyntaxException
  {;}

  private final void checkSemantic() throws SemanticException
  {
    if (this.value.indexOf("@@") !=-1) throw new SemanticException("error_12");;
  }

  public String getLocalPart()
  {
    return this.localPart;
  }

  public String getDomainPart()
  {
    return this.domainPart;
  }

  public String toString()
  {
    return this.getValue();
  }

  public EmailAddress()
  {}

  public EmailAddress(String value) throws SyntaxException, SemanticException
  {
    this.setValue(value);
  }
}
