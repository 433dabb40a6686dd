/*
 * Builds a VHost with a "live" application and registers Source under the stream type "source" and
 * Sink under the Publisher's stream type. It then plays Source streams through a Stream playlist
 * and inspects what the Sink is handed and which start and stop events the listener records. A
 * throwaway Publisher is created only to learn that stream type name and is closed before the
 * Stream is created, so the Stream's own Publisher is built on a Sink. Tests wait by polling a
 * list for up to 3 s, so a slow or broken run fails on a count instead of hanging.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 18: a server-side playlist (Stream) plays live streams into its Publisher's stream.
 * The published data is taken where the Publisher hands it to the stream, before LiveReceiver's
 * licence check.
 */
public class StreamTest
{
	/** a live source stream whose play packets are the ones added here */
	public static class Source extends MediaStreamLive
	{
		/**
		 * Synchronized because the test thread keeps appending media while the stream plays
		 * asynchronously and copies the list in getPlayPackets.
		 */
		final List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());
		AMFPacket audioConfig, videoConfig;

		void add(int type, long timecode, int... bytes)
		{
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte)bytes[i];
			AMFPacket packet = new AMFPacket(type, 1, data.length);
			packet.addData(data, 0, data.length);
			packet.setTimecodes(timecode, timecode);
			// The seq is the current list size, so a config packet, which is not added, shares its
			// seq with the next media packet.
			packet.setSeq(packets.size());
			// A second byte of 0 marks a codec config packet (AAC 0xaf 0, AVC 0x17 0). It is kept
			// only for the getAudio/VideoCodecConfigPacket overrides and never appears among the
			// play packets.
			if (data[1] == 0)
			{
				if (type == 8)
					audioConfig = packet;
				else
					videoConfig = packet;
			}
			else
				packets.add(packet);
		}

		void media(long from, long to, long key)
		{
			// For each 40 ms step t in [from, to), adds audio at t+10 before video at t. The video
			// is a key frame (0x17) only when t equals key, and the last byte is t/40. Example:
			// media(400, 1200, 800) adds 20 audio and 20 video packets with one key frame, at 800.
			for (long t = from; t < to; t += 40)
			{
				add(8, t + 10, 0xaf, 1, (int)(t / 40));
				add(9, t, t == key ? 0x17 : 0x27, 1, 0, 0, 0, (int)(t / 40));
			}
		}

		@Override
		public List<AMFPacket> getPlayPackets() { synchronized (packets) { return new ArrayList<AMFPacket>(packets); } }
		@Override
		public AMFPacket getAudioCodecConfigPacket(long timecode) { return audioConfig; }
		@Override
		public AMFPacket getVideoCodecConfigPacket(long timecode) { return videoConfig; }
		@Override
		public AMFPacket getLastKeyFrame() { return null; }
	}

	/** the Publisher's stream: records {type, timecode, first byte, second byte} of what it is given */
	public static class Sink extends MediaStreamLive
	{
		final List<long[]> got = Collections.synchronizedList(new ArrayList<long[]>());

		@Override
		public void addAudioData(byte[] b, int pos, int size) { synchronized (lock) { got.add(new long[]{8, audioTC, size > 0 ? b[pos] & 0xff : -1, size > 1 ? b[pos + 1] : -1}); } }
		@Override
		public void addVideoData(byte[] b, int pos, int size) { synchronized (lock) { got.add(new long[]{9, videoTC, b[pos] & 0xff, b[pos + 1]}); } }
		@Override
		public void addDataData(byte[] b, int pos, int size) { synchronized (lock) { got.add(new long[]{18, dataTC, b[pos] & 0xff, -1}); } }
	}

	private IApplicationInstance appInstance;
	private Stream stream;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp()
	{
		VHost vhost = new VHost("_defaultVHost_");
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put("source", new StreamItem("source", Source.class.getName(), null));
		Publisher probe = Publisher.createInstance(appInstance);
		vhost.getStreamTypes().getStreamDefs().put(probe.getStreamType(), new StreamItem(probe.getStreamType(), Sink.class.getName(), null));
		probe.close();

		stream = Stream.createInstance(appInstance, "out");
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream s, PlaylistItem item) { events.add("start " + item.getName()); }
			public void onPlaylistItemStop(Stream s, PlaylistItem item) { events.add("stop " + item.getName()); }
		});
	}

	@After
	public void tearDown()
	{
		stream.closeAndWait();
	}

	private Source source(String name)
	{
		MediaStreamMap streams = appInstance.getStreams();
		// The cast holds because the "source" type was registered with the Source class in setUp.
		// Each call takes the next stream index, so several sources coexist.
		Source source = (Source)streams.getStreamClientless(streams.getNextStreamIndex(), "source");
		source.setName(name);
		// Both packets have 0 as their second byte, so they become the audio and video config
		// rather than play packets.
		source.add(8, 0, 0xaf, 0, 0x12, 0x10);
		source.add(9, 0, 0x17, 0, 0, 0, 0, 1);
		return source;
	}

	private static void waitUntil(List<?> list, int size) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (list.size() < size && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	@Test
	public void playsALiveStreamIntoThePublishedStreamFromItsNextKeyFrame() throws Exception
	{
		Source source = source("src");
		source.media(0, 400, 0);
		Sink sink = (Sink)stream.getPublisher().getStream();
		assertEquals("out", sink.getName());

		assertTrue(stream.play("src", -2, -1, true));
		waitUntil(events, 1);
		// The 100 ms pause after the start event makes the following media arrive after the item
		// has started playing.
		Thread.sleep(100);
		source.media(400, 1200, 800);
		waitUntil(sink.got, 32);

		// 32 = the audio from 410 ms with its config first, the video from the key frame (800 ms) with its config first;
		// timecodes count from the source's last packet when the item started (360 ms)
		assertEquals(32, sink.got.size());
		// Index 0 is the audio config, sent at the first audio packet's 410 - 360 = 50. Indices 1
		// to 11 are audio 410 to 810, where 810 comes first because media adds it before the 800
		// video. The video config and the key frame therefore land at indices 12 and 13, both at
		// 800 - 360 = 440. 20 audio + 10 video + 2 configs = 32.
		assertArrayEquals(new long[]{8, 50, 0xaf, 0}, sink.got.get(0));
		assertArrayEquals(new long[]{8, 50, 0xaf, 1}, sink.got.get(1));
		assertArrayEquals(new long[]{9, 440, 0x17, 0}, sink.got.get(12));
		assertArrayEquals(new long[]{9, 440, 0x17, 1}, sink.got.get(13));
		for (int i = 2; i < 12; i++)
			assertEquals(8, sink.got.get(i)[0]);
		// The last record is the non-key video frame at 1160, the final video step of media(400,
		// 1200, 800).
		assertArrayEquals(new long[]{9, 1160 - 360, 0x27, 1}, sink.got.get(31));
		assertEquals("[start src]", events.toString());
	}

	@Test
	public void playlistMovesToTheNextItemAfterItsLengthAndStopsWithoutRepeat() throws Exception
	{
		// Two sources, each with 400 ms of media and a key frame at 0, so either can start at
		// once.
		source("a").media(0, 400, 0);
		source("b").media(0, 400, 0);
		stream.setRepeat(false);
		stream.setTimesInMilliseconds(true);
		// With times in milliseconds, 150 is the item length that moves the playlist on. The
		// second call passes false as its last argument, and the playlist then holds both items.
		assertTrue(stream.play("a", -2, 150, true));
		assertTrue(stream.play("b", -2, 150, false));
		waitUntil(events, 4);
		assertEquals("[start a, stop a, start b, stop b]", events.toString());
		// Without repeat, nothing is current after b stops, yet both items remain in the playlist.
		assertNull(stream.getCurrentItem());
		assertEquals(2, stream.getPlaylist().size());
	}
}
