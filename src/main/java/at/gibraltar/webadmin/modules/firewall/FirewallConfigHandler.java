package at.gibraltar.webadmin.modules.firewall;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.StringComparator;
import at.gibraltar.webadmin.modules.ipsec.Ipsec;
import at.gibraltar.webadmin.modules.network.EthernetInfo;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Manage Firewall Files
 * @see FirewallConfigHandler
*/
public class FirewallConfigHandler extends BasicConfigHandler {

	private static final String TRACK = "track";
	public static final String ACTIVE = "active";
	public static final String SOURCE_IP = "sourceIP";
	public static final String DEST_IP = "destIP";
	public static final String PROTOCOL = "protocol";
	public static final String SOURCE_PORT = "sourcePort";
	public static final String DEST_PORT = "destPort";
	public static final String TARGET = "target";
	public static final String LINE_NR = "lineNr";
	public static final String ESTABLISHED = "established";
	public static final String RELATED = "related";
	public static final String GO_BUTTON = "go";
	public static final String INCOMING_IF = "inputif";
	public static final String OUTGOING_IF = "outputif";
	public static final String EDITABLE = "editable";
	public static final String COMMENT = "comment";
	public static final String INTERFACE = "interface";
	public static final String FLOOD_PROTECT = "flood-protect";
	public static final String FULL_RULE = "fullRule";
	public static final String SYMBOL = "actionSymbol";
	
	// Firewallpolicy
	private static final String ACCEPT ="ACCEPT";
	private static final String REJECT ="REJECT";
	private static final String DROP ="DROP";	
	private static final String LOG ="LOG";
	
	// Firewalltables
	public static final String FILTER="filter";
	
	/**
	 * List of possible interfaces
	 */
	private LinkedList interfaces;

	private int multiplicity;
	private LinkedList lines = new LinkedList();
	private LinkedList changedLines = new LinkedList();
	private String selectedValue;
	private LinkedList selectedLines;
	private int lastLineInChain= 0;
	private ControlInfo ci;
	private LinkedList lineNumberList = new LinkedList();
	private boolean overview=false;
	
	/**
	 * Get the interfaces (Routes) to a List and adds them to the global Interfacelist
	 * @param ci ControlInfo
	 * @throws ExitCodeException
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws IOException
	 * @throws ElementNotFoundException
	 * @throws MultiplicityException
	 * @throws SyntaxException
	 * @throws SemanticException
	 * @throws LanguageElemNotFoundException
	 * @throws JDOMException
	 */
	private final void initInterfacesList(ControlInfo ci) throws ExitCodeException,ForbiddenCommandException,
			ConfigFileException,IOException, ElementNotFoundException, MultiplicityException,SyntaxException,SemanticException,LanguageElemNotFoundException,JDOMException{
		// Get configured EthernetInterfaces
		EthernetInfo[] ethInters=new Network().getEthernetInterfaceList(ci,false);		
		interfaces=new LinkedList();		
		// Push names of collected Interfaces in List
		for(int i=0;i<ethInters.length;i++){			
			interfaces.add(ethInters[i].name);		
		}
		// Get and Push configured IPSEC Peers in List
		DatatypeHandler[][] data=new Ipsec().getExportData("ipsecInterfaces",ci);
		for(int i=0; i<data[0].length;i++){
			// The "%defaultroute" entry is skipped.
			if(!data[0][i].toString().equals("%defaultroute"))			
				interfaces.add(data[0][i].toString());		
		}		
		// Get and Push configured firewall interfaces in List
		LinkedList interfaceList = new FirewallInterfaceConfigHandler().getInterfaceList();
		interfaces.addAll(interfaceList);			
		// LOCAL and ANY are pseudo-tracks added next to the real interfaces, and they are sorted
		// in with them.
		interfaces.add("LOCAL");
		interfaces.add("ANY");		
		// Sort List
		Collections.sort(interfaces, new StringComparator());		
	}
	
	/**
	 * Split lines in allContent and assign new values to LinkedList lines (Unchangend)
	 */
	private final void getLines() {
		lines.clear();
		String[] lineStrings = Helper.convertToStringArr(super.allContent.toArray());
		String s;	
		for(int i = 0; i < lineStrings.length; i++) {
			s = lineStrings[i];
			// Line numbers are 1-based, so throughout this class the index in changedLines is
			// lineNr-1.
			lines.add(new Iptables(s, i+1));			
		}
		// changedLines starts as a copy with the same Iptables objects. Its list order is edited
		// and later written back, while lines keeps the file order that line numbers refer to.
		changedLines=new LinkedList(lines);
	}

	/**
	 * Returns the lines of the list lines that belong to the given track
	 * (or, in overview mode, all active filter and mangle rules)
	 *
	 * @param values String
	 * @return LinkedList (Iptables)
	 */
	private final LinkedList getSelectedLines(String values) {
		LinkedList list = new LinkedList();
		Iptables iptables = new Iptables();

		String source="";
		String dest="";
		// The value has the form "SRC -> DST". A shorter value leaves source and destination
		// empty.
		if(values != null && values.length()>5)	{
			source=getSource(values);
			dest=getDest(values);
		}
		for (int i=0; i<lines.size(); i++ ){
			iptables= (Iptables)lines.get(i);

			if(!overview){
				if(!Helper.isBlank(iptables.getTable()) && iptables.getTable().equals(FirewallConfigHandler.FILTER) || 
						iptables.getTable().equals("mangle")) {	
					// A LOCAL source selects rules with no input interface, and a LOCAL
					// destination selects rules with no output interface.
					if((iptables.isIptablesLine()) && (source.equals("LOCAL"))){
						if(Helper.isBlank(iptables.getInput()) && compare(iptables.getOutput(),dest))
							list.add(iptables);
					}
					else if((iptables.isIptablesLine()) && (dest.equals("LOCAL"))){
						if(Helper.isBlank(iptables.getOutput()) && compare(iptables.getInput(),source) )
							list.add(iptables);								
					}								
					else if((iptables.isIptablesLine()) && source!=null && dest!=null && compare(iptables.getInput(),source) && compare(iptables.getOutput(),dest))
						list.add(iptables);								
				}			
			}else{
				// Overview mode lists active filter and mangle rules that have an input interface
				// other than "lo", leaving out stateful matching rules.
				if(!"0".equals(Helper.nullToValue(iptables.getActive(),"0"))){
					if((iptables.getTable().equals(FirewallConfigHandler.FILTER) || iptables.getTable().equals("mangle")) && iptables.getInput()!=null && 
							!iptables.getInput().equals("lo") && !iptables.isStatefulMatchingRule())	{
						list.add(iptables);
					}
				}
			}
		}
		// This is kept as a side effect because getValue, getEstablished and getRelated read the
		// last selection.
		selectedLines= list;
		return list;
	}

	/**
	 * Move the given lines up in the LinkedList changedLines
	 * @param line int
	 * @param selectedValue String
	 */
	public void moveLineUp(int line, String selectedValue) {
		int gotLine;
		int movedTo;
		
		if(line >= 2){
			LinkedList currentLines = getSelectedLines(selectedValue);
			if(existStatesForTrack(selectedValue)){
				// When the track starts with a stateful ACCEPT rule, that rule is shown as
				// checkboxes, not as a row, so row n is list entry n rather than n-1.
				gotLine = Integer.parseInt(((Iptables)currentLines.get(line)).getLineNr());
				movedTo = Integer.parseInt(((Iptables)currentLines.get(line-1)).getLineNr());
				}else{
					gotLine = Integer.parseInt(((Iptables)currentLines.get(line-1)).getLineNr());
					movedTo = Integer.parseInt(((Iptables)currentLines.get(line-2)).getLineNr());
				}
			Iptables iptables = (Iptables)changedLines.remove(gotLine-1);
			changedLines.add(movedTo-1, iptables);
			// The first two steps moved the rule at gotLine to index movedTo-1, so the rule that
			// sat there is now one further on, at index movedTo. It goes back to gotLine-1 to
			// complete the swap. Example: gotLine 5, movedTo 3 swaps indexes 4 and 2.
			Iptables gotLines=(Iptables)changedLines.remove(movedTo);
			changedLines.add(gotLine-1,gotLines);
		}
	}

	/**
	 * Move the given lines down in the LinkedList changedLines
	 * @param line int
	 * @param selectedValue String
	 */
	public void moveLineDown(int line, String selectedValue) {
		int gotLine;
		int movedTo;
		LinkedList currentLines = getSelectedLines(selectedValue);
		if(line <= currentLines.size()-1 - (existStatesForTrack(selectedValue) ? 1 : 0)){
			if(existStatesForTrack(selectedValue)){
				gotLine = Integer.parseInt(((Iptables)currentLines.get(line)).getLineNr());
				movedTo = Integer.parseInt(((Iptables)currentLines.get(line+1)).getLineNr());
			}else {
				gotLine = Integer.parseInt(((Iptables)currentLines.get(line-1)).getLineNr());
				movedTo = Integer.parseInt(((Iptables)currentLines.get(line)).getLineNr());
			}
			Iptables iptables = (Iptables)changedLines.remove(gotLine-1);
			changedLines.add(movedTo-1, iptables);
			// Here movedTo lies after gotLine, so the first removal shifted the target rule back
			// one place, to index movedTo-2. Example: gotLine 3, movedTo 5 swaps indexes 2 and 4.
			Iptables gotLines=(Iptables)changedLines.remove(movedTo-2);
			changedLines.add(gotLine-1,gotLines);
		}
	}

	/**
	 * Remove the given line from the LinkedList changedLines
	 * @param line int
	 * @param selectedValue String
	 */
	public void removeLine(int line, String selectedValue) {
		int lineToRemove;
		LinkedList currentLines = getSelectedLines(selectedValue);
		
		if(existStatesForTrack(selectedValue)){
			lineToRemove = Integer.parseInt(((Iptables)currentLines.get(line)).getLineNr());
		}else {
			lineToRemove = Integer.parseInt(((Iptables)currentLines.get(line-1)).getLineNr());
		}
		changedLines.remove(lineToRemove-1);
	}

	/**
	 * Write the changed lines back to allContent, applying the given active flags
	 * @param positions Hashtable ((Integer)lineNumber, (String)active)
	 */
	public void saveChangedList(Hashtable positions) {		
		super.allContent=new Vector();
		for (int i=0; i<changedLines.size();i++){
			Iptables iptables = (Iptables)changedLines.get(i);
			// The keys of positions are the line numbers from before this save, not positions in
			// changedLines.
			Integer lineNumber=new Integer(iptables.getLineNr());

			if (positions!=null && positions.containsKey(lineNumber)){
				// Stateful rules created by setStateful keep their own active flag and ignore the
				// form value.
				if (!iptables.isSpecialIptablesLine()){
					iptables.setActive((String)positions.get(lineNumber));
				}
			}
			super.allContent.add(iptables.toString());
		}
		// Re-reading renumbers every rule 1..n, so line numbers read before the save no longer
		// match.
		getLines();
	}

	/** 
	 * Compares two Strings  
	 * @param source String
	 * @param dest String
	 * @return boolean
	 */
	private final boolean compare(String source, String dest) {
		// A null source matches only a null destination. A null destination against a non-null
		// source fails in equals.
		if(source==null && dest==null)
			return true;
		else if(source==null && dest!=null)
			return false;

		if(source.equals(dest))
			return true;
		return false;
	}

	/** 
	 * Insert the line in changedLines after the given position
	 * @param changedLines LinkedList
	 * @param iptables Iptables
	 * @param newTime int (Position in the list)
	 * @return LinkedList
	 */
	public LinkedList insertIptablesLine(LinkedList changedLines, Iptables iptables, int newTime) {
		// Incremented so that the new rule lands after the given position. Example: 3 inserts at
		// index 4.
		newTime++;
		changedLines.add(newTime, iptables); 
		return changedLines;  
	}
	
	/** 
	 * Print to system out  
	 */
	public void printFile() {
		for(int i=0; i<changedLines.size(); i++){
			if (((Iptables)changedLines.get(i)).isIptablesLine())
				System.out.println(changedLines.get(i).toString());
		}
	}
	/** 
	 * Get number of selected Lines  
	 * @param s String
	 * @return int
	 */
	private final int getNrOfLines(String s) {
		return getSelectedLines(s).size();
	}

	/** 
	 * get the source substring from the String
	 * @param s String
	 * @return String
	 */
	private final String getSource (String s) {
		if(s.length()>0 && s.indexOf('-')>0) {
			// The -1 drops the space before "->". Example: "eth0 -> eth1" gives "eth0".
			return s.substring(0,s.indexOf('-')-1).trim();
		}
		else
			return "";
	}

	/** 
	 * get the destination substring from the String
	 * @param s String
	 * @return String
	 */
	private final String getDest (String s) {
		if(s.length()>0) {
			// The +2 skips "> ". Example: "eth0 -> eth1" gives "eth1".
			return s.substring(s.indexOf('>')+2).trim();
		}
		else
			return "";
	}

	/** 
	 * Method override from BasicConfigHandler, there is no default Value
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler
	 */
	public String getDefaultValue(String elemPath) throws ElementNotFoundException,MultiplicityException,
			IOException ,JDOMException ,LanguageElemNotFoundException {
		return null;
	}

	
	
	/** <b> Method override from BasicConfigHandler, get the selected Value</b><br>
	 * The following values will be described in this method<br>
	 * -String ACTIVE<br>
	 * -String SOURCE_IP<br>
	 * -String DEST_IP<br>
	 * -String PROTOCOL<br>
	 * -String SOURCE_PORT<br>
	 * -String DEST_PORT<br>
	 * -String LINE_NR<br>
	 * -String ESTABLISHED<br>
	 * -String RELATED<br>
	 * -String GO_BUTTON<br>
	 * -String EDITABLE
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler
	 */
	public String getValue(String elemPath) throws ElementNotFoundException,MultiplicityException,
			IOException,JDOMException, LanguageElemNotFoundException {
		// Element indexes are 1-based, so an index below 1 leaves iptables null.
		int elemInd = Helper.getElementIndex(elemPath)-1;
		Iptables iptables = null;
		
		if (elemInd >= 0){
			iptables = (Iptables)selectedLines.get(elemInd);
		}

		if(elemPath.startsWith(ACTIVE))
			if((iptables.getActive() == "0"))
				return null;
			else
				return iptables.getActive();
		else if(elemPath.startsWith(SOURCE_IP)){			
			String sourceIP= "";
			String neg = Helper.nullToValue(iptables.getSourceNeg(),"");			
			if (iptables.isShellSourceIP()){
				// The first two characters of the address are dropped, and a negation prefix from
				// getSourceNeg is put in front.
				sourceIP = neg + iptables.getSourceIP().substring(2); 
			}else{
				// A missing address is shown as ANY.
				sourceIP = neg + Helper.nullToValue(iptables.getSourceIP(), "ANY");
			}
			return sourceIP;
		}
		else if(elemPath.startsWith(DEST_IP)){
			String sourceIP= "";
			String neg = Helper.nullToValue(iptables.getDestNeg(),"");
			if (iptables.isShellDestIP()){
				sourceIP = neg + iptables.getDestIP().substring(2);				
			}else{
				sourceIP = neg + Helper.nullToValue(iptables.getDestIP(), "ANY");
			}		
			return sourceIP;
		}
		else if(elemPath.startsWith(PROTOCOL))
			return Firewall.convertToAny(iptables.getProtocol());			
		else if(elemPath.startsWith(DEST_PORT)){
			String destPort ="";
			destPort = iptables.getDestPort();
			if (iptables.isShellDestPort()){
				destPort=destPort.substring(2);
			}
			return Firewall.convertToAny(destPort);
		}
		else if(elemPath.startsWith(SOURCE_PORT)){
			String sourcePort ="";
			sourcePort = iptables.getSourcePort();
			if (iptables.isShellSourcePort()){
				sourcePort=(sourcePort.substring(2));
			}			
			return Firewall.convertToAny(sourcePort);
		}
		else if (elemPath.equals(OUTGOING_IF))
			if(!Helper.isBlank(getDest(selectedValue)))
				return getDest(selectedValue);
			else
				return "";
		else if (elemPath.equals(INCOMING_IF))
			if(!Helper.isBlank(getSource(selectedValue)))
				return getSource(selectedValue);
			else
				return "";
		else if(elemPath.startsWith(LINE_NR)){
			// The numbers of the rows shown are recorded here so that setOverviewValues can delete
			// the ones the form did not send back.
			lineNumberList.add(iptables.getLineNr());
			return iptables.getLineNr();					
		}
		else if(elemPath.startsWith(ESTABLISHED))
			return getEstablished(selectedLines);
		else if(elemPath.startsWith(RELATED))
			return getRelated(selectedLines);
		else if(elemPath.startsWith(GO_BUTTON))
			return "<table border=0><tr><td><input type=\"submit\" class=\"button_small\"  name=\"button_go\" value=\"" +
				ci.getLangSession().getText("go")+ "\"></td></tr></table>";
		else if(elemPath.startsWith(EDITABLE)){			
			return iptables.isEditable();
		}
		else if(elemPath.startsWith(FULL_RULE))
			return iptables.toString();
		else if(elemPath.startsWith(COMMENT))
			if(!Helper.isBlank(iptables.getComment()))
				return "<img src='../images/info.gif' title=\"" + Helper.nullToValue(iptables.getComment(),"") + "\" border=0>";
			else return null;
		else if(elemPath.startsWith(INTERFACE))
			return iptables.getInput() + " -> " + Helper.nullToValue(iptables.getOutput(),"LOCAL");
		else if (elemPath.startsWith(SYMBOL)){
			// The four known targets are shown as icons with the target as tooltip, and any other
			// target is shown as plain text.
			if (iptables.getTarget().equals(ACCEPT))
				return "<img src='../images/accept.gif' title='" + Helper.nullToValue(iptables.getTarget(),"") + "' border=0>";
			else if (iptables.getTarget().equals(REJECT))
				return "<img src='../images/reject.gif' title='" + Helper.nullToValue(iptables.getTarget(),"") + "' border=0>";
			else if (iptables.getTarget().equals(DROP))
				return "<img src='../images/drop.gif' title='" + Helper.nullToValue(iptables.getTarget(),"") + "' border=0>";
			else if (iptables.getTarget().equals(LOG))
				return "<img src='../images/log.gif' title='" + Helper.nullToValue(iptables.getTarget(),"") + "' border=0>";
			else
				return iptables.getTarget();
				
		}
		
		return "";
	}
	
	/** Method override from BasicConfigHandler, Get the valuerange of all available interfaces
	 * @see at.gibraltar.webadmin.base.config.BasicConfigHandler
	 */
	public String getValueRangeInHtml(String elemPath) throws IOException,JDOMException,LanguageElemNotFoundException{
		String range="";
		if(elemPath.equals(INCOMING_IF) || elemPath.equals(OUTGOING_IF)){
			for(int i=0;i<interfaces.size();i++)
				range+="<option value=\""+interfaces.get(i)+"\">"+interfaces.get(i)+"</option>";
			return range;
		}else
			return range;
	}

	public LinkedList getTracks() {
		return interfaces;
	}

	public int getMultiplicity() {
		int count;
		if(overview==false){
			// The stateful rule heading a track is not counted as a row.
			count = existStatesForTrack(selectedValue)? getNrOfLines(selectedValue)-1 : getNrOfLines(selectedValue);
		}else{
			count = getNrOfLines(selectedValue);
		}
		return count;
	}

	/** Get the LineNumber of the current multiplicity line
	 * @param selectedValue String
	 * @param time int
	 * @return Integer
	 */
	public Integer getElementLineNr(String selectedValue, int time){
		Iptables iptables; 
		LinkedList list = getSelectedLines(selectedValue);
		
		Integer line = new Integer(-1);

		if (list.size() > 0){
			// A positive time is a 1-based row, a negative time gives the last rule, and 0 or an
			// empty track gives -1.
			if(time > 0){
				if(existStatesForTrack(selectedValue))
					iptables = (Iptables)list.get(time);
				else
					iptables = (Iptables)list.get(time-1);	
				line = new Integer(iptables.getLineNr());
			}
			else if (time < 0){
				iptables = (Iptables)list.getLast();
				line = new Integer(iptables.getLineNr());
			}
		}
		return line;
	}
	
	/** Get the first line in the given chain
	 * @param iptables Iptables
	 * @return int
	 */
	private final int getFirstLineInChain(Iptables iptables){
		String chainValue = iptables.getChain();
		boolean isFirst = false;
		Iptables iptablesFunc;
		int counter= 0;
		while(!isFirst && counter< lines.size()){
			// The pre-increment means the scan starts at index 1. The value returned is a 0-based
			// index in lines.
			iptablesFunc = (Iptables)lines.get(++counter);
			if((iptablesFunc.isIptablesLine() && !Helper.isBlank(iptablesFunc.getChain())) || 
					iptablesFunc.toString().equals("iptables -t filter -A INPUT -i lo -j ACCEPT") && chainValue.equals("INPUT")){
				if(iptablesFunc.getChain().equals(chainValue)){
					isFirst = true;
				}
			}
		}  
		return counter;
	}
	
	/** Change the Correspondent State Values
	 * @param established String
	 * @param related String
	 */
	public void setStateful(String established, String related){
		Integer line;
		LinkedList currentLines = getSelectedLines(selectedValue);
		if(currentLines.size()>0) {
			// The stateful rule, if any, is always the first rule of the track.
			Iptables iptable  = (Iptables)currentLines.getFirst();
			line = new Integer(iptable.getLineNr());
			// If neither box is ticked and no stateful rule exists, nothing is inserted.
			if(existStatesForTrack(selectedValue) == false){
				if(!Helper.isBlank(established) || !Helper.isBlank(related)){
					iptable = new Iptables();
					iptable.setInterfaces(selectedValue);
					iptable.setActive("1");
					// For these tracks the rule goes before the first rule of the matching chain
					// instead of before the track's first rule.
					if(selectedValue.equals("ANY -> ANY") || selectedValue.equals("ANY_LOCAL")){
						line = new Integer(getFirstLineInChain(iptable));
					}
					iptable.setLineNr(line.toString());
					iptable.setIptablesLine(true);
					iptable.setSpecialIptablesLine(true);
					iptable.setTarget(ACCEPT);
					if(!Helper.isBlank(established) && Helper.isBlank(related))
						iptable.setState("ESTABLISHED");
					else if(Helper.isBlank(established) && !Helper.isBlank(related))
						iptable.setState("RELATED");
					else if(!Helper.isBlank(established) && !Helper.isBlank(related))
						iptable.setState("ESTABLISHED,RELATED");
					// Inserted at index lineNr-1, which puts it ahead of the first rule of the
					// track.
					changedLines.add(line.intValue()-1,iptable);
				}
			}else{  // TODO Wenn Zeilennummer nur dann löschen, wenn in Zeile keine Regular Firewallregel ist 
				// Clearing both boxes deletes the stateful rule, and any other combination
				// rewrites its state in place.
				if(Helper.isBlank(established) && Helper.isBlank(related))
					changedLines.remove(line.intValue()-1);
				else if(!Helper.isBlank(established) && Helper.isBlank(related)){
					iptable.setState("ESTABLISHED");
					changedLines.set(line.intValue()-1, iptable);
				}else if(Helper.isBlank(established) && !Helper.isBlank(related)){
					iptable.setState("RELATED");
					changedLines.set(line.intValue()-1, iptable);
				}else if(!Helper.isBlank(established) && !Helper.isBlank(related)){
					iptable.setState("ESTABLISHED,RELATED");
					changedLines.set(line.intValue()-1, iptable);
				}
			}
		}else{
			Iptables iptable = new Iptables();
			iptable.setInterfaces(selectedValue);
			iptable.setActive("1");
			// This sets lastLineInChain as a side effect, and 0 there means no matching chain was
			// found.
			getLastLineOfChain(iptable.getChain());  // get Lastline of given chain
			if(lastLineInChain==0)
				line = new Integer(changedLines.size()-3); // chain not found: insert before the last three lines
			else
				line = new Integer(lastLineInChain);
			iptable.setLineNr(line.toString());			
			iptable.setIptablesLine(true);
			iptable.setSpecialIptablesLine(true);
			iptable.setTarget(ACCEPT);
			if(!Helper.isBlank(established) && Helper.isBlank(related)){
				iptable.setState("ESTABLISHED");
				changedLines.add(line.intValue()-1,iptable);
			}
			else if(Helper.isBlank(established) && !Helper.isBlank(related))
			{
				iptable.setState("RELATED");
				changedLines.add(line.intValue()-1,iptable);
			}
			else if(!Helper.isBlank(established) && !Helper.isBlank(related))
			{
				iptable.setState("ESTABLISHED,RELATED");
				changedLines.add(line.intValue()-1,iptable);
			}				
		}
		// Reset so that the next call does not reuse the index from this one.
		lastLineInChain = 0;
	}
	
	/** Get the line to insert new lines
	 * @param chain String
	 */
	private final void getLastLineOfChain(String chain){
		Iptables iptables;
		for(int i=0;i<changedLines.size();i++){
			iptables = (Iptables)changedLines.get(i);
			// Later matches overwrite earlier ones, leaving the last index of the chain, compared
			// without regard to case.
			if(!Helper.isBlank(iptables.getChain()) && iptables.getChain().equalsIgnoreCase(chain))
				lastLineInChain=i;
		}
	}
	
	/** Checks wether there is a stateful matching in the Track
	 * @param selectedValue String
	 * @return boolean
	 */
	public boolean existStatesForTrack(String selectedValue){	
		LinkedList currentLines = getSelectedLines(selectedValue);
		if(currentLines.size()>0){
			Iptables iptable  = (Iptables)currentLines.getFirst();
			// Only a rule with a state and without addresses or protocol counts as the track's
			// stateful rule. Its target must be ACCEPT and its state neither NEW nor INVALID.
			if(!Helper.isBlank(iptable.getState()) && Helper.isBlank(iptable.getSourceIP()) && 
					Helper.isBlank(iptable.getDestIP()) && Helper.isBlank(iptable.getProtocol())){
				if(!Helper.isBlank(iptable.getTarget()) && iptable.getTarget().equals(ACCEPT) && 
						!iptable.getState().equals("NEW") && !iptable.getState().equals("INVALID"))
							return true;
			}	
		}
		return false;
	}
	
	/** Check wether the Line is a stateful Matching Line (Chain ESTABLISHED)
	 * @param currentLines LinkedList
	 * @return String
	 */
	private final String getEstablished(LinkedList currentLines){		
		if(currentLines.size()>0){
			Iptables iptables  = (Iptables)currentLines.getFirst();
			if(!Helper.isBlank(iptables.getState()) && Helper.isBlank(iptables.getSourceIP()) && Helper.isBlank(iptables.getDestIP())){
				String sState= iptables.getState().trim();
				if(sState.indexOf("ESTABLISHED")>=0){
					if(sState.indexOf("RELATED")< 0){ 
						// A rule holding both states is removed only in getRelated, so the
						// stateful rule leaves selectedLines exactly once. getValue then indexes
						// the remaining rows from zero.
						selectedLines.removeFirst();
						multiplicity--;
					}
					return "1";
				}	
			}	
		}
		return null;
	}
	
	/** Check wether the Line is a stateful Matching Line (Chain RELATED)
	 * @param currentLines LinkedList
	 * @return String
	 */
	private final String getRelated(LinkedList currentLines){		
		if(currentLines.size()>0){
			Iptables iptables  = (Iptables)currentLines.getFirst();
			if(!Helper.isBlank(iptables.getState()) && Helper.isBlank(iptables.getSourceIP()) && Helper.isBlank(iptables.getDestIP())){
				if(iptables.getState().trim().indexOf("RELATED")>=0){
					selectedLines.removeFirst();
					multiplicity--;
					return "1";
				}
			}
		}
		return null;		
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	public LinkedList getChangedLines() {
		return changedLines;
	}

	public void setChangedLines(LinkedList changedLines) {
		this.changedLines = changedLines;
	}
	
	/** Checks wether the userselection has been changed and deletes not choosed Lines
	 * @param formValues String[]
	 * @param ci ControlInfo
	 * @throws ForbiddenCommandException
	 * @throws ConfigFileException
	 * @throws IOException
	 * @throws MultiplicityException
	 */
	public void setOverviewValues(String[] formValues, ControlInfo ci) throws ForbiddenCommandException,ConfigFileException,IOException,MultiplicityException,ForbiddenCommandException{
		String lineNum;
		int counter=0;
		boolean exist = false;
		
		for(int i=0; i<lineNumberList.size(); i++){
			lineNum=lineNumberList.get(i).toString();
			exist = false;
			for(int j=0; j<formValues.length; j++){
				if(lineNum.equals(formValues[j]))
					exist = true;
			}
			if(exist== false){
				removeLine(new Integer(lineNum).intValue()-counter);
				counter++;
			}
		}
	}
	
	/**
	 * Initiates the BasicConfig Handler
	 * Get the contents of the File
	 *
	 */
	public FirewallConfigHandler(ControlInfo ci, String selectedValue) throws ExitCodeException,ForbiddenCommandException,FileNotFoundException,IOException,ConfigFileException,
			ElementNotFoundException,MultiplicityException,SyntaxException,SemanticException,LanguageElemNotFoundException,JDOMException{
		super(ConfigFile.getConfigDir()+Firewall.FIREWALL_SH);
		this.ci=ci;
		this.selectedValue = selectedValue;
		// The interface list is built before the file lines are read, and it serves as both the
		// list of tracks and the option list.
		initInterfacesList(ci);
		getLines();		
	}
	
		/**
	 * Initiates the BasicConfig Handler
	 * Get the contents of the File
	 *
	 */
	public FirewallConfigHandler(ControlInfo ci) throws ExitCodeException,ForbiddenCommandException,
	 FileNotFoundException,IOException,ConfigFileException,ElementNotFoundException,MultiplicityException,SyntaxException,SemanticException,LanguageElemNotFoundException,JDOMException{
		super(ConfigFile.getConfigDir() + "network/firewall.sh");
		this.lineNumberList = new LinkedList();
		this.ci = ci;
		initInterfacesList(ci);
		// Overview mode leaves selectedValue null, which getSelectedLines accepts because of its
		// length check.
		overview = true;
		getLines();
	 }

}
