package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * A Shoutcast/Icecast source as the media caster's session hands it to ShoutCastReceiver.onData:
 * the ICY response, then MP3 frames, in reads that split the header and the frames. Each frame
 * comes out as an FLV-style MP3 audio packet with its timecode from the sample count.
 */
public class ShoutCastReceiverTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo, no padding: 417 byte frames of 1152 samples
	static final int FRAMESIZE = 417;

	@Test
	public void mp3FramesOfAnIcySourceBecomeAudioPackets() throws Exception
	{
		RTPTestHost.init();
		MediaStreamMap streams = RTPTestHost.appInstance.getStreams();
		RTPTestHost.CaptureStream stream = (RTPTestHost.CaptureStream)streams.getStreamClientless(streams.getNextStreamIndex(), RTPTestHost.CAPTURE);
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setAppInstance(RTPTestHost.appInstance);
		receiver.setStream(stream);

		ByteArrayOutputStream source = new ByteArrayOutputStream();
		byte[] header = "ICY 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: test\r\n\r\n".getBytes("US-ASCII");
		source.write(header, 0, header.length);
		byte[][] frames = new byte[40][];
		for (int i = 0; i < frames.length; i++)
		{
			byte[] frame = new byte[FRAMESIZE];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = 0x64;
			for (int j = 4; j < FRAMESIZE; j++)
				frame[j] = (byte)(i + j);
			frames[i] = frame;
			source.write(frame, 0, frame.length);
		}
		byte[] data = source.toByteArray();
		int[] reads = {20, 4000, 4000, 4000, 4000, data.length - 16020};
		int pos = 0;
		for (int len : reads)
		{
			ByteBuffer buffer = ByteBuffer.allocate(len, false);
			buffer.put(data, pos, len);
			buffer.flip();
			receiver.onData(buffer);
			pos += len;
		}

		List<AMFPacket> packets = stream.packets;
		// the last frame waits for the sync word of the next
		assertEquals(frames.length - 1, packets.size());
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			assertEquals(8, packet.getType());
			byte[] expected = new byte[FRAMESIZE + 1];
			// MP3, 44 kHz rate bits, 16 bit, stereo
			expected[0] = 0x2f;
			System.arraycopy(frames[i], 0, expected, 1, FRAMESIZE);
			assertArrayEquals("frame " + i, expected, Arrays.copyOf(packet.getData(), packet.getSize()));
			assertEquals("timecode " + i, i * 1152L * 1000 / 44100, packet.getAbsTimecode());
		}
	}

	@Test
	public void aReconnectorThatFailsLetsTheNextOneStart() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		Field pending = ShoutCastReceiver.class.getDeclaredField("reconnectPending");
		pending.setAccessible(true);
		pending.set(receiver, true);
		// no stream item: the attempt fails with an exception
		receiver.new Reconnector(receiver).run();
		assertFalse(pending.getBoolean(receiver));
	}
}
