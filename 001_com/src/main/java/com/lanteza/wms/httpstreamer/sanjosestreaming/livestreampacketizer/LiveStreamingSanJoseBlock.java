/*
 * Adds nothing to PacketFragment but its type; the constructor passes the buffer, offset and
 * length straight through.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of an HDS fragment (the mdat header, an FLV tag or part of one).
 */
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
