package at.gibraltar.webadmin.modules.services;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * This class loads the internal used config file.
 */
public class VisibleServicesConfigHandler extends CommonConfigHandler {

    /**
     * This method returns the value of a specific element.
     *
     * @param id String
     * @throws ElementNotFoundException
     * @throws MultiplicityException
     * @throws IOException
     * @throws JDOMException
     * @throws LanguageElemNotFoundException
     * @return String
     */
    public String getValue(String id) throws ElementNotFoundException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException {
        // Delegates unchanged, so lookups and their exceptions come straight from
        // CommonConfigHandler. Writes go nowhere, because setValue ignores its arguments, so this
        // handler only reads.
        return super.getValue(id);
    }

    /**
     * This method is necessary, because this
     * class is a child-class of the CommonConfigHandler.
     *
     * The Module has only read-access.
     *
     */
    public void setValue(String id, String value, ControlInfo cinfo) throws ElementNotFoundException,
        MultiplicityException, ForbiddenCommandException {
        // not needed
    }

    /**
     * This method returns the valueRange-information of the specified element-id.
     *
     * @param id String
     * @return String
     */
    public String getValueRangeInHtml(String id) {
        // not needed
        return null;
    }

    /**
     * The constructor.
     *
     * @throws IOException
     * @throws ConfigFileException
     * @throws UnknownServiceStateException
     */
    public VisibleServicesConfigHandler() throws IOException, ConfigFileException, UnknownServiceStateException {
        // The path is the config dir plus "visible-services". The remaining arguments go straight
        // to CommonConfigHandler and are not checked here. Any failure to load the file surfaces
        // as one of the declared exceptions from the constructor.
        super(ConfigFile.getConfigDir()+"visible-services", " ", "#", "\n", false, null);
    }

}
