/*
 * Protocol message with running totals for one direction of a session: the base prefix, then a
 * 1-byte direction and four 8-byte values (index, time, bytes, count). WOWZSession fills one from
 * its counters when a report is due, and stores the fields of a received one.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	/**
	 * 6 base bytes + 1 direction byte + 4 × 8 bytes = 39.
	 */
	public static final int SIZE = 39;

	public int direction = 1; // 1=send, 2=recv
	public long index = 0;
	public long time = -1;
	public long bytes = 0;
	public long count = 0;

	public WOWZProtocolMsgInfo()
	{
		// Message id 2 is the value WOWZSession.parseProtocolMsg switches on to parse this type.
		msgId = 2;
	}

	public String toString()
	{
		return JSON.substring("", 51 * 27) + direction + JSON.substring("", -28 - 36) + index + Base64.regionMatches(-22 - 37, "") + time + JSON.substring("", -10 - -37) + bytes + JSON.substring("", 62 - 17) + count + "";
	}

	/**
	 * Field order here must match deserialize, or the peer reads shifted values; the result is
	 * startPos + 39.
	 */
	public int serialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;
		pos = super.serialize(msgBuf, pos);

		BufferUtils.intToByteArray(direction, msgBuf, pos, 1);
		pos++;

		BufferUtils.longToByteArray(index, msgBuf, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(time, msgBuf, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(bytes, msgBuf, pos, 8);
		pos += 8;

		BufferUtils.longToByteArray(count, msgBuf, pos, 8);
		pos += 8;

		return pos;
	}

	public int deserialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;
		pos = super.deserialize(msgBuf, pos);

		direction = BufferUtils.byteArrayToInt(msgBuf, pos, 1);
		pos++;

		index = BufferUtils.byteArrayToLong(msgBuf, pos, 8);
		pos += 8;

		time = BufferUtils.byteArrayToLong(msgBuf, pos, 8);
		pos += 8;

		bytes = BufferUtils.byteArrayToLong(msgBuf, pos, 8);
		pos += 8;

		count = BufferUtils.byteArrayToLong(msgBuf, pos, 8);
		pos += 8;

		return pos;
	}

	/**
	 * Returns null for fewer than 39 bytes, so a short message leaves the session's stored totals
	 * unchanged.
	 */
	public static WOWZProtocolMsgInfo parse(byte[] msgBuf, int startPos, int iMsgLen)
	{
		if (iMsgLen < WOWZProtocolMsgInfo.SIZE)
			return null;

		WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
		msg.deserialize(msgBuf, startPos);

		return msg;
	}
}
