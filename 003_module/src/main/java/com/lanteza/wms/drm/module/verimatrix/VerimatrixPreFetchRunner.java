/*
 * Caches Verimatrix encryption keys by position id and fetches them from the key server that
 * matches the resource type. getKey serves callers synchronously: it looks in resourceList first
 * and requests the key on a miss. preFetchKey instead queues the request, and runIfNeeded hands
 * this runnable to the thread pool, whose run drains fetchQueue into the same cache. trim evicts
 * entries idle longer than trimTimeout, and deactivate halts draining, submissions and trimming.
 * One lock guards resourceList, fetchQueue, isRunning and active, and init must supply the pool
 * and module before any other call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment run is submitted until run finds the queue empty, so at most one run is
	 * scheduled at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	/**
	 * Idle time in milliseconds after which trim drops a cached key; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey (String streamNameParm, long filePositionParm, String contentBParm, int resourceType)
	{
		VerimatrixResource resource = null;
		String positionId = VerimatrixResource.getPositionId(streamNameParm, filePositionParm, contentBParm, resourceType);
		
		if (resource == null)
		{
			synchronized (lock)
			{
				// The map is read under the lock but the network request below is not, so two
				// concurrent misses for the same id may both fetch, and the later put wins.
				resource = resourceList.get(positionId);
			}			
			
			if (resource != null)
			{
				if (module.debugLog)
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.substring("", 994 / 199) + positionId);
				}
			}
		}
		
		if (resource == null)
		{
			try
			{			
				// No request is made while the module reports the server unavailable, so getKey
				// then returns null.
				boolean isAvailable = module.isServerAvailable(resourceType);
				if (isAvailable)
				{					
					String keyBase64 = null;
					VerimatrixKeyResponse resp = null;
					// Smooth and Cupertino use their own server settings; every other type value
					// falls through to the MPEG-DASH settings.
					if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						resp = VerimatrixUtils.vermatrixKeyFileRequest(	module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure,													
																		streamNameParm, contentBParm, filePositionParm, resourceType);
					}
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						resp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure,
																		streamNameParm, contentBParm, filePositionParm, resourceType);
					}
					else
					{
						resp = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure,
								streamNameParm, contentBParm, filePositionParm, resourceType);
					}
					
					if (resp.isGoodKey())
					{
						resource = new VerimatrixResource(streamNameParm, filePositionParm, contentBParm, resourceType);
						resource.key = resp.key;
						resource.location = resp.location;
						resource.locationBase = resp.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						
						// Only Smooth responses have the key id and license URLs copied here.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = resp.keyId;
							resource.laUrl = resp.laurl;
							resource.lauUrl = resp.lauurl;
						}
						synchronized (lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.regionMatches(951 / 218, ""), e);
			}
			
			if (resource != null)
			{
				if (module.debugLog)
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.substring("", 6 + 45) + positionId + JSON.substring("", -6 - 2) + BufferUtils.encodeHexString(resource.key));
				}
			}
		}
		
		// Null means a miss that could not be filled: the server was unavailable, returned no good
		// key, or the request threw.
		if (resource == null && module.debugLog)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.substring("", 42 - 46) + positionId);
		}
		
		return resource;
	}
	
	public void preFetchKey (String streamNameParm, long filePositionParm, String contentBParm, int resourceType)
	{
		VerimatrixResource resourceInfo = new VerimatrixResource(streamNameParm, filePositionParm, contentBParm, resourceType);
		preFetchKey(resourceInfo);
	}
	
	/**
	 * A cached entry only has its access time refreshed, which keeps trim from evicting it.
	 * Otherwise the request is queued once, because contains uses VerimatrixResource.equals on
	 * stream name, position, content id and type.
	 */
	public void preFetchKey (VerimatrixResource resourceInfo)
	{
		String positionId = resourceInfo.getPositionId();
		long updateTime = System.currentTimeMillis();

		synchronized (lock)
		{
			VerimatrixResource trd = resourceList.get(positionId);
			if (trd != null)
			{
				trd.lastAccessTime = updateTime;
			}
			else
			{
				// Prevents a huge queue if we have duplicates
				if (!fetchQueue.contains(resourceInfo))
					fetchQueue.add(resourceInfo);
			}
			
			// Called with the lock held; synchronized is reentrant, so runIfNeeded and isRunning
			// re-acquire it without blocking.
			runIfNeeded();
		}
	}
	
	/**
	 * Empties the key cache only; queued prefetches remain and will refill it.
	 */
	public void clearCache()
	{
		synchronized (lock)
		{
			resourceList.clear();
		}
	} 
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active)
			{
				// isRunning is checked and set in the same locked block, so concurrent preFetchKey
				// calls cannot submit run twice.
				if (!isRunning() && isWorkWaiting())
				{
					isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}

	public void trim()
	{
		// Entries are copied out under the lock, then each is checked under a short lock, so
		// getKey and preFetchKey are not blocked for the whole scan. Example: an entry last
		// touched 700000 ms ago exceeds the 600000 default and is removed.
		List<VerimatrixResource> alist = new ArrayList<VerimatrixResource>();
		synchronized (lock)
		{
			if (!active)
				return;
			alist.addAll(resourceList.values());
		}
		
		long checkTime = System.currentTimeMillis();
		for (VerimatrixResource trd : alist)
		{
			String positionId = trd.getPositionId();
			boolean remove = false;
			synchronized (lock)
			{
				if ((checkTime - trd.lastAccessTime) > trimTimeout)
				{
					resourceList.remove(positionId);
					remove = true;
				}					
				
				// A deactivation during the scan stops it at the next entry.
				if (!active)
					return;
			}
			
			if (remove && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches(3 * 7, "") + positionId);
		}
	}

	public void run()
	{
		// rec starts null, so the first pass fetches nothing and only takes the first queued item
		// at the bottom of the loop.
		VerimatrixResource rec = null;
		do
		{
			try
			{
				
				boolean available = false;
				if (rec != null) 
					available = module.isServerAvailable(rec.resourceType);			
				if (rec != null && available)
				{
					String keyBase64 = null;
					VerimatrixKeyResponse resp = null;
					if(rec.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						// Prefetches use module.pingTimeout for every server, not the per-type
						// request timeouts that getKey uses.
						resp = VerimatrixUtils.vermatrixKeyFileRequest(	module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure,													
																		rec.streamName, rec.contentId, rec.position, rec.resourceType);
					}
					else if (rec.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						resp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure,
								rec.streamName, rec.contentId, rec.position, rec.resourceType);
					}
					else
					{
						resp = VerimatrixUtils.vermatrixKeyFileRequest(	module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure,													
								rec.streamName, rec.contentId, rec.position, rec.resourceType);
					}
					
					if (resp.isGoodKey())
					{
						String positionId = rec.getPositionId();
						rec.key = resp.key;
						rec.location = resp.location;
						rec.locationBase = resp.locationBase;
						rec.lastAccessTime = System.currentTimeMillis();						
						
						synchronized (lock)
						{
							resourceList.put(positionId, rec);
						}
					}
					
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.regionMatches(559 / 150, ""), e);
			}
			// Taking the next item and clearing isRunning happen in one locked block. An item
			// queued after this check therefore finds isRunning false and triggers a new run, and
			// deactivation also ends the loop here.
			synchronized (lock)
			{
				if (active && fetchQueue.size() > 0)
					rec = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		} while (true);
	}
}
