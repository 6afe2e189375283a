package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.access.AccessConstants;
import at.gibraltar.webadmin.base.access.AccessMode;
import at.gibraltar.webadmin.base.access.ModuleNotFoundException;
import at.gibraltar.webadmin.base.access.UserNotFoundException;
import at.gibraltar.webadmin.base.authentication.Authentication;
import at.gibraltar.webadmin.base.authentication.AuthenticationException;
import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.language.LangConst;
import at.gibraltar.webadmin.base.language.Language;
import at.gibraltar.webadmin.base.language.LanguageSession;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.ModuleInfo;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.JDOMException;

/**
 * Class:	ControlInfo
 * 
 * Needs:	nothing
 *
 * Method: 	Parses the Servlet Path and request variables and sets
 * 			certain variables accessible to all the servlets that instantiate
 * 			this class. needs to be instantiated before anything else in the
 *          servlet. retrives all http requets variables and fills out a ci
 *          with accessor methods.
 *****************************************************************************/
public class ControlInfo {
	
	// flag for the first authentication
	public static boolean firstAuth=false;
	
	public static final String FORM				= "form";			//sesatter: a FormHandler for storing form data
	public static final String HANDLER			= "handler";		//sesatter: the name of a handler method
	public static final String REDIR			= "redir";			//reqatter: URL to redirect browser to
	public final static String MSG				= "msg";			//reqatter: simple feedback message
	public static final String ERR_MSG			= "errMsg";			//reqatter: error message
	public static final String SUCCESS_MSG	= "successMsg";	//reqatter: success message
	public static final String LOGIN_REDIRECT	= "loginRedirect";	//reqatter: URL to redirect browser to after login
	public static final String SESSION_LOGIN_REDIRECT	= "sessionLoginRedirect";	//sesatter: URL to redirect browser to after login
	
	
	public static final String SAVED			= "saved";			//reqatter: string to indicate something was saved
	public static final String SAVE_SUCCESS 	= "saveSuccessful";
	
	public static final String BROWSER_BUTTON_REDIRECT = "browserRedirect";//reqatter: redirecting back if browser back was used
	public static final String RELOAD_PAGE			   = "reloadPage";//reqatter: reloading the page wo repeating a post request.
	public static final String LINK			= "link";			//parameter/reqatter
	public static final String USER			= "user";			//session attribute
	public static final String PASS			= "pass";			//session attribute
	public static final String RESTART_INTERFACE	= "restartInterface";		//reqatter
	public static final String NEW_IP				= "newIP";				//reqatter
	public static final String KEY_EXPIRED			= "keyExpired";					//reqatter
	public static final String JAVASCRIPT			= "javascript";					//reqatter
	public static final String WORK_LINK  		    = "workLink";

	public static final String LOGIN_PAGE  		    = "loginPage";

	public static final String TIME_STAMP		    = "timestamp";
	public final static String SUPPORT_MAIL = "support@vendor.example" ;

	public static final String FAKE_SUBMIT_BUTTON = "fakeSubmitButton";
	public static final String COMMERCIAL_ERR_MSG = "commercialErrMsg";

	public static final String CRASH_MSG = "crashMsg";
	public static final String ADD_CRASH_MSG = "addCrashMsg";

	public static final String FILE = "file";
	public static final String MODULE_PART = "modulePart";

	public static final String UNKNOWN_FILE = "unknownFile";
	public static final String UNKNOWN_COMMAND = "unknownCommand";

	public static final String DELETE = "delete";
	public static final String CREATE_FROM_DEFAULT = "createFromDefault";
	/**
	 * Instance Variable: 	section
	 * 
	 * Type:		String
	 * 
	 * Description:  abbreviation of the section in which the module resides,e.g. user_management
	 * 				 
	 * 
	 ***************************************************************************/
	
	private String section;
	
	/**
	 * Instance Variable: 	module
	 * 
	 * Type:		String
	 * 
	 * Description:  abbreviation of the module to which this servlet belongs,e.g. inhouse_landline
	 * 				 
	 * 
	 ***************************************************************************/
	private String module;
	
	private String modulePart;
	private String user;
	private String pass;
	private String file;
	/**
	 * Instance Variable:   LockingMsg  
	 * 
	 * Type:		String
	 * 
	 * Description:  message shown if access to a module is locked
	 * 
	 * 
	 ***************************************************************************/
	private String lockingMsg="";
	
  /**
   * Instance Variable:   request
   * 
   * 
   * Description:   holds the request
   * 
   * 
   ***************************************************************************/
	private HttpServletRequest request;
  /**
   * Instance Variable:   response
   * 
   * 
   * Description:   holds the response
   * 
   * 
   ***************************************************************************/
	private HttpServletResponse response;
  
   /**
	* Instance Variable:   parameter
	* 
	* Type:		String
	* 
	* Description:   rests of the http parameter that are sent from the client
	*             
	* 
	* 
	***************************************************************************/	
	private String parameter;  
		
  /**
   * Instance Variable:   accessMode
   * 
   * Type:		String	 
   * 
   * Description: "w" for read and write access, "r" for read access only
   *             
   **************************************************************************/

  private String   accessMode;
	
  /**
   * Instance Variable:   directorypath
   * 
   * Type:		String	 
   * 
   * Description: for access of /images/ dir from any level of module
   *             
   * 
   * 
   ***************************************************************************/
  private String   directoryPath;
  
  private HttpSession session;
  
   public  LanguageSession langSession;
	private Language        langObj;
   
	private String helpFileKey;
   
	// allows to disable the auth check in the 
	// constructor
	public boolean authCheck = true;
  
	private final void init(HttpServletRequest request , HttpServletResponse response , boolean authentication)
	throws AuthenticationException , 
		JDOMException ,
		IOException ,
		ConfigFileException , 
		ModuleNotFoundException ,
		UserNotFoundException , 
		Exception {
		String servletPath = request.getRequestURI();
		//load module info
		ModuleInfo.init();
		//init Language Constants
		LangConst.init(false);
		parseModule(servletPath);
       
		// make sure a form bean (used for form submit) is in the session
		if(request.getSession().getAttribute(FORM) ==  null){
			request.getSession().setAttribute(FORM,new FormHandler());
		}
    
		//fill ci with navigation data
		this.request = request;
		this.response = response;
		session = request.getSession();
	
		// set the global reference to this ci
		Control.ci = this;
	
		// reset the help file key on initialisation
		this.helpFileKey = null;
  
		// grab the user and pass from the session - if we have something
		this.user = (String) request.getSession().getAttribute(USER);
		this.pass = (String) request.getSession().getAttribute(PASS);
		
		
		setCurrent();
		
		// authenticate only if requested
		if (authentication){
			checkAuthentication();
			Authentication.checkModule(module);
		}
		
		// changes the accessMode accordingly
		checkAccessMode();
		
		setLangSession();
	}
 
	
	private final void parseModule(String servletPath){
		StringTokenizer st = new StringTokenizer(servletPath,"/");
		if( st.countTokens()==1 ){
			module = null;
			return;
		}
		module = Helper.getToken(servletPath, "/" , 1);
	}
	
	/**
	 * Method : checkCommand()
	 * 
	 * Params :	nothing
	 * 
	 * Throws: 	ForbiddenCommandException
	 * 
	 * Returns: 	Nothing
	 * 
	 * Description: At the moment used to check whether or not it is allowed
  	 				for the user to process a command. This functionality has
					been introduced by the functionality that one can view
					a certain module, yet not change anything.
					It depends on the mode that has been set in ci.
	*****************************************************************************/ 
   
	public void checkCommand() throws ForbiddenCommandException {
		if(!accessMode.equals("w")) {
			String msg = new StringBuffer().append("Forbidden Command in ").append(section).append("/").append(module).append("/").toString();
			msg = new StringBuffer().append(msg).append(modulePart).append(" from user ").append(user).toString();
			throw new ForbiddenCommandException(msg, msg);
		}
	}
  
	private final void setLangSession()
	throws JDOMException,IOException, ConfigFileException{
		langObj= new Language ();
		if(session.getAttribute("language") == null) {
			langSession=new LanguageSession();       
		} else {
			langSession = (LanguageSession)session.getAttribute("language");
		}
		if(langSession.getLanguage().equals(new String())) {
			langSession.setLanguageObject(new Language());
			try {
				langSession.setLanguage(SystemModule.getDefaultLanguage(this));
			} catch (Exception e) {
				ErrorLog.log(e);
			}
		}  
	
		//set language variable
		if(request.getParameter("lang") != null) {
			int languageIndex = setLanguage();
			if(languageIndex >= 0 && languageIndex < langSession.getLanguages().length) {
				langSession.setLanguage(langSession.getLanguages()[languageIndex]);
			}
		}
		session.setAttribute("language",langSession);
	}
	
	/**
	 * Method sets global reference to the name of the help file key of 
	 * the current page rendered.
	 * Should normally not be called from within modules. That value is usually set by the 
	 * layout module when loading the layout.xml file.
	 *  
	 * @param name to associate with the current help key of this page
	 */
	public void setHelpFileKey(String name) {
		this.helpFileKey = name;
	}
	
	/**
	 * Returns a previously set helpkey value 
	 * @return help file key of the current page 
	 */
	public String getHelpFileKey() {
		return this.helpFileKey;
	}	
   
	public LanguageSession getLangSession() {
		return langSession;
	}
  
	public HttpSession getSession() {
		return session;
	}
   
	private final int setLanguage(){
		int languageIndex=0;
		if(request.getParameter("lang") != null) {
			try {
				languageIndex=Integer.parseInt(request.getParameter("lang"));
			} catch (NumberFormatException e) {
				languageIndex=-1;
			}
		}
		return languageIndex;
	}
   
   
   /**
    * Sets accessMode to the user's access to the module: "r" where the access file grants
    * read access only, else "w" (a page outside the modules too).
    * 
    *************************************************/
   private final void checkAccessMode()
	throws ModuleNotFoundException , UserNotFoundException ,
		Exception{
    	this.accessMode = "w" ;
    	try {
    		if (module != null && AccessConstants.READ.equals(AccessMode.getAccess(user, module)))
    			this.accessMode = AccessConstants.READ;
    	} catch (ModuleNotFoundException e) {
    		// a page outside the modules
    	}
	}
   
   
   
   public String getLockingMsg(){
    	return lockingMsg;
   }
   
	//checks whether the user is authenticated for accessing this servlet
	private final void checkAuthentication()
	throws KeyExpiredException , AuthenticationException ,  
	IOException , SessionExpiredException , ConfigFileException,
	CommercialLicenseInvalidException  {
		if(!Authentication.authenticate(this.user , this.pass , request, false)){
			throw new AuthenticationException();
		}    
	}
   
   
   //create string variable that is needed to get i.e. link to /images/....
   //whenever the servletpage is inside of modules.
   
   private final void createDirectoryPath(int fileDepth){
	   directoryPath = "";
	   for(int i=0;i<fileDepth;i++){
		   directoryPath = directoryPath + "../";
	   }
   }
   
   
   //sets rest of http parameter, leaving out the "lang" parameter
   private final void setParameter(){
	   this.parameter = new String();
	   if(request.getParameter("lang") != null) {
		   String parameterName = new String();
		   Enumeration parameterEnumerate = request.getParameterNames() ;

		   while(parameterEnumerate.hasMoreElements()){
			   parameterName = (String) parameterEnumerate.nextElement() ;
			   if(!parameterName.equals("lang")) {
				   parameter = parameter + parameterName+ "=";
				   parameter = parameter + request.getParameter(parameterName) + "&";
			   } 
		   }
	   } else {
		   this.parameter = request.getQueryString();
	   }
   }
   
   
   //fills instance variables from ci
   private final void setCurrent()
	throws JDOMException , IOException , ConfigFileException , Exception{
   
	    this.section="";
	    this.module="";
		this.modulePart="";
		this.file="";
		 
	    
		String servletPath = request.getServletPath();
		setParameter();
		StringTokenizer st = new StringTokenizer(servletPath,"/");
		createDirectoryPath(st.countTokens() -1);
		if(st.countTokens()>1){
			if(st.hasMoreTokens()){
				this.module=st.nextToken();
				if(st.hasMoreTokens() && st.countTokens()==2 ){
					this.modulePart=st.nextToken();
					this.file=st.nextToken();
				}else{
					if(st.hasMoreTokens()){
						this.file=st.nextToken();
					}
				}
			}else{
				this.file=servletPath;
			}
		}else{
			this.file=st.nextToken();
		}
		 
		 
		 
		if(request.getParameter("section")!=null){
			this.section=request.getParameter("section");
		}else{
			if(!module.equals("")){
				ModuleInfo.init();
				this.section=ModuleInfo.getSectionOfModule(module);
			}
		}
		this.modulePart=ModuleInfo.getPartOfModule(module,this.file);
   }
   
	//getter of instance variables
	
	public String getDirectoryPath(){
		return directoryPath; 
	}
	public String getSection(){
		return section;
	}
	public String getModule(){
		return module;
	}
	public String getModulePart(){
		return modulePart;
	}
	public String getFile(){
		return file;
	}
	public String getParameter(){
		return parameter;
	}  
	public HttpServletResponse getResponse(){
		return response;
	}
	public HttpServletRequest getRequest(){
		return request;
	}
	public String getMode(){
		return accessMode;
	}
	public String getUser(){
		return user;
	}
   
	public void print(){
		System.out.println("############################print#############################");
		System.out.println("section = " + section);
		System.out.println("module = " + module);
		System.out.println("modulePart = " + modulePart);
		System.out.println("file = " + file);
		System.out.println("parameter = " + parameter);
		System.out.println("mode = " + accessMode);
		System.out.println("module = " + module);
		System.out.println("#####################end print################################");
   
	}
   
	public ControlInfo(HttpServletRequest request , HttpServletResponse response) 
	throws AuthenticationException , JDOMException , 
	IOException , ConfigFileException , ModuleNotFoundException , UserNotFoundException ,
	Exception {
		this.init(request, response,authCheck);
	}
	
	public ControlInfo(HttpServletRequest request , HttpServletResponse response, boolean auth) 
	throws AuthenticationException , JDOMException , 
	IOException , ConfigFileException , ModuleNotFoundException , UserNotFoundException ,
	Exception {
		this.authCheck = auth;
		this.init(request, response,authCheck);
	}
	
	
	public ControlInfo() {
		this.accessMode = "w" ;
	}

}
