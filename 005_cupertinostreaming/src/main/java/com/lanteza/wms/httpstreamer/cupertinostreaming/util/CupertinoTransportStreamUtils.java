/*
 * Builds the bytes of HLS MPEG-TS segments. tsWrap takes a PID context and payload fragments, puts
 * in front a PES header from createPESHeader (PTS/DTS coded by putTimestamp), and slices the
 * result into 188 byte packets, advancing the context's continuity counter once per packet.
 * prepareVideoFrame turns an H.264/H.265 video packet into ordered Annex B fragments (start codes,
 * AUD, parameter sets, the frame's NAL units) with their count and byte size. getAudioID3TagHeader
 * makes the timestamp tag for packed audio. All methods are static and change only the PID context
 * and the result objects they are given.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * MPEG-2 transport stream writing for HLS (ISO/IEC 13818-1, RFC 8216): PES packets wrapped into
 * 188 byte transport packets, H.264/H.265 frames turned into Annex B byte streams and the ID3
 * timestamp tag that starts a packed audio segment.
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_HEADERSIZE = 4;
	/**
	 * 184 payload bytes per packet when there is no adaptation field.
	 */
	public static final int TS_PAYLOADSIZE = TS_PACKETSIZE - TS_HEADERSIZE;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PES_HEADERSIZE = 9;				// start code, stream id, length, flags, header data length
	/**
	 * 9 plus two 5 byte timestamps: 19.
	 */
	public static final int PES_PTSDTS_HEADERSIZE = PES_HEADERSIZE + 10;

	/**
	 * Stream ids whose PES packets carry no optional header (no flags, no PTS/DTS).
	 */
	public static final int STREAMID_ECM = 0xf0;
	public static final int STREAMID_PADDING = 0xbe;
	public static final int STREAMID_PRIVATE2 = 0xbf;

	/**
	 * Codec ids as read by prepareVideoFrame from the low nibble of a video packet's first byte.
	 */
	public static final int VIDEOCODEC_H264 = 7;
	public static final int VIDEOCODEC_H265 = 12;

	// RFC 8216 3.4: packed audio timestamp
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Annex B start code put before every NAL unit.
	 */
	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * @return {bytes of a PES header with PTS and DTS, bytes of a transport packet header}: for estimating TS sizes
	 */
	public static long[] getTSHeaderSizes()
	{
		// Example: {19, 4}.
		return new long[] {PES_PTSDTS_HEADERSIZE, TS_HEADERSIZE};
	}

	/**
	 * Writes a 33 bit timestamp in 5 bytes, split 3/15/15 with a marker bit 1 after each part, and
	 * fills the top 4 bits with prefix. Example: prefix 2 and ts 90000 give 21 00 05 BF 21.
	 */
	private static void putTimestamp(byte[] buf, int offset, int prefix, long ts)
	{
		ts &= 0x1ffffffffL;
		buf[offset + 0] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[offset + 1] = (byte)((ts >> 22) & 0xff);
		buf[offset + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 0x01);
		buf[offset + 3] = (byte)((ts >> 7) & 0xff);
		buf[offset + 4] = (byte)(((ts & 0x7f) << 1) | 0x01);
	}

	private static byte[] createPESHeader(CupertinoTransportStreamPIDContext pidContext, int payloadSize)
	{
		// Masked because the stream id is held in a signed byte.
		int streamId = pidContext.streamId & 0xff;
		boolean noOptionalHeader = streamId == STREAMID_ECM || streamId == STREAMID_PADDING || streamId == STREAMID_PRIVATE2;
		// PTS only when present (>= 0) and the stream id allows an optional header. DTS only when
		// it differs from PTS, so equal values write the PTS alone.
		boolean hasPTS = !noOptionalHeader && pidContext.pts >= 0;
		boolean hasDTS = hasPTS && pidContext.dts >= 0 && pidContext.dts != pidContext.pts;
		int headerDataLen = hasPTS ? (hasDTS ? 10 : 5) : 0;

		// 6 bytes for start code, stream id and length alone; otherwise 9 plus 0, 5 or 10
		// timestamp bytes.
		byte[] header = new byte[noOptionalHeader ? 6 : PES_HEADERSIZE + headerDataLen];
		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x01;
		header[3] = (byte)streamId;

		// The PES length counts the bytes after the length field: with PTS and DTS that is 13 plus
		// the payload. Values above 65535 do not fit and become 0.
		int pesLen = (header.length - 6) + payloadSize;
		if (pidContext.sendZeroLengthPES || pesLen > 0xffff)
			pesLen = 0;
		header[4] = (byte)((pesLen >> 8) & 0xff);
		header[5] = (byte)(pesLen & 0xff);

		if (!noOptionalHeader)
		{
			header[6] = (byte)(0x80 | (pidContext.signalSyncFrame ? 0x04 : 0x00));	// '10', data_alignment_indicator on sync frames
			// PTS_DTS_flags: 0xc0 both, 0x80 PTS only.
			header[7] = (byte)(hasPTS ? (hasDTS ? 0xc0 : 0x80) : 0x00);
			header[8] = (byte)headerDataLen;
			if (hasPTS)
				putTimestamp(header, PES_HEADERSIZE, hasDTS ? 0x03 : 0x02, pidContext.pts);
			if (hasDTS)
				putTimestamp(header, PES_HEADERSIZE + 5, 0x01, pidContext.dts);
		}
		return header;
	}

	/**
	 * Wraps one PES packet (the given payload behind a PES header made from the PID context, or,
	 * when the context is not media data, the payload as it is) into transport packets. The first
	 * packet starts the payload unit and carries the PCR, random access and discontinuity flags.
	 */
	public static byte[] tsWrap(CupertinoTransportStreamPIDContext pidContext, List<PacketFragment> fragments, int size)
	{
		// The PES length field is computed from size, the requested count, before anything is
		// copied.
		byte[] pesHeader = pidContext.isMediaData ? createPESHeader(pidContext, size) : new byte[0];

		int total = pesHeader.length + size;
		byte[] payload = new byte[total];
		System.arraycopy(pesHeader, 0, payload, 0, pesHeader.length);
		int pos = pesHeader.length;
		if (fragments != null)
		{
			for (PacketFragment fragment : fragments)
			{
				// Copying stops once size bytes are in, so later fragments are cut or skipped;
				// total then becomes the bytes actually copied.
				int len = Math.min(fragment.getLen(), total - pos);
				if (len <= 0)
					break;
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), payload, pos, len);
				pos += len;
			}
		}
		total = pos;

		// Capacity guess: for 200 bytes, (200 / 184 + 1) * 188 = 376, two packets.
		ByteArrayOutputStream out = new ByteArrayOutputStream(((total / TS_PAYLOADSIZE) + 1) * TS_PACKETSIZE);
		byte[] packet = new byte[TS_PACKETSIZE];
		int sent = 0;
		boolean first = true;
		// do-while, so even an empty payload yields one packet that is all adaptation field.
		do
		{
			int p = 0;
			// PCR and adaptation flags go only into the first packet; later packets get an
			// adaptation field only as stuffing.
			boolean writePCR = first && pidContext.pcr >= 0;
			boolean writeFlags = first && (writePCR || pidContext.signalSyncFrame || pidContext.signalDiscontinuity);
			// 2 bytes for the adaptation length and flags, plus 6 for a PCR.
			int adaptationMin = writeFlags ? 2 + (writePCR ? 6 : 0) : 0;
			int payloadLen = Math.min(total - sent, TS_PAYLOADSIZE - adaptationMin);
			// Room the payload leaves is filled by the adaptation field. Example, 200 bytes
			// without flags: packet one carries 184 bytes and no field. Packet two carries 16
			// bytes and a 168 byte field: length byte 167, flags 0 and 166 stuffing bytes.
			int adaptationLen = TS_PAYLOADSIZE - payloadLen;	// all bytes of the adaptation field

			packet[p++] = (byte)TS_SYNCBYTE;
			// 0x40 is payload_unit_start_indicator, set on the first packet where the PES starts;
			// the low 5 bits hold the top of the PID.
			packet[p++] = (byte)((first ? 0x40 : 0x00) | ((pidContext.pid >> 8) & 0x1f));
			packet[p++] = (byte)(pidContext.pid & 0xff);
			// 0x10 means payload only, 0x30 an adaptation field then payload; the low nibble is
			// the continuity counter.
			packet[p++] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | pidContext.nextContinuityCounter());

			if (adaptationLen > 0)
			{
				// The adaptation field length excludes its own length byte; with 183 payload bytes
				// the field is just that byte, holding 0.
				packet[p++] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					int flags = 0;
					if (writeFlags)
					{
						// 0x80 discontinuity_indicator, 0x40 random_access_indicator, 0x10
						// PCR_flag.
						if (pidContext.signalDiscontinuity)
							flags |= 0x80;
						if (pidContext.signalSyncFrame)
							flags |= 0x40;
						if (writePCR)
							flags |= 0x10;
					}
					packet[p++] = (byte)flags;
					if (writePCR)
					{
						// 33 bit PCR base, then 6 reserved bits set to 1 and a 9 bit extension
						// written as 0.
						long pcrBase = pidContext.pcr & 0x1ffffffffL;
						packet[p++] = (byte)((pcrBase >> 25) & 0xff);
						packet[p++] = (byte)((pcrBase >> 17) & 0xff);
						packet[p++] = (byte)((pcrBase >> 9) & 0xff);
						packet[p++] = (byte)((pcrBase >> 1) & 0xff);
						packet[p++] = (byte)(((pcrBase & 0x01) << 7) | 0x7e);
						packet[p++] = 0x00;
					}
					// Stuffs 0xff to the end of the adaptation field, so the payload ends exactly
					// at byte 188.
					while (p < TS_HEADERSIZE + adaptationLen)
						packet[p++] = (byte)0xff;
				}
			}

			System.arraycopy(payload, sent, packet, p, payloadLen);
			sent += payloadLen;
			out.write(packet, 0, TS_PACKETSIZE);
			first = false;
		}
		while (sent < total);

		return out.toByteArray();
	}

	private static byte[] toBaselineSPS(byte[] sps)
	{
		// A null or 1 byte SPS is returned as it is.
		if (sps == null || sps.length < 2)
			return sps;
		// A copy, so the caller's array keeps its profile; byte 0 is the NAL header, so byte 1 is
		// profile_idc.
		byte[] baselineSPS = new byte[sps.length];
		System.arraycopy(sps, 0, baselineSPS, 0, sps.length);
		baselineSPS[1] = 66;	// profile_idc: Baseline
		return baselineSPS;
	}

	private static void addNAL(CupertinoTransportStreamVideoFrameResult result, int pos, byte[] nal, int offset, int len)
	{
		// Both fragments go in at pos with the start code last, so it lands in front of the NAL.
		// Each call adds two fragments, which is why callers step insertPos by 2. fragCount counts
		// NAL units; fragSize counts bytes including start codes.
		result.pendingFragments.add(pos, new PacketFragment(nal, offset, len));
		result.pendingFragments.add(pos, new PacketFragment(STARTCODE, 0, STARTCODE.length));
		result.fragCount++;
		result.fragSize += STARTCODE.length + len;
	}

	/**
	 * Turns an FLV H.264/H.265 video packet (length prefixed NAL units from byte 5) into an Annex B
	 * access unit: an access unit delimiter first and, on key frames, the parameter sets of the
	 * codec config when the frame does not carry its own.
	 *
	 * @return the frame, or null if the packet is no H.264/H.265 frame
	 */
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext frameContext, AMFPacket videoPacket)
	{
		byte[] data = videoPacket.getData();
		int size = videoPacket.getSize();
		// Bytes 0 to 4 are header: byte 0 holds frame type and codec id, byte 1 the packet type,
		// and 3 more bytes come before the first NAL length.
		if (data == null || size < 5)
			return null;

		int codecId = data[0] & 0x0f;
		// Frame type 1 in the high nibble marks a key frame.
		boolean isKey = ((data[0] >> 4) & 0x0f) == 1;
		if (codecId != VIDEOCODEC_H264 && codecId != VIDEOCODEC_H265)
			return null;
		if (data[1] != 1)	// not a NAL unit packet
			return null;

		// Each NAL unit is preceded by a length of nalUnitLen bytes: 4 unless the codec config
		// gives a positive value.
		int nalUnitLen = 4;
		if (frameContext.h26xCodecConfigInfo != null && frameContext.h26xCodecConfigInfo.getNALUnitLen() > 0)
			nalUnitLen = frameContext.h26xCodecConfigInfo.getNALUnitLen();

		CupertinoTransportStreamVideoFrameResult result = new CupertinoTransportStreamVideoFrameResult();
		boolean hasAUD = false;
		boolean hasVPS = false;
		boolean hasSPS = false;
		boolean hasPPS = false;
		// Baseline forcing applies to H.264 only.
		boolean baseline = frameContext.forceH264BaselineProfile && codecId == VIDEOCODEC_H264;

		int i = 5;
		while (i + nalUnitLen <= size)
		{
			int naluLen = BufferUtils.byteArrayToInt(data, i, nalUnitLen);
			i += nalUnitLen;
			// A zero, negative or overrunning length ends the scan; NAL units read before it are
			// kept.
			if (naluLen <= 0 || i + naluLen > size)
				break;

			byte[] nalBuffer = data;
			int nalOffset = i;
			if (codecId == VIDEOCODEC_H264)
			{
				// The H.264 NAL type is the low 5 bits of the header byte; H.265 below uses bits 1
				// to 6.
				int nalType = data[i] & 0x1f;
				if (nalType == H264Utils.NAL_TYPE_AUD)
					hasAUD = true;
				else if (nalType == H264Utils.NAL_TYPE_SPS)
				{
					hasSPS = true;
					if (baseline)
					{
						// The SPS is copied out of the packet before toBaselineSPS rewrites it, so
						// the packet data stays untouched.
						byte[] sps = new byte[naluLen];
						System.arraycopy(data, i, sps, 0, naluLen);
						nalBuffer = toBaselineSPS(sps);
						nalOffset = 0;
					}
				}
				else if (nalType == H264Utils.NAL_TYPE_PPS)
					hasPPS = true;
			}
			else
			{
				int nalType = (data[i] >> 1) & 0x3f;
				if (nalType == H265Utils.NAL_TYPE_SLICE_AUD)
					hasAUD = true;
				else if (nalType == H265Utils.NAL_TYPE_SLICE_VPS)
					hasVPS = true;
				else if (nalType == H265Utils.NAL_TYPE_SLICE_SPS)
					hasSPS = true;
				else if (nalType == H265Utils.NAL_TYPE_SLICE_PPS)
					hasPPS = true;
			}

			// Appended in packet order.
			addNAL(result, result.pendingFragments.size(), nalBuffer, nalOffset, naluLen);
			i += naluLen;
		}

		// No NAL unit found: an empty result is returned, not null, and no AUD is added.
		if (result.fragCount <= 0)
			return result;

		// the access unit delimiter goes first, the parameter sets right behind it
		int insertPos = 0;
		// Position 2 is right behind the first NAL unit and its start code.
		if (hasAUD)
			insertPos = 2;
		else
		{
			// A minimal AUD per codec: header byte 0x09 is H.264 type 9, and 0x46 is H.265 type 35
			// (0x46 >> 1).
			byte[] aud = codecId == VIDEOCODEC_H264 ? new byte[] {0x09, (byte)0xf0} : new byte[] {0x46, 0x01, 0x50};
			addNAL(result, 0, aud, 0, aud.length);
			insertPos = 2;
		}

		// Parameter sets are added to key frames only, and only for the kinds the frame lacks: a
		// key frame with an SPS but no PPS gets only the config's PPS units.
		if (isKey)
		{
			if (codecId == VIDEOCODEC_H264 && frameContext.h264CodecConfigPart != null)
			{
				if (!hasSPS && frameContext.h264CodecConfigPart.sps != null)
				{
					// toBaselineSPS works on a copy, so the stored SPS keeps its profile.
					byte[] sps = baseline ? toBaselineSPS(frameContext.h264CodecConfigPart.sps) : frameContext.h264CodecConfigPart.sps;
					addNAL(result, insertPos, sps, 0, sps.length);
					insertPos += 2;
				}
				if (!hasPPS && frameContext.h264CodecConfigPart.ppss != null)
				{
					for (byte[] pps : frameContext.h264CodecConfigPart.ppss)
					{
						addNAL(result, insertPos, pps, 0, pps.length);
						insertPos += 2;
					}
				}
			}
			else if (codecId == VIDEOCODEC_H265 && frameContext.h265CodecConfigPart != null)
			{
				// H.265 order behind the AUD: the VPS, then the SPS units, then the PPS units,
				// each in config order.
				if (!hasVPS && frameContext.h265CodecConfigPart.vps != null)
				{
					byte[] vps = frameContext.h265CodecConfigPart.vps;
					addNAL(result, insertPos, vps, 0, vps.length);
					insertPos += 2;
				}
				if (!hasSPS && frameContext.h265CodecConfigPart.psps != null)
				{
					for (byte[] sps : frameContext.h265CodecConfigPart.psps)
					{
						addNAL(result, insertPos, sps, 0, sps.length);
						insertPos += 2;
					}
				}
				if (!hasPPS && frameContext.h265CodecConfigPart.ppss != null)
				{
					for (byte[] pps : frameContext.h265CodecConfigPart.ppss)
					{
						addNAL(result, insertPos, pps, 0, pps.length);
						insertPos += 2;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The ID3 tag that starts a packed audio segment: one private frame, owned by the transport
	 * stream timestamp identifier, holding the 33 bit timestamp of the segment's first sample as an
	 * 8 byte big endian number. Written with the project's own ID3 frames.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		// The 90 kHz timecode is cut to its low 33 bits and written into 8 bytes, so 0x200000000 +
		// 5 becomes 5.
		byte[] timestamp = new byte[8];
		BufferUtils.longToByteArray(timecode90 & 0x1ffffffffL, timestamp, 0, 8);

		ID3V2FramePrivate frame = new ID3V2FramePrivate();
		frame.setOwnerIdentifier(ID3_TIMESTAMP_OWNER);
		frame.setData(timestamp);

		ID3Frames frames = new ID3Frames();
		frames.putFrame(frame);
		return frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}
}
