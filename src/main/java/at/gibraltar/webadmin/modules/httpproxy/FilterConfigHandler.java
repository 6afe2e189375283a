/*
 * Turns proxy filter modules on and off by commenting or uncommenting fixed directive lines in
 * squid.conf, each chosen by an element name, and reports their state as "1" or "". A squid.conf
 * adapter is opened at construction and kept for the life of the handler. setValue edits it only
 * in memory, and commitHandler writes squid.conf and then the handler's own blocked.conf file.
 * getValue and setValue map the same element names onto the same directive constants, so a new
 * module needs a constant and a branch in both.
 */
package at.gibraltar.webadmin.modules.httpproxy;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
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

import java.util.Vector;

import java.io.IOException;

import org.jdom.JDOMException;

public class FilterConfigHandler extends BasicConfigHandler{

    // strings to be set and read in the squid.conf
    private static final String DEFAULT_BLOCKED_URL = "http://www.proxyvendor.example/blocked.html";
    private static final String SQUID_CONF_KAV_LINE = "load_module /usr/lib/squid/kavscan.so /var/run/aveserver";
    private static final String SQUID_CONF_CLAMAV_LINE = "load_module /usr/lib/squid/clamavscan.so /var/lib/clamav";
    private static final String SQUID_CONF_COBION_LINE = "redirect_program /usr/sbin/cobion-url-filter";

    private static final String SQUID_CONF_COOKIE_LINE = "load_module /usr/lib/squid/cookies.so /etc/squid/allowed_urls";
    private static final String SQUID_CONF_ACTIVEX_LINE = "load_module /usr/lib/squid/activex.so /etc/squid/allowed_urls";
    private static final String SQUID_CONF_JAVASCRIPT_LINE = "load_module /usr/lib/squid/script.so /etc/squid/allowed_urls";
    private static final String SQUID_CONF_HTMLFILTER_LINE = "load_module /usr/lib/squid/htmlfilter.so";
    private static final String SQUID_CONF_FLASH_LINE = "load_module /usr/lib/squid/rejecttype.so application/x-shockwave-flash /etc/squid/allowed_urls";



    // xml filter config elements
    public static final String BLOCKED_URL = "blockedUrl";
    public static final String CATEGORIES = "categoryDesc";
    public static final String KAV = "kav";
    public static final String CLAMAV = "clamAV";
    public static final String COBION = "activateFilter";
    public static final String COOKIES = "cookie";
    public static final String JAVASCRIPT = "javascript";
    public static final String ACTIVEX = "activeX";
    public static final String HTMLFILTER = "htmlFilter";
    public static final String FLASH = "flash";
    public static final String LICENSE_STRING = "licenseString";

    private ControlInfo ci;

    private String blockedUrl = "";
    private Vector categories = new Vector();
    private Vector selectedCategories;

    private ConfigAdapter squidConfigAdapter;


    /**
     * returns null
     */
    public String getDefaultValue(String s)
    	throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{

    	return null;
    }


    /**
     * checks the corresponding config entries in the squid.conf, returning the string
     * "1" if filter/service is enabled, an empty string if not
     *
     * @todo category handling
     */
    public String getValue(String s)
    	throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{

        // Reloads selectedCategories from the handler's own file on every call.
        selectedCategories =  getAllContent();

        Helper.getElementIndex(s);


        // Element names must match exactly; unknown names give null.
        if (s.equals(COBION)){
            return isActive(SQUID_CONF_COBION_LINE);
        } else if (s.equals(HTMLFILTER)){
            return isActive(SQUID_CONF_HTMLFILTER_LINE);
        } else if (s.equals(KAV)){
            return isActive(SQUID_CONF_KAV_LINE);
        } else if (s.equals(CLAMAV)){
            return isActive(SQUID_CONF_CLAMAV_LINE);
        } else if (s.equals(COOKIES)){
            return isActive(SQUID_CONF_COOKIE_LINE);
        } else if (s.equals(ACTIVEX)){
            return isActive(SQUID_CONF_ACTIVEX_LINE);
        } else if (s.equals(FLASH)){
            return isActive(SQUID_CONF_FLASH_LINE);
        } else if (s.equals(JAVASCRIPT)){
            return isActive(SQUID_CONF_JAVASCRIPT_LINE);
        } else if (s.equals(LICENSE_STRING)){
            // The license element returns a fixed string and does not read any configuration.
            return "Testlizenz Cobion";
        }




        return null;
    }




    public String getValueRangeInHtml(String s)
            throws IOException, JDOMException, LanguageElemNotFoundException{
        return null;
    }


    /**
     * currently only sets configuration lines in the squid.conf.
     * misses TODO: handle category selection
     */
    public void setValue(String s, String r, ControlInfo ci)
            throws MultiplicityException, ForbiddenCommandException, ElementNotFoundException, IOException,
            ConfigFileException{

        // A blank r, or the literal text "null", disables the module; any other value enables it.
        // Names other than the eight module keys, including LICENSE_STRING, change nothing.
        if (s.equals(CLAMAV)){

            setSquidConfLine(SQUID_CONF_CLAMAV_LINE, r);

        } else if (s.equals(KAV)){

            setSquidConfLine(SQUID_CONF_KAV_LINE, r);

        } else if (s.equals(COBION)){

            setSquidConfLine(SQUID_CONF_COBION_LINE, r);

        } else if (s.equals(COOKIES)){

            setSquidConfLine(SQUID_CONF_COOKIE_LINE, r);

        } else if (s.equals(ACTIVEX)){

            setSquidConfLine(SQUID_CONF_ACTIVEX_LINE, r);

        } else if (s.equals(JAVASCRIPT)){

            setSquidConfLine(SQUID_CONF_JAVASCRIPT_LINE, r);

        } else if (s.equals(FLASH)){

            setSquidConfLine(SQUID_CONF_FLASH_LINE, r);

        } else if (s.equals(HTMLFILTER)){

            setSquidConfLine(SQUID_CONF_HTMLFILTER_LINE, r);

        } else if (s.equals(LICENSE_STRING)){

            //obviously not implemented yet

        }

    }



    private final void removeLines() throws IOException, ConfigFileException {

        int size = this.getSize();

        for (int i = 1; i <= size; i++){
            this.removeLine(1);
        }

        this.closeFile();
        this.commit(ci);

        // now the file is empty -- reload it
        this.readFile(ConfigFile.getConfigDir()+"cobion/blocked.conf");
    }



    /**
     * squid.conf is written before the handler's own file.
     */
    public void commitHandler(ControlInfo ci) throws IOException{
        squidConfigAdapter.closeFile();
        squidConfigAdapter.commit(ci);

        this.closeFile();
        this.commit(ci);
    }



    public int getNrOfCategories() {
        // Size of the categories vector, which starts empty and is not filled in this class.
        return categories.size();
    }


    private final String isActive(String line){
        // Returns "1" when the two-argument getPos finds the line with "#" given, and "" when it
        // returns a negative position.
        return (squidConfigAdapter.getPos(line, "#") < 0) ? "" : "1";
    }




    private final void setSquidConfLine(String line, String val){

        // if linePos stays -1 then the line is added on the bottom
        int i, linePos = squidConfigAdapter.getPos(line);

        // if this is the line for the HTML filter
        if (line.equals(SQUID_CONF_HTMLFILTER_LINE)){

            // need to find out where the javascript or ActiveX line is

            int js = squidConfigAdapter.getPos(SQUID_CONF_JAVASCRIPT_LINE),
                    ax = squidConfigAdapter.getPos(SQUID_CONF_ACTIVEX_LINE), htmPos;

            // Takes the earlier of the two positions. Example: js 40 and ax 35 give 35. If either
            // is missing (-1), the result is -1, and the blank line below is not inserted.
            htmPos = (js < ax) ? js : ax;

            // A missing HTML filter line goes in as a new line before the first of the two.
            if (linePos < 0 && htmPos > 0){
                // Inserts a blank placeholder at htmPos. The replace branch below then overwrites
                // it with the HTML filter line, commented or not.
                squidConfigAdapter.addLine(htmPos, "");
                linePos = htmPos;
            }
        }


        if (line.equals(SQUID_CONF_KAV_LINE) && linePos < 0){
        	// look for kav executable
        	 linePos = squidConfigAdapter.getPos("/system/content/kav/bin/aveclient");
        }

        // comment the line if it is not already
        if (Helper.isBlank(val) || val.equals("null")){

            // Only positions above zero count as found; zero or negative appends the commented
            // line at the end of the file.
            if (linePos > 0){
                squidConfigAdapter.replaceLine(linePos, "#"+line);
            } else {
                squidConfigAdapter.addLine("#"+line);
            }




        // else uncomment
        } else {

            // Same rule as the disable branch: a missing line is appended at the end, uncommented.
            if (linePos > 0){

                squidConfigAdapter.replaceLine(linePos, line);
            } else {
                squidConfigAdapter.addLine(line);
            }

        }
    }


    public FilterConfigHandler(ControlInfo ci)
    throws IOException, ConfigFileException, SyntaxException, SemanticException, ForbiddenCommandException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException,JDOMException {

        super(ConfigFile.getConfigDir()+"cobion/blocked.conf");
        // The ci field is set here because removeLines commits with it.
        this.ci = ci;

        squidConfigAdapter = new ConfigAdapter(ConfigFile.getConfigDir()+"squid.conf");
    }
}
