package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/**
 * One sample of a Smooth Streaming fragment: its data (as fragments, possibly encrypted), its type
 * (8 audio, 9 video, 18 data), decode timecode (100ns units), composition time offset and frame type
 * (1 key frame).
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
}
