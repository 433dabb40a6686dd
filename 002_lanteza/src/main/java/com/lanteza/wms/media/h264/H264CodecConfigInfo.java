/*
 * Holds the values parsed from an H.264 avcC record and its SPS, and answers the base class's
 * video codec queries from them. A caller fills the fields and must then run postParse. Only
 * postParse derives the display size and frame rate the getters return; before it they stay 0.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * What an avcC record and its sequence parameter set say about an H.264 stream (ISO/IEC 14496-15, ITU-T H.264 7.3.2.1).
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int configurationVersion = 0;
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	/**
	 * Bytes of the length prefix before each NAL unit, 4 by default.
	 */
	public int nalUnitLen = 4;

	public int constraintFlags = 0;
	public int seqParameterSetId = 0;
	public int chromaFormatIDC = 1;
	public int separateColourPlaneFlag = 0;
	public int bitDepthLumaMinus8 = 0;
	public int bitDepthChromaMinus8 = 0;
	public int log2MaxFrameNumMinus4 = 0;
	public int picOrderCntType = 0;
	public int log2MaxPicOrderCntLsbMinus4 = 0;
	public int maxNumRefFrames = 0;
	public int picWidthInMbsMinus1 = 0;
	public int picHeightInMapUnitsMinus1 = 0;
	public int frameMbsOnlyFlag = 1;
	public int frameCropLeft = 0;
	public int frameCropRight = 0;
	public int frameCropTop = 0;
	public int frameCropBottom = 0;

	public int aspectRatioIDC = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public long numUnitsInTick = 0;
	public long timeScale = 0;
	public int fixedFrameRateFlag = 0;

	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	/**
	 * Derives the display size and frame rate; call it after width, height, SAR and timing are
	 * set. The rate is timeScale / (2 * numUnitsInTick), rounded to two decimals, so 60000 and
	 * 1001 give 29.97; without timing it stays 0.
	 */
	public void postParse()
	{
		// The display size starts as the coded size, which stands for square or unknown SAR.
		displayWidth = width;
		displayHeight = height;

		// Only the width is stretched by a non-square SAR. Example: 1440 wide with SAR 4:3
		// displays as 1920, with the height unchanged.
		if (sarWidth > 0 && sarHeight > 0 && sarWidth != sarHeight)
			displayWidth = (int)Math.round((double)width * sarWidth / sarHeight);

		// use some simple rounding to better identify the frame rate
		if (numUnitsInTick > 0 && timeScale > 0)
			frameRate = (double)Math.round((double)(timeScale * 100) / (double)(numUnitsInTick << 1)) / 100.0;
	}

	@Override
	public int getCodec()
	{
		return 7;
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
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
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("{H264CodecConfigInfo: profile: " + H264Utils.profileIDCToString(profileIDC));
		buff.append(" level: " + H264Utils.levelIDCToString(levelIDC));
		buff.append(" frameSize: " + width + "x" + height);
		buff.append(" displaySize: " + displayWidth + "x" + displayHeight);
		if (frameRate > 0)
			buff.append(" frameRate: " + frameRate);
		buff.append(" nalUnitLen: " + nalUnitLen);
		buff.append("}");
		return buff.toString();
	}
}
