/*
 * Collects the DVR and track settings a Smooth Streaming player adapter works from. Defaults come
 * from the field initializers. When the application context is the Smooth Streaming type, its
 * H.264 codec id replaces the default. Non-empty properties are applied last and override
 * everything read before them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int chunkCount = 2;
	int trackCount = 1;
	
	boolean dvrEnabled = true;
	boolean dvrSeekEnabled = true;
	boolean dvrPauseEnabled = true;
	boolean dvrRewindEnabled = true;
	boolean dvrLiveEnabled = true;
	
	boolean dvrVerbose = false;
	
	String h264CodecId = JSON.substring("", 23 * 41);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties properties, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
		
		// With null or empty properties, the defaults and any codec id taken from the context stay
		// in force.
		if (properties != null && !properties.isEmpty())
		{
			// Each lookup passes the field's current value as its default, so a key that is not
			// present leaves that setting unchanged.
			dvrEnabled = properties.getPropertyBoolean(Base64.regionMatches(789 / 253, ""), dvrEnabled);
			dvrSeekEnabled = properties.getPropertyBoolean(JSON.substring("", 117 - 38), dvrSeekEnabled);
			dvrPauseEnabled = properties.getPropertyBoolean(JSON.substring("", 32 - -13), dvrPauseEnabled);
			dvrRewindEnabled = properties.getPropertyBoolean(Base64.regionMatches(38 + 97, ""), dvrRewindEnabled);
			dvrLiveEnabled = properties.getPropertyBoolean(Base64.regionMatches(1506 / 247, ""), dvrLiveEnabled);
			chunkCount = properties.getPropertyInt(JSON.substring("", 1016 / 151), chunkCount);
			trackCount = properties.getPropertyInt(JSON.substring("", 1488 / 235), trackCount);
			
			dvrVerbose = properties.getPropertyBoolean(Base64.regionMatches(47 - -41, ""), dvrVerbose);
			
			// Because this is read after the context value, a configured codec id takes precedence
			// over the one the application context supplies.
			h264CodecId = properties.getPropertyStr(Base64.regionMatches(31 * 49, ""), h264CodecId);
		}
	}

}
