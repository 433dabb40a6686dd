/*
 * Holds one queued sample for a read-ahead request: its stream type, sample number, file offset
 * and byte size. It also records where the sample's bytes land in the shared read-ahead buffer
 * once the request has run. H264ReadAheadRequest builds packets through the five-argument
 * constructor and later fills in boffset, buffer and isAfterTrigger.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int				type        = -1;			// audio = 8, video = 9
	public long				sample      = -1;
	/**
	 * A negative foffset makes the read-ahead run skip this packet, so boffset stays -1 and buffer
	 * stays null.
	 */
	public long				foffset     = -1;
	public long				size        = 0;
	public long				desc        = 0;
	public int				boffset     = -1;
	public boolean			isAfterTrigger  = false;
	public byte[]			buffer      = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type,long sample,long foffset,long size,long desc)
	{
		this.type       		= type;
		this.sample     		= sample;
		this.foffset    		= foffset;
		this.size       		= size;
		this.desc       		= desc;
	}
	
	/**
	 * Shallow copy: the buffer array is shared, so replacing the copy's buffer field leaves the
	 * original alone, but writing into the array affects both.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket cpkt = new H264ReadAheadPacket();
		cpkt.type           	= type;
		cpkt.sample         	= sample;
		cpkt.foffset        	= foffset;
		cpkt.size           	= size;
		cpkt.desc           	= desc;
		cpkt.boffset        	= boffset;
		cpkt.isAfterTrigger 	= isAfterTrigger;
		cpkt.buffer         	= buffer;
		return cpkt;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}
	
	public String toString()
	{
		return String.format(JSON.substring("", -41 - 56), sample,  type, size, foffset, boffset, desc, isAfterTrigger);
	}

}
