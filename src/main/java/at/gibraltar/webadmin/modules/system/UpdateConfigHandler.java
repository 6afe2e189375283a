/*
 * Builds the values shown on the update pages. It reads the newest version string from a remote
 * server and compares it with the installed version. It also lists the patches the server offers
 * next to those already in the local patch directory, and deletes selected local patches.
 * initForOnlineUpdate must run before patch elements are requested or before setOverviewValue and
 * getNrOfPatches are used, because it fills patchList, patchDescriptionList and localPatchList.
 * The available-version element must be requested before CHECK_UPDATE or GET_UPDATE, because those
 * compare against the availableVersion field it stores; while that field is null, the comparison
 * always reports a difference.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;

import org.jdom.JDOMException;

/**
 * In this class are all information about pages of the update-elements.
 * 
 */
public class UpdateConfigHandler implements ConfigHandler {

	/**
	 * Only stores the ControlInfo; nothing in the body throws the declared exceptions.
	 */
	public UpdateConfigHandler(ControlInfo ci) throws ConfigFileException,
			FileNotFoundException, IOException {
		
		this.ci = ci;

	}
	
	public static final String CURRENT_VERSION = "currentVersionElem";
	public static final String AVAILABLE_VERSION = "availableVersionElem";
	public static final String CHECK_UPDATE = "checkUpdate";
	public static final String GET_UPDATE = "getUpdate";
	
	public static final String PATCH_NAME = "patchName";
	public static final String PATCH_DESCRIPTION = "patchDescription";
	public static final String PATCH_DOWNLOAD = "patchDownload";
	public static final String PATCH_REMOVE = "patchRemove";
	
	/**
	 * Relative to ConfigFile.getConfigDir(), both when listing local patches and when deleting
	 * them.
	 */
	public static final String PATCH_DIR = "gibraltar" + File.separator + "patches";
	
	/**
	 * Written only by the AVAILABLE_VERSION branch of getValue and read by the CHECK_UPDATE and
	 * GET_UPDATE branches.
	 */
	private String availableVersion;

	/**
	 * patchList and patchDescriptionList run in parallel: position i holds the name and the
	 * description from the same server line. localPatchList holds the file names found in the
	 * patch directory.
	 */
	private LinkedList patchList;
	private LinkedList patchDescriptionList;
	private LinkedList localPatchList;
	
	private ControlInfo ci;
	
	/**
	 * Method, when returns the configPage value for a given Element.
	 * 
	 */
	public String getValue(String command) throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {

		// The code treats this index as 1-based: element 3 reads list position 2 and yields the
		// field name patchDownload_1_3.
		int elemIndex = Helper.getElementIndex(command);
		
		// startsWith matches any command that begins with the key, while the three version
		// commands after it need an exact match.
		if (command.startsWith(AVAILABLE_VERSION)) {
			// Each call opens a new connection and keeps only the first response line, which is
			// both stored and returned.
			URL version = new URL("http://www.updates.example/version.php");

			URLConnection uc = version.openConnection();
			BufferedReader in =
				new BufferedReader(new InputStreamReader(uc.getInputStream()));
			
			availableVersion = in.readLine();
			in.close();
			
			return availableVersion;
		} else if (command.equals(CURRENT_VERSION)) {
			return Helper.getGibraltarVersion();
		} else if (command.equals(CHECK_UPDATE)) {
			// Text is returned only when the versions differ; when they match, control falls
			// through to the final return null.
			if (!Helper.getGibraltarVersion().equals(availableVersion)) {
				
				String checkForUpdate = ci.getLangSession().getText("checkForUpdate");
				
				String showTexts = "";
				String text = "" ;
				// Both versions are URL-encoded as UTF-8 query values; String.valueOf turns a null
				// availableVersion into the text "null".
				String link = "<a href=http://www.updates.example/changes.php?onlyLastVersion=0&htmlOutput=1&to="+ URLEncoder.encode(String.valueOf(availableVersion), "UTF-8")+"&from="+URLEncoder.encode(String.valueOf(Helper.getGibraltarVersion()), "UTF-8")+" target=_blank>" + ci.getLangSession().getText("versionCheck" )+"</a>";
				text = checkForUpdate +" "+link;
				
				return text;
			}
		
		} else if (command.equals(GET_UPDATE)) {
			if (!Helper.getGibraltarVersion().equals(availableVersion)) {
				String getUpdate = ci.getLangSession().getText("getUpdate");
				String text = "" ;
				String link = "<a href=http://www.updates.example target=_BLANK>" + ci.getLangSession().getText("getUpdateLink")+"</a>";
				text = getUpdate +" "+link;
				
				return text;
			}
			
				
		} else if (command.startsWith(PATCH_NAME)) {
			// Returns null until initForOnlineUpdate has filled the list.
			if(patchList!=null){
				return (String)patchList.get(elemIndex - 1);				
			}
		} else if (command.startsWith(PATCH_DESCRIPTION)) {
			if(patchDescriptionList!=null){
				return (String)patchDescriptionList.get(elemIndex - 1);				
			}
		}  else if (command.startsWith(PATCH_DOWNLOAD)) {
			// A patch already present locally shows the ok image; otherwise a checkbox named
			// key_1_index, valued with the index, lets the user select it.
			String patch = patchList.get(elemIndex-1).toString();
			
			if(localPatchList.contains(patch)){
				return "<div align=center><img src=\"../images/ok.gif\"></div>";
			}else{
				return "<div align=center><input type=checkbox name=\""+PATCH_DOWNLOAD+"_1_"+elemIndex+"\" value=\""+elemIndex+"\"></div>";
			}
		} else if (command.startsWith(PATCH_REMOVE)) {
			// Only locally present patches get a remove checkbox; for the rest the method returns
			// null.
			String patch = patchList.get(elemIndex-1).toString();
			
			if(localPatchList.contains(patch)){
				return "<div align=center><input type=checkbox name=\""+PATCH_REMOVE+"_1_"+elemIndex+"\" value=\""+elemIndex+"\"></div>";
			}
		}
		return null;
	}
	
	/**
	 * Loads the list of available patches from the update server and the list of
	 * patches already present in the patch-dir.
	 * 
	 */
	public void initForOnlineUpdate() throws ConfigFileException, IOException, Exception, KeyExpiredException{
		// New lists are created on every call, so repeated initialization never duplicates
		// entries.
		patchList = new LinkedList();
		patchDescriptionList = new LinkedList();
		
		// Refreshes license data before the license file is sent to the server.
		Authentication.updateLicenseData();
		
		String phpPath =  "http://www.updates.example/getAllPatches.php?";

		// The query carries the session language and the installed version, so the server can
		// tailor the patch list.
		phpPath+="language="+ci.getLangSession().getLanguage().toString();
		String myURL = phpPath+"&version="+Helper.getGibraltarVersion();

		URL version = new URL(myURL);
			
		URLConnection con = version.openConnection();
		
		// Enables writing a request body; for an HTTP connection, writing the body makes the
		// request a POST.
		con.setDoOutput(true);
		BufferedReader licenseIn =
			new BufferedReader(
				new FileReader(
					ConfigFile.getConfigDir()
						+ "gibraltar/license.key"));

		BufferedWriter out =
			new BufferedWriter(
				new OutputStreamWriter(con.getOutputStream()));
				
		String fileLine = "";
		// Lines are written without separators, so a multi-line license file is sent as one joined
		// string.
		while ((fileLine = licenseIn.readLine()) != null) {
			out.write(fileLine);
		}
		// The body must be closed before getInputStream sends the request and reads the reply.
		out.close();
		licenseIn.close();

		// retrieve the answer
		BufferedReader in =
				new BufferedReader(
					new InputStreamReader(con.getInputStream()));
		
		//response will be saved in line
		String line = "";
		String inLine="";
		while ((inLine = in.readLine()) != null) {
			// A line that is exactly "Illegal" aborts with KeyExpiredException; both server lists
			// stay empty, and localPatchList keeps its earlier value.
			if(inLine.equals("Illegal")){
				throw new KeyExpiredException();
			}
			line = line + inLine + "\n";
		}
	
		in.close();

		// StringTokenizer skips empty tokens, so blank lines add no entry. Each remaining line
		// adds its first and second ";"-separated fields, as Helper.getToken numbers them, to the
		// name and description lists.
		StringTokenizer st = new StringTokenizer(line, "\n");

		while (st.hasMoreTokens()) {
			String patch = st.nextToken();
			patchList.add(Helper.getToken(patch, ";",1));
			patchDescriptionList.add(Helper.getToken(patch, ";",2));
		}	
		
		// Refreshed after the server lists, so the download and remove markers reflect the
		// directory as it was at this call.
		localPatchList = Helper.getFilesInFolder(ConfigFile.getConfigDir()+PATCH_DIR);
	}
	
	/**
	 * Method which sets the overview value. Mainly used for removing a patch.
	 * 
	 */
	public boolean setOverviewValue(String[] allElems,
			 ControlInfo ci) throws ForbiddenCommandException,
			 ConfigFileException, IOException, MultiplicityException, ForbiddenCommandException {
		boolean atLeastOneRemoved=false;
		LinkedList myElems = Helper.convertArrToList(allElems);
		
		for(int count = 0; count < myElems.size(); count++) {
			// Each selected element is an integer index in text form; a non-numeric entry throws
			// NumberFormatException.
			int i = new Integer(myElems.get(count).toString()).intValue();
			
			// The name comes from the request field patchName_1_i. A file is deleted only if that
			// name was among the directory entries listed at initialization.
			String patch = ((ServletRequest)ci.getRequest()).getParameter(PATCH_NAME+"_1_"+i);
			if(localPatchList.contains(patch)){
				File patchToDelete = new File(ConfigFile.getConfigDir()+PATCH_DIR+File.separator+patch);
				if(patchToDelete.exists()){
					// The flag is set whenever the file existed, regardless of the boolean that
					// delete returns.
					patchToDelete.delete();
					atLeastOneRemoved=true;
				}else{
					// Reached when a name listed at initialization no longer exists on disk.
					ErrorLog.log("File "+patchToDelete.getAbsolutePath()+ " does not exist in the damagedFiles - can not delete");	
				}			
				
			}
		}

		return atLeastOneRemoved;
	}
	
	/**
	 * Method which returns the number of of available patches.
	 * 
	 */
	public int getNrOfPatches() {
		// Requires initForOnlineUpdate first, since patchList is null before that.
		return patchList.size();
	}
	
	/**
	 * No value range is offered for update elements; the result is always an empty string.
	 */
	public String getValueRangeInHtml(String command)
		throws IOException, JDOMException, LanguageElemNotFoundException {
		StringBuffer result = new StringBuffer();
		
		return result.toString();
	}
	
	/**
	 * Update elements have no default values, so this always returns null.
	 */
	public String getDefaultValue(String command)
		throws
			ElementNotFoundException,
			MultiplicityException,
			IOException,
			JDOMException,
			LanguageElemNotFoundException {
		
		return null;
	}
		

}
