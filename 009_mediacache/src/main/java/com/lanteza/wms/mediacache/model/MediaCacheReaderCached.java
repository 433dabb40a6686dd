/*
 * Serves reads of a cached media item block by block, taking each block from one of four places:
 * bytes another reader is still fetching, the local cache file, a fresh whole-block source read
 * that is then queued for writing to the cache, or the source directly when the pending-write
 * budget is full. Per block, the item's sync lock decides which path applies and registers a
 * pending write, so other readers of that block wait on it instead of refetching. The cache-file
 * handle is opened lazily under lock. After each read, the inherited pos advances by the bytes
 * delivered and read-ahead may fire.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Item length captured by open; read clamps every request to it, so a read before open sees
	 * zero and returns 0.
	 */
	protected long length = 0;
	/**
	 * Handle on the local cache file, guarded by lock and counted in MediaCache.openFileCount
	 * while open.
	 */
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id for which read-ahead last fired; -1 means none yet.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close; a cache-store read that reopened the handle afterwards releases it again.
	 */
	protected boolean isClose = false;
	protected Object lock = new Object();
		
	public MediaCacheReaderCached()
	{
	}
	
	/**
	 * Must run before read: captures the length and opens the item's media file, replacing any
	 * handle already held.
	 */
	public void open()
	{
		length = mediaCacheItem.length();
		File lFile = mediaCacheItem.getMediaFile();
		openFile(lFile);
	}
	
	/**
	 * Closes the current handle first so openFileCount stays balanced; a null file or a failed
	 * open leaves filePtr null.
	 */
	private final void openFile(File inFile)
	{
		synchronized(lock)
    	{
    		if (filePtr != null)
    		{
    			try
    			{
    				filePtr.close();
    				MediaCache.openFileCount.decrementAndGet();
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x1d3/0x54, "")+mediaCacheItem.getMediaName()+JSON.substring("", 0x7f+0x56), e);
    			}
    			filePtr = null;
    		}
    		try
    		{
    			if (inFile != null)
    			{
    				filePtr = new WowzaRandomAccessFile(inFile,"");
    				MediaCache.openFileCount.incrementAndGet();
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x17*0xf)+mediaCacheItem.getMediaName()+JSON.substring("", 0x2b*0x1b), e);
    		}
    	}
	}
	
	/**
	 * Opens lazily and reports whether a handle exists afterwards; nesting inside callers that
	 * already hold lock is fine because Java monitors are reentrant.
	 */
	private final boolean ensureOpen(File inFile)
	{
    	synchronized(lock)
    	{
        	if (filePtr == null)
        		openFile(inFile);
        	return filePtr != null?true:false;
    	}
	}
	
	/**
	 * filePtr is cleared even when close throws, but the counter is decremented only after a
	 * successful close.
	 */
	private final void closeFile()
	{
		synchronized(lock)
    	{
        	if (filePtr != null)
        	{
        		try
        		{
        			filePtr.close();
        			MediaCache.openFileCount.decrementAndGet();
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(null).error(JSON.substring("", -0x3b-(-0x12)), e);
        		}
        	}
        	filePtr = null;
    	}
	}
	
	public void close()
	{
    	synchronized(lock)
    	{
        	closeFile();
        	isClose = true;
    	}
	}
	
	/**
	 * Reads the item's current length, not the value captured by open.
	 */
	public long length()
	{
		return mediaCacheItem.length();
	}
	
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}
    
	/**
	 * Copies up to len bytes from pos into buf at offset and returns the count delivered; the
	 * count is short when a block fails, because the remaining blocks are skipped.
	 */
	public int read(byte[] buf, int offset, int len)
	{
		int totalAmountRead = 0;
		
		int lenToRead=len;
		// Clamps to the end of the item, e.g. length 1000, pos 900 and len 256 give lenToRead 100.
		if (pos+lenToRead > length)
			lenToRead = (int)(length - pos);
				
		// At or past the end: returns 0 and leaves pos unchanged.
		if (lenToRead<=0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(0x17*0x35, ""));
			return 0;
		}
		
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter itemCachePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
		File lFile = mediaCacheItem.getMediaFile();

		// Without a media file, the whole range is read from the source uncached.
		if (lFile != null)
		{
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos,lenToRead);
			long startBlockNum = blockPtr.getBlockId();
			long numBlocks = blockPtr.getBlockCount();
			
			for(int blockNum=0; blockNum<numBlocks; blockNum++)
			{
				long blockSize = blockPtr.getBlockSize();
				long blockId = startBlockNum+blockNum;
				// The slice of this block is worked out as follows, e.g. blockSize 262144, pos
				// 300000, lenToRead 500000: block 1 starts at 262144, startPos 300000, lenToRead2
				// is capped to 224288; block 2 then gets 500000-224288, capped to 262144.
				long blockStart = blockId*blockSize;
				long startPos = blockStart;
				if (startPos < pos)
					startPos = pos;
				long lenToRead2 = (long)lenToRead-(startPos-pos);
				if (lenToRead2 > blockSize-(startPos-blockStart))
					lenToRead2 = blockSize-(startPos-blockStart);
				// Bytes the block really holds; the last block is cut at length, e.g. length
				// 600000 and blockStart 524288 give 75712.
				long blockSize2 = blockSize;
				if (blockStart+blockSize2 > length)
					blockSize2 = length - blockStart;
				
				boolean readOK = false;
				
				MediaCacheBlockPtr pendingWritePtr = null;				
				boolean isEntryInCacheStore = false;
				
				MediaCacheBlockPtr writePtr = null;
				// Holding the write lock makes the pending-write check, the cache-store check and
				// the registration one step, so only one reader fetches a given block from the
				// source.
				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				syncLock.writeLock().lock();
				try
				{
					pendingWritePtr = mediaCacheItem.getPendingWrites(blockId);
		
					if (pendingWritePtr == null)
					{
						isEntryInCacheStore = mediaCacheItem.isBlockInCache(blockId);
						if (!isEntryInCacheStore)
						{
							// The block becomes a pending write only if the tracker admits
							// blockSize2 more pending bytes; otherwise writePtr stays null and the
							// slice is read straight from the source.
							MediaCachePendingRequestTracker pendingWriteRequestTracker = mediaCache.getPendingWriteRequestTracker();
							
							// block the # bytes required to add pending request unit
							if (pendingWriteRequestTracker.incPendingRequestSizeIfOK(blockSize2))
							{						
								// create pending unit for this block
								writePtr = new MediaCacheBlockPtr();
								writePtr.blockId = blockId;
								writePtr.blockSize = blockSize;
								writePtr.blockCount = 1L;
								writePtr.bufferOffset = 0L;
								writePtr.bufferLen = blockSize2;
								// readResult 0 marks the fetch as in progress; waiters poll until
								// it turns 1 with a buffer (data ready) or any other nonzero value
								// (failed).
								writePtr.readResult = 0;
								writePtr.setPendingRequestTracker(pendingWriteRequestTracker);
								mediaCacheItem.addPendingWrites(writePtr);
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch(Exception e)
				{
					// Builds the log text from the exception and its first stack frame.
					Throwable lastException = e;
					String errString = JSON.substring("", -0x10-0x1b);
					if (lastException != null)
					{
						StackTraceElement[] stackTraceArray = lastException.getStackTrace();
						if (stackTraceArray!=null && stackTraceArray.length>0)
							errString = stackTraceArray[0].getClassName() + ""+stackTraceArray[0].getMethodName()+""+stackTraceArray[0].getFileName()+""+stackTraceArray[0].getLineNumber()+"";
						errString = lastException.toString() + JSON.substring("", 0x11*0x3d) + errString + "";
					}
					WMSLoggerFactory.getLogger(null).error(JSON.substring("", -0x36-0x3)+errString+Base64.regionMatches(0x98/0x31, ""), e);
				}
				finally
				{
					syncLock.writeLock().unlock();			
				}
				
				// read from pending writes
				if (pendingWritePtr != null)
				{
					// Another reader is fetching this block; the hit counters are charged before
					// waiting, whether or not that fetch succeeds.
					mediaCachePerformanceCounter.incHitPendingWrites(lenToRead2);
					itemCachePerformanceCounter.incHitPendingWrites(lenToRead2);
					mediaCachePerformanceCounter.incReadCache(lenToRead2);
					itemCachePerformanceCounter.incReadCache(lenToRead2);
					boolean done=false;
					byte[] buffer = null;
					long bufferOffset = 0;
					// Polls with 1 ms waits rather than one long wait, so a notifyAll sent before
					// this reader reached wait is not missed.
					while(!done)
					{
						synchronized (pendingWritePtr)
						{
							if (pendingWritePtr.getReadResult()==0)
							{
								try
								{
									pendingWritePtr.wait(1);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x1c+0x21), e);
								}
							}
						}
						
						synchronized (pendingWritePtr)
						{
							int readResult = pendingWritePtr.getReadResult();
							if (readResult != 0)	
							{
								if (readResult == 1 && pendingWritePtr.getBuffer() !=null)
								{
									done = true;
									buffer = pendingWritePtr.getBuffer();
									bufferOffset = pendingWritePtr.getBufferOffset();
									break;
								}
								else
								{
									done = true;
									break;
								}
							}
						}
					}
					if (buffer != null)	// read success
					{
						// The source index adds this read's offset within the block to the
						// buffer's own start offset.
						System.arraycopy(buffer, (int)(bufferOffset+(startPos-blockStart)), buf, (int)((int)offset+(startPos-pos)), (int)lenToRead2);
						totalAmountRead += lenToRead2;
						readOK = true;
					}
				}
				// read from cache store
				else if (isEntryInCacheStore)
				{
					mediaCachePerformanceCounter.incHitStore(lenToRead2);
					itemCachePerformanceCounter.incHitStore(lenToRead2);
					mediaCachePerformanceCounter.incReadCache(lenToRead2);
					itemCachePerformanceCounter.incReadCache(lenToRead2);
					int totalAmountReadFromFile = 0;
					int remaining = (int)lenToRead2;
					// Seek and read share one handle, so both run under lock to keep concurrent
					// reads on this reader from moving each other's file position.
					synchronized(lock)
					{
						if (ensureOpen(lFile))
						{
		        			try
		        			{
		        				filePtr.seek(startPos);
		        			}
		        			catch(Exception e)
		        			{
		        				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0xb*0x3b, "") + mediaCacheItem.getMediaName() + "" + filePtr + "" + buf + JSON.substring("", 0xba/0x34), e);
		        			}
	        				// Loops until remaining is zero; a read of 0 or -1, or an exception,
	        				// ends it early and the block counts as failed.
	        				while(true)
	        				{
	        					int amountRead = 0;
	        		        	try
	        		        	{
	        		        		amountRead = filePtr.read(buf, (int)((int)offset+(startPos-pos)+totalAmountReadFromFile), remaining);
	        		        	}
	        		        	catch(Exception e)
	        		        	{
	        		        		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x3d-(-0x2), "") + mediaCacheItem.getMediaName() + "" + filePtr + "" + buf + JSON.substring("", -0xe-(-0x20)), e);
	        		        	}
	        		        	if (amountRead > 0)
	        	        		{
	        	        			totalAmountReadFromFile += amountRead;
	        	        			remaining -= amountRead;
	        	        			if (remaining > 0)
	        	        				continue;
	        	        		}
	        		        	// After close, the handle reopened by ensureOpen is released
	        		        	// again.
	        		        	if (isClose)
	        		        		closeFile();
	        		        	
	        		        	break;
	        				}
	        	    	}
					}
					totalAmountRead += totalAmountReadFromFile;
					if (totalAmountReadFromFile == lenToRead2)
						readOK = true;
				}
				// read from source and write to cache
				else if (writePtr != null)
				{	
					try
					{
						// The miss is charged for the bytes requested, but the source read for the
						// whole block, since the full block is fetched for caching.
						mediaCachePerformanceCounter.incMissNotInCache(lenToRead2);
						itemCachePerformanceCounter.incMissNotInCache(lenToRead2);
						mediaCachePerformanceCounter.incReadSource(blockSize2);
						itemCachePerformanceCounter.incReadSource(blockSize2);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-0x37-(-0x40), ""), e);
					}
					
					// read from source
					MediaCacheReadResult readResult = null;
					boolean readOK2 = false;
					try
					{
						MediaCacheReadContext readContext = new MediaCacheReadContext(this);
						// Fetches the whole block from its start so that it can be cached; any
						// result shorter than blockSize2 counts as failure.
						readResult = mediaCacheItem.read(readContext, blockStart, (int)blockSize2);
						readOK2 = readResult.len == blockSize2;
						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x2b*0x39), e);
					}
					if (readOK2)
					{
						try
						{
							System.arraycopy(readResult.buffer, (int)(readResult.offset+(startPos-blockStart)), buf, (int)((int)offset+(startPos-pos)), (int)lenToRead2);
							totalAmountRead += lenToRead2;
							readOK = true;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x23c/0x64), e);
						}
					}
					try
					{
						// Publishes the outcome under the block's monitor and wakes the waiters;
						// this runs on success and on failure, so waiting readers are released
						// either way.
						synchronized(writePtr)
						{
							if (readOK2)
							{
								writePtr.buffer = readResult.buffer;
								writePtr.bufferOffset = readResult.offset;
								writePtr.readResult = 1;
							}
							else
								writePtr.readResult = 2;
							writePtr.notifyAll();
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x34-0x10, ""), e);
					}
					
					// write data to cache only if all the required bytes were read from source
					boolean isPending=false;
					// Only a complete block is queued; once it is queued, this method does not
					// release the tracker bytes or the pending entry.
					if (readOK2)
					{
						try
						{
							mediaCache.submitWrite(mediaCacheItem, writePtr);
							isPending = true;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x2a-(-0x2), ""), e);
						}
					}				
					// if update is not going to be queued would have to cleanup the pending request unit
					if (!isPending)
					{
						// Otherwise undoes the reservation: bufferLen (blockSize2) goes back to
						// the tracker and the pending entry is removed under the write lock, so a
						// later read can try the block again.
						try
						{
							// how much space is being freed by removing PendingWriteUnit? Block Size.
							// add back this body to pendingWriteRequestTracker in order for other request to be allowed.
							MediaCachePendingRequestTracker pendingWriteRequestTracker = writePtr.getPendingRequestTracker();
							if (pendingWriteRequestTracker != null)
									pendingWriteRequestTracker.decPendingRequestSize(writePtr.getBufferLen());
							// clean up pending unit which would prevent other request to read from source and write to cache
							WMSReadWriteLock lock2 = mediaCacheItem.getSyncLock();
							lock2.writeLock().lock();
							try
							{
								mediaCacheItem.decPendingWriteCount();
								mediaCacheItem.removePendingWrites(blockId);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x14b/0x54), e);
							}
							finally
							{
								lock2.writeLock().unlock();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 0x23*0x5), e);
						}
					}
				}
				else
				{
					// read from source to client directly
					mediaCachePerformanceCounter.incMissWriteFull(lenToRead2);
					// Tracker full: only the requested slice is read from the source into buf,
					// with nothing cached.
					itemCachePerformanceCounter.incMissWriteFull(lenToRead2);
					mediaCachePerformanceCounter.incReadSource(lenToRead2);
					itemCachePerformanceCounter.incReadSource(lenToRead2);
					MediaCacheReadContext readContext = new MediaCacheReadContext(this);
					long amountRead = mediaCacheItem.read(readContext, startPos, buf, (int)offset+(int)(startPos-pos), (int)lenToRead2);
					totalAmountRead += amountRead;
					if (amountRead == lenToRead2)
						readOK = true;
				}
				
				// A failed block stops the loop, so later blocks are not copied after a gap.
				if (!readOK)
					break;	// reads didn't work out so stop.
				
			} // end for loop
			
			// Read-ahead checks the position after this read; lastReadAheadBlockId lets it fire at
			// most once per block reached.
			if (mediaCacheSource.isReadAhead())
			{		
				long newPos = pos+totalAmountRead;
				long newBlockId = mediaCacheItem.posToBlock(newPos);
				if (newBlockId != lastReadAheadBlockId)
				{
					int less = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(newPos,less))
					{
						lastReadAheadBlockId = newBlockId;
						mediaCacheItem.tiggerReadAhead(newPos);
					}
				}
			}
		}
		else
		{
			// No media file: the miss and the source read are both charged for the full clamped
			// length.
			mediaCachePerformanceCounter.incMissStoreFull(lenToRead);
			itemCachePerformanceCounter.incMissStoreFull(lenToRead);
			mediaCachePerformanceCounter.incReadSource(lenToRead);
			itemCachePerformanceCounter.incReadSource(lenToRead);
			MediaCacheReadContext readContext = new MediaCacheReadContext(this);
			long amountRead = mediaCacheItem.read(readContext, pos, buf, offset, lenToRead);
			totalAmountRead += amountRead;
		}
		
		// pos advances by the count actually delivered, even when it is short.
		pos += totalAmountRead;
		
		if (totalAmountRead != len)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(0xbb/0x2f, "")+totalAmountRead+""+len);
		}
		
		return totalAmountRead;
	}
}
