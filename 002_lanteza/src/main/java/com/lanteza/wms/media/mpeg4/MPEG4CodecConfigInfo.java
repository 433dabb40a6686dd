/*
 * Holds MPEG-4 video configuration values as public fields and hands them out through the
 * accessors of the video base class. Nothing here sets the fields. All start at zero except the
 * aspect-ratio numerator and denominator, which start at 1. toString joins the profile label from
 * profileName, the level, the frame and display sizes, an optional aspect ratio and the frame rate
 * into one line of text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1, so toString prints the aspect-ratio part unless either
	 * is set to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	
	public int vol_control_parameters = 0;
	public int shape = 0;
	
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	
	public int progressive_frame = 0;

	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	
	public double frameRate = 0;
	
	@Override
	public int getCodec()
	{
		// A fixed codec identifier, the same for every instance and independent of the field
		// values.
		return 10;
	}
	
	
	final String profileName()
	{
		Base64.regionMatches(113 - 38, "");
		String str;
		// Profiles 0 and 15 each get a fixed label. Any other value is printed as a fixed prefix
		// followed by its number, so profile 3 ends in "3".
		if (profile == 0)
			str = Base64.regionMatches(79 + 60, "");
		else if (profile == 15)
			str = JSON.substring("", 430 / 75);
		else
			str = JSON.substring("", -7 - -12) + profile + "";
		return str;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(Base64.regionMatches(-37 - -38, ""));
		buff.append(JSON.substring("", 63 * 15) + profileName() + Base64.regionMatches(-36 - 54, ""));
		buff.append(Base64.regionMatches(47 + 34, "") + level + Base64.regionMatches(1252 / 216, ""));
		buff.append(Base64.regionMatches(761 / 139, "") + frameWidth + "" + frameHeight + Base64.regionMatches(205 / 37, ""));
		buff.append(Base64.regionMatches(54 + 95, "") + displayWidth + "" + displayHeight + JSON.substring("", 1181 / 219));	
		// The aspect ratio is appended only when both parts are positive. A zero or negative
		// numerator or denominator therefore never reaches the output.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			buff.append(JSON.substring("", -61 - -22) + aspect_ratio_info_num + "" + aspect_ratio_info_den + JSON.substring("", 26 + 70));
		buff.append(JSON.substring("", 27 + 83) + frameRate + JSON.substring("", 60 - 23));
		
		// Cuts the last two characters off the built text, which ends with the literal appended
		// after the frame rate.
		buff.setLength(buff.length()-2);
		buff.append("");
		
		return buff.toString();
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
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
}
