/*
 * Models a user-defined text frame: one encoding byte, then a description string and a value
 * string, both in that encoding. serializeBody, deserializeBody and getBodySize all handle the
 * parts in this order. The description must come first because deserializeBody starts the value at
 * the offset advanced past it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformationUserDefined extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String description = null;
	private String value = null;

	public ID3V2FrameTextInformationUserDefined(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameTextInformationUserDefined(String frameId)
	{
		super(frameId, 0);
	}

	public ID3V2FrameTextInformationUserDefined()
	{
		// The no-arg form takes its frame id from a helper call and uses zero flags.
		super(Base64.regionMatches(17, ""), 0);
	}

	public int serializeBody(byte[] toData, int offset)
	{
		int bodyLen = 0;

		try
		{
			toData[offset + bodyLen] = (byte) (textEncoding & 0xFF);
			bodyLen++;
			// Both strings use the same encoding and the same final argument. If a write throws,
			// the error is logged and the length written up to that point is returned.
			bodyLen += serializeString(description, toData, offset + bodyLen, textEncoding, true);
			bodyLen += serializeString(value, toData, offset + bodyLen, textEncoding, true);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("", 5), ex);
		}

		return bodyLen;
	}

	public void deserializeBody(byte[] fromData, int offset, int fromDataLen)
	{
		try
		{
			// Nothing is read unless two or more bytes remain before the end position fromDataLen.
			// Otherwise the encoding, description and value all keep their previous values.
			if (offset + 1 < fromDataLen)
			{
				textEncoding = fromData[offset] & 0xFF;
				offset++;

				DeserializeResult deserResult = deserializeString(fromData, offset, fromDataLen, textEncoding);
				description = deserResult.text;
				offset += deserResult.byteCount;

				DeserializeResult deserResult2 = deserializeString(fromData, offset, fromDataLen, textEncoding);
				value = deserResult2.text;
				offset += deserResult2.byteCount;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(6, ""), ex);
		}
	}

	public int getBodySize()
	{
		return 1 + serializeStringLen(description, textEncoding, true) + serializeStringLen(value, textEncoding, true);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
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
