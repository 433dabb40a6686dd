package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPDePacketizerScreenCodecTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void adjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		RTPStream stream = RTPTestHost.newStream("screencodecin", 2);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerScreenCodec dePacketizer = new RTPDePacketizerScreenCodec();
		// RTP header (timestamp 9000), then a few payload bytes
		byte[] packet = {(byte)0x80, 7, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0x1d, 0x2e, 0x3f, 0x40};
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		assertEquals(100, dePacketizer.getAdjTimecode(track));
	}
}
