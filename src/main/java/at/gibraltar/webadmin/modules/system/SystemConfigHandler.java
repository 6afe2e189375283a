/*
 * Reads and writes system settings for the web admin pages: host name, search domain, time zone,
 * syslog excerpt, log mail recipient and interval, update schedule, default language and the web
 * interface port. setValue and getValue dispatch on string keys, edit files through ConfigAdapter
 * and CommonConfigHandler, and run shell commands via Command; on Windows they use local files or
 * fixed values instead. Both constructors load the zone list and open the aliases and server XML
 * files, but only the ControlInfo constructor creates handler and stores ci, which several keys
 * need. Values put into handler and the port line persist only when commitConfigHandler runs, and
 * initHandlerForSyslog must run before syslog keys are read.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.modules.config.ConfigModuleConfigHandler;
import at.gibraltar.webadmin.modules.network.DnsConfigHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.JDOMException;

public class SystemConfigHandler implements ConfigHandler {
    private static final String CRON_LOGCHECK_LINE = " * * *       root    test -x /usr/sbin/logcheck && nice -n10 /usr/sbin/logcheck";

    /**
     * Sorted zone paths such as "/Europe/Vienna", filled once by initTimezones. setTimeZone
     * accepts only entries of this list, and the zoneinfo option list is built from it.
     */
    private Vector<String> timezones;
    private String timezone;
    private String sysName;
    /**
     * Snapshot of syslog lines from initHandlerForSyslog, newest first; getValue serves "syslogN"
     * keys from it.
     */
    private String[] sysArr;

    private ConfigModuleConfigHandler handler;

    private CommonConfigHandler aliasHandler;
    private ConfigAdapter serverXmlAdapter;

    private Vector<String> keymaps;

    /**
     * Port last read by getValue("port"); getOriginPort returns it, so it stays null until that
     * key is read.
     */
    private String originPort;
    
    private ControlInfo ci;

    /**
     * Keeps the posix and right subtrees and the .tab index files out of the zone scan, so only
     * zone files become entries.
     */
    class ZoneInfoFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            if(name.endsWith("posix")||name.endsWith("right")||name.endsWith(".tab")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Reads the port from the line after the listener marker in the server XML. It takes the
     * second '>' token, then the first '<' token of that, so a line in the form written by
     * setWebinterfacePort, such as <Set name="Port">8443</Set>, yields 8443.
     */
    public String getWebinterfacePort () {
    	String result;
    	
    	int pos = serverXmlAdapter.getPos ("org.mortbay.http.SunJsseListener");
    	pos++;
    	String zeile = serverXmlAdapter.readLine(pos);
    	result = Helper.getToken (zeile, ">", 2);
    	result = Helper.getToken (result, "<", 1);
        
    	return result;
    }
    
    /**
     * Overwrites the line after the listener marker with a Port element and returns it. The edit
     * is only buffered in serverXmlAdapter until commitConfigHandler closes and commits that file.
     */
    public String setWebinterfacePort (String port, ControlInfo ci) {
    	String result;
    	int pos = serverXmlAdapter.getPos ("org.mortbay.http.SunJsseListener");    	
    	pos++;
    	result = "         <Set name=\"Port\">" + port + "</Set>";
    	serverXmlAdapter.replaceLine (pos, result);
    	
    	return result;
    }
    
    /**
     * Loads the last numberOfLines syslog lines into sysArr in reverse order. The first tail line
     * goes to the highest index, so index 0 holds the newest line. If the output has fewer lines,
     * the low indices stay null.
     */
    public void initHandlerForSyslog(int numberOfLines) throws IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException {
        int i;
        StringTokenizer toki;
        sysArr = new String[numberOfLines];
        if(!OperatingSystemInfo.isOSWindows()) {
            String ausgabe = Command.executeCommand("tail -n " + numberOfLines + " /var/log/syslog", false, ci, null);
            toki = new StringTokenizer(ausgabe, "\n");
            // Fills from the end so that with 3 requested lines A, B, C, sysArr becomes {C, B, A}.
            int zahl = numberOfLines - 1;
            // Zeilen in sysArr eintragen:
            while(toki.hasMoreTokens()) {
                sysArr[zahl] = toki.nextToken();
                zahl--;
            }
        } else {
            // On Windows, placeholder lines numbered from 1 stand in for the log so the page can
            // be laid out.
            for(i = numberOfLines-1; i >= 0; i--) {
                sysArr[i] = "dummy syslog lksjflksjdfl jsdlfkj sldkfj lkdsf jlksdjf lksdf jlksdf jlksdjf lksdj flksdj flksdj flksj dkflj sdlkf jsldkf jlksdf jlksdj flk sdjfk ls jdlkfj sdlfj sdlkfj" + (i+1);
            }
        }
    }

    /**
     *
     *@return    Vector
     */
    public Vector<String> getTimezones() {
        return timezones;
    }

    /**
     *
     *@return    timezone
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     *
     *@return    sysname
     */
    public String getSysName() {
        return sysName;
    }

    /**
     *
     *@param  key
     *@param  value
     *@param ci
     */
    @SuppressWarnings("deprecation")
    public void setValue(String key, String value, ControlInfo ci) throws ConfigFileException, ExitCodeException, ElementNotFoundException, MultiplicityException, ForbiddenCommandException, LanguageElemNotFoundException, JDOMException {
        // Each key is tested with its own if, and only one matches. IOExceptions from any branch
        // are printed and swallowed, so callers see no failure for them.
        try {
            // Writes the host name file first, then runs SystemConst.CMDSETHOSTNAME. A
            // ConfigFileException from that command is logged, not thrown.
            if(key.equals("sysName")) {
                setSysName(value);
                try {
                	if (!OperatingSystemInfo.isOSWindows()) {
                		Command.executeCommand(SystemConst.CMDSETHOSTNAME, true, ci, null);
                	}
                } catch(ConfigFileException cfe) {
                    ErrorLog.log(cfe);
                }
            }
            // A blank domain becomes "local". It is written as the DNS search entry and, together
            // with the cached sysName, as the mail server's myhostname. The sysName field must
            // already be set by getValue("sysName") or an earlier sysName update; otherwise the
            // name starts with null.
            if(key.equals("domain")) {
                if(Helper.isBlank(value)) {
                    value = "local";
                }
                DnsConfigHandler dch = new DnsConfigHandler(ci);
                dch.setValue("search", value, ci);
                dch.commitHandler(ci);
                CommonConfigHandler cch = new CommonConfigHandler(ConfigFile.getConfigDir() + "/postfix/main.cf", "=", "#", "\n", true, null);
                cch.setValue("myhostname", getSysName()+"."+value, ci);
                cch.closeFile();
                cch.commit(ci);
                // a stopped postfix reads main.cf when it starts
                if (!OperatingSystemInfo.isOSWindows() && at.gibraltar.webadmin.modules.services.Services.isRunning("postfix", ci)) {
                	Command.executeCommand("/etc/init.d/postfix reload", true, ci, null);
                }
            }
            if(key.equals("zoneinfo")) {
                try {
                    setTimeZone(value, ci);
                } catch(ConfigFileException cfe) {
                    ErrorLog.log(cfe);
                }
            }
            // These keys go straight into the config-module handler. They need the ControlInfo
            // constructor, where handler is created, and persist only after commitConfigHandler.
            if(key.equals("FREQUENCY") || key.equals("NUMBER_OF_SYSLOGS") || key.equals("REFRESH_STARTED")) {
                handler.setValue(key, value, ci);
            }
            // The root alias value keeps a leading space after the colon. When no root entry
            // exists, a fresh "root: value" line is appended. The alias file is committed at once
            // and then rebuilt with postalias.
            if(key.equals("logMailElem")) {
                try {
                    aliasHandler.setValue("root", " " + value, this.ci);
                } catch(ElementNotFoundException enfe) {
                    aliasHandler.addLine("root: " + value);
                }
                aliasHandler.closeFile();
                aliasHandler.commit(this.ci);
                if (!OperatingSystemInfo.isOSWindows()) {
                	// Postalias ausführen:
                	Command.executeCommand("postalias /etc/aliases", true, null, null);
                }
            }
            // When DEFAULT_LANGUAGE is missing it is added as a new line. Like the other handler
            // keys it is written only by commitConfigHandler.
            if(key.equals("defaultLanguageElem")) {
                try {
                    handler.setValue("DEFAULT_LANGUAGE", value, ci);
                } catch(ElementNotFoundException enfe) {
                    handler.addLine("DEFAULT_LANGUAGE=" + value);
                }
            }
            if(key.equals("mailIntervall") && value != null && value.matches("[0-9]+")) {
                ConfigAdapter cronFile = new ConfigAdapter(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"logcheck");
                String newLine = "0 */"+value+CRON_LOGCHECK_LINE;
                cronFile.replaceLine(2, newLine);
                cronFile.closeFile();
                cronFile.commit(this.ci);
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Rewrites the update cron file from scratch, or removes it when updateCheck is null.
     * Validation runs before the delete, so bad input throws and leaves the existing schedule
     * unchanged.
     */
    public void setUpdateValue(String updateCheck, String updateIntervall, String updateTime, ControlInfo ci) throws IOException, FileNotFoundException, ConfigFileException {
        
        ConfigAdapter cronFile;
        
        // The hour is the first ':' token of updateTime, so "3:00" gives "3". It is only needed
        // when updates are enabled.
        String hour = (updateCheck != null) ? Helper.getToken(updateTime,":",1) : null;
        if (updateCheck != null && (updateIntervall == null || !updateIntervall.matches("[0-9]+") || hour == null || !hour.matches("[0-9]+"))) {
        	throw new IOException("Invalid update interval or time");
        }
        // Einträge von Update-Konfiguration entfernen
        Helper.deleteFile(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall");
        if (updateCheck != null) {
        	cronFile = new ConfigAdapter(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall",true);
        	// Gibraltar-Update in crontab eintragen:
        	cronFile.addLine("0 " + hour+" */"+updateIntervall+" * * root "+
                              "/sbin/patchall-online ");
        	cronFile.closeFile();
        	cronFile.commit(ci);
        }
    }

    /**
     * Persists the buffered handler edits and the server XML edit. The handler commit uses the
     * passed ci, while the server XML commit uses the stored ci.
     */
    public void commitConfigHandler(ControlInfo ci) throws IOException {
        handler.closeFile();
        handler.commit(ci);
        serverXmlAdapter.closeFile();
        serverXmlAdapter.commit(this.ci);
    }

    /**
     *  Setzt die Zeitzone neu
     *
     *@param  zone                       TimeZone
     *@param ci
     *@exception  ConfigFileException
     */
    private final void setTimeZone(String zone,
                             ControlInfo ci) throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
        // Zone entries begin with "/", so "/Europe/Vienna" yields a link from
        // /usr/share/zoneinfo/Europe/Vienna to /etc/localtime.
        String command = "/bin/ln -sf /usr/share/zoneinfo" + zone + " /etc/localtime";
        ErrorLog.log("Zeitzone wird mit Command=" + command + "- neu gesetzt");
        if(OperatingSystemInfo.isOSWindows()) {
            // On Windows the chosen zone path is only written to zoneinfo.txt, overwriting its
            // earlier content.
            FileWriter timeZoneFile = new FileWriter(ConfigFile.getConfigDir() + File.separator + "zoneinfo.txt", false);
            timeZoneFile.write("/usr/share/zoneinfo" + zone);
            timeZoneFile.flush();
            timeZoneFile.close();
        } else {
            // Zones not found by the scan are logged and ignored, so only values listed in the
            // zoneinfo options reach the command.
            if(timezones == null || !timezones.contains(zone)) {
                ErrorLog.log("Unbekannte Zeitzone: " + zone);
                return;
            }
            Command.executeCommand(command, true, ci, null);
        }
    }

    @Override
    public String getDefaultValue(String arg0) throws ElementNotFoundException, MultiplicityException {        
        return null;
    }

    /**
     *  Setzt den Hostnamen des Rechners
     *
     *@param  sysName
     */
    private final void setSysName(String sysName) throws IOException {
        // Helper.setHostnameNull runs before the field and the host name file are replaced. The
        // file is overwritten with the bare name.
        Helper.setHostnameNull();
        this.sysName = sysName;

        FileWriter hostnameFile = new FileWriter(SystemConst.HOSTNAMEFILE, false);
        hostnameFile.write(sysName);
        hostnameFile.flush();
        hostnameFile.close();
    }
    
    /**
     *@param  key
     *@return    the value for the key
     */
    @Override
    public String getValue(String key) throws ExitCodeException, MultiplicityException, LanguageElemNotFoundException, JDOMException, ElementNotFoundException {
        // Keys that match no branch, and a zoneinfo read on Windows, return this empty string.
        String ausgabe = "";
        try {
                
        	if (key.equals("sysName")) {
        		if (OperatingSystemInfo.isOSWindows()) {
        			ausgabe = new ConfigAdapter(ConfigFile.getConfigDir()+File.separator+"hostname").readLine();
        		} else {
        			ausgabe = Command.executeCommand(SystemConst.CMDGETHOSTNAME, false, ci, null);
        			// Only the first output line is kept. Output without a newline makes indexOf
        			// return -1, and the StringIndexOutOfBoundsException handler below then
        			// returns null.
        			ausgabe = ausgabe.substring(0,ausgabe.indexOf("\n"));
        			this.sysName = ausgabe;
        		}
        	} else if (key.equals("domain")) {
        		DnsConfigHandler dch = new DnsConfigHandler(ci);
        		ausgabe = dch.getValue("search");
        	} else if (key.equals("localtime")) {
        		ausgabe = Command.executeCommand(SystemConst.CMDGETDATE, false, ci, null);
        		ausgabe = ausgabe.substring(0,ausgabe.indexOf("\n"));
        	} else if (key.equals("localtimeUtc")) {
        		ausgabe = Command.executeCommand(SystemConst.CMDGETDATEUTC, false, ci, null);
        		ausgabe = ausgabe.substring(0,ausgabe.indexOf("\n"));
        	} else if (key.equals("zoneinfo")) {
        		if (!OperatingSystemInfo.isOSWindows()) {
        			ausgabe = Command.executeCommand(SystemConst.CMDGETZONEINFO, false, ci, null);
        			// Takes the text after "zoneinfo", which is eight characters long, up to the
        			// first newline. An output line ending in .../zoneinfo/Europe/Vienna gives
        			// "/Europe/Vienna", the same form as the timezones entries, and caches it in
        			// timezone.
        			ausgabe = ausgabe.substring(ausgabe.indexOf("zoneinfo") + 8, ausgabe.indexOf("\n"));
        			this.timezone = ausgabe;
        		}
        	} else if(key.startsWith("syslog")) {
        		// Element numbers start at 1, so "syslog1" reads sysArr[0], the newest line.
        		// initHandlerForSyslog must have run first, because sysArr is only allocated
        		// there.
        		int pos = Helper.getElementIndex(key);
        		return sysArr[pos - 1];
        	} else if(key.equals("FREQUENCY")) {
        		return handler.getValue(key);
        	} else if(key.equals("NUMBER_OF_SYSLOGS")) {
        		return handler.getValue(key);
        	} else if(key.equals("REFRESH_STARTED")) {
        		// A trimmed "1" means refreshing is on. The markup then shows the running text
        		// with a stop button; any other value shows the stopped text with a start button.
        		if(handler.getValue(key).trim().equals("1")) {
        			return "<table border=0>" + "<tr>" + "<td>" + ci.getLangSession().getText("running") + "</td>" + "<td>" + "<input type=\"image\" " + "onfocus=\"if(this.blur)this.blur()\"" + " title=\"" + ci.getLangSession().getText("stopRefresh") + "\" " + "src=\"" + "../images/stop.gif" + "\" " + "name=\"button_stop\" >" + "</td>" + "</tr>" + "</table>";
        		}
        		return "<table border=0>" + "<tr>" + "<td>" + ci.getLangSession().getText("stopped") + "</td>" + "<td>" + "<input type=\"image\" " + "onfocus=\"if(this.blur)this.blur()\"" + " title=\"" + ci.getLangSession().getText("startRefresh") + "\" " + "src=\"" + "../images/start.gif" + "\" " + "name=\"button_start\" >" + "</td>" + "</tr>" + "</table>";
        	} else if(key.equals("TO_REFRESH")) {
        		// Returns the raw REFRESH_STARTED flag, without the markup that the
        		// REFRESH_STARTED key builds.
        		return handler.getValue("REFRESH_STARTED");
        	} else if(key.equals("newPassword1") || key.equals("newPassword2")) {
        		return null;
        	} else if(key.equals(SystemConst.PING_HOST)) {
        		return null;
        	} else if(key.equals("mailIntervall")) {
        		// Intervall aus der zweiten Zeile im logcheck-file zurückgeben
        		if(Helper.fileExists(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"logcheck")) {
        			ausgabe = new ConfigAdapter(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"logcheck").readLine(2);
        			ausgabe = Helper.getToken(ausgabe, " ", 2).trim();
        			ausgabe = Helper.getToken(ausgabe, "/", 2);
        			return ausgabe;
        		}
        	} else if(key.equals("logMailElem")) {
        		ausgabe = aliasHandler.getValue("root");
        		ausgabe = Helper.nullToValue(ausgabe, "");
        		// A root alias to /dev/null is reported as null, so the page shows no recipient.
        		if(ausgabe.equals("/dev/null")) {
        			return null;
        		}
        		return ausgabe;
        	} else if(key.equals("userName")) {
        		if (OperatingSystemInfo.isOSWindows()) {
        			return "admin";
        		} else {
        			return "root";	
        		}
        	} else if(key.equals("defaultLanguageElem")) {
        		ausgabe = handler.getValue("DEFAULT_LANGUAGE");
        		return ausgabe;
        	} else if(key.equals("automaticUpdate")) {
        		// Check if existing
        		if(Helper.fileExists(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall")) {
        			return "1";
        		}
        		return "0";
        	} else if(key.equals("updateDay")) {
        		if(Helper.fileExists(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall")) {
        			// For an existing file, updateDay and updateTime are parsed from its first
        			// line; without the file both keys return the empty string.
        			return getUpdateVal(1);
        		}
        	} else if(key.equals("updateTime")) {
        		if(Helper.fileExists(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall")) {
        			return getUpdateVal(2);
        		}
        	} else if (key.equals("port")) {
        		originPort = getWebinterfacePort ();
        		return originPort;
        	}
        } catch(IOException ioe) {
            // I/O, config file and forbidden command failures become the returned value as their
            // message text. A missing element returns null instead.
            ioe.printStackTrace();
            ausgabe = ioe.getMessage();
            ErrorLog.log(ioe);
        } catch(ConfigFileException cfe) {
            ausgabe = cfe.getMessage();
            ErrorLog.log(cfe);
        } catch(ForbiddenCommandException fce) {
            ausgabe = fce.getMessage();
            ErrorLog.log(fce);
        } catch(ElementNotFoundException enfe) {
        	return null;
        } catch(StringIndexOutOfBoundsException e) {
        	ErrorLog.log(e.getMessage());
        	return null;
        }

        return ausgabe;
    }

    private final String getUpdateVal(int elemCode) throws IOException, FileNotFoundException, ConfigFileException {
        String linie = new ConfigAdapter(ConfigFile.getConfigDir()+File.separator+"cron.d"+File.separator+"updateGibraltarFirewall").readLine(1);
        String ausgabe;
        if(elemCode == 1) {
            ausgabe = Helper.getToken(linie, "*", 2);
            ausgabe = Helper.cutOutChar(ausgabe,'/');
        } else {
            ausgabe = Helper.getToken(linie, " \t", 2).trim();
            ausgabe += ":00";
        }
        return ausgabe;
    }

    /**
     * Returns the selectable values for the given key as html option elements.
     *
     *@return              html option elements
     */
    @Override
    public String getValueRangeInHtml(String val) {
        String ausgabe = "";
        // Each option uses the same zone path for value and label. timezones is never null after
        // construction, though it may be empty.
        if(val.equals("zoneinfo")) {
            for(int i = 0; i < timezones.size(); i++) {
                ausgabe += "<option value=\"" + timezones.elementAt(i) + "\">" + timezones.elementAt(i) + "</option>";
            }
        }
        if(val.equals("defaultLanguageElem")) {
            String[] languages = ci.getLangSession().getLanguages();
            for(int i = 0; i<languages.length; i++) {
                ausgabe += "<option value=\"" + languages[i] + "\">" + languages[i] + "</option>";
            }
        }
        if(val.equals("updateDay")) {
            for(int i = 1; i <= 7; i++) {
                ausgabe += "<option value=\"" + i + "\">" + i + "</option>";
            }
        }
        // Option values stay unpadded ("3:00") to match getUpdateVal, while labels are zero-padded
        // ("03:00").
        if(val.equals("updateTime")) {
            String zwString = "";
            for(int i = 0; i <= 23; i++) {
                if(i < 10) {
                    zwString = "0" + i;
                } else {
                    zwString = "" + i;
                }
                ausgabe += "<option value=\"" + i + ":00" + "\">" + zwString + ":00" + "</option>";
            }
        }
        if(val.equals("mailIntervall")) {
            String zwString = "";
            for(int i = 1; i <= 23; i++) {
            	if(i < 10) {
            		zwString = "0" + i;
            	} else {
            		zwString = "" + i;
            	}
                ausgabe += "<option value=\"" + i + "\">" + zwString + "</option>";
            }
            return ausgabe;
        }
        return ausgabe;
    }

    /**
     *  Liest die /zoneinfo Dateien ein
     */
    private final void initTimezones() {
        // The vector is created before the existence check, so a missing zone directory leaves an
        // empty list rather than null.
        timezones = new Vector<String>();
        File ausgangsverzeichnis = new File(SystemConst.ZONEINFODIR);
        if(!ausgangsverzeichnis.exists()) {
            return;
        } else {
            fillTimezonesVector(ausgangsverzeichnis, "");
            Collections.sort(timezones);
        }
    }

    /**
     * Walks the zone tree recursively, adding each file or empty directory as an entry. listFiles
     * returns null for a file, which marks a leaf.
     */
    private final void fillTimezonesVector(File aktuellerPfad, String pfad) {
        File[] unterverzeichnisse;
        unterverzeichnisse = aktuellerPfad.listFiles(new ZoneInfoFileFilter());
        if(unterverzeichnisse == null || unterverzeichnisse.length == 0) {
            String neuerPfad = pfad + "/" + aktuellerPfad.getName();
            // When the scanned root is named zoneinfo, this strips the first path segment. Then
            // "/zoneinfo/Europe/Vienna" becomes "/Europe/Vienna" and a top-level "/zoneinfo/UTC"
            // becomes "/UTC".
            if(pfad.startsWith("/zoneinfo")) {
                neuerPfad = neuerPfad.substring(neuerPfad.indexOf("/", 2));
            }
            timezones.addElement(neuerPfad);
            return;
        }
        for(int i = 0; i < unterverzeichnisse.length; i++) {
            fillTimezonesVector(unterverzeichnisse[i], pfad + "/" + aktuellerPfad.getName());
        }
    }

    public String getOriginPort() {
    	return originPort; 
    }


    /**
         * Konstruktor.
         *@throws IOException
         *@throws ConfigFileException
         *@throws ExitCodeException
         *@throws ForbiddenCommandException
         */
    public SystemConfigHandler() throws IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException {
        initTimezones();
        String aliases = ConfigFile.getConfigDir()+"/aliases";
        aliasHandler = new CommonConfigHandler(aliases,":","#", "\n", false, "");
        serverXmlAdapter = new ConfigAdapter(ConfigFile.getConfigDir()+SystemConst.JETTY_FILE);
    }

    /**
         * Konstruktor.
         *@param ci
         *@throws IOException
         *@throws ConfigFileException
         *@throws ExitCodeException
         *@throws ForbiddenCommandException
         */
    public SystemConfigHandler(ControlInfo ci) throws IOException, ForbiddenCommandException, ExitCodeException, ConfigFileException {
        initTimezones();
        String aliases = ConfigFile.getConfigDir()+"/aliases";
        aliasHandler = new CommonConfigHandler(aliases,":","#", "\n", false, "");
        serverXmlAdapter = new ConfigAdapter(ConfigFile.getConfigDir()+SystemConst.JETTY_FILE);
        handler = new ConfigModuleConfigHandler();
        this.ci = ci;
    }

}
