package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Test;

public class RTPDePacketizerG711ALawTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void adjustedTimecodeFollowsTheLastPacket() throws Exception
	{
		RTPStream stream = RTPTestHost.newStream("g711alawin", 2);
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		track.setTrackType(8);
		track.setTimescale(8000);
		RTPDePacketizerG711ALaw dePacketizer = new RTPDePacketizerG711ALaw();
		// RTP header (timestamp 800), then a few payload bytes
		byte[] packet = {(byte)0x80, 8, 0, 1, 0, 0, 0x03, 0x20, 0x11, 0x22, 0x33, 0x44, 0x1d, 0x2e, 0x3f, 0x40};
		dePacketizer.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5000), track, packet, 0, packet.length);
		assertEquals(100, dePacketizer.getAdjTimecode(track));
	}
}
