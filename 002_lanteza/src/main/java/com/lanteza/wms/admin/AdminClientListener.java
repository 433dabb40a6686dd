/*
 * Mirrors each connected client into the JMX registry kept by Apache Commons Modeler so the admin
 * interface can browse it. On connect it registers the client, its total and media IO performance
 * counters, its properties and, when present, its MINA IoSession. Each object gets a name built
 * from the vhost, application, instance and client id plus a per-object suffix. On disconnect it
 * unregisters names built the same way, and accept and reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public final static String CLIENT_OBJECTNAME = "";
	public final static String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// check if we should be adding client objects
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(22 - -59, "").toLowerCase());
	}
	
	/**
	 * Builds the shared name prefix: a leading segment, then the vhost name, encoded application
	 * name, encoded instance name and client id, each after its own segment string. Only the
	 * application and instance names pass through AdminUtils.encodeValue.
	 */
	private final String buildClientObjectName(IClient client)
	{
		String objectName = JSON.substring("", 57 - 9);
		objectName+=vhost.getName()+CLIENT_FILTERNAME;
		objectName+=Base64.regionMatches(996 / 219, "")+AdminUtils.encodeValue(application.getName())+CLIENT_FILTERNAME;
		objectName+=JSON.substring("", 1245 / 188)+AdminUtils.encodeValue(applicationInstance.getName())+CLIENT_FILTERNAME;
		objectName+=JSON.substring("", 546 / 106)+client.getClientId();
		return objectName;
	}

	@Override
	public void onClientAccept(IClient client)
	{
	}

	@Override
	public void onClientReject(IClient client)
	{
	}

	@Override
	public void onClientConnect(IClient client)
	{
		// Any exception stops the remaining registrations and is only logged, so objects
		// registered before the failure stay in the registry.
		try
		{		
			if (enabled)
			{
				// The name prefix is rebuilt for every registration, and each object's runtime
				// class name is passed as its type.
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client)+JSON.substring("", 76 + 55), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client)+JSON.substring("", -25 - -32), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client)+JSON.substring("", 769 / 143), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client)+Base64.regionMatches(27 * 57, ""), client.getProperties().getClass().getName());
				
			    // The cast assumes the concrete Client class; any other IClient throws
			    // ClassCastException here, which the catch logs after the four earlier
			    // registrations are done.
			    IoSession ioSession = ((Client)client).getIoSession();
			    if (ioSession != null)
			    	Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client)+Base64.regionMatches(209 / 69, ""), ioSession.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.substring("", 49 - 54), e);
		}
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		// As on connect, a failure part way leaves the later names registered.
		try
		{		
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.substring("", 177 / 44));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.regionMatches(1124 / 189, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+JSON.substring("", 41 - 25));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.regionMatches(-30 - -16, ""));
				
				// Decided from the session the client has at disconnect time, matching the null
				// check made on connect.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.regionMatches(1480 / 250, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.substring("", 35 * 21), e);
		}
	}
}
