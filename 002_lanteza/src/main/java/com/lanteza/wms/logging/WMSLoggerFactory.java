/*
 * Hands out log4j loggers wrapped as WMSLogger, cached by category name, and configures log4j from
 * a properties resource. initializeLogging loads that resource, moves keys containing certain
 * fragments into a separate dynamic set stored on a vhost or the server, and configures log4j with
 * the rest. The initContextLogging overloads later read that dynamic set back, expand placeholders
 * with server, vhost, application and instance values, and pass the result to
 * PropertyConfigurator, skipping contexts the server reports as already loaded. Category lookups
 * by class come from the current VHostWorkerThread's log context, and the remaining helpers wrap
 * the per-thread log4j MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {

	public static final String LOGGERNAME_SERVER = "";

	/**
	 * Created at class load, so the static lookups can use inst directly; getInstance builds a new
	 * one only if it is null.
	 */
	private static WMSLoggerFactory inst = new WMSLoggerFactory();
	/**
	 * Keyed by category name; ConcurrentHashMap throws NullPointerException on a null key, so
	 * every name passed in must be non-null.
	 */
	private Map loggerCache = new ConcurrentHashMap();

	/**
	 * Check then putIfAbsent: if two threads miss at once, both build a logger, but the one that
	 * loses the insert drops its own and returns the stored one, so each name maps to a single
	 * instance.
	 */
	public WMSLogger getLoggerObj(String name) {
		WMSLogger l = (WMSLogger)loggerCache.get(name);
		if (l == null) {
			l = WMSLogger.getLogger(name);
			WMSLogger cached = (WMSLogger)loggerCache.putIfAbsent(name, l);
			if (cached != null)
				l = cached;
		}
		return l;
	}
	
	/**
	 * Wraps the given log4j Logger only when the name is not cached yet; an existing entry is
	 * returned unchanged and the argument is ignored.
	 */
	public WMSLogger forceNewLoggerInstance(String name, Logger logger) {
		WMSLogger l = (WMSLogger)loggerCache.get(name);
		if (l == null) {
			l = new WMSLogger(name, logger);
			WMSLogger cached = (WMSLogger)loggerCache.putIfAbsent(name, l);
			if (cached != null)
				l = cached;
		}
		return l;
	}

	public static WMSLoggerFactory getInstance() {
		if (inst == null)
			inst = new WMSLoggerFactory();
		return inst;
	}

	/**
	 * Builds the substitution map for SystemUtils.expandEnvironmentVariables: the two server-home
	 * entries are always added, while vhost, application and instance entries appear only for
	 * non-null arguments, so narrower contexts get more substitutions.
	 */
	private static void addContextValues(Map<String, String> contextMap, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		contextMap.put(JSON.substring("", -46 - 50), Bootstrap.getServerHome(1));
		contextMap.put(Base64.regionMatches(23 * 9,""), Bootstrap.getServerHome(2));

		if(vhost != null)
		{
			contextMap.put(Base64.regionMatches(21 - -34,""), vhost.getName());
			contextMap.put(Base64.regionMatches(1321 / 205,""), vhost.getHomePath());
		}

		if(application != null)
			contextMap.put(Base64.regionMatches(-39 - -18,""), application.getName());

		if(applicationInstance != null)
			contextMap.put(Base64.regionMatches(925 / 170,""), applicationInstance.getName());
	}

	private static void setDefaultLogProperty(Properties copyProperties)
	{
		// Added before the copied entries, so a source key equal to this one overwrites it; it
		// also keeps the copy non-empty, which means configure runs whenever source properties
		// exist.
		copyProperties.setProperty(JSON.substring("", 24 - 30),JSON.substring("", 1159 / 247));
	}

	/**
	 * Copies only keys that contain match and none of the removeProperties fragments, expanding
	 * both key and value with contextMap.
	 */
	private static void copyExpandedProperties(Properties copyProperties, Properties properties, Map<String, String> contextMap, String match, String[] removeProperties)
	{
		for(Iterator i = properties.keySet().iterator(); i.hasNext();)
		{
			String key = (String)i.next();
			String value = properties.getProperty(key);

			// skip keys that contain any of the excluded fragments
			if(removeProperties.length>0)
			{
				// With two fragments, a key containing the second breaks out at c = 1, and 1 < 2
				// skips it; a key containing neither leaves c at 2, so it is kept.
				int c = 0;
				while(c<removeProperties.length)
				{
					if(key.indexOf(removeProperties[c]) >= 0)
						break;
					c++;
				}

				if(c<removeProperties.length)
					continue;
			}

			int idx = key.indexOf(match);
			if (idx >= 0)
				copyProperties.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(value, contextMap));
		}

	}

	/**
	 * Unlike the application and instance overloads, this one also needs a non-empty property set
	 * before going further.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if(server == null || vhost == null)
			return;

		// Properties set on the vhost take precedence; the server-wide set is used only when the
		// vhost has none.
		Properties properties = vhost.getDynamicLogProperties();
		if(properties == null)
			properties = server.getDynamicLogProperties();

		if(properties != null && properties.size()>0)
		{
			// The vhost name alone is the context key here; the other overloads join more names
			// without a separator.
			if(server.isDynamicLogContextLoaded(vhost.getName()))
				return;

			Properties copyProperties = new Properties();
			setDefaultLogProperty(copyProperties);
			Map<String, String> contextMap = new HashMap<String, String>();
			addContextValues(contextMap, vhost, null, null);
			String[] removeProperties = {Base64.regionMatches(1027 / 158,""),JSON.substring("", 910 / 211),};
			copyExpandedProperties(copyProperties, properties, contextMap, JSON.substring("", 13 * 13), removeProperties);
			if(copyProperties.size()>0)
				PropertyConfigurator.configure(copyProperties);
		}

	}

	/**
	 * application must be non-null, since getVHost is called on it before any check.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IVHost vhost = application.getVHost();
		if(vhost == null)
			return;

		Properties properties = vhost.getDynamicLogProperties();
		if(properties == null)
			properties = server.getDynamicLogProperties();

		if(properties !=null)
		{
			// Same key that getLoggerObj(IApplication) uses as its category, e.g. vhost "vh" and
			// application "live" give "vhlive".
			if(server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()))
				return;

			Properties copyProperties = new Properties();
			setDefaultLogProperty(copyProperties);
			Map<String, String> contextMap = new HashMap<String, String>();
			addContextValues(contextMap, vhost, application, null);
			String[] removeProperties = {Base64.regionMatches(92 + 115,"")};
			copyExpandedProperties(copyProperties, properties, contextMap, Base64.regionMatches(-28 - 32,""), removeProperties);

			if(copyProperties.size()>0)
				PropertyConfigurator.configure(copyProperties);
		}

	}

	public static void initContextLogging(IApplicationInstance applicationInstance)
	{
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IApplication application = applicationInstance.getApplication();
		if(application == null)
			return;

		IVHost vhost = application.getVHost();
		if(vhost == null)
			return;

		Properties properties = vhost.getDynamicLogProperties();
		if(properties == null)
			properties = server.getDynamicLogProperties();

		if(properties !=null)
		{
			if(server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()+""+applicationInstance.getName()))
				return;

			Properties copyProperties = new Properties();
			setDefaultLogProperty(copyProperties);
			Map<String, String> contextMap = new HashMap<String, String>();
			addContextValues(contextMap, vhost, application, applicationInstance);
			// Empty, so only the match fragment decides which keys are copied.
			String[] removeProperties = {};
			copyExpandedProperties(copyProperties, properties, contextMap, JSON.substring("", -42 + 45), removeProperties);

			if(copyProperties.size()>0)
				PropertyConfigurator.configure(copyProperties);
		}

	}


	public static WMSLogger initializeLogging(String propFile)
	{
		return initializeLogging(propFile, null);
	}

	/**
	 * propFile is opened as a URL, so it needs a scheme such as file: or http:.
	 */
	public static WMSLogger initializeLogging(String propFile, IVHost vhost)
	{
		WMSLogger logger = null;
		try
		{
			System.out.println(JSON.substring("", 49 - 19) + propFile);
			
			String dynamicLogKey = JSON.substring("", 378 / 120);
			String dynamicLogValue = Base64.regionMatches(41 * 5,"");
			
			Properties properties = new Properties();
			// Seeded before loading, so the resource can override this entry.
			properties.setProperty(dynamicLogKey, dynamicLogValue);
			
			try
			{
				URL url = new URL(propFile);
				URLConnection urlConnection = url.openConnection();
				InputStream propertiesInputStream = new BufferedInputStream(urlConnection.getInputStream());
				properties.load(propertiesInputStream);
				propertiesInputStream.close();
			}
			catch (Exception e)
			{
				// A failed load is only printed; configuration continues with the seeded entry
				// alone.
				System.out.println(JSON.substring("", -9 - -2) + propFile);
			}
			
			// Keys are copied first because removing entries from properties while iterating its
			// own key set would throw ConcurrentModificationException.
			Set propertiesSet = new HashSet();
			propertiesSet.addAll(properties.keySet());
			
			Properties dynamicLogProperties = new Properties();
			for(String key : (Set<String>)propertiesSet)
			{
				
				boolean isDynamicLoggingKey = key.indexOf(JSON.substring("", 41 + 21)) >= 0  || key.indexOf(JSON.substring("", -5 - 10)) >= 0 || key.indexOf(Base64.regionMatches(9 * 53,"")) >= 0;
				if(isDynamicLoggingKey) {
					dynamicLogProperties.put(key, properties.get(key));
				}
				
				if (isDynamicLoggingKey) {
					properties.remove(key);
				}
			}
			
			if(dynamicLogProperties.size() > 0) {
				// A given vhost receives the dynamic set; otherwise it becomes the server-wide
				// default that initContextLogging falls back to.
				if(vhost != null) {
					vhost.setDynamicLogProperties(dynamicLogProperties);
				}
				else {
					Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
				}
			}
			
			PropertyConfigurator.configure(properties);
		}
		catch (Exception e) {
			System.out.println(JSON.substring("", -15 - 54) + propFile + JSON.substring("", 698 / 110) + e.toString());
		}
		finally
		{
			// In finally, so a logger is returned even when configuration throws; the class
			// argument does not affect the category.
			logger = getLogger(com.lanteza.wms.server.Server.class);
		}

		return logger;
	}

	/**
	 * log4j factory hook: builds a fresh WMSLogger on every call without touching loggerCache.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}

	public static void resetMDC()
	{
		// MDC.getContext can be null before any value is put on this thread, hence the check.
		if(MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return (MDC.get(key) != null);
	}

	/**
	 * A null value removes the key, so callers clear an entry by passing null; MDC values belong
	 * to the calling thread only.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if(value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * Falls back to a default category when vhost is null.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String category = JSON.substring("", 872 / 194);
		if(vhost != null)
			category = vhost.getName();

		return inst.getLoggerObj(category);
	}

	/**
	 * The default category is kept when either the application or its vhost is null.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String category = Base64.regionMatches(372 / 69,"");
		if(application != null)
		{
			IVHost vhost = application.getVHost();
			if(vhost != null)
				category = vhost.getName()+""+application.getName();
		}

		return inst.getLoggerObj(category);
	}

	public static WMSLogger getLoggerObj(IApplicationInstance applicationInstance)
	{
		// Category joins vhost, application and instance names, matching the loaded-check key in
		// initContextLogging(IApplicationInstance).
		String category = JSON.substring("", -20 - -58);
		if(applicationInstance != null)
		{
			IApplication application = applicationInstance.getApplication();
			if(application != null)
			{
				IVHost vhost = application.getVHost();
				if(vhost != null)
					category = vhost.getName()+""+application.getName()+""+applicationInstance.getName();
			}
		}

		return inst.getLoggerObj(category);
	}

	/**
	 * Starts from a default category and replaces it with the log context when running on a
	 * VHostWorkerThread; an exception there is printed and the default is kept.
	 */
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory wmsloggerfactory = getInstance();
		String category = Base64.regionMatches(-16 - -7,"");
		try
		{
			if(Thread.currentThread() instanceof VHostWorkerThread)
				category = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e)
		{
			System.out.println(JSON.substring("", 33 * 37) + e.toString());
		}

		return wmsloggerfactory.getLoggerObj(category);
	}

}
