/*
 * Edits the squid proxy configuration file squid.conf in the configuration directory. It reads
 * port, hostname logging and cache settings from the loaded lines and hands them to the web form
 * through getValue. It takes changed values from the set methods and writes them back as whole
 * directive lines in commitHandler, which then closes and commits the file. Authentication is
 * switched by commenting directive lines out with a leading # or uncommenting them, and the
 * constructor first inserts commented copies of missing auth and external ACL lines so those edits
 * find them. The constructor also loads the network interface list, which drives per-interface
 * port 80 redirect checkboxes, and the size of the disc in use.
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
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.nat.NAT;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.system.HddConfigHandler;

import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

/**
 * Form values are kept as strings between reading and committing, and the set methods change only
 * fields, so set calls and the following commitHandler must use the same instance.
 */
public class HttpProxyHandler extends BasicConfigHandler {

    // config options in the actual config file
    public static final String FO_HTTP_PORT = "http_port";

    /**
     * getValuesOutOfFile takes the text after this 8-character name plus one separator, so
     * 'log_fqdn on' yields 'on'.
     */
    public static final String FO_HOSTNAME_LOGGING = "log_fqdn";

    public static final String FO_RAM_CACHE_SIZE = "cache_mem";

    public static final String FO_MAX_OBJ_SIZE = "maximum_object_size";

    public static final String FO_CACHE_DIR = "cache_dir";

    /**
     * Written before a directive to disable it, and passed as the second getPos argument when
     * looking up directives.
     */
    public static final String COMMENT = "#";

    /**
     * Directory written into cache_dir when a disc cache is enabled; without one, commitHandler
     * writes /var/tmp instead.
     */
    private static final String DISC_CACHE_DIR = "/var/spool/squid";

    // used elements in the Interface
    public static final String HTTP_PORT = "httpPortElem";

    public static final String HOSTNAME_LOGGING = "hostnameForLogging";

    public static final String RAM_CACHE_SIZE = "ramCacheSize";

    public static final String MAX_OBJ_SIZE = "maxObjectSize";

    public static final String USE_DISC_CACHE = "useDiscCache";

    public static final String DISC_CACHE_SIZE = "discCacheSize";

    /**
     * Prefix of the per-interface checkbox names; getValue and setRulesForTransparency both use
     * the form interfaceName_1_n, with n counting from 1.
     */
    public static final String INTERFACE_NAME = "interfaceName";

    private static final String SQUID_AUTH_PROGRAM_LINE = "auth_param basic program /usr/lib/squid/ncsa_auth /etc/squid/users";

    private static final String NTLM_AUTH_PROGRAM_LINE1 =
        "auth_param ntlm program /usr/bin/ntlm_auth --helper-protocol=squid-2.5-ntlmssp";

    private static final String NTLM_AUTH_PROGRAM_LINE2 =
        "auth_param basic program /usr/bin/ntlm_auth --helper-protocol=squid-2.5-basic";

    /**
     * Anchor after which checkConfigFiles inserts the three auth program lines.
     */
    private static final String SQUID_REALM_LINE = "auth_param basic realm";

    private static final String ACL_AUTHENTICATED_LINE = "acl authenticated proxy_auth REQUIRED";

    private static final String ALLOW_AUTHENTICATED_LINE = "http_access allow authenticated";

    private static final String DENY_ALL_LINE = "http_access deny all";

    private static final String ALLOW_ALL_LINE = "http_access allow all";

    private static final String ACCEL_HOST_LINE = "httpd_accel_host virtual";

    private static final String ACCEL_PORT_LINE = "httpd_accel_port 80";

    private static final String ACCEL_PROXY_ON_LINE = "httpd_accel_with_proxy on";

    private static final String ACCEL_HEADER_ON_LINE = "httpd_accel_uses_host_header on";

    private static final String EXTERNAL_ACL_TYPE =
        "external_acl_type wbinfo_group_helper ttl=300 %LOGIN /usr/lib/squid/wbinfo_group.pl";

    /**
     * Appended to the allow authenticated line by setExternalACL, and by the NTLM branch of
     * setAuthValue when the acl line is active.
     */
    private static final String ACL_NAME = "allowedUsers";

    private static final String ACL_EXTERNAL = "acl allowedUsers external wbinfo_group_helper";

    /**
     * Anchor after which checkConfigFiles inserts the two external ACL lines.
     */
    private static final String NO_CACHE_DENY = "no_cache deny";

    // other elements
    private ControlInfo ci;

    /**
     * Filled by getValuesOutOfFile, changed by setBasicValue and written by commitHandler in basic
     * mode; the other form fields below follow the same path.
     */
    private String httpPort = "";

    private String logFqdn = "";

    private String ramCacheSize = "";

    private String objectSize = "";

    /**
     * Second token of the cache_dir line, such as ufs or null; getValue maps null to 0 and
     * anything else to 1.
     */
    private String useDiscCache = "";

    /**
     * Fourth token of the cache_dir line, the size written with the ufs form.
     */
    private String diskCacheSize = "";

    private String visibleHostname = "";

    private String usedHdd;

    private int hddSize;

    private String authValue = "";

    /**
     * Port before the last HTTP_PORT change, empty until setBasicValue sets it; handed to
     * Helper.setRuleForTransparency together with the new port.
     */
    private String oldHttpPort = "";

    /**
     * Interface names from Helper.getInterfacesList; index n-1 holds the interface for checkbox n.
     */
    private LinkedList interfaces;

    /**
     * No defaults are kept; every key returns null, as getValueRangeInHtml does.
     */
    public String getDefaultValue(String key) throws ElementNotFoundException, MultiplicityException, IOException,
        JDOMException, LanguageElemNotFoundException {
        return null;
    }

    public String getValue(String key) throws ExitCodeException, ElementNotFoundException, MultiplicityException,
        IOException, JDOMException, LanguageElemNotFoundException {
        // The loaded lines are re-read on every call, so fields changed by the set methods but not
        // yet committed are overwritten whenever the lines still hold those directives.
        getValuesOutOfFile();

        if (key.equals(HTTP_PORT)) {
            return httpPort;
        } else if (key.equals(HOSTNAME_LOGGING)) {
            if (logFqdn.equals("on")) {
                return "1";
            } else {
                return "0";
            }
        } else if (key.equals(RAM_CACHE_SIZE)) {
            return ramCacheSize;
        } else if (key.equals(MAX_OBJ_SIZE)) {
            return objectSize;
        } else if (key.equals(USE_DISC_CACHE)) {
            // 'cache_dir null /var/tmp', as commitHandler writes when there is no disc cache,
            // yields 0.
            if (this.useDiscCache.equals("null")) {
                return "0";
            } else {
                return "1";
            }
        } else if (key.equals(DISC_CACHE_SIZE)) {
            return this.diskCacheSize;
        } else if (key.startsWith(INTERFACE_NAME)) {

            // The key carries a 1-based index, hence the -1; the checkbox name repeats that index
            // so setRulesForTransparency can read the box back.
            int elementIndex = Helper.getElementIndex(key);
            String name = (String) interfaces.get(elementIndex - 1);
            String html = "<input type=\"checkbox\" ";
            boolean exists = false;
            // A ConfigFileException from the NAT lookup leaves the box unchecked.
            try {
                exists = NAT.existsRule(name, "", "", "", "", "80", "TCP", "REDIRECT", httpPort, "1", ci);
            } catch (ConfigFileException e) {
            }
            if (exists) {
                html = html + "checked ";
            }
            return html + "value=\"" + name + "\" name=\"" + INTERFACE_NAME + "_1_" + elementIndex + "\">" + name;

        }

        return null;
    }

    public String getValueRangeInHtml(String key) throws IOException, JDOMException, LanguageElemNotFoundException {
        return null;
    }

    /**
     * Each loaded line overwrites a field when it starts with that directive. Commented lines
     * start with # and never match, a later match wins over an earlier one, and a field keeps its
     * value when no line matches.
     */
    private final void getValuesOutOfFile() {

        String line;
        StringTokenizer tokenizer;
        Vector allContent = getAllContent();

        for (int i = 0; i < allContent.size(); i++) {
            line = (String) allContent.get(i);
            // An exception from a malformed line is swallowed, so that line changes nothing and
            // the scan goes on.
            try {
                if (line.startsWith(FO_HTTP_PORT)) {
                    // Skips the 9-character name and one separator, then trims, so 'http_port
                    // 3128' gives '3128'.
                    httpPort = line.substring(10).trim();
                }
                if (line.startsWith(FO_HOSTNAME_LOGGING)) {
                    logFqdn = line.substring(9);
                }
                if (line.startsWith(FO_RAM_CACHE_SIZE)) {
                    tokenizer = new StringTokenizer(line);
                    // The prefix test alone would also accept longer names, so the first token
                    // must equal the directive exactly; 'cache_mem 32 MB' gives '32'.
                    if (tokenizer.hasMoreElements() && tokenizer.nextToken().equals(FO_RAM_CACHE_SIZE)) {
                        if (tokenizer.hasMoreElements()) {
                            ramCacheSize = tokenizer.nextToken();
                        }
                    }

                }
                if (line.startsWith(FO_MAX_OBJ_SIZE)) {
                    tokenizer = new StringTokenizer(line);
                    if (tokenizer.hasMoreElements() && tokenizer.nextToken().equals(FO_MAX_OBJ_SIZE)) {
                        if (tokenizer.hasMoreElements()) {
                            objectSize = tokenizer.nextToken();
                        }
                    }

                }
                // 'cache_dir ufs /var/spool/squid 100 16 256' gives ufs and, after the directory
                // is skipped, 100; 'cache_dir null /var/tmp' has no fourth token and leaves
                // diskCacheSize unchanged.
                if (line.startsWith(FO_CACHE_DIR)) {
                    tokenizer = new StringTokenizer(line);
                    if (tokenizer.hasMoreElements() && tokenizer.nextToken().equals(FO_CACHE_DIR)) {
                        if (tokenizer.hasMoreElements()) {
                            useDiscCache = tokenizer.nextToken();
                            if (tokenizer.hasMoreElements()) {
                                tokenizer.nextToken();
                                if (tokenizer.hasMoreElements()) {
                                    diskCacheSize = tokenizer.nextToken();
                                }
                            }

                        }
                    }
                }
            }// end getting parameters out of current line
            catch (Exception e) {
            }
        }// end for

    }

    public void setBasicValue(String key, String value, ControlInfo info) throws MultiplicityException,
        ForbiddenCommandException {
        // The previous port is kept before it is overwritten so setRulesForTransparency can pass
        // both ports on.
        if (key.equals(HTTP_PORT)) {
            oldHttpPort = httpPort;
            httpPort = value;
        } else if (key.equals(HOSTNAME_LOGGING)) {
            logFqdn = value;
        }
    }

    public void setCacheValue(String key, String value, ControlInfo info) throws MultiplicityException,
        ForbiddenCommandException {
        // Stores raw form text; units and the line layout are added only in commitHandler's cache
        // mode.
        if (key.equals(RAM_CACHE_SIZE)) {

            this.ramCacheSize = value;
        } else if (key.equals(MAX_OBJ_SIZE)) {

            this.objectSize = value;
        } else if (key.equals(USE_DISC_CACHE)) {

            this.useDiscCache = value;
        } else if (key.equals(DISC_CACHE_SIZE)) {

            this.diskCacheSize = value;
        }

    }

    /**
     * Rewrites directive lines in the loaded content only, so commitHandler must still run to save
     * them. Any value other than ncsa_auth or ntlm_auth, such as getpwnam_auth from readAuthValue,
     * takes the last branch, which allows all access and enables the accel lines.
     */
    public void setAuthValue(String authValue) {
        this.authValue = authValue;
        if (authValue.equals("ncsa_auth")) {
            // The NCSA branch also comments out the external group acl and writes the allow line
            // without allowedUsers.
            replaceLine(getPos(SQUID_AUTH_PROGRAM_LINE), SQUID_AUTH_PROGRAM_LINE);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE1), "#" + NTLM_AUTH_PROGRAM_LINE1);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE2), "#" + NTLM_AUTH_PROGRAM_LINE2);
            replaceLine(getPos(EXTERNAL_ACL_TYPE), "#" + EXTERNAL_ACL_TYPE);
            replaceLine(getPos(ACL_EXTERNAL), "#" + ACL_EXTERNAL);
            replaceLine(getPos(ALLOW_AUTHENTICATED_LINE), ALLOW_AUTHENTICATED_LINE);
        } else if (authValue.equals("ntlm_auth")) {
            replaceLine(getPos(SQUID_AUTH_PROGRAM_LINE), "#" + SQUID_AUTH_PROGRAM_LINE);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE1), NTLM_AUTH_PROGRAM_LINE1);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE2), NTLM_AUTH_PROGRAM_LINE2);
            // The NTLM branch leaves the external ACL lines as they are; setExternalACL enables
            // them. Until then the access line names no group acl, which squid would refuse.
            replaceLine(getPos(ALLOW_AUTHENTICATED_LINE), ALLOW_AUTHENTICATED_LINE + (getPos(ACL_EXTERNAL, "#") < 0 ? "" : " " + ACL_NAME));
        } else {
            replaceLine(getPos(SQUID_AUTH_PROGRAM_LINE), "#" + SQUID_AUTH_PROGRAM_LINE);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE1), "#" + NTLM_AUTH_PROGRAM_LINE1);
            replaceLine(getPos(NTLM_AUTH_PROGRAM_LINE2), "#" + NTLM_AUTH_PROGRAM_LINE2);
            replaceLine(getPos(ACL_AUTHENTICATED_LINE), "#" + ACL_AUTHENTICATED_LINE);
            replaceLine(getPos(ALLOW_AUTHENTICATED_LINE), "#" + ALLOW_AUTHENTICATED_LINE);
            replaceLine(getPos(DENY_ALL_LINE), "#" + DENY_ALL_LINE);
            replaceLine(getPos(ALLOW_ALL_LINE), ALLOW_ALL_LINE);
            replaceLine(getPos(ACCEL_HOST_LINE), ACCEL_HOST_LINE);
            replaceLine(getPos(ACCEL_PORT_LINE), ACCEL_PORT_LINE);
            replaceLine(getPos(ACCEL_PROXY_ON_LINE), ACCEL_PROXY_ON_LINE);
            replaceLine(getPos(ACCEL_HEADER_ON_LINE), ACCEL_HEADER_ON_LINE);
            replaceLine(getPos(EXTERNAL_ACL_TYPE), "#" + EXTERNAL_ACL_TYPE);
            replaceLine(getPos(ACL_EXTERNAL), "#" + ACL_EXTERNAL);
        }

        // Shared by both helpers: require authentication, deny all others, and comment out allow
        // all and the four accel lines, which stay enabled only in the no-helper branch.
        if (authValue.equals("ntlm_auth") || authValue.equals("ncsa_auth")) {
            replaceLine(getPos(ACL_AUTHENTICATED_LINE), ACL_AUTHENTICATED_LINE);
            replaceLine(getPos(DENY_ALL_LINE), DENY_ALL_LINE);
            replaceLine(getPos(ALLOW_ALL_LINE), "#" + ALLOW_ALL_LINE);
            replaceLine(getPos(ACCEL_HOST_LINE), "#" + ACCEL_HOST_LINE);
            replaceLine(getPos(ACCEL_PORT_LINE), "#" + ACCEL_PORT_LINE);
            replaceLine(getPos(ACCEL_PROXY_ON_LINE), "#" + ACCEL_PROXY_ON_LINE);
            replaceLine(getPos(ACCEL_HEADER_ON_LINE), "#" + ACCEL_HEADER_ON_LINE);
        }
    }

    /**
     * basic mode writes http_port and log_fqdn, and cache mode writes cache_mem,
     * maximum_object_size and cache_dir. Any other mode skips these lines but still reaches
     * closeFile and commit.
     */
    public void commitHandler(ControlInfo info, String mode) throws IOException {

        if (mode.equals("basic")) {
            // replace the http_port line with the current port
            replaceLine(getPos(FO_HTTP_PORT, COMMENT), FO_HTTP_PORT + " " + singleLine(this.httpPort));

            // setting the hostname for logging on or off
            if (!(Helper.isBlank(logFqdn))) {
                // Only blankness is tested: a non-blank logFqdn writes on, a blank one writes off.
                replaceLine(getPos(FO_HOSTNAME_LOGGING, COMMENT), FO_HOSTNAME_LOGGING + " on");
            } else {
                replaceLine(getPos(FO_HOSTNAME_LOGGING, COMMENT), FO_HOSTNAME_LOGGING + " off");
            }
        } else if (mode.equals("cache")) {

            // Units are appended here: 32 becomes 'cache_mem 32 MB', and an objectSize of 4096
            // becomes 'maximum_object_size 4096 KB'.
            replaceLine(getPos(FO_RAM_CACHE_SIZE, COMMENT), FO_RAM_CACHE_SIZE + " " + singleLine(this.ramCacheSize)
                + " MB");
            replaceLine(getPos(FO_MAX_OBJ_SIZE, COMMENT), FO_MAX_OBJ_SIZE + " " + singleLine(this.objectSize) + " KB");

            // setting the use of a given disc cache and size in MB
            if (!(Helper.isBlank(this.useDiscCache))) {
                // A diskCacheSize of 100 writes 'cache_dir ufs /var/spool/squid 100 16 256', which
                // getValuesOutOfFile reads back as ufs and 100.
                replaceLine(getPos(FO_CACHE_DIR, COMMENT), FO_CACHE_DIR + " ufs " + DISC_CACHE_DIR + " "
                    + singleLine(this.diskCacheSize) + " 16 256");
            } else {
                replaceLine(getPos(FO_CACHE_DIR, COMMENT), FO_CACHE_DIR + " null " + "/var/tmp");
            }

        }

        closeFile();
        commit(info);

    }

    /**
     * Returns the count rather than the list; it is the number of interfaceName keys getValue can
     * answer.
     */
    public int getInterfaces() {
        return interfaces.size();
    }

    /**
     * CR and LF become spaces so a form value cannot start a new directive line: '8080\nx' becomes
     * '8080 x'. null is returned as it is.
     */
    private static String singleLine(String value) {
        if (value == null) {
            return value;
        }
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * The squid basic helper is checked first, so it wins when both helper lines are active; only
     * positions above 0 count.
     */
    private final String readAuthValue() {
        if (getPos(SQUID_AUTH_PROGRAM_LINE, COMMENT) > 0) {
            return "ncsa_auth";
        }

        if (getPos(NTLM_AUTH_PROGRAM_LINE1, COMMENT) > 0) {
            return "ntlm_auth";
        }

        // Fallback name; setAuthValue treats it like any other unknown value.
        return "getpwnam_auth";
    }

    public String getAuthValue() {
        return authValue;
    }

    public String getUsedHdd() {
        return usedHdd;
    }

    public void setUsedHdd(String usedHdd) {
        this.usedHdd = usedHdd;
    }

    public int getHddSize() {
        return hddSize;
    }

    /**
     * Missing lines are inserted as commented copies, and pos is raised after each insert so the
     * copies keep their order. Being commented, they have no effect until setAuthValue or
     * setExternalACL enables them.
     */
    private final void checkConfigFiles() {
        // A negative getPos means absent; if it returns -1 for a missing realm line, pos is 0 and
        // the lines go to the top.
        int pos = getPos(SQUID_REALM_LINE) + 1;

        if (getPos(SQUID_AUTH_PROGRAM_LINE) < 0) {
            addLine(pos, COMMENT + SQUID_AUTH_PROGRAM_LINE);
            pos++;
        }

        if (getPos(NTLM_AUTH_PROGRAM_LINE1) < 0) {
            addLine(pos, COMMENT + NTLM_AUTH_PROGRAM_LINE1);
            pos++;
        }

        if (getPos(NTLM_AUTH_PROGRAM_LINE2) < 0) {
            addLine(pos, COMMENT + NTLM_AUTH_PROGRAM_LINE2);
            pos++;
        }

        pos = getPos(NO_CACHE_DENY) + 1;

        if (getPos(EXTERNAL_ACL_TYPE) < 0) {
            addLine(pos, COMMENT + EXTERNAL_ACL_TYPE);
            pos++;
        }

        if (getPos(ACL_EXTERNAL) < 0) {
            addLine(pos, COMMENT + ACL_EXTERNAL);
        }
    }

    /**
     * The interfaces parameter shadows the field and sets how many parameters, interfaceName_1_1
     * to interfaceName_1_n, are read. An unchecked box is absent from the request, so its slot is
     * null. oldHttpPort is used, so call this after setBasicValue has taken the new port.
     */
    public void setRulesForTransparency(EthernetInfo[] eInfo, String outIface, int interfaces,
        HttpServletRequest request, ControlInfo ci) throws ExitCodeException, ForbiddenCommandException,
        ElementNotFoundException, FileNotFoundException, MultiplicityException, LanguageElemNotFoundException,
        JDOMException, IOException, ConfigFileException {

        String[] iface = new String[interfaces];
        for (int i = 0; i < interfaces; i++) {
            iface[i] = request.getParameter(INTERFACE_NAME + "_1" + "_" + (i + 1));
        }

        Helper.setRuleForTransparency(ci, "80", httpPort, oldHttpPort, iface);
    }

    /**
     * Example: group proxyusers yields 'acl allowedUsers external wbinfo_group_helper proxyusers'
     * and 'http_access allow authenticated allowedUsers'.
     */
    public void setExternalACL(String group) {
        replaceLine(getPos(EXTERNAL_ACL_TYPE), EXTERNAL_ACL_TYPE);
        replaceLine(getPos(ACL_EXTERNAL), ACL_EXTERNAL + " " + singleLine(group));
        replaceLine(getPos(ALLOW_AUTHENTICATED_LINE), ALLOW_AUTHENTICATED_LINE + " " + ACL_NAME);
    }

    /**
     * The auth mode is read before checkConfigFiles inserts its commented lines, and the interface
     * list must be loaded before getValue or getInterfaces runs.
     */
    public HttpProxyHandler(ControlInfo ci) throws IOException, ConfigFileException, SyntaxException,
        SemanticException, ForbiddenCommandException, ExitCodeException, ElementNotFoundException,
        MultiplicityException, LanguageElemNotFoundException, JDOMException {
        super(ConfigFile.getConfigDir() + "/squid.conf");

        this.ci = ci;
        authValue = readAuthValue();
        checkConfigFiles();
        interfaces = Helper.getInterfacesList(ci);

        HddConfigHandler hch = new HddConfigHandler(ci);
        BasicConfigHandler discHandler =
            new CommonConfigHandler(ConfigFile.getConfigDir() + "/discsize", ":", "#", "\n", false, "");

        String text = "";
        setUsedHdd(hch.getUsedDisc());

        // The discsize line for the used disc is read, and the trimmed text that Helper.getToken
        // returns for MB is converted by HddConfigHandler; with nodisc this is skipped and hddSize
        // stays 0.
        if (!usedHdd.equals("nodisc")) {
            ConfigAdapter adapter = new ConfigAdapter(ConfigFile.getConfigDir() + "discsize");

            String line = discHandler.readLine(discHandler.getPos(usedHdd));

            text = Helper.getToken(line, "MB", 1).trim();
            hddSize = hch.getDiskSizeOutOfString(text).intValue();
        }

    }

}
