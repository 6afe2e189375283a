/*
 * Dispatches named events from modules to listeners registered per source module. ModuleInfo is
 * initialised when the class loads; firing and registering both require that ModuleInfo declare
 * fired events for the source, and firing also requires the event name to be among them. Listeners
 * are kept per source, not per event, so every listener of a source receives each of its events
 * and must check eventName itself. All public methods synchronize on the class, so listener
 * callbacks run while holding that lock.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * <Description>EventHandler</Description>.
 */
public class EventHandler{

    /**
     * Maps a source module name to a synchronized list of its listeners in registration order.
     */
    private static Hashtable allEvents = new Hashtable();

    static{
        try{
            ModuleInfo.init();
        }
        catch(Exception ex){
            // A failed init is only printed, and the class still loads.
            System.out.println(ex.toString());
        }
    }

    public static synchronized void fireEvent(String source, 
    	String eventName, LinkedList list, ControlInfo info) throws 
    	VetoException, ForbiddenCommandException, ExitCodeException, 
    	SyntaxException, SemanticException,	NoEventSpecifiedException,
    	NoSuchModuleException,JDOMException, IOException, 
    	ConfigFileException, MultiplicityException,
    	LanguageElemNotFoundException, ElementNotFoundException{
    
    	if (ModuleInfo.getFiredEvents(source)==null){
    		throw new NoEventSpecifiedException("noEventsSpecified");
    	}
        
        if (!isInArray(ModuleInfo.getFiredEvents(source),eventName)){
            throw new NoEventSpecifiedException("noEventFired");
        }
        

        //notify all listeners
        List lis = (List)allEvents.get(source);
        if (lis!=null){
            ListIterator it = lis.listIterator();
            // Listeners are called in registration order; an exception from one propagates at once
            // and the remaining listeners are not called.
            while(it.hasNext()){
                ((EventListener)it.next()).event(source,eventName, list, info);
            }
        }
    }

    /**
     * Listens to for events from module with name "source". The listener itself is notified with the same
     * name as the fired event.
     */
    public static synchronized void addEventListener(String source, EventListener lis) 
    	throws NoEventSpecifiedException, NoSuchModuleException,VetoException,Exception{
        if (ModuleInfo.getFiredEvents(source)==null){
	    		throw new NoEventSpecifiedException("noEventsSpecified");
	    	}
        List li = (List)allEvents.get(source);
        if (li!=null){
            // There is no duplicate check, so a listener added twice is called twice per event.
            li.add(lis);
        }
        else{
            li = Collections.synchronizedList(new ArrayList());
            li.add(lis);
            allEvents.put(source,li);
        }
    }

    private static synchronized final boolean isInArray(String[] events, String eventName){
		boolean ret = false;
        // Scans the whole array, skipping null entries; the result is true if any entry equals
        // eventName.
        for (int i=0;i<events.length;i++){
        	if(events[i] != null)
				if(events[i].equals(eventName)){
					ret = true;
        		}//if
        }//for
        return ret;
    }//isInArray


	public static synchronized void removeEventListener(String source, EventListener lis)
		throws NoEventSpecifiedException, NoSuchModuleException,Exception{
        if (ModuleInfo.getFiredEvents(source)==null){
	    		throw new NoEventSpecifiedException("noEventsSpecified");
	    }
        List li = (List)allEvents.get(source);
        if (li!=null){
            // List.remove drops only the first equal entry, and a listener that was never added is
            // ignored.
            li.remove(lis);
        }
    }


	}
