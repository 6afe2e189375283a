/*
 * Handles page framing and error recovery for the web admin pages. openHtml checks module access,
 * collects the accessible module and submodule lists, and builds the page header through a shared
 * Boundary; closeHtml later produces the footer and records the elapsed time. When a page throws,
 * handleUnexpextedError reads damaged config file names from the request and from the session. It
 * backs each one up into a crash directory, restores or deletes it with shell commands, stores a
 * crash message in the session and redirects back to the page. errCounter, shared by every call,
 * stops this redirect cycle after three passes and falls back to printing the exception as HTML.
 */
package at.gibraltar.webadmin.base.navi;

import at.gibraltar.webadmin.base.NotInitializedCorrectlyException;
import at.gibraltar.webadmin.base.access.AccessDeniedException;
import at.gibraltar.webadmin.base.access.AccessInfo;
import at.gibraltar.webadmin.base.access.AccessMode;
import at.gibraltar.webadmin.base.access.ModuleNotFoundException;
import at.gibraltar.webadmin.base.access.UserNotFoundException;
import at.gibraltar.webadmin.base.datainput.BrowserButtonException;
import at.gibraltar.webadmin.base.datainput.FormHandler;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.DependencyException;
import at.gibraltar.webadmin.base.modules.ModuleInfo;
import at.gibraltar.webadmin.base.modules.NoSuchModuleException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.modules.exceptionModule.ExceptionHandler;
import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.GlcTester;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.config.ConfigModuleConfigHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.jdom.JDOMException;

/**
 * Every field and method is static, so the header boundary, the timing fields and the error
 * counter are shared by all requests rather than held per instance.
 */
public class Control {
    public static ControlInfo ci = null;

    /**
     * Set by openHtml and closeHtml; diff holds their difference in milliseconds, e.g. 1250 - 1000
     * gives 250.
     */
    private static long time1 = 0;

    private static long time2 = 0;

    private static long diff = 0;

    /**
     * True only when the config value ACTIVATE_ERROR_HANDLING trims to "1"; when false,
     * handleUnexpextedError skips file restoring and only prints the exception.
     */
    private static boolean ACTIVATE_ERROR_HANDLING;

    public static boolean ACTIVATE_SESSION_HANDLING;

    public static final boolean ACTIVATE_HELP = true;

    /**
     * Replaced on every openHtml call and by the constructor; closeHtml and getStartpage read it,
     * so one of those must have run first or they dereference null.
     */
    private static Boundary boundary = null;

    public static final double SESSION_TIMEOUT = 1200000;

    /**
     * Counts consecutive passes through the restoring branch of handleUnexpextedError; every path
     * that prints an error page resets it to 0.
     */
    public static int errCounter;

    static {
        // Runs once when the class is loaded, so the error handling flag is read before any page
        // can reach handleUnexpextedError; later config changes need an explicit call to
        // reloadErrorHandling.
        Control.reloadErrorHandling();
        // starts the GLC tester
        GlcTester.getInstance(ci).start();
        ACTIVATE_SESSION_HANDLING = true;
        errCounter = 0;
    }

    /**
     * Re-reads the ACTIVATE_ERROR_HANDLING setting and overwrites the static flag; callers use it
     * after that setting has changed.
     */
    public static void reloadErrorHandling() {
        try {
            ConfigModuleConfigHandler cmch = new ConfigModuleConfigHandler();
            String value = cmch.getValue("ACTIVATE_ERROR_HANDLING");
            // Surrounding whitespace is ignored, so " 1 " also enables handling; any other value,
            // such as "0" or "true", disables it.
            if (value.trim().equals("1")) { // activated
                Control.ACTIVATE_ERROR_HANDLING = true;
            } else { // deactivated
                Control.ACTIVATE_ERROR_HANDLING = false;
            }
        } catch (Exception e) {
            // Any exception while reading the setting leaves error handling off, so a broken
            // config never sends pages into the file restoring path.
            Control.ACTIVATE_ERROR_HANDLING = false;
            ErrorLog
                    .log("error at loading the ACTIVATE_ERROR_HANDLING");
            ErrorLog.log(e);
        }
    }

    /**
     * Handle all unexpected Errors, and tries to restore damaged files if
     * necessary. If something goes wrong in the handling process then the
     * Exception will be printed in the browser.
     * 
     * In detail:
     * 
     * 1. resolves the Error that occurred and prints an appropriate msg. in the
     * browser
     * 
     * 2.1 if there are damaged files then they will be restored with a default
     * copy or they will be deleted <br>
     * 2.2 take the broken files and the former actions on them (default copy or
     * deleted) <br>
     * 2.3 move the damaged files to the crash directory and adds a prefix
     * with the dir Path <br>
     * 2.4 display an appropriate error message in the browser
     * 
     * 3.1 damaged files has been found (not a file where the exception
     * happened) <br>
     * 3.2 so move the file to the crash directory <br>
     * 3.3 and differ here between the actions: <br>
     * a) create a default copy of the file <br>
     * b) delete the file entirely <br>
     * 3.4 then after moving the file and create a new one or delete the file
     * then rename the file in crash with an appropriate prefix (dirPath) <br>
     * 3.5 show appropriate error msg in the browser <br>
     * 
     * 
     * @param e
     *            the uncaught Exception
     * @param request
     *            the ServletRequest Object
     * @param response
     *            the ServletResponse Object
     * @param ci
     *            the ControlInfo Object
     * @param writer
     *            the JspWriter Object
     */
    public static void handleUnexpextedError(Exception e,
            HttpServletRequest request, HttpServletResponse response,
            ControlInfo ci, JspWriter writer) {
        String errClass = e.getClass().getName();
        String reloadPage = request.getParameter("reloadPage");
        // With handling off, the exception is only rendered for the user; no file is touched, no
        // redirect is sent and errCounter is not incremented.
        if (!Control.ACTIVATE_ERROR_HANDLING) {
            try {
                handleRestExceptions(e, writer, ci);
            } catch (Exception ex) {
                ErrorLog.log(ex);
            }
            return;
        }
        // The counter grows once per redirect cycle; each failing reload of the same page comes
        // back here and adds one until the check on errCounter == 3 below stops the cycle.
        Control.errCounter += 1;
        // Exceptions whose class name is in this list skip file restoring and are only printed,
        // because they are not caused by a damaged config file.
        LinkedList haveTodoException = new LinkedList();
        haveTodoException.add("org.jdom.JDOMException");
        haveTodoException
                .add("at.gibraltar.webadmin.base.language.LanguageElemNotFoundException");
        LinkedList damagedFiles = new LinkedList(); // contains all damaged files
        LinkedList unknownFiles = new LinkedList();
        LinkedList unknownCommands = new LinkedList();
        // looks into the parameters and takes the broken files and puts them to
        // the damagedFiles list
        int j = 1;
        // Damaged files arrive as request parameters file1, file2, and so on; reading stops at the
        // first missing index, so with file1 and file3 only file1 is collected.
        String tmpFile = request.getParameter("file" + j);
        while (tmpFile != null) {
            damagedFiles.add(tmpFile);
            j++;
            tmpFile = request.getParameter("file" + j);
        }
        request.getParameter("modulePart");
        // after a performed action, this message should be displayed in the
        // crash message field in the pulldown field
        String addCrashMsg = request.getParameter("addCrashMsg");
        // get all entries that are set in the session from a former reloading
        // brings no problem if only one Button has been pressed
        int i = 1;
        // Unknown files and their commands are kept in the session under matching indexes, e.g.
        // unknownFile2 pairs with unknownCommand2; a gap in the numbering ends the scan, just as
        // in clearUnknownFiles.
        String tmp = (String) request.getSession().getAttribute(
                "unknownFile" + i);
        while (tmp != null) {
            unknownFiles.add(tmp);
            String unknowCommand = (String) request.getSession().getAttribute(
                    "unknownCommand" + i);

            unknownCommands.add(unknowCommand);
            i++;
            tmp = (String) request.getSession().getAttribute("unknownFile" + i);
        }
        // post: all old entries of former reloading are readed into the local
        // vars, so that all old entries can be removed
        clearUnknownFiles(ci);
        // Everything below, including the deliberate rethrows, lands in the catch block at the
        // end, which prints the exception instead of restoring.
        try {
            // Third pass in a row: the error is rethrown at once so it is shown instead of
            // redirecting again; e.g. passes 1 and 2 redirect, pass 3 prints and resets the
            // counter to 0.
            if (Control.errCounter == 3) {
                throw e; // rethrow the error, stop the loop
            }
            // Compared by class name, so only that exact class matches; subclasses fall through to
            // the other branches.
            if (errClass.equals("at.gibraltar.webadmin.base.system.ExitCodeException")) {
                handleExitCodeException(e, writer, ci);
            } else if (!haveTodoException.contains(errClass)) {
                ErrorLog.log("now restoring file for exception " + errClass);
                // get config files
                String configFiles = ConfigFile.getConfigDir();
                String crashDir = configFiles
                        + "crash" + File.separator;

                // Restoring runs only when there is at least one file to work on; without any, the
                // original exception is rethrown and ends up as an error page.
                if (unknownFiles.size() > 0 || damagedFiles.size() > 0) {
                    if (damagedFiles.size() > 0) {
                    	handleDamagedFiles(damagedFiles, configFiles, crashDir, ci);
                    }
                    if (unknownFiles.size() > 0) {
                        handleUnknownDamagedFiles(unknownFiles,
                                unknownCommands, configFiles, crashDir, ci);
                    }
                    // set the crashMsg in the session
                    // that is important, if an different button in the
                    // session expired windows has been pressed
                    // then the content of the crashMessage Field
                    // would have been lost, so we have to resava it in the
                    // session
                    if (addCrashMsg != null) {
                        request.getSession()
                                .setAttribute("addCrashMsg", addCrashMsg);
                    }
                    // hack in to reload the page for setting some parameters
                    
                    response.sendRedirect(reloadPage);
                } else {
                    // Caught by the catch below, which renders the exception through
                    // handleRestExceptions.
                    throw e; // rethrow the error
                }
            } else { // no files should be restored because the exception is
                // known and can be resolved easily
    			handleRestExceptions(e, writer, ci);
            }
        } catch (Exception ex) {
        	// it there is an error at the restoring process, so that a restoring will not be possible then display the HTML Exception page
            try {
                // Shows the failure that stopped restoring (or the rethrown original) as an HTML
                // error page, which also resets errCounter.
                handleRestExceptions(ex, writer, ci);
            } catch (Exception ex2) {
                // hack here: if exception is in the exception handling then just
                // print it, because there
                // could be another exception which cause a redirect loop
                Control.errCounter = 0;
                // Last fallback when even the error page fails: plain text and a raw stack trace,
                // so no further redirect can be triggered from here.
                try {
                    writer.println("Error in ErrorDisplay! <br><br>");
                } catch (IOException e2) {

                }
                // The PrintWriter is never flushed here, so the trace may only appear once the
                // JspWriter's own output reaches the page.
                ex2.printStackTrace(new PrintWriter(writer));
            }
        }
    }
    
    /**
     * handles if there was an exit code exception
     * - simple print out the error msg
     */
    private final static void handleExitCodeException(Exception e, JspWriter out,
            ControlInfo ci) throws Exception {
    	// Exit code exceptions come from executed system commands, so the message key differs from
    	// the generic one used in handleRestExceptions.
    	ErrorLog.log("now handling exit CodeException " + e.toString());
        out.println(ci.getLangSession().getText(
        "errorSystemOutput")
        + "<br><br>");
    	printHTMLExceptionMsg(e, out, ci);
        // Reset after the page is written, so a later unrelated error starts a new three pass
        // cycle.
        Control.errCounter = 0;
    }

    /**
     * handles an exception which have to be printed out in the browser
     * - simple print out the error msg
     */
    private final static void handleRestExceptions(Exception e, JspWriter out,
            ControlInfo ci) throws Exception {
    	// Shared path for printing errors; reached when error handling is off, for the listed
    	// known exceptions, and when restoring itself fails.
    	ErrorLog.log("now handling rest CodeException of " + e.toString() );
        out.println(ci.getLangSession().getText(
        "error_occured")
        + "<br><br>");
        printHTMLExceptionMsg(e, out, ci);
        Control.errCounter = 0;
    }
    
    private final static void printHTMLExceptionMsg(Exception e, JspWriter out, ControlInfo ci) throws Exception {
        // Writes the translated error text, a syslog link, a details link built by JavaScript, a
        // back link to reloadPage and a noscript details link; the details link appears in either
        // case.
        out.println(ExceptionHandler.getHtml(e, ci
        .getLangSession()));
        out.println("<br><br><a href=\"/system/syslog.jsp\">" + ci.getLangSession().getText(
        "syslogs") + "</a>");
        out
        .println("<script language=javascript>");
        out
        .println("document.write(\"<a href='javascript:openErrorWindow()'>"
                + ci.getLangSession().getText(
                        "details") + "</a>\");");
        out
        .println("</script>");
        // reloadPage comes straight from the request, so it is escaped before being placed inside
        // the quoted href value.
        out.println("<a href=\"" + escapeHtml(ci.getRequest().getParameter("reloadPage"))
                + "\">" + ci.getLangSession().getText(
                        "backBtn") + "</a>");
        out.println("<noscript>");
        out
        .println("<a href=ErrorDisplay.jsp?detail=true target=blank>"
                + ci.getLangSession().getText(
                        "details") + "</a>");
        out.println("</noscript>");

    }

    /**
     * escapes the characters which would break out of an HTML attribute value
     */
    private static String escapeHtml(String value) {
        // A null parameter stays null, so callers must handle a missing reloadPage themselves.
        if (value == null) {
            return null;
        }
        // Replaces the five characters that can end or alter a quoted attribute; e.g. a"b<c
        // becomes a&quot;b&lt;c, and everything else is copied unchanged.
        StringBuffer escaped = new StringBuffer();
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            if (c == '&') {
                escaped.append("&amp;");
            } else if (c == '<') {
                escaped.append("&lt;");
            } else if (c == '>') {
                escaped.append("&gt;");
            } else if (c == '"') {
                escaped.append("&quot;");
            } else if (c == '\'') {
                escaped.append("&#39;");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * 
     * @param unknownFiles
     *            entries are the unknown files which are broken
     * @param unknownCommands
     *            entries are the action, the same index value as the
     *          unknownFiles entries
     * @param configFiles
     * @param crashDir
     * @param ci
     */
    private final static void handleUnknownDamagedFiles(LinkedList unknownFiles, LinkedList unknownCommands,
            String configFiles, String crashDir, ControlInfo ci)
            throws Exception {
        // Collects the processed names as "(a, b)" for the crash message; stays empty until the
        // first file is handled.
        String crashFile = "";
        // read in the damaged files
        for (int i = 0; i < unknownFiles.size(); i++) {
            String tmpFile = (String) unknownFiles.get(i);
            // Rejects the name before it is put into any shell command or path; a rejected name
            // throws, which stops the loop and ends in the error page.
            checkConfigFilePath(configFiles, tmpFile);
            // Splits on the last '/', e.g. "net/iproute.conf" gives dirPath "net/" and fileName
            // "iproute.conf"; a name without '/' gives an empty dirPath and the whole string as
            // fileName.
            String dirPath = tmpFile.substring(0, tmpFile.lastIndexOf("/") + 1);
            String fileName = tmpFile.substring(tmpFile.lastIndexOf("/") + 1,
                    tmpFile.length());
            // file details are detected
            if (OperatingSystemInfo.isOSWindows()) {
                // Windows commands need backslashes, so the separator is switched before the path
                // is used in cmd commands.
                dirPath = dirPath.replace('/', '\\');
            }
            File fileToDel = new File(configFiles + dirPath + fileName);
            // The command string chosen for this file; only "createFromDefault" restores a default
            // copy, any other value, including none, means the file is deleted.
            String action = Helper.nullToValue((String) unknownCommands.get(i), "");
            String ufFileName; // second var, because the variable has to have a value to storage this to the crash field
            String crashCommand;
            // Each branch follows the same order: back up into crashDir, then restore or delete
            // the original, then rename the backup so that files with the same name from different
            // directories do not collide.
            if (OperatingSystemInfo.isOSWindows()) {
                // create a backup from the damaged files
                if (fileToDel.exists()) {
                    crashCommand = "cmd /c copy " + configFiles + dirPath + fileName
                            + " " + crashDir + " /y";
                    Command
                            .executeCommand(crashCommand, true, ci, null);
                }
                // create a standard copy of the file
                if (action.equals("createFromDefault")) {
                    crashCommand = "cmd /c copy " + configFiles + "defaultFiles" + File.separator + dirPath + fileName
                    + " " + configFiles + dirPath + " /y";
                    Command
                    .executeCommand(crashCommand, true, ci, null);
                } else { // else delete all configurations of the file
                    if (fileToDel.exists()) {
                        crashCommand = "cmd /c del " + configFiles + dirPath + fileName
                                + " /f";
                        Command
                                .executeCommand(crashCommand, true, ci,
                                        null);
                    }
                }
                // rename it to the crash table with an prefix like the dirPath var
                ufFileName = dirPath.replace('\\', '_');
                // dirPath already uses backslashes here, so "net\" becomes the prefix "net_".
                renameCrashFile(ufFileName, fileName, crashDir);
            } else { // ----------------- Linux/Unix it isn't Windows based-----------------------
                // create a backup from the damaged files
                if (fileToDel.exists()) {
                    crashCommand = "cp " + configFiles + dirPath + fileName
                            + " " + crashDir;
                    Command
                            .executeCommand(crashCommand, true, ci, null);
                }
                // create a standard copy of the file
                if (action.equals("createFromDefault")) {
                    // Extracts only this one file from the defaults archive into /etc, so the path
                    // is taken relative to that directory.
                    crashCommand = "tar -C /etc -xzf /system/etc-defaults.tar.gz " + dirPath + fileName;
                    Command
                    .executeCommand(crashCommand, true, ci, null);
                } else { // else delete all configurations of the file
                    if (fileToDel.exists()) {
                        crashCommand = "rm " + configFiles + dirPath + fileName;
                        Command
                                .executeCommand(crashCommand, true, ci,
                                        null);
                    }
                }
                // rename it to the crash table with an prefix like the dirPath var
                ufFileName = dirPath.replace('/', '_');
                // E.g. dirPath "net/" and fileName "iproute.conf" give the crash file name
                // "net_iproute.conf".
                renameCrashFile(ufFileName, fileName, crashDir);
            }
            // generates the crash page entry, crashFile var is displayed in the html-code in the crash message field
            if (Helper.isBlank(crashFile)) {crashFile="(";} 
                // The prefixed name is appended for every file, e.g. two files give
                // "(net_iproute.conf, " and then "ppp_peers.conf)".
                crashFile += ufFileName + fileName; // like etc_iproute.conf_dialup

            // The closing parenthesis is added after the last entry; with one file the result is
            // "(name)".
            if ((i + 1) != unknownFiles.size()) { // dont output the "," at the last term 
                crashFile += ", ";
            } else {
                crashFile += ")";
            }
        }
        // show formated message of the current damaged file
        String translatedMsg = ci.getLangSession().getText("fileCausedError1"); 
        // generate output msg for the html source -> crash messages field
        String crashMsgHeadline = translatedMsg + " <b><font color=\"#000000\">" + crashFile
                + "</font></b> ";
        crashMsgHeadline += ci.getLangSession().getText("fileDeleteError");
        // Appends to an existing crash message instead of replacing it; handleDamagedFiles runs
        // first in the same request and overwrites the attribute, so the message for unknown files
        // ends up after it, separated by a line break.
        String oldCrashMsg = (String) ci.getSession().getAttribute("crashMsg");
        if (!Helper.isBlank(oldCrashMsg)) {
            crashMsgHeadline = oldCrashMsg + "<br>" + crashMsgHeadline;
        }
        // add the current crash file to the crash message filed in the html source
        ci.getSession().setAttribute("crashMsg", crashMsgHeadline);
    }
    
    /**
     * simple method to cause an exception for errorhandling tests
     *
     */
    public static void causeError() {
        String test = null;
        // Calling equals on the null reference always throws a NullPointerException, which gives
        // error handling a predictable failure to process.
        boolean test2 = test.equals("test");
    }
    
    /**
     * rename a crash file so that the name of the dirctory, where it should have been has been set as a prefix
     */
    private final static void renameCrashFile(String ufFileName, String fileName, String crashDir) {
    // The backup was copied into crashDir under its plain name; it is renamed to prefix plus name,
    // e.g. "iproute.conf" to "net_iproute.conf". If no backup was copied, renameTo just returns
    // false and nothing changes.
    File f = new File(crashDir + File.separator + fileName);
         // move it to the backup dir
         f.renameTo(new File(crashDir + File.separator + ufFileName
                 + fileName));
    }

    /**
     * makes sure that a config file name given relative to the config dir
     * contains no characters with a meaning on a command line and stays
     * inside the config dir
     */
    private static void checkConfigFilePath(String configFiles, String relPath) throws IOException {
        // Any of these characters anywhere in the relative name rejects it, because the name is
        // later placed unquoted into cmd, cp, tar and rm commands.
        String metaChars = " \t\r\n;&|<>`$()\"'*?!%^[]{}~";
        for (int k = 0; k < relPath.length(); k++) {
            if (metaChars.indexOf(relPath.charAt(k)) >= 0) {
                throw new IllegalArgumentException("invalid file name: " + relPath);
            }
        }
        // Canonical paths resolve "..", "." and symbolic links, so both sides can be compared as
        // resolved paths.
        String base = new File(configFiles).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // A name such as "../x" resolves outside the config dir and fails the prefix test; the
        // separator appended to base stops a sibling such as "config2" from matching "config".
        String target = new File(configFiles + relPath).getCanonicalPath();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("invalid file name: " + relPath);
        }
    }

    
    /**
     * restores the damaged files from their default copies and moves the
     * damaged ones to the crash directory
	 * @param damagedFiles
	 * @param configFiles
	 * @param crashDir
	 * @param ci
	 * @throws Exception
	 */
    private final static void handleDamagedFiles(LinkedList damagedFiles, String configFiles, String crashDir, ControlInfo ci) throws Exception {
        // Unlike the unknown file path, every damaged file is always restored from its default
        // copy; there is no delete option.
        String crashFile = "";
		// read in the damaged files
		for (int i=0; i< damagedFiles.size(); i++) {
			String tmpFile = (String) damagedFiles.get(i);
			checkConfigFilePath(configFiles, tmpFile);
			// Same split as in handleUnknownDamagedFiles: "net/iproute.conf" gives dirPath "net/"
			// and fileName "iproute.conf".
			String dirPath = Helper.nullToValue(tmpFile.substring(0, tmpFile.lastIndexOf("/") +1), "");
			String fileName = tmpFile.substring(tmpFile.lastIndexOf("/") +1, tmpFile.length());
			String dir;
			if (OperatingSystemInfo.isOSWindows()) {
				dir = new File(configFiles + dirPath.replace('/', '\\')).toString();
			} else {
				dir = new File(configFiles + dirPath).toString();
			}
			// create dir if it isn't existing
			if (!(new File(dir).exists())) {
				// mkdir creates only the last directory level, so a missing parent leaves it
				// uncreated and the following copy or extract has no target directory.
				new File(dir).mkdir();
			}
			// file details are detected
			File fileToDel = new File(configFiles + dirPath + fileName);
			String ufFileName; // second var, because the variable has to have a value to storage this to the crash field
            String crashCommand;
            if(OperatingSystemInfo.isOSWindows()) {
                String dirPathReplaced = dirPath.replace('/', '\\');
                // create a backup from the damaged files
                if (fileToDel.exists()) {
                    crashCommand = "cmd /c copy " + configFiles + dirPathReplaced + fileName + " " + crashDir + " /y";
                    Command.executeCommand(crashCommand, true, ci, null);
                } 
                // create a standard copy of the file
                crashCommand = "cmd /c copy " + configFiles + "defaultFiles"+ File.separator + dirPathReplaced + fileName + " " + 
                        configFiles + dirPathReplaced + " /y";
                // Runs whether or not the damaged file still existed, so a deleted config file is
                // also recreated from its default.
                Command.executeCommand(crashCommand, true, ci, null);
                // rename it to the crash table with an prefix like the dirPath var
                ufFileName = dirPathReplaced.replace('\\', '_');
                renameCrashFile(ufFileName, fileName, crashDir);
            }  else { // -------------------------------- Linux/Unix it isn't Windows platform --------------------------------
                // create a backup from the damaged files
                if (fileToDel.exists()) {
                    crashCommand = "cp " + configFiles + dirPath + fileName + " " + crashDir;
                    Command.executeCommand(crashCommand, true, ci, null);
                } 
                // create a standard copy of the file
                crashCommand = "tar -C /etc -xzf /system/etc-defaults.tar.gz " + dirPath + fileName;
                // Extracts this single file from the defaults archive into /etc, restoring it to
                // its default content.
                Command.executeCommand(crashCommand, true, ci, null);
                // rename it to the crash table with an prefix like the dirPath var
                ufFileName = dirPath.replace('/', '_');
                renameCrashFile(ufFileName, fileName, crashDir);
            }
            
            // generates the crash page entry, crashFile var is displayed in the html-code in the crash message field
			if (Helper.isBlank(crashFile)) {crashFile="(";} 
                crashFile += ufFileName + fileName; // like etc_iproute.conf_dialup

            if ((i+1) != damagedFiles.size()) { // dont output the "," at the last term 
                crashFile += ", ";
            } else {
            	crashFile += ")";
            }
		}
		// show formated message of the current damaged file
		String translatedMsg = ci.getLangSession().getText("fileCausedError1"); 
		// generate output msg for the html source -> crash messages field
		String crashMsgHeadline = translatedMsg + " <b><font color=\"#000000\">" + crashFile + "</font></b> ";
        // Sets crashMsg without keeping an older value; handleUnknownDamagedFiles, which may run
        // after this, appends to it.
        crashMsgHeadline += ci.getLangSession().getText("fileCausedError2");
		// add the current crash file to the crash message filed in the html source
		ci.getSession().setAttribute("crashMsg", crashMsgHeadline);
	}
	
	/**
	 * remove all old unknown files and unknown commands from the session 
     * @param ci
     */
    public static void clearUnknownFiles(ControlInfo ci)
    {
        int x = 1;
        String tmp2 = (String) ci.getSession().getAttribute("unknownFile" +x);

        String tmp = (String)ci.getSession().getAttribute("unknownFile" +x);
        // Removes unknownFileN and unknownCommandN for N from 1 upward and stops at the first
        // missing unknownFile, mirroring how handleUnexpextedError reads them.
        while (tmp != null) {
            ci.getSession().removeAttribute("unknownFile" +x);
            ci.getSession().removeAttribute("unknownCommand" +x);
            x++;
            tmp = (String)ci.getSession().getAttribute("unknownFile" +x);
        }
    }
    
    /**
     * Prints out the HTML header and displays the Menu <br>
     * 
     * Is responsible for the main form:
     * Binds the module- and submodule-links 
     * The ususal postcondition is that the used user and current account are okay
     * @param ci the ControlInfo with the request, section, module, user and language information
     * @return the html header, or an empty string if ci is null
     * @throws AccessDeniedException if the user has no access to the module
     * postcondition: the html header has been printed, ci contains all the needed information and should now also be valid
     */
    public static String openHtml(ControlInfo ci) throws JDOMException,
        NotInitializedCorrectlyException, LanguageElemNotFoundException, java.io.IOException, 
        ModuleNotFoundException, UserNotFoundException, ConfigFileException,
    	AccessDeniedException, NoSuchModuleException, DependencyException, 
        Exception {
    	// A null ci yields an empty header and leaves time1 and boundary unchanged.
    	if(ci == null) return "";
        // Start time for the footer timing; closeHtml subtracts it, so openHtml and closeHtml must
        // be called in pairs for diff to mean one page.
        time1 = System.currentTimeMillis();
        // Pages that turn off authCheck skip the access check; otherwise an AccessDeniedException
        // stops the header from being built.
        if (ci.authCheck) {
            checkAccessRight(ci);
        }
        // A new Boundary for every page, which closeHtml and getStartpage then use.
        boundary = new Boundary();// get the boundary object
        // should be called again because it could have been changed
        String pageTitel = "Gibraltar-WebInterface --- Host: "
                + Helper.getHostname();
        // get the section links and the module links
        List sSectionInfoList = AccessMode.getAcessibleModules(ci
                .getRequest(), ci.getSection());
 
        // Submodules for the current module go to printHeader as returned, without link building,
        // while the section's modules get links through createModuleLinks.
        List sSubModuleList = AccessMode.getAcessibleSubModules(ci.getRequest(), ci.getModule());

        //create the links
        List sectionLinks = createModuleLinks(sSectionInfoList, ci.getSection());
        // Passed to printHeader in the logout link position.
        String logoutLink = createLogoLink();
        
        String sectionName = "../logout.jsp";
        ci.getFile();
        ci.getParameter();
        // The current page link is used so that switching the language reloads the same page with
        // the same parameters.
        String moduleLinks = createChangeLangLink(ci);
        
        // create the returning string object
        String sReturn = boundary.printHeader(ci, pageTitel, sectionLinks, ci.getModule(),
                sSubModuleList, ci.getModulePart(), logoutLink, sectionName, moduleLinks, 
                ci.getDirectoryPath(), ci.getLangSession(), ci.getLockingMsg());
        // The returned header string is the output; callers write it to the page themselves.
        return sReturn;
    }
    
    /**
     * checks the currently used session identifier with the clients one
     * @param formHandler the Object which is responsible
     * @param thisSessIdentifier  the used identifier (usually formHandler.getIdentifier())
     * @throws SessionExpiredException if clients identifier = -1
     * @throws BrowserButtonException if both identifiers do not correspond to each other
     */
    public static void checkIdentifier(FormHandler formHandler,
            String thisSessIdentifier) throws SessionExpiredException,
            GibraltarBaseException {
        // A missing FormHandler is treated like an expired session.
        if (formHandler == null) {
            throw new SessionExpiredException();
        }
        // An identifier of "-1" marks an expired session; any other mismatch means an out of date
        // form was submitted, e.g. after using the browser's back button.
        if (formHandler.getIdentifier().equals("-1")) {
            throw new SessionExpiredException();
        } else if (!formHandler.getIdentifier().equals(thisSessIdentifier)) {
            throw new BrowserButtonException();
        }
    }
    
    /**
     * checks whether the user of ci has access to the module of ci
     * @param ci
     * @throws AccessDeniedException if the user has no access to this module
     */
    private static final void checkAccessRight(ControlInfo ci)
            throws AccessDeniedException {
        String access = "";
        try {
            // The access string decides everything below; the user and module come from ci.
            access = AccessMode.getAccess(ci.getUser(), ci.getModule());
        } catch (ModuleNotFoundException e) {
            // a page outside the modules, such as the start page
            access = "";
        } catch (Exception e) {
            // Any other failure while looking up the access right counts as no access, so lookup
            // errors never let a page through.
            access = "n";
        }
        // Case is ignored, so "N" is rejected too; an empty string, including one from
        // ModuleNotFoundException, passes.
        if (access.equalsIgnoreCase("n")
                || access.equalsIgnoreCase("noAccessFound")) {
            throw new AccessDeniedException();
        }
    }

    /**
     * returns the link to the vendor home page
     * @return the logoLink
     */
    private static final String createLogoLink() {
        // Fixed vendor home page link, built without any request data.
        return "http://www.vendor.example";
    }

    /**
     * returns the link to the current page, used to change the language
     * @param ci
     * @return the link to the current page with its parameters
     */
    private static final String createChangeLangLink(ControlInfo ci) {
        String changeLangLink="";
        
        String reloadPage;
        // Module pages use the servlet path of the request; other pages are rebuilt as "/" plus
        // the file name.
        if (!ci.getDirectoryPath().equals(""))//is it a module?
            reloadPage = ci.getRequest().getServletPath();
            else
                reloadPage = "/"+ci.getFile(); //it is a jsp, include it relative to the index & with the Parameters again
        
        // E.g. file "index.jsp" with parameter "section=x" gives "/index.jsp?section=x"; without
        // parameters no "?" is added.
        if(ci.getParameter() != null)
            reloadPage +="?" + ci.getParameter();
        
        changeLangLink=reloadPage;
        return changeLangLink;
    }

    /**
     * returns the logoutLink
     * @param path to the root dir of the current path
     * @return the logoutLink
     */
    private static final String createLogoutLink(String pagePath) {
        // E.g. "../" gives "../logout.jsp".
        String result = pagePath + "logout.jsp";
        return result;
    }

    /**
     * creates the links for the sections
     * @param sections 
     * @return the sections with their links
     */
    private static final List createSectionLinks(List sections) {
        Iterator sectionIt = sections.iterator();
            List linkList = new LinkedList();
            while (sectionIt.hasNext()) {
                AccessInfo buf = (AccessInfo) sectionIt.next();
                // Each AccessInfo gets a link "index.jsp?section=" plus its name, and the same
                // objects are returned in a new list.
                StringBuffer link = new StringBuffer("index.jsp?section=");
                link.append(buf.getName());
                buf.setLink(link.toString());
                linkList.add(buf);
            }
            return linkList;
    }

    /**
     * creates the module-links<br>
     * the returning list contains the modules whose dependencies are fulfilled<br>
     * @param sectionInfo contains the accessible modules
     * @param section the currently used section
     * @return the List with all module-elements and their links
     * @throws DependencyException, Exception 
     * @throws NoSuchModuleException 
     */
    private static final List createModuleLinks(List sectionInfo, String section) throws NoSuchModuleException, DependencyException, Exception {
        Iterator sectionIt = sectionInfo.iterator();
        List linkList = new LinkedList();
        while (sectionIt.hasNext()) {
            AccessInfo buf = (AccessInfo) sectionIt.next();
            // modules whose dependencies are not fulfilled are not displayed
            if(ModuleInfo.checkDependencies(buf.getName())) {
                // Only modules whose dependencies are fulfilled get a link and are returned, e.g.
                // "config" gives "../config/index.jsp"; the others are dropped from the menu.
                StringBuffer link = new StringBuffer("");
                link.append("../");
                link.append(buf.getName());
                link.append("/index.jsp");
                buf.setLink(link.toString());
                linkList.add(buf);
            }
        }
        return linkList;
    }
    
    /**
     * binds the currently used module and creates the submodule-link<br>
     * the returning list contains the whole submodulegroup and their links<br>
     * @param submodules contains all submodules
     * @param section the currently used section
     * @param module the currently used module
     * @return the List with all submodule-elements and their links
     */
    private static final List createSubModulesLinks(List submodules, String section, String module) {
        Iterator sectionIt = submodules.iterator();
            List linkList = new LinkedList();
            while (sectionIt.hasNext()) {
                AccessInfo buf = (AccessInfo) sectionIt.next();
                // Builds "/index.jsp?module=" plus the module name plus "&part=" plus the
                // submodule name; a new buffer is made for every entry.
                StringBuffer startLink = new StringBuffer("/index.jsp?module="+module+"&part=");
                StringBuffer link = startLink;
                link.append(buf.getName());
                buf.setLink(link.toString());
                linkList.add(buf);
            }
            return linkList;
    }

    /**
     * simply prints the footer of the html page
     * precondition: openHTML has been called before
     * @return String with the footer
     */
    public static String closeHtml() {
        // Reads time1 from the last openHtml, which with shared static fields may belong to a
        // different request.
        time2 = System.currentTimeMillis();
        diff = (time2 - time1);
        // Uses the Boundary set by openHtml or the constructor; with neither having run, boundary
        // is null.
        String footer = boundary.printFooter();
        return footer;
    }
    
    /**
     * 
     * @return the string with the startpage
     */
    public static String getStartpage() {
        // Like closeHtml, depends on boundary already being set.
        String startpage = boundary.printStartpage();
        return startpage;
    }
    
    /**
     * constructor
     *
     */
    public Control() {
        super();
        // Creating any instance replaces the shared boundary, so closeHtml and getStartpage work
        // even if openHtml has not run.
        boundary = new Boundary();
    }
}
