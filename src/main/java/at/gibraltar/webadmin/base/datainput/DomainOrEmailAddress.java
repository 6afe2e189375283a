package at.gibraltar.webadmin.base.datainput;

/**
 *
 * entweder Domain oder Email-Adresse
 */
public class DomainOrEmailAddress extends CommonString {

	/**
	 * Only the field for the check that succeeded is assigned; the other is not cleared.
	 */
	Domain domain;
	EmailAddress email;

	private final void internalCheck () throws SyntaxException, SemanticException {

		// Domain is tried first; any exception falls back to EmailAddress, and only when both fail
		// is error_62 thrown, dropping the original errors.
		try {
			// Syntax + Semantic Check for Domain ...
			domain = new Domain(this.value);
		} catch (Exception e) {
			try {
				// ... Email address
				email = new EmailAddress(this.value);
			} catch (Exception e2) {
				// if both fail then throw this exception
				throw new SyntaxException("error_62");
			}
		}
	}

	/**
	 * checks the given String by creating a sub-Object
	 */
	public void check() throws SyntaxException, SemanticException {
		internalCheck();
	}

	/**
	 * returns the String that we checked from - yes "original string"
	 */
	public String toString() {
		return getValue();
	}

	public DomainOrEmailAddress() {
	}

	public DomainOrEmailAddress(String newValue) throws SyntaxException,
			SemanticException {
		super(newValue);
		internalCheck();
	}

}
