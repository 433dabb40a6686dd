/*
 * Feeds one RTP packet through each of five depacketizers and reads back the adjusted timecode
 * each reports through IRTPTimecodeProvider. A shared helper builds a fresh stream and track for
 * every call, so no state carries from one test to the next, and the RTMP test support is shut
 * down once after the class. In every case the RTP timestamp divided by the track's timescale
 * gives 100 milliseconds.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPDePacketizerTimecodeProviderTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	/**
	 * The track is added to the stream before its type and timescale are set, then the whole
	 * packet is handed over from offset 0. The cast means every depacketizer passed in must also
	 * implement IRTPTimecodeProvider, or the test fails with a ClassCastException.
	 */
	private static long adjTimecodeAfter(IRTPDePacketizer dePacketizer, String streamName, int trackType, int timescale, byte[] packet) throws Exception
	{
		RTPStream stream = RTPTestHost.newStream(streamName, 2);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		return ((IRTPTimecodeProvider)dePacketizer).getAdjTimecode(track);
	}

	@Test
	public void speexAdjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		// RTP header (timestamp 1600), then one Speex frame
		byte[] packet = {(byte)0x80, 97, 0, 1, 0, 0, 0x06, 0x40, 0x11, 0x22, 0x33, 0x44, 0x1d, 0x2e, 0x3f, 0x40, 0x51, 0x62};
		// Timestamp bytes 0x06 0x40 are 1600, and 1600 ticks at 16000 Hz are 100 ms; track type 8
		// is the RTMP audio type.
		assertEquals(100, adjTimecodeAfter(new RTPDePacketizerSpeex(), "speexin", 8, 16000, packet));
	}

	@Test
	public void rfc2250MP3AdjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		// RTP header (timestamp 9000), MBZ and fragment offset 0, start of an MPEG-1 layer III frame
		byte[] packet = {(byte)0x80, 14, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0, (byte)0xff, (byte)0xfb, (byte)0x90, 0, 1, 2, 3, 4};
		// Timestamp bytes 0x23 0x28 are 9000, and 9000 ticks at 90000 Hz are 100 ms.
		assertEquals(100, adjTimecodeAfter(new RTPDePacketizerRFC2250MP3(), "mp3in", 8, 90000, packet));
	}

	@Test
	public void rfc3106MPEG4AdjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		// RTP header (timestamp 9000), then the start of a VOP
		byte[] packet = {(byte)0x80, 96, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0, 0, 1, (byte)0xb6, 0x10, 0x20};
		// Same 9000 ticks at 90000 Hz, but on a video track (type 9).
		assertEquals(100, adjTimecodeAfter(new RTPDePacketizerRFC3106MPEG4(), "mpeg4in", 9, 90000, packet));
	}

	@Test
	public void g711ALawAdjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		// RTP header (timestamp 800), then a few payload bytes
		byte[] packet = {(byte)0x80, 8, 0, 1, 0, 0, 0x03, 0x20, 0x11, 0x22, 0x33, 0x44, 0x1d, 0x2e, 0x3f, 0x40};
		// Timestamp bytes 0x03 0x20 are 800, and 800 ticks at 8000 Hz are 100 ms.
		assertEquals(100, adjTimecodeAfter(new RTPDePacketizerG711ALaw(), "g711alawin", 8, 8000, packet));
	}

	@Test
	public void screenCodecAdjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		// RTP header (timestamp 9000), then a few payload bytes
		byte[] packet = {(byte)0x80, 7, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0x1d, 0x2e, 0x3f, 0x40};
		// A video track again, with 9000 ticks at 90000 Hz giving 100 ms.
		assertEquals(100, adjTimecodeAfter(new RTPDePacketizerScreenCodec(), "screencodecin", 9, 90000, packet));
	}
}
