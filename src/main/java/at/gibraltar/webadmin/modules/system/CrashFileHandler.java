/*
 * Lists the regular files in the crash subdirectory of the config directory once, when the handler
 * is built, and keeps their names and absolute paths in two parallel lists. The list size gives
 * the number of rows shown, getValue maps an indexed id to a file name, and setOverviewValue
 * deletes every listed file whose name is not among the submitted values. Files added to the
 * directory later are seen only by a newly built handler.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

public class CrashFileHandler implements ConfigHandler {
	public final static String CRASH_DIR	= "crash";
	
	public final static String FILE			= "file";
	public final static String ERROR		= "error";
	public final static String FROM_EMAIL	= "fromMail";
	public final static String DAMAGED_FILE = "damagedFile";
	
	/**
	 * Index i of allFiles and index i of allPaths always describe the same file, since both are
	 * filled together in the constructor and never changed.
	 */
	private LinkedList allFiles = new LinkedList();
	private LinkedList allPaths = new LinkedList();
	private ControlInfo ci;
	
	public CrashFileHandler(ControlInfo ci) throws ConfigFileException, FileNotFoundException, IOException{
		this.ci = ci;
		String crashDir = ConfigFile.getConfigDir() + CRASH_DIR;		
		
		File crashDIR = new File(crashDir);
		File files[] = crashDIR.listFiles();		
		// listFiles returns null when the directory is missing or unreadable, and the null check
		// then leaves both lists empty.
		for (int i = 0; files != null && i < files.length; i++){
			if (files[i].isFile()){
				allFiles.add(files[i].getName());
				allPaths.add(files[i].getAbsolutePath());
			}
		}
	}
	
	public int getNrOfConnections(){
		return allFiles.size();
	}
	
	public void setOverviewValue(String allValues[],ControlInfo ci) throws ConfigFileException, IOException,MultiplicityException,ForbiddenCommandException {	
		// unchecked checkBoxes
		LinkedList allCheckedFiles = Helper.convertArrToList(allValues);
		for (int i = 0; i < allFiles.size(); i++){
			// A file is kept only if its exact name appears among the submitted values, so an
			// empty submission deletes every listed file.
			if (allCheckedFiles.contains((String) allFiles.get(i))){
				// file was selected, do nothing
			} else { 
				// file unselected, delete it
				File damagedFile = new File((String) allPaths.get(i));
				// A file removed since the constructor ran is logged rather than deleted.
				if (damagedFile.exists())
					damagedFile.delete();
				else {
					ErrorLog.log("File " + damagedFile.getAbsolutePath() + " does not exist in the damagedFiles - can not delete");
				}
			}
		}	
	}
	
	public String getValue(String id) throws ExitCodeException, ElementNotFoundException,MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
		if (id.startsWith(FILE)){			
			int pos = Helper.getElementIndex(id);
			// The element index is treated as 1-based, so an index of 1 reads the first listed
			// file.
			return (String) allFiles.get(pos-1);
		} else if (id.equals(DAMAGED_FILE)){
			String filePath = (String) ci.getSession().getAttribute(CrashFileHandler.FILE);
			// Keeps only the text after the last separator; with no separator, lastIndexOf gives
			// -1, so the whole string is returned.
			String filename = filePath.substring(filePath.lastIndexOf(File.separator)+1,filePath.length());
			return filename;
		}
		return null;
	}
	
	public String getValueRangeInHtml(String id) throws IOException, JDOMException, LanguageElemNotFoundException {
		StringBuffer ret = new StringBuffer();
				
		return ret.toString();
	}
	
	public String getDefaultValue(String id) throws ElementNotFoundException,MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
		return null;
	}
	

}
