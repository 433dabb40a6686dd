/*
 * Keeps a map from media name to cache item and builds each item on demand from the source whose
 * match pattern fits the name. Each item's bytes live as items inside registered stores. Callers
 * get and return readers through acquireReader and releaseReader. Two fixed-size thread pools run
 * MediaCacheWriter and MediaCacheReadAhead tasks, and gc closes idle items oldest-release-first
 * and deletes their store items. Configure the setters and properties before init, because init
 * reads the pool sizes, pending-byte limits and flags once; after shutdown the pools are null and
 * later submissions are dropped.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{

	/**
	 * Only stored and returned through its getter and setter; gc itself never reads it, so the gap
	 * between doWork calls is set by whoever calls it.
	 */
	private int gcFrequency = 10000;
	/**
	 * Used as both core and maximum size of the writer pool in init; a later change takes effect
	 * only when init builds the pools again.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes fits in an int, so the int product is widened to long
	 * without overflow; init hands it to the write tracker.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;

	/**
	 * Fully qualified class name that initContextMapper loads reflectively; the setter trims it
	 * and stores null for a blank value.
	 */
	private String contextMapperClassStr = null;

	/**
	 * Read by init for the three name-mapping flags, so setProperties has to run before init to
	 * have any effect.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Pattern-to-source registry; registration and name lookups are guarded by cacheItemsLock, not
	 * by a lock of its own.
	 */
	private MediaCacheSources sources = new MediaCacheSources();
	/**
	 * Guarded by storesLock, including store selection in getNextStoreItem.
	 */
	private MediaCacheStores stores = new MediaCacheStores();
	/**
	 * Null before init and after shutdown; always read under executorLock so a submitter sees
	 * either a live pool or null.
	 */
	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;

	/**
	 * A key mapped to null is a placeholder for an item that the loading thread in acquireReader
	 * is still creating, so containsKey and get != null mean different things here.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	/**
	 * Also the monitor that acquireReader waiters wait on and that the loader notifies once
	 * creation ends.
	 */
	private Object cacheItemsLock = new Object();
	/**
	 * Serialises gc and clearAll so two passes never close or delete the same items at once.
	 */
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object executorLock = new Object();
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	/**
	 * Both listener lists act as their own monitors; notifications iterate over a copy.
	 */
	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();
	private IMediaCacheContextMapper contextMapper = null;

	/**
	 * Names marked by flushItemFromCache; gc sorts them first as if released at time 0, and a name
	 * leaves the set only when gc deletes that item's store item.
	 */
	private Set<String> flushedItemNames = new HashSet<String>();

	/**
	 * With no context mapper, these decide how getMediaNameFromContext rewrites a stream name;
	 * escaping everything takes precedence over escaping only spaces.
	 */
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	
	private boolean debugLog = false;

	/**
	 * Static, so one counter is shared by every MediaCache instance in the JVM.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();

	/**
	 * Order matters: the context mapper is created first, then the pools and pending-request
	 * trackers from the current field values, and last the flags are overridden from properties.
	 */
	public void init()
	{
		initContextMapper();
		
		synchronized(executorLock)
		{
			// Core size equals maximum size and the queue is an unbounded LinkedBlockingQueue, so
			// each pool keeps exactly that many threads and surplus tasks wait in the queue.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		
		// The debug flag is copied now; a later setDebugLog does not reach either tracker.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(Base64.regionMatches(24 + 83, ""));
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(JSON.substring("", -26 - -61));

		
		// The current field value is the default, so a setter called before init acts as a
		// fallback that a property overrides, while a setter called after init wins.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.regionMatches(940 / 238, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.substring("", 526 / 152), urlEscapeStreamNameSpaces);	
		urlEscapeStreamNameAll = properties.getPropertyBoolean(Base64.regionMatches(868 / 131, ""), urlEscapeStreamNameAll);	
		
	}

	/**
	 * Instantiates the class through its no-argument constructor and hands it this cache via init;
	 * any failure is logged and contextMapper keeps its earlier value.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> contextMapperClass = Class.forName(contextMapperClassStr);
				if (contextMapperClass != null)
				{
					contextMapper = (IMediaCacheContextMapper)contextMapperClass.newInstance();
					contextMapper.init(this);
				}
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(61 * 25, ""), e);
			}
		}
	}

	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	public @NoMBean MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}

	/**
	 * Teardown order: source-destroy listeners for each source, then store shutdown with any error
	 * logged, then store-destroy listeners, and last the pools.
	 */
	public void shutdown()
	{
		List<String> sourceNames = getSourceNames();
		for(String sourceName : sourceNames)
			notifySourceDestroy(getSource(sourceName));
		
		try
		{
			stores.shutdown();
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(null).error(JSON.substring("", 136 / 35), e);
		}

		List<MediaCacheStore> sl = getStores();
		for(MediaCacheStore s : sl)
			notifyStoreDestroy(s);
		
		// ThreadPoolExecutor.shutdown still runs tasks already queued but accepts no new ones;
		// nulling the fields afterwards makes submitWrite and submitReadAhead drop later tasks
		// silently.
		synchronized(executorLock)
		{
			Exception ex = null;
			
			try
			{
				if(writerExecutor != null)
					writerExecutor.shutdown();
				if(readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch(Exception e)
			{
				ex = e;
			}

    		if(ex != null)
    			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(76 + 6, ""), ex);
			
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}

	/**
	 * The pool reference is copied under executorLock and execute is called outside it, so a slow
	 * enqueue never blocks shutdown or other submitters on that lock.
	 */
	public void submitWrite(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockPtr)
	{
		Runnable r = new MediaCacheWriter(mediaCacheItem, blockPtr);
		ThreadPoolExecutor pe = null;
		synchronized(executorLock)
		{
			pe = writerExecutor;
		}
		if(r != null && pe != null)
			pe.execute(r);
	}

	public void submitReadAhead(IMediaCacheItem mediaCacheItem)
	{
		Runnable r = new MediaCacheReadAhead(mediaCacheItem);
		ThreadPoolExecutor pe = null;
		synchronized(executorLock)
		{
			pe = readAheadExecutor;
		}
		if(r != null && pe != null)
			pe.execute(r);
	}

	public @NoMBean WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	/**
	 * Counts null placeholders too, so an item still being created is included.
	 */
	public int getItemCount()
	{
		int sz = 0;
		synchronized(cacheItemsLock)
		{
			sz = cacheItems.size();
		}
		return sz;
	}

	/**
	 * Returns a snapshot that callers can iterate without holding cacheItemsLock; it can include
	 * names whose value is still a null placeholder.
	 */
	public @NoMBean List<String> cacheItemNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(cacheItemsLock)
		{
			names.addAll(cacheItems.keySet());
		}
		return names;
	}
	
	/**
	 * False both for an absent name and for a placeholder still being created.
	 */
	public @NoMBean boolean cacheItemExists(String mediaName)
	{
		boolean exists = false;
		synchronized(cacheItemsLock)
		{
			IMediaCacheItem mediaCacheItem = cacheItems.get(mediaName);
			if(mediaCacheItem != null)
				exists = true;
		}
		return exists;
	}

	/**
	 * Looks the name up by match pattern, unlike getSource, which looks it up by source name; a
	 * lookup exception is logged and gives null.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource mediaCacheSource = null;
		try
		{
			mediaCacheSource = sources.getSource(mediaName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-41 - -27, "") + mediaName + Base64.regionMatches(124 + 126, ""), ex);
			mediaCacheSource = null;
		}
		return mediaCacheSource;
	}

	/**
	 * Asks the pattern-matched source for a new item, then publishes it under the lock or, when
	 * there is no source or no item, removes the placeholder so threads waiting in acquireReader
	 * stop waiting.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem mediaCacheItem = null;
		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			if(source == null)
			{
	    		WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(5 + 45, "") + mediaName + Base64.regionMatches(57 * 43, ""));
			}
			else
			{
				mediaCacheItem = source.newCacheItem(mediaName);
			}
			
			synchronized(cacheItemsLock)
			{
				if(mediaCacheItem != null)
					cacheItems.put(mediaName, mediaCacheItem);
				else
					cacheItems.remove(mediaName);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(290 / 66, ""), e);
		}
		
		return mediaCacheItem;
	}

	/**
	 * Three paths: an existing item gives a reader at once; an absent name makes this thread the
	 * loader, which puts a null placeholder and creates the item; a placeholder makes this thread
	 * poll until the item appears or the placeholder is removed. Every path opens the reader
	 * outside the lock and returns null when no item could be made.
	 */
	@SuppressWarnings("unused")
	public @NoMBean IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader mediaCacheReader = null;
		IMediaCacheItem mediaCacheItem = null;

		boolean isLoader = false;

		synchronized(cacheItemsLock)
		{
			mediaCacheItem = cacheItems.get(mediaName);
			if(mediaCacheItem != null)
			{
				mediaCacheReader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
			}
			else if(!cacheItems.containsKey(mediaName))
			{
				// a null entry marks the item as being created by this thread
				isLoader = true;
				cacheItems.put(mediaName, null);
			}
		}

		if (mediaCacheItem == null)
		{
			if (!isLoader)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", -29 - 56) + mediaName + JSON.substring("", 94 + 101));

				int waitCount = 0;
				boolean found = false;
				// wait(250) releases cacheItemsLock, and the loader's notifyAll can wake waiters
				// early. For example, if creation takes 600 ms, a waiter times out at about 250
				// and 500 ms and then wakes on the notify with waitCount 2.
				while (!found)
				{
					synchronized(cacheItemsLock)
					{
						found = cacheItems.containsKey(mediaName);
						if (found)
						{
							mediaCacheItem = cacheItems.get(mediaName);
							if (mediaCacheItem == null)
							{
								// another thread is still creating the item
								try
								{
									cacheItemsLock.wait(250);
								}
								catch (Exception e)
								{
								}
								waitCount++;
								found = false;
								continue;
							}
							mediaCacheReader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
							found = true;
						}
					}

					if (found)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(-35 - 3, "") + mediaName + "" + waitCount + JSON.substring("", 56 + 74) + mediaCacheReader);
						break;
					}
					// Reached only when the key has vanished, meaning the loader removed the
					// placeholder; the waiter gives up and returns null.
					WMSLoggerFactory.getLogger(null).info(JSON.substring("", 41 - -19) + mediaName + "" + waitCount + JSON.substring("", 35 - 28));
					break;
				}
			}
			else
			{
				// The loader creates the item outside cacheItemsLock, so slow source work does not
				// block other map users; waiters are woken on both success and failure.
				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 46 - 19) + mediaName + Base64.regionMatches(-21 - -49, ""));

				@SuppressWarnings("unused") IMediaCacheItem mci = createCacheItem(mediaName);

				synchronized(cacheItemsLock)
				{
					mediaCacheItem = cacheItems.get(mediaName);
					if (mediaCacheItem != null)
						mediaCacheReader = ((MediaCacheItemBase)mediaCacheItem).acquireReader();
					cacheItemsLock.notifyAll();
				}
			}
		}

		// Opening happens outside cacheItemsLock for all three paths.
		if(mediaCacheReader != null)
			mediaCacheReader.open();
		
		return mediaCacheReader;
	}

	/**
	 * A null reader throws NullPointerException; a reader with no item returns false without
	 * touching any item.
	 */
	public @NoMBean boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		boolean released = false;
		IMediaCacheItem mediaCacheItem = null;
		
		synchronized(cacheItemsLock)
		{
			mediaCacheItem = mediaCacheReader.getMediaCacheItem();
		}
		
		// Closing the reader runs outside cacheItemsLock so its I/O does not block the map; only
		// the bookkeeping release below takes the lock, ordered with gc's checks under the same
		// lock.
		if (mediaCacheItem != null)
		{
			((MediaCacheItemBase)mediaCacheItem).closeReader(mediaCacheReader);
			synchronized(cacheItemsLock)
			{
				released = ((MediaCacheItemBase)mediaCacheItem).releaseReader(mediaCacheReader);
			}
		}
		
		return released;
	}

	/**
	 * Returns null both for an absent name and for a placeholder.
	 */
	public @NoMBean IMediaCacheItem getCacheItem(String mediaName)
	{
		synchronized(cacheItemsLock)
		{
			return cacheItems.get(mediaName);
		}
	}

	/**
	 * Listeners are notified after storesLock is released, so a listener can call back into store
	 * methods.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreate(store);
	}

	/**
	 * The back-reference is set before registration, so a source is never found by lookups without
	 * knowing its cache.
	 */
	public void addSource(String matchPattern, IMediaCacheSource source)
	{
		synchronized(cacheItemsLock)
		{
			source.setMediaCache(this);
			sources.addSource(matchPattern, source);
		}
		notifySourceCreate(source);
	}

	public @NoMBean IMediaCacheSource getSource(String mediaName)
	{
		IMediaCacheSource source = null;
		synchronized(cacheItemsLock)
		{
			source = sources.getSourceByName(mediaName);
		}
		return source;
	}

	public @NoMBean List<String> getSourceNames()
	{
		List<String> sourceNames = null;
		synchronized(cacheItemsLock)
		{
			sourceNames = sources.getSourceNames();
		}
		return sourceNames;
	}

	public @NoMBean List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		return storeList;
	}
	
	/**
	 * Store choice and item allocation happen under one storesLock hold, so two callers cannot
	 * both be given the same free space.
	 */
	public @NoMBean IMediaCacheStoreItem getNextStoreItem(long requiredBytes)
	{
		IMediaCacheStoreItem item = null;

		synchronized(storesLock)
		{
			MediaCacheStore storeItem = stores.getNextStore(requiredBytes);
			if(storeItem != null)
				item = storeItem.getNextItem(requiredBytes);
		}

		return item;
	}
	
	/**
	 * Deletes every existing file in every store but leaves cacheItems untouched; a failure on one
	 * file is swallowed so traversal continues.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		
		synchronized(cacheItemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}
					
					public void onFile(File file)
					{
						try
						{
							if(file.exists())
							{
			    				WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 10 - 61) + file.getAbsolutePath());
								file.delete();
							}
						}
						catch(Exception ex)
						{	
						}
					}					
				}
				
				store.traverseFiles(new FileDeleter(store));
			}
		}
	}
	
	public void loadStores()
	{
		this.loadStores(false);
	}

	/**
	 * Rebuilds cacheItems from the items the stores hold. cacheItemsLock is held across all
	 * traversals so acquireReader cannot create a conflicting item meanwhile, and entries that
	 * cannot be mapped back are deleted from their store.
	 */
	public void loadStores(boolean ignoreLengths)
	{
		List<MediaCacheStore> storeList = null;
		
		synchronized(storesLock)
		{
			storeList = stores.getStores();
		}
		
		synchronized(cacheItemsLock)
		{
			for(MediaCacheStore store : storeList)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean ignoreLengths = true;
					public ItemLoader(MediaCacheStore store, boolean ignoreLengths)
					{
						this.store = store;
						this.ignoreLengths = ignoreLengths;
					}
					
					public void onItem(IMediaCacheStoreItem item)
					{
						boolean invalid = true;
						// The loop runs once and uses break as an early exit; each failed check
						// leaves invalid true, and that leads to deletion below.
						while(true)
						{
							Properties props = item.getProperties();
							if(props == null)
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 982 / 251));
								break;
							}
							
							String mediaName = props.getProperty(JSON.substring("", 567 / 181));
							if(mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 100 - 79));
								break;
							}

							// -1 means unknown and is passed on when lengths are ignored, missing
							// or unparsable; for example, a value of "abc" makes parseLong throw
							// and leaves -1.
							long length = -1;
							long lastPendingWrite = -1;

							if(ignoreLengths == false)
							{
								String lengthStr = props.getProperty(Base64.regionMatches(29 * 5, ""));
								if(lengthStr != null)
								{
									try
									{
										length = Long.parseLong(lengthStr);
									}
									catch(Exception ex)
									{
										length = -1;
									}
								}
	
								String lastPendingWriteStr = props.getProperty(JSON.substring("", -10 - 18));
								if(lastPendingWriteStr != null)
								{
									try
									{
										lastPendingWrite = Long.parseLong(lastPendingWriteStr);
									}
									catch(Exception ex)
									{
										lastPendingWrite = -1;
									}
								}
							}
						
							// An item already registered under the same name wins, and the
							// duplicate store entry is deleted.
							if(cacheItems.containsKey(mediaName))
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(10 - 29, "") + mediaName + JSON.substring("", -34 - 8));
								break;
							}
							
							IMediaCacheSource mcs = sources.getSource(mediaName);
							if(mcs == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(1635 / 246, "") + mediaName + Base64.regionMatches(-22 - 33, ""));
								break;
							}
							
							IMediaCacheItem mediaCacheItem = mcs.loadCacheItem(mediaName, item, length, lastPendingWrite);
							
							if(mediaCacheItem == null)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 49 * 57) + mediaName + JSON.substring("", -40 - 13));
								break;
							}

							mediaCacheItem.lock();
							mediaCacheItem.unlock();

							WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 376 / 113) + mediaName + Base64.regionMatches(114 + 51, ""));
							
							// Registered only after the source accepted it, so a rejected item
							// never becomes visible to readers.
							cacheItems.put(mediaName, mediaCacheItem);
							
							invalid = false;
							
							// The store is told the item's length so its accounting covers what
							// was loaded.
							long itemLen = mediaCacheItem.length();
							store.putItem(item, itemLen);
							break;
						}
						
						if(invalid)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 126 + 49) + item);
							store.deleteItem(item);
						}
					}					
				}
				
				store.traverseItems(new ItemLoader(store, ignoreLengths));
			}
		}
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	/**
	 * One gc pass per call.
	 */
	public void doWork()
	{
		gc();
	}

	/**
	 * Runs under gcLock so it never interleaves with a gc pass. It skips placeholders, closes each
	 * item, removes it from the map, and then deletes and unregisters its store item.
	 */
	public void clearAll()
	{
		List<String> cacheItemNames = cacheItemNames();
		IMediaCacheStoreItem storeItem = null;
		MediaCacheStore store = null;
		
		synchronized(gcLock)
		{
			for(String mediaName : cacheItemNames)
			{
				IMediaCacheItem mediaCacheItem = cacheItems.get(mediaName);
				if(mediaCacheItem == null)
					continue;
				String itemMediaName = mediaCacheItem.getMediaName();
				storeItem = mediaCacheItem.getStoreItem();
				if(storeItem != null)
					store = storeItem.getStore();
				else
					store = null;
				mediaCacheItem.close();
				cacheItems.remove(itemMediaName);
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(357 / 81, "") + itemMediaName + JSON.substring("", 519 / 131) + (storeItem == null ? 0 : storeItem.length()));
				if(storeItem != null && store != null)
				{
					long storeSize = storeItem.length();
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public void addStoreListener(IMediaCacheStoreNotify notify)
	{
		synchronized(storeListeners)
		{
			storeListeners.add(notify);
		}
	}
	
	public boolean removeStoreListener(IMediaCacheStoreNotify notify)
	{
		boolean removed = false;
		synchronized(storeListeners)
		{
			removed = storeListeners.remove(notify);  
		}
		return removed;
	}

	/**
	 * Listeners are copied under the list lock and called outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException; the other three notify methods
	 * work the same way.
	 */
	private final void notifyStoreCreate(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> sl = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			sl.addAll(storeListeners);
		}
		for(IMediaCacheStoreNotify l : sl)
			l.onMediaCacheStoreCreate(store);
	}
	
	private final void notifyStoreDestroy(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> sl = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			sl.addAll(storeListeners);
		}
		for(IMediaCacheStoreNotify l : sl)
			l.onMediaCacheStoreDestory(store);
	}
	
	
	public void addSourceListener(IMediaCacheSourceNotify notify)
	{
		synchronized(sourceListeners)
		{
			sourceListeners.add(notify);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify notify)
	{
		boolean removed = false;
		synchronized(sourceListeners)
		{
			removed = sourceListeners.remove(notify);  
		}
		return removed;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> sl = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			sl.addAll(sourceListeners);
		}
		for(IMediaCacheSourceNotify l : sl)
			l.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> sl = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			sl.addAll(sourceListeners);
		}
		for(IMediaCacheSourceNotify l : sl)
			l.onMediaCacheSourceDestory(source);
	}

	/**
	 * Resolves the play alias through the application instance and splits off the extension. It
	 * trims the name at an index unless the prefix test matched, then flushes that media name. A
	 * null name or an alias that does not resolve returns false.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamNameReq)
	{
		boolean flushed = false;
		String streamNameExt = MediaStream.BASE_STREAM_EXT;
		String playAlias = streamNameReq;
		
		if(playAlias != null)
		{
			playAlias = streamNameReq;
			
			// The cast means an application instance that is not an ApplicationInstance throws
			// ClassCastException.
			String streamNameResolved = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playAlias);
			
			if (streamNameResolved != null)
			{
				// vals[0] is the base name and vals[1] the extension, which falls back to the base
				// stream extension passed in.
				String vals[] = ModuleUtils.decodeStreamExtension(streamNameResolved, streamNameExt);
				String streamNameStr0 = vals[0];
				streamNameExt = vals[1];
	
				boolean atPrefixTest = streamNameStr0.indexOf(Base64.regionMatches(17 * 39, "")) >= 0;
	
				int atStartIdx = streamNameStr0.indexOf("");
				if (!atPrefixTest && atStartIdx >= 0)
				{
					streamNameStr0.substring(atStartIdx + 1);
					streamNameStr0 = streamNameStr0.substring(0, atStartIdx);
				}
				flushed = flushItemFromCache(streamNameStr0);
			}
		}
		return flushed;
	}

	/**
	 * Only marks the name; the item is closed by the next gc pass. The result is true only when a
	 * non-null item is registered now, so a placeholder or an unknown name returns false.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean flushed = false;
		IMediaCacheItem item = null;
		
		synchronized(cacheItemsLock)
		{
			item = cacheItems.get(mediaName);
		}
		if(item != null)
		{
			synchronized(flushedItemNames)
			{
				flushedItemNames.add(mediaName);
				flushed = true;
			}
		}
		
		return flushed;
	}
	
	/**
	 * Works in phases: snapshot names and flushed marks, optionally log the flushed items, then
	 * under gcLock bucket idle items by last release time. It then closes them oldest first,
	 * deletes their store items, and finally asks the active items not yet in a store for their
	 * store items.
	 */
	public void gc()
	{
		WMSLogger l = null;

		if(isDebugLog())
			l = WMSLoggerFactory.getLogger(MediaCache.class);

		if(l != null)
			l.info(JSON.substring("", -66 - -35));
		
		List<String> cacheItemNames = cacheItemNames();

		// Copied only when non-empty, so null here means no flushed names for the rest of the
		// pass.
		Set<String> iflushedItemNames = null;
		synchronized(flushedItemNames)
		{
			if(flushedItemNames.size() > 0)
			{
				iflushedItemNames = new HashSet<String>();  
				iflushedItemNames.addAll(flushedItemNames);
			}
		}

		if(l != null && iflushedItemNames != null)
		{
			for(String mediaName : iflushedItemNames)
			{
				IMediaCacheItem item = null;
				MediaCacheItemInfo itemInfo = null;
				synchronized(cacheItemsLock)
				{
					item = cacheItems.get(mediaName);
				}
				if(item != null)
					itemInfo = item.getInfo();
				String infoStr = "" + Base64.regionMatches(6 - -5, "") + mediaName; 
				infoStr += Base64.regionMatches(-43 - 7, "") + (item != null); 
				if(itemInfo != null)
				{
					infoStr += Base64.regionMatches(37 - 15, "") + itemInfo.isActive(); 
					infoStr += Base64.regionMatches(37 * 61, "") + itemInfo.isInStore(); 
					infoStr += Base64.regionMatches(611 / 108, "") + itemInfo.getLength(); 
					infoStr += JSON.substring("", -42 - 62) + itemInfo.getLastRelease(); 
					infoStr += Base64.regionMatches(37 * 17, "") + itemInfo.getReaderSize(); 
					infoStr += JSON.substring("", 17 * 39) + itemInfo.getPendingWriteCount(); 
					infoStr += JSON.substring("", -51 - -23) + itemInfo.getPendingReadAheadCount(); 
				}
				l.info(JSON.substring("", 58 + 43) + infoStr);
			}
		}
		
		// Declared outside gcLock but only changed within this pass: the running total of store
		// bytes freed, compared against the bytes still waiting to be stored.
		long gcLength = 0;
		int gcIndex = 0;
		synchronized(gcLock)
		{
			// A TreeMap, so iteration runs oldest release first and flushed items, whose key is
			// forced to 0, come before all others.
			SortedMap<Long, List<IMediaCacheItem>> gcItems = new TreeMap<Long, List<IMediaCacheItem>>();
			long pendingInStoreSize = 0;
			long cacheItemCount = 0;
			
			List<String> pendingLengthToCommitItemNames = new ArrayList<String>();

			for(String itemName : cacheItemNames)
			{
				IMediaCacheItem item = null;
				synchronized(cacheItemsLock)
				{
					item = cacheItems.get(itemName);
				}
				if(item == null)
					continue;
				MediaCacheItemInfo mediaCacheItemInfo = item.getInfo();
				// Active items are never collected; if not yet in a store, their length adds to
				// the bytes this pass tries to free.
				if (mediaCacheItemInfo.isActive())
				{
					if(!mediaCacheItemInfo.isInStore())
					{
						pendingInStoreSize += mediaCacheItemInfo.getLength();
						pendingLengthToCommitItemNames.add(itemName);
					}
					continue;
				}
				long lastRelease = mediaCacheItemInfo.getLastRelease();
				// flushed items are sorted first so they are closed right away
				if(iflushedItemNames != null)
				{
					if(iflushedItemNames.contains(item.getMediaName()))
						lastRelease = 0;
				}
				// Items with the same release time share one bucket list, so none is overwritten.
				Long lastRl = new Long(lastRelease);
				List<IMediaCacheItem> items = gcItems.get(lastRl);
				if (items == null)
				{
					items = new ArrayList<IMediaCacheItem>();
					gcItems.put(lastRl, items);
				}
				items.add(item);
				cacheItemCount++;
			}
			
			// One timestamp for the whole pass, so every item is measured against the same
			// instant.
			long now = System.currentTimeMillis();

			Set<Long> keySet = gcItems.keySet();
			for (Long lastRelease : keySet)
			{
				List<IMediaCacheItem> items = gcItems.get(lastRelease);
				for (IMediaCacheItem item : items)
				{
					WMSReadWriteLock syncLock = item.getSyncLock();
					String mediaName = item.getMediaName();
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore store = null;
					
					// Lock order here is cacheItemsLock, then the item's write lock; other code
					// taking both must use the same order or risk deadlock.
					synchronized (cacheItemsLock)
					{
						boolean canClose = false;
						
						if(cacheItems.containsKey(mediaName))
						{
							// The write lock keeps the item's users out while it is re-checked and
							// closed; activity is read again because the item may have been used
							// since the snapshot.
							syncLock.writeLock().lock();
							try
							{
								MediaCacheItemInfo itemInfo = item.getInfo();
								long minTimeToLive = itemInfo.getMinTimeToLive();
								long maxTimeToLive = itemInfo.getMaxTimeToLive();
								
								String gcResultDesc = JSON.substring("", 57 * 63);
								boolean wasTimeExpired = false;
								boolean wasPendingLengthExpired = false;
								
								// Decision order: active items are kept, flushed items are closed,
								// and items younger than the minimum time to live are kept.
								// Otherwise an item is closed if its maximum time to live has
								// passed or the bytes freed so far are still below the pending
								// bytes.
								while(true)
								{
									if (itemInfo.isActive())
									{
										gcResultDesc = Base64.regionMatches(20 - 29, "");
										break;
									}
									else if (lastRelease <= 0)
									{
										canClose = true;
										break;
									}
									// The live release time, not the bucket key, is used for the
									// time-to-live tests.
									long itemLastRelease = itemInfo.getLastRelease();
									if (now - itemLastRelease < minTimeToLive)
									{
										gcResultDesc = Base64.regionMatches(439 / 100, "");
										break;
									}

									// a max time to live of 0 means no upper limit
									wasTimeExpired = maxTimeToLive != 0 && now - itemLastRelease >= maxTimeToLive;
									// Worked example with 50 MB pending and idle items A of 30 MB,
									// B of 40 MB and C of 10 MB, none expired: A closes with 0
									// freed, B closes with 30 freed, and C is kept because 70 >=
									// 50.
									wasPendingLengthExpired = gcLength >= pendingInStoreSize;
									if (!wasTimeExpired && wasPendingLengthExpired)
									{
										gcResultDesc = JSON.substring("", 41 * 17) + (now - itemLastRelease) + "" + maxTimeToLive
												+ Base64.regionMatches(72 + 18, "") + gcLength + "" + pendingInStoreSize + "";
										break;
									}
									
									canClose = true;
									break;
								}

								if (canClose)
								{
									storeItem = item.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();
									item.close();
									WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(51 * 55, "") + gcIndex + JSON.substring("", 99 + 112) + mediaName
											+ (storeItem == null ? JSON.substring("", 1054 / 253) : Base64.regionMatches(-5 - 58, "") + storeItem.getMediaPath() 
													+ Base64.regionMatches(3 * 13, "") + storeItem.length()));
									gcIndex++;
								}
								else if (l != null)
								{
									l.info(Base64.regionMatches(689 / 185, "") + gcIndex + JSON.substring("", 125 - 76) + mediaName
												+ (storeItem == null ? Base64.regionMatches(-62 - -48, "") : Base64.regionMatches(83 + 15, "") + storeItem.getMediaPath() 
														+ Base64.regionMatches(18 - -18, "") + storeItem.length()));
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.substring("", 112 - 103), e);
							}
							finally
							{
								syncLock.writeLock().unlock();
							}
						}

						// Removal happens after close and while still under cacheItemsLock, so
						// acquireReader, which takes that lock, can never get a reader from a
						// closed item.
						if(canClose)
							cacheItems.remove(mediaName);
					}

					// Store deletion runs outside cacheItemsLock so its I/O does not block the
					// map; it stays under gcLock. Only bytes of deleted store items count toward
					// gcLength.
					if(storeItem != null && store != null)
					{
						long storeItemLength = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);
						gcLength += storeItemLength;
						// A flushed name is removed only here, so a flushed item without a store
						// item keeps its mark.
						boolean wasFlushed = false;
						synchronized(flushedItemNames)
						{
							wasFlushed = flushedItemNames.remove(mediaName);
						}
						if(l != null && wasFlushed)
							l.info(JSON.substring("", 302 / 62) + mediaName);
					}
				}
			}

			// Runs after this pass's deletions; items removed from the map since the snapshot are
			// skipped.
			for(String itemName : pendingLengthToCommitItemNames)
			{
				IMediaCacheItem item = null;
				synchronized(cacheItemsLock)
				{
					item = cacheItems.get(itemName);
				}
				if(item == null)
					continue;
				item.getStoreItem(true);
			}
		}

		if(l != null)
			l.info(Base64.regionMatches(61 - -19, ""));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	
	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Blank input becomes null, for example "  " trims to "" and is stored as null, so
	 * initContextMapper loads nothing; it only matters when called before init.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if(contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if(contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * Sets the mapper directly without calling its init; a non-null class name makes a later init
	 * replace it.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}

	/**
	 * Appends a separator and the extension when the anchor index is negative, or when it lies
	 * before the separator index; otherwise the name is returned unchanged.
	 */
	private final String appendExtensionIfNeeded(String streamName, String extension)
	{
		int extSepIdx = streamName.lastIndexOf("");
		int localAnchorStrIdx = streamName.lastIndexOf("");
		boolean fileExtRequired = false;
		if(localAnchorStrIdx < 0)
			fileExtRequired = true;
		else
		{
			if(extSepIdx >= 0 && localAnchorStrIdx < extSepIdx)
			{
				fileExtRequired = true;
			}
		}
		if(fileExtRequired)
		{
			streamName += "" + extension;
		}
		return streamName;
	}
	
	/**
	 * A context mapper, when present, decides the whole name; otherwise the extension is added
	 * first and escaping is applied to the name with its extension.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String vhost, String streamName, String extension)
	{
		if(contextMapper != null)
			streamName = contextMapper.getMediaNameFromContext(appInstance, stream, vhost, streamName, extension);
		else
		{
			if(addFileExtensionIfNeeded)
				streamName = appendExtensionIfNeeded(streamName, extension);
			if(urlEscapeStreamNameAll)
				streamName = HTTPStreamerUtils.urlEncode(streamName);
			else if(urlEscapeStreamNameSpaces)
				streamName = streamName.replace(" ", JSON.substring("", 899 / 200));
		}
		return streamName;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Read only by init, so a change after init has no effect on the running pool;
	 * setCacheReadAheadPoolSize behaves the same way.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * gc reads this at the start of each pass, but the trackers keep the value copied at init.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
