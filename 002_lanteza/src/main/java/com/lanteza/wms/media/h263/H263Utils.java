/*
 * Reads just enough of an H.263 picture header to class the picture as an FLV key, inter or
 * disposable frame. It follows PTYPE, or the extended PLUSPTYPE when the source format field is 7.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * H.263 picture headers (ITU-T H.263 5.1).
 */
public class H263Utils
{
	public static final Class<H263Utils> CLASS = H263Utils.class;

	/**
	 * Reads the picture header at offset; null if no picture start code (0000 0000 0000 0000 1000 00) starts there.
	 */
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 5 || offset + 5 > buffer.length)
			return null;

		// The 22-bit start code means bytes 0 and 1 are zero and the top six bits of byte 2 are
		// 100000.
		if (buffer[offset] != 0 || buffer[offset + 1] != 0 || (buffer[offset + 2] & 0xfc) != 0x80)
			return null;

		try
		{
			BitReader bitReader = new BitReader(buffer, offset, len);
			bitReader.getInt(22); // PSC
			bitReader.getInt(8); // TR
			bitReader.getInt(2); // PTYPE bits 1-2: always "10"
			bitReader.getInt(3); // split screen, document camera, freeze picture release
			int sourceFormat = bitReader.getInt(3);

			H263Frame frame = new H263Frame();
			if (sourceFormat != 7)
			{
				int codingType = bitReader.getInt(1); // 0 INTRA, 1 INTER
				frame.frameType = codingType == 0 ? 1 : 2;
			}
			else
			{
				// PLUSPTYPE
				int ufep = bitReader.getInt(3);
				if (ufep == 1)
					bitReader.getInt(18); // OPPTYPE
				int pictureTypeCode = bitReader.getInt(3);
				switch (pictureTypeCode)
				{
					case 0: // I
					case 4: // EI
						frame.frameType = 1;
						break;
					case 3: // B
						frame.frameType = 3;
						break;
					default: // P, improved PB, EP
						frame.frameType = 2;
						break;
				}
			}
			return frame;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).debug("H263Utils.decodeH263Header: " + e.toString());
		}
		return null;
	}
}
