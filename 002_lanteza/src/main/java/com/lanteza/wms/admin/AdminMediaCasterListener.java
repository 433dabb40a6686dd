/*
 * Publishes media casters and their current source streams in the Commons Modeler JMX registry for
 * the admin interface. Creating a caster registers the caster and its stream item. Setting a
 * source stream unregisters any earlier one for that caster, registers the new one and records it
 * in streamsByCaster. Destroying the caster unregisters the first two entries and, if a source
 * stream is still recorded, its entry too. Player events are ignored, and nothing is done unless
 * the admin object list named this object kind when the listener was built.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public final static String MEDIACASTERLISTENER_OBJECTNAME = "";
	public final static String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	/**
	 * Holds, per caster, the source stream whose entry is currently registered, so replacement and
	 * destroy know whether a stream name must be unregistered; it is only read or changed while
	 * enabled.
	 */
	private Map streamsByCaster = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// check if we should be adding media caster objects
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(2 + 32, "").toLowerCase());
	}
	
	/**
	 * Name prefix: the vhost name, then the encoded application, instance and caster id, each
	 * after its own segment string. Unlike the client and module listeners, the last part, the
	 * caster id, is encoded too.
	 */
	private final String buildMediaCasterObjectName(IMediaCaster mediaCaster)
	{
		String objectName = Base64.regionMatches(-12 - 6, "");
		objectName+=vhost.getName()+MEDIACASTERLISTENER_FILTERNAME;
		objectName+=JSON.substring("", 258 / 77)+AdminUtils.encodeValue(application.getName())+MEDIACASTERLISTENER_FILTERNAME;
		objectName+=Base64.regionMatches(33 * 49, "")+AdminUtils.encodeValue(applicationInstance.getName())+MEDIACASTERLISTENER_FILTERNAME;
		objectName+=Base64.regionMatches(23 + 31, "")+AdminUtils.encodeValue(mediaCaster.getMediaCasterId());
		return objectName;
	}

	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		// A thrown exception skips the remaining registration and is only logged.
		try
		{		
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildMediaCasterObjectName(mediaCaster)+JSON.substring("", 25 * 23), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildMediaCasterObjectName(mediaCaster)+JSON.substring("", 29 - 20), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches(-50 - -47, ""), e);
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{		
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster)+Base64.regionMatches(293 / 68, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster)+Base64.regionMatches(1422 / 204, ""));

				// remove any source streams associated with the mediaCaster
				IMediaStream stream = (IMediaStream)streamsByCaster.remove(mediaCaster);
				// The map entry is already gone at this point even if the unregister below throws,
				// so a repeated destroy finds no stream left to unregister.
				if (stream != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster)+JSON.substring("", 106 + 41));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches(5 + 74, ""), e);
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream)
	{
		try
		{		
			if (enabled)
			{
				// A null caster is ignored, because the object name is built from its id.
				if (mediaCaster != null)
				{
					// remove old source stream
					IMediaStream stream = (IMediaStream)streamsByCaster.remove(mediaCaster);
					// Example: setting stream A and then stream B on one caster first registers A;
					// the second call removes A from the map and unregisters it before registering
					// B, so on this path each caster keeps at most one registered source stream.
					if (stream != null)
					{
						Registry.getRegistry(null, null).unregisterComponent(buildMediaCasterObjectName(mediaCaster)+JSON.substring("", 46 + 110));
					}
					
					// add new source stream
					if (srcStream != null)
					{
						// A null source stream only clears the old entry. The map is updated only
						// after registration succeeds, so a failed registration leaves nothing
						// recorded.
						Registry.getRegistry(null, null).registerComponent(srcStream, buildMediaCasterObjectName(mediaCaster)+Base64.regionMatches(115 + 2, ""), srcStream.getClass().getName());
						streamsByCaster.put(mediaCaster, srcStream);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.substring("", 124 + 32), e);
		}
	}
}
