/*
 * Adapts a media cache reader to the IRandomAccessReader interface used for streaming. init finds
 * the application's MediaCache, maps the request to a cache media name and acquires a cache reader
 * at once. open reacquires a reader if there is none and checks that the item exists. Reads are
 * clamped to the item length and counted on the optional IO trackers. close returns the reader to
 * the cache, so calls run init, open, then seek and read, then close.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{

	private IOPerformanceCounter streamIOTracker = null;
	private IOPerformanceCounter clientIOTracker = null;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	protected int direction = 1;
	
	protected MediaCache mediaCache = null;
	
	private IMediaCacheItem currentItem = null;
	private IMediaCacheReader reader = null;
	private boolean open = false;
	/**
	 * Captured when the reader is acquired; read clamps against this value, not the current
	 * length().
	 */
	private long itemLength = 0;
	/**
	 * Stays null when no cache was found; acquire then does nothing and open throws.
	 */
	private String contextMediaName = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		// A cache already assigned, for example by a subclass, is kept.
		if (mediaCache == null)
		{
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		}
		
		if (mediaCache != null)		
		{
			this.contextMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExtension);
			// MediaCacheItemFileImpl will open read handles on request, so we can go ahead and get the reader here.
			acquire();
		}
	}

	/**
	 * If the cache returns no reader, currentItem and itemLength keep their previous values.
	 */
	private final void acquire()
	{
		// Get the reader from the mediaCache
		if (contextMediaName != null)
		{
			reader = mediaCache.acquireReader(contextMediaName);
			if(reader != null)
			{
				currentItem = reader.getMediaCacheItem();
				itemLength = reader.length();
			}
		}		
	}
	
	/**
	 * Because close clears the reader, calling open after close acquires a new one; the open flag
	 * is set only when an item exists.
	 */
	public void open() throws IOException
	{
		if(currentItem == null || reader == null)
		{
			acquire();
		}
		if(currentItem == null)
		{
			throw new IOException(Base64.regionMatches(47 + 26, "")+mediaName);
		}
		if(!currentItem.exists())
		{
			throw new IOException(Base64.regionMatches(95 + 122, "")+mediaName);			
		}
		open = true;
	}
	
	/**
	 * Releases only when both fields are set, but always clears the state, so a second close does
	 * nothing.
	 */
	public void close() throws IOException
	{
		if(currentItem != null && reader != null)
		{
			// Release the reader to the mediaCache
			mediaCache.releaseReader(reader);
		}
		currentItem = null;
		reader = null;
		open = false;
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	/**
	 * True once a cache reader was acquired, which does not mean the item exists; open checks
	 * that.
	 */
	public boolean exists()
	{
		return (reader != null);
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	public long lastModified()
	{
		return (reader != null) ? reader.lastModified():0;
	}
	
	public long length()
	{
		return (reader != null) ? reader.length():0;
	}

	/**
	 * A negative position is clamped to 0; no upper bound is applied here.
	 */
	public void seek(long fpos)
	{
		if (fpos < 0)
			fpos = 0L;
	
		if (reader != null)
			reader.seek(fpos);
	}
	
	public long getFilePointer()
	{
		return (reader != null) ? reader.getFilePointer():0;		
	}
	/**
	 * Returns 0 when not open, without a reader, or at or past the end. Example: itemLength 1000,
	 * file pointer 900, len 200 gives a read of 100 bytes.
	 */
	public int read(byte[] b,int off,int len)
	{
		if (!isOpen())
			return 0;
		
		int totalBytes = 0;
		if (reader != null)
		{
			if ((reader.getFilePointer() + len) > itemLength)
			{
				len = (int)(itemLength - reader.getFilePointer());
			}
			
			if (len > 0)
			{
				totalBytes = reader.read(b, off, len);
					
				if (streamIOTracker != null)
					streamIOTracker.incrementFileIn(totalBytes);
		
				if (clientIOTracker != null)
					clientIOTracker.incrementFileIn(totalBytes);	
			}
		}
		
		return totalBytes;
	}
	
	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientIOTracker = counter;
	}
	
	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamIOTracker = counter;
	}
}
