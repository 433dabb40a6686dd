/*
 * Parses the payload of an MP4 esds box from a random-access reader into an ESDSData. It skips the
 * version and flags, reads the outer descriptor header and skips its leading fields. It then reads
 * the config descriptor's fields and, when present, the specific-data bytes. Each descriptor is a
 * one-byte tag followed by a variable-length size, and all reads share one 4-byte scratch buffer.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	/**
	 * Tag values compared against the first byte of each descriptor read by readDescriptor.
	 */
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;	
	
	
	// descriptor length: up to 4 bytes, 7 bits each, high bit set while more bytes follow
	static int readDescriptorLength(IRandomAccessReader reader,byte[] bTemp)
	{
		int len = 0;
		int count = 4;
		try
		{
			int c;
			while(true)
			{
				// Caps the size at four bytes, so at most 28 bits are accumulated.
				if(count-- == 0)
					break;
				reader.read(bTemp, 0, 1);
				c = (int) BufferUtils.byteArrayToInt(bTemp, 0, 1);
				// Example: bytes 0x81 then 0x10 give 1, then (1 << 7) | 0x10 = 144.
				len = (len << 7) | (c & 0x7f);
				if((c & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches(728 / 112, "Cuzfx1,\u007fknt\\B'PpetjpjosoRzn;\"") + e.toString());
		}
		return len;
	}	
	
	
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
	
	/**
	 * Returns null if the reader throws, so callers reading tag or len then throw too.
	 */
	static MP4Descriptor readDescriptor(IRandomAccessReader reader,byte[] bTemp)
	{
		MP4Descriptor descr = null;
		try 
		{
			reader.read(bTemp, 0, 1);
			int tag = (int) BufferUtils.byteArrayToInt(bTemp, 0, 1);
			int len = readDescriptorLength(reader,bTemp);
			descr = new MP4Descriptor(tag,len);
		} 
		catch (Exception e) 
		{
			System.out.println(JSON.substring("Awthz3*yiljB@%Vvgvd~hmui&=", 152 / 33) + e.toString());
		}
		
		return descr;
	}
	
	
	
	
	static ESDSData readESDSData(IRandomAccessReader reader)
	{
		ESDSData esdsData = new ESDSData();
		
		byte bTemp[] = new byte[4];
		
		
		try
		{
			//version + flags and ElementaryStreamDescrTag
			reader.seek(reader.getFilePointer()+4);
			MP4Descriptor esdsDesc = readDescriptor(reader,bTemp);
			// skip the fields preceding the config descriptor
			if(esdsDesc.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				// Three bytes are skipped when the outer tag matches, and two otherwise.
				reader.seek(reader.getFilePointer()+3);
			}
			else
			{
				reader.seek(reader.getFilePointer()+2);
			}
		
			MP4Descriptor configDesc = readDescriptor(reader,bTemp);
			if(configDesc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
		    {
				reader.read(bTemp, 0, 1);
				esdsData.objecType = (int) BufferUtils.byteArrayToInt(bTemp, 0, 1);
				
				reader.read(bTemp, 0, 1);
				esdsData.streamType = (int) BufferUtils.byteArrayToInt(bTemp, 0, 1);  
				
				reader.read(bTemp, 0, 3);
				esdsData.bufferSize = (int) BufferUtils.byteArrayToInt(bTemp, 0, 3);  
				
				reader.read(bTemp, 0, 4);
				esdsData.maxBitRate = (int) BufferUtils.byteArrayToInt(bTemp); 
				
				reader.read(bTemp, 0, 4);
				esdsData.avgBitRate = (int) BufferUtils.byteArrayToInt(bTemp);  
		        
				MP4Descriptor specDesc = readDescriptor(reader,bTemp);
				if(specDesc.tag == MP4_TAG_SPEC_DESCRIPTOR && specDesc.len > 0)
			    {
			    	// Sized from the descriptor length; specData stays null when the tag differs
			    	// or the length is zero.
			    	esdsData.specData=new byte[specDesc.len];
			    	reader.read(esdsData.specData, 0, specDesc.len);
			    }
		    }
		}
		catch(Exception ioe)
		{
			// On any failure the message is printed and the partly filled ESDSData is still
			// returned.
			System.out.println(Base64.regionMatches(27 * 9, "\u0016&'9%by>>?2::ERFP>%") + ioe.toString());
		}

		return esdsData;
	}	
	
}
