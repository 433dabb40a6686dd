/*
 * Collects one message's body over calls to addData. isPartial compares the bytes received with
 * the size set beforehand, and processing skips the message while it is true. getMessage parses
 * the body once and caches the result until more data arrives. Every method that touches the body
 * is synchronized on the instance.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message received (a command, data or shared object message): its header fields
 * and its body, which may arrive in several parts.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int filled = 0;
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * The message stream id.
	 */
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The RTMP message type (0x14 AMF0 command, 0x11 AMF3 command, 0x12/0x0F data, 0x13/0x10 shared object).
	 */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	/**
	 * The chunk stream id the message came on.
	 */
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public synchronized void addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			data = new byte[Math.max(size, len)];
		if (filled + len > data.length)
		{
			// More bytes than announced grow the array to exactly the length needed.
			byte[] newData = new byte[filled + len];
			System.arraycopy(data, 0, newData, 0, filled);
			data = newData;
		}
		System.arraycopy(buf, offset, data, filled, len);
		filled += len;
		// Clears the cached parse so that getMessage sees the new bytes.
		message = null;
	}

	/**
	 * The body received so far.
	 */
	public synchronized byte[] getData()
	{
		if (data == null)
			return new byte[0];
		if (filled == data.length)
			return data;
		byte[] ret = new byte[filled];
		System.arraycopy(data, 0, ret, 0, filled);
		return ret;
	}

	/**
	 * True while part of the body is still to come.
	 */
	public synchronized boolean isPartial()
	{
		// With size 0 the message never counts as partial, even before any data has arrived.
		return filled < size;
	}

	/**
	 * The body read as a list of AMF values (the name of the command or data handler first).
	 * The AMF3 message types (0x11, 0x0F) start with a format byte that is skipped.
	 */
	public synchronized AMFDataList getMessage()
	{
		if (message == null)
		{
			int start = 0;
			// The format byte is skipped only when it is 0; an AMF3 body starting with anything
			// else is parsed from byte 0.
			if ((type == 0x11 || type == 0x0F) && filled > 0 && data[0] == 0)
				start = 1;
			message = (data == null) ? new AMFDataList() : new AMFDataList(data, start, filled - start);
		}
		return message;
	}
}
