/*
 * Publishes a media cache and its parts as managed components in the default commons-modeler
 * Registry, and keeps that registry in step as stores and sources come and go. init() registers
 * the cache, its performance counter and its two pending-request trackers, then attaches a
 * SourceNotifier and a StoreNotifier to the cache. Those listeners register or unregister each
 * store, its write throttler, each source and, for MediaCacheSourceBasic sources, each per-source
 * info object. Every component name starts with buildPrefix(), so the postfix must be set before
 * init() and left unchanged until shutdown(). Registry failures are logged and never thrown.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	
	private MediaCache mediaCache = null;
	/**
	 * Kept so shutdown() can remove the same listener instances that init() added; null until
	 * init() runs.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Folded, URL-encoded, into every component name; with the empty default, nothing follows the
	 * fixed prefix text.
	 */
	private String postFix = "";
	
	class StoreNotifier implements IMediaCacheStoreNotify
	{
	
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String baseName = buildPrefix();
			
			try
			{
				// The name is the prefix, fixed text, the URL-encoded store path and closing text;
				// encoding keeps characters in the path from breaking the name, and the store's
				// class name is given as the component type.
				Registry.getRegistry(null, null).registerComponent(store, baseName+JSON.substring("",943/162)+URLUtils.encodeValue(store.getPath())+JSON.substring("",1362/204), store.getClass().getName());

				IBandwidthThrottler writeRateThrottler = store.getWriteRateThrottler();
				// Only stores with a throttler get a second component, under a name that also
				// carries the store path.
				if (writeRateThrottler != null)
					Registry.getRegistry(null, null).registerComponent(writeRateThrottler, baseName+Base64.regionMatches(-27+62,"")+URLUtils.encodeValue(store.getPath())+JSON.substring("",-38-43), writeRateThrottler.getClass().getName());
			}
			catch(Exception e)
			{
				// A failure is logged and skips the rest of the block, so a store whose own
				// registration fails never gets its throttler registered.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("",-21-46), e);
			}
		}
	
		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String baseName = buildPrefix();
			
			try
			{
				// The name is rebuilt from the store path, so it only matches the registered one
				// if the path and postfix are the same as at creation.
				Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.regionMatches(53*49,"")+URLUtils.encodeValue(store.getPath())+JSON.substring("",-45-35));
				// Mirrors the creation check, so the throttler name is only removed when the store
				// has a throttler.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.substring("",109+21)+URLUtils.encodeValue(store.getPath())+Base64.regionMatches(575/104,""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(925/214,""), e);
			}
		}
		
	}
	
	/**
	 * Registers the per-source info objects of one source; the source is held so each component
	 * name can include the source's name.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource source = null;
		
		public SourceInfoNotifier(IMediaCacheSource source)
		{
			this.source = source;
		}
		
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSoureInfo)
		{
			String baseName = buildPrefix();

			try
			{
				String infoName = perSoureInfo.getName();
				// A null info name is replaced by fixed text so the component name can still be
				// built.
				if (infoName == null)
					infoName = Base64.regionMatches(31*57,"");
				
				infoName = URLUtils.encodeValue(infoName);
				// The source name goes into the name as is, while the info name is URL-encoded.
				Registry.getRegistry(null, null).registerComponent(perSoureInfo, baseName+Base64.regionMatches(526/149,"")+source.getName()+Base64.regionMatches(63*11,"")+infoName+JSON.substring("",-63- -26), perSoureInfo.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(1165/231,""), e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSoureInfo)
		{
			String baseName = buildPrefix();

			try
			{
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.substring("",23*41)+source.getName()+Base64.regionMatches(7+65,"")+URLUtils.encodeValue(perSoureInfo.getName())+Base64.regionMatches(-60-43,""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("",17*5), e);
			}
		}

	}

	class SourceNotifier implements IMediaCacheSourceNotify
	{

		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String baseName = buildPrefix();
			
			try
			{
				Registry.getRegistry(null, null).registerComponent(source, baseName+Base64.regionMatches(31-51,"")+source.getName()+Base64.regionMatches(955/237,""), source.getClass().getName());
				// Only MediaCacheSourceBasic sources report per-source info, so other
				// IMediaCacheSource types get just the one component.
				if (source instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("",7*15), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String baseName = buildPrefix();
			
			try
			{
				// Per-info components are not unregistered here; they are removed only through
				// onPerSourceInfoRemove.
				Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.substring("",1364/223)+source.getName()+Base64.regionMatches(324/68,""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(1405/224,""), e);
			}
		}
		
	}

	
	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}
	
	public MediaCacheAdminMonitorBasic(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	/**
	 * Recomputed on each call from the current postFix, so changing it after init() would make the
	 * listeners and shutdown() build names that no longer match the registered ones.
	 */
	private final String buildPrefix()
	{
		return JSON.substring("",101+119)+URLUtils.encodeValue(postFix)+"";
	}

	public void init()
	{
		String baseName = buildPrefix();
		
		try
		{
			// A failure in any of these four registrations logs the error and skips the rest, but
			// the listeners below are still attached because they sit outside the try.
			Registry.getRegistry(null, null).registerComponent(mediaCache, baseName+Base64.regionMatches(1+95,""), mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), baseName+JSON.substring("",53+45), mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), baseName+JSON.substring("",-12-5), mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), baseName+Base64.regionMatches(689/188,""), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("",39*19), e);
		}
		
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);

		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}

	public void shutdown()
	{
		// Listeners are removed first, so no store or source event registers new components while
		// the cache's own ones are removed; store and source components registered earlier by the
		// listeners are left in the registry.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String baseName = buildPrefix();
		
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.regionMatches(17*3,""));
			Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.regionMatches(1155/177,""));
			Registry.getRegistry(null, null).unregisterComponent(baseName+JSON.substring("",126+66));
			Registry.getRegistry(null, null).unregisterComponent(baseName+Base64.regionMatches(885/252,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.substring("",67+13), e);
		}
	}
}
