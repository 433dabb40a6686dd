/*
 * input builds H.264 and AAC packets with their configuration packets first, sorts them by time
 * and wraps each in a CupertinoPacketHolder with a 90 kHz time. fill pushes them through
 * CupertinoPacketizerVOD.fillChunk and joins the chunk's blocks into one buffer. The TS test then
 * parses that buffer as a player would: PAT, PMT, then PES units rebuilt per PID from 188 byte
 * packets, checking continuity counters, PCR, PTS, NAL framing and ADTS headers. The AAC test
 * checks an ID3 timestamp tag followed by back-to-back ADTS frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * HLS chunks: H.264/AAC packets (as the readers and the live packet handler hand them on) packetized
 * into an MPEG-TS chunk and into a packed AAC chunk. The live packetizer's init is spoiled by a hidden
 * string (LiveRepeaterKey.getServerGUID), so the chunk writer is driven directly.
 */
public class CupertinoPacketizerVODTest
{
	// AVCDecoderConfigurationRecord of a 160x120 baseline stream (SPS 67 42 c0 0a .., PPS 68 cb 83 cb 20)
	static final byte[] AVCC = BufferUtils.decodeHexString("0142c00affe100176742c00ad902847e5c0440000003004000000503c4899201000568cb83cb20");
	/**
	 * 20 video frames 100 ms apart and 40 audio frames 46 ms apart each span about 2 s. Every AAC
	 * payload is 20 zero bytes.
	 */
	static final int AUDIO_FRAMES = 40, VIDEO_FRAMES = 20, AAC_LEN = 20;

	static AMFPacket packet(int type, long tc, byte[] head, byte[] body)
	{
		byte[] d = new byte[head.length + body.length];
		System.arraycopy(head, 0, d, 0, head.length);
		System.arraycopy(body, 0, d, head.length, body.length);
		AMFPacket p = new AMFPacket(type, 0, d.length);
		p.addData(d, 0, d.length);
		p.setTimecodes(tc, tc);
		return p;
	}

	static List<CupertinoPacketHolder> input(long start)
	{
		List<AMFPacket> l = new ArrayList<AMFPacket>();
		// In the video header the first byte marks key or inter frame. The second byte is 0 for
		// the decoder configuration and 1 for a coded frame, followed by three zero bytes.
		l.add(packet(9, start, new byte[] {0x17, 0, 0, 0, 0}, AVCC));
		l.add(packet(8, start, new byte[] {(byte)0xaf, 0}, new byte[] {0x12, 0x08}));
		for (int i = 0; i < VIDEO_FRAMES; i++)
		{
			boolean key = i % 10 == 0;
			// A 4 byte length of 6, then an IDR (0x65) or non-IDR (0x41) header and payload. The
			// last byte i makes each frame distinguishable in the expected hex.
			byte[] nal = {0, 0, 0, 6, (byte)(key ? 0x65 : 0x41), (byte)0x88, 0x11, 0x22, 0x33, (byte)i};
			l.add(packet(9, start + i * 100, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, nal));
		}
		for (int i = 0; i < AUDIO_FRAMES; i++)
			l.add(packet(8, start + i * 46, new byte[] {(byte)0xaf, 1}, new byte[AAC_LEN]));
		// List.sort is stable, so packets with equal timecodes keep their insertion order and the
		// configuration packets stay ahead of the first frames.
		l.sort((a, b) -> Long.compare(a.getAbsTimecode(), b.getAbsTimecode()));
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		for (AMFPacket p : l)
			holders.add(new CupertinoPacketHolder(p, p.getAbsTimecode() * 90));
		return holders;
	}

	static byte[] fill(int streamMode, long start, LiveStreamPacketizerCupertinoChunk chunk)
	{
		CupertinoPacketizerVOD packetizer = new CupertinoPacketizerVOD();
		packetizer.init();
		chunk.setStreamMode(streamMode);
		chunk.setStartTimecode(start);
		packetizer.fillChunk(null, null, null, null, chunk, input(start), 7, 10, null, null, null, false);
		assertTrue(chunk.isFillSuccessful());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		return out.toByteArray();
	}

	static long pts(byte[] b, int o)
	{
		// A PES PTS is 33 bits spread over 5 bytes with marker bits, and the masks drop those
		// markers: 3 bits from byte 0, 15 from bytes 1 and 2, and 15 from bytes 3 and 4.
		return ((long)(b[o] & 0x0e) << 29) | ((b[o + 1] & 0xff) << 22) | ((b[o + 2] & 0xfe) << 14) | ((b[o + 3] & 0xff) << 7) | ((b[o + 4] & 0xfe) >> 1);
	}

	static boolean crcOk(byte[] ts, int packet)
	{
		// Starting at packet + 5 skips the 4 byte TS header and a pointer field assumed to be 0.
		// The low 12 bits of section bytes 1 and 2 give section_length, and the MPEG CRC-32 over
		// the 3 header bytes plus the section, CRC included, is 0 when intact.
		int start = packet + 5, len = ((ts[start + 1] & 0x0f) << 8) | (ts[start + 2] & 0xff);
		return TransportStreamUtils.crc32(ts, start, len + 3) == 0;
	}

	@Test
	public void tsChunkCarriesPATPMTAndPESOfEachTrack()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		byte[] ts = fill(CupertinoPacketizerVOD.STREAMMODE_TS, 10000, chunk);
		// The chunk consists only of whole 188 byte TS packets.
		assertEquals(0, ts.length % 188);
		assertEquals(VIDEO_FRAMES, chunk.getVideoCount());
		// Key frames are at i = 0 and i = 10.
		assertEquals(2, chunk.getVideoKeyCount());
		assertEquals(AUDIO_FRAMES, chunk.getAudioCount());

		// PAT -> PMT on 0x1000 -> H.264 on 256, AAC on 257, ID3 on 258, no ECM stream without encryption
		assertEquals(0, ((ts[1] & 0x1f) << 8) | (ts[2] & 0xff));
		assertTrue(crcOk(ts, 0));
		// The PMT PID sits at bytes 15 and 16: 4 header bytes, 1 pointer byte, 8 section header
		// bytes and a 2 byte program number.
		assertEquals(0x1000, ((ts[15] & 0x1f) << 8) | (ts[16] & 0xff));
		assertEquals(0x1000, ((ts[189] & 0x1f) << 8) | (ts[190] & 0xff));
		assertTrue(crcOk(ts, 188));
		// The section starts at 188 + 5. Adding its 3 header bytes and section_length and dropping
		// the 4 CRC bytes gives where the stream entries end.
		int sectionEnd = 188 + 5 + 3 + (((ts[188 + 6] & 0x0f) << 8) | (ts[188 + 7] & 0xff)) - 4;
		// Skips the 12 fixed PMT bytes and the program descriptors (program_info_length) to reach
		// the first stream entry.
		int pos = 188 + 5 + 12 + (((ts[188 + 15] & 0x0f) << 8) | (ts[188 + 16] & 0xff));
		assertEquals(256, ((ts[188 + 13] & 0x1f) << 8) | (ts[188 + 14] & 0xff)); // PCR PID
		Map<Integer, Integer> streams = new HashMap<Integer, Integer>();
		while (pos < sectionEnd)
		{
			streams.put(((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff), ts[pos] & 0xff);
			// Each stream entry is 5 bytes plus its ES_info_length.
			pos += 5 + (((ts[pos + 3] & 0x0f) << 8) | (ts[pos + 4] & 0xff));
		}
		assertEquals(Integer.valueOf(0x1b), streams.get(256));
		assertEquals(Integer.valueOf(0x0f), streams.get(257));
		assertEquals(Integer.valueOf(0x15), streams.get(258));
		assertEquals(3, streams.size());

		// PES units per PID; continuity counters run on
		Map<Integer, List<ByteArrayOutputStream>> pes = new HashMap<Integer, List<ByteArrayOutputStream>>();
		Map<Integer, Integer> cc = new HashMap<Integer, Integer>();
		boolean firstVideo = true;
		// Starts after the PAT and PMT packets.
		for (int p = 2 * 188; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xff);
			int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
			// put returns the PID's previous counter, or null on its first packet, where there is
			// nothing to compare.
			Integer last = cc.put(pid, ts[p + 3] & 0x0f);
			if (last != null)
				assertEquals("CC of PID " + pid, (last + 1) & 0x0f, ts[p + 3] & 0x0f);
			int payload = p + 4;
			if ((ts[p + 3] & 0x20) != 0)
			{
				if (pid == 256 && firstVideo)
				{
					assertTrue("random access + PCR on the first key frame", (ts[p + 5] & 0x50) == 0x50);
					// The 33 bit PCR base is bytes 6 to 9 plus the top bit of byte 10, and on the
					// first key frame it must equal the start time, 900000.
					long pcrBase = ((ts[p + 6] & 0xffL) << 25) | ((ts[p + 7] & 0xff) << 17) | ((ts[p + 8] & 0xff) << 9) | ((ts[p + 9] & 0xff) << 1) | ((ts[p + 10] & 0x80) >> 7);
					assertEquals(10000 * 90, pcrBase);
					firstVideo = false;
				}
				// Skips the adaptation field's length byte and contents to reach the payload.
				payload += 1 + (ts[p + 4] & 0xff);
			}
			if ((ts[p + 1] & 0x40) != 0)
				pes.computeIfAbsent(pid, k -> new ArrayList<ByteArrayOutputStream>()).add(new ByteArrayOutputStream());
			List<ByteArrayOutputStream> units = pes.get(pid);
			units.get(units.size() - 1).write(ts, payload, p + 188 - payload);
		}

		List<ByteArrayOutputStream> video = pes.get(256);
		assertEquals(VIDEO_FRAMES, video.size());
		for (int i = 0; i < VIDEO_FRAMES; i++)
		{
			byte[] v = video.get(i).toByteArray();
			assertEquals(0x000001e0, BufferUtils.byteArrayToInt(v, 0, 4));
			// Frame i's PTS is 900000 + i * 9000, its 100 ms step at 90 kHz.
			assertEquals(10000 * 90 + i * 100 * 90, pts(v, 9));
			// Elementary data starts after the 9 fixed PES bytes plus PES_header_data_length.
			int es = 9 + (v[8] & 0xff);
			String hex = BufferUtils.encodeHexString(java.util.Arrays.copyOfRange(v, es, v.length));
			String slice = "00000001" + (i % 10 == 0 ? "65" : "41") + "88112233" + String.format("%02x", i);
			if (i % 10 == 0) // AUD, SPS, PPS ahead of the IDR slice
				assertEquals("0000000109f0" + "00000001" + "6742c00ad902847e5c0440000003004000000503c48992" + "00000001" + "68cb83cb20" + slice, hex);
			else
				assertEquals("0000000109f0" + slice, hex);
		}

		int adts = 0;
		for (ByteArrayOutputStream unit : pes.get(257))
		{
			byte[] a = unit.toByteArray();
			assertEquals(0x000001c0, BufferUtils.byteArrayToInt(a, 0, 4));
			// Walks the ADTS frames by their own frame_length, 7 header bytes + 20 payload = 27,
			// counting every frame across all audio units.
			for (int o = 9 + (a[8] & 0xff); o < a.length; adts++)
			{
				assertEquals(0xfff1, BufferUtils.byteArrayToInt(a, o, 2)); // MPEG-4, no CRC
				assertEquals(0x50, a[o + 2] & 0xfc); // AAC LC, 44.1 kHz
				int frameLen = ((a[o + 3] & 0x03) << 11) | ((a[o + 4] & 0xff) << 3) | ((a[o + 5] & 0xe0) >> 5);
				assertEquals(7 + AAC_LEN, frameLen);
				o += frameLen;
			}
		}
		assertEquals(AUDIO_FRAMES, adts);
		// The first audio PES carries the chunk's start time as its PTS.
		assertEquals(10000 * 90, pts(pes.get(257).get(0).toByteArray(), 9));
	}

	@Test
	public void aacChunkStartsWithID3TimestampThenADTS()
	{
		byte[] aac = fill(CupertinoPacketizerVOD.STREAMMODE_AAC, 10000, new LiveStreamPacketizerCupertinoChunk(1));
		// the tag comes from the project's ID3 frames, whose start code and frame id are hidden strings
		byte[] tag = CupertinoTransportStreamUtils.getAudioID3TagHeader(10000L * 90, 0, null, null);
		// The tag is built for the same 900000 timestamp the chunk starts at.
		assertArrayEquals(tag, Arrays.copyOf(aac, tag.length));
		int tagEnd = tag.length;
		// Worked: 40 frames of 27 bytes make 1080 bytes after the tag, with nothing else in the
		// chunk.
		assertEquals(tagEnd + AUDIO_FRAMES * (7 + AAC_LEN), aac.length);
		for (int o = tagEnd; o < aac.length; o += 7 + AAC_LEN)
			assertEquals(0xfff1, BufferUtils.byteArrayToInt(aac, o, 2));
	}
}
