/*
 * Holds one message's header fields and a body that can be filled in pieces, then copied, cut, or
 * turned into bytes and back. The body array may be longer than size; size is the message length,
 * filled the number of bytes written, and getMissing their difference, never below 0. The add
 * methods grow the array and size as needed and return what is still missing, so a caller can feed
 * pieces until 0 comes back.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * One RTMP message (audio, video, data...): its header fields (message type, message stream
 * id, size, timecodes) and its body, which may be filled in several steps while the chunks
 * of the message arrive.
 */
public class AMFPacket
{
	public static final int AMFDATA_TYPE_AUDIO = 0x08;
	public static final int AMFDATA_TYPE_VIDEO = 0x09;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = new byte[0];
	/**
	 * Count of body bytes written from the start of data; addDataEx sets it to the highest end
	 * written.
	 */
	private int filled = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	/**
	 * A packet whose body of the given size is then filled with addData/addDataEx.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		return clone(true);
	}

	/**
	 * A copy of the packet; its body is a copy of its own if copyData, else shared with this packet.
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket ret = new AMFPacket();
		ret.type = type;
		ret.src = src;
		ret.size = size;
		ret.timecode = timecode;
		ret.absTimecode = absTimecode;
		ret.seq = seq;
		if (copyData)
		{
			// Copies the whole array, including any bytes past size.
			ret.data = new byte[data.length];
			System.arraycopy(data, 0, ret.data, 0, data.length);
		}
		else
			ret.data = data;
		ret.filled = filled;
		// The map is new, but its values are shared with this packet.
		ret.extraData = extraDataClone();
		return ret;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows here; a smaller size keeps the array and its bytes.
		if (data.length < size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(filled, data.length));
			data = newData;
		}
	}

	/**
	 * Cuts the body to its first dataLength bytes.
	 */
	public void truncatePacket(int dataLength)
	{
		// Only shrinks; a larger length is ignored and the array is not reallocated.
		if (dataLength < size)
		{
			size = dataLength;
			if (filled > size)
				filled = size;
		}
	}

	/**
	 * Number of body bytes still to come.
	 */
	public int getMissing()
	{
		return Math.max(size - filled, 0);
	}

	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		// Reads from a duplicate so the caller's buffer keeps its position.
		ByteBuffer buffer = dataBuffer.duplicate();
		byte[] newData = new byte[buffer.remaining()];
		buffer.get(newData);
		setDataBuffer(newData);
	}

	public void setDataBuffer(byte[] dataBytes)
	{
		// The array is kept as given, not copied, and counts as wholly filled.
		data = (dataBytes == null) ? new byte[0] : dataBytes;
		size = data.length;
		filled = data.length;
	}

	/**
	 * Appends body bytes; returns the number of bytes still missing (0: the packet is complete).
	 */
	public int addData(byte[] buf, int offset, int length)
	{
		// Grows to exactly filled + length. Example: size 100 with 60 filled, adding 40 returns 0;
		// adding 50 instead raises size to 110 and also returns 0.
		if (filled + length > data.length)
		{
			byte[] newData = new byte[filled + length];
			System.arraycopy(data, 0, newData, 0, filled);
			data = newData;
		}
		System.arraycopy(buf, offset, data, filled, length);
		filled += length;
		if (filled > size)
			size = filled;
		return getMissing();
	}

	/**
	 * Copies length bytes of buf (from offset) into the body at dataOffset; returns the number
	 * of bytes still missing.
	 */
	public int addDataEx(byte[] buf, int offset, int dataOffset, int length)
	{
		int end = dataOffset + length;
		if (end > data.length)
		{
			byte[] newData = new byte[end];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		System.arraycopy(buf, offset, data, dataOffset, length);
		// Filled takes the highest end written, so bytes skipped before dataOffset count as
		// filled: on an empty packet of size 10, writing 4 bytes at 6 returns 0.
		if (end > filled)
			filled = end;
		if (filled > size)
			size = filled;
		return getMissing();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == AMFDATA_TYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == AMFDATA_TYPE_VIDEO;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The timecode relative to the stream's previous packet.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Shares the array; the view ends at size even when the array is longer.
		return ByteBuffer.wrap(data, 0, Math.min(size, data.length));
	}

	public int getFirstByte()
	{
		// Checks size, not the array, so an empty packet gives 0.
		return (size > 0) ? (data[0] & 0xFF) : 0;
	}

	public int getSecondByte()
	{
		return (size > 1) ? (data[1] & 0xFF) : 0;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> values)
	{
		if (values == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(values);
	}

	public Map<String, IAMFPacketExtraData> extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> values)
	{
		return (values == null) ? null : new HashMap<String, IAMFPacketExtraData>(values);
	}

	/**
	 * The packet's header fields and body as bytes, read back by deserializePacket (extra data
	 * is not carried).
	 */
	public byte[] serializePacket()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 32);
			DataOutputStream out = new DataOutputStream(bytes);
			// Fixed header of 33 bytes: type as one byte, so only its low 8 bits survive, then
			// src, three longs and size, then the body.
			out.writeByte(type);
			out.writeInt(src);
			out.writeLong(timecode);
			out.writeLong(absTimecode);
			out.writeLong(seq);
			out.writeInt(size);
			out.write(data, 0, Math.min(size, data.length));
			out.flush();
			return bytes.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.serializePacket: ", e);
		}
		// Null when writing fails; the error is logged.
		return null;
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			AMFPacket packet = new AMFPacket();
			packet.type = in.readByte() & 0xFF;
			packet.src = in.readInt();
			packet.timecode = in.readLong();
			packet.absTimecode = in.readLong();
			packet.seq = in.readLong();
			// The body length comes from the stored size, and the rebuilt packet is wholly filled,
			// with size equal to it.
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			packet.setDataBuffer(body);
			return packet;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFPacket.class).error("AMFPacket.deserializePacket: ", e);
		}
		return null;
	}
}
