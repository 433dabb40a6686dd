package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

abstract public class MediaCacheSourceBase implements IMediaCacheSource
{
	// configuration settings
	private int defaultBlockSize = 0x40000;//256k
	private long maxTimeToLive = 1200000L;
	private long minTimeToLive = 60000L;	
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	
	private boolean passThru = false;
	
	private String name = null;
	private String description = null;	
	private String baseClass = null;
	private String readerClass = null;
	private String sourcePath = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
	
	public MediaCacheSourceBase()
	{
	}
	
	/**
	 * 
	 * Returns the performance tracking object for this source.
	 * @return	perf counters
	 * 
	 */
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	/**
	 * Returns the source name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * 
	 * @param name	set the source name
	 */
	public void setName(String name)
	{
		this.name=name;
	}
	
	/**
	 * 
	 * @return	the source description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * 
	 * @param description	the source description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * 
	 * @return	the class name for the cache item object implementation
	 */
	public String getBaseClass()
	{
		return baseClass;
	}
	
	/**
	 * 
	 * @param baseClass	the class name for the cache item object implementation
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	/**
	 * @return	the source path
	 */
	public String getSourcePath()
	{
		return sourcePath;
	}
	
	/**
	 * 
	 * @param sourcePath the source path
	 */
	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}
	
	/**
	 * the number of bytes in one cacheable unit
	 * @param defaultBlockSize
	 */
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * 
	 * @return	the class name for the cache reader object implementation
	 */
	public String getReaderClass()
	{
		return readerClass;		
	}
	
	
	/**
	 * 
	 * @param readerClass	the class name for the cache reader object implementation
	 */
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}
	
	
	/**
	 * gets the object that is managing the cache for this source.
	 */
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}
	
	/**
	 * 	set the media cache object that will manage the cache
	 * 
	 * @param mediaCache
	 */
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * the minimum time to live given to cache items created by this source
	 */
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}
	
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}
	
	/**
	 * the maximum time to live given to cache items created by this source
	 */
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}
	
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
	
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem item)
	{
		return loadCacheItem(mediaName,item,-1,-1);
	}
		
	/**
	 * Instantiates and initialises a new cache item of the configured base class.
	 * Returns null if the item cannot be created or initialised.
	 * @param mediaName
	 * @param item
	 * @param itemLength	applied if not negative
	 * @param itemLastModified	applied if greater than zero
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem item, long itemLength, long itemLastModified)
	{		
		IMediaCacheItem mediaCacheItem = null;
		String itemClassName = getBaseClass();
		try
		{
			Class lBaseClass = Class.forName(itemClassName);
			
			if (lBaseClass == null)
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x38f/0x88, "") + itemClassName);
			else
			{
				mediaCacheItem = (IMediaCacheItem)lBaseClass.newInstance();
				if (mediaCacheItem == null)
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-0xd-(-0x23), "") + itemClassName);
				else
				{
					mediaCacheItem.setMediaCacheSource(this);
					
					if (itemLength >= 0)
						mediaCacheItem.setLength(itemLength);
					
					if (itemLastModified > 0)
						mediaCacheItem.setLastModified(itemLastModified);
	
					if (!mediaCacheItem.init(mediaName,item))
						mediaCacheItem = null;
					
					if (mediaCacheItem != null)
					{
						mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
						mediaCacheItem.setMinTimeToLive(getMinTimeToLive());							
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x56+0x23)+itemClassName+JSON.substring("", 0x76/0x20),e);
		}
			
		return mediaCacheItem;
	}	
	
	/**
	 * creates a new cache item instance without a store item.
	 * @param mediaName
	 */
	public IMediaCacheItem newCacheItem(String mediaName)
	{
		IMediaCacheItem mediaCacheItem = null;
		mediaCacheItem = loadCacheItem(mediaName,null);
		return mediaCacheItem;
	}
	
	public boolean isReadAhead()
	{
		return readAhead;
	}
	
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}
		
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}
	
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}
	
	public boolean isPassThru()
	{
		return passThru;
	}
	
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
	public abstract boolean canHandle(String urlName);
}
