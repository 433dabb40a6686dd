/*
 * Writes one two-byte video message with a timecode above 0xffffff through three packetOutput
 * paths. Each output must have the same type 0 header carrying an extended timestamp.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * RTMP packet output with a timecode past 24 bits, from StreamUtils and the two live repeater players that write
 * the same header.
 */
public class StreamUtilsTest
{
	/**
	 * 0x1234567 needs 25 bits, so it cannot fit the 3-byte timestamp field and must appear in the
	 * extended field as 01 23 45 67.
	 */
	private static final long TIMECODE = 0x1234567L;
	private static final byte[] VIDEO = {0x17, 0x01};

	/** type 0 header on chunk stream 6: timestamp field 0xffffff, then the 4-byte extended timestamp after the 11 header bytes */
	private static void assertExtendedTimestamp(ByteArrayOutputStream os)
	{
		byte[] out = os.toByteArray();
		// Bytes 1 to 3 follow the one-byte basic header and hold the timestamp field.
		assertArrayEquals(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff}, Arrays.copyOfRange(out, 1, 4));
		// One basic-header byte plus the 11-byte type 0 message header end at offset 11, so the
		// extended timestamp is at offsets 12 to 15.
		assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67}, Arrays.copyOfRange(out, 12, 16));
	}

	@Test
	public void timecodePastTwentyFourBitsIsSentAsExtendedTimestamp()
	{
		AMFPacket packet = new AMFPacket(9, 0, 2);
		packet.addData(VIDEO, 0, 2);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The fake stream answers every call with null, 0 or false.
		IMediaStream stream = FakeInterfaces.fake(IMediaStream.class, Collections.<String, Object>emptyMap());

		StreamUtils.packetOutput(os, stream, packet, TIMECODE, new AMFObj(6), new byte[12], 128);

		assertExtendedTimestamp(os);
	}

	@Test
	public void dvrLiveRepeaterSendsTimecodePastTwentyFourBitsAsExtendedTimestamp()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		new DvrLiveRepeaterPlayer().packetOutput(os, new byte[0], 0, 0, VIDEO, 0, 2, TIMECODE, 9, new AMFObj(6), new byte[16], 128);

		assertExtendedTimestamp(os);
	}

	@Test
	public void sanJoseLiveRepeaterSendsTimecodePastTwentyFourBitsAsExtendedTimestamp()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		new SanJoseStreamerLiveRepeaterPlayer().packetOutput(os, new byte[0], 0, 0, VIDEO, 0, 2, TIMECODE, 9, new AMFObj(6), new byte[16], 128);

		assertExtendedTimestamp(os);
	}
}
