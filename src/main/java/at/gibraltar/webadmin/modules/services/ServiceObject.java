package at.gibraltar.webadmin.modules.services;

import at.gibraltar.webadmin.base.language.LanguageSession;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * USED FOR COMPLETE (IN)ACTIVE SERVICE-ROWS!!!
 * e.g.
 * 
 * 18	0,1,6	2,3,4,5 		/etc/init.d/selinux
 * 
 *   or (deactivated)
 *   
 * #19	-	2,3,4,5 		/etc/init.d/amavis
 * 
 * This class is used to represent and handle a 
 * complete (in)active row in the runlevel.conf-File
 * e.g: 
 * 
 * Service Object with the following attributes
 * 
 * sort = 18
 * offlevel = [0,1,6]
 * onlevel = [2,3,4,5] ....
 *
 */
public class ServiceObject {
	// Constants for the automatic boot field
	public static final int ACTIVE = 1; // service is active by default 
	/**
	 * 0 is also the int default, so an object built from a LanguageSession alone reads as INACTIVE
	 * until a state is set.
	 */
	public static final int INACTIVE =0; // service is not active by default
	public static final int NOT_CONFIGURED = -1;
	

	// additional prefix for an inactive service
    private static final String DEACTIVATED = "#";

    private static final String TAB = "\t";
    
	/*
	 * line entry in runlevel.conf
	 */ 
	// the sort order of a line
	private String sort;

	// identifies the runlevels on which to start the service
	private Vector onLevel;
	
	// identifies the runlevels on which to stop the service
	private Vector offLevel;
	
	// the command
	private String command;
	
	// boot state: ACTIVE, INACTIVE or NOT_CONFIGURED
	private int automaticBootState;

	// the line-number in which the row occurred in the configFile
	private int lineNb;
	
	public String languageKey;
	public String moduleName;
	
	// language session
	private LanguageSession sess;
	
	/**
	* Method to determine 
	* @return true
	* 		  if the service is active (ON)
	* 		  false
	* 		  if the service is inactive (OFF)
	*/
	
	public boolean isActive() {
		if (this.automaticBootState == ServiceObject.ACTIVE) return true;
		return false;
	}
	
	/**
	 * setter method
	 */
	public void setSort(String sort) { this.sort = sort; }
	
	/**
	 * Moves all elements of the given vector into onLevel,
	 * leaving the given vector empty
	 * 
	 * @param anOnLevel
	 */
	public void setOnLevel(Vector anOnLevel) {
		// Appends to the current contents rather than replacing them. The constructors create the
		// vector first.
		while (anOnLevel.size() > 0)
			{ 
			     onLevel.addElement(anOnLevel.firstElement()); 
			     anOnLevel.removeElementAt(0);
			     
			} 
	}
	
	/**
	 * Setter method for a given string
	 * e.g. "0,1,6" this vector gets filled with
	 * the values "0" ,"1", "6"
	 * @param onLevelString
	 */
	public void setOnLevel(String onLevelString) {
		// Appends as well. "-" is stored as one element "-", which convertToString writes back as
		// "-", the same as for an empty vector. For example, "0,1,6" becomes ["0","1","6"] and is
		// written back as "0,1,6".
		StringTokenizer tmpTokenizer = new StringTokenizer(onLevelString, ",");
		while (tmpTokenizer.hasMoreTokens()) 
		{
					onLevel.addElement(tmpTokenizer.nextToken());				
		}
	}
	
	/**
	 * Setter method for a given string e.g. "0,1,6 this vector gets filled with
	 * the values "0", "1", "6"
	 * @param anOffLevelString
	 */
	public void setOffLevel(String anOffLevelString) {
		StringTokenizer tmpTokenizer = new StringTokenizer(anOffLevelString, ",");
		while (tmpTokenizer.hasMoreTokens()) 
		{
					this.offLevel.addElement(tmpTokenizer.nextToken());				
		}
	}
	
	/**
	 * Moves all elements of the given vector into offLevel,
	 * leaving the given vector empty
	 * @param anOffLevel
	 */
	public void setOffLevel(Vector anOffLevel) { 
		while (anOffLevel.size() > 0)
				{ 
					this.offLevel.addElement(anOffLevel.firstElement());
					anOffLevel.removeElementAt(0);
				} 
	}
	
	
	/**
	 * Setter Method: sets the command string
	 * @param aCommand
	 */
	public void setCommand(String aCommand) { this.command = aCommand; }
	
	/**
	 * Setter for the automatic state (boot state)
	 * Other values are ignored ...
	 * -1 means: never configured inside the file
	 * 1 means: ON 
	 * 0 means: OFF
	 * 
	 * @param automaticBootState
	 */
	public void setAutomaticBootState(int automaticBootState) {
		// Any other value leaves the previous state in place.
		if (automaticBootState == ServiceObject.ACTIVE || 
			automaticBootState == ServiceObject.INACTIVE ||
			automaticBootState == ServiceObject.NOT_CONFIGURED) {
					this.automaticBootState = automaticBootState;
		}
	}
	
	public void setLineNb(int lineNb) { this.lineNb = lineNb; }
	
	
	/**
	 * 		getter methods
	 *
	 */
	public String getSort() { return this.sort; }
	
	/**
	 * @return command
	 */
	public String getCommand() { return this.command; }
    
    /**
     * method to get only the Skript name
     * e.g. /etc/init.d/skript
     */
    public String getSkriptName() {
        // For example, "/etc/init.d/kav" gives "kav". A command without '/' is returned whole,
        // since lastIndexOf gives -1. command must be set before this is called.
        return command.substring(command.lastIndexOf("/")+1, command.length());
    }
	
    /**
     * @return
     */
    public int getLineNb() { return this.lineNb; }
    
    /**
     * @return
     */
    public Vector getOffLevel() { return this.offLevel; }
    
    /**
     * @return
     */
    public Vector getOnLevel() { return this.onLevel; }
    
	/**
	 * Method to retrieve a service objects onLevel as a string
	 * @return
	 */
	public String getOnLevelAsString() {
		return convertToString(this.onLevel);	
	}

	/**
	 * Method to retrieve a service objects offLevel as a string
	 * @return
	 */
	public String getOffLevelAsString() {
		return convertToString(this.offLevel);	
	}
    /**
     * @return
     */
    public int getAutomatictBootState() { 
    	return this.automaticBootState; 	
    }

	/**
	 * Method to receive the boot state as a humanly readable
	 * string (ON for active service / OFF for inactive service)
	 * @return
	 */
	public String getStateAsString() {
		if(this.automaticBootState == ServiceObject.ACTIVE) return "ON";
		else if (this.automaticBootState == ServiceObject.INACTIVE) return "OFF";
		else return "NOT CONFIGURED";
	}
	
	/**
	 * Method to print the current state of an object
	 * 
	 */
	public void printServiceObject() {
		System.out.println();
	    System.out.println("printServiceObject");
		System.out.println("Command: " + command);
		System.out.println("State: " + automaticBootState);
		System.out.println("lineNb: " + lineNb);
		System.out.println("sort: "+ sort);
		System.out.println();
	}
	
	/**
	 * Method to convert a given Vector to an String representation
	 * where all values of the vector are divided by a "," unless
	 * it is the last element of the vector.
	 * If the vector is empty a "-" is produced
	 * @param onLevel
	 * @return
	 */
	private final String convertToString(Vector onLevel) {
		StringBuffer onLevelString = new StringBuffer();
	
		final int size = onLevel.size();
		
		// "-" is the placeholder runlevel.conf uses for no runlevels.
		if (size == 0.0) onLevelString.append("-");
		else {
					for (int i = 0; i < size; i++) {
			         onLevelString.append((String)onLevel.elementAt(i));
			         if (i < size-1) {
			        	 onLevelString.append(",");
			         }
					}
			     }
		return onLevelString.toString();
	}
        
	/**
	 * Method to 'produce' a non-human readable
	 * command-line to modify the command-line stored in the
	 * configuration file.
	 * The string is constructed using ',' between the elements of
	 * the vectors offLevel and onLevel, where each token is
	 * separated by a '\t' character.	 
	 * 
	 */
	public String createLine() 
    {
		StringBuffer modLine = new StringBuffer();
        
        // Only INACTIVE gets '#'; NOT_CONFIGURED is written as an active line. For example,
        // INACTIVE with sort "19", off [0,1,6], empty on and command /etc/init.d/amavis gives
        // "#19\t0,1,6\t-\t/etc/init.d/amavis".
        if (this.automaticBootState == ServiceObject.INACTIVE)
        	modLine.append(DEACTIVATED);
        
		modLine.append(this.sort);
		modLine.append(TAB);
		modLine.append(convertToString(this.offLevel));
		modLine.append(TAB);
		modLine.append(convertToString(this.onLevel));
		modLine.append(TAB);
		modLine.append(this.command);

		return modLine.toString();
    }

    
    /**
     * method to create a line which can be used to change
	 * the appearance of a given line in the configuration file
	 * e.g 
	 * #rmtdaemon		<- mode == INACTIVE 
	 *  rmtdaemon 		<- mode == ACTIVE
     * 
	 *  This line can be committed	into the configuration file.
     * @return <strong>one line</strong> <i>(String)</i> which can be committed!		
    */
    public String createLineToChangeState() 
    {
		String modState;
		StringBuffer modLine = new StringBuffer();
		
		// Inverts the state: ACTIVE gets '#', while INACTIVE and NOT_CONFIGURED get none. For
		// example, an active 18 with off 0,1,6 and on 2,3,4,5 gives "#18\t0,1,6\t2,3,4,5\t"
		// followed by the command. Sort, levels and command stay unchanged.
		if (this.automaticBootState == ServiceObject.ACTIVE) { modState = "#"; }
		else modState=	"";	
		
        modLine.append(modState);
        modLine.append(this.sort);        
        modLine.append(TAB);
        modLine.append( convertToString(this.offLevel) );
        modLine.append(TAB);
        modLine.append( convertToString(this.onLevel));
        modLine.append(TAB);
        modLine.append(this.command);

        return modLine.toString();
    }    
    
    /**
     * 	@return the localized name of the service, or "" on error
     */
    public String toString() {
    	// Objects from the six-argument constructor have no session. The resulting exception is
    	// caught and "" is returned.
    	try {
    		return sess.getText(this.languageKey);	
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		return "";
    	}
    	
    }
    
	/**
	 * The vectors are created before the setters, which append and drain the given vectors. sess
	 * stays null.
	 */
	public ServiceObject(String aSort, Vector anOnLevel, Vector anOffLevel, String aCommand, int automaticBootState, int lineNb) {
		this.setSort(aSort);
		this.onLevel = new Vector();
		this.offLevel = new Vector();
		this.setOnLevel(anOnLevel);
		this.setOffLevel(anOffLevel);
		this.setCommand(aCommand);
		this.setAutomaticBootState(automaticBootState);
		this.setLineNb(lineNb);
	}
	
    public ServiceObject(LanguageSession sess) {
    	this.onLevel = new Vector();
    	this.offLevel = new Vector();
    	this.sess = sess;
    }

}
