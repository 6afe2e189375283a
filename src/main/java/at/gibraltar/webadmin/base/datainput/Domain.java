package at.gibraltar.webadmin.base.datainput;

import java.util.StringTokenizer;

/**
 *
 * Zulaessig Zeichen:<br>
 * 		- "-"<br>
 * 		- "." stellt hierbei auch einen wichtigen Parameter dar, denn dieses
 * 		Symbol trennt hierbei die Subdomains. Jeder einzelne Teil muss
 * 		zwischen 2 und 63 Zeichen lang sein.<br>
 * 		- ä, ö, ü und ß sind nicht zulaessig.<br>
 * 		<br> 
 * 		das erste und das letzte Zeichen muessen Buchstabe oder Ziffer sein.
 *      es muss mind. ein "." vorhanden sein.
 *      auf ein "." folgen keine mehr "." .
 */

public class Domain extends RestrictedString {
  
	/**
	 * do the {@link #checkSyntax() checkSyntax} and {@link #checkSemantic() checkSemantic}.
	 * @exception SyntaxException on unexpected symbol
	 * @exception SemanticException domain structure error
	 */
	public void check() throws SyntaxException, SemanticException {
		// The inherited character check runs first; the structure rules below only see values it
		// let through.
		super.check();
		checkSyntax();
		checkSemantic();
	}

	/**
	 * checks: nothing
	 */
	private final void checkSyntax() throws SyntaxException {}

	/**
	 * checks: domain structure error
	 */
	private final void checkSemantic() throws SemanticException {
	  // semantic check for a valid domain.
	  if(value != null && value.length()>0) {
		  // Null or empty values skip these rules. Requiring a letter or digit at both ends also
		  // rules out a leading or trailing dot or hyphen.
		  if (!Character.isLetter(value.charAt(0)) && !Character.isDigit(value.charAt(0))) throw new SemanticException("error_06");
	      if (!Character.isLetter(value.charAt(value.length() - 1)) && !Character.isDigit(value.charAt(value.length() - 1))) throw new SemanticException("error_07");
	      if (value.indexOf(".") == -1) throw new SemanticException("error_08");
	      // Checked before tokenizing, because StringTokenizer silently skips the empty label
	      // between two dots.
	      if (value.indexOf("..") != -1) throw new SemanticException("error_09"); 
	      // tokenize to get <= 63
	      StringTokenizer stk = new StringTokenizer(value, ".");
	      String part;
	      while(stk.hasMoreTokens()) {
	    	part = stk.nextToken();
	    	// Each label must be 2 to 63 characters long: "a.de" fails with error_50, a
	    	// 64-character label with error_10.
	    	if(part.length() >= 64) throw new SemanticException("error_10");
	    	else if(part.length() == 1) throw new SemanticException("error_50"); // min 2 zeichen pro teil
	      }
	  }
	}
	
	/**
	 * gibt den String zurück, der hier auch von keiner Laenge eingeschraenkt ist.
	 */
    public String toString() {
      return getValue();
    }    

    
	// -------------------- Constructors --------------------
	/**
	 * standard constructor with inStr= "-." and notInStr= "äöüß", which override the {@link
	 * at.gibraltar.webadmin.base.datainput.RestrictedString} ones
	 */
    public Domain() { 
		inStr = "-.";
		notInStr = "äöüß";
    };
   /**
	 * constructor with an initialization (see {@link #setValue(String) setValue}).
	 * @param newValue new value is set
	 * @exception SyntaxException on unexpected symbol
	 * @exception SemanticException domain structure error
	 */
	public Domain(String newValue) throws SyntaxException, SemanticException {
		// Assigned before setValue so anything setValue runs already sees the domain character
		// sets.
		inStr = "-.";
		notInStr = "äöüß";
		setValue(newValue);
	}

}
