/*
 * Reads the dhcpd.leases file chosen by operating system through a ConfigAdapter and collects the
 * active leases as LeaseInfo objects sorted with StringComparator. getValue then returns a field
 * picked by key prefix for the lease at the index in the key. A missing file leaves adapter null,
 * and getNrOfLeases then reports 0.
 */
package at.gibraltar.webadmin.modules.dhcp;

import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;
import at.gibraltar.webadmin.base.system.StringComparator;

import java.util.Collections;
import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

public class LeaseConfigHandler implements ConfigHandler
{
	private ControlInfo ci;
	private LinkedList leaseList;
	private LinkedList hostList;
	
	public static final String LEASE_FROM="leaseFromElem";
	public static final String LEASE_TO="leaseToElem";
	public static final String HOSTNAME="hostname";
	public static final String MAC_ADDRESS="macAddress";
	public static final String IP_ADDRESS="ipAddress";
	public static final String WIN_FILE="b:\\classes\\config\\dhcpd.leases";
	public static final String LINUX_FILE="/var/lib/dhcp3/dhcpd.leases";

	private ConfigAdapter adapter;

   private final void init()
   { 
      int nrOfLines = adapter.getSize();
		leaseList=new LinkedList();
      hostList=new LinkedList();
		
		String line;

		// Scanning runs from the last line up, so a lease lower in the file is found first and is
		// the one kept for its host name.
		for (int currentLine=nrOfLines;currentLine>=1;currentLine--)
		{
			line=adapter.readLine(currentLine);

			if (line.indexOf("binding state active;")!=-1)
			{
				String name;
				// Fields are read at fixed offsets from the "binding state active;" line: IP at
				// -3, start at -2, end at -1, hardware at +2. The host name is searched for up to
				// the closing brace of the lease.
				name="";
				for (int i=currentLine+1;i<=nrOfLines;i++)
				{
					line=adapter.readLine(i);
					if (line.indexOf("client-hostname")!=-1)
					{
						name=Helper.getToken(line," \t",2);
						name=Helper.cutOutChar(name,'"');
						name=Helper.cutOutChar(name,';');
						break;
					}
					// Stopping at the lease's closing brace keeps the search from taking the host
					// name of a following lease.
					if (line.indexOf("}")!=-1)
					{
						break;
					}
				}
				
				// Unnamed leases skip the duplicate check, so each one is added; a second lease
				// named "pc1" found later in the scan is ignored.
				if(name.length()==0 || hostList.contains(name)==false)
				{
					hostList.add(name);
					LeaseInfo lease=new LeaseInfo();
					lease.hostName=name;

					line=adapter.readLine(currentLine+2);
					// For "hardware ethernet <mac>;", token 3 is the MAC, and the semicolon is
					// then removed.
					lease.macAddress=Helper.getToken(line," \t",3);
					lease.macAddress=Helper.cutOutChar(lease.macAddress,';');

					line=adapter.readLine(currentLine-2);

					// Tokens 3 and 4 of the "starts" line are joined with a space and stripped of
					// the semicolon; the "ends" line below is read the same way.
					lease.leaseFrom=Helper.getToken(line," \t",3)+" "+Helper.getToken(line," \t",4);
					lease.leaseFrom=Helper.cutOutChar(lease.leaseFrom,';');
					
					line=adapter.readLine(currentLine-1);
					
					lease.leaseTo=Helper.getToken(line," \t",3)+" "+Helper.getToken(line," \t",4);
					lease.leaseTo=Helper.cutOutChar(lease.leaseTo,';');

					line=adapter.readLine(currentLine-3);
					
					lease.ip=Helper.getToken(line," \t",2);
					
					leaseList.add(lease);					
				}
			}
		}
		Collections.sort(leaseList,new StringComparator());		
	}
	
	public String getDefaultValue(String key)
	{
		return null;
	}
	
	public String getValue(String key) throws ElementNotFoundException,MultiplicityException,IOException,org.jdom.JDOMException,LanguageElemNotFoundException
	{
		// The index in the key counts from 1. A key with none of the five prefixes returns null.
		int elem=Helper.getElementIndex(key);
		LeaseInfo li=(LeaseInfo)leaseList.get(elem-1);
		
		if (key.startsWith(LEASE_FROM))
		{
			return li.leaseFrom;
		} else if (key.startsWith(LEASE_TO))
		{
			return li.leaseTo;
		} else if (key.startsWith(HOSTNAME))
		{
			return li.hostName;			
		} else if (key.startsWith(MAC_ADDRESS))
		{
			return li.macAddress;
		} else if (key.startsWith(IP_ADDRESS))
		{
			return li.ip;
		}
		
		return null;
	}
	
	public int getNrOfLeases()
	{
		// adapter is null only when the lease file was not found, and in that case leaseList was
		// never built.
		if (adapter!=null)
		{
			return leaseList.size();
		}
		
		return 0;
	}

   public String getValueRangeInHtml(String valueRange) throws IOException,org.jdom.JDOMException,LanguageElemNotFoundException
   {
      return null;
   }
	
	public LeaseConfigHandler(ControlInfo ci) throws IOException,FileNotFoundException
	{
      this.ci=ci;
		
		try
		{
         if (OperatingSystemInfo.isOSWindows())
         {
            adapter=new ConfigAdapter(WIN_FILE);
         } else
         {
            adapter=new ConfigAdapter(LINUX_FILE);
         }
			init();
		} catch (FileNotFoundException fnfe)
		{
        adapter=null;
		}
	}
}
