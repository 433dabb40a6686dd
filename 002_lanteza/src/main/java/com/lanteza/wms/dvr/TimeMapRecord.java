/*
 * Holds one time-map point linking a DVR time to a packet timecode and a UTC timecode, plus an
 * optional name. It writes and reads this point as a fixed binary layout: a version byte, four
 * 8-byte longs (dvr, packet, reserved, utc), a 4-byte name length, then the name bytes.
 * getSerializeSize gives the room serialize needs. Both serialize and deserialize return the
 * offset just past the record, so records can be packed back to back in one buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class TimeMapRecord
{
	public long		dvrTime			= 0;
	public long		packetTimecode	= 0;
	/**
	 * No constructor sets reserved, so it serializes as 0 unless deserialize read a value into it;
	 * it still takes 8 bytes in the layout and counts in equals.
	 */
	private long	reserved		= 0;
	public long		utcTimecode		= 0;

	public String	name			= null;

	public TimeMapRecord(long dvrTime, long pt, long ut)
	{		
		this.dvrTime = dvrTime;
		this.packetTimecode = pt;
		this.utcTimecode = ut;
	}

	public TimeMapRecord(long dvrTime, long pt, long ut, String name)
	{		
		this(dvrTime, pt,ut);
		this.name = name;
	}
	
	public TimeMapRecord()
	{
	}
	
	/**
	 * Two records match on the four long fields alone; name is not compared.
	 */
	public boolean equals(TimeMapRecord r)
	{
		if (dvrTime == r.dvrTime &&
			packetTimecode == r.packetTimecode &&
			reserved == r.reserved &&
			utcTimecode == r.utcTimecode
			)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public int hashCode()
	{
	    int result = super.hashCode();
	    result = 31 * result + (int) dvrTime;
	    result = 31 * result + (int) packetTimecode;
	    result = 31 * result + (int) reserved;
	    result = 31 * result + (int) utcTimecode;
	    result = 31 * result + ((name == null) ? 0 : name.hashCode());
	    return result;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}	

	public String getName()
	{
		return name;
	}
	
	/**
	 * Example with name "cam1": 1 + 32 + 4 + 4 = 41 bytes.
	 */
	public int getSerializeSize()
	{
		// 37 bytes plus name length
		return 1+(8*4)+(4)+(name != null?name.length():0);
	}

	
	public int serialize(byte[] buffer, int offset)
	{
		int version = 1;

	    // The caller must supply a buffer with at least getSerializeSize() bytes free from offset.
	    buffer[offset++] = (byte)version;
	    BufferUtils.longToByteArray(dvrTime, buffer, offset, 8);
	    offset+=8;
	    BufferUtils.longToByteArray(packetTimecode, buffer, offset, 8);
	    offset+=8;
	    BufferUtils.longToByteArray(reserved, buffer, offset, 8);
	    offset+=8;
	    BufferUtils.longToByteArray(utcTimecode, buffer, offset, 8);
	    offset+=8;
	    
	    int nameLength = name != null?name.length():0;
	    BufferUtils.intToByteArray(nameLength, buffer, offset, 4);
	    offset+=4;
	    if (name != null)
	    {
	    	System.arraycopy(name.getBytes(), 0, buffer, offset, nameLength);
	    	offset+=nameLength;
	    }
	    return offset;
	}

	public int deserialize(byte[] buffer, int offset, int length)
	{
		int version = buffer[offset++]; 
		
		this.dvrTime = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		this.packetTimecode = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		this.reserved = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		this.utcTimecode = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		int nameLength = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset+=4;
		// A zero or negative length reads no name bytes and leaves name unchanged, which is null
		// on a record made by the no-argument constructor.
		if (nameLength > 0)
		{
	    	byte[] nameBytes = new byte[nameLength];
			System.arraycopy(buffer, offset, nameBytes, 0, nameLength);
			name = new String(nameBytes);
			offset+=nameLength;
		}

		return offset;
	}

    @Override
    public String toString()
    {
    	return String.format(JSON.substring("",27 * 11), dvrTime, utcTimecode ,packetTimecode);
    }
}
