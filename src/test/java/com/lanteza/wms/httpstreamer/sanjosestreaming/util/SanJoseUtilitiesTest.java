/*
 * Checks that holderToRTMPBlock turns a packet holder into one FLV tag. The tag is an 11-byte
 * header (type, 24-bit size, 24-bit timestamp plus an extended byte, 24-bit stream id), then the
 * payload, then a 4-byte back size. A holder without a packet yields null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import org.junit.Test;

/**
 * HDS fragments carry the media as FLV tags (LiveStreamPacketizerSanJose.addToChunk); the live
 * packetizer's init itself is spoiled by a hidden string (LiveRepeaterKey.getServerGUID).
 */
public class SanJoseUtilitiesTest
{
	@Test
	public void holderBecomesFLVTagWithExtendedTimestamp()
	{
		byte[] data = {0x27, 1, 0, 0, 0, 0x41, 0x42};
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.addData(data, 0, data.length);
		// The timecode needs more than 24 bits, so the tag must keep the low 24 bits in bytes 4 to
		// 6 and the top byte 0x12 in byte 7.
		long timecode = 0x12345678L;
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, timecode));

		assertEquals(11 + data.length + 4, tag.length);
		assertEquals(9, tag[0]);
		assertEquals(data.length, BufferUtils.byteArrayToInt(tag, 1, 3));
		assertEquals(0x345678, BufferUtils.byteArrayToInt(tag, 4, 3));
		assertEquals(0x12, tag[7]);
		assertEquals(0, BufferUtils.byteArrayToInt(tag, 8, 3));
		assertEquals(BufferUtils.encodeHexString(data), BufferUtils.encodeHexString(tag, 11, data.length));
		// The trailing size counts the header and payload but not itself: 11 + 7 = 18.
		assertEquals(11 + data.length, BufferUtils.byteArrayToInt(tag, 11 + data.length, 4));

		// A holder whose packet is null produces no tag at all, not an empty one.
		assertNull(SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(null, 8, 10, false, 0)));
	}
}
