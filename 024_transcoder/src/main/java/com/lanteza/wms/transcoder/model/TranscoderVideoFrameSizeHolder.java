/*
 * Works out the output frame size for a configured video frame size from a source picture's
 * dimensions. The constructor seeds the actual size and the rounding step from the configured
 * size. calculateActualSize then trims the source by crop margins or a source rectangle and
 * derives one dimension from the aspect ratio when a fit mode asks for it. It rounds both
 * dimensions to the step, clamps them to fixed bounds and stores the result for the getters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {

	/**
	 * These bounds are applied last in calculateActualSize, after rounding, so a clamped dimension
	 * can end up off the rounding step.
	 */
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;

	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is only used in toString and the debug log.
	 */
	private long frameIndex = -1;
	/**
	 * These hold the configured size until calculateActualSize overwrites them; a fit mode
	 * rewrites only the dimension it derives, so the other keeps whatever value it already had,
	 * including one from an earlier call.
	 */
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * This is the step both output dimensions are rounded to; it must be positive, since
	 * calculateActualSize divides by it.
	 */
	private int round = 2;
		
	/**
	 * frameSize must be non-null, because its width, height and round are read at once.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
		this.round = frameSize.round;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(153/45, ""));
		sb.append(JSON.substring("", 44 + 35) + this.frameIndex + JSON.substring("", 97 + 61));
		sb.append(Base64.regionMatches(27*29, "") + (this.frameSize == null ? Base64.regionMatches(13*43, "")  : this.frameSize.width+"" + this.frameSize.height) + JSON.substring("", 23 - -7));
		sb.append(Base64.regionMatches(45+97, "") + this.actualWidth+"" + this.actualHeight + Base64.regionMatches(47*53, ""));
		sb.append(Base64.regionMatches(23 - 7, "") + (this.frameSize == null ? JSON.substring("", 13*9) : TranscoderStreamUtils.frameSizeFitModeToString(this.frameSize.fitMode)) + JSON.substring("", 77 - 11));
		sb.append(JSON.substring("", 63*61) + TranscoderStreamUtils.fourccToString(this.frameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * width and height are the source picture size. Crop margins take precedence over a source
	 * rectangle, and either result is kept at least 1 so the aspect-ratio divisions below never
	 * divide by zero.
	 */
	public void calculateActualSize(long width,long height)
	{
		int crop[] = this.frameSize.getCrop();
		int srcRect[] = this.frameSize.getSrcRect();
		
		if (crop != null)
		{
			// crop[0] and crop[1] trim the width, crop[2] and crop[3] the height; for example 1920
			// with crops of 100 and 20 leaves 1800.
			width = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		else if (srcRect != null)
		{
			// Elements 2 and 3 of the source rectangle are taken as its width and height; its
			// offsets play no part here.
			width = srcRect[2];
			height = srcRect[3];
			if (width <= 0)
				width = 1;
			if (height <= 0)
				height = 1;
		}
		
		// These record which dimension was derived from the aspect ratio, for the rounding warning
		// below.
		boolean fitW = false, fitH = false;
		
		// Modes other than 2, 3 and 6 leave actualWidth and actualHeight untouched, so the
		// configured size, or a value from an earlier call, is used.
		switch (this.frameSize.fitMode)
		{
			// For example a target width of 1280 and a source of 1920x1080 give 1280*1080/1920 =
			// 720; actualWidth keeps its existing value.
			case 2:
			{
				// fit to width: height follows the source aspect ratio
				this.actualHeight = this.frameSize.width * height / width;
				fitW = true;
				break;
			}
			case 3:
			{
				// fit to height: width follows the source aspect ratio
				this.actualWidth = this.frameSize.height * width / height;
				fitH = true;
				break;
			}
			case 6:
			{
				// keep the source size
				this.actualWidth = width;
				this.actualHeight = height;
				break;
			}
		}
		
		// The pre-rounding size is kept so the warning can show both sizes.
		long oldWidth, oldHeight;
		oldWidth = this.actualWidth;
		oldHeight = this.actualHeight;
		
		// Rounds to the nearest multiple of round, with halves going up. With round 16, 1080 gives
		// 67*16 = 1072 plus 16 because 8 >= 8, so 1088; 853 gives 848 because 5 < 8. With round 2,
		// an odd value goes up by one.
		this.actualWidth = this.actualWidth/round*round + ((this.actualWidth%round) >= (round/2) ? round : 0);
		this.actualHeight = this.actualHeight/round*round + ((this.actualHeight%round) >= (round/2) ? round : 0);
		
		// Rounding changes are reported only for steps above 2.
		if (round > 2)
		{
			// a dimension derived from the aspect ratio is expected to change, so only the other one is reported
			if ((!fitH && oldWidth != this.actualWidth) || (!fitW && oldHeight != this.actualHeight))
				WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.substring("", 122 - 1) + round + Base64.regionMatches(47*29, ""+"")+ oldWidth+"" + oldHeight  + Base64.regionMatches(27*5, "") + this.actualWidth+"" + this.actualHeight);
		}
		
		// Each clamp logs the offending value and the bound before replacing it. Width and height
		// are clamped separately, so the aspect ratio is not kept.
		if (this.actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(-25 - -17, "") + this.actualWidth + Base64.regionMatches(547/144, "") + FRAMESIZE_MAX_WIDTH);
			this.actualWidth = FRAMESIZE_MAX_WIDTH;		
		}

		if (this.actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(44 + 31, "")+ this.actualWidth + Base64.regionMatches(810/118, "")+ FRAMESIZE_MIN_WIDTH);
			this.actualWidth = FRAMESIZE_MIN_WIDTH;		
		}

		if (this.actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.substring("", 42 - 21) + this.actualHeight + Base64.regionMatches(61 + 26, "")+ FRAMESIZE_MAX_HEIGHT);
			this.actualHeight = FRAMESIZE_MAX_HEIGHT;		
		}

		if (this.actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(21*9, "")+ this.actualHeight + Base64.regionMatches(37*29, "") + FRAMESIZE_MIN_HEIGHT);
			this.actualHeight = FRAMESIZE_MIN_HEIGHT;		
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.substring("", 534/82) + this.frameIndex + JSON.substring("", -1 - -60) + width+"" + height + JSON.substring("", 124 + 52) + this.actualWidth+"" + this.actualHeight);
	}

	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return this.frameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}	

	public long getFrameIndex()
	{
		return this.frameIndex;
	}
	
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}	

	public long getActualWidth()
	{
		return this.actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}	

	public long getActualHeight()
	{
		return this.actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
	
	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
	
}
