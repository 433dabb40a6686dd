/*
 * Parses AC-3 and E-AC-3 syncframe headers into AC3Frame objects, turns them into the dac3/dec3
 * boxes MP4 uses as codec config, reads such boxes back, and builds the Smooth Streaming audio
 * private data. decodeAC3Frame picks the AC-3 or E-AC-3 parser from bsid, and both parsers end in
 * postDecode, which fills the channel count and layout from acmod and lfeon. getCodecConfig groups
 * the frames of one access unit into independent substreams with their dependents before writing a
 * dec3 box. codecConfigToAC3Frame checks the box header and hands the payload to boxToAC3Frame.
 * The tables are indexed by raw header codes.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * AC-3 (ATSC A/52) and E-AC-3 (ETSI TS 102 366 Annex E) helpers: syncframe headers, the dac3/dec3 boxes of MP4 (ETSI TS 102 366
 * Annex F) that serve as the codec config, and the Smooth Streaming WAVEFORMATEX.
 */
public class AC3Utils
{
	public static final Class<AC3Utils> CLASS = AC3Utils.class;

	public static final int SYNCWORD = 0x0B77;

	/**
	 * Indexed by fscod. SAMPLERATES_REDUCED is indexed by the fscod2 an E-AC-3 header carries when
	 * fscod is 3. Code 3 of either table gives 0.
	 */
	public static final int[] SAMPLERATES = {48000, 44100, 32000, 0};
	public static final int[] SAMPLERATES_REDUCED = {24000, 22050, 16000, 0};

	// nominal bit rates (kbit/s) of frmsizecod / 2
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};

	// full bandwidth channels of acmod
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};

	// Dolby channel configuration bits of acmod: L 0x8000, C 0x4000, R 0x2000, Ls 0x1000, Rs 0x0800, Cs 0x0100, LFE 0x0001
	public static final int[] ACMOD_CHANNEL_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};

	// WAVEFORMATEXTENSIBLE speaker mask of acmod: FL 0x1, FR 0x2, FC 0x4, BL 0x10, BR 0x20, BC 0x100
	public static final int[] ACMOD_CHANNEL_MASK = {0x3, 0x4, 0x3, 0x7, 0x103, 0x107, 0x33, 0x37};

	public static final int BOX_HEADER_SIZE = 8;
	public static final String BOX_TYPE_DAC3 = "dac3";
	public static final String BOX_TYPE_DEC3 = "dec3";

	// KSDATAFORMAT_SUBTYPE_IEC61937_DOLBY_DIGITAL_PLUS in its little endian GUID layout
	private static final byte[] SUBTYPE_EAC3 = {(byte)0xAF, (byte)0x87, (byte)0xFB, (byte)0xA7, (byte)0x02, (byte)0x2D, (byte)0xFB, (byte)0x42, (byte)0xA4, (byte)0xD4, (byte)0x05, (byte)0xCD, (byte)0x93, (byte)0x84, (byte)0x3B, (byte)0xDD};

	/**
	 * Reads the syncframe header at offset; null if no syncframe starts there.
	 */
	public static AC3Frame decodeAC3Frame(byte[] buffer, int offset, int len)
	{
		// Eight bytes cover the syncword and the header up to bsid, which sits in the top five
		// bits of byte 5 in both AC-3 and E-AC-3 headers.
		if (buffer == null || len < 8 || offset < 0 || offset + 8 > buffer.length)
			return null;

		if ((((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff)) != SYNCWORD)
			return null;

		// bsid up to 10 is parsed as AC-3 (9 and 10 being its reduced rate forms) and 11 to 16 as
		// E-AC-3; any higher value returns null.
		int bsid = (buffer[offset + 5] >> 3) & 0x1f;
		try
		{
			// The reader starts after the syncword and is bounded by both len and the array end.
			// Any exception it raises is logged at debug level and yields null.
			BitReader bitReader = new BitReader(buffer, offset + 2, Math.min(len, buffer.length - offset) - 2);
			if (bsid <= 10)
				return decodeAC3(bitReader);
			else if (bsid <= 16)
				return decodeEAC3(bitReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).debug("AC3Utils.decodeAC3Frame: " + e.toString());
		}
		return null;
	}

	/**
	 * Walks the AC-3 bit stream information up to lfeon, skipping the mix level fields whose
	 * presence depends on acmod, then derives rates and size. Example: fscod 0 with frmsizecod 28
	 * gives 384 kbit/s, 768 words and a frameSize of 1536.
	 */
	private static AC3Frame decodeAC3(BitReader bitReader)
	{
		AC3Frame frame = new AC3Frame();
		bitReader.getInt(16); // crc1
		frame.fscod = bitReader.getInt(2);
		frame.frmsizecod = bitReader.getInt(6);
		frame.bsid = bitReader.getInt(5);
		frame.bsmod = bitReader.getInt(3);
		frame.acmod = bitReader.getInt(3);
		// cmixlev exists only with three front channels (odd acmod other than mono), surmixlev
		// only with surrounds (acmod 4 and up), and dsurmod only for acmod 2. Skipping exactly
		// these keeps lfeon aligned.
		if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
			bitReader.getInt(2); // cmixlev
		if ((frame.acmod & 0x04) != 0)
			bitReader.getInt(2); // surmixlev
		if (frame.acmod == 2)
			bitReader.getInt(2); // dsurmod
		frame.lfeon = bitReader.getInt(1);

		// fscod 3 is reserved, and frmsizecod 38 or more would index past the 19 entries of
		// BITRATES, so such frames are rejected.
		if (frame.fscod == 3 || frame.frmsizecod >= 38)
			return null;

		// bsid 9 and 10 are the half and quarter sample rate versions
		int shift = frame.bsid > 8 ? frame.bsid - 8 : 0;
		// Example: bsid 9 gives shift 1, so 48000 becomes 24000 and 384 kbit/s becomes 192. The
		// frame size below is still computed from the unshifted rate.
		frame.sampleRate = SAMPLERATES[frame.fscod] >> shift;
		frame.bitrate = BITRATES[frame.frmsizecod >> 1] >> shift;
		// frmsizecod 28 and 29 both give index 14, which is 384 kbit/s.
		int kbps = BITRATES[frame.frmsizecod >> 1];
		int words;
		// Words per frame are 2 per kbit/s at 48 kHz and 3 at 32 kHz. At 44.1 kHz they are
		// kbps*320/147 plus one padding word for an odd frmsizecod. Example: 44.1 kHz with
		// frmsizecod 29 gives 122880/147 = 835, plus 1 = 836 words, or 1672 bytes.
		if (frame.fscod == 0)
			words = kbps * 2;
		else if (frame.fscod == 2)
			words = kbps * 3;
		else
			words = (kbps * 320 / 147) + (frame.frmsizecod & 0x01);
		frame.frameSize = words * 2;
		frame.numBlocks = 6;
		postDecode(frame);
		return frame;
	}

	/**
	 * Parses the E-AC-3 bsi, reading every optional field in order because each conditional field
	 * moves the position of the ones after it. From the skipped parts only chanmap and bsmod are
	 * kept.
	 */
	private static AC3Frame decodeEAC3(BitReader bitReader)
	{
		AC3Frame frame = new AC3Frame();
		frame.eac3 = true;
		frame.strmtyp = bitReader.getInt(2);
		frame.substreamid = bitReader.getInt(3);
		// frmsiz holds the frame size in 16-bit words minus one. Example: 767 gives 1536 bytes.
		frame.frameSize = (bitReader.getInt(11) + 1) * 2;
		frame.fscod = bitReader.getInt(2);
		int numblkscod = 3;
		// With fscod 3 the reduced rate comes from fscod2 and numblkscod stays 3, giving 6 blocks.
		// Otherwise numblkscod 0, 1, 2 or 3 means 1, 2, 3 or 6 blocks.
		if (frame.fscod == 3)
		{
			int fscod2 = bitReader.getInt(2);
			if (fscod2 == 3)
				return null;
			frame.sampleRate = SAMPLERATES_REDUCED[fscod2];
		}
		else
		{
			numblkscod = bitReader.getInt(2);
			frame.sampleRate = SAMPLERATES[frame.fscod];
		}
		frame.numBlocks = numblkscod == 3 ? 6 : numblkscod + 1;
		frame.acmod = bitReader.getInt(3);
		frame.lfeon = bitReader.getInt(1);
		frame.bsid = bitReader.getInt(5);

		bitReader.getInt(5); // dialnorm
		if (bitReader.getInt(1) > 0) // compre
			bitReader.getInt(8); // compr
		if (frame.acmod == 0)
		{
			bitReader.getInt(5); // dialnorm2
			if (bitReader.getInt(1) > 0) // compr2e
				bitReader.getInt(8); // compr2
		}
		// Only dependent substreams (strmtyp 1) can carry a chanmap; getCodecConfig turns it into
		// chan_loc.
		if (frame.strmtyp == 1)
		{
			if (bitReader.getInt(1) > 0) // chanmape
				frame.chanmap = bitReader.getInt(16);
		}

		if (bitReader.getInt(1) > 0) // mixmdate
		{
			if (frame.acmod > 2)
				bitReader.getInt(2); // dmixmod
			if ((frame.acmod & 0x01) != 0 && frame.acmod > 2)
				bitReader.getInt(6); // ltrtcmixlev, lorocmixlev
			if ((frame.acmod & 0x04) != 0)
				bitReader.getInt(6); // ltrtsurmixlev, lorosurmixlev
			if (frame.lfeon > 0)
			{
				if (bitReader.getInt(1) > 0) // lfemixlevcode
					bitReader.getInt(5); // lfemixlevcod
			}
			if (frame.strmtyp == 0)
			{
				if (bitReader.getInt(1) > 0) // pgmscle
					bitReader.getInt(6); // pgmscl
				if (frame.acmod == 0)
				{
					if (bitReader.getInt(1) > 0) // pgmscl2e
						bitReader.getInt(6); // pgmscl2
				}
				if (bitReader.getInt(1) > 0) // extpgmscle
					bitReader.getInt(6); // extpgmscl
				int mixdef = bitReader.getInt(2);
				if (mixdef == 1)
					bitReader.getInt(5);
				else if (mixdef == 2)
					bitReader.getInt(12);
				else if (mixdef == 3)
				{
					// mixdef 3 announces mixdeflen+2 bytes of mixing data, which are skipped byte
					// by byte.
					int mixdeflen = bitReader.getInt(5);
					for (int i = 0; i < mixdeflen + 2; i++)
						bitReader.getInt(8);
				}
				if (frame.acmod < 2)
				{
					if (bitReader.getInt(1) > 0) // paninfoe
						bitReader.getInt(14); // panmean, paninfo
					if (frame.acmod == 0)
					{
						if (bitReader.getInt(1) > 0) // paninfo2e
							bitReader.getInt(14);
					}
				}
				if (bitReader.getInt(1) > 0) // frmmixcfginfoe
				{
					// With a single block the mix config is one 5-bit field; otherwise each block
					// has its own flag.
					if (numblkscod == 0)
						bitReader.getInt(5); // blkmixcfginfo[0]
					else
					{
						for (int blk = 0; blk < frame.numBlocks; blk++)
						{
							if (bitReader.getInt(1) > 0) // blkmixcfginfoe
								bitReader.getInt(5);
						}
					}
				}
			}
		}

		// bsmod keeps its default 0 when infomdate is clear.
		if (bitReader.getInt(1) > 0) // infomdate
			frame.bsmod = bitReader.getInt(3);

		// data_rate of the independent substream in kbit/s
		frame.bitrate = (int)(((long)frame.frameSize * 8L * frame.sampleRate) / (frame.numBlocks * 256L * 1000L));
		postDecode(frame);
		return frame;
	}

	/**
	 * Example: acmod 7 with lfeon 1 gives 5+1 = 6 channels and layout 0xF800|0x0001 = 0xF801.
	 */
	private static void postDecode(AC3Frame frame)
	{
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.channelLayout = ACMOD_CHANNEL_LAYOUT[frame.acmod] | (frame.lfeon > 0 ? 0x0001 : 0);
	}

	/**
	 * Reads all syncframes of an FLV audio packet (one byte audio tag header).
	 */
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket packet)
	{
		// Scans back to back syncframes after the one tag header byte and stops at the first
		// offset that holds no syncframe header. A frame is added as soon as its 8 header bytes
		// fit, and a packet without data gives an empty list.
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null)
			return frames;

		int offset = 1;
		while (offset + 8 <= size)
		{
			AC3Frame frame = decodeAC3Frame(data, offset, size - offset);
			// A frame size of 0 would leave offset unchanged, so it ends the loop instead of
			// repeating forever.
			if (frame == null || frame.getFrameSize() <= 0)
				break;
			frames.add(frame);
			offset += frame.getFrameSize();
		}
		return frames;
	}

	/**
	 * The dac3 (AC-3) or dec3 (E-AC-3) box of frame, header included: the codec config of an AC-3 track.
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		// Wraps the frame in a one-element list so both overloads share the box writing.
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		frames.add(frame);
		return getCodecConfig(frames);
	}

	/**
	 * The codec config (dac3 or dec3 box, header included) of the syncframes of one access unit; a dec3 box lists each
	 * independent E-AC-3 substream with the channel locations of its dependent substreams.
	 */
	public static byte[] getCodecConfig(List<AC3Frame> frames)
	{
		if (frames == null || frames.isEmpty())
			return null;

		AC3Frame first = frames.get(0);
		byte[] payload;
		String type;
		// The first frame alone decides between dec3 and dac3; for AC-3 only that frame is
		// written.
		if (first.isEAC3())
		{
			List<AC3Frame> independent = new ArrayList<AC3Frame>();
			AC3Frame last = null;
			for (AC3Frame frame : frames)
			{
				// Each independent substream (strmtyp other than 1) becomes a dec3 entry, copied
				// so that counting dependents does not alter the caller's frames. Each dependent
				// substream adds to the count and chan_loc of the independent one before it. A
				// dependent that comes before any independent substream is dropped.
				if (frame.strmtyp != 1)
				{
					// num_ind_sub is a 3-bit field holding the count minus one, so at most 8
					// independent substreams fit; the rest of the list is ignored.
					if (independent.size() >= 8)
						break;
					last = copyFrame(frame);
					independent.add(last);
				}
				else if (last != null)
				{
					last.numDependentSubstreams++;
					last.chanLoc |= chanmapToChanLoc(frame.chanmap);
				}
			}
			payload = ac3FramesToDEC3(independent);
			type = BOX_TYPE_DEC3;
		}
		else
		{
			payload = ac3FrameToBox(first);
			type = BOX_TYPE_DAC3;
		}

		// MP4 box header: a 4-byte size that counts the header itself, then the 4 type characters.
		// Example: a 3-byte dac3 payload gives an 11-byte box.
		byte[] box = new byte[BOX_HEADER_SIZE + payload.length];
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		for (int i = 0; i < 4; i++)
			box[4 + i] = (byte)type.charAt(i);
		System.arraycopy(payload, 0, box, BOX_HEADER_SIZE, payload.length);
		return box;
	}

	/**
	 * numDependentSubstreams and chanLoc are left at 0, so getCodecConfig counts dependents from
	 * scratch.
	 */
	private static AC3Frame copyFrame(AC3Frame frame)
	{
		AC3Frame copy = new AC3Frame();
		copy.eac3 = frame.eac3;
		copy.fscod = frame.fscod;
		copy.frmsizecod = frame.frmsizecod;
		copy.bsid = frame.bsid;
		copy.bsmod = frame.bsmod;
		copy.acmod = frame.acmod;
		copy.lfeon = frame.lfeon;
		copy.strmtyp = frame.strmtyp;
		copy.substreamid = frame.substreamid;
		copy.numBlocks = frame.numBlocks;
		copy.chanmap = frame.chanmap;
		copy.sampleRate = frame.sampleRate;
		copy.channels = frame.channels;
		copy.frameSize = frame.frameSize;
		copy.bitrate = frame.bitrate;
		copy.channelLayout = frame.channelLayout;
		return copy;
	}

	// chan_loc of dec3 (Lc/Rc, Lrs/Rrs, Cs, Ts, Lsd/Rsd, Lw/Rw, Lvh/Rvh, Cvh, LFE2) from the chanmap bits of a dependent substream
	private static int chanmapToChanLoc(int chanmap)
	{
		int chanLoc = 0;
		// chanmap bits 5..13 (counted from the most significant bit) hold the channels chan_loc lists, in the same order
		for (int i = 0; i < 9; i++)
		{
			// chanmap bit 0 is its most significant bit, so chanmap position 5+i is int bit 10-i.
			// It lands in chan_loc bit 8-i, which keeps the first listed pair as the top chan_loc
			// bit. Example: chanmap 0x0400 gives chanLoc 0x100.
			if ((chanmap & (1 << (15 - (5 + i)))) != 0)
				chanLoc |= 1 << (8 - i);
		}
		return chanLoc;
	}

	/**
	 * The payload (no box header) of the dac3 box of an AC-3 frame, or of the dec3 box of an E-AC-3 frame.
	 */
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		// An E-AC-3 frame goes through the dec3 writer as a single independent substream.
		if (frame.isEAC3())
		{
			List<AC3Frame> frames = new ArrayList<AC3Frame>();
			frames.add(frame);
			return ac3FramesToDEC3(frames);
		}

		// fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, bit_rate_code 5, reserved 5
		int value = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frmsizecod >> 1) << 5);
		byte[] box = new byte[3];
		BufferUtils.intToByteArray(value, box, 0, 3);
		return box;
	}

	/**
	 * Length example: two independent substreams, the second with dependents, take 2 + 3 + 4 = 9
	 * bytes. data_rate is the sum of the entries' bitrates.
	 */
	private static byte[] ac3FramesToDEC3(List<AC3Frame> independent)
	{
		int dataRate = 0;
		int len = 2;
		for (AC3Frame frame : independent)
		{
			dataRate += frame.bitrate;
			len += frame.numDependentSubstreams > 0 ? 4 : 3;
		}

		byte[] box = new byte[len];
		// The first two bytes hold data_rate in the top 13 bits and num_ind_sub (count minus one)
		// in the low 3.
		BufferUtils.intToByteArray(((dataRate & 0x1fff) << 3) | ((independent.size() - 1) & 0x07), box, 0, 2);
		int pos = 2;
		for (AC3Frame frame : independent)
		{
			// fscod 2, bsid 5, reserved 1, asvc 1, bsmod 3, acmod 3, lfeon 1, reserved 3, num_dep_sub 4, chan_loc 9 | reserved 1
			box[pos++] = (byte)((frame.fscod << 6) | (frame.bsid << 1));
			box[pos++] = (byte)((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon);
			// The top 3 bits stay reserved 0, num_dep_sub sits in bits 1 to 4, and bit 0 is the
			// top chan_loc bit, or reserved 0 without dependents. The fourth byte, holding the low
			// 8 chan_loc bits, is written only when there are dependents.
			box[pos++] = (byte)((frame.numDependentSubstreams << 1) | (frame.numDependentSubstreams > 0 ? (frame.chanLoc >> 8) & 0x01 : 0));
			if (frame.numDependentSubstreams > 0)
				box[pos++] = (byte)(frame.chanLoc & 0xff);
		}
		return box;
	}

	/**
	 * Reads the payload (no box header) of a dac3 or (dec3 true) dec3 box; null if it is too short.
	 */
	public static AC3Frame boxToAC3Frame(byte[] box, int offset, int len, boolean dec3)
	{
		// len excludes any box header. The dec3 branch reads only the first independent substream
		// entry, so later entries and their channels are not counted.
		if (box == null || offset + len > box.length)
			return null;

		AC3Frame frame = new AC3Frame();
		if (!dec3)
		{
			if (len < 3)
				return null;
			int value = BufferUtils.byteArrayToInt(box, offset, 3);
			frame.fscod = (value >> 22) & 0x03;
			frame.bsid = (value >> 17) & 0x1f;
			frame.bsmod = (value >> 14) & 0x07;
			frame.acmod = (value >> 11) & 0x07;
			frame.lfeon = (value >> 10) & 0x01;
			int bitRateCode = (value >> 5) & 0x1f;
			// dac3 keeps only frmsizecod/2, so the rebuilt code is always even and the frame size
			// below has no 44.1 kHz padding word. fscod 3 or a code past the table leaves
			// sampleRate or frameSize at 0.
			frame.frmsizecod = bitRateCode << 1;
			frame.bitrate = bitRateCode < BITRATES.length ? BITRATES[bitRateCode] : 0;
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.numBlocks = 6;
			if (frame.sampleRate > 0 && bitRateCode < BITRATES.length)
			{
				int kbps = BITRATES[bitRateCode];
				frame.frameSize = 2 * (frame.fscod == 0 ? kbps * 2 : frame.fscod == 2 ? kbps * 3 : kbps * 320 / 147);
			}
		}
		else
		{
			if (len < 5)
				return null;
			frame.eac3 = true;
			// bitrate is the box's data_rate, which getCodecConfig writes as the sum over all
			// independent substreams.
			frame.bitrate = (BufferUtils.byteArrayToInt(box, offset, 2) >> 3) & 0x1fff;
			int b0 = box[offset + 2] & 0xff;
			int b1 = box[offset + 3] & 0xff;
			int b2 = box[offset + 4] & 0xff;
			frame.fscod = (b0 >> 6) & 0x03;
			frame.bsid = (b0 >> 1) & 0x1f;
			frame.bsmod = (b1 >> 4) & 0x07;
			frame.acmod = (b1 >> 1) & 0x07;
			frame.lfeon = b1 & 0x01;
			frame.numDependentSubstreams = (b2 >> 1) & 0x0f;
			// The low byte of chan_loc is read only when the payload has a sixth byte.
			if (frame.numDependentSubstreams > 0 && len >= 6)
				frame.chanLoc = ((b2 & 0x01) << 8) | (box[offset + 5] & 0xff);
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.numBlocks = 6;
		}

		postDecode(frame);
		// Dependents add the channels that chan_loc lists. Bits in 0x19c are pairs (Lc/Rc,
		// Lrs/Rrs, Lsd/Rsd, Lw/Rw, Lvh/Rvh) and count twice; bits in 0x063 are single channels
		// (Cs, Ts, Cvh, LFE2). Example: 5.1 with chan_loc 0x080 gives 6 + 2 = 8.
		if (frame.numDependentSubstreams > 0)
			frame.channels += Integer.bitCount(frame.chanLoc & 0x19c) * 2 + Integer.bitCount(frame.chanLoc & 0x063);
		return frame;
	}

	/**
	 * Reads a codec config (dac3 or dec3 box, header included); null if it is neither.
	 */
	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length < BOX_HEADER_SIZE)
			return null;

		boolean dec3 = isCodecConfigEAC3(codecConfig);
		if (!dec3 && !BOX_TYPE_DAC3.equals(boxType(codecConfig)))
			return null;

		// The payload length comes from the box's own size field, clipped to the array. A declared
		// size under 8 makes len negative, which the length checks in boxToAC3Frame turn into
		// null.
		int len = Math.min(codecConfig.length, BufferUtils.byteArrayToInt(codecConfig, 0, 4)) - BOX_HEADER_SIZE;
		return boxToAC3Frame(codecConfig, BOX_HEADER_SIZE, len, dec3);
	}

	/**
	 * Whether a codec config is a dec3 box (E-AC-3).
	 */
	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length < BOX_HEADER_SIZE)
			return false;
		return BOX_TYPE_DEC3.equals(boxType(codecConfig));
	}

	/**
	 * Reads the four type bytes after the 4-byte size as characters; both callers check the length
	 * first.
	 */
	private static String boxType(byte[] box)
	{
		StringBuffer type = new StringBuffer();
		for (int i = 4; i < 8; i++)
			type.append((char)(box[i] & 0xff));
		return type.toString();
	}

	/**
	 * Term id of urn:tva:metadata:cs:AudioPurposeCS:2007 for the bit stream mode of frame.
	 */
	public static int getAudioPurposeCSTermID(AC3Frame frame)
	{
		// A missing frame gets the same term as a complete main service.
		if (frame == null)
			return 6;

		switch (frame.bsmod)
		{
			case 2: // visually impaired
				return 1;
			case 3: // hearing impaired
				return 2;
			case 5: // commentary
				return 3;
			case 7: // voice over with a single channel
				// bsmod 7 gets term 1 only with acmod 1; with any other acmod it falls back to 6,
				// like the main services.
				return frame.acmod == 1 ? 1 : 6;
			default: // complete main, music and effects, dialogue, emergency
				return 6;
		}
	}

	/**
	 * The Smooth Streaming WAVEFORMATEX of an AC-3 track, a WAVEFORMATEXTENSIBLE for E-AC-3, with the dac3/dec3 payload as
	 * its last bytes.
	 */
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		// Builds the 18 WAVEFORMATEX bytes, then for E-AC-3 the 22-byte extension (valid bits,
		// channel mask, subformat GUID), then box as given. cbSize counts everything after the
		// first 18 bytes. Example: E-AC-3 with a 5-byte box gives cbSize 27 and 45 bytes in all.
		if (frame == null)
			return null;

		int boxLen = box != null ? box.length : 0;
		int extraLen = frame.isEAC3() ? 22 + boxLen : boxLen;
		byte[] waveFormat = new byte[18 + extraLen];
		int i = 0;
		// 0xFFFE is WAVE_FORMAT_EXTENSIBLE, which makes the subformat GUID written below name the
		// codec.
		BufferUtils.intToByteArray(frame.isEAC3() ? 0xfffe : 0x2000, waveFormat, i, 2, true); // wFormatTag
		i += 2;
		BufferUtils.intToByteArray(frame.getChannels(), waveFormat, i, 2, true); // nChannels
		i += 2;
		BufferUtils.intToByteArray(frame.getSampleRate(), waveFormat, i, 4, true); // nSamplesPerSec
		i += 4;
		// kbit/s to bytes per second; 384 kbit/s gives 48000.
		BufferUtils.intToByteArray(frame.getBitrate() * 1000 / 8, waveFormat, i, 4, true); // nAvgBytesPerSec
		i += 4;
		// nBlockAlign is the syncframe size, or 1 when that is unknown (0), as for a frame read
		// from a dec3 box.
		BufferUtils.intToByteArray(frame.getFrameSize() > 0 ? frame.getFrameSize() : 1, waveFormat, i, 2, true); // nBlockAlign
		i += 2;
		BufferUtils.intToByteArray(16, waveFormat, i, 2, true); // wBitsPerSample
		i += 2;
		BufferUtils.intToByteArray(extraLen, waveFormat, i, 2, true); // cbSize
		i += 2;
		if (frame.isEAC3())
		{
			BufferUtils.intToByteArray(16, waveFormat, i, 2, true); // wValidBitsPerSample
			i += 2;
			// Example: acmod 7 with LFE gives 0x37 | 0x8 = 0x3F, the usual 5.1 mask.
			int channelMask = ACMOD_CHANNEL_MASK[frame.acmod] | (frame.lfeon > 0 ? 0x8 : 0);
			BufferUtils.intToByteArray(channelMask, waveFormat, i, 4, true); // dwChannelMask
			i += 4;
			System.arraycopy(SUBTYPE_EAC3, 0, waveFormat, i, SUBTYPE_EAC3.length);
			i += SUBTYPE_EAC3.length;
		}
		if (boxLen > 0)
			System.arraycopy(box, 0, waveFormat, i, boxLen);
		return waveFormat;
	}
}
