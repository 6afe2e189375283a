package at.gibraltar.webadmin.base.datainput;

/**
 * Class to handle a subnetmask. <br>Here three different cases have to be
 * handled<br>- /18,                        ipv4 with leading slash and mask<br>
 * -192.168.16.20/18,                       ipv4 with mask<br>
 * -255.255.192.0,                          plain ipv4<br>
 * that means that here multiple formats of the ipv4 value has to be served<br>
 * The allowed format are tried to be determined within the constructors<br>
 * The semantic is determited with the method tests<br>
 * @category
 */
public class IPv4SubnetMask extends IPv4 {
    private static final int SLASHY = 1;
    private static final int IPSLASHY = 2;
    private static final int IP= 3;
    IPv4 ip;
    int mask=0;
    /**
     * check decides the form; until then the default is the "/18" form. The intBinValue and
     * binValue fields below hide IPv4's.
     */
    int kindOfPresentation = 1; // 1 means /18, 2 means 192.168.16.20/18 3 means plain ip-adress

    
    /**
     * binary representation of the mask value
     */
    protected int    intBinValue; 
    
    /**
     * binary representation of the mask value as String
     */
    protected String binValue;
   
    /**
     * check both the syntax as well as the correctness of the string.
     */
    public void check() throws SyntaxException, SemanticException {
        // Without a slash the value is a dotted mask. super.check runs the full IPv4 check, which
        // fills the inherited binValue that checkSemantic reads.
        if (value.indexOf("/") == -1) {
            super.check();
            kindOfPresentation = IP;
        } else if (value.indexOf("/") == 0) {
            // /18
            kindOfPresentation = SLASHY;
        } else {
            // 192.168.18.19/18
            ip = new IPv4(value.substring(0, value.indexOf("/")));
            // Exceptions from the IPv4 constructor above pass through unchanged. From here value
            // holds only "/mask", so check cannot run again on this instance.
            value = value.substring(value.indexOf("/"));
            kindOfPresentation = IPSLASHY;
        }
        checkSemantic();
    }
    
    /**
     * semantic of the subnetmask will be determent with this function.
     */
    private final void checkSemantic() throws SemanticException {
        // Mask text that does not parse, e.g. "/" or "/1.2", surfaces as SemanticException
        // error_03.
        try {
            if ((kindOfPresentation == SLASHY) || kindOfPresentation == IPSLASHY) { 
                int subnetmask = (new Integer(value.substring(value.indexOf("/")+1))).intValue();
                // Accepts 0 to 32 bits.
                if ((subnetmask < 0) || (subnetmask >= 33)) {
                    throw new SemanticException("error_35");
                } 
                mask  = subnetmask;
                setBinaryValue(mask);

                // here it is tested that the host part of the ip
                // is neither all zeros nor all ones
                if (kindOfPresentation == IPSLASHY) {
                    int index = binValue.indexOf("0");
                    // /32 has no host part, so the address is not tested.
                    if (index != -1) {
                        String mask_binString = binValue.substring(index);
                        // Same length as the host part, but all ones.
                        String mask_binString2 = mask_binString.replace('0','1');
                        String ip_binString   = ip.binValue.substring(ip.binValue.length()-(32-index));
                        // Host parts of all zeros or all ones are rejected: with /24, .0 and .255
                        // fail and .20 passes. With /31 the single host bit always matches one of
                        // the two, so every address fails.
                        if (mask_binString.equals(ip_binString) || mask_binString2.equals(ip_binString) ) {
                            throw new SemanticException("semanticError");
                        }
                    } 
                }          
            }
            // now for the case that the ip-adress is plain and not together with the mask
            else if (kindOfPresentation == IP) {
                // the mask is given in dotted form; no one may follow a zero
                binValue = super.binValue;
                intBinValue = super.intBinValue;
                if (binValue.indexOf("0") != -1 && binValue.lastIndexOf("1") > binValue.indexOf("0"))
                    throw new SemanticException("error_37");
            }   
        } catch (NumberFormatException nfe) {
            throw new SemanticException("error_03");
        }
    }    
    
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

    /**
     * generates the string representation in the form of CIDR.
     * @return the string representation
     */
    public String getValue() {
        // The address/mask form is rejoined because check cut value down to "/mask".
        String buf = "";
        if (kindOfPresentation == IPSLASHY) {
            buf = ip.toString()+ value;
        } else {  // SLASHY or simply IP
            buf = value;
        } 
        return buf;
    }
    
    /**
     * Set only for the slash forms; a dotted mask leaves it 0.
     */
    public int getMask() {
        if (mask != 0)
            return mask;
        else
            return 0;
    }

    public int getBinaryValue() {
        return intBinValue;
    }

    public String getBinaryString() {
        return binValue;
    }
    
    public String toString() {
        return getValue();
    }

    /**
     * ip is set only for the address/mask form or by the int constructor; otherwise it is null.
     */
    public String getIPValue() {
        return ip.value;
    }
    
    public int getIPBinaryValue() {
        return ip.intBinValue;
    }

    public String getIPBinaryString() {
        return ip.binValue;
    }
    
    public int getMaskBinaryValue() {
        return getBinaryValue();
    }
    
    public String getMaskBinaryString() {
        return getBinaryString();
    }

     
    //************************ supported methods of this class **************/
   
    /**
     * set content and maximal length of the IP class.
     */
    public IPv4SubnetMask(){
        content = "0123456789./";
        maxLength = 18;
    }

    /**
     * generates a IP value by a string
     * @param varIn input value
     * @throws SyntaxException if there is a syntax error within
     * @throws SemanticException if there is a a semantic error within
     */
    public IPv4SubnetMask(String varIn) throws SyntaxException, SemanticException{	
        content = "0123456789./";
        maxLength = 18;
        setValue(varIn);
    }
    
    /**
     * generates a IPv4SubnetMask by its IPv4 value and subnetmask.
     * @param ipval binary value of the IPv4 address
     * @param subnetmask number of mask bits
     * @throws at.gibraltar.webadmin.base.datainput.SemanticException
     * @throws at.gibraltar.webadmin.base.datainput.SyntaxException
     */
    public IPv4SubnetMask(int ipval, int subnetmask) throws SyntaxException, SemanticException{
        content = "0123456789./";
        maxLength = 18;
        mask = subnetmask;
        // Builds "a.b.c.d/m", so a later check takes the address/mask path.
        setBinaryValue(mask);
        ip = new IPv4(ipval);
        setValue(ip.getValue() + "/" + mask);
    }
}
