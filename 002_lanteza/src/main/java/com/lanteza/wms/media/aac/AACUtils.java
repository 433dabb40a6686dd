/*
 * Converts between AAC stream descriptions and their byte forms. decodeFrame and
 * compareFrameParams read the 7 byte ADTS header, and decodeFirstChunkAACP uses them to find a
 * confirmed first frame in raw data. decodeAACCodecConfig and encodeAACCodecConfig read and write
 * AudioSpecificConfig. frameToDTSBuffer writes an ADTS header in front of raw frames, and
 * codecConfigToWaveFormatEX wraps a config in a WAVEFORMATEX.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * AAC helpers: ADTS frame headers (ISO/IEC 13818-7 6.2), AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1) and the WAVEFORMATEX
 * of Smooth Streaming.
 */
public class AACUtils
{
	public static final Class<AACUtils> CLASS = AACUtils.class;

	public static final int ADTS_HEADER_SIZE = 7;

	/**
	 * Indexed by sampling_frequency_index, e.g. 3 is 48000 and 4 is 44100. Indexes 13 to 15 hold
	 * 0, which decodeFrame rejects; in AudioSpecificConfig, 15 instead announces an explicit rate.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

	// channel_configuration to channel count
	public static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 7, 8, 0, 8, 0};

	public static final int OBJECTTYPE_AAC_MAIN = 1;
	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_AAC_SSR = 3;
	public static final int OBJECTTYPE_AAC_LTP = 4;
	public static final int OBJECTTYPE_SBR = 5;
	public static final int OBJECTTYPE_PS = 29;

	public static String profileObjectTypeToString(int objectType)
	{
		switch (objectType)
		{
			case OBJECTTYPE_AAC_MAIN:
				return "AAC Main";
			case OBJECTTYPE_AAC_LC:
				return "AAC LC";
			case OBJECTTYPE_AAC_SSR:
				return "AAC SSR";
			case OBJECTTYPE_AAC_LTP:
				return "AAC LTP";
			case OBJECTTYPE_SBR:
				return "HE-AAC";
			case 6:
				return "AAC Scalable";
			case OBJECTTYPE_PS:
				return "HE-AACv2";
		}
		return objectType + "";
	}

	/**
	 * Reads the ADTS frame header at offset; null if no ADTS sync word stands there or the header is not complete.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		int off = (int)offset;
		// Requires 0xFF followed by a byte whose high nibble is 0xF, the 12 bit sync word.
		if ((buffer[off] & 0xff) != 0xff || (buffer[off + 1] & 0xf0) != 0xf0)
			return null;

		if (off + ADTS_HEADER_SIZE > buffer.length)
			return null;

		// layer is always 0
		if ((buffer[off + 1] & 0x06) != 0)
			return null;

		int rateIndex = (buffer[off + 2] >> 2) & 0x0f;
		if (AAC_SAMPLERATES[rateIndex] == 0)
			return null;

		AACFrame frame = new AACFrame();
		frame.setErrorBitsAbsent((buffer[off + 1] & 0x01) != 0);
		// The 2 bit profile field is the object type minus 1, so 01 reads as LC (2).
		frame.setProfileObjectType(((buffer[off + 2] >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		// channel_configuration spans bit 0 of byte 2 and the top two bits of byte 3; the masks
		// undo Java's sign extension of bytes.
		int channelIndex = ((buffer[off + 2] & 0x01) << 2) | ((buffer[off + 3] >> 6) & 0x03);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);
		// The 13 bit frame length spans bytes 3 to 5: bytes 0x80 0x2E 0x7F give (0 << 11) | (0x2E
		// << 3) | 3 = 371.
		frame.setSize(((buffer[off + 3] & 0x03) << 11) | ((buffer[off + 4] & 0xff) << 3) | ((buffer[off + 5] >> 5) & 0x07));
		// The raw data block count is stored minus one, so a field of 0 means one block of 1024
		// samples.
		int rawDataBlocks = (buffer[off + 6] & 0x03) + 1;
		frame.setSampleCount(1024 * rawDataBlocks);
		return frame;
	}

	/**
	 * Whether the ADTS header at offset has the given sampling frequency index and channel configuration.
	 */
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		// Only bytes 2 and 3 are read, so 4 bytes are enough; the sync word is not checked here.
		if (offset + 4 > buffer.length)
			return false;

		int frameRateIndex = (buffer[offset + 2] >> 2) & 0x0f;
		int frameChannelIndex = ((buffer[offset + 2] & 0x01) << 2) | ((buffer[offset + 3] >> 6) & 0x03);
		return frameRateIndex == rateIndex && frameChannelIndex == channelIndex;
	}

	/**
	 * Offset of the first ADTS frame in an AAC+ stream (as Shoutcast sends it) that is followed by another frame; the first
	 * frame found when none is, 0 when there is none.
	 */
	public static int decodeFirstChunkAACP(byte[] buffer, int offset, long numBytes)
	{
		int firstFound = -1;
		long end = offset + numBytes;
		for (int i = offset; i + ADTS_HEADER_SIZE <= end; i++)
		{
			AACFrame frame = decodeFrame(buffer, i);
			// A length under 7 is shorter than its own header and cannot point to a following
			// frame.
			if (frame == null || frame.getSize() < ADTS_HEADER_SIZE)
				continue;

			if (firstFound < 0)
				firstFound = i;

			int next = i + frame.getSize();
			// When the next header would lie past the data, the search stops and falls back to the
			// first match.
			if (next + ADTS_HEADER_SIZE > end)
				break;

			// A match is accepted only when a second header, with the same rate and channels, sits
			// exactly one frame later. For example, a frame at 3 of size 371 needs a matching
			// header at 374. The mask 0xf6 checks the sync nibble and layer 0.
			if (compareFrameParams(buffer, next, frame.getRateIndex(), frame.getChannelIndex()) && (buffer[next] & 0xff) == 0xff && (buffer[next + 1] & 0xf6) == 0xf0)
				return i;
		}
		// Returns 0, not -1, when no header was found at all.
		return firstFound < 0 ? 0 : firstFound;
	}

	/**
	 * Reads an AudioSpecificConfig; null if it is too short or names no known sampling frequency.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		if (buffer == null || offset + 2 > buffer.length)
			return null;

		try
		{
			BitReader bitReader = new BitReader(buffer, offset, buffer.length - offset);

			AACFrame frame = new AACFrame();
			int objectType = readObjectType(bitReader);
			int rateIndex = bitReader.getInt(4);
			// Index 15 means an explicit 24 bit rate follows; 13 and 14 give 0, which ends in null
			// below.
			int sampleRate = rateIndex == 15 ? bitReader.getInt(24) : AAC_SAMPLERATES[rateIndex];
			int channelIndex = bitReader.getInt(4);

			boolean sbr = false;
			int extensionSampleRate = 0;
			// HE-AAC (5) and HE-AACv2 (29) add an extension rate index (or a 24 bit rate for 15),
			// followed by the core object type.
			if (objectType == OBJECTTYPE_SBR || objectType == OBJECTTYPE_PS)
			{
				sbr = true;
				int extensionIndex = bitReader.getInt(4);
				extensionSampleRate = extensionIndex == 15 ? bitReader.getInt(24) : AAC_SAMPLERATES[extensionIndex];
				int coreObjectType = readObjectType(bitReader);
				// the core is what an ADTS header can carry; the object type stays HE-AAC
				if (coreObjectType == 22)
					bitReader.getInt(4); // extensionChannelConfiguration
			}

			int frameLength = 1024;
			// frameLengthFlag is read only for the listed object types and only while bits remain;
			// otherwise 1024 stands.
			if (bitReader.remaining() >= 1 && (objectType <= 4 || objectType == 6 || objectType == 7 || sbr))
			{
				if (bitReader.getInt(1) > 0) // frameLengthFlag
					frameLength = 960;
			}

			if (sampleRate <= 0)
				return null;

			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setChannelIndex(channelIndex);
			// Example: bytes 0x12 0x10 read as object type 2, rate index 4 (44100) and channel
			// configuration 2, giving 2 channels and 1024 samples.
			frame.setChannels(channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0);
			// HE-AAC reports the extension rate and twice the core frame: core 24000 with
			// extension 48000 gives 48000 Hz and 2048 samples. Without a usable extension rate,
			// the core values are kept.
			if (sbr && extensionSampleRate > 0)
			{
				frame.setSampleRate(extensionSampleRate);
				frame.setSampleCount(frameLength * 2);
			}
			else
			{
				frame.setSampleRate(sampleRate);
				frame.setSampleCount(frameLength);
			}
			// parametric stereo decodes a mono core to two channels
			if (objectType == OBJECTTYPE_PS && frame.getChannels() == 1)
				frame.setChannels(2);

			return frame;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("AACUtils.decodeAACCodecConfig: " + e.toString(), e);
		}
		return null;
	}

	private static int readObjectType(BitReader bitReader)
	{
		int objectType = bitReader.getInt(5);
		// The escape value 31 extends the type with 6 more bits, giving 32 to 95.
		if (objectType == 31)
			objectType = 32 + bitReader.getInt(6);
		return objectType;
	}

	/**
	 * Writes the two byte AudioSpecificConfig of frame (object type, sampling frequency index, channel configuration).
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		int objectType = frame.getProfileObjectType() & 0x1f;
		// The layout is 5 bits object type, 4 bits rate index, 4 bits channels and 3 zero bits. LC
		// at 44100 in stereo gives (2 << 11) | (4 << 7) | (2 << 3) = 0x1210, written as 0x12 0x10.
		int value = (objectType << 11) | ((frame.getRateIndex() & 0x0f) << 7) | ((frame.getChannelIndex() & 0x0f) << 3);
		buffer[offset] = (byte)((value >> 8) & 0xff);
		buffer[offset + 1] = (byte)(value & 0xff);
	}

	/**
	 * Writes a 7 byte ADTS header (no CRC) for frame; frame.getSize() is the frame size with the header.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buffer, int offset)
	{
		int profile = frame.getProfileObjectType() - 1;
		// ADTS carries the AAC core only: main, LC, SSR or LTP
		if (profile < 0 || profile > 3)
			profile = OBJECTTYPE_AAC_LC - 1;

		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		// Buffer fullness 0x7FF sets all 11 bits, the ADTS value for variable bit rate.
		int fullness = 0x7ff;

		buffer[offset] = (byte)0xff;
		// 0xF1 holds the sync nibble, MPEG-4 ID 0, layer 0 and protection absent 1, so no CRC
		// follows.
		buffer[offset + 1] = (byte)0xf1;
		// Example: LC at 44100 in stereo with size 371 gives bytes FF F1 50 80 2E 7F FC; the raw
		// block field stays 0, meaning one block.
		buffer[offset + 2] = (byte)((profile << 6) | ((rateIndex & 0x0f) << 2) | ((channelIndex >> 2) & 0x01));
		buffer[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		buffer[offset + 4] = (byte)((size >> 3) & 0xff);
		buffer[offset + 5] = (byte)(((size & 0x07) << 5) | ((fullness >> 6) & 0x1f));
		buffer[offset + 6] = (byte)((fullness & 0x3f) << 2);
	}

	/**
	 * The WAVEFORMATEX of an AAC track (format tag 0x00FF) with the AudioSpecificConfig as its extra data.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(codecConfig, offset);
		// An unreadable config falls back to 2 channels at 44100 Hz, and its bytes are still
		// copied as they are.
		int channels = frame != null ? frame.getChannels() : 2;
		int sampleRate = frame != null ? frame.getSampleRate() : 44100;

		// The 18 bytes of fixed fields are followed by len bytes of extra data, so a two byte
		// config gives 20 bytes with cbSize 2.
		byte[] waveFormat = new byte[18 + len];
		int i = 0;
		BufferUtils.intToByteArray(0x00ff, waveFormat, i, 2, true); // wFormatTag
		i += 2;
		BufferUtils.intToByteArray(channels, waveFormat, i, 2, true); // nChannels
		i += 2;
		BufferUtils.intToByteArray(sampleRate, waveFormat, i, 4, true); // nSamplesPerSec
		i += 4;
		BufferUtils.intToByteArray(0, waveFormat, i, 4, true); // nAvgBytesPerSec
		i += 4;
		BufferUtils.intToByteArray(1, waveFormat, i, 2, true); // nBlockAlign
		i += 2;
		BufferUtils.intToByteArray(16, waveFormat, i, 2, true); // wBitsPerSample
		i += 2;
		BufferUtils.intToByteArray(len, waveFormat, i, 2, true); // cbSize
		i += 2;
		System.arraycopy(codecConfig, offset, waveFormat, i, len);
		return waveFormat;
	}
}
