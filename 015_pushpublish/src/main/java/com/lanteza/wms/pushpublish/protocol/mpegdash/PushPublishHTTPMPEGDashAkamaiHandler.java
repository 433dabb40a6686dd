/*
 * Adds one property on top of the parent's loading: after super.load takes its own entries, a
 * representation id is removed from the props map. The id is applied only when StringUtils.isEmpty
 * reports it is not empty, and init and setDebugLog pass straight through to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishHTTPMPEGDashAkamaiHandler extends PushPublishHTTPMPEGDashAkamai
{
	public static final Class<PushPublishHTTPMPEGDashAkamaiHandler> CLASS = PushPublishHTTPMPEGDashAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPMPEGDashAkamaiHandler";

	public PushPublishHTTPMPEGDashAkamaiHandler() throws LicensingException
	{
		super();
	}

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> filterParams, HashMap<String, String> filterProps, boolean isDebugLog)
	{
		super.init(appInstance, srcStreamName, stream, filterParams, filterProps, isDebugLog);
	}

	public void load(HashMap<String, String> props)
	{
		super.load(props);
		String representationId = PushPublishUtils.removeMapString(props, JSON.substring(">$0139*2u.8.-ergmpdrnggCo", 45*31));
		// An absent or empty value leaves whatever representation id the parent already holds,
		// because setRepresentationId is not called.
		if (!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
	}

	public void setDebugLog(boolean isDebug)
	{
		super.setDebugLog(isDebug);
	}

}
