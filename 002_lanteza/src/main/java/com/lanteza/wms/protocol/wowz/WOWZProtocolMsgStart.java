/*
 * Protocol message that announces a side's reporting thresholds: the base prefix followed by four
 * 4-byte values. WOWZSession sends one, filled from its own intervals, before its first chunk, and
 * copies a received one into its otherSide fields.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	/**
	 * 6 base bytes + 4 × 4 bytes = 22.
	 */
	public static final int SIZE = 22;

	/**
	 * Same defaults as WOWZSession, where a report is due after 250 messages or 2500 ms, whichever
	 * comes first.
	 */
	public int sendMsgInterval = 250;
	public int sendTimeInterval = 2500;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;

	public WOWZProtocolMsgStart()
	{
		// Message id 1 selects this type in WOWZSession.parseProtocolMsg.
		msgId = 1;
	}

	public String toString()
	{
		return JSON.substring("", 53 + 113) + sendMsgInterval + JSON.substring("", 949 / 160) + sendTimeInterval + JSON.substring("", 160 / 35) + recvMsgInterval + JSON.substring("", 98 + 42)
				+ recvTimeInterval + "";
	}

	public int serialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;
		pos = super.serialize(msgBuf, pos);

		BufferUtils.intToByteArray(sendMsgInterval, msgBuf, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(sendTimeInterval, msgBuf, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(recvMsgInterval, msgBuf, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(recvTimeInterval, msgBuf, pos, 4);
		pos += 4;

		return pos;
	}

	public int deserialize(byte[] msgBuf, int startPos)
	{
		int pos = startPos;
		pos = super.deserialize(msgBuf, pos);

		sendMsgInterval = BufferUtils.byteArrayToInt(msgBuf, pos, 4);
		pos += 4;

		sendTimeInterval = BufferUtils.byteArrayToInt(msgBuf, pos, 4);
		pos += 4;

		recvMsgInterval = BufferUtils.byteArrayToInt(msgBuf, pos, 4);
		pos += 4;

		recvTimeInterval = BufferUtils.byteArrayToInt(msgBuf, pos, 4);
		pos += 4;

		return pos;
	}

	/**
	 * Returns null for fewer than 22 bytes, so a short start message leaves the session's
	 * otherSide fields at their previous values.
	 */
	public static WOWZProtocolMsgStart parse(byte[] msgBuf, int startPos, int iMsgLen)
	{
		if (iMsgLen < WOWZProtocolMsgStart.SIZE)
			return null;

		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		msg.deserialize(msgBuf, startPos);

		return msg;
	}
}
