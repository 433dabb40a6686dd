/*
 * Holds the parsed fields of an H.265 profile_tier_level structure as public fields with zero
 * defaults. getCompatibilityFlags packs the 32 general compatibility flags into one int, in
 * bitstream order or reversed. The sub-layer arrays start null and must be assigned before use.
 */
package com.lanteza.wms.media.h265;

/**
 * profile_tier_level() of an H.265 VPS or SPS (ITU-T H.265, 7.3.3).
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	/**
	 * One entry per flag, indexed 0 to 31. getCompatibilityFlags treats any nonzero entry as set.
	 */
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	/**
	 * The sub-layer arrays stay null until assigned. Nothing here sizes them or fills them.
	 */
	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;

	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/**
	 * The 32 general_profile_compatibility_flags as they stand in the bitstream and in hvcC (flag 0 is the most significant bit).
	 */
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	/**
	 * The 32 general_profile_compatibility_flags; reversed (flag 0 is the least significant bit) as the codecs parameter
	 * of RFC 6381 / ISO/IEC 14496-15 Annex E wants them.
	 */
	public int getCompatibilityFlags(boolean reverse)
	{
		int flags = 0;
		for (int j = 0; j < 32; j++)
		{
			if (general_profile_compatibility_flag[j] == 0)
				continue;

			// Example: with only flag 1 set, reversed gives 0x2 and bitstream order gives 1 << 30
			// = 0x40000000. Flag 0 alone in bitstream order gives 0x80000000, which is a negative
			// int.
			if (reverse)
				flags |= (1 << j);
			else
				flags |= (1 << (31 - j));
		}
		return flags;
	}
}
