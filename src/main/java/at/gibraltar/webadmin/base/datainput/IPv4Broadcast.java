package at.gibraltar.webadmin.base.datainput;

/**
 * To support the Broadcast functionality a special IP address with a net mask
 * has to be determined.
 * Therefore the class IP and the mask are generated in one class and organized
 * from the outside as one unit.
 * Here a IPv4 address like 192.168.124.255/24 is handled.
 * <ul><li> This class extends IPv4 and handles an IPv4 address with a
 * net mask.
 * </li></ul>
 * @class IPv4Broadcast
 * @extends IPv4
 */
public class IPv4Broadcast  extends IPv4 {
    /**
     * ip holds the address before the slash, and mask holds the prefix length. The intBinValue and
     * binValue fields below hide IPv4's: they hold the mask, while methods declared in IPv4 keep
     * using the inherited fields.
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
     * Returns the mask, because getBinaryValue is overridden below.
     */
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
        // Sets the top mask bits, e.g. 24 gives 0xFFFFFF00 and a string of 24 ones followed by 8
        // zeros. A mask of 0 gives all zeros.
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
            // value must contain '/'; without one (an empty value too) it is a syntax error. The
            // address part goes through the full IPv4 check.
            if (value.indexOf("/") == -1) {
                throw new SyntaxException("syntaxError");
            }
            ip = new IPv4(value.substring(0, value.indexOf("/")));
            // From here value holds only "/mask", e.g. "/24". toString joins it back onto ip, and
            // check cannot run again on the same instance.
            value = value.substring(value.indexOf("/"));
            if ((value == null) || (value.length()) <= 0 ) {
            } else {
                checkSyntax();
                checkSemantic();               
            }
    }
    
    protected void checkSyntax() throws SyntaxException {
    }
    
    private final void checkSemantic() throws SemanticException {
            int subnetmask;
            try {
                subnetmask = (new Integer(value.substring(value.indexOf("/")+1))).intValue();
            } catch (NumberFormatException e) {
                throw new SemanticException("error_35");
            }
            
            // Only 0 to 31 are accepted. The mask then always has a zero bit, so index below is
            // never -1.
            if ((subnetmask < 0) || (subnetmask >= 32)) {
                throw new SemanticException("error_35");
            } 
            mask  = subnetmask;
            setBinaryValue(mask);
            
            int index = binValue.indexOf("0");
            String mask_binString = binValue.substring(index);
            // ip.binValue is padded to 32 characters, so this yields exactly the host bits, e.g.
            // the last 8 for /24.
            String ip_binString   = ip.binValue.substring(ip.binValue.length()-(32-index));

            // the host part of the ip has to consist of ones only
            if (ip_binString.indexOf("0") != -1) {
                throw new SemanticException("error_45");
            }      
    }    
    
    public String toString() {
        return ip.toString()+value;
    }
    
    /**
     * set content and maximal length of the IPv4Broadcast class.
     */
    public IPv4Broadcast() {
        content = "0123456789./";
        maxLength = 18;
    }
    
    /**
     * generates a IPv4Broadcast  value by a string
     * @param varIn input value
     * @throws SyntaxException if there is a syntax error within
     * @throws SemanticException if there is a a semantic error within
     */
    public IPv4Broadcast(String varIn) throws SyntaxException, SemanticException {	
        content = "0123456789./";
        maxLength = 18;
        setValue(varIn);
    }

    /**
     * generates a IPv4Broadcast by its IPv4 value and subnetmask.
     * @param ipval binary value of the IPv4 address
     * @param subnetmask number of mask bits
     * @throws at.gibraltar.webadmin.base.datainput.SemanticException
     * @throws at.gibraltar.webadmin.base.datainput.SyntaxException
     */
    public IPv4Broadcast(int ipval, int subnetmask) throws SyntaxException, SemanticException {
        content = "0123456789./";
        maxLength = 18;
        mask = subnetmask;
        // The mask bits are set before setValue, which receives "a.b.c.d/m".
        setBinaryValue(mask);
        ip = new IPv4(ipval);
        setValue(ip.getValue()+"/"+mask);
    }
}
