package at.gibraltar.webadmin.base.modules;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * <h2>ModuleInfo</h2>
 *
 * <p><strong>General Information:</strong><p>
 *
 * This static class holds all information about the available Modules.
 * All required data is aquired by parsing the manifest.xml of the modules.
 * It allows the access to the configuration information and also
 * to the data selection.<p>
 */
public class ModuleInfo
{
	// the module instance created by the last call of getExportData()
	static ModuleInterface          moduleInstance;

  /**
   * ConfigFile key for the module root directory. Its value is joined to module keys with no
   * separator in between, so it has to end with one.
   */
  private static final String          MODULE_KEY                      = "modulePath";
	private static final String 				 MODULE_PART_LINK_NAME 					= "name";
	private static final String 				 MODULE_PART_MAIN_LINK 					= "main_link";
	private static final String 				 MODULE_PART_ALL_SITES 					= "all_sites";
	private static final String 				 MODULE_PART 										= "modulePart";
	private static final String 				 CLASS_NAME 											= "className";
	private static final String 				 SECTION 												= "section";
	private static final String          MANIFEST_FILE              		= "manifest.xml";
	private static final String          EXPORTED_ELEMENT           		= "exportedElement";
	private static final String          DEPENDENCY                 		= "dependency";
	private static final String          RANKING                    		= "ranking";
	private static final String          ICON                       		= "icon";
	private static final String          RECEIVED_EVENT             		= "receivedEvent";
	private static final String          FIRED_EVENT                		= "firedEvent";
	private static final String          MODULE_NAME                		= "moduleName";
	private static final String          EVENT_NAME                 		= "eventName";
	private static final String          DESCRIPTION                		= "moduleDescription";
	private static String                modulePath = null;
	/**
	 * Keyed by ModuleData.moduleName. Every accessor looks modules up here, and checkModule treats
	 * a missing entry as an unknown module.
	 */
	private static Hashtable             allModules                 		= null;   // module key -> ModuleData
	/**
	 * Filled by getDirectories as it recurses. It also collects nested directories, whose keys
	 * contain File.separator.
	 */
	private static Vector                vecAllModules                  = null;
	/**
	 * Keys without a separator, added in directory order. A key is added once its manifest has
	 * been parsed.
	 */
	private static Vector                firstLevelModules              = null;   // Vector -> Strings
	private static Hashtable             allSections                    = null;   // section -> section
	/**
	 * Read by getDependencies as a cache of direct dependencies.
	 */
	private static Hashtable						 firstLevelDepDirect						= null;   // module key -> HashSet of Strings
	/**
	 * Caches the getDependentModules result per key. Entries are never refreshed after init.
	 */
	private static Hashtable						 firstLevelDepIndirect					= null;   // module key -> HashSet of Strings
  private static boolean               isInit                         = false;





  // ************************************************************************
  /**
   * This method inits all necessary Fields of the class.
   * This method has to be called before any of the other methods in this class
   *
   * @exception ConfigFileException
   * @exception IOException
   * @exception JDOMException
   */
  public static synchronized void init() throws ConfigFileException, IOException, JDOMException
  {

	  if (!isInit)
	  {
		  // The flag is set before loading. Because the lock is reentrant, a nested call from the
		  // same thread during loading returns here instead of starting over.
		  isInit=true;
		  boolean loaded=false;
		  try {
		  allSections = new Hashtable();
		  allModules = new Hashtable();

		  modulePath = ConfigFile.getValue(MODULE_KEY);

		  vecAllModules = new Vector();
		  firstLevelModules = new Vector();
		  firstLevelDepIndirect=new Hashtable();
		  firstLevelDepDirect=new Hashtable();

		  // Level 1 means only directories holding a manifest count as modules. Subdirectories
		  // below them are collected too.
		  String[] arrFiles= getDirectories(modulePath,"",1);


		  // Solange bis alle Module-Daten in den Speicher geladen wurden
		  for (int i=0;i<arrFiles.length;i++)
		    initModule(arrFiles[i]);

		  // Event Listeners anmelden
		  initEvents();
		  loaded=true;
		  } finally {
			  if (!loaded) isInit=false;
		  }
	  }
	  else
	  {
		  return;
	  }
  }

  /**
   * get the dependent first level Modules out of all Modules.
   *
   * @param a ModuleKey
   * @return a Hashset with ModuleKeys
   */
  public static HashSet getDependentModules(String moduleKey) throws NoSuchModuleException, ConfigFileException, IOException, JDOMException,Exception {

	  init();
  	// Only first-level modules are scanned, so nested module keys never show up as dependents.
  	checkModule(moduleKey);
  	HashSet hs = new HashSet();
  	if(firstLevelDepIndirect.get(moduleKey)==null) {

	  	for (int i=0;i<firstLevelModules.size();i++) {
	  		String s = (String)firstLevelModules.get(i);
	  		Iterator deps = ModuleInfo.getDependencies(s).iterator();
	  		while(deps.hasNext()) {
		  		if (((String)deps.next()).equals(moduleKey)) {
		  			hs.add(s);
	  			}
	  		}
		}
	  	// The set is cached and handed out as the same instance on later calls, so callers must
	  	// not modify it.
	  	firstLevelDepIndirect.put(moduleKey,hs);
	  	return hs;
  	} else {

  		hs = (HashSet)firstLevelDepIndirect.get(moduleKey);
  		return hs;
  	}
  }

  /**
   * get the dependent Modules recursive.
   *
   * @param a ModuleKey
   * @return a Hashset with ModuleKeys
   */
  public static HashSet getDependentModulesRec(String moduleKey) throws NoSuchModuleException, ConfigFileException, IOException, JDOMException,Exception {

	  init();
  	checkModule(moduleKey);
    HashSet result         = new HashSet();
	  LinkedList liRecursive = new LinkedList();
	  liRecursive.add(moduleKey);

	  while (!liRecursive.isEmpty()) {

		  String currentModule = (String)liRecursive.remove(0);

		  // The start key is never put into result, so it is left out even when a cycle leads back
		  // to it.
		  if(!(result.contains(currentModule)) && !(currentModule.equals(moduleKey))) { // checken ob im result-Hashset

			  result.add(currentModule);
		  }


		  Iterator it = ModuleInfo.getDependentModules(currentModule).iterator();
		  while(it.hasNext()) {

			  // Liste aufbauen wegen Rekursion
			  String module = (String)it.next();
			  // A module enters result before its dependents are queued, so each module other than
			  // the start is expanded only once and cycles end.
			  if(!(liRecursive.contains(module)) && !(result.contains(module))) { // checken ob im Linked List Liste
			  	liRecursive.add(module);
			  }
		  }
	  }
	  return result;
  }

  /**
   * get all Module tokens of the manifest.
   *
   * @param a ModuleKey
   * @return Array of String[name][main_link][all_links]
   */
  public static String[][] getModuleParts(String moduleKey) throws JDOMException,IOException,ConfigFileException{

  	init();


  	try
  	{
  		// An unknown module yields null here rather than an exception.
  		checkModule(moduleKey);
  		ModuleData moduleData = (ModuleData)allModules.get(moduleKey);

  		if (moduleData.modulePartNames != null)
  		{
  			// Rows are name, main link and all links. Column i of each row belongs to the same
  			// module part. The rows are the cached arrays themselves.
  			String[][] fRetVal= new String[3][moduleData.modulePartNames.length];
  			fRetVal[0]= moduleData.modulePartNames;
  			fRetVal[1]= moduleData.modulePartMainLinks;
  			fRetVal[2]= moduleData.allLinksOfModuleParts;
  			return fRetVal;
  		}
  		else
  		{
  			return null;
  		}
  	}
  	catch(NoSuchModuleException ex)
  	{
  		return null;
  	}

  }

  /**
   * get the name of the module part that contains the given link.
   *
   * @param a ModuleKey + String (one of the Moduleparts linknames)
   * @return the name of the module part or an empty String
   */
  public static String getPartOfModule(String moduleKey, String link) throws JDOMException,IOException,ConfigFileException{

  	String[][] RetVal=getModuleParts(moduleKey);

  	if (RetVal == null) return "";

  	// Substring match, and the first part whose all_sites text contains the link wins. An empty
  	// link matches the first part.
  	for (int i=0;i<RetVal[2].length;i++)
  	  if (Helper.nullToValue(RetVal[2][i],"").indexOf(link)!=-1)
  	    return RetVal[0][i];
  	return "";
  }

  /**
   * get the data of the given exported Element
   * @return DatatypeHandler[][]
   * @param exportName
   * @param moduleKey
   * @param controlInfo
   * @exception NoSuchElementException
   * @exception InstantiationException
   * @exception IllegalAccessException
   * @exception ClassNotFoundException
   * @exception IOException
   * @exception ElementNotFoundException
   * @exception MultiplicityException
   * @exception SyntaxException
   * @exception SemanticException
   */
  public static DatatypeHandler[][] getExportData(String exportName, String moduleKey, ControlInfo controlInfo ) throws MultiplicityException,ElementNotFoundException,IOException,ClassNotFoundException,NoSuchElementException,IllegalAccessException,InstantiationException,SyntaxException,SemanticException,NoSuchModuleException,ConfigFileException, Exception {

    init();
    checkModule(moduleKey);

    // Only names accepted by isInExportList reach the module class.
    if (!isInExportList(exportName, moduleKey)) {
      throw new NoSuchElementException("configElemNotFound");
    }

	  // A fresh instance is made on every call, so the class needs a public no-arg constructor.
	  // The static field always holds the most recent one.
	  ModuleInterface instance = (ModuleInterface) (Class.forName(((ModuleData)allModules.get(moduleKey)).className)).newInstance();
	  moduleInstance = instance;
	  return instance.getExportData(exportName, controlInfo);
  }


  /**
   * get the exportlist of the given module.
   *
   * @param moduleKey
   * @return String[] or null
   * @exception NoSuchModuleException
   */
  public static String[] getExportList(String moduleKey) throws NoSuchModuleException,Exception {
      init();
      checkModule(moduleKey);
      return((ModuleData)allModules.get(moduleKey)).exports;
  }

  /**
   * get the module's description
   * @return String the modules description
   * @param moduleKey
   * @exception NoSuchModuleException
   */
  public static String getDescription(String moduleKey) throws NoSuchModuleException, Exception
  {
	  init();
	  checkModule(moduleKey);
	  return ((ModuleData)allModules.get(moduleKey)).moduleDescription;
  }

  /**
   * get the module's ranking
   * @return int the modules ranking
   * @param moduleKey
   * @exception NoSuchModuleException
   */
  public static int getRanking(String moduleKey) throws NoSuchModuleException, Exception
  {
	  init();
	  checkModule(moduleKey);
	  return ((ModuleData)allModules.get(moduleKey)).ranking;
  }

  /**
   * get the module's icon
   * @return String the modules icon
   * @param moduleKey
   * @exception NoSuchModuleException
   */
  public static String getIcon(String moduleKey) throws NoSuchModuleException, Exception
  {
	  init();
	  checkModule(moduleKey);
  	return ((ModuleData)allModules.get(moduleKey)).icon;
  }

  // ************************************************************************
  /**
   * gets all child values of a given child name
   *
   * eg. <value>
   *       <value>first</value>
   *       <value>second</value>
   *     </value>
   *     would return a String-Array of {"first", "second"} with value as ChildName
   *
   * @param   childName       that should be searched
   * @param   parentElement   the Element whose children are searched
   * @return  String[]        with the values of the childElements, or null if there are none
   */
  private static final String[] getChildValuesByName(String childName, Element parentElement) {

    // Returns null, never an empty array, when no child matches. Callers that index [0] make that
    // tag mandatory.
    List children = parentElement.getChildren(childName);
      String values[]=new String[children.size()];

      if (children.size() != 0)
      {
        for (int i=0; i < children.size(); i++)
        {
          values[i] = ((Element)children.get(i)).getText();
        }
        return values;
      }
      else
    	  values = null;

      return values;
  }

  /**
   * Parses the manifest of a first-level module. A JDOMException yields null, and initModule then
   * leaves the module out.
   */
  private static final Document getDocument(String moduleKey) throws JDOMException
  {

	  try {
		  Document document = new SAXBuilder().build(new File(modulePath+moduleKey+"/"+MANIFEST_FILE));
		  return document;
	  }
	  catch(JDOMException e)
	  {
		  return null;
	  }
  }

  // ************************************************************************
  /**
   * returns all loaded moduleKeys
   *
   * @return  String[] with all the moduleKeys, sorted by ranking
   */
  public static String[] getModuleList() throws Exception {

    init();
    int      counter     = 0;
    String[] allKeys     = new String[allModules.size()];
    int[]    ranking     = new int[allModules.size()];

    for (Enumeration e = allModules.keys() ; e.hasMoreElements() ;) {

      String moduleKey = (String)e.nextElement();
      // Goes through getRanking, which runs init and checkModule again for every key.
      ranking[counter] = getRanking(moduleKey);
      allKeys[counter++] = moduleKey;
    }

    // Keys and rankings are filled at the same index, so Helper.sort can order keys by their
    // ranking.
    return Helper.sort(ranking, allKeys);
  }

  /**
   * returns the keys of all first level modules
   *
   * @return String[] with the module keys
   */
  private static final String[] getFirstLevelModules() {

	  String[] arrModules = new String[firstLevelModules.size()];
	  for (int i=0;i<arrModules.length;i++)
	  	arrModules[i] = (String)firstLevelModules.get(i);

	  return arrModules;
  }


  // ************************************************************************
  /**
   * returns all loaded moduleKeys of the given section
   *
   * @param   section
   * @return  String[] with all the moduleKeys
   */
  public static String[] getModulesOfSection(String section) throws Exception {

    init();
    LinkedList  sortedList = new LinkedList();
    String[] allKeys = new String[allModules.size()];
    int[]    ranking = null;


    for (Enumeration e = allModules.keys() ; e.hasMoreElements() ;) {
        ModuleData moduleData = (ModuleData)allModules.get((String)e.nextElement());
    	// The section is compared by equals, so case and spaces must match the manifest text
    	// exactly.
    	if(section.equals(moduleData.section)) {
  		  sortedList.add(moduleData.moduleName);
  	  	}
    }

    ListIterator it = sortedList.listIterator();

    ranking = new int[sortedList.size()];
    allKeys = new String[sortedList.size()];
    int counter = 0;
    while(it.hasNext()) {
  	  allKeys[counter] = (String)it.next();
  	  ranking[counter] = getRanking(allKeys[counter]);
  	  counter++;
    }

    return Helper.convertToStringArr(Helper.sort(ranking, allKeys));
  }


  /**
   * returns the section of the module
   *
   * @param   moduleKey
   * @return  String        the section, or "section not found"
   */
  public synchronized static String getSectionOfModule(String moduleKey) throws Exception {

	  init();

	  ModuleData moduleData = (ModuleData)allModules.get(moduleKey);
	  if (moduleData != null) return moduleData.section;
	  // Fixed text instead of an exception for an unknown key. Callers must compare against it.
	  return "section not found";
  }


  /**
   * returns all loaded sections
   *
   * @return  String[] with all the sections
   */
  public static String[] getSectionList() throws Exception {

  init();

	int      counter      = 0;
    // This local array shadows the static field, hence the qualified ModuleInfo.allSections. The
    // order follows Hashtable enumeration and is unspecified.
    String[] allSections = new String[ModuleInfo.allSections.size()];

    for (Enumeration e = ModuleInfo.allSections.keys() ; e.hasMoreElements() ;)
    allSections[counter++] = (String)e.nextElement();

    return allSections;
  }

  // ************************************************************************
  /**
   * returns the Modulekeys of the modules the given module depends on
   *
   * @return  HashSet with Module keys
   */

  public static HashSet getDependencies(String moduleKey) throws Exception,NoSuchModuleException {

  		init();
  		checkModule(moduleKey);
  		HashSet dependMod=null;
  		// A cached set is returned when present. Otherwise a new set is built from the manifest,
  		// empty if there are no dependency tags.
  		if((dependMod=(HashSet)firstLevelDepDirect.get(moduleKey))!=null) {
  			return dependMod;
  		}

    	dependMod = new HashSet();

    	String[] strDep=((ModuleData)allModules.get(moduleKey)).dependencies;

    	if (strDep!=null) {
    	    for (int i=0;i<strDep.length;i++)
    		  dependMod.add(strDep[i]);
   		  return dependMod;
    	} else {
   		  return dependMod;
   	  }
  }


  /**
   * get direct/indirect dependencies of a Module.
   *
   * @param ModuleKey
   * @return a HashSet of all Module keys
   */
  public static HashSet getDependenciesRec(String moduleKey) throws Exception,NoSuchModuleException  {

	init();
  	checkModule(moduleKey);
    HashSet result         = new HashSet();
	LinkedList liRecursive = new LinkedList();
	liRecursive.add(moduleKey);

	while (!liRecursive.isEmpty()) {

		String currentModule = (String)liRecursive.remove(0);
		if(!(result.contains(currentModule)) && !(currentModule.equals(moduleKey))) { // checken ob im result-Hashset

			result.add(currentModule);
		}


		// A listed dependency that is not a loaded module makes getDependencies throw
		// NoSuchModuleException and ends the walk.
		Iterator it = ModuleInfo.getDependencies(currentModule).iterator();
		while(it.hasNext()) {

			// Liste aufbauen wegen Rekursion
			String module = (String)it.next();
			if(!(liRecursive.contains(module)) && !(result.contains(module))) { // checken ob im Linked List Liste
				liRecursive.add(module);
			}
		}
	}
	return result;
  }

  /**
   * returns the fired Events of the Module
   *
   * @param   moduleKey
   * @return  String[]        the events that are fired by the Module
   */
  public static String[] getFiredEvents(String moduleKey) throws NoSuchModuleException,JDOMException,IOException,ConfigFileException {
	init();
  	checkModule(moduleKey);
  	ModuleData moduleData = (ModuleData)allModules.get(moduleKey);
    return moduleData.firedEvents;
  }

  /**
   * returns the sources of the received Events of the Module
   *
   * @param   moduleKey
   * @return  String[]        the modules whose events are received by the Module
   */
  public static String[] getReceivedEventSources(String moduleKey) throws Exception,NoSuchModuleException{

	init();
  	checkModule(moduleKey);
  	ModuleData moduleData = (ModuleData)allModules.get(moduleKey);
    return moduleData.eventSources;
  }


  /**
   * returns the received Events of the Module
   *
   * @param   moduleKey
   * @return  String[]        the events that are received by the Module
   */
  public static String[] getReceivedEvents(String moduleKey) throws Exception,NoSuchModuleException {

	init();
  	checkModule(moduleKey);
  	ModuleData moduleData = (ModuleData)allModules.get(moduleKey);
    return moduleData.receivedEvents;
  }

  /**
   * returns the main class name of the Module
   *
   * @param   moduleKey
   * @return  String          the class name of the Module
   */
  public static String getClassName(String moduleKey) throws Exception, NoSuchModuleException {

	init();
  	checkModule(moduleKey);
	ModuleData moduleData = (ModuleData)allModules.get(moduleKey);
    return moduleData.className;
  }

  // ************************************************************************
  /**
   * Checks whether all dependencies of the module are loaded modules
   *
   * @return  whether the dependencies were ok or not
   * @exception NoSuchModuleException
   */
  public static boolean checkDependencies(String moduleKey) throws Exception,DependencyException,NoSuchModuleException  {

	init();
    // The module list is built before checkModule runs, so an unknown key still costs a full sort
    // first.
    String moduleList[]  = getModuleList();
    boolean localPartial = true;
    boolean global       = true;

  	checkModule(moduleKey);

    for (Iterator iter = getDependencies(moduleKey).iterator() ; iter.hasNext() ;) {

      String keyToFind = (String)iter.next();
      // Each dependency starts as missing until it is found among the loaded keys. A module
      // without dependencies returns true.
      localPartial = false;

      for (int u=0 ; u<moduleList.length ; u++) {

        if (keyToFind.equals(moduleList[u])) {

          localPartial = true;
          break;
        }
      }

      global = global && localPartial;
    }

    return global;
  }



  // ************************************************************************
  /**
   * Checks whether the module exists and throws a NoSuchModuleException
   * if it does not
   *
   * @exception NoSuchModuleException
   */
  private static final void checkModule(String moduleKey) throws NoSuchModuleException {

	  if (allModules.get(moduleKey) == null)
		  throw new NoSuchModuleException("moduleNotExists",moduleKey);
  }

  /**
   * test if an Controlgroup is in the Exportlist of a Module
   * @return boolean true Element is in the list false else
   * @param exportName
   * @param moduleKey
   * @exception NoSuchModuleException
   */
  public static boolean isInExportList(String exportName, String moduleKey) throws NoSuchModuleException, Exception {
	init();

  	checkModule(moduleKey);

  	ModuleData mD=(ModuleData)allModules.get(moduleKey);

  	if (mD.exports==null)
  	  return false;

    for (int i=0;i<mD.exports.length;i++) {

      if (mD.exports[i].equals(exportName))
        return true;
      else {
		// Prefix match: "abc_3" is accepted by an export "abc_", because the text before the first
		// underscore equals the export minus its last character.
		if(exportName.indexOf("_") != -1 && exportName.substring(0,exportName.indexOf("_")).equals(mD.exports[i].substring(0,mD.exports[i].length()-1))) {

			return true;
		}
		// Fixe Behandlung für Gruppenbestimmung für SNMP-Tables
      }
    }
    return false;
  }

  /**
   * Collects the module keys of all module directories below the given path
   * @return String[] the keys of all modules found so far
   * @param path
   * @param key
   * @param level
   * @exception IOException
   */
  private static final String[] getDirectories(String path, String key,int level) throws IOException {



	  // Lists entry names only. Each name is turned back into a File under path below.
	  String[] strFiles = (new File(path)).list();


	for (int i=0; i<strFiles.length; i++) {
	  	boolean addToList = true;
	    File subFile = new File(path + File.separator + strFiles[i]);

	    if ((subFile.isDirectory()) &&
	    	(!(subFile.getName().equals(".metadata"))) &&
	    	(!(subFile.getName().equals("CVS"))) &&
	    	(!(subFile.getName().equals("ssh")))
	    	) {

	       // The manifest check uses path + name without a separator, so path must already end
	       // with one at level 1.
	       if(level == 1 && !(new File(path+subFile.getName()+File.separator+ModuleInfo.MANIFEST_FILE).exists())) {
	    	   addToList = false;
	       }

	       if(addToList) {
	       		// The key carries the parent keys joined by File.separator. initModule relies on
	       		// this to tell nested modules apart.
	       		vecAllModules.addElement(key+subFile.getName());
	       		 getDirectories(path + subFile.getName() + File.separator,key+subFile.getName()+File.separator,level+1);
	       }
	    }

	}



	String[] strPrimaryRet = new String[vecAllModules.size()];
	for (int i=0;i<strPrimaryRet.length;i++)
	  strPrimaryRet[i]=(String)vecAllModules.elementAt(i);
	// Returns every key collected so far, not just those below this path, because vecAllModules is
	// shared across the recursion.
	return strPrimaryRet;

  }

  // ************************************************************************
  /**
   * initializes and loads all Informations of the given module into the cache.
   * However, every call of any method getting a Information will only read from
   * the cache, so only one parse process for each Module will happen, even
   * if every bit of data is requested.
   *
   */
  private static final synchronized void initModule(String key) throws JDOMException
  {

  	String moduleKey = null;

  	Document document;
  	// Keys without a separator are first-level modules with their own manifest. Nested keys reuse
  	// a manifest selected from their path.
  	if(key.indexOf(File.separator) == -1)
	{
	  document = getDocument(key);
  		moduleKey = key;
		if (document != null)
			firstLevelModules.add(moduleKey);
	}
	else
	{
		document = getDocument(Helper.getToken(key,File.separator,1));
	}




	if (document != null) {

		ModuleData frm = new ModuleData(key);


		String[] list = null;

            // Icon
            list = getChildValuesByName(ICON,document.getRootElement());
            frm.icon = (list == null) ? null : list[0];

            list = getChildValuesByName(RANKING,document.getRootElement());
            // The ranking, className, moduleDescription and section tags are required. A missing
            // one throws NullPointerException and a non-numeric ranking throws
            // NumberFormatException, both out of init.
            frm.ranking=Integer.parseInt(list[0]);

            // Main Class
            list = getChildValuesByName(CLASS_NAME,document.getRootElement());
            frm.className= list[0];

            // Description
            list = getChildValuesByName(DESCRIPTION,document.getRootElement());
            frm.moduleDescription=list[0];

            // Section
            list = getChildValuesByName(SECTION,document.getRootElement());
            frm.section=list[0];
            if (!allSections.containsKey(frm.section))
              allSections.put(frm.section,frm.section);

            // Dependencies
            frm.dependencies =  getChildValuesByName(DEPENDENCY,document.getRootElement());

            // called classes <ControlGroup displayName="">ExportedElement</ControlGroup>
            frm.exports =  getChildValuesByName(EXPORTED_ELEMENT,document.getRootElement());


            // Events
            frm.firedEvents = getChildValuesByName(FIRED_EVENT,document.getRootElement());



            // besser ausprogramniert da 2 Tags in einem stehen (modulName, eventName)
            List eventList = document.getRootElement().getChildren(RECEIVED_EVENT);
            if(eventList.size() != 0) {
              // eventSources and receivedEvents are parallel. Each receivedEvent needs both a
              // moduleName and an eventName child.
              frm.eventSources = new String[eventList.size()];
              frm.receivedEvents = new String[eventList.size()];
              for (int i=0; i<eventList.size(); i++) {

                Element eventNode = (Element)eventList.get(i);

                frm.eventSources[i] = getChildValuesByName(MODULE_NAME,eventNode)[0];
                frm.receivedEvents[i] = getChildValuesByName(EVENT_NAME,eventNode)[0];
              }

            }



			  List partList = document.getRootElement().getChildren(MODULE_PART);

			  if(partList.size() != 0) {
			  		// Three parallel arrays indexed by part. Each modulePart needs name, main_link
			  		// and all_sites children.
			  		frm.modulePartNames=new String[partList.size()];
			  		frm.modulePartMainLinks=new String[partList.size()];
			  		frm.allLinksOfModuleParts=new String[partList.size()];

				  for (int i=0;i<partList.size();i++) {
					  Element partNode = (Element)partList.get(i);

					  frm.modulePartNames[i]=getChildValuesByName(MODULE_PART_LINK_NAME,partNode)[0];
					  frm.modulePartMainLinks[i]=getChildValuesByName(MODULE_PART_MAIN_LINK,partNode)[0];
					  frm.allLinksOfModuleParts[i]=getChildValuesByName(MODULE_PART_ALL_SITES,partNode)[0];
				  }
			  }

			  document.getRootElement().getChildren(MODULE_PART);




      // Stored under moduleName, the key every accessor and checkModule look up.
      allModules.put(frm.moduleName,frm);
	}
  }

  private static final void initEvents() {

	  Enumeration roModules = allModules.elements();

	  while(roModules.hasMoreElements())
	  {
		  ModuleData moduleData = (ModuleData)roModules.nextElement();
		  try {
	  		// Each module gets its own listener instance. A class that is not an EventListener
	  		// throws ClassCastException, which is logged, and that module receives no events.
	  		EventListener evtListener = (EventListener)(Class.forName(moduleData.className)).newInstance();

	  		String[] arrReceivedEvent = moduleData.receivedEvents;
	  		String[] arrSources = moduleData.eventSources;

	  		if (arrReceivedEvent != null)
	  		{

		  		// A source may appear for several events, so the listener is registered only once
		  		// per distinct source.
		  		Hashtable htAdded = new Hashtable();

		  		for (int i=0; i<arrReceivedEvent.length; i++) {

		  			if(htAdded.get(arrSources[i]) == null) {
			  			EventHandler.addEventListener(arrSources[i],evtListener);
		  			}
		  			htAdded.put(arrSources[i],arrSources[i]);
		  		}
	  		}
		  	} catch (Exception ex) {

		  		Debug.println("catched exception (ModuleInfo:initEvents()): "+ex.toString());
		  	}
	  }
  }

}// end of class
