/*
 * Lets a module feed a live data track: getTrackInfo describes the track for the manifest, and
 * getTrackData returns the text for a fragment given its timecode in milliseconds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

/**
 * Supplies a live Smooth Streaming data (text) track: its description for the manifest and the data
 * of the fragment at a timecode (milliseconds).
 */
public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public SmoothStreamingDataTrack getTrackInfo();
	public String getTrackData(long timecode);
}
