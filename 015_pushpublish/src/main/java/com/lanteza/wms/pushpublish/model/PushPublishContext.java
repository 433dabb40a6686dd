/*
 * Holds push-publish state for the IVHost passed in. Named profile parameter maps and a running
 * map index are guarded by profileLock, and named cross sessions are guarded by crossSessionLock.
 * doWatchdog prunes cross sessions that report themselves invalid, at most once every five
 * seconds.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";
	
	private IVHost vhost = null;
	
	private Map<String, HashMap<String, String>> profileDataMap;
	private Object profileLock;
	
	private int mapIndex;
	private long lastWatchdogTime;

	private Map<String, IPushPublishCrossSession> crossSessions;
	private Object crossSessionLock;

	public PushPublishContext(IVHost vhost)
	{
		profileDataMap = new HashMap<String, HashMap<String, String>>();
		profileLock = new Object();
		mapIndex = 0;
		lastWatchdogTime = -1;

		crossSessions = new HashMap<String, IPushPublishCrossSession>();
		crossSessionLock = new Object();
		this.vhost = vhost;
	}
	
	/**
	 * Returns the stored map itself, or null if the name is unknown; reads and writes on that
	 * returned map happen outside profileLock.
	 */
	public HashMap<String, String> getProfileData(String profileName)
	{
		synchronized(profileLock)
		{
			return (HashMap<String, String>)profileDataMap.get(profileName);
		}
	}
	
	/**
	 * Replaces any map already stored under the same name.
	 */
	public void putProfileData(String profileName, HashMap<String, String> data)
	{
		synchronized(profileLock)
		{
			@SuppressWarnings("unused")
			HashMap<String, String> ret = profileDataMap.put(profileName, data);
		}
	}
	
	/**
	 * The pre-increment under profileLock makes each call return a distinct value, and the first
	 * call returns 1.
	 */
	public int getNextMapIndex()
	{
		synchronized(profileLock)
		{
			return ++mapIndex;
		}
	}
	
	public void putCrossSession(String name, IPushPublishCrossSession session)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(name, session);
		}
	}

	public IPushPublishCrossSession getCrossSession(String name)
	{
		synchronized(crossSessionLock)
		{
			return (IPushPublishCrossSession)crossSessions.get(name);
		}
	}
	
	public IPushPublishCrossSession removeCrossSession(String name)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.remove(name);
		}
	}
	
	public void doWatchdog()
	{
		try
		{
			long curTime = System.currentTimeMillis();
			// lastWatchdogTime starts at -1, so the first call always scans. Later calls within
			// 5000 ms of the last scan, such as at 4999 or 5000 ms, return at once, while a call
			// at 5001 ms scans.
			if(lastWatchdogTime >= 0 && curTime - lastWatchdogTime <= 5000)
				return;
	
			lastWatchdogTime = curTime;
			synchronized(crossSessionLock)
			{
				// Removal goes through the iterator, so entries can be dropped during the loop
				// without a ConcurrentModificationException.
				for(Iterator<Map.Entry<String, IPushPublishCrossSession>> entryIter = crossSessions.entrySet().iterator(); entryIter.hasNext();)
				{
					IPushPublishCrossSession crossSession = entryIter.next().getValue();
					if(!crossSession.isSessionValid())
						entryIter.remove();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(51 * 61, ""), e);
		}
	}
	
	/**
	 * Returns the same monitor the cross-session methods lock, so a caller synchronizing on it
	 * excludes them while it works.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
	
	
	
}
