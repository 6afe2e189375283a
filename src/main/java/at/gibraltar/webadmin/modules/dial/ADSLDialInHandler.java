/*
 * Backs the web administration pages for ADSL dial-in connections: it lists connection files,
 * reports whether each connection is running, and reads and writes one connection's options file,
 * its cron entry and its chap-secrets line. The constructor only stores the ControlInfo, so one of
 * the init methods must run before getValue or the setters are used. The overview methods fill two
 * parallel lists of names and absolute paths, and setOverviewValue deletes every listed connection
 * missing from the submitted values. For the detail dialog, setPPTPValue collects new content in
 * string fields and shared handlers, and commitHandler writes it all out under the new connection
 * name.
 */
package at.gibraltar.webadmin.modules.dial;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;
import java.util.Vector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * The handler handles all Dial In connection actions.
 * <br/>
 *
 */
public class ADSLDialInHandler implements ConfigHandler {
    /**
     * used in the dialInOverview.xml to show the connection name of the configuration files of the active connections.
     */
    public static final String OVERVIEW_NAME = "overviewName";
    public static final String CONN_STATE = "connState";
    /**
     * Relative to ConfigFile.getConfigDir(); the platform separator is swapped for '/' when the
     * path is put into the session.
     */
    public static final String CONN_DIR = "network" + File.separator + "adsl";
    public static final String CRONN_DIR = "cron.d";

    /**
     * the name of the configuration file with the connection specific options
     */
    public static final String CONN_NAME = "connName";
    /**
     * the defined user name for the current connection
     */
    public static final String USER_NAME = "user";
    /**
     * both passwords (old and new) are used inside the detail dialog.
     */
    public static final String USER_PASS1 = "userPass1";
    /**
     * both passwords (old and new) are used inside the detail dialog.
     */
    public static final String USER_PASS2 = "userPass2";
    /**
     * the items in the overview have a name of the structure userPass_<nr>
     */
    public static final String USER_PASS = "userPass";
    /**
     * the speed of the modem
     */
    public static final String MODEM_SPEED = "modemSpeedElem";
    /**
     * multiple Dialup can be defined
     */
    public static final String DIAL_UP_TYPE = "dialUp";
    /**
     * the phone number
     */
    public static final String PHONE_NUMBER = "phone";
    /**
     * the port to use for the modem
     */
    public static final String MODEM_PORT = "port";
    /**
     * is the connection to be used the default route?
     */
    public static final String DEFAULT_ROUTE = "defaultRouteElem";
    /**
     * is the connection to be dialed on demand?
     */
    public static final String DIAL_ON_DEMAND = "dialOnDemandElem";
    /**
     * If the connection is a dial-on-demand conn, when should it be closed because it is idle?
     */
    public static final String IDLE = "idleElem";

    /**
     * if a dial-on-demand conn fails, how long should we wait before retrying?
     */
    public static final String HOLDOFF = "holdoffElem";

    /**
     * additional alternative modem IP can be provided
     */
    public static final String MODEM_IP = "modemIP";

    /**
     * check if ip adresses & routing is in order
     */
    public static final String CHECK_IP = "checkIP";

    /**
     * name is starting with a /, for example /30
     */
    public static final String CONNECTION_INTERVAL = "connectionInverval";

    /**
     * Holds connection file names in directory listing order; kept index-aligned with allPaths,
     * because setOverviewValue reads the path at the same index as the name.
     */
    private LinkedList connList = new LinkedList();
    private LinkedList allPaths = new LinkedList();
    private ControlInfo ci;
    // if user changed the connection name we need the old one to update
    // the options file
    String oldConn;
    /**
     * Decides whether connection state is queried and stopped through the PPTP or the PPP calls of
     * Dial.
     */
    private boolean isPPTP;
    /**
     * True only when initForDetail was given null; getValue then returns null for every detail
     * field, and commitHandler skips deleting old files.
     */
    private boolean newConn = false;

    /**
     * Filled as a side effect of getUserName, so a password field reads null until the user name
     * field has been asked for.
     */
    private String currentPass;

    // store here the username, it has to be retrieved before show in the file
    // GUI
    private String userName;
    /**
     * Set from the CONN_NAME field; it names the files commitHandler writes and is the server
     * column of the new chap-secrets line.
     */
    private String newConnection;

    // structure: key=value\n
    private String connFileValue="";
    /**
     * Built whole by the CONNECTION_INTERVAL setter; if the submitted interval is blank it stays
     * empty and commitHandler writes the cron file with that empty content.
     */
    private String cronnDFileValue="";

    // these handlers handle the connection file, the cron file and the chap-secrets file
    private CommonConfigHandler connHandler, cronnHandler, chapSecretHandler, papSecretHandler;

    private boolean pptp;

    /**
     * The DialInHandler has to be initialized. IF a connection name is selected inside the overview and the user clicked
     * the detail button this method is called.
     *
     * @param connName
     *          the name of the connection configuration file inside the adsl connection directory
     */
    public void initForDetail(String connName)
           throws ConfigFileException, FileNotFoundException, IOException {
        
        // connName might be null if we enter the detail dlg 
        // to specify a new connection
        this.oldConn = connName;
        
        // A null name means a new connection: oldConn becomes empty and connHandler and
        // cronnHandler are not created, so only chapSecretHandler exists afterwards.
        if(connName == null){
            newConn = true;
            
            // for a new connection we have to write to a new file
            oldConn = "";
        } else {
            // Rejects names that would leave the connection directory before they are used in any
            // path.
            checkConnName(connName);
	        // Session paths always use '/' even on platforms where File.separator is a backslash.
	        ci.getSession().setAttribute("unknownFile1", CONN_DIR.replace('\\', '/') + "/" + connName);
	        ci.getSession().setAttribute("unknownFile2", CRONN_DIR.replace('\\', '/') + "/" + connName);
	        // Options file is parsed as key=value lines, with '#' starting a comment.
	        connHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+CONN_DIR + File.separator + connName, "=", "#", "\n", false, "");
	        // Cron file fields are split on spaces or tabs.
	        cronnHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+CRONN_DIR + File.separator + connName, " \t", "#", "\n", false, "");
	        
        }
        // pass the oldConn to the handler for the username and password
        // when the unknown Name is grabbed
        chapSecretHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+"ppp"+File.separator+"chap-secrets", " \t", "#", "\n", false, "");
    }

    /**
     * Comments out or restores the first line of a connection's cron file and commits the change
     * at once, independent of the detail dialog state.
     */
    public void editCronFile(boolean enable, String oldConnName, 
                    ControlInfo ci) throws ConfigFileException, IOException{
        checkConnName(oldConnName);
        cronnHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + CRONN_DIR + File.separator + oldConnName, " \t", "#", "\n", false, "");
        // enable or disable the cron entry in the first line
        String firstCron = cronnHandler.readLine(1);
        String newFirstCron;
        if(enable){
            newFirstCron = firstCron.replace('#', ' ').trim();
        } else {
            // Disabling always prefixes a '#', so disabling twice yields "##...", which a later
            // enable still clears completely.
            newFirstCron = "#"+firstCron;
        }
        cronnHandler.replaceLine(1,newFirstCron);
        cronnHandler.closeFile();
        cronnHandler.commit(ci);
    }
    
    /**
     * Lists every regular file in the ADSL connection directory without reading it, so no content
     * filter applies here.
     */
    public void initForPPTPOverview()
                 throws ConfigFileException, IOException {
        isPPTP = true;

        String dirName = ConfigFile.getConfigDir() + CONN_DIR;
        File dir = new File(dirName);

        File[] allFiles = dir.listFiles();
        if (allFiles != null) {
            for (int i = 0; i < allFiles.length; i++) {
                // Names containing '~' are skipped so editor backup copies do not show as
                // connections.
                if (allFiles[i].isFile() && (allFiles[i].getName().indexOf("~") == -1)) {
                    connList.add(allFiles[i].getName());
                    allPaths.add(allFiles[i].getAbsolutePath());
                }
            }
        }
    }


    /**
     * The overview for the pptp and ppp is equal, both methods only fill the connList.
     * With pptp set only files containing a plugin line are listed, otherwise only
     * files containing a "connect /bin/true" line.
     */
    public void initForPPPOverview(boolean pptp)
           throws ConfigFileException, IOException {
        // Stays false here for either argument, so rows listed by this method are checked and
        // stopped through the PPP calls.
        isPPTP = false;
        /* List of all connections, start/stop buttons (choose by connectionType dial/pptp) */
        String dirName = ConfigFile.getConfigDir() + PPPDialInHandler.CONN_DIR;
        File dir = new File(dirName);

        File[] allFiles = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the lists then stay
        // empty and the overview shows no rows.
        if (allFiles == null) {
            return;
        }
        for (int i = 0; i < allFiles.length; i++) {
            if (allFiles[i].isFile() && (allFiles[i].getName().indexOf("~") == -1)) {
                BasicConfigHandler pppHandler = new ConfigAdapter(allFiles[i].getAbsolutePath());
                Vector allContent = pppHandler.getAllContent();
                // don't display a connection without a matching statement
                boolean addElem = false;
                // A file qualifies if any non-comment line contains the marker; one match is
                // enough, and later lines cannot unset it.
                for (int j = 0; j < allContent.size(); j++) {
                    String oneLine = (String)allContent.get(j);

                    if (pppHandler.isComment(oneLine, "#")) {
                        continue;
                    } else {
                        // The match is a plain substring test, so "plugin" anywhere in an
                        // uncommented line counts, including inside a longer word.
                        if (pptp && (oneLine.indexOf("plugin") != -1)) {
                            addElem = true;
                        }
                        if (!pptp && (oneLine.indexOf("connect /bin/true") != -1)) {
                            addElem = true;
                        }
                    }
                }

                if (addElem) {
                    connList.add(allFiles[i].getName());
                    allPaths.add(allFiles[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Fill a configuration field with its values.
     * <br/>
     *
     * @param name
     *          the name of the variable in the HTML file.
     *
     * @return
     *           the value to display.
     */
    public String getValue(String name) throws ExitCodeException, ElementNotFoundException,
           MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException, ConfigFileException, ForbiddenCommandException {
        if (name.startsWith(OVERVIEW_NAME)) {
            // The element index is treated as 1-based: index 1 selects the first list entry.
            int nr = Helper.getElementIndex(name);
            // Records the selected row's name in oldConn, so the CONN_STATE field of the same row
            // depends on OVERVIEW_NAME being read first.
            oldConn = (String)connList.get(nr - 1);
            return oldConn;
        } else if (name.startsWith(CONN_STATE)) {
            /*
             * Return running, if a process has been found or add button to start
             * connection
             */
              if (isPPTP) {
                if (Dial.adslPPTPConnectionStarted(oldConn, ci)) {
                    // Returns status text plus a stop image button named button_stop_<index>,
                    // closing the status cell and opening the next one.
                    return ci.getLangSession().getText("running") +
                         "</td><td><input type=\"image\" title=\"" + 
                         ci.getLangSession().getText("stopConnection") + "\" src=\"" +
                              "../images/" +
                         "stop.gif\" name=\"button_stop_" + (Helper.getElementIndex(name)) +
                              "\" >";
                } else {
                    // Same layout with a start button named button_start_<index> when no running
                    // connection is found.
                    return ci.getLangSession().getText("stopped") +
                         "</td><td><input type=\"image\" title=\"" +
                         ci.getLangSession().getText("startConnection") + "\" src=\"" +
                              "../images/" +
                         "start.gif\" name=\"button_start_" +
                              (Helper.getElementIndex(name)) + "\" >";
                }
            } else if (Dial.pppConnectionStarted(oldConn, ci)) {
                return ci.getLangSession().getText("running") +
                     "</td><td><input type=\"image\" title=\"" +
                     ci.getLangSession().getText("stopConnection") + "\" src=\"" +
                          "../images/" + "stop.gif\" name=\"button_stop_" +
                          Helper.getElementIndex(name) + "\" >";
            } else {
                return ci.getLangSession().getText("stopped") +
                     "</td><td><input type=\"image\" title=\"" +
                     ci.getLangSession().getText("startConnection") + "\" src=\"" +
                          "../images/" + "start.gif\" name=\"button_start_" +
                          (Helper.getElementIndex(name)) + "\" >";
            }

            // handle detail dlg
        } else {
            // A new connection has no files yet, so every detail field starts empty.
            if (newConn) {
                return null;
            }
            try {
                if (name.equals(CONN_NAME)) {
                    return oldConn;
                } else if (name.equals(MODEM_IP)) {
                    return connHandler.getValue(name);
                } else if (name.equals(CHECK_IP)) {
                    return connHandler.getValue(name);
                } else if (name.equals(CONNECTION_INTERVAL)) {
                    //  */1 *   * * *   root
                    int lineNumber = 1;
                    // Skips leading comment lines to reach the first active cron line.
                    String connIntervalLine = cronnHandler.readLine(1);
                    while(cronnHandler.isComment(connIntervalLine, "#")){
                        lineNumber++;
                        connIntervalLine = cronnHandler.readLine(lineNumber);
                    }
                    if(!Helper.isBlank(connIntervalLine)){
                        String firstPart = connIntervalLine.substring(connIntervalLine.indexOf("/")+1,connIntervalLine.length());
                        return firstPart.substring(0,firstPart.indexOf("*")).trim();
                    } else {
                        return null;
                    }

                } else if (name.equals(USER_NAME)) {

                    // the user username must be retrieved
                    return getUserName();

                } else if (name.startsWith(USER_PASS)) {
                    // Valid only after getUserName has run for the same connection; otherwise this
                    // is null.
                    return currentPass;
                } else if (name.startsWith(DEFAULT_ROUTE)) {
                    // read the defaultroute entry
                    return connHandler.getValue("defaultroute");
                } else if (name.startsWith("currentIPElem") && (getNrOfConnections() == 1)) {
                    // The current IP is shown only when the overview list holds exactly one
                    // connection.
                    return Dial.getIPOfDialInConnection(ci);
                } else {
                    return null;
                }

            } catch (ElementNotFoundException e) {
                // A key absent from the options file is shown as an empty field instead of an
                // error.
                return null;
            }
        }
    }

    /**
     * The number of entries in the overview.
     * <br/>
     *
     * @return
     *        the number of Entries.
     */
    public int getNrOfConnections() {
        return connList.size();
    }

    /**
     * Returns the default value for a configuration field; none is defined here.
     * <br/>
     *
     * @param name
     *          the name of the variable in the HTML file.
     *
     * @return
     *           always null.
     */
    public String getDefaultValue(String name) throws ElementNotFoundException, MultiplicityException,
           IOException, JDOMException, LanguageElemNotFoundException {
        return null;
    }

    /**
     * Returns the value range for a configuration field; none is defined here.
     * <br/>
     *
     * @param name
     *          the name of the variable in the HTML file.
     *
     * @return
     *          an empty string.
     */
    public String getValueRangeInHtml(String name)
           throws IOException, JDOMException, LanguageElemNotFoundException {
        // Always an empty string: no value range is offered for any field.
        return new StringBuffer().toString();
    }

    /**
     * The method is called if the user has stopped connections inside the overview dialog.
     * That means, that by entering the connections the corresponding configuration files
     * get deleted and the connection gets closed.
     */
    public void setOverviewValue(String[] foundValues, ControlInfo ci, boolean supportsSdaElemList)
           throws ExitCodeException, ConfigFileException, IOException, MultiplicityException, ForbiddenCommandException {

        LinkedList foundList = Helper.convertArrToList(foundValues);
        // Iterates by index so allPaths can be read in step with connList.
        for (int i = 0; i < connList.size(); i++) {
            String currentName = (String)connList.get(i);
            // Any listed connection whose name is missing from the submitted values is stopped,
            // then its files and password entries are removed.
            if ( !foundList.contains(currentName)) {

                // the connection name is not contained & has to be deleted
                if (isPPTP) {
                    Dial.stopPPTPConnection(currentName, ci);
                } else {
                    Dial.stopPPPConnection(currentName, ci);
                }

                // Uses the absolute path recorded during the overview rather than rebuilding it
                // from the name.
                File connFile = new File((String)allPaths.get(i));
                if (connFile.exists()) {
                    connFile.delete();
                } else {
                    // A missing file is only logged; the cron file and password cleanup still run.
                    ErrorLog.log("File " + connFile.getAbsolutePath() +
                                 " does not exist in the connections - can not delete");
                }

                /** The cron file */
                if(supportsSdaElemList){
                    // The cron file is removed only when the caller passes supportsSdaElemList as
                    // true.
                    File cronnFile = new File(ConfigFile.getConfigDir()+CRONN_DIR + File.separator + currentName);
                    if (cronnFile.exists()){
                        cronnFile.delete();
                    }
                }
                // remove the username & passwords entry for this connection
                // remove the entry only if it is a username for this connection
                Dial.removePassEntries(currentName, ci);
                // remove the ppp-on-boot if it still exists
                Dial.removePPPOnBootEntries(currentName, ci);
            }
        }
    }

    /**
     * Finds the chap-secrets line whose second token equals oldConn and returns its first token,
     * storing the third token in currentPass on the way.
     */
    public String getUserName() {
        // look up inside the chap-secrets for the write username
        Vector allPassLines = chapSecretHandler.getAllContent();
        for (int i = 0; i < allPassLines.size(); i++) {
            String currentLine = allPassLines.get(i).toString();
            if ( !chapSecretHandler.isComment(currentLine, "#")) {
                // The substring test is a cheap prefilter; the exact token comparison below
                // decides the match.
                if (currentLine.indexOf(this.oldConn) != -1) {
                    if (Helper.getToken(currentLine, " \t", 2).equals(this.oldConn)) {
                        this.currentPass = Helper.getToken(currentLine, " \t", 3);
                        if (currentPass != null) {
                            // Strips the surrounding quotes written by setPPTPValue: a secret
                            // stored as "pw1" comes back as pw1; quotes inside the secret also
                            // become spaces and inner spaces are kept.
                            this.currentPass = currentPass.replace('"', ' ').trim();
                        }
                        return Helper.getToken(currentLine, " \t", 1);
                    }
                }
            }
        }
        // no username found - that means that the password has not been set
        return null;
    }

    /**
     * Collects one submitted field into the pending file contents or the chap-secrets handler;
     * commitHandler writes the result.
     */
    public void setPPTPValue(String name, String newValue, ControlInfo ci) throws ExitCodeException, ConfigFileException, IOException, MultiplicityException, ForbiddenCommandException {
        if (name.equals(CONN_NAME)) {
            // The new name is checked before it becomes part of file paths and the cron command.
            checkConnName(newValue);
            this.newConnection = newValue;
            // When an existing connection is renamed, a running connection under the old name is
            // stopped first, since its files are replaced under the new name.
            if (!Helper.isBlank(oldConn) && !newValue.equals(oldConn)) {
                if (Dial.adslPPTPConnectionStarted(oldConn, ci)) {
                    Dial.stopPPTPConnection(oldConn, ci);
                }
            }
        } else if (name.equals(USER_NAME)) {
            // the write user name in the chap-secret must be replaced !
            this.userName = newValue;
        } else if (name.equals(MODEM_IP)) {
            // Each field appends one key=value line, so a field submitted twice produces two lines
            // in the options file.
            connFileValue+=MODEM_IP+"="+newValue+"\n";
        } else if (name.equals(CHECK_IP)) {
            connFileValue+=CHECK_IP+"="+newValue+"\n";
        } else if (name.startsWith(USER_PASS)) {
            // Uses userName and newConnection as they stand now, so CONN_NAME and USER_NAME must
            // be processed before the password field or null is written into both files.
            connFileValue += "user="+userName+"\n";
            if (!newConn) {
                // For an existing connection, its old entry is removed before the new line is
                // added, keeping one entry per connection.
                Dial.removePassFromHandler(this.oldConn, chapSecretHandler);
            }
            //username	server	secret	IP addresses
            chapSecretHandler.addLine(userName + "\t" + this.newConnection + "\t" + "\"" + newValue + "\"" + "\t*");
        } else if (name.equals(CONNECTION_INTERVAL)){
            if(!Helper.isBlank(newValue)){
                String interval = newValue.trim();
                // Only decimal digits are accepted, so "15" passes while "1/5" or "-1" throws
                // before anything is stored.
                for (int i = 0; i < interval.length(); i++) {
                    if (!Character.isDigit(interval.charAt(i))) {
                        throw new IOException("Invalid connection interval: " + newValue);
                    }
                }
                cronnDFileValue = "*/"+interval + " *\t* * *\troot\t/etc/network/adsl.sh start "+quoteForCron(this.newConnection);
            }
        } else if(name.equals(DEFAULT_ROUTE)){
            // defaultroute
            connFileValue+="defaultroute="+newValue+"\n";
        }
    }

    /**
     * Writes the pending options, cron and chap-secrets contents; when editing, the files under
     * the old name are deleted first so a rename leaves no copy behind.
     */
    public void commitHandler(ControlInfo ci) throws IOException, ConfigFileException {
        if (!newConn) {
            // delete old options file
            File oldOptionFile = new File(ConfigFile.getConfigDir() + CONN_DIR + File.separator + oldConn);
            if (oldOptionFile.exists()) {
                oldOptionFile.delete();
            }
        }

        // write the connection file, the cron file and the chap-secrets file

        // empty the file first, then create and commit the new one
        BasicConfigHandler writeHandler = new ConfigAdapter(ConfigFile.getConfigDir() + CONN_DIR + File.separator + this.newConnection, true);
        // All collected key=value lines go in as one added chunk, each already ending in a
        // newline.
        writeHandler.addLine(this.connFileValue);
        writeHandler.closeFile();
        writeHandler.commit(ci);

        if (!newConn) {
            // delete old cronn options file
            File oldCronnFile = new File(ConfigFile.getConfigDir() + CRONN_DIR + File.separator + oldConn);
            if (oldCronnFile.exists()) {
                oldCronnFile.delete();
            }
        }

        // empty the file first, then create and commit the new one
        writeHandler = new ConfigAdapter(ConfigFile.getConfigDir() + CRONN_DIR + File.separator + this.newConnection, true);
        writeHandler.addLine(this.cronnDFileValue);
        writeHandler.closeFile();
        writeHandler.commit(ci);

        // Commits the password changes queued by setPPTPValue; without a password field this
        // commits the file as it was read.
        chapSecretHandler.closeFile();
        chapSecretHandler.commit(ci);

    }

    /**
     * Only stores the ControlInfo; no files are read until an init method runs.
     */
    public ADSLDialInHandler(ControlInfo ci) throws IOException, ConfigFileException, SyntaxException, SemanticException {
        this.ci = ci;
    }

    /**
     * A connection name is a plain file name inside the connection directories.
     */
    private static void checkConnName(String connName) throws IOException {
        // Null passes through because initForDetail uses null to mean a new connection.
        if (connName == null) {
            return;
        }
        // Rejects "." and "..", names containing '/', CR or LF, and any name that File.getName
        // would shorten, such as "a\\b" on a platform using backslash as separator.
        if (connName.equals(".") || connName.equals("..") || connName.indexOf('/') != -1
                || connName.indexOf('\n') != -1 || connName.indexOf('\r') != -1
                || !new File(connName).getName().equals(connName)) {
            throw new IOException("Invalid connection name: " + connName);
        }
    }

    /**
     * Quotes a value as a single shell argument for a cron command line.
     */
    private static String quoteForCron(String value) {
        // Null is passed through, so the cron line then ends with the text "null".
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                // A single quote closes the quoted string, adds an escaped quote and reopens it:
                // my'conn becomes 'my'\''conn'.
                sb.append("'\\''");
            } else if (c == '%') {
                // In a cron command an unescaped '%' ends the command, so it is written as \%: 50%
                // becomes '50\%'.
                sb.append("\\%");
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
