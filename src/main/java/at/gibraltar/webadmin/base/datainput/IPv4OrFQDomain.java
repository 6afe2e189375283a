package at.gibraltar.webadmin.base.datainput;

/**
 * This class offers two possibilities to enter the value, the user can enter a
 * IPv4 address or a domain name. It's therefore decided if it is a IPv4 address
 * or a FQDomain.
 */
public class IPv4OrFQDomain extends CommonString 
{
    FQDomain domain;
    IPv4     ip;
    /**
     * This method checks the semantic and the syntax by its own. If a fault
     * is detected the message number is set and the exception is thrown.
     */
    private final void internalCheck() throws SyntaxException, SemanticException {
        // The domain form is tried first, and the IPv4 form only if that fails. If both fail, any
        // exception, syntax or semantic, becomes SyntaxException error_63. This call assigns only
        // the field whose parse succeeded.
        try {
            domain = new FQDomain(value);
        } catch (Exception domainEx) {
            try {
                ip = new IPv4(value);
            } catch (Exception ipEx) {
                throw new SyntaxException("error_63");
            }
        }
    }

    public void check() throws SyntaxException, SemanticException {
        internalCheck();
    }

    public String toString() {
        return getValue();
    }

    /**
     * creates an empty IPv4OrFQDomain.
     */
    public IPv4OrFQDomain(){ 
    }

    /**
     * generates a IPv4OrFQDomain by a string.
     */
    public IPv4OrFQDomain(String varIn) throws SyntaxException, SemanticException {
        // The value is set by the superclass first; internalCheck then parses it.
        super(varIn);
        internalCheck();
    }
}
