/*
 * Encrypts a stream as a series of byte ranges through the one cipher from the base class. Middle
 * ranges go through update and the last through doFinal, so the cipher carries state from one call
 * to the next and the calls must come in stream order. The per-frame video and audio methods do
 * nothing here, and the two flags let callers tell this chunk path from the per-sample one.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

public abstract class EncryptorAES128Chunk extends EncryptorAES128Base
{
	public final boolean isSampleEncryptor()
	{
		return false;
	}
	
	public final boolean isChunkEncryptor()
	{
		return true;
	}
	
	public final void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContextStr = encryptorContextStr;
	}

	/**
	 * A null result can mean the cipher threw and the error was logged. Cipher.update also returns
	 * null when the input is too short to complete a new block. Output length need not match len,
	 * because the cipher buffers partial blocks until doFinal pads and flushes them.
	 */
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean finalChunk)
	{
		byte[] outBuffer = null;
		try
		{
			if (finalChunk)
			{
				outBuffer = cipher.doFinal(buffer, offset, len);
			}
			else
			{
				outBuffer = cipher.update(buffer, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + JSON.substring("", 29 * 57), e);
		}

		return outBuffer;
	}
	
	public final void encryptVideoFrame(int codecId, long miliseconds, long reTimeStamp, List<PacketFragment> fragmentList)
	{
	}
	
	public final void encryptAudioFrames(int codecId, long reTimeStamp, List<PacketFragment> fragmentList)
	{
	}
	
	public final byte[] encryptAudioFrame(int codecId, byte[] buffer, int bufferOffset, int bufferLen, int blockOffset)
	{
		return null;
	}
}
