/*
 * Parses one subnet block of dhcpd.conf, starting at the handler line linePos, into lists of
 * ranges, routers, DNS servers and WINS servers, a broadcast address, and the host reservations
 * that directly follow the block. The save methods replace those lists with the values from a
 * form, and printContent removes the old lines linePos to lastPos and writes the block back at the
 * same place. linePos and lastPos must match the block's real line span in the handler, so
 * insertions above it have to shift them, as addDefaultBlock does.
 */
package at.gibraltar.webadmin.modules.dhcp;

import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Represents a interface to the dhcpd.conf for one subnet. It sets all options read from the given file and
 * writes them back, when a save is executed.
 */
public class DHCPObject
{
	/**
	 * Handler line number of the "subnet ... netmask ... {" header, which is the first line of
	 * this object.
	 */
	int linePos;
	/**
	 * Last line owned by this object: the subnet's closing brace, or the closing brace of the last
	 * reservation; set by initObject.
	 */
	int lastPos;
	DHCPConfigHandler handler;
	/**
	 * rangeList holds Range objects and reservationList holds Reservation objects; the other three
	 * lists hold address strings in file order.
	 */
	LinkedList rangeList=new LinkedList();
	LinkedList routerList=new LinkedList();
	LinkedList dnsList=new LinkedList();
	LinkedList winsList=new LinkedList();
	LinkedList reservationList=new LinkedList();
	String broadcast;
	String subnet;
	String netmask;
   /**
    * When true, clearString keeps only the text after the last "#@" on each line it handles.
    */
   boolean deactivated;
	
	/**
	 * Removes the #@ (Marker for deactivated ranges and reservations)
	 * 
	 * @param line Line to clear
	 * 
	 * @return The cleared line
	 */
	private final String clearString(String line)
	{
		if (deactivated)
		{
			line=line.substring(line.lastIndexOf("#@")+2,line.length());
		}
		
		return line.trim();
	}

	/**
	 * Reduces a value to a single dhcpd.conf token by dropping whitespace and
	 * the characters that delimit statements, blocks, strings and comments.
	 * 
	 * @param value Value to write into the configuration
	 * 
	 * @return The value as a single token
	 */
	private static String toConfigToken(String value)
	{
		if (value==null)
		{
			// Null passes through, so the save methods can store a null entry.
			return null;
		}

		StringBuffer sb=new StringBuffer();
		for (int i=0;i<value.length();i++)
		{
			char c=value.charAt(i);
			if (c!=';' && c!='{' && c!='}' && c!='#' && c!='"' && !Character.isWhitespace(c))
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the header, then the body lines up to the first line containing "}", then any
	 * four-line host blocks directly after it. Nesting is not tracked, because blocks only ever
	 * decreases.
	 */
	private final void initObject()
	{
		String line=handler.readLine(linePos);
		line=clearString(line);
		// Reads subnet + netmask
		subnet=Helper.getToken(line,"\t ",2);
		netmask=Helper.getToken(line,"\t ",4);
		
		int pos=linePos+1;
		int blocks=1;

		line=handler.readLine(pos);
		line=clearString(line);
		// The first body line is checked before the loop, so a closing brace right after the
		// header ends the parse without reading any options.
		if (line.indexOf("}")!=-1)
		{
			blocks--;
		}
		
		while (blocks!=0)
		{
			line=line.trim();
		
			// Keywords are tested by containment in this order, and the first match wins. The
			// keyword length is then cut from the front, which expects the keyword to start the
			// trimmed line.
			if (line.indexOf(DHCPConfigHandler.DNS)!=-1)
			{
				// Lese alle DNS-Server aus
				line=line.substring(DHCPConfigHandler.DNS.length(),line.length()).trim();
				
				StringTokenizer st=new StringTokenizer(line);
				while (st.hasMoreTokens())
				{
					String temp=st.nextToken().replace(',',' ').trim();
					dnsList.add(temp.replace(';',' ').trim());
				}
			} else
			{
				if (line.indexOf(DHCPConfigHandler.ROUTERS)!=-1)
				{
					// Lese alle Router aus
					line=line.substring(DHCPConfigHandler.ROUTERS.length(),line.length()).replace(',',' ').trim();

					StringTokenizer st=new StringTokenizer(line);
					while (st.hasMoreTokens())
					{
						String temp=st.nextToken();
						routerList.add(temp.replace(';',' ').trim());
					}

				} else
				{
					if (line.indexOf(DHCPConfigHandler.WINS)!=-1)
					{
						line=line.substring(DHCPConfigHandler.WINS.length(),line.length()).replace(',',' ').trim();

						StringTokenizer st2=new StringTokenizer(line);
						while (st2.hasMoreTokens())
						{
							String temp=st2.nextToken();
							winsList.add(temp.replace(';',' ').trim());
						}
					} else
					{
						if (line.indexOf(DHCPConfigHandler.RANGE)!=-1)
						{
							line=line.substring(DHCPConfigHandler.RANGE.length(),line.length()).trim();
						
							Range range=new Range();
						
							range.from=Helper.getToken(line," \t",1);
							range.to=Helper.getToken(line," \t",2).replace(';',' ').trim();
						
							rangeList.add(range);
						} else
						{
							if (line.indexOf(DHCPConfigHandler.BROADCAST)!=-1)
							{
								broadcast=line.substring(DHCPConfigHandler.BROADCAST.length(),line.length()).replace(';',' ').trim();
							}
						}
					}
				}
				
			}

			// The line holding the closing brace is read here but never parsed as an option.
			line=handler.readLine(++pos);
			line=clearString(line);
			if (line.indexOf("}")!=-1)
			{
				blocks--;
			}
		}

		// Read reservations
		line=handler.readLine(++pos);

		// Each reservation is read as exactly four lines: host, hardware ethernet, fixed-address
		// and a closing brace. This is the same layout printContent writes.
		if (line.indexOf(DHCPConfigHandler.HOST)!=-1)
		{
			boolean fertig=false;
			while (!fertig)
			{
				// Host
				line=handler.readLine(++pos);
            line=clearString(line);
				Reservation r=new Reservation();

				// HW
				r.mac=Helper.cutOutString(Helper.getToken(line," \t",3),";");
				// IP
				line=handler.readLine(++pos);
            line=clearString(line);

				r.ip=Helper.cutOutString(Helper.getToken(line," \t",2),";");

				reservationList.add(r);

				pos++;

				line=handler.readLine(++pos);

				if (line.indexOf(DHCPConfigHandler.HOST)==-1)
				{
					fertig=true;
				}
			}
		}
		
		// pos now points at the first line after the object, so lastPos is the last brace. With no
		// hosts and the brace at P, lastPos is P; with one host, it is P+4.
		lastPos=pos-1;
	}

	/**
	 * The getters index the lists in read or saved order; a pos outside the list makes
	 * LinkedList.get throw IndexOutOfBoundsException.
	 */
	public String getRouterVal(int pos)
	{
		return (String)routerList.get(pos);
	}

	public String getWinsVal(int pos)
	{
		return (String)winsList.get(pos);
	}

	public String getDnsVal(int pos)
	{
		return (String)dnsList.get(pos);
	}

	public String getRangeToVal(int pos)
	{
		Range r=(Range)rangeList.get(pos);
		return r.to;
	}

	public String getRangeFromVal(int pos)
	{
		Range r=(Range)rangeList.get(pos);
		return r.from;
	}

	public String getMACAddressVal(int pos)
	{
		Reservation r=(Reservation)reservationList.get(pos);
		return r.mac;
	}


	public String getMACIPVal(int pos)
	{
		Reservation r=(Reservation)reservationList.get(pos);
		return r.ip;
	}

	public void saveDnsValues(String DnsList[])
	{
		dnsList.clear();

		for(int z=0;z<DnsList.length;z++)
		{
			if (!Helper.isBlank(DnsList[z]))
			{
				dnsList.add(toConfigToken(DnsList[z]));
			}
		}
	}

	public void saveRouterValues(String routerList[])
	{
		// The qualifier is needed because the parameter shadows the field of the same name.
		DHCPObject.this.routerList.clear();

		for(int z=0;z<routerList.length;z++)
		{
			if (!Helper.isBlank(routerList[z]))
			{
				DHCPObject.this.routerList.add(toConfigToken(routerList[z]));
			}
		}
	}

	/**
	 * fromList holds the IP addresses and toList the MAC addresses, as passed to Reservation(mac,
	 * ip). Only fromList is checked for blanks, and toList must be at least as long.
	 */
	public void saveReservationValues(String fromList[],String toList[])
	{
		reservationList.clear();

		for(int z=0;z<fromList.length;z++)
		{
			if (!Helper.isBlank(fromList[z]))
			{
				Reservation r=new Reservation(toConfigToken(toList[z]),toConfigToken(fromList[z]));
				reservationList.add(r);
			}
		}
	}

	public void saveWinsValues(String WinsList[])
	{
		winsList.clear();
		
		for(int z=0;z<WinsList.length;z++)
		{
			if (!Helper.isBlank(WinsList[z]))
			{
				winsList.add(toConfigToken(WinsList[z]));
			}
		}
	}

	public void saveRangeValues(String fromList[],String toList[])
	{
		rangeList.clear();

		for(int z=0;z<fromList.length;z++)
		{
			// A pair is kept only if both ends are non-blank; toList must be at least as long as
			// fromList.
			if (!Helper.isBlank(fromList[z]) && !Helper.isBlank(toList[z]))
			{
				rangeList.add(new Range(toConfigToken(fromList[z]),toConfigToken(toList[z])));
			}
		}
	}

	public void addDefaultBlock(String ip) throws SyntaxException,SemanticException
	{
		handler.addLine(1,"subnet "+Helper.getNetworkAddress(ip)+" netmask "+Helper.getSubnetMask(ip)+" {");
		handler.addLine(2,"	option broadcast-address "+Helper.getBroadcastAddress(ip)+";");
		handler.addLine(3,"}");
		
		// The three inserted lines push this object's block down by three.
		linePos+=3;
		lastPos+=3;
	}

	/**
	 * Holds the two ends of one address range.
	 */
	public class Range
	{
		/**
		 * Startadresse des Ranges
		 */
		public String from;
		
		/**
		 * Endaddresse des Ranges
		 */
		public String to;
		
		public String toString()
		{
			return from+"-> "+to;
		}
		
		public Range()
		{
			
		}
		
		public Range(String from,String to)
		{
			this.from=from;
			this.to=to;
		}
	}

	/**
	 * Holds the address pair of one fixed-address host.
	 */
	public class Reservation
	{
		/**
		 * IP Address of the reservation
		 */
		public String ip;
		
		/**
		 * MAC Address for the reservation
		 */
		public String mac;
		
		public String toString()
		{
			return mac+"-> "+ip;
		}
		
		public Reservation()
		{
			
		}
		
		public Reservation(String mac,String ip)
		{
			this.mac=mac;
			this.ip=ip;
		}
	}
	
	/**
	 * Rewrites the block in a fixed order: header, ranges, DNS, WINS, routers, broadcast, closing
	 * brace, then the reservations. It then closes and commits the handler file.
	 */
	public void printContent(ControlInfo info,String tab) throws IOException
	{
		// The local copy is the insertion cursor, so the field keeps pointing at the header line.
		int linePos=this.linePos;
		String reservationLine="";
		
		for (int i=this.linePos;i<=this.lastPos;i++)
		{
			// Removing at the same index each time works because every removal shifts the
			// following lines up.
			String line=handler.removeLine(this.linePos);
			Debug.println("removed "+this.linePos+line);
		}
		
		String line="";

      if (subnet.indexOf("/")!=-1)
      {
         subnet=subnet.substring(0,subnet.indexOf("/"));
      }
		handler.addLine(linePos,tab+"subnet "+subnet+" netmask "+netmask+" {");
		linePos++;

		String entry="";

		// Range
		for (int z=0;z<rangeList.size();z++)
		{
			line="	range "+getRangeFromVal(z)+" "+getRangeToVal(z)+";";
			handler.addLine(linePos,tab+line);
			linePos++;
			
		}

		//	DNS
		entry="	option domain-name-servers";
		
		for (int z=0;z<dnsList.size();z++)
		{
			entry+=" "+(String)dnsList.get(z);
			// Commas go between entries only, so ["a","b","c"] gives "option domain-name-servers
			// a, b, c;".
			if ((z!=dnsList.size()-1) &&  (dnsList.size()!=1))
			{
				entry+=",";
			}
		}
		
		entry+=";";
		
		// The option line is built in any case but written only when at least one server exists.
		if(dnsList.size()>0)
		{
			handler.addLine(linePos,tab+entry);
			linePos++;
		}

		// WINS
		entry="	option netbios-name-servers";
		
		for (int z=0;z<winsList.size();z++)
		{
			entry+=" "+(String)winsList.get(z);
			if ((z!=winsList.size()-1) && winsList.size()!=1)
			{
				entry+=",";
			}
		}
		
		entry+=";";
      
      if(winsList.size()>0)
      {
		   handler.addLine(linePos,tab+entry);
		   linePos++;
      }
		

		// Router
		entry="	option routers";
		
		for (int z=0;z<routerList.size();z++)
		{
			entry+=" "+(String)routerList.get(z);

			if ((z!=routerList.size()-1) && routerList.size()!=1)
			{
				entry+=",";
			}
		}
		
		entry+=";";
		
		if(routerList.size()>0)
		{
			handler.addLine(linePos,tab+entry);
			linePos++;
		}

		if (!Helper.isBlank(broadcast))
		{
         if (broadcast.indexOf("/")!=-1)
         {
            broadcast=broadcast.substring(0,broadcast.indexOf("/"));
         }
			handler.addLine(linePos,tab+"	"+DHCPConfigHandler.BROADCAST+" "+broadcast+";");
			linePos++;			
		}

		handler.addLine(linePos,tab+"}");
		linePos++;

		//	Now the reservations
		for (int z=0;z<reservationList.size();z++)
		{
			reservationLine="";
			Reservation temp=(Reservation)reservationList.get(z);

			// Hosts are named host0, host1 and so on by position, so names read from the file are
			// not kept.
			handler.addLine(linePos,tab+"host host"+z+" {");
			linePos++;
			
			handler.addLine(linePos,tab+"	hardware ethernet "+temp.mac+";");
			linePos++;
			handler.addLine(linePos,tab+"	fixed-address "+temp.ip+";");
			linePos++;

			handler.addLine(linePos,tab+"}");
			linePos++;
		}

		handler.closeFile();
		handler.commit(info);
	}
	
	/**
	 * Initializes a new DHCPObject with the informations which are read from a line.
	 * 
	 * @param lineNr The line to read
	 * @param handler Reference to the passed Handler
	 */
	public DHCPObject(int lineNr,DHCPConfigHandler handler,boolean deactivated)
	{
		// The constructor parses at once, so lineNr must point at a subnet header line that
		// already exists in the handler.
		linePos=lineNr;
		this.handler=handler;
		this.deactivated=deactivated;
		initObject();
	}	
}
