/*
 * Rebuilds encryption settings from their byte form, read from a ByteBuffer in its default
 * big-endian order. A version byte and a type byte come first, then a 2-byte flags field when the
 * version is 2 or higher. Type 1 yields a CupertinoEncInfo and type 2 a PlayReadyKeyInfo. Variable
 * fields are a 2-byte length followed by that many bytes, and a version-2 type 1 record can embed
 * a type 2 record, which is read by a recursive call. Any exception while reading is logged and
 * gives a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final java.lang.Class<DvrEncryptionInfoFactory> CLASS_NAME = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		// A null array fails in ByteBuffer.wrap, outside the try below, so that exception reaches
		// the caller.
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		try
		{
			IDvrEncryptionInfo encInfo = null;
			int type = 0;
			
			byte version = buffer.get();
			type = buffer.get();
			
			short flags = 0;
			// Records below version 2 carry no flags field, so their type 1 fields start right
			// after the type byte.
			if(version>=2)
				flags = buffer.getShort();
			
			short slen = 0;
			byte[] dst = null;
			String url=null;
			
			switch(type)
			{
				case 1:
					slen = buffer.getShort();
					// A length of zero or less leaves the field null and reads no bytes. Strings
					// are decoded with the platform default charset.
					if(slen>0)
					{
						dst = new byte[slen];
						buffer.get(dst, 0, slen);
						url = new String(dst);
					}
					
					String contentId = null;				
					slen = buffer.getShort();
					if(slen>0)
					{
						dst = new byte[slen];
						buffer.get(dst, 0, slen);
						contentId = new String(dst);
					}				
						
					byte[] key = null;
					slen = buffer.getShort();
					if(slen>0)
					{
						key = new byte[slen];
						buffer.get(key, 0, slen);
					}				

					if(version<2)
					{						
						// Version 1 records end after url, contentId and key.
						encInfo = new CupertinoEncInfo(url,key,contentId);
					}
					else
					{				
						// Bit 0 of flags sets local mode.
						boolean localMode = ((flags & 0x01) == 0x01);
						short rotationNumber = buffer.getShort();
						
						String adtparam = null;				
						slen = buffer.getShort();
						if(slen>0)
						{
							dst = new byte[slen];
							buffer.get(dst, 0, slen);
							adtparam = new String(dst);
						}				
		
						String adtData = null;				
						slen = buffer.getShort();
						if(slen>0)
						{
							dst = new byte[slen];
							buffer.get(dst, 0, slen);
							adtData = new String(dst);
						}				
						
						byte[] encIVBytes = null;
						slen = buffer.getShort();
						if(slen>0)
						{
							encIVBytes = new byte[slen];
							buffer.get(encIVBytes, 0, slen);
						}								
										
						PlayReadyKeyInfo pri = null;
						slen = buffer.getShort();
						// The embedded bytes start with their own version and type. Only a
						// PlayReadyKeyInfo result is attached, and encInfo is then overwritten by
						// the CupertinoEncInfo.
						if(slen>0)
						{
							byte[] priData = new byte[slen];
							buffer.get(priData, 0, slen);
							encInfo = deserialize(priData);
							if(encInfo!=null && encInfo instanceof PlayReadyKeyInfo)
								pri = (PlayReadyKeyInfo)encInfo;
						}	
							
						CupertinoEncInfo ci = new CupertinoEncInfo(rotationNumber,url,key,contentId,adtparam,adtData,localMode);
						if(pri!=null)
							ci.setPlayReadyKeyInfo(pri);
						
						if(encIVBytes!=null)
							ci.setEncIVBytes(encIVBytes);
						
						encInfo = ci;
					}
				
					break;
				case 2:
					
					// Type 2 starts with two 4-byte ints, then keyId, seed, contentKey, checksum
					// and license URL, each length-prefixed.
					int algorithmId = buffer.getInt();
					int ivLen = buffer.getInt();

					
					byte[] keyId = null;
					slen = buffer.getShort();
					if(slen>0)
					{
						keyId = new byte[slen];
						buffer.get(keyId, 0, slen);
					}
								
					byte[] seed = null;
					slen = buffer.getShort();
					if(slen>0)
					{
						seed = new byte[slen];
						buffer.get(seed, 0, slen);
					}
					
					byte[] contentKey = null;
					slen = buffer.getShort();
					if(slen>0)
					{
						contentKey = new byte[slen];
						buffer.get(contentKey, 0, slen);
					}
	
					byte[] checksum = null;			
					slen = buffer.getShort();
					if(slen>0)
					{
						checksum = new byte[slen];
						buffer.get(checksum, 0, slen);
					}
					
					String serializedURL=null;
					slen = buffer.getShort();
					if(slen>0)
					{
						byte[] strBytes = new byte[slen];
						buffer.get(strBytes, 0, slen);
						serializedURL = new String(strBytes);
					}
	
					PlayReadyKeyInfo pri = new PlayReadyKeyInfo();
					pri.setAlgorithmId(algorithmId);
					pri.setIvLen(ivLen);
					pri.setKeyId(keyId);
					pri.setSeed(seed);
					pri.setContentKey(contentKey);
					pri.setChecksum(checksum);
					pri.setLicenseURL(serializedURL);
					encInfo = pri;
					
					break;
			}
			
			// An unknown type matches no case and returns null.
			return encInfo;
		}
		catch(Exception e)
		{
			// Truncated input, for example, raises BufferUnderflowException on a get and ends up
			// here.
			WMSLoggerFactory.getLogger(CLASS_NAME).error(JSON.substring("GrwCik{s{xdaaY\u007ft|Rtucwkc5xxmz2(#/-?#g", 29 + 6), e);
			return null;
		}
	}
	
}
