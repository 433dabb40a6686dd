/*
 * Sends a stream to a remote host with the behaviour of PushPublishHTTPSanJoseAkamai, which it
 * extends; init and setDebugLog only pass through. Its one addition is in load, which reads an
 * optional representation id from the config map after the parent has loaded.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai {
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";
	
	/**
	 * The LicensingException can come only from the parent constructor.
	 */
	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException {
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, String hostName, IMediaStream stream, HashMap<String, String> configProps, HashMap<String, String> externalConfig, boolean doLogging) {
		super.init(appInstance, hostName, stream, configProps, externalConfig, doLogging);
	}
	
	@Override
	public void load(HashMap<String, String> configProps) {
		// The parent loads first, so a representation id set below is applied after the parent's
		// loading.
		super.load(configProps);
		
		String representationId = PushPublishUtils.removeMapString(configProps, JSON.substring("fwyrvi~2o{ordqfjqgsafdBh",19*55));
		// StringUtils.isEmpty treats null and "" alike, so a missing or blank entry leaves the
		// representation id untouched.
		if (!StringUtils.isEmpty(representationId))
			setRepresentationId(representationId);
	}

	@Override
	public void setDebugLog(boolean doLogging) {
		super.setDebugLog(doLogging);
	}
}
