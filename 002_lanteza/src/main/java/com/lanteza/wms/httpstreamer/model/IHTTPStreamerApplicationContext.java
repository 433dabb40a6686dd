/*
 * Per-application settings for HTTP streaming, set up by init from an application instance and an
 * HTTPStreamerItem. It exposes the properties, the vhost and the repeater MediaCaster definition,
 * plus the stream type string, stream domain protection and the HTTP origin mode with its on test.
 * It also covers user HTTP headers added by name, a list of query strings to remove and a filter
 * for query-string maps. The last group is the Cache-Control value for 4xx replies, the response
 * on an incomplete chunk and the maximum number of HTTP sessions per TCP session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef);
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
	public boolean isStreamDomainProtectionActive();
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int mode);
	public boolean isHTTPOriginOn();
	public void setUserHTTPHeader(String headerName, String headerValue);
	public Map<String, String> getUserHTTPHeaders();
	public void addQueryStrRemoveList(String queryStr);
	public Map<String, String> filterQueryStr(Map<String, String> queryStrMap);
	public String getCacheControlStatus4xx();
	public void setCacheControlStatus4xx(String cacheControl4xxStatus);
	public int getResponseOnIncompleteChunk();
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);
	public int getMaxHTTPSessionsPerTCPSession();
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
}
