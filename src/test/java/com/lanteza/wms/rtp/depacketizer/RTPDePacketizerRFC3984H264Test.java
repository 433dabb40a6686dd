/*
 * Round-trips H.264 frames through the server's RTP packetizer and a publishing track, then
 * compares what the depacketizer delivers with the source. publish() packetizes source() into one
 * in-memory interleaved byte stream for an output track. It then splits that stream into
 * channel-tagged packets and hands the RTP and RTCP ones to the input track's handlers, optionally
 * dropping one RTP packet. The frames the input stream received, held in
 * RTPTestHost.CaptureStream's packets list, are what the tests check.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * RTSP/RTP publishing of H.264 (RFC 6184): the server's own packetizer turns FLV-style frames into
 * RTP over an interleaved RTSP connection (single NAL units, FU-A, STAP-A, RTCP sender report), and
 * a publishing track, announced, set up and recorded as RTSPCore does it, hands them through
 * RTPDePacketizerRFC3984H264 into its stream.
 */
public class RTPDePacketizerRFC3984H264Test
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	/**
	 * Used both in the codec config frame and in band ahead of each keyframe's IDR unit.
	 */
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	/**
	 * Makes the stream names unique across publish calls.
	 */
	static int streams = 0;

	/**
	 * Builds an FLV-style video packet (type 9): the frame byte, the AVC packet type, three zero
	 * bytes, then the NAL units. Only for packet type 1 is each unit prefixed with its length as
	 * four big-endian bytes. For example, a 300-byte unit gets 00 00 01 2C.
	 */
	static AMFPacket frame(int firstByte, int packetType, long timecode, byte[]... nalUnits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(firstByte);
		out.write(packetType);
		out.write(0);
		out.write(0);
		out.write(0);
		for (byte[] nal : nalUnits)
		{
			if (packetType == 1)
				out.write(new byte[]{(byte)(nal.length >> 24), (byte)(nal.length >> 16), (byte)(nal.length >> 8), (byte)nal.length}, 0, 4);
			out.write(nal, 0, nal.length);
		}
		byte[] data = out.toByteArray();
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * After the header byte, the content depends on position and header, so any lost, moved or
	 * altered byte shows up in the array comparisons.
	 */
	static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(i * 7 + header);
		return nal;
	}

	/** The codec config, a keyframe sent as FU-A, three P frames, a keyframe sent as STAP-A, two P frames. */
	static List<AMFPacket> source()
	{
		List<AMFPacket> frames = new ArrayList<AMFPacket>();
		frames.add(frame(0x17, 0, 0, RTPUtils.formatH264CodecConfig(SPS, Arrays.asList(PPS), null)));
		// A 4000-byte IDR is sent as FU-A fragments, with SPS and PPS as separate packets before
		// it.
		frames.add(frame(0x17, 1, 0, SPS, PPS, nal(0x65, 4000)));
		// P frames at 40, 80 and 120 with sizes 301 to 303.
		for (int i = 1; i <= 3; i++)
			frames.add(frame(0x27, 1, 40 * i, nal(0x41, 300 + i)));
		// A small keyframe: SPS, PPS and a 200-byte IDR travel together in one STAP-A.
		frames.add(frame(0x17, 1, 160, SPS, PPS, nal(0x65, 200)));
		frames.add(frame(0x27, 1, 200, nal(0x41, 50)));
		frames.add(frame(0x27, 1, 240, nal(0x41, 60)));
		return frames;
	}

	/** Publishes source() through packetizer and depacketizer, leaving out RTP packet number skip (-1: none). */
	static List<AMFPacket> publish(int skip) throws Exception
	{
		RTPTestHost.init();
		RTPContext rtpContext = RTPTestHost.vhost.getRTPContext();
		String name = RTPDePacketizerRFC3984H264.class.getName();
		// Registered only on the first call; later calls reuse the entry in the shared RTP
		// context.
		if (!rtpContext.getDePacketizerList().exists(name))
		{
			RTPDePacketizerItem item = new RTPDePacketizerItem(name, name);
			item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
			rtpContext.getDePacketizerList().put(name, item);
		}

		RTPRequestStatus status = new RTPRequestStatus();
		RTPStream in = RTPTestHost.newStream("h264in" + (++streams), 2);
		RTPTrack track = new RTPTrack("trackID=1");
		in.addTrack(track);
		track.setTrackType(9);
		track.setSampleType("H264");
		// 90000 ticks per second on both tracks, so RTP timestamps map back to the same
		// milliseconds.
		track.setTimescale(90000);
		track.setInterleaved(true);
		// Runs createStream, announce, setup and record in that order; status gathers failures and
		// is checked once after all of them.
		assertTrue(in.createStream(status, RTPTestHost.appInstance));
		in.announce(status);
		track.setup(status, null);
		track.record(status, false);
		in.record(status);
		assertTrue(status.isGood());
		assertTrue(track.getRTPDePacketizer() instanceof RTPDePacketizerRFC3984H264);

		RTPStream out = RTPTestHost.newStream("h264out" + streams, 1);
		RTPTrack outTrack = new RTPTrack("trackID=1");
		out.addTrack(outTrack);
		outTrack.setTrackType(9);
		outTrack.setTimescale(90000);
		outTrack.setInterleaved(true);
		// The output track writes RTP on interleaved channel 0 and RTCP on channel 1; the loop
		// below tells them apart by the same numbers.
		outTrack.setRTPOutPortNum(0);
		outTrack.setRTCPOutPortNum(1);
		outTrack.setSSRC(0x55667788L);
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(RTPTestHost.appInstance, out.getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// All frames go to one byte stream, which is only split after the last frame.
		for (AMFPacket frame : source())
			packetizer.handleAMFPacket(wire, null, outTrack, frame, frame.getAbsTimecode());

		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5000);
		int rtpCount = 0;
		for (byte[] packet : RTPTestHost.interleaved(wire.toByteArray()))
		{
			// Byte 0 of each extracted packet is the channel, so the payload starts at 1. RTCP is
			// always delivered, while skip counts RTP packets only, from 0.
			if (packet[0] == 1)
				track.getRTCPMessageHandler().handleMessage(from, packet, 1, packet.length - 1);
			else if (rtpCount++ != skip)
				track.getRTPMessageHandler().handleMessage(from, packet, 1, packet.length - 1);
		}
		// The frames the input stream received, in order.
		return ((RTPTestHost.CaptureStream)in.getStream()).packets;
	}

	@Test
	public void packetizedFramesComeOutOfTheDepacketizerUnchanged() throws Exception
	{
		List<AMFPacket> source = source();
		List<AMFPacket> got = publish(-1);
		// the last two frames wait for later ones (one in assembly, one held for timecode repair)
		assertEquals(source.size() - 2, got.size());
		// Depacketized timecodes start from an arbitrary base, so each is taken relative to the
		// first one, which lines up with source() starting at 0.
		long base = got.get(0).getAbsTimecode();
		for (int i = 0; i < got.size(); i++)
		{
			assertEquals(9, got.get(i).getType());
			// The data array can be longer than the packet, so only getSize bytes are compared.
			assertArrayEquals("frame " + i, Arrays.copyOf(source.get(i).getData(), source.get(i).getSize()), Arrays.copyOf(got.get(i).getData(), got.get(i).getSize()));
			assertEquals("timecode " + i, source.get(i).getAbsTimecode(), got.get(i).getAbsTimecode() - base);
		}
	}

	@Test
	public void aFrameMissingAFragmentIsDroppedAndTheStreamResumesAtTheNextKeyframe() throws Exception
	{
		List<AMFPacket> source = source();
		// RTP packets: SPS, PPS, three FU-A fragments of the first IDR, ... leave out the middle fragment
		List<AMFPacket> got = publish(3);
		// Frames 1 to 4 are lost: the broken keyframe and the P frames that follow it. Frames 6
		// and 7 are held back as in the first test.
		assertEquals(2, got.size());
		// codec config taken in band from the STAP-A keyframe, then that keyframe
		assertArrayEquals(Arrays.copyOf(source.get(0).getData(), source.get(0).getSize()), Arrays.copyOf(got.get(0).getData(), got.get(0).getSize()));
		assertArrayEquals(Arrays.copyOf(source.get(5).getData(), source.get(5).getSize()), Arrays.copyOf(got.get(1).getData(), got.get(1).getSize()));
	}
}
