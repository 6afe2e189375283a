package at.gibraltar.webadmin.modules.dyndns;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * This class handles the ddclient configuration file (ddclient.conf) and the ddclient default
 * configuration file (ddclient).
 */
public class DynDnsConfigHandler implements ConfigHandler {

    /**
     * These keys are used unchanged both as form keyword and as key in the defaults file
     * (default/ddclient).
     */
    public static final String UPDATE_ON_DIAL_IN = "run_ipup";
    public static final String UPDATE_INTERVAL = "daemon_interval";
    public static final String HOSTNAME = "server";
    /**
     * These are form keywords only. getValue and setValue map them to REAL_LOGIN and REAL_PASSWORD
     * in ddclient.conf, while HOSTNAME has no key in that file.
     */
    public static final String LOGIN = "loginElem";
    public static final String PASSWORD = "passwordElem";

    public static final String REAL_LOGIN = "login";
    public static final String REAL_PASSWORD = "password";
    /**
     * This keyword is read-only: setValue ignores it, and getValue takes it from the ddclient
     * cache file.
     */
    public static final String CURRENT_IP = "currentIP";

    /**
     * This path is relative to ConfigFile.getConfigDir(). CACHE_CONF_PATH is absolute and is used
     * only when not running on Windows.
     */
    public static final String DDCLIENT_FILE = "default/ddclient";
    public static final String DDCLIENT_CONF_FILE = "ddclient.conf";
    public static final String CACHE_CONF_PATH = "/var/cache/ddclient/";
    public static final String CACHE_CONF_FILE = "ddclient.cache";

    private ControlInfo ci;

    // The ConfigHandler for the ddclient configuration file (ddclient.conf)
    private CommonConfigHandler ddclientConfHandler;

    // The ConfigHandler for the ddclient defaults file (default/ddclient)
    private CommonConfigHandler ddclientHandler;

    /**
     * This is null when the cache file was not found at construction, and getValue(CURRENT_IP)
     * then returns null.
     */
    private ConfigAdapter cacheAdapter;

    /**
     * Gets the value for the parameter element.
     *
     * @param keyword         the name of the configuration key.
     * @return the value.
     * @exception LanguageElemNotFoundException if the language element cannot be found.
     * @exception JDOMException if a JDOM library error occurs.
     * @exception IOException if the configuration file cannot be read.
     * @exception ExitCodeException if a shell program exits with an exit code not equal 0.
     * @exception ElementNotFoundException if an expected value is not found.
     * @exception MultiplicityException if one of the values is not unique.
     */
    public String getValue(String keyword) throws ExitCodeException,
    ElementNotFoundException, MultiplicityException, IOException,
    JDOMException, LanguageElemNotFoundException {

       // ddclient.conf holds the hostname as a bare line without a key, so it is found by position
       // relative to the password entry rather than by name. Moving or removing the password line
       // changes which line is read as the hostname.
       if (keyword.equals(HOSTNAME)) {

           // the hostname is the line following the password entry
           int position = ddclientConfHandler.
                   getPos(REAL_PASSWORD, "#");
           String value =
           ddclientConfHandler.
                   readLine(position + 1);
           return value;

       } else if (keyword.equals(LOGIN)) {
           return ddclientConfHandler.getValue(REAL_LOGIN);

       } else if (keyword.equals(PASSWORD)) {
           return ddclientConfHandler.getValue(REAL_PASSWORD);

       } else if (keyword.equals(UPDATE_ON_DIAL_IN)) {

           String value = ddclientHandler.getValue(keyword);
           // Only the exact quoted text "false" maps to "0". Any other stored value, including an
           // unquoted false, is reported as "1".
           if (value.equals("\"false\"")) return "0";
           else return "1";          

       } else if (keyword.equals(UPDATE_INTERVAL)) {

           // stored in seconds, shown in minutes
           String value = Helper.cutOutChar(ddclientHandler.getValue(keyword), '"');
           // Integer division truncates: a stored 300 gives "5", and 90 gives "1". A non-numeric
           // value throws NumberFormatException.
           int i = (new Integer(value)).intValue() / 60;
           return (new Integer(i)).toString();

       } else if (keyword.equals(CURRENT_IP)) {

           // The hostname is read before the cache check, so this lookup can still throw even when
           // no cache file exists.
           String host = getValue(HOSTNAME);

           if (cacheAdapter == null) return null;
           
           // the cached ip is the value of the fifth comma separated field of the host's line
           for (int row = 1; row <= cacheAdapter.getSize(); row++) {
               String entry =
                    cacheAdapter.readLine(row);
               
               // This is a substring match, so the first line that contains the hostname text
               // anywhere is used.
               if (entry.indexOf(host) != -1) {
                   // When no fifth field is returned, the search moves on to the following rows.
                   String token = Helper.getToken(entry, ",", 5);
                   if (token != null) {
                       // The second '='-separated token of that field is returned, which is the
                       // text after its '='.
                       String ip = Helper.getToken(token, "=", 2);
                       return ip;
                   } 
               } 
           }
       }
       
       // Unknown keywords, and a cache without a matching line, give null.
       return null;
    }

    /**
     * Commits the configuration handler.
     *
     * @param ci          the control info.
     * @exception IOException if the configuration file cannot be written.
     */
    public void commitHandler(ControlInfo ci) throws IOException {

      ddclientConfHandler.closeFile();
      ddclientConfHandler.commit(ci);

      ddclientHandler.closeFile();
      ddclientHandler.commit(ci);

    }

    /**
     * Gets the possible value range in HTML format.
     *
     * @param keyword     the keyword.
     * @return always null.
     */
    public String getValueRangeInHtml(String keyword) {

        String option = null;

        return option;
    }

    /**
     * Sets the value for the parameter element.
     *
     * @param keyword         the name of the configuration key.
     * @param value           the desired value.
     * @param ci          the control info.
     * @exception ElementNotFoundException if an expected value is not found.
     * @exception MultiplicityException if one of the values is not unique.
     * @exception ForbiddenCommandException if the Command used to access the parameter is not allowed.
     */
    public void setValue(String keyword, String value, ControlInfo ci)
      throws ElementNotFoundException, MultiplicityException,
      ForbiddenCommandException {

        // A missing form parameter becomes an empty string. Line breaks are removed so that a
        // value cannot split into extra lines, which for the hostname would shift the line layout
        // that getValue relies on.
        String realValue = removeLineBreaks(Helper.nullToValue(value, ""));

        // This overwrites the whole line after the password entry. The password entry must already
        // exist, because the row is derived from its position.
        if (keyword.equals(HOSTNAME)) {
            // the hostname is the line following the password entry
            int row = ddclientConfHandler.
              getPos(REAL_PASSWORD, "#") + 1;
            ddclientConfHandler.replaceLine(row, realValue);

        } else if (keyword.equals(LOGIN)) {
            ddclientConfHandler.setValue(REAL_LOGIN, realValue, ci);

        } else if (keyword.equals(PASSWORD)) {

            ddclientConfHandler.setValue(REAL_PASSWORD, realValue, ci);

        } else if (keyword.equals(UPDATE_ON_DIAL_IN)) {

            // A blank value, for example an unchecked box whose parameter is absent, stores false,
            // and anything else stores true. Both are written in double quotes, as getValue
            // expects.
            if (Helper.isBlank(realValue))
              ddclientHandler.setValue(keyword, "\"false\"", ci);
            else ddclientHandler.setValue(keyword, "\"true\"", ci);

        } else if (keyword.equals(UPDATE_INTERVAL)) {

            // entered in minutes, stored in seconds
            int i = (((new Integer(realValue)).intValue()) * 60);
            // For example, 5 minutes is stored as 300, without quotes. A blank or non-numeric
            // value throws NumberFormatException before this key is written, and very large inputs
            // overflow int silently.
            ddclientHandler.setValue(keyword, (new Integer(i)).toString(), ci);
        }

    }

    /**
     * Removes carriage return and line feed characters, so that a value
     * always stays on a single line of the configuration file.
     *
     * @param value       the value.
     * @return the value without line breaks.
     */
    private static String removeLineBreaks(String value) {
        // For example, "a\r\nb" becomes "ab". All other characters, including tabs, are kept.
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\r' && c != '\n') buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Gets the default value for the specific keyword.
     *
     * @param keyword     the keyword.
     * @return always null.
     * @exception LanguageElemNotFoundException if the language element cannot be found.
     * @exception JDOMException if a JDOM library error occurs.
     * @exception IOException if the configuration file cannot be read.
     * @exception ElementNotFoundException if an expected value is not found.
     * @exception MultiplicityException if one of the values is not unique.
     */
    public String getDefaultValue(String keyword) throws
      ElementNotFoundException, MultiplicityException, IOException,
      JDOMException, LanguageElemNotFoundException {

        String value = null;

        return value;
    }

    /**
     * Standard constructor.
     *
     * @param ci          the control info.
     * @exception IOException if the configuration file cannot be read.
     * @exception ConfigFileException if the configuration file cannot be read.
     */
    public DynDnsConfigHandler(ControlInfo ci) throws IOException, ConfigFileException {
        this.ci = ci;

        // Both files use "=" between key and value and "#" for comments, with one entry per line.
        ddclientConfHandler = new CommonConfigHandler (ConfigFile.getConfigDir() +
                                                       DDCLIENT_CONF_FILE, "=", "#", "\n",
                                                       false, "");
        
        ddclientHandler = new CommonConfigHandler (ConfigFile.getConfigDir() +
                                                   DDCLIENT_FILE, "=", "#", "\n",
                                                   false, "");        

        // A missing cache file is not an error, since the cache only supplies the read-only
        // current IP.
        try {
            
            if (Helper.isWindows()) cacheAdapter = new ConfigAdapter(ConfigFile.getConfigDir() + CACHE_CONF_FILE);
            else cacheAdapter = new ConfigAdapter(CACHE_CONF_PATH + CACHE_CONF_FILE);
            
        } catch (FileNotFoundException e) {
            cacheAdapter = null;
        }

    }
}
