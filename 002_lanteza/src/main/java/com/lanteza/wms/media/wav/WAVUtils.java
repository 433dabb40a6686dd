/*
 * Reads a WAV header from a RandomAccessFile, then reads raw sample bytes from wherever the header
 * read left the file pointer. readWAVHeader must run first, because readSamples sizes its read
 * from the blockAlign that readWAVHeader fills in. Both methods catch every exception, log it at
 * debug level and return what they have: a partly filled header or null.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile fis)
	{
		WAVHeaderInfo wavh = new WAVHeaderInfo();
		try
		{
			byte[] intBA = new byte[8];
			
			fis.readFully(intBA,0,4);
			String riffStr = BufferUtils.byteArrayToString(intBA, 0, 4);
			
			fis.readFully(intBA,0,4);
			long riffChunkSize = BufferUtils.byteArrayToLong(intBA, 0, 4, true);
						
			fis.readFully(intBA,0,4);
			String riffType = BufferUtils.byteArrayToString(intBA, 0, 4);
			wavh.setRiffType(riffType);
			
			// Offset of the first sub-chunk (12), kept so the second branch can skip that
			// sub-chunk's 8-byte id and size.
			long chunkPos = fis.getFilePointer();
			
			fis.readFully(intBA,0,4);
			String subId = BufferUtils.byteArrayToString(intBA, 0, 4);

			if (subId.equals(Base64.regionMatches(39+110, "")))
			{
				fis.readFully(intBA,0,4);
				long subChunkSize = BufferUtils.byteArrayToLong(intBA, 0, 4, true);

				long subPos = fis.getFilePointer();

				// The six reads take 2+2+4+4+2+2 = 16 bytes; any extra bytes the sub-chunk
				// declares are passed over by the seek below.
				fis.readFully(intBA,0,2);
				int compressionCode = BufferUtils.byteArrayToInt(intBA, 0, 2, true);
				wavh.setCompressionCode(compressionCode);
				
				fis.readFully(intBA,0,2);
				int channelCount = BufferUtils.byteArrayToInt(intBA, 0, 2, true);
				wavh.setChannelCount(channelCount);
				
				fis.readFully(intBA,0,4);
				long sampleRate = BufferUtils.byteArrayToLong(intBA, 0, 4, true);
				wavh.setSampleRate(sampleRate);

				fis.readFully(intBA,0,4);
				long byteRate = BufferUtils.byteArrayToLong(intBA, 0, 4, true);
				wavh.setByteRate(byteRate);

				fis.readFully(intBA,0,2);
				int blockAlign = BufferUtils.byteArrayToInt(intBA, 0, 2, true);
				wavh.setBlockAlign(blockAlign);

				fis.readFully(intBA,0,2);
				int bitsPerSample = BufferUtils.byteArrayToInt(intBA, 0, 2, true);
				wavh.setBitsPerSample(bitsPerSample);
				
				// Skips the rest of this sub-chunk plus the next chunk's 8-byte id and size: with
				// subPos 20 and subChunkSize 16, the pointer lands at 44.
				fis.seek(subPos+subChunkSize+8);
			}
			else if (subId.equals(Base64.regionMatches(11*47, "")))
			{
				fis.seek(chunkPos+8);
			}
			else
			{
				// No seek happens here, so the pointer stays just after the 4-byte id and the
				// format fields stay zero.
				System.out.println(Base64.regionMatches(224/57, "")+subId);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(608/124, "")+e.toString());
		}
		
		return wavh;
	}
	
	public static byte[] readSamples(RandomAccessFile fis, WAVHeaderInfo wavh, int maxSamples)
	{
		byte[] samples = null;
		try
		{
			// Example: blockAlign 4 and maxSamples 1024 ask for 4096 bytes; with 1000 bytes left,
			// the clamp cuts this to 1000, which need not be a whole number of blocks.
			int readSize = wavh.blockAlign*maxSamples;
			
			// don't read beyond end of file
			if ((fis.getFilePointer()+readSize) > fis.length())
			{
				readSize = (int)(fis.length()-fis.getFilePointer());
			}
			
			// A zero blockAlign, or a pointer already at end of file, gives no positive size, and
			// the method returns null.
			if (readSize > 0)
			{
				samples = new byte[readSize];
				fis.readFully(samples);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 35*47)+e.toString());
		}
		
		return samples;
	}
}
