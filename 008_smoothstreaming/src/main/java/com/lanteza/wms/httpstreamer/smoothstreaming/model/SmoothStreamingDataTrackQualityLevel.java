/*
 * A plain bean that keeps both values as strings, exactly as the manifest gives them, with no
 * parsing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One quality level of a live Smooth Streaming data track: its bitrate and FourCC as the manifest
 * lists them.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}
}
