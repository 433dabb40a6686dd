/*
 * One language's captions, held in a TreeMap keyed by start time so reads come back in time order.
 * Add, remove, clear and the read methods synchronize on the rendition. They return new lists, so
 * callers can iterate without holding the lock; the entries inside are shared, not copied. The
 * language ID, the properties and the last-added entry are read without that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * Represents a single language rendition for timed text.
 *
 */
public class TimedTextLanguageRendition
{
	private final static Class<TimedTextLanguageRendition> ownClass = TimedTextLanguageRendition.class;

	protected String languageID = null;
	/**
	 * Keyed by start time in ms, so only one entry per start time is kept. Guarded by the
	 * rendition's own monitor.
	 */
	private TreeMap<Long, TimedTextEntry> entriesByStartTime = new TreeMap<Long, TimedTextEntry>(); // not synchronized
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * The entry most recently passed to addTimedText, which may not be the one with the latest
	 * start time. clearTimedText resets it to null.
	 */
	private TimedTextEntry lastAddedEntry = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public void setLanguageID(String language)
	{
		this.languageID = language;
	}

	public synchronized void clearTimedText()
	{
		entriesByStartTime.clear();
		lastAddedEntry = null;
	}
	
	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry != null)
		{
			// An entry with an existing start time replaces the older one, and the older entry is
			// no longer reachable here.
			entriesByStartTime.put(entry.getStartTime(), entry);
			lastAddedEntry = entry;
		}
	}

	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return entriesByStartTime.remove(startTime);
	}
	
	public synchronized void addTimedText(Collection<TimedTextEntry> col)
	{
		if (col != null)
		{
			for (TimedTextEntry entry : col)
			{
				// Each element goes through the single-entry add, so nulls are skipped and later
				// duplicates win. Holding the monitor makes the whole batch atomic.
				addTimedText(entry);
			}
		}
	}
	
	public TimedTextEntry getLastTimedText()
	{
		return lastAddedEntry;
	}

	public synchronized int getNumberCaptions()
	{
		if(entriesByStartTime == null)
			return 0;
		return entriesByStartTime.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> list = new ArrayList<Long>();
		list.addAll(entriesByStartTime.keySet());
		return list;
	}

	/**
	 * Both bounds are inclusive: with entries at 1000, 2000 and 3000, a range of 1000 to 2000
	 * returns the first two. Any exception from the sub-map copy yields an empty list instead of
	 * propagating.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTimeInMs, long endTimeInMs)
	{
		try	
		{
			TreeMap<Long, TimedTextEntry> results = TreeMapUtils.subMapCopy(entriesByStartTime, startTimeInMs, true, endTimeInMs, true);
			return new ArrayList<TimedTextEntry>(results.values());
		} 
		catch (Exception e) 
		{
			return new ArrayList<TimedTextEntry>();
		}
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entriesByStartTime.values());
	}
	
	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		if (entriesByStartTime == null || entriesByStartTime.isEmpty())
			return null;
		return entriesByStartTime.get(startTime);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(647 / 120,""),Base64.regionMatches(-63 - 53,""), languageID,StringUtils.toStringList(properties));
	}
}
