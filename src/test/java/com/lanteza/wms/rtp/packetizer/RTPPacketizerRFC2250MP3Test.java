/*
 * Packetizes one MP3 payload onto an interleaved track and checks the MPEG audio header of the
 * second RTP packet. The MBZ field must be zero, and the fragment offset must equal the bytes the
 * first packet carried. The RTCP sender is a fake with no answers, and RTCP is turned off on the
 * track.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.FakeInterfaces;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void fragmentOffsetGoesInTheMPEGAudioHeaderAfterTheRTPHeader() throws Exception
	{
		RTPStream out = RTPTestHost.newStream("mp3out", 1);
		RTPTrack track = new RTPTrack("trackID=1");
		out.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCP(false);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		// Replaced with a fake so that packetizing needs no real RTCP sender.
		packetizer.rtcpSender = FakeInterfaces.fake(IRTPPacketizerRTCPSender.class, new HashMap<String, Object>());

		// One leading byte, then 2000 zero bytes: too large for one packet, so the payload must be
		// split in two.
		byte[] data = new byte[1 + 2000];
		data[0] = 0x2f;
		AMFPacket packet = new AMFPacket(8, 0, data.length);
		packet.addData(data, 0, data.length);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(wire, null, track, packet, 0);

		// channel byte, 12 byte RTP header, then MBZ (16 bits) and fragment offset (16 bits)
		List<byte[]> rtp = RTPTestHost.interleaved(wire.toByteArray());
		assertEquals(2, rtp.size());
		byte[] second = rtp.get(1);
		assertEquals(0, ((second[13] & 0xff) << 8) | (second[14] & 0xff));
		// The first fragment carried 1356 bytes of the frame, so the second fragment starts at
		// byte offset 1356.
		assertEquals(1356, ((second[15] & 0xff) << 8) | (second[16] & 0xff));
	}
}
