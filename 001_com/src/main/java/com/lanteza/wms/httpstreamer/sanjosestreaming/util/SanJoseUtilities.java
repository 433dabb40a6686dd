/*
 * Provides two static helpers. One sizes a NUL-terminated string for a bootstrap box. The other
 * turns a packet holder into a complete FLV tag, ready to append to a fragment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for writing HDS bootstrap boxes and fragments.
 */
public class SanJoseUtilities
{
	/**
	 * The number of bytes a string takes in an HDS box: its bytes and the NUL that ends it.
	 */
	public static int getABSTStringLength(String str)
	{
		// Null counts like an empty string, giving 1 for the NUL alone, while "abc" gives 4. The
		// bytes come from getBytes() in the default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The FLV tag of a packet holder's packet as an HDS fragment (mdat) carries it: the 11 byte tag
	 * header (type, 24-bit data size, 24-bit timestamp plus its upper 8 bits, 24-bit stream id 0), the
	 * packet data and the 32-bit previous tag size. Null if the holder has no packet.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		byte[] data = packet.getData();
		// The result is also null when the packet has no data array.
		if (data == null)
			return null;

		// No more than the array holds is copied, even if the packet reports a larger size, so len
		// never exceeds data.length.
		int len = Math.min(packet.getSize(), data.length);
		long timecode = holder.getTimecode();

		// The block holds 11 header bytes, len data bytes and 4 trailing size bytes, so a 100-byte
		// packet gives 115.
		byte[] block = new byte[11 + len + 4];
		int offset = 0;

		block[offset++] = (byte)(holder.getType() & 0xff);

		block[offset++] = (byte)((len >> 16) & 0xff);
		block[offset++] = (byte)((len >> 8) & 0xff);
		block[offset++] = (byte)(len & 0xff);

		// The lower 24 bits of the timestamp come first, then bits 24 to 31: timecode 0x12345678
		// is written as 34 56 78 12.
		block[offset++] = (byte)((timecode >> 16) & 0xff);
		block[offset++] = (byte)((timecode >> 8) & 0xff);
		block[offset++] = (byte)(timecode & 0xff);
		block[offset++] = (byte)((timecode >> 24) & 0xff);

		block[offset++] = 0;
		block[offset++] = 0;
		block[offset++] = 0;

		System.arraycopy(data, 0, block, offset, len);
		offset += len;

		// The trailing size covers the header and data but not itself, so 100 data bytes give 111.
		int tagSize = len + 11;
		block[offset++] = (byte)((tagSize >> 24) & 0xff);
		block[offset++] = (byte)((tagSize >> 16) & 0xff);
		block[offset++] = (byte)((tagSize >> 8) & 0xff);
		block[offset++] = (byte)(tagSize & 0xff);

		return block;
	}
}
