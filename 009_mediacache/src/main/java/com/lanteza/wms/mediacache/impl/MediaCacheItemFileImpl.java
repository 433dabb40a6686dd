/*
 * A cache item backed by a file on local disk. init builds the file path from the source's root
 * path and the item path, opens and closes the file once to record length, last-modified time and
 * existence, and reads a retry count from the source properties. Each reader acquired from the
 * item gets its own ReaderData, which opens a file handle only when the first read needs it and
 * guards that handle with its own lock. read opens the handle if needed, retries the positioned
 * read up to retryCount times, and closes the handle again if the reader was released meanwhile.
 * MediaCache.openFileCount is raised and lowered as ReaderData handles open and close.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{

	/**
	 * Per-reader state: one optional file handle, the lock that guards it, and a flag set once the
	 * reader is released; open, read and close all synchronize on mediaLock.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;	
		public Object mediaLock = new Object();
		/**
		 * Set only by close(); once true, closeIfClose closes the handle after each read, so a
		 * handle reopened by a read after release does not stay open.
		 */
		public boolean isClose = false;
		
		public boolean isOpen()
		{
			boolean isOpen = false;
			synchronized(mediaLock)
			{
				isOpen = (mediaFile != null);
			}
			return isOpen;
		}
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		/**
		 * Rebuilds the path the same way init does, on each call. Example: root "/data/", prefix
		 * "vod/", path "vod/a.mp4" gives "/data/a.mp4"; with no root path the item path is used as
		 * is, and a non-basic source strips no prefix.
		 */
		public File getFile()
		{
			File mediaStoreFile = null;
			
			IMediaCacheSource mediaCacheSource = getMediaCacheSource();
			
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

			String rootPath = mediaCacheSource.getSourcePath();
			String vhost = mediaCacheSourceBasic == null ? "":mediaCacheSourceBasic.getPrefix();
			String filePath = path;
			if (rootPath != null && rootPath.length() > 0)
				filePath = rootPath + path.substring(vhost.length());
			
			mediaStoreFile = new File(filePath);
			
			return mediaStoreFile;
		}
		
		/**
		 * Any handle already held is closed first, so the open-file counter stays balanced; if
		 * opening fails, mediaFile stays null and isOpen() reports false, so the caller skips the
		 * read.
		 */
		public void open(File mediaStoreFile)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 49 * 49)+mediaStoreFile.getAbsolutePath());
			
			synchronized(mediaLock)
			{
				if (mediaFile != null)
					this.closeInternal();
				
				try
				{
					mediaFile = new WowzaRandomAccessFile(mediaStoreFile, "");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", 41 - -35)+mediaStoreFile+JSON.substring("", 553 / 119), e);
				}
				
			}			
		}
		
		/**
		 * The counter is lowered only when close succeeds, but the field is cleared either way, so
		 * a handle whose close failed is never reused.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.substring("", 198 / 49), e);
					}
				}
				
				mediaFile = null;		
			}
		}
		
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}
		
		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if (isClose)
				{
					closeInternal();
				}
			}
		}
		
		/**
		 * Seeks to filePointer, then loops because a single read may return fewer bytes than
		 * asked; it stops when len bytes are in, or on end of file, a zero count or an exception.
		 * Example: len 1000, reads of 600 then 400 return 1000. Returns 0 when there is no handle
		 * or the seek fails.
		 */
		public long read(long filePointer,byte[] b,long off,long len)
		{
			long totalBytes = 0;
			
			int readNow = (int)len;
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.seek(filePointer);
					}
					catch(Exception e)
					{
						return totalBytes;						
					}
					
					boolean isReading = true;
					do
					{
						int readBytes = -1;
						try
						{
							readBytes = mediaFile.read(b,(int)(off+totalBytes),readNow);
						}
						catch(Exception e)
						{
							
						}
						
						if (readBytes > 0)
						{
							totalBytes += readBytes;
							readNow -= readBytes;
							if (readNow <= 0)
								isReading = false;
						}
						else
							isReading = false;
						
					}
					while(isReading);
					
				}				
			}
			return totalBytes;
		}
		
	}
		
	private String path = null;
	/**
	 * True only when init could open the file.
	 */
	private boolean exists = false;
	
	/**
	 * Default of 3 attempts per read, replaced in init by a property from the source when one is
	 * set.
	 */
	private int retryCount = 3;
	
	@Override
	public boolean init(String path, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.path = path;
		
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();

		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
		WMSProperties props = mediaCacheSource.getProperties();
		
		if (props != null)
		{
			retryCount = props.getPropertyInt(JSON.substring("", 121 - 89), retryCount);
		}
		
		String rootPath = mediaCacheSource.getSourcePath();
		String vhost = mediaCacheSourceBasic == null ? "":mediaCacheSourceBasic.getPrefix();
		String filePath = path;
		if (rootPath != null && rootPath.length() > 0)
			filePath = rootPath + path.substring(vhost.length());

		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(55 * 35, "")+filePath);

		
		boolean isFileReadable = true;
		// The handle opened here serves only to test readability; it is closed right away and
		// never counted in openFileCount.
		File file = new File(filePath);
		RandomAccessFile randomAccessFile = null;
		try
		{
			randomAccessFile = new WowzaRandomAccessFile(file, "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(257 / 39, "")+file+JSON.substring("", 1223 / 222), e);
			isFileReadable = false;
		}
		
		// Reset before the probe, so an unreadable file leaves both at -1.
		this.length = -1L;
		this.lastModified = -1L;
		
		if (randomAccessFile != null)
		{
			this.length = file.length();
			this.lastModified = file.lastModified();
			this.exists = true;
		}
		
		if (randomAccessFile != null)
		{
			try
			{
				randomAccessFile.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(97 - 28, "")+file+Base64.regionMatches(20 - -29, ""), e);	
			}
		}
		
		// super.init runs even for an unreadable file so the base state is always set; the
		// unreadable result still wins.
		boolean retv = super.init(path, mediaCacheStoreItem); 
				
		if (!isFileReadable)
			return false;
		
		return retv;
	}

	public boolean exists()
	{
		return exists;
	}
	/**
	 * Every reader gets a fresh ReaderData; no file is opened until its first read.
	 */
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader mediaCacheReader = super.acquireReader();
		ReaderData readerData = new ReaderData();
		mediaCacheReader.setOpaqueObject(readerData);
		return mediaCacheReader;
	}
	
	/**
	 * Closes the reader's handle and marks it released before returning the reader to the base
	 * class.
	 */
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		ReaderData readerData = (ReaderData)mediaCacheReader.getOpaqueObject();
		if (readerData != null)
			readerData.close();
		return super.releaseReader(mediaCacheReader);
	}
		
	/**
	 * The buffer always has len bytes; result.len can be smaller, or -1 when no reader or
	 * ReaderData is found.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext context,long filePointer,long len)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = new byte[(int)len];
		result.len = read(context, filePointer, result.buffer, 0, len);
		return result;
	}
	
	/**
	 * Returns -1 when the context has no reader, the reader has no ReaderData, or an exception
	 * escapes; otherwise it returns the count from the last read attempt, which may be short or 0.
	 */
	public long read(MediaCacheReadContext context,long filePointer,byte[] b,long off,long len)
	{
		long totalBytes = -1;
		try
		{
			long bytesRead = 0;
			IMediaCacheReader mediaCacheReader = context.getReader();
			if (mediaCacheReader == null)
				return totalBytes;
			
			ReaderData mediaReader = (ReaderData)mediaCacheReader.getOpaqueObject();
			if (mediaReader == null)
				return totalBytes;
			
			File mediaFile = mediaReader.getFile();
			if (mediaFile == null)
				return totalBytes;
			
			// The reader's lock is held from open through closeIfClose, so a concurrent
			// releaseReader waits; if the release came first, the file is reopened for this read
			// and closed again at the end.
			synchronized(mediaReader.getLock())
			{			
				if (!mediaReader.isOpen())
					mediaReader.open(mediaFile);
				if (mediaReader.isOpen())
				{			
					// Each attempt seeks again and writes from off, so bytesRead is the count of
					// the last attempt, not a sum. Example: retryCount 3 and a file with only 500
					// of 1000 bytes left makes three attempts and returns 500; a retryCount of 0
					// or less returns 0.
					for(int i=0;i<this.retryCount;i++)
					{		
						try
						{
							bytesRead = mediaReader.read(filePointer, b, off, len);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 61 * 63)+this.path+Base64.regionMatches(107 - 103, "")+filePointer+Base64.regionMatches(187 / 46, "")+len+Base64.regionMatches(203 / 37, "")+i+JSON.substring("", 11 * 29)+e.toString());
						}
						if (bytesRead >= len)					
							break;
					}	
				}	
				mediaReader.closeIfClose();
				totalBytes = bytesRead;
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1084 / 177, "")+this.path+JSON.substring("", 54 - 7), e);		
		}
		
		return totalBytes;
	}
	
}
