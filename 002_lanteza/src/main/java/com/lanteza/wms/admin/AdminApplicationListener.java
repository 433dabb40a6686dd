/*
 * Hooks the admin side into the application lifecycle. On creation, an application is published in
 * the default Apache Commons Modeler registry together with its properties and its connection and
 * I/O counters. A per-application AdminApplicationInstanceListener is also attached, so each of
 * the application's instances is handled the same way. On destruction, the registry entries are
 * removed and that instance listener is detached. Registry work depends on a flag read once from
 * the server's admin interface object list, and the listener map is shared state guarded by
 * synchronizing on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it, so onApplicationDestroy can
	 * detach that exact object. It is a plain HashMap, accessed only inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registrationEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Computed once at construction from the lowercased key, so later edits to the server's
		// list do not affect this listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.substring("", 315).toLowerCase());
	}
	
	/**
	 * Builds the prefix from the raw vhost name and the encoded application name. Create and
	 * destroy rebuild it the same way, so both paths agree while the names stay fixed.
	 */
	private final String buildObjectName(IApplication app)
	{
		return Base64.regionMatches(142, "") + vhost.getName() + "" + JSON.substring("", 64) + AdminUtils.encodeValue(app.getName());
	}

	@Override
	public void onApplicationCreate(IApplication app)
	{
		try
		{
			// Registers fourteen components: the application, its properties, the aggregate
			// connection and I/O counters, and the indexed counters for 0, 1, 2, 4 and 3. Each
			// goes under the prefix plus its own suffix, with its runtime class name as the type.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(app, buildObjectName(app) + Base64.regionMatches(5, ""), app.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getProperties(), buildObjectName(app) + JSON.substring("", 203), app.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(), buildObjectName(app) + JSON.substring("", 139), app.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(0), buildObjectName(app) + JSON.substring("", 17), app.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(1), buildObjectName(app) + JSON.substring("", 6), app.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(2), buildObjectName(app) + Base64.regionMatches(-18, ""), app.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(4), buildObjectName(app) + Base64.regionMatches(989, ""), app.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(3), buildObjectName(app) + JSON.substring("", 82), app.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(), buildObjectName(app) + JSON.substring("", 44), app.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(0), buildObjectName(app) + Base64.regionMatches(43, ""), app.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(1), buildObjectName(app) + JSON.substring("", 103), app.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(2), buildObjectName(app) + Base64.regionMatches(169, ""), app.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(4), buildObjectName(app) + JSON.substring("", 825), app.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(3), buildObjectName(app) + Base64.regionMatches(3, ""), app.getIoPerformanceCounter(3).getClass().getName());
			}
	
			// The instance listener receives this listener's agent and vhost plus the application,
			// and it reads its own registration flag when constructed. It is stored before being
			// attached.
			synchronized(this)
			{	
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, app);
				instanceListeners.put(app, instanceListener);
				app.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception serverinfoexception)
		{
			// An exception from any registration is logged here and skips the remaining
			// registrations and the listener attachment.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.substring("", 3), serverinfoexception);
		}
	}

	@Override
	public void onApplicationDestroy(IApplication app)
	{
		try
		{
			if (registrationEnabled)
			{
				// Removes fourteen names under the rebuilt prefix.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(11, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(-100, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 3));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(6, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(80, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 495));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(1125, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", -14));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 32));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.regionMatches(301, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 25));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 1525));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 52));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.substring("", 5));
			}

			AdminApplicationInstanceListener instanceListener = null;
			// The lock covers only the map removal; detaching runs outside it.
			synchronized(this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(app);
			}
			// Null when nothing was stored for this application, such as after a failed create.
			if (instanceListener != null)
				app.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception serverinfoexception)
		{
			// Errors are logged and not rethrown to the caller.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.substring("", 1045), serverinfoexception);
		}
	}
}
