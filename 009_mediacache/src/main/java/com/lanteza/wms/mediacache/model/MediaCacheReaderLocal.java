/*
 * Reads an item straight from its local path, with no block logic. open opens the file only if it
 * exists, read seeks to the inherited pos and fills the request, and close releases the handle.
 * Each open handle is counted in MediaCache.openFileCount.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	
	/**
	 * Null when the file is absent or failed to open; read then returns 0.
	 */
	protected RandomAccessFile filePtr = null;
	protected File file = null;
	
	public MediaCacheReaderLocal()
	{
	}
	
	public void open()
	{
		try
		{
			// Reopening closes the previous handle first, so the open-file count stays balanced.
			if (filePtr != null)
				close();
			String localPath = getMediaCacheItem().getLocalPath();
			file = new File(localPath);
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file,"");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x4a+0x53, ""),e);
			file = null;
			filePtr = null;
		}
	}
	
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x37-(-0x13)),e);
		}
	}
	
	public long length()
	{
		// Zero before open or after a failure; a missing file also reports 0 through File.length.
		return file == null?0:file.length();
	}
	
	public long lastModified()
	{
		return file == null?0:file.lastModified();
	}

	public int read(byte[] buf, int offset, int len)
	{
		int totalAmountRead = 0;
		if (filePtr != null)
		{
			MediaCache mediaCache = mediaCacheItem.getMediaCacheSource().getMediaCache();
			MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter itemCachePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

    		int remaining = len;
        	try
        	{
        		filePtr.seek(pos);
        		// Reads until len is met or end of file (-1), e.g. 256 asked with 100 left returns
        		// 100; an exception keeps whatever was read so far.
        		while(true)
        		{
        			int amountRead = filePtr.read(buf, offset+totalAmountRead, remaining);
        			if (amountRead < 0)
        				break;
        			else
        			{
        				totalAmountRead += amountRead;
        				remaining -= amountRead;
        				if (remaining > 0)
        					continue;
        				break;
        			}
        		}
        	}
        	catch(Exception e)
        	{
        	}
        	
        	// Only bytes actually read advance pos and the cache-read counters.
        	pos += totalAmountRead;
        	
        	mediaCachePerformanceCounter.incReadCache(totalAmountRead);
			itemCachePerformanceCounter.incReadCache(totalAmountRead);

		}
		
		
		return totalAmountRead;
	}
}
