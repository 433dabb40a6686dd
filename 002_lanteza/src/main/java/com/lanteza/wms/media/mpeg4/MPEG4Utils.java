/*
 * Finds MPEG-4 part 2 start codes (00 00 01 xx) by scanning the bytes. decodeConfigBytes takes the
 * profile and level byte after a VOS start code, bit-parses the first video object layer header
 * through decodeVOL, and then derives the display width and frame rate from what was read.
 * extractCodecBytes cuts the header block out of a frame so that it can serve as codec config.
 * formatPacket sets a frame's type from its first VOP header.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 part 2 video helpers (ISO/IEC 14496-2): the configuration headers (visual object sequence, visual object, video
 * object layer) and the frame type of a video object plane.
 */
public class MPEG4Utils
{
	public static final Class<MPEG4Utils> CLASS = MPEG4Utils.class;

	public static final int VOS_START_CODE = 0xb0;
	public static final int VOS_END_CODE = 0xb1;
	public static final int GOV_START_CODE = 0xb3;
	public static final int VO_START_CODE = 0xb5;
	public static final int VOP_START_CODE = 0xb6;

	// pixel aspect ratios of aspect_ratio_info 0..5 (ISO/IEC 14496-2 Table 6-12)
	public static final int[][] pixel_aspect = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads the video object layer header (and the profile and level of the visual object sequence) of the configuration bytes.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] inBuf, int offset, int len)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();

		// i + 4 < len keeps the byte after the start code in range, so a start code in the last
		// four bytes is ignored.
		for (int i = 0; i + 4 < len; i++)
		{
			if (inBuf[offset + i] != 0 || inBuf[offset + i + 1] != 0 || inBuf[offset + i + 2] != 1)
				continue;

			int startCode = inBuf[offset + i + 3] & 0xff;
			if (startCode == VOS_START_CODE)
			{
				// Example: indication 0x35 splits into profile 3 (high nibble) and level 5 (low
				// nibble).
				configInfo.profile_and_level_indication = inBuf[offset + i + 4] & 0xff;
				configInfo.profile = (configInfo.profile_and_level_indication >> 4) & 0x0f;
				configInfo.level = configInfo.profile_and_level_indication & 0x0f;
			}
			else if (startCode >= 0x20 && startCode <= 0x2f)
			{
				try
				{
					// The reader starts after the 4 byte start code and may use the rest of the
					// buffer, len - (i + 4) bytes.
					decodeVOL(configInfo, new BitReader(inBuf, offset + i + 4, len - (i + 4)));
				}
				catch (Exception e)
				{
					// A parse error is only logged. Fields read before it keep their values, and
					// the display size and frame rate below are still derived.
					WMSLoggerFactory.getLogger(CLASS).warn("MPEG4Utils.decodeConfigBytes: " + e.toString());
				}
				break;
			}
		}

		// The height is kept as coded and the width is scaled by the pixel aspect ratio. Example:
		// width 720 with aspect_ratio_info 3 (10:11) gives 720 * 10 / 11 = 654 by integer
		// division. Info 0 maps to 0:1 and leaves the width unscaled.
		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if (configInfo.aspect_ratio_info_num > 0 && configInfo.aspect_ratio_info_den > 0)
			configInfo.displayWidth = configInfo.frameWidth * configInfo.aspect_ratio_info_num / configInfo.aspect_ratio_info_den;

		// Only a fixed VOP rate yields a frame rate, rounded to two decimals. Example: 30000 /
		// 1001 gives 2997.002 after * 100, which rounds to 2997 and then becomes 29.97. Otherwise
		// frameRate is left as the config object holds it.
		if (configInfo.fixed_vop_rate > 0 && configInfo.time_base_num > 0)
			configInfo.frameRate = (double)Math.round((double)configInfo.time_base_den * 100.0 / (double)configInfo.time_base_num) / 100.0;

		return configInfo;
	}

	/**
	 * Reads the VOL fields in bitstream order up to the interlaced flag. Every skip width must
	 * match the syntax exactly, or all later fields shift.
	 */
	private static void decodeVOL(MPEG4CodecConfigInfo configInfo, BitReader dbs)
	{
		dbs.skip(1); // random_accessible_vol
		configInfo.vo_type = dbs.getInt(8); // video_object_type_indication
		configInfo.vo_ver_id = 1;
		if (dbs.getInt(1) > 0) // is_object_layer_identifier
		{
			configInfo.vo_ver_id = dbs.getInt(4);
			dbs.skip(3); // video_object_layer_priority
		}

		configInfo.aspect_ratio_info = dbs.getInt(4);
		if (configInfo.aspect_ratio_info == 15) // extended PAR
		{
			configInfo.aspect_ratio_info_num = dbs.getInt(8);
			configInfo.aspect_ratio_info_den = dbs.getInt(8);
		}
		else if (configInfo.aspect_ratio_info < pixel_aspect.length)
		{
			configInfo.aspect_ratio_info_num = pixel_aspect[configInfo.aspect_ratio_info][0];
			configInfo.aspect_ratio_info_den = pixel_aspect[configInfo.aspect_ratio_info][1];
		}

		configInfo.vol_control_parameters = dbs.getInt(1);
		if (configInfo.vol_control_parameters > 0)
		{
			dbs.skip(2); // chroma_format
			dbs.skip(1); // low_delay
			if (dbs.getInt(1) > 0) // vbv_parameters
				dbs.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}

		configInfo.shape = dbs.getInt(2); // video_object_layer_shape
		if (configInfo.shape == 3 && configInfo.vo_ver_id != 1)
			dbs.skip(4); // video_object_layer_shape_extension

		dbs.skip(1); // marker_bit
		configInfo.time_base_den = dbs.getInt(16); // vop_time_increment_resolution
		dbs.skip(1); // marker_bit
		configInfo.fixed_vop_rate = dbs.getInt(1);
		if (configInfo.fixed_vop_rate > 0)
		{
			// fixed_vop_time_increment takes as many bits as are needed to count up to the
			// resolution, with at least 1 and at most 16. Example: resolution 30000 needs 15 bits,
			// because 1 << 14 = 16384 is below it and 1 << 15 = 32768 is not.
			int bits = 1;
			while (bits < 16 && (1 << bits) < configInfo.time_base_den)
				bits++;
			configInfo.time_base_num = dbs.getInt(bits); // fixed_vop_time_increment
		}

		if (configInfo.shape != 2) // not binary only
		{
			if (configInfo.shape == 0) // rectangular
			{
				dbs.skip(1); // marker_bit
				configInfo.frameWidth = dbs.getInt(13);
				dbs.skip(1); // marker_bit
				configInfo.frameHeight = dbs.getInt(13);
				dbs.skip(1); // marker_bit
			}
			// The flag read is interlaced, so progressive_frame stores its inverse: 0 when
			// interlaced is 1.
			configInfo.progressive_frame = dbs.getInt(1) > 0 ? 0 : 1; // interlaced
		}
	}

	/**
	 * Flattens the packet with toArray and extracts from that array. Returns null when toArray
	 * gives null.
	 */
	public static byte[] extractCodecBytes(RTPPacket videoPacket)
	{
		byte[] codecBytes = videoPacket.toArray();
		if (codecBytes == null)
			return null;

		return extractCodecBytes(codecBytes);
	}

	/**
	 * The configuration headers of a frame: everything from the first visual object sequence, visual object or video object
	 * (layer) start code up to the first group of VOPs or VOP; null when the frame holds no video object layer header.
	 */
	public static byte[] extractCodecBytes(byte[] codecBytes)
	{
		if (codecBytes == null)
			return null;

		int size = codecBytes.length;
		int configStart = -1;
		int configEnd = size;
		boolean volFound = false;
		// i + 3 < size keeps the start code byte itself in range.
		for (int i = 0; i + 3 < size; i++)
		{
			if (codecBytes[i] != 0 || codecBytes[i + 1] != 0 || codecBytes[i + 2] != 1)
				continue;

			int startCode = codecBytes[i + 3] & 0xff;
			// The first group of VOPs or VOP ends the configuration. Later start codes are never
			// looked at, so a VOL after the first VOP is not found.
			if (startCode == GOV_START_CODE || startCode == VOP_START_CODE)
			{
				configEnd = i;
				break;
			}

			// Codes 0x00 to 0x2f, VOS and VO count as configuration, and the earliest of them
			// marks its start. Any other code before it, such as 0xb2, is left out, while one
			// after it stays inside.
			boolean configCode = startCode == VOS_START_CODE || startCode == VO_START_CODE || startCode <= 0x2f;
			if (configCode && configStart < 0)
				configStart = i;
			if (startCode >= 0x20 && startCode <= 0x2f)
				volFound = true;
		}

		// Returns null without a VOL header, or when a VOP comes before any configuration code.
		// Example: B0, B5, 20 and B6 start codes in a row give the bytes from the B0 code up to,
		// but not including, the B6 code.
		if (!volFound || configStart < 0 || configEnd <= configStart)
			return null;

		byte[] config = new byte[configEnd - configStart];
		System.arraycopy(codecBytes, configStart, config, 0, config.length);
		return config;
	}

	/**
	 * Sets the frame type of a packet from the coding type of its video object plane (I: key frame, B: disposable) and makes its
	 * data one fragment.
	 */
	public static boolean formatPacket(RTPPacket videoPacket, byte[] codecConfig)
	{
		int size = videoPacket.getSize();
		byte[] buf = videoPacket.toArray();
		if (buf == null)
			return false;

		// Frame type 2 is the default when no VOP start code is found.
		int frameType = 2;
		for (int i = 0; i + 4 < size; i++)
		{
			if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (buf[i + 3] & 0xff) == VOP_START_CODE)
			{
				// vop_coding_type is the top two bits of the byte after the start code: 0 for I, 1
				// for P, 2 for B and 3 for S. & 0x03 strips the sign extension of the byte.
				// Example: 0x85 gives 2, a B-VOP, which is frame type 3.
				int vopCodingType = (buf[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1; // I-VOP
				else if (vopCodingType == 2)
					frameType = 3; // B-VOP
				else
					frameType = 2; // P-VOP, S-VOP
				break;
			}
		}

		videoPacket.setFrameType(frameType);
		// The buffer read above becomes the packet's only fragment, covering size bytes from index
		// 0.
		videoPacket.clearFragments();
		videoPacket.addFragment(new PacketFragment(buf, 0, size));
		return true;
	}
}
