/*
 * Tracks a named group of stream names in a set guarded by its own monitor, along with an id, a
 * media list, optional properties and a transcode flag. toHashString builds a text key from the
 * group name followed by the sorted member names. It caches that key until add, addAll or remove
 * clears the cache.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Serves as the lock for every access to itself and to hashString.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = Base64.regionMatches(-67 + 115, "");
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	private boolean transcodeResult = false;

	public boolean add(String streamName)
	{
		synchronized(names)
		{
			// Cleared even when the name was already present, which costs at most one extra
			// rebuild.
			hashString = null;	// clear hash
			return names.add(streamName);
		}
	}

	public boolean addAll(Collection<String> c)
	{
		synchronized(names)
		{
			hashString = null;	// clear hash
			return names.addAll(c);
		}
	}

	public boolean remove(String streamName)
	{
		synchronized(names)
		{
			hashString = null;	// clear hash
			return names.remove(streamName);
		}
	}

	public boolean contains(String streamName)
	{
		synchronized(names)
		{
			return names.contains(streamName);
		}
	}

	/**
	 * Copies into the caller's set while holding the lock, so the caller never iterates the live
	 * set.
	 */
	public void addNamesToSet(Set<String> set)
	{
		synchronized(names)
		{
			set.addAll(names);
		}
	}

	public Set<String> getNames()
	{
		// Returns a copy, so changes to the result do not affect the group.
		Set<String> set = new HashSet<String>();
		synchronized(names)
		{
			set.addAll(names);
		}
		return set;
	}

	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		
		// The lock is released between the cache check and the rebuild, so two threads may both
		// rebuild, and whichever finishes last stores its result; name is read without the lock.
		String ret = "";
		ret += name + "";
		List<String> myList = new ArrayList<String>();
		synchronized(names)
		{
			myList.addAll(names);
			// Sorting makes the key independent of HashSet order: name g with members {b, a} gives
			// "gab".
			Collections.sort(myList);
			for (String item : myList)
			{
				ret += item + "";
			}
			hashString = ret;
		}
		return ret;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getProperties(boolean createIfNull)
	{
		// Creates the properties lazily, only on request; the no-argument getter can still return
		// null.
		if (createIfNull && properties == null)
		{
			properties = new WMSProperties();
		}
		return properties;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}
}
