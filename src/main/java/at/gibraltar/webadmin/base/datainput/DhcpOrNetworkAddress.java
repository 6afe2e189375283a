package at.gibraltar.webadmin.base.datainput;

/**
 *
 * Netzwerkadresse oder DHCP.<br>
 * Ist die Eingabe keine gueltige IPv4 Netzwerkadresse, wird sie gegen "DHCP" geprueft.
 */

public class DhcpOrNetworkAddress extends IPv4NetworkAddress {
  
	/**
	 * does the check of the network address; if that fails, the value is checked against DHCP.
	 * @exception SyntaxException on unexpected symbol
	 * @exception SemanticException string empty error
	 */
	public void check() throws SyntaxException, SemanticException {
		// An address that fails either IPv4 check is retried against "DHCP" with limit 4; whatever
		// that ContentLimitedString constructor throws reaches the caller, and if it throws
		// nothing the value is accepted.
		try {
			super.check();
		}
		catch(SyntaxException se) {
			new ContentLimitedString(value, 4, "DHCP"); // pruefe string gegen DHCP
		}
		catch(SemanticException se) {
			new ContentLimitedString(value, 4, "DHCP"); // pruefe string gegen DHCP
		}
	}
	
	/**
	 * override the Ip Adress syntax allowing DHCP
	 * @exception SyntaxException on unexpected symbol
	 */
	protected void checkSyntax() throws SyntaxException {}
	
	/**
	 * override the Ip Adress Semantic allowing DHCP
	 * @exception SemanticException string empty error
	 */
	private final void checkSemantic() throws SemanticException {}
	
	/**
	 * gibt den String zurück.
	 */
    public String toString() {
      return getValue();
    }    
	
	// -------------------- Constructors --------------------
	/**
	 * standard constructor
	 */
    public DhcpOrNetworkAddress() {  };

	/**
	 * constructor with an initialization (see {@link #setValue(String) setValue}).
	 * @param newValue new value is set
	 * @exception SyntaxException on unexpected symbol
	 * @exception SemanticException string empty error
	 */
	public DhcpOrNetworkAddress(String newValue) throws SyntaxException, SemanticException {
		setValue(newValue);
	}	
	
}
