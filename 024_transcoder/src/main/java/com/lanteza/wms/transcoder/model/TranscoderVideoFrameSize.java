/*
 * Describes a target video frame: its size, fit mode, pixel format code, optional crop and source
 * rectangles, rounding and scale mode. The getters and setters give plain field access, and
 * toString renders the values as readable text. The fit mode and format code are turned into names
 * through TranscoderStreamUtils.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Both arrays may be null; when set, toString reads indices 0 to 3, so each array needs at
	 * least four elements.
	 */
	protected int crop[] = null;
	protected int srcRect[] = null;
	protected int round = 2;
	protected long scaleMode = 1;

	/**
	 * The crop and srcRect arrays are stored by reference, not copied, so later changes by the
	 * caller show up here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc, long scaleMode, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.scaleMode = scaleMode;
		this.round = round;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 59 + 89));
		sb.append(JSON.substring("", 31 * 31) + width + "" + height + "");
		sb.append(Base64.regionMatches(15 * 19, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.regionMatches(325 / 102, ""));
		sb.append(JSON.substring("", 45 + 62) + round + Base64.regionMatches(29 + 27, ""));
		sb.append(Base64.regionMatches(1478 / 239, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// Crop and source rectangle values are appended only when set, so a plain size prints
		// without them.
		if (crop != null)
		{
			sb.append(JSON.substring("", 351 / 76) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			sb.append(JSON.substring("", 205 / 35) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		sb.append("");

		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * Returns the stored array itself; writing to it changes this object.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}

}
