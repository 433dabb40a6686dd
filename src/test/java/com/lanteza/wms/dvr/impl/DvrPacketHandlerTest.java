package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 13: the nDVR recorder's packet handler cuts a live stream's packets into chunks (what
 * LiveStreamDvrRecorder, behind its licence check, hands on to the DVR stream manager).
 */
public class DvrPacketHandlerTest
{
	/** collects the chunks as LiveStreamDvrRecorder's IDvrPacketWriter side sees them */
	static class Chunks implements IDvrPacketWriter
	{
		List<long[]> chunks = new ArrayList<long[]>();
		List<Long> data = new ArrayList<Long>();
		List<DvrPacketHolder> holders;
		int videoCodec, audioCodec;
		long start;

		public boolean canRecordAudio() { return true; }
		boolean video = true;
		public boolean canRecordVideo() { return video; }
		public boolean canRecordData() { return true; }
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) { }
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) { }
		public void sendOnMetadata(long timecode, AMFPacket metaDataPack) { }

		public void startChunk(int waitForKey, int vPacketCodec, int aPacketCodec, long dvrStartTime, long duration)
		{
			holders = new ArrayList<DvrPacketHolder>();
			videoCodec = vPacketCodec;
			audioCodec = aPacketCodec;
		}

		public void addToChunk(DvrPacketHolder holder)
		{
			holders.add(holder);
			if (holder.getType() == 18)
				data.add(holder.getPacketTimecode());
		}

		public void endChunk(long utcTimecode, long sortTimecode)
		{
			long firstVideo = -1, videoCount = 0, audioCount = 0, firstKey = 0;
			for (DvrPacketHolder holder : holders)
			{
				if (holder.getType() == 9)
				{
					if (firstVideo < 0)
						firstKey = holder.isKey() ? 1 : 0;
					firstVideo = firstVideo < 0 ? holder.getPacketTimecode() : firstVideo;
					videoCount++;
				}
				else if (holder.getType() == 8)
					audioCount += holder.getPacketCount();
			}
			chunks.add(new long[]{firstVideo, firstKey, utcTimecode, videoCount, audioCount, videoCodec, audioCodec});
		}
	}

	@Test
	public void cutsChunksAtKeyFramesAfterTheTargetDuration() throws Exception
	{
		List<long[]> chunks = chunk(media(0, 4500), 7);
		// {first video timecode, starts with a key frame, end, video packets, audio packets, video codec, audio codec}
		assertEquals(2, chunks.size());
		assertArrayEquals(new long[]{0, 1, 2000, 50, 87, 7, 10}, chunks.get(0));
		assertArrayEquals(new long[]{2000, 1, 4000, 50, 87, 7, 10}, chunks.get(1));
	}

	@Test
	public void chunksAnAudioOnlyStreamByDuration() throws Exception
	{
		List<long[]> audio = new ArrayList<long[]>();
		for (long[] p : media(0, 12000))
			if (p[0] == 8)
				audio.add(p);
		List<long[]> chunks = chunk(audio, -1);
		// AAC only: a chunk each time the target duration (2 s) is passed
		assertEquals(5, chunks.size());
		for (int i = 0; i < 5; i++)
			assertArrayEquals(new long[]{-1, 0, 2001 * (i + 1), 0, 87, -1, 10}, chunks.get(i));
	}

	@Test
	public void recordsDataPacketsAgainAfterTheStreamRestartsAtLowerTimecodes() throws Exception
	{
		// the encoder restarts from 0: after more than ten backwards packets the handler resets the stream
		List<long[]> media = withData(media(0, 4500), 3000);
		media.addAll(withData(media(0, 4500), 1000));
		Chunks chunks = new Chunks();
		chunk(media, 7, chunks);
		assertEquals(java.util.Arrays.asList(3000L, 1000L), chunks.data);
	}

	/** the media with an AMF data packet (a number) at the given time */
	private static List<long[]> withData(List<long[]> media, long timecode)
	{
		int i = 0;
		while (media.get(i)[1] < timecode)
			i++;
		media.add(i, new long[]{18, timecode, 10, 0, 0});
		return media;
	}

	private List<long[]> chunk(List<long[]> media, int videoCodec) throws Exception
	{
		return chunk(media, videoCodec, new Chunks());
	}

	private List<long[]> chunk(List<long[]> media, int videoCodec, Chunks chunks) throws Exception
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_").getStreams(), 1, new WMSProperties());
		stream.setName("dvrStream");
		stream.setPublishVideoCodecId(videoCodec);
		stream.setPublishAudioCodecId(10);

		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(chunks);
		chunks.video = videoCodec != -1;
		handler.initCapabilities(true, chunks.video, true);
		handler.startStream(stream);

		long seq = 0;
		long[] last = new long[19];
		for (long[] p : media)
		{
			byte[] data = new byte[(int)p[2]];
			data[0] = (byte)p[3];
			data[1] = (byte)p[4];
			AMFPacket packet = new AMFPacket((int)p[0], 1, data.length);
			packet.addData(data, 0, data.length);
			// a live packet's timecode is the time since the one before it of its kind
			packet.setTimecodes(seq < 2 ? 0 : p[1] - last[(int)p[0]], p[1]);
			last[(int)p[0]] = p[1];
			packet.setSeq(seq++);
			handler.handlePacket(stream, new DvrAMFPacket(packet, 1000000 + p[1]));
		}

		return chunks.chunks;
	}

	/** {type, timecode, size, byte 0, byte 1}: AAC every 23 ms, H.264 every 40 ms, key frames each second */
	static List<long[]> media(long from, long to)
	{
		List<long[]> packets = new ArrayList<long[]>();
		packets.add(new long[]{8, from, 4, 0xaf, 0});
		packets.add(new long[]{9, from, 20, 0x17, 0});
		for (long a = from, v = from; a < to || v < to; )
		{
			if (a <= v)
			{
				packets.add(new long[]{8, a, 40, 0xaf, 1});
				a += 23;
			}
			else
			{
				packets.add(new long[]{9, v, 60, v % 1000 == 0 ? 0x17 : 0x27, 1});
				v += 40;
			}
		}
		return packets;
	}
}
