/*
 * Reads key/value pairs from webinterface.xml into a static table on the first lookup and serves
 * them by key. The directory getters also cache their results in static fields, so a value changed
 * in the file after the first read is not seen.
 */
package at.gibraltar.webadmin.base.modules;

import java.util.Hashtable;
import java.util.List;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/** reads the configuration parameters from a file and fills the corresponding variables */
public class ConfigFile {
    private final static String CONFIG_FILE = "webinterface.xml";
    public final static String KEY = "key";
    public final static String VALUE = "value";
    
    /**
     * Stays null until the first getValue; it is set back to null when parsing fails, so the next
     * call tries to read the file again.
     */
    private static Hashtable allValues = null;

    private static String configDir = null;
    private static String gibLicensePath = null;
    private static String moduleDir = null;


    public static String getConfigDir() throws ConfigFileException{
        if (configDir == null) {
            configDir = getValue("configDir");
        }
        return configDir;
    }
    
    public static String getGibraltarLicensePath() throws ConfigFileException {
        if (gibLicensePath == null) {
            // Appends "gibraltar" and the platform separator straight onto configDir, so configDir
            // must already end with a separator: "/cfg/" gives "/cfg/gibraltar/".
            gibLicensePath = getValue("configDir") + "gibraltar" + File.separator;
        }
        return gibLicensePath;
    }

    public static String getModuleDir() throws ConfigFileException {
        if (moduleDir == null) {
           moduleDir = getValue("modulePath");
        }
        return moduleDir;
    }


    /**
     * Synchronized so only one thread fills the table; a missing key raises ConfigFileException
     * naming the key rather than returning null.
     */
    public static synchronized String getValue(String key) throws ConfigFileException{
        if (allValues==null){
            try{
                fillHashtable();
            }catch(JDOMException jde){
                allValues = null;
                throw new ConfigFileException("configFileNotFound("+jde.getMessage()+")");
            }
        }
        Object value = allValues.get(key);
        if (value != null) {
            return (String)value;
        } else {
            throw new ConfigFileException("configFileElemNotFound("+key+")");
        }
    }

    private final static void fillHashtable() throws JDOMException {
        allValues = new Hashtable();
	Element elem, elemKey, elemValue;
	    SAXBuilder builder = new SAXBuilder();
	    // A relative name, resolved against the process working directory.
	    Document doc = builder.build(new File(CONFIG_FILE));
	List list = doc.getRootElement().getChildren();
        //all elements of the file will be visited
	for(int i=0; i< list.size(); i++){
	  elem  = (Element)list.get(i);
          elemKey = elem.getChild(KEY);
          elemValue = elem.getChild(VALUE);
          // Each child of the root needs key and value children; a repeated key keeps the later
          // value.
          allValues.put(elemKey.getText(),elemValue.getText());
	}//for
    }

}
