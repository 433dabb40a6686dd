/*
 * Keeps one process-wide, reference-counted registry of listener threads keyed by host string.
 * acquireAuthorizer creates and starts a listener the first time a key is seen, and every call
 * hands out a new unique id mapped to that key's entry. releaseAuthorizer removes the id and, when
 * the entry holds no ids, drops the key and shuts the listener down. Map changes happen under one
 * lock, while the slower init and shutdown calls run after it is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * Guards lazy creation in getInstance so concurrent callers get the same registry.
	 */
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	class AuthorizerEntry
	{
		/**
		 * Ids currently held for this key; the entry stays registered while the set is non-empty.
		 */
		Set<Long> clientIds = new HashSet<Long>();
		String key = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	/**
	 * Starts at 1 and only increases, so every issued id is positive and none is reused.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if(instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long authorizerIdObj = new Long(authorizerId);
		synchronized(lock)
		{
			AuthorizerEntry e = entriesById.get(authorizerIdObj);
			if(e != null)
				authorizer = e.authorizer;
		}
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id, so a second release has no effect.
	 * Example: two acquires of the same key return ids 1 and 2; releasing 1 keeps the listener,
	 * and releasing 2 empties the set, removes the key and shuts the thread down.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean isReleased = false;
		Long authorizerIdObj = new Long(authorizerId);
		AuthorizerEntry e = null;
		boolean isShutdown = false;
		synchronized(lock)
		{
			e = entriesById.remove(authorizerIdObj);
			if(e != null)
			{
				isReleased = true;
				e.clientIds.remove(authorizerIdObj);
				if(e.clientIds.size()<=0)
				{
					entriesByName.remove(e.key);
					isShutdown = true;
				}
			}
		}
		
		// Shutdown is called outside the lock; a later acquire of the same key makes a new entry
		// and a new thread.
		if(isShutdown)
		{
			try{
				e.authorizer.shutdown();
			}
			catch(Exception ex) {WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.substring("", 38),ex);}
		}
		
		return isReleased;
	}

	public long acquireAuthorizer(String key)
	{
		return acquireAuthorizer(key,0);
	}
	
	public long acquireAuthorizer(String key, int port)
	{
		long authorizerId = -1;
		boolean isNew = false;
		AuthorizerEntry e = null;
		synchronized(lock)
		{
			e = entriesByName.get(key);
			if(e == null)
			{
				e = new AuthorizerEntry();
				e.key = key;
				e.authorizer = new SmoothStreamingMulticastAuthorizer(key);
				isNew = true;
				entriesByName.put(key, e);
			}
			authorizerId = nextId;
			Long idObj = new Long(nextId);
			e.clientIds.add(idObj);
			entriesById.put(idObj,e);
			nextId++;
		}
		// Only the caller that created the entry starts the thread, outside the lock; if init
		// fails it logs the error itself, and the entry stays registered with a thread that was
		// never started.
		if(isNew)
		{
			try{
				e.authorizer.init();
			}
			catch(Exception ex) {WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.regionMatches(5,""),ex);}
		}
		
		return authorizerId;
	}
	
}
