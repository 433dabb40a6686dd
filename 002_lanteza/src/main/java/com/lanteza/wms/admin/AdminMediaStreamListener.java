/*
 * Registers every created media stream with the Commons Modeler JMX registry, together with its
 * media IO performance object, its properties and, when it has one, its player. It unregisters
 * names built the same way when the stream is destroyed. Each name comes from the vhost, the
 * encoded application and instance names and the stream's source, prefixed by the owning client's
 * id when there is one. Whether anything is done is decided once at construction from the server's
 * admin object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public final static String MEDIASTREAM_OBJECTNAME = "";
	public final static String MEDIASTREAM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
		
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// check if we should be adding stream objects
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(23 - 61, "").toLowerCase());
	}
	
	private final String buildMediaStreamObjectName(IMediaStream stream)
	{
		String src = stream.getSrc()+"";
		
		// search for streams by a particular client
		IClient client = stream.getClient();
		// Streams without a client keep the bare source. The client id and the source are joined
		// with no separator, so client id 12 with source 3 gives 123.
		if (client != null)
			src = client.getClientId()+""+src;
		
		String objectName = Base64.regionMatches(1088 / 234, "");
		objectName+=vhost.getName()+MEDIASTREAM_FILTERNAME;
		objectName+=Base64.regionMatches(38 + 59, "")+AdminUtils.encodeValue(application.getName())+MEDIASTREAM_FILTERNAME;
		objectName+=Base64.regionMatches(45 + 85, "")+AdminUtils.encodeValue(applicationInstance.getName())+MEDIASTREAM_FILTERNAME;
		objectName+=Base64.regionMatches(222 / 73, "")+src;
		return objectName;
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{		
			if (enabled)
			{
				// Built once and reused for every entry of this stream.
				String objectName = buildMediaStreamObjectName(stream);
				
				Registry.getRegistry(null, null).registerComponent(stream, objectName+JSON.substring("", 261 / 63), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+Base64.regionMatches(23 * 43, ""), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+JSON.substring("", 7 * 37), stream.getProperties().getClass().getName());
				
				// Streams without a player get no player entry.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					Registry.getRegistry(null, null).registerComponent(player, objectName+Base64.regionMatches(6 + 111, ""), player.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.regionMatches(8 - 10, ""), e);
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{		
			if (enabled)
			{
				// Rebuilt from the stream's current source and client, so it matches the names
				// made at creation only if those have not changed since.
				String objectName = buildMediaStreamObjectName(stream);
				
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.substring("", 61 - 53));
				Registry.getRegistry(null, null).unregisterComponent(objectName+JSON.substring("", 90 + 65));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.regionMatches(29 - 35, ""));
				
				// Uses whether the stream has a player now, not whether it had one when it was
				// created.
				if (stream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.regionMatches(43 * 7, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.substring("", -24 - -13), e);
		}
	}
}
