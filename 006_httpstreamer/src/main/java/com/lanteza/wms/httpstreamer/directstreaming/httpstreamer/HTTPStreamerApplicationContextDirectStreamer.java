/*
 * Application context for the direct streamer: after base init, it re-reads two settings from its
 * properties, keeping the base-class values as defaults when keys are absent, so the base init
 * must run first.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		super.cacheControlStatus4xx = getProperties().getPropertyStr(Base64.regionMatches(47 - 42, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.substring("", 13 * 53), super.responseOnIncompleteChunk);	
	}
}
