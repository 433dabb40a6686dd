/*
 * Holds the smooth streaming settings of one application instance. init first runs the base
 * initialisation and then overrides each field from the item's properties. Each read falls back to
 * the value the field already holds, so a missing property keeps the built-in default. init also
 * creates the authentication handler for the configured method, merges any optional HTTP headers
 * into the shared user header map and registers query-string parts to remove. The getters and
 * setters expose these values, and the setters take effect immediately with no validation.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
    public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
    public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
    
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	/**
	 * Starts at the class default of 20000 and is replaced in init only when the property is
	 * present.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.regionMatches(31 * 45, "");
	
	private String cacheControlPlaylist = Base64.regionMatches(338 / 112, "");
	private String cacheControlMediaChunk = Base64.regionMatches(3 + 78, "");
	private String cacheControlDataChunk = Base64.regionMatches(390 / 75, "");
	
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = JSON.substring("", 1144 / 174);
		
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	/**
	 * Defaults to 412, the HTTP Precondition Failed status code.
	 */
	private int readAheadFragmentNotReadyStatus = 412;
	
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	@Override
    public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
    {
	    // Runs first so the base context is initialised before its properties and inherited fields
	    // are read and overridden below.
	    super.init(appInstance, item);
	    
	    WMSProperties props = getProperties();

	    // Each read passes the current field value as the default, so a field keeps its previous
	    // value when its property is absent. Inherited fields such as maxHTTPSessionsPerTCPSession
	    // are overridden the same way.
	    maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.regionMatches(173 / 35, ""), maxHTTPSessionsPerTCPSession);
	    minPlaylistStartDuration = props.getPropertyInt(JSON.substring("", 23 * 13), minPlaylistStartDuration);
	    keyFrameAlignmentTolerance = props.getPropertyInt(JSON.substring("", 1064 / 173), keyFrameAlignmentTolerance);
	    smoothStreamingUseSMILBitrates = props.getPropertyBoolean(JSON.substring("", 493 / 133), smoothStreamingUseSMILBitrates);
	    h264CodecId = props.getPropertyStr(JSON.substring("", 320 / 82), h264CodecId);
	    cacheControlPlaylist = props.getPropertyStr(JSON.substring("", -55 - 38), cacheControlPlaylist);
	    cacheControlMediaChunk = props.getPropertyStr(JSON.substring("", 11 * 53), cacheControlMediaChunk);
	    cacheControlDataChunk = props.getPropertyStr(JSON.substring("", 92 + 121), cacheControlDataChunk);
	    cacheControlStatus4xx = props.getPropertyStr(Base64.regionMatches(19 - -6, ""), cacheControlStatus4xx);
	    responseOnIncompleteChunk= properties.getPropertyInt(JSON.substring("", -73 + 89), responseOnIncompleteChunk);
	    
	    // The method is read before the factory call so that the handler is created for the
	    // configured method rather than the default one.
	    authenticationMethod = props.getPropertyStr(JSON.substring("", 23 * 63), authenticationMethod);
	    authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
	    
	    respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.substring("", -11 - 19), respondImmediatelyOnReadAheadFragmentNotReady);     
	    readAheadFragmentNotReadyStatus = props.getPropertyInt(JSON.substring("", -47 - -60), readAheadFragmentNotReadyStatus);
	    	    
	    // The null default marks an absent property, in which case no headers are added. Present
	    // headers are expanded into a map and merged, so a key already in userHTTPHeaders is
	    // replaced by the configured value.
	    String httpOptionalHeaders = props.getPropertyStr(JSON.substring("", 17 * 45), null);
	    if(httpOptionalHeaders != null)
	    {
	    	Map<String, String> httpOptionalHeadersMap = expandHTTPHeadersStr(httpOptionalHeaders);
	    	userHTTPHeaders.putAll(httpOptionalHeadersMap);
	    }

	    // Likewise, a query-string removal entry is registered only when the property is present.
	    String removeQueryStr = props.getPropertyStr(JSON.substring("", 1355 / 195), null);
	    if(removeQueryStr != null)
	    	addQueryStrRemoveStr(removeQueryStr);

    }
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler built in init; a later init call would build a new one and overwrite
	 * it.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
	
    public boolean isRespondImmediatelyOnReadAheadFragmentNotReady()
    {
    	return respondImmediatelyOnReadAheadFragmentNotReady;
    }
	
    public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady)
    {
    	this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
    }
    
    public int getReadAheadFragmentNotReadyStatus()
    {
    	return readAheadFragmentNotReadyStatus;
    }
    
    /**
     * Stores any int as given, with no check that it is a valid HTTP status.
     */
    public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus)
    {
    	this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
    }
}
