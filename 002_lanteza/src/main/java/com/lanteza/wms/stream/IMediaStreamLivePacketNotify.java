/*
 * Its one callback gets the stream and the AMFPacket.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Listener for each packet that a live stream receives.
 */
public interface IMediaStreamLivePacketNotify
{
	public void onLivePacket(IMediaStream stream, AMFPacket packet);
}
