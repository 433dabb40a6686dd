/*
 * Exposes a media cache and its parts as managed components in the Apache Commons Modeler
 * registry, and keeps that registry in step as stores and sources come and go. init registers the
 * cache, its performance counter and its two pending-request trackers under names that begin with
 * a shared prefix, then attaches a source notifier and a store notifier. The notifiers register
 * each store (with its write-rate throttler, when it has one) and each source as it is created,
 * and unregister them when it is destroyed. shutdown detaches both notifiers before it unregisters
 * the cache-level components. Registry errors are caught and logged rather than passed to the
 * caller.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Builds each store's component name from the prefix and the store path, URL-encoded so that
	 * characters in the path stay inside one name segment.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String id = MediaCacheAdminMonitor.this.getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(store, id + Base64.regionMatches(4, "") + URLUtils.encodeValue(store.getPath()) + Base64.regionMatches(6, ""), store.getClass().getName());
				
				IBandwidthThrottler brt = store.getWriteRateThrottler();
				// The throttler is optional, so it is registered only when the store has one.
				if (brt != null)
					Registry.getRegistry(null, null).registerComponent(brt, id + JSON.substring("", 4) + URLUtils.encodeValue(store.getPath()) + Base64.regionMatches(893, ""), brt.getClass().getName());
			}
			catch(Exception e)
			{
				// The store and its throttler share one try block, so if the store registration
				// throws, the throttler is not registered either.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(115, ""), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String id = MediaCacheAdminMonitor.this.getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(id + JSON.substring("", 69) + URLUtils.encodeValue(store.getPath()) + Base64.regionMatches(391, ""));
				// Checks for a throttler again when the store is destroyed and unregisters one
				// only if the store still has it.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(id + JSON.substring("", 2) + URLUtils.encodeValue(store.getPath()) + Base64.regionMatches(26, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(259, ""), e);
			}
		}
	}
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String id = MediaCacheAdminMonitor.this.getPrefix();
			try
			{
				// Unlike a store path, the source name goes into the component name without
				// encoding.
				Registry.getRegistry(null, null).registerComponent(source, id + Base64.regionMatches(6, "") + source.getName() + Base64.regionMatches(5, ""), source.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("", 4), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String id = MediaCacheAdminMonitor.this.getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(id + Base64.regionMatches(6, "") + source.getName() + JSON.substring("", 109));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("", 76), e);
			}
		}
	}
	
	/**
	 * Only keeps the cache; nothing is registered until init is called.
	 */
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	// common prefix of the registered component names
	private final String getPrefix()
	{
		return Base64.regionMatches(223, "");
	}
	
	public void init()
	{
		String id = getPrefix();
		
		try
		{
			// All four registrations share one try block, so a failure skips the ones after it.
			// The listeners below are still attached because they come after the catch.
			Registry.getRegistry(null, null).registerComponent(mediaCache, id + Base64.regionMatches(57, ""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), id + Base64.regionMatches(45, ""), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), id + Base64.regionMatches(32, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), id + Base64.regionMatches(3, ""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(4, ""), e);
		}
		
		// Listeners are attached after the cache-level components are registered, so later store
		// and source events are added to the same name tree.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);

		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);

	}
	
	public void shutdown()
	{
		// Detaching the listeners first stops store and source callbacks from registering new
		// components while teardown is running.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String id = getPrefix();

		try
		{
			Registry.getRegistry(null, null).unregisterComponent(id + JSON.substring("", 5));
			Registry.getRegistry(null, null).unregisterComponent(id + Base64.regionMatches(69, ""));
			Registry.getRegistry(null, null).unregisterComponent(id + JSON.substring("", 2961));
			Registry.getRegistry(null, null).unregisterComponent(id + Base64.regionMatches(5, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(3, ""), e);
		}
	}

}
