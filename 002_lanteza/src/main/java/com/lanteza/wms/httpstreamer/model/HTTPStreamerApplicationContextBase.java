/*
 * Builds the per-application configuration for an HTTP streamer. It merges the streamer item's
 * properties with the application instance's HTTP streamer properties, then reads the stream type,
 * session limit, user HTTP headers, domain protection, 4xx cache control, incomplete-chunk
 * response, query-string removals and origin mode from them. init must run before the getters
 * return configured values; until then the fields hold their defaults. As its last step, init
 * resolves the repeater media caster definition from the stream type. Only the query-string
 * removal set is guarded by a lock; the other fields are plain reads and writes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> contextClass = HTTPStreamerApplicationContextBase.class;
	public static final String DEFAULT_ORIGINMODE = "";
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled only in init. The application instance's properties are put in second, so on a key
	 * clash they override the streamer item's.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * Holds 0, 1 or 2 as set from the origin mode property in init; only 2 counts as origin on for
	 * isHTTPOriginOn.
	 */
	protected int httpOriginMode = 0;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;

	public HTTPStreamerApplicationContextBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		this.properties.putAll(httpStreamerItem.getProperties());
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
		this.streamTypeStr = properties.getPropertyStr(JSON.substring("", 428 / 70));
		// A second key overrides the stream type when present, with the value from the first read
		// as the fallback.
		this.streamTypeStr = properties.getPropertyStr(Base64.regionMatches(-43 - -64, ""), streamTypeStr);
		this.maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.regionMatches(55 - -47, ""), maxHTTPSessionsPerTCPSession);
		
		// The header list string is expanded into a map and merged in; a name already present is
		// overwritten.
		String httpHeadersStr = properties.getPropertyStr(JSON.substring("", 17 * 19), null);
		if (httpHeadersStr != null)
		{
			Map<String, String> httpHeaders = expandHTTPHeadersStr(httpHeadersStr);
			userHTTPHeaders.putAll(httpHeaders);
		}
		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.regionMatches(434 / 108, ""), streamDomainProtectionActive);
		cacheControlStatus4xx = properties.getPropertyStr(JSON.substring("", 79 + 25), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.regionMatches(38 - -25, ""), responseOnIncompleteChunk);
		String queryStrRemoveList = properties.getPropertyStr(JSON.substring("", 519 / 103), null);
		if (queryStrRemoveList != null)
			addQueryStrRemoveStr(queryStrRemoveList);
		
		// The mode is matched by lowercase prefix against three choices in turn. An empty, null or
		// unmatched value leaves httpOriginMode as it was, which is 0 unless set earlier.
		String originMode = properties.getPropertyStr(Base64.regionMatches(808 / 233, ""), DEFAULT_ORIGINMODE);
		if (originMode != null && !originMode.isEmpty())
		{
			String originModeLC = originMode.toLowerCase();
			if (originModeLC.startsWith(Base64.regionMatches(57 - 61, "")))
				httpOriginMode = 0;
			else if (originModeLC.startsWith(JSON.substring("", 1124 / 215)))
				httpOriginMode = 2;
			else if (originModeLC.startsWith(JSON.substring("", -55 - 14)))
				httpOriginMode = 1;
		}
		
		// Built from the runtime class name only when origin mode is on, and used only in the log
		// messages below.
		String httpStreamerID = "";
		if (isHTTPOriginOn())
		{
			httpStreamerID = this.getClass().getName();
			if (httpStreamerID == null)
				httpStreamerID = Base64.regionMatches(331 / 64, "");
			int indexLastDot = httpStreamerID.lastIndexOf("");
			if (indexLastDot >= 0)
				httpStreamerID = httpStreamerID.substring(indexLastDot + 1);
				
		}
		
		if (isHTTPOriginOn())
		{
			// A check on server information can reset httpOriginMode to 0 and log a warning, which
			// turns origin off for the rest of init. Any exception from the check is swallowed and
			// leaves the mode unchanged.
			try
			{
				String serverInfo = (String)MediaStreamBase.sinfo.get("");
				String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), serverInfo);
				if (s.indexOf(Base64.regionMatches(50 + 104, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& (s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 43 * 49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
				{
					httpOriginMode = 0;
					WMSLoggerFactory.getLogger(contextClass).warn(JSON.substring("", 306 / 85) + this.appInstance.getContextStr() + JSON.substring("", 33 * 27) + httpStreamerID);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(contextClass).info(JSON.substring("", 820 / 201) + this.appInstance.getContextStr() + JSON.substring("", 37 * 29) + httpStreamerID);
		
		// Resolved last, from whatever stream type the two property reads left.
		this.repeaterMediaCasterDef = getMediaCasterDef(this.streamTypeStr);
	}
	
	public static Map<String, String> expandHTTPHeadersStr(String headerListStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(headerListStr);
	}
	
	/**
	 * Finds the stream type's definition and takes a media caster name from its properties, with a
	 * default. The application's stream properties may then override that name, and the definition
	 * is looked up by name in the vhost list. Any exception along the way is swallowed and yields
	 * null, so callers must handle a missing definition.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defaultStreamName = JSON.substring("", 428 / 101);
			String mediacasterName = streamItem.getProperties().getPropertyStr(JSON.substring("", -11 - -8), defaultStreamName);
			mediacasterName = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches(362 / 78, ""), mediacasterName);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediacasterName);
		}
		catch (Exception e)
		{
		}
		return mediaCasterDef;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	
	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.repeaterMediaCasterDef = mediaCasterDef;
	}
	
	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	
	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}
	
	@Override
	public void setStreamDomainProtectionActive(boolean protectDomainProtectionActive)
	{
		this.streamDomainProtectionActive = protectDomainProtectionActive;
	}
	
	@Override
	public int getHTTPOriginMode()
	{
		return this.httpOriginMode;
	}
	
	@Override
	public void setHTTPOriginMode(int mode)
	{
		this.httpOriginMode = mode;
	}
	
	@Override
	public boolean isHTTPOriginOn()
	{
		return (httpOriginMode == 2);
	}
	
	@Override
	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		userHTTPHeaders.put(headerName, headerValue);
	}

	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a copy, so callers can change the map without touching the stored headers.
		Map<String, String> userHTTPHeaders = new HashMap<String, String>();
		userHTTPHeaders.putAll(this.userHTTPHeaders);
		return userHTTPHeaders;
	}
	
	@Override
	public void addQueryStrRemoveList(String queryStr)
	{
		synchronized (queryStrRemoveList)
		{
			queryStrRemoveList.add(queryStr);
		}
	}

	protected void addQueryStrRemoveStr(String queryStrRemoveListStr)
	{
		if (queryStrRemoveListStr == null)
			return;
		
		// Each split entry is trimmed, and empty ones are skipped, so blanks between separators
		// add nothing.
		String[] queryList = queryStrRemoveListStr.split(JSON.substring("", 11 * 37));
		for (int i = 0; i < queryList.length; i++)
		{
			String queryStr = queryList[i].trim();
			if (queryStr.length() > 0)
				this.addQueryStrRemoveList(queryStr);
		}
	}

	@Override
	public Map<String, String> filterQueryStr(Map<String, String> queryStrMap)
	{
		synchronized (queryStrRemoveList)
		{
			// With nothing to remove, the caller's own map is returned as is, not a copy.
			// Otherwise a new map is built and the caller's map is left unchanged. Example: with
			// {a=1, b=2} and a removal set holding b, the result is {a=1}.
			if (queryStrRemoveList.size() <= 0)
				return queryStrMap;
						
			Map<String,String> filteredQueryStrMap = new HashMap<String,String>();
			filteredQueryStrMap.putAll(queryStrMap);
			for (String queryName : queryStrRemoveList)
			{
				filteredQueryStrMap.remove(queryName);
			}
			
			return filteredQueryStrMap;
		}
	}

	@Override
	public String getCacheControlStatus4xx()
	{
		return this.cacheControlStatus4xx;
	}

	@Override
	public void setCacheControlStatus4xx(String cacheControl4xxStatus)
	{
		this.cacheControlStatus4xx = cacheControl4xxStatus;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return this.maxHTTPSessionsPerTCPSession;
	}

	@Override
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;			
	}
}
