/*
 * Exposes loaded modules to the admin interface by registering each module item in the Commons
 * Modeler JMX registry, plus its module instance when one exists. Unloading unregisters names
 * built the same way. Names combine the vhost name, the encoded application and instance names and
 * the module item's name. Whether anything is done is fixed at construction from the server's
 * admin object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public final static String MODULE_OBJECTNAME = "";
	public final static String MODULE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// check if we should be adding module objects
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(-44 - -2, "").toLowerCase());
	}
	
	/**
	 * The vhost and module names are appended without encoding; only the application and instance
	 * names go through AdminUtils.encodeValue.
	 */
	private final String buildModuleObjectName(ModuleItem item)
	{
		String objectName = JSON.substring("", 11 - -3);
		objectName+=vhost.getName()+MODULE_FILTERNAME;
		objectName+=JSON.substring("", 89 + 53)+AdminUtils.encodeValue(application.getName())+MODULE_FILTERNAME;
		objectName+=Base64.regionMatches(1241 / 191, "")+AdminUtils.encodeValue(applicationInstance.getName())+MODULE_FILTERNAME;
		objectName+=JSON.substring("", 74 + 22)+item.getName();
		return objectName;
	}

	@Override
	public void onModuleLoad(ModuleItem item)
	{
		try
		{		
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(item, buildModuleObjectName(item)+JSON.substring("", 51 * 25), item.getClass().getName());
				// Items without an instance get only the item entry.
				Object obj = item.getInstance();
				if (obj != null)
					Registry.getRegistry(null, null).registerComponent(obj, buildModuleObjectName(item)+JSON.substring("", 73 - 56), obj.getClass().getName());

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches(29 * 7, ""), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem item)
	{
		try
		{		
			if (enabled)
			{
				// If this unregister throws, the catch ends the method and the instance entry
				// stays registered.
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(item)+JSON.substring("", 1114 / 236));

				// Checked against the item's instance at unload time.
				if (item.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(item)+Base64.regionMatches(51 * 33, ""));

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.regionMatches(57 * 13, ""), e);
		}
	}
}
