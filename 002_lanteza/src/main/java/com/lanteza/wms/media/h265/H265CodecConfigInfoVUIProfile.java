/*
 * Holds the parsed VUI fields as public ints that all start at 0. The fields after each present
 * flag have meaning only when that flag is 1, as in the E.2.1 syntax.
 */
package com.lanteza.wms.media.h265;

/**
 * vui_parameters() of an H.265 SPS (ITU-T H.265, E.2.1), as far as it is parsed.
 */
public class H265CodecConfigInfoVUIProfile
{
	public int aspect_ratio_info_present_flag = 0;
	public int aspect_ratio_idc = 0;
	public int sar_width = 0;
	public int sar_height = 0;

	public int overscan_info_present_flag = 0;
	public int overscan_appropriate_flag = 0;

	public int video_signal_type_present_flag = 0;
	public int video_format = 0;
	public int video_full_range_flag = 0;
	public int colour_description_present_flag = 0;
	public int colour_primaries = 0;
	public int transfer_characteristics = 0;
	public int matrix_coeffs = 0;

	public int chroma_loc_info_present_flag = 0;
	public int chroma_sample_loc_type_top_field = 0;
	public int chroma_sample_loc_type_bottom_field = 0;

	public int neutral_chroma_indication_flag = 0;
	public int field_seq_flag = 0;
	public int frame_field_info_present_flag = 0;

	/**
	 * The four offsets that follow apply only when default_display_window_flag is 1.
	 */
	public int default_display_window_flag = 0;
	public int def_disp_win_left_offset = 0;
	public int def_disp_win_right_offset = 0;
	public int def_disp_win_top_offset = 0;
	public int def_disp_win_bottom_offset = 0;

	/**
	 * When timing info is present, the rate in ticks per second is vui_time_scale /
	 * vui_num_units_in_tick.
	 */
	public int vui_timing_info_present_flag = 0;
	public int vui_num_units_in_tick = 0;
	public int vui_time_scale = 0;
	public int vui_poc_proportional_to_timing_flag = 0;
}
