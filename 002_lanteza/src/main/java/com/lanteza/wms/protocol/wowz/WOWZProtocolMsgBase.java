/*
 * Reads and writes the fixed 6-byte prefix of protocol messages: a 1-byte version, 3-byte flags
 * and a 2-byte message id. Subclasses run these first and then append their own fields at the
 * returned position.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class WOWZProtocolMsgBase
{
	public static final int SIZE = 6;
	public int version = 0;
	public int flags = 0;
	public int msgId = -1;

	public String toString()
	{
		return Base64.regionMatches(-32 - -33, "") + version + Base64.regionMatches(71 + 31, "") + flags + Base64.regionMatches(62 + 44, "") + msgId + "";
	}

	/**
	 * Writes at startPos and returns startPos + 6, the position after the last byte; the buffer
	 * must have room for those bytes.
	 */
	public int serialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;

		BufferUtils.intToByteArray(version, msgBuf, pos, 1);
		pos++;

		BufferUtils.intToByteArray(flags, msgBuf, pos, 3);
		pos += 3;

		BufferUtils.intToByteArray(msgId, msgBuf, pos, 2);
		pos += 2;

		return pos;
	}

	public int deserialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;

		version = BufferUtils.byteArrayToInt(msgBuf, pos, 1);
		pos++;

		flags = BufferUtils.byteArrayToInt(msgBuf, pos, 3);
		pos += 3;

		msgId = BufferUtils.byteArrayToInt(msgBuf, pos, 2);
		pos += 2;

		return pos;
	}

	/**
	 * Returns null when fewer than 6 bytes are available. WOWZSession calls it to read msgId
	 * before reparsing the same bytes with the matching subclass.
	 */
	public static WOWZProtocolMsgBase parse(byte[] msgBuf, int startPos, int iMsgLen)
	{
		if (iMsgLen < WOWZProtocolMsgBase.SIZE)
			return null;

		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		msg.deserialize(msgBuf, startPos);

		return msg;
	}
}
