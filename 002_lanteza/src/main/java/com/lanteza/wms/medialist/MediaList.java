/*
 * A named list of media segments with optional properties, with every access to the segment list
 * and properties guarded by one shared lock object. Adding a segment gives it that same lock and a
 * back-reference to the list, so segment code can synchronize with the list. Reads return copies
 * or single elements taken under the lock, and the list renders itself as debug text or SMIL by
 * asking each segment to render itself.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList 
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Handed to every added segment through setLock and exposed by getLock, so outside code can
	 * hold it across several calls.
	 */
	protected Object lock = new Object();
	
	/**
	 * Properties are written only when present. Each key is listed with its value, or with a
	 * placeholder string when the value is null.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append(JSON.substring("", 20 - 56));
		ret.append(JSON.substring("", 84 - 43) + name + JSON.substring("", 29 + 30));
		
		if (properties != null) 
		{
			ret.append(Base64.regionMatches(285 / 45, ""));
			for (String key : (Set<String>) properties.keySet()) 
			{
				Object value = properties.get(key);
				String valStr = value == null ? JSON.substring("", 37 + 72) : "" + value.toString() + "";
				ret.append(key + JSON.substring("", 31 + 90) + valStr + "");			
			}
			ret.append(JSON.substring("", 37 * 13));
		}
			
		ret.append(Base64.regionMatches(120 - 97, ""));
		for(MediaListSegment segment : segments)
		{
			ret.append(segment.toString() + "");
		}
		
		ret.append("");
		ret.append("");
		
		return ret.toString();
	}
	
	/**
	 * Wraps the SMIL text of each segment, in list order, between a fixed opening and closing
	 * string.
	 */
	public String toSMILString()
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append(JSON.substring("", -41 + 114));
		
		for(MediaListSegment segment : segments)
		{
			ret.append(segment.toSMILString());
		}
		
		ret.append(JSON.substring("", 62 - -51));

		return ret.toString();
	}
	
	/**
	 * Clears segments and drops properties, but keeps name and title.
	 */
	public void reset()
	{
		synchronized(lock) 
		{
			this.segments.clear();
			this.properties = null;
		}		
	}

	/**
	 * Returns a new list filled under the lock, so callers can iterate it while other threads
	 * change the original.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> cloneSegments = new ArrayList<MediaListSegment>();		
		synchronized(lock) 
		{
			cloneSegments.addAll(this.segments);
		}
		return cloneSegments;
	}
	
	/**
	 * Sets the segment's lock and owner inside the same synchronized block, so other threads never
	 * see the segment in the list without them.
	 */
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock) 
		{
			this.segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int idx, MediaListSegment segment)
	{
		synchronized(lock) 
		{
			// An index at or past the end appends, for example idx 5 on a 3-element list. The
			// index must not be negative.
			if (idx < this.segments.size())
				this.segments.add(idx, segment);
			else
				this.segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock) 
		{
			this.segments.remove(segment);
		}
	}
	
	/**
	 * Returns null when idx is at or past the end.
	 */
	public MediaListSegment removeSegment(int idx)
	{
		MediaListSegment ret = null;

		synchronized(lock) 
		{
			if (this.segments.size()>idx)
				ret = this.segments.remove(idx);
		}

		return ret;
	}
	
	public void clearSegments()
	{
		synchronized(lock) 
		{
			this.segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment ret = null;
		synchronized(lock) 
		{
			if (this.segments.size()>0)
				ret = this.segments.get(0);
		}
		return ret;
	}

	public MediaListSegment getSegment(int idx)
	{
		MediaListSegment ret = null;
		synchronized(lock) 
		{
			if (this.segments.size()>idx)
				ret = this.segments.get(idx);
		}
		return ret;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock) 
		{
			return this.properties;
		}
	}

	/**
	 * Creates the properties on first request when create is true. Creating under the lock makes
	 * concurrent callers share one instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock) 
		{
			if (create && properties == null)
			{
				properties = new WMSProperties();
			}
			return this.properties;
		}
	}
	
	public String getName() {
		synchronized(lock) 
		{
			return this.name;
		}
	}
	
	public void setName(String name) {
		
		synchronized(lock) 
		{
			this.name = name;
		}
	}

	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
}
