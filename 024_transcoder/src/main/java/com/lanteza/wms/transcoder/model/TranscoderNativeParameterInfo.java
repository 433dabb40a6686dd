/*
 * Builds lookup maps from native transcoder parameter tables once, when the class is initialized,
 * and resolves named settings against those maps. Each table row holds a name, a type, a native
 * type and a description. The static block turns each row into a TranscoderNativeParameterHolder,
 * gives it a numeric type code and a settingIndex offset from a per-table base, and files it under
 * its lowercased name in an inner map reached by a prefix key. The lookup methods split an
 * optional prefix off a parameter name and pick inner maps from that prefix or from a codec and
 * implementation. The resolve methods run that lookup for every entry of a name-to-value map,
 * convert each hit through its holder, collect the results and log names that match nothing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Parameter prefix constants and video decoding parameter tables used for native transcoder settings.
public class TranscoderNativeParameterInfo
{
	/**
	 * These are static final Strings set from literals, so they are compile-time constants and the
	 * compiler copies their values into every class that reads them. After changing one, recompile
	 * each such class, or it keeps the value it was built with.
	 */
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
	
	/**
	 * Rows are read by the static block as name, type, native type and description at indices 0 to
	 * 3. Its two rows get settingIndex 0 and 1 and go into the shared decode map before the
	 * MAINCONCEPT decode rows. A later row whose lowercased name is the same therefore replaces
	 * one of these.
	 */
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
	
	/**
	 * Decoding rows use the same four-entry layout, and each of the nine rows gets settingIndex
	 * 10000 plus its position, from 10000 to 10008. Decode type entries are compared whole and no
	 * array length is split off them, so every decode holder ends up with dataArrLength 0.
	 */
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
	
	// MainConcept video encoding parameters, four entries per row, each resolved through the library string helpers.
	public final static String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS =
	{
			new String[]{ JSON.substring("", 35 * 39),Base64.regionMatches(79 - 59, ""),Base64.regionMatches(1168 / 186, ""),JSON.substring("", 49 * 5)	},
			new String[]{ JSON.substring("", 29 * 11),JSON.substring("", -53 + 86),JSON.substring("", 60 + 122),JSON.substring("", -37 - -30)	},
			new String[]{ JSON.substring("", 479 / 118),Base64.regionMatches(60 - 2, ""),Base64.regionMatches(-39 - -61, ""),JSON.substring("", -10 - 21)	},
			new String[]{ Base64.regionMatches(59 * 21, ""),Base64.regionMatches(88 + 71, ""),JSON.substring("", 99 + 51),JSON.substring("", 59 - 49)	},
			new String[]{ Base64.regionMatches(37 + 8, ""),Base64.regionMatches(35 * 27, ""),Base64.regionMatches(8 + 39, ""),Base64.regionMatches(31 * 11, "")	},
			new String[]{ Base64.regionMatches(44 + 70, ""),Base64.regionMatches(33 * 13, ""),JSON.substring("", 125 + 52),Base64.regionMatches(55 * 21, "")	},
			new String[]{ Base64.regionMatches(17 - 9, ""),Base64.regionMatches(31 * 29, ""),JSON.substring("", 23 * 25),JSON.substring("", 59 - -18)	},
			new String[]{ Base64.regionMatches(29 * 9, ""),Base64.regionMatches(33 * 63, ""),Base64.regionMatches(6 + 115, ""),Base64.regionMatches(54 + 34, "")	},
			new String[]{ JSON.substring("", -20 - 59),Base64.regionMatches(55 * 49, ""),JSON.substring("", 311 / 101),JSON.substring("", 220 / 54)	},
			new String[]{ JSON.substring("", 79 - 54),Base64.regionMatches(30 + 14, ""),JSON.substring("", 45 * 7),Base64.regionMatches(35 - -56, "")	},
			new String[]{ Base64.regionMatches(-63 - 12, ""),Base64.regionMatches(27 * 5, ""),JSON.substring("", 42 - 14),Base64.regionMatches(-29 - 44, "")	},
			new String[]{ JSON.substring("", 5 - 13),JSON.substring("", 34 - -47),JSON.substring("", 48 - 8),JSON.substring("", 774 / 217)	},
			new String[]{ JSON.substring("", 17 * 23),Base64.regionMatches(-35 - -12, ""),Base64.regionMatches(17 - 5, ""),Base64.regionMatches(985 / 151, "")	},
			new String[]{ JSON.substring("", 51 * 25),JSON.substring("", 709 / 137),Base64.regionMatches(96 + 38, ""),JSON.substring("", 5 * 49)	},
			new String[]{ Base64.regionMatches(54 - -49, ""),JSON.substring("", 63 * 23),Base64.regionMatches(113 + 71, ""),JSON.substring("", 53 * 7)	},
			new String[]{ JSON.substring("", 33 * 47),Base64.regionMatches(-7 - -43, ""),Base64.regionMatches(718 / 222, ""),JSON.substring("", 25 * 25)	},
			new String[]{ JSON.substring("", 1004 / 177),Base64.regionMatches(11 * 5, ""),JSON.substring("", 25 * 51),Base64.regionMatches(57 * 41, "")	},
			new String[]{ JSON.substring("", 15 * 11),JSON.substring("", 785 / 131),JSON.substring("", 545 / 170),Base64.regionMatches(970 / 189, "")	},
			new String[]{ JSON.substring("", 39 * 15),Base64.regionMatches(187 / 37, ""),Base64.regionMatches(1341 / 245, ""),JSON.substring("", 715 / 154)	},
			new String[]{ Base64.regionMatches(21 * 63, ""),Base64.regionMatches(27 + 46, ""),JSON.substring("", 646 / 146),JSON.substring("", 85 + 73)	},
			new String[]{ Base64.regionMatches(69 + 12, ""),Base64.regionMatches(-56 - 27, ""),Base64.regionMatches(33 * 29, ""),JSON.substring("", 45 * 63)	},
			new String[]{ JSON.substring("", 625 / 113),Base64.regionMatches(59 * 59, ""),JSON.substring("", 41 * 13),JSON.substring("", -19 - 36)	},
			new String[]{ JSON.substring("", 48 - -55),JSON.substring("", 547 / 125),Base64.regionMatches(6 - 62, ""),Base64.regionMatches(167 / 42, "")	},
			new String[]{ JSON.substring("", 63 * 21),JSON.substring("", 83 - 56),JSON.substring("", 56 - -47),JSON.substring("", 10 + 109)	},
			new String[]{ JSON.substring("", -11 - 35),Base64.regionMatches(5 - -25, ""),JSON.substring("", 113 + 38),Base64.regionMatches(1336 / 248, "")	},
			new String[]{ JSON.substring("", 682 / 164),JSON.substring("", -21 - -10),Base64.regionMatches(-56 + 75, ""),Base64.regionMatches(-10 - -2, "")	},
			new String[]{ JSON.substring("", -14 - -32),JSON.substring("", 55 * 63),JSON.substring("", 41 * 51),Base64.regionMatches(107 - 34, "")	},
			new String[]{ Base64.regionMatches(49 * 51, ""),Base64.regionMatches(604 / 127, ""),Base64.regionMatches(3 * 33, ""),Base64.regionMatches(16 - 13, "")	},
			new String[]{ JSON.substring("", -64 - 28),Base64.regionMatches(-12 - 15, ""),Base64.regionMatches(866 / 216, ""),JSON.substring("", 11 + 22)	},
			new String[]{ JSON.substring("", 41 * 5),JSON.substring("", -34 - 14),Base64.regionMatches(53 - -43, ""),JSON.substring("", 16 + 83)	},
			new String[]{ JSON.substring("", 84 + 3),Base64.regionMatches(477 / 106, ""),JSON.substring("", 11 * 33),Base64.regionMatches(80 - 25, "")	},
			new String[]{ Base64.regionMatches(45 * 61, ""),JSON.substring("", 39 * 43),JSON.substring("", 1170 / 229),JSON.substring("", 687 / 177)	},
			new String[]{ JSON.substring("", 185 / 53),JSON.substring("", 1501 / 226),JSON.substring("", 100 + 46),Base64.regionMatches(28 - -59, "")	},
			new String[]{ Base64.regionMatches(4 - 33, ""),JSON.substring("", 192 / 50),JSON.substring("", -52 - 61),JSON.substring("", 61 * 57)	},
			new String[]{ JSON.substring("", 574 / 185),JSON.substring("", 61 + 85),JSON.substring("", 15 * 25),Base64.regionMatches(21 * 35, "")	},
			new String[]{ JSON.substring("", 63 - -40),JSON.substring("", 47 * 61),Base64.regionMatches(-52 - 51, ""),Base64.regionMatches(31 * 19, "")	},
			new String[]{ Base64.regionMatches(33 * 9, ""),Base64.regionMatches(860 / 206, ""),Base64.regionMatches(57 * 19, ""),Base64.regionMatches(1148 / 182, "")	},
			new String[]{ JSON.substring("", -49 - 62),JSON.substring("", -12 - 54),Base64.regionMatches(21 * 61, ""),JSON.substring("", 18 + 121)	},
			new String[]{ JSON.substring("", 454 / 85),JSON.substring("", -58 - -51),Base64.regionMatches(490 / 146, ""),Base64.regionMatches(111 - 77, "")	},
			new String[]{ Base64.regionMatches(9 * 57, ""),Base64.regionMatches(-65 - -36, ""),JSON.substring("", 31 * 15),JSON.substring("", -24 - -47)	},
			new String[]{ Base64.regionMatches(72 + 19, ""),Base64.regionMatches(-41 - -55, ""),Base64.regionMatches(41 * 23, ""),Base64.regionMatches(55 - 45, "")	},
			new String[]{ JSON.substring("", 33 - 35),JSON.substring("", 341 / 55),Base64.regionMatches(127 - 96, ""),JSON.substring("", 51 * 39)	},
			new String[]{ JSON.substring("", 19 * 45),Base64.regionMatches(42 + 70, ""),Base64.regionMatches(-41 - -39, ""),Base64.regionMatches(68 + 83, "")	},
			new String[]{ JSON.substring("", 7 * 27),JSON.substring("", -41 - -51),Base64.regionMatches(52 - -63, ""),Base64.regionMatches(21 - 47, "")	},
			new String[]{ JSON.substring("", 875 / 150),JSON.substring("", 35 * 39),Base64.regionMatches(764 / 133, ""),Base64.regionMatches(94 + 66, "")	},
			new String[]{ Base64.regionMatches(55 * 47, ""),Base64.regionMatches(29 * 57, ""),JSON.substring("", 101 + 71),Base64.regionMatches(48 - 6, "")	},
			new String[]{ Base64.regionMatches(50 + 28, ""),Base64.regionMatches(15 * 35, ""),Base64.regionMatches(450 / 90, ""),Base64.regionMatches(57 * 63, "")	},
			new String[]{ Base64.regionMatches(1003 / 205, ""),JSON.substring("", 18 - 28),Base64.regionMatches(-61 - -13, ""),JSON.substring("", 55 + 94)	},
			new String[]{ Base64.regionMatches(51 * 45, ""),JSON.substring("", 59 * 59),Base64.regionMatches(706 / 175, ""),JSON.substring("", 942 / 238)	},
			new String[]{ JSON.substring("", -66 - 20),JSON.substring("", -47 - 55),JSON.substring("", 63 * 39),Base64.regionMatches(46 - -13, "")	},
			new String[]{ JSON.substring("", 813 / 189),JSON.substring("", -9 - -60),Base64.regionMatches(-3 - 25, ""),JSON.substring("", 21 - 4)	},
			new String[]{ JSON.substring("", 255 / 47),JSON.substring("", -6 - -15),JSON.substring("", 58 - -1),Base64.regionMatches(-1 - 62, "")	},
			new String[]{ Base64.regionMatches(-118 + 127, ""),JSON.substring("", 1418 / 252),JSON.substring("", 4 + 38),Base64.regionMatches(19 * 13, "")	},
			new String[]{ JSON.substring("", 61 * 41),JSON.substring("", 13 * 39),JSON.substring("", 48 - 51),Base64.regionMatches(16 + 6, "")	},
			new String[]{ JSON.substring("", 1039 / 165),Base64.regionMatches(50 + 3, ""),Base64.regionMatches(672 / 217, ""),JSON.substring("", -43 - -26)	},
			new String[]{ JSON.substring("", 19 + 29),JSON.substring("", 14 - -61),JSON.substring("", -50 - -51),JSON.substring("", 22 + 85)	},
			new String[]{ Base64.regionMatches(45 * 27, ""),JSON.substring("", 375 / 92),Base64.regionMatches(29 * 43, ""),JSON.substring("", -61 - 42)	},
			new String[]{ JSON.substring("", 602 / 168),Base64.regionMatches(1073 / 226, ""),JSON.substring("", 43 - -37),Base64.regionMatches(-27 - 44, "")	},
			new String[]{ Base64.regionMatches(16 + 52, ""),JSON.substring("", 41 - 62),JSON.substring("", 37 - 6),JSON.substring("", 22 + 5)	},
			new String[]{ JSON.substring("", 45 + 46),JSON.substring("", -4 - 32),Base64.regionMatches(924 / 137, ""),Base64.regionMatches(345 / 115, "")	},
			new String[]{ Base64.regionMatches(431 / 98, ""),Base64.regionMatches(-49 - 62, ""),JSON.substring("", 123 / 38),Base64.regionMatches(37 - 4, "")	},
			new String[]{ JSON.substring("", 1081 / 199),Base64.regionMatches(108 - 32, ""),JSON.substring("", 13 - 7),Base64.regionMatches(-24 - 22, "")	},
			new String[]{ JSON.substring("", 59 * 47),JSON.substring("", 9 * 33),JSON.substring("", 73 - 26),Base64.regionMatches(3 * 35, "")	},
			new String[]{ Base64.regionMatches(31 * 63, ""),JSON.substring("", 204 / 36),Base64.regionMatches(-7 - -52, ""),JSON.substring("", 21 * 37)	},
			new String[]{ Base64.regionMatches(35 * 11, ""),JSON.substring("", -54 - 7),JSON.substring("", -46 - -40),JSON.substring("", 77 + 85)	},
			new String[]{ Base64.regionMatches(8 + 41, ""),Base64.regionMatches(-9 - -3, ""),JSON.substring("", 33 * 15),Base64.regionMatches(15 - 60, "")	},
			new String[]{ JSON.substring("", 952 / 228),Base64.regionMatches(-27 - 49, ""),Base64.regionMatches(271 / 54, ""),JSON.substring("", -33 - 24)	},
			new String[]{ Base64.regionMatches(-16 - 35, ""),JSON.substring("", 924 / 150),JSON.substring("", -33 - 28),JSON.substring("", 480 / 98)	},
			new String[]{ JSON.substring("", 2 - -58),JSON.substring("", 13 * 31),JSON.substring("", -60 - -9),JSON.substring("", 88 + 79)	},
			new String[]{ JSON.substring("", 65 - 51),Base64.regionMatches(51 * 3, ""),JSON.substring("", 49 * 59),Base64.regionMatches(-40 - -57, "")	},
			new String[]{ Base64.regionMatches(62 - 18, ""),JSON.substring("", 23 * 33),Base64.regionMatches(10 + 104, ""),JSON.substring("", 104 / 34)	},
			new String[]{ JSON.substring("", 39 * 47),JSON.substring("", 243 / 41),JSON.substring("", 18 - -9),Base64.regionMatches(45 * 35, "")	},
			new String[]{ Base64.regionMatches(55 * 43, ""),JSON.substring("", 1412 / 225),JSON.substring("", 948 / 203),JSON.substring("", -22 - -59)	},
			new String[]{ JSON.substring("", -56 - 6),JSON.substring("", 23 * 51),JSON.substring("", 728 / 175),JSON.substring("", 216 / 47)	},
			new String[]{ Base64.regionMatches(15 + 15, ""),Base64.regionMatches(57 - 14, ""),Base64.regionMatches(29 * 37, ""),JSON.substring("", 53 * 61)	},
			new String[]{ JSON.substring("", 35 * 25),Base64.regionMatches(17 * 51, ""),JSON.substring("", -66 - 16),JSON.substring("", 240 / 56)	},
			new String[]{ Base64.regionMatches(-39 - -19, ""),JSON.substring("", 63 - -62),JSON.substring("", 183 / 31),Base64.regionMatches(-54 - 14, "")	},
			new String[]{ Base64.regionMatches(26 + 28, ""),JSON.substring("", 125 + 59),Base64.regionMatches(71 + 36, ""),JSON.substring("", 1541 / 234)	},
			new String[]{ JSON.substring("", 94 + 73),JSON.substring("", 320 / 76),Base64.regionMatches(81 - 51, ""),Base64.regionMatches(21 * 55, "")	},
			new String[]{ Base64.regionMatches(982 / 241, ""),Base64.regionMatches(-52 - -44, ""),JSON.substring("", 888 / 133),JSON.substring("", 15 * 41)	},
			new String[]{ Base64.regionMatches(687 / 138, ""),Base64.regionMatches(5 * 59, ""),Base64.regionMatches(1048 / 213, ""),JSON.substring("", 106 + 30)	},
			new String[]{ Base64.regionMatches(54 + 117, ""),JSON.substring("", 219 / 37),Base64.regionMatches(23 * 37, ""),Base64.regionMatches(33 - 27, "")	},
			new String[]{ JSON.substring("", 43 * 63),JSON.substring("", 15 * 47),Base64.regionMatches(110 - 26, ""),JSON.substring("", -39 - 32)	},
			new String[]{ JSON.substring("", 27 * 27),Base64.regionMatches(8 + 45, ""),JSON.substring("", 764 / 113),JSON.substring("", 76 + 113)	},
			new String[]{ Base64.regionMatches(270 / 50, ""),Base64.regionMatches(5 * 59, ""),JSON.substring("", 31 * 47),Base64.regionMatches(889 / 139, "")	},
			new String[]{ JSON.substring("", 1412 / 206),JSON.substring("", 503 / 146),JSON.substring("", -2 - 46),JSON.substring("", -34 - -57)	},
			new String[]{ Base64.regionMatches(873 / 155, ""),JSON.substring("", 997 / 210),Base64.regionMatches(162 / 50, ""),JSON.substring("", -14 + 110)	},
			new String[]{ JSON.substring("", 484 / 148),JSON.substring("", 371 / 70),JSON.substring("", 399 / 116),Base64.regionMatches(11 - 61, "")	},
			new String[]{ JSON.substring("", 50 - 32),JSON.substring("", 856 / 140),Base64.regionMatches(167 / 47, ""),JSON.substring("", -35 - -58)	},
			new String[]{ JSON.substring("", 5 * 19),JSON.substring("", 114 + 32),JSON.substring("", 292 / 66),JSON.substring("", 811 / 150)	},
			new String[]{ JSON.substring("", -64 - -30),JSON.substring("", 11 - 3),JSON.substring("", -39 - -41),JSON.substring("", 1528 / 237)	},
			new String[]{ Base64.regionMatches(747 / 119, ""),JSON.substring("", 19 * 35),Base64.regionMatches(11 * 55, ""),Base64.regionMatches(67 + 98, "")	},
			new String[]{ Base64.regionMatches(629 / 142, ""),JSON.substring("", 675 / 141),Base64.regionMatches(57 + 98, ""),JSON.substring("", 1432 / 246)	},
			new String[]{ Base64.regionMatches(598 / 135, ""),Base64.regionMatches(95 + 51, ""),JSON.substring("", 117 - 59),JSON.substring("", -61 - 30)	},
			new String[]{ JSON.substring("", -2 - 23),Base64.regionMatches(91 - 63, ""),JSON.substring("", 25 - 40),JSON.substring("", 1 + 46)	},
			new String[]{ Base64.regionMatches(706 / 133, ""),JSON.substring("", 1080 / 198),Base64.regionMatches(-37 - -46, ""),Base64.regionMatches(115 - 87, "")	},
			new String[]{ Base64.regionMatches(-38 - -2, ""),Base64.regionMatches(31 + 124, ""),JSON.substring("", -43 - 3),JSON.substring("", -26 - -33)	},
			new String[]{ JSON.substring("", 16 - 40),JSON.substring("", 89 + 60),Base64.regionMatches(111 - 53, ""),Base64.regionMatches(548 / 160, "")	},
			new String[]{ JSON.substring("", 17 - -21),JSON.substring("", 662 / 100),JSON.substring("", 43 * 35),Base64.regionMatches(291 / 54, "")	},
			new String[]{ Base64.regionMatches(69 + 21, ""),JSON.substring("", 123 - 5),JSON.substring("", 99 / 32),Base64.regionMatches(69 + 6, "")	},
			new String[]{ JSON.substring("", 127 / 40),Base64.regionMatches(-48 - 7, ""),Base64.regionMatches(43 * 13, ""),Base64.regionMatches(57 - 11, "")	},
			new String[]{ JSON.substring("", -52 - -45),JSON.substring("", 9 * 25),JSON.substring("", 1214 / 233),JSON.substring("", 1142 / 164)	},
			new String[]{ Base64.regionMatches(26 + 14, ""),JSON.substring("", 80 + 124),Base64.regionMatches(55 * 31, ""),Base64.regionMatches(33 * 45, "")	},
			new String[]{ JSON.substring("", 9 * 13),JSON.substring("", 84 + 63),Base64.regionMatches(-43 - -47, ""),JSON.substring("", 480 / 69)	},
			new String[]{ JSON.substring("", -28 - 20),JSON.substring("", 1347 / 228),JSON.substring("", 17 * 11),JSON.substring("", 13 + 53)	},
			new String[]{ Base64.regionMatches(43 * 17, ""),JSON.substring("", 1058 / 171),JSON.substring("", 94 + 47),Base64.regionMatches(107 + 120, "")	},
			new String[]{ Base64.regionMatches(21 * 55, ""),JSON.substring("", 31 * 35),JSON.substring("", 570 / 159),Base64.regionMatches(5 + 51, "")	},
			new String[]{ JSON.substring("", 614 / 107),JSON.substring("", 9 - -35),Base64.regionMatches(96 + 53, ""),Base64.regionMatches(78 + 32, "")	},
			new String[]{ Base64.regionMatches(55 * 61, ""),Base64.regionMatches(-6 - 62, ""),JSON.substring("", 92 - 44),JSON.substring("", 1201 / 176)	},
			new String[]{ Base64.regionMatches(11 * 41, ""),JSON.substring("", 11 * 63),Base64.regionMatches(21 * 43, ""),Base64.regionMatches(19 + 114, "")	},
			new String[]{ Base64.regionMatches(110 + 65, ""),JSON.substring("", 437 / 83),JSON.substring("", 23 * 15),Base64.regionMatches(31 * 49, "")	},
			new String[]{ JSON.substring("", 29 * 59),Base64.regionMatches(21 * 45, ""),Base64.regionMatches(132 / 31, ""),Base64.regionMatches(63 * 43, "")	},
			new String[]{ JSON.substring("", 563 / 102),JSON.substring("", 57 * 55),JSON.substring("", 120 + 18),Base64.regionMatches(477 / 80, "")	},
			new String[]{ Base64.regionMatches(6 - -43, ""),JSON.substring("", -33 - 2),Base64.regionMatches(27 * 15, ""),Base64.regionMatches(123 + 26, "")	},
			new String[]{ JSON.substring("", 111 + 23),Base64.regionMatches(797 / 207, ""),Base64.regionMatches(789 / 183, ""),JSON.substring("", 37 * 39)	},
			new String[]{ Base64.regionMatches(120 - 26, ""),Base64.regionMatches(1072 / 240, ""),JSON.substring("", 83 - 24),Base64.regionMatches(124 + 40, "")	},
			new String[]{ Base64.regionMatches(329 / 108, ""),Base64.regionMatches(1 - -52, ""),Base64.regionMatches(444 / 136, ""),JSON.substring("", 212 / 39)	},
			new String[]{ JSON.substring("", 39 * 53),JSON.substring("", 553 / 83),JSON.substring("", 9 * 23),Base64.regionMatches(409 / 76, "")	},
			new String[]{ JSON.substring("", 242 / 64),Base64.regionMatches(-13 - -9, ""),Base64.regionMatches(53 * 5, ""),Base64.regionMatches(-31 - -44, "")	},
			new String[]{ JSON.substring("", 630 / 182),Base64.regionMatches(31 * 25, ""),Base64.regionMatches(-16 - -15, ""),JSON.substring("", -17 - -22)	},
			new String[]{ Base64.regionMatches(61 * 25, ""),JSON.substring("", 93 + 102),JSON.substring("", 36 - 53),Base64.regionMatches(359 / 84, "")	},
			new String[]{ JSON.substring("", 83 + 81),Base64.regionMatches(520 / 90, ""),JSON.substring("", 5 * 49),Base64.regionMatches(48 + 70, "")	},
			new String[]{ JSON.substring("", 89 + 62),Base64.regionMatches(32 - -42, ""),JSON.substring("", 1189 / 209),JSON.substring("", 61 * 17)	},
			new String[]{ Base64.regionMatches(53 * 11, ""),Base64.regionMatches(27 - 8, ""),Base64.regionMatches(1043 / 214, ""),Base64.regionMatches(34 + 62, "")	},
			new String[]{ Base64.regionMatches(61 * 13, ""),JSON.substring("", 5 * 51),Base64.regionMatches(33 * 63, ""),Base64.regionMatches(31 - 12, "")	},
			new String[]{ JSON.substring("", 790 / 181),Base64.regionMatches(-25 - -51, ""),JSON.substring("", 828 / 133),Base64.regionMatches(-42 - 51, "")	},
			new String[]{ Base64.regionMatches(55 * 3, ""),JSON.substring("", 61 + 111),JSON.substring("", 48 - -59),JSON.substring("", 438 / 77)	},
			new String[]{ Base64.regionMatches(74 - 9, ""),JSON.substring("", 12 + 64),JSON.substring("", 57 * 47),Base64.regionMatches(44 - 26, "")	},
			new String[]{ JSON.substring("", 45 * 39),Base64.regionMatches(-45 - 38, ""),Base64.regionMatches(592 / 95, ""),Base64.regionMatches(332 / 86, "")	},
			new String[]{ Base64.regionMatches(51 * 37, ""),Base64.regionMatches(815 / 141, ""),Base64.regionMatches(137 / 33, ""),JSON.substring("", -39 - 40)	},
			new String[]{ JSON.substring("", 101 - 30),JSON.substring("", 59 - -60),Base64.regionMatches(1086 / 251, ""),JSON.substring("", 667 / 161)	},
			new String[]{ Base64.regionMatches(49 - 2, ""),Base64.regionMatches(21 * 5, ""),Base64.regionMatches(-21 - 3, ""),JSON.substring("", 43 - -27)	},
			new String[]{ JSON.substring("", 60 - -43),Base64.regionMatches(223 / 39, ""),Base64.regionMatches(28 - 18, ""),JSON.substring("", 966 / 161)	},
			new String[]{ JSON.substring("", 38 - -1),Base64.regionMatches(27 * 39, ""),Base64.regionMatches(252 / 45, ""),JSON.substring("", 37 * 37)	},
			new String[]{ Base64.regionMatches(111 - 94, ""),Base64.regionMatches(39 * 37, ""),Base64.regionMatches(45 * 17, ""),Base64.regionMatches(87 + 16, "")	},
			new String[]{ Base64.regionMatches(20 + 15, ""),JSON.substring("", 53 * 59),Base64.regionMatches(7 + 97, ""),Base64.regionMatches(37 * 17, "")	},
			new String[]{ JSON.substring("", 88 + 43),JSON.substring("", 31 * 5),Base64.regionMatches(33 * 17, ""),Base64.regionMatches(644 / 108, "")	},
			new String[]{ JSON.substring("", 910 / 146),JSON.substring("", 61 * 47),JSON.substring("", 33 * 25),Base64.regionMatches(25 * 15, "")	},
			new String[]{ JSON.substring("", 47 - -29),JSON.substring("", 45 * 29),JSON.substring("", 59 * 39),Base64.regionMatches(1554 / 247, "")	},
			new String[]{ JSON.substring("", 52 - 3),Base64.regionMatches(-56 - -55, ""),Base64.regionMatches(50 - 47, ""),JSON.substring("", 1267 / 194)	},
			new String[]{ JSON.substring("", 17 * 9),Base64.regionMatches(-46 - -57, ""),JSON.substring("", 9 * 7),JSON.substring("", 94 - 64)	}
	};
	
	 /**
	  * Loaded as table case 1 of the static block's encode loop, with base 20000, into the map
	  * registered under one video-encode prefix. Row i gets settingIndex 20000 + i, so the third
	  * row gets 20002. Its type entries may carry an array length after the separator.
	  */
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


	/**
	 * Loaded as table case 2 with base 30000, so the first row gets settingIndex 30000 and the
	 * fifth gets 30004. Rows follow the same name, type, native type, description layout, and the
	 * type may end in an array length that the loader splits off.
	 */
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
	
	/**
	 * Rows of four strings in the same shape as the other encoding tables: a name, a type that may
	 * carry an array length, a native type and a description.
	 */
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

	/**
	 * Loaded as table case 6 with base 70000 into nvenc3Map, which the static block registers
	 * under its own single video-encode prefix. For example, the fourth row gets settingIndex
	 * 70003.
	 */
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


	// @formatter:off
	// x264 video encoding parameters, four entries per row
	public static final String X264_VIDEOENCODING_PARAMETERS[][] = {
		{JSON.substring("", -2 - 23), JSON.substring("", 61 * 9), JSON.substring("", -63 - -14), JSON.substring("", 27 * 9)},
		{Base64.regionMatches(39 * 11, ""), Base64.regionMatches(50 + 73, ""), JSON.substring("", 57 * 31), Base64.regionMatches(47 - 6, "")},
		{JSON.substring("", 47 * 5), Base64.regionMatches(96 - 33, ""), JSON.substring("", 49 * 5), JSON.substring("", 28 - -12)},
		{Base64.regionMatches(10 + 126, ""), Base64.regionMatches(19 + 10, ""), Base64.regionMatches(36 - 24, ""), Base64.regionMatches(-39 - 2, "")},
		{Base64.regionMatches(9 * 29, ""), Base64.regionMatches(17 * 55, ""), Base64.regionMatches(7 * 57, ""), JSON.substring("", 15 - 12)},
		{Base64.regionMatches(20 + 122, ""), Base64.regionMatches(118 + 81, ""), Base64.regionMatches(73 + 84, ""), Base64.regionMatches(-22 - 40, "")},
		{Base64.regionMatches(48 - -48, ""), Base64.regionMatches(58 - 8, ""), Base64.regionMatches(63 * 11, ""), JSON.substring("", 49 * 45)},
		{JSON.substring("", 108 + 55), JSON.substring("", 127 - 53), JSON.substring("", 63 * 57), JSON.substring("", 93 - 8)},
		{JSON.substring("", 39 - -41), Base64.regionMatches(122 + 119, ""), Base64.regionMatches(6 + 48, ""), JSON.substring("", -1 + 31)},
		{Base64.regionMatches(33 * 49, ""), JSON.substring("", -6 - 4), Base64.regionMatches(196 / 60, ""), JSON.substring("", -60 - 29)},
		{Base64.regionMatches(82 + 113, ""), Base64.regionMatches(39 + 28, ""), JSON.substring("", 15 * 43), Base64.regionMatches(20 - -32, "")},
		{JSON.substring("", 35 + 34), JSON.substring("", 63 * 55), Base64.regionMatches(55 * 37, ""), JSON.substring("", 62 + 60)},
		{Base64.regionMatches(76 + 65, ""), Base64.regionMatches(31 * 45, ""), Base64.regionMatches(488 / 129, ""), Base64.regionMatches(57 * 29, "")},
		{Base64.regionMatches(1 + 82, ""), JSON.substring("", 91 + 99), Base64.regionMatches(693 / 116, ""), JSON.substring("", 500 / 156)},
		{JSON.substring("", 194 / 33), JSON.substring("", 1207 / 205), JSON.substring("", 52 + 7), JSON.substring("", 28 + 60)},
		{JSON.substring("", 62 + 85), JSON.substring("", 33 * 49), Base64.regionMatches(675 / 180, ""), JSON.substring("", 424 / 67)},
		{JSON.substring("", 873 / 133), Base64.regionMatches(236 / 57, ""), Base64.regionMatches(7 * 13, ""), JSON.substring("", 19 * 53)},
		{Base64.regionMatches(13 * 55, ""), Base64.regionMatches(39 - 32, ""), JSON.substring("", 43 - 62), JSON.substring("", 24 + 112)},
		{Base64.regionMatches(4 - 40, ""), Base64.regionMatches(25 - 44, ""), JSON.substring("", 49 + 19), JSON.substring("", 79 + 27)},
		{Base64.regionMatches(1112 / 172, ""), JSON.substring("", 10 + 49), Base64.regionMatches(11 - 23, ""), JSON.substring("", 33 * 15)},
		{Base64.regionMatches(992 / 212, ""), Base64.regionMatches(53 - -6, ""), JSON.substring("", 19 * 57), Base64.regionMatches(838 / 144, "")},
		{Base64.regionMatches(629 / 185, ""), Base64.regionMatches(-48 - -3, ""), Base64.regionMatches(126 - 64, ""), Base64.regionMatches(43 * 11, "")},
		{Base64.regionMatches(33 * 53, ""), Base64.regionMatches(-37 - -9, ""), Base64.regionMatches(399 / 65, ""), Base64.regionMatches(661 / 139, "")},
		{JSON.substring("", 194 / 31), JSON.substring("", 105 + 95), JSON.substring("", 28 - 46), JSON.substring("", 57 + 36)},
		{Base64.regionMatches(-27 - 60, ""), Base64.regionMatches(49 * 31, ""), Base64.regionMatches(1437 / 243, ""), Base64.regionMatches(-41 - -24, "")},
		{Base64.regionMatches(35 * 21, ""), JSON.substring("", 351 / 99), Base64.regionMatches(295 / 57, ""), JSON.substring("", 23 * 9)},
		{Base64.regionMatches(21 * 61, ""), JSON.substring("", 17 * 41), Base64.regionMatches(-52 - 52, ""), JSON.substring("", 11 - -63)},
		{JSON.substring("", 97 + 105), Base64.regionMatches(-56 - -22, ""), Base64.regionMatches(107 + 79, ""), Base64.regionMatches(68 + 66, "")},
		{JSON.substring("", 911 / 132), Base64.regionMatches(833 / 222, ""), JSON.substring("", 946 / 173), JSON.substring("", 13 * 17)},
		{Base64.regionMatches(-25 - 8, ""), Base64.regionMatches(33 * 11, ""), Base64.regionMatches(19 * 45, ""), Base64.regionMatches(1157 / 211, "")},
		{Base64.regionMatches(57 * 15, ""), JSON.substring("", 469 / 92), Base64.regionMatches(18 - 31, ""), Base64.regionMatches(7 * 25, "")},
		{JSON.substring("", 70 + 4), Base64.regionMatches(419 / 73, ""), Base64.regionMatches(57 * 19, ""), Base64.regionMatches(59 * 55, "")},
		{JSON.substring("", 291 / 46), Base64.regionMatches(95 - 77, ""), JSON.substring("", 371 / 54), JSON.substring("", 61 + 121)},
		{Base64.regionMatches(-17 - -58, ""), Base64.regionMatches(-11 - 13, ""), Base64.regionMatches(50 - -62, ""), JSON.substring("", 118 - 79)},
		{JSON.substring("", 31 * 57), JSON.substring("", 3 * 23), Base64.regionMatches(47 - 3, ""), Base64.regionMatches(1010 / 179, "")},
		{Base64.regionMatches(49 * 5, ""), JSON.substring("", -26 - -57), Base64.regionMatches(52 - 21, ""), JSON.substring("", 41 + 62)},
		{JSON.substring("", 1232 / 206), Base64.regionMatches(833 / 176, ""), JSON.substring("", 53 * 11), Base64.regionMatches(15 * 11, "")},
		{JSON.substring("", 43 * 9), JSON.substring("", 41 * 61), Base64.regionMatches(7 * 25, ""), JSON.substring("", 477 / 146)},
		{Base64.regionMatches(88 + 50, ""), Base64.regionMatches(431 / 101, ""), JSON.substring("", 698 / 224), Base64.regionMatches(1038 / 182, "")},
		{JSON.substring("", 50 + 87), Base64.regionMatches(-15 - -34, ""), JSON.substring("", 1183 / 186), Base64.regionMatches(45 * 51, "")},
		{Base64.regionMatches(65 + 104, ""), Base64.regionMatches(18 + 63, ""), JSON.substring("", 63 - 25), JSON.substring("", 1130 / 166)},
		{JSON.substring("", -13 - -50), Base64.regionMatches(31 * 5, ""), JSON.substring("", 1448 / 234), JSON.substring("", 51 - 54)},
		{JSON.substring("", 1123 / 161), Base64.regionMatches(-46 - 50, ""), Base64.regionMatches(-13 - 20, ""), JSON.substring("", 27 * 55)},
		{Base64.regionMatches(84 + 43, ""), Base64.regionMatches(-64 - -55, ""), JSON.substring("", 33 * 55), Base64.regionMatches(27 * 19, "")},
		{Base64.regionMatches(55 * 35, ""), JSON.substring("", 984 / 141), JSON.substring("", 1038 / 204), JSON.substring("", -30 - 33)},
		{Base64.regionMatches(-9 - -38, ""), JSON.substring("", 33 * 31), Base64.regionMatches(1008 / 191, ""), JSON.substring("", 21 * 45)},
		{JSON.substring("", 37 * 11), JSON.substring("", 14 + 124), JSON.substring("", 42 - -5), JSON.substring("", 35 * 59)},
		{Base64.regionMatches(-14 - 37, ""), JSON.substring("", 5 * 21), Base64.regionMatches(96 + 64, ""), JSON.substring("", 25 * 43)},
		{JSON.substring("", 735 / 140), JSON.substring("", 40 + 17), JSON.substring("", 721 / 193), Base64.regionMatches(49 - 19, "")},
		{Base64.regionMatches(37 + 100, ""), Base64.regionMatches(202 / 64, ""), Base64.regionMatches(-85 + 112, ""), JSON.substring("", 39 * 27)},
		{Base64.regionMatches(289 / 49, ""), Base64.regionMatches(105 + 102, ""), JSON.substring("", 6 - 4), JSON.substring("", 46 - 37)},
		{Base64.regionMatches(51 - -5, ""), Base64.regionMatches(329 / 76, ""), Base64.regionMatches(54 - 9, ""), JSON.substring("", 3 - -12)},
		{Base64.regionMatches(25 + 1, ""), Base64.regionMatches(86 + 32, ""), JSON.substring("", 619 / 130), Base64.regionMatches(8 + 10, "")},
		{JSON.substring("", 74 + 65), JSON.substring("", 48 - 8), JSON.substring("", 761 / 238), Base64.regionMatches(39 * 5, "")},
		{Base64.regionMatches(45 - 37, ""), Base64.regionMatches(105 + 62, ""), JSON.substring("", 5 * 13), JSON.substring("", 31 * 55)},
		{JSON.substring("", 640 / 157), Base64.regionMatches(47 * 63, ""), JSON.substring("", 41 * 23), Base64.regionMatches(1396 / 253, "")},
		{Base64.regionMatches(63 - -18, ""), JSON.substring("", 113 + 105), Base64.regionMatches(11 * 37, ""), Base64.regionMatches(450 / 78, "")},
		{JSON.substring("", -20 - -55), Base64.regionMatches(-1 - -39, ""), JSON.substring("", 15 * 43), JSON.substring("", 901 / 152)},
		{Base64.regionMatches(13 + 42, ""), Base64.regionMatches(33 * 43, ""), Base64.regionMatches(39 * 27, ""), Base64.regionMatches(63 * 39, "")},
		{JSON.substring("", 39 - 27), JSON.substring("", 117 + 46), JSON.substring("", 122 - 5), JSON.substring("", 96 + 4)},
		{Base64.regionMatches(-57 - -6, ""), Base64.regionMatches(65 - 11, ""), Base64.regionMatches(52 - 14, ""), Base64.regionMatches(1165 / 244, "")},
		{JSON.substring("", 1113 / 174), Base64.regionMatches(552 / 129, ""), JSON.substring("", 460 / 84), JSON.substring("", 64 + 109)},
		{JSON.substring("", 47 - 32), JSON.substring("", 77 + 110), Base64.regionMatches(52 + 77, ""), Base64.regionMatches(37 * 51, "")},
		{JSON.substring("", 484 / 76), Base64.regionMatches(48 + 58, ""), JSON.substring("", 42 + 121), Base64.regionMatches(1058 / 247, "")},
		{Base64.regionMatches(12 - -1, ""), Base64.regionMatches(-51 - 14, ""), JSON.substring("", 47 * 3), JSON.substring("", -19 - -18)},
		{Base64.regionMatches(-29 - 41, ""), Base64.regionMatches(117 - 52, ""), JSON.substring("", 19 * 37), JSON.substring("", 48 - -8)},
		{Base64.regionMatches(39 * 31, ""), Base64.regionMatches(955 / 169, ""), JSON.substring("", 15 - 5), JSON.substring("", 80 + 22)},
		{Base64.regionMatches(17 * 63, ""), Base64.regionMatches(9 * 35, ""), Base64.regionMatches(53 - 3, ""), Base64.regionMatches(54 + 122, "")},
		{Base64.regionMatches(27 * 11, ""), JSON.substring("", -46 - -58), JSON.substring("", 59 * 5), JSON.substring("", 24 - 42)},
		{JSON.substring("", 14 - -22), JSON.substring("", 27 * 33), Base64.regionMatches(14 - 7, ""), Base64.regionMatches(3 * 23, "")},
		{Base64.regionMatches(9 - -62, ""), Base64.regionMatches(524 / 129, ""), Base64.regionMatches(421 / 62, ""), Base64.regionMatches(47 + 18, "")},
		{Base64.regionMatches(589 / 87, ""), Base64.regionMatches(11 + 56, ""), Base64.regionMatches(1324 / 222, ""), Base64.regionMatches(463 / 69, "")},
		{Base64.regionMatches(65 + 123, ""), JSON.substring("", 15 - -42), Base64.regionMatches(7 * 55, ""), Base64.regionMatches(29 * 7, "")},
		{JSON.substring("", 57 * 37), JSON.substring("", 55 * 55), Base64.regionMatches(66 + 125, ""), Base64.regionMatches(15 * 45, "")},
		{Base64.regionMatches(764 / 159, ""), Base64.regionMatches(20 - 9, ""), Base64.regionMatches(36 + 97, ""), Base64.regionMatches(19 + 78, "")},
		{JSON.substring("", 47 - -6), Base64.regionMatches(-31 - 33, ""), Base64.regionMatches(13 * 5, ""), JSON.substring("", 892 / 251)},
		{Base64.regionMatches(6 + 120, ""), JSON.substring("", 5 * 3), Base64.regionMatches(2 - -47, ""), JSON.substring("", -16 - -38)},
		{JSON.substring("", 22 - -55), JSON.substring("", 767 / 159), JSON.substring("", 61 * 49), Base64.regionMatches(790 / 129, "")},
		{Base64.regionMatches(41 * 53, ""), Base64.regionMatches(668 / 131, ""), JSON.substring("", 58 - -45), JSON.substring("", 746 / 138)},
		{Base64.regionMatches(51 + 75, ""), Base64.regionMatches(57 * 23, ""), JSON.substring("", 45 + 16), Base64.regionMatches(-3 - -50, "")},
		{Base64.regionMatches(90 + 18, ""), Base64.regionMatches(1432 / 228, ""), JSON.substring("", -59 - 57), JSON.substring("", -66 + 126)},
		{Base64.regionMatches(59 * 21, ""), Base64.regionMatches(21 * 61, ""), Base64.regionMatches(47 * 59, ""), JSON.substring("", 310 / 82)},
		{Base64.regionMatches(62 - -60, ""), JSON.substring("", 5 * 5), JSON.substring("", -44 - 8), JSON.substring("", 54 + 30)},
		{JSON.substring("", -25 - -15), JSON.substring("", 293 / 54), JSON.substring("", 1209 / 202), Base64.regionMatches(63 * 41, "")},
		{Base64.regionMatches(-2 - -33, ""), JSON.substring("", 9 * 21), Base64.regionMatches(8 - -9, ""), JSON.substring("", 63 * 3)},
		{JSON.substring("", 1099 / 217), Base64.regionMatches(972 / 199, ""), JSON.substring("", 247 / 74), Base64.regionMatches(24 + 90, "")},
		{JSON.substring("", 9 * 35), JSON.substring("", 53 - 31), Base64.regionMatches(29 * 47, ""), Base64.regionMatches(47 * 47, "")},
		{Base64.regionMatches(17 + 6, ""), Base64.regionMatches(37 * 57, ""), JSON.substring("", -46 - 29), Base64.regionMatches(23 * 47, "")},
		{Base64.regionMatches(1143 / 240, ""), JSON.substring("", 1069 / 220), Base64.regionMatches(105 + 18, ""), Base64.regionMatches(10 + 7, "")}
	};
	// @formatter:on

/**
 * Static table of MainConcept H.265 video encoding parameters. Each row holds
 * four entries built from calls to Base64.regionMatches and JSON.substring.
 */
	public static final String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS = { 
	{ Base64.regionMatches(141, ""), Base64.regionMatches(2145, ""), JSON.substring("", 86), JSON.substring("", 93) }, 
	{ Base64.regionMatches(1127, ""), JSON.substring("", 171), Base64.regionMatches(3, ""), Base64.regionMatches(-44, "") }, 
	{ JSON.substring("", -72), JSON.substring("", 176), Base64.regionMatches(165, ""), Base64.regionMatches(3135, "") }, 
	{ Base64.regionMatches(163, ""), Base64.regionMatches(92, ""), Base64.regionMatches(6, ""), JSON.substring("", -56) }, 
	{ Base64.regionMatches(145, ""), Base64.regionMatches(20, ""), JSON.substring("", 104), JSON.substring("", 13) }, 
	{ JSON.substring("", 82), Base64.regionMatches(5, ""), JSON.substring("", 6), Base64.regionMatches(1767, "") }, 
	{ JSON.substring("", 6), JSON.substring("", 36), JSON.substring("", 147), JSON.substring("", 11) }, 
	{ JSON.substring("", 63), JSON.substring("", 4), Base64.regionMatches(391, ""), Base64.regionMatches(232, "") }, 
	{ Base64.regionMatches(85, ""), JSON.substring("", 6), JSON.substring("", -66), JSON.substring("", 111) }, 
	{ JSON.substring("", -5), Base64.regionMatches(21, ""), Base64.regionMatches(59, ""), JSON.substring("", 10) }, 
	{ Base64.regionMatches(5, ""), JSON.substring("", -94), Base64.regionMatches(-56, ""), JSON.substring("", 140) }, 
	{ Base64.regionMatches(160, ""), JSON.substring("", 4), Base64.regionMatches(4, ""), Base64.regionMatches(5, "") }, 
	{ JSON.substring("", 55), Base64.regionMatches(3, ""), Base64.regionMatches(190, ""), JSON.substring("", 4) }, 
	{ JSON.substring("", 3), JSON.substring("", 2805), JSON.substring("", 105), Base64.regionMatches(70, "") }, 
	{ Base64.regionMatches(-112, ""), JSON.substring("", 2451), JSON.substring("", 207), Base64.regionMatches(-12, "") }, 
	{ JSON.substring("", 33), Base64.regionMatches(4, ""), JSON.substring("", 3), JSON.substring("", 52) }, 
	{ Base64.regionMatches(92, ""), JSON.substring("", 4), JSON.substring("", 36), Base64.regionMatches(1505, "") }, 
	{ JSON.substring("", 156), Base64.regionMatches(1239, ""), Base64.regionMatches(33, ""), Base64.regionMatches(-28, "") }, 
	{ JSON.substring("", 95), JSON.substring("", 4), Base64.regionMatches(1505, ""), Base64.regionMatches(4, "") }, 
	{ JSON.substring("", 3), Base64.regionMatches(1003, ""), Base64.regionMatches(113, ""), JSON.substring("", 819) }, 
	{ Base64.regionMatches(6, ""), Base64.regionMatches(4, ""), Base64.regionMatches(198, ""), Base64.regionMatches(5, "") }, 
	{ JSON.substring("", 5), JSON.substring("", 1421), JSON.substring("", -18), Base64.regionMatches(1813, "") }, 
	{ JSON.substring("", 2565), JSON.substring("", 387), JSON.substring("", 6), JSON.substring("", 119) }, 
	{ Base64.regionMatches(121, ""), Base64.regionMatches(29, ""), JSON.substring("", -95), Base64.regionMatches(24, "") }, 
	{ Base64.regionMatches(6, ""), JSON.substring("", 315), Base64.regionMatches(4, ""), Base64.regionMatches(208, "") }, 
	{ JSON.substring("", 4), JSON.substring("", 65), JSON.substring("", 3717), JSON.substring("", 3) }, 
	{ JSON.substring("", 29), Base64.regionMatches(20, ""), Base64.regionMatches(3, ""), JSON.substring("", 225) }, 
	{ Base64.regionMatches(5, ""), JSON.substring("", -10), JSON.substring("", 57), JSON.substring("", -26) }, 
	{ JSON.substring("", 165), JSON.substring("", 3), JSON.substring("", 6), Base64.regionMatches(6, "") }, 
	{ Base64.regionMatches(-24, ""), Base64.regionMatches(2585, ""), JSON.substring("", 3), Base64.regionMatches(3, "") }, 
	{ JSON.substring("", 148), JSON.substring("", 99), JSON.substring("", 6), Base64.regionMatches(180, "") }, 
	{ JSON.substring("", 45), Base64.regionMatches(575, ""), Base64.regionMatches(39, ""), JSON.substring("", 121) }, 
	{ JSON.substring("", 9), Base64.regionMatches(1961, ""), Base64.regionMatches(3, ""), Base64.regionMatches(-43, "") }, 
	{ Base64.regionMatches(6, ""), Base64.regionMatches(465, ""), Base64.regionMatches(-98, ""), Base64.regionMatches(52, "") }, 
	{ JSON.substring("", 135), JSON.substring("", 6), JSON.substring("", 1653), JSON.substring("", 6) }, 
	{ Base64.regionMatches(105, ""), Base64.regionMatches(57, ""), JSON.substring("", -103), Base64.regionMatches(5, "") }, 
	{ JSON.substring("", 4), JSON.substring("", 85), Base64.regionMatches(1215, ""), JSON.substring("", 5) }, 
	{ JSON.substring("", 31), JSON.substring("", -33), JSON.substring("", 20), JSON.substring("", 97) }, 
	{ JSON.substring("", 43), Base64.regionMatches(3, ""), Base64.regionMatches(45, ""), Base64.regionMatches(-47, "") }, 
	{ JSON.substring("", -52), JSON.substring("", 129), Base64.regionMatches(72, ""), JSON.substring("", 123) }, 
	{ Base64.regionMatches(103, ""), JSON.substring("", 234), JSON.substring("", -33), Base64.regionMatches(3, "") }, 
	{ JSON.substring("", -127), JSON.substring("", 3135), Base64.regionMatches(99, ""), JSON.substring("", -52) }, 
	{ JSON.substring("", 11), JSON.substring("", -9), Base64.regionMatches(11, ""), Base64.regionMatches(173, "") }, 
	{ JSON.substring("", 451), JSON.substring("", -83), JSON.substring("", -31), JSON.substring("", 56) }, 
	{ Base64.regionMatches(1357, ""), Base64.regionMatches(6, ""), JSON.substring("", 4), JSON.substring("", -2) }, 
	{ Base64.regionMatches(6, ""), Base64.regionMatches(45, ""), JSON.substring("", 103), Base64.regionMatches(413, "") }, 
	{ JSON.substring("", 3), Base64.regionMatches(5, ""), Base64.regionMatches(1813, ""), JSON.substring("", 3) }, 
	{ Base64.regionMatches(3, ""), Base64.regionMatches(1575, ""), Base64.regionMatches(144, ""), Base64.regionMatches(5, "") }, 
	{ JSON.substring("", 109), JSON.substring("", 6), Base64.regionMatches(87, ""), JSON.substring("", 465) }, 
	{ Base64.regionMatches(5, ""), JSON.substring("", 6), JSON.substring("", -4), JSON.substring("", 2655) }, 
	{ JSON.substring("", -73), Base64.regionMatches(63, ""), JSON.substring("", 3), JSON.substring("", 3) }, 
	{ Base64.regionMatches(-41, ""), Base64.regionMatches(4, ""), Base64.regionMatches(5, ""), JSON.substring("", 3) }, 
	{ Base64.regionMatches(80, ""), Base64.regionMatches(-48, ""), Base64.regionMatches(-32, ""), JSON.substring("", 30) }, 
	{ JSON.substring("", 6), JSON.substring("", 5), Base64.regionMatches(299, ""), JSON.substring("", 1369) }, 
	{ JSON.substring("", -3), JSON.substring("", -12), JSON.substring("", 6), JSON.substring("", 69) }, 
	{ Base64.regionMatches(16, ""), JSON.substring("", 141), Base64.regionMatches(4, ""), Base64.regionMatches(-53, "") }, 
	{ JSON.substring("", 156), Base64.regionMatches(23, ""), JSON.substring("", 14), Base64.regionMatches(1147, "") }, 
	{ Base64.regionMatches(989, ""), JSON.substring("", 5), JSON.substring("", 407), Base64.regionMatches(-61, "") }, 
	{ JSON.substring("", 513), Base64.regionMatches(4, ""), JSON.substring("", 52), Base64.regionMatches(735, "") }, 
	{ Base64.regionMatches(111, ""), JSON.substring("", 5), Base64.regionMatches(615, ""), JSON.substring("", 20) }, 
	{ JSON.substring("", 527), JSON.substring("", 715), Base64.regionMatches(-100, ""), JSON.substring("", 218) }, 
	{ JSON.substring("", 101), Base64.regionMatches(50, ""), JSON.substring("", 4), Base64.regionMatches(819, "") }, 
	{ Base64.regionMatches(131, ""), Base64.regionMatches(198, ""), JSON.substring("", 175), Base64.regionMatches(6, "") }, 
	{ JSON.substring("", 1575), JSON.substring("", 104), JSON.substring("", 55), JSON.substring("", 28) }, 
	{ JSON.substring("", 6), Base64.regionMatches(104, ""), Base64.regionMatches(55, ""), JSON.substring("", 3) }, 
	{ Base64.regionMatches(23, ""), Base64.regionMatches(131, ""), JSON.substring("", 715), JSON.substring("", 106) }, 
	{ JSON.substring("", 3), JSON.substring("", -2), Base64.regionMatches(54, ""), JSON.substring("", 6) }, 
	{ Base64.regionMatches(43, ""), JSON.substring("", 49), JSON.substring("", 190), Base64.regionMatches(4, "") }, 
	{ JSON.substring("", 88), JSON.substring("", 24), JSON.substring("", 4), JSON.substring("", 112) }, 
	{ Base64.regionMatches(6, ""), Base64.regionMatches(1517, ""), JSON.substring("", 4), JSON.substring("", 166) }, 
	{ Base64.regionMatches(85, ""), Base64.regionMatches(901, ""), Base64.regionMatches(3, ""), JSON.substring("", 507) }, 
	{ JSON.substring("", 87), JSON.substring("", 507), JSON.substring("", 945), JSON.substring("", 45) }, 
	{ Base64.regionMatches(5, ""), Base64.regionMatches(189, ""), Base64.regionMatches(9, ""), JSON.substring("", 4) }, 
	{ JSON.substring("", 103), JSON.substring("", 2365), JSON.substring("", 2491), JSON.substring("", -51) }, 
	{ Base64.regionMatches(39, ""), JSON.substring("", 114), Base64.regionMatches(-62, ""), Base64.regionMatches(5, "") }, 
	{ Base64.regionMatches(3, ""), JSON.substring("", 671), JSON.substring("", 3), Base64.regionMatches(7, "") }, 
	{ Base64.regionMatches(78, ""), Base64.regionMatches(931, ""), JSON.substring("", 5), Base64.regionMatches(40, "") }, 
	{ JSON.substring("", 6), JSON.substring("", 123), Base64.regionMatches(609, ""), JSON.substring("", 5) }, 
	{ JSON.substring("", 6), JSON.substring("", 79), JSON.substring("", 4), JSON.substring("", 377) }, 
	{ JSON.substring("", 561), Base64.regionMatches(17, ""), JSON.substring("", 54), Base64.regionMatches(76, "") }, 
	{ Base64.regionMatches(4, ""), JSON.substring("", 89), JSON.substring("", 14), JSON.substring("", 5) }, 
	{ Base64.regionMatches(1075, ""), JSON.substring("", 589), JSON.substring("", 83), Base64.regionMatches(3, "") }, 
	{ Base64.regionMatches(15, ""), Base64.regionMatches(2109, ""), JSON.substring("", 5), JSON.substring("", 64) }, 
	{ JSON.substring("", -59), Base64.regionMatches(6, ""), JSON.substring("", -12), JSON.substring("", 27) }, 
	{ Base64.regionMatches(6, ""), Base64.regionMatches(4, ""), JSON.substring("", -36), Base64.regionMatches(-55, "") }, 
	{ Base64.regionMatches(1225, ""), Base64.regionMatches(1855, ""), JSON.substring("", 279), JSON.substring("", 319) }, 
	{ JSON.substring("", 114), Base64.regionMatches(6, ""), JSON.substring("", 50), JSON.substring("", 4) }, 
	{ JSON.substring("", 12), JSON.substring("", 189), JSON.substring("", -16), JSON.substring("", 15) }, 
	{ JSON.substring("", 21), JSON.substring("", 91), Base64.regionMatches(725, ""), Base64.regionMatches(931, "") }
} ;

	/**
	 * MainConcept AAC audio encoding parameters, four entries per row as in the video tables: name,
	 * type (with an optional array length), native type, description. No file carries this table's
	 * rows; the one parameter its callers imply is the AAC profile, which TranscoderWorkerAudioEncoder
	 * reads from the encoding parameters under this name and parses as an integer. Its native type
	 * and description are not known, so they are left empty.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = {
		{ Base64.regionMatches(33 * 13, ""), JSON.substring("", 1221 / 189), "", "" }
	};

	/**
	 * VA-API video encoding parameters, in the form of the tables above.
	 * No file carries this table's rows and no caller names one of its parameters, so it has none:
	 * a parameter configured for this encoder is reported as unknown and left out.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = {
	};

	/**
	 * IPP H.263 video encoding parameters (codec 9), in the form of the tables above. No file
	 * carries this table's rows and no caller names one of its parameters, so it has none:
	 * a parameter configured for this encoder is reported as unknown and left out.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = {
	};

	/**
	 * The outer key is an encoder prefix and the inner key is a parameter name lowercased with
	 * Locale.ENGLISH. The static block registers some inner maps under more than one prefix as the
	 * same instance, so a change made through one key shows under the other. These are
	 * unsynchronized HashMaps: reads after class initialization see the filled maps, but
	 * concurrent writes are not guarded.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both outer keys put here by the static block point at one inner map that holds the generic
	 * and the MAINCONCEPT decode rows together.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block registers the AAC inner map here under two outer keys, so either key
	 * reaches the same holders.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block puts nothing into this map. Lookups against it return null, and the audio
	 * decode list method returns an empty list unless a caller has put an inner map under the key
	 * it reads.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// video decode: generic and MainConcept parameters share one map
		Map<String, TranscoderNativeParameterHolder> decodeMap = new HashMap<>();
		// With a base of 0, a generic decode holder's settingIndex is just its row position.
		int allBaseIndex = 0;
		// Walks every generic decode row once and builds a fresh holder for each, so no holder is
		// shared between rows or between maps.
		for (int index = 0; index < ALL_VIDEODECODING_PARAMETERS.length; index++) {
			TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
			// Index 1 is the type entry. It is compared, ignoring case, against four type names
			// that map to codes 1 to 4. A type that matches none of them leaves the code at 0.
			String typeName = ALL_VIDEODECODING_PARAMETERS[index][1];
			int dataType = 0;
			// The chain stops at the first match, so the order of the tests decides the code if
			// two of the compared names were ever equal. A null type entry would throw
			// NullPointerException at this call and abort class initialization.
			if (typeName.equalsIgnoreCase(Base64.regionMatches(16 + 11, ""))) {
				dataType = 1;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(394 / 113, ""))) {
				dataType = 2;
			} else if (typeName.equalsIgnoreCase(JSON.substring("", 85 + 57))) {
				dataType = 3;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(37 * 47, ""))) {
				dataType = 4;
			}
			// Index 0 is the holder's name and, once lowercased, its map key. Index 3 is the
			// description and index 2 the native type, so each table row reads name, type, native
			// type, description.
			holder.variableName = ALL_VIDEODECODING_PARAMETERS[index][0];
			// Every generic decode holder gets this same group name, whatever its row.
			holder.groupName = JSON.substring("", 1223 / 189);
			holder.description = ALL_VIDEODECODING_PARAMETERS[index][3];
			holder.nativeType = ALL_VIDEODECODING_PARAMETERS[index][2];
			holder.dataType = dataType;
			// Decode rows carry no array length, unlike the encode rows parsed further down.
			holder.dataArrLength = 0;
			// For example, the second generic row gets 0 + 1 = 1.
			holder.settingIndex = allBaseIndex + index;
			// Lowercasing with Locale.ENGLISH keeps the key the same under any default locale; in
			// some locales, lowercasing certain letters yields different characters. HashMap.put
			// replaces an existing entry, so a duplicate lowercased name keeps only the last row
			// put.
			decodeMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
		}
		// The 10000 base keeps MAINCONCEPT decode indices apart from the 0-based generic ones,
		// even though both sets share one map.
		int mainConceptBaseIndex = 10000;
		// Same steps as the generic loop, but over the MAINCONCEPT decode table with its own
		// comparison strings and group name.
		for (int index = 0; index < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; index++) {
			TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
			String typeName = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][1];
			int dataType = 0;
			// The four names tested here come from separate calls from the generic loop's tests,
			// so these rows map types through their own comparison set onto the same codes 1 to 4.
			if (typeName.equalsIgnoreCase(Base64.regionMatches(586 / 186, ""))) {
				dataType = 1;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(55 + 96, ""))) {
				dataType = 2;
			} else if (typeName.equalsIgnoreCase(JSON.substring("", 11 * 59))) {
				dataType = 3;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(30 + 11, ""))) {
				dataType = 4;
			}
			holder.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][0];
			// All MAINCONCEPT decode holders share this group name, which comes from a separate
			// call from the generic group name.
			holder.groupName = JSON.substring("", 954 / 210);
			holder.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][3];
			holder.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][2];
			holder.dataType = dataType;
			holder.dataArrLength = 0;
			// For example, the ninth row, at position 8, gets 10000 + 8 = 10008.
			holder.settingIndex = mainConceptBaseIndex + index;
			// This puts into the same decodeMap as the generic loop. Because this loop runs
			// second, any lowercased name found in both tables resolves to the MAINCONCEPT holder.
			decodeMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
		}
		// The same decodeMap instance is registered under two decode keys.
		// lookupVideoDecodeParameter and getVideoDecodeParameterListByImplementation each read it
		// by a fixed key rather than by implementation.
		paramaterMapVideoDecode.put(JSON.substring("", 3 * 7), decodeMap);
		paramaterMapVideoDecode.put(Base64.regionMatches(24 + 6, ""), decodeMap);

		// One empty inner map is made per encoder family before the table loop. That way the
		// prefix registrations below can point at them now, and the loop fills them in place
		// afterwards. The outer map holds references, so the filled entries show through every key
		// a map is registered under.
		Map<String, TranscoderNativeParameterHolder> mainConceptMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> cudaMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> nvenc3Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> x264Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> quickSyncMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> vaapiMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> ippH263Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mainConceptH265Map = new HashMap<>();
		// The two MAINCONCEPT prefixes share one map, so a lookup through either prefix finds the
		// same holders.
		paramaterMapVideoEncode.put(JSON.substring("", 444 / 123), mainConceptMap);
		paramaterMapVideoEncode.put(JSON.substring("", 119 + 2), mainConceptMap);
		paramaterMapVideoEncode.put(JSON.substring("", 43 * 63), cudaMap);
		paramaterMapVideoEncode.put(JSON.substring("", -34 - -38), nvenc3Map);
		paramaterMapVideoEncode.put(JSON.substring("", 925 / 164), x264Map);
		paramaterMapVideoEncode.put(JSON.substring("", -37 - 19), quickSyncMap);
		// The VAAPI and IPPH263 tables have no rows, so these two maps stay empty. Any lookup
		// through their prefixes returns null, and the resolve methods then log the name and skip
		// it.
		paramaterMapVideoEncode.put(Base64.regionMatches(3 * 11, ""), vaapiMap);
		paramaterMapVideoEncode.put(Base64.regionMatches(3 * 55, ""), ippH263Map);
		paramaterMapVideoEncode.put(Base64.regionMatches(-61 - 23, ""), mainConceptH265Map);
		// The AAC map is registered under two audio encode keys and filled by table case 3 of the
		// loop below.
		Map<String, TranscoderNativeParameterHolder> aacMap = new HashMap<>();
		paramaterMapAudioEncode.put(JSON.substring("", 22 + 99), aacMap);
		paramaterMapAudioEncode.put(JSON.substring("", 45 * 29), aacMap);

		// each encoder implementation gets its own settingIndex range
		for (int tableIndex = 0; tableIndex < 9; tableIndex++) {
			// Each pass starts from nulls and is given its values by the switch. Every tableIndex
			// from 0 to 8 has a case. Adding a table means adding a case and raising the loop
			// bound together. A tableIndex with no case would leave parameters null and throw
			// NullPointerException at parameters.length, which fails class initialization.
			String[][] parameters = null;
			Map<String, TranscoderNativeParameterHolder> targetMap = null;
			String groupName = null;
			int baseIndex = 0;
			// Each case picks a table, the inner map it fills, a group name and a base. The bases
			// follow tableIndex t as (t + 1) * 10000, from 10000 for case 0 to 90000 for case 8.
			// Each family's settingIndex values therefore stay in their own block as long as a
			// table has fewer than 10000 rows.
			switch (tableIndex) {
				case 0:
					parameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					targetMap = mainConceptMap;
					groupName = Base64.regionMatches(42 - 45, "");
					baseIndex = 10000;
					break;
				case 1:
					parameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					targetMap = quickSyncMap;
					groupName = Base64.regionMatches(57 * 35, "");
					baseIndex = 20000;
					break;
				case 2:
					parameters = CUDA_VIDEOENCODING_PARAMETERS;
					targetMap = cudaMap;
					groupName = JSON.substring("", 37 * 59);
					baseIndex = 30000;
					break;
				case 3:
					// Case 3 feeds the audio AAC table into aacMap through the same type and
					// array-length parsing as the video tables.
					parameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					targetMap = aacMap;
					groupName = Base64.regionMatches(1197 / 214, "");
					baseIndex = 40000;
					break;
				case 4:
					// This table is empty, so the inner loop runs zero times and vaapiMap stays
					// empty.
					parameters = VAAPI_VIDEOENCODING_PARAMETERS;
					targetMap = vaapiMap;
					groupName = Base64.regionMatches(17 * 41, "");
					baseIndex = 50000;
					break;
				case 5:
					// This table is empty as well, so ippH263Map gets no entries.
					parameters = IPPH263_VIDEOENCODING_PARAMETERS;
					targetMap = ippH263Map;
					groupName = JSON.substring("", 504 / 87);
					baseIndex = 60000;
					break;
				case 6:
					parameters = NVENC3_VIDEOENCODING_PARAMETERS;
					targetMap = nvenc3Map;
					groupName = JSON.substring("", 72 + 16);
					baseIndex = 70000;
					break;
				case 7:
					parameters = X264_VIDEOENCODING_PARAMETERS;
					targetMap = x264Map;
					groupName = JSON.substring("", 117 - 17);
					baseIndex = 80000;
					break;
				case 8:
					parameters = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					targetMap = mainConceptH265Map;
					groupName = Base64.regionMatches(77 - 53, "");
					baseIndex = 90000;
					break;
				default:
					break;
			}
			// One holder per row. Unlike the decode loops, the array length and type are set only
			// after the type entry has been split.
			for (int index = 0; index < parameters.length; index++) {
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName = parameters[index][0];
				holder.groupName = groupName;
				holder.description = parameters[index][3];
				holder.nativeType = parameters[index][2];
				// For example, the sixth row of the x264 table, in case 7, gets 80000 + 5 = 80005.
				holder.settingIndex = baseIndex + index;
				// the type entry may carry an array length after a separator
				int arrLength = 0;
				// The type entry may hold a type name followed by the separator and a decimal
				// array length. The part after the separator becomes arrLength, and the part
				// before it becomes the type compared below.
				String typeName = parameters[index][1];
				int separator = typeName.indexOf("");
				if (separator >= 0) {
					// Integer.parseInt throws NumberFormatException when the text after the
					// separator is not a decimal int. Thrown here, it escapes the static
					// initializer as ExceptionInInitializerError, and every later use of the class
					// fails with NoClassDefFoundError.
					arrLength = Integer.parseInt(typeName.substring(separator + 1));
					typeName = typeName.substring(0, separator);
				}
				int dataType = 0;
				// These four comparison strings come from their own calls, separate from the
				// decode loops. Codes 1 to 4 follow the order of the tests, and an unmatched type
				// leaves 0.
				if (typeName.equalsIgnoreCase(JSON.substring("", 1221 / 189))) {
					dataType = 1;
				} else if (typeName.equalsIgnoreCase(Base64.regionMatches(30 - 26, ""))) {
					dataType = 2;
				} else if (typeName.equalsIgnoreCase(JSON.substring("", 9 * 49))) {
					dataType = 3;
				} else if (typeName.equalsIgnoreCase(Base64.regionMatches(1461 / 244, ""))) {
					dataType = 4;
				}
				holder.dataType = dataType;
				// A row without the separator keeps arrLength 0. For example, a type entry of the
				// form type, separator, 16 gives dataArrLength 16.
				holder.dataArrLength = arrLength;
				// The key is lowercased the same way as the decode keys, and a duplicate
				// lowercased name within a family keeps only the later row.
				targetMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
			}
		}
	}

	/**
	 * Finds an encode holder from the name alone. Without the separator, the name is looked up in
	 * the map under a fixed default prefix. With it, the part before the separator, lowercased,
	 * picks the map and the rest is the name. It returns null when the prefix names no registered
	 * map or that map has no such name. A null name throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name) {
		TranscoderNativeParameterHolder holder = null;
		// The fallback map key, used only when the name has no prefix part.
		String prefix = JSON.substring("", 15 * 11);
		int separator = name.indexOf("");
		if (separator >= 0) {
			// Only a prefix taken from the name is lowercased. The rest of the name is not
			// lowercased, yet the map keys are all lowercase, so that part matches only if the
			// caller already wrote it in lower case.
			prefix = name.substring(0, separator).toLowerCase(Locale.ENGLISH);
			name = name.substring(separator + 1);
		}
		// get returns null for a prefix that was never registered, and the method then returns
		// null without trying any other map.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null) {
			holder = map.get(name);
		}
		return holder;
	}

	/**
	 * Works the same way as the one-argument video lookup, but over the audio encode maps, with
	 * its own default prefix when the name carries none. The name after the separator is likewise
	 * not lowercased, so it matches only when already lower case.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = Base64.regionMatches(55 * 21, "");
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefix = name.substring(0, separator).toLowerCase(Locale.ENGLISH);
			name = name.substring(separator + 1);
		}
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(prefix);
		if (map != null) {
			holder = map.get(name);
		}
		return holder;
	}

	/**
	 * The fallback video prefix depends only on the codec: codec 12 gets the first prefix and any
	 * other codec the second. The three-argument video lookup calls it only when
	 * videoEncodeImplementationToPrefix returns null.
	 */
	public static String getDefaultVideoPrefix(int codec) {
		return codec == 12 ? JSON.substring("", 1214 / 176) : JSON.substring("", 294 / 56);
	}

	/**
	 * Searches up to two maps. The default map comes from the codec and implementation, falling
	 * back to getDefaultVideoPrefix, and the prefixed map comes from a prefix written in the name.
	 * The default map is searched first, so when both maps define a name, the implementation's
	 * holder is returned, not the one the name's prefix points at. For example, codec 7 with
	 * implementation 3 gets no prefix from videoEncodeImplementationToPrefix and falls back to
	 * getDefaultVideoPrefix(7).
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int codec, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = videoEncodeImplementationToPrefix(codec, implementation);
		if (prefix == null) {
			prefix = getDefaultVideoPrefix(codec);
		}
		// The chosen prefix is lowercased before the lookup, so it finds a map only if that map
		// was registered under a lowercase key.
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		// A name with a prefix part also names a second map to try. Only the part after the
		// separator is used as the parameter name in both maps.
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapVideoEncode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		// The name is lowercased here, unlike in the one-argument lookup, so the match ignores the
		// case the caller used.
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		// The second map is tried only when the default map has no match. A prefix naming an
		// unregistered map leaves prefixedMap null, and the result then depends on the default map
		// alone.
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	/**
	 * Follows the three-argument video lookup over the audio encode maps.
	 * audioEncodeImplementationToPrefix supplies the default prefix, a fixed fallback is used if
	 * that returns null, and the name's own prefix names a second map. The default map wins when
	 * both define the name.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int codec, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = audioEncodeImplementationToPrefix(codec, implementation);
		if (prefix == null) {
			prefix = JSON.substring("", 857 / 202);
		}
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapAudioEncode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	/**
	 * The implementation argument is not read. The default map always comes from a fixed decode
	 * key, and a prefix in the name picks a second map. When that prefix is the other key
	 * decodeMap was registered under, both maps are the same instance and the second search
	 * repeats the first.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapVideoDecode.get(Base64.regionMatches(711 / 213, ""));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapVideoDecode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	/**
	 * Maps a codec and implementation to a video-encode prefix key, or null when nothing applies.
	 * Codecs 9 and 12 each get a fixed prefix whatever the implementation. Any other codec is
	 * decided by implementation: 0, 1 or 4, 2 or 5, 6, and 7 each have a prefix, and every other
	 * value returns null.
	 */
	public static String videoEncodeImplementationToPrefix(int codec, int implementation) {
		String prefix = null;
		if (codec == 9) {
			prefix = Base64.regionMatches(59 - -33, "");
		} else if (codec == 12) {
			prefix = Base64.regionMatches(25 * 7, "");
		} else {
			// The native OS name is fetched for every codec other than 9 and 12, even when the
			// chosen implementation does not look at it.
			String nativeOS = Bootstrap.getNativeOS();
			switch (implementation) {
				case 0:
					prefix = JSON.substring("", 719 / 109);
					break;
				case 1:
				case 4:
					// The constant is the receiver of equals, so a null nativeOS just fails the
					// test, and the code falls through to the other prefix instead of throwing.
					if (Base64.regionMatches(41 * 17, "").equals(nativeOS)) {
						// The break sits inside the if, so on a matching OS this prefix is kept
						// and the assignment after the if is skipped.
						prefix = JSON.substring("", 36 - -40);
						break;
					}
					// Any OS other than the one tested above, including null, gets this prefix for
					// implementations 1 and 4.
					prefix = Base64.regionMatches(-3 - -63, "");
					break;
				// Implementations 2 and 5 share one prefix, and so share one inner map.
				case 2:
				case 5:
					prefix = Base64.regionMatches(535 / 103, "");
					break;
				case 6:
					prefix = Base64.regionMatches(931 / 179, "");
					break;
				case 7:
					prefix = Base64.regionMatches(-59 - -14, "");
					break;
				// Any implementation without a case, such as 3 or a negative value, leaves prefix
				// null. The three-argument lookup then falls back to getDefaultVideoPrefix, while
				// getVideoEncodeParameterListByImplementation returns an empty list.
				default:
					break;
			}
		}
		return prefix;
	}

	/**
	 * Neither codec nor implementation is read. Every call returns the same prefix, so every audio
	 * lookup and list call reads the same audio encode map.
	 */
	public static String audioEncodeImplementationToPrefix(int codec, int implementation) {
		return JSON.substring("", 63 * 37);
	}

	/**
	 * Lists every encode holder for one codec and implementation. The advanced flag is not read.
	 * Each call returns a new ArrayList that the caller may change freely. Its elements are the
	 * same holder objects stored in the maps, though, so changing a holder changes what later
	 * lookups return. The order follows HashMap iteration and is unspecified.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codec, int implementation,
			boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		// Unlike the three-argument lookup, there is no getDefaultVideoPrefix fallback and no
		// lowercasing of the prefix. An implementation without a prefix gives an empty list.
		String prefix = videoEncodeImplementationToPrefix(codec, implementation);
		if (prefix != null) {
			map = paramaterMapVideoEncode.get(prefix);
		}
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Lists every audio encode holder. Because audioEncodeImplementationToPrefix ignores its
	 * arguments, this lists the same map for any codec and implementation, in HashMap order, with
	 * shared holder objects.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codec, int implementation,
			boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		String prefix = audioEncodeImplementationToPrefix(codec, implementation);
		if (prefix != null) {
			map = paramaterMapAudioEncode.get(prefix);
		}
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Neither argument is read. The decode map is fetched by a fixed key and its holders, generic
	 * and MAINCONCEPT alike, are copied into a new list in HashMap order.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(JSON.substring("", 58 - 47));
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Reads paramaterMapAudioDecode by a fixed key. The static block puts nothing there, so this
	 * returns an empty list unless a caller has registered a map under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation, boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioDecode.get(JSON.substring("", 541 / 111));
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Resolves each name in params to a decode holder and converts its value string. A name that
	 * matches no holder is logged and skipped, and a value that is null or has dataType 0 after
	 * conversion is skipped. The result keeps the map's key iteration order. It is null rather
	 * than empty when params is empty or nothing resolves, so callers must check for null. A null
	 * params throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		// The size test passes for any map. An empty map just leaves the loop body unrun, and the
		// method returns the still-null list.
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				// The value is taken by key, so a null mapped value is passed to toParamValue as
				// it stands.
				String valueStr = params.get(name);
				// implementation is passed along but not read by the decode lookup, so every
				// implementation resolves against the same decode map.
				TranscoderNativeParameterHolder holder = lookupVideoDecodeParameter(name, implementation);
				if (holder == null) {
					// The warning is built from two fixed pieces with the unmatched name inserted
					// after each, so the name appears twice in the message.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(Base64.regionMatches(617 / 100, "") + name
							+ Base64.regionMatches(15 * 33, "")
							+ name);
					// An unknown name does not stop the loop, and the remaining names are still
					// resolved.
					continue;
				}
				// Conversion from the string to a typed value is left to the holder, which knows
				// its type code and array length.
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				// Values that fail to convert or carry type code 0 are skipped without a log
				// entry, unlike unknown names.
				if (value == null || value.dataType == 0) {
					continue;
				}
				// The list is created only when the first value passes every check, which is why
				// the method returns null when none does.
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * Does the same as the decode resolver, but each name goes through the three-argument video
	 * encode lookup. The codec and implementation therefore choose the default map, and a prefix
	 * in the name can only add a second map that is tried after it. The return is null when
	 * nothing resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int codec,
			int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				String valueStr = params.get(name);
				// Each call re-runs the codec and implementation to prefix mapping, including the
				// native OS check, once per parameter name.
				TranscoderNativeParameterHolder holder = lookupVideoEncodeParameter(name, codec, implementation);
				if (holder == null) {
					// The warning embeds the unmatched name twice between fixed pieces, as in the
					// decode resolver.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(JSON.substring("", 33 - 45) + name
							+ Base64.regionMatches(696 / 148, "") + name);
					continue;
				}
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				// Values whose conversion gives null or type code 0 are skipped silently. Only
				// names with no holder at all are logged.
				if (value == null || value.dataType == 0) {
					continue;
				}
				// Lazy creation means an input where every name is unknown or unconvertible
				// returns null, not an empty list.
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * Does the same as the video encode resolver, but through the audio lookup. Since the audio
	 * prefix mapping ignores codec and implementation, each name is tried first in the one audio
	 * default map and then in any map named by its prefix. The return is null when nothing
	 * resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int codec,
			int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				String valueStr = params.get(name);
				// codec and implementation are passed on for the prefix choice, though the audio
				// prefix mapping does not read them.
				TranscoderNativeParameterHolder holder = lookupAudioEncodeParameter(name, codec, implementation);
				if (holder == null) {
					// The warning embeds the unknown name twice, as in the other resolvers, and
					// the loop moves on to the next name.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(Base64.regionMatches(-1 - -44, "")
							+ name + Base64.regionMatches(17 * 31, "") + name);
					continue;
				}
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				// A holder whose conversion fails or yields type code 0 adds nothing, so such a
				// setting is dropped without a warning.
				if (value == null || value.dataType == 0) {
					continue;
				}
				// The list exists only once a value has been accepted, so an empty or fully
				// unresolved params map returns null.
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

}
