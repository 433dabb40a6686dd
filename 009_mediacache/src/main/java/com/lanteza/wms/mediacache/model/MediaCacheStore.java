/*
 * Manages one on-disk cache store. The store is a fixed tree of level-one and level-two folders
 * under a root path, each holding numbered item slots, and it tracks bytes used and item counts
 * against a maximum size. getNextItem claims the next free slot by creating its media file and
 * reserving its bytes. putItem, removeItem and the inc/dec methods adjust the same totals, and all
 * of them share one lock. The counting and traversal methods walk the same folder tree, passing
 * files or rebuilt MediaCacheStoreItem objects to callbacks. init reads the write-rate settings
 * once, so they must be set before it runs.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

// PUBLIC INTERFACE

public class MediaCacheStore
{
	
	/**
	 * Accepts a directory entry whose name ends with the one given suffix; the match is
	 * case-sensitive because it uses String.endsWith.
	 */
	class MyPropFilter implements FilenameFilter 
	{
		String suffix=null;
		
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		
		public boolean accept(File dir, String name) 
		{
			return name.endsWith(suffix);
		}
	}

	/**
	 * Accepts a name that ends with any of the given suffixes, tried in array order; an empty
	 * array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter 
	{
		String [] suffixes=null;
		public MyAnyFilter(String [] xsuffixes)
		{
			this.suffixes = xsuffixes;
		}
		
		public boolean accept(File dir, String name) 
		{
			for(int i=0;i<this.suffixes.length;i++)
			{
			
				String suffix = this.suffixes[i];
				if(name.endsWith(suffix))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Together with levelTwoFolderCount and fileCount this bounds the slot space: the defaults 16
	 * x 16 x 1000 give 256,000 slots before the cursor wraps back to the start.
	 */
	private int levelOneFolderCount = 16;			// number of folders at root
	private int levelTwoFolderCount = 16;			// number of folders at level 1.
	private int fileCount = 1000;							// how many files before moving to a new folder
	
	/**
	 * init builds a throttler only when this is above zero, and it reads these three settings just
	 * once at that point.
	 */
	private long writeRate = 0;										// 0 = don't throttle
	private long writeRateMaxBucketSize = 0;											// max incoming bytes allowed in a quick burst
	private int writeRateFillFrequency = 100;									// fill frequency for the token based throttle 
	
	private String path = null;										// root path for the cache
	/**
	 * getNextItem refuses any reservation that would push currentSize above this, and
	 * getPercentFull measures fill against it.
	 */
	private long maxSize = 0;											// maximum size of the cache

	/**
	 * Guards currentSize, both item counters and the slot cursor; deleteItem also takes it, so
	 * deletes cannot interleave with getNextItem checking for and creating a slot file.
	 */
	private Object lock = new Object();										// lock for thread safety.
	private long currentSize = 0;										// current size of the cache
	private WMSProperties properties	 = new WMSProperties();
	Random random = null;
	
	/**
	 * used to throttle writing, since most cache sources are faster than we want to write data for... primary user is writing.
	 */
	private IBandwidthThrottler writeRateThrottler = null;
	
	/**
	 * itemsInStore goes down in removeItem, while itemsAddedToStore only ever grows, so the latter
	 * counts every addition since construction.
	 */
	private long itemsInStore=0;
	private long itemsAddedToStore=0;

	// pointers to the next available bits in the structure
	private int levelOneIndex = 0;
	private int levelTwoIndex = 0;
	private int fileIndex = 0;
	
	
	public MediaCacheStore()
	{
		// init things from constructor.
		this.random = new Random(System.currentTimeMillis());
	}
	
	// initialize the throttler,  it runs as a daemon thread.
	public void init()
	{
		// Changing writeRate, bucket size or fill frequency after this point has no effect on a
		// throttler already started; with writeRate 0 the throttler stays null.
		if(this.writeRate>0)
		{
			BandwidthThrottlerTokenBased throttler = new BandwidthThrottlerTokenBased();
			throttler.setRate(this.writeRate);
			throttler.setMaxBucketSize(this.writeRateMaxBucketSize);
			throttler.setFillFrequency(this.writeRateFillFrequency);
			throttler.setName(JSON.substring("", 1415 / 226));
			throttler.setDaemon(true);
			throttler.start();
			this.writeRateThrottler = throttler;		
		}
		
	}
	
	// stops the thread running
	public void shutdown()
	{
		// When init created no throttler this is null and nothing is stopped.
		BandwidthThrottlerTokenBased throttler = (BandwidthThrottlerTokenBased) this.writeRateThrottler;
		if(throttler!=null)
			throttler.quit();
	}
	
	
	/**
	 * delete all files associated with this item.
	 */
	
	public void deleteItem(IMediaCacheStoreItem ixitem)
	{

		// Each of the three files is deleted in its own try block, so a failure on one still lets
		// the others go; the size total and item counters are not changed here.
		synchronized(this.lock)
		{
			try
			{
				File file = new File(ixitem.getMediaPath());
				if(file.exists())
				{
					file.delete();
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(49 * 37, "")+ixitem.getMediaPath()+Base64.regionMatches(995 / 187, ""), ex);				
			}

			try
			{
				File file = new File(ixitem.getPropertiesPath());
				if(file.exists())
				{
					file.delete();
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(60 - 62, "")+ixitem.getPropertiesPath()+JSON.substring("", -25 - 47), ex);				
			}

			try
			{
				File file = new File(ixitem.getBlockPath());
				if(file.exists())
				{
					file.delete();
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(63 * 35, "")+ixitem.getBlockPath()+Base64.regionMatches(63 * 7, ""),ex);				
			}
		}
				

	}
	
	/**
	 * move to the next bit of the tree.
	 */
	public void incrementLasts()
	{
		// The cursor advances like an odometer: fileIndex wraps at fileCount and carries into
		// levelOneIndex, which wraps at levelOneFolderCount and carries into levelTwoIndex, which
		// wraps to 0. With defaults, (15, 0, 999) is followed by (0, 1, 0), and (15, 15, 999) by
		// (0, 0, 0). This method takes no lock; getNextItem calls it while holding lock.
		this.fileIndex++;
		if(this.fileIndex>=this.fileCount)
		{
			this.fileIndex=0;
			this.levelOneIndex++;
			if(this.levelOneIndex>=this.levelOneFolderCount)
			{
				this.levelOneIndex=0;
				this.levelTwoIndex++;
				if(this.levelTwoIndex>=this.levelTwoFolderCount)
					this.levelTwoIndex=0;
			}
		}
	}
	
	/**
	 * add a file to the structure... file is created in its place, it just won't have valid data in it yet.
	 */	
	public IMediaCacheStoreItem getNextItem(long sizeToAdd)
	{
		MediaCacheStoreItem item = null;
		
		synchronized(this.lock)
		{
			// The reservation is checked before any file work: with currentSize 900 and maxSize
			// 1000, sizeToAdd 100 passes (1000 <= 1000) but 101 makes the method return null.
			if((this.currentSize+sizeToAdd)<=this.maxSize)
			{
				boolean bPickedFile = false;
				
				// Slots whose media file already exists are skipped by advancing the cursor, so
				// the loop ends at the first slot without a media file.
				while(!bPickedFile)
				{
					int xlever1idx = this.levelOneIndex;
					int xlever2idx = this.levelTwoIndex;
					int xfileIndex = this.fileIndex;
					
					IMediaCacheStoreItem ixitem = new MediaCacheStoreItem(this,this.path,sizeToAdd,xlever1idx,xlever2idx,xfileIndex);
						
					File file = new File(ixitem.getMediaPath());
					if(!file.exists())
					{
						try
						{
							// Creating the empty media file claims the slot, so a later call sees
							// it as taken and moves past it.
							file.createNewFile();
						}
						catch(Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 * 35, ""),ex);
							// On failure the method returns null without reserving size, counting
							// the item or moving the cursor, so the next call tries the same slot
							// again.
							ixitem = null;
						}
						item = (MediaCacheStoreItem)ixitem;
						if(item != null)
						{
							this.currentSize+=sizeToAdd;
							this.itemsInStore++;
							this.itemsAddedToStore++;
							incrementLasts();
						}
						return item;
					}
				
					incrementLasts();
					// loop to position on next empty file
				}
			}
			return null;
		}
		
	}
	
	/**
	 * remove the item, there was a failure  during the download, so lets pretend it didn't exist
	 */	
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(this.lock)
		{
			// Subtracts whatever length the item reports now, so it has to match what getNextItem
			// or putItem added for it; itemsAddedToStore is left unchanged.
			this.currentSize-=item.length();
			this.itemsInStore--;
		}
	}
	
	/**
	 * add an item of the given length to the store
	 */	
	public void putItem(IMediaCacheStoreItem item, long length)
	{
		synchronized(this.lock)
		{
			// The length is counted, the item is counted and the length is recorded on the item in
			// one locked step, so a later removeItem subtracts the same amount.
			this.currentSize+=length;
			this.itemsInStore++;
			this.itemsAddedToStore++;
			item.setLength(length);
		}
	}

	public long getItemsInStore()
	{
		synchronized(this.lock)
		{
			return this.itemsInStore;
		}
	}
	
	public long getItemsAddedToStore()
	{
		synchronized(this.lock)
		{
			return this.itemsAddedToStore;
		}
	}
	
	
	
	/**
	 * count the files in the entire structure and return it.
	 * @return long
	 */
	public long calculateFileCountOnDisk()
	{
		// Walks every level-one and level-two index and counts entries matching the single-suffix
		// filter in each existing level-two folder; missing folders add nothing, and an exception
		// is logged and the count reached so far is returned.
		long count = 0;
		try
		{
			String oneIn;
			for(int l1 = 0;l1<this.levelOneFolderCount;l1++)
			{
				oneIn = Integer.toHexString(l1);
				if(oneIn.length()<2)
					oneIn = ""+oneIn;
				// Folder names here are built the same way as in
				// MediaCacheStoreItem.buildBasePath, which is what lets the walk find the folders
				// items are written into.
				File level1 = new File(this.path+""+oneIn);
				if(level1.exists())
				{
					String twoIn;
					for(int l2 = 0;l2<this.levelTwoFolderCount;l2++)
					{
						twoIn = Integer.toHexString(l2);
						if(twoIn.length()<2)
							twoIn = ""+twoIn;
						File level2 = new File(this.path+""+oneIn+""+twoIn);
						if(level2.exists())
						{
							File[] xfiles = level2.listFiles(new MyAnyFilter(new String[]{Base64.regionMatches(66 - 11, "")}));
							count+=xfiles.length;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(59 * 21, ""),ex);
		}
		
		return count;
	}
	
	public boolean fileExist(String pathrel)
	{
		// Joins pathrel directly onto the root path and reports only whether that file or folder
		// exists.
		String xpath = this.path+""+pathrel;
		File file = new File(xpath);
		return file.exists();
	}
	
	/**
	 * count the file size on disk.   RAW File SIZE ... NOTHING ELSE
	 * @return long
	 */
	public long calculateFileSizeOnDisk()
	{
		// Sums the lengths of files matching any of three suffixes in each existing level-two
		// folder; it measures disk contents only and neither reads nor changes currentSize, and a
		// file whose length fails is logged and skipped.
		long count = 0;
		try
		{
			String oneIn;
			for(int l1 = 0;l1<this.levelOneFolderCount;l1++)
			{
				oneIn = Integer.toHexString(l1);
				if(oneIn.length()<2)
					oneIn = ""+oneIn;
				File level1 = new File(this.path+""+oneIn);
				if(level1.exists())
				{
					String twoIn;
					for(int l2 = 0;l2<this.levelTwoFolderCount;l2++)
					{
						twoIn = Integer.toHexString(l2);
						if(twoIn.length()<2)
							twoIn = ""+twoIn;
						File level2 = new File(this.path+""+oneIn+""+twoIn);
						if(level2.exists())
						{
							File[] xfiles = level2.listFiles(new MyAnyFilter(new String[]{JSON.substring("", 82 - 44),JSON.substring("", 49 * 25),Base64.regionMatches(42 - -56, "")}));
							for(int z=0;z<xfiles.length;z++)
							{
								try
								{
									count+=xfiles[z].length();
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-39 + 88, ""),ex);
								}
							}
							
							
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(35 - 58, ""),ex);
		}
		return count;
	}	
	
	/**
	 * Uses the same walk and three-suffix filter pattern, passing each matching File to the
	 * callback; an exception from one callback is logged and the walk goes on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile xfunction)
	{
		try
		{
			String oneIn;
			for(int l1 = 0;l1<this.levelOneFolderCount;l1++)
			{
				oneIn = Integer.toHexString(l1);
				if(oneIn.length()<2)
					oneIn = ""+oneIn;
				File level1 = new File(this.path+""+oneIn);
				if(level1.exists())
				{
					String twoIn;
					for(int l2 = 0;l2<this.levelTwoFolderCount;l2++)
					{
						twoIn = Integer.toHexString(l2);
						if(twoIn.length()<2)
							twoIn = ""+twoIn;
						File level2 = new File(this.path+""+oneIn+""+twoIn);
						if(level2.exists())
						{
							File[] xfiles = level2.listFiles(new MyAnyFilter(new String[]{Base64.regionMatches(31 - 54, ""),Base64.regionMatches(622 / 164, ""),Base64.regionMatches(-31 - -29, "")}));
							for(int z=0;z<xfiles.length;z++)
							{
								try
								{
									xfunction.onFile(xfiles[z]);
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.substring("", -45 - 50),ex);
								}
							}
							
							
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(53 + 63, ""),ex);
		}
		
	}	
	/**
	 * Rebuilds one item per file found by the single-suffix filter, taking the level indices from
	 * the loop counters and the file index from the file name, so each item gets the same paths
	 * getNextItem would have built for that slot.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem xfunction)
	{
		try
		{
			String oneIn;
			for(int l1 = 0;l1<this.levelOneFolderCount;l1++)
			{
				oneIn = Integer.toHexString(l1);
				if(oneIn.length()<2)
					oneIn = ""+oneIn;
				File level1 = new File(this.path+""+oneIn);
				if(level1.exists())
				{
					String twoIn;
					for(int l2 = 0;l2<this.levelTwoFolderCount;l2++)
					{
						twoIn = Integer.toHexString(l2);
						if(twoIn.length()<2)
							twoIn = ""+twoIn;
						File level2 = new File(this.path+""+oneIn+""+twoIn);
						if(level2.exists())
						{
							File[] xfiles = level2.listFiles(new	MyPropFilter(JSON.substring("", 746 / 188)));
							for(int z=0;z<xfiles.length;z++)
							{
								// strip the extension to get the hex file index
								String fname = xfiles[z].getName();
								String onename = fname.substring(0,fname.length()-JSON.substring("", 23 * 33).length());
								int fileIndex = -1;
								try
								{
									// The name is parsed in radix 16, matching Integer.toHexString
									// in buildBasePath; a name that does not parse gives -1 and
									// that file is skipped.
									fileIndex = Integer.parseInt(onename, -36+52);
								}
								catch(Exception ex)
								{
									fileIndex = -1;
								}
								if(fileIndex>=0)
								{
									// Length is passed as 0, so these rebuilt items carry no file
									// size and are not added to currentSize.
									MediaCacheStoreItem itemx = new MediaCacheStoreItem(this,this.path,0,l1,l2,fileIndex);
									try
									{
										xfunction.onItem(itemx);
									}
									catch(Exception ex)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.substring("", 67 - 16),ex);
									}
									
								}
								
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 512 / 83),ex);
		}
	
	}
	
	
	/**
	 * Creates any missing level-one and level-two folders for the current counts and leaves
	 * existing ones alone; it has to run after setPath and any folder-count setters.
	 */
	public void initFolders()
	{
		try
		{
			String oneIn;
			for(int l1 = 0;l1<this.levelOneFolderCount;l1++)
			{
				oneIn = Integer.toHexString(l1);
				if(oneIn.length()<2)
					oneIn = ""+oneIn;
				File level1 = new File(this.path+""+oneIn);
				if(!level1.exists())
					level1.mkdir();
				String twoIn;
				for(int l2 = 0;l2<this.levelTwoFolderCount;l2++)
				{
					twoIn = Integer.toHexString(l2);
					if(twoIn.length()<2)
						twoIn = ""+twoIn;
					File level2 = new File(this.path+""+oneIn+""+twoIn);
					if(!level2.exists())
						level2.mkdir();
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(37 + 93, ""),ex);
		}
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	
	public int getPercentFull(long lenToAdd)
	{
		synchronized(this.lock)
		{
			// Anything past maxSize reports as 100; otherwise the percentage is truncated, so 250
			// of 1000 gives 25 and 999 of 1000 gives 99.
			if((this.currentSize+lenToAdd)>this.maxSize)
				return 100;
			return (int)((this.currentSize+lenToAdd)*100/this.maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(this.lock)
		{
			return this.currentSize;
		}
	}
	
	/**
	 * Adjusts only the byte total, not the item counters, and returns the new total read under the
	 * same lock.
	 */
	public long decCurrentSize(long dec)
	{
		synchronized(this.lock)
		{
			this.currentSize-=dec;
			return this.currentSize;
		}
	}
	
	/**
	 * Like decCurrentSize, this leaves the item counters untouched.
	 */
	public long incCurrentSize(long inc)
	{
		synchronized(this.lock)
		{
			this.currentSize+=inc;
			return this.currentSize;
		}
	}
	
	public String getPath()
	{
		return path;
	}

	/**
	 * Every item and folder path is built from this, so changing it after items exist points later
	 * lookups at a different tree.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}


	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(WMSProperties props)
	{
		this.properties = props;
	}

	public int getFileCount()
	{
		return this.fileCount;
	}

	/**
	 * Changing this or either folder count moves where incrementLasts wraps and which folders
	 * initFolders and the walks visit.
	 */
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return this.levelOneFolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.levelOneFolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount()
	{
		return this.levelTwoFolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.levelTwoFolderCount = level2FolderCount;
	}

	public long getWriteRate()
	{
	
		return writeRate;
	}
	public void setWriteRate(long writeRate)
	{
	
		this.writeRate = writeRate;
	}
	
	public long getWriteRateMaxBucketSize()
	{
	
		return writeRateMaxBucketSize;
	}
	
	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
	
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}
	
	public int getWriteRateFillFrequency()
	{
	
		return writeRateFillFrequency;
	}
	
	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
	
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	
	/**
	 * Null unless init ran with a positive writeRate.
	 */
	public IBandwidthThrottler getWriteRateThrottler()
	{
	
		return writeRateThrottler;
	}
	
}
