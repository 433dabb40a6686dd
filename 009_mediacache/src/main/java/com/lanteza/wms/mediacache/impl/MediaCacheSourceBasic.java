/*
 * Defines a cache source that claims request paths by prefix and keeps a map of per-source info
 * objects keyed by string. Listeners are told about each add and remove. Map access is
 * synchronized on the map itself, and that same object is handed out as the lock. Notification
 * copies the listener list under its own lock and then calls listeners outside any lock, so a
 * callback may add or remove listeners without disturbing the loop.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{

	protected String prefix = null;
	protected Map<String,IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String,IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	@Override
	public boolean canHandle(String srcPath)
	{
		// Requires prefix to be set first, because startsWith throws on null. For example, prefix
		// "vod/" accepts "vod/a.mp4" and rejects "live/x".
		boolean handle = srcPath.startsWith(prefix);
		// An empty prefix matches every path
		if (!handle && prefix.length()==0)
			handle = true;
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).debug(Base64.regionMatches(217 / 41, "") +getName()+ JSON.substring("", 23-5)+handle+JSON.substring("", 24+84)+srcPath+JSON.substring("", 961/179)+prefix);
		return handle;
	}

	public String getPrefix()
	{
		return prefix;
	}
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	/**
	 * Callers iterating over or compound-updating per-source infos should synchronize on this
	 * returned object so they share the monitor the methods below use.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String sourceKey)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(sourceKey);
		}
	}
	/**
	 * Replaces any earlier entry with the same key without notifying its removal; listeners are
	 * called with the new info after the map lock is released.
	 */
	public void addPerSourceInfo(String sourceKey,IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(sourceKey, perSourceInfo);
		}
		notifyPerSourceListenerAdd(perSourceInfo);
	}
	/**
	 * Listeners hear about a removal only when the key was present; an unknown key returns null
	 * with no notification.
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String sourceKey)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.remove(sourceKey);
		}
		if (perSourceInfo != null)
			notifyPerSourceListenerRemove(perSourceInfo);
		return perSourceInfo;
	}
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceListeners = null;
		synchronized(perSourceInfoListeners)
		{
			// The snapshot means listeners added or removed during this loop affect only later
			// notifications.
			perSourceListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : perSourceListeners)
			listener.onPerSourceInfoAdd(perSourceInfo);
	}
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceListeners = null;
		synchronized(perSourceInfoListeners)
		{
			perSourceListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : perSourceListeners)
			listener.onPerSourceInfoRemove(perSourceInfo);
	}
	
	/**
	 * Duplicates are allowed: a listener added twice is notified twice, and each remove call drops
	 * one occurrence.
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
}
