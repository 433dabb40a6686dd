/*
 * Static helpers for MPEG audio frames: mapping a layer to an object type, finding the first frame
 * in a raw byte chunk, building an 18-byte WAVEFORMATEX block from a frame header, and reading the
 * layer bits. Header sync, header decoding and frame size come from the javazoom buffered decoder,
 * so the methods here only combine its results.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound for a plausible frame size; decodeFirstChunkMP3 discards any candidate header
	 * whose computed size is larger.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Any layer other than 1, 2 or 3 falls back to the layer-3 object type.
	 */
	public static int layerToObjectType(int layer)
	{
		switch (layer)
		{
			case 1:
				return OBJECTTYPE_MPEG1_LAYER1;
			case 2:
				return OBJECTTYPE_MPEG1_LAYER2;
			case 3:
				return OBJECTTYPE_MPEG1_LAYER3;
		}
		
		return OBJECTTYPE_MPEG1_LAYER3;
	}


	/**
	 * Tries to sync a header at every byte position, groups the hits by masked header value, and
	 * picks the group with the most frames followed by another frame of the same group. It returns
	 * that group's first chained offset, relative to the scan start. The result is -1 when nothing
	 * chains, because count must exceed 0 to be chosen.
	 */
	static public int decodeFirstChunkMP3(byte[] bytes, int offset, long numBytes, int bitsPerSample)
	{
		int firstFrameOffset = -1;
		byte headerBytes[] = new byte[4];
		MP3HeaderData mp3HeaderData = new MP3HeaderData();
		
		// Per header group: offset is the first position seen, offsetGood the first position with
		// a follower, and count the number of frames with a follower.
		class FrameInfo
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List<Integer> offsets = new ArrayList<Integer>();
			public Map<Integer,Integer> offsetMap = new HashMap<Integer,Integer>();
			public List<Integer> framesizes = new ArrayList<Integer>();
			public String info;
			public FrameInfo(int offset)
			{
				this.offset = offset;
			}
			public void addFrame(int offset, int size)
			{
				Integer noffset = new Integer(offset);
				offsets.add(noffset);
				offsetMap.put(noffset,noffset);
				framesizes.add(new Integer(size));
			}
		}
		
		Map<String, FrameInfo> stats = new HashMap<String, FrameInfo>();
		FrameInfo bestFrameInfo = null;
		
		// The last position tried is numBytes-5, so a header starting in the final four bytes is
		// never examined; bytes must hold offset+numBytes bytes.
		for(int i=0; i<numBytes-4; i++)
		{
			System.arraycopy(bytes, i+offset, headerBytes, 0, 4);
			
			int hdrValue = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
			if (hdrValue == 0)
				continue;
			
			MP3BufferedDecoder.decodeHeader(hdrValue, 0, mp3HeaderData);

			int f_size 			= MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
			int f_numsamples 	= MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			int f_bitrate_avg  	= mp3HeaderData.bitrate_instant();
			
			if (f_size <= 0 || f_size > MP3Utils.LARGEST_FRAMESIZE || f_bitrate_avg <= 0 || f_numsamples <= 0)
				continue;
			
			// group candidate frames by header, ignoring the bits that may vary between frames
			String hdrValueStr = Integer.toHexString(hdrValue & ~0x7f3ff);
			FrameInfo finfo = null;
			if (stats.containsKey(hdrValueStr))
			{
				finfo = stats.get(hdrValueStr);
			}
			else
			{
				finfo = new FrameInfo(i);
				finfo.info = JSON.substring("",17 - 41)+f_size+Base64.regionMatches(694 / 163, "")+f_numsamples+JSON.substring("",3 - -19)+f_bitrate_avg;
				stats.put(hdrValueStr, finfo);
			}
			
			if (finfo != null)
			{
				finfo.addFrame(i, f_size);
			}
		}
		
		// A frame at o with size s counts as chained when the group also holds an offset at
		// exactly o+s+4.
		for (String key : stats.keySet())
		{
			FrameInfo finfo = stats.get(key);
			for(int z=0; z<finfo.offsets.size()-1; z++)
			{
				int o = finfo.offsets.get(z);
				int s = finfo.framesizes.get(z);
				Integer noffset = new Integer(o+s+4);
				if (finfo.offsetMap.containsValue(noffset))
				{
					finfo.count++;
					if (finfo.offsetGood == -1)
					{
						finfo.offsetGood = o;
					}
				}
			}
		}
		
		finfo_end:
		{
			// bestFrameInfo is never assigned, so selection always falls to the max-count loop.
			// Ties go to whichever group HashMap iteration reaches first.
			FrameInfo finfo = bestFrameInfo;
			if (finfo == null)
			{
				int max = 0;
				for (String key : stats.keySet())
				{
					FrameInfo finfo2 = stats.get(key);
					if (finfo2.count > max)
					{
						max = finfo2.count;
						finfo = finfo2;
					}
				}
			}
	
			if (finfo != null)
			{
				// Uses the first chained offset when there is one, else the group's first offset.
				firstFrameOffset = finfo.offsetGood == -1?finfo.offset:finfo.offsetGood;
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.regionMatches(39 * 9, "") + finfo.info+Base64.regionMatches(-8 - -19, "")+bitsPerSample+JSON.substring("",121 + 97)+(firstFrameOffset)+JSON.substring("",63 * 47)+finfo.count+JSON.substring("",27 * 19)+bestFrameInfo);
			}
		}
		
		return firstFrameOffset;
	}
	
	/**
	 * Returns null when no header syncs. Otherwise it fills 2+2+4+4+2+2+2 = 18 bytes in
	 * WAVEFORMATEX field order: format tag, channels, sample rate, average bytes per second, block
	 * align, bits per sample and extra length.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] data)
	{
		MP3HeaderData mp3HeaderData = new MP3HeaderData();
		byte[] waveFormat = null;
		int result = MP3BufferedDecoder.syncHeader((byte)0, data, mp3HeaderData);
		
		if (result != 0)
		{
			// WAVEFORMATEX -> 18 bytes
			waveFormat = new byte[18];
			MP3BufferedDecoder.decodeHeader(result, 0, mp3HeaderData);
	
			int i=0;
			waveFormat[i++] = (byte)((mp3HeaderData.h_layer < 3) ? (0x50) : (0x55)); // 0x50 for layers below 3, 0x55 otherwise
			waveFormat[i++] = 0;
			
			int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			int channels = 2;
			// Mode 3 gives one channel; modes 0 to 2 give two.
			switch (mp3HeaderData.h_mode)
			{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;					
			}
			
			BufferUtils.intToByteArray(channels, waveFormat, i, 2, true);
			i += 2;
			BufferUtils.intToByteArray(sampleRate, waveFormat, i, 4, true);
			i += 4;
			// Average bytes per second is written as 0 rather than computed from the bitrate.
			BufferUtils.intToByteArray(0, waveFormat, i, 4, true);
			i += 4;
			
			//block-size
			waveFormat[i++] = 0x01;
			waveFormat[i++] = 0x00;
			
			//bitsPerSample
			waveFormat[i++] = 0x00;
			waveFormat[i++] = 0x00;
			
			//extra-format-len
			BufferUtils.intToByteArray(0 /*extraDataLen*/, waveFormat, i, 2, true);
			i += 2;
		}
			
		return waveFormat;
	}

	/**
	 * Returns -1 for fewer than two bytes. For example, a second byte of 0xFB gives (0xFB >> 1) &
	 * 3 = 1, so the layer is 3; a bit value of 0 gives 4.
	 */
	public static int getLayer(byte[] frameBytes, int offset, int len)
	{
		int layer = -1;
		if (len >= 2)
		{
			// layer bits of the second header byte: 3 -> 1, 2 -> 2, 1 -> 3
			layer = 4 - ((frameBytes[offset + 1] >> 1) & 3);
		}
		return layer;
	}	

}
