/*
 * Parses and writes an MPEG-2 video stream descriptor. decodeDescriptorData unpacks one flags byte
 * and, unless the stream is flagged MPEG-1 only, two more bytes of profile/level and chroma data.
 * toBin writes the same layout back after the tag and a length byte derived from binarySize.
 * toString renders the fields through format strings supplied by lookup helpers, and fields stay
 * at -1 or false until decoded or set.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	// frame rate code
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;

	public boolean multipleFrameRate = false;	
	public int frameRateCode = -1;	
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;

	public VideoStreamDescriptor()
	{
		// Tag 2 identifies this descriptor; length starts at 5 here, while toBin derives the
		// written length byte from binarySize instead.
		this.tag = 2;
		this.length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer dataStream)
	{
		super(dataStream);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer dataStream)
	{
		// Example: a first byte of 0x9B gives multipleFrameRate true, frameRateCode (0x18)>>3 = 3,
		// mpeg1Only false, and constrainedParameter and stillPicture true.
		int data = dataStream.get() & 0xff;
		
		this.multipleFrameRate = (data & 0x80) == 0x80;
		this.frameRateCode = (data & 0x78) >> 3;
		this.mpeg1Only = (data & 0x04) == 0x04;
		this.constrainedParameter = (data & 0x02) == 0x02;
		this.stillPicture = (data & 0x01) == 0x01;
		
		// The two extra bytes are read when not MPEG-1 only, or when the declared length says more
		// than the flags byte is present; otherwise the buffer is left just after the first byte.
		if (!mpeg1Only || length > 1)
		{
			this.mpeg1ProfileLevel = dataStream.get() &0xff;
			data = dataStream.get() & 0xff;
			this.mpeg1ChromaFormat = (data & 0xC0)>>6;
			this.mpeg1FrameRateExt = (data & 0x20) == 0x20;
		}
	}

	@Override
	public void toBin(ByteBuffer dataStream)
	{
		dataStream.put((byte) this.tag);
		// The length byte excludes the tag and length bytes themselves, so it is 3 when profile
		// data follows and 1 when MPEG-1 only.
		dataStream.put((byte) (this.binarySize()-2));
		
		byte data = 0;
		if (this.multipleFrameRate)
			data |= 0x80;
		// Masking keeps only four bits, so codes above 15 lose their high bits; for example, 16
		// encodes as 0.
		data = (byte)(data | ((this.frameRateCode << 3) & 0x78));
		if (this.mpeg1Only)
			data |= 0x04;
		if (this.constrainedParameter)
			data |= 0x02;
		if (this.stillPicture)
			data |= 0x01;
		
		dataStream.put(data);

		data = 0;
		if (!this.mpeg1Only)
		{
			dataStream.put((byte)this.mpeg1ProfileLevel);
			// Chroma format fills the top two bits, so a value of 2 becomes 0x80.
			data |= (byte)(this.mpeg1ChromaFormat << 6 & 0xC0);
			if (this.mpeg1FrameRateExt)
				data |= 0x20;
			dataStream.put(data);
		}
	}
	
	@Override
	public int binarySize()
	{
		// Total encoded size: 2 header bytes plus the flags byte, plus 2 more unless MPEG-1 only.
		return this.mpeg1Only ? 3 : 5;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.substring("", -61 - 18), getShortClassName(), this.tag));
		
		// A multiple-frame-rate descriptor prints one fixed label instead of the specific rate.
		if (this.multipleFrameRate)
		{
			sb.append(Base64.regionMatches(58 - 48, ""));
		}
		else
		{
			switch(this.frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(JSON.substring("", 53 * 61));
					break;
				case FRAME_RATE_24:
					sb.append(Base64.regionMatches(44 + 24, ""));
					break;
				case FRAME_RATE_25:
					sb.append(Base64.regionMatches(57 + 53, ""));
					break;
				case FRAME_RATE_29_97:
					sb.append(JSON.substring("", 7 * 11));
					break;
				case FRAME_RATE_30:
					sb.append(JSON.substring("", 51 * 51));
					break;
				case FRAME_RATE_50:
					sb.append(Base64.regionMatches(31 * 3, ""));
					break;
				case FRAME_RATE_59_94:
					sb.append(JSON.substring("", 1069 / 248));
					break;
				case FRAME_RATE_60:
					sb.append(JSON.substring("", 31 * 63));
					break;
				default:
					sb.append(String.format(JSON.substring("", 83 + 113), this.frameRateCode));					
					break;
			}
		}
	
		if (this.mpeg1Only)
		{
			sb.append(JSON.substring("", -17 - -14));
			sb.append(String.format(JSON.substring("", 67 - 55), this.mpeg1ProfileLevel));
			sb.append(String.format(JSON.substring("", 57 * 21), this.mpeg1ChromaFormat));
			if (this.mpeg1FrameRateExt)
				sb.append(JSON.substring("", 39 * 37));
			sb.append("");
		}
				
		if (this.constrainedParameter)
		{
			sb.append(Base64.regionMatches(63 * 37, ""));
		}

		if (this.stillPicture)
		{
			sb.append(JSON.substring("", -59 - 58));
		}

		// Ends with the value of a system property whose key comes from the lookup helper.
		sb.append(System.getProperty(JSON.substring("", -57 - -49)));

		return sb.toString();
	}
}
