package at.gibraltar.webadmin.base.access;

public class AccessConstants
{	
	
	/** 
	 * Message-key if cannot find a accessMode
	 */
	public final static String NO_ACCESS_FOUND = "noAccessFound";

	/**
	 * Kind of access identifier
	 */
	public final static String READ = "r";
	
	/**
	 * Kind of access identifier
	 */
	public final static String WRITE = "w";
	
	/**
 	* no Access mode
 	*/	
	public final static String NO_ACCESS = "n";

	/**
	 * Section mode reported by getAcessibleSections when the user has no direct read or write on
	 * the section but does on one of its modules.
	 */
	public final static String ACCESS = "a";

	/**
 	* Module separator
 	*/
	public final static String MODULE_SEPARATOR = "/";


}
