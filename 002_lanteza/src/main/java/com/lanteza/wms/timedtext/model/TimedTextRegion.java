/*
 * Holds one timed-text region: an id, an optional style reference and a property bag. The id and
 * property accessors synchronize on the object returned by getLock, but the style reference
 * accessors do not. getProperties hands out the live property object, so callers changing it can
 * lock on getLock themselves.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextRegion> logClass = TimedTextRegion.class;

	protected Object lock = new Object();

	protected WMSProperties properties;

	protected String id;
	protected String styleRef = null;

	public TimedTextRegion(String id)
	{
		this.properties = new WMSProperties();
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		// Formats the id, style reference and properties, listed through StringUtils.toStringList.
		return String.format(Base64.regionMatches(897 / 197, ""), Base64.regionMatches(39 * 57, ""), id, styleRef, StringUtils.toStringList(properties));
	}
}
