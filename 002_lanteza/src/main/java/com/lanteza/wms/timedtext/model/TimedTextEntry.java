/*
 * A single caption with start and end times in milliseconds, text, and an optional binary payload
 * with a type code. Timing and text are fixed by the constructors. Style and region references can
 * be changed later. The id and the properties getter go through a per-entry lock object that
 * callers can also take through getLock; the other accessors do not use it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

/**
 * Represents a single timed text entry in a language rendition with the start time and end time of the caption or
 * utterance.
 */
public class TimedTextEntry
{
	private final static Class<TimedTextEntry> ownClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;
	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime = 0; // milliseconds
	protected long endTime = -1; // milliseconds. Should be set to something higher than startTime.
	protected String text = null; // the text
	
	/**
	 * Stays null, and binaryType stays BINARY_TYPE_NONE, unless the constructor got a non-empty
	 * array.
	 */
	protected byte[] binaryData;
	protected int binaryType;

	protected String id = null; // an entry id
	protected String styleRef = null; // a name of a predefined style
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guards only getId, setId and getProperties. Callers can take it to make several steps on one
	 * entry atomic.
	 */
	protected Object lock = new Object(); // for synchronizing access

	public TimedTextEntry(long startTimeInMs, long endTimeInMs, String text)
	{
		this.startTime = startTimeInMs;
		this.endTime = endTimeInMs;
		this.text = text;
	}
	
	public TimedTextEntry(long startTimeInMs, long endTimeInMs, String text, int binaryType, byte[] binaryData)
	{
		this.startTime = startTimeInMs;
		this.endTime = endTimeInMs;
		this.text = text;
		
		// An empty or null array is dropped entirely, so the binaryType passed in is also ignored
		// in that case.
		if (binaryData != null && binaryData.length > 0)
		{
			// The array is stored by reference, so changes the caller makes to it later show
			// through getBinaryData.
			this.binaryData = binaryData;
			this.binaryType = binaryType;
		}
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public String getText()
	{
		return this.text;
	}

	public int getBinaryType()
	{
		return this.binaryType;
	}

	public byte[] getBinaryData()
	{
		return this.binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized(lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized(lock)
		{
			this.id = id;
		}
	}
	
	/**
	 * Counts UTF-16 chars of the text, not encoded bytes. Returns 0 when the text is null and
	 * ignores binaryData.
	 */
	public long getSampleSize()
	{
		if (text != null)
			return text.length();
		return 0;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(15 * 27,""),JSON.substring("",47 * 17),startTime,endTime,styleRef,regionRef,binaryType,text);
	}

}
