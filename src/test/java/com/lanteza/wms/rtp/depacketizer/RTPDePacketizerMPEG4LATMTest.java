/*
 * Sends one RTP packet of MPEG-4 LATM audio to a track that has a sample rate and channel count
 * but no StreamMuxConfig. The depacketizer must then give the track an AAC config built from those
 * two values.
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

public class RTPDePacketizerMPEG4LATMTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void withoutStreamMuxConfigTheTrackGetsAnAACConfigForItsRateAndChannels() throws Exception
	{
		RTPStream stream = RTPTestHost.newStream("latmin", 2);
		// Timing comes from the RTP timestamps.
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		// Type 8 is audio; the timescale is the 44100 Hz sample rate.
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setChannelCount(2);
		RTPDePacketizerMPEG4LATM dePacketizer = new RTPDePacketizerMPEG4LATM();
		// RTP header, then one frame: payload length 4, four bytes
		byte[] packet = {(byte)0x80, 96, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 4, 0x21, 0x10, 0x04, 0x60};
		// RTP version 2, payload type 96, sequence 1, a timestamp and an SSRC, then a payload
		// length byte of 4 and the four frame bytes.
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		// AAC-LC, 44100 Hz, 2 channels
		assertArrayEquals(new byte[]{0x12, 0x10}, track.getCodecConfig());
	}
}
