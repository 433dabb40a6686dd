/*
 * Mirrors each application instance into the admin side. When an instance is created, it is
 * published in the default Apache Commons Modeler registry together with its properties, its
 * connection and I/O counters and its media caster stream manager, and five admin listeners are
 * attached to it. Each listener is also kept in a map keyed by the instance, so that on destroy
 * the same objects can be detached once the registry entries are removed. Registry work runs only
 * when the server's admin interface object list enables it, but listener wiring runs either way.
 * The maps are shared state, guarded by synchronizing on this listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	/**
	 * Context passed unchanged to every admin listener this class creates; set once by the
	 * constructor.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * There is one map per listener kind, each keyed by application instance, and the stored value
	 * is the exact object later removed from that instance. These are plain HashMaps, so every
	 * access goes through synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The initial true is always replaced by the constructor's check.
	 */
	private boolean registrationEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Decided once per listener, so a later change to the server's admin interface object list
		// does not affect instances handled here. The key is lowercased before the contains test,
		// so only a lowercase list entry can match.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(154, "").toLowerCase());
	}
	
	/**
	 * Joins the vhost name, the application name and the instance name with helper-supplied
	 * separators; only the application and instance names pass through AdminUtils.encodeValue. The
	 * prefix is rebuilt on every call, so create and destroy produce the same prefix as long as
	 * those names stay unchanged.
	 */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		return JSON.substring("", 289) + vhost.getName() + "" + Base64.regionMatches(2115, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.substring("", 3) + 
			AdminUtils.encodeValue(appInstance.getName());
	}

	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// Registers fifteen components: the instance, its properties, the aggregate connection
			// and I/O counters, the indexed counters for 0, 1, 2, 4 and 3, and the media caster
			// stream manager. Each goes under the prefix plus its own suffix.
			if (registrationEnabled)
			{
				// The third argument, the runtime class name of the registered object, is the
				// component type given to the registry.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + Base64.regionMatches(5, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + JSON.substring("", 161), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + Base64.regionMatches(106, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + Base64.regionMatches(59, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + Base64.regionMatches(6, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + JSON.substring("", -26), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + Base64.regionMatches(-18, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + JSON.substring("", 27), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + JSON.substring("", 6), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + Base64.regionMatches(891, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + JSON.substring("", 63), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + Base64.regionMatches(-25, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + JSON.substring("", 73), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + Base64.regionMatches(6, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + JSON.substring("", 63), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// The handler below wraps both phases, so an exception from any registration skips
			// this wiring and leaves the instance with no admin listeners.
			synchronized(this)
			{	
				AdminClientListener aListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				// Each listener is stored before it is attached, so once attached it can always be
				// found by the destroy path.
				clientListeners.put(appInstance, aListener);
				appInstance.addClientListener(aListener);
				
				AdminMediaStreamListener mListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mListener);
				appInstance.addMediaStreamListener(mListener);
				
				AdminSharedObjectListener sListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sListener);
		        // The shared object listener is attached twice, once with each flag value, and
		        // destroy removes it with both values too.
		        appInstance.addSharedObjectListener(sListener, false);
		        appInstance.addSharedObjectListener(sListener, true);
		        
		        AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
		        moduleListeners.put(appInstance, moduleListener);
		        appInstance.addModuleListener(moduleListener);
		        
		        AdminMediaCasterListener mediaCasterlistener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
		        mediaCasterListeners.put(appInstance, mediaCasterlistener);
		        appInstance.addMediaCasterListener(mediaCasterlistener);
			}
		}
		catch (Exception serverinfoexception)
		{
			// Failures are logged and not rethrown, so the caller sees no exception.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.substring("", 405), serverinfoexception);
		}
	}

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// Unregisters fifteen names under the prefix rebuilt from the current vhost,
			// application and instance names.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", 3));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(183, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", -56));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", 3));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", -12));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", 483));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(43, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", 140));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(6, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(-32, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.substring("", 177));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.regionMatches(455, ""));
			}

			AdminClientListener aListener = null;
			AdminMediaStreamListener mListener = null;
			AdminSharedObjectListener sListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterlistener = null;
			
			// Only the map removals run under the lock; detaching happens afterwards, outside it,
			// using the listeners taken out here.
			synchronized(this)
			{
				aListener = (AdminClientListener)clientListeners.remove(appInstance);
				mListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterlistener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null means nothing was stored for this instance, for example after a create that
			// failed before wiring, so there is nothing to detach.
			if (aListener != null)
				appInstance.removeClientListener(aListener);
			
			if (mListener != null)
				appInstance.removeMediaStreamListener(mListener);

			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);

			if (mediaCasterlistener != null)
				appInstance.removeMediaCasterListener(mediaCasterlistener);
			
			if (sListener != null)
			{
		        appInstance.removeSharedObjectListener(sListener, false);
		        appInstance.removeSharedObjectListener(sListener, true);
			}
		}
		catch (Exception serverinfoexception)
		{
			// As on create, an exception is only logged; anything after the failing step stays
			// registered or attached.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.regionMatches(10, ""), serverinfoexception);
		}
	}
}
