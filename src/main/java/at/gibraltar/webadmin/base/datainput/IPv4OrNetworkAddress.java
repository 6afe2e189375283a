package at.gibraltar.webadmin.base.datainput;

/**
 * Class to handle either one IPv4 address or a network address.
 * With this the user can enter a single IPv4 address with our without netmask.<br>
 * Different cases are handled:
 * <code>
 * <ul>
 * <li>192.168.124.8</li>
 * <li>192.168.124.0/24</li>
 * </ul>
 * </code>
 * @category IP
 */
public class IPv4OrNetworkAddress extends ContentLimitedString {
   
    /**
     * holds IPv4 address
     */
    private IPv4 ip;
    
    /**
     * holds network address
     */
    private IPv4NetworkAddress net;
    
    /**
     * check both the syntax as well as the correctness of the string.
     */
    public void check() throws SyntaxException, SemanticException {
        // first try it as IPv4 addresse, when this fails try as 
        // Network address
        try {
            // Any failure of the plain address, syntax or semantic, falls back to the
            // network-address form. Both catch blocks act the same.
            ip =  new IPv4(value);
        } catch (SyntaxException ipEx) {
            try {
                net = new IPv4NetworkAddress(value);
            }
            catch (SyntaxException netEx1) {
                // The reported error reflects only the network-address attempt, not the plain one.
                throw new SyntaxException("error_47");
            } catch (SemanticException netEx2) {
                throw new SemanticException("error_48");
            }
            
        } catch (SemanticException ipEx) {
            try {
                net = new IPv4NetworkAddress(value);
            }
            catch (SyntaxException netEx1) {
                throw new SyntaxException("error_47");
            } catch (SemanticException netEx2) {
                throw new SemanticException("error_48");
            }
        }

        // Both methods are empty; all checking happens in the constructors above.
        checkSyntax();
        checkSemantic();
    }
    
    /**
     * checks the syntax of the IPv4OrNetworkAddress, uses the 
     * syntax from the subobjects.
     */
    private final void checkSyntax() throws SyntaxException {
    }

    /**
     * semantic of the IPv4OrNetworkAddress will be determent with this function
     * within the underlying objects.
     */
    private final void checkSemantic() throws SemanticException {
    } 
    
    public String toString() {
        return getValue();
    }
    
    //************************ supported methods of this class **************/
    public String getIPValue(){
        // The plain address wins when set, and the result is "" when neither is set. For a network
        // address this is the whole "a.b.c.d/m" text.
        String buf = "";
        if (ip != null)
            buf = ip.getValue();
        else if (net != null) 
            buf = net.getValue();
        return buf;
    }

    /**
     * For a network address this returns the mask bits as an int, not the address. It returns 0
     * when neither is set.
     */
    public int getBinaryValue() {
        int buf = 0;
        if (ip != null)
            buf = ip.getBinaryValue();
        else if (net != null) 
            buf = net.getBinaryValue();
        return buf;
    }

    /**
     * For a network address this returns the mask's bit string.
     */
    public String getBinaryString() {
        String buf = "";
        if (ip != null)
            buf = ip.getBinaryString();
        else if (net != null) 
            buf = net.getBinaryString();
        return buf;
    }
    
    
    /**
     * creates an empty IPv4OrNetworkAddress.
     */
    public IPv4OrNetworkAddress() { 
    }

    /**
     * generates an IPv4OrNetworkAddress value by a string
     * @param varIn input value
     * @throws SyntaxException if there is a syntax error within
     * @throws SemanticException if there is a a semantic error within
     */
    public IPv4OrNetworkAddress(String varIn) throws SyntaxException, SemanticException {
        setValue(varIn);
    }
}
