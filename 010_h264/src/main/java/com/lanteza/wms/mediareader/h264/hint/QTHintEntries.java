/*
 * Parses the packet table of one RTP hint sample from a byte array into reusable QTHintEntry
 * objects. The entry array, and each entry's data-record array, only grow, so one instance can be
 * refilled for successive samples; entryCount, not the array length, tells how many slots hold
 * current data. parseEntry reads a count, then for each packet a fixed header, an optional TLV
 * table and its data records, handing them to QTHintEntry for packet building.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{

	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_ISRFRAME = 1; 
	public static final int FLAG_ISBFRAME = 2; 
	public static final int FLAG_HASTLV = 4; 
	
	public QTHintEntries()
	{
		// Eight slots are preallocated; setEntryCount grows the array when a sample needs more.
		this.hintEntries = new QTHintEntry[8];
		for (int i = 0; i < this.hintEntries.length; i++)
		{
			this.hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows only and keeps existing objects: for a count of 10 the new array reuses slots 0 to 7
	 * and creates slots 8 and 9. A smaller count leaves the array as it is.
	 */
	private final void resizeHintEntries()
	{
		if (entryCount > this.hintEntries.length)
		{
			QTHintEntry[] newHintEntries = new QTHintEntry[entryCount];
			for (int i = 0; i < newHintEntries.length; i++)
			{
				if (i < this.hintEntries.length)
					newHintEntries[i] = this.hintEntries[i];
				else
					newHintEntries[i] = new QTHintEntry();
			}
			this.hintEntries = newHintEntries;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		resizeHintEntries();
	}
	
	public void parseEntry(byte[] data, int start, int end)
	{
		int pos = start;
		
		int entryCount = BufferUtils.byteArrayToInt(data, pos, 2);
		// The count occupies 2 bytes, followed by 2 reserved bytes that are skipped.
		pos += 4; // entry count plus reserved
		
		this.setEntryCount(entryCount);
		for (int i = 0; i < entryCount; i++)
		{
			QTHintEntry hintEntry = this.hintEntries[i];
			// Each packet header takes 12 bytes: 4 for transmission time, 2 header bytes, 2 for
			// sequence number, 2 flag bytes and 2 for data-record count.
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			System.arraycopy(data, pos, hintEntry.headerInfo, 0, 2);
			pos += 2;
			// Sets the high bit of the first RTP header byte; with the next bit clear, that gives
			// RTP version 2.
			hintEntry.headerInfo[0]|=0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			System.arraycopy(data, pos, hintEntry.flags, 0, 2);
			pos += 2;
			int entryDataCount = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			hintEntry.setDataCount(entryDataCount);

			hintEntry.hasTLV = ((hintEntry.flags[1] & FLAG_HASTLV)==FLAG_HASTLV);
			hintEntry.isBFrame = ((hintEntry.flags[1] & FLAG_ISBFRAME)==FLAG_ISBFRAME);
			hintEntry.isRFrame = ((hintEntry.flags[1] & FLAG_ISRFRAME)==FLAG_ISRFRAME);
			
			hintEntry.timecodeOffset = 0;
			// tlvLength includes its own 4 bytes, so j starts at 4. Each TLV entry has a 4-byte
			// length that counts its length and type fields, a 4-byte type, and a body. For
			// example, tlvLength 16 with one 12-byte entry: j goes 4, 8, 12, then 16, and the loop
			// ends.
			if(hintEntry.hasTLV)
			{
				int tlvLength = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
				
				byte[] typeBa = new byte[4];
				int j = 4;
				while (j < tlvLength)
				{
					int entryLength = BufferUtils.byteArrayToInt(data, pos, 4);
					// An entry length under 8 or beyond the table's remaining bytes stops the
					// scan.
					if (entryLength < 8 || entryLength > tlvLength - j)
						break;
					pos += 4;
					j += 4;
					
					System.arraycopy(data, pos, typeBa, 0, 4);
					pos += 4;
					j += 4;
					
					if(new String(typeBa).equals(JSON.substring("", 821 / 188)))
					{
						// The value is read from the start of the entry body; pos is advanced past
						// the body below.
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
					}

					j += entryLength-8;
					pos += entryLength-8;
				}
			}
			
			// setDataCount above guarantees dataEntries has at least entryDataCount slots.
			for (int j = 0; j < entryDataCount; j++)
			{
				QTHintDataEntry hintData = hintEntry.dataEntries[j];
				hintData.dataSource = data[pos++];
				// Each record is 16 bytes including its mode byte in the three data modes (1+1+14,
				// 1+1+2+4+4+2+2, 1+1+2+4+4+4); no-op and unknown modes consume only the mode byte.
				switch (hintData.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// TODO: Can data be less than 14 bytes?
						hintData.dataSize = BufferUtils.byteArrayToShort(data, pos, 1);
						pos += 1;
						System.arraycopy(data, pos, hintData.data, 0, 14);
						pos += 14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						hintData.trackRefIndex = data[pos++];
						hintData.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						hintData.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						// Converts the one-based sample number to the zero-based index that
						// QTMediaCursor.moveToSample takes; 0 is left as it is.
						if (hintData.sampleNumber > 0)
							hintData.sampleNumber-=1;
						hintData.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						hintData.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						hintData.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						hintData.trackRefIndex = data[pos++];
						hintData.length = BufferUtils.byteArrayToInt(data, pos, 2);
						pos += 2;
						hintData.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						hintData.offset = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						hintData.reserved = BufferUtils.byteArrayToInt(data, pos, 4);
						pos += 4;
						break;
				}
			}
		}

	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.substring("", 19 * 43)+this.entryCount+"\n");
		// Only the first entryCount slots are printed, since later slots may hold data from an
		// earlier, larger sample.
		for (int i = 0; i < this.entryCount; i++)
		{
			sb.append(JSON.substring("", -36 - -20) + i+"\n");
			sb.append(this.hintEntries[i].toString());
		}
		return sb.toString();
	}

	
}
