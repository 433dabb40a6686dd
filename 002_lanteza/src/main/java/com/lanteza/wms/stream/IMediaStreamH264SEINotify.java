/*
 * Its one callback gets the stream, the video AMFPacket and its H264SEIMessages together, in a
 * single call.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

/**
 * Listener for the H.264 video packets of a live stream together with their SEI messages.
 */
public interface IMediaStreamH264SEINotify
{
	public void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages);
}
