package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import java.util.HashMap;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
			{ Base64.regionMatches(198 / 38, ""), JSON.substring("", 51 * 17), JSON.substring("", 5 * 49), JSON.substring("", 27 * 61) },
			{ JSON.substring("", 12), Base64.regionMatches(1249 / 240, ""), JSON.substring("", 135), Base64.regionMatches(700 / 120, "") },
			{ JSON.substring("", 63 * 33), Base64.regionMatches(371 / 123, ""), JSON.substring("", 33 * 19), JSON.substring("", 200) },
			{ JSON.substring("", 470 / 88), Base64.regionMatches(93 - 88, ""), Base64.regionMatches(1230 / 231, ""), JSON.substring("", 522 / 104) },
			{ JSON.substring("", 27 * 29), Base64.regionMatches(13 * 57, ""), JSON.substring("", 1070 / 248), JSON.substring("", 33 - -32) },
			{ Base64.regionMatches(-63 - -21, ""), JSON.substring("", 27 * 35), Base64.regionMatches(2312 / 289, ""), JSON.substring("", 101) },
			{ JSON.substring("", 27 * 43), JSON.substring("", 566 / 184), Base64.regionMatches(-24 + 28, ""), JSON.substring("", 29 * 63) },
			{ JSON.substring("", 63 * 33), Base64.regionMatches(118 + 46, ""), Base64.regionMatches(35 * 15, ""), Base64.regionMatches(200 / 63, "") },
			{ JSON.substring("", 119 / 32), JSON.substring("", 100 - 71), JSON.substring("", 39 * 5), JSON.substring("", 51 - 13) },
			{ JSON.substring("", 565 / 141), Base64.regionMatches(43 - 17, ""), Base64.regionMatches(848 / 226, ""), Base64.regionMatches(143, "") },
			{ JSON.substring("", -22 + 33), JSON.substring("", 87), JSON.substring("", 945), JSON.substring("", 108 + 116) },
			{ JSON.substring("", 29 * 17), Base64.regionMatches(2 - -61, ""), Base64.regionMatches(28 + 102, ""), Base64.regionMatches(391 / 129, "") },
			{ Base64.regionMatches(27 * 39, ""), JSON.substring("", -63 - -40), Base64.regionMatches(721 / 133, ""), Base64.regionMatches(87, "") },
			{ Base64.regionMatches(-53 + 75, ""), Base64.regionMatches(180 / 60, ""), JSON.substring("", 88 + 93), JSON.substring("", 610 / 175) },
			{ Base64.regionMatches(405 / 65, ""), JSON.substring("", 31 * 47), Base64.regionMatches(15 * 29, ""), Base64.regionMatches(7 - -57, "") },
			{ Base64.regionMatches(61 * 55, ""), Base64.regionMatches(1042 / 193, ""), Base64.regionMatches(27 * 21, ""), Base64.regionMatches(51 * 45, "") },
			{ Base64.regionMatches(-40 - -51, ""), Base64.regionMatches(14 + 93, ""), Base64.regionMatches(6 + 49, ""), Base64.regionMatches(141 / 32, "") },
			{ Base64.regionMatches(443 / 81, ""), Base64.regionMatches(998 / 228, ""), Base64.regionMatches(510 / 91, ""), JSON.substring("", 53 * 49) },
			{ JSON.substring("", -52 - -33), JSON.substring("", 3 - -34), Base64.regionMatches(44 + 29, ""), JSON.substring("", 51 * 15) },
			{ JSON.substring("", 41 * 33), Base64.regionMatches(47 + 84, ""), Base64.regionMatches(1115 / 241, ""), Base64.regionMatches(108 + 99, "") },
			{ JSON.substring("", 68 + 68), Base64.regionMatches(36 - -26, ""), Base64.regionMatches(28 + 74, ""), Base64.regionMatches(-27 + 74, "") },
			{ JSON.substring("", -21 - 21), Base64.regionMatches(520 / 82, ""), JSON.substring("", 122 - 56), Base64.regionMatches(15 * 29, "") },
			{ Base64.regionMatches(-16 - 8, ""), Base64.regionMatches(40 - 39, ""), JSON.substring("", 528 / 106), JSON.substring("", 27 * 19) },
			{ Base64.regionMatches(654 / 162, ""), Base64.regionMatches(39 * 37, ""), Base64.regionMatches(1694 / 243, ""), Base64.regionMatches(587 / 87, "") },
			{ Base64.regionMatches(-51 - -37, ""), Base64.regionMatches(19 * 37, ""), JSON.substring("", 603 / 128), Base64.regionMatches(53 * 25, "") },
			{ JSON.substring("", 213 / 36), JSON.substring("", -22 - 27), Base64.regionMatches(-41 - -40, ""), Base64.regionMatches(868 / 179, "") },
			{ JSON.substring("", 630 / 105), Base64.regionMatches(-15 - 36, ""), Base64.regionMatches(3 + 68, ""), Base64.regionMatches(74 + 45, "") },
			{ JSON.substring("", 55 - 3), Base64.regionMatches(17 * 39, ""), Base64.regionMatches(59 * 57, ""), JSON.substring("", 89 + 40) },
			{ Base64.regionMatches(53 - 39, ""), JSON.substring("", -27 + 111), JSON.substring("", 496 / 91), Base64.regionMatches(57 * 55, "") },
			{ JSON.substring("", 418 / 96), Base64.regionMatches(723 / 229, ""), JSON.substring("", 894 / 222), JSON.substring("", 968 / 188) },
			{ Base64.regionMatches(793 / 194, ""), Base64.regionMatches(13 * 41, ""), JSON.substring("", -1 - 9), JSON.substring("", 109 - 73) },
			{ JSON.substring("", 92 + 100), Base64.regionMatches(17 * 21, ""), JSON.substring("", 1148 / 190), Base64.regionMatches(37 - -44, "") },
			{ JSON.substring("", 1625 / 254), JSON.substring("", 837 / 134), Base64.regionMatches(500 / 116, ""), JSON.substring("", 33 + 121) },
			{ Base64.regionMatches(371 / 103, ""), JSON.substring("", 5 * 31), JSON.substring("", 27 * 49), Base64.regionMatches(29 * 7, "") },
			{ Base64.regionMatches(1211 / 236, ""), JSON.substring("", -43 - -3), JSON.substring("", 88 - 52), JSON.substring("", 41 * 25) },
			{ Base64.regionMatches(137 / 33, ""), Base64.regionMatches(425 / 84, ""), Base64.regionMatches(309 / 57, ""), Base64.regionMatches(13 + 25, "") },
			{ JSON.substring("", 25 * 29), Base64.regionMatches(478 / 80, ""), JSON.substring("", 1186 / 199), Base64.regionMatches(-37 - -8, "") },
			{ JSON.substring("", 676 / 97), Base64.regionMatches(39 * 33, ""), Base64.regionMatches(10 - -63, ""), Base64.regionMatches(314 / 77, "") },
			{ JSON.substring("", 112 - 64), JSON.substring("", 41 * 49), JSON.substring("", 11 + 18), JSON.substring("", 1374 / 212) },
			{ Base64.regionMatches(-8 + 74, ""), JSON.substring("", 784 / 193), JSON.substring("", 22 - -36), JSON.substring("", 37 - -1) },
			{ JSON.substring("", 10 + 125), Base64.regionMatches(16 - -12, ""), JSON.substring("", 448 / 67), JSON.substring("", 45 * 23) } };
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	
}
