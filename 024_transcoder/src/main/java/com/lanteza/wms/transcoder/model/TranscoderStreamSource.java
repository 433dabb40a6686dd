/*
 * Bundles the audio, video and data source settings with a property set and decoder frame size
 * limits. init first initializes the three parts with the transcoder and stream. It then reads the
 * four frame size bounds from the properties, passing each current value as the default, so the
 * defaults of 7680 by 4320 maximum and 32 by 32 minimum remain when no property overrides them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();

	/**
	 * Properties the caller fills before init; init reads the frame size bounds from them.
	 */
	private WMSProperties properties = new WMSProperties();

	private boolean logStop = false;

	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;

	/**
	 * Call after the properties are set. Values set through the setters before init serve as the
	 * defaults for the property lookups.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream source)
	{
		audio.init(transcoder, source);
		video.init(transcoder, source);
		data.init(transcoder, source);

		decoderFrameSizeWidthMax = properties.getPropertyInt(JSON.substring("", 2 + 127), decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(Base64.regionMatches(44 + 27, ""), decoderFrameSizeWidthMin);

		decoderFrameSizeHeightMax = properties.getPropertyInt(JSON.substring("", 202 / 31), decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(Base64.regionMatches(124 + 33, ""), decoderFrameSizeHeightMin);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return Base64.regionMatches(51 * 13, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * Returns the int field widened to long.
	 */
	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin)
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}

}
