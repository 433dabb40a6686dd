/*
 * Stores one language's WebVTT cues in a TreeMap keyed by start time in milliseconds, so every
 * listing comes out in ascending start order. All methods that touch the map synchronize on the
 * instance. The list getters return fresh ArrayLists, not live views of the map. Cues that share a
 * start time overwrite each other.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT 
{
	private static final Class<TimedTextLanguageRenditionWebVTT> selfClass = TimedTextLanguageRenditionWebVTT.class;

    protected String languageID = null;
	private TreeMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	
    public TimedTextLanguageRenditionWebVTT(String languageID)
    {
        this.languageID = languageID;
    }

    public String getLanguageID()
    {
        return languageID;
    }

	public synchronized int getNumberCaptions()
	{
		if (timedTextMap == null)
			return 0;
		else
			return timedTextMap.size();
	}

	/**
	 * Copies the keys, so callers can iterate while other threads add or remove cues.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
        List<Long> keys = new ArrayList<Long>();
        keys.addAll(timedTextMap.keySet());
		return keys;
	}

	public synchronized void clearTimedText()
	{
		timedTextMap.clear();
	}

	public synchronized void addTimedText(TimedTextWebVTT cueTiming)
	{
		// Null cues are ignored. A cue whose start time is already present replaces the stored
		// cue.
		if (cueTiming != null)
			timedTextMap.put(cueTiming.getStartTime(), cueTiming);
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startMS, long endMS)
	{
        // Both inclusive flags are true. For example, startMS 1000 and endMS 2000 would include
        // cues starting exactly at 1000 and at 2000.
        TreeMap<Long, TimedTextWebVTT> mapCopy = TreeMapUtils.subMapCopy(timedTextMap, startMS, true, endMS, true);
        List<TimedTextWebVTT> retMap = new ArrayList<TimedTextWebVTT>(mapCopy.values());
        
		return retMap;
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
        List<TimedTextWebVTT> retMap = new ArrayList<TimedTextWebVTT>(timedTextMap.values());
		return retMap;
	}

	/**
	 * Exact key match only. A time inside a cue that is not its start returns null.
	 */
	public synchronized TimedTextWebVTT getTimedText(long startMS)
	{
		if( timedTextMap != null && !timedTextMap.isEmpty()) 
		{
			return timedTextMap.get(startMS);
		}
		return null;
	}

	public synchronized void removeTimedText(long startMS)
	{
		timedTextMap.remove(startMS);
	}

	public synchronized void addTimedText(Collection<TimedTextWebVTT> cueTimingList)
	{        
		// if the collection is null, don't attempt to add it.
		if(cueTimingList == null)
			return;
		
		// Each cue goes through the single-cue add, so null entries are skipped and duplicates
		// replace earlier ones. The lock is reentrant, so the nested call does not block.
		for (TimedTextWebVTT cueTiming : cueTimingList)
			addTimedText(cueTiming);
	}

	/**
	 * Uses the end time of the cue with the latest start, not the largest end time. For example,
	 * cues 0–5000 and 1000–3000 give 3000. An empty map gives 0.
	 */
	public synchronized long getDuration()
	{
		if( timedTextMap != null && !timedTextMap.isEmpty()) 
		{
			Long lastKey = timedTextMap.lastKey();
		
			TimedTextWebVTT lastCue = timedTextMap.get(lastKey);
			if(lastCue == null) {
				return 0;
			}
			return lastCue.getEndTime();
		}
		return 0;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", 44-16), JSON.substring("", -32- -6), languageID);
	}
	
}
