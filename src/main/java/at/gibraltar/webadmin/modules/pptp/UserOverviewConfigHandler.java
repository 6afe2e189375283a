package at.gibraltar.webadmin.modules.pptp;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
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

import java.util.LinkedList;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Class implementation for config handler for user
 * overview
 */
public class UserOverviewConfigHandler extends BasicConfigHandler {

  /**
   * Configfile element constant for username
   */
  public final static String USER_NAME = "userName";
  /**
   * Configfile element constant for ip address
   */
  public final static String USER_IP = "userIP";

  /**
   * ANY is shown in place of the "*" wildcard in the IP field.
   */
  private final static String ANY = "ANY";

  /**
   * Secrets config handler
   */
  private CommonConfigHandler secretHandler;
  /**
   * The hostname of the server
   */
  private String hostname;

  /**
   * The list containing username content
   * of lines
   */
  private LinkedList userContent;
  /**
   * The list containing usernames
   */
  private LinkedList userList;

  /**
   *  The content of l2tp userlines
   */
  private LinkedList l2tpUsersContent;
  /**
   * The content of l2tp usernames
   */
  private LinkedList l2tpUsersList;

  /**
   * The instance to the control info
   * within navigation.
   */
  private ControlInfo ci;

  /**
   * Indicates whether we have to deal with an l2tp user
   */
  private boolean isL2tpUserlist = false;

  /**
   * Initialize userOverviewConfig
   */
  private final void init () {

    // parse all username
    for ( int i = 1; i <= super.allContent.size(); i++ ) {
      String line = super.readLine( i );

      if ( Helper.isBlank( line ) ) {
        // empty line
        continue;
      }
      // Only the first tab-separated field, trimmed, is tested for the "*" wildcard.
      if ( Helper.getToken( line, "\t", 1 ).trim().equals( "*" ) ) {
        // wildcard line
        continue;
      }
      // Each non-blank, non-wildcard line lands in at most one list: L2TP if its second field is
      // L2TP_SERVER, otherwise PPTP if it contains the host name. Both kinds are parsed whatever
      // isL2tpUserlist says.
      if ( isL2tpUser( line, i ) ) {
        // line is an l2tp user line

        if ( !super.isComment( line, "#" ) ) {
          // we have a l2tp user
          l2tpUsersContent.add( line );
          // The content and name lists are filled together, so index i of one always belongs to
          // index i of the other. setValue relies on this pairing.
          l2tpUsersList.add( Helper.getToken( line, "\t", 1 ) );
        }
      }
      else {
        // PPTP LINE
        if ( !super.isComment( line, "#" ) ) {
          // not commented
          if ( line.indexOf( hostname ) != -1 ) {
            // line includes servername
            userContent.add( line );
            // PPTP names are split on spaces or tabs, whereas L2TP names are split on tabs only.
            userList.add( Helper.getToken( line, " \t", 1 ) );
            }
          }
       
      }
    }
  }
  /**
   * Return whether a line is an l2tp user line or not
   * @param line a line to read
   * @param lineNr the number of the line
   * @return boolean <b>true</b> whether the line is an l2tp user line
   * <b>false</b> whether it isn't
   */
  private final boolean isL2tpUser( String line, int lineNr ) {

    // This is always true when called from init, which stays within the size.
    if ( lineNr <= super.allContent.size() ) {
      // Commented lines are never L2TP lines here and fall to the PPTP branch, which skips them
      // too. The server must be exactly the second tab-separated field, as in the lines
      // UserDetailConfigHandler writes.
      if ( !super.isComment( line, "#" )) {
        // not commented
        if ( Helper.getToken( line, "\t", 2 ).equals( UserDetailConfigHandler.L2TP_SERVER ) ) {
          // line includes l2tp servername
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the content of a single line
   * @param nr the number of the line
   * @return content String containing the line content
   */
  public String getContentString ( int nr ) {
    // nr is zero-based and indexes PPTP lines only.
    return ( String ) userContent.get( nr );
  }

  /**
   * Returns the number of user lines.
   * @return int number of users
   */
  public int getNrOfUsers () {
    return userContent.size();
  }

  /**
   * Returns the number of l2tp user lines.
   * @return int number of l2tp users
   */
  public int getNrOfL2tpUsers() {
    return l2tpUsersContent.size();

  }

  /**
   * Returns the corresponding value
   * for the param with the name token
   * @param token config-file element name, the id for the needed value
   * @return value of required element
   * @throws ExitCodeException         script error
   * @throws ElementNotFoundException  elem not found in config file
   * @throws MultiplicityException     false multiplicity in file
   * @throws IOException               io error occured
   * @throws JDOMException             xml parsing error occurred
   * @throws LanguageElemNotFoundException if a language element is missing
   */
  public String getValue ( String token )
                   throws ExitCodeException, ElementNotFoundException,
                          MultiplicityException, IOException, JDOMException,
                          LanguageElemNotFoundException {

    String value = "";
    // The element index is used as one-based, hence index - 1 below.
    int index = Helper.getElementIndex( token );
    // The constructor flag picks which list is read, and the other list is ignored.
    if ( isL2tpUserlist ) {
      String l2tpUserCont = ( String ) l2tpUsersContent.get( index -1 );
      
      if ( token.startsWith( USER_NAME ) ) {
        // simply return username
        return Helper.getToken( l2tpUserCont, " \t", 1 );      
      }
      else if ( token.startsWith( USER_IP ) ) {
        String tokenVal = Helper.getToken( l2tpUserCont, " \t", 4 );
        // Unlike in the detail handler, a "*" IP is shown as ANY instead of null.
        if ( tokenVal.equals( "*" ) ) {
          // wildcard -> any address
          return ANY;
        }
        else {
          return tokenVal;
        }
      }
    }
    else {
      String userCont = ( String ) userContent.get( index -1 );

      if ( token.startsWith( USER_NAME ) ) {
        // simply return username
        return Helper.getToken( userCont, " \t", 1 );
      }
      else if ( token.startsWith( USER_IP ) ) {

        String tokenVal = Helper.getToken( userCont, " \t", 4 );
        if ( tokenVal.equals( "*" ) ) {
          // wildcard -> any address
          return ANY;
        }
        else {
          return tokenVal;
        }
      }
    }
  // Any token that is neither a name nor an IP gives null.
  return null;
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
   *This method is responsible for deleting
   *all the users from the chap-secrets file that are
   *not contained in the given values.
   *
   * @param values    the usernames to keep
   * @param ci the current control info
   * @throws MultiplicityException if there are false multiplicity of elements
   * @throws ForbiddenCommandException  access denied
   */
  public void setValue ( String[] values, ControlInfo ci )
                  throws MultiplicityException, ForbiddenCommandException {

    // convert values to list
    LinkedList valList = Helper.convertArrToList( values );

    // values lists the names to keep. Every user of the selected kind not named there is removed,
    // so an empty array removes them all.
    if ( isL2tpUserlist ) {
      // l2tp userlist

      for ( int i = 0; i < l2tpUsersList.size(); i++ ) {
        if ( !valList.contains( ( String ) l2tpUsersList.get( i ) ) ) {
          // user isn't in the given values

           // user is removed from the file
           
          int lineToRemove = super.getPos( (String) l2tpUsersContent.get( i ), "#" );
          // The line is looked up from its stored content at each removal rather than by a saved
          // line number, so lines shifted by earlier removals in this loop are still found. A
          // result of -1 means no match and nothing is removed.
          if (lineToRemove != -1){
            super.removeLine( lineToRemove);
          }
      
      }   
      }
      
    }
    else {

      for ( int i = 0; i < userList.size(); i++ ) {
        if ( !valList.contains( ( String ) userList.get( i ) ) ) {
          // user isn't in the given values
          int lineToRemove = super.getPos( (String) userContent.get( i ), "#" );
          
          // user is removed from the file
         
            if (lineToRemove != -1){
              // This uses the same content lookup as the L2TP branch, and -1 leaves the file
              // unchanged.
              super.removeLine( lineToRemove);
            }
          
        }
      }
    }
  }

  /**
   * Returns the list with the l2tpUsers.
   *
   * @return LinkedList with user.
   */
  public LinkedList getL2tpUsersList () {

    // This returns the field itself, so changes made by the caller affect later setValue calls.
    return l2tpUsersList;
  }

  /**
   * This constructor is responsible for constructing a UserOverviewConfigHandler
   * object used to set and get the overview details of the different users.
   *
   * @param ci             the control info
   * @throws IOException               possible io errors
   * @throws ConfigFileException           if the original cf file can't be found
   * @throws MultiplicityException     false multiplicity in file
   * @throws LanguageElemNotFoundException if a language element is missing
   * @throws JDOMException             if parsing error occurred
   * @throws ForbiddenCommandException access denied
   * @throws ElementNotFoundException  an element could not be found
   * @throws ExitCodeException         script error
   */
  public UserOverviewConfigHandler ( ControlInfo ci )
                            throws IOException, ConfigFileException,
                                   MultiplicityException,
                                   LanguageElemNotFoundException, JDOMException,
                                   ForbiddenCommandException,
                                   ElementNotFoundException, ExitCodeException {

    // This reads the same chap-secrets file as UserDetailConfigHandler.
    super( ConfigFile.getConfigDir() + "/ppp/chap-secrets" );
    this.ci = ci;
    hostname = SystemModule.getSystemName();
    // The lists must exist before init, which fills them. This constructor selects the PPTP lists.
    userContent = new LinkedList();
    userList = new LinkedList();
    l2tpUsersContent = new LinkedList();
    l2tpUsersList = new LinkedList();
    init();
  }

  /**
   * This constructor is responsible for constructing a UserOverviewConfigHandler
   * object used to set and get the overview details of the different users.
   *
   * @param ci             the control info
   * @param isL2tpUserlist indicates what kind of userlist we have 
   * @throws IOException               possible io errors
   * @throws ConfigFileException           if the original cf file can't be found
   * @throws MultiplicityException     false multiplicity in file
   * @throws LanguageElemNotFoundException if a language element is missing
   * @throws JDOMException             if parsing error occurred
   * @throws ForbiddenCommandException access denied
   * @throws ElementNotFoundException  an element could not be found
   * @throws ExitCodeException         script error
   */
  public UserOverviewConfigHandler ( ControlInfo ci, boolean isL2tpUserlist )
                            throws IOException, ConfigFileException,
                                   MultiplicityException,
                                   LanguageElemNotFoundException, JDOMException,
                                   ForbiddenCommandException,
                                   ElementNotFoundException, ExitCodeException {

    super( ConfigFile.getConfigDir() + "/ppp/chap-secrets" );
    this.ci = ci;
    // This flag only changes which lists getValue and setValue use, because init fills both.
    this.isL2tpUserlist = isL2tpUserlist;
    hostname = SystemModule.getSystemName();
    userContent = new LinkedList();
    userList = new LinkedList();
    l2tpUsersContent = new LinkedList();
    l2tpUsersList = new LinkedList();
    init();
  }
  

} // end of class
