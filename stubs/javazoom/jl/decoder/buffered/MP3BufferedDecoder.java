// Stub: replacement for the buffered-decoder add-on of jlayer (not served): finds and decodes MPEG audio frame headers held in byte arrays (ISO 11172-3 / 13818-3).
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int MPEG2_LSF = 0;
	private static final int MPEG1 = 1;
	private static final int MPEG25_LSF = 2;

	// sampling frequencies in Hz by [version][index]
	private static final int[][] FREQUENCIES = {
		{ 22050, 24000, 16000 },	// MPEG-2 LSF
		{ 44100, 48000, 32000 },	// MPEG-1
		{ 11025, 12000, 8000 },		// MPEG-2.5
	};

	// bit rates in kbit/s by [MPEG-1 ? 1 : 0][layer-1][index]
	private static final int[][][] BITRATES = {
		{	// MPEG-2 LSF and MPEG-2.5
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
		},
		{	// MPEG-1
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 },
		},
	};

	private MP3BufferedDecoder()
	{
	}

	/**
	 * Reads the first four bytes of headerBytes as a frame header.
	 * @param syncmode 0 accepts any valid header; otherwise the header must also keep the version, layer
	 * and sampling frequency that data holds from an earlier header of the stream
	 * @return the 32-bit header word, or 0 when the bytes are not a valid frame header
	 */
	public static int syncHeader(byte syncmode, byte[] headerBytes, MP3HeaderData data)
	{
		if (headerBytes == null || headerBytes.length < 4)
			return 0;
		int header = ((headerBytes[0] & 0xff) << 24) | ((headerBytes[1] & 0xff) << 16) | ((headerBytes[2] & 0xff) << 8) | (headerBytes[3] & 0xff);
		if (!isValidHeader(header))
			return 0;
		if (syncmode != 0 && data != null)
		{
			if (versionOf(header) != data.h_version || layerOf(header) != data.h_layer || ((header >>> 10) & 3) != data.h_sample_frequency)
				return 0;
		}
		return header;
	}

	/**
	 * Fills data from a header word that syncHeader accepted.
	 * @param offset position of the header word within the caller's data; callers pass 0 and it is not used
	 */
	public static void decodeHeader(int header, int offset, MP3HeaderData data)
	{
		data.h_version = versionOf(header);
		data.h_layer = layerOf(header);
		data.h_protection_bit = (header >>> 16) & 1;
		data.h_bitrate_index = (header >>> 12) & 0xf;
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_padding_bit = (header >>> 9) & 1;
		data.h_mode = (header >>> 6) & 3;
		data.h_mode_extension = (header >>> 4) & 3;
	}

	/**
	 * @return the frame's length in bytes without its 4 header bytes, or 0 when it can't be told (free format)
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		if (bitrate <= 0 || frequency <= 0)
			return 0;

		int frameLength;
		if (data.h_layer == 1)
			frameLength = (12 * bitrate / frequency + data.h_padding_bit) * 4;
		else if (data.h_layer == 3 && data.h_version != MPEG1)
			frameLength = 72 * bitrate / frequency + data.h_padding_bit;
		else
			frameLength = 144 * bitrate / frequency + data.h_padding_bit;
		return frameLength - 4;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		switch (data.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return data.h_version == MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	public static int frequency(MP3HeaderData data)
	{
		if (data.h_version < 0 || data.h_version > 2 || data.h_sample_frequency < 0 || data.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[data.h_version][data.h_sample_frequency];
	}

	// bit rate in bit/s
	static int bitrate(MP3HeaderData data)
	{
		if (data.h_layer < 1 || data.h_layer > 3 || data.h_bitrate_index < 0 || data.h_bitrate_index > 15)
			return 0;
		return BITRATES[data.h_version == MPEG1 ? 1 : 0][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	private static boolean isValidHeader(int header)
	{
		return ((header >>> 21) & 0x7ff) == 0x7ff	// frame sync
			&& ((header >>> 19) & 3) != 1				// reserved version
			&& ((header >>> 17) & 3) != 0				// reserved layer
			&& ((header >>> 12) & 0xf) != 0xf			// bad bit rate
			&& ((header >>> 12) & 0xf) != 0				// free format: frame length unknown
			&& ((header >>> 10) & 3) != 3				// reserved sampling frequency
			&& (header & 3) != 2;						// reserved emphasis
	}

	private static int versionOf(int header)
	{
		switch ((header >>> 19) & 3)
		{
			case 3:
				return MPEG1;
			case 2:
				return MPEG2_LSF;
		}
		return MPEG25_LSF;
	}

	private static int layerOf(int header)
	{
		return 4 - ((header >>> 17) & 3);
	}
}
