/*
 * Holds the values read from a video parameter set and a sequence parameter set, and turns them
 * into the frame size, display size, frame rate, profile, level and codec string that the video
 * codec interface asks for. postParse reads sps_adjWidth, sps_adjHeight and vuiProfile, so it must
 * run after those are set; until it runs, the frame, display and rate getters return 0. Most
 * profile, tier and level lookups prefer the VPS profile_tier_level and fall back to the SPS one.
 * The per-temporal-id accessors read only the VPS copy.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;
	public int vps_num_hrd_parameters = 0;
	
	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;
	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;
	
	public H265CodecConfigInfoVUIProfile vuiProfile = null;
	
	/**
	 * Subsampling divisors default to 1 rather than 0.
	 */
	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	/**
	 * postParse copies these into the frame and display sizes only when both are positive.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
	/**
	 * Returned unchanged by getNALUnitLen; defaults to 4.
	 */
	public int nalUnitLen = 4;

	/**
	 * Returns the VPS profile_tier_level when present, otherwise the SPS one, or null when neither
	 * is set. getCodecStr builds its string from whichever one this returns.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level;
		
		if (sps_profile_tier_level != null)
			return sps_profile_tier_level;
		
		return null;
	}
	
	/**
	 * If the adjusted SPS size is not fully positive, the frame and display sizes keep their
	 * current values (0 by default), and the aspect step below then scales that value.
	 */
	public void postParse()
	{
		if (sps_adjWidth > 0 && sps_adjHeight > 0)
		{
			frameWidth = sps_adjWidth;
			frameHeight = sps_adjHeight;
			displayWidth = sps_adjWidth;
			displayHeight = sps_adjHeight;
		}

		if (vuiProfile != null)
		{
			if (vuiProfile.aspect_ratio_info_present_flag > 0 )
			{
				if (vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0)
				{
					// Multiplies before dividing so the integer result keeps precision: a width of
					// 1440 with sar 4:3 gives 1440*4/3 = 1920. The display height is left
					// unchanged.
					displayWidth = displayWidth * vuiProfile.sar_width / vuiProfile.sar_height;
				}
			}
		}
		
		// use some simple rounding to better identify the frame rate
		if (vuiProfile != null)
		{
			// The rate is time_scale / num_units_in_tick rounded to two decimals. For 60000 and
			// 1001: 6000000/1001 = 5994.006, which rounds to 5994 and then gives 59.94. If either
			// value is not positive, frameRate keeps its previous value.
			if (vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
				frameRate = (double)Math.round((double)(vuiProfile.vui_time_scale * 100) / (double)vuiProfile.vui_num_units_in_tick) / 100.0;
		}
	}
	
	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	/**
	 * Uses the same VPS-then-SPS preference as getProfileTier, and returns 0 when neither is
	 * present; getLevel works the same way.
	 */
	@Override
	public int getProfile()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;

		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_profile_idc;
		
		return 0;
	}
	
	@Override
	public int getLevel()
	{
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;

		if (sps_profile_tier_level != null)
			return sps_profile_tier_level.general_level_idc;
		
		return 0;
	}
	
	/**
	 * 12 is the id that CodecConfigInfoUtils.parseCodecConfigInfoVideo sends to
	 * H265Utils.decodeHVCC.
	 */
	@Override
	public int getCodec()
	{
		return 12;
	}
	
	/**
	 * Builds the string from the preferred profile_tier_level in this order: a profile-space
	 * prefix with the profile idc, the compatibility flags in hex, a tier prefix with the level
	 * idc, then a constraint suffix. With no profile_tier_level it returns a fixed string instead.
	 */
	public String getCodecStr()
	{
		String codecs = "";
		
		
		H265CodecConfigInfoProfileTierLevel profileTierFlag = getProfileTier();

		if (profileTierFlag == null)
			return JSON.substring("", 37 + 52);
		
		String codec = Base64.regionMatches(39 * 49, "");

		// profile_space
		String profileSpace = "";
		// Profile spaces 1 to 3 each pick their own prefix; any other value keeps the initial one.
		switch(profileTierFlag.general_profile_space)
		{
			case 1:
				profileSpace = "";
				break;
			case 2:
				profileSpace = "";
				break;
			case 3:
				profileSpace = "";
				break;
			default:
				break;
		}
		codec += profileSpace + profileTierFlag.general_profile_idc;
		
		// profile_compatibility
		codec += Integer.toHexString(profileTierFlag.getCompatibilityFlags(true));
		

		// tier
		String tier = "";
		// A positive tier flag swaps in the tier prefix.
		if (profileTierFlag.general_tier_flag > 0)
			tier = "";
		
		// level
		codec += tier + profileTierFlag.general_level_idc;
		
		// constraints
		if (profileTierFlag.general_frame_only_constraint_flag > 0)
		{
			codec += Base64.regionMatches(676 / 100, "");
			
			codec += profileTierFlag.general_progressive_source_flag;
			codec += profileTierFlag.general_interlaced_source_flag;
			codec += profileTierFlag.general_non_packed_constraint_flag;
			codec += profileTierFlag.general_frame_only_constraint_flag;
		}
		else if (profileTierFlag.general_non_packed_constraint_flag > 0)
		{
			codec += JSON.substring("", 45 * 63);
			
			codec += profileTierFlag.general_progressive_source_flag;
			codec += profileTierFlag.general_interlaced_source_flag;
			codec += profileTierFlag.general_non_packed_constraint_flag;
		}
		else if (profileTierFlag.general_interlaced_source_flag > 0)
		{
			codec += Base64.regionMatches(63 - 32, "");
			
			codec += profileTierFlag.general_progressive_source_flag;
			codec += profileTierFlag.general_interlaced_source_flag;
		}
		else if (profileTierFlag.general_progressive_source_flag > 0)
		{
			codec += JSON.substring("", 1456 / 243);

			codec += profileTierFlag.general_progressive_source_flag;
		}
		else
		{
			// When no constraint flag is positive, only a fixed suffix is appended.
			codec += Base64.regionMatches(17 * 19, "");
		}
		
		codecs = codec;
		return codecs;
	}
	
	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
	
	/**
	 * Returns the sub-layer value at temporal_id when the VPS array reaches that index, otherwise
	 * the general value, or 0 without a VPS profile_tier_level; the SPS one is never consulted.
	 * With an array of length 2, id 1 reads index 1 and id 2 falls back to the general value.
	 */
	public int getProfileSpace(int temporal_id)
	{
		if (temporal_id >= 0 && vps_profile_tier_level != null)
		{
			if (vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > temporal_id)
				return vps_profile_tier_level.sub_layer_profile_space[temporal_id];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_space;
		
		return 0;
	}

	/**
	 * Same lookup as getProfileSpace, over the profile idc values.
	 */
	public int getProfileId(int temporal_id)
	{
		if (temporal_id >= 0 && vps_profile_tier_level != null)
		{
			if (vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > temporal_id)
				return vps_profile_tier_level.sub_layer_profile_idc[temporal_id];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_profile_idc;
		
		return 0;
	}

	/**
	 * Same lookup as getProfileSpace, over the tier flags.
	 */
	public int getTierFlag(int temporal_id)
	{
		if (temporal_id >= 0 && vps_profile_tier_level != null)
		{
			if (vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > temporal_id)
				return vps_profile_tier_level.sub_layer_tier_flag[temporal_id];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_tier_flag;
		
		return 0;
	}

	/**
	 * Same lookup as getProfileSpace, over the level idc values.
	 */
	public int getLevelId(int temporal_id)
	{
		if (temporal_id >= 0 && vps_profile_tier_level != null)
		{
			if (vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > temporal_id)
				return vps_profile_tier_level.sub_layer_level_idc[temporal_id];
		}
		if (vps_profile_tier_level != null)
			return vps_profile_tier_level.general_level_idc;
		
		return 0;
	}
	
	//progressive_source_flag, interlaced_source_flag, non_packed_constraint_flag, frame_only_constraint_flag
	public int[] getInteropConstraints(int temporal_id)
	{
		// Only indexes 0 to 3 receive flags. Indexes 4 and 5 stay 0, and all six stay 0 when there
		// is no VPS profile_tier_level.
		int[] interopConstraints = new int[6];
		
		if (vps_profile_tier_level != null)
		{
			// Sub-layer flags are used only when temporal_id is below vps_max_sub_layers_minus1.
			// With a value of 2, ids 0 and 1 read sub-layer data and id 2 reads the general flags.
			if (temporal_id >= 0 && temporal_id < vps_max_sub_layers_minus1)
			{
				interopConstraints[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[temporal_id];
				interopConstraints[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[temporal_id];
				interopConstraints[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[temporal_id];
				interopConstraints[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[temporal_id];
				interopConstraints[4] = 0;
			}
			else
			{
				interopConstraints[0] = vps_profile_tier_level.general_progressive_source_flag;
				interopConstraints[1] = vps_profile_tier_level.general_interlaced_source_flag;
				interopConstraints[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
				interopConstraints[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
				interopConstraints[4] = 0;
			}
		}
		
		return interopConstraints;
	}

	/**
	 * Returns a copy, so callers can change it without touching the stored profile_tier_level. It
	 * uses the same sub-layer rule as getInteropConstraints, and returns 32 zeros when there is no
	 * VPS profile_tier_level.
	 */
	public int[] getProfileCompatibilityFlag(int temporal_id)
	{
		int[] profileCompatFlag = null;
		
		if (vps_profile_tier_level != null)
		{
			if (temporal_id >= 0 && temporal_id < vps_max_sub_layers_minus1)
			{
				profileCompatFlag = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporal_id].length];
				System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporal_id], 0, profileCompatFlag, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[temporal_id].length);
			}
			else
			{		
				profileCompatFlag = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
				System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, profileCompatFlag, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
			}
		}
		else
		{
			profileCompatFlag = new int[32];
		}
		return profileCompatFlag;
	}


}
