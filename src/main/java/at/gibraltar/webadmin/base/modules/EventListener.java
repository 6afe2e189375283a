/*
 * Callback for modules that subscribe through EventHandler.addEventListener;
 * EventHandler.fireEvent calls event with the source module name, the event name, and the list and
 * ControlInfo that the firing code passed in.
 */
package at.gibraltar.webadmin.base.modules;

import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;

import java.util.LinkedList;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * <Description>EventListener</Description>.
 */
public interface EventListener{

    /**
     * Called for each event fired by the subscribed source, so implementations compare eventName
     * themselves; any exception thrown here ends fireEvent and skips later listeners.
     */
    public void event(String sourceModule, String eventName,LinkedList list,
    			      ControlInfo info)
    	throws VetoException, ConfigFileException, java.io.IOException, 
    	ElementNotFoundException, MultiplicityException,  
		IOException, 
		JDOMException, LanguageElemNotFoundException, 
		ForbiddenCommandException, ExitCodeException, 
		SyntaxException, SemanticException;

}
