package at.gibraltar.webadmin.modules.services;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.ModuleNotAllowedException;
import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.StringComparator;

import java.util.Collections;
import java.util.LinkedList;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.JDOMException;

/**
 * Loads runlevel.conf and exposes one ServiceObject per init script listed in visible-services,
 * for display only. setValue writes nothing; checkForNewServices edits the file through its own
 * handler.
 */
public class CommonServicesConfigHandler extends BasicConfigHandler {
	
    private static final String DEACTIVATED  			  = "#";
    
	private final static String ipsecLine               = "19\t0,1,6\t-\t/etc/init.d/ipsec";
	private final static String kavLine                 = "#18\t0,1,6\t2,3,4,5";
	private final static String kavLine_2               = "/etc/init.d/kav";
	private final static String clamavLine              = "#18\t0,1,6\t2,3,4,5";
	private final static String clamavLine_2            = "/etc/init.d/clamav-daemon";
	private final static String amavisLine              = "#19\t-\t2,3,4,5";
	private final static String amavisLine_2            = "/etc/init.d/amavis";
	private final static String spamassassinLine        = "19\t0,1,6\t2,3,4,5";
	private final static String spamassassinLine_2      = "\t\t";
	private final static String spamassassinLine_3      = "/etc/init.d/spamassassin";
	private final static String p3scanLine              = "#20\t0,1,6\t2,3,4,5";
	private final static String p3scanLine_2            = "/etc/init.d/p3scan";
	private final static String winbindLine             = "#20\t0,1,6\t2,3,4,5";
	private final static String winbindLine_2           = "/etc/init.d/winbind";
	private final static String argusLine               = "20\t0,1,6\t2,3,4,5";
	private final static String argusLine_2             = "/etc/init.d/argus";
	private final static String ipvsLine                = "#20\t0,1,6\t2,3,4,5";
	private final static String ipvsLine_2              = "/etc/init.d/ipvsadm";
	private final static String amavisLine_3            = "#21\t0,1,6\t-";
	private final static String amavisLine_4            = "/etc/init.d/amavis";
	private final static String saslLine                = "#20\t0,1,6\t2,3,4,5";
	private final static String saslLine_2              = "/etc/init.d/saslauthd";
	private final static String muninLine               = "#20\t0,1,6\t2,3,4,5";
	private final static String muninLine_2             = "/etc/init.d/munin-node";
	private final static String bluezLine1              = "#25\t-\t2,3,4,5";
	private final static String bluezLine1_2            = "/etc/init.d/bluez-utils";
	private final static String bluezLine1_3            = "#26\t-\t2,3,4,5";
	private final static String bluezLine1_4            = "/etc/init.d/bluez-sdp";
	private final static String bluezLine1_5            = "#27\t-\t2,3,4,5";
	private final static String bluezLine1_6            = "/etc/init.d/bluez-pan";
	private final static String bluezLine2              = "73\t0,1,6\t-";
	private final static String bluezLine2_2            = "/etc/init.d/bluez-pan";
	private final static String bluezLine2_3            = "74\t0,1,6\t-";  
	private final static String bluezLine2_4            = "/etc/init.d/bluez-utils";   
	private final static String bluezLine2_5            = "74\t0,1,6\t-";
	private final static String bluezLine2_6            = "/etc/init.d/bluez-sdp";  
  
 
	//		directory of the init scripts
    private static final String PATH_TO_SCRIPT            		= "/etc/init.d/";
   
  
    //		IDs for this ConfigHandler
	public static final String COMMAND_ 				  		= "command"; 
    public static final String SCRIPT		 			  		= "script";
    public static final String AUTOMATIC_BOOT	   		  		= "serviceOnOffRadio";	
    public static final String START_STOP 		   		  		= "startStop"; 
    public static final String STATE               		  		= "state";
    
    
	/* contains all Services retrieved from the runlevel.conf File*/
	private LinkedList allContent = new LinkedList();

	/* Contains all named services from the propertiesfile*/
	private LinkedList visibleContent = new LinkedList();

    
	private CommonConfigHandler visibleServices;
    /**
     * Holds the script names already placed in visibleContent. Only the first line for a script
     * becomes visible, so a script with separate start and stop lines shows once.
     */
    private Vector added = new Vector();
    private LanguageSession sess;
    private ControlInfo ci;
    
    
    /**
     * Method to check if a given line has not been deactivated but is 'really' inactive
     * @param lineString - the line to check 
     * @return - true if the line contains a non-whitespace char and starts with '#'
     * 		   - false else
     */
    private final boolean isDeactivated(final String lineString) {
        int index=0;
        
        while (index < lineString.length()) {
            
            if (!Character.isWhitespace(lineString.charAt(index))) {
                if (lineString.startsWith(DEACTIVATED)) {
                    return true;
                } 
                else {
                    return false;
                }
            }
            index++;
        }
        return false;
    }
        
	
	/**
	 * @return - the number of 'really' relevant lines in this file
	 */
	public int getNbServices() {
		return visibleContent.size();
	}
    

	/**
	 * @param aServiceLine - the line to be used in a service object
	 * @param nbLine - the line number of the line in the file
	 * @param sess - the language session for the service object
	 * @return - the parsed service object
	 */
	private final ServiceObject parseServiceLine(String aServiceLine, int nbLine, LanguageSession sess) {
        
        // Expects four whitespace-separated tokens: sort (optionally prefixed by '#'), off levels,
        // on levels and command. With more than four tokens only the line number is set. With
        // fewer, nextToken throws NoSuchElementException.
        ServiceObject serviceObj = new ServiceObject(sess);
		String tmpToken;
        
        serviceObj.setLineNb(nbLine);
        
        
        StringTokenizer tokenizer = new StringTokenizer(aServiceLine);

		if(tokenizer.countTokens() > 4) {
            System.out.println("Ungültige Tokenlänge: " + tokenizer.countTokens());  //DEBUG
		}
		else {
			tmpToken = tokenizer.nextToken();
			// Honking stuff to determine if a service is deactivated or not
			if(tmpToken.startsWith(DEACTIVATED)) {
                serviceObj.setAutomaticBootState(ServiceObject.INACTIVE);
				// For example, "#19" gives sort "19" with state INACTIVE.
				tmpToken = tmpToken.substring(DEACTIVATED.length());
			}
			else {
                serviceObj.setAutomaticBootState(ServiceObject.ACTIVE); 
			}
			serviceObj.setSort(tmpToken);
			serviceObj.setOffLevel(tokenizer.nextToken());
			serviceObj.setOnLevel(tokenizer.nextToken());
			serviceObj.setCommand(tokenizer.nextToken());
		}

		return serviceObj;      
	}

	
    /**
     * Adds missing service lines to runlevel.conf and corrects
     * the position of some existing ones.
	 * @throws IOException 
	 * @throws ConfigFileException 
	 */
	public static void checkForNewServices(ControlInfo ci) throws IOException, ConfigFileException {
		// Each insert offset counts from the anchor found last. Earlier inserts in a group move
		// the lines that follow, so the order of these checks decides where new lines land.
		int refPos = 0;
        BasicConfigHandler tmpHandler = new ConfigAdapter(ConfigFile.getConfigDir()
                + "runlevel.conf");
		/*
		 * Check IPSEC
		 * 
		 */
		refPos = tmpHandler.getPos(ipsecLine);
		
		/*
		 * Prüft, ob spamassassin richtig gesetzt ist?
		 * 
		 */
		if (tmpHandler.readLine(refPos-1).indexOf("spamassassin") > 0) 
			tmpHandler.removeLine(refPos-1);
		
		/*
		 * Prüft, ob amavis richtig gesetzt ist?
		 * 
		 */
		if (tmpHandler.readLine(refPos).indexOf(amavisLine_2) > 0) {
			// The line is removed first, so refPos + 2 is counted in the list without the old
			// amavis line.
			tmpHandler.removeLine(refPos);
			tmpHandler.addLine(refPos + 2, amavisLine + "\t" + amavisLine_2);
		}
		
		
		// Looked up again because the removals above can move the ipsec line.
		refPos = tmpHandler.getPos(ipsecLine);
		
		
		
		/*
		 * Check KAV
		 */
		if (tmpHandler.getPos(kavLine_2) < 0) 
			tmpHandler.addLine(refPos + 2, kavLine + "\t" + kavLine_2);


		/*
		 * Check CLAMAV
		 */
		if (tmpHandler.getPos(clamavLine_2) < 0) 
			tmpHandler.addLine(refPos + 3, clamavLine + "\t" + clamavLine_2);		

		// This anchor is taken once, so the offsets below are counted from where psad sat before
		// any of these inserts. getPos < 0 means the script has no line yet. The amavis check adds
		// a second, stop-only amavis line only when the last existing one lies before this anchor.
		refPos = tmpHandler.getPos("psad");
		
		/*
		 * Check P3SCAN
		 */
		if (tmpHandler.getPos(p3scanLine_2) < 0) 
			tmpHandler.addLine(refPos, p3scanLine + "\t" + p3scanLine_2);


		/*
		 * Check WINBIND
		 */
		if (tmpHandler.getPos(winbindLine_2) < 0) 
			tmpHandler.addLine(refPos + 2, winbindLine + "\t" + winbindLine_2);

		/*
		 * Check ARGUS
		 */
		if (tmpHandler.getPos(argusLine_2) < 0) 
			tmpHandler.addLine(refPos + 3, argusLine + "\t" + argusLine_2);

		/*
		 * Check IPVSADM
		 */
		if (tmpHandler.getPos(ipvsLine_2) < 0) 
			tmpHandler.addLine(refPos + 4, ipvsLine + "\t" + ipvsLine_2);

		/*
		 * Check AMAVIS
		 */
		if (tmpHandler.getLastPos(amavisLine_2) < refPos) 
			tmpHandler.addLine(refPos + 5, amavisLine_3 + "\t" + amavisLine_4);

		/*
		 * Check SASLAUTH
		 */
		if (tmpHandler.getPos(saslLine_2) < 0) 
			tmpHandler.addLine(refPos + 6, saslLine + "\t" + saslLine_2);
		
		/*
		 * Check MUNIN
		 */
		if (tmpHandler.getPos(muninLine_2) < 0) 
			tmpHandler.addLine(refPos + 7, muninLine + "\t" + muninLine_2);		

		/*
		 * Check BLUEZ LINES 1
		 */
		if (tmpHandler.getPos("bluez-utils") < 0) { 
			// The whole block runs only when no bluez-utils line exists, so the quagga and
			// spamassassin changes below also happen only on that run. New start lines go after
			// the last line matching "25".
			int tmpPos = tmpHandler.getLastPos("25");		
			tmpHandler.addLine(tmpPos + 1, bluezLine1 + "\t" + bluezLine1_2);
			tmpHandler.addLine(tmpPos + 2, bluezLine1_3 + "\t" + bluezLine1_4);
			// Uses the same offset as the line before. The final order of the sdp and pan lines
			// depends on how addLine treats an occupied position.
			tmpHandler.addLine(tmpPos + 2, bluezLine1_5 + "\t" + bluezLine1_6);

			/*
			 * Check BLUEZ_LINES 2
			 */
			tmpPos = tmpHandler.getLastPos("70");		
			// The stop lines go after the last line matching "70".
			tmpHandler.addLine(tmpPos + 1, bluezLine2 + "\t" + bluezLine2_2);
			tmpHandler.addLine(tmpPos + 2, bluezLine2_3 + "\t" + bluezLine2_4);
			tmpHandler.addLine(tmpPos + 2, bluezLine2_5 + "\t" + bluezLine2_6);
			
			/*
			 * Changes for quagga and spamassassin
			 */
            tmpPos = tmpHandler.getPos("quagga");           
            String tmpString = tmpHandler.readLine(tmpPos);
            if (tmpString.startsWith("#")) {
            	// Drops the leading '#' to enable quagga. replaceLine matches on the current text
            	// of the line.
            	tmpHandler.replaceLine(tmpHandler.readLine(tmpPos),tmpHandler.readLine(tmpPos).substring(1));
            }
            
            // Removes an amavis line directly after quagga. Because the test is indexOf > 0, a
            // match at the very first character is ignored.
            if (tmpHandler.readLine(tmpPos+1).indexOf("amavis") > 0) tmpHandler.removeLine(tmpPos+1);
            
            // Comments out spamassassin, but only where the line matches this exact text,
            // including the two tabs before the path.
            tmpHandler.replaceLine(spamassassinLine+ spamassassinLine_2+spamassassinLine_3,"#"+spamassassinLine+ spamassassinLine_2+spamassassinLine_3);		  		
            
		}
		// The file is closed before commit, the same order commit() below uses.
		tmpHandler.closeFile();
		tmpHandler.commit(ci); 			
	}
    
    
	/**
     * Reads all relevant 'service lines' from the configuration File and stores 
     * 'managable' Services in a LinkedList
	 * @return - the LinkedList with all 'relevant' services
	 * @throws IOException
	 * @throws JDOMException
	 * @throws MultiplicityException
	 */
	private final LinkedList getDrawableContent() 
    throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		// Fills visibleContent with the first line of each listed, allowed script, and also fills
		// allContent. It returns visibleContent unsorted; the constructor sorts it.
		int numberOfLines;
		int index=0;
		String lineString = new String();
		ServiceObject serv = null;
        
        // super.allContent holds the raw file lines. This class's own allContent field holds
        // ServiceObjects and is a different list.
        numberOfLines = super.allContent.size();
		
		while(index < numberOfLines) {
            // The index is incremented before reading, so indices 1 to numberOfLines are read.
            index++;
			lineString = super.readLine(index);
			// scan the current line for /etc/init.d
			if(lineString.indexOf("/etc/init.d") != -1) {
				try {
					serv = parseServiceLine(lineString, index, sess);
					// only add 1st occurence
					if (!added.contains(serv.getSkriptName())) {
						// Throws ElementNotFoundException for scripts not named in
						// visible-services. Such lines are skipped and end up in neither list.
						String mapVal = visibleServices.getValue(serv.getSkriptName());
						// Tokens 1 and 2 of the mapped value, split on space or tab, give the
						// language key and the module name.
						serv.languageKey = Helper.getToken(mapVal," \t", 1);
						serv.moduleName = Helper.getToken(mapVal," \t", 2);
						
						// Throws ModuleNotAllowedException when the module is not permitted. The
						// service is then left out of both lists and is not marked as added, so a
						// later line for the same script is checked again.
						Authentication.checkModule(serv.moduleName);    
						
						added.add(serv.getSkriptName());
						visibleContent.add(serv);
					}
					allContent.add(serv);
                    
				} catch (ModuleNotAllowedException ex) {
					Debug.println("service for module "+serv.moduleName+" not allowed ");
				} catch (ElementNotFoundException ex) {}
			
			}//FI
				
		}//ENDOF while(more lines to read)

		return visibleContent;
	}
    
    
	/**
	 * @return - a LinkedList with all Objects
	 * 			 that are relevant for the ControlUnit
	 * 
	 */
	public LinkedList getVisibleContent() {
		return this.visibleContent;
	}
	
    
	/**
	 * @return - a LinkedList with all Objects
	 * 
	 */
	public LinkedList getAllServices() {
		return this.allContent;
	}
	
     		
	
	/**
	 * 
	 * @see at.gibraltar.webadmin.base.config.CommonConfigHandler#getValue(String)
	 * 
	 * In case that the ID starts with ...
	 * 
	 * (1) SCRIPT: 
	 * Gives the localized name of the service
	 * 
	 * (2) AUTOMATIC_BOOT:
	 * Gives the bootstate as a string ("1" or "0")
	 * 
	 * (3) STATE;
	 * Displays whether the service is running together with stop/restart
	 * buttons, or that it is stopped together with a start button
	 * 
	 * @throws IOException
	 * @throws JDOMException
	 * @throws LanguageElemNotFoundException
	 */
	public String getValue(String anID) 
    throws ConfigFileException, ForbiddenCommandException, ExitCodeException, 
    ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
		// The object is resolved before the prefix test, so every ID, even an unknown one, needs a
		// numeric third '_' token.
		ServiceObject so = getServiceObject(anID);
        
        if (anID.startsWith(SCRIPT)) {
            try { 
                return sess.getText(so.languageKey);
            }
            catch (IOException ioEx) {
				ioEx.printStackTrace();
	            ErrorLog.log(ioEx);
            }
            catch (LanguageElemNotFoundException ex) {
                ex.printStackTrace();
	            ErrorLog.log(ex);
            }
            catch (JDOMException jdomEx) {
                jdomEx.printStackTrace();
	            ErrorLog.log(jdomEx);
            }
            // Reached only after a language lookup error.
            return null;
        }
        else if (anID.startsWith(STATE)) {
			String resultString = "";

			
	    	// The fragment closes the current cell and adds button cells. The element index in
	    	// each button name maps a click back to this row.
	    	if (Services.isRunning(so.getSkriptName(), ci)) {
	            resultString = 	sess.getText("running") + 
	            				"</td><td><input type=\"image\" " +
	            				"onfocus=\"if(this.blur)this.blur()\"" +     
	            				" title=\"" + sess.getText("stopService")+"\"" +
						        " src=\"" + "../images/stop.gif" +"\"" +
	            				" name=\"button_stop_" + Helper.getElementIndex(anID) +"\"></td>";
	            resultString += "<td><input type=\"image\" " +
	            				"onfocus=\"if(this.blur)this.blur()\"" +     
							    " title=\""+sess.getText("restartService")+"\"" +
							    " src=\"" + "../images/restart.gif" +"\"" +
							    " name=\"button_restart_" + Helper.getElementIndex(anID) +"\"></td>";
	    	}
	    	else 
	            resultString = sess.getText("stopped") +
							"</td><td><input type=\"image\" " +
							"onfocus=\"if(this.blur)this.blur()\"" +         
							" title=\""+sess.getText("startService")+"\"" +
							" src=\"" + "../images/start.gif" + "\"" +
							" name=\"button_start_" + Helper.getElementIndex(anID) + "\"></td>";
			
	    	return resultString;
	    }
        else if (anID.startsWith(AUTOMATIC_BOOT)) {
			// Returns "1", "0" or "-1", matching the ServiceObject constants. The radio values
			// below use 1 and 0.
			return new Integer(so.getAutomatictBootState()).toString();
	    }
	    else  
			throw new ElementNotFoundException(); 
	    
	}

	/**
	 * 
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler#setValue(String, String)
	 * 
	 * Values are not written through this handler; does nothing.
	 */
	public void setValue(String anID, String value, ControlInfo ci)  
    throws ElementNotFoundException, MultiplicityException {
	}
    
	
	/**
	 * 
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler#getValueRangeInHtml(String) 
	 * 
	 * 	Method to construct a HTML - String to visualize "ON" or "OFF"
	 */ 
	public String getValueRangeInHtml(String anID) 
    throws IOException, JDOMException, LanguageElemNotFoundException {
		// Both radios share one name and neither is pre-checked. The values 1 and 0 equal
		// ServiceObject.ACTIVE and INACTIVE.
		StringBuffer out = new StringBuffer();
		
		out.append("<input type=\"radio\" ");
        out.append("name=\"" + AUTOMATIC_BOOT + "\"");
		out.append(" value=\"1\">" + sess.getText("on"));
		out.append("<input type=\"radio\" name=\"" + AUTOMATIC_BOOT + "\"");
		out.append(" value=\"");
		out.append("0\">" + sess.getText("off"));

		return out.toString();
	}
	
    
	/**
	 * Method to retrieve the service obj 
	 * from the linkedList which is visible
	 * in lynx or mozilla
	 * @param anID - ID whose third '_'-separated token is the 1-based index
	 * @return - the service object at that index
	 */
	public ServiceObject getServiceObject(String anID) {
		// For example, "button_stop_3" gives the third token "3", which selects get(2) in the
		// sorted visibleContent. Fewer than three tokens throws NoSuchElementException, and a
		// non-numeric token throws NumberFormatException.
		StringTokenizer tmpTokenizer = new StringTokenizer(anID, "_");
		
		String tmpToken = null;
		
		for (int i = 0; i<3; i++)  {
			tmpToken = tmpTokenizer.nextToken();
		}
		
		Integer pos = new Integer(tmpToken);
		int tmpCount = pos.intValue();
		int lastNb = tmpCount-1;
		return ((ServiceObject)(this.getVisibleContent().get(lastNb)));
	
	}	
	
	/**
	 * 
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler#commit()
	 * 
	 * Commit the current line in the configFile 
	 * @throws IOException
	 */
	public void commit(ControlInfo ci) 
    throws IOException {
        // Runs before the base commit, the same order checkForNewServices uses.
        closeFile();
		super.commit(ci);

	}
        
    /**
     * @param ci - the control info providing the language session
     */
    public CommonServicesConfigHandler(ControlInfo ci) 
    throws MultiplicityException, ElementNotFoundException, 
    IOException, ConfigFileException, IOException, JDOMException, LanguageElemNotFoundException {
		super(ConfigFile.getConfigDir() + "runlevel.conf");
        
        // sess must be set before getDrawableContent, which hands it to each ServiceObject.
        this.sess = ci.getLangSession();
        this.ci = ci;
        
        // Must exist before getDrawableContent, which looks up each script name in it.
        visibleServices = new CommonConfigHandler(
                ConfigFile.getConfigDir() + "visible-services", " ", "#", "\n", false, null);
        this.visibleContent = getDrawableContent();
        
        // Sorting after loading fixes the order that the 1-based indices in getServiceObject refer
        // to.
        Collections.sort(this.visibleContent, new StringComparator());                      
		
	}
}
