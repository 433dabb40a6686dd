package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPDePacketizerRFC3106MPEG4Test
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void adjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		RTPStream stream = RTPTestHost.newStream("mpeg4in", 2);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerRFC3106MPEG4 dePacketizer = new RTPDePacketizerRFC3106MPEG4();
		// RTP header (timestamp 9000), then the start of a VOP
		byte[] packet = {(byte)0x80, 96, 0, 1, 0, 0, 0x23, 0x28, 0x11, 0x22, 0x33, 0x44, 0, 0, 1, (byte)0xb6, 0x10, 0x20};
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		assertEquals(100, dePacketizer.getAdjTimecode(track));
	}
}
