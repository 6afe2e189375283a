/*
 * Serves the system and update pages of the web administration by copying HTTP form parameters
 * into the system, heartbeat, crash-file, patch and disk config handlers, and by running host
 * commands such as patching, reboot, halt and disk preparation. It also handles license upload,
 * checking and download over HTTP. Nearly every action runs a real command only when
 * OperatingSystemInfo.isOSWindows() is false; otherwise it just prints a debug line, so the module
 * also runs on a development machine. The only instance state is the shutdown field. reactOnButton
 * sets it when a confirmation step is shown, and the submit branch, rebootSystem, shutdownSystem
 * and prepareHdd clear it, so a confirmed action is acted on once. Patch names always pass
 * isPatchFileName before they reach a file path or a command line.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.Pam;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.EventHandler;
import at.gibraltar.webadmin.base.modules.ModuleInterface;
import at.gibraltar.webadmin.base.modules.NoEventSpecifiedException;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.VetoException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.navi.RegisterCard;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.firewall.Firewall;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/** Module to handle system module operations.
 */
public class SystemModule implements ModuleInterface {

    /**
     * Directory for uploaded antivirus keys; uploadKasperskyLicense clears its key files and then
     * copies the new key here, both under this exact prefix, so the trailing slash is required.
     */
    private static final String KASPERSKY_LICENSE_PATH = "/etc/kav/keys/";
    /**
     * Markers searched in the license viewer output by checkKasperskyLicense: finding either of
     * the first two makes the license invalid, and the third must be present at an index greater
     * than zero.
     */
    private static final String KASPERSKY_LICENSE_EXPIRED = "key was expired";
    private static final String KASPERSKY_LICENSE_NOT_PRESENT = "No license keys found";
    private static final String KASPERSKY_CORRECT_LICENSE_TYPE = "Kaspersky AV for Gibraltar";
    private static final int ZERO_ASCII = 48;
    /**
     * Kernel switches written with "1" after a valid product license is uploaded; on Linux,
     * writing 1 to these proc files turns on IPv4 and IPv6 forwarding.
     */
    private static final String IPV4_FORWARDING = "/proc/sys/net/ipv4/ip_forward";
    private static final String IPV6_FORWARDING = "/proc/sys/net/ipv6/conf/all/forwarding";
    

    /** attribute to specify the route (shutdown, reboot) which is chosen by the user */
    private String shutdown;

    /** this method always returns true, because the gibraltar module doesn't need a configuration.
     * @param ci Control information
     * @return true
     */
    public boolean isConfigured (ControlInfo ci) {
        // Returns true without reading ci, so this module always reports itself as configured.
        return true;
    }
    
    /** checks whether the size of the config and the patches is small enough for a floppy disk
     * @param ci control info
     * @throws ConfigFileException
     * @throws IOException
     * @throws ForbiddenCommandException
     * @return true, if the config fits on the floppy disk, otherwise false
     */
    public static boolean isConfigValidForFloppy(ControlInfo ci)
    	throws ConfigFileException, IOException, ForbiddenCommandException  {
    	// Holds the integer that the config-size script prints on standard output.
    	int sizePatches;
    	
    	// No script runs on Windows, so there the answer is always false.
    	if (!OperatingSystemInfo.isOSWindows()) {
        
	    	try {
		    	// The output is trimmed before parsing, so "1200\n" gives 1200; output that is not
		    	// an integer throws NumberFormatException, which is caught below and turned into
		    	// false.
		    	sizePatches = new Integer(Command.executeCommand("/usr/share/java/webapps/gibraltar/scripts/get-config-size.sh", false, ci, null).trim()).intValue();
		    	// The bound is strict: a value of 1473 passes and 1474 fails.
		    	boolean valid = sizePatches < 1474;
		    	return valid;
	    	}
	    	
	    	catch (ExitCodeException e) {
	    		//the get config size script was not executed correctly
	    		return false;
	    	}
	    	catch (NumberFormatException nfe) {
	    	    //the result of the get config script is not an integer as expected
	    	    return false;
	    	}
    	} else {
    		// if the OS is Windows
    		Debug.println("getting size of the config and the patches");
    		return false;
    	}
		
	}
    
    /** executes the script to apply a service patch. 
     * @param ci Attributes from the current conversation
     * @param patchName name of the patch to apply
     * @throws ConfigFileException
     * @throws ExitCodeException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @see SystemModule#isConfigValidForFloppy
     */
    public static void executePatchScript(ControlInfo ci, String patchName)
    	throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
    		
    	// The name is checked before the OS test, so an invalid name returns silently on every
    	// platform, while downloadSinglePatch throws for the same input.
    	if (!isPatchFileName(patchName)) {
    		return;
    	}
    	if (!OperatingSystemInfo.isOSWindows()) {
	    	try {
			    	// The name is appended after one space; isPatchFileName has already rejected
			    	// whitespace, so the name stays a single argument of the command line and
			    	// always refers to a file directly inside the patch directory.
			    	Command.executeCommand(SystemConst.CMD_PATCHME + " " + patchName, true, ci, null);
	    	}
	    	catch (ExitCodeException e) {
	    		//a failing patch script is ignored
	    	}
	    	
    	} else {
    		Debug.println("executing patch script");
    	}
	}
    
    /** gets the current webinterface port
     * @param ci Attributes from the current conversation
     * @throws ConfigFileException
     * @throws ExitCodeException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @return webinterface port as String
     */    
    public static String getWebinterfacePort(ControlInfo ci) throws ConfigFileException, ExitCodeException, ForbiddenCommandException, IOException {
    	// Builds a new SystemConfigHandler for ci on every call and returns the port exactly as
    	// that handler reports it, as a string that is not parsed.
    	return new SystemConfigHandler(ci).getWebinterfacePort();
    }

    /**
     * A valid name is non-blank, contains no whitespace, and after canonicalization names a file
     * whose parent is the patch directory itself. For example, "p1.tar" passes, while "../p1.tar"
     * or "sub/p1.tar" fail because their parent is a different directory.
     */
    private static boolean isPatchFileName(String patchName) throws ConfigFileException, IOException {
    	if (Helper.isBlank(patchName)) {
    		return false;
    	}
    	// Any whitespace fails, including tabs and newlines, so "a b" is rejected before any file
    	// system access.
    	for (int k = 0; k < patchName.length(); k++) {
    		if (Character.isWhitespace(patchName.charAt(k))) {
    			return false;
    		}
    	}
    	// getCanonicalFile resolves "." and ".." segments and symbolic links, so both sides of the
    	// comparison are real paths; either call can throw IOException.
    	File patchDir = new File(ConfigFile.getConfigDir() + UpdateConfigHandler.PATCH_DIR).getCanonicalFile();
    	File patchFile = new File(patchDir, patchName).getCanonicalFile();
    	// Only a direct child of the patch directory matches, so the name cannot point into a
    	// subdirectory or outside the directory.
    	return patchDir.equals(patchFile.getParentFile());
    }
    
    /**
	 * Starts the download of the single selected patches using a PHP server.
	 * @param ci
	 * @param nbrOfPatches number of patches to download
	 * @return success
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean downloadSelectedPatches(ControlInfo ci, int nbrOfPatches)
			throws LanguageElemNotFoundException, JDOMException,
			ExitCodeException, ForbiddenCommandException, ConfigFileException,
			FileNotFoundException, IOException {

		// Collects the names of the selected rows in form order; the patch scripts run only after
		// every selected download has finished.
		LinkedList executePatches = new LinkedList();
		int i = 1;
		
		// Form rows are numbered from 1 to nbrOfPatches inclusive: with 3, the fields
		// patchName_1_1 to patchName_1_3 are read. With 0 or a negative count, nothing is read and
		// the method returns false.
		while (i <= nbrOfPatches) {
			// getting selected patches
			String nameOfPatch = ((ServletRequest)ci.getRequest()).getParameter("patchName_1_" + i);
			// A row counts as selected when its patchDownload parameter is non-blank. Because the
			// download happens here, a failing download throws out of the method before any patch
			// script has run.
			if (!Helper.isBlank(((ServletRequest)ci.getRequest()).getParameter("patchDownload_1_"+i))) {
				downloadSinglePatch(ci, nameOfPatch);
				executePatches.add(nameOfPatch);
				
			}
			i++;
		}
		int j = 0;
		String patchName;

		// Runs the collected patches in selection order. executePatchScript checks each name again
		// and ignores a failing script, so a patch that fails does not stop the ones after it.
		while (j < executePatches.size()) {
			patchName = executePatches.get(j).toString();
			executePatchScript(ci, patchName);
			j++;
		}
		// The result reports whether at least one patch was selected and downloaded; the outcome
		// of the patch scripts does not affect it.
		if (executePatches.size() > 0) {
			return true;
		}
		return false;
	}
    
	/**
	 * Sends the lines of the local license file as the request body and stores the response body
	 * under patchName in the patch directory.
	 */
	public void downloadSinglePatch (ControlInfo ci, String patchName) throws ConfigFileException, FileNotFoundException, IOException {
		// Throws instead of returning quietly, so an invalid name aborts downloadSelectedPatches
		// before any file is written.
		if (!isPatchFileName(patchName)) {
			throw new IOException("invalid patch name: " + patchName);
		}
		String version = Helper.getGibraltarVersion();
		// The request URL carries the installed version and the patch name as query parameters.
		String serverWithPort = "http://updates.example/getPatch.php?version=" + version + "&patch=" + patchName;
		URL entryURL = new URL (serverWithPort);
		URLConnection servletConnection = entryURL.openConnection();
		// Enables a request body; when HttpURLConnection writes output on an http URL, the request
		// is sent as a POST.
		servletConnection.setDoOutput(true);
		
		//Creating input stream to readout the license.key file to send it to the server
		File input = new File (ConfigFile.getConfigDir() + "gibraltar/license.key");
		BufferedReader inputBufferReader = new BufferedReader (new FileReader (input));
		
		
		BufferedWriter serverOutput = new BufferedWriter (new OutputStreamWriter (servletConnection.getOutputStream()));
		//write data to the server
		String fileLineServer = "";
		// readLine strips line terminators and write adds none, so the license lines reach the
		// server joined without line breaks.
		while ((fileLineServer = inputBufferReader.readLine()) != null) {
			//puts the license.key file in the output stream to the server
			serverOutput.write(fileLineServer);
		}
		// The body must be complete and closed before getInputStream is called, because requesting
		// the response sends the request and ends the output phase.
		serverOutput.close();
		inputBufferReader.close();
		
		//download of the patches starts after this point
		BufferedInputStream bufStreamPatches = new BufferedInputStream(servletConnection.getInputStream());
		// FileOutputStream truncates an existing file, so downloading a patch again replaces the
		// earlier copy.
		BufferedOutputStream bufOutStreamPatches = new BufferedOutputStream (new FileOutputStream (new File (ConfigFile.getConfigDir() + UpdateConfigHandler.PATCH_DIR + File.separator + patchName)));

		//write the downloaded patch to the patch directory
		int i = bufStreamPatches.read();
		int part =0;
		while (i >=0) {
			bufOutStreamPatches.write(i);
			i = bufStreamPatches.read();
		}
		//close import and export buffered stream
		bufStreamPatches.close();
		bufOutStreamPatches.close();
	}
    
    /** returns always null, as the system module doesn't need any exports for a configuration. 
     * @param confName Name of all configuration to export
     * @param ci Attributes from the current conversation
     * @return null
     */
    public DatatypeHandler[][] getExportData (String confName, ControlInfo ci) 
    throws MultiplicityException, ElementNotFoundException, SyntaxException, SemanticException, 
    IOException, ConfigFileException, Exception {
        // This module provides no export data, so the result is always null and callers must
        // handle null.
        return null;
    }
    
    /**getting the default language elem, English is set if none is configured
     * @param ci control info
     * @throws ExitCodeException 
     * @throws IOException 
     * @throws ForbiddenCommandException 
     * @throws ConfigFileException 
     * @throws MultiplicityException 
     * @throws LanguageElemNotFoundException 
     * @throws JDOMException 
     * @throws ElementNotFoundException 
     * @return default language elem
     */
    public static String getDefaultLanguage (ControlInfo ci) throws ExitCodeException, IOException, ForbiddenCommandException, ConfigFileException, MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException {
        // Reading also writes: when no default language is stored, "English" is saved and
        // committed, so later calls find the stored value.
        String defaultLanguage;
        
        SystemConfigHandler systemConfigHandler = new SystemConfigHandler (ci);
        defaultLanguage = systemConfigHandler.getValue ("defaultLanguageElem");

        //ok, we don't have a specified default language, so use the english one
        if (Helper.isBlank (defaultLanguage)) {
            systemConfigHandler.setValue ("defaultLanguageElem", "English", ci);
            systemConfigHandler.commitConfigHandler (ci);
            defaultLanguage = "English";
        } 
        return defaultLanguage;
    }
    
    /** Fills the linkedlist of register cards of the system pages
     * @param systemPageName must be in the format: [XXX].jsp
     * @param languageSession The Language session 
     * @param hasHddConfiguration if true, only the common settings card is shown
     * @return LinkedList of RegisterCards
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws ConfigFileException
     * @throws ForbiddenCommandException
     * @throws IOException
     * @throws JDOMException
     * @throws LanguageElemNotFoundException
     */
    public LinkedList getCardList (String systemPageName, LanguageSession languageSession, boolean hasHddConfiguration) throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException {
        //buildHeaderLinks
        RegisterCard registerCard;
        // The common-settings card always comes first; the other cards follow in this fixed order
        // only when hasHddConfiguration is false.
        LinkedList cardList = new LinkedList();

            registerCard = new RegisterCard (languageSession.getText ("commonSettings"),
								     "index.jsp",
								     false, true);
            // Matching is exact and case-sensitive, so only the bare page name, such as
            // "index.jsp", marks a card as selected; a null page name throws NullPointerException.
            if (systemPageName.equals ("index.jsp"))
                registerCard.selected = true;
            cardList.add (registerCard);        
        
        	// With a disk configuration present, the list holds only the common-settings card.
        	if (!hasHddConfiguration) {
        		
        	    registerCard = new RegisterCard (languageSession.getText ("syslogs"),
						     "syslog.jsp",
						     false, true);
			    if (systemPageName.equals ("syslog.jsp"))
			        registerCard.selected = true;
			    cardList.add (registerCard);        
					   
        	
					    // The damaged-files card follows the syslog card, and the disk card comes
					    // last.
					    registerCard = new RegisterCard (languageSession.getText ("damagedFiles"), 
									     "crashedFiles.jsp",
									     false, true);
					    if (systemPageName.equals ("crashedFiles.jsp"))
					        registerCard.selected = true;
					    cardList.add (registerCard);        
    
					    	registerCard = new RegisterCard (languageSession.getText ("hddConfig"), 
									     "hdd.jsp",
									     false, true);
					    if (systemPageName.equals ("hdd.jsp"))
					        registerCard.selected = true;
					    cardList.add (registerCard);        
					
        	}
        
        return cardList;
    }
    
    /** Fills the linkedlist of register cards of the update pages
     * @param systemPageName must be in the format: [XXX].jsp
     * @throws ElementNotFoundException
     * @throws LanguageElemNotFoundException
     * @throws JDOMException
     * @throws IOException
     * @throws ForbiddenCommandException
     * @throws ConfigFileException
     * @throws MultiplicityException
     * @param languageSession The Language session 
     * @return LinkedList of RegisterCards
     */
    public LinkedList getUpdateCardList (String systemPageName, LanguageSession languageSession) throws ElementNotFoundException, MultiplicityException, ConfigFileException, ForbiddenCommandException, IOException, JDOMException, LanguageElemNotFoundException {
        //buildHeaderLinks
        RegisterCard registerCard;
        // Always returns the same two cards, version info and online update; at most one of them
        // is marked selected, by an exact match on the page name.
        LinkedList cardList = new LinkedList();

            registerCard = new RegisterCard (languageSession.getText ("versionInfo"),
								     "update.jsp",
								     false, true);
            if (systemPageName.equals ("update.jsp"))
                registerCard.selected = true;
            cardList.add (registerCard);        
        
            registerCard = new RegisterCard (languageSession.getText ("onlineUpdate"),
					     "patches.jsp",
					     false, true);
		    if (systemPageName.equals ("patches.jsp"))
		        registerCard.selected = true;
		    cardList.add (registerCard);        

        return cardList;

    }  
        
    /** saves the system settings of the request to the configuration handler
     * @param cHandler the configuration handler to which the values should be set
     * @param request HttpServletRequest to get parameters from
     * @param ci ControlInfo to allow access to the session
     * @return Vector containing the errors occured by saving those elements.
     * @throws ConfigFileException
     * @throws IOException
     * @throws LanguageElemNotFoundException
     * @throws JDOMException
     * @throws NoSuchModuleException
     * @throws VetoException
     * @throws NoEventSpecifiedException
     * @throws SyntaxException
     * @throws SemanticException
     * @throws ExitCodeException
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws ForbiddenCommandException
     */
    /**
     * Saves the heartbeat (HA) settings: the sync interface and the slave's address in the ucast
     * line, the serial port, the slave's host name (node line and hosts) and the interface map
     * (master, slave and mac of each of the rows), then commits the files.
     */
    public ErrorMsgHandler saveHeartbeatValues (HeartbeatConfigHandler handler, HttpServletRequest request, int rows, ControlInfo ci) throws ForbiddenCommandException, ExitCodeException, IOException, ConfigFileException, ElementNotFoundException, MultiplicityException {
        // Each value is taken from the request unchanged. The serial-port parameter is trimmed and
        // therefore must be present in the request, or trim throws NullPointerException.
        handler.setValue (HeartbeatConfigHandler.SYNC_IF_ELEM, request.getParameter (HeartbeatConfigHandler.SYNC_IF_ELEM), ci);
        handler.setValue (HeartbeatConfigHandler.SER_ELEM, request.getParameter (HeartbeatConfigHandler.SER_ELEM).trim (), ci);
        handler.setValue (HeartbeatConfigHandler.HOSTS_LINE, request.getParameter (HeartbeatConfigHandler.SLAVEIP) + "\t" + request.getParameter (HeartbeatConfigHandler.SLAVENAME), ci);
        handler.setValue (HeartbeatConfigHandler.SLAVENAME, request.getParameter (HeartbeatConfigHandler.SLAVENAME), ci);
        handler.setValue (HeartbeatConfigHandler.SLAVEIP, request.getParameter (HeartbeatConfigHandler.SLAVEIP), ci);
        // Interface rows are numbered from 1 to rows in the form and stored at indexes 0 to
        // rows-1; each line has the form "master\tslave\tmac".
        String[] lines = new String[rows];
        for (int i = 1; i <= rows; i++) {
            lines[i - 1] = request.getParameter (HeartbeatConfigHandler.MASTER_IF_ELEM + "_1_" + i) + "\t" + request.getParameter (HeartbeatConfigHandler.SLAVE_IF_ELEM + "_1_" + i)
                + "\t" + request.getParameter (HeartbeatConfigHandler.MAC_IF_ELEM + "_1_" + i);
        }
        handler.setInterfaceValues (lines, ci);
        // All values are committed together after the interface lines are set. The result is null
        // on every path, so the only way an error is reported is an exception.
        handler.commitHandler (ci);
        return null;
    }

    public Vector saveSystemValues (SystemConfigHandler cHandler, HttpServletRequest request, ControlInfo ci) throws VetoException, NoSuchModuleException, NoEventSpecifiedException, JDOMException, LanguageElemNotFoundException, IOException, ConfigFileException, ExitCodeException, ElementNotFoundException, MultiplicityException, ForbiddenCommandException, SyntaxException, SemanticException {
        // No element is ever added to this vector, so the result is always empty and failures
        // arrive as exceptions.
        Vector errorArr = new Vector();
        
        // The new name has to be compared with the stored one before the setValue below overwrites
        // it; the sysName parameter must be present, or equals throws.
        String newSysName = ((ServletRequest)request).getParameter ("sysName");
        //test whether the hostname has changed
        if (!newSysName.equals (cHandler.getValue ("sysName"))) {
            LinkedList parametersToPass = new LinkedList();
            parametersToPass.add (newSysName);
            // The SysnameChanged event gets the new name as its only parameter and fires before
            // any system value is set or committed.
            EventHandler.fireEvent ("system", "SysnameChanged", parametersToPass, ci);
            // the heartbeat (HA) settings name this node by its host name
            HeartbeatConfigHandler heartbeat = new HeartbeatConfigHandler (ci);
            heartbeat.setValue (SystemConst.SYSNAME_CHANGED, newSysName, ci);
            heartbeat.commitHandler (ci);
        }
        cHandler.setValue ("sysName", newSysName, ci);
        cHandler.setValue ("domain", ((ServletRequest)request).getParameter ("domain"), ci);
        cHandler.setValue ("zoneinfo", ((ServletRequest)request).getParameter ("zoneinfo"), ci);
        
        cHandler.setValue ("logMailElem", ((ServletRequest)request).getParameter ("logMailElem"), ci);
        cHandler.setValue ("defaultLanguageElem", ((ServletRequest)request).getParameter ("defaultLanguageElem"), ci);
        cHandler.setValue ("mailIntervall", ((ServletRequest)request).getParameter ("mailIntervall"), ci);
                
        // The update schedule is set from three parameters at once: the automatic-update flag, the
        // day and the time.
        cHandler.setUpdateValue (((ServletRequest)request).getParameter ("automaticUpdate"),
        ((ServletRequest)request).getParameter ("updateDay"),
        ((ServletRequest)request).getParameter ("updateTime"),
        ci);
        
        // Changing of the webinterface port
        String oldPort;
        String newPort;
        
        //getting the old port from the SystemConfigHandler
        oldPort = cHandler.getWebinterfacePort();
        newPort = ((ServletRequest)request).getParameter("port");
        cHandler.setWebinterfacePort (((ServletRequest)request).getParameter("port"), ci);

        // The configuration is committed before the firewall changes and the restart, so the new
        // settings are stored first.
        cHandler.commitConfigHandler (ci);
        
        //removing old firewall rule and adding new one
        if (!newPort.equals(oldPort)) {
            //removing old firewall rule
            if (Firewall.existsRule ("ANY", "LOCAL", "", "", "", oldPort, "TCP", "", "ACCEPT", "1", ci)) {
                Firewall.removeRule ("ANY", "LOCAL", "", "", "", oldPort, "TCP", "", "ACCEPT", "1", ci);
            }
            
            //adding new one firewall rule
            Firewall.insertRule ("ANY", "LOCAL", "", "", "", newPort, "TCP", "", "ACCEPT", "1", Helper.getAutoGeneratedComment (ci), ci);
            // Runs the firewall script after the rule edit.
            Firewall.executeScript (ci);
            // Marks the session so that later requests can see the port was changed.
            if (!Helper.isWindows())
                ci.getSession().setAttribute("changedPort", "true");
            
            //restart jetty so that the new port is used
        	if (!OperatingSystemInfo.isOSWindows()) {
        		try {
						// A failing restart command is ignored and the method still returns
						// normally.
						Command.executeCommand (SystemConst.CMD_RESTART_JETTY, true, ci, null);
        		} catch (ExitCodeException e) {}
	        } else {
	        	Debug.println("restarting jetty and print out new link");	
	        }
        }
        
        return errorArr;
    }

    public ErrorMsgHandler saveCrashedFileValues (int cardID, CrashFileHandler  currentFileHandler, HttpServletRequest request, ControlInfo ci) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
        // Reads the "file" column of card cardID from the request and passes it to the crash-file
        // handler; the result is always null.
        currentFileHandler.setOverviewValue (Helper.getValueArrOfRequest (request, cardID, new String[] {"file"}, "", false, 1), ci);
        return null;
    }
    
    public boolean savePatchFileValues (int cardID, UpdateConfigHandler currentPatchFileHandler, HttpServletRequest request, ControlInfo ci) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
        // Reads the "patchRemove" column of card cardID and returns the boolean that the patch
        // handler's setOverviewValue produces.
        return currentPatchFileHandler.setOverviewValue (Helper.getValueArrOfRequest (request, cardID, new String[] {"patchRemove"}, "", true, 1), ci);
    }

    /** sets the new password for the root user
     * @param request HttpServletRequest to get parameters from
     * @param ci ControlInfo to allow access to the session
     * @throws IOException 
     * @throws ForbiddenCommandException 
     * @throws ConfigFileException 
     * @throws ExitCodeException 
     * @return Errors occured on saving those values.
     * 
     */
    public ErrorMsgHandler savePasswordValues (HttpServletRequest request, ControlInfo ci) throws IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException {
        // A null result means success; a non-null handler holds the translated errors for the
        // page.
        ErrorMsgHandler errorHandler = new ErrorMsgHandler ();
        
        // Both password fields must be present in the request, and the second must equal the first
        // exactly; otherwise the "passNotEqual" error is added and the password is left unchanged.
        String dom0 = ((ServletRequest)request).getParameter ("newPassword1");
        if (!dom0.equals (((ServletRequest)request).getParameter ("newPassword2"))) 
            errorHandler.addTranslatedError (null, "passNotEqual");
            
        //check for errors   
        if (errorHandler.size () > 0)
            return errorHandler;
        else {

            if (!OperatingSystemInfo.isOSWindows()) {
            	// The root password changes only on non-Windows systems and only when no error was
            	// recorded.
            	Pam.changeUserPass ("root", dom0);
            } else {
            	Debug.println("changing the password of the root");
            	
            }
        }
        
        return null;
    }
        
    /** gets the system hostname (ssh hostnames are not taken in consideration)
     * @throws MultiplicityException 
     * @throws LanguageElemNotFoundException 
     * @throws JDOMException 
     * @throws ElementNotFoundException 
     * @throws IOException 
     * @throws ForbiddenCommandException 
     * @throws ExitCodeException 
     * @throws ConfigFileException 
     * @return the system hostname
     */
    public static String getSystemName () throws MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException, IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException {
        // Uses the SystemConfigHandler constructor that takes no arguments, so no ControlInfo is
        // needed.
        return new SystemConfigHandler ().getValue ("sysName");
    }
    
    /** choose if the system should reboot, shutdown a.s.o.
     * @param choice the choice that the user made for the next step
     * @return index value
     */
    public int reactOnButton (String choice) {
        // reset choice
        if (choice.startsWith ("reset")) {
            // Choices are matched by prefix, in the order written here. Return codes: -1 shows the
            // start button, 1 and 2 show the shutdown and reboot confirmations, 3 shows the
            // options list, 4 and 5 carry out a confirmed shutdown or reboot, 6 changes the
            // password, and 7 prepares the disk. A null choice throws NullPointerException.
            shutdown = null;
            return -1;
        } 
        //show shutdown confirmation
        else if (choice.startsWith ("shu")) {
            // Any choice beginning with "shu" records a pending shutdown; a later "submit" turns
            // it into 4.
            shutdown = "shutdown";
            return 1;
        } 
        //show reboot confirmation
        else if (choice.startsWith ("reb")) {
            // For example, "reboot" returns 2 and stores "reboot"; the next "submit" returns 5 and
            // clears the field, so a second submit returns 3.
            shutdown = "reboot";
            return 2;
        } 
        //user has submitted its choice
        else if (choice.startsWith ("submit")) {
            //check, if there have been an error
            //or the user didn't choose one option for sure
            if (shutdown != null) {
                //its a shutdown
                if (shutdown.equals ("shutdown")) {
                    // The pending choice is cleared before the action code is returned, so each
                    // confirmation is acted on once.
                    shutdown = null;
                    return 4;
                }
                //its a reboot
                else if (shutdown.equals ("reboot")) {
                    shutdown = null;
                    return 5;
                }
                //its an prepare hdd        
                else if (shutdown.equals ("prepare")) {
                    shutdown = null;
                    return 7;
                }
            }
            //show the list with shutdown options
            return 3;
        } 
        //change password
        else if (choice.startsWith ("changePassword")) {
            // Returns 6 without touching the pending choice.
            return 6;
        }
        //prepare hdd
        else if (choice.startsWith ("hdd")) {
            // Unlike shutdown and reboot, this returns 7 at once without a confirmation step, and
            // it leaves "prepare" pending for a later submit.
            shutdown = "prepare";
            return 7;
        }
            
        // no choice was chosen, show just the Start button
        return -1;
    }
    
    /** reboots the system 
     * @param ci ControlInfo to allow access to the session
     * @throws ExitCodeException 
     * @throws IOException 
     * @throws ConfigFileException 
     * @throws ForbiddenCommandException 
     */
    
    public void rebootSystem (ControlInfo ci) throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
        if (OperatingSystemInfo.isOSWindows()) {
        	System.out.println("System.rebootSystem - OK");
        } else {
        	// A failing command throws ExitCodeException, which skips the reset below and leaves
        	// the pending choice in place.
        	Command.executeCommand ("/sbin/reboot", true, ci, null);
        }
        shutdown = null;
    }
    
    /** shut down the system.
     * @param ci ControlInfo to allow access to the session
     * @throws ExitCodeException 
     * @throws IOException 
     * @throws ConfigFileException 
     * @throws ForbiddenCommandException 
     */

    public void shutdownSystem (ControlInfo ci) throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
        if (OperatingSystemInfo.isOSWindows()) {
        	System.out.println("System.shutdownSystem - OK");
        } else {
        	// As in rebootSystem, the pending choice is cleared only when the command returns
        	// normally.
        	Command.executeCommand ("/sbin/halt", true, ci, null);
        }
        shutdown = null;
    }
    
    /** Start the prepare hdd script.
     * @param ci ControlInfo to allow access to the session
     * @param freeSpace the disk to prepare, "nodisk" if none
     * @throws ConfigFileException 
     * @throws ForbiddenCommandException 
     * @throws IOException 
     * @throws ExitCodeException 
     */
    
    public void prepareHdd (ControlInfo ci, String freeSpace) throws ConfigFileException, ForbiddenCommandException, ExitCodeException, IOException  {
        
        if (OperatingSystemInfo.isOSWindows()) {
    		System.out.println("System.prepareHdd - OK!");
        } else {
        	// The NODISC_VALUE selection skips preparation entirely, but the pending choice is
        	// still cleared below.
        	if (!freeSpace.equals (HddConfigHandler.NODISC_VALUE)) {
	        	try {
		            HddConfigHandler hddConfigHandler;
		            
		            hddConfigHandler = new HddConfigHandler(ci);
		            
		            // The last argument is 1 when the handler allows swap and 0 otherwise. A
		            // freeSpace value D produces the argument "/dev/ide/host0/bus0/D 1" or
		            // "/dev/ide/host0/bus0/D 0".
		            if (hddConfigHandler.isSwapPossible(freeSpace)) {
		            	Command.executeCommand (SystemConst.CMD_PREPARE_HDD + " " + "/dev/ide/host0/bus0/" + freeSpace + " 1", true, ci, null);	
		            } else {
		            	Command.executeCommand (SystemConst.CMD_PREPARE_HDD + " " + "/dev/ide/host0/bus0/" + freeSpace + " 0", true, ci, null);	
		            }
		            
	        	} catch (ExitCodeException e) {
	    	        //the prepare hdd command could not be successfully executed
	        	} catch (NumberFormatException nfe) {
	        		//errors while preparing the disk are ignored
	            } catch (FileNotFoundException fnfe) {
	            	//same
	    	    } catch (ElementNotFoundException enfe) {
	    	    	//same
	    	    } catch (ForbiddenCommandException enfe) {
	    	    	//same
	    	    } catch (ConfigFileException enfe) {
	    	    	//same
	    	    } catch (IOException enfe) {
	    	    	//same
	    	    } catch (MultiplicityException me) {
	    	    	//same
	    	    } catch (LanguageElemNotFoundException lenf) {
	    	    	//same
	    	    } catch (org.jdom.JDOMException je) {
	    	    	//same
	        	}
        	}
        }
        // Cleared on every path, including a skipped disk and an ignored failure.
        shutdown = null;
    }
    
    /** saves the harddisk value
     * 
     * @param hddConfigHandler the handler for the harddisk configuration
     * @param ci ControlInfo to allow access to the session
     * @param hddActivated defines if the hdd should be used or not
     * @throws IOException 
     * @throws SyntaxException 
     * @throws SemanticException 
     * @throws ForbiddenCommandException 
     * @throws ConfigFileException 
     * @throws VetoException 
     * @throws NoSuchModuleException 
     * @throws NoEventSpecifiedException 
     * @throws ExitCodeException 
     * @throws ElementNotFoundException 
     * @throws MultiplicityException 
     * @throws LanguageElemNotFoundException 
     * @throws JDOMException 
     * @return errors which occured during the save process.
     */
    public ErrorMsgHandler saveHddValues (HddConfigHandler hddConfigHandler, ControlInfo ci, String hddActivated) throws ExitCodeException, NoEventSpecifiedException, NoSuchModuleException, ElementNotFoundException, MultiplicityException, IOException, VetoException, ConfigFileException, ForbiddenCommandException, SemanticException, SyntaxException, IOException, JDOMException, LanguageElemNotFoundException {
        // Only passes the value to the handler; nothing is committed here, and the result is
        // always null.
        hddConfigHandler.setHddValue (hddActivated);
        
        return null;
    }
    
	/**
	 * @param shutdown the chosen shutdown action
	 */
	public void setShutdown (String shutdown) {
		// Lets a caller set a pending action, such as "prepare", which the next "submit" in
		// reactOnButton acts on.
		this.shutdown = shutdown;
	}    
    
	/** Checks, if the Cobion License is still valid.
	 * @param ci ControlInfo to allow access to the session
	 * @return always true
	 */
    public static boolean checkCobionLicense (ControlInfo ci) {
    	// Returns true without checking anything; ci is not read.
    	return true;
    }

	/** Returns the expiration date of the cobion license.
	 * @param ci ControlInfo to allow access to the session
	 * @return Expiration Date of the Cobion License
	 */
    public static String getCobionExpirationDate (ControlInfo ci) {
    	// Returns a constant string without reading ci.
    	String expirationDate = "1.1.2000_cobion";
    	
    	return expirationDate;
    }
    
    /** Uploads the specified kaspersky license and checks if its valid.
     * @param licenseName the name of the license file that will be uploaded
     * @param uploadTempDir the (temporary) directory in which the license file has been uploaded
     * @param ci ControlInfo to allow access to the session
     * @return true, if the license is ok, otherwise false
     */
    public static boolean uploadKasperskyLicense (String licenseName, String uploadTempDir, ControlInfo ci) {
    	File oldKey;
    	boolean valid;
    	
		try {
			// On non-Windows systems, existing keys are deleted before the new key is copied in.
			// listFiles returns null for a missing directory, and the loop then throws, which the
			// catch below turns into false.
			if (!OperatingSystemInfo.isOSWindows()) {
		        //removing all other keys
		        File dirListing[] = (new File (KASPERSKY_LICENSE_PATH)).listFiles();
		        
		        for (int count = 0; count<dirListing.length; count++) {
					// Deletes a file when ".key" occurs after its first character, so "a.key" and
					// "a.key.bak" are removed but a file named ".key" is kept.
					if (dirListing[count].getName().indexOf (".key") > 0) {
						dirListing[count].delete();
					}		    		    	
		        }
			}
        	
	        //copy the uploaded license to the original location
	        if (!Helper.isBlank(licenseName)) {
			    Helper.copyFile ( new File (uploadTempDir + licenseName),
			    		new File (KASPERSKY_LICENSE_PATH + licenseName), true);
	        }
	        
	        // An invalid license is turned into an exception so that it leaves through the same
	        // catch as I/O errors and yields false.
	        valid = checkKasperskyLicense (ci);
	        if (valid) {
	        	return true;
	        } else {
	        	throw new Exception();
	        }


		} catch (Exception e) {
			oldKey = new File (KASPERSKY_LICENSE_PATH + licenseName);
			
			return false;
		}
    }

	/** Returns the expiration date of the kaspersky license.
	 * @param ci ControlInfo to allow access to the session
	 * @throws IOException 
	 * @throws ForbiddenCommandException 
	 * @throws ExitCodeException 
	 * @throws ConfigFileException 
	 * @return Expiration Date of the Kasperky License
	 */
    public static String getKasperskyExpirationDate (ControlInfo ci) throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {
    	String expirationDate = "";
    	String kasperskyOutput;
    								
    	if(!OperatingSystemInfo.isOSWindows()) {
    			// The license viewer runs twice, once in the validity check and once to read the
    			// date, and only a valid license gets a date.
    			boolean valid = checkKasperskyLicense(ci);
    			if (valid) {
    				kasperskyOutput = Command.executeCommand ("/system/content/kav/bin/licenseviewer -s", false, ci, null);
    				// Takes token 6 of the output split on newlines, then token 2 of that line
    				// split on colons, trims it and keeps the first 10 characters. A value shorter
    				// than 10 characters makes substring throw StringIndexOutOfBoundsException.
    				expirationDate = Helper.getToken (Helper.getToken (kasperskyOutput, "\n", 6), ":", 2).trim();
    				expirationDate = expirationDate.substring(0, 10);
    			} else {
    				expirationDate = "";
    			}
    		
    	} else {
    		//Debug only
    		expirationDate = "1.1.2005";
    	}
        
    	
   	
    	return expirationDate;
    }
    
	/** Checks, if a valid Kasperksy license is set up on the system
	 * @param ci ControlInfo to allow access to the session
	 * @throws IOException 
	 * @throws ForbiddenCommandException 
	 * @throws ExitCodeException 
	 * @throws ConfigFileException 
	 * @return true, if Kasperky is active, fase otherwise
	 */
    public static boolean checkKasperskyLicense (ControlInfo ci) throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException {
    	// Starts as valid and becomes invalid only through the marker test below.
    	boolean valid = true;
    	String kasperskyOutput;
    	
    	if(!OperatingSystemInfo.isOSWindows()) {
    		try {
    			// A non-zero exit of the license viewer counts as no valid license instead of
    			// propagating.
    			kasperskyOutput = Command.executeCommand ("/system/content/kav/bin/licenseviewer -s", false, ci, null);
    		} catch (ExitCodeException e) {
    			//an error exit of the license viewer counts as no valid license
    			return false;
    		}
    	} else {
    		//Debug only
    		kasperskyOutput = KASPERSKY_LICENSE_NOT_PRESENT;
    	}
        
    	// The license is invalid if the not-present or expired marker appears anywhere, or if the
    	// license-type text is missing or starts at index 0. Output that contains the type text
    	// after other text and neither marker is valid.
    	if ((kasperskyOutput.indexOf (KASPERSKY_LICENSE_NOT_PRESENT) >= 0)
    			||(kasperskyOutput.indexOf (KASPERSKY_LICENSE_EXPIRED) >= 0)
    			|| !(kasperskyOutput.indexOf (KASPERSKY_CORRECT_LICENSE_TYPE) > 0)) {
    		valid = false;
    	}

    	return valid;
    }
        
	/** Uploads the specified Gibraltar license and checks if it is correct.
	 * @param licenseName the name of the license file that will be uploaded
	 * @param uploadTempDir the (temporary) directory in which the license file has been uploaded
	 * @param ci ControlInfo to allow access to the session
	 * @throws CommercialLicenseInvalidException If the license is invalid
	 * @return true, if the license is valid
	 */
    public static boolean checkGibraltarLicense (String licenseName, String uploadTempDir, ControlInfo ci) throws CommercialLicenseInvalidException {
    	// Stays null until a non-blank name is given; a blank name skips the whole block and
    	// returns false.
    	String destPath = null;
    	boolean valid = false;
		try {
			File oldLicence;
			if(!Helper.isBlank(licenseName)){
				destPath = ConfigFile.getGibraltarLicensePath();
	
				//copy license file to the license location and remove the old one
				if( !licenseName.equals("license.key") ){
					oldLicence = new File (destPath + "license.key");
					if( oldLicence.exists() ) oldLicence.delete();
				}
				
			    Helper.copyFile (new File (uploadTempDir + licenseName),
						   new File (destPath + "license.key"), true);
				
				
				// A non-null result from Authentication.checkLicense(true) means the copied
				// license.key is accepted.
				if( Authentication.checkLicense(true) != null ){ //checks if the license.key is valid
					
					// execution of all necessary commands after upload of the license file
					Debug.println("starting execution after license upload");
					if (!OperatingSystemInfo.isOSWindows()) {
					    Debug.println("executing killall");
					    // Sends HUP to the glc processes and waits 500 ms before the forwarding
					    // switches are rewritten.
					    Command.executeCommand ("killall -HUP glc", true, ci, null);
					    Thread.sleep(500);
					    Debug.println("creating file ipv4");
					    File forwardingFileV4 = new File(IPV4_FORWARDING);
					    if (forwardingFileV4 != null)
					    	forwardingFileV4.delete();
					    // Each proc file is deleted, recreated with Helper.createNewGibFile and
					    // then written with "1".
					    Helper.createNewGibFile(IPV4_FORWARDING);
					    File file = new File (IPV4_FORWARDING);
					    FileWriter fw = new FileWriter (file);
						fw.write ("1");
						fw.close ();
						Debug.println("creating file ipv6");
					    File forwardingFileV6 = new File(IPV6_FORWARDING);
					    if (forwardingFileV6 != null)
					    	forwardingFileV6.delete();
					    Helper.createNewGibFile(IPV6_FORWARDING);
					    File fileV6 = new File (IPV6_FORWARDING);
					    FileWriter fwV6 = new FileWriter (fileV6);
						fwV6.write ("1");
						fwV6.close ();
						Debug.println("ready with execution");
					    
					} else {
						Debug.println("executing command ... killall -HUP glc");
						Debug.println("executing command ... echo 1 > /proc/sys/net/ipv4/ip_forward");
						Debug.println("executing command ... echo 1 > /proc/sys/net/ipv6/conf/all/forwarding");
					}
					
			    	Debug.println("everything's fine");
			    	return true;
				} else {
					// A rejected license is turned into a generic exception so that the catch
					// below deletes the copied license.key.
					throw new Exception();
				}
			}

		} catch (CommercialLicenseInvalidException cpe) {
			// Rethrown before the generic handler, so this exception reaches the caller and the
			// cleanup below does not run for it.
			throw cpe;
		} catch (Exception e) {
	    	Debug.println(e.toString());
		    
			//there is no valid license and cleanup must be done
			File oldLicence = new File (destPath + "license.key");
			// Removes the license.key that was just copied, leaving no license file in place after
			// a failed check.
			oldLicence.delete();
		}
        
        // valid is never set to true, so every path that gets here returns false; success is only
        // the return at the end of the accepted branch.
        return valid;
    }
    
    /** request temp license from server
     * @param request HTTP request that should be parsed
     * @param ci ControlInfo that should be parsed 
     * @return true, if the license has been downloaded and stored
     * @throws Exception if the request or storing of the license fails
     */
    public boolean requestTempLicense (HttpServletRequest request, ControlInfo ci) throws Exception {
    
    	    Debug.println ("requesting temp license");
    		String version = Helper.getGibraltarVersion();
    		String clientEmail = ((ServletRequest)request).getParameter("emailElem");
    		String clientName = ((ServletRequest)request).getParameter("nameElem");;
    		// The query carries the version, the email and the name. Only spaces are replaced,
    		// with %20, so "Jane Doe" becomes "Jane%20Doe".
    		String serverParameterText = "version=" + version + 
    									 "&email=" + clientEmail + 
    				 					 "&name=" + clientName;
    		
    		//replace spaces by %20 to make the name valid to the server
    		serverParameterText = Helper.replaceAllStrings(serverParameterText, " ", "%20");
    		
    		// Uses the first Ethernet interface that Network reports; an empty list throws
    		// ArrayIndexOutOfBoundsException. Colons become "x", so "00:11:22:33:44:55" is sent as
    		// "00x11x22x33x44x55".
    		String mac = new Network().getEthernetInterfaceList(ci, false)[0].macAddress;
    		mac = Helper.replaceAllStrings(mac, ":", "x");
    		
    		String serverWithPort = "http://updates.example/getTempLicense.php?" + serverParameterText + "&mac=" + mac;
    		URL entryUrl = new URL (serverWithPort);
    		URLConnection servletConnection = entryUrl.openConnection();
    		// The current license file is sent as the request body, with its lines joined without
    		// line breaks, in the same way as in downloadSinglePatch.
    		servletConnection.setDoOutput(true);
    			
			//Creating input stream to readout the license.key file to send it to the server
			File servletOutput = new File (ConfigFile.getConfigDir() + "gibraltar/license.key");
			BufferedReader licenseInputBufferReader = new BufferedReader (new FileReader (servletOutput));
			BufferedWriter serverOutput = new BufferedWriter (new OutputStreamWriter (servletConnection.getOutputStream()));
			
			//write data to the server
			String fileLineServer = "";
			while ((fileLineServer = licenseInputBufferReader.readLine()) != null) {
				//puts the license.key file in the output stream to the server
				serverOutput.write(fileLineServer);
			}
			// The request body is closed before the response is read, which HttpURLConnection
			// requires.
			serverOutput.close();
			licenseInputBufferReader.close();
			
			//reading the license data sent back by the server
			String licenseFileString;
			String lastLine = "";
			licenseFileString = ConfigFile.getConfigDir() + "gibraltar" + File.separator + "license.key";
			String licenseResponseLine;

			BufferedReader licenseResponseReader = new BufferedReader (new InputStreamReader (servletConnection.getInputStream()));
			// The response is first written to license.key.new, so the installed license is
			// replaced only after the whole response has been read.
			BufferedWriter licenseOutputStream = new BufferedWriter (new FileWriter (ConfigFile.getConfigDir() + "gibraltar/license.key" + ".new"));
			String licenseOutputLine ="";
			// Lines are written without separators, and the last line is kept for the check below.
			while ((licenseResponseLine = licenseResponseReader.readLine()) != null) {
				licenseOutputStream.write(licenseResponseLine);
				lastLine = licenseResponseLine;
			}
			//a last line of one character means that no temp license was returned
			if (lastLine.length() == 1)
				return false;
			licenseOutputStream.close();
			licenseResponseReader.close();
			

			Debug.println ("copy file from " + licenseFileString + ".new" + " to " + licenseFileString);
			// Copies the new file over license.key, then runs Authentication.checkLicense(true).
			// Its result is not used, so the method returns true whenever no exception occurred.
			Helper.copyFile (new File (licenseFileString + ".new"), new File (licenseFileString), true);
			Authentication.checkLicense(true);

			return true;
    }
    
}
