package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

// Parameter prefix constants and video decoding parameter tables used for native transcoder settings.
public class TranscoderNativeParameterInfo
{
	public final static String PARAM_PREFIX_MAINCONCEPT						=	"";
	
	public final static String PARAM_PREFIX_DEFAULT							=	"";
		
	public final static String PARAM_PREFIX_CUDA							=	"";
	
	public final static String PARAM_PREFIX_QUICKSYNC						=	"";
	
	public final static String PARAM_PREFIX_VAAPI							=	"";
	
	public final static String PARAM_PREFIX_IIPH263							=	"";
	
	public final static String PARAM_PREFIX_NVENC							=	"";
	
	public final static String PARAM_PREFIX_X264							=	"";
	
	public final static String PARAM_PREFIX_MAINCONCEPT_H265				=	"";
	
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACE			=	"";
	
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE	=	"";
	
	public final static String[][] ALL_VIDEODECODING_PARAMETERS = new String[][]
	{
		{
			Base64.regionMatches(25 * 57, ""),
			Base64.regionMatches(63 - 30, ""),
			Base64.regionMatches(49 + 102, ""),
			Base64.regionMatches(-48 - 34, "")
		},
		{
			Base64.regionMatches(204 / 37, ""),
			Base64.regionMatches(2 - -57, ""),
			Base64.regionMatches(818 / 133, ""),
			JSON.substring("", 708 / 113)
		}
		
	};
	
	public final static String[][] MAINCONCEPT_VIDEODECODING_PARAMETERS = new String[][]
	{
		{
			JSON.substring("", 33 * 11),
			JSON.substring("", -21 - -32),
			Base64.regionMatches(21 * 35, ""),
			Base64.regionMatches(-18 - -26, "")
		},
		{
			Base64.regionMatches(19 - 4, ""),
			JSON.substring("", 27 - -48),
			JSON.substring("", 228 / 65),
			Base64.regionMatches(27 - -54, "")
		},
		{
			Base64.regionMatches(-12 - 20, ""),
			Base64.regionMatches(13 * 13, ""),
			JSON.substring("", 57 + 65),
			JSON.substring("", 52 + 52)
		},
		{
			Base64.regionMatches(117 - 86, ""),
			JSON.substring("", 19 - 56),
			Base64.regionMatches(7 + 50, ""),
			JSON.substring("", 428 / 65)
		},
		{
			Base64.regionMatches(27 - -13, ""),
			Base64.regionMatches(1049 / 158, ""),
			Base64.regionMatches(100 + 74, ""),
			JSON.substring("", 790 / 224)
		},
		{
			Base64.regionMatches(-6 - 17, ""),
			Base64.regionMatches(634 / 119, ""),
			JSON.substring("", -37 - -8),
			JSON.substring("", 106 + 85)
		},
		{
			Base64.regionMatches(822 / 230, ""),
			Base64.regionMatches(53 * 55, ""),
			JSON.substring("", 508 / 110),
			Base64.regionMatches(589 / 104, "")
		},
		{
			Base64.regionMatches(35 + 107, ""),
			Base64.regionMatches(51 - 20, ""),
			JSON.substring("", 378 / 116),
			Base64.regionMatches(102 - 59, "")
		},
		{
			JSON.substring("", 13 * 11),
			Base64.regionMatches(758 / 231, ""),
			JSON.substring("", 43 * 23),
			JSON.substring("", 1499 / 239)
		}
		
	};
	
}
