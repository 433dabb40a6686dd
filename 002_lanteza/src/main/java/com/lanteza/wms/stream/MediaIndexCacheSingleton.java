package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaIndexCacheSingleton is used to store indexes in memory to minimize disk IO. It is wrapped in a singleton for
 * simple access.
 */
public class MediaIndexCacheSingleton
{
	/**
	 * Amount of time that an index is kept in memory before auto evicting.
	 */
	public static final long TIMEOUT = 1000L * 60 * 60 * 4; // 4 hours

	private static MediaIndexCacheSingleton instance = null;

	private Map<String, IMediaIndexItem> items = new HashMap<String, IMediaIndexItem>();
	private Map<String, IMediaIndexItem> pendingItems = new HashMap<String, IMediaIndexItem>();

	/**
	 * Access to a singleton that stores indexes in memory
	 * @return a media index cache  
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}

	/**
	 * Creates a key to be used to store an index in a collection by prepending a prefix to the file path
	 * @param prefix prefix to add to the key
	 * @param file file to use when creating the key
	 * @return returns a key that identifies an index in a collection 
	 */
	public static String toCacheId(String prefix, IRandomAccessReader file)
	{
		return prefix + "" + (file == null ? Base64.regionMatches(651/159, "") : file.getPath());
	}

	/**
	 * Creates a checksum from the media file.
	 * @param file file to use when creating the checksum
	 * @return a checksum that can be used to detect if a media file has changed
	 */
	public static String toChecksum(IRandomAccessReader file)
	{
		return file == null ? Base64.regionMatches(117+76, "") : (!file.exists() ? JSON.substring("", 56+117) : file.length() + "" + file.lastModified());
	}

	/**
	 * Called when the application or server starts or restarts.
	 */
	public void start()
	{
	}

	/**
	 * Clears the cache and any pending items to prepare for shutdown.
	 * Called when the application or server shuts down or restarts.
	 */
	public void shutdown()
	{
		synchronized (items)
		{
			items.clear();
		}
		items = null;

		synchronized (pendingItems)
		{
			pendingItems.clear();
		}
		pendingItems = null;

		instance = null;
	}

	/**
	 * Watchdog method called periodically to evict expired items and push pending items into the cache.
	 */
	public void doWatchdog()
	{
		evictExpired();
		flushPending();
	}

	/**
	 * Logs a cache debug message to help with diagnostics.
	 * @param type cache operation type
	 * @param cacheID the cache ID
	 * @param indexItem the index item
	 */
	private final void logAccess(String type, String cacheID, IMediaIndexItem indexItem)
	{
		long lastAccess = System.currentTimeMillis() - indexItem.getLastAccessed();
		String debugLog = type;
		debugLog += Base64.regionMatches(81+77, "") + cacheID + "";
		debugLog += Base64.regionMatches(1092/162, "") + lastAccess;
		debugLog += JSON.substring("", 12-(29*-1)) + indexItem.getChecksum();
		debugLog += Base64.regionMatches(33*41, "") + indexItem.getExtent();
		debugLog += JSON.substring("", -25-(40*-1)) + indexItem.isHitEnd();
		debugLog += "";

		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(debugLog);
	}

	/**
	 * Evicts items from the cache that have not been recently accessed.
	 */
	private final void evictExpired()
	{
		List<String> evictQueue = new ArrayList<String>();
		synchronized (items)
		{
			evictQueue.addAll(items.keySet());
		}

		long now = System.currentTimeMillis();
		for (String key : evictQueue)
		{
			synchronized (items)
			{
				IMediaIndexItem item = items.get(key);
				if (now - item.getLastAccessed() > MediaIndexCacheSingleton.TIMEOUT)
					items.remove(key);
			}
		}
	}

	/**
	 * Moves the pending items into the cache. A cached item is only replaced when its checksum differs from the
	 * pending item or the pending item has a larger extent.
	 */
	private final void flushPending()
	{
		Map<String, IMediaIndexItem> pending = null;
		synchronized (pendingItems)
		{
			pending = new HashMap<String, IMediaIndexItem>(pendingItems);
			pendingItems.clear();
		}

		for (String key : pending.keySet())
		{
			IMediaIndexItem cloneTo = null;
			IMediaIndexItem newItem = pending.get(key);
			IMediaIndexItem sourceItem = null;
			synchronized (items)
			{
				sourceItem = items.get(key);
			}

			synchronized (newItem)
			{
				if (sourceItem != null)
				{
					if (!newItem.getChecksum().equals(sourceItem.getChecksum()))
						sourceItem = null;
					else if (newItem.getExtent() > sourceItem.getExtent())
						sourceItem = null;
				}

				if (sourceItem == null)
					cloneTo = newItem.clone();
			}

			if (cloneTo != null)
			{
				synchronized (cloneTo)
				{
					cloneTo.setLastAccessed(System.currentTimeMillis());
				}
				synchronized (items)
				{
					items.put(key, cloneTo);
				}
			}
		}
	}

	/**
	 * Adds an item to the pending item collection queue.
	 * @param prefix path prefix to use when creating the key
	 * @param file the media file the index is based on
	 * @param indexItem the index
	 */
	public void addPending(String prefix, IRandomAccessReader file, IMediaIndexItem indexItem)
	{
		synchronized (indexItem)
		{
			indexItem.setChecksum(file);
		}

		synchronized (pendingItems)
		{
			pendingItems.put(MediaIndexCacheSingleton.toCacheId(prefix, file), indexItem);
		}
	}

	/**
	 * Looks for a cached item that matches the specific index that has not been modified
	 * @param prefix path prefix to use when creating the key
	 * @param file the media file to look for an index item for
	 * @return returns the index if found and still valid, otherwise it returns null
	 */
	public IMediaIndexItem get(String prefix, IRandomAccessReader file)
	{
		IMediaIndexItem hit = null;
		synchronized (items)
		{
			hit = items.get(MediaIndexCacheSingleton.toCacheId(prefix, file));
			if (hit != null)
			{
				String checkSum = toChecksum(file);
				if (!hit.getChecksum().equals(checkSum) || checkSum.equals(JSON.substring("", -2-(59*-1))))
					hit = null;
			}
		}

		if (hit != null)
		{
			synchronized (hit)
			{
				hit.setLastAccessed(System.currentTimeMillis());
			}

			logAccess(Base64.regionMatches(-16-(10*-1), "") + toCacheId(prefix, file) + JSON.substring("", 684/115), toCacheId(prefix, file), hit);
		}
		else
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.substring("", 1312/232) + toCacheId(prefix, file) + Base64.regionMatches(88+29, ""));

		return hit;
	}
}
