/*
 * Contract that each configuration handler offers: reading a key's value, its default value and
 * its value range as HTML. The wide throws clauses let implementations fail for file, lookup,
 * permission or licence reasons.
 */
package at.gibraltar.webadmin.base.config;

import at.gibraltar.webadmin.base.authentication.CommercialLicenseInvalidException;
import at.gibraltar.webadmin.base.authentication.KeyExpiredException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Interface, welches von jedem Konfigurationshandler zur Verfügung gestellt
 *  werden muss
 */
public interface ConfigHandler {



	/**
	 * ElementNotFoundException and MultiplicityException report a key that is missing or occurs
	 * more than once, so callers should catch these separately.
	 */
	public String getValue(String key) throws ExitCodeException,
		ForbiddenCommandException, ConfigFileException, KeyExpiredException,
		ElementNotFoundException, MultiplicityException, IOException,
		JDOMException, LanguageElemNotFoundException,
		CommercialLicenseInvalidException;

  /**
   * Returns the default value of a key
   * @param keyName Name of the key
   * @return String
   */
	public String getDefaultValue(String keyName)
		throws ElementNotFoundException, MultiplicityException,
		IOException, JDOMException, LanguageElemNotFoundException;

	/**
	 * ConfigAdapter and CommonConfigHandler both return null here, so callers must allow for a
	 * null result.
	 */
	public String getValueRangeInHtml(String key) throws ConfigFileException,
		MultiplicityException, LanguageElemNotFoundException, JDOMException,
		IOException, ElementNotFoundException, ConfigFileException;

}
