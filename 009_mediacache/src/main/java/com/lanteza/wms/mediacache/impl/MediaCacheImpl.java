/*
 * Starts and stops one media cache at server, virtual-host or application scope, and lets other
 * code find the cache for a scope. start picks the scope from whichever arguments are non-null. It
 * loads configuration from a file under a home path or from the bootstrap config URL, then builds
 * the cache, its admin monitor and its stores. Only if at least one store directory exists does it
 * register sources, reload or clear the stores, start a daemon worker and publish the cache in a
 * scope's properties. The static getMediaCache overloads read those properties back, falling back
 * from narrower to wider scopes, and stop relies on the fields start filled in.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";

	private MediaCache cache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private String logPrefix = "";

	/**
	 * With no instance, only the server-wide properties are searched.
	 */
	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}

	public static MediaCache getMediaCache(IVHost vhost)
	{
		return getMediaCache(vhost, false);
	}
	
	/**
	 * Checks the host's properties first, then the server's unless ignoreDefaultServerCache is
	 * true, and returns null when neither holds a cache. A null vhost skips straight to the server
	 * lookup, or returns null if that fallback is disabled.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean ignoreDefaultServerCache)
	{
		MediaCache mediaCache = null;

		if (mediaCache == null && vhost != null)
		{
			mediaCache = (MediaCache)vhost.getProperties().get(com.lanteza.util.Base64.regionMatches(-40 ,""));
		}
		if (!ignoreDefaultServerCache && mediaCache == null)
		{
			mediaCache = (MediaCache)Server.getInstance().getProperties().get(com.lanteza.util.JSON.substring("", 33));
		}

		return mediaCache;
	}			

    public static MediaCache getMediaCache(IApplicationInstance appInstance)
    {
    	return getMediaCache(appInstance, false);
    }

    /**
     * Searches the application, then the instance's virtual host, then the server, stopping at the
     * first non-null hit; with ignoreDefaultAppAndServerCache true only the application is tried.
     * A null appInstance leaves only the server lookup, which is how getMediaCache() reads server
     * properties alone.
     */
    public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean ignoreDefaultAppAndServerCache)
    {
    	MediaCache mediaCache = null;

    	if (mediaCache == null && appInstance != null)
    		mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(com.lanteza.util.Base64.regionMatches(22,""));
    	if (!ignoreDefaultAppAndServerCache)
    	{
    		if (mediaCache == null && appInstance != null)
	    		mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(com.lanteza.util.JSON.substring("", 6));
	    	if (mediaCache == null)
	    		mediaCache = (MediaCache)Server.getInstance().getProperties().get(com.lanteza.util.Base64.regionMatches(235,""));
    	}

    	return mediaCache;
    }
	
	/**
	 * Prefers a local file built from the level-2 server home and two fixed path parts. Only when
	 * that file is absent does it fall back to the bootstrap config URL with an extra encoded
	 * query parameter. With neither available it logs an error and leaves mediaCacheConfig
	 * unchanged, so start continues with whatever that config already holds.
	 */
	private final void loadServerConfig(MediaCacheConfig mediaCacheConfig)
	{
		String configURL = Bootstrap.getConfigURL();
		String wowzaPath = Bootstrap.getServerHome(2);
		String httpPath = wowzaPath+File.separatorChar+com.lanteza.util.JSON.substring("", 3)+File.separatorChar+com.lanteza.util.Base64.regionMatches(201, "");
        if (new File(httpPath).exists())
        {
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig,URLUtils.pathToFileURL(httpPath));
        }
        else if (configURL != null)
        {
    		configURL = URLUtils.appendParamsToUrl(configURL,com.lanteza.util.JSON.substring("", 21)+URLUtils.encodeValue(com.lanteza.util.JSON.substring("", 71)));
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig, configURL);
        }
        else
        {
        	WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.Base64.regionMatches(92, "")+httpPath);
        }
	}
	
	/**
	 * Only reports whether a host config source is available, without loading it. It returns true
	 * when the file under the host home path exists, or whenever a bootstrap config URL is set,
	 * whether or not that URL serves anything for this host.
	 */
	static boolean hasHostConfig(IVHost vhost)
	{
		boolean ret = false;

		String configURL = Bootstrap.getConfigURL();
		String wowzaPath = vhost.getHomePath();
		String httpPath = wowzaPath+File.separatorChar+com.lanteza.util.JSON.substring("", 3)+File.separatorChar+com.lanteza.util.JSON.substring("", 5);
        if (new File(httpPath).exists())
        {
        	ret = true;
        }
        else if (configURL != null)
        {
        	ret = true;
        }
        
        return ret;
	}

	/**
	 * Uses the same file-then-URL fallback as loadServerConfig but rooted at the host home path;
	 * the URL request carries the encoded host name plus a second fixed encoded value.
	 */
	private final void loadHostConfig(MediaCacheConfig mediaCacheConfig, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();
		String wowzaPath = vhost.getHomePath();
		String httpPath = wowzaPath+File.separatorChar+com.lanteza.util.Base64.regionMatches(6, "")+File.separatorChar+com.lanteza.util.Base64.regionMatches(56, "");
        if (new File(httpPath).exists())
        {
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig, URLUtils.pathToFileURL(httpPath));
        }
        else if (configURL != null)
        {
    		configURL = URLUtils.appendParamsToUrl(configURL,com.lanteza.util.JSON.substring("", 437)+URLUtils.encodeValue(vhost.getName())+com.lanteza.util.JSON.substring("", 77)+URLUtils.encodeValue(com.lanteza.util.Base64.regionMatches(105, "")));
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig, configURL);
        }
        else
        {
        	WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.Base64.regionMatches(121, "")+httpPath);
        }
	}
	
	/**
	 * Looks for a file in a folder named after the application under the host home path, so every
	 * instance of one application reads the same file. The URL fallback encodes the host name, a
	 * fixed value and the application name.
	 */
	private final void loadApplicationConfig(MediaCacheConfig mediaCacheConfig, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURL = Bootstrap.getConfigURL();
		String wowzaPath = vhost.getHomePath();
		String httpPath = wowzaPath+File.separatorChar+com.lanteza.util.Base64.regionMatches(143, "")+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+com.lanteza.util.Base64.regionMatches(12, "");
        if (new File(httpPath).exists())
        {
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig, URLUtils.pathToFileURL(httpPath));
        }
        else if (configURL != null)
        {
    		configURL = URLUtils.appendParamsToUrl(configURL,com.lanteza.util.JSON.substring("", 9)+URLUtils.encodeValue(vhost.getName())+com.lanteza.util.Base64.regionMatches(3,"")+URLUtils.encodeValue(com.lanteza.util.Base64.regionMatches(108,""))+com.lanteza.util.Base64.regionMatches(-43,"")+URLUtils.encodeValue(appInstance.getApplication().getName()));
        	MediaCacheUtils.loadConfigFile(mediaCacheConfig, configURL);
        }
        else
        {
        	WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.JSON.substring("", 6)+httpPath);
        }
	}

	/**
	 * Server scope: both arguments are null.
	 */
	public void start()
	{
		start(null, null);
	}

	/**
	 * appInstance must not be null, since its host is read before delegating.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vHost)
	{
		start(vHost, null);
	}

	
	/**
	 * An appInstance requires a non-null vHost. The log prefix reads vHost.getName() before the
	 * try block, so a null host would throw out of start instead of being logged.
	 */
	public void start(IVHost vHost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;
		// logger stays null unless debug logging is enabled, and is used only to decide whether to
		// dump the loaded config.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener2.class);

		IServer server = Server.getInstance();
		IApplication application = null;

		if (appInstance != null)
			application = appInstance.getApplication();
		
		this.vHost = vHost;
		this.application = application;
		this.appInstance = appInstance;
		
		// The prefix names the host, plus the instance context at application scope. It tags the
		// log lines, the admin monitor and the worker thread name.
		this.logPrefix = "";			
		
		if (appInstance != null)
		{
			this.logPrefix += ""+vHost.getName()+""+appInstance.getContextStr();
		}
		else if (vHost != null)
		{
			this.logPrefix += ""+vHost.getName();
		}

		try
		{
			// Exactly one config loader runs, chosen by the narrowest scope given.
			if (appInstance != null)
				loadApplicationConfig(config,appInstance);
			else if (vHost != null)
				loadHostConfig(config,vHost);
			else
				loadServerConfig(config);
			
			// Holds the variables substituted into store paths and source base paths below. Server
			// home at two levels is always set; host name and home path are added for host or
			// application scope, and application and instance names for application scope.
			Map<String,String>vars = new HashMap<String,String>();
			vars.put(com.lanteza.util.Base64.regionMatches(27, ""), Bootstrap.getServerHome(2));
			vars.put(com.lanteza.util.JSON.substring("", 3), Bootstrap.getServerHome(1));
			
			if (vHost != null)
			{
				vars.put(com.lanteza.util.Base64.regionMatches(3087, ""), vHost.getName());
				vars.put(com.lanteza.util.JSON.substring("",119), vHost.getHomePath());
			}

			if (appInstance != null)
			{
				vars.put(com.lanteza.util.Base64.regionMatches(15,""), appInstance.getApplication().getName());
				vars.put(com.lanteza.util.Base64.regionMatches(3,""), appInstance.getName());
			}

			if (logger != null)
			{
				config.log();
			}

			// Properties of the chosen scope. Only the host and server branches publish into it,
			// since application scope publishes into the application's properties instead.
			WMSProperties properties = server.getProperties();

			if (appInstance != null)
				properties = appInstance.getProperties();
			else if  (vHost != null)
				properties = vHost.getProperties();

			// The cache is configured and initialised before the monitor wraps it and before any
			// store is added, so stores join an already initialised cache.
			cache = new MediaCache();
			config.configureMediaCache(cache);
			cache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(cache);
			adminMonitor.setPostFix(this.logPrefix);
			adminMonitor.init();
			
			// Pending request sizes are divided by 1024*1024 with integer division, so a value of
			// 3,000,000 is logged as 2.
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.Base64.regionMatches(441, "")+this.logPrefix+com.lanteza.util.Base64.regionMatches(1,"")+cache.getCacheWriterPoolSize()+""+cache.getCacheReadAheadPoolSize());
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("",191)+this.logPrefix+com.lanteza.util.JSON.substring("",23)+(cache.getMaxPendingWriteRequestSize()/(1024*1024))+com.lanteza.util.Base64.regionMatches(4,"")+(cache.getMaxPendingReadAheadRequestSize()/(1024*1024))+"");
			
			int storeCount = 0;
			
			// Each store's path is expanded with vars and written back into the config item, which
			// is then copied into a new MediaCacheStore.
			for(MediaCacheConfigStoreItem storeItem : config.getStoreList().getItems())
			{
				storeItem.setPath(SystemUtils.expandEnvironmentVariables(storeItem.getPath(), vars));
				MediaCacheStore store = new MediaCacheStore();
				storeItem.configureMediaCacheStore(store);
				String storePath = store.getPath();
				File storePathObj = new File(storePath);
				// A missing directory is created. mkdirs signals failure by returning false, and
				// only thrown exceptions reach the catch, so the exists check below decides the
				// outcome either way.
				if (storePathObj.exists() == false)
				{
					try
					{
						storePathObj.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.JSON.substring("", 35)+logPrefix+com.lanteza.util.Base64.regionMatches(5,"")+storePath+com.lanteza.util.JSON.substring("", -106), e);
					}
				}
				// Only stores whose directory exists at this point are initialised, folders first
				// and then the store, added to the cache and counted; the others are skipped with
				// a warning.
				if (storePathObj.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("", 5)+logPrefix+com.lanteza.util.Base64.regionMatches(-76,"")+storePath+com.lanteza.util.JSON.substring("", 65)+store.getMaxSize());
					store.initFolders();
					store.init();
					cache.addStore(store);
					storeCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(com.lanteza.util.JSON.substring("", 4)+logPrefix+com.lanteza.util.Base64.regionMatches(561,"")+storePath);
				}
			}
			
			// With no usable store, no sources are registered, no worker starts and nothing is
			// published, even though the cache and monitor were already created and initialised.
			if (storeCount > 0)
			{
				// Each source's base path is expanded with the same vars, then copied into a
				// MediaCacheSourceBasic that is added under its key.
				MediaCacheConfigSourceList configSourceList = config.getSourceList();
				Set<String>sourceKeySet = configSourceList.getItems().keySet();
				for(String source : sourceKeySet)
				{
					MediaCacheConfigSourceItem configSource = configSourceList.getSource(source);
					configSource.setBasePath(SystemUtils.expandEnvironmentVariables(configSource.getBasePath(),vars));
					MediaCacheSourceBasic msource = new MediaCacheSourceBasic();
					configSource.configureMediaCacheSource(msource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("",2565)+logPrefix+com.lanteza.util.Base64.regionMatches(-87,"")+source+com.lanteza.util.Base64.regionMatches(3339,"")+msource.getPrefix()+com.lanteza.util.Base64.regionMatches(4,"")+msource.getSourcePath());
					cache.addSource(source, msource);
				}
				
				// At start the stores are either reloaded, optionally verifying against their
				// sources, or cleared. A failure in either is logged and start still goes on to
				// launch the worker.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("",167)+logPrefix+com.lanteza.util.Base64.regionMatches(5,"")+config.isOnStartReloadCacheVerifySource()+com.lanteza.util.Base64.regionMatches(19,""));
					try
					{
						cache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.Base64.regionMatches(5,"")+logPrefix+com.lanteza.util.JSON.substring("",-79), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.Base64.regionMatches(705,"")+logPrefix+com.lanteza.util.JSON.substring("", 4));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.Base64.regionMatches(525,"")+logPrefix+com.lanteza.util.Base64.regionMatches((14+21)/7,""));
					try
					{
						cache.clearStores();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.Base64.regionMatches(2091,"")+logPrefix+com.lanteza.util.Base64.regionMatches(5,""), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("",63)+logPrefix+com.lanteza.util.JSON.substring("", 5));
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.Base64.regionMatches(87,"")+logPrefix+com.lanteza.util.JSON.substring("",-120));
				// The worker is a daemon thread, so it does not keep the JVM alive; stop ends it
				// through quit.
				worker = new MediaCacheWorker(cache);
				worker.setName(com.lanteza.util.Base64.regionMatches(52,"") + logPrefix);
				worker.setDaemon(true);
				worker.start();
				
				// Application scope publishes into the application's properties, which its
				// instances share and which the instance lookup searches first. Host and server
				// scope use the properties chosen above.
				if (appInstance != null)
				{
					((IApplicationInstance)appInstance).getApplication().getProperties().setProperty(com.lanteza.util.JSON.substring("", -(25/5-6)*7-4), cache);
				}
				else
				{
					properties.setProperty(com.lanteza.util.Base64.regionMatches(1665,""), cache);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).warn(com.lanteza.util.JSON.substring("",6)+logPrefix+com.lanteza.util.Base64.regionMatches(17,""));
			}

			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.JSON.substring("",5)+logPrefix+com.lanteza.util.JSON.substring("",5));
		}
		catch (Exception e) 
		{
			// Any exception, including one from config loading or store setup, is logged here, and
			// the fields set so far stay in place.
			WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).error(com.lanteza.util.Base64.regionMatches(119,"")+logPrefix+com.lanteza.util.JSON.substring("", 57), e);
		}
	}
	

	/**
	 * Must follow a start that got as far as creating the cache; otherwise cache or adminMonitor
	 * is null and shutdown throws NullPointerException. The worker is stopped before the cache
	 * shuts down.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).info(com.lanteza.util.Base64.regionMatches(2891,"")+logPrefix+com.lanteza.util.JSON.substring("", 1457));

		if (worker != null)
			worker.quit();
		worker = null;

		cache.shutdown();
		adminMonitor.shutdown();
	}
}
