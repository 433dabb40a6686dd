/*
 * Carries video parameters that MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence header
 * and sequence extension, and returns them through the base class's overridden getters. getCodec
 * always reports 11, and toString joins labelled field values into one string.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Stays 0.0 when the frame rate code has no table row with a positive denominator.
	 */
	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	/**
	 * Both default to 1, which decodeConfigBytes also stores when the extension fields read as 0,
	 * since it adds one to each.
	 */
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;

	public MPEG2CodecConfigInfo()
	{
		super();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(-23 - -42, ""));
		sb.append(Base64.regionMatches(15 * 55, "") + profile + Base64.regionMatches(33 * 41, ""));
		sb.append(JSON.substring("", 7 * 29) + level + JSON.substring("", 283 / 60));
		sb.append(JSON.substring("", 40 - -53) + progressive + Base64.regionMatches(43 * 9, ""));
		sb.append(JSON.substring("", 416 / 136) + frameWidth + "" + frameHeight + Base64.regionMatches(61 - 32, ""));
		sb.append(Base64.regionMatches(624 / 208, "") + displayWidth + "" + displayHeight + JSON.substring("", -38 - 34));
		sb.append(JSON.substring("", 40 - 29) + aspect_num + "" + aspect_den + JSON.substring("", 6 + 44));
		sb.append(JSON.substring("", 11 * 19) + frameRate + Base64.regionMatches(13 + 104, ""));
		// Removes the last two characters built so far; setLength throws if the buffer holds fewer
		// than two.
		sb.setLength(sb.length() - 2);
		sb.append("");

		return sb.toString();
	}

	@Override
	public int getCodec()
	{
		return 11;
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
