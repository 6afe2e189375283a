/*
 * Supplies the HTML snippets for the certificate upload dialog: a file chooser and a localized
 * cancel button. It also keeps a path for the caller.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Provides the HTML elements of the upload dialog for certificate
 * files.
 *
 */
public class UploadConfigHandler implements ConfigHandler
{
	public static final String UPLOAD_FILE = "uploadFile";
	public static final String BACK_BUTTON = "backButton";

	private ControlInfo controlInfo;
	private String path;


	/**
	 * Only the two names declared as constants are known here. Any other name yields null.
	 */
	public String getValue(String servicename)
		throws ElementNotFoundException, MultiplicityException, IOException, JDOMException,
		LanguageElemNotFoundException
	{
		if (servicename.equals(UPLOAD_FILE))
		{
			// The chooser posts its content under the form field name "file".
			return
				"<INPUT TYPE=\"FILE\" NAME=\"file\" SIZE=\"33\" class=\"file\" \">";
		}
		else if (servicename.equals(BACK_BUTTON))
		{
			// The label comes from the session's language texts under "cancelBtn", and clicking
			// the button returns to certs.jsp. controlInfo must therefore be non-null for this
			// case.
			return
				"<input type=\"button\"  class=\"button\"  name=\"button_reset\" value=\""
				+ controlInfo.getLangSession().getText("cancelBtn")
				+ "\" onClick=javascript:location.href=\"certs.jsp\">";
		}
		else
		{
			return null;
		}
	}


	public String getDefaultValue(String servicename)
		throws ElementNotFoundException, MultiplicityException, IOException, JDOMException,
		LanguageElemNotFoundException
	{
		// This dialog has no default values.
		return null;
	}


	/**
	 * This dialog has no value ranges.
	 */
	public String getValueRangeInHtml(String servicename)
		throws IOException, JDOMException, LanguageElemNotFoundException
	{
		return null;
	}


	public String getPath()
	{
		return path;
	}


	/**
	 * Only stores the arguments. Nothing is checked here.
	 */
	public UploadConfigHandler(ControlInfo actControlInfo, String path)
	{
		controlInfo = actControlInfo;
		this.path = path;
	}

}
