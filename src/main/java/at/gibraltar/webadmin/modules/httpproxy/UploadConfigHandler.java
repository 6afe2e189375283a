package at.gibraltar.webadmin.modules.httpproxy;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Supplies the fields of the upload page: a file input and a cancel button. It has no default
 * values and no value ranges.
 */
public class UploadConfigHandler implements ConfigHandler{

    public final static String UPLOAD_FILE = "uploadFile";
    public final static String BACK_BUTTON = "backButton";
    private ControlInfo ci;
    private String path;
/**

    *gets the overview values (which are not necessarily retrieved from the primary config)
    */
    public String getValue(String key)
	throws ElementNotFoundException,
	       MultiplicityException,
	       IOException,
	       JDOMException,
	       LanguageElemNotFoundException {
	    if (key.equals(UPLOAD_FILE)){
			return "<INPUT TYPE=\"FILE\" NAME=\"file\" SIZE=\"33\" class=\"file\" \">";
        }
       if (key.equals(BACK_BUTTON)){
			// The button label comes from the session language, so ci must be set before this key
			// is asked for. The button returns to certs.jsp.
			return "<input type=\"button\"  class=\"button\"  name=\"button_reset\" value=\""
                            + ci.getLangSession().getText("cancelBtn")
                            + "\" onClick=javascript:location.href=\"certs.jsp\">";
        }
       // Any other key yields null.
       return null;
    }//getValue
    /**

    * returns the default value of the passed fieldname; there are no default values here.
    * @param 	key	the fieldname of the default value which has to be returned
    * @return 	always null
    */
    public String getDefaultValue(String key)
	throws ElementNotFoundException,
	       MultiplicityException,
	       IOException,
	       JDOMException,
	       LanguageElemNotFoundException {
	    return null;
    }//getDefaultValue(String key)

    /**

    * gets the Range of the valid String-values for an element; there is none here.
    * @param 	key	the fieldname of the element
    * @return 	always null
    */
    public String getValueRangeInHtml(String key)
	throws IOException,
	       JDOMException,
	       LanguageElemNotFoundException {
	    return null;
    }

    public String getPath(){
            return path;
    }

    /**
     * Both values are stored as given. Only ci is used by getValue.
     */
    public UploadConfigHandler(ControlInfo ci, String path){
	this.ci = ci;
	this.path = path;
    }

}//UploadConfigHandler
