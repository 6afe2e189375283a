/*
 * Public-field record of one module's description, links and event declarations, with toString
 * giving a readable multi-line dump.
 */
package at.gibraltar.webadmin.base.modules;

public class ModuleData {
	public String moduleName;
	public String moduleDescription;
        public String section;
	public String[] dependencies;
	public String[] exports;
	public String[] eventSources;
	public String[] receivedEvents;
	public String className;
	public String[] firedEvents;
	public String[] modulePartNames;
	public String[] modulePartMainLinks;
	public String[] allLinksOfModuleParts;
	public int ranking;
	public String icon;
	

public ModuleData(String name){
	moduleName = name;
	}

	
/**
 * Each array prints its entries as "x; " on one line, or "none" when null; dependencies {"a","b"}
 * gives "Dependencies: a; b; ".
 */
public String toString(){
	String ret = "";
	ret += "Module: "+moduleName+"\n";
	ret += "Description: "+moduleDescription+"\n";
	ret += "Section: "+section + "\n";
	ret += "className: "+className+"\n";
	ret += "Dependencies: ";
	if(dependencies!=null){
		for(int i=0;i<dependencies.length;i++){
			ret += dependencies[i]+"; ";
		}//for
	ret += "\n";
	}//if
	else{ret += "none\n";}
	
	ret += "exports: ";
	if(exports!=null){
		for(int i=0;i<exports.length;i++){
			ret += exports[i]+"; ";
		}//for
		ret += "\n";
	}//if
	else{ret += "none\n";}

	ret += "fired events: ";
	if(firedEvents!=null){
		for(int i=0;i<firedEvents.length;i++){
			ret += firedEvents[i]+"; ";
		}//for
		ret += "\n";
	}//if
	else{ret += "none\n";}
	
	ret += "received events: ";
	if(receivedEvents!=null){
		for(int i=0;i<receivedEvents.length;i++){
			// receivedEvents and eventSources are read as parallel arrays: eventSources[i] is the
			// source module of receivedEvents[i], so eventSources needs at least as many entries.
			ret += "SourceModule "+eventSources[i]+"; " + "EventName "+receivedEvents[i] + "\n";
		}//for
		ret += "\n";
	}//if
	else{ret += "none\n";}
	
	return ret;
}

}//ModuleData
