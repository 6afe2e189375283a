package at.gibraltar.webadmin.base.datainput;

import java.util.StringTokenizer;

/**
 * This class is written specially for IPv4 values. It is a subclass
 * of the ContentLimitedString class.
 * It is possible to put in IPv4 Adresses in binary and string values. It
 * generates the correspondent String or binary value. If a error occurs, 
 * the correspondent exception is thrown.
 * The maximum length of the string is 15, the minimum length is 7. It consists
 * only of elements of the set {0,1,2,3,4,5,6,7,8,9,.}.
 * The IP adress has to be composed like following:
 * <pre><code>
 *         d1.d2.d3.d4 , where di in [0,255]
 * </code></pre>
 * @class IPv4
 * @extends ContentLimitedString
 */
public class IPv4 extends ContentLimitedString {
    protected int  intBinValue; 
    
    protected String binValue;
    
    /**
     * Rebuilds the dotted string from intBinValue and runs no check. Non-negative values split by
     * plain division, e.g. 167772161 gives 10.0.0.1.
     */
    protected void setValue() {
        String buf = "";
        int help = intBinValue;
        if (help >= 0) {
            for (int i=1; i<=4; i++) {
                // Octets come out lowest first, so each one is prepended.
                buf = (help%256)+buf;
                if (i != 4) buf = "."+buf; 
                help/=256;
            }
        } else {
            help = intBinValue;
            for (int  i=1; i<=3; i++) {
                // Java's % keeps the sign of the dividend, so a negative remainder is raised by
                // 256 to get the unsigned octet.
                if ((help % 256) < 0)
                    buf = "." + ((help % 256) + 256) + buf;
                else
                    buf = "." + (help % 256) + buf;
                // The arithmetic shift keeps the sign bits. Division would round toward zero: -1
                // >> 8 is -1 (octet 255), but -1 / 256 is 0.
                help = help >> 8;
            }
            if (help % 256 < 0)
                buf = ((help % 256) + 256) + buf;
            else
                buf = (help % 256) + buf;
        }
        this.value = buf;
    }
    
    /**
     * Packs the dotted value into intBinValue and a 32-character bit string. It relies on check
     * having already run the syntax and range tests.
     */
    protected void setBinaryValue() {
        String buf;
        StringTokenizer values = new StringTokenizer(value, ".");
        int i = 0;
        int help;
        
        // setting the binary value variable
        while(values.hasMoreTokens()) {
            buf = values.nextToken();
            help = new Integer(buf).intValue();
            if ((help >= 0) && (help < 256))
                i = (256) * i+ help;
        }
        
        // The multiplication wraps when the first octet is 128 or more. The bit pattern still
        // keeps each octet in its own byte.
        intBinValue = i;
        binValue = Integer.toBinaryString(intBinValue);
        if (binValue.length() < 32) {
            String nullen = "";
            for (int j=0; j<(32 - binValue.length()); j++) {
                nullen = nullen +"0";
            }
            binValue = nullen + binValue;
        }
    }
    
    /**
     * The binary value is computed only after the syntax and range checks have passed.
     */
    public void check() throws SyntaxException, SemanticException {
        super.check();
        checkSyntax();
        checkSemantic();
        setBinaryValue();
    }
    
    /**
     * checks the syntax of the IPv4 Address. Here the . are examinated.
     */
    protected void checkSyntax() throws SyntaxException {
        // An empty value passes here. checkSemantic then sees no tokens, and the binary value
        // becomes 0.
        if (value.length() != 0) {
            if (value.length() < minLength)
                throw new SyntaxException("error_33");
            else {    
                // StringTokenizer merges adjacent dots and ignores leading or trailing ones, so
                // "1..2.3.4" and ".1.2.3.4" would still count four tokens. These forms must be
                // rejected before the count.
                if (value.indexOf("..") != -1) {
                    throw new SyntaxException("error_09");
                } else {
                    if (value.charAt(0) =='.')
                        throw new SyntaxException("error_06");
                    else {
                        if (value.charAt(value.length()-1) =='.')
                            throw new SyntaxException("error_07");
                        else {
                            StringTokenizer tokens = new StringTokenizer(value, ".");
                            if (tokens.countTokens() != 4)
                                throw new SyntaxException("error_34");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * In this method the semantic of the IPv4 Address is test. To be a correct
     * IPv4 Address the parts () of the expression e1.e2.e3.e4 have to be
     * within the size [0,255].
     */
    private final void checkSemantic() throws SemanticException{
        StringTokenizer tokens = new StringTokenizer(value, ".");
        int val;
        while (tokens.hasMoreTokens()) {
            val = (new Integer(tokens.nextToken())).intValue();
            if (val < 0 || val > 255) {
                throw new SemanticException("error_35");
            }            
        }
    }
    
    public int getBinaryValue() {
        return intBinValue;
    }
    
    public String getBinaryString() {
        // binValue is null until a check or the int constructor sets it.
        if (binValue == null) return "";
        else {
            return binValue;
        }
    }
    
    public String toString() {
        return getValue();
    }
    
    /**
     * Creates a new empty IPv4 object.
     * The content, minLength and maxLength are defined here.
     */
    public IPv4() {
        content = "0123456789.";
        minLength = 7;
        maxLength = 15;
    }
    
    /**
     * It is possible to create a IPv4 adress with a string representation.
     * During the init processs the string data is test.
     */
    public IPv4(String varIn) throws SyntaxException, SemanticException {
        content = "0123456789.";
        minLength = 7;
        maxLength = 15;
        setValue(varIn);
    }
    
    /**
     * The constructor is able to create a IPv4 adress from a binary number
     * a string representation of the IP adress are generated from the binray number.
     * The the whole process the string representation is generated.
     */
    public IPv4(int binValIn) throws SyntaxException, SemanticException {
        content = "0123456789.";
        minLength = 7;
        maxLength = 15;
        // Takes the packed value as given; setValue() derives the dotted text from it.
        intBinValue = binValIn;
        binValue = Integer.toBinaryString(intBinValue);
        setValue();
    }
}
