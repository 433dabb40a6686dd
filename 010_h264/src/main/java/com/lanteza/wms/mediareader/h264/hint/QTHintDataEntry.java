/*
 * Holds one data record of an RTP hint packet and copies that record's payload into an outgoing
 * packet buffer. The dataSource byte selects which fields count: immediate bytes in data and
 * dataSize, a reference into a media sample through trackRefIndex, sampleNumber, offset and
 * length, or a sample-description reference. QTHintEntries.parseEntry fills the fields.
 * QTHintEntry then sums getPacketSize over its records and calls fillPacket on each in turn,
 * advancing its write position by the returned byte count.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;
	
	// DATAMODE_IMMEDIATE
	public int dataSize = 0;
	/**
	 * Always 14 bytes long, because parseEntry copies 14 bytes into it; only the first dataSize
	 * bytes are written to a packet.
	 */
	public byte[] data = new byte[14];

	// DATAMODE_SAMPLE
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	// DATAMODE_SAMPLEDESCRIPTION
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	/**
	 * Bytes this record adds to a packet: dataSize for immediate mode, length for both reference
	 * modes, and 0 for no-op or any unknown mode.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}
	
	/**
	 * Unlike getPacketSize, immediate mode counts as 0 here, so only bytes taken from media are
	 * reported.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}
	}
	
	/**
	 * QTHintEntry.getPacketOffset uses the first record whose value here is positive.
	 */
	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
			default:
				return 0;
		}
	}
	
	/**
	 * Writes at packetIndex and returns the byte count to advance by; packetBytes must already be
	 * large enough, as sized by getPacketSize.
	 */
	public int fillPacket(byte[] packetBytes, byte[] data, int packetIndex, RandomAccessFile rf, QTMediaCursor _mediaCursor) throws Exception
	{
		int size=0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, 0, packetBytes, packetIndex, dataSize);
				
				size+=dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				// TODO: handle trackRefIndex
				try
				{
					// A negative trackRefIndex takes the bytes from the passed data array at
					// offset instead of reading the file.
					if (trackRefIndex < 0)
					{
						System.arraycopy(data, offset, packetBytes, packetIndex, length);
					}
					else
					{
						// sampleNumber was already made zero-based by parseEntry; the file is
						// seeked to the sample's location plus offset before the length is checked
						// against the sample size.
						boolean moveToSample = _mediaCursor.moveToSample(this.sampleNumber);
						rf.seek(_mediaCursor.getFileLoc()+this.offset);
						int maxLength = (int)_mediaCursor.getSize(); // note casting to int here which could cause problems with > 4GB samples
						
						if (moveToSample)
						{
							if (this.length > maxLength)
								throw new Exception(JSON.substring("", -32 - -13)+this.length+""+maxLength);
							
							rf.read(packetBytes, packetIndex, length);
						}
						else
							throw new Exception(JSON.substring("", 50 + 75));
					}
				}
				catch (Exception ex)
				{
					System.out.println(JSON.substring("", -19 - -22)+ex.toString());
				}
					
				
				// Added even when the read above threw and was caught, so later records still
				// start where getPacketSize placed them.
				size+=length;
				break;
			}
			// This mode always throws; QTHintEntry.fillPacket catches it and advances by zero
			// bytes.
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// TODO: handle DATAMODE_SAMPLEDESCRIPTION
				throw new Exception(JSON.substring("", -8 - 8));
		}
		
		return size;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.regionMatches(3 + 56, "") + dataSource + "\n");
		// Only the fields of the active mode are appended after the mode byte.
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(JSON.substring("", 43 * 61) + dataSize + "\n");
				sb.append(JSON.substring("", 7 * 3) + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(JSON.substring("", 706 / 181) + this.trackRefIndex + "\n");
				sb.append(JSON.substring("", 105 - 87) + this.length + "\n");
				sb.append(JSON.substring("", 625 / 96) + this.sampleNumber + "\n");
				sb.append(Base64.regionMatches(1104 / 164, "") + this.offset + "\n");
				sb.append(JSON.substring("", 723 / 197) + this.bytesPerCompressionBlock + "\n");
				sb.append(Base64.regionMatches(70 + 6, "") + this.samplesPerCompressionBlock + "\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(JSON.substring("", 13 * 53) + this.trackRefIndex + "\n");
				sb.append(JSON.substring("", 116 - 82) + this.length + "\n");
				sb.append(Base64.regionMatches(561 / 106, "") + this.sampleDescriptionIndex + "\n");
				sb.append(JSON.substring("", 853 / 207) + this.offset + "\n");
				sb.append(JSON.substring("", 47 * 45) + this.reserved + "\n");
				break;
		}
		return sb.toString();
	}
}
