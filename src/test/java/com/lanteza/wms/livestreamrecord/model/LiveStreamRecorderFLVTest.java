/*
 * Records a hand-fed live stream with LiveStreamRecorderFLV and parses the written FLV file back
 * into tags of type, timecode, size, first body byte and packet-type byte. PacketStream stands in
 * for the live stream: the recorder reads its play packets and codec config packets from it, while
 * the test keeps adding packets on its own thread. addMedia builds an interleaved audio and video
 * timeline, and waitFor polls the file until its last timecode arrives before the test adds more
 * packets or stops the recorder.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 12: a live stream recorded to FLV by LiveStreamRecorderFLV, read back tag by tag.
 * The stream's packets are handed in behind LiveReceiver's licence check.
 */
public class LiveStreamRecorderFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * FLV audio tag body: AAC, 44 kHz, 16 bit, stereo header byte, packet type 0 (sequence
	 * header), then the two-byte AAC-LC 44100 Hz stereo config.
	 */
	static final byte[] AAC_CONFIG = {(byte)0xaf, 0, 0x12, 0x10};
	/**
	 * FLV video tag body for an AVC sequence header: key frame AVC byte, packet type 0, zero
	 * composition time, then a decoder configuration record, 13 bytes in all.
	 */
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 0};

	/** A live stream whose play packets are the ones added here. */
	public static class PacketStream extends MediaStreamLive
	{
		/**
		 * Written by the test thread and read by the recorder, so every access goes through the
		 * list's lock.
		 */
		final List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());
		AMFPacket audioConfig, videoConfig;
		long seq = 0;

		/**
		 * Wraps the body in a packet on channel 1, gives it the next sequence number and the same
		 * timecode for both timecode fields, and remembers sequence headers as the current codec
		 * configs.
		 */
		AMFPacket add(int type, long timecode, byte[] data)
		{
			AMFPacket packet = new AMFPacket(type, 1, data.length);
			packet.addData(data, 0, data.length);
			packet.setTimecodes(timecode, timecode);
			packet.setSeq(seq++);
			// Byte 1 is the AAC or AVC packet type in both tag kinds, and 0 means a sequence
			// header; a later config replaces an earlier one.
			if (data[1] == 0)
			{
				if (type == 8)
					audioConfig = packet;
				else
					videoConfig = packet;
			}
			packets.add(packet);
			return packet;
		}

		/**
		 * The copy is taken under the list's lock so that packets added meanwhile cannot break the
		 * caller's iteration.
		 */
		@Override
		public List<AMFPacket> getPlayPackets() { synchronized (packets) { return new ArrayList<AMFPacket>(packets); } }
		@Override
		public AMFPacket getAudioCodecConfigPacket(long timecode) { return audioConfig; }
		@Override
		public AMFPacket getVideoCodecConfigPacket(long timecode) { return videoConfig; }
	}

	static IApplicationInstance appInstance(File storage)
	{
		// the application instance is stored before Application's licence notifier fails without a key
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getPath());
		return appInstance;
	}

	/** audio every 23 ms and video every 40 ms in [from, to), key frames at the given times */
	static void addMedia(PacketStream stream, long from, long to, long... keys)
	{
		// Rounds from up to the next multiple of 23 and of 40; for example from = 1100 gives audio
		// 1104 and video 1120.
		long a = (from + 22) / 23 * 23, v = (from + 39) / 40 * 40;
		while (a < to || v < to)
		{
			// Audio goes first when both fall on the same timecode, so packets stay in timecode
			// order.
			if (a <= v && a < to)
			{
				stream.add(8, a, new byte[]{(byte)0xaf, 1, 0x21, 0x10, 0x04});
				a += 23;
				continue;
			}
			boolean key = false;
			for (long k : keys)
				key |= (k == v);
			// Each key frame gets a fresh AVC sequence header just before it, at the same
			// timecode.
			if (key)
				stream.add(9, v, AVC_CONFIG);
			// One NAL unit with a 4-byte length of 2: key frames carry NAL header 0x65 with frame
			// byte 0x17, the others 0x41 with 0x27.
			stream.add(9, v, new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), 0});
			v += 40;
		}
	}

	/**
	 * Skips the 9-byte FLV header and the first 4-byte previous tag size, then walks 11-byte tag
	 * headers; the last assertion checks that the tags fill the file exactly.
	 */
	static List<long[]> tags(File file) throws Exception
	{
		byte[] b = Files.readAllBytes(file.toPath());
		assertEquals('F', b[0]);
		List<long[]> tags = new ArrayList<long[]>();
		int pos = 13;
		while (pos + 11 <= b.length)
		{
			int size = (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
			// The 24-bit timestamp is extended by the fourth byte as its top 8 bits.
			long ts = (b[pos + 4] & 0xff) << 16 | (b[pos + 5] & 0xff) << 8 | (b[pos + 6] & 0xff) | (b[pos + 7] & 0xff) << 24;
			// The last two entries are -1 when the body is too short to hold them.
			tags.add(new long[]{b[pos], ts, size, size > 0 ? b[pos + 11] & 0xff : -1, size > 1 ? b[pos + 12] : -1});
			// Steps over the header, the body and the trailing 4-byte previous tag size.
			pos += 11 + size + 4;
		}
		assertEquals(b.length, pos);
		return tags;
	}

	/**
	 * Returns after 5 seconds even if the timecode never appears; the assertions that follow then
	 * fail.
	 */
	static void waitFor(File file, long lastTC) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (FLVUtils.getLastTC(file) != lastTC && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	@Test
	public void recordsLiveStreamFromLatestKeyFrameWithCodecConfigsFirst() throws Exception
	{
		PacketStream stream = new PacketStream();
		stream.init(appInstance(tmp.getRoot()).getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		stream.add(8, 0, AAC_CONFIG);
		// Key frames at 0 and 1000 ms; the last audio packet before 1100 is at 1081.
		addMedia(stream, 0, 1100, 0, 1000);

		File out = new File(tmp.getRoot(), "myStream.flv");
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.startRecording(stream, out.getPath(), false);
		// The recording is rebased to its start key frame, so 1081 ms is written as 81.
		waitFor(out, 1081 - 1000);
		// The second batch runs from audio 1104 and video 1120 to audio 1978, with a key frame and
		// so a new AVC header at 1600.
		addMedia(stream, 1100, 2000, 1600);
		waitFor(out, 1978 - 1000);
		recorder.stopRecording();

		List<long[]> tags = tags(out);
		// The first tag is script data (type 18).
		assertEquals(18, tags.get(0)[0]);
		// the recording starts at the latest key frame (1000 ms), the video codec config before it
		assertArrayEquals(new long[]{9, 0, AVC_CONFIG.length, 0x17, 0}, tags.get(1));
		assertEquals(0x17, tags.get(2)[3]);
		assertEquals(0, tags.get(2)[1]);
		// the AAC config goes in just before the first audio frame (1012 ms)
		assertArrayEquals(new long[]{8, 12, AAC_CONFIG.length, 0xaf, 0}, tags.get(3));
		int video = 0, audio = 0, configs = 0;
		long last = 0;
		// After the two config tags, the key frame and the AAC config, no further sequence header
		// may be written, not even the one added at 1600.
		for (long[] tag : tags.subList(4, tags.size()))
		{
			assertTrue(tag[1] >= last);
			last = tag[1];
			configs += tag[4] == 0 ? 1 : 0;
			video += tag[0] == 9 ? 1 : 0;
			audio += tag[0] == 8 ? 1 : 0;
		}
		assertEquals(0, configs);
		// Video frames 1040 and 1080, then 1120 through 1960: 2 + 22.
		assertEquals(24, video);
		// Audio from 1012 to 1978 every 23 ms: 966 / 23 + 1 = 43 frames.
		assertEquals((1978 - 1012) / 23 + 1, audio);
		assertEquals(1978 - 1000, FLVUtils.getLastTC(out));
		// Flags 5 are the audio (4) and video (1) bits of the FLV header.
		assertEquals(5, FLVUtils.getHeaderFlags(out));
	}

	@Test
	public void republishedStreamIsAppendedAfterTheLastTimecode() throws Exception
	{
		PacketStream stream = new PacketStream();
		stream.init(appInstance(tmp.getRoot()).getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		// Audio ends at 483 ms, 21 × 23, and video at 480.
		addMedia(stream, 0, 500, 0);

		File out = new File(tmp.getRoot(), "again.flv");
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.startRecording(stream, out.getPath(), false);
		waitFor(out, 483);
		stream.notifyActionUnPublish("myStream", false, false);
		int firstLength = tags(out).size();

		// the publisher comes back with new packets whose timecodes start again
		stream.packets.clear();
		stream.notifyActionPublish("myStream", false, false);
		// The second run starts with the AVC header and key frame at 7000, then audio from 7015 up
		// to 7199.
		addMedia(stream, 7000, 7200, 7000);
		// 7000 is appended at the old last timecode 483, so 7199 becomes 483 + 199.
		waitFor(out, 483 + 7199 - 7000);
		recorder.stopRecording();

		List<long[]> tags = tags(out);
		// The entry at firstLength is expected to be the new AVC header; the key frame after it
		// sits at 483.
		assertArrayEquals(new long[]{9, 483, 11, 0x17, 1}, tags.get(firstLength + 1));
		assertEquals(483 + 7199 - 7000, FLVUtils.getLastTC(out));
	}

	@Test
	public void baseFileDirTakesAPlainFileName() throws Exception
	{
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		// The flag is private to the base class, so reflection sets it to make setFilePath place
		// plain names in the base directory.
		Field baseFileDirSet = LiveStreamRecorderBase.class.getDeclaredField("baseFileDirSet");
		baseFileDirSet.setAccessible(true);
		baseFileDirSet.set(recorder, true);
		recorder.setFilePath("plain.flv");

		assertTrue(recorder.getFilePath().endsWith(File.separator + "plain.flv"));
	}

	@Test
	public void emptyScheduleOnAFreshRecorderEntersTheErrorState() throws Exception
	{
		PacketStream stream = new PacketStream();
		stream.init(appInstance(tmp.getRoot()).getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		for (ILiveStreamRecord recorder : new ILiveStreamRecord[]{new LiveStreamRecorderFLV(), new LiveStreamRecorderMP4()})
		{
			// A null start and end with an empty schedule string must leave both the FLV and the
			// MP4 recorder in state -1, with a file path under the storage directory.
			recorder.startRecordingSegmentBySchedule(stream, null, null, "");
			assertEquals(-1, recorder.getRecorderState());
			assertTrue(recorder.getFilePath().startsWith(tmp.getRoot().getPath()));
		}
	}
}
