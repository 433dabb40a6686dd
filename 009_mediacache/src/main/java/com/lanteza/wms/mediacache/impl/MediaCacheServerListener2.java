/*
 * Builds the media cache when the server starts and tears it down when shutdown begins.
 * Configuration comes from an override file under the server home if that file exists, otherwise
 * from the bootstrap config URL with parameters appended, otherwise it is only logged as missing.
 * onServerInit then sets up the cache and admin monitor and adds each store whose directory exists
 * or can be created. Only if at least one store was added does it register sources, clear the
 * stores, start the daemon worker and publish the cache as a server property. The mediaCache,
 * adminMonitor and worker fields set there are the ones onServerShutdownStart stops.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Set;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";

	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
	
	private MediaCacheWorker worker = null;

	public MediaCacheServerListener2()
	{
	}
	
	/**
	 * Fills the given config in place, and the first source found wins. An existing override file
	 * beats the config URL, and when neither is available nothing is loaded, so the config keeps
	 * whatever defaults it was constructed with.
	 */
	private final void loadConfig(MediaCacheConfig mediaCacheConfig)
	{
		String configURL = Bootstrap.getConfigURL();
		String baseConfigURL = Bootstrap.getServerHome(2);
		String overrideFile = baseConfigURL + File.separatorChar + Base64.regionMatches(940/241, "") + File.separatorChar + Base64.regionMatches(284/49, "");
		File fileCheck = new File(overrideFile);
		if (fileCheck.exists())
			MediaCacheUtils.loadConfigFile(mediaCacheConfig,URLUtils.pathToFileURL(overrideFile));
		else if (configURL != null)
			MediaCacheUtils.loadConfigFile(mediaCacheConfig,URLUtils.appendParamsToUrl(configURL, JSON.substring("", 59*5) + URLUtils.encodeValue(Base64.regionMatches(35*39, ""))));
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(JSON.substring("", 754/234)+overrideFile);
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(41*35, ""));
		
		// Holds a logger only when debug logging is enabled; it serves purely as a flag deciding
		// whether the loaded configuration is logged.
		WMSLogger debugLog = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).isDebugEnabled())
			debugLog = WMSLoggerFactory.getLogger(MediaCacheServerListener2.class);
		
		try
		{
			loadConfig(mediaCacheConfig);
			
			if (debugLog != null)
				mediaCacheConfig.log();

			mediaCache = new MediaCache();
			mediaCacheConfig.configureMediaCache(mediaCache);
			
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();


			// Counts stores whose directory was usable; everything after the loop depends on this
			// being at least one.
			int storeOK = 0;
			for(MediaCacheConfigStoreItem storeItem : mediaCacheConfig.getStoreList().getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);
				
				String storePath = store.getPath();
				File storeFile = new File(storePath);
				

				if(!storeFile.exists())
				{
					try
					{
						// File.mkdirs reports failure by returning false rather than throwing, so
						// the exists() check below is what actually decides whether the store is
						// used.
						storeFile.mkdirs();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.regionMatches(19+113, "") +storePath + Base64.regionMatches(39 - -25, ""),e);
					}
				}
				
				// A store is initialized and added only when its directory is present after the
				// creation attempt; otherwise it is skipped with a warning.
				if(storeFile.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(-23-31, "")+storePath+Base64.regionMatches(45*7, "")+store.getMaxSize());
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeOK++;
				}
				else
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(JSON.substring("", 1314/223)+storePath);
			}
			
			// With zero usable stores, no sources are registered, no worker starts and the cache
			// is not published on the server.
			if (storeOK > 0)
			{
				MediaCacheConfigSourceList sourceList = mediaCacheConfig.getSourceList();
				Set<String> sources = sourceList.getItems().keySet();
				for(String sourceName : sources)
				{
					MediaCacheConfigSourceItem sourceItem = sourceList.getSource(sourceName);
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					sourceItem.configureMediaCacheSource(source);
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(55 - 41, "")+sourceName+Base64.regionMatches(379/81, "")+source.getPrefix()+Base64.regionMatches(39*39, "")+source.getSourcePath());
					mediaCache.addSource(sourceName, source);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(39 + 33, ""));
				
				try
				{
					// Runs after all sources are registered; a failure here is logged and startup
					// still continues to the worker.
					mediaCache.clearStores();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(Base64.regionMatches(99-81, ""),e);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(50 - 49, ""));
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(28 - -36, ""));

				
				// initialize the worker
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(Base64.regionMatches(442/103, ""));
				// A daemon thread, so the worker alone does not keep the JVM running.
				worker.setDaemon(true);
				worker.start();
				
			    // Publishing happens last, so other code reading this server property only ever
			    // sees a cache that already has stores, sources and a running worker.
			    server.getProperties().setProperty(JSON.substring("", 21*63), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(JSON.substring("", 212/49));
			}
		}
		catch (Exception e)
		{
			// Any failure during setup is logged and not rethrown, so the server keeps starting;
			// fields assigned before the failure stay set.
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(JSON.substring("", 124-107), e);
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(Base64.regionMatches(8-(-39), ""));
		// worker is still null when init stopped before the worker step, such as when no store was
		// usable.
		if (worker != null)
			worker.quit();
		worker = null;
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
