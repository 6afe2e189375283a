package at.gibraltar.webadmin.modules.pptp;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.system.SystemModule;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Class implementation for config handler for single
 * pptp user.
 */
public class UserDetailConfigHandler extends BasicConfigHandler {

  /**
   * Configfile element constant for username
   */
  public final static String USER_NAME = "userNameElem";
  /**
   * Configfile element constant for ip address
   */
  public final static String USER_IP = "userIP";
  /**
   * Configfile element constant for password
   */
  public final static String USER_PASS = "userPass";
  /**
   * Configfile element constant for first password
   */
  public final static String USER_PASS1 = "userPass1";
  /**
   * Configfile element constant for reentered password
   */
  public final static String USER_PASS2 = "userPass2";
  /**
   * Configfile element constant for change password option
   */
  public final static String CHANGE_PASS = "changePass";

  /**
   * L2TP access server name
   */
  public final static String L2TP_SERVER = "gibraltar-l2tp";

  /**
   * The line of the current user
   */
  private String userContent;

  /**
   * The instance to the control info
   * within navigation.
   */
  private ControlInfo ci;

  /**
   * The current user
   */
  private String user;

  /**
   * The hostname of the server
   */
  String hostname;

  /**
   * The current password of the user
   */
  String oldPass;

  /**
   * The number of the line that contains current user
   */
  int lineNumber;

  /**
   * Indicates whether we have a new user
   * to add or not
   */
  boolean newUser = false;

  /**
   * Indicates whether we have an user for
   * l2tp or not
   */
  private boolean isL2tpUser = false;

  /**
   * Indicates whether we have an user for
   * l2tp or not
   * @return isL2tpUser boolean for l2tp usage
   */
  public boolean isL2tpUser() {
    return isL2tpUser;
  }

  /**
   * Initialize userDetailConfig
   */
  private final void init () {

    // parse all username
    for ( int i = 1; i <= super.allContent.size(); i++ ) {

      // readLine is one-based, hence the loop from 1 to size inclusive.
      String line = super.readLine( i );
      // A new user has no line to find, so the scan stops on the first pass and userContent stays
      // null with lineNumber 0.
      if ( newUser ) {
        // we have a new entry
        break;
      }

      if ( Helper.isBlank( line ) ) {
        // empty line
        continue;
      }
      // A line whose first space- or tab-separated field is "*" is a wildcard entry and never
      // counts as a user's line.
      if ( Helper.getToken( line, " \t", 1 ).equals( "*" ) ) {
        // wildcard line
        continue;
      }
      // L2TP lines are matched by user name alone, while PPTP lines below must also contain this
      // host's name.
      if (isL2tpUser){
        if ( !super.isComment( line, "#" ) ) {
          // not commented
          if ( Helper.getToken( line, " \t", 1 ).equals( user ) ) {
            // line of this username
            userContent = line;
            // The name must be the line's first field; a later match overwrites the previous one.
            lineNumber = i;
            // The password is the third field. Quotes become spaces and the result is trimmed, so
            // a quoted pw1 yields pw1.
            oldPass = Helper.getToken( line, " \t", 3 );
            oldPass = oldPass.replace( '"', ' ' ).trim();
          }

        }
      }else{

      // A PPTP line counts only if it holds the system name from SystemModule and its first field
      // is the user name.
      if ( !super.isComment( line, "#" ) ) {
        // not commented
        if ( line.indexOf( hostname ) != -1 ) {
          // line includes servername
          if ( Helper.getToken( line, " \t", 1 ).equals( user ) ) {

          userContent = line;
          lineNumber = i;
          oldPass = Helper.getToken( line, " \t", 3 );
          oldPass = oldPass.replace( '"', ' ' ).trim();

        }
      }
      }
      }
    }
  }

  /**
   * Returns the corresponding value
   * for the param with the name token
   * @param token config-file element name, the id for the needed value
   * @return value of required element
   * @throws ExitCodeException script error
   * @throws ElementNotFoundException elem not found in config file
   * @throws MultiplicityException false multiplicity in file
   * @throws IOException io error occured
   * @throws JDOMException xml parsing error occurred
   * @throws LanguageElemNotFoundException language element not found
   */
  public String getValue ( String token )
                   throws ExitCodeException, ElementNotFoundException,
                          MultiplicityException, IOException, JDOMException,
                          LanguageElemNotFoundException {

    // A new user gets null for every token, so the form starts empty.
    if ( newUser ) {
      // default values for new user
      return null;
    }
    else if ( token.startsWith( USER_PASS ) ) {
      // This branch covers userPass, userPass1 and userPass2, since all start with USER_PASS, so a
      // stored password is never returned. CHANGE_PASS and unknown tokens reach the final null.
      return null;
    }
    else if ( token.equals( USER_NAME ) ) {
      // simply return username
      return user;
    }
    else if ( token.equals( USER_IP ) ) {
      // parse and return ip address
      // or iprange
      String tokenVal = Helper.getToken( userContent, " \t", 4 );
      // The fourth field holds the IP or range. A "*" there means no entry and is reported as
      // null, not as the wildcard.
      if ( tokenVal.equals( "*" ) ) {
        // wildcard -> no entry
        return null;
      }
       else {
      return tokenVal ;
      }
    }
    else {
      return null;
      }
  }

  /**
   * Returns the default value of the given token;
   * there are no defaults, so null is returned.
   *
   * @param token    the token containing the keyword
   * @return always null
   * @throws ElementNotFoundException if token is wrong
   * @throws MultiplicityException if there is one element twice in cfgFile
   * @throws IOException if an I/O error occurred reading the defaultFile
   * @throws JDOMException if an JDOM error occurred
   * @throws LanguageElemNotFoundException if the language element could not be found
   */
  public String getDefaultValue ( String token )
                          throws ElementNotFoundException,
                                 MultiplicityException, IOException,
                                 JDOMException, LanguageElemNotFoundException {

    return null;
  }

  /**
   * Returns the value range of the given token;
   * there is none, so null is returned.
   *
   * @param token element whose value range is needed
   * @return always null
   * @throws IOException if an I/O error occurred reading the defaultFile
   * @throws JDOMException if an JDOM error occurred
   * @throws LanguageElemNotFoundException if the language element could not be found
   */
  public String getValueRangeInHtml ( String token ) 
                             throws IOException, JDOMException, LanguageElemNotFoundException {

    return null;
  }

  /**
   *This method is responsible for writing the line of the
   *current user into the chap-secrets file, either replacing
   *the existing line or adding a new one.
   *
   * @param value    contains all the elements of the user line,
   *                 separated by tabs
   * @param ci the current control info
   * @throws MultiplicityException if there are false multiplicity of elements
   * @throws ForbiddenCommandException  access denied
   */
  public void setValue ( String value, ControlInfo ci )
                  throws MultiplicityException, ForbiddenCommandException {

    // value carries tab-separated fields: name, server, password, IP. For L2TP the second field is
    // ignored and replaced by L2TP_SERVER, so "alice\tx\tpw\t*" is written as
    // "alice\tgibraltar-l2tp\tpw\t*".
    if (isL2tpUser){
      if ( !newUser) {

        // lineNumber is the line found by init and is only meaningful when init matched this user.
        super.replaceLine( lineNumber,                                     // username
          Helper.getToken(value, "\t", 1) +           "\t" + 
                                                             
                                                            // servername 
          L2TP_SERVER                             +  "\t" +
          
                                                            // password 
          Helper.getToken(value, "\t", 3)         +  "\t" +
          
                                                            // iprange  
          Helper.getToken(value, "\t", 4) );
        
      }
      else {
        // A new user's line is appended to the file.
        super.addLine(
          Helper.getToken(value, "\t", 1) + "\t" + 
                                                             
                                                            // servername 
          L2TP_SERVER                             +  "\t" +
          
                                                            // password 
          Helper.getToken(value, "\t", 3)         +  "\t" +
          
                                                            // iprange  
          Helper.getToken(value, "\t", 4) );
        }
      }
      else{
      // For PPTP the value is written exactly as given, with no field rebuilt.
      if ( !newUser) {
        // update line with new values
        super.replaceLine( lineNumber, value );
      }
      else {
      
      super.addLine( value );
      }
      }
    }


  /**
   *This method is responsible for updating the chap-secrets file
   *according to the former made changes with the corresponding
   *get- and set-methods of the modules.
   *
   * @param ci instance to the current control info
   * @throws IOException if an I/O error occurred
   */
  public void commitHandler ( ControlInfo ci )
                   throws IOException {

    // closeFile runs before commit; keep this order.
    super.closeFile();
    super.commit( ci );
  }

  /**
   * This constructor is responsible for constructing a UserDetailConfigHandler
   * object used to set and get the users details.
   *
   * @param user to get the login details for
   * @param ci the current controlinfo
   * @throws IOException               possible io errors
   * @throws ConfigFileException           if the original cf file can't be found
   * @throws MultiplicityException     false multiplicity in file
   * @throws LanguageElemNotFoundException if a language element is missing
   * @throws JDOMException             if parsing error occurred
   * @throws ForbiddenCommandException access denied
   * @throws ElementNotFoundException  an element could not be found
   * @throws ExitCodeException         script error
   */
  public UserDetailConfigHandler ( String user, ControlInfo ci )
                          throws IOException, ConfigFileException,
                                 MultiplicityException,
                                 LanguageElemNotFoundException, JDOMException,
                                 ForbiddenCommandException, ElementNotFoundException,
                                 ExitCodeException {

    super( ConfigFile.getConfigDir() + "/ppp/chap-secrets" );
    this.ci = ci;
    hostname = SystemModule.getSystemName();
    this.user = user;

    // A null user marks a new entry, so init reads nothing and setValue appends.
    if ( user == null ) {
      // we have new user
      newUser = true;
    }
    // init reads user and hostname, so it must run after both are assigned. This constructor
    // leaves isL2tpUser false, so lines are matched as PPTP.
    init();
  }

  /**
   * This constructor is responsible for constructing a UserDetailConfigHandler
   * object used to set and get the users details.
   *
   * @param user to get the login details for
   * @param ci the current controlinfo
   * @param isL2tpUser indicates whether we have an l2tp user or not
   * @throws IOException               possible io errors
   * @throws ConfigFileException           if the original cf file can't be founds
   * @throws MultiplicityException     false multiplicity in file
   * @throws LanguageElemNotFoundException if a language element is missing
   * @throws JDOMException             if parsing error occurred
   * @throws ForbiddenCommandException access denied
   * @throws ElementNotFoundException  an element could not be found
   * @throws ExitCodeException         script error
   */
  public UserDetailConfigHandler ( String user, ControlInfo ci, boolean isL2tpUser )
                          throws IOException, ConfigFileException,
                                 MultiplicityException,
                                 LanguageElemNotFoundException, JDOMException,
                                 ForbiddenCommandException, ElementNotFoundException,
                                 ExitCodeException {

    super( ConfigFile.getConfigDir() + "/ppp/chap-secrets" );
    this.ci = ci;
    hostname = SystemModule.getSystemName();
    this.user = user;

    if ( user == null ) {
      // we have new user
      newUser = true;
    }
    // This must be set before init, because init uses it to choose between the L2TP and PPTP
    // matching rules.
    this.isL2tpUser = isL2tpUser;
    init();
  }
} // end of class
