/*
 * Answers display IDs for one ServiceObject by prefix, returning its command, boot state,
 * runlevels, or a Start/Stop label or link. The object is given at construction and used by
 * getValue and isRunning. setValue does nothing, and getValueRangeInHtml returns null.
 */
package at.gibraltar.webadmin.modules.services;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.navi.ControlInfo;

public class DetailServiceConfigHandler extends BasicConfigHandler {

	private ServiceObject obj;

	/* (non-Javadoc)
	 * @see at.gibraltar.webadmin.base.config.CommonConfigHandler#getValue(java.lang.String)
	 */
	public String getValue(String anID)
            throws ElementNotFoundException, MultiplicityException {
		
	    // IDs match by prefix, so any suffix after the keyword, such as "OnLevel_3", is ignored.
	    // An unmatched ID throws ElementNotFoundException.
	    if (anID.startsWith("Command"))
	    		return obj.getCommand();
	    else if (anID.startsWith("State")) 
	    		return obj.getStateAsString(); 
	    else if (anID.startsWith("OnLevel"))
	    		return obj.getOnLevelAsString(); 
	    else if (anID.startsWith("OffLevel"))
	    		return obj.getOffLevelAsString();
	    else if (anID.startsWith("ManuellStartStop")) {
	    		String htmlTag = "<a href='serviceDetails.jsp?msg=";
	    		
	    		// The link offers the opposite action, so an active service yields "<a
	    		// href='serviceDetails.jsp?msg=stop'>Stop</a>".
	    		if (isRunning(anID)) htmlTag += "stop'>Stop";
	    		else htmlTag += "start'>Start";
	    	
	    		return htmlTag+"</a>"; 
	    }
	    else if (anID.startsWith("StartStop")) {
    			if (isRunning(anID)) return "Stop"; 
    			else return "Start";
	    }
	    else  
			throw new ElementNotFoundException(); 
	    
	 
	}

	/**
	 * Treats the service as running if its automatic boot state is active
	 * @param service
	 * @return
	 */
	public boolean isRunning(String service) {
		// The argument is ignored. The result only checks whether the boot state is ACTIVE, so
		// INACTIVE and NOT_CONFIGURED both count as not running.
		if (obj.isActive() == true) return true;
		else return false;
	}
	
	public ServiceObject getObj() {
		return obj;
	}
    /* (non-Javadoc)
     * @see at.gibraltar.webadmin.base.config.CommonConfigHandler#setValue(java.lang.String, java.lang.String, at.gibraltar.webadmin.base.navi.ControlInfo)
     */
    public void setValue(String anID, String value, ControlInfo ci)
            throws ElementNotFoundException, MultiplicityException {
    }
    /* (non-Javadoc)
     * @see at.gibraltar.webadmin.base.config.CommonConfigHandler#getValueRangeInHtml(java.lang.String)
     */
    public String getValueRangeInHtml(String anID) {
        return null;
    }

	public DetailServiceConfigHandler(ServiceObject so) {
		 this.obj = so;
	}


}
