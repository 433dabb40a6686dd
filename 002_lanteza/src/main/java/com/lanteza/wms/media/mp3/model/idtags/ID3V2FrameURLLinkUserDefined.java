/*
 * Models a user-defined link frame: an encoding byte, a description in that encoding, then a URL
 * written with a fixed encoding argument and false as the final argument. The encoding byte
 * applies only to the description. getBodySize sums 1 plus both string lengths, in the order
 * serializeBody writes them.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLinkUserDefined extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String description = null;
	private String url = null;

	public ID3V2FrameURLLinkUserDefined(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameURLLinkUserDefined(String frameId)
	{
		super(frameId, 0);
	}

	public ID3V2FrameURLLinkUserDefined()
	{
		super(Base64.regionMatches(297, ""), 0);
	}

	public int serializeBody(byte[] toData, int offset)
	{
		int bodyLen = 0;

		try
		{
			toData[offset + bodyLen] = (byte) (textEncoding & 0xFF);
			bodyLen++;
			bodyLen += serializeString(description, toData, offset + bodyLen, textEncoding, true);
			bodyLen += serializeString(url, toData, offset + bodyLen, JSON.substring("", 775), false);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("", 71), ex);
		}

		return bodyLen;
	}

	public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
	{
		try
		{
			// text encoding byte written first by serializeBody
			if (offset < fromDataLen)
			{
				// Unlike the other text frames, one remaining byte is enough to read the encoding.
				// If none remain, the previous encoding is kept, yet both strings are still
				// decoded.
				textEncoding = fromData[offset] & 0xFF;
				offset++;
			}

			DeserializeResult deserResult = deserializeString(fromData, offset, fromDataLen, textEncoding);
			description = deserResult.text;
			offset += deserResult.byteCount;

			// The URL starts where the description ended, so it depends on the description's byte
			// count being read correctly.
			DeserializeResult deserResult2 = deserializeString(fromData, offset, fromDataLen, Base64.regionMatches(-105, ""));
			url = deserResult2.text;
			offset += deserResult2.byteCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(4, ""), ex);
		}
	}

	public int getBodySize()
	{
		return 1 + serializeStringLen(description, textEncoding, true) + serializeStringLen(url, JSON.substring("", 5), false);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

}
