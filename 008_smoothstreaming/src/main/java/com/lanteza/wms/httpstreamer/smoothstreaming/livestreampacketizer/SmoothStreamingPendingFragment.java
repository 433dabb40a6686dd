/*
 * Extends the shared pending fragment with the Smooth Streaming state gathered alongside its
 * frames.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;

/**
 * A Smooth Streaming fragment that is still being gathered: besides the frames, the duration the
 * frames add up to so far, the media info its header is written with and its PlayReady sample data.
 */
public class SmoothStreamingPendingFragment extends HTTPStreamerPendingFragment
{
	/**
	 * Running total of the frame durations gathered so far.
	 */
	public long durationAccum = 0;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
