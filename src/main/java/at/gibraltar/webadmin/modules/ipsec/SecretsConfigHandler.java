/*
 * Keeps the IPsec secrets file as a list of lines in the inherited allContent and adds, replaces
 * or removes pre-shared-key lines of the form "left right : PSK "key" #label". Every lookup goes
 * through searchLineNumber, which rescans from the top with readLine and leaves the shared cursor
 * actPos on the match. getPassword reads at that cursor, so it must follow a search directly.
 * After changing a line, setValue checks all key lines for repeated left/right pairs and records a
 * translated error.
 */
package at.gibraltar.webadmin.modules.ipsec;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.ErrorMsgHandler;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.Debug;
import at.gibraltar.webadmin.base.system.Helper;

import java.util.LinkedList;

import java.io.IOException;

/**
 * Reads and writes the "ipsec.secrets" file.
 *
 */
public class SecretsConfigHandler extends BasicConfigHandler
{
	private static final String FILE_NAME = "ipsec.secrets";


	/**
	 * Drops each non-comment line that contains both "RSA" and keyId.
	 */
	public void removePrivateKeyEntry(String keyId)
	{
		String str;
		for (int i = 0; i < allContent.size(); i++)
		{
			str = (String) allContent.get(i);
			if (!isComment(str, "#") && (str.indexOf("RSA") != -1) && str.indexOf(keyId) != -1)
				allContent.remove(i);
		}
	}


	public void setValue(
		String oldPassword,
		String strPassword,
		ErrorMsgHandler errStorage,
		String user2,
		String user2Name,
		String oldValueleft,
		String user1,
		String preShareKey,
		ControlInfo controlInfo)
		throws MultiplicityException, ElementNotFoundException
	{

		Debug.println("oldLeftIPis " + oldValueleft);
		int index;
		if (!Helper.isBlank(oldValueleft))
		{
			// cut off the part after the last "/"
			index = oldValueleft.lastIndexOf("/");
			if (index != -1)
				oldValueleft = oldValueleft.substring(0, index);
		}
		// A changed label means the line stored under the old label is removed before the search
		// under the new label.
		if (!Helper.nullToValue(oldPassword, "").equals(strPassword))
		{
			index = searchLineNumber(oldValueleft, user2, oldPassword);
			if (index != -1)
				removeLine(index);
		}
		index = searchLineNumber(oldValueleft, user2, strPassword);
		String password = getPassword(index);
		String pwd = preShareKey;
		String strLine = user1 + " " + user2Name + " : PSK " + "\"" + pwd + "\" #" + strPassword;
		int i;
		boolean found = false;
		// The case follows from whether a line exists and whether the key is non-empty. With no
		// line and key "abc", a new line ending in "PSK "abc" #label" is added. With a line and an
		// empty key, it is removed. With both, it is replaced in place.
		if (password == null && (pwd != null && !pwd.equals("")))
		{
			addLine(strLine);
			i = allContent.size();
		} else
			if (password != null && (pwd == null || pwd.equals("")))
			{
				removeLine(index);
			} else
				if (password != null && (pwd != null && !pwd.equals("")))
				{
					replaceLine(index, strLine);
					i = index;
				}
		i = 0;

		LinkedList allUser1User2 = new LinkedList();
		// Joins the first two fields of each key line, skipping blank, comment and RSA lines, so
		// that a repeated left/right pair shows up as a duplicate string.
		for (int j = 0; j < allContent.size(); j++)
		{
			String line = (String) allContent.get(j);
			// jump over blank lines and comments
			if (Helper.isBlank(line) || isComment(line, "#"))
				continue;
			if (line.indexOf("RSA") != -1)
			{
				continue;
			}
			i = j;
			String usr1usr2 = Helper.getToken(line, " ", 1) + Helper.getToken(line, " ", 2);
			allUser1User2.add(usr1usr2);
		}

		Helper.printList(allUser1User2);
		String[] user = Helper.convertListToStringArr(allUser1User2);
		i = Helper.checkMultipleValues(user);
		if (i != -1)
		{
			// The error is raised only when the repeated pair contains user1.
			if (((String) allUser1User2.get(i)).indexOf(user1) != -1)
				errStorage.addTranslatedError("preKey", "leftRightPasswordKombination");
		}

	}


	public void removeValue(String leftIP, String leftID, String rightID)
	{
		if (!Helper.isBlank(leftIP))
		{
			if (leftIP.indexOf("/") != -1)
				leftIP = leftIP.substring(0, leftIP.lastIndexOf("/"));
		}
		int index = searchLineNumber(leftIP, leftID, rightID);
		if (index != -1)
			removeLine(index);
	}


	/**
	 * A blank myID is looked up as "%any" in the second field.
	 */
	public String getValue(String startIP, String myID, String myIDName)
		throws MultiplicityException, ElementNotFoundException
	{
		if (!Helper.isBlank(myID))
		{
			return getPassword(searchLineNumber(startIP, myID, myIDName));
		} else
		{
			return getPassword(searchLineNumber(startIP, "%any", myIDName));
		}
	}


	public String getValue(String attr)
	{
		/* wrong method */
		return "wrong method called";
	}


	/**
	 * The line is read at the cursor actPos set by the preceding search. index only decides
	 * whether a result exists. The key is the text between the first and the last double quote, so
	 * `a b : PSK "k1" #x` gives k1.
	 */
	private final String getPassword(int index)
	{
		if (index != -1)
		{
			String strPassword = readLine(actPos);
			if (strPassword != null)
				return strPassword.substring(strPassword.indexOf("\"") + 1, strPassword.lastIndexOf("\""));
			else
				return null;
		} else
			return null;
	}


	/**
	 * Returns -1 if any argument is blank or no line matches. Both fields must match whole, and
	 * the trimmed line must end in "#" plus rightID.
	 */
	private final int searchLineNumber(String id, String myID, String rightID)
	{

		if (Helper.isBlank(myID) || Helper.isBlank(id) || Helper.isBlank(rightID))
			return -1;
		actPos = 0;
		String str = readLine();
		for (; str != null; str = readLine())
		{
			// a line is "left right : PSK "key" #label"; each part must match whole, not as a part
			if (id.equals(Helper.getToken(str, " ", 1)) && myID.equals(Helper.getToken(str, " ", 2)) && str.trim().endsWith("#" + rightID))
				break;
		}

		if (str == null)
			return -1;
		else
			return actPos;
	}


	public String getValueRangeInHtml(String valueName)
	{
		return valueName;
	}


	public SecretsConfigHandler() throws ConfigFileException, IOException
	{
		// The file path is the configuration directory followed by the file name.
		super(ConfigFile.getConfigDir() + FILE_NAME);
	}

}
