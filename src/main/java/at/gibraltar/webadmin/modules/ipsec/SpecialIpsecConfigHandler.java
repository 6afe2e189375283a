/*
 * Edits one named connection block of ipsec.conf in place and turns its settings into web form
 * values and markup. The constructor loads the file and finds the 'conn <name>' header, or appends
 * a new block. It then runs getStringRep, which records the block's first and last lines in
 * startPoint and endPoint and joins the block's lines with ';' so a CommonConfigHandler can parse
 * key=value pairs from that text. getValue reads from that parsed snapshot and derives radio
 * values or checkbox HTML. setValue adds, replaces or removes lines in the file content and shifts
 * endPoint so later lookups stay inside the block. getValueRangeInHtml builds the matching option
 * and radio markup from network devices and certificates.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.DatatypeHandler;
import at.gibraltar.webadmin.base.datainput.IPv4;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.modules.network.Network;

import java.util.LinkedList;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Handler for ipsec.conf file - string representation of one
 * connection<br>
 */

public class SpecialIpsecConfigHandler extends BasicConfigHandler {

	/**
         * file name for ipsec configuration
         */
	public static final String FILE_NAME = "ipsec.conf";
	/**
         * file name for ipsec secrets
         */
	public static final String SECRETS_FILE_NAME = "ipsec.secrets";

	/**
	 * Key and field names; some, such as leftSubHost, rightOption and the radPreX509 group, are
	 * form fields that getValue derives from other keys rather than keys stored in the file.
	 */
	public static final String LABEL                 = "label";
	public static final String AUTO                  = "auto";
	public static final String CONN                  = "conn";

	public static final String LEFTSUBNET        = "leftsubnet";
	public static final String LEFTSUBHOST       = "leftSubHost";
	public static final String LEFTSUB           = "leftSub";
	public static final String LEFTHOST          = "leftHost";
	public static final String LEFTCERT          = "leftcert";
	public static final String RIGHT             = "right";
	public static final String LEFT              = "left";
	public static final String RIGHTOPTION       = "rightOption";
	public static final String HOST              = "host";
	public static final String OPPORTUNISTIC     = "opportunistic";
	public static final String ANY               = "any";
	public static final String PERCENT_ANY       = "%any";
	public static final String RIGHTSUBNET       = "rightsubnet";
	public static final String RIGHTSUBHOST      = "rightSubHost";
	public static final String RIGHTSUB          = "rightSub";
	public static final String RIGHTHOST         = "rightHost";
	public static final String RIGHTCERT         = "rightcert";
	public static final String LEFTNEXTHOP       = "leftnexthop";
	public static final String LEFT_CUSTOM       = "leftCustom";
	public static final String COMPRESS          = "compress";
	public static final String PFS               = "pfs";
	public static final String TYPE              = "type";
	public static final String TUNNEL            = "tunnel";
	public static final String TRANSPORT         = "transport";
	public static final String KEYING_TRIES      = "keyingtries";
	public static final String IKE               = "ike";
	public static final String ESP               = "esp";
	public static final String LEFT_SIG          = "leftrsasigkey";
	public static final String RIGHT_SIG         = "rightrsasigkey";
	public static final String RADPREX509        = "radPreX509";
	public static final String RADPREX509A       = "radPreX509a";
	public static final String RADPREX509B       = "radPreX509b";
	public static final String RADPREX509C       = "radPreX509c";
	public static final String PREKEY            = "preKey";
	public static final String SECRET            = "secret";
	public static final String RSASIG            = "rsasig";
	public static final String AUTHBY            = "authby";
	/**
	 * Same key text as RIGHTCERT; getValue uses it only to check that a right certificate is
	 * present before reporting rsasig authentication.
	 */
	public static final String X509 = "rightcert";
	public static final String KEYLIFE           = "keylife";
	public static final String KEYLIFE_UNIT      = "keylifeunit";
	public static final String REKEY_MARGIN      = "rekeymargin";
	public static final String LEFTPROTOPORT     = "leftprotoport";           //  "17/1701"
	public static final String RIGHTPROTOPORT    = "rightprotoport";           //  "17/1701"
	/**
	 * getValue("isL2tp") reports 1 only when leftprotoport equals exactly this protocol/port text.
	 */
	public static final String DEFAULT_PROTO_PORT= "17/1701"; //L2TP
	public static final String COMMENT = "#";

	/** all available algorithms for esp connections */
	private static final String[] espAlgos = new String[] {"aes", "3des",
		"3des-sha1","3des-md5", "blowfish", "twofish", "serpent", "cast"};
	/** all available algorithms for ike connections */
	private static final String[] ikeAlgos = new String[] {"aes", "3des",
		"3des-sha", "3des-md5", "blowfish", "twofish", "serpent", "cast"};
	/** all available time units */
	private static final String[] timeunits = new String[] {"s", "m", "h", "d"};

    /**
     * IP addresses of the local devices
     */
	private LinkedList ipList;
	boolean newConn;
	/**
	 * Trimmed name given to the constructor; used to find the header, returned as the label and
	 * passed to the secrets lookup. For a new connection it is set to empty.
	 */
	private String connName;                                //name of the connection
	/**
	 * Parsed once in the constructor from the block text; setValue edits never reach it, so
	 * getValue sees the block as it was when this handler was built.
	 */
	private CommonConfigHandler commonHandler;              //for ipsec.conf
	private SecretsConfigHandler secretsHandler;            //for ipsec.secrets
	/**
	 * Line number of the 'conn' header as returned by contains, i.e. list index plus one;
	 * getElementPosition never reports this line.
	 */
	private int startPoint = 0; //starting line of current conn in ipsec.conf
	/**
	 * Last line of the block, inclusive; setValue moves it by one when it adds or removes lines so
	 * that appended settings stay inside the block.
	 */
	private int endPoint = 0;
    private ControlInfo ci;
	private CertConfigHandler certHandler;
	
  	/**
        * Looks if text exists in the configuration file and returns the
        * corresponding line number if the text exists.
        *
        * @param text The text to look for.
        * @param commentPrefix The character that marks a commented line.
        * @return The line number of corresponding line number for given text.
        */

	public int contains(String text, String commentPrefix) {
		String line;
		// Whole trimmed lines are compared, so 'conn vpn' does not match 'conn vpn2'; a commented
		// match is skipped and the search goes on.
		for (int i = 0; i < super.allContent.size(); i++) {
			line = (String) super.allContent.elementAt(i);
			if (line.trim().equals(text.trim())) {
				if (!super.isComment(line, commentPrefix))
					return i + 1;
			}
		}
		// Returned when no uncommented line matches, including for an empty file.
		return -1;
	}

	/**
        * Returns the string representation of current connection.
        *
        * @return The string representation of the connection.
        */

	private final String getStringRep() {
		StringBuffer buffer = new StringBuffer();
		// Without a matching header there is no block: startPoint and endPoint keep their old
		// values and null is returned.
		int position = contains(new StringBuffer(
				"conn ").append(connName).toString(), COMMENT);
		if (position == -1)
		{
			Debug.println("wrong pos - returning null ");
			return null;
		}
		this.startPoint = position;
		String line = "";
			line = super.readLine(position).trim();
		buffer.append(line);
		position++;
		// The line right after the header is appended without the 'conn ' check below, so it
		// always joins the block; tabs become spaces so the parser sees plain key=value pieces
		// between ';' separators.
		if (super.checkLineNumber(position)) {
			line = super.readLine(position);
			buffer.append(new StringBuffer(";").append(line.replace('\t',' ').trim()).toString());
			position++;
		}

		if (super.checkLineNumber(position))
			line = super.readLine(position);
		// Collect lines until one contains 'conn ' anywhere or the file ends; a null line also
		// ends the loop.
		while(super.checkLineNumber(position) && line.indexOf("conn ") == -1) {
			buffer.append(new StringBuffer(";").append(line.replace('\t',' ').trim()).toString());
			position++;
			line = super.readLine(position);
			if (line == null)
				break;
		}
		// When the loop stopped at another header, the block ends two lines before it, leaving out
		// the separator line above that header. Example: header at 10, settings at 11 to 13, blank
		// at 14, next header at 15 gives endPoint 13. At end of file endPoint is the last line
		// read.
		if (super.checkLineNumber(position))
			this.endPoint=position-2;
		else
			this.endPoint=position-1;
		// Result looks like 'conn vpn;type=tunnel;pfs=yes'.
		return buffer.toString();
	}

	/**
        * Sets the value for given element.
        *
        * @param name The name of the element to set value for.
        * @param value The value for element.
        * @throws ExitCodeException
        * @throws MultiplicityException
        * @throws ElementNotFoundException
        * @throws IOException
        * @throws JDOMException
        * @throws LanguageElemNotFoundException
        */

	public void setValue(String name, String value,ControlInfo ci)
		throws ExitCodeException, MultiplicityException, ElementNotFoundException,
		IOException, JDOMException, LanguageElemNotFoundException {

        int i = 0;
		// Strip CR and LF so a submitted value cannot spill into extra lines of ipsec.conf.
		value = singleLine(value);

		// left and right are replaced in place; a new block is created with empty left= and right=
		// lines for this.
		if (name.equals(RIGHT))
		{
			super.replaceLine(getElementPosition(name),
							  new StringBuffer().append("\t").append(name).append("=").append(value).toString());
		}

		else if (name.equals(LEFT))
		{
			super.replaceLine(getElementPosition(name),
							  new StringBuffer().append("\t").append(name).append("=").append(value).toString());
		}
		else if (name.equals(ESP) || name.equals(IKE) || name.equals(PFS)
				 || name.equals(COMPRESS) || name.equals(TYPE) || name.equals(KEYING_TRIES)
				 || name.equals(KEYLIFE)
          || name.equals(REKEY_MARGIN)
				 ) {

			// The form value is a number with a one-letter unit. It is converted to seconds (s or
			// any other letter leaves the number as is), divided by rekeyfuzz (100 unless the
			// block sets it), reduced by one and kept at least 1. Example: '9m' is 540 s, 540/100
			// - 1 = 4, stored as '4s'; '1h' becomes 3600/100 - 1 = '35s'.
			if (name.equals(REKEY_MARGIN) && !Helper.isBlank(value))
			{
				long rm = new Long(value.substring(0,value.length()-1)).longValue();
				String timeUnit = value.substring(value.length()-1);
				if (timeUnit.equals("d")) rm = rm*60*60*24;
				if (timeUnit.equals("h")) rm = rm*60*60;
				if (timeUnit.equals("m")) rm = rm*60;
				int rekeyfuzz = 100;
				// rekeyfuzz is located among the block's lines but its value is read from the
				// parsed snapshot.
				if (getElementPosition("rekeyfuzz") > 0) rekeyfuzz = new Integer(commonHandler.getValue("rekeyfuzz")).intValue();
				long finalRm = (rm/(100*rekeyfuzz/100) -1);
				if (finalRm <= 0) finalRm = 1;
				value = new StringBuffer().append(new Long(finalRm).toString()).append("s").toString();
			}
			int i1 = getElementPosition(name);
			// A null value means removal. An existing line is replaced or removed; an absent line
			// is added at endPoint; null with no line does nothing.
			if (value != null || i1 != -1) {
				if (value != null && i1 == -1) {
					super.addLine(this.endPoint,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
					this.endPoint++;
				} else if (value != null && i1 != -1) {
					super.replaceLine(i1,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
				} else if (value == null && i1 != -1) {
					super.removeLine(i1);
					if (name.equals(ESP) || name.equals(IKE)	|| name.equals(KEYLIFE) || name.equals(REKEY_MARGIN))
						this.endPoint=endPoint-1;
				}
			}
		}
		else if (name.equals(LEFTCERT))
		{
			i = getElementPosition(name);
			// Empty or -1 removes the line; -1 is the blank certificate option and also what
			// getValue returns when leftcert is unset. Otherwise the line is added when no
			// certificate is set, or replaced when the value differs.
			if ( Helper.isBlank(value) || value.equals("-1") )
			{
				if (i != -1)
				{
					super.removeLine(i);
					this.endPoint--;
				}
			}
			else if (getValue(name) == null || Helper.nullToValue(getValue(name),"").equals("-1") && !value.equals(""))
			{
				super.addLine(endPoint,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
				this.endPoint++;
			}
			else if (getValue(name) != null && !getValue(name).equals(value))
			{
				super.replaceLine(i,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
			}
		}
        else if (name.equals(CONN)) {
                // Rewrites the header line, found by its text 'conn ' plus connName, to carry the
                // trimmed new name.
                super.replaceLine(new StringBuffer("conn ").append(this.connName).toString(), new StringBuffer("conn ").append(value.trim()).toString());
        } else {
            Debug.println(new StringBuffer("setting the value of ").append(name).toString());
			int i1 = getElementPosition(name);
            // Decisions use the snapshot value. The line is added when the setting is unset or -1
            // and the new value is non-empty. It is left alone when both are empty or equal,
            // removed when the new value is empty, and replaced otherwise.
            if ( (getValue(name) == null || Helper.nullToValue(getValue(name),"").equals("-1")) && !value.equals("")) {
                super.addLine(this.endPoint,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
				this.endPoint=endPoint+1;
            }
            else if ( getValue(name) == null && value.equals("") ) {
                // do nothing
            }
			else if ((getValue(name) != null) && (getValue(name).equals(value))) {
                // do nothing
            }
			else if ((getValue(name) != null) && (value.equals(""))) {
                super.removeLine(i1);
				this.endPoint=endPoint-1;
            }
            else {
                super.replaceLine(i1,new StringBuffer().append("\t").append(name).append("=").append(value).toString());
            }
        }
	}

	/**
        * Removes line breaks so that a value occupies exactly one line.
        *
        * @param value The value to process, may be null.
        * @return The value without line break characters.
        */

	private static String singleLine(String value) {
		// null passes through so that setValue's null-means-remove handling still applies.
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c != '\n' && c != '\r')
				buf.append(c);
		}
		return buf.toString();
	}

	/**
        * Returns the position of given element.
        *
        * @param name The name of the element to find the position for.
        * @return The line number of the element.
        */

	private final int getElementPosition(String name) {
		// Scans from the header to endPoint for the first uncommented line containing 'name=' or
		// 'name ', which allows 'key = value' spacing. A hit on the header itself, or no hit,
		// gives -1. Example: with the header at 10 and left= at 11, looking up left returns 11.
		int line1 = this.startPoint;
		String nextLine=super.readLine(line1);
		while (line1 <= this.endPoint && ((nextLine.indexOf(new StringBuffer(name).append("=").toString()) == -1 && nextLine.indexOf(new StringBuffer(name).append(" ").toString()) == -1) || super.isComment(nextLine, COMMENT)))
		{
			line1 = line1 + 1;
			nextLine=super.readLine(line1);
		}
		if (line1 == this.startPoint || line1 > this.endPoint)
		{
			line1 = -1;
		}
		return line1;
	}

	/**
	 * Appends the text as one line at the end of the file content and always reports success.
	 */
	public boolean addConnection(String conn) {
		super.addLine(conn);
		return true;
	}

	public boolean removeConnection(String connName) {
		// Removing at startPoint again and again works because each removal shifts the next block
		// line up; endPoint - startPoint + 1 lines go, header included.
		for (int i = this.startPoint; i <= this.endPoint; i++) {
			 super.removeLine(this.startPoint);
		}
		// After the loop, startPoint - 1 is the line that stood just above the header.
		if (super.isComment(super.readLine(this.startPoint-1), COMMENT)) {
			super.removeLine(this.startPoint-1); // remove the comment line above the connection
		}
		return true;
	}

	/**
        * Returns the value for given element.
        *
        * @param name The name of the element to get value for.
        * @return The value for element.
        * @throws ExitCodeException
        * @throws MultiplicityException
        * @throws ElementNotFoundException
        * @throws IOException
        * @throws JDOMException
        * @throws LanguageElemNotFoundException
        */

	public String getValue(String name)
		throws ExitCodeException, MultiplicityException, ElementNotFoundException,
		IOException, JDOMException, LanguageElemNotFoundException {
		// Index of an algorithm checkbox, used 1-based into ikeAlgos or espAlgos; only the ike and
		// esp branches use it.
		int elementIndex = Helper.getElementIndex(name);

		// Builds one checkbox named ike_1_<index>; it is checked when the block's ike value
		// contains that algorithm's name.
		if (name.startsWith(IKE)) {
			try {
				String ike = commonHandler.getValue(IKE);
				if (ike.indexOf(ikeAlgos[elementIndex-1]) != -1) {
					// Plain 3des stays unchecked when the first 3des is followed directly by -sha
					// or -md5, because offset 4 is the length of '3des' and that text belongs to
					// the combined entries. Example: with ike=3des-md5 only the 3des-md5 box is
					// checked.
					if (ikeAlgos[elementIndex-1].equals("3des")) {
						int start = ike.indexOf(ikeAlgos[elementIndex-1]);
						if (ike.indexOf("-sha") == start+4 ||
								ike.indexOf("-md5") == start+4)
							return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(IKE).
								append("_1_").append(elementIndex).append("\" value=\"").append(ikeAlgos[elementIndex-1]).append("\">").
								append(ikeAlgos[elementIndex-1]).toString();
					}
					return new StringBuffer().append("<input checked type=\"checkbox\" name=\"").append(IKE).
						append("_1_").append(elementIndex).append("\" value=\"").append(ikeAlgos[elementIndex-1]).append("\">").
						append(ikeAlgos[elementIndex-1]).toString();
				}
				else
					return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(IKE).
						append("_1_").append(elementIndex).append("\" value=\"").append(ikeAlgos[elementIndex-1]).append("\">").
						append(ikeAlgos[elementIndex-1]).toString();
			} catch (ElementNotFoundException e) {
				// With no ike line every box is unchecked.
				return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(IKE).
					append("_1_").append(elementIndex).append("\" value=\"").append(ikeAlgos[elementIndex-1]).append("\">").
					append(ikeAlgos[elementIndex-1]).toString();
			}
		} else if (name.startsWith(ESP)) {
			// Same scheme for esp, where the combined suffix tested is -sha1.
			try {
				String esp = commonHandler.getValue(ESP);
				if (esp.indexOf(espAlgos[elementIndex-1]) != -1) {
					if (espAlgos[elementIndex-1].equals("3des")) {
						int start = esp.indexOf(espAlgos[elementIndex-1]);
						if (esp.indexOf("-sha1") == start+4 ||
								  esp.indexOf("-md5") == start+4)
							return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(ESP).
								append("_1_").append(elementIndex).append("\" value=\"").append(espAlgos[elementIndex-1]).append("\">").
								append(espAlgos[elementIndex-1]).toString();
					}
					return new StringBuffer().append("<input checked type=\"checkbox\" name=\"").append(ESP).
						append("_1_").append(elementIndex).append("\" value=\"").append(espAlgos[elementIndex-1]).append("\">").
						append(espAlgos[elementIndex-1]).toString();
				}
				else
					return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(ESP).
						append("_1_").append(elementIndex).append("\" value=\"").append(espAlgos[elementIndex-1]).append("\">").
						append(espAlgos[elementIndex-1]).toString();
			} catch (ElementNotFoundException e) {
				return new StringBuffer().append("<input type=\"checkbox\" name=\"").append(ESP).
					append("_1_").append(elementIndex).append("\" value=\"").append(espAlgos[elementIndex-1]).append("\">").
					append(espAlgos[elementIndex-1]).toString();
			}
		} else if (name.equals(PREKEY)) {
			// left reads as 'address/device', so the part before the last '/' is the local
			// address. That address, the right address and the connection name select the key from
			// the secrets file, and only when authby is secret.
			String id = getValue(LEFT);
			if (getValue(RADPREX509A).equals(SECRET))
				return secretsHandler.getValue(id.substring(0,id.lastIndexOf("/")),getValue(RIGHT),connName);
			else
				return null;
		} else if (name.equalsIgnoreCase(RADPREX509A) || name.equalsIgnoreCase(RADPREX509B) ||
			name.equalsIgnoreCase(RADPREX509C) || name.equalsIgnoreCase(RADPREX509)) {
			// All four radio names get one shared answer: secret, or rsasig only if rightcert is
			// also present (a missing one throws and ends in auth), otherwise auth.
			try {
				String authby = commonHandler.getValue(AUTHBY);
				if (authby.equals(SECRET))
					return SECRET;
				else if (authby.equals(RSASIG)) {
					commonHandler.getValue(X509);
					return RSASIG;
				}
				else
					return "auth";
			} catch (ElementNotFoundException e) {
				return "auth";
			}
        } else if (name.equalsIgnoreCase(PFS)) {
            // yes maps to 1 and anything else to 0; unset gives null, unlike compress which
            // defaults to 0.
            try {
				if (commonHandler.getValue(PFS).equals("yes"))
					return "1";
				else
					return "0";
            } catch (ElementNotFoundException e) {
               	return null;
            }
		} else if (name.equalsIgnoreCase(TYPE)) {
            try {
               	// Anything but tunnel reads as transport; an absent type reads as tunnel.
               	if (commonHandler.getValue(TYPE).equals(TUNNEL))
					return "tunnel";
				else
					return "transport";
            } catch (ElementNotFoundException e) {
               	return "tunnel";
            }
		} else if (name.equalsIgnoreCase(COMPRESS)) {
			try {
				if (commonHandler.getValue(COMPRESS).equals("yes"))
					return "1";
				else
					return "0";
			} catch (ElementNotFoundException e) {
				return "0";
			}
		} else if (name.equalsIgnoreCase(KEYING_TRIES)) {
			// Missing keyingtries reads as 0.
			try {
				return commonHandler.getValue(KEYING_TRIES);
			} catch (ElementNotFoundException e) {
				return "0";
			}
		} else if (name.equalsIgnoreCase(LEFTSUBHOST)) {
			// Only the presence of leftsubnet matters, giving the radio value leftSub or leftHost.
			try {
				String leftSubnet = commonHandler.getValue(LEFTSUBNET);
				return LEFTSUB;
			} catch (ElementNotFoundException e) {
				return LEFTHOST;
			}
		} else if (name.equalsIgnoreCase(RIGHTSUBHOST)) {
			try {
				String rightSubnet = commonHandler.getValue(RIGHTSUBNET);
				return RIGHTSUB;
			} catch (ElementNotFoundException e) {
				return RIGHTHOST;
			}
		} else if (name.equalsIgnoreCase(RIGHT)) {
			String right;
			try {
				right = commonHandler.getValue(name);
			} catch (ElementNotFoundException e) {
				return null;
			}
			// Only an address that parses as IPv4 is returned; %any, %opportunistic or a host name
			// give null here and are reported through rightOption instead.
			try {
				new IPv4(right);
			} catch (SyntaxException e) {
				return null;
			} catch (SemanticException e) {
				return null;
			}
			return right;

		} else if (name.equalsIgnoreCase(LEFT)) {
			String left = null;
			// Returns 'address/device', the same shape as the left options from
			// getValueRangeInHtml. Parse failures give null, while config or command errors are
			// logged and fall through to the raw lookup at the end.
			try {
				left = commonHandler.getValue(name);
				Helper.printList(this.ipList);
				return new StringBuffer().append(left).append("/").append(Helper.getDeviceOfIP(left,this.ci)).toString();
			} catch (ElementNotFoundException e) {
				return null;
			} catch (SyntaxException e) {
				return null;
			} catch (SemanticException e) {
				return null;
            } catch (ConfigFileException e) {
                ErrorLog.log(e);
			} catch (ForbiddenCommandException e) {
				ErrorLog.log(e);
			}
		} else if (name.equalsIgnoreCase(RIGHTOPTION)) {
			try {
				String right = commonHandler.getValue(RIGHT);
				// Case is ignored; a missing right reads as host.
				if (right.equalsIgnoreCase(new StringBuffer("%").append(OPPORTUNISTIC).toString()))
					return OPPORTUNISTIC;
				else if (right.equalsIgnoreCase(PERCENT_ANY))
						return ANY;
					else
						return HOST;
			} catch (ElementNotFoundException e) {
				return HOST;
			}
		}else if (name.equalsIgnoreCase(LEFTCERT)) {
			try {
				// Unset leftcert reads as -1, matching the blank certificate option.
				return commonHandler.getValue(LEFTCERT);
			} catch (ElementNotFoundException e) {
				return "-1";
			}
		}else if (name.equalsIgnoreCase(KEYLIFE)) {
			try {
				// keylife is stored as a number plus a one-letter unit; keylife yields the number
				// and keylifeunit the last letter. Example: 8h gives 8 and h.
				return commonHandler.getValue(KEYLIFE).substring(0,commonHandler.getValue(KEYLIFE).length()-1);
			} catch (ElementNotFoundException e) {
				return null;
			}
		} else if (name.equalsIgnoreCase(KEYLIFE_UNIT)) {
			try {
				return commonHandler.getValue(KEYLIFE).substring(commonHandler.getValue(KEYLIFE).length()-1);
			} catch (ElementNotFoundException e) {
				return null;
			}
		} else if (name.equalsIgnoreCase("isL2tp")) {
			try {
				Debug.println(new StringBuffer("isL2TP=").append(commonHandler.getValue(LEFTPROTOPORT)).toString());
				// The log line and the check each read leftprotoport; any other value or a missing
				// key gives null.
				if (commonHandler.getValue(LEFTPROTOPORT).equals(DEFAULT_PROTO_PORT)) return "1";
				else return null;
			} catch (ElementNotFoundException e1) {
				return null;
			}
		} else if (name.equalsIgnoreCase(LABEL)) {
			return connName;
		} else {
			try {
				// Any other name returns the raw snapshot value, or null when unset.
				return commonHandler.getValue(name);
			} catch (ElementNotFoundException e) {
				return null;
			}
		}

		// reached when the device of the left address could not be determined
		try {
			return commonHandler.getValue(name);
		} catch (ElementNotFoundException e) {
			return null;
		}
	}

	/**
        * Returns given input type in html comprehensible code.
        *
        * @param inputType The html element to generate permitted values for.
        * @return Permitted values for given element.
        */

	public String getValueRangeInHtml(String inputType) {
		// Each branch returns markup for one form field; the radio values match what getValue
		// derives for the same field, so the form can preselect by comparing them.
		String vrange = "";
		if (inputType.equalsIgnoreCase("leftSubHost")) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"leftSubHost\" value=\"leftHost\"><!--hostDesc-->";
			vrange = vrange
					+ "<input type=\"radio\" name=\"leftSubHost\" value=\"leftSub\"><!--subnetDesc-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase(RIGHTOPTION)) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"rightOption\" value=\"host\"><!--hostDesc-->";
			vrange = vrange
					+ "<input type=\"radio\" name=\"rightOption\" value=\"any\"><!--anyDistant-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("rightSubHost")) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"rightSubHost\" value=\"rightHost\"><!--hostDesc-->";
			vrange = vrange
					+ "<input type=\"radio\" name=\"rightSubHost\" value=\"rightSub\"><!--subnetDesc-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("radPreX509a")) {
			// Each radPreX509 letter yields a single radio, all named radPreX509, so the three
			// choices can be placed apart on the page.
			vrange = vrange
					+ "<input type=\"radio\" name=\"radPreX509\" value=\"secret\"><!--presharedKeyDesc-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("radPreX509b")) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"radPreX509\" value=\"rsasig\"><!--X509Desc-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("radPreX509c")) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"radPreX509\" value=\"auth\"><!--defaultAuthbyDesc-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("auto")) {
			vrange = vrange
					+ "<option value=\"ignore\"><!--deactivated-->";
			vrange = vrange
					+ "<option value=\"add\"><!--standby-->";
			vrange = vrange
					+ "<option value=\"start\"><!--running-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("type")) {
			vrange = vrange
					+ "<input type=\"radio\" name=\"type\" value=\"tunnel\"><!--tunnel-->";
			vrange = vrange
					+ "<input type=\"radio\" name=\"type\" value=\"transport\"><!--transport-->";
			return vrange;
		} else if (inputType.equalsIgnoreCase("rightcert")) {
			// A null certificate list yields an empty string.
			String[] s = certHandler.getUserCerts();
			StringBuffer buf = new StringBuffer();
			if (s != null) for (int i = 0;i < s.length;i++)
				buf.append(new StringBuffer().append("<option value=\"").append(s[i]).append("\">").append(s[i]).append("</option>").toString());
			return buf.toString();
		} else if (inputType.equals(LEFT)) {
			Network network = new Network();

			try {
				String defaultRoute = Network.getDefaultRoute();
				DatatypeHandler[][] data = network.getExportData("deviceList",this.ci);
				for (int i = 0;i < data[0].length;i++) {
					String ip = data[1][i].toString().substring(0,data[1][i].toString().indexOf("/"));
					if (!ip.equals("0.0.0.0") && !ip.equals(Helper.nullToValue(defaultRoute,""))) {
						vrange = new StringBuffer().append(vrange).append("<option value=\"")
								.append(ip)
								.append("/")
								.append(data[0][i])
								.append("\">")
								.append(ip)
								.append(" - ")
								.append(data[0][i])
								.append("</option>").toString();
					}
				}
				return vrange;
			} catch (Exception e) {
                // On any failure the error is logged and inputType is returned, as at the end.
                ErrorLog.log(e);
			}
		} else if (inputType.equals(LEFTCERT)) {
			LinkedList list = certHandler.getCertsWithPrivatePartner();
			StringBuffer buf = new StringBuffer();
			for (int i = 0;i < list.size();i++) {
				String name = (String)list.get(i);
				buf.append(new StringBuffer().append("<option value=\"").append(name).append("\">").append(name).append("</option>").toString());
			}
			// Blank option with value -1 lets the user clear leftcert; setValue treats -1 as
			// removal.
			buf.append("<option value=\"-1\"></option>");
			return buf.toString();
		} else if (inputType.equals(KEYLIFE_UNIT)) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0;i < timeunits.length;i++) {
				// Units s, m, h and d, the letters that keylifeunit and the rekeymargin conversion
				// read.
				buf.append(new StringBuffer().append("<option value=\"").append(timeunits[i]).append("\">").append(timeunits[i]).append("</option>").toString());
			}
			return buf.toString();
		} else {
			return inputType;
		}

		return inputType;
	}

    /**
     * Initialize a list of all available IP addresses.
     * Called from the constructor.
     *
     * @throws at.gibraltar.webadmin.base.modules.ConfigFileException
     * @throws at.gibraltar.webadmin.base.config.ElementNotFoundException
     * @throws at.gibraltar.webadmin.base.system.ExitCodeException
     * @throws java.io.IOException
     * @throws at.gibraltar.webadmin.base.language.LanguageElemNotFoundException
     * @throws at.gibraltar.webadmin.base.navi.ForbiddenCommandException
     * @throws org.jdom.JDOMException
     * @throws at.gibraltar.webadmin.base.config.MultiplicityException
     * @throws at.gibraltar.webadmin.base.datainput.SemanticException
     * @throws at.gibraltar.webadmin.base.datainput.SyntaxException
     */
    private final void initIpList()
            throws ConfigFileException, ElementNotFoundException,
            ExitCodeException, IOException, LanguageElemNotFoundException,
            ForbiddenCommandException, JDOMException, MultiplicityException,
            SemanticException, SyntaxException {
        DatatypeHandler[][] dataTypeArray =
                new Network().getExportData("deviceList", this.ci);
        this.ipList = new LinkedList();
        String currentIP;
        for (int i = 0; i < dataTypeArray[0].length; i++) {
            currentIP = dataTypeArray[1][i].toString();
            currentIP = currentIP.substring(0, currentIP.indexOf("/"));
            if (!currentIP.equals("0.0.0.0")) {
				this.ipList.add(currentIP);
            }
        }
    }

    /**
        * Returns number of possible crypto algorithms for ike/esp connections.
        *
        * @param format The type (IKE or esp) of connection to get the number of elements for.
        * @return Number of possible crypto algorithms for ike/esp connection.
        */

	public static int nrOfElements(String format) {
		// Exact, case-sensitive match on 'IKE'; any other text, including 'ike', counts as esp.
		// Both arrays hold eight entries.
		if (format.equals("IKE"))
			return ikeAlgos.length;
		else
			return espAlgos.length;
	}

    /**
       * This constructor creates a new instance of SpecialIpsecConfigHandler. It
       * gets the line in ipsec.conf that corresponds to the param
       * connectionString. CommonConfigHandler is used to further process the input.
       *
       * @param connectionString Name of the connection.
       * @param ci The control info.
       * @param newConn Whether a new connection is created.
       * @throws ConfigFileException
       * @throws ElementNotFoundException
       * @throws ExitCodeException
       * @throws FileNotFoundException
       * @throws IOException
       * @throws LanguageElemNotFoundException
       * @throws ForbiddenCommandException
       * @throws JDOMException
       * @throws MultiplicityException
       * @throws SemanticException
       * @throws SyntaxException
       */
    public SpecialIpsecConfigHandler(String connectionString,ControlInfo ci, boolean newConn)
            throws ElementNotFoundException, MultiplicityException,
            SemanticException, SyntaxException, ExitCodeException,
            ForbiddenCommandException, LanguageElemNotFoundException,
            JDOMException, ConfigFileException, FileNotFoundException,
            IOException {

        // The base class loads the whole ipsec.conf from the config directory.
        super(new StringBuffer().append(ConfigFile.getConfigDir()).append(SpecialIpsecConfigHandler.FILE_NAME).toString());
		// ci must be set before initIpList, which passes it to the network export.
		this.ci = ci;
		this.initIpList();
        String compositeString = "";

        // A null name leaves the composite string empty and startPoint and endPoint at 0, so there
        // is no block to edit.
        if (connectionString != null) {
			this.connName = connectionString.trim();
			this.newConn=false;

			if (!newConn) {
				compositeString = this.getStringRep();
				this.newConn = false;
				//A new connection is made
			} else {
				// Appends a blank separator, the header with line breaks stripped, and empty left=
				// and right= lines, which setValue later replaces in place; getStringRep is then
				// run to set the block bounds.
				this.newConn=true;
				super.addLine("");
				super.addLine(new StringBuffer(CONN).append(" ").append(singleLine(connectionString)).toString());
				this.connName = "";
				super.addLine("\tleft=");
				super.addLine("\tright=");
				compositeString = this.getStringRep();
				this.newConn=true;
			}
        }

		// delimiter used in ipsec.conf file

        String stdDel = "=";

		// comment character used in ipsec.conf file

        String commentChar = COMMENT;

		// The line delimiter

        String lineDel = "\n";

		// internal line delimiter

        String innerLineDel = ";";

		// error flag

        boolean emptyBool = false;

		// error string

        String emptyError = "";

		// nullToValue covers getStringRep returning null; the parser gets ';' as inner line
		// delimiter and '=' as key delimiter, the separators getStringRep produced.
		this.commonHandler = new CommonConfigHandler(Helper.nullToValue(compositeString,""), stdDel,
													 commentChar, lineDel,
													 innerLineDel, emptyBool,
													 emptyError);

		// Separate handler for ipsec.secrets, used only by the preshared key lookup.
		this.secretsHandler = new SecretsConfigHandler();

        // Supplies the certificate lists for the leftcert and rightcert options.
        this.certHandler = new CertConfigHandler(ci);
	}

}
