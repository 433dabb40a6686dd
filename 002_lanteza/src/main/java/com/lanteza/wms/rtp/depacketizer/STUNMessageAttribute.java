package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

/**
 * A STUN attribute (RFC 5389 15): type, length and value, the value padded to a multiple of 4 bytes.
 */
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] data = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	/**
	 * Serialized length: the 4 byte header and the padded value.
	 */
	public int getLength()
	{
		int valueLength = data == null ? 0 : data.length;
		return 4 + ((valueLength + 3) & ~3);
	}

	/**
	 * Writes the attribute into buffer at pos and returns the position after it.
	 */
	public int serialize(byte[] buffer, int pos)
	{
		int valueLength = data == null ? 0 : data.length;
		BufferUtils.intToByteArray(type, buffer, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(valueLength, buffer, pos, 2);
		pos += 2;
		if (valueLength > 0)
			System.arraycopy(data, 0, buffer, pos, valueLength);
		pos += valueLength;
		while ((valueLength % 4) != 0)
		{
			buffer[pos++] = 0;
			valueLength++;
		}
		return pos;
	}
}
