package at.gibraltar.webadmin.base.access;

import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.Pam;
import at.gibraltar.webadmin.base.authentication.TestPam;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ModuleInfo;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import java.io.File;
import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Resolves a user's access mode for a module or section from the XML access file. The precedence
 * is: user on module, user on section, group on module, group on section. All state is static and
 * shared.
 */
public class AccessMode
{	
	/**
	 * True once the access data has been initialized
	 */
	private static boolean initSuccessful = false;

	/**
	 * Initialize some values
	 */
	private final static void initialize()
		throws Exception
	{
		// The access file is loaded before the section list. initSuccessful is set only after
		// every step succeeds, so a failure is retried on the next call.
		fillArray(); 
		sections=ModuleInfo.getSectionList();
		// The result is discarded. An exception here still leaves initSuccessful false.
		ModuleInfo.getModuleList();
		initSuccessful = true;
	}
	
	/**
	 * Returns the groups the user belongs to.
	 * @param userName The name of the user
	 * @returns List The groups of the user
	 */
	private final static List getGroupList(String userName)
	{		
		if (OperatingSystemInfo.useTestAuthentication())
		{
			return TestPam.getUserGroups(userName);
		}
		else
		{
			return Pam.getUserGroups(userName);
		}
	}
	
	/**
	 * The following code is for getting the Access-Rights of Modules
	 **/
	
	/**
 	* The hashTable which caches the access modes, keyed by "user:module"
 	*/
	private static Hashtable cache=new Hashtable();
	
	/**
	 * Cache of modules
	 */
	private static List modulesCache=new LinkedList();
	
	/**
 	* Clear the cache. The access of all the Modules have to be load at new
 	**/
	public static void clearCache()
	{
		// Clearing the cache and then reloading the file means edits to the access file take
		// effect. If reloading fails, the error is only logged and the previous accessArray stays
		// in place. Sections are not reloaded.
		cache.clear();
		try
		{
			fillArray();
		}
		catch (Exception e)
		{
			ErrorLog.log(e);
		}
	}
		
	/**
	 * The accessArray contains the values of the accessFile
	 **/
	private static String[][] accessArray;

	/**
	 * Each child of the root element becomes one row of four strings.
	 */
	private final static void fillArray()
		throws Exception
	{
		// identify configFile
		String accessFile = ConfigFile.getValue(ACCESS_KEY);
	
		// load configFile
		SAXBuilder parser = new SAXBuilder();
		Document doc = parser.build(new File(accessFile));
	
		Element root = doc.getRootElement();
		List list = root.getChildren();
		// The row width of 4 matches OBJECT_INDEX to MODE_INDEX.
		accessArray = new String[list.size()][4];
		for (int i = 0; i < list.size(); i++)
		{
			Element el = (Element) list.get(i);
			Element objectElement = el.getChild(OBJECT);
			Element userElement = el.getChild(USER);
			Element groupElement = el.getChild(GROUP);
			Element modeElement = el.getChild(MODE);
			// Missing child elements become "" so the lookups never compare against null. For
			// example, a row with a user and no group gets a group value of "".
			accessArray[i][AccessMode.OBJECT_INDEX]="";
			accessArray[i][AccessMode.USER_INDEX]="";
			accessArray[i][AccessMode.GROUP_INDEX]="";
			accessArray[i][AccessMode.MODE_INDEX]="";
			if (objectElement != null)
			{
				accessArray[i][AccessMode.OBJECT_INDEX] = objectElement.getText();
			}
			if (userElement != null)
			{
				accessArray[i][AccessMode.USER_INDEX] = userElement.getText();
			}
			if (groupElement != null)
			{
				accessArray[i][AccessMode.GROUP_INDEX] = groupElement.getText();
			}
			if (modeElement != null)
			{			
				accessArray[i][AccessMode.MODE_INDEX] = modeElement.getText();
			}		
		}

	}

	/**
 	* The access to the module moduleName for the authorized user
 	* @ returns The access
 	* @param moduleName The name of the module
 	**/
	public static String getAccess(HttpServletRequest request, String moduleName)
		 throws UserNotFoundException,  ModuleNotFoundException, Exception
	{
		// test for a User. If user == null -> no access.
		String userName = Authentication.getUserName(request);
		// A request without an authenticated user yields null.
		return getAccess(userName, moduleName);
	}
			
	/**
 	* The access to the module moduleName for the given user
 	* @ returns The access
 	* @param moduleName The name of the module
 	**/
	public static String getAccess(String userName, String moduleName)
		 throws UserNotFoundException,  ModuleNotFoundException, Exception
	{	
		// A null user means no access, and null is returned rather than an exception.
		if (userName == null)
		{
			return null;
		}
		
		if (!initSuccessful)
		{
			initialize();
		}
		// section or module 
		boolean searchModule = true;

		//test for correct user
		if (!(existsUser(userName)))
		{
			throw new UserNotFoundException("userNotFound", "'"+userName+"'.");
		}
		
		// A name that is not a module is tried as a section. In that case the module-level lookups
		// below are skipped.
		String sectionName = null;

		// is there a module
		if (!existsModule(moduleName))
		{
			// else it must be a section
			if(existsSection(moduleName))
			{
				// searching is only for sections
				searchModule = false;
				sectionName = moduleName;
			}
			else
			{
				// return exeption
				throw new ModuleNotFoundException("moduleNotFound", "'"+moduleName+"'.");
			}
		}
		else
		{
			// module exists -> search for the according section
			sectionName = ModuleInfo.getSectionOfModule(moduleName);
		}
		
		// first look for access for the authorized user
		// if the indentifieur is a module
		if (searchModule)
		{
			//Access of the user
			String mode = getUserModuleAccess(userName, moduleName);
			// The user's own entry for the module, or for one of its parent modules, wins over
			// everything else.
			if (mode != null)
			{
				// The cache key is "user:module", for example "admin:net/dns". Because
				// getUserModuleAccess checks the cache first, a mode cached from any step is
				// returned at this first step on later calls.
				cache.put(userName + ":" + moduleName, mode);			
				return mode;
			}
		}

		// if nothing was found -> test for restriction of the section
		// Access of the user
		String mode = getUserSectionAccess(userName, sectionName);
		// The user's section entry beats every group entry, even when a module was asked for.
		if (mode != null)
		{
			cache.put(userName + ":" + moduleName, mode);			
			return mode;
		}

		// test for restriction of the modules
		// if the indentifieur is a module
		if (searchModule)
		{
			// Access of the group
			mode = getGroupModuleAccess(userName, moduleName);
			// At group level only w or r count, and w wins. A group entry of n is ignored, unlike
			// a user entry.
			if (mode != null)
			{
				cache.put(userName + ":" + moduleName, mode);					
				return mode;
			}
		}

		// test for restriction of the section
		// Access of the group
		mode = getGroupSectionAccess(userName, sectionName);
		// If nothing matches, the message key noAccessFound is returned. It is not cached.
		if (mode != null)
		{
			cache.put(userName + ":" + moduleName, mode);					
			return mode;
		}

		// access nothing found
		return AccessConstants.NO_ACCESS_FOUND;
	}




	/**
 	* The user gets a List of all the sections he is accessible for, each with
 	* its access mode
 	* @ returns The listed Sections
 	**/
 	
	public static List getAcessibleSections(HttpServletRequest request)
		throws UserNotFoundException,  ModuleNotFoundException, Exception
	{		
		// Sections with a direct r or w keep that mode. Otherwise a section is listed with ACCESS
		// if any of its modules is r or w. All other sections are left out. The list is empty when
		// there is no user.
		List sectionList = new LinkedList();
		
		// test for a User. If user == null -> no access.
		String userName = Authentication.getUserName(request);
		if (userName == null)
		{
			return sectionList;
		}

		if (!initSuccessful)
		{
			initialize();
		}

		int i = 0;
		while ( i < sections.length)
		{
			String sectionName = sections[i];
			String mode = getAccess(userName, sectionName);
			// null, n and noAccessFound all lead to checking the modules of the section.
			if (mode == null || (!(mode.equals(AccessConstants.WRITE)) && !(mode.equals(AccessConstants.READ))))
			{
				// does he has access to the module in this section
				String[] modules = ModuleInfo.getModulesOfSection(sectionName);
				List modList = new LinkedList();
				int k = 0;
				while (k < modules.length)
				{
					String modName = modules[k];
					mode = getAccess(userName, modName);
					if (mode == null)
					{
							k++;
							continue;
					}
					if (mode.equals(AccessConstants.WRITE) || mode.equals(AccessConstants.READ))
					{
						// One readable module is enough for the section to be listed.
						sectionList.add(new AccessInfo(sectionName, AccessConstants.ACCESS));
						// we don't have to look for further modules
						break;
					}
					k++;
				}
			}
			else
			{
				sectionList.add(new AccessInfo(sectionName, mode));
			}
			i++;
		}
		return sectionList;
	}


	/**
	 * Lists every module from ModuleInfo.getModuleList() whose mode is r or w. The list is empty
	 * when there is no user.
	 */
	public static List getAcessibleModules(HttpServletRequest request, String sectionName)
		throws UserNotFoundException,  ModuleNotFoundException, Exception
	{
		List moduleList = new LinkedList();
		
		// test for a User. If user == null -> no access.
		String userName = Authentication.getUserName(request);
		if (userName == null)
		{
			return moduleList;
		}

		if (!initSuccessful)
		{
			initialize();
		}
		
		String[] modules = ModuleInfo.getModuleList();
		int i = 0;
		while ( i < modules.length)
		{
			String moduleName = modules[i];
			String mode = getAccess(userName, moduleName);
			if (mode != null)
			{
				if (mode.equals(AccessConstants.WRITE) || mode.equals(AccessConstants.READ))
				{
					moduleList.add(new AccessInfo(moduleName, mode));
				}
			}
			i++;
		}	
		
		return moduleList;
	}

	/**
 	* TODO: Implement sorted List
 	*/
	private static final List sortList(List list)
	{
		new TreeSet(new AccessInfoComparator());
		
		

		return list;
	}

	
	/**
 	* Returns a List of all SubModules of a Module. 
 	**/	
	public static List getAcessibleSubModules(
		HttpServletRequest request,
		String moduleName)
		throws UserNotFoundException,  ModuleNotFoundException, Exception
	{
		// No access check is made here. Row 0 of moduleParts holds names and row 1 holds links at
		// the same index. A blank name or null parts gives an empty list.
		LinkedList list=new LinkedList();
		
		if (Helper.isBlank(moduleName))
			return list;
		
		String[][] moduleParts = ModuleInfo.getModuleParts(moduleName);
	
		if (moduleParts != null)
		{
			for (int i = 0; i < moduleParts[0].length; i++)
			{
				AccessInfo accessInfo = new AccessInfo();
				accessInfo.setName(moduleParts[0][i]);
				accessInfo.setLink(moduleParts[1][i]);
				// every sub module gets write access
				accessInfo.setAccessMode(AccessConstants.WRITE);
				list.add(accessInfo);
			}
		}
		return list;
	}

	/**
 	* Returns a List of all the modules to the level. It will go thru the
 	* original List and the return a List that contains only Modules to that
 	* level
 	**/
	private static final List getModuleLevel(List list, int level)
	{
		// Names deeper than level are lifted to their ancestor at that depth, and shallower names
		// are dropped. For example, at level 1, "a/b/c" becomes "a/b" and "a" is dropped. The
		// HashSet does not keep input order.
		Iterator it = list.iterator();
		HashSet newSet = new HashSet();
		int modulesToDeleted = 0;
		while (it.hasNext())
		{
			AccessInfo accessInfo = (AccessInfo) it.next();
			String accessInfoName = accessInfo.getName();
			int numberOfSubModules = getNumberOfSubModules(accessInfoName);
			if (numberOfSubModules >= level)
			{
				while (numberOfSubModules > level)
				{
					accessInfoName = getParentModule(accessInfoName);
					numberOfSubModules = getNumberOfSubModules(accessInfoName);
				}
				newSet.add(
					new AccessInfo(accessInfoName, accessInfo.getAccessMode()));
			}			
		}
		return new LinkedList(newSet);
	}
	
	/**
 	* Test for User
 	* @returns true if the user exists else false
 	**/
	private final static boolean existsUser(String userName)
	{
		if (OperatingSystemInfo.useTestAuthentication())
		{
			return TestPam.existsUser(userName);
		}
		else
		{
			return Pam.existsUser(userName);
		}

	}

	/**
	 * Test for Module
	 * @returns true if the module exists else false
	 */
	private final static boolean existsModule(String moduleName) throws Exception
	{
		// if it is a sub-module get the upper descision
		String moduleRoot = moduleName;
		// Only the root needs to be listed. For example, "net/dns/zone" is checked as "net".
		while(isSubModule(moduleRoot))
		{
			moduleRoot = getParentModule(moduleRoot);
		}
		
		// searching for this module
		String[] modulesRoot = ModuleInfo.getModuleList();
		int i = 0;
		while (i < modulesRoot.length)
		{
			if (moduleRoot.equals(modulesRoot[i]))
			{
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Test for Sections
	 * @returns true if the Section exists else false
	 */
	private final static boolean existsSection(String sectionName)
	{
		// Search for the Section in the List of Sections
		int i = 0;
		while (i < sections.length)
		{
			if (sections[i].equals(sectionName))
			{
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Get the Access for a User
	 */
	private final static String getUserAccess(String userName, String moduleName)
		throws Exception
	{
		// first look for access for the authorized user
		//Access of the user
		String mode = getUserModuleAccess(userName, moduleName);
		if (mode != null)
		{
			return mode;
		}
		// if no access was found for a module, we have to search for the
		// section
		String sectionName = ModuleInfo.getSectionOfModule(moduleName);
		
		// Access of the userSection
		mode = getUserSectionAccess(userName, sectionName);
		if (mode != null)
		{
			return mode;
		}

		return null;
	}



	/**
	 * Returns the access for a path.
	 */
	private final static String getUserSectionAccess(
		String userName,
		String sectionName)
	{
		// Search for section user
		if ((userName != null) && (sectionName != null))
		{
			String mode = getUserObjectAccess(userName, sectionName);
			if (mode != null)
			{
				return mode;
			}
		}
		return null;
	}
			
	/**
	 * Returns the access for a module.
	 */
	private final static String getUserModuleAccess(
		String userName,
		String moduleName)
	{
		// Search in the cache
		String mode = getAccessFromCache(userName, moduleName);
		if (mode != null)
		{
			return mode;
		}
		
		// Search for user
		mode = getUserObjectAccess(userName, moduleName);
		if (mode != null)
		{
			return mode;
		}
		
		// Search for parent module user
		String parrentModule = getParentModule(moduleName);
		// The lookup walks up the hierarchy: "a/b/c" checks the cache and then the file for
		// "a/b/c", then the file for "a/b", then "a". It ends at a root, where the parent is null.
		while (parrentModule != null)
		{
			mode = getUserObjectAccess(userName, parrentModule);
			if (mode != null)
			{
				return mode;
			}
			parrentModule = getParentModule(parrentModule);
		}
		return null;
	}
	
	/**
	 * This method returns the parent Module of the Module
	 */
	private final static String getParentModule(String moduleName)
	{
		// For example, "a/b/c" gives "a/b", and "a" gives null.
		int index = moduleName.lastIndexOf(AccessConstants.MODULE_SEPARATOR);
		if (index == -1)
		{
			return null;
		}
		return moduleName.substring(0, index);
	}

	/**
	 * Test if the Module is a Submodule. Returns true if it is otherwise false.
	 * A module which is a rootModule is not a submodule.
	 */
	private final static boolean isSubModule(String moduleName)
	{
		return (moduleName.lastIndexOf(AccessConstants.MODULE_SEPARATOR) != -1);
	}	

	/**
	 * Returns the number of SubModules. Module which are rootModule have
	 * no SubModule
	 */
	private final static int getNumberOfSubModules(String moduleName)
	{
		// Counts the separators. For example, "a/b/c" gives 2 and "a" gives 0.
		int numberOfSubModules = 0;
		while (isSubModule(moduleName))
		{
			moduleName = getParentModule(moduleName);
			numberOfSubModules++;
		}
		return numberOfSubModules;
	}


	/**
	 * Tests for user in the objects
	 */
	private final static String getUserObjectAccess(
		String userName,
		String objectName)
	{
		// Search for user
		String mode = getUserAccessFromArray(userName, objectName);
		if (mode != null)
		{
			return mode;
		}
		return null;
	}


	/**
	 * Tests for access in the cache
	 */
	private final static String getAccessFromCache(
		String userName,
		String moduleName)
	{
		return (String)cache.get(userName + ":" + moduleName);
	}

	/**
	 * Tests for user in the objects
	 */
	private final static String getUserAccessFromArray(
		String userName,
		String objectName)
	{
		// accessArray is null until fillArray has succeeded once.
		if (accessArray == null)
		{
			return null;
		}

		int i = 0;
		while (i < accessArray.length)
		{
			// The first matching row wins, so with duplicate rows the file order decides. Rows
			// without a user element hold "", so they match only an empty userName.
			if(accessArray[i][AccessMode.USER_INDEX].equals(userName)
				&& accessArray[i][AccessMode.OBJECT_INDEX].equals(objectName))
			{
				return accessArray[i][AccessMode.MODE_INDEX];
			}
			i++;
		}
		return null;
	}

	/**
	 * Tests for group in the objects.
	 */
	private final static String getGroupAccessFromArray(
		String groupName,
		String objectName)
	{
		int i = 0;
		while (i < accessArray.length)
		{
			// The first matching row for the group and object wins.
			if(accessArray[i][AccessMode.GROUP_INDEX].equals(groupName) 
				&& accessArray[i][AccessMode.OBJECT_INDEX].equals(objectName))
			{
				return accessArray[i][AccessMode.MODE_INDEX];
			}
			i++;
		}
		return null;
	}

	/**
	 * Returns the best access any group of the user has to the module.
	 */
	private final static String getGroupModuleAccess(
		String userName,
		String moduleName)
	{
		// is there a accessMode for any group of the user to the current module
		// get the list of groups (the user is included in)

		if ((userName != null) && (moduleName != null))
		{
			List groupList = getGroupList(userName);
			// A null group list means no group access.
			if (groupList == null)
			{
				return null;
			}
			Iterator groups = groupList.iterator();
			List groupModeList=new LinkedList();
			
			// look for every group in the groupList if there is a Access	
			while (groups.hasNext())
			{
				String groupName = (String)groups.next();
				String mode = getGroupObjectAccess(groupName, moduleName);
				if (mode != null)
					groupModeList.add(mode);
			}
			String mode=findBestAccess(groupModeList);
			if (mode != null)
			{
				return mode;
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Returns the best access any group of the user has to the section.
	 */
	private final static String getGroupSectionAccess(
		String userName,
		String sectionName)
	{
		// get the list of groups (the user is included in)
		List groupList = getGroupList(userName);
		Iterator groups = groupList.iterator();
		List groupModeList=new LinkedList();
		
		while (groups.hasNext())
		{
			String groupName = (String)groups.next();
			String mode = getGroupObjectAccess(groupName, sectionName);
			if (mode != null)
				groupModeList.add(mode);
				
		}
				
		String mode=findBestAccess(groupModeList);
		if (mode != null)
		{
			return mode;
		}
		return null;
	}

	
	
	/**
	 * Returns write if present in the list, else read if present, else null.
	 */
	private final static String findBestAccess(List groupModeList)
	{	
		// Write is checked first, so it wins over read regardless of list order.
		if(findAccessMode(groupModeList, AccessConstants.WRITE))
			return AccessConstants.WRITE;
		if(findAccessMode(groupModeList, AccessConstants.READ))
			return AccessConstants.READ;
		return null; 
	}


	/**
	 * Tests whether the list contains the given access mode.
	 */
	private final static boolean findAccessMode(List groupModeList, String findAccessmode)
	{
		Iterator it = groupModeList.iterator();
		while (it.hasNext())
		{
			if (findAccessmode.equals((String)it.next()))
				return true;
		}
		return false;		
	}
	
			
	/**
	 * Tests for group in the objects
	 */
	private final static String getGroupObjectAccess(
		String groupName,
		String objectName)
	{
		// Search for group
		String mode = getGroupAccessFromArray(groupName, objectName);
		if (mode != null)
		{
			return mode;
		}
		return null;
	}




	// identifieur for the constants of the entry of the accessFile 

	private final static int OBJECT_INDEX = 0;
	/**
	 * These are the column positions in each accessArray row.
	 */
	private final static int USER_INDEX = 1;
	private final static int GROUP_INDEX = 2;
	private final static int MODE_INDEX = 3;	

	// name of the value to identify the correct xml-File	
	private final static String ACCESS_KEY = "accessFile";

	// name of the properties of the accessFile
	private final static String OBJECT = "authorizationObject";
	private final static String USER = "user";
	private final static String GROUP = "group";
	/**
	 * These are the child element names that fillArray reads from each entry.
	 */
	private final static String MODE = "kindOfAuthorization";

	/**
	 * Array with the sections
	 */
	private static String[] sections;
	
	
	
	/**
	 * Debugging methods prints the accessList to the the stream.
	 */
	public static void printAcessArray(PrintStream out1)
			throws Exception
	{
		// Initialization is forced so that accessArray is loaded before printing.
		if (!initSuccessful)
		{
			initialize();
		}		
		out1.println("AccessArray:");
		for (int i = 0; i < accessArray.length; i++)
		{
			out1.print(accessArray[i][OBJECT_INDEX] + ",");
			out1.print(accessArray[i][USER_INDEX] + ",");
			out1.print(accessArray[i][GROUP_INDEX] + ",");
			out1.println(accessArray[i][MODE_INDEX]);
		}		
	}

	
	public static void printCache() 
			throws Exception
	{	
		if (!initSuccessful)
		{
			initialize();
		}		

		// Now get the iterator over the entries
		Iterator it = cache.entrySet().iterator();
	
		while(it.hasNext())
		{
			Object current = it.next();
		}
	}
	
	
	
	private static final void printAccessInfoCollection(Collection col)
	{
		System.out.println("print Collection: ");
		Iterator it = col.iterator();
		
		while (it.hasNext())
		{
			AccessInfo current = (AccessInfo)it.next();
			System.out.println("CollectionElem: " + current.getName());
		}
	}

}
