/*
 * Describes one RTP packet: header fields taken from the hint sample plus a list of data records.
 * A caller sizes its buffer with getPacketSize, which is the 12-byte RTP header plus each record's
 * contribution. fillPacket then writes the header and has each record append its payload in order.
 * The record array grows only, and dataCount marks how many slots are in use.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of the mode byte read for each data record by QTHintEntries.parseEntry.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	/**
	 * Set to 0 for each parsed packet and replaced only by a matching TLV entry.
	 */
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		this.dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < this.dataEntries.length; i++)
		{
			this.dataEntries[i] = new QTHintDataEntry();
		}
	}

	
	/**
	 * Same grow-only rule as in QTHintEntries: existing records are kept and new slots are filled
	 * with fresh objects.
	 */
	private final void resizeDataEntries()
	{
		if(dataCount > this.dataEntries.length)
		{
			QTHintDataEntry[] newDataEntries = new QTHintDataEntry[dataCount];
			for (int i = 0; i < newDataEntries.length; i++)
			{
				if (i < this.dataEntries.length)
					newDataEntries[i] = this.dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			this.dataEntries = newDataEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		resizeDataEntries();
	}
	
	public int getPacketSize()
	{
		// Two records, an immediate record of 5 bytes and a sample record of length 1000, give 12
		// + 5 + 1000 = 1017.
		int size = 12; // rtp header
		for (int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry dataEntry = dataEntries[i];
			size += dataEntry.getPacketSize();
		}
		return size;
	}
	
	/**
	 * Returns the first positive record offset, or 0 when there is none, including when the
	 * offsets are all 0.
	 */
	public int getPacketOffset()
	{
		int size = 0;
		for(int i = 0; i < dataCount; i++)
		{
			QTHintDataEntry dataEntry = dataEntries[i];
			int packetOffset = dataEntry.getPacketOffset();
			if(packetOffset>0)
			{
				size = packetOffset;
				break;
			}
		}
		return size;
	}
	
	/**
	 * Writes headerInfo, then a big-endian sequence number, the low 32 bits of aTimecode and ssrc,
	 * which fills bytes 0 to 11, then the records' payloads.
	 */
	public void fillPacket(byte[] packetBytes, byte[] data, int packetIndex, long aTimecode, int ssrc, RandomAccessFile rf, QTMediaCursor _mediaCursor)
	{
		int pos = packetIndex;
		// header info
		System.arraycopy(this.headerInfo, 0, packetBytes, pos, this.headerInfo.length);
		pos += this.headerInfo.length;
		
		// sequence number
		packetBytes[pos + 0] = (byte) ((this.seqNum >> 8) & 0xff);
		packetBytes[pos + 1] = (byte) ((this.seqNum) & 0xff);
		pos += 2;
		// timestamp
		packetBytes[pos + 0] = (byte) ((aTimecode>> 24) & 0xff);
		packetBytes[pos + 1] = (byte) ((aTimecode >> 16) & 0xff);
		packetBytes[pos + 2] = (byte) ((aTimecode >> 8) & 0xff);
		packetBytes[pos + 3] = (byte) ((aTimecode) & 0xff);
		pos += 4;
		
		// ssrc
		packetBytes[pos + 0] = (byte) ((ssrc >> 24) & 0xff);
		packetBytes[pos + 1] = (byte) ((ssrc >> 16) & 0xff);
		packetBytes[pos + 2] = (byte) ((ssrc >> 8) & 0xff);
		packetBytes[pos + 3] = (byte) ((ssrc) & 0xff);
		pos += 4;
		
		for(int i=0; i<dataCount; i++)
		{
			QTHintDataEntry dataEntry = this.dataEntries[i];
			int size = 0;
			try
			{
				// A failing record is printed and size stays 0, so the next record writes where
				// the failed one would have started.
				size = dataEntry.fillPacket(packetBytes, data, pos, rf, _mediaCursor);
			}
			catch (Exception ex)
			{
				System.out.println(JSON.substring("", 39 - -43)+ex.toString());
			}
			pos += size;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(304 / 98, "")+this.relativeTransmissionTime+"\n");
		sb.append(JSON.substring("", 61 + 36)+DebugUtils.formatBytesShort(this.headerInfo)+"\n");
		sb.append(Base64.regionMatches(11 * 45, "")+this.seqNum+"\n");

		sb.append(Base64.regionMatches(1660 / 253, "")+DebugUtils.formatBytesShort(this.flags)+"\n");
		sb.append(Base64.regionMatches(31 * 45, "")+this.hasTLV+"\n");
		sb.append(Base64.regionMatches(61 - 15, "")+this.isBFrame+"\n");
		sb.append(Base64.regionMatches(119 + 96, "")+this.isRFrame+"\n");

		sb.append(Base64.regionMatches(-9 - 21, "")+this.timecodeOffset+"\n");
		sb.append(JSON.substring("", 912 / 186)+this.dataCount+"\n");
		for(int i=0; i<this.dataCount; i++)
		{
			sb.append(JSON.substring("", 122 - 7)+i+"\n");
			sb.append(this.dataEntries[i].toString());
		}

		return sb.toString();
	}

}
