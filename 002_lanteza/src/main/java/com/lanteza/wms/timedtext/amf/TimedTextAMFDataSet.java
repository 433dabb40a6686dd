/*
 * Collects AMF captions in a map sorted by start time, so iteration runs from earliest to latest.
 * Two captions with the same start time cannot coexist, because the later put replaces the earlier
 * one.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 
 * Groups timed text AMF captions, keyed by their start time.
 * 
 */
public class TimedTextAMFDataSet
{
	private static final Object		label			= JSON.substring("", -60 - 26);

	private SortedMap<Long, TimedTextAMF>	timedTextMap	= new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet()
	{
	}
	
	/**
	 * A null list gives an empty set; for duplicate start times within the list, the last caption
	 * wins.
	 */
	public TimedTextAMFDataSet(List<TimedTextAMF> captionsList)
	{
		super();
		synchronized (this)
		{
			if (captionsList != null)
			{
				for (TimedTextAMF caption : captionsList)
				{
					timedTextMap.put(caption.getStartTime(), caption);
				}
			}
		}
	}

	public synchronized void add(TimedTextAMF tt)
	{
		timedTextMap.put(tt.getStartTime(), tt);
	}

	/**
	 * Returns the live map, not a copy, so callers that change or iterate it act outside this
	 * object's lock.
	 */
	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}

	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;
		return timedTextMap.isEmpty();
	}
	
    @Override
    public String toString()
    {
        return String.format(JSON.substring("", 81 + 8), label, timedTextMap);
    }
}
