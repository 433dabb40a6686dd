/*
 * Finds MPEG-2 video start codes, the prefix 00 00 01 plus a code byte, and acts on them.
 * decodeConfigBytes parses a sequence header (B3) and its extension into an MPEG2CodecConfigInfo.
 * extractCodecBytes copies the sequence header and a directly following extension chunk into one
 * array. The list-returning formatPacket splits a packet into one RTPPacket per frame and sets
 * their timecodes from the frame rate, while the boolean overload only tags the whole packet with
 * its first picture type. debugPacket prints what it finds.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public static final int[][] ff_mpeg2_aspect = {};

    public static final double ff_mpeg1_aspect[] = {
         0.0, 1.0,
         0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815,
         1.0255, 1.0695, 1.095, 1.1575, 1.2015 };
    	
	/**
	 * Indexed by the 4-bit frame rate code, each row holding a numerator and denominator; for
	 * example, code 4 gives 30000/1001, about 29.97 fps. Row 0 is treated as no rate, and codes 9
	 * to 15 have no row.
	 */
	public static final int[][] ff_frame_rate_tab = {
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1} };

	/**
	 * Each 00 00 01 B3 found restarts parsing on a copy of the bytes after it, so a later header
	 * overwrites earlier values and no match leaves zero defaults. Display size equals frame size
	 * unless both aspect values are positive.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] inBuf, int offset, int len)
	{
		MPEG2CodecConfigInfo configInfo = new MPEG2CodecConfigInfo();
		
		byte[] buf = null;
		
		for(int i=0; i<len-5; i++)
		{
			if (inBuf[i+offset+0] == 0 && inBuf[i+offset+1] == 0 && inBuf[i+offset+2] == 1)
			{
				// found SEQ_START_CODE (0xb3)
				if (inBuf[i+offset+3] != (byte)0xb3)
					continue;
				
				// Counts the bytes after the start code within len; for example, len 100 with the
				// code at i=10 leaves 86.
				int bufLen = len-(i+4);
				if (bufLen <= 0)
					break;
				
				buf = new byte[bufLen];
				System.arraycopy(inBuf, i+offset+4, buf, 0, buf.length);
								
				BitReader dbs = new BitReader(buf);
				configInfo.frameWidth = dbs.getInt(12);				// 12bits
				configInfo.frameHeight = dbs.getInt(12);			// 12bits
				configInfo.aspect_ratio_info = dbs.getInt(4);		// 4bits
				if (configInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					configInfo.aspect_num = ff_mpeg2_aspect[configInfo.aspect_ratio_info][0];
					configInfo.aspect_den = ff_mpeg2_aspect[configInfo.aspect_ratio_info][1];
				}
				
				configInfo.frame_rate_index = dbs.getInt(4);		// 4bits
				// Example: code 3 gives 25/1 = 25.0 fps, while code 0 or any code of 9 and above
				// leaves frameRate at 0.0.
				if (configInfo.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[configInfo.frame_rate_index][1] > 0)
					configInfo.frameRate = (double)ff_frame_rate_tab[configInfo.frame_rate_index][0] / (double)ff_frame_rate_tab[configInfo.frame_rate_index][1];

				dbs.skip(29);										// bit rate, marker bit and vbv buffer size
				dbs.skip(1);										// constrained parameters flag
				if (dbs.getInt(1) > 0)								// has intra quantizer matrix
					dbs.skip(64 * 8);
				if (dbs.getInt(1) > 0)								// has non-intra quantizer matrix
					dbs.skip(64 * 8);
				
				if (dbs.remaining() <= 0)
					break;
				
				// see if we have MPEG2 extension
				dbs.getInt(16);										// upper half of the start code prefix
				int ext_tag = dbs.getInt(16);						// 16bits
				if (ext_tag == 0x01b5)								// extension start code
				{
					// Any other extension id leaves profile, level and the extension fields
					// unchanged and resumes the byte scan at the next offset.
					if (dbs.getInt(4) != 1)							// ext id = 1
						continue;
					
					configInfo.escx = dbs.getInt(1);				// 1bit
					configInfo.profile = dbs.getInt(3);				// 3bits
					configInfo.level = dbs.getInt(4);				// 4bits
					
					configInfo.progressive = dbs.getInt(1) > 0;		// 1bit
					dbs.skip(2);									// 2bits - skip chroma_format
					
					int frameWidthExt = dbs.getInt(2);				// 2bits
					// The 2-bit extension supplies bits 12 and 13 of the size; for example,
					// extension 1 over a base width of 1920 (0x780) gives 0x1780 = 6016.
					if (frameWidthExt > 0)
						configInfo.frameWidth = frameWidthExt << 12 | configInfo.frameWidth;
					
					int frameHeightExt = dbs.getInt(2);				// 2bits
					if (frameHeightExt > 0)
						configInfo.frameHeight = frameHeightExt << 12 | configInfo.frameHeight;
					
					dbs.skip(12);									// 12bits bitrate extension
					dbs.skip(1);									// marker bit
					dbs.skip(8);									// 8bits vbv extension
					dbs.skip(1);									// skip low_delay
					configInfo.ext_frame_num = dbs.getInt(2) + 1;	// 2bits
					configInfo.ext_frame_den = dbs.getInt(5) + 1;	// 5bits
				}
				
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		if (configInfo.aspect_num > 0 && configInfo.aspect_den > 0)
			configInfo.displayWidth = configInfo.displayHeight * configInfo.aspect_num / configInfo.aspect_den;
		
		return configInfo;
	}

	public static byte[] extractCodecBytes(RTPPacket videoPacket)
	{
		int size = videoPacket.getSize();
		byte[] codecBytes = videoPacket.toArray();
		
		if(codecBytes == null)
			return null;
		
		return extractCodecBytes(codecBytes);
	}

	/**
	 * Cuts the bytes into chunks that each run from one recognized start code to the next. It
	 * keeps each B3 chunk, keeps a B5 chunk only when it directly follows a B3 chunk, and joins
	 * the kept chunks in order. Returns null unless a B3 was seen.
	 */
	public static byte[] extractCodecBytes(byte[] codecBytes)
	{
		if(codecBytes == null)
			return null;
		
		int size = codecBytes.length;
		
		int seqHdrStart = -1;
		boolean seqHeaderFound = false;
		
		List<PacketFragment> fragList = new ArrayList<PacketFragment>();
		int fragLen = 0;
		
		int i=0;
		boolean collectFrag = false;
		for(i=0; i<size-5; i++)
		{
			if (codecBytes[i+0] == 0 && codecBytes[i+1] == 0 && codecBytes[i+2] == 1 && ((codecBytes[i+3] & 0xf0) == 0xb0 || (codecBytes[i+3] == 0x00 || codecBytes[i+3] == 0x01) || codecBytes[i+3] == (byte)0xaf))
			{
				// found a 0xb0-0xbf start code, GOP_START (0x00), PICTURE_START (0x01) or 0xaf
				if (seqHdrStart >= 0)
				{
					if (codecBytes[seqHdrStart+0] == 0 && codecBytes[seqHdrStart+1] == 0 && codecBytes[seqHdrStart+2] == 1 &&(codecBytes[seqHdrStart+3] == (byte)0xb3 || codecBytes[seqHdrStart+3] == (byte)0xb5))
					{
						if(codecBytes[seqHdrStart+3] == (byte)0xb3)
							seqHeaderFound = true;
							
						if(codecBytes[seqHdrStart+3] == (byte)0xb3 || collectFrag)
						{
							fragList.add(new PacketFragment(codecBytes, seqHdrStart, i-seqHdrStart));
							fragLen += (i-seqHdrStart);
						}
						// Only a B3 chunk arms collection and any other chunk disarms it. For
						// example, codes B3, B5, B5, 00 keep the B3 chunk and the first B5 only.
						collectFrag = codecBytes[seqHdrStart+3] == (byte)0xb3 ? true : false;
					}
					else
					{
						collectFrag = false;
					}
				}
				seqHdrStart = i;
			}
		}
		
		// The last start code has no following boundary, so its chunk runs to the end of the
		// array.
		if(seqHdrStart >= 0 && codecBytes[seqHdrStart+0] == 0 && codecBytes[seqHdrStart+1] == 0 && codecBytes[seqHdrStart+2] == 1 && (codecBytes[seqHdrStart+3] == (byte)0xb3 || codecBytes[seqHdrStart+3] == (byte)0xb5))
		{
			if(codecBytes[seqHdrStart+3] == (byte)0xb3)
				seqHeaderFound = true;
				
			if(codecBytes[seqHdrStart+3] == (byte)0xb3 || collectFrag)
			{
				fragList.add(new PacketFragment(codecBytes, seqHdrStart, size-seqHdrStart));
				fragLen += (size-seqHdrStart);
			}
		}

		byte[] newTmpBuf = null;
		
		if(seqHeaderFound && fragList.size() >= 1)
		{
			newTmpBuf = new byte[fragLen];
			
			int fragPos = 0;
			for(PacketFragment fragBuf : fragList)
			{
				System.arraycopy(fragBuf.getBuffer(), fragBuf.getOffset(), newTmpBuf, fragPos, fragBuf.getLen());
				fragPos += fragBuf.getLen();
			}
		}
		
		return newTmpBuf;
	}

	
	static long lastFrameTimecode = -1L;
	
	/**
	 * Prints the timecode, the time offset and each position where a labelled four-byte start code
	 * begins, with a marker in the text replaced by the frame type's name. That type starts at 2;
	 * picture coding type 1 sets 1, types 3 or 4 set 3, and the last such picture wins.
	 */
	public static void debugPacket(RTPPacket videoPacket)
	{		
		int size = videoPacket.getSize();
		byte[] buf = videoPacket.toArray();
		
		if(buf == null)
			return;
		
		// labels for the start codes found in the packet
		Map<Long,String> packetTypeMap = new HashMap<Long,String>();
		packetTypeMap.put(new Long(0x1B7),JSON.substring("", 16 - 40));
		packetTypeMap.put(new Long(0x1B3),JSON.substring("", -58 - 14));
		packetTypeMap.put(new Long(0x1B8),JSON.substring("", 35 + 11));
		packetTypeMap.put(new Long(0x100),Base64.regionMatches(47 * 57, ""));
		packetTypeMap.put(new Long(0x101),JSON.substring("", 1278 / 254));
		packetTypeMap.put(new Long(0x1AF),JSON.substring("", 88 + 37));
		packetTypeMap.put(new Long(0x1B5),JSON.substring("", 110 + 17));
		packetTypeMap.put(new Long(0x1B2),Base64.regionMatches(77 - 47, ""));

		
		StringBuffer logStr = new StringBuffer();
		logStr.append(JSON.substring("", 19 - 18) + videoPacket.getTimecode() + Base64.regionMatches(41 * 7, "") + videoPacket.getTimeoffset() + Base64.regionMatches(59 * 33, ""));
		
		int frameType = 2;
		
		
		for(int i=0; i<size-3; i++)
		{
			long b32 = BufferUtils.byteArrayToLong(buf, i, 4);
			String str = packetTypeMap.get(new Long(b32));
			if(str != null)
			{
				logStr.append(str + Base64.regionMatches(37 * 15, "") + i + "\n");
			}
			
			if(buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == 0)
			{
				// extract frame type
				BitReader dbs = new BitReader(buf, i+4, buf.length-(i+4));
				dbs.skip(10);			// temporal_reference
				int picture_coding_type = dbs.getInt(3);
				if(picture_coding_type == 1)
					frameType = 1;
				else if(picture_coding_type == 3 || picture_coding_type == 4)
					frameType = 3;
			}
	    }
		logStr.append(JSON.substring("", 738 / 114));
		System.out.println(logStr.toString().replace(Base64.regionMatches(2 + 65, ""), FLVUtils.frameTypeToString(frameType)));
	}

	/**
	 * Returns one packet per frame found at picture headers. One picture gives the original packet
	 * holding the whole buffer, several give clones holding fragments of the shared buffer, and
	 * none gives an empty list. Timecodes and offsets are set only when there are several.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket videoPacket, long timecode)
	{
		List<RTPPacket> newBufList = new ArrayList<RTPPacket>();
		int size = videoPacket.getSize();
		byte[] buf = videoPacket.toArray();
		
		if(buf == null)
			return newBufList;
		
		int frameRateNumerator = 0;
		int frameRateDenominator = 0;
		
		int frameNum = 0;
		int frameType = 2;
		int seqPos = 0;
		int pADTFrame = 0;
		int i=0;
		int startPos = -1;
		
		boolean hasSeq = false;
		boolean hasGOP = false;
		boolean hasKey = false;
		
		// Steps three bytes at a time, because every byte of a 00 00 01 prefix is 0 or 1 and a
		// step always lands on one of them. Looking back up to two bytes then finds the prefix
		// start; for example, a prefix at 4 to 6 hit at i=6 moves i back to 4.
		while(i<size-3)
		{
			if ((buf[i]&0xFF) <= 0x01)
			{
				boolean found = false;
				for(int dpos=0; dpos<=2; dpos++)
				{
					if (i >= dpos && buf[i-dpos+0] == 0 && buf[i-dpos+1] == 0 && buf[i-dpos+2] == 1)
					{
						found = true;
						i = i - dpos;
						break;
					}
				}
				
				if (found)
				{
					if (buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == (byte)0xb3)
					{
						// seq start
						if ((size - i) >= 8)
						{
							// The frame rate code is the low nibble of the eighth byte from the
							// code start, after 24 bits of size and 4 of aspect. For example, 0x23
							// there selects row 3, 25/1, while codes 9 to 15 leave the previous
							// rate.
							int frameRateIndex = (buf[i+7] & 0x0f);
							if (frameRateIndex < ff_frame_rate_tab.length)
							{
								frameRateNumerator = ff_frame_rate_tab[frameRateIndex][0];
								frameRateDenominator = ff_frame_rate_tab[frameRateIndex][1];
							}
						}
						
						startPos = i;							
					}

					if (buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == (byte)0xb5)
					{
						// extension packet
						byte extType = 0;
						if((size - i) >= 5)
							extType = (byte)((buf[i+4] >> 4) & 0x0f);
						
						if(extType == (byte)1)
						{
							// extension packet
							if((size - i) >= 6)
							{
								byte progressiveFrame = (byte)((buf[i+4] >> 3) & 0x1);
								byte frameRateExt1 = (byte)((buf[i+4] >> 0) & 0x7);
								byte frameRateExt2 = (byte)((buf[i+5] >> 4) & 0xf);
								byte frameRateExt3 = (byte)((buf[i+5] >> 3) & 0x1);
							}
						}
						else if(extType == (byte)0x8)
						{
							if((size - i) >= 9)
							{
								int s = 4;
								s++;
								s++;
								byte lastPPS = 0;
								byte picStructure = (byte)((buf[i+s]) & 0x3);
								if(picStructure == 1)
									lastPPS = 1;	// top field
								else if(picStructure == 2)
									lastPPS = 2;	// bottom field
								else
									lastPPS = 3;	// frame
								
								s++;
								s++;
								byte progressiveFrame = (byte)((buf[i+s]>>7) & 0x1);
									
								// Structure 1 sets hasSeq and 2 sets hasGOP. A frame boundary
								// below is taken when hasKey is set, when both are set, or when
								// neither is, so a first field on its own does not split.
								if (lastPPS == 1)
									hasSeq = true;
								else if (lastPPS == 2)
									hasGOP = true;
								else
									hasKey = true;
							}
						}
					}
					
					if (buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == 0)
					{
						// frame type
						int pictureFrameType = 2;
						if ((size - i) >= 6)
						{
							// The coding type is bits 5 to 3 of the second byte after the code,
							// behind the 10-bit temporal reference; for example, 0x08 gives 1 and
							// 0x18 gives 3. Values 3 and 4 map to 3, and every other value except
							// 1 maps to 2.
							pictureFrameType = (buf[i+5]>>3) & 0x7;
							if (pictureFrameType == 1)
								pictureFrameType = 1; // I frame
							else if (pictureFrameType == 2)
								pictureFrameType = 2; // P frame
							else if (pictureFrameType == 3 || pictureFrameType == 4 )
								pictureFrameType = 3; // other frame type
							else
								pictureFrameType = 2;
						}
						
						// a single field waits for its pair before the frame is closed
		            	if(hasKey || (hasSeq && hasGOP) || (!hasSeq && !hasGOP))
		            	{
			                frameNum++;

			                // The first picture only opens a frame; each later boundary emits the
			                // frame opened before it, with a fragment ending at the current
			                // picture code.
			                if(frameNum > 1)
			                {
		    	                RTPPacket newBuf = videoPacket.clone();

		    	                if(startPos >= 0)
		    	                	seqPos = startPos;
		    	                
		    	                startPos = -1;
		    	                
		    	                newBuf.setFrameType(frameType);
		    	                newBuf.clearFragments();
		    	                newBuf.addFragment(new PacketFragment(buf, seqPos, i - seqPos));
		    	                newBufList.add(newBuf);
			                }
			                
		                	hasSeq = false;
		                	hasGOP = false;
		                	hasKey = false;

		                	frameType = pictureFrameType;
	                		seqPos = i;
	                	}
					}
				}
			}
			i += 3;
	    }
		
		// With one picture the original packet takes the whole buffer. With several, the frame
		// still open gets a fragment from the last boundary to the end.
		if (frameNum == 1)
		{
            videoPacket.setFrameType(frameType);
			videoPacket.clearFragments();
			videoPacket.addFragment(new PacketFragment(buf, 0, size));
			newBufList.add(videoPacket);
		}
		else if (frameNum > 1)
		{
            RTPPacket newBuf = videoPacket.clone();
            newBuf.setFrameType(frameType);
            newBuf.clearFragments();
            newBuf.addFragment(new PacketFragment(buf, seqPos, size-seqPos));
			newBufList.add(newBuf);
            
        	if(frameRateNumerator <= 0 || frameRateDenominator <= 0)
        	{
				frameRateNumerator = 25;
        		frameRateDenominator = 1;
        	}
			
            int bCount = 0;
            for(int b=newBufList.size()-1;b>=1;b--)
            {
				newBuf = newBufList.get(b);
				int frameTypeTmp = newBuf.getFrameType();
				long t1 = timecode + b*frameRateDenominator*1000/frameRateNumerator;
				long t2 = t1;
				if(frameTypeTmp == 3)
				{
					// B frames
					bCount++;
				}
				else
				{
					// I and P frames
					int predictCount = bCount; 
					if(predictCount > 0)
						predictCount++;
					t1 = timecode + (b+predictCount)*frameRateDenominator*1000/frameRateNumerator;
					bCount = 0;
				}
				        					
				newBuf.setTimecodeMillis(t2);
				newBuf.setTimeoffset(t1 - t2);
			}

         }
		
		return newBufList;
	}

	/**
	 * Leaves the packet whole, with one fragment covering the buffer, and sets its frame type from
	 * the first picture header, or 2 when none is found before the last five bytes. Returns false
	 * only when the packet has no array.
	 */
	public static boolean formatPacket(RTPPacket videoPacket, byte[] tmpBuf)
	{
		int size = videoPacket.getSize();
		byte[] buf = videoPacket.toArray();
		
		if(buf == null)
			return false;
		
		int frameType = 2;
		
		int i=0;
		while(i<size-5)
		{
			if (buf[i+0] == 0 && buf[i+1] == 0 && buf[i+2] == 1 && buf[i+3] == 0)
			{
				// frame type
				int pictureFrameType = 2;
				if ((size - i) >= 6)
				{
					pictureFrameType = (buf[i+5]>>3) & 0x7;
					if (pictureFrameType == 1)
						pictureFrameType = 1; // I frame
					else if (pictureFrameType == 2)
						pictureFrameType = 2; // P frame
					else if (pictureFrameType == 3 || pictureFrameType == 4 )
						pictureFrameType = 3; // other frame type
					else
						pictureFrameType = 2;
				}

				frameType = pictureFrameType;
				break;
			}
	    	i++;
		}

       	videoPacket.setFrameType(frameType);
		videoPacket.clearFragments();
		videoPacket.addFragment(new PacketFragment(buf, 0, size));

		return true;
		
	}
}
