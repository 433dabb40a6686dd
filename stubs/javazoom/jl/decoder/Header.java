// Stub: replacement for jlayer 1.0.1's Header (its fields are private and it lacks samples_per_frame(), getSyncHeader(byte[])); the header maths is handed on to javazoom.jl.decoder.buffered.MP3BufferedDecoder and the CRC to jlayer's Crc16. Keeps the members jlayer's decoders call.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	private static final int MPEG1 = 1;
	private static final int JOINT_STEREO = 1;
	private static final int SINGLE_CHANNEL = 3;

	private final MP3HeaderData data = new MP3HeaderData();
	private int headerWord = 0;
	private short checksum = 0;
	private boolean checksumOk = true;

	// from a Xing/Info or VBRI tag in the stream's first frame
	private boolean vbr = false;
	private int tagFrames = 0;
	private int tagBytes = 0;

	Header()
	{
	}

	// takes a header word that MP3BufferedDecoder.syncHeader accepted
	void decode(int headerWord)
	{
		this.headerWord = headerWord;
		MP3BufferedDecoder.decodeHeader(headerWord, 0, data);
	}

	MP3HeaderData data()
	{
		return data;
	}

	// frame length without the 4 header bytes
	int framesize()
	{
		return MP3BufferedDecoder.calculateFrameSize(data);
	}

	boolean hasCRC()
	{
		return data.h_protection_bit == 0;
	}

	public int version()
	{
		return data.h_version;
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int bitrate_index()
	{
		return data.h_bitrate_index;
	}

	public int sample_frequency()
	{
		return data.h_sample_frequency;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int mode_extension()
	{
		return data.h_mode_extension;
	}

	public boolean vbr()
	{
		return vbr;
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	// bit/s: the stream's average for a VBR stream whose tag tells it, else this frame's
	public int bitrate()
	{
		if (vbr && tagFrames > 0 && tagBytes > 0)
			return (int)((tagBytes * 8L * frequency()) / ((long)tagFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	public int max_number_of_frames(int streamsize)
	{
		if (tagFrames > 0)
			return tagFrames;
		// shortest frame of this kind: one without padding
		int padding = data.h_padding_bit;
		data.h_padding_bit = 0;
		int frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4;
		data.h_padding_bit = padding;
		if (frameLength <= 4)
			return 0;
		return streamsize / frameLength;
	}

	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(headerWord >>> 24);
		syncHeader[1] = (byte)(headerWord >>> 16);
		syncHeader[2] = (byte)(headerWord >>> 8);
		syncHeader[3] = (byte)headerWord;
	}

	// Layer I and II: subbands coded in this frame
	public int number_of_subbands()
	{
		if (data.h_layer == 1)
			return 32;
		if (data.h_layer == 2)
			return layer2Table().length;
		return 0;
	}

	// Layer I and II: first subband coded in intensity stereo (joint stereo only)
	public int intensity_stereo_bound()
	{
		if (data.h_mode != JOINT_STEREO)
			return 0;
		int bound = (data.h_mode_extension << 2) + 4;
		return Math.min(bound, number_of_subbands());
	}

	// Layer III: bytes of main data in this frame
	public int slots()
	{
		int slots = framesize() - (hasCRC() ? 2 : 0);
		if (data.h_layer == 3)
			slots -= sideInfoSize();
		return slots;
	}

	public boolean checksum_ok()
	{
		return checksumOk;
	}

	public String toString()
	{
		String[] versions = { "MPEG-2 LSF", "MPEG-1", "MPEG-2.5 LSF" };
		String[] modes = { "stereo", "joint stereo", "dual channel", "single channel" };
		String[] layers = { "", "I", "II", "III" };
		return "Layer " + layers[data.h_layer] + " frame " + modes[data.h_mode] + " " + versions[data.h_version] + " " + frequency() + " Hz " + (data.bitrate_instant() / 1000) + " kbit/s" + (hasCRC() ? " (CRC)" : "");
	}

	// Layer III side information length in bytes
	int sideInfoSize()
	{
		boolean mono = data.h_mode == SINGLE_CHANNEL;
		if (data.h_version == MPEG1)
			return mono ? 17 : 32;
		return mono ? 9 : 17;
	}

	/*
	 * Layer II bit allocation: bits of the allocation field per subband, for the table the
	 * bit rate per channel and the sampling frequency select (ISO 11172-3 Annex B.2, ISO 13818-3 Annex B.1).
	 */
	private static final int[] LAYER2_TABLE_A = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	private static final int[] LAYER2_TABLE_B = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2 };
	private static final int[] LAYER2_TABLE_C = { 4, 4, 3, 3, 3, 3, 3, 3 };
	private static final int[] LAYER2_TABLE_D = { 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	private static final int[] LAYER2_TABLE_LSF = { 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	private int[] layer2Table()
	{
		if (data.h_version != MPEG1)
			return LAYER2_TABLE_LSF;
		int channelKbps = data.bitrate_instant() / 1000 / (data.h_mode == SINGLE_CHANNEL ? 1 : 2);
		int frequency = frequency();
		if ((frequency == 48000 && channelKbps >= 56) || (channelKbps >= 56 && channelKbps <= 80))
			return LAYER2_TABLE_A;
		if (frequency != 48000 && channelKbps >= 96)
			return LAYER2_TABLE_B;
		if (frequency != 32000 && channelKbps <= 48)
			return LAYER2_TABLE_C;
		return LAYER2_TABLE_D;
	}

	/*
	 * Reads the tags of a stream's first frame: "Xing"/"Info" after the Layer III side information,
	 * or "VBRI" 32 bytes into the frame body. body holds the frame without its header.
	 */
	void parseVBR(byte[] body, int length)
	{
		vbr = false;
		tagFrames = 0;
		tagBytes = 0;
		if (data.h_layer != 3)
			return;

		// encoders place the tag right after the side information, CRC word or not
		int pos = sideInfoSize();
		if (pos + 8 <= length && (isTag(body, pos, "Xing") || isTag(body, pos, "Info")))
		{
			// A LAME "Info" tag leaves vbr false here, unlike jlayer, which sets its VBR flag for
			// "Info" as it does for "Xing".
			vbr = isTag(body, pos, "Xing");
			int flags = readInt(body, pos + 4);
			pos += 8;
			if ((flags & 0x01) != 0 && pos + 4 <= length)
			{
				tagFrames = readInt(body, pos);
				pos += 4;
			}
			if ((flags & 0x02) != 0 && pos + 4 <= length)
				tagBytes = readInt(body, pos);
			return;
		}

		pos = 32;
		if (pos + 18 <= length && isTag(body, pos, "VBRI"))
		{
			// "VBRI", version(2), delay(2), quality(2), bytes(4), frames(4)
			vbr = true;
			tagBytes = readInt(body, pos + 10);
			tagFrames = readInt(body, pos + 14);
		}
	}

	/*
	 * Checks the frame's CRC-16 (ISO 11172-3 2.4.3.1): over the header's last 16 bits and the protected
	 * bits that follow the CRC word: Layer I/II bit allocation (and Layer II scale factor selection),
	 * Layer III side information. body holds the frame without its header.
	 */
	void checkCRC(byte[] body, int length)
	{
		checksumOk = true;
		if (!hasCRC() || length < 2)
			return;
		checksum = (short)(((body[0] & 0xff) << 8) | (body[1] & 0xff));

		Crc16 crc = new Crc16();
		crc.add_bits(headerWord & 0xffff, 16);
		BitCursor bits = new BitCursor(body, 2, length);
		int channels = data.h_mode == SINGLE_CHANNEL ? 1 : 2;

		if (data.h_layer == 3)
		{
			for (int i = 0; i < sideInfoSize(); i++)
				crc.add_bits(bits.read(8), 8);
		}
		else if (data.h_layer == 1)
		{
			int bound = data.h_mode == JOINT_STEREO ? intensity_stereo_bound() : 32;
			for (int sb = 0; sb < 32; sb++)
			{
				int count = sb < bound ? channels : 1;
				for (int ch = 0; ch < count; ch++)
					crc.add_bits(bits.read(4), 4);
			}
		}
		else
		{
			int[] table = layer2Table();
			int sblimit = table.length;
			int bound = data.h_mode == JOINT_STEREO ? intensity_stereo_bound() : sblimit;
			int[][] allocation = new int[sblimit][2];
			for (int sb = 0; sb < sblimit; sb++)
			{
				if (sb < bound)
				{
					for (int ch = 0; ch < channels; ch++)
					{
						allocation[sb][ch] = bits.read(table[sb]);
						crc.add_bits(allocation[sb][ch], table[sb]);
					}
				}
				else
				{
					allocation[sb][0] = bits.read(table[sb]);
					allocation[sb][1] = allocation[sb][0];
					crc.add_bits(allocation[sb][0], table[sb]);
				}
			}
			for (int sb = 0; sb < sblimit; sb++)
			{
				for (int ch = 0; ch < channels; ch++)
				{
					if (allocation[sb][ch] != 0)
						crc.add_bits(bits.read(2), 2);
				}
			}
		}
		checksumOk = crc.checksum() == checksum;
	}

	private static boolean isTag(byte[] body, int pos, String tag)
	{
		for (int i = 0; i < 4; i++)
		{
			if (body[pos + i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] body, int pos)
	{
		return ((body[pos] & 0xff) << 24) | ((body[pos + 1] & 0xff) << 16) | ((body[pos + 2] & 0xff) << 8) | (body[pos + 3] & 0xff);
	}

	// reads big-endian bit fields from a byte range; zeros past its end
	private static final class BitCursor
	{
		private final byte[] buffer;
		private final int end;
		private int bitPos;

		BitCursor(byte[] buffer, int start, int end)
		{
			this.buffer = buffer;
			this.end = end;
			this.bitPos = start * 8;
		}

		int read(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				int index = bitPos >> 3;
				int bit = index < end ? (buffer[index] >> (7 - (bitPos & 7))) & 1 : 0;
				value = (value << 1) | bit;
				bitPos++;
			}
			return value;
		}
	}
}
