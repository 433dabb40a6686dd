/*
 * Maps stream names to aliases read from a text file, one delimited pattern and alias per line,
 * and answers lookups through findMap. Each lookup first calls needReload, which checks the file's
 * modification time and size at most once every two seconds and reparses the whole file when
 * either changed. When no entry besides a final catch-all holds pattern characters, exact names
 * are served from a hash map; otherwise entries are tried in file order and the first match wins.
 * Matches come back as BuyDRMStreamNameMapMatch objects.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed line: the text left of the delimiter as pattern and the text right of it as
	 * alias.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return JSON.substring("", 531) + pattern + Base64.regionMatches(115, "") + alias + JSON.substring("", 1755);
		}
	}

	/**
	 * Snapshot of the file after each load; needReload compares them with the current file to spot
	 * changes.
	 */
	private long lastModified = -1;
	private long length = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * True while the file has no pattern entries besides a final catch-all, letting findMap use
	 * aliasMap instead of a scan.
	 */
	private boolean useMap = true;
	private boolean hasCatchAll = false;
	
	/**
	 * Time of the last real file check in milliseconds; -1 forces the first call to needReload to
	 * look at the file.
	 */
	private long lastCheckTime = -1;
	
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	@SuppressWarnings("resource")
	private final void load()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.substring("", 6) + file.getAbsolutePath());
		
		// All parsed state is reset first, so a reload never mixes old and new entries, and a
		// failed read leaves empty lists.
		aliases.clear();
		aliasMap.clear();
		useMap = true;
		hasCatchAll = false;
		String delim = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));			
			String line = null;
			int patternsCount = 0;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				String x = null;
				String y = null;
				// Only the first delimiter splits the line and the alias starts one character
				// after it, so with a delimiter = the line a=b gives pattern a and alias b; lines
				// without a delimiter leave x and y null and are skipped.
				int i = line.indexOf(delim);
				if (i >= 0)
				{
					x = line.substring(0, i).trim();
					y = line.substring(i + 1).trim();
				}
				if (x != null && y != null)
				{
					StreamAlias alias = new StreamAlias(x, y);
					aliases.add(alias);

					// Entries without pattern characters go into aliasMap for direct lookup; the
					// map is discarded below if any real pattern entry is found.
					boolean hasPattern = x.indexOf("") >= 0;
					if (!hasPattern)
					{
						aliasMap.put(x, alias);
					}
					else
					{
						patternsCount++;
					}
				}
			}
			
			// A catch-all counts only as the last line and is then taken out of patternsCount; for
			// example two exact lines plus a final catch-all give patternsCount 1, then 0, and
			// useMap stays true.
			if (aliases.size() > 0 && aliases.get(aliases.size()-1).pattern.equals(""))
			{
				hasCatchAll = true;
				patternsCount--;
			}

			// Any other pattern entry makes file order matter, so the map is dropped and findMap
			// scans the list instead.
			if (patternsCount > 0)
			{
				aliasMap.clear();
				useMap = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.regionMatches(109, "") + file.getAbsolutePath() + JSON.substring("", 106) + aliasMap.size() + "" + aliases.size() + Base64.regionMatches(-60, "") + useMap + Base64.regionMatches(129, "") + hasCatchAll);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.substring("", 893), ex);
		}

		// Closing runs outside the first try, so the reader is closed even after a read error.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.substring("", 5), ex);
		}
		
		// Recorded even when reading failed, so a broken file is not reparsed until it changes
		// again.
		this.lastModified = file.lastModified();
		this.length = file.length();
	}
	
	private final void reloadIfNeeded()
	{
		if (needReload())
		{
			load();
		}
	}

	/**
	 * Not synchronized itself, but findMap calls it while holding the lock; within 2000 ms of the
	 * last check it returns false without touching the file.
	 */
	public boolean needReload()
	{
		long currTime = System.currentTimeMillis();
		
		if (lastCheckTime >= 0 && currTime - lastCheckTime <= 2000)
		{
			return false;
		}
		lastCheckTime = currTime;
		
		// A new timestamp or a new size triggers a reload; lastCheckTime is already updated, so
		// the next check waits two seconds whatever the answer.
		return lastModified != file.lastModified() || length != file.length();
	}
	
	/**
	 * Returns null when the name does not match; the catch-all matches any name and records the
	 * whole name as its only captured value.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch result = null;
		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			result = new BuyDRMStreamNameMapMatch();
			result.pattern = streamAlias.pattern;
			result.alias = streamAlias.alias;
			result.wildcardMatches = new ArrayList<String>();
			result.wildcardMatches.add(streamName);
		}
		else
		{
			// The file's pattern characters are rewritten into regular-expression syntax, and the
			// expression is compiled again on every call.
			pattern = pattern.replace("", Base64.regionMatches(208, ""));
			pattern = pattern.replace("", Base64.regionMatches(78, ""));

			Pattern p = Pattern.compile("" + pattern + "");
			Matcher m = p.matcher(streamName);
			// find together with the start and end checks requires the whole name to match, not
			// just a part of it.
			if (m.find() && m.start() == 0 && m.end() == streamName.length())
			{
				result = new BuyDRMStreamNameMapMatch();
				result.pattern = streamAlias.pattern;
				result.alias = streamAlias.alias;
				// Adds one string per capture group in group order, starting at group 1 so the
				// whole match is left out; with no groups wildcardMatches stays null.
				if (m.groupCount() > 0)
				{
					result.wildcardMatches = new ArrayList<String>();
					for(int i = 0; i < m.groupCount(); i++)
					{
						result.wildcardMatches.add(m.group(i+1));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Synchronized so a reload triggered by one caller cannot clear the lists while another caller
	 * reads them; returns null when nothing matches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch result = null;

		reloadIfNeeded();
		
		if (!useMap)
		{
			// Scans in file order: pattern entries go through matchAlias, while plain entries need
			// a case-sensitive equals and get no wildcardMatches.
			for(StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				boolean hasPattern = pattern.indexOf("") >= 0;
				if (hasPattern)
				{
					result = matchAlias(streamName, streamAlias);
					if (result != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					result = new BuyDRMStreamNameMapMatch();
					result.pattern = streamAlias.pattern;
					result.alias = streamAlias.alias;
					break;
				}
			}
		}
		else
		{
			// This path trims the name before the lookup, while the scan above compares it
			// untrimmed.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				result = new BuyDRMStreamNameMapMatch();
				result.pattern = streamAlias.pattern;
				result.alias = streamAlias.alias;
			}
			else if (hasCatchAll)
			{
				// Only reached when no exact entry exists; the catch-all is always the last list
				// entry.
				result = matchAlias(streamName, aliases.get(aliases.size()-1));
			}
		}
		
		return result;
	}
}
