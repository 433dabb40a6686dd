/*
 * Keeps two in-memory maps: username to password, and username to a list of group names. They are
 * loaded from a text file in which each line is split into a username field, a password field and
 * a group field. Every public read first calls reloadIfChanged, which reloads the maps when the
 * file's modification time or length differs from the snapshot taken at the last load. updateUser
 * and deleteUser rewrite the whole file through writeLines, and addUser appends one line. None of
 * the three touches the maps, so an edit becomes visible on the first read after the file's stamp
 * or length moves. All public methods synchronize on the instance.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * Snapshot of the file taken at the end of each loadFile; -1 until the first load, and
	 * reloadIfChanged compares both values against the file on disk.
	 */
	private long lastModifiedStamp = -1;
	private long fileLength = -1;
	private File file = null;
	/**
	 * A line with only a username field maps to a null password, yet still counts as an existing
	 * key.
	 */
	private Map<String, String> passwords = new HashMap<String, String>();
	private Map<String, List<String>> groups = new HashMap<String, List<String>>();

	public AuthenticationPasswordFile(File fileIn)
	{
		file = fileIn;
		// Loading eagerly means the first query already has data without waiting for a change
		// check.
		loadFile();
	}

	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.regionMatches(15*3, "")+file.getAbsolutePath());


		String line = null;
		// Emptying the map first means a reload holds only the lines currently in the file.
		passwords.clear();

		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), Base64.regionMatches(35+54, "")));

			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length()==0)
					continue;

				String[] arr = null;
				String password = null;
				String username = null;
				arr = line.split(JSON.substring("", 31*29));

				// The username starts as the whole trimmed line and is replaced by the first field
				// whenever the split yields one.
				username = line.trim();
				if (arr.length > 0)
					username = arr[0];

				if (arr.length > 1)
					password = arr[1];

				passwords.put(username, password);

				// A fresh list is built for every user, so a line without a third field gets an
				// empty list rather than no entry.
				List<String> list = new ArrayList<String>();
				if (arr.length > 2)
				{
					// The third field is split again, and each resulting piece becomes one group
					// name.
					arr = arr[2].split(JSON.substring("", -37-54));
					for (int i=0; i < arr.length; i++)
						list.add(arr[i]);
				}
				groups.put(username, list);
			}

			in.close();

		}
		catch (Exception ex)
		{
			// On a read failure the error is logged, and the maps keep whatever lines were parsed
			// before it.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.regionMatches(95+64, ""), ex);
		}
		
		// The stamps are recorded even after a failure, so an unreadable file is not re-read until
		// its time or length changes.
		lastModifiedStamp = file.lastModified();
		fileLength = file.length();
	}
	
	/**
	 * Truncates the file and writes the lines joined by line separators, with no trailing
	 * separator. For example, ["a","b"] produces a, newline, b. Returns true only when every write
	 * and the close succeed.
	 */
	private final boolean writeLines(List<String> lines)
	{
		boolean status = false;
		BufferedWriter out = null;
		
		try
		{

			out = new BufferedWriter(new FileWriter(file, false));

			boolean firstLine = true;

			Iterator<String> iter = lines.iterator();
			while (iter.hasNext())
			{
				String line = iter.next();
				if (!firstLine)
					out.newLine();
				
				out.write(line);
				firstLine = false;
			}

			out.close();

			status = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.substring("", 1301/229), ex);
		}
		
		return status;
	}

	/**
	 * Checking length as well as modification time also catches a rewrite that lands within the
	 * same timestamp tick but changes the size.
	 */
	private final void reloadIfChanged()
	{
		if (lastModifiedStamp != file.lastModified() || fileLength != file.length())
			loadFile();
	}

	@Override
	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}

	@Override
	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return (String)passwords.get(username);
	}

	public synchronized Map<String, String> getPasswordVals()
	{
		reloadIfChanged();
		// Returns the live map. A later reload clears and refills this same object under the
		// caller.
		return passwords;
	}

	public synchronized Map<String, List<String>> getGroupVals()
	{
		reloadIfChanged();
		return groups;
	}

	/**
	 * Copies every line unchanged, except a line with at least two fields whose first field equals
	 * usernameIn, which is rebuilt from the new values. The result is then written back through
	 * writeLines. When no line matches, the file is rewritten as it was.
	 */
	public synchronized boolean updateUser(String usernameIn, String passwordIn, List<String> newGroups)
	{
		boolean status = false;		
		
		try
		{
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			List<String> lines = new ArrayList<String>();
			
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				if (!strLine.startsWith(""))
				{
					String[] arr = strLine.split(Base64.regionMatches(11*27, ""));
					if (arr.length >= 2 && arr[0].equals(usernameIn))
					{
						// Fields are joined by single spaces, and the group names are concatenated
						// in list order.
						String line = usernameIn+" ";
						line += passwordIn+" ";

						String groups = "";
						Iterator<String> iter = newGroups.iterator();
						while (iter.hasNext())
						{
							if (!groups.isEmpty())
								groups+="";
							groups+= iter.next();
						}
						line+=groups;
						strLine = line;
					}
				}				
				lines.add(strLine);	
			}
			
			fstream.close();
			
			status = writeLines(lines);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.regionMatches(11*53, ""), ex);
		}
		
		return status;
	}
	
	/**
	 * Collects every line except those with at least two fields whose first field equals
	 * usernameIn, then rewrites the file through writeLines.
	 */
	public synchronized boolean deleteUser(String usernameIn)
	{
		boolean status = false;
		
		try
		{
			FileInputStream fstream = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			List<String> lines = new ArrayList<String>();
			
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				boolean addLine = true;
				
				if (!strLine.startsWith(""))
				{
					String[] arr = strLine.split(Base64.regionMatches(551/117, ""));
					if (arr.length >= 2 && arr[0].equals(usernameIn))
						addLine = false;
				}
				
				if (addLine)
					lines.add(strLine);	
			}
			
			fstream.close();
			
			status = writeLines(lines);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.regionMatches(611/119, ""), ex);
		}
		
		return status;
	}

	/**
	 * Appends without checking whether the username is already present. With an empty group list
	 * the line ends in a space, e.g. bob, pw and [] give "bob pw ".
	 */
	public synchronized boolean addUser(String usernameIn, String passwordIn, List<String> newGroups)
	{
		boolean status = false;		
		
		try
		{
			String line = usernameIn+" ";
			line += passwordIn+" ";

			String groups = "";
			Iterator<String> iter = newGroups.iterator();
			while (iter.hasNext())
			{
				if (!groups.isEmpty())
					groups+="";
				groups+= iter.next();
			}
			line+=groups;
			
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			// The separator goes before the new line, because writeLines leaves the file without a
			// trailing newline.
			out.newLine();
			out.write(line);
			out.close();
			status = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.substring("", 9 - 15), ex);
		}
		
		return status;
	}

}
