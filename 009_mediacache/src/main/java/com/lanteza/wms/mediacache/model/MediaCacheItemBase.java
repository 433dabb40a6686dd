/*
 * Keeps one media file cached as fixed-size blocks in a store item and tracks which blocks are
 * present with a bitmask whose first 16 bytes hold the block size and block count. init either
 * adopts an existing store item after checking its properties and mask, or builds a fresh mask and
 * requests a new store item. Read-ahead and preload queue block ids; each readAhead pass picks one
 * missing block, reads it through a reader, publishes the result on its block pointer and hands it
 * to the cache for writing, then resubmits itself while work remains. saveBlock writes the buffer
 * into the store file under a write-rate throttler, sets the mask bits and clears the
 * pending-write bookkeeping. One read/write lock guards most state, while the reader list has its
 * own monitor.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase
implements IMediaCacheItem
{
	/**
	 * Bits for the blocks start right after this header, at byte 16 of the mask.
	 */
	public static final int MASK_HEADERSIZE 		= 16;	// long blockSize + long blockCount
	/**
	 * Block n is bit n%8 of mask byte 16+n/8; for example block 19 is bit 3 (0x08) of byte 18.
	 */
	public static final int MASK_BLOCKSPERBYTE 	= 8;
	/**
	 * Extra bytes that getStoreSize adds on top of the media length and the mask size when it asks
	 * for a new store item.
	 */
	public static final int STORESIZE_PROPSEXTRA 	= 3072;


	protected IMediaCacheSource mediaCacheSource	= null;
	/**
	 * Guards the counters, both pending collections, the mask, the properties and the store-item
	 * field; getSyncLock hands the same lock to callers.
	 */
	protected WMSReadWriteLock lock 				= new WMSReentrantReadWriteLock();
	/**
	 * Count of lock()/unlock() users of the item, separate from holding the read/write lock;
	 * getInfo reports the item active while it is above zero.
	 */
	protected int lockCount							= 0;
	/**
	 * Stamped by unlock and releaseReader; until either runs it stays -1, and getInfo counts that
	 * as active.
	 */
	protected long lastRelease						= -1L;

	/**
	 * Readers created by acquireReader and removed by releaseReader; this list is guarded by
	 * readerLock, not by lock.
	 */
	protected List<IMediaCacheReader> readers 		= new ArrayList<IMediaCacheReader>();
	protected Object readerLock						= new Object();
	protected String mediaName 						= null;

	protected IMediaCacheStoreItem mediaCacheStoreItem	= null;
	protected Properties props						= new Properties();
	/**
	 * Mask layout: bytes 0-7 block size, 8-15 block count, then one bit per block; null until init
	 * or attachStoreItem fills it.
	 */
	protected byte []blockMask						= null;
	protected long blockSize						= 0L;
	protected long blockCount						= 0L;

	/**
	 * Blocks that readAhead has scheduled and not yet saved or abandoned, keyed by block id;
	 * tiggerReadAhead and readAhead skip these ids.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
														
	protected String localPath						= null;
	protected boolean isLocal						= false;				
	
	/**
	 * Ordered queue of block ids to read ahead; readAhead takes from the front and puts a refused
	 * block back at the front.
	 */
	protected List<Long> pendingReadAheads			= new ArrayList<Long>();
	protected long preloadBlock 					= -1;					// Next block to scan for preload, -1 when no preload is running
	/**
	 * Set by startReadAhead and cleared only by readAhead when no work is left, so at most one
	 * read-ahead pass is submitted at a time.
	 */
	protected boolean isReadAheadRunning 			= false;
	
	/**
	 * Cleared by close(); readAhead then stops picking blocks.
	 */
	protected boolean isOpen						= true;
	protected long pendingWriteCount				= 0;
    /**
     * Both time-to-live values are only stored, returned by the getters and copied into getInfo
     * here.
     */
    protected long maxTimeToLive					= 1200000;
    protected long minTimeToLive					= 60000;
	protected boolean reportMissing					= true;					// Only report missing or zero length media once
	/**
	 * Both stay -1 until set; init uses them to size the mask and validate compares them with the
	 * stored properties.
	 */
	protected long length							= -1L;
	protected long lastModified						= -1L;

	// Logging ...
	protected boolean debugLog						= false;
	/**
	 * Time of the last throughput log in saveBlock, so that log is written at most once every 5
	 * seconds.
	 */
	protected long lastDebugLog						= -1L;

    @Override
    public String getMediaName()
    {
    	return this.mediaName;
    }
       
    @Override
    public WMSReadWriteLock getSyncLock()
    {
    	return lock;
    }

    @Override
    public IMediaCacheSource getMediaCacheSource()
    {
    	return mediaCacheSource;
    }
    
    @Override
    public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
    {
    	this.mediaCacheSource = mediaCacheSource;
    }

	@Override
	public void incPendingWriteCount()
	{
    	// The write lock makes the increment atomic with respect to getInfo and the other
    	// pending-write bookkeeping.
    	lock.writeLock().lock();
    	try
    	{
    		pendingWriteCount++;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 493 / 89), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
	}
	
	@Override
	public void decPendingWriteCount()
	{
    	lock.writeLock().lock();
    	try
    	{
			// saveBlock and readAhead also decrement the field directly instead of calling this
			// method.
			pendingWriteCount--;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", -79 + 125), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
	}
	
    @Override
	public long getPendingWriteCount()
    {
    	long ret = 0L;
    	lock.readLock().lock();
    	try
    	{
    		ret = pendingWriteCount;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(12 - 53, ""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return ret;
    }

    @Override
	public void addPendingWrites(MediaCacheBlockPtr blockPtr)
    {
    	lock.writeLock().lock();
    	try
    	{
    		// Keyed by block id, so a second pointer for the same block replaces the first.
    		pendingWrites.put(new Long(blockPtr.getBlockId()), blockPtr);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 766 / 223),e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }
    
    @Override
	public MediaCacheBlockPtr removePendingWrites(long blockId)
    {
    	MediaCacheBlockPtr blockPtr = null;
    	lock.writeLock().lock();
    	try
    	{
    		// Returns null when no write is pending for that block.
    		blockPtr = pendingWrites.remove(new Long(blockId));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 531 / 135), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	return blockPtr;
    }

	/**
	 * readAhead calls this while already holding the write lock, so the lock must let the writing
	 * thread also take the read lock.
	 */
	public boolean isPendingWrites(long blockId)
    {
    	boolean ret = false;
    	lock.readLock().lock();
    	try
    	{
    		ret = pendingWrites.containsKey(new Long(blockId));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(352 / 78, ""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return ret;
    }

    @Override
	public MediaCacheBlockPtr getPendingWrites(long blockId)
    {
    	MediaCacheBlockPtr blockPtr = null;
    	lock.readLock().lock();
    	try
    	{
    		// Lets a caller find the in-flight pointer for a block and wait on it for its
    		// readResult.
    		blockPtr = pendingWrites.get(new Long(blockId));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(478 / 131, ""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return blockPtr;
    }

	@Override
	public int lock()
	{
    	int ret = 0;
    	// The write lock only makes the counter change atomic; the count itself marks the item as
    	// in use, as readAhead does around its read.
    	lock.writeLock().lock();
    	try
    	{
    		ret = ++lockCount;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(21 * 47, ""), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		return ret;
	}

	@Override
	public int unlock()
	{
    	int ret = 0;
    	lock.writeLock().lock();
    	try
    	{
    		ret = --lockCount;
    		// Release time feeds lastRelease in getInfo.
    		lastRelease = System.currentTimeMillis();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 21 * 15), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
		return ret;
	}

	@Override
    public int getLockCount()
    {
    	lock.readLock().lock();
    	try
    	{
    		// The finally block still releases the read lock after this return.
    		return lockCount;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1120 / 171, ""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}
    	return lockCount;
    }

	/** Creates a reader for this item and registers it, under the reader lock **/
    protected IMediaCacheReader acquireReader()
    {
    	IMediaCacheReader reader = null;
    	synchronized(readerLock)
    	{
	    	// A configured reader class is loaded and instantiated by name; without one, isLocal
	    	// selects the local or the cached reader. The returned reader is bound to this item
	    	// and registered, so every caller must later call releaseReader.
	    	String readerClass = mediaCacheSource.getReaderClass();
	     	if (readerClass != null)
	     	{
	      		try
	     		{
		     		Class<?> readerType = Class.forName(readerClass);
		     		
		     		if (readerType == null)
		     		{
		     			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(29 * 55, "") + readerClass);
		     			return null; 
		     		}
	
		     		reader = (IMediaCacheReader)readerType.newInstance();
	     		}
	     		catch(Exception e)
	     		{
	     			// A load or instantiation failure is logged and leaves reader null, which the
	     			// check below turns into a null return.
	     			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 436 / 92), e);
	     		}    		
	     	}
	     	else if (isLocal)
	     		reader = new MediaCacheReaderLocal();
	     	else
	     		reader = new MediaCacheReaderCached();
	     	
    		if (reader == null)
     		{
     			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 26 - -21) + readerClass);
     			return null; 
     		}
    		
    		reader.setMediaCacheItem(this);
    		readers.add(reader);
    		return reader;
    	}
    }
    
    protected void closeReader(IMediaCacheReader reader)
    {
    	// Closing happens under the write lock, but the reader stays in the list until
    	// releaseReader removes it; readAhead calls both in that order.
    	lock.writeLock().lock();
    	try
    	{
    		reader.close();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(726 / 225, ""), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    }

    protected boolean releaseReader(IMediaCacheReader reader)
    {
    	boolean ret = false;
    	synchronized(readerLock)
    	{
    		// Stamped even if the reader was not in the list, in which case the method returns
    		// false.
    		lastRelease = System.currentTimeMillis();
    	
    		ret = this.readers.remove(reader);
    	}
    	return ret;
    }

	@Override
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();

		int readerSize = 0;
		// The reader count is read under readerLock first and the rest under the read lock, so the
		// two locks are not nested here.
		synchronized(readerLock)
		{
			readerSize 			= this.readers.size();
		}

		lock.readLock().lock();
    	try
    	{
	    	// For example a freshly created item with no users but lastRelease still -1 is
	    	// reported active.
	    	boolean active 			= lockCount > 0 || readerSize > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || lastRelease <= 0;
	    	long lastRelease 		= this.lastRelease;
	    	boolean inStore 		= mediaCacheStoreItem != null;
	    	long length 			= length();
	    	
	    	info.setPendingReadAheadCount(pendingReadAheads.size());
	    	info.setReaderSize(readerSize);
	    	info.setPendingWriteCount(pendingWriteCount);
	    	info.setActive(active);
	    	info.setLastRelease(lastRelease);
	    	info.setInStore(inStore);
	    	info.setLength(length);
	    	info.setMinTimeToLive(minTimeToLive);
	    	info.setMaxTimeToLive(maxTimeToLive);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-23 - -35, ""), e);
    	}
    	finally
    	{
    		lock.readLock().unlock();
    	}		 

		return info;
	}

	private final boolean attachStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
	    	// The store item and its properties are kept in the fields even when a check below
	    	// fails and false is returned.
	    	this.mediaCacheStoreItem = mediaCacheStoreItem;
	    	this.props = mediaCacheStoreItem.getProperties();
	    	if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 55 + 21) + mediaCacheStoreItem + Base64.regionMatches(49 * 23, ""));
	    	}
			else if (!props.containsKey(JSON.substring("", 101 - 83)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(603 / 130, "") + mediaCacheStoreItem + Base64.regionMatches(768 / 147, ""));
			}
			else if (!props.containsKey(JSON.substring("", -31 - -12)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 21 * 13) + mediaCacheStoreItem + JSON.substring("", 33 * 63));
			}
			else if (!props.containsKey(JSON.substring("", 32 - 25)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(125 + 68, "") + mediaCacheStoreItem + JSON.substring("", 35 - 50));
			}
			else if (!props.containsKey(Base64.regionMatches(51 * 3, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 57 - 53) + mediaCacheStoreItem + JSON.substring("", 25 - 23));
			}
			else
			{
		    	this.blockMask = mediaCacheStoreItem.getBlockMask();
		    	if (this.blockMask == null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 7 * 45) + mediaCacheStoreItem + Base64.regionMatches(21 + 43, ""));
		    	}
		    	else if (this.blockMask.length <= MASK_HEADERSIZE)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -62 - -35) + mediaCacheStoreItem + Base64.regionMatches(41 * 31, ""));
		    	}
		    	else
		    	{		    	
			    	// Decode the header written by init: block size from bytes 0-7, block count
			    	// from bytes 8-15.
			    	this.blockSize = BufferUtils.byteArrayToLong(this.blockMask, 0, 8);
			    	this.blockCount = BufferUtils.byteArrayToLong(this.blockMask, 8, 8);
		
			    	// The stored copy is usable only if its recorded length and modification time
			    	// still match the media.
			    	if (!validate())
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-55 - 7, "") + mediaCacheStoreItem + JSON.substring("", 1399 / 211));
			    	}
			    	else
			    		ret = true;		    		
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 630 / 150), e);
		}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	return ret;
	}
	
	/**
	 * Returns a stored item or null if one is not available
	 */
	@Override
	public IMediaCacheStoreItem getStoreItem()
	{
		// Never creates a store item; returns null when none is attached.
		return getStoreItem(false);
	}
	
	/**
	 * Also overwrites blockSize and blockCount with values for the default block size. Example:
	 * length 10,000,000 with block size 1,048,576 gives 10 blocks, a 16+2 = 18 byte mask, and
	 * 10,000,000 + 18 + 3072 = 10,003,090 bytes.
	 */
	private final long getStoreSize()
	{
		long length = length();
		blockSize = this.mediaCacheSource.getDefaultBlockSize();
		blockCount = (length / blockSize) + ((length % blockSize) > 0?1:0);
		return(length + (MASK_HEADERSIZE + (int) ((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0?1:0))) + STORESIZE_PROPSEXTRA);
	}

	@Override
	public IMediaCacheStoreItem getStoreItem(boolean autoAttachToNewer)
	{
		IMediaCacheStoreItem mediaCacheStoreItem = null;

		lock.writeLock().lock();
    	try
    	{
    		// Only with autoAttachToNewer and no attached item is a new store item requested;
    		// otherwise the attached item, possibly null, is returned.
    		if (autoAttachToNewer && this.mediaCacheStoreItem == null)
    		{
	    		MediaCache mediaCache = mediaCacheSource.getMediaCache();
	    		long length = length();

	    		// The cache may have no room and return null, in which case nothing is attached
	    		// and later calls retry.
	    		mediaCacheStoreItem = mediaCache.getNextStoreItem(getStoreSize());
	     		if (mediaCacheStoreItem != null)
	     		{
	     			this.mediaCacheStoreItem = mediaCacheStoreItem;
		     		// The new item is seeded with the current mask, properties and length, so
		     		// blocks recorded before attaching are kept.
		     		this.mediaCacheStoreItem.setBlockMask(this.blockMask);
		     		this.mediaCacheStoreItem.setProperties(props);
		     		this.mediaCacheStoreItem.initMedia(length);
	     		}	     		
    		}
    		else
    			mediaCacheStoreItem = this.mediaCacheStoreItem;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(2 - 47, ""), e);
    	}
    	finally
    	{
    		lock.writeLock().unlock();
    	}
    	
    	return mediaCacheStoreItem;
	}
	
	/**
	 * Tries to attach to an existing stored copy of the media, returns true then too, otherwise attempts to prepare the object for creating a new store item 
	 */	
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		
		this.mediaName = mediaName;
		
		// The cache-wide debug setting is the default, and a source property can override it.
		debugLog = this.mediaCacheSource.getMediaCache().isDebugLog();
		debugLog = this.mediaCacheSource.getProperties().getPropertyBoolean(Base64.regionMatches(78 - 52, ""), debugLog);

		lock.writeLock().lock();
		try
		{
			boolean exists 			= exists();
			long length 			= length();
			long lastModified 		= lastModified();
			
			if (!exists)
			{
				// reportMissing limits the warning for a missing or empty media file to the first
				// time; init returns false in both cases.
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(3 * 53, "") + mediaName);
					reportMissing = false;
				}
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 33 * 3) + length + JSON.substring("", 83 - 57) + mediaName);
					reportMissing = false;
				}
			}
			else if (mediaCacheStoreItem == null)
			{
		    	// Example: length 5,000 with block size 2,048 gives 3 blocks and a mask of 16+1 =
		    	// 17 bytes, with all block bits clear.
		    	this.blockSize = this.mediaCacheSource.getDefaultBlockSize();
		    	this.blockCount = (length / blockSize) + ((length % blockSize) > 0?1:0);
		    	this.blockMask = new byte[MASK_HEADERSIZE + (int) ((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0?1:0))];
		    	BufferUtils.longToByteArray(this.blockSize, this.blockMask, 0, 8);
		    	BufferUtils.longToByteArray(this.blockCount, this.blockMask, 8, 8);
		    	
		    	// Records the length, modification time, media name and source name; validate
		    	// later compares the first two with the media.
		    	props.setProperty(Base64.regionMatches(55 - -34, ""), "" + length);
		    	props.setProperty(Base64.regionMatches(13 * 37, ""), "" + lastModified);
		    	props.setProperty(JSON.substring("", 15 * 45), mediaName);
		    	props.setProperty(JSON.substring("", 9 * 25), this.mediaCacheSource.getName());
		    	
		    	// init returns true even if no store item could be obtained yet; setBlockMask and
		    	// getMediaFile ask again later.
		    	this.getStoreItem(true);
				ret = true;
			}
			else
				ret = attachStoreItem(mediaCacheStoreItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(29 + 62, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}

	@Override
	public boolean validate()
	{
		return validate(null);
	}
	
	/**
	 * Validate against the media file, using the stored props if none are specified
	 */
	@Override
	public boolean validate(Properties otherProps)
	{
		// Returns false if either stored value is missing or differs; values are compared as
		// strings, so a stored "5000" against a length of 5001 fails.
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long length 			= length();
			long lastModified 		= lastModified();
			
			if (otherProps == null)
				otherProps = this.props;
			
			String storedLengthStr = otherProps.getProperty(Base64.regionMatches(112 + 104, ""));
			if (storedLengthStr != null)
			{
				String storedLastModStr = otherProps.getProperty(Base64.regionMatches(17 * 17, ""));
				if (storedLastModStr != null)
				{
			    	if (storedLengthStr.equals(length + "") && storedLastModStr.equals(lastModified + ""))
			    		ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(17 * 63, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
    @Override
	public long blockSize()
	{
		return blockSize;
	}

    @Override
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
    	lock.readLock().lock();
		try
		{
			// Example: block 19 checks byte 18 with mask 0x08. A null mask or an id past the mask
			// throws, which is logged and yields false.
			long byteOffset = MASK_HEADERSIZE + (blockId/MASK_BLOCKSPERBYTE);
			byte bitMask =  (byte) (1 << (int) (blockId % MASK_BLOCKSPERBYTE));    	    
			ret =  ((blockMask[(int) byteOffset] & bitMask) == bitMask);		    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(580 / 90, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
			
		return ret;
	}
	
	/**
	 * Callers such as saveBlock hold the write lock. Only the one changed byte is sent to the
	 * store item, which may be created here.
	 */
	protected void setBlockMask(long blockId)
	{	
		long byteOffset = MASK_HEADERSIZE + (blockId/MASK_BLOCKSPERBYTE);
		byte bitMask =  (byte) (1 << (int) (blockId % MASK_BLOCKSPERBYTE));
		
		blockMask[(int) byteOffset] |= bitMask;
    	
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
     	if (mediaCacheStoreItem != null)
     		mediaCacheStoreItem.updateBlockMask(blockMask, byteOffset, 1);
	}
	
	/**
	 * Example: blockId 6 with count 4 sets blocks 6 to 9, which are in bytes 16 and 17, so two
	 * bytes are sent starting at 16. With a count of zero no bit is set, but one byte is still
	 * sent.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{	
		long startByteOffset = MASK_HEADERSIZE + (blockId/MASK_BLOCKSPERBYTE);
		long lastByteOffset = startByteOffset;
		long byteOffset = 0;
		byte bitMask = 0;
	    for(int i=0; i<blockCount; i++)
	    {
	    	lastByteOffset = byteOffset = MASK_HEADERSIZE + ((blockId+i)/MASK_BLOCKSPERBYTE);
	    	bitMask =  (byte) (1 << (int) ((blockId+i) % MASK_BLOCKSPERBYTE));
	    	blockMask[(int) byteOffset] |= bitMask;
	    }
	    
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, startByteOffset, lastByteOffset-startByteOffset+1);
	}
	
	@Override
	public MediaCacheBlockPtr getBlockPtr(long offset, long len)
	{
		MediaCacheBlockPtr blockPtr = new MediaCacheBlockPtr();
    	
    	// Example: offset 3000, len 2000, block size 2048 gives blocks 1 to (4999/2048) = 2, so
    	// blockCount is 2. A zero len at a block boundary gives a count of 0.
    	long startBlock = offset / blockSize;
    	long endBlock = (offset+len-1) / blockSize;
    	
    	blockPtr.blockId = startBlock;
    	blockPtr.blockSize = blockSize;
    	blockPtr.blockCount = endBlock-startBlock+1;
    	
		return blockPtr;		
	}
	
	public void startReadAhead()
	{
		// The flag is tested and set under the lock, but the pass is submitted after the lock is
		// released.
		boolean doHand = false;
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		this.lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				doHand = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(17 - -8, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	
		if (doHand)
			mediaCache.submitReadAhead(this);
	}
	
	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		this.lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(630 / 171, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}			

		return ret;
	}
	
	/**
	 * Does not check for duplicates; tiggerReadAhead filters before calling it.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockKey = new Long(blockId);
		
		this.lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", -24 + 78), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}			

		startReadAhead();
	}

	@Override
	public void preload()
	{
		this.lock.writeLock().lock();
		try
		{
			// Restarts the preload scan at block 0; readAhead advances it until it passes the last
			// block.
			preloadBlock = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 969 / 152), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}			

		startReadAhead();
	}

	@Override
	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}
	
	@Override
	public boolean isReadAheadTrigger(long pos, int percent)
	{
		long blockSize = getBlockSize();
		// Example: block size 1000, pos 2750, percent 50 gives block start 2000 and trigger 2500,
		// so it returns true.
		long startPoint = pos / blockSize * blockSize;
		long triggerPoint = startPoint + (blockSize * percent / 100);
		return pos > triggerPoint;
	}

	@Override
	public void tiggerReadAhead(long pos)
	{
		boolean doHand = false;
		// Example: pos 2750 with block size 1000 targets block 3; nothing is queued when that is
		// past the last block or already queued, pending or cached.
		long readAhead = pos / getBlockSize() + 1;
		Long readAheadKey = new Long(readAhead);
		
		if (readAhead < getBlockCount())
		{
			this.lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(readAheadKey) && !pendingWrites.containsKey(readAheadKey) && !isBlockInCache(readAhead))
					doHand = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-3 - 10, ""), e);
			}
			finally
			{
				this.lock.readLock().unlock();
			}			
		}
		
		if (doHand)
		{
			addReadAhead(readAhead);
		}
	}
	
	/**
	 * Runs one pass: it picks at most one block, reads and publishes it outside the write lock,
	 * then resubmits itself if queued or preload work remains.
	 */
	@Override
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		boolean doMore = false;
		MediaCacheBlockPtr blockPtr = null;
		long preloadBlock = -1;
		long readLen = 0;
		long offset = 0;
		
		this.lock.writeLock().lock();
		try
		{
			if (!isOpen || getMediaFile() == null)
				preloadBlock = -1;
			else
			{
				while(pendingReadAheads.size() > 0)
				{
					// Queued blocks that are already cached or already pending are dropped here.
					preloadBlock = pendingReadAheads.remove(0).longValue();
					if (!isBlockInCache(preloadBlock) 
						&& !isPendingWrites(preloadBlock))
					{
						break;
					}
					
					preloadBlock = -1; // Nope
				}
				
				
				if (preloadBlock < 0 && this.preloadBlock >= 0)
				{
										
					// The preload scan takes the next block and moves the cursor on, setting it to
					// -1 once it reaches blockCount; if every remaining block is cached it ends
					// with no block picked.
					for(;;)
					{
						preloadBlock = this.preloadBlock++;
						if (this.preloadBlock >= getBlockCount())
							this.preloadBlock = -1;
						
						if (!isBlockInCache(preloadBlock) 
							&& !isPendingWrites(preloadBlock))
						{
							break;
						}
						
						preloadBlock = -1;
						if (this.preloadBlock < 0)
							break;
					}			
				}
			}
			
			if (preloadBlock >= 0)
			{
				long length = length();
				long blockSize = getBlockSize();
				
				// The last block may be short: length 5,000 with block size 2,048 makes block 2
				// start at 4,096 with readLen 904.
				offset = preloadBlock * blockSize;
				
				readLen = blockSize;
				if (offset+readLen > length)
					readLen = length - offset;
				
				MediaCachePendingRequestTracker pendingRequestTracker = mediaCache.getPendingReadAheadRequestTracker();
				// The cache-wide tracker limits how many read-ahead bytes are in flight; a refused
				// block is queued again and retried on a later pass.
				if (pendingRequestTracker.incPendingRequestSizeIfOK(readLen) == true) // Give it a shot
				{
					blockPtr = new MediaCacheBlockPtr();
					
					blockPtr.blockId = preloadBlock;
					blockPtr.blockSize = blockSize;
					blockPtr.blockCount = 1;

					blockPtr.bufferOffset = 0;
					blockPtr.bufferLen = readLen;
					blockPtr.readResult = 0;
					blockPtr.setPendingRequestTracker(pendingRequestTracker);
					
					// The block is registered as pending before the read so that other triggers
					// skip it and waiters can find its pointer.
					addPendingWrites(blockPtr);
					incPendingWriteCount();
				}
				else // request size not available
				{
					// Push it back, it will be picked up again on the next pass
					pendingReadAheads.add(0, new Long(preloadBlock));
				}
				
				// Without remaining work the running flag is cleared, so the next startReadAhead
				// can submit a new pass.
				if (this.pendingReadAheads.size() > 0 || this.preloadBlock >= 0)
					doMore = true;
			}
			
			if (!doMore)
				this.isReadAheadRunning = false;		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-7 - -46, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	
		if (blockPtr != null)
		{
			MediaCachePerformanceCounter globalPerformanceCount = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter performanceCount = getMediaCacheSource().getPerformanceCount();

			globalPerformanceCount.incReadSource(readLen);
			performanceCount.incReadSource(readLen);
			
			// The read runs outside the write lock; lock() keeps the item counted as in use
			// meanwhile.
			lock();
		    try
		    {
			    IMediaCacheReader reader = null;
			    boolean havWrite = false;
				try
				{
					reader = this.acquireReader();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-48 - 21, ""), e);
				}
	
				if (reader != null)
				{
				    boolean isOpen = false;
					try
					{
				 		reader.open();
					    isOpen = true;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(127 - 96, ""), e);
					}
	
					if (isOpen)
					{
						MediaCacheReadResult readResult = null;
						boolean readOK = false;
						try
						{
							readResult = read(new MediaCacheReadContext(reader), offset, (int) readLen);
							readOK = readResult.len == readLen;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(63 * 17, ""), e);
						}
	
						try
						{
							// readResult 0 means in progress, 1 a full read with the buffer
							// attached, 2 a short or failed read; notifyAll wakes threads waiting
							// on this pointer.
							synchronized(blockPtr)
							{
								if (!readOK)
								{
									blockPtr.readResult = 2;
								}
								else
								{
									blockPtr.buffer = readResult.buffer;
									blockPtr.bufferOffset = readResult.offset;
									blockPtr.readResult = 1;
								}
								
								blockPtr.notifyAll();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 46 + 86), e);
						}
						
						// Once a write is submitted, the write path owns the tracker bytes and the
						// pending-write entry.
						if (readOK)
						{
							try
							{
								mediaCache.submitWrite(this, blockPtr);
								havWrite = true;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.substring("", 38 + 24), e);
							}
						}
					}
					
					if (isOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.substring("", 444 / 96), e);
						}	    					 
					}
					
					try
					{
						this.releaseReader(reader);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(501 / 154, ""), e);
					}    		
				}
				
				// With no write submitted, the tracker bytes and the pending-write entry are
				// released here so the block can be scheduled again.
				if (!havWrite)
				{
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = blockPtr.getPendingRequestTracker();
						if (pendingRequestTracker != null)
							pendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						// No write was submitted, so undo the pending write bookkeeping here
						this.pendingWriteCount--;
						this.removePendingWrites(blockPtr.getBlockId());								
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-59 - 55, ""), e);
					}
				}
				
		    }
		    catch(Exception e)
		    {	
		    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(70 + 23, ""), e);
		    }
		    finally
		    {
		    	this.unlock();
		    }
		}
		
		if (doMore)
			mediaCache.submitReadAhead(this);
	}
	
	/**
	 * Writes the pointer's buffer into the store item's media file at the block offset in slices
	 * granted by the throttler, then marks the blocks present; the loop also ends if no store item
	 * exists or the file could not be opened.
	 */
	@Override
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
	    long blockId = -1;
	    getMediaCacheSource().getMediaCache();
		boolean doMore = true;
	    MediaCacheStore mcs = getStoreItem().getStore();
	    IBandwidthThrottler writeRateThrottler = mcs.getWriteRateThrottler();
	    
	    byte []buf = blockPtr.getBuffer();
	    int offset = (int) blockPtr.getBufferOffset();
	    long blockOffset = blockPtr.getBlockOffset();
	    int done = 0;
	    int len = (int) blockPtr.getBufferLen();
	    int writeRateFillFreq = mcs.getWriteRateFillFrequency();
	    // The wait between slices is half the store's fill frequency, or 50 when that is not
	    // positive; 100 gives 50, and 1 gives 0, so also 50.
	    if (writeRateFillFreq > 0)
	    	writeRateFillFreq = writeRateFillFreq/2;
	    if (writeRateFillFreq <= 0)
	    	writeRateFillFreq = 50;
	    
	    RandomAccessFile raf = null;
	    File mediaFile =  new File(this.mediaCacheStoreItem.getMediaPath());
	    try
	    {
	    	raf = new WowzaRandomAccessFile(mediaFile, JSON.substring("", 523 / 137));
	    	MediaCache.openFileCount.incrementAndGet();
	    }
	    catch(Exception e)
	    {
	
	    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(46 - -8, "") + mediaFile + JSON.substring("", -59 - 43), e);
	    }
	    
	    for(;;)
	    {
			lock.writeLock().lock();
	
	    	try
	    	{
		    	if (getStoreItem(true) == null)
		    	{
		    		doMore = false;
		    	}
		    	else
		    	{
		    		if (raf == null)
		    		{
		    			doMore = false;
		    		}
		    		else
		    		{
		    		
				    	int len2 = len;	    		
			    		// The throttler may grant fewer bytes than requested, or none; with none,
			    		// nothing is written and the loop waits and tries again.
			    		if (writeRateThrottler != null)
			    			len2 = (int) writeRateThrottler.getByteAllocation(len2);
			    		
			    		if (len2 > 0)
			    		{
				    		try
				    		{
				    			raf.seek(blockOffset+done);
				    			raf.write(buf, offset+done, len2);
				    		}
				    		catch(Exception e)
				    		{
	
				    			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(6 + 70, "") + mediaFile.getAbsolutePath() + JSON.substring("", 681 / 141) + offset + JSON.substring("", 24 + 78) + done + "" + len2 + JSON.substring("", 59 - 42) + buf.length + JSON.substring("", 23 * 39) + blockOffset + JSON.substring("", -55 - -2) + raf.length() + Base64.regionMatches(31 * 23, "") + blockPtr.getBufferLen() + " ", e);
				    		}
				    		
				    		// Each slice is synced to disk before the lock is released.
				    		FileDescriptor fd = raf.getFD();
				    		if (fd != null)
				    			fd.sync();
			    		}
			    		
			    		done += len2;
			    		len -= len2;
			    		
			    		// When every byte is written, the blocks are marked in the mask, the
			    		// tracker bytes are returned and the pending-write entry is removed.
			    		if (len <= 0)
			    		{
			    			try
			    			{
			    				blockId = blockPtr.getBlockId();
			    				setBlockMask(blockId, blockPtr.getBlockCount());
			    			}
				    		catch(Exception e)
				    		{
	
				    			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 57 * 45) + mediaFile.getAbsolutePath() + Base64.regionMatches(10 + 98, "") + offset + Base64.regionMatches(-10 - -61, "") + done + "" + len2 + Base64.regionMatches(97 - 58, "") + buf.length + JSON.substring("", 36 - 9) + blockOffset + Base64.regionMatches(50 + 100, "") + raf.length() + JSON.substring("", 56 - -42) + blockPtr.getBufferLen() + Base64.regionMatches(9 * 21, "") + blockId + Base64.regionMatches(23 * 5, "") + blockPtr.getBlockCount() + " ", e);
				    		}
			    			
					    	try
				    		{
							    MediaCachePendingRequestTracker pendingWriteRequestTracker = blockPtr.getPendingRequestTracker();
							    if (pendingWriteRequestTracker != null)
							    	pendingWriteRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
				    			
				    			this.pendingWriteCount--;
				    			this.removePendingWrites(blockId);
				    		}
				    		catch(Exception e)
				    		{
				    			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-19 - 46, "") + mediaFile.getAbsolutePath() + JSON.substring("", 116 + 70) + offset + JSON.substring("", 122 + 70) + done + "" + len2 + Base64.regionMatches(63 + 18, "") + buf.length + Base64.regionMatches(61 + 120, "") + blockOffset + Base64.regionMatches(90 + 103, "") + raf.length() + Base64.regionMatches(1401 / 207, "") + blockPtr.getBufferLen() + JSON.substring("", 1331 / 237) + blockId + Base64.regionMatches(5 * 11, "") + blockPtr.getBlockCount() + " ", e);
				    		}
					    	
					    	doMore = false;
			    		}
		    		}
		    	}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 35 * 15), e);
	    	}
	    	finally
	    	{
				lock.writeLock().unlock();
	    	}
	    	
	    	if (!doMore)
	    		break;
	    	
   			try { Thread.sleep(writeRateFillFreq);} catch(Exception eigv) {} // This should not be called under lock
	    }
	
	    if (raf != null)
	    {
	    	try
	    	{
	    		raf.close();
	    		MediaCache.openFileCount.decrementAndGet();
	    	}
	    	catch(Exception e)
	    	{
		    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1236 / 203, "") + mediaFile + JSON.substring("", 35 * 37), e);
	    	}
	    }	
	    
	    if (debugLog && writeRateThrottler != null && writeRateThrottler instanceof BandwidthThrottlerTokenBased)
	    {
	    	long now = System.currentTimeMillis();
	    	// Example: 512 KB throughput against a 1024 KB rate is logged as 50.0 percent.
	    	if (lastDebugLog < 0 || now - lastDebugLog > 5000)
	    	{
	    		lastDebugLog = now;
	    	
	    		double throughput = ((BandwidthThrottlerTokenBased) writeRateThrottler).getThroughput()/1024.0;
	    		double rate = ((BandwidthThrottlerTokenBased) writeRateThrottler).getRate()/1024;
	    		
	    		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(177 / 56, "") + this.mediaCacheSource.getName() + Base64.regionMatches(27 + 19, "") + ((BandwidthThrottlerTokenBased) writeRateThrottler).getBucketSize() + Base64.regionMatches(247 / 81, "") + ((BandwidthThrottlerTokenBased) writeRateThrottler).getMaxBucketSize() + Base64.regionMatches(44 - 40, "") + throughput + Base64.regionMatches(13 * 55, "") + rate + JSON.substring("", 45 * 25) + (long) (throughput * 100 * 100 / rate) / 100.0 + "");	    		
	    	}
	    }
	}
	
	@Override
	public File getMediaFile()
	{
		File mediaFile = null;
		// May attach a new store item as a side effect; returns null when none is available.
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
		{
			mediaFile = new File(mediaCacheStoreItem.getMediaPath());
		}

		return mediaFile;
	}
	
	@Override
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			// Only stops new read-ahead work; readers and the store item are left as they are.
			isOpen = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", -60 - 58), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}					 
	}
	
	@Override
	public abstract boolean exists();

	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);
	@Override public long getBlockSize() 	{ return blockSize;  }
	@Override public long getBlockCount() 	{ return blockCount; }
	@Override public String getLocalPath() 	{ return localPath;  }
	@Override public void setLocalPath(String localPath) { this.localPath = localPath; }
	@Override public boolean isLocal() 	{ return isLocal;  }
	@Override public void setLocal(boolean isLocal) { this.isLocal = isLocal;  }
	@Override public long length() 		{ return length;  }
	@Override public void setLength(long length) { this.length = length; }
	@Override public long lastModified() { return lastModified;  }
	@Override public void setLastModified(long lastModified) { this.lastModified = lastModified; }

}
