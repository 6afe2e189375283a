package at.gibraltar.webadmin.base.datainput;

/**
 * To support the NetworkAddress functionality a special IP address with a net mask
 * has to be determined.
 * Therefore the class IP and the mask are generated in one class and organized
 * from the outside as one unit.
 * Here a IP address like 192.168.124.0/24 is handled.
 * <ul>
 *  <li><code>IP: 192.168.124.0</code></li>
 *  <li><code>mask: 24</code></li>
 *  <li><code>what user = IP/mask: 192.168.124.0/24</code></li>
 * </ul>
 * <ul><li> This class extends IPv4 and handles an IPv4 address with a
 * net mask.
 * </li></ul>
 * @class IPv4NetworkAddress
 * @extends IPv4
 */
public class IPv4NetworkAddress extends IPv4 
{
    /**
     * The intBinValue and binValue fields below hide IPv4's and hold the mask. Methods declared in
     * IPv4 keep using the inherited fields.
     */
    IPv4 ip;
    int mask=0;
    
    /**
     * binary representation of the mask value
     */
    protected int    intBinValue; 
    
    /**
     * binary representation of the mask value as String
     */
    protected String binValue;

    /**
     * generates the whole string representation of the IPv4Netwrok Address.
     * @return the whole address as string representation
     */
    public String getValue() {
        // Before check or the int constructor ip is null and value is returned as it is; after
        // them value holds "/mask".
        return (ip == null) ? value : ip.toString() + value;
    }

    public int getMaskBinaryValue() {
        return getBinaryValue();
    }
    
    public String getBinaryString() {
        return binValue;
    }
    
    public String getMaskBinaryString() {
        return getBinaryString();
    }

    public String getIPValue() {
        return ip.value;
    }
    
    public int getIPBinaryValue() {
        return ip.intBinValue;
    }
    
    public int getBinaryValue() {
        return intBinValue;
    }
    

    /**
     * Here the binary value of the mask is generated. For example the
     * binValue looks like 11111111111111111111000000000000 for 20.
     * @param mask
     */
    private final void setBinaryValue(int mask) {
        intBinValue = 0;
        for (int i=31; i>31-mask; i--) {
            intBinValue |= (1 << i);
        }
        
        binValue = "";
        int i=1;
        while (i <= mask) {
            binValue += "1";
            i++;
        }
        i = mask;
        while (i<32) {
            binValue += "0";
            i++;
        }
    }
    
    public void check() throws SyntaxException, SemanticException {
            // A null or empty value is accepted with no checks, and ip and mask stay unset.
            if ((value == null) || (value.length()) <= 0 ) {
            } else {
                try {
                    // Any failure here is reported as SyntaxException "syntaxError". That includes
                    // a missing '/' and a bad address, even an out-of-range octet.
                    ip = new IPv4(value.substring(0, value.indexOf("/")));
                    // value now holds only "/mask", so check cannot run again on this instance.
                    value = value.substring(value.indexOf("/"));
                }
                catch (Exception e) {
                    throw new SyntaxException("syntaxError");
                }
                checkSyntax();
                checkSemantic();               
            }
    }
    
    /**
     * Only tests that the text after the slash parses as an integer. checkSemantic then uses the
     * number.
     */
    protected void checkSyntax() throws SyntaxException {
        try {
            (new Integer(value.substring(value.indexOf("/")+1))).intValue();
        }
        catch (Exception e) {
            throw new SyntaxException("syntaxError");
        }
    }
    
    private final void checkSemantic() throws SemanticException {
            // mask test
            int subnetmask = (new Integer(value.substring(value.indexOf("/")+1))).intValue();
            // Accepts 0 to 32 bits.
            if ((subnetmask < 0) || (subnetmask >= 33)) {
                throw new SemanticException("error_35");
            } 
            mask  = subnetmask;
            setBinaryValue(mask);
            
            // the host part of the ip has to consist of zeros only
            int index = binValue.indexOf("0");
            // /32 has no host part, so any address passes.
            if (index != -1) {
                String mask_binString = binValue.substring(index);
                String ip_binString   = ip.binValue.substring(ip.binValue.length()-(32-index));
                if (!mask_binString.equals(ip_binString)) {
                    throw new SemanticException("error_45");
                }
            }
    }    
    
    public String toString() {
        return (ip == null) ? value : ip.toString() + value;
    }
    
    /**
     * set content and maximal length of the IPv4Address class.
     */
    public IPv4NetworkAddress() {
        content = "0123456789./";
        maxLength = 18;
    }
    
    /**
     * generates a IPv4Address value by a string
     * @param varIn input value
     * @throws SyntaxException if there is a syntax error within
     * @throws SemanticException if there is a a semantic error within
     */
    public IPv4NetworkAddress(String varIn) throws SyntaxException, SemanticException 
    {	
        content = "0123456789./";
        maxLength = 18;
        super.setValue(varIn);
    }

    /**
     * generates a IPv4Address by its IPv4 value and subnetmask.
     * @param ipval binary value of the IPv4 address
     * @param subnetmask number of mask bits
     * @throws at.gibraltar.webadmin.base.datainput.SemanticException
     * @throws at.gibraltar.webadmin.base.datainput.SyntaxException
     */
    public IPv4NetworkAddress(int ipval, int subnetmask) throws SyntaxException, SemanticException 
    {
        content = "0123456789./";
        maxLength = 18;
        mask = subnetmask;
        // The mask bits are set before setValue, which receives "a.b.c.d/m".
        setBinaryValue(mask);
        ip = new IPv4(ipval);
        super.setValue(ip.getValue() + "/" + mask);
    }
}
