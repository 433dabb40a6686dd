/*
 * Holds per-application settings for Cupertino DVR playback, kept in public fields with fixed
 * defaults. The constructor overrides each field from the supplied properties where a matching key
 * is set, otherwise keeping the default.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino  {

	public boolean forceLivePlaylist		= false;
	public boolean forceNonLivePlaylist		= false;
		
	public boolean useGzip 					= true;
	public int gzipThreshold 				= 4000;

	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching				= false;
	public boolean putEndTagBeforeChunks 	= false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appContext) {
		// Null or empty properties leave every field at its default.
		if (props == null || props.isEmpty())
			return;
		
		// Each lookup passes the field's current value as its default, so an absent key changes
		// nothing.
		forceLivePlaylist = props.getPropertyBoolean(JSON.substring("", -8 - 4), forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean(JSON.substring("", 377 / 73), forceNonLivePlaylist);
		
		useGzip = props.getPropertyBoolean(Base64.regionMatches(1088 / 228, ""), useGzip);
		gzipThreshold = props.getPropertyInt(Base64.regionMatches(3 * 19, ""), gzipThreshold);
		allowCaching = props.getPropertyBoolean(Base64.regionMatches(63 + 2, ""), allowCaching);
		// When true, the TS packetizer resets its counters before building each chunk's TS header.
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.substring("", 13 * 43), onChunkStartResetCounter);
		putEndTagBeforeChunks = props.getPropertyBoolean(Base64.regionMatches(-20 - -42, ""), putEndTagBeforeChunks);		
	}
}
