package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * The sequence number of the last RTP packet of a track, extended past the 16 bit wrap
 * (RFC 3550 A.1), so that consecutive packets differ by one.
 */
public class RTPSequence
{
	private RolloverLong sequence = new RolloverLong(16);

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (length < 4)
			return;
		sequence.set(BufferUtils.byteArrayToLong(data, offset + 2, 2));
	}

	public long longValue()
	{
		return sequence.get();
	}
}
