/*
 * Builds a publishing RTP stream on the capture host, writes one H.264 frame split into two
 * fragments and one AAC frame through RTPPacket.write, and checks the packets the capture stream
 * recorded. The video frame mixes a 4 byte and two 3 byte start codes, so the expected bytes show
 * that both kinds become 4 byte lengths.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * RTPPacket.write, where every depacketizer hands a frame to the stream: H.264 frames that carry
 * Annex B start codes (as MPEG-TS and some RTP senders give them) get 4 byte NAL unit lengths, the
 * frame type is taken from the NAL units, and audio gets its FLV header.
 */
public class RTPPacketTest
{
	@AfterClass
	public static void tearDownClass()
	{
		// Shuts down the RTMP test setup that RTPTestHost.newStream started through
		// RtmpTestSupport.
		RtmpTestSupport.shutdown();
	}

	@Test
	public void writeTurnsStartCodesIntoLengthsAndFindsTheKeyFrame() throws Exception
	{
		// Mode 2 is publish. createStream must succeed before getStream returns the CaptureStream
		// whose packets list is read below.
		RTPStream stream = RTPTestHost.newStream("rtppacket", 2);
		RTPTrack track = new RTPTrack("trackID=1");
		stream.addTrack(track);
		assertTrue(stream.createStream(new RTPRequestStatus(), RTPTestHost.appInstance));
		List<AMFPacket> got = ((RTPTestHost.CaptureStream)stream.getStream()).packets;

		byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, (byte)0xce, 0, 0, 1, 0x65, 1, 2, 3};
		RTPPacket video = new RTPPacket();
		// Type 9 is video and codec 7 is H.264; 7 reappears as the low nibble of the expected
		// header byte 0x17.
		video.setType(9);
		video.setCodec(7);
		video.setTimeoffset(33);
		// split where a sender's packets would split it
		video.addFragment(new PacketFragment(annexB, 0, 7));
		video.addFragment(new PacketFragment(annexB, 7, annexB.length - 7));
		video.write(track, 1000);

		RTPPacket audio = new RTPPacket();
		audio.setType(8);
		audio.setCodec(10);
		// Codec 10 and frame type 15 make the expected audio header byte 0xaf, which is (10 << 4)
		// | 15.
		audio.setFrameType(15);
		audio.addFragment(new PacketFragment(new byte[]{0x21, 0x22}, 0, 2));
		audio.write(track, 1020);

		assertEquals(2, got.size());
		// The bytes are 0x17 (key frame 1, codec 7), NAL unit packet type 1 and the 24 bit time
		// offset 33. Each start code, 0 0 0 1 or 0 0 1, is replaced by a 4 byte length: 2 for the
		// SPS, 2 for the PPS and 4 for the IDR slice.
		byte[] expected = {0x17, 1, 0, 0, 33, 0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x68, (byte)0xce, 0, 0, 0, 4, 0x65, 1, 2, 3};
		assertArrayEquals(expected, Arrays.copyOf(got.get(0).getData(), got.get(0).getSize()));
		assertEquals(1000, got.get(0).getAbsTimecode());
		// Audio keeps its payload behind 0xaf and AAC packet type 1, and each packet's timecode is
		// the one passed to write.
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 0x21, 0x22}, Arrays.copyOf(got.get(1).getData(), got.get(1).getSize()));
		assertEquals(1020, got.get(1).getAbsTimecode());
	}
}
