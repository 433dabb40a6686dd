/*
 * Holds one named timed-text style: an id, an optional style reference and a property bag. The id
 * and property accessors lock the object returned by getLock, while the style reference accessors
 * use no lock. getProperties exposes the live property object, so callers needing consistency can
 * synchronize on getLock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextStyle> logClass = TimedTextStyle.class;

	protected Object lock = new Object();

	protected WMSProperties properties;

	protected String id;
	protected String styleRef = null;

	public TimedTextStyle(String id)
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
		// Formats the id and properties; the style reference is not included.
		return String.format(JSON.substring("", 53 * 45), JSON.substring("", 81 + 93), id, StringUtils.toStringList(properties));
	}
}
