/*
 * Keeps the proxy's user file of "name:password" lines, together with the Active Directory
 * settings in smb.conf, krb5.conf and the gibraltar config, and the list of AD groups. The
 * constructor opens every one of these files and loads the current authentication value and the
 * group list. Before getValue or the setters are used, a caller picks a mode: initForOverview
 * collects all user lines, and initForDetail finds the line of one user. User changes are written
 * only by commitHandler. setADAuthValues, setGroups and setGibConfValue close and commit their own
 * files at once.
 */
package at.gibraltar.webadmin.modules.httpproxy;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.LinkedList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

/**

 * Handler class for authorization Config File.
 */
public class UserConfigHandler extends BasicConfigHandler{
	/**
	 * Keys that start with the two overview names end in an element index that getValue reads with
	 * Helper.getElementIndex and treats as 1-based.
	 */
	public final static String	OVERVIEW_USER_NAME = "userName";
	public final static String OVERVIEW_USER_PASS = "userPass";
	public final static String DETAIL_USER_NAME = "userNameElem";
	public final static String USER_DETAIL_PASS1 = "userPass1";
	public final static String USER_DETAIL_PASS2 = "userPass2";

	public final static String CHANGE_PASS = "changePass";

	public final static String WINDOWS_DOMAIN = "windowsDomain";
	public final static String DOMAIN_SERVER_IP = "serverIP";
	public final static String MEMBER_IN_DOMAIN = "integratedIn";
	public final static String NO_DOMAIN_SERVER = "noDomainServer";
	public final static String DOMAIN_ADMIN = "domainAdmin";
	public final static String DOMAIN_ADMIN_PW = "domainAdminPwd";
	public final static String PRE_WIN2K_DOMAIN = "preW2kDomainName";

	/**
	 * Option values for the authentication select box. getValueRangeInHtml lists the no-auth,
	 * squid and NTLM values, each shown with a language text.
	 */
	public final static String	FO_NO_AUTH = "getpwnam_auth";
	public final static String	FO_SQUID_AUTH = "ncsa_auth";
	public final static String	FO_LDAP_AUTH = "ldap_auth";
	public final static String	FO_NTLM_AUTH = "ntlm_auth";

	public final static String	GO_BUTTON = "go";
	public final static String AUTHENTICATION_TYPE = "authentication";

	public final static String AD_GROUPS = "adGroups";

	//smb config file related fields
	private final static String SMB_CONF_REALM = "realm";
        /**
         * Keys in smb.conf. smbConfigHandler splits these lines on "=", so a line reads like
         * "realm=CORP.LOCAL".
         */
        private final static String SMB_CONF_PASSWORD_SERVER = "password server";
        private final static String SMB_CONF_WORKGROUP = "workgroup";

	//kerberos config file related fields
	private final static String KRB5_CONF_DEFAULT_REALM = "default_realm";
	/**
	 * Section headers in krb5.conf. setADAuthValues rewrites the line directly after each header,
	 * so each value line must follow its header at once.
	 */
	private final static String KRB5_CONF_LIBDEFAULTS = "[libdefaults]";
	private final static String KRB5_CONF_REALMS = "[realms]";
	private final static String KRB5_CONF_DOMAIN_REALMS = "[domain_realms]";

	/**
	 * Key in the gibraltar config under which the chosen AD group is stored.
	 */
	private final static String AD_GROUP = "USED_AD_GROUP";
	/**
	 * These paths are relative and are always appended to ConfigFile.getConfigDir().
	 */
	public final static String 					USERS_FILE = "squid"+java.io.File.separator+"users";
	
	public final static String SMB_CONF_FILE      = "samba" 		 + File.separator + "smb.conf";
	public final static String SAMBA_ADGROUPS_FILE = "samba"        + File.separator + "adgroups";
	
	/**
	 * Filled from HttpProxyHandler.getAuthValue in the constructor, and returned for any key that
	 * starts with AUTHENTICATION_TYPE.
	 */
	private String selectedAuth = "";
    /**
     * 1-based line of the user being edited, set by initForDetail. It stays at its last value, 0
     * by default, when no line matches or the user is new.
     */
    int 							lineNumber;
	/**
	 * userContent and userList run in parallel: index i holds a full user line and the name taken
	 * from that same line.
	 */
	private LinkedList 				userContent;
	private LinkedList				userList;
	private ControlInfo 			ci;
	private String 					oldUserName;
	private String 					oldUserPass;
	private boolean 				overview = false;
    boolean 						newUser = false;
	private String 					authType;
	private CommonConfigHandler 	smbConfigHandler;
	private ConfigAdapter			kerberosConfigAdapter;
	private CommonConfigHandler		confHandler;
	private LinkedList 				groups;
	private String 					domainAdmin;
	private String 					domainAdminPwd;


    /**
     * Each call appends to the lists without clearing them, so calling it twice lists every user
     * twice.
     */
    public void initForOverview()throws ConfigFileException,
                                        FileNotFoundException,
                                        IOException{
        overview = true;

        // Lines are read 1-based up to the size of the content. Blank lines and lines that are "#"
        // comments are skipped. For "alice:secret", userContent gets the whole line and userList
        // gets "alice".
        for (int i= 1; i <= super.allContent.size(); i++){
            String line = super.readLine(i);
            if (!Helper.isBlank(line))
                if (!super.isComment(line,"#")){
                    userContent.add(line);
                    userList.add(Helper.getToken(line,":",1));
                }//if is no Comment
        }//for i
    }//initForOverview

    /**
     * A null oldUserName marks a new user and skips the search. newUser is never set back to false
     * here. When several lines match, the last match sets lineNumber.
     */
    public void initForDetail(String oldUserName, String oldUserPass){
        this.oldUserName = oldUserName;
        this.oldUserPass = oldUserPass;
        if (oldUserName == null)
            newUser = true;
        overview = false;
        for (int i= 1; i <= super.allContent.size(); i++){
            String line = super.readLine(i);
            // This if covers the whole block below, so for a new user no line is examined.
            if (!newUser)
            if (!Helper.isBlank(line)){
                if (!super.isComment(line,"#")){
                    //the user name is the first field of the line
                    if (oldUserName.equals(Helper.getToken(line,":",1)))
                        lineNumber = i;
                }
            }
        }//for i
    }//initForDetail

	 /**
	  * i is 0-based, so the first user is getContentString(0).
	  */
	 public String getContentString(int i){
			return (String)userContent.get(i);
	 }//getContentString(int i)

    /**
     * returns the nummer of Users configured on the System
     */
    public int getNrOfUsers(){
        // Gives 0 until initForOverview has run, and afterwards counts only lines that are not
        // blank and not comments.
        return userContent.size();
    }//getNrOfUsers

    /**

    *gets the overview values (which are not necessarily retrieved from the primary config)
    */
    public String getValue(String key)
        throws ExitCodeException,
                ElementNotFoundException,
                MultiplicityException,
                IOException,
                JDOMException,
                LanguageElemNotFoundException ,
                ConfigFileException ,
				ForbiddenCommandException{
        int column = -1;
        // The key's index is 1-based and the lists are 0-based. A key with index 2 reads
        // userList.get(1). The password is the second ":" field of that line.
        if(overview){
            int i = Helper.getElementIndex(key);
            if (key.startsWith(OVERVIEW_USER_NAME)){
                return userList.get(i-1).toString();
            }
            if (key.startsWith(OVERVIEW_USER_PASS)){
                return Helper.getToken(userContent.get(i-1).toString(),":",2);
            }
        }//if overview
        // This is reached in both modes, so the keys below still resolve in overview mode when no
        // overview key matched.
        if (key.equals(DETAIL_USER_NAME))
            return oldUserName;
        if (key.startsWith(GO_BUTTON))
			return "<noscript><table border=0>"
        			+"<tr><td><input type=\"submit\" class=\"button_small\"  name=\"button_go\" value=\""
			        + ci.getLangSession().getText("go")+ "\"></td></tr>"
					+"</table></noscript>";
		if (key.startsWith(AUTHENTICATION_TYPE)){
			return selectedAuth;
		}
		// Takes the third space-separated token of the default_realm line. For "\tdefault_realm =
		// CORP.LOCAL" the tokens are "\tdefault_realm", "=" and "CORP.LOCAL".
		if (key.equals(WINDOWS_DOMAIN)){
			int x = kerberosConfigAdapter.getPos(KRB5_CONF_DEFAULT_REALM);
			return Helper.getToken(kerberosConfigAdapter.readLine(x), " ",3);
		}
		if (key.equals(DOMAIN_SERVER_IP)){
			int x = kerberosConfigAdapter.getPos("kdc");
			return Helper.getToken(kerberosConfigAdapter.readLine(x), " ",3);

		}
		if (key.equals(MEMBER_IN_DOMAIN)){
			// On Windows no command runs, and the answer is always the no-domain-server text.
			if (OperatingSystemInfo.isOSWindows()){
				Debug.println("executing ... /usr/bin/net ads info");
			    return ci.getLangSession().getText(NO_DOMAIN_SERVER);
			} else {
				try{
					String serverIP = getADServerIP();
					// The server value goes into a shell command line. It is only used when
					// isHostAddress accepts every character in it.
					if (!isHostAddress(serverIP)){
						return ci.getLangSession().getText(NO_DOMAIN_SERVER);
					}
					String output = Command.executeCommand("/usr/bin/net ads info -S " + serverIP ,
										       false, ci, null);
					// Parses the third line of the output and returns its second space-separated
					// token, trimmed. Empty output falls through to return null.
					if (output.length() > 0){
						return Helper.getToken(Helper.getToken(output, "\n",3)," ",2).trim();
					}
				} catch (ExitCodeException e) {
					// A failing net command is shown as no domain server rather than passed on.
					return ci.getLangSession().getText(NO_DOMAIN_SERVER);
				}
			}
		} else {
		    // The group is read only when the key is present, because getPos is 1-based and a
		    // value above 0 means found. Otherwise null is returned.
		    if (key.equals(AD_GROUPS)){
		        if (confHandler.getPos("USED_AD_GROUP") > 0){
		            return confHandler.getValue("USED_AD_GROUP");
		        }
		    }
		}
		return null;
    }//getValue
    /**

    * returns the default value of the passed fieldname; there are no default values here.
    * @param 	key	the fieldname of the default value which has to be returned
    * @return 	always null
    */
    public String getDefaultValue(String key)
        throws ElementNotFoundException,
                    MultiplicityException,
                    IOException,
                    JDOMException,
                    LanguageElemNotFoundException{
			return null;
    }//getDefaultValue(String key)

    /**

    * gets the Range of the valid String-values for an element. Method is used to
    * determine the number of values in a selectbox or radiobuttongroup.
    * @param 	key	the fieldname of the element
    * @return 	a String-representation of the ValueRange (from HTML-point of view)
    */
    public String getValueRangeInHtml(String key)
    throws  IOException,
                JDOMException,
                LanguageElemNotFoundException{

		// Builds option elements in a fixed order, each followed by a <br>.
		if (key.startsWith(AUTHENTICATION_TYPE)){
			String value = "<option value=\"" + FO_NO_AUTH  +"\">" + ci.getLangSession().getText("noAuthKey") + "</option><br>";
			value += "<option value=\"" + FO_SQUID_AUTH  +"\">" + ci.getLangSession().getText("squidAuthKey") + "</option><br>";
			value += "<option value=\"" + FO_NTLM_AUTH  +"\">" + ci.getLangSession().getText("ntlmAuthKey") + "</option><br>";
			return value;

		} else {
			if (key.startsWith(AD_GROUPS)){
			    String value = "";
			    // groups is loaded by the constructor and reloaded by setADAuthValues. An empty
			    // group file gives an empty string.
			    if (groups != null)
				    for (int i = 0; i < groups.size(); i++){
                        value += "<option value=\""+ (String)groups.get(i) +"\">"+ (String)groups.get(i) +"</option><br>";
                    }
			    return value;
			} else
				return null;
    	}
    }//getValueRangeInHtml

    /**
     * Removes from the file the line of each listed user whose name is missing from newNames. The
     * line is found again by its full text, so earlier removals do not throw off later lookups.
     * userList and userContent are not updated.
     */
    public void setOverviewValue( String[] newNames, ControlInfo ci)
    throws  MultiplicityException,
                ForbiddenCommandException{
        //we first extract our name
        LinkedList newArg = Helper.convertArrToList(newNames);
        for (int i = 0; i < userList.size(); i++){
            if (!newArg.contains((String)userList.get(i))){
                //current name has to be deleted
                int lineNr = super.getPos((String)userContent.get(i),"#");
                if (lineNr != -1)
                    super.removeLine(lineNr);
            }//if !arg.contains..
        }//for i
    }//setOverviewValue

    public void setDetailValue(String key, String value, ControlInfo ci)
            throws  IOException,
                    ForbiddenCommandException,
                    ExitCodeException,
                    ConfigFileException {
        // Uses key as the new user name and keeps the password given to initForDetail. value is
        // not used. The line written is the one initForDetail found.
        replaceLine(lineNumber, key+":"+oldUserPass);
    }

    public void commitHandler(ControlInfo ci) throws IOException{
        // The file is closed before it is committed, which is the same order every commit in this
        // class follows.
        super.closeFile();
        super.commit(ci);
    }//commitHandler

	public String getSelectedAuth(){
		return selectedAuth;
	}
	public void setSelectedAuth(String selected){
		selectedAuth = selected;
	}
	public void setAuthType(String authType){
		this.authType = authType;
	}
	public String getAuthType(){
		return authType;
	}
	
	/**
	 * The domain is upper-cased everywhere it is written. For "corp.local", smb.conf gets realm
	 * CORP.LOCAL and krb5.conf gets "\tdefault_realm = CORP.LOCAL". The line after [realms]
	 * becomes "\tCORP.LOCAL = {", and the line after [domain_realms] becomes "\t.kerberos.server =
	 * CORP.LOCAL".
	 */
	public void setADAuthValues(String key, String value, ControlInfo ci)
		throws ElementNotFoundException,
		       MultiplicityException,
		       ForbiddenCommandException,
		       IOException,
		       ConfigFileException {
            //check which element
            if (key.equals(WINDOWS_DOMAIN)){
                smbConfigHandler.setValue(SMB_CONF_REALM, value.toUpperCase(), ci);
                int x = kerberosConfigAdapter.getPos(KRB5_CONF_LIBDEFAULTS);
                kerberosConfigAdapter.replaceLine(x+1,"\tdefault_realm = "+ value.toUpperCase());
                x = kerberosConfigAdapter.getPos(KRB5_CONF_REALMS);
                kerberosConfigAdapter.replaceLine(x+1,"\t"+ value.toUpperCase() + " = {");
                x = kerberosConfigAdapter.getPos(KRB5_CONF_DOMAIN_REALMS);

                kerberosConfigAdapter.replaceLine(x+1,"\t.kerberos.server = "+value.toUpperCase());
            } else {
            if (key.equals(DOMAIN_SERVER_IP)){
                // The kdc line is taken to be the second line after [realms], just below the
                // "REALM = {" line written for the domain.
                int x = kerberosConfigAdapter.getPos(KRB5_CONF_REALMS);
                kerberosConfigAdapter.replaceLine(x+2, "\t\tkdc = "+ value);
                //set password server in samba, append if not available
                try{
                    smbConfigHandler.setValue(SMB_CONF_PASSWORD_SERVER, value, ci);
                } catch (ElementNotFoundException e) {
                    // When smb.conf has no password server line, one is inserted directly after
                    // the realm line.
                    int y = smbConfigHandler.getPos(SMB_CONF_REALM);
                    smbConfigHandler.addLine(y+1, SMB_CONF_PASSWORD_SERVER
                                                        + "="+value );
                }
            }
	    else {
		if (key.equals(PRE_WIN2K_DOMAIN)){
		    //set workgroup in samba, append if not available
		    //a dummy workgroup line is removed first
                    try{
		        // The placeholder workgroup line gets the value. An inserted fallback line keeps
		        // the value as given, without upper-casing.
                        smbConfigHandler.setValue(SMB_CONF_WORKGROUP,value.toUpperCase(), ci);
                    } catch (ElementNotFoundException e) {
                        int y = smbConfigHandler.getPos(SMB_CONF_REALM);
                        smbConfigHandler.addLine(y+1, SMB_CONF_WORKGROUP +
                                                           "="+value);
                    }
		}//if key pre win2k
	    }
            }//overall if..
	    //commit the handlers..
           kerberosConfigAdapter.closeFile();
           // Both files are committed, and the groups reloaded, after every call, even when the
           // key matched none of the cases.
           kerberosConfigAdapter.commit(ci);

           smbConfigHandler.closeFile();
           smbConfigHandler.commit(ci);

        //reload the group list
            getGroups();
    }//setADAuthValues

    /**
     * StringTokenizer skips empty tokens, so runs of newlines add no blank groups, but a line of
     * only spaces is written as an empty group after trim. The groups field is not reloaded here.
     */
    public void setGroups(String text) throws ConfigFileException, IOException , FileNotFoundException{
            //split the received string into its lines
            StringTokenizer st = new StringTokenizer(text,"\n");
            //now delete and recreate adgroups file
            File f = new File(ConfigFile.getConfigDir() + SAMBA_ADGROUPS_FILE);
	    // The old file is deleted before writing because the adapter only appends lines.
	    f.delete();
            //now write a file as the filehandler only appends files
            Helper.createNewGibFile(ConfigFile.getConfigDir() + SAMBA_ADGROUPS_FILE);
            ConfigAdapter ch = new ConfigAdapter(ConfigFile.getConfigDir() + SAMBA_ADGROUPS_FILE);
            while (st.hasMoreTokens()){
                String group =  st.nextToken().trim();
                ch.addLine(group);
            }
            ch.closeFile();
            ch.commit(this.ci);
    }//setGroups

    /**
    * reads the AD groups from the adgroups file, creating the file if needed
    */
    private final void getGroups()
                    throws FileNotFoundException,
                                    IOException ,
                    ConfigFileException {
        // The list is rebuilt on each call. The file is created if it is missing, and each line is
        // trimmed and kept, even when it is blank.
        groups = new LinkedList();
        Helper.createNewGibFile(ConfigFile.getConfigDir() + SAMBA_ADGROUPS_FILE);
        ConfigAdapter ch = new ConfigAdapter(ConfigFile.getConfigDir() + SAMBA_ADGROUPS_FILE);
        for (int i=1; i<=ch.getSize();i++){
            String name = ch.readLine(i).trim();
            groups.add(name);
        }
        ch.closeFile();
        ch.commit(this.ci);
    }//getGroups

	/**
	 * The AD group is stored in the gibraltar config only for the AD_GROUPS key. The external ACL
	 * in the proxy config is set to value for every key.
	 */
	public void setGibConfValue(String key, String value, ControlInfo ci)
		throws ForbiddenCommandException,
		       ExitCodeException,
		       ElementNotFoundException,
		       IOException,
		       ConfigFileException ,
		       SyntaxException,
		       SemanticException, MultiplicityException ,
		       LanguageElemNotFoundException ,
		       JDOMException {
                       if (key.equals(AD_GROUPS)){
			// A position above 0 means the key exists, so its value is replaced. Otherwise a new
			// "USED_AD_GROUP=value" line is added.
			if (confHandler.getPos(AD_GROUP) > 0)
			    confHandler.setValue(AD_GROUP, value, ci);
			else
			    confHandler.addLine(AD_GROUP + "="+value);
                                   confHandler.closeFile();
                                   confHandler.commit(ci);
                       }
	    HttpProxyHandler handler = new HttpProxyHandler(ci);
	    handler.setExternalACL(value);
                       handler.closeFile();
	    handler.commit(ci);
	}//set gibConf Value


	/**
	 * Gives the third token of the kdc line in krb5.conf, or "" when that token is null.
	 */
	public String getADServerIP(){
		return Helper.nullToValue(Helper.getToken(kerberosConfigAdapter.readLine(
													kerberosConfigAdapter.getPos("kdc")), " ", 3),"");
	}//getADSeverIP

	/**
	 * checks that the passed value consists only of characters used in
	 * host names and IP addresses
	 */
	private static boolean isHostAddress(String value){
		if (value == null)
			return false;
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == ':' || c == '_';
			if (!ok)
				return false;
		}
		return true;
	}//isHostAddress


    public UserConfigHandler(ControlInfo ci)
	throws IOException,
	       ConfigFileException,
	       MultiplicityException,
	       LanguageElemNotFoundException ,
	       JDOMException,
	       ForbiddenCommandException,
	       ElementNotFoundException,
	       ExitCodeException,
	       SemanticException ,
	       SyntaxException {

        // Loads the users file under the config directory into the inherited content that the init
        // methods read.
        super(ConfigFile.getConfigDir()+USERS_FILE,true);

        this.ci = ci;
		userContent = new LinkedList();
		userList = new LinkedList();
		HttpProxyHandler conf = new HttpProxyHandler(ci);
		// Reads the current authentication setting once, so a later change made elsewhere is not
		// seen by this instance.
		selectedAuth = conf.getAuthValue();

		// added functionality for ad support
		this.smbConfigHandler= new CommonConfigHandler(ConfigFile.getConfigDir()+SMB_CONF_FILE,
											   "=", ";", "\n",true, null);
		// krb5.conf lies directly in the config directory, not in a sub folder.
		this.kerberosConfigAdapter = new ConfigAdapter(ConfigFile.getConfigDir() + "krb5.conf");
		this.confHandler = new CommonConfigHandler(ConfigFile.getConfigDir() +
													"gibraltar/config",
													"=", "#", "\n",true, null);
		// Creates the adgroups file if it is missing, so the later group reads always have a file
		// to open.
		getGroups();
        }//constructor

}//UserConfigHandler
