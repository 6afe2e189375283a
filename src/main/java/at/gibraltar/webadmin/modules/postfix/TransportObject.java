/*
 * Wraps one raw transport-file line with its 1-based line number, splitting fields on tab or
 * space.
 */
package at.gibraltar.webadmin.modules.postfix;

public class TransportObject
{
  public String value;
  public int lineNumber;
  public TransportObject(String value, int lineNumber)
  {
    this.value=value;
    this.lineNumber=lineNumber;
  }
  public String getDomain()
  {
    return at.gibraltar.webadmin.base.system.Helper.getToken(value, "\t ", 1);
  }
  public String getMailserverIP()
  {
    String tmp;
    tmp = at.gibraltar.webadmin.base.system.Helper.getToken(value, "\t ", 2);
    // Drops the first five characters of the second field; a field shorter than five characters
    // makes substring throw.
    return tmp.substring(5, tmp.length());
  }
  public String toString()
  {
    return getDomain();
  }
}
