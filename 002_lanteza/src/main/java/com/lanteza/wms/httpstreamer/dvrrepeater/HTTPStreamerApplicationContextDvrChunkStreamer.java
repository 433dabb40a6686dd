/*
 * Application context for the DVR chunk streamer. It adds a cache-control value and a
 * fragment-request debugging switch to the base HTTP streamer context, and on init loads these
 * plus two inherited settings from the application's properties.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase {
	// dvrchunkstreamer debugging
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.regionMatches(15+4,"");

	/**
	 * Runs the base init first, then reads each setting, passing the field's current value as the
	 * default so an absent property keeps it. cacheControlStatus4xx, responseOnIncompleteChunk and
	 * properties are inherited from the base class.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem application) {
		super.init(appInstance, application);
		
		WMSProperties p = getProperties();

		this.dvrChunkDebugFragmentRequestErrors = p.getPropertyBoolean(Base64.regionMatches(895/128,""),dvrChunkDebugFragmentRequestErrors);
		this.cacheControl = getProperties().getPropertyStr(JSON.substring("",165/32),cacheControl);
		this.cacheControlStatus4xx = p.getPropertyStr(JSON.substring("",-25 - -49), cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.substring("",71+123),
				responseOnIncompleteChunk);
	}

	// getters / setters
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String p)
	{
		this.cacheControl = p;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors() {
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors) {
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
