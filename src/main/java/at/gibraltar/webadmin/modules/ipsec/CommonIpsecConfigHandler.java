/*
 * Thin subclass of CommonConfigHandler for ipsec.conf-style files, using a space as delimiter and
 * "#" as comment marker. setValue does not let an unknown element abort a save: it appends a
 * marker line instead.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;

import java.io.IOException;

public class CommonIpsecConfigHandler extends CommonConfigHandler{

    public void setValue(String valueName, String value, ControlInfo ci)
					throws ElementNotFoundException, MultiplicityException, ForbiddenCommandException
	{
		try {
			// An ElementNotFoundException from the parent is caught and written into the file as a
			// "#FEHLER" line holding the message and value; the line starts with the "#" comment
			// marker.
			super.setValue(valueName, value, ci);
		} catch (ElementNotFoundException e) {
			/* Unbekanntes Element: es wird nur eine Fehlermeldung
			 * als Zeile hinzugefuegt.
			 */
			addLine("#FEHLER " + e.getMessage() + ":" +value);
		}
	}


	public CommonIpsecConfigHandler() throws ConfigFileException, IOException {
		// Unlike the other constructors, this one passes no separate end-line argument, so it
		// reaches a different superclass constructor.
		super(ConfigFile.getConfigDir() + "ipsec.conf" , " ", "#", "\n", false, "");
	}
	
	public CommonIpsecConfigHandler(String filePath) throws IOException {
		super(filePath, " ", "#", "\n", "\n", false, "");
	}

	public CommonIpsecConfigHandler(String filePath, 
									String delimiter, 
									String comment,
									String newLine,
									String endLine) throws IOException {
			super(filePath, delimiter, comment, newLine, endLine, false, "");
	}			
}
