/*
 * Sizes and writes boxes for a text-track fragment. getFragmentSize sums fixed byte counts plus 16
 * per read-ahead duration, so a caller can allocate the buffer. Each writer takes its start
 * position from startAtom and writes a version byte, three flag bytes and its payload. It then
 * passes the end offset, a type string and the start to stopAtom, and returns the offset where the
 * next box goes.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	/**
	 * Example: with two read-ahead durations the total is 8+16+8+16+16+13+44+(29+32)+8 = 190
	 * bytes; with none it is 158.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int fragSize = 0;

		// fixed atom sizes
		fragSize += 8;

		fragSize += 16;

		fragSize += 8;

		fragSize += 16;
		
		fragSize += 16;
		
		fragSize += 13;
		
		fragSize += 44;

		// plus 16 bytes per read-ahead entry
		fragSize += 29 + (media.readAheadDurations.length << 4);
				
		fragSize += 8;
		
		return fragSize;
	}

	
	
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buf, offset, context);

			// version 0 (8-bit)
			buf[offset] = 0;
			offset += 1;
			
			// flags (24-bit)
			BufferUtils.intToByteArray(0x0000, buf, offset, 3);
			offset += 3;

			// sample_count (32-bit)
			BufferUtils.intToByteArray(1, buf, offset, 4);
			offset += 4;

			stopAtom(buf, offset, context, Base64.regionMatches(-64 - 21, ""), atomStart);
		}
		catch(Exception e)
		{
			// On an exception the offset reached so far is still returned, so the caller carries
			// on from a partly written box.
			System.out.println(JSON.substring("", -25 - 20) + e.toString());			
		}
		
		return offset;
	}
			
	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStart = offset = startAtom(buf, offset, context);

			// version 0 (8-bit)
			buf[offset] = 0;
			offset += 1;

			// flags (24-bit)
			BufferUtils.intToByteArray(0x0000, buf, offset, 3);
			offset += 3;

			// sample dependency flags (8-bit)
			BufferUtils.longToByteArray(0x2a, buf, offset, 1);
			offset += 1;

			stopAtom(buf, offset, context, JSON.substring("", 932 / 242), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(504 / 139, "") + e.toString());			
		}
		
		return offset;
	}
	
}
