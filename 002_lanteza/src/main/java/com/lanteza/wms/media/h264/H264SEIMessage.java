/*
 * Holds one SEI message as its payload type and a slice of a byte array. It also keeps the index
 * of the SEI NAL unit it was read from, which H264SEIMessages uses to group messages back into
 * units.
 */
package com.lanteza.wms.media.h264;

/**
 * One sei_message() of an H.264 SEI NAL unit (ITU-T H.264 7.3.2.3.1): its payload type and its (unescaped) payload.
 */
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		// The caller's array is kept by reference, so the slice must not change while the message
		// is in use.
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	/**
	 * Index of the SEI NAL unit of the frame the message came from; -1 for a message that belongs to none.
	 */
	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
