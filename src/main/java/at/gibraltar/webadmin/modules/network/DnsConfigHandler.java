package at.gibraltar.webadmin.modules.network;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.Hashtable;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.jdom.JDOMException;

/**
 * This class provides a wrapper for the file <br>
 * resolv.conf which holds the DNS information,<br>
 * and for the dnscache nameserver files.<br><br>
 *
 **/

public class DnsConfigHandler implements ConfigHandler{

    public static final String SEARCH = "search";
    public static final String DNS_ROOT = "/svscan/dnscache/root/servers/";
    public static final String NAMESERVER_IP = "nameserver";
    public static final String DOMAIN = "domain";

    /**
     * Handler for resolv.conf
     */
    private CommonConfigHandler handler;

    /**
     * this table hold all read out domains
     */
    private Hashtable domainTable = new Hashtable();

    /**
     * this table holds all config file handlers
     */
    private Hashtable handlerTable = new Hashtable();

    private ControlInfo ci;

    public DnsConfigHandler(ControlInfo ci) throws ConfigFileException, IOException{
        handler = new CommonConfigHandler(
                ConfigFile.getConfigDir()+"resolv.conf", " ", "#", "\n", false, "");
        this.ci = ci;
    }

    /**
     * Method setValue sets the value in resolv.conf; if the element
     * does not exist yet, a new search line is added.
     */
    public void setValue(String key, String value, ControlInfo con)
            throws ElementNotFoundException, MultiplicityException, ForbiddenCommandException {

        // The key is only used when a matching line already exists. If none is found, a "search"
        // line is always added with the value, whatever the key was.
        try{
            //replace existing
            handler.setValue(key, value, con);
        }catch(ElementNotFoundException ex){
            //add new
            handler.addLine(SEARCH + " " + value);
        }

    }

    public String getDefaultValue(String key) {
        return null;
    }


    /**
     * This method saves all entries in the config directory
     */

    public int setDnsValues(Domain[] domainNames, ControlInfo con)
            throws IOException, ConfigFileException, ElementNotFoundException,
            MultiplicityException, ForbiddenCommandException{

        // Has one slot per input entry. Entries that are skipped leave their slot null.
        String[] multipleArray = new String[domainNames.length];

        for (int i=0; i<domainNames.length; i++ ) {
           // A skipped entry creates no handler. closeNetworkFile therefore deletes that domain's
           // file.
           if (Helper.isBlank(domainNames[i].name) || Helper.isBlank(domainNames[i].nameserverIP)) {
                continue;
           }

           // The name must resolve to a file directly inside the servers directory. Names such as
           // "a/b", ".." or "." are rejected. The exception stops the loop, and entries processed
           // before it stay in their handlers.
           if (!isInDnsRoot(domainNames[i].name)) {
                throw new IOException("invalid domain name: " + domainNames[i].name);
           }

           // Overwritten on every accepted entry, so it ends up naming the file of the last one.
           con.getSession().setAttribute("unknownFile1", DNS_ROOT + domainNames[i].name);
           // Same "name-ip" form as Domain.toString.
           multipleArray[i] = domainNames[i].name + "-" + domainNames[i].nameserverIP;

           //try getting handler out of hashtable

           CommonConfigHandler handlerTmp = (CommonConfigHandler)handlerTable.get(domainNames[i].name);

           //if not exists -> create it and put it into hashtable
           if (handlerTmp == null) {
               String unknownFileName = ConfigFile.getConfigDir() + DNS_ROOT +domainNames[i].name;

               //create file if not exists because CommonConfigHandler needs an existing file
               Helper.createNewGibFile(unknownFileName);

               // One handler per domain name. Later entries with the same domain reuse it and add
               // their IPs to the same file.
               handlerTmp = new CommonConfigHandler(unknownFileName, " ", "#", "\n", false, "");
               // Only the first entry for a domain reaches clearData. That entry replaces the
               // file's old contents, and later entries for the domain append to them.
               handlerTable.put(domainNames[i].name, handlerTmp);

               //start with an empty file
               handlerTmp.clearData();
           }

           // The IP is appended only when replaceLine reports no matching line, so a repeated IP
           // for one domain is written once.
           if (!handlerTmp.replaceLine(domainNames[i].nameserverIP, domainNames[i].nameserverIP)) {
               handlerTmp.addLine(domainNames[i].nameserverIP);
           }
        }
       return Helper.checkMultipleValues(multipleArray);
    }

    /**
     * Checks that the nameserver file for the given domain lies directly
     * in the dnscache servers directory.
     */
    private static boolean isInDnsRoot(String name) throws IOException, ConfigFileException{
        // Canonical paths resolve "..", "." and symbolic links before the parent is compared, so a
        // name cannot point elsewhere through them.
        File base = new File(ConfigFile.getConfigDir() + DNS_ROOT).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        return base.equals(file.getParentFile());
    }

    /**
     * Order: resolv.conf first, then every domain file handled by setDnsValues, then deletion of
     * all other files in the servers directory except "@". If setDnsValues was never called, every
     * file but "@" is deleted.
     */
    public void closeNetworkFile(ControlInfo con) throws IOException, ConfigFileException{
        handler.closeFile();
        handler.commit(con);

        //write the config files for nameserver
        Enumeration handlerEnum = handlerTable.elements();
        while(handlerEnum.hasMoreElements()){
            CommonConfigHandler handlerTmp = (CommonConfigHandler)handlerEnum.nextElement();
            handlerTmp.closeFile();
            handlerTmp.commit(con);
        }

        //delete the dnscache nameserver file that are not needed any more
        File dnsDirectory = new File(ConfigFile.getConfigDir() + DNS_ROOT);
        String[] dnsFiles = dnsDirectory.list();
        // list() returns null when the directory is missing or cannot be read; then nothing is
        // deleted.
        if (dnsFiles == null)
            return;
        for (int i=0; i<dnsFiles.length; i++) {
            if (dnsFiles[i].equals("@")) continue;

            if (handlerTable.get(dnsFiles[i]) == null)
                //now we can delete the file
                new File(ConfigFile.getConfigDir() + DNS_ROOT+dnsFiles[i]).delete();
        }
    }

    /**
     * Writes resolv.conf only; domain files are neither written nor deleted.
     */
    public void commitHandler(ControlInfo info) throws IOException{
        handler.closeFile();
        handler.commit(info);
    }

    /**
     * Fills domainTable with keys that run on from one file to the next: a file with 2 lines gets
     * keys 1 and 2, and the next file with 3 lines gets 3 to 5. The order follows File.list, which
     * guarantees none.
     */
    public int getNameserverEntries() throws ConfigFileException, IOException{
        int count = 0;
        File dnsDirectory = new File(ConfigFile.getConfigDir() + DNS_ROOT);
        String[] dnsFiles = dnsDirectory.list();
        CommonConfigHandler currentHandler;

        if (dnsFiles == null)
            return 0;

        for (int i=0; i<dnsFiles.length; i++) {
            if (dnsFiles[i].equals("@")) continue;

            currentHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + DNS_ROOT + dnsFiles[i], " ", "#", "\n", false, "");

            //add all nameserver IPs for the domain to the domain table
            for (int j=1; j<=currentHandler.getValidLines(); j++) {
                // Line numbers passed to readLine start at 1.
                domainTable.put(new Integer(j+count), new Domain(dnsFiles[i], currentHandler.readLine(j))); 
            }
            count += currentHandler.getValidLines();
        }

        return count;

    }

    /**
     * The getValue method to provide an interface to get the current value.
     */
    public String getValue(String name) throws ElementNotFoundException
        , MultiplicityException, IOException,
        JDOMException, LanguageElemNotFoundException{

        if (name.equals(SEARCH)){
            //name only contains "search"
            return handler.getUnknownValue(name, false);
        }

        // For names other than "search", getNameserverEntries must already have stored an entry
        // under this index. Otherwise domain is null here.
        int index = Helper.getElementIndex(name);
        Domain domain = (Domain)domainTable.get(new Integer(index));

        // A name that contains "domain" returns the domain and sets the session file attribute;
        // any other name returns the nameserver IP.
        if (name.indexOf(DOMAIN) != -1) {
            ci.getSession().setAttribute("unknownFile1", DNS_ROOT + domain.name);
            return domain.name;
        }
        return domain.nameserverIP;
    }

    public String getValueRangeInHtml(String keyword){
        return null;
    }
}
