/*
 * Feeds codec config, an H.264 key frame, slices and nine AAC frames through RTPPacketizerMPEGTS
 * into an interleaved byte stream. It then splits that stream into RTP packets, checks each RTP
 * header and passes the payload to MPEG2MPTS. A Demuxer listener starts each PID as the PAT and
 * PMT arrive and collects every elementary stream's payload, one buffer per PES header. Finally
 * the test looks for the NAL units behind Annex B start codes in the video PES packets and walks
 * the ADTS headers in the joined audio payload.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * RTP/MPEG-TS push: the stream's MPEG-TS track (named as RTPStream.switchSetupToMPEGTS names it)
 * with RTPPacketizerMPEGTS turns H.264 and AAC packets into RTP-wrapped transport stream packets;
 * the transport.mpeg2 demultiplexer, driven as RTPDePacketizerMPEGTS drives it, finds the program
 * and reads the same H.264 NAL units (Annex B) and AAC frames (ADTS) back.
 */
public class RTPPacketizerMPEGTSTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	/**
	 * A short SPS and PPS, used both in the codec config and inline in the key frame, so the
	 * output must carry them behind start codes.
	 */
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x00, (byte)0xa0, 0x47, (byte)0xfe, (byte)0xc8};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	/**
	 * Builds an AMFPacket with an FLV body: the tag header, then each part. For video with packet
	 * type 1 (header[1]), each part gets a 4 byte big-endian length, so a 3000 byte part is
	 * prefixed with 0 0 0x0b 0xb8. Config packets (header[1] is 0) and audio keep their parts as
	 * they are.
	 */
	static AMFPacket packet(int type, long timecode, byte[] header, byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header, 0, header.length);
		for (byte[] part : parts)
		{
			if (type == 9 && header[1] == 1)
				out.write(new byte[]{0, 0, (byte)(part.length >> 8), (byte)part.length}, 0, 4);
			out.write(part, 0, part.length);
		}
		byte[] data = out.toByteArray();
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Filler where byte i is first + 3i, wrapping modulo 256, so bytes(0x65, 3000) starts 0x65
	 * 0x68 0x6b. The first byte is the NAL header 0x65 (IDR slice) or 0x41 (non-IDR slice).
	 */
	static byte[] bytes(int first, int size)
	{
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte)(first + i * 3);
		return b;
	}

	/**
	 * Collects demultiplexed payloads keyed by PID. listen and startStreamPAT must be called on
	 * mpts before any buffer is processed.
	 */
	class Demuxer implements IMPEG2StreamListener
	{
		MPEG2MPTS mpts = new MPEG2MPTS();
		Map<Integer, Integer> streamTypes = new HashMap<Integer, Integer>();
		Map<Integer, List<ByteArrayOutputStream>> pes = new HashMap<Integer, List<ByteArrayOutputStream>>();

		/**
		 * Program number 0 points at the network information table rather than a program map, so
		 * only real programs get their PMT PID started.
		 */
		public void patAvailable(ProgramAssociationTable pat)
		{
			for (ProgramAssociationTable.ProgramEntry entry : pat.programs.values())
				if (entry.programNo != 0)
					mpts.startStreamPMT(entry);
		}

		/**
		 * The PMT can arrive again. A non-null result from put marks a PID that is already
		 * started, so it is not restarted and its collected PES list is not reset.
		 */
		public void pmtAvailable(ProgramMapTable pmt)
		{
			mpts.setPCRPid(pmt.PCR_PID);
			for (ProgramMapTable.StreamInfo stream : pmt.streams.values())
			{
				if (streamTypes.put(stream.PID, stream.streamType) != null)
					continue;
				pes.put(stream.PID, new ArrayList<ByteArrayOutputStream>());
				if (stream.isVideoStreamType())
					mpts.startStreamVideo(stream.PID, stream.getVideoCodec());
				else
					mpts.startStreamAudio(stream.PID, stream.getAudioCodec());
			}
		}

		/**
		 * A PES header opens a new buffer. Payload that arrives before any header on the PID is
		 * read and then dropped, because there is no buffer to append it to.
		 */
		void add(int pid, MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
		{
			List<ByteArrayOutputStream> list = pes.get(pid);
			if (pesHeader != null)
				list.add(new ByteArrayOutputStream());
			byte[] payload = new byte[payloadLength];
			p.payloadRead(payload, 0, payloadLength);
			if (!list.isEmpty())
				list.get(list.size() - 1).write(payload, 0, payloadLength);
		}

		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
		{
			add(p.PID, p, payloadLength, pesHeader);
		}

		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
		{
			add(p.PID, p, payloadLength, pesHeader);
		}

		public void sitAvailable(SpliceInformationTable sit)
		{
		}

		public void adaptationFieldAvailable(AdaptationField adaptationField)
		{
		}

		/**
		 * Returning false here, together with the empty log methods, keeps demultiplexer logging
		 * silent.
		 */
		public boolean logThrottleDoLog()
		{
			return false;
		}

		public void logFatal(String logStr)
		{
		}

		public void logError(String logStr)
		{
		}

		public void logError(String logStr, Exception ex)
		{
		}

		public void logWarn(String logStr)
		{
		}

		public void logInfo(String logStr)
		{
		}

		public void logDebug(String logStr)
		{
		}
	}

	/**
	 * Brute-force search that copies a window at each position; it returns the first match at or
	 * after from, or -1.
	 */
	static int indexOf(byte[] data, byte[] part, int from)
	{
		for (int i = from; i + part.length <= data.length; i++)
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part))
				return i;
		return -1;
	}

	/**
	 * Adds the 3 byte start code 0 0 1 in front. This also matches a 4 byte 0 0 0 1, whose last
	 * three bytes are the same.
	 */
	static byte[] startCode(byte[] nal)
	{
		byte[] b = new byte[nal.length + 3];
		b[2] = 1;
		System.arraycopy(nal, 0, b, 3, nal.length);
		return b;
	}

	@Test
	public void h264AndAacComeBackFromTheRtpWrappedTransportStream() throws Exception
	{
		// Mode 1 is play, so the stream sends, and its single track carries the whole transport
		// stream.
		RTPStream out = RTPTestHost.newStream("mpegtsout", 1);
		RTPTrack track = new RTPTrack(RTPDePacketizerMPEGTS.MPEGTSTRACKNAME_TRANSPORT);
		out.addTrack(track);
		track.setTrackType(0);
		track.setTimescale(90000);
		// Interleaved output puts each RTP packet behind a '$', channel and length header in the
		// given stream, which RTPTestHost.interleaved undoes below.
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCP(false);
		// Every packet below is checked for this SSRC at bytes 9 to 12, after the channel byte.
		track.setSSRC(0x01020304L);
		RTPPacketizerMPEGTS packetizer = new RTPPacketizerMPEGTS();
		packetizer.setRTPWrapped(true);

		byte[] idr = bytes(0x65, 3000);
		byte[] slice = bytes(0x41, 500);
		// Header 0x17, 0 marks an AVC sequence header; its part is the decoder configuration built
		// from the SPS and PPS.
		AMFPacket videoConfig = packet(9, 0, new byte[]{0x17, 0, 0, 0, 0}, RTPUtils.formatH264CodecConfig(SPS, Arrays.asList(PPS), null));
		// AAC LC, 44100 Hz, 2 channels
		AMFPacket audioConfig = packet(8, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x10});
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(videoConfig);
		packets.add(audioConfig);
		// Key frame holding the SPS, PPS and IDR slice, each length-prefixed by packet().
		packets.add(packet(9, 0, new byte[]{0x17, 1, 0, 0, 0}, SPS, PPS, idr));
		List<byte[]> aacFrames = new ArrayList<byte[]>();
		// Audio timecodes run 0, 23, ..., 184. After every third AAC frame (i = 2, 5, 8) comes an
		// inter frame (0x27) at 40, 80 and 120.
		for (int i = 0; i < 9; i++)
		{
			aacFrames.add(bytes(0x21 + i, 200 + i));
			packets.add(packet(8, i * 23, new byte[]{(byte)0xaf, 1}, aacFrames.get(i)));
			if (i % 3 == 2)
				packets.add(packet(9, 40 * (i / 3 + 1), new byte[]{0x27, 1, 0, 0, 0}, slice));
		}

		// as switchSetupToMPEGTS does before the stream starts
		packetizer.extractStreamInfo(track, packets.get(3), audioConfig);
		// packets.get(3) is the first AAC frame and packets.get(2) is the key frame, and each is
		// passed with its own config packet.
		packetizer.extractStreamInfo(track, packets.get(2), videoConfig);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// Every packet, configs included, goes through handleAMFPacket in list order with its own
		// timecode.
		for (AMFPacket packet : packets)
			packetizer.handleAMFPacket(wire, null, track, packet, packet.getAbsTimecode());

		Demuxer demuxer = new Demuxer();
		demuxer.mpts.listen(demuxer);
		demuxer.mpts.startStreamPAT();
		// Stays -1 until the first packet, whose sequence number is taken as it is; each later
		// number must be exactly one more.
		int sequence = -1;
		for (byte[] rtp : RTPTestHost.interleaved(wire.toByteArray()))
		{
			// channel byte, RTP header (version 2, payload type 33, SSRC), 188 byte TS packets
			assertEquals(0x80, rtp[1] & 0xff);
			// Masking with 0x7f drops the marker bit. Payload type 33 is MPEG-2 transport stream.
			assertEquals(33, rtp[2] & 0x7f);
			int seq = ((rtp[3] & 0xff) << 8) | (rtp[4] & 0xff);
			if (sequence >= 0)
				assertEquals(sequence + 1, seq);
			sequence = seq;
			assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(rtp, 9, 13));
			// The 13 bytes are the channel byte plus a 12 byte RTP header with no CSRC entries.
			assertEquals(0, (rtp.length - 13) % 188);
			demuxer.mpts.processNewBuffer(rtp, 13, rtp.length - 13);
		}

		// Video and audio are expected on PIDs 256 and 257. Stream type 0x1b is H.264 and 0x0f is
		// AAC in ADTS.
		assertEquals(Integer.valueOf(0x1b), demuxer.streamTypes.get(256));
		assertEquals(Integer.valueOf(0x0f), demuxer.streamTypes.get(257));

		List<ByteArrayOutputStream> video = demuxer.pes.get(256);
		// Only the key frame and the first two slices are checked, which matches the minimum of
		// three PES packets.
		assertTrue(video.size() >= 3);
		byte[] key = video.get(0).toByteArray();
		int sps = indexOf(key, startCode(SPS), 0);
		int pps = indexOf(key, startCode(PPS), sps);
		// The SPS, PPS and IDR must appear in this order, each searched for after the one before
		// it.
		assertTrue(sps >= 0 && pps > sps && indexOf(key, startCode(idr), pps) > pps);
		for (int i = 1; i < 3; i++)
			assertTrue(indexOf(video.get(i).toByteArray(), startCode(slice), 0) >= 0);

		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// Joining the payloads gives one continuous ADTS stream, however the frames were grouped
		// into PES packets.
		for (ByteArrayOutputStream pes : demuxer.pes.get(257))
			audio.write(pes.toByteArray());
		byte[] adts = audio.toByteArray();
		int pos = 0;
		int count = 0;
		// AAC goes out in groups of three frames: at least the first two groups are out
		for (; pos + 7 <= adts.length && count < aacFrames.size(); count++)
		{
			assertEquals(0xff, adts[pos] & 0xff);
			// Mask 0xf6 keeps the last four sync bits and the two layer bits, which must be 0, and
			// ignores the version and protection bits.
			assertEquals(0xf0, adts[pos + 1] & 0xf6);
			// profile LC, sampling frequency index 4 (44100), 2 channels
			assertEquals(0x50, adts[pos + 2] & 0xfc);
			// The frame length is 13 bits spread over bytes 3 to 5 and includes the header: a 200
			// byte frame with a 7 byte header reads 207.
			int frameLength = ((adts[pos + 3] & 0x03) << 11) | ((adts[pos + 4] & 0xff) << 3) | ((adts[pos + 5] & 0xe0) >> 5);
			// When protection_absent is set there is no CRC and the header is 7 bytes; otherwise
			// it is 9.
			int headerLength = (adts[pos + 1] & 1) == 1 ? 7 : 9;
			// the last transport stream block is sent when it is full
			if (pos + frameLength > adts.length)
				break;
			assertArrayEquals("aac frame " + count, aacFrames.get(count), Arrays.copyOfRange(adts, pos + headerLength, pos + frameLength));
			pos += frameLength;
		}
		// Six frames means that at least two groups of three came out.
		assertTrue(count >= 6);
	}
}
