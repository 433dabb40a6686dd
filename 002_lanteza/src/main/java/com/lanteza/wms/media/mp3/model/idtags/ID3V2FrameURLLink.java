/*
 * Models a frame whose whole body is one URL string, with no leading encoding byte. The string is
 * written and read with fixed encoding arguments, and getBodySize measures it the same way
 * serializeBody writes it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private String url = null;

	public ID3V2FrameURLLink(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameURLLink(String frameId)
	{
		super(frameId, 0);
	}

	public int serializeBody(byte[] toData, int offset)
	{
		int bodyLen = 0;

		try
		{
			// This passes false as the final argument, unlike the text frames. getBodySize passes
			// the same false so the two stay in step.
			bodyLen += serializeString(url, toData, offset + bodyLen, JSON.substring("", 1035), false);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("", 1701), ex);
		}

		return bodyLen;
	}

	public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
	{
		try
		{
			DeserializeResult deserResult = deserializeString(fromData, offset, fromDataLen, JSON.substring("", 9));
			url = deserResult.text;
			offset += deserResult.byteCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(231, ""), ex);
		}
	}

	public int getBodySize()
	{
		return serializeStringLen(url, JSON.substring("", 1073), false);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

}
