package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.system.Helper;

/**
 * This class restricts the entry of a string to checks checking of 
 * a name of an user in the Gibraltar system.
 */
public class UserName extends RestrictedString {

	/**
	 * Checks the name; a blank value is accepted without further checks.
	 * A name has to start with a letter or '_'.
	 */
	public void check() throws SyntaxException, SemanticException {
		// A blank value returns before any check, including super.check(), so a blank name always
		// passes.
		if (Helper.isBlank(value)) {
			return;
		}

		super.check();
		checkSyntax();
		checkSemantic();
	}

	private final void checkSyntax() throws SyntaxException {
	}

	private final void checkSemantic() throws SemanticException {
		// charAt(0) is reached only for a non-blank value, because check() returns early for blank
		// ones. The first character must be a letter or '_'.
		if (!Character.isLetter(value.charAt(0))
			 && (value.charAt(0) != '_')) {
			throw new SemanticException("error_32");
		}

	}

	public String toString() {
		return getValue();
	}

	/**
	 * Default initializer for RestrictedString called with
	 * maxLength == 30
	 */
	public UserName() {
		// The no-argument form leaves the value unset and only fixes the limit at 30.
		maxLength = 30;
	}

	public UserName(String value) throws SyntaxException, SemanticException {
		maxLength = 30;
		setValue(value);
	}

}	// class UserName
