/*
 * Chooses which hard disk holds /var. The constructor runs the disc-size command (skipped on
 * Windows), then opens the gibraltar config, fstab and discsize files, and init loads the current
 * choice and the discsize lines. getValueRangeInHtml renders those lines as option elements.
 * setHddValue stores the chosen device token as USED_HDD and SAVE_TARGET_HDD, then rewrites every
 * fstab line under the fixed IDE prefix. isSwapPossible decides between a single /var partition
 * and a swap partition 1 followed by /var on partition 2, by checking whether the disk's listed
 * size exceeds 512 MB.
 */
package at.gibraltar.webadmin.modules.system;

import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.Vector;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

public class HddConfigHandler implements ConfigHandler {

	public static final String USED_DISC = "hdd";
	public static final String OLD_DISC = "hddUsed";

	// Fields that are read with form objects
	public static final String FO_USED_DISC ="USED_HDD";
	public static final String NODISC_VALUE ="nodisc";
        	
	// ** Used Constants 
	public static final String FSTAB_LINE_PART1 = "/dev/ide/host0/bus0/";
	/**
	 * Fstab suffixes are tab-separated fields (mount point, filesystem type, options, dump, pass).
	 * A full line is FSTAB_LINE_PART1, then the device token, then one of these suffixes.
	 */
	private static final String FSTAB_LINE_PART2 = "/lun0/part1\t/var\text3\tdefaults\t0\t0";
	private static final String FSTAB_SWAP_LINE = "/lun0/part1\tswap\tswap\tdefaults\t0\t0";
	private static final String FSTAB_LINE_PART2_WITH_SWAP = "/lun0/part2\t/var\text3\tdefaults\t0\t0";

	// 512 MB for swap
	private static final double MIN_DISK_SIZE_FOR_SWAP = 512;

	private ControlInfo ci;
	
	private CommonConfigHandler gibraltarConfigHandler;
	private CommonConfigHandler discsizeConfigHandler;
	private CommonConfigHandler fstabConfigHandler;
        	
	private String usedDisc;
	/**
	 * Raw discsize lines in file order; position i becomes the label "HDDi" in the option list.
	 */
	private Vector values;
    
	public String getValue(String id) throws ExitCodeException, ElementNotFoundException,MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{
		if (id.startsWith(USED_DISC)){
			return this.usedDisc;
		} else {
			return null;
		}
	}
	
	public Double getDiskSizeOutOfString(String diskSize){		
		// new Double(String) throws NumberFormatException when the size text is not numeric.
		double retVal = Helper.round(new Double(diskSize));
		return new Double(retVal);
	}
        	
	public String getValueRangeInHtml(String id) throws IOException, JDOMException, LanguageElemNotFoundException {
		
		StringBuffer ret = new StringBuffer();
		if (id.startsWith(USED_DISC)){
			// add an empty nodisc selection
			ret.append("<option value=\"nodisc\">&nbsp;</option>");
			for (int i = 0; i < this.values.size(); i++){
				// The size and the device path are taken from space-separated tokens, and the
				// option value is a slash-separated token of that path, which is the token
				// setHddValue later receives.
				String diskSize =  Helper.getToken((String) values.get(i)," ",1);
				String diskID =  Helper.getToken((String) values.get(i)," ",3);
				
				Double diskSizeMB = this.getDiskSizeOutOfString(diskSize);								
				// device token
				String saveTarget =  Helper.getToken(diskID,"/",5);

				ret.append("<option value=\"").append(saveTarget).append("\">HDD").append("" + i)
				.append(" - ")
				.append(diskSizeMB.toString().replace('.',',')).append(" MB</option>");	
			}
		} 
		return ret.toString();
	}
        
	public String getDefaultValue(String id) throws ElementNotFoundException,MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{		
		return null;
	}
		
	// the real Constructor
	private final void init() throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, IOException, JDOMException {
		try{
			// Needs gibraltarConfigHandler and discsizeConfigHandler to exist already, which is
			// why the constructor calls init last.
			this.usedDisc = this.gibraltarConfigHandler.getValue(FO_USED_DISC);
		} catch (ElementNotFoundException ex) {
			// noch kein used disc.. Priv.Konfig wohl im Eimer. dann nodisc schreiben
			this.usedDisc = NODISC_VALUE;
			// A missing key is appended after the last line and committed at once, so the next
			// load finds USED_HDD=nodisc.
			this.gibraltarConfigHandler.addLine(this.gibraltarConfigHandler.size() + 1, FO_USED_DISC + "=" + NODISC_VALUE, true);
			this.gibraltarConfigHandler.closeFile();
			this.gibraltarConfigHandler.commit(ci);
		}
		
		this.values = new Vector();
		// Lines are read with 1-based positions, from 1 through size inclusive.
		for (int a = 1; a <= this.discsizeConfigHandler.size(); a++){
			this.values.add(this.discsizeConfigHandler.readLine(a));
		}		
	}
	
	public void setHddValue(String value) throws ElementNotFoundException,
												 MultiplicityException, 
												 ForbiddenCommandException, 
												 IOException{
		// The token is limited to letters, digits, underscore and hyphen because it is
		// concatenated into config values and fstab device paths.
		if (!isValidDiscToken(value)){
			throw new IllegalArgumentException("Invalid disc value");
		}
		// neue variable in gibraltar schreiben			
		this.gibraltarConfigHandler.setValue(FO_USED_DISC,value,ci);
		// now write the Save Target, two possibilities
		if (this.isSwapPossible(value)){
			// With swap, partition 1 becomes swap and /var moves to partition 2, so the save
			// target must follow it.
			this.gibraltarConfigHandler.setValue("SAVE_TARGET_HDD",HddConfigHandler.FSTAB_LINE_PART1 + value + "/lun0/part2",ci);
		} else {
			this.gibraltarConfigHandler.setValue("SAVE_TARGET_HDD",HddConfigHandler.FSTAB_LINE_PART1 + value + "/lun0/part1",ci);
		}
		// The gibraltar config is committed before fstab is touched, so a failure while writing
		// fstab leaves the new USED_HDD in place.
		this.gibraltarConfigHandler.closeFile();
		this.gibraltarConfigHandler.commit(ci);
		
		// now write fstab
		int fstabLine = this.fstabConfigHandler.getPos(FSTAB_LINE_PART1);
		// getPos is called again after each removal because line positions shift; the loop ends
		// when no line contains the prefix. Both branches remove every such line, and "nodisc"
		// adds no new ones.
		if (value.trim().equals("nodisc")){
			// remove all relevant lines
			while (fstabLine > 0){				
				this.fstabConfigHandler.removeLine(fstabLine);
				fstabLine = this.fstabConfigHandler.getPos(FSTAB_LINE_PART1);
			}
		} else {
			// replace the relevant lines
			while (fstabLine > 0){				
				this.fstabConfigHandler.removeLine(fstabLine);
				fstabLine = this.fstabConfigHandler.getPos(FSTAB_LINE_PART1);
			}
			// For a token "x" this writes "/dev/ide/host0/bus0/x/lun0/part1" as swap, then part2
			// as /var.
			if (this.isSwapPossible(value)){
				this.fstabConfigHandler.addLine(FSTAB_LINE_PART1 + value + FSTAB_SWAP_LINE);
				this.fstabConfigHandler.addLine(FSTAB_LINE_PART1 + value + FSTAB_LINE_PART2_WITH_SWAP);		
			} else {
				this.fstabConfigHandler.addLine(FSTAB_LINE_PART1 + value + FSTAB_LINE_PART2);
			}
		}
		this.fstabConfigHandler.closeFile();	
		this.fstabConfigHandler.commit(ci);		
	}
	
	public String getUsedDisc(){
		return this.usedDisc;
	}
	
	private static boolean isValidDiscToken(String value){
		return value == null || value.matches("[A-Za-z0-9_-]+");
	}
	
	public boolean isSwapPossible(String usedDisc){
		
		String diskSize = "";
		// A disk not listed in discsize yields false, so it is given a single /var partition.
		if (this.discsizeConfigHandler.getPos(usedDisc) > 0){
			diskSize = this.discsizeConfigHandler.readLine(this.discsizeConfigHandler.getPos(usedDisc));
			// The size is taken as the part of the line delimited by "MB" and then trimmed, which
			// getDiskSizeOutOfString must be able to parse.
			diskSize = Helper.getToken(diskSize,"MB",1);
			diskSize = diskSize.trim();
		} else {
			return false;
		}
		double diskSizeD = this.getDiskSizeOutOfString(diskSize).doubleValue();
		return (diskSizeD > MIN_DISK_SIZE_FOR_SWAP);		
	}
	// Constructor of the class
	public HddConfigHandler(ControlInfo ci) throws ConfigFileException, FileNotFoundException, IOException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, JDOMException, ForbiddenCommandException, ExitCodeException {
                
		this.ci = ci;

		// Execute get_diskSize
		if (OperatingSystemInfo.isOSWindows()){
			System.out.println("System.get_disc_size - OK!");
		} else {			
			Command.executeCommand(SystemConst.CMD_GET_DISCSIZE,true,ci,null);
		}

		// Separators differ per file: "=" for the gibraltar config, none for fstab, ":" for
		// discsize; "#" marks comments in all three.
		gibraltarConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "/gibraltar/config", "=", "#", "\n",false,"");
		fstabConfigHandler	= new CommonConfigHandler(ConfigFile.getConfigDir() + "/fstab", "", "#", "\n",false,"");
		discsizeConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "/discsize", ":", "#", "\n",false,"");
		this.init();
	}
}
