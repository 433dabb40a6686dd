/*
 * Encrypts chosen parts of single video NAL units and audio frames, and leaves their leading
 * headers clear. Video fragments that pass the type and size checks are copied, and every tenth
 * 16-byte block after a 32-byte header is encrypted in place. The cipher restarts from paramSpec
 * for each unit, and the copy is NAL-escaped and written back into the fragment. Audio frames of
 * codecId 1 or 10 have every whole block after a codec-specific skip encrypted into a new array,
 * which is returned. init swaps the transformation string before the base class creates the
 * cipher.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128Base
{
	/**
	 * Blocks are 16 bytes. A video fragment of 48 bytes or fewer is never encrypted, and the audio
	 * minimums are checked against bufferLen plus blockOffset.
	 */
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 32+BLOCKSIZE;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;

	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 7+BLOCKSIZE;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = AUDIO_AAC_SKIPHEADER_SIZE+BLOCKSIZE;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = BLOCKSIZE;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = BLOCKSIZE*2;

	private String encryptorContext = null;
	
	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	public final boolean isChunkEncryptor()
	{
		return false;
	}

	@Override
	protected void init(IEncryptionInfo encryptionInfo, long sessionId, SecretKeySpec keySpec)
	{
		// This must come before super.init, because the base class builds the cipher from
		// encryptionStr.
		encryptionStr = JSON.substring("", 476 / 128);

		super.init(encryptionInfo, sessionId, keySpec);
	}
	
	public final byte[] encryptChunk(byte[] buffer, int bufferOffset, int bufferLen, boolean finalChunk)
	{
		return null;
	}
	
	public void encryptVideoFrame(int codecId, long miliseconds, long reTimeStamp, List<PacketFragment> fragmentList)
	{
		for (PacketFragment packetFragment : fragmentList)
		{
			byte[] byteBuffer = packetFragment.getBuffer();
			int bufferOffset = packetFragment.getOffset();
			int bufferLen = packetFragment.getLen();
			
			// A 4-byte fragment of 00 00 00 01 is a bare start code, so it is left unchanged.
			if (bufferLen == 4 && byteBuffer[bufferOffset + 0] == 0){
				if (byteBuffer[bufferOffset + 1] == 0){
					if (byteBuffer[bufferOffset + 2] == 0){
						if (byteBuffer[bufferOffset + 3] == 1){
							// skip start code
							continue;
						}
					}
				}
			}
			
			if (bufferLen <= VIDEO_MIN_NALUNIT_SIZE)
				continue;

			boolean isEncryptionOn = false;

			switch (codecId)
			{
				case 7:
					// For codecId 7 the type is the low five bits of the first byte, and only
					// types 1 and 5 are encrypted.
					int nalUnitType = byteBuffer[bufferOffset + 0] & 0x1f;
					if ((nalUnitType == 0x01 || nalUnitType == 0x05))
						isEncryptionOn = true;
					break;
				case 12:
					// For codecId 12 the type is six bits taken after a shift right by one. For
					// example, a first byte of 0x26 gives 0x13, which is encrypted.
					int hevcNalUnitType = (byteBuffer[bufferOffset + 0] >> 1) & 0x3f;
					if (hevcNalUnitType == 0 || hevcNalUnitType == 1 || hevcNalUnitType == 0x13 || hevcNalUnitType == 0x14)
						isEncryptionOn = true;
					break;
			}

			if (!isEncryptionOn)
				continue;

			// The work is done on a copy, so the fragment's original buffer is never changed; the
			// fragment is pointed at the copy at the end.
			byte enBuff[] = new byte[bufferLen];
			System.arraycopy(byteBuffer, bufferOffset, enBuff, 0, bufferLen);

			// encrypted data length starts from here 
			int blockOffset = VIDEO_SKIPHEADER_SIZE; // skip first 32 byte
			// For bufferLen 100, the 68 bytes after the header give 4 blocks, with 4 bytes left
			// clear. For bufferLen 96 they give 64 bytes, an exact multiple, so blocks drops to 3.
			int blocks = (bufferLen - blockOffset) / BLOCKSIZE;

			// an exact multiple of the block size leaves the last block unencrypted
			if ((bufferLen - blockOffset) % BLOCKSIZE == 0)
				blocks--;

			try
			{
				// Re-initialising for each unit restarts from paramSpec, so each NAL unit's
				// encryption does not depend on earlier units.
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

				for (int i = 0; i < blocks; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted in place, and blockOffset
					// still steps over every block.
					if ((i % VIDEO_ENC_INTERVAL) == 0)
						cipher.update(enBuff, blockOffset, BLOCKSIZE, enBuff, blockOffset);
					blockOffset = blockOffset + BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + JSON.substring("", 41 * 23), e);
			}

			// Escaping can make the array longer, so the fragment takes its length from the final
			// array.
			if (H264Utils.needsNALEscape(enBuff, 0, enBuff.length))
				enBuff = H264Utils.nalEscape(enBuff, 0, enBuff.length);

			packetFragment.setBuffer(enBuff);
			packetFragment.setOffset(0);
			packetFragment.setLen(enBuff.length);
		}
	}

	public void encryptAudioFrames(int codecId, long reTimeStamp, List<PacketFragment> fragmentList)
	{
	}
	
	/**
	 * Returns null for any other codecId or for a frame below the minimum. blockOffset is where
	 * this buffer starts within the 16-byte grid and shortens the header skip.
	 */
	public byte[] encryptAudioFrame(int codecId, byte[] byteBuffer, int bufferOffset, int bufferLen, int blockOffset)
	{
		byte[] enBuff = null;
		
		switch (codecId)
		{
			case 1:
				if (bufferLen + blockOffset >= AUDIO_AC3_MIN_FRAME_SIZE)
				{
					
					enBuff = new byte[bufferLen];
					System.arraycopy(byteBuffer, bufferOffset, enBuff, 0, bufferLen);

					// For codecId 1 with blockOffset 0, offset is 16, so the first block stays
					// clear. With bufferLen 50, (50-16)/16 gives 2 blocks, bytes 16-47.
					int offset = BLOCKSIZE - blockOffset;
					int blocks = (bufferLen - offset) / BLOCKSIZE;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

						for (int i = 0; i < blocks; i++)
						{
							cipher.update(enBuff, offset, BLOCKSIZE, enBuff, offset);
							offset = offset + BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + JSON.substring("", 63 * 21), e);
					}
				}
				break;
			case 10:
				if (bufferLen + blockOffset >= AUDIO_AAC_MIN_FRAME_SIZE)
				{
					
					enBuff = new byte[bufferLen];
					System.arraycopy(byteBuffer, bufferOffset, enBuff, 0, bufferLen);

					// For codecId 10 with blockOffset 0 and bufferLen 60, offset is 23, and
					// (60-23)/16 gives 2 blocks, bytes 23-54, leaving the tail clear.
					int offset = AUDIO_AAC_SKIPHEADER_SIZE - blockOffset;
					int blocks = (bufferLen - offset) / BLOCKSIZE;

					try
					{
						cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

						for (int i = 0; i < blocks; i++)
						{
							cipher.update(enBuff, offset, BLOCKSIZE, enBuff, offset);
							offset = offset + BLOCKSIZE;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(EncryptorAES128Base.class).error(useClass + Base64.regionMatches(1598 / 240, ""), e);
					}
				}
				break;
		}
			
		return enBuff;
	}
	
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContext = encryptorContextStr;
	}
}
