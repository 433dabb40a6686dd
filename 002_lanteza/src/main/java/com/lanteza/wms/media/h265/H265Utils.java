/*
 * Parses and builds H.265 codec configuration. decodeHVCC walks the NAL-unit arrays of an hvcC
 * decoder-configuration record and feeds each VPS and SPS through H264Utils.nalUnescape into
 * bit-level parsers that fill one H265CodecConfigInfo. codecConfigInfoToHVCC goes the other way,
 * building an hvcC record from VPS, SPS and PPS units that extractCodecConfigFromFrame collects
 * from length-prefixed frame payloads. The remaining walkers scan the same payload layout to pick
 * a frame type, copy SEI units or log every unit. decodeProfileTierLevel is shared by the VPS and
 * SPS parsers and must be called exactly where their bit streams reach that structure, because all
 * fields are read in order from one BitReader.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helpers: every method is static and the only fields are constants, so calls can run
 * concurrently on separate inputs.
 */
public class H265Utils
{
	/**
	 * Used as the logger key by the decode methods when a parse fails.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";

	/**
	 * aspect_ratio_idc value meaning that explicit 16-bit sar_width and sar_height follow in the
	 * VUI, instead of a lookup in the pixel aspect table.
	 */
	public static final int EXTENDED_SAR = 255;

	/**
	 * The frame-walking overloads use this as the default prefix size, while decodeHVCC instead
	 * reads the size from the record itself.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4; // 32-bit NAL Unit Size Length	
	
	/**
	 * Fixed hvcC bytes before the numOfArrays byte: decodeHVCC takes lengthSizeMinusOne from index
	 * 21 and the array count from index 22.
	 */
	public static final int HVCC_HEADER_SIZE = 22;

	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";

	public static final String CODEC_DATA_ID_STR = "";
	
	/**
	 * Values of the 6-bit nal_unit_type, which every walker here extracts from the first NAL
	 * header byte as (byte >> 1) & 0x3f; for example 0x40 gives 32 (VPS) and 0x26 gives 19 (IDR).
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
	public static final int NAL_TYPE_SLICE_ORD_1 = 1;
	public static final int NAL_TYPE_SLICE_TSA_2 = 2;
	public static final int NAL_TYPE_SLICE_TSA_3 = 3;
	public static final int NAL_TYPE_SLICE_STSA_4 = 4;
	public static final int NAL_TYPE_SLICE_STSA_5 = 5;
	public static final int NAL_TYPE_SLICE_RADL_6 = 6;
	public static final int NAL_TYPE_SLICE_RADL_7 = 7;
	public static final int NAL_TYPE_SLICE_RASL_8 = 8;
	public static final int NAL_TYPE_SLICE_RASL_9 = 9;
	public static final int NAL_TYPE_SLICE_BLA_16 = 16;
	public static final int NAL_TYPE_SLICE_BLA_17 = 17;
	public static final int NAL_TYPE_SLICE_BLA_18 = 18;
	public static final int NAL_TYPE_SLICE_IDR_19 = 19;
	public static final int NAL_TYPE_SLICE_IDR_20 = 20;
	public static final int NAL_TYPE_SLICE_CRA = 21;
	public static final int NAL_TYPE_SLICE_VPS = 32;
	public static final int NAL_TYPE_SLICE_SPS = 33;
	public static final int NAL_TYPE_SLICE_PPS = 34;
	public static final int NAL_TYPE_SLICE_AUD = 35;
	public static final int NAL_TYPE_SLICE_EOS = 36;
	public static final int NAL_TYPE_SLICE_EOB = 37;
	public static final int NAL_TYPE_SLICE_FILLER = 38;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;
	
	/**
	 * Reads a profile_tier_level() structure at the reader's current position. The general part
	 * always takes 96 bits (2+1+5, 32 compatibility flags, 4 source and constraint flags, 44
	 * reserved bits, 8-bit level). The sub-layer parts are read only when maxSubLayersMinus1 is
	 * above zero. The codecConfigInfo argument is not read or written; the result is returned to
	 * the caller, which stores it.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo codecConfigInfo, BitReader bitReader, int maxSubLayersMinus1)
	{
		H265CodecConfigInfoProfileTierLevel profileTier = new H265CodecConfigInfoProfileTierLevel();
		profileTier.general_profile_space = bitReader.getInt(2);
		profileTier.general_tier_flag = bitReader.getInt(1);
		profileTier.general_profile_idc = bitReader.getInt(5);
		
		for (int i = 0; i < 32; i++)
			profileTier.general_profile_compatibility_flag[i] = bitReader.getInt(1);
		
		profileTier.general_progressive_source_flag = bitReader.getInt(1);
		profileTier.general_interlaced_source_flag = bitReader.getInt(1);
		profileTier.general_non_packed_constraint_flag = bitReader.getInt(1);
		profileTier.general_frame_only_constraint_flag = bitReader.getInt(1);
		
		// 44 bits do not fit in an int, so this field and the per-sub-layer copy are read as
		// longs.
		profileTier.general_reserved_zero_44bits = bitReader.getLong(44);
		profileTier.general_level_idc = bitReader.getInt(8);
		
		// One profile-present and one level-present flag per lower sub-layer, read as interleaved
		// pairs; these flags decide below which per-sub-layer fields exist.
		if (maxSubLayersMinus1 > 0)
		{
			profileTier.sub_layer_profile_present_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_level_present_flag = new int[maxSubLayersMinus1];
			
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				profileTier.sub_layer_profile_present_flag[i] = bitReader.getInt(1);
				profileTier.sub_layer_level_present_flag[i] = bitReader.getInt(1);
			}
		}

		// Pads the flag pairs out to eight slots with 2-bit fields. Example: with
		// maxSubLayersMinus1 = 2 the pairs take 4 bits and slots 2..7 take 12, so the block is 16
		// bits.
		if (maxSubLayersMinus1 > 0)
		{
			profileTier.reserved_zero_2bits = new int[8];
			for (int i = maxSubLayersMinus1; i < 8; i++)
				profileTier.reserved_zero_2bits[i] = bitReader.getInt(2);
		}
		
		if (maxSubLayersMinus1 > 0)
		{
			profileTier.sub_layer_profile_space = new int[maxSubLayersMinus1];
			profileTier.sub_layer_tier_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_profile_idc = new int[maxSubLayersMinus1];
			profileTier.sub_layer_profile_compatibility_flag = new int[maxSubLayersMinus1][];
			profileTier.sub_layer_progressive_source_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_interlaced_source_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_non_packed_constraint_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_frame_only_constraint_flag = new int[maxSubLayersMinus1];
			profileTier.sub_layer_reserved_zero_44bits = new long[maxSubLayersMinus1];
			profileTier.sub_layer_level_idc = new int[maxSubLayersMinus1];
			for (int i = 0; i < maxSubLayersMinus1; i++)
			{
				// A sub-layer with its profile flag set carries 88 bits of profile data; its 8-bit
				// level is present independently when the level flag is set. Entries whose flags
				// are clear stay at the array default of zero or null.
				if (profileTier.sub_layer_profile_present_flag[i] > 0)
				{
					profileTier.sub_layer_profile_space[i] = bitReader.getInt(2);
					profileTier.sub_layer_tier_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_profile_idc[i] = bitReader.getInt(5);
					profileTier.sub_layer_profile_compatibility_flag[i] = new int[32];
					for (int j = 0; j < 32; j++)
						profileTier.sub_layer_profile_compatibility_flag[i][j] = bitReader.getInt(1);
					profileTier.sub_layer_progressive_source_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_interlaced_source_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_non_packed_constraint_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_frame_only_constraint_flag[i] = bitReader.getInt(1);
					profileTier.sub_layer_reserved_zero_44bits[i] = bitReader.getLong(44);
				}
				if (profileTier.sub_layer_level_present_flag[i] > 0)
					profileTier.sub_layer_level_idc[i] = bitReader.getInt(8);
			}
		}
		
		return profileTier;
	}
	
	/**
	 * Parses an H.265 sequence parameter set NAL unit into codecConfigInfo.
	 */
	public static void decodeSPS(H265CodecConfigInfo codecConfigInfo, BitReader bitReader)
	{
		// The reader must start at the first of the two NAL header bytes, with emulation
		// prevention already removed. Fields are read strictly in syntax order, so every field
		// that is not kept still has to be consumed, or each later field would be misaligned. Any
		// exception, such as running out of bits or one of the range checks below, is logged, and
		// the fields set up to that point remain in codecConfigInfo.
		try
		{
			bitReader.skip(); // forbidden_zero_bit
			
			// The type is consumed and discarded; callers choose this parser from the type
			// themselves.
			bitReader.getInt(6); // nal_unit_type

			codecConfigInfo.sps_nuh_layer_id = bitReader.getInt(6);
			codecConfigInfo.sps_nuh_temporal_id_plus1 = bitReader.getInt(3);

			codecConfigInfo.sps_video_parameter_set_id = bitReader.getInt(4);
			codecConfigInfo.sps_max_sub_layers_minus1 = bitReader.getInt(3);
			codecConfigInfo.sps_temporal_id_nesting_flag = bitReader.getInt(1);
			
			// Uses sps_max_sub_layers_minus1, read just above, to size the sub-layer part of the
			// structure.
			codecConfigInfo.sps_profile_tier_level = decodeProfileTierLevel(codecConfigInfo, bitReader, codecConfigInfo.sps_max_sub_layers_minus1);

			// readExpGolomb reads an unsigned Exp-Golomb ue(v) value; these are variable length,
			// so none of the later positions can be computed ahead of time.
			codecConfigInfo.sps_seq_parameter_set_id = bitReader.readExpGolomb();
			
			codecConfigInfo.chroma_format_idc = bitReader.readExpGolomb();
			// The colour-plane flag is present only for 4:4:4 content (chroma_format_idc 3).
			if (codecConfigInfo.chroma_format_idc == 3)
			{
				codecConfigInfo.separate_colour_plane_flag = bitReader.getInt(1);
			}
						
			// Chroma subsampling factors that convert conformance window offsets from chroma units
			// into luma samples. An idc outside 0..3 leaves both factors unchanged.
			switch (codecConfigInfo.chroma_format_idc)
			{
				case 0:    	 /* monochrome */
					codecConfigInfo.sps_subWidthC  = 1;
					codecConfigInfo.sps_subHeightC = 1;
					break;

				case 1: /* 4:2:0 */
					codecConfigInfo.sps_subWidthC  = 2;
					codecConfigInfo.sps_subHeightC = 2;
					break;

				case 2: /* 4:2:2 */
					codecConfigInfo.sps_subWidthC  = 2;
					codecConfigInfo.sps_subHeightC = 1;
					break;

				case 3: /* 4:4:4 */
					codecConfigInfo.sps_subWidthC  =1;
					codecConfigInfo.sps_subHeightC = 1;
					break;
			}			
			
			codecConfigInfo.pic_width_in_luma_samples = bitReader.readExpGolomb();
			codecConfigInfo.pic_height_in_luma_samples = bitReader.readExpGolomb();
			
			// When the flag is clear the four offsets are not read and keep whatever values the
			// object already holds.
			if (bitReader.getInt(1) > 0)	// conformance_window_flag
			{
				codecConfigInfo.conf_win_left_offset= bitReader.readExpGolomb();
				codecConfigInfo.conf_win_right_offset= bitReader.readExpGolomb();
				codecConfigInfo.conf_win_top_offset= bitReader.readExpGolomb();
				codecConfigInfo.conf_win_bottom_offset= bitReader.readExpGolomb();
			}
			
			// Example: 1920x1088 coded in 4:2:0 with conf_win_bottom_offset 4 gives sps_cropBottom
			// 8 and sps_adjHeight 1080, while the width stays 1920.
			codecConfigInfo.sps_cropLeft   = codecConfigInfo.conf_win_left_offset * codecConfigInfo.sps_subWidthC;
		  	codecConfigInfo.sps_cropRight  = codecConfigInfo.conf_win_right_offset * codecConfigInfo.sps_subWidthC;
			codecConfigInfo.sps_cropTop	 = codecConfigInfo.conf_win_top_offset * codecConfigInfo.sps_subHeightC;
			codecConfigInfo.sps_cropBottom = codecConfigInfo.conf_win_bottom_offset * codecConfigInfo.sps_subHeightC;
			
			codecConfigInfo.sps_adjWidth = codecConfigInfo.pic_width_in_luma_samples - codecConfigInfo.sps_cropLeft - codecConfigInfo.sps_cropRight;
			codecConfigInfo.sps_adjHeight = codecConfigInfo.pic_height_in_luma_samples - codecConfigInfo.sps_cropTop - codecConfigInfo.sps_cropBottom;

			codecConfigInfo.sps_bit_depth_luma_minus8 = bitReader.readExpGolomb();
			codecConfigInfo.sps_bit_depth_chroma_minus8 = bitReader.readExpGolomb();
			codecConfigInfo.sps_log2_max_pic_order_cnt_lsb_minus4 = bitReader.readExpGolomb();
			
			int sps_sub_layer_ordering_info_present_flag = bitReader.getInt(1);	
			// Without per-sub-layer ordering info only the highest sub-layer's entry is coded, so
			// the loop starts at the maximum and runs once.
			int i = sps_sub_layer_ordering_info_present_flag > 0 ? 0 : codecConfigInfo.sps_max_sub_layers_minus1;
			for(; i <= codecConfigInfo.sps_max_sub_layers_minus1; i++)
			{
				bitReader.readExpGolomb();	// sps_max_dec_pic_buffering_minus1[i]
				bitReader.readExpGolomb();	// sps_max_num_reorder_pics[i]
				bitReader.readExpGolomb();	// sps_max_latency_increase_plus1[i]
			}

			bitReader.readExpGolomb();	// log2_min_luma_coding_block_size_minus3
			bitReader.readExpGolomb();	// log2_diff_max_min_luma_coding_block_size
			bitReader.readExpGolomb();	// log2_min_transform_block_size_minus2
			bitReader.readExpGolomb();	// log2_diff_max_min_transform_block_size
			bitReader.readExpGolomb();	// max_transform_hierarchy_depth_inter
			bitReader.readExpGolomb();	// max_transform_hierarchy_depth_intra
				
			// Scaling list data is only consumed to keep the reader aligned for the later fields;
			// none of it is stored.
			if (bitReader.getInt(1) > 0)	// scaling_list_enabled_flag
			{
				if (bitReader.getInt(1) > 0) // sps_scaling_list_data_present_flag
				{
                    // scaling_list_data()
                    int t = 6, s = 4;
                    for(int sizeId = 0; sizeId < s; sizeId++) 
                    {
                        // Four size classes with six lists each, except sizeId 3 which has two, so
                        // 20 lists in all; each list is either a ue prediction delta or explicit
                        // coefficients.
                        for(int listId = 0; listId < (sizeId == 3 ? 2 : t); listId++) 
                        {
                        	int flag = bitReader.getInt(1);
                            if(flag == 0)
                            	bitReader.readExpGolomb();  // scaling_list_pred_matrix_id_delta[sizeId][listId]
                            else
                            {
                                // Coefficient count per list: sizeId 0 gives 1<<4 = 16, while
                                // sizeId 1 gives 1<<6 = 64 and larger sizes are capped at 64;
                                // sizes 2 and 3 first carry a signed DC value.
                                int coefNum = Math.min(64, (1 << (4+(sizeId << 1))));
                                if (sizeId > 1) 
                                	bitReader.readExpGolombSigned();    // scaling_list_dc_coef_minus8[sizeId - 2][listId]

    							int dc = 8;
                                for(i = 0; i < coefNum; i++) 
                                {
    								int delta = bitReader.readExpGolombSigned();
                                }
                            }
                        }
                    }
				}
			}
			
			bitReader.getInt(1);		// sps_amp_enabled_flag
			bitReader.getInt(1);		// sps_sao_enabled_flag
				
			// PCM parameters are skipped only when pcm_enabled_flag is set: 4+4 bits, two ue
			// values and one flag.
			if (bitReader.getInt(1) > 0)  // pcm_enabled_flag is set
			{
				bitReader.getInt(4);	// pcm_sample_bit_depth_luma_minus1
				bitReader.getInt(4);	// pcm_sample_bit_depth_chroma_minus1
				bitReader.readExpGolomb();	// log2_min_pcm_luma_coding_block_size_minus3
				bitReader.readExpGolomb();	// log2_diff_max_min_pcm_luma_coding_block_size
				bitReader.getInt(1);		// pcm_loop_filter_disabled_flag
			}
						
			// Bounded to 0..64 before allocating the per-set array, so a corrupt count ends the
			// parse through the catch instead of allocating a huge array.
			int num_short_term_ref_pic_sets = bitReader.readExpGolomb();
			if (num_short_term_ref_pic_sets < 0 || num_short_term_ref_pic_sets > 64)
				throw new IllegalArgumentException("num_short_term_ref_pic_sets out of range: " + num_short_term_ref_pic_sets);
			if (num_short_term_ref_pic_sets > 0)
			{
				// Holds the number of delta POCs for each set, so that an inter-predicted set
				// knows how many flag groups to read from the set it references.
				int []num_delta_pocs_arr = new int[num_short_term_ref_pic_sets];

				for (int i_st_rps = 0; i_st_rps < num_short_term_ref_pic_sets; i_st_rps++)
				{		
					// Set 0 cannot be predicted, so its flag is not coded and defaults to 0.
					int inter_ref_pic_set_prediction_flag = 0;
		
					/* short_term_ref_pic_set */
					if(i_st_rps > 0)
					{
						/* inter_ref_pic_set_prediction_flag */
						inter_ref_pic_set_prediction_flag = bitReader.getInt(1);
					}

					if (inter_ref_pic_set_prediction_flag > 0)
					{
						int RefRpsIdx, abs_delta_rps_minus1, delta_rps_sign, num_ref_idc, delta_idx_minus1 = 0;
						
						// Inside this loop i_st_rps is always below num_short_term_ref_pic_sets,
						// so delta_idx_minus1 stays 0 and RefRpsIdx is the previous set.
						if(i_st_rps == num_short_term_ref_pic_sets)
						{
							delta_idx_minus1 = bitReader.readExpGolomb();
						}
						delta_rps_sign = bitReader.getInt(1);
						abs_delta_rps_minus1 = bitReader.readExpGolomb();
						RefRpsIdx = i_st_rps - (delta_idx_minus1 + 1);
						// Reads one group per reference delta plus one more:
						// used_by_curr_pic_flag, then a second flag only when the first is 0.
						// Example: a reference set with 3 deltas gives 4 groups.
						for (int j = 0; j <= num_delta_pocs_arr[RefRpsIdx]; j++)
						{
							int used_by_curr_pic_flag = bitReader.getInt(1);
							num_ref_idc = 0;
							if(used_by_curr_pic_flag == 0)
							{
								num_ref_idc = bitReader.getInt(1);
							}
						}
					}
					else
					{
						
						int num_negative_pics, num_positive_pics;
	
						num_negative_pics = bitReader.readExpGolomb();
						num_positive_pics = bitReader.readExpGolomb();
						// Each list is limited to 16 entries, which bounds the loops below and the
						// flag loops of later predicted sets.
						if (num_negative_pics < 0 || num_negative_pics > 16 || num_positive_pics < 0 || num_positive_pics > 16)
							throw new IllegalArgumentException("short_term_ref_pic_set size out of range");

						num_delta_pocs_arr[i_st_rps] = num_negative_pics + num_positive_pics;
						
						for (int j = 0; j < num_negative_pics; j++)
						{
							/* delta_poc_s0_minus1[j] */
							bitReader.readExpGolomb();
							
							/* used_by_curr_pic_s0_flag[j] */
							bitReader.getInt(1);
						}
	
						for (int j = 0; j < num_positive_pics; j++)
						{
							/* delta_poc_s1_minus1[j] */
							bitReader.readExpGolomb();
							
							/* sps_used_by_curr_pic_s1_flag[j] */
							bitReader.getInt(1);
						}
					}
				}
			}
			
			// Long-term reference pictures: count bounded to 0..32, then one ue POC LSB and one
			// flag each.
			if (bitReader.getInt(1) > 0)	// long_term_ref_pics_present_flag
			{
				int num_long_term_ref_pics_sps = bitReader.readExpGolomb();
				if (num_long_term_ref_pics_sps < 0 || num_long_term_ref_pics_sps > 32)
					throw new IllegalArgumentException("num_long_term_ref_pics_sps out of range: " + num_long_term_ref_pics_sps);
				for (i = 0; i < num_long_term_ref_pics_sps; i++) 
				{
					bitReader.readExpGolomb();  // lt_ref_pic_poc_lsb_sps[i]
					bitReader.getInt(1);		// used_by_curr_pic_lt_sps_flag[i]
				}
			}
		
			bitReader.getInt(1);	// sps_temporal_mvp_enabled_flag
			bitReader.getInt(1);	// sps_strong_intra_smoothing_enable_flag

			// A fresh VUI object is created on every parse that has VUI, replacing any earlier one
			// on codecConfigInfo.
			if (bitReader.getInt(1) > 0)  // sps_vui_parameters_present_flag
			{

				codecConfigInfo.vuiProfile = new H265CodecConfigInfoVUIProfile();
				codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag = bitReader.getInt(1);
				
				if (codecConfigInfo.vuiProfile.aspect_ratio_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.aspect_ratio_idc = bitReader.getInt(8);

					// An explicit ratio follows only for EXTENDED_SAR. Any other idc indexes
					// H264Utils.pixel_aspect, the same table the H.264 code uses, and an idc
					// beyond that table throws, which the catch below logs.
					if (codecConfigInfo.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
					{
						codecConfigInfo.vuiProfile.sar_width = bitReader.getInt(16);
						codecConfigInfo.vuiProfile.sar_height = bitReader.getInt(16);
					}
					else
					{
						codecConfigInfo.vuiProfile.sar_width = H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][0];
						codecConfigInfo.vuiProfile.sar_height = H264Utils.pixel_aspect[codecConfigInfo.vuiProfile.aspect_ratio_idc][1];
					}
				}
				
				codecConfigInfo.vuiProfile.overscan_info_present_flag = bitReader.getInt(1);

				if (codecConfigInfo.vuiProfile.overscan_info_present_flag > 0)
					codecConfigInfo.vuiProfile.overscan_appropriate_flag = bitReader.getInt(1);
							
				codecConfigInfo.vuiProfile.video_signal_type_present_flag = bitReader.getInt(1);
				if (codecConfigInfo.vuiProfile.video_signal_type_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.video_format = bitReader.getInt(3);
					codecConfigInfo.vuiProfile.video_full_range_flag = bitReader.getInt(1);
					
					codecConfigInfo.vuiProfile.colour_description_present_flag = bitReader.getInt(1);
					if (codecConfigInfo.vuiProfile.colour_description_present_flag > 0)
					{
						codecConfigInfo.vuiProfile.colour_primaries = bitReader.getInt(8);
						codecConfigInfo.vuiProfile.transfer_characteristics = bitReader.getInt(8);
						codecConfigInfo.vuiProfile.matrix_coeffs = bitReader.getInt(8);
					}
				}
					
				codecConfigInfo.vuiProfile.chroma_loc_info_present_flag = bitReader.getInt(1);
				if (codecConfigInfo.vuiProfile.chroma_loc_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.chroma_sample_loc_type_top_field = bitReader.readExpGolomb();
					codecConfigInfo.vuiProfile.chroma_sample_loc_type_bottom_field = bitReader.readExpGolomb();
				}
				codecConfigInfo.vuiProfile.neutral_chroma_indication_flag = bitReader.getInt(1);
				codecConfigInfo.vuiProfile.field_seq_flag = bitReader.getInt(1);
				codecConfigInfo.vuiProfile.frame_field_info_present_flag = bitReader.getInt(1);
			
				codecConfigInfo.vuiProfile.default_display_window_flag = bitReader.getInt(1);
				// The display window is stored on the VUI only; the adjusted width and height
				// above come from the conformance window alone.
				if (codecConfigInfo.vuiProfile.default_display_window_flag > 0)
				{
					codecConfigInfo.vuiProfile.def_disp_win_left_offset = bitReader.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_right_offset = bitReader.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_top_offset = bitReader.readExpGolomb();
					codecConfigInfo.vuiProfile.def_disp_win_bottom_offset = bitReader.readExpGolomb();
				}
				
				codecConfigInfo.vuiProfile.vui_timing_info_present_flag = bitReader.getInt(1);
				
				// Timing info gives the frame rate as time_scale / num_units_in_tick; the VUI
				// parse ends after this flag and nothing that follows it is read.
				if (codecConfigInfo.vuiProfile.vui_timing_info_present_flag > 0)
				{
					codecConfigInfo.vuiProfile.vui_num_units_in_tick = bitReader.getInt(32);
					codecConfigInfo.vuiProfile.vui_time_scale = bitReader.getInt(32);
					codecConfigInfo.vuiProfile.vui_poc_proportional_to_timing_flag = bitReader.getInt(1);

				}
				
				// TODO: parse the HRD_PARAM and Bit_stream_restriction ...
				
			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(501 / 110, ""), e);
		}
	}

	/**
	 * Parses a VPS NAL unit, starting at its two-byte header, into the vps_* fields. It follows
	 * the same read-in-order rule as decodeSPS and stops after the timing info, so any data after
	 * that is not read. Failures are logged, not thrown.
	 */
	public static void decodeVPS(H265CodecConfigInfo codecConfigInfo,BitReader bitReader)
	{
		try
		{	
			bitReader.skip(); // forbidden_zero_bit
					
			bitReader.getInt(6); // nal_unit_type
			
			codecConfigInfo.vps_nuh_layer_id = bitReader.getInt(6);
			codecConfigInfo.vps_nuh_temporal_id_plus1 = bitReader.getInt(3);
		
			codecConfigInfo.vps_video_parameter_set_id = bitReader.getInt(4);
			codecConfigInfo.vps_reserved_three_2bits = bitReader.getInt(2);
			codecConfigInfo.vps_max_layers_minus1 = bitReader.getInt(6);
			codecConfigInfo.vps_max_sub_layers_minus1 = bitReader.getInt(3);
			codecConfigInfo.vps_temporal_id_nesting_flag = bitReader.getInt(1);
			// After the 2-byte header, 4+2+6+3+1+16 = 32 fixed bits place profile_tier_level at
			// byte 6 of the unescaped unit.
			codecConfigInfo.vps_reserved_0xffff_16bits = bitReader.getInt(16);
			
			codecConfigInfo.vps_profile_tier_level = decodeProfileTierLevel(codecConfigInfo, bitReader, codecConfigInfo.vps_max_sub_layers_minus1);
			
			int vps_sub_layer_ordering_info_present_flag = bitReader.getInt(1);
			// As in the SPS, only the top sub-layer's entry is coded when ordering info is absent.
			int i = vps_sub_layer_ordering_info_present_flag > 0 ? 0 : codecConfigInfo.vps_max_sub_layers_minus1;
			for(; i <= codecConfigInfo.vps_max_sub_layers_minus1; i++)
			{
				bitReader.readExpGolomb();	// vps_max_dec_pic_buffering_minus1[i]
				bitReader.readExpGolomb();	// vps_max_num_reorder_pics[i]
				bitReader.readExpGolomb();	// vps_max_latency_increase_plus1[i]
			}
			
			int vps_max_layer_id = bitReader.getInt(6);
			// Bounded to 0..1023. Each layer set from 1 upward carries vps_max_layer_id+1 flags;
			// for example minus1 = 2 with max layer id 0 reads 2 flags.
			int vps_num_layer_sets_minus1 = bitReader.readExpGolomb();
			if (vps_num_layer_sets_minus1 < 0 || vps_num_layer_sets_minus1 > 1023)
				throw new IllegalArgumentException("vps_num_layer_sets_minus1 out of range: " + vps_num_layer_sets_minus1);
			for (i = 1; i <= vps_num_layer_sets_minus1; i++)
				for(int j = 0; j <= vps_max_layer_id; j++) 
				{
					/* layer_id_included_flag[i][j] */
					bitReader.getInt(1);
				}
			
			int vps_timing_info_present_flag = bitReader.getInt(1);			
			// POC-proportional timing adds one more ue value after the 32-bit tick and scale
			// fields.
			if (vps_timing_info_present_flag > 0)
			{
				codecConfigInfo.vps_num_units_in_tick = bitReader.getInt(32);
				codecConfigInfo.vps_time_scale = bitReader.getInt(32);
				codecConfigInfo.vps_poc_proportional_to_timing_flag = bitReader.getInt(1);
				if (codecConfigInfo.vps_poc_proportional_to_timing_flag > 0)
					codecConfigInfo.vps_num_ticks_poc_diff_one_minus1 = bitReader.readExpGolomb();	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(58 - 48, ""), e);
		}
	}

	/**
	 * Parses the whole array as one hvcC record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] hevcc)
	{
		return decodeHVCC(hevcc, 0, hevcc.length);
	}
	
	/**
	 * Parses from offset to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] hevcc, int offset)
	{
		return decodeHVCC(hevcc, offset, hevcc.length - offset);
	}
	
	/**
	 * Record layout: 22 header bytes, a numOfArrays byte, then per array a type byte, a two-byte
	 * unit count and, per unit, a two-byte length and the unit bytes. Only VPS and SPS units are
	 * parsed; every other unit is skipped by its length. A result is always returned, possibly
	 * partly filled.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] hevcc, int offset, int length)
	{
		H265CodecConfigInfo codecConfigInfo = new H265CodecConfigInfo();
		
		try
		{
			int p = HVCC_HEADER_SIZE;
			
			// Needs at least 24 bytes, one array byte past the count; a shorter record reads no
			// arrays, but postParse still runs.
			if ((p+1)<length)
			{
				// lengthSizeMinusOne is the low 2 bits of byte 21; for example 0xff gives 3 + 1 =
				// 4-byte NAL length prefixes.
				codecConfigInfo.nalUnitLen = (hevcc[offset+p-1] & 0x03) + 1;
				
				int numArrays = hevcc[offset+p];
				p++;
				
				for (int i = 0; i < numArrays; i++)
				{
					// These length checks stop the walk rather than read past length, which leaves
					// the fields parsed so far in place.
					if (p+3>=length)
						break;
					
					// The low 6 bits are the NAL type shared by every unit in the array; the top
					// bits are the completeness and reserved flags.
					int naluType = hevcc[offset+p] & 0x3f;
					
					p++;
					int numNalus = BufferUtils.byteArrayToInt(hevcc, offset+p, 2);
					p += 2;
					for (int j = 0; j < numNalus; j++)
					{
						if (p+2>=length)
							break;
						
						int len = BufferUtils.byteArrayToInt(hevcc, offset+p, 2);
						p += 2;
		
						if (p+len>length)
							break;
		
						switch (naluType)
						{
							case NAL_TYPE_SLICE_VPS:
							{
								// Each unit is passed through H264Utils.nalUnescape and given its
								// own BitReader, so a failed parse of one unit does not shift the
								// next.
								byte[] spsBytes = H264Utils.nalUnescape(hevcc, offset+p, len);
								BitReader bitReader = new BitReader(spsBytes, 0, spsBytes.length);
								// With several VPS or SPS units, each later parse overwrites the
								// fields it sets, so the last unit wins.
								decodeVPS(codecConfigInfo, bitReader);
								break;
							}
							case NAL_TYPE_SLICE_SPS:
							{								
								byte[] spsBytes = H264Utils.nalUnescape(hevcc, offset+p, len);
								BitReader bitReader = new BitReader(spsBytes, 0, spsBytes.length);
								decodeSPS(codecConfigInfo, bitReader);
								break;
							}
							default:
								break;
						}
						
						// Advances past the unit whatever its type, keeping p at the next length
						// field.
						p += len;
					}
				}
			}
			
			// Runs once after all arrays, so derived values see the final VPS and SPS fields; an
			// exception thrown earlier in this block skips it.
			codecConfigInfo.postParse();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 53 - -64),e);
		}
		
		return codecConfigInfo;
	}
	
	/**
	 * Splits an hvcC record into raw copies of its VPS, SPS and PPS units, kept exactly as stored
	 * with no unescaping, and adds them to an H265CodecConfigParts in record order. Units of other
	 * types are skipped. Failures are logged and the parts collected so far are returned.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] hevcc, int offset, int length)
	{
		H265CodecConfigParts codecConfigInfo = new H265CodecConfigParts();		
		try
		{
			int p = HVCC_HEADER_SIZE;

			int vpsCount = 0;
			int spsCount = 0;
			int ppsCount = 0;
				
			// Repeats while at least two bytes remain, reading each time the byte at p as another
			// array count, so any bytes left after the declared arrays are walked as further
			// arrays.
			while((p+1)<length)
			{
				int numSPS = hevcc[offset+p];
				p++;
				
				for (int i = 0; i < numSPS; i++)
				{
					if (p+3>=length)
						break;
					
					int sps = hevcc[offset+p] & 0x3f;
					p++;
					int numNalus = BufferUtils.byteArrayToInt(hevcc, offset+p, 2);
					p += 2;
					for (int j = 0; j < numNalus; j++)
					{
						if (p+2>=length)
							break;
						
						int len = BufferUtils.byteArrayToInt(hevcc, offset+p, 2);
						p += 2;
		
						if (p+len>length)
							break;
						
						switch (sps & 0x3f)
						{
							case NAL_TYPE_SLICE_VPS:
							{
								vpsCount++;
								// Each unit is copied, so the parts do not refer to the caller's
								// buffer.
								byte[] bytes = new byte[len];
								System.arraycopy(hevcc, offset+p, bytes, 0, len);
								codecConfigInfo.addVPS(bytes);
								break;
							}
							case NAL_TYPE_SLICE_SPS:
							{
								spsCount++;
								byte[] bytes = new byte[len];
								System.arraycopy(hevcc, offset+p, bytes, 0, len);
								codecConfigInfo.addSPS(bytes);
								break;
							}
							case NAL_TYPE_SLICE_PPS:
							{
								ppsCount++;
								byte[] bytes = new byte[len];
								System.arraycopy(hevcc, offset+p, bytes, 0, len);
								codecConfigInfo.addPPS(bytes);
								break;
							}
							default:
								break;
						}
						
						p += len;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(645 / 188, ""),e);
		}
		
		return codecConfigInfo;
	}
		
	// Builds an hvcC record from the VPS, SPS and PPS NAL units in codecConfigInfo
	public static final byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		byte[] hevcc = null;
		
		if (codecConfigInfo.vps==null || codecConfigInfo.sps==null)
			return null;
		
		// 22 header bytes plus the numOfArrays byte.
		int hevccLen = HVCC_HEADER_SIZE+1;
		
		int numSPS = 0;
		H265CodecConfigInfo tmpHevcc = new H265CodecConfigInfo();

		//
		// Parse and calculate the needed size of the full hvcC and return needed hvcc config..
		//
		if (codecConfigInfo.vps != null)
		{
			// 5 bytes of array overhead: type byte, two-byte count and two-byte length. Example: a
			// 24-byte VPS adds 29.
			hevccLen += 5+codecConfigInfo.vps.length;
			// Despite its name, this counts arrays, which becomes the numOfArrays byte.
			numSPS++;

			byte[] spsBytes = H264Utils.nalUnescape(codecConfigInfo.vps, 0, codecConfigInfo.vps.length);
			BitReader bitReader = new BitReader(spsBytes, 0, spsBytes.length);
			decodeVPS(tmpHevcc, bitReader);
		}

		if (codecConfigInfo.psps != null)
		{
			// One 3-byte array header, then 2 length bytes plus the unit per SPS. Example: SPS
			// units of 40 and 42 bytes add 3 + 42 + 44 = 89.
			hevccLen += 3;
			numSPS++;
			for (byte[] ps : codecConfigInfo.psps)
			{
				hevccLen += 2+ps.length;
			}

			// Only the single sps is parsed; when the config comes from
			// extractCodecConfigFromFrame that is the first entry of psps.
			byte[] spsBytes = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			BitReader bitReader = new BitReader(spsBytes, 0, spsBytes.length);
			decodeSPS(tmpHevcc, bitReader);
		}
		else if (codecConfigInfo.sps != null)
		{
			hevccLen += 5+codecConfigInfo.sps.length;
			numSPS++;
			
			byte[] spsBytes = H264Utils.nalUnescape(codecConfigInfo.sps, 0, codecConfigInfo.sps.length);
			BitReader bitReader = new BitReader(spsBytes, 0, spsBytes.length);
			decodeSPS(tmpHevcc, bitReader);					
		}

		if (codecConfigInfo.ppss != null)
		{
			hevccLen += 3;
			numSPS++;
			for (byte[] pps : codecConfigInfo.ppss)
			{
				hevccLen += 2+pps.length;
			}
		}
								
		// A null here means neither parse produced a profile-tier-level, so no valid header can be
		// written.
		H265CodecConfigInfoProfileTierLevel ptl = tmpHevcc.getProfileTier();
		if (ptl == null)
			return null;
		
		//
		// Construct the new hvcC based on the full additive parsed info.
		//
		
		hevcc = new byte[hevccLen];
		// New byte arrays are zero-filled, so fields skipped with pos += below are written as
		// zero.
		int pos = 0;
		
		// configurationVersion
		hevcc[pos++] = 1;

		// general_profile_space, general_tier_flag, general_profile_idc
		int byte1 = (ptl.general_profile_space << 6) | (ptl.general_tier_flag << 5) | (ptl.general_profile_idc);
		// Example: profile space 0, tier 0 and profile idc 1 give 0x01.
		hevcc[pos++] = (byte)byte1;
		
		// general_profile_compatibility_flags
		int flags = ptl.getCompatibilityFlags();
		// The 32 compatibility flags are written big-endian, flag 0 in the top bit of the first
		// byte.
		hevcc[pos++] = (byte)((flags >> 24) & 0xff);
		hevcc[pos++] = (byte)((flags >> 16) & 0xff);
		hevcc[pos++] = (byte)((flags >>  8) & 0xff);
		hevcc[pos++] = (byte)((flags >>  0) & 0xff);
	
		// progressive, interlaced, non-packed and frame-only constraint flags
		int byte2 = (ptl.general_progressive_source_flag << 7) |  (ptl.general_interlaced_source_flag<<6) | 
		            (ptl.general_non_packed_constraint_flag<<5) | (ptl.general_frame_only_constraint_flag<<4);		
		// Only the four leading constraint flags are set; the low nibble here and the five skipped
		// bytes are the remaining 44 reserved bits, left zero, which places general_level_idc at
		// byte 12.
		hevcc[pos++] = (byte)byte2;

		pos += 2;
		pos += 3;
		
		// general_level_idc
		hevcc[pos++] = (byte)ptl.general_level_idc;

		// min_spatial_segmentation_idc
		// we dont' have this data yet...
		int min_spatial_segmentation_idc = 0;
		// 0xf0 fills the four reserved bits above the 12-bit min_spatial_segmentation_idc, which
		// is written as 0.
		hevcc[pos++] = (byte)(0xf0 | (min_spatial_segmentation_idc >> 8));
		hevcc[pos++] = (byte)(0xff & min_spatial_segmentation_idc);

		// parallelismType
		// we dont' have this data yet...
		int parallelismType = 0;
		// 0xfc fills six reserved bits above the 2-bit parallelismType.
		hevcc[pos++] = (byte)(0xfc | parallelismType);

		// chromaFormat
		hevcc[pos++] = (byte)(0xfc | tmpHevcc.chroma_format_idc);

		// bitDepthLumaMinus8, bitDepthChromaMinus8
		hevcc[pos++] = (byte)(0xf8 | tmpHevcc.sps_bit_depth_luma_minus8);
		// 0xf8 fills five reserved bits above the 3-bit value; for example 10-bit chroma (minus8 =
		// 2) gives 0xfa.
		hevcc[pos++] = (byte)(0xf8 | tmpHevcc.sps_bit_depth_chroma_minus8);

		// avgFrameRate
		// we dont' have this data yet...
		pos += 2;
		
		// constantFrameRate, numTemporalLayers, temporalIdNested, lengthSizeMinusOne (4-byte lengths)
		hevcc[pos++] = (byte)(0 << 6 | tmpHevcc.sps_temporal_id_nesting_flag<<3 | tmpHevcc.sps_temporal_id_nesting_flag<<2 | 3);
		
		// number of NAL unit arrays
		hevcc[pos++] = (byte)numSPS;
		
		// State whether the NAL Unit arrays constitute all the NALUs...
		int numArray = 0x80;
		
		// numArray 0x80 sets array_completeness, and the low 6 bits take the type from the unit's
		// first byte, for example (0x40 >> 1) & 0x3f = 32 for a VPS. The VPS array always declares
		// one unit.
		if (codecConfigInfo.vps != null)
		{
			hevcc[pos++] = (byte)(numArray | ((codecConfigInfo.vps[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray (1, hevcc, pos, 2); pos += 2;
			BufferUtils.intToByteArray(codecConfigInfo.vps.length, hevcc, pos, 2);
			pos += 2;
			System.arraycopy(codecConfigInfo.vps, 0, hevcc, pos, codecConfigInfo.vps.length);
			pos += codecConfigInfo.vps.length;
		}			
		
		if (codecConfigInfo.psps != null)
		{
			// The array header and the count of all SPS units are written once, before the first
			// unit; each unit then gets its own two-byte length.
			boolean firstSPS = true;
			for (byte[] ps : codecConfigInfo.psps)
			{
				if (firstSPS)
				{
					hevcc[pos++] = (byte)(numArray | ((ps[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(codecConfigInfo.psps.size(), hevcc, pos, 2);
					pos += 2;
					firstSPS = false;										
				}
				BufferUtils.intToByteArray(ps.length, hevcc, pos, 2);
				pos += 2;
				System.arraycopy(ps, 0, hevcc, pos, ps.length);
				pos += ps.length;
			}
		}
		else if (codecConfigInfo.sps != null)
		{
			hevcc[pos++] = (byte)(numArray | ((codecConfigInfo.sps[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray (1, hevcc, pos, 2); pos += 2;
			BufferUtils.intToByteArray(codecConfigInfo.sps.length, hevcc, pos, 2);
			pos += 2;
			System.arraycopy(codecConfigInfo.sps, 0, hevcc, pos, codecConfigInfo.sps.length);
			pos += codecConfigInfo.sps.length;
		}	
		
		// PPS units follow the same pattern; pos then ends at hevccLen, because every byte written
		// here was counted in the sizing pass.
		if (codecConfigInfo.ppss != null)
		{
			boolean firstPPS = true;
			for (byte[] pps : codecConfigInfo.ppss)
			{
				if (firstPPS)
				{
					hevcc[pos++] = (byte)(numArray | ((pps[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(codecConfigInfo.ppss.size(), hevcc, pos, 2);
					pos += 2;
					firstPPS = false;										
				}
				BufferUtils.intToByteArray(pps.length, hevcc, pos, 2);
				pos += 2;
				System.arraycopy(pps, 0, hevcc, pos, pps.length);
				pos += pps.length;
			}
		}

		return hevcc;
	}

	/**
	 * Determines the FLV frame type (1 key frame, 2 inter frame, 3 disposable inter frame)
	 * from IDR slices and access unit delimiters.
	 */
	public static final int extractFrameType(byte[] data, int offset, int payloadSize, int nalUnitTypeLength)
	{
		// Defaults to 2 (inter frame). Each NAL unit that matches can override the value, so the
		// last match in the payload decides. Example: prefix 0x00000018 followed by header byte
		// 0x26 gives type 19, so the frame type is 1.
		int frameType = 2;
		int p = 0;
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, offset+p, nalUnitTypeLength);
			// Stops on a negative size or a unit that would run past payloadSize, and returns the
			// type found so far.
			if (nalUnitSize < 0 || p+nalUnitSize+nalUnitTypeLength > payloadSize)
				break;
			
			// The first byte after the length prefix, which holds the type bits.
			int nalUnitHeaderByte2 = data[offset+p+nalUnitTypeLength];
			int nal_unit_type = (nalUnitHeaderByte2 >> 1) & 0x3f;
			
			switch(nal_unit_type)
			{
				// IDR pictures
				case H265Utils.NAL_TYPE_SLICE_IDR_19: 
				case H265Utils.NAL_TYPE_SLICE_IDR_20: 
					frameType = 1;
					break;
				
				case H265Utils.NAL_TYPE_SLICE_AUD: 
					// A size of at least 3 keeps the byte read below, two bytes past the header
					// start, inside the unit.
					if(nalUnitSize >= 3)
					{
						// AUD pic_type: 0x10 means intra slices only, 0x50 may contain B slices
						if(data[offset+p+nalUnitTypeLength+2] == 0x10)
							frameType = 1;
						else if(data[offset+p+nalUnitTypeLength+2] == 0x50)
							frameType = 3;
					}
					break;
					
				default:
					break;					
			}
			
			// Steps over the prefix and the unit body to the next prefix.
			p += nalUnitTypeLength+nalUnitSize;
		}
		while (p<payloadSize);
		
		return frameType;
	}
	
	/**
	 * Uses 4-byte NAL length prefixes.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int payloadSize)
	{
		return extractCodecConfigFromFrame(data, offset, payloadSize, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Returns null when the payload has no VPS, SPS or PPS. Only the first VPS is kept and later
	 * ones are logged as warnings. Every SPS and PPS is collected in payload order, and the first
	 * SPS is also stored in sps. The copies include the NAL header but not the length prefix,
	 * which is the layout codecConfigInfoToHVCC reads.
	 */
	public static final RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int payloadSize, int nalUnitTypeLength)
	{
		RTPPacketCodecConfigInfo config = null;
		int p = 0;
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, offset+p, nalUnitTypeLength);
			if (nalUnitSize < 0 || p+nalUnitSize+nalUnitTypeLength > payloadSize)
				break;
			
			int nalUnitHeaderByte2 = data[offset+p+nalUnitTypeLength];

			int nal_unit_type = (nalUnitHeaderByte2 >> 1) & 0x3f;
			
			switch(nal_unit_type)
			{
				case H265Utils.NAL_TYPE_SLICE_VPS:
				{
					if (config == null)
						config = new RTPPacketCodecConfigInfo();

					if (config.vps == null)
					{
						config.vps = new byte[nalUnitSize];
						System.arraycopy(data, offset+p+nalUnitTypeLength, config.vps, 0, nalUnitSize);
					}
					else
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(41 * 43, ""));
				}
				break;
				
				case H265Utils.NAL_TYPE_SLICE_SPS:
				{
					if (config == null)
						config = new RTPPacketCodecConfigInfo();
					
					byte[] newSPS = new byte[nalUnitSize];
					System.arraycopy(data, offset+p+nalUnitTypeLength, newSPS, 0, nalUnitSize);

					// The first SPS creates the list and becomes config.sps; later ones are only
					// appended.
					if (config.psps == null)
					{
						config.psps = new ArrayList<byte[]>();
						config.sps = newSPS;
					}

					config.psps.add(newSPS);
				}
				break;
				
				case H265Utils.NAL_TYPE_SLICE_PPS:
				{
					if (config == null)
						config = new RTPPacketCodecConfigInfo();

					byte[] newPPS = new byte[nalUnitSize];
					System.arraycopy(data, offset+p+nalUnitTypeLength, newPPS, 0, nalUnitSize);

					if (config.ppss == null)
					{
						config.ppss = new ArrayList<byte[]>();
					}

					config.ppss.add(newPPS);
				}
				break;
			}
			
			p += nalUnitTypeLength+nalUnitSize;
		}
		while (p<payloadSize);
		
		return config;
	}

	/**
	 * Uses 4-byte NAL length prefixes.
	 */
	public static final void getSEINALUnits(byte[] data, int offset, int payloadSize, List<IPacketFragment> nalUnits)
	{
		getSEINALUnits(data, offset, payloadSize, nalUnits, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Appends a copy of every prefix or suffix SEI unit, without its length prefix, to the
	 * caller's list, which is never cleared here. The walk stops at the first invalid or
	 * overrunning length.
	 */
	public static final void getSEINALUnits(byte[] data, int offset, int payloadSize, List<IPacketFragment> nalUnits, int nalUnitTypeLength)
	{
		int p = 0;
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, offset+p, nalUnitTypeLength);
			if (nalUnitSize < 0 || p+nalUnitSize+nalUnitTypeLength > payloadSize)
				break;
			
			int nalUnitHeaderByte2 = data[offset+p+nalUnitTypeLength];

			int nal_unit_type = (nalUnitHeaderByte2 >> 1) & 0x3f;
			
			switch(nal_unit_type)
			{
				case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
				case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
				{
					if (p+nalUnitTypeLength+nalUnitSize <= payloadSize)
					{
						byte[] newSEI = new byte[nalUnitSize];
						System.arraycopy(data, offset+p+nalUnitTypeLength, newSEI, 0, nalUnitSize);
						nalUnits.add(new PacketFragment(newSEI, 0, newSEI.length));
					}
				}
				break;
			}
			
			p += nalUnitTypeLength+nalUnitSize;
		}
		while (p<payloadSize);
	}


	public static final void debugNALUnits(byte[] data, int offset, int payloadSize)
	{
		debugNALUnits(data, offset, payloadSize, H265Utils.DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Logs the payload size, the type name and size of each unit, and a final frame type. The
	 * frame-type rules here test type values 1, 5 and 9 and read bytes at different positions from
	 * extractFrameType, so the two can disagree on the same payload.
	 */
	public static final void debugNALUnits(byte[] data, int offset, int payloadSize, int nalUnitTypeLength)
	{
		int frameType = 2;
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		
		logger.info(Base64.regionMatches(66 - 64, "")+payloadSize);

		int p = 0;
		do
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, offset+p, nalUnitTypeLength);
			if (nalUnitSize < 0 || p+nalUnitSize+nalUnitTypeLength > payloadSize)
				break;
			
			int nalUnitHeaderByte2 = data[offset+p+nalUnitTypeLength];

			int nal_unit_type = (nalUnitHeaderByte2 >> 1) & 0x3f;
			
			logger.info(JSON.substring("", 776 / 177)+nalTypeToString(nal_unit_type)+Base64.regionMatches(25 * 35, "")+nalUnitSize);

			switch(nal_unit_type)
			{
				case 1:
				{
					// copy the start of the slice header, dropping emulation prevention bytes (00 00 03)
					byte[] header = new byte[20];
					byte[] unescaped = new byte[20];
					int headerLen = header.length;
					// Caps the copy at the unit body after its first byte; for example a 12-byte
					// unit yields 11 bytes.
					if (headerLen > nalUnitSize-1)
						headerLen = nalUnitSize-1;
					System.arraycopy(data, offset+p+nalUnitTypeLength+1, header, 0, headerLen);
					int unescapedLen = 0;
					for (int i = 0; i < headerLen; i++)
					{
						// Keeps the first two bytes, and drops any 0x03 that follows two zero
						// bytes; for example 00 00 03 01 becomes 00 00 01.
						if (i < 2 || header[i] != 3 || (header[i-1] != 0 || header[i-2] != 0))
						{
							unescaped[unescapedLen] = header[i];
							unescapedLen++;
						}
					}
					BitReader bitReader = new BitReader(unescaped, unescapedLen);
					bitReader.readExpGolomb();
					// The second ue value is taken as the slice type: 2 or 7 mark a key frame and
					// 1 or 6 a disposable frame.
					int sliceType = bitReader.readExpGolomb();
					logger.info(JSON.substring("", 49 - 41)+sliceType);
					if (sliceType == 2 || sliceType == 7)
						frameType = 1;
					else if (sliceType == 1 || sliceType == 6)
						frameType = 3;
				}
				break;
						
				case 5:
				{
					frameType = 1;
				}
				break;
						
				case 9:
				{
					// The byte right after the first header byte is compared, so the unit must
					// hold at least 2 bytes.
					if(nalUnitSize >= 2)
					{
						if(data[offset+p+nalUnitTypeLength+1] == 0x10)
							frameType = 1;
						else if(data[offset+p+nalUnitTypeLength+1] == 0x50)
							frameType = 3;
					}
				}
				break;
			}
			
			p += nalUnitTypeLength+nalUnitSize;
		}
		while (p<payloadSize);
		
		logger.info(Base64.regionMatches(1766 / 254, "")+FLVUtils.frameTypeToString(frameType));		
	}
	
	/**
	 * Maps each named type constant to a label; any other value falls through to the default
	 * label.
	 */
	public static String nalTypeToString(int nal_unit_type)
	{
		switch(nal_unit_type)										
		{
			case H265Utils.NAL_TYPE_SLICE_ORD_0:
				return Base64.regionMatches(97 - 65, "");
			case H265Utils.NAL_TYPE_SLICE_ORD_1:
				return Base64.regionMatches(59 * 59, "");
			case H265Utils.NAL_TYPE_SLICE_TSA_2:
				return JSON.substring("", 127 - 101);
			case H265Utils.NAL_TYPE_SLICE_TSA_3:
				return JSON.substring("", -26 - 57);
			case H265Utils.NAL_TYPE_SLICE_STSA_4:
				return JSON.substring("", -53 - -14);
			case H265Utils.NAL_TYPE_SLICE_STSA_5:
				return Base64.regionMatches(743 / 232, "");
			case H265Utils.NAL_TYPE_SLICE_RADL_6:
				return JSON.substring("", 192 / 43);
			case H265Utils.NAL_TYPE_SLICE_RADL_7:
				return JSON.substring("", 14 + 83);
			case H265Utils.NAL_TYPE_SLICE_RASL_8:
				return Base64.regionMatches(11 * 31, "");
			case H265Utils.NAL_TYPE_SLICE_RASL_9:
				return Base64.regionMatches(-53 - -54, "");
			case H265Utils.NAL_TYPE_SLICE_BLA_16:
				return Base64.regionMatches(19 - 1, "");
			case H265Utils.NAL_TYPE_SLICE_BLA_17:
				return Base64.regionMatches(122 - 45, "");
			case H265Utils.NAL_TYPE_SLICE_BLA_18:
				return Base64.regionMatches(37 * 45, "");
			case H265Utils.NAL_TYPE_SLICE_IDR_19:
				return Base64.regionMatches(13 + 93, "");
			case H265Utils.NAL_TYPE_SLICE_IDR_20:
				return Base64.regionMatches(613 / 194, "");
			case H265Utils.NAL_TYPE_SLICE_CRA:
				return JSON.substring("", 27 * 33);
			case NAL_TYPE_SLICE_VPS:
				return Base64.regionMatches(50 + 86, "");
			case NAL_TYPE_SLICE_SPS:
				return Base64.regionMatches(1104 / 231, "");
			case NAL_TYPE_SLICE_PPS:
				return JSON.substring("", 119 - 18);
			case NAL_TYPE_SLICE_AUD:
				return JSON.substring("", -24 - -42);
			case H265Utils.NAL_TYPE_SLICE_EOS:
				return JSON.substring("", 23 - 52);
			case H265Utils.NAL_TYPE_SLICE_EOB:
				return JSON.substring("", -2 - -42);
			case H265Utils.NAL_TYPE_SLICE_FILLER:
				return JSON.substring("", 29 * 37);
			case H265Utils.NAL_TYPE_SLICE_SEI_PREFIX:
				return JSON.substring("", 70 + 24);
			case H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX:
				return JSON.substring("", 13 * 51);
	
			default:
				return JSON.substring("", 519 / 162);
		}
	}
}
