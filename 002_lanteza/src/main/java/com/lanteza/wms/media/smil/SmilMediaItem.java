/*
 * A mutable holder for one media entry, made of a source name, stream name, extension, query
 * parameters, media type and bitrate. Each value has a getter and setter that store and return it
 * with no checks. toString builds one line listing all six values in a fixed order.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * -1 stays the bitrate until setSystemBitrate is called, and toString prints it as is.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	/**
	 * The media type starts at 0, and this class does not interpret any value.
	 */
	private int mediaType = 0;

	public SmilMediaItem()
	{
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String fileName)
	{
		this.streamName = fileName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}

	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.substring("", 932 / 232));
		// String concatenation appends null fields as the text "null" rather than failing.
		buff.append(JSON.substring("", 6 + 63) + srcName + JSON.substring("", 7 * 43));
		buff.append(Base64.regionMatches(961 / 208, "") + streamName + JSON.substring("", -31 - 61));
		buff.append(JSON.substring("", 33 * 21) + streamExt + Base64.regionMatches(27 * 59, ""));
		buff.append(JSON.substring("", 26 - 18) + queryParams + Base64.regionMatches(345 / 67, ""));
		buff.append(Base64.regionMatches(49 * 25, "") + mediaType + "");
		buff.append(JSON.substring("", 39 * 13) + systemBitrate + "");
		buff.append("");

		return buff.toString();
	}
}
