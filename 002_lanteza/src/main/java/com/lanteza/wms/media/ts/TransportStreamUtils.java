/*
 * Builds single-packet PAT and PMT sections for a one-program transport stream, and maps codec ids
 * to stream types. fillPAT and fillPMT each write a packet header and pointer field, then the
 * section fields. finishSection then fills in section_length, appends the CRC and pads the packet
 * with 0xff. Callers supply at least 188 bytes from offset and keep the continuity counter for
 * each PID; only its low four bits are written. A section plus its CRC must fit in one packet,
 * because nothing here splits it.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;

/**
 * MPEG-2 transport stream tables (ISO/IEC 13818-1 2.4.4): the program association table and the program map table of the
 * single program that the server's transport streams carry, each in one 188 byte packet.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	/**
	 * PMT PID, and also the program_map_PID that the PAT points to.
	 */
	public static final int PID_PMT = 0x1000;
	public static final int PID_NULL = 0x1fff;
	public static final int PROGRAM_NUMBER = 1;
	public static final int TRANSPORT_STREAM_ID = 1;

	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AAC_ADTS = 0x0f;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_AAC_LATM = 0x11;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_EAC3 = 0x87;

	/**
	 * Lookup table for an MSB-first CRC: entry i is the register after shifting byte i through
	 * eight steps of the polynomial.
	 */
	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * CRC_32 of the PSI sections (polynomial 0x04C11DB7, initial value 0xFFFFFFFF, no reflection).
	 */
	public static int crc32(byte[] buffer, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buffer[offset + i]) & 0xff];
		// No final XOR is applied.
		return crc;
	}

	/**
	 * Stream type of a video codec id (7 H.264, 12 H.265, 11 MPEG-2, 10 MPEG-4 part 2); -1 for none.
	 */
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7:
				return STREAMTYPE_H264;
			case 12:
				return STREAMTYPE_H265;
			case 11:
				return STREAMTYPE_MPEG2_VIDEO;
			case 10:
				return STREAMTYPE_MPEG4_VIDEO;
		}
		return -1;
	}

	/**
	 * Stream type of an audio codec id (10 AAC, 2 MP3, 1 AC-3); -1 for none.
	 */
	public static int audioCodecToStreamType(int audioCodec)
	{
		switch (audioCodec)
		{
			case 10:
				return STREAMTYPE_AAC_ADTS;
			case 2:
				return STREAMTYPE_MPEG1_AUDIO;
			case 1:
				return STREAMTYPE_AC3;
		}
		return -1;
	}

	/**
	 * Stream type of an audio codec id and its object type: MPEG-1 layer 1-3 (object types 32-34) keep the MPEG audio type.
	 */
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		// The result depends only on audioCodec.
		return audioCodecToStreamType(audioCodec);
	}

	/**
	 * Writes the 4 byte header and the pointer field for a packet whose payload starts a section.
	 * Returns offset + 5, the section start.
	 */
	private static int writePacketHeader(byte[] buffer, int offset, int pid, long continuityCounter)
	{
		buffer[offset] = (byte)TS_SYNCBYTE;
		// Transport error 0, payload_unit_start 1 and priority 0, followed by the top five PID
		// bits. Example: PID_PMT 0x1000 gives bytes 0x50 and 0x00.
		buffer[offset + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f)); // payload_unit_start_indicator
		buffer[offset + 2] = (byte)(pid & 0xff);
		// Scrambling 00 and adaptation field control 01, then the counter modulo 16. Example:
		// counter 17 writes 0x11.
		buffer[offset + 3] = (byte)(0x10 | (continuityCounter & 0x0f)); // payload only
		// A pointer field of 0 means the section starts in the next byte.
		buffer[offset + 4] = 0; // pointer_field
		return offset + 5;
	}

	/**
	 * sectionStart and sectionEnd are absolute buffer offsets, and the body is the range between
	 * them with sectionEnd exclusive. The CRC goes at sectionEnd.
	 */
	private static void finishSection(byte[] buffer, int packetOffset, int sectionStart, int sectionEnd)
	{
		// section_length counts from after the length field up to and including the CRC
		int sectionLength = (sectionEnd - sectionStart) - 3 + 4;
		// 0xb0 sets section_syntax_indicator 1, a 0 bit and two reserved 1 bits above the 12 bit
		// length. Example: the PAT body is 12 bytes, giving 12 - 3 + 4 = 13.
		buffer[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buffer[sectionStart + 2] = (byte)(sectionLength & 0xff);
		// The CRC covers table_id through the last body byte, so the length has to be written
		// before it is computed.
		int crc = crc32(buffer, sectionStart, sectionEnd - sectionStart);
		BufferUtils.intToByteArray(crc, buffer, sectionEnd, 4);
		// Stuffing fills the packet up to its 188 bytes. The section and CRC must end before this
		// point.
		for (int i = sectionEnd + 4; i < packetOffset + TS_PACKETLEN; i++)
			buffer[i] = (byte)0xff;
	}

	/**
	 * Writes a transport stream packet with the program association table (one program, its PMT on PID_PMT) at offset.
	 */
	public static void fillPAT(byte[] buffer, int offset, long continuityCounter)
	{
		int pos = writePacketHeader(buffer, offset, PID_PAT, continuityCounter);
		int sectionStart = pos;
		buffer[pos++] = 0x00; // table_id
		pos += 2; // section_length
		BufferUtils.intToByteArray(TRANSPORT_STREAM_ID, buffer, pos, 2);
		pos += 2;
		// 0xc1 is two reserved 1 bits, version_number 0 and current_next_indicator 1.
		buffer[pos++] = (byte)0xc1; // version 0, current_next_indicator
		buffer[pos++] = 0x00; // section_number
		buffer[pos++] = 0x00; // last_section_number
		BufferUtils.intToByteArray(PROGRAM_NUMBER, buffer, pos, 2);
		pos += 2;
		// 0xe000 sets the three reserved bits above the 13 bit program_map_PID.
		BufferUtils.intToByteArray(0xe000 | PID_PMT, buffer, pos, 2);
		pos += 2;
		finishSection(buffer, offset, sectionStart, pos);
	}

	public static void fillPMT(byte[] buffer, int offset, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int ecmPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(buffer, offset, continuityCounter, disablePCRPID, videoPID, audioPID, dataPID, ecmPID, videoStreamType, audioStreamType, null, null, null);
	}

	/**
	 * Writes a transport stream packet with the program map table at offset: the video and audio streams (a stream type or PID
	 * below 0 leaves a stream out), an ID3 timed metadata stream on dataPID and, with a sample encryptor, an ECM stream on
	 * ecmPID (below 0: none).
	 * The PCR rides on the video PID, or the audio PID without video, or nowhere with disablePCRPID. A sample encryptor adds
	 * its descriptors to the streams it encrypts.
	 */
	public static void fillPMT(byte[] buffer, int offset, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int ecmPID, int videoStreamType, int audioStreamType, MediaCodecInfoVideo videoCodecInfo, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor encryptor)
	{
		// A negative PID or stream type leaves the stream out, so a -1 from the codec mapping
		// drops that stream.
		boolean hasVideo = videoPID >= 0 && videoStreamType >= 0;
		boolean hasAudio = audioPID >= 0 && audioStreamType >= 0;
		boolean hasData = dataPID >= 0;
		// Encryption descriptors and the ECM stream are used only with a sample encryptor. Any
		// other encryptor changes nothing here.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		final int version = 0;

		// AC-3 is declared as E-AC-3 (0x87) when AC3Utils reads the audio config as E-AC-3.
		if (hasAudio && audioStreamType == STREAMTYPE_AC3 && audioCodecInfo != null && AC3Utils.isCodecConfigEAC3(audioCodecInfo.getCodecConfig()))
			audioStreamType = STREAMTYPE_EAC3;

		// PID_NULL as PCR_PID marks a program with no PCR.
		int pcrPID = PID_NULL;
		if (!disablePCRPID)
		{
			if (hasVideo)
				pcrPID = videoPID;
			else if (hasAudio)
				pcrPID = audioPID;
		}

		int pos = writePacketHeader(buffer, offset, PID_PMT, continuityCounter);
		int sectionStart = pos;
		buffer[pos++] = 0x02; // table_id
		pos += 2; // section_length
		BufferUtils.intToByteArray(PROGRAM_NUMBER, buffer, pos, 2);
		pos += 2;
		// version sits in bits 1 to 5, so version 0 gives the byte 0xc1.
		buffer[pos++] = (byte)(0xc1 | (version << 1)); // version, current_next_indicator
		buffer[pos++] = 0x00; // section_number
		buffer[pos++] = 0x00; // last_section_number
		// Three reserved 1 bits above the 13 bit PCR_PID.
		BufferUtils.intToByteArray(0xe000 | pcrPID, buffer, pos, 2);
		pos += 2;

		// program_info holds the metadata pointer descriptor only when an ID3 data stream is
		// present. Otherwise its length is 0.
		byte[] programInfo = hasData ? getMetadataPointerDescriptor() : new byte[0];
		// 0xf000 sets reserved 1 bits above the 12 bit program_info_length.
		BufferUtils.intToByteArray(0xf000 | programInfo.length, buffer, pos, 2);
		pos += 2;
		System.arraycopy(programInfo, 0, buffer, pos, programInfo.length);
		pos += programInfo.length;

		// Streams are listed in the order video, audio, data, ECM. The encryptor builds each
		// descriptor from the version, the PMT PID and the stream type.
		if (hasVideo)
			pos = writeStream(buffer, pos, videoStreamType, videoPID, sampleEncryption ? encryptor.getPMTDescriptorForEncryption(version, PID_PMT, videoStreamType) : null);
		if (hasAudio)
			pos = writeStream(buffer, pos, audioStreamType, audioPID, sampleEncryption ? encryptor.getPMTDescriptorForEncryption(version, PID_PMT, audioStreamType) : null);
		if (hasData)
			pos = writeStream(buffer, pos, STREAMTYPE_METADATA, dataPID, getMetadataDescriptor());
		// The ECM stream needs both ecmPID >= 0 and a sample encryptor. It carries stream type
		// 0x06 and no descriptors.
		if (ecmPID >= 0 && sampleEncryption)
			pos = writeStream(buffer, pos, STREAMTYPE_PRIVATE_DATA, ecmPID, null);

		finishSection(buffer, offset, sectionStart, pos);
	}

	/**
	 * Writes one stream entry: stream_type, the 13 bit PID with reserved bits, ES_info_length with
	 * reserved bits, then the descriptors. Returns the next write position, so null or empty
	 * descriptors give a 5 byte entry.
	 */
	private static int writeStream(byte[] buffer, int pos, int streamType, int pid, byte[] descriptors)
	{
		int descriptorsLen = descriptors != null ? descriptors.length : 0;
		buffer[pos++] = (byte)streamType;
		BufferUtils.intToByteArray(0xe000 | pid, buffer, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(0xf000 | descriptorsLen, buffer, pos, 2);
		pos += 2;
		if (descriptorsLen > 0)
		{
			System.arraycopy(descriptors, 0, buffer, pos, descriptorsLen);
			pos += descriptorsLen;
		}
		return pos;
	}

	// metadata_pointer_descriptor (ISO/IEC 13818-1 2.6.58) pointing at ID3 metadata carried in this program
	private static byte[] getMetadataPointerDescriptor()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x25); // descriptor_tag
		// 15 counts the bytes after the length: 2 + 4 + 1 + 4 + 1 + 1 + 2.
		out.write(15); // descriptor_length
		// 0xFFFF here, and 0xFF for metadata_format, say that the following 4 byte identifier
		// names the format.
		out.write(0xff); // metadata_application_format 0xFFFF
		out.write(0xff);
		writeID3(out); // metadata_application_format_identifier
		out.write(0xff); // metadata_format
		writeID3(out); // metadata_format_identifier
		out.write(0x00); // metadata_service_id
		out.write(0x1f); // metadata_locator_record_flag 0, MPEG_carriage_flags 0, reserved
		out.write((PROGRAM_NUMBER >> 8) & 0xff); // program_number
		out.write(PROGRAM_NUMBER & 0xff);
		return out.toByteArray();
	}

	// metadata_descriptor (ISO/IEC 13818-1 2.6.60) of an ID3 timed metadata stream
	private static byte[] getMetadataDescriptor()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x26); // descriptor_tag
		// 13 counts the bytes after the length: 2 + 4 + 1 + 4 + 1 + 1.
		out.write(13); // descriptor_length
		out.write(0xff); // metadata_application_format 0xFFFF
		out.write(0xff);
		writeID3(out); // metadata_application_format_identifier
		out.write(0xff); // metadata_format
		writeID3(out); // metadata_format_identifier
		out.write(0x00); // metadata_service_id
		out.write(0x0f); // decoder_config_flags 0, DSM-CC_flag 0, reserved
		return out.toByteArray();
	}

	/**
	 * Writes the four identifier bytes 'I', 'D', '3' and a space that both metadata descriptors
	 * use.
	 */
	private static void writeID3(ByteArrayOutputStream out)
	{
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(' ');
	}
}
