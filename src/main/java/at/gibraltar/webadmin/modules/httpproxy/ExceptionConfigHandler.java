/*
 * Keeps three proxy lists: URL exceptions in squid/allowed_urls, and blacklist entries split
 * between squid/domains and squid/regex, and switches the matching acl and http_access lines in
 * squid.conf on or off. The constructor loads allowed_urls sorted and opens the domains and regex
 * adapters. init then snapshots both lists into one domains list and makes sure squid.conf has the
 * "# for blacklists:" marker. setValue and setListValues change only in-memory content and
 * squid.conf. The three list files are written only when commitHandler runs.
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
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.StringComparator;

import java.util.Collections;
import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jdom.JDOMException;

public class ExceptionConfigHandler extends BasicConfigHandler{

    public static final String URL_ELEM = "url";
    public static final String DOMAIN_ELEM = "dstdomain";

    /**
     * Prefix put in front of every allowed_urls line by setValue; getValue strips the first
     * character again when reading a url element.
     */
    public static final String IDENT = "^";


    private ControlInfo ci;

    private ConfigAdapter domainsConfigHandler, regexConfigHandler;

    /**
     * Copy of the domains entries followed by the regex entries, taken once in init; later
     * setListValues calls do not change it.
     */
    private LinkedList domains;


    /**
     * Uses the ci parameter, because the constructor calls this before the ci field is assigned.
     */
    private final void init(ControlInfo ci) throws FileNotFoundException, IOException, ConfigFileException{

        domains = new LinkedList();
        domains.addAll(domainsConfigHandler.getContent());
        domains.addAll(regexConfigHandler.getContent());

        // The marker is needed because replaceBlackListedDomainLines and
        // replaceBlackListedRegexLines pass "# for blacklists:" as the anchor for their
        // http_access lines.
        ConfigAdapter squid = new ConfigAdapter(ConfigFile.getConfigDir()+"squid.conf");

        // blacklists
        if (squid.getPos("# for blacklists:") < 0){

        	int p = squid.getPos("http_access deny CONNECT !SSL_ports");

        	// The marker goes on the line right after the CONNECT deny rule, so the blacklist deny
        	// rules come after it.
        	squid.addLine(p+1, "# for blacklists:");
        }

        squid.closeFile();
        // squid.conf is written at construction time, even if no list is ever changed.
        squid.commit(ci);
    }



    public String getDefaultValue(String s)
            throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
        return null;
    }



    public String getValue(String s)
            throws ExitCodeException, ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{

        // The index is 1-based, as the domains lookup below subtracts one: index 1 gives the first
        // domains entry.
        int index = Helper.getElementIndex(s);


        if (s.startsWith(ExceptionConfigHandler.URL_ELEM)){

            String str = this.readLine(index);
            Debug.println("str is "+str);
            // Drops the leading IDENT character, so a stored "^foo" reads back as "foo"; blank
            // lines give null.
            return (Helper.isBlank(str)) ? null : str.substring(1, str.length());

        } else if (s.startsWith(ExceptionConfigHandler.DOMAIN_ELEM)){

            // Indices past the domains file's entry count reach into the regex entries, which
            // follow in the same snapshot.
            return (String)domains.get(index-1);

        } else {
            return null;
        }

    }



    public String getValueRangeInHtml(String s)
            throws IOException, JDOMException, LanguageElemNotFoundException{
        return null;
    }



    public void setValue(String[] values, ControlInfo ci)
            throws MultiplicityException, ForbiddenCommandException, ElementNotFoundException, IOException, ConfigFileException {


        /*
         * clearing the content of the allowed_urls file,
         * storing the file contents in the contents vector
        */

        super.allContent.clear();

        for (int i = 0; i < values.length; i++) {
            // Lines are only added in memory; allowed_urls is written when commitHandler runs.
            addLine(IDENT+values[i]);
        }



    }

    /**
     * categorizes the values into urls and domains, writes them into the
     * two handlers for the respective files. Also activates/deactivates blacklists.
     *
     * @param values String[]
     * @param ci ControlInfo
     */
    public void setListValues(HttpServletRequest request, String[] values, ControlInfo ci)
            throws FileNotFoundException, IOException, ConfigFileException {




        regexConfigHandler.getContent().clear();
        domainsConfigHandler.getContent().clear();


        // Example: "example.com" goes to the domains handler and "ads" to the regex handler.
        for (int i = 0; i < values.length; i++){

            // if there is no dot:
            // a) it's a regular expression
            // b) it's no valid domain anyway
            if (values[i].indexOf(".") < 0){

                regexConfigHandler.addLine(values[i]);

            } else {

                domainsConfigHandler.addLine(values[i]);

            }
        }


        // ok, now activating or deactivating lists

        ConfigAdapter squid = new ConfigAdapter(ConfigFile.getConfigDir()+"squid.conf");

        //first, domains
        if (domainsConfigHandler.getSize() > 0){
            // An empty list gets its acl and http_access lines commented out rather than removed,
            // so they can be switched back on in place.
            replaceBlackListedDomainLines(squid, true);
        } else {
            replaceBlackListedDomainLines(squid, false);
        }

        if (regexConfigHandler.getSize() > 0){
            replaceBlackListedRegexLines(squid, true);
        } else {
            replaceBlackListedRegexLines(squid, false);
        }

        squid.closeFile();
        // squid.conf is committed here at once, while the domains and regex files are written only
        // by commitHandler.
        squid.commit(ci);
    }



    /**
     * Writes allowed_urls first, then regex, then domains.
     */
    public void commitHandler(ControlInfo ci) throws IOException{
        closeFile();
        commit(ci);

        regexConfigHandler.closeFile();
        regexConfigHandler.commit(ci);

        domainsConfigHandler.closeFile();
        domainsConfigHandler.commit(ci);
    }



    public int getNrOfCategories() {
        // Counts allowed_urls lines, not categories.
        return super.allContent.size();
    }

    public int getNrOfDomains(){
        // Size of the construction-time snapshot, counting both domain and regex entries.
        return domains.size();
    }


    public static void replaceBlackListedDomainLines(ConfigAdapter squid, boolean activated)
    throws FileNotFoundException, IOException, ConfigFileException{
        if (activated){

            // The inner call updates the acl line, anchored at the CONNECT acl line. Its returned
            // adapter then goes to the outer call, which updates the http_access line, anchored at
            // the blacklist marker. The acl must exist before the rule that uses it.
            Helper.addOrReplaceLine(
                Helper.addOrReplaceLine(
                    squid,
                    "acl deniedUrls dstdomain \"/etc/squid/domains\"",
                    "acl deniedUrls dstdomain \"/etc/squid/domains\"",
                    "acl CONNECT method CONNECT"),
                "http_access deny deniedUrls",
                "http_access deny deniedUrls",
                "# for blacklists:");
        } else {

            // Same pairs as the active branch, but the replacement text begins with "# ", which
            // disables both lines.
            Helper.addOrReplaceLine(
                Helper.addOrReplaceLine(
                    squid,
                    "acl deniedUrls dstdomain \"/etc/squid/domains\"",
                    "# acl deniedUrls dstdomain \"/etc/squid/domains\"",
                    "acl CONNECT method CONNECT"),
                "http_access deny deniedUrls",
                "# http_access deny deniedUrls",
                "# for blacklists:");
        }
    }


    /**
     * Same two-step acl and http_access update as replaceBlackListedDomainLines, applied to the
     * url_regex list.
     */
    public static void replaceBlackListedRegexLines(ConfigAdapter squid, boolean activated)
    throws FileNotFoundException, IOException, ConfigFileException{
        if (activated){

            Helper.addOrReplaceLine(
                Helper.addOrReplaceLine(
                    squid,
                    "acl deniedRegex url_regex \"/etc/squid/regex\"",
                    "acl deniedRegex url_regex \"/etc/squid/regex\"",
                    "acl CONNECT method CONNECT"),
                "http_access deny deniedRegex",
                "http_access deny deniedRegex",
                "# for blacklists:");
        } else {

            Helper.addOrReplaceLine(
                Helper.addOrReplaceLine(
                    squid,
                    "acl deniedRegex url_regex \"/etc/squid/regex\"",
                    "# acl deniedRegex url_regex \"/etc/squid/regex\"",
                    "acl CONNECT method CONNECT"),
                "http_access deny deniedRegex",
                "# http_access deny deniedRegex",
                "# for blacklists:");
        }
    }


    public ExceptionConfigHandler(ControlInfo ci)
    throws IOException, ConfigFileException, SyntaxException, SemanticException, ForbiddenCommandException, ExitCodeException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException,JDOMException {

        super(ConfigFile.getConfigDir()+"squid/allowed_urls", true);
        // Sorting happens before init and before any getValue call, so url indices refer to the
        // sorted order.
        Collections.sort(super.allContent, new StringComparator());

        domainsConfigHandler = new ConfigAdapter(ConfigFile.getConfigDir()+"squid/domains", true);
        regexConfigHandler = new ConfigAdapter(ConfigFile.getConfigDir()+"squid/regex", true);

        init(ci);
        this.ci = ci;
    }
}
