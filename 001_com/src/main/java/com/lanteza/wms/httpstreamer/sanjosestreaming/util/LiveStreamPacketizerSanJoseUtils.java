/*
 * Helpers for packetized live streams: reading a chunk index from a file name, loading a
 * per-stream key file into a SanJoseEncInfo, encrypting a chunk's blocks with that info, and
 * placeholder constants for playlist and media URLs. getEncInfo builds the SanJoseEncInfo that
 * encryptChunk takes. encryptChunk swaps the chunk's block list for the encrypted one. The static
 * initProvider flag makes the security provider registration run once, on the first encryptChunk
 * call given non-null key info.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	public static final String CRLF_STR = "\n";
	public static boolean initProvider = true; 
	/**
	 * Reads the digits between the last underscore and the last dot, so "seg_12.ts" gives 12. It
	 * returns -1 when there is no underscore, when no dot follows it, or when the text does not
	 * parse, as in "a_b.c".
	 */
	public static int chunkFilenameToIndex(String chunkpath)
	{
		int offset = -1;
		
		int startIdx = chunkpath.lastIndexOf("_");
		if (startIdx < 0)
			return offset;
		
		int idx = chunkpath.lastIndexOf(".");
		if (idx < 0 || startIdx >= idx)
			return offset;

		String offsetStr = chunkpath.substring(startIdx+1, idx);

		try	{offset = Integer.parseInt(offsetStr);} catch (Exception e) {}

		return offset;
	}

	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;

		// The flag is cleared even when registration throws, so a failed registration is not
		// retried.
		if (initProvider)
		{	
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info( Base64.regionMatches(50 + 28, "") + e.toString());	
			}
			
			initProvider = false;
		}

		try
		{
			SecretKeySpec secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(),  Base64.regionMatches(841 / (3 * 5 * 13), ""));
			
			long chunkIndex = chunk.getChunkIndex();
			
			// the chunk index fills the last 8 bytes of the IV
			byte[] iv = new byte[16];
			// Bytes 0 to 7 stay zero, so each chunk index gives its own IV and chunks can be
			// decrypted independently of each other.
			BufferUtils.longToByteArray(chunkIndex, iv, 8, 8); // offset = 8

			IvParameterSpec ivspec = new IvParameterSpec(iv);

			Cipher aesCipher = Cipher.getInstance(JSON.substring("", 41 * 3), "");
			aesCipher.init(Cipher.ENCRYPT_MODE,secretKey, ivspec);
			
			List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();

			byte[] encBbuffer = null;
			int nblocks = blockList.size();
			int nenc = 0, nblen=0;

			// All blocks pass through one cipher instance, so the chunk is encrypted as one
			// continuous stream split across blocks.
			for(int i=0;i<nblocks;i++)
			{
				LiveStreamingSanJoseBlock block = blockList.get(i);
				nblen += block.getLen();
				
				// Only the last block calls doFinal, which flushes the remaining buffered bytes.
				// An empty block list never reaches doFinal and leaves an empty list.
				if (i == nblocks-1)
					encBbuffer = aesCipher.doFinal(block.getBuffer(),block.getOffset(),block.getLen());
				else
					encBbuffer = aesCipher.update(block.getBuffer(),block.getOffset(),block.getLen());
				
				// update can return null when too few bytes are buffered to produce output. Those
				// bytes come out with a later call instead.
				if (encBbuffer == null)
					continue;
				
				nenc += encBbuffer.length;
				newBlockList.add(new LiveStreamingSanJoseBlock(encBbuffer, 0, encBbuffer.length));
			}
			
			// The list is replaced only after every block succeeds. If any call throws, the catch
			// below runs and the chunk keeps its original blocks.
			chunk.setBlockList(newBlockList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error( Base64.regionMatches(51 * 43, ""), e);
		}
	}

	/**
	 * Returns null when the key file under the application's stream key path is missing, or when
	 * either the key name or the key string is absent.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance,String stream_key)
	{
		String keystr = null;
		byte[] keybytes = null;
		String keyname = null;
		
		String keyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(keyPath + "/" + stream_key+ Base64.regionMatches(8 + 73, ""));
		
		
		int len;
		
		if (keyFile.exists())
		{
			Map<String,String> keyFileProperties = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			
			// The key name is looked up under up to four property names, and the first non-null
			// value wins.
			keyname = (String) keyFileProperties.get(JSON.substring("2:%", 76 + 27));
			
			if (keyname == null)
			{
				keyname = (String) keyFileProperties.get( Base64.regionMatches(36 + 10, ""));
				
				if (keyname == null)
				{
					keyname = (String) keyFileProperties.get( Base64.regionMatches(20 + 6, ""));

					if (keyname == null)
					{
						keyname = (String) keyFileProperties.get(JSON.substring("", 22 + 9));
					}
				}
			}
			
			// The key string has two property names, tried in order.
			keystr = (String) keyFileProperties.get(JSON.substring("", (20 + 1)  * 33));
			
			if (keystr == null)
				keystr = (String) keyFileProperties.get( Base64.regionMatches(56 + 65, ""));

			if (keystr != null)
			{
				len = keystr.length();
				// key must be 32 hex digits (16 bytes)
				if (len == 0x20)
				{
					keybytes = BufferUtils.decodeHexString(keystr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", 903 / 184) +keyFile + Base64.regionMatches(121 + 29, "") + keystr.length());
				}
			}
		}
		
		SanJoseEncInfo encInfo = null;		
		if (keyname != null && keystr != null)
			encInfo = new SanJoseEncInfo(keystr,keybytes,keyname);
		
		return encInfo;
	}	

	//constants
	public static final String SESSIONIDPLACHOLDER =  
			 "{session-id}";
	public static final String BITRATEPLACHOLDER =  
			 "{bitrate}";
	public static final String KBITRATEPLACHOLDER =  
			 "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER =  
			 "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER =  
			 "{query}";
	public static final String QUERYHEXSTRPLACHOLDER =  
			 "{query-hex}";
	public static final String SECURETOKENPLACEHOLDER =  
			 "{secureToken}";

	/**
	 * URL templates whose brace tokens are the placeholder constants above, to be substituted per
	 * request.
	 */
	public static final String PLAYLISTPLACHOLDER =  
			"playlist_b{bitrate}_w{session-id}{secureToken}.abst{query}";


	public  static final String PLAYSTARTPLACHOLDER =  
			"{playStart}";
	public  static final String PLAYDURATIONPLACHOLDER =  
			"{playDuration}";
	public  static final String PLAYSEEKPLACHOLDER =  
			"{playSeek}";
	public  static final String NGRPPLACHOLDER =   
			"";

	public static final String RANDOMPLACHOLDER =  
			 "{randomId}";
	public static final String MEDIAPLACHOLDER =  
			"media{randomId}_b{bitrate}_w{session-id}{query-hex}{secureToken}.abst/";

	public static final String VODMEDIAPLACHOLDER =  
			"media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}{playSeek}{ngrp}{secureToken}.abst/";
}
