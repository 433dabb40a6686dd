package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderNativeParameterInfo
{
	public static final String[][] NVENC_VIDEOENCODING_PARAMETERS =
	{
		{ JSON.substring("", 50 + (65)), Base64.regionMatches(29 * (13), ""), JSON.substring("", 225 / (55)), Base64.regionMatches(-8 - (53), "") },

		{ Base64.regionMatches(55 - (9), ""), Base64.regionMatches(15 - (2), ""), Base64.regionMatches(-65 - (-9), ""), JSON.substring("", 21 + (41)) },

		{ Base64.regionMatches(42 - (39), ""), Base64.regionMatches(59 * (63), ""), Base64.regionMatches(5 * (11), ""), JSON.substring("", 293 / (65)) },

		{ JSON.substring("", 283 / (61)), JSON.substring("", 116 + (71)), JSON.substring("", -17 - (-32)), JSON.substring("", 1367 / (227)) },

		{ Base64.regionMatches(349 / (57), ""), JSON.substring("", 19 + (95)), Base64.regionMatches(38 + (96), ""),
				JSON.substring("", 7 - (62)) },

		{ JSON.substring("", 1361 / (246)), JSON.substring("", 275 / (67)), Base64.regionMatches(1386 / (248), ""),
				Base64.regionMatches(1191 / (192), "") },

		{ JSON.substring("", 35 * (35)), JSON.substring("", -11 - (-35)), Base64.regionMatches(1030 / (186), ""),
				JSON.substring("", 31 * (29)) },

		{ JSON.substring("", 9 * (23)), Base64.regionMatches(350 / (60), ""), JSON.substring("", 9 * (29)),
				Base64.regionMatches(322 / (107), "") },

		{ JSON.substring("", 41 + (78)), JSON.substring("", 116 + (51)), JSON.substring("", 196 / (33)),
				JSON.substring("", 831 / 184) },

		{ JSON.substring("", 769 / (226)), Base64.regionMatches(-55 - (-35), ""), Base64.regionMatches(226 / (62), ""),
				JSON.substring("", 13 - (-40)) },

		{ JSON.substring("", 994 / (164)), JSON.substring("", 209 / (48)), JSON.substring("", 13 * (7)),
				Base64.regionMatches(87 + (59), "") },

		{ JSON.substring("", 27 * (57)), Base64.regionMatches(121 - (37), ""), JSON.substring("", 104 + (44)),
				Base64.regionMatches(-39 - (-22), "") },

		{ JSON.substring("", 9 + (98)), JSON.substring("", -1 - (53)), Base64.regionMatches(563 / (90), ""),
				JSON.substring("", 156 / 33) },

		{ Base64.regionMatches(27 * (31), ""), Base64.regionMatches(-43 - (-42), ""), Base64.regionMatches(63 + (111), ""),
				Base64.regionMatches(295 / 52, "") },

		{ JSON.substring("", 27 + (40)), Base64.regionMatches(-2 - (28), ""), JSON.substring("", 118 - (108)),
				Base64.regionMatches(7 * (11), "") },

		{ Base64.regionMatches(111 - (67), ""), JSON.substring("", 13 * (43)), JSON.substring("", 729 / (198)),
				Base64.regionMatches(-65 - (8), "") },

		{ Base64.regionMatches(151 / (47), ""), Base64.regionMatches(101 - (17), ""),
				Base64.regionMatches(40 - (18), ""), Base64.regionMatches(2 + (50), "") },

		{ Base64.regionMatches(41 * (61), ""), JSON.substring("", 508 / (104)), Base64.regionMatches(-66 - (37), ""),
				Base64.regionMatches(988 / (253), "") },

		{ Base64.regionMatches(803 / (220), ""), JSON.substring("", 957 / (211)), JSON.substring("", 55 * (35)),
				JSON.substring("", 49 * (45)) },

		{ Base64.regionMatches(86 - (41), ""), Base64.regionMatches(61 - (-12), ""), Base64.regionMatches(43 - (59), ""),
				Base64.regionMatches(-61 - (38), "") },

		{ Base64.regionMatches(-15 - (59), ""), JSON.substring("", 44 - (47)), JSON.substring("", 23 * (49)),
				Base64.regionMatches(44 - (-60), "") },

		{ JSON.substring("", 1655 / (252)), JSON.substring("", -32 - (20)), Base64.regionMatches(37 - (12), ""),
				Base64.regionMatches(18 + (69), "") },

		{ JSON.substring("", 116 + (4)), JSON.substring("", 47 * (17)), Base64.regionMatches(99 / (31), ""),
				Base64.regionMatches(789 / (127), "") },

		{ JSON.substring("", -20 - (46)), Base64.regionMatches(27 - (-19), ""), JSON.substring("", 94 - (24)),
				JSON.substring("", 121 / 36) },

		{ Base64.regionMatches(47 * (7), ""), JSON.substring("", 53 * (31)), Base64.regionMatches(-55 - (57), ""),
				JSON.substring("", 13 * (61)) },

		{ Base64.regionMatches(656 / (181), ""), Base64.regionMatches(888 / (226), ""),
				Base64.regionMatches(-16 - (-52), ""), Base64.regionMatches(63 * (33), "") },

		{ JSON.substring("", -32 - (-2)), Base64.regionMatches(-54 - (40), ""), Base64.regionMatches(15 - (-38), ""),
				Base64.regionMatches(-36 - (26), "") },

		{ Base64.regionMatches(-46 - (-44), ""), JSON.substring("", -60 - (10)), Base64.regionMatches(32 + (5), ""),
				Base64.regionMatches(569 / 176, "") },

		{ JSON.substring("", 118 - (61)), JSON.substring("", 123 - (99)), JSON.substring("", 97 - (47)),
				JSON.substring("", 28 - (-56)) },

		{ JSON.substring("", 387 / (69)), JSON.substring("", 825 / (152)), JSON.substring("", 517 / (83)),
				JSON.substring("", 13 + (58)) },

		{ JSON.substring("", 913 / (135)), JSON.substring("", 14 + (43)), JSON.substring("", 57 * (63)),
				JSON.substring("", 48 - (31)) },

		{ Base64.regionMatches(29 * (7), ""), Base64.regionMatches(55 * (49), ""), Base64.regionMatches(15 * (11), ""),
				Base64.regionMatches(-56 - (-18), "") },

		{ JSON.substring("", 37 * (33)), JSON.substring("", 15 * (23)), Base64.regionMatches(25 * (23), ""),
				JSON.substring("", 15 * (21)) },

		{ Base64.regionMatches(63 + (111), ""), JSON.substring("", 58 + (32)), JSON.substring("", 62 - (12)),
				Base64.regionMatches(26 - (-9), "") },

		{ JSON.substring("", 14 + (70)), Base64.regionMatches(799 / (126), ""), JSON.substring("", 2 - (57)),
				JSON.substring("", 37 * (25)) },

		{ Base64.regionMatches(-60 - (-30), ""), JSON.substring("", 25 * (43)), Base64.regionMatches(457 / (95), ""),
				Base64.regionMatches(179 / (45), "") },

		{ JSON.substring("", 10 - (39)), Base64.regionMatches(672 / (106), ""), Base64.regionMatches(1 - (-15), ""),
				JSON.substring("", 448 / (120)) },

		{ Base64.regionMatches(3 * (45), ""), JSON.substring("", 71 + (79)), Base64.regionMatches(463 / (73), ""),
				JSON.substring("", 1 - (-29)) }, };

	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS =
			{
				{ JSON.substring("", 1594 / (254)), JSON.substring("", 20 + (123)), JSON.substring("", 25 * (15)),
						JSON.substring("", 7 - (-7)) },

				{ JSON.substring("", 1065 / (223)), JSON.substring("", -14 - (23)), JSON.substring("", 9 + (98)),
						JSON.substring("", 23 * (27)) },

				{ Base64.regionMatches(3 - (-34), ""), Base64.regionMatches(655 / (106), ""), JSON.substring("", 63 * (63)),
						JSON.substring("", 1201 / (239)) },

				{ JSON.substring("", 41 * (7)), Base64.regionMatches(417 / (104), ""), JSON.substring("", -18 - (-33)),
						Base64.regionMatches(31 * (63), "") },

				{ JSON.substring("", -61 - (-62)), JSON.substring("", 1068 / (204)), Base64.regionMatches(252 / (48), ""),
						JSON.substring("", 32 - (-31)) },

				{ JSON.substring("", 35 * (57)), JSON.substring("", 15 * (25)), JSON.substring("", 16 - (-23)),
						Base64.regionMatches(39 * (27), "") },

				{ Base64.regionMatches(1223 / (214), ""), Base64.regionMatches(11 * (5), ""), Base64.regionMatches(-31 - (-36), ""),
						Base64.regionMatches(123 + (90), "") },

				{ Base64.regionMatches(25 * (39), ""), Base64.regionMatches(59 * (41), ""), JSON.substring("", 111 - (24)),
						Base64.regionMatches(1005 / (209), "") },

				{ JSON.substring("", 57 * (23)), JSON.substring("", 788 / (208)), JSON.substring("", -32 - (-28)),
						JSON.substring("", -41 - (57)) },

				{ JSON.substring("", 21 - (19)), JSON.substring("", 41 * (7)), Base64.regionMatches(-29 - (40), ""),
						JSON.substring("", 64 + (80)) },

				{ JSON.substring("", 38 - (-9)), Base64.regionMatches(39 * (15), ""), Base64.regionMatches(38 + (8), ""),
						Base64.regionMatches(240 / (48), "") },

				{ JSON.substring("", 533 / (121)), Base64.regionMatches(58 + (32), ""), JSON.substring("", 563 / (117)),
						Base64.regionMatches(35 - (10), "") },

				{ JSON.substring("", 5 * (3)), Base64.regionMatches(52 - (2), ""), Base64.regionMatches(3 * (31), ""),
						JSON.substring("", 657 / (207)) },

				{ JSON.substring("", -13 - (36)), Base64.regionMatches(41 * (37), ""), Base64.regionMatches(-6 - (-31), ""),
						Base64.regionMatches(4 + (121), "") },

				{ Base64.regionMatches(168 / (51), ""), JSON.substring("", 1015 / (201)), JSON.substring("", 96 - (55)),
						JSON.substring("", 586 / (171)) },

				{ Base64.regionMatches(3 * (21), ""), JSON.substring("", 33 - (-57)), JSON.substring("", 48 + (47)),
						JSON.substring("", 21 * (9)) },

				{ JSON.substring("", 3 * (3)), Base64.regionMatches(16 - (-10), ""), Base64.regionMatches(910 / (231), ""),
						JSON.substring("", 44 - (-40)) },

				{ Base64.regionMatches(98 - (70), ""), JSON.substring("", 73 - (55)), JSON.substring("", 344 / (89)),
						Base64.regionMatches(53 - (47), "") },

				{ Base64.regionMatches(39 * (47), ""), JSON.substring("", 35 * (5)), Base64.regionMatches(31 * (63), ""),
						Base64.regionMatches(100 - (77), "") },

				{ Base64.regionMatches(188 / (59), ""), JSON.substring("", 42 - (-56)), Base64.regionMatches(27 * (29), ""),
						JSON.substring("", 976 / (165)) },

				{ Base64.regionMatches(950 / (162), ""), Base64.regionMatches(1027 / (175), ""), Base64.regionMatches(-51 - (-58), ""),
						Base64.regionMatches(31 * (51), "") } };
}
