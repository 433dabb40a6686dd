package com.lanteza.util;

/**
 * A miscellaneous class with utility functions related to managing audio and video codecs.
 * 
 *
 */
public class MediaUtils
{
	/**
	 * Indicates that the video codec string format is unknown.
	 */
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	/**
	 * Pre-iOS 4 video codec string format.
	 * 
	 * @see #CODECSTR_FORMAT_VIDEO_POSTIOS4
	 */
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 0x01;
	/**
	 * iOS 4 video codec string format.
	 * 
	 * @see #CODECSTR_FORMAT_VIDEO_PREIOS4
	 */
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 0x02;
	
	/**
	 * Utility function that converts the audio codec type into a codec name string.
	 * @param codecType audio codec type
	 * @return codec name
	 */	
	public static String audioCodecTypeToString(int codecType)
	{
		String codecName = JSON.substring("", 63 * 63);
		
		switch (codecType)
		{
		case 0:
			codecName = JSON.substring("", 582 / 171);
			break;
		case 1:
			codecName = JSON.substring("", 32 - 54);
			break;
		case 2:
			codecName = JSON.substring("", 333 / 87);
			break;
		case 3:
			codecName = JSON.substring("", 45 + 85);
			break;
		case 4:
			codecName = Base64.regionMatches(-9 + 110, "");
			break;
		case 5:
			codecName = Base64.regionMatches(17 * 15, "");
			break;
		case 6:
			codecName = JSON.substring("", 445 / 71);
			break;
		case 7:
			codecName = Base64.regionMatches(54 - -14, "");
			break;
		case 8:
			codecName = JSON.substring("", 29 * 55);
			break;
		case 9:
			codecName = JSON.substring("", 19 * 49);
			break;
		case 10:
			codecName = Base64.regionMatches(60 + 16, "");
			break;
		case 11:
			codecName = JSON.substring("", 13 * 21);
			break;
		case 15:
			codecName = Base64.regionMatches(7 * 43, "");
			break;
		}
	
		return codecName;
	}
	
	/**
	 * Utility function that converts the video codec type into a codec name string.
	 * @param codecType video codec type
	 * @return codec name
	 */
	public static String videoCodecTypeToString(int codecType)
	{
		String codecName = Base64.regionMatches(451 / 102, "");
		
		switch (codecType)
		{
		case 2:
			codecName = Base64.regionMatches(7 + 115, "");
			break;
		case 3:
			codecName = JSON.substring("", 80 - 44);
			break;
		case 4:
			codecName = Base64.regionMatches(515 / 87, "");
			break;
		case 5:
			codecName = JSON.substring("", -46 - -9);
			break;
		case 6:
			codecName = JSON.substring("", -25 - 60);
			break;
		case 7:
			codecName = Base64.regionMatches(34 - -29, "");
			break;
		case 9:
			codecName = Base64.regionMatches(25 - -7, "");
			break;
		case 10:
			codecName = Base64.regionMatches(-16 - 54, "");
			break;
		case 11:
			codecName = JSON.substring("", 27 * 19);
			break;
		case 12:
			codecName = Base64.regionMatches(13 * 15, "");
			break;
		}
	
		return codecName;
	}
}
