package at.gibraltar.webadmin.base.datainput;

import java.util.StringTokenizer;

/**
 * This class is written specially for IPv6 values. It is a subclass
 * of the ContentLimitedString class.
 * It generates the correspondent binary string from the string value.
 * If a error occurs, the correspondent exception is thrown.
 * The maximum length of the string is 39, the minimum length is 2. It consists
 * only of elements of the set {0,...,9,a,...,f,:}.
 * The IPv6 adress has to be composed like following from 16 bytes:
 *  eeee:eeee:eeee:eeee:eeee:eeee:eeee:eeee
 *        eight units of a 16 bit value
 * @class IPv6
 * @extends ContentLimitedString
 */
public class IPv6 extends ContentLimitedString {
    
    /**
     * setBinaryValue only appends, so it relies on this starting empty.
     */
    String binValue = "";
    
    /**
     * computes the binary string of the value
     */
    private final void setBinaryValue(){
    	
    	// Without "::" each group adds 16 bits. Eight groups give 128 bits, and fewer groups give
    	// a shorter string.
    	if (value.indexOf("::") == -1) {
	        StringTokenizer tokens = new StringTokenizer(value, ":");
	        String help = "";
        	while(tokens.hasMoreTokens()) {
        		help = tokens.nextToken();
        		// Groups are left-padded to four hex digits, so each maps to exactly 16 bits.
        		if (help.length() == 1) help = "000"+help;
        		else if (help.length() == 2) help = "00"+help;
        		else if (help.length() == 3) help = "0"+help;
        		binValue = binValue + toBinaryString(help);
        	}
    	} else {
    		//The case, when the value is :: only.
    		if (value.equals("::")) {
            	// "::" alone is the all-zero address.
            	for (int j=0; j<128; j++){ 
            		binValue = binValue + "0";
            	}
    		} else {
	    		//Trying, when :: starts or ends the value.
		    	if (value.startsWith("::")) {
		            StringTokenizer token = new StringTokenizer(value, ":");
		            // StringTokenizer skips the empty groups around "::", so this is the number of
		            // omitted groups. E.g. "::1" has one token and gets 7 × 16 = 112 leading zero
		            // bits.
		            int resv = (8 - token.countTokens());
		            for (int j=0; j<(resv*16); j++){ 
		            	binValue = binValue + "0";
		            }
		            
		            String help = "";
	        		while(token.hasMoreTokens()) {
	        			help = token.nextToken();
	            		if (help.length() == 1) help = "000"+help;
	            		else if (help.length() == 2) help = "00"+help;
	            		else if (help.length() == 3) help = "0"+help;
	            		binValue = binValue + toBinaryString(help);
	        		} 
		    	} else {
		    		if (value.endsWith("::")) {
			            StringTokenizer token = new StringTokenizer(value, ":");
			            // E.g. "fe80::" has one token, so 112 zero bits are appended after it.
			            int resv = (8 - token.countTokens());
			            String help = "";
		        		while(token.hasMoreTokens()) {
		        			help = token.nextToken();
		            		if (help.length() == 1) help = "000"+help;
		            		else if (help.length() == 2) help = "00"+help;
		            		else if (help.length() == 3) help = "0"+help;
		            		binValue = binValue + toBinaryString(help);
		        		}    	
		        		for (int j=0; j<(resv*16); j++){ 
				        	binValue = binValue + "0";
				        }    	 
		    		} else {
		    			String help1 = value.substring(0, value.indexOf("::"));
		    			String help2 = value.substring(value.indexOf("::")+2);
		    			
		    			// Counts the groups on both sides together, and the gap fills the rest.
		    			// E.g. "2001:db8::1" has three, so 5 × 16 = 80 zero bits sit between the
		    			// halves.
		    			StringTokenizer token = new StringTokenizer(value, ":");
		    			StringTokenizer token1 = new StringTokenizer(help1, ":");	
		    			StringTokenizer token2 = new StringTokenizer(help2, ":");
		    			
		        		String help_2 = "";
		    			while(token1.hasMoreTokens()) {
		        			help_2 = token1.nextToken();
		            		if (help_2.length() == 1) {
		            			help_2 = "000"+help_2;
		            		} else if (help_2.length() == 2) {
		            			help_2 = "00"+help_2;
		            		} else if (help_2.length() == 3) {
		            			help_2 = "0"+help_2;
		            		} 
		            		binValue = binValue + toBinaryString(help_2);
		        		} 
		    			int resv = (8 - token.countTokens());
		    			for (int j=0; j<(resv*16); j++){ 
		            		binValue = binValue + "0";
		                 }
		    			while(token2.hasMoreTokens()) {
			        			help_2 = token2.nextToken();
			            		if (help_2.length() == 1) {
			            			help_2 = "000"+help_2;
			            		} else if (help_2.length() == 2) {
			            			help_2 = "00"+help_2;
			            		} else if (help_2.length() == 3) {
			            			help_2 = "0"+help_2;
			            		} 
			            		binValue = binValue + toBinaryString(help_2);
		        		} 
		    		} 
		    	}
    		}
    	} 
    }
    
    /*
     * This method computes the binary string value of a 
     * hexadecimal string.
     */
    private final String toBinaryString(String hex) {
    	// Each hex digit becomes exactly 4 bits, e.g. 'a' gives 1010 and '1' gives 0001. Only
    	// lowercase letters are recognized.
    	String buf = "";
    	for (int i=0; i<hex.length(); i++) {
	    	String zahl = "";
	    	if (Character.isDigit(hex.charAt(i))){
	    		zahl = Integer.toBinaryString((new Integer(hex.substring(i,i+1))).intValue());
	    	} else if (hex.charAt(i) == 'a') {
	    		zahl = Integer.toBinaryString(10);
	    	} else if (hex.charAt(i) == 'b') {
	    		zahl = Integer.toBinaryString(11);
	    	} else if (hex.charAt(i) == 'c') {
	    		zahl = Integer.toBinaryString(12);
	    	} else if (hex.charAt(i) == 'd') {
	    		zahl = Integer.toBinaryString(13);
	    	} else if (hex.charAt(i) == 'e') {
	    		zahl = Integer.toBinaryString(14);
	    	} else if (hex.charAt(i) == 'f') {
	    		zahl = Integer.toBinaryString(15);
	    	} else {
	    		System.out.println("FEHLER");
	    	}
    
			// toBinaryString drops leading zeros; padding restores four bits per digit, e.g. "0"
			// becomes 0000.
			if (zahl.length() == 1) {
				zahl = "000"+zahl;
			} else if (zahl.length() == 2) {
				zahl = "00"+zahl;
			} else if (zahl.length() == 3) {
				zahl =  "0"+zahl;
			}
			buf = buf + zahl;
	    	
    	}
    	return buf;
    }
    
    
    /**
     * setBinaryValue runs last because its gap arithmetic needs at most one "::" and at most eight
     * groups.
     */
    public void check() throws SyntaxException, SemanticException {
        super.check();
        checkSyntax();
        checkSemantic();
        setBinaryValue();
    }
    
    /**
	 * checks the syntax of the IPv6 Address. No syntax to check here.
	 */
	private final void checkSyntax() throws SyntaxException {
	}
    
	/**
	 * In this method the semantic of the IPv6 Address is test. To be a correct
	 * IPv6 Address it may contain :: at most once, and consist of at most
	 * eight parts (exactly eight without ::) with at most four characters each.
	 */
    private final void checkSemantic() throws SemanticException {
        // Tested first so ":::" gets its own error code; it would also match the repeated "::"
        // test below.
        if (value.indexOf(":::") != -1){
    		throw new SemanticException("error_38");
        } else if (value.indexOf("::") != value.lastIndexOf("::")){
    		throw new SemanticException("error_39");
        }
        StringTokenizer tokens = new StringTokenizer(value, ":");
        // Empty groups are not counted, so "::" adds nothing to this count.
        if (tokens.countTokens() > 8 || (value.indexOf("::") == -1 && tokens.countTokens() != 8)){
    		throw new SemanticException("error_40");
        }
        String help;
        while (tokens.hasMoreTokens()) {
            help = tokens.nextToken();
            if (help.length()>4) {
    			throw new SemanticException("error_41");
            }
        }
        			
    }
    
    /**
     * returns the binary representation of the value as string.
     */
    public String getBinaryString() {
        return binValue;
    }
    
    public String toString() {
        return getValue();
    }
    
    /**
     * set content and maximal length of the IPv6 class.
     */
    public IPv6() {
        content = "0123456789abcdef:";
        maxLength = 39;
        // A minimum of 2 allows the shortest form, "::".
        minLength = 2;
    }
    
    /**
     * generates a IPv6 value by a string
     * @param varIn input value
     * @throws SyntaxException if there is a syntax error within
     * @throws SemanticException if there is a a semantic error within
     */
    public IPv6(String varIn) throws SyntaxException, SemanticException {
        content = "0123456789abcdef:";
        maxLength = 39;
        minLength = 2;
        setValue(varIn);
    }
}
