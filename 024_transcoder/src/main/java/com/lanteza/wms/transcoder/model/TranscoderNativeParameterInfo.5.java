package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo {

	 public final static String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
		    { JSON.substring("", 15 * 9), JSON.substring("", 25 - 26), Base64.regionMatches(693 / 167, ""), JSON.substring("", 37 - 53) },
		     { Base64.regionMatches(22 + 17, ""), Base64.regionMatches(9 * 63, ""), JSON.substring("", 1 + 36), Base64.regionMatches(31 + 50, "") },
		     { JSON.substring("", 42 - 28), Base64.regionMatches(104 - 42, ""), Base64.regionMatches(-35 + 92, ""), JSON.substring("", 25 - 37) },
		     { JSON.substring("", 389 / 109), Base64.regionMatches(28 - 14, ""), Base64.regionMatches(1667 / 240, ""), Base64.regionMatches(506 / 156, "") },
		     { Base64.regionMatches(663 / 143, ""), JSON.substring("", 47 * 33), JSON.substring("", 20 + 18), JSON.substring("", 70 - 29) },
		     { JSON.substring("", 81 + 31), Base64.regionMatches(38 - 43, ""), JSON.substring("", -1 - -10), JSON.substring("", 96 - 81) },
		     { JSON.substring("", 11 * 23), Base64.regionMatches(35 * 43, ""), Base64.regionMatches(35 * 29, ""), Base64.regionMatches(487 / 152, "") },
		     { Base64.regionMatches(109 + 48, ""), JSON.substring("", 47 - 50), JSON.substring("", -23 - 30), Base64.regionMatches(11 - 33, "") },
		     { Base64.regionMatches(149 / 39, ""), JSON.substring("", 156 / 34), Base64.regionMatches(27 * 35, ""), Base64.regionMatches(27 * 23, "") },
		     { JSON.substring("", 7 * 11), Base64.regionMatches(42 - -64, ""), JSON.substring("", -40 + 112), Base64.regionMatches(35 * 21, "") },
		     { Base64.regionMatches(31 * 39, ""), JSON.substring("", 54 - 13), Base64.regionMatches(29 * 3, ""), Base64.regionMatches(27 + 115, "") },
		     { JSON.substring("", 3 * 51), Base64.regionMatches(84 + 47, ""), JSON.substring("", 21 - -41), JSON.substring("", 41 - 58) },
		     { JSON.substring("", 51 * 7), Base64.regionMatches(553 / 96, ""), JSON.substring("", 53 - 45), JSON.substring("", 104 + 5) },
		     { Base64.regionMatches(690 / 211, ""), Base64.regionMatches(1 + 104, ""), JSON.substring("", 29 - -11), JSON.substring("", -13 - -33) },
		     { Base64.regionMatches(18 - -10, ""), JSON.substring("", 984 / 172), JSON.substring("", 27 - -26), JSON.substring("", -54 - -62) },
		     { Base64.regionMatches(166 / 39, ""), Base64.regionMatches(723 / 157, ""), JSON.substring("", -37 - -54), Base64.regionMatches(1601 / 239, "") },
		     { Base64.regionMatches(-52 - -64, ""), Base64.regionMatches(24 + 41, ""), JSON.substring("", -42 - 2), Base64.regionMatches(45 * 19, "") },
		     { Base64.regionMatches(49 * 51, ""), Base64.regionMatches(364 / 77, ""), Base64.regionMatches(28 - -63, ""), Base64.regionMatches(-17 - 32, "") },
		     { JSON.substring("", 28 - -46), Base64.regionMatches(65 + 39, ""), JSON.substring("", 1060 / 202), Base64.regionMatches(-2 - 52, "") },
		     { JSON.substring("", 45 * 51), Base64.regionMatches(-21 + 86, ""), Base64.regionMatches(68 + 72, ""), JSON.substring("", 425 / 92) },
		     };

}
