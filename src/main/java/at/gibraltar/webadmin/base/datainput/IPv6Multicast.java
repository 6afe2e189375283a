package at.gibraltar.webadmin.base.datainput;

/**
 * This class is written specially for IPv6 values. It is a subclass
 * of the IPv6 class.
 * If a error occurs, the correspondent exception is thrown.
 * The maximum length of the string is 39, the minimum length is 2. It consists
 * only of elements of the set {0,...,9,a,...,f,:}.
 * The IPv6Multicast adress has to be composed like following from 16 bytes:
 *  eeee:eeee:eeee:eeee:eeee:eeee:eeee:eeee
 *        eight units of a 16 bit value
 * @class IPv6Multicast
 * @extends IPv6
 */
public class IPv6Multicast extends IPv6 {
    
    /**
     * super.check runs IPv6's own checks and fills binValue, which checkSemantic reads. The
     * private checks called here are this class's own.
     */
    public void check() throws SyntaxException, SemanticException {
        super.check();
        checkSyntax();
        checkSemantic();
    }
    
    /**
     * checks the syntax of the IPv6Multicast Address. No Syntax to check.
     */
    private final void checkSyntax() throws SyntaxException {
    }
    
    /**
     * In this method the semantic of the IPv6Multicast Address is test.
     * The last Number can only be an odd number.
     */
    private final void checkSemantic() throws SemanticException {
        // The last of the 128 bits must be 1, so the address value must be odd: "ff02::1" passes,
        // and "ff02::2" fails with error_42.
        if (binValue.charAt(binValue.length()-1) != '1') {
	    	throw new SemanticException("error_42");
        }
    }
    
    public String toString() {
        return getValue();
    }
    
    /**
     * set content and maximal length of the IPv6Multicast class.
     */
    public IPv6Multicast() {
        content = "0123456789abcdef:";
        maxLength = 39;
        minLength = 2;
    }
    
    /**
     * It is possible to create a IPv6 adress with a string representation.
     * During the init processs the string data is test.
     */
    public IPv6Multicast(String varIn) throws SyntaxException, SemanticException {
        content = "0123456789abcdef:";
        maxLength = 39;
        minLength = 2;
        setValue(varIn);
    }
}
