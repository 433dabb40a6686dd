package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPDePacketizerRFC2250MP3Test
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void adjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		RTPStream stream = RTPTestHost.newStream("mp3in", 2);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(90000);
		RTPDePacketizerRFC2250MP3 dePacketizer = new RTPDePacketizerRFC2250MP3();
		// RTP header (timestamp 9000), MBZ and fragment offset 0, start of an MPEG-1 layer III frame
		byte[] packet = {(byte)0x80, 14, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0, (byte)0xff, (byte)0xfb, (byte)0x90, 0, 1, 2, 3, 4};
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		assertEquals(100, dePacketizer.getAdjTimecode(track));
	}
}
