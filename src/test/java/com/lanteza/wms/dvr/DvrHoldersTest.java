/*
 * Tests three DVR helpers: DvrEncryptionInfoHolder reading a serialized record list,
 * DvrPacketHolder adding up the duration of the packets grouped under it, and
 * IndexRange.intersection on disjoint and overlapping ranges.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DvrHoldersTest
{
	@Test
	public void encryptionRecordsOfUnknownTypeAreSkipped()
	{
		// a record of type 7 (unknown) followed by a PlayReady record (type 2) with empty fields
		ByteBuffer buff = ByteBuffer.allocate(1 + 4 + (4 + 2) + (4 + 2 + 8 + 10));
		buff.put((byte)1).putInt(2);
		// Each int before a record is the count of bytes that follow it in that record: 2 here for
		// the two bytes, and 20 for the next record's 1 + 1 + 4 + 4 + 10.
		buff.putInt(2).put((byte)1).put((byte)7);
		buff.putInt(20).put((byte)1).put((byte)2).putInt(1).putInt(16);
		for (int i = 0; i < 5; i++)
			buff.putShort((short)0);

		DvrEncryptionInfoHolder holder = new DvrEncryptionInfoHolder();
		holder.deserialize(buff.array());

		assertEquals(1, holder.size());
		assertEquals(2, holder.getEncryption(2).getEncryptionType());
		assertNull(holder.getEncryption(1));
	}

	@Test
	public void groupTakesTheDurationOfItsPackets()
	{
		DvrPacketHolder group = new DvrPacketHolder(null, 8, 10, false, 1000, 90000);
		group.addHolder(new DvrPacketHolder(audio(23), 8, 10, false, 1000, 90000));
		assertEquals(23, group.getDuration());

		// Timecode 1023 ms is 92070 at 90 ticks per millisecond, 23 ms after the first packet, so
		// the sum becomes 23 + 23 = 46.
		group.addHolder(new DvrPacketHolder(audio(23), 8, 10, false, 1023, 92070));
		assertEquals(46, group.getDuration());
	}

	private static AMFPacket audio(long duration)
	{
		AMFPacket packet = new AMFPacket(8, 1, 4);
		packet.addData(new byte[]{(byte)0xaf, 1, 0, 0}, 0, 4);
		packet.setTimecodes(duration, duration);
		return packet;
	}

	@Test
	public void disjointRangesIntersectEmpty()
	{
		assertTrue(IndexRange.intersection(new IndexRange(0, 4), new IndexRange(10, 20)).isEmpty());
		assertTrue(IndexRange.intersection(new IndexRange(10, 20), new IndexRange(0, 4)).isEmpty());

		IndexRange overlap = IndexRange.intersection(new IndexRange(0, 12), new IndexRange(10, 20));
		assertEquals(10, overlap.getStartIndex());
		assertEquals(12, overlap.getEndIndex());
	}
}
