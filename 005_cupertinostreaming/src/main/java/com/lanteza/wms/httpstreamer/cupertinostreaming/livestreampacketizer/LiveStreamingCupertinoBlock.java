/*
 * Adds no state of its own: buffer, offset and length are kept by PacketFragment, and chunks add
 * up their sizes from getLen.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of an HLS chunk (a run of MPEG-TS packets, an audio segment part).
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
