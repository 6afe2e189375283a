/*
 * Converts between text and Base64, treating each character as one byte. decode turns each group
 * of four symbols into up to three characters, and encode packs three characters into four
 * symbols, padding the last group with '='. Both methods build their result in a StringBuffer.
 */
package at.gibraltar.webadmin.base.authentication;

public class Base64 {
    public static String decode(String base) {
	StringBuffer _ret=new StringBuffer();
	char _stream;
	boolean skip=false;
	byte[] helper=new byte[4];
	byte _byte;
	int cc = 0;
	int bsize;
	// The loop length is the input length rounded up to a multiple of three; positions past the
	// end are read as byte zero.
	if (base.length()%3==0) bsize=base.length();
	else bsize=base.length()+(3-base.length()%3);
	for (int i=0;i<bsize;i++) {
            skip=false;
	    if (i<base.length()) _byte=(byte)base.charAt(i);
	    else {
		_byte=(byte)0;
	    }
       	    // Maps a symbol to its 6-bit value using the standard alphabet: 'a' minus 'G' gives
       	    // 26, '0' plus 4 gives 52, and '=' counts as zero.
       	    if (_byte >= 'A' && _byte <= 'Z') helper[cc]=(byte)(_byte-'A');
            else if (_byte >= 'a' && _byte <= 'z') helper[cc]=(byte)(_byte-'G');
            else if (_byte >= '0' && _byte < ':') helper[cc]=(byte)(_byte+4);
            else if (_byte == '+') helper[cc]=62;
            else if (_byte == '/') helper[cc]=63;
            else if (_byte == '=') helper[cc]=0;
	    else {
                _stream = (char)_byte;
	    	// Whitespace does not advance the group counter, so line-broken input decodes the same
	    	// as unbroken input.
	    	if (_stream=='\n' || _stream=='\r' || _stream==' ' || _stream=='\t')
                    {
	    	    skip=true;
	    	}
	    }
	    if (skip==false) {
                if (++cc==4) {
		    cc = 0;
            	    int b;
	            // Packs four sextets into 24 bits: "TWFu" gives 19, 22, 5 and 46, so b = 0x4D616E,
	            // which yields 'M', 'a' and 'n'.
	            b = (helper[0] << 18) + (helper[1] << 12) + (helper[2] << 6) + helper[3];
	     	    for(int g = 16;g>=0;g=g-8) {
                	byte gx= (byte)(b >> g) ;
                	// Only bytes that are positive as signed values are appended, so zero padding
                	// bytes and bytes of 128 or more are dropped.
                	if (gx > 0) _ret.append((char)gx);
            	    }
	    	    helper[0]=0;
		    helper[1]=0;
		    helper[2]=0;
		    helper[3]=0;
		}
	    }
	}
    	return _ret.toString();
    }
    public static String encode(String base) {
        // Input longer than 76 characters returns null instead of an encoding.
        if (base.length() > 76) return null;
        StringBuffer _ret=new StringBuffer();
        int ind=0;
        boolean fin=false;
        byte[] helper=new byte[3];
        int cc = 0;
        while (fin==false) {
    	    // The last character sets fin so that a final group of one or two bytes is still
    	    // flushed; empty input makes charAt(0) throw.
    	    if (ind==base.length()-1) fin=true;
    	    helper[cc++]=(byte)base.charAt(ind);
    	    if (cc==3 || fin) {
    		int b;
                b = (helper[0] << 16) + (helper[1] << 8) + helper[2];
                // Emits cc+1 sextets: four for a full group, three for two bytes and two for one
                // byte. For example, "Ma" gives b = 0x4D6100, then "TWE" plus one '='.
                for(int g = 18 ;g>=18-cc*6;g=g-6) {
                    int gx= (b>>>g)&63 ;
                    if (gx >=0 && gx < 26) _ret.append((char)(gx+(int)'A'));
            	    if (gx >=26 && gx < 52) _ret.append((char)(gx+(int)'a'-26));
                    if (gx >=52 && gx < 62) _ret.append((char)(gx+(int)'0'-52));
                    if (gx == 62) _ret.append('+');
                    if (gx == 63) _ret.append('/');
                    // Inserts a newline after every 76 output symbols.
                    if (_ret.length()%76==0) _ret.append('\n');
                }
                if (fin) {
                    if (cc==1) _ret.append("==");
                    if (cc==2) _ret.append('=');
                }
        	helper[0]=0;
		helper[1]=0;
		helper[2]=0;
                cc=0;
            }
            ind++;
        }
        return _ret.toString();
    }
}
