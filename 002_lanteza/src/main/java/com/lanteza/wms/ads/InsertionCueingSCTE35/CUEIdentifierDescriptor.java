/*
 * Models a descriptor with tag 0x8a whose one-byte payload is the cue stream type. The payload is
 * read from a ByteBuffer and written back as three bytes. The no-argument constructor builds an
 * empty descriptor to fill in before toBin, while the ByteBuffer constructor passes the buffer to
 * the Descriptor constructor. toString names the five known stream types and prints any other
 * value with one of two formats.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;
	
	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		super();
		this.tag = 0x8a;
		this.length = 1;
		// -1 marks the type as not yet set; toBin would write it as the byte 0xff.
		this.cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer data)
	{
		super(data);
	}
	
	public void decodeDescriptorData(ByteBuffer data)
	{
		// Masking with 0xff keeps the byte unsigned, so the field ranges from 0 to 255 rather than
		// -128 to 127.
		this.cueStreamType = (data.get() & 0xff);
	}
	
	@Override
	public void toBin(ByteBuffer bb)
	{
		// Writes the tag, a length of 1, then the payload: always three bytes, matching
		// binarySize, whatever the tag and length fields hold.
		bb.put((byte)0x8a);
		bb.put((byte)0x01);
		bb.put((byte)this.cueStreamType);
	}
	
	@Override
	public int binarySize()
	{
		return 3;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.substring("", 63*17), getShortClassName(), tag));
		switch (cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(JSON.substring("", 42-21));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(JSON.substring("", 36+51));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(Base64.regionMatches(936/140, ""));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(JSON.substring("", 20+63));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(JSON.substring("", 36- -25));
				break;
			default:
				// Values above 127 use a different format string than values from 0 to 127 or
				// negative ones such as the unset -1.
				if (cueStreamType > 127)
					sb.append(String.format(JSON.substring("", 34+16), cueStreamType));
				else
					sb.append(String.format(JSON.substring("", 43*21), cueStreamType));
				break;
		}
		sb.append(System.getProperty(JSON.substring("", 55+30)));
		return sb.toString();
	}

}
