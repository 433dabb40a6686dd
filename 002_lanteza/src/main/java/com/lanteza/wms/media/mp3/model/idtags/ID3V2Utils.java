/*
 * Encodes and decodes ID3v2 synchsafe integers of any byte count, most significant byte first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers (ID3v2.4 structure, 6.2): 7 bits in each byte, the most significant bit always 0.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		// Example: bytes 0x01 0x7f read as (1 << 7) | 127 = 255. The top bit of each byte is
		// dropped.
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			// Bits above 7 * len are lost, so 4 bytes hold values up to 2^28 - 1.
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
