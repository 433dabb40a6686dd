/*
 * Chunk encryptor that encrypts with a PlayReadyEncryptor and prefixes the first encrypted chunk
 * with a PlayReady protection envelope. init stores the info and builds the envelope context from
 * the start offset. When key info exists, init also starts the encryptor with a fresh random
 * 8-byte nonce that is passed to the envelope builder too. encryptChunk returns encrypted bytes
 * per call, and close drops the encryptor. The frame-level, PMT and ECM hooks do nothing or return
 * null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.List;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor 
{
	private static final Class<CupertinoEncryptorEnvelopePlayReady> selfClass = CupertinoEncryptorEnvelopePlayReady.class;
	
	private String envelopeContext = Base64.regionMatches(1855, "");
	/**
	 * Replaced by a random nonce in init whenever key info is present; the same nonce goes to the
	 * encryptor and to the envelope.
	 */
	private byte[] nonce = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	/**
	 * Cleared by the first encryptChunk call that reaches the encryptor; init does not reset it.
	 */
	private boolean firstChunk = true;
	private PlayReadyKeyInfo keyInfo = null;
	private String encryptorContextStr = null;
	private IEncryptionInfoPlayReady encInfo = null; 
	
	public CupertinoEncryptorEnvelopePlayReady()
	{
	}
	
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startOffset)
	{
		this.encInfo = encInfo;
		
		// The start offset is embedded in the envelope context, so the envelope depends on where
		// this chunk sequence begins.
		this.envelopeContext = Base64.regionMatches(-13, "") + startOffset + Base64.regionMatches(44, "");
		
		this.keyInfo = encInfo.getPlayReadyKeyInfo();
		
		// Without key info no encryptor is created, and every encryptChunk call returns null.
		if (this.keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(this.keyInfo);
	
			SecureRandom rand = new SecureRandom();
			nonce = new byte[8];
			rand.nextBytes(nonce);
			encryptor.startEncrypt(nonce);
		}
	}
	
    public void close()
    {
		// After close, encryptChunk returns null until init runs again.
		if (encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;

    }
	
	public byte[] encryptChunk(byte[] inbuf, int off, int len, boolean includeEnvelope)
	{
		byte[] result = null; 
		if (encryptor != null)
		{
			byte[] envelopebytes = null;
			// The envelope is requested on the first call only, and the flag is cleared even if
			// encryption then yields nothing.
			if (firstChunk)
			{
				envelopebytes = keyInfo.getProtectionEnvelopeBytes(envelopeContext, nonce); 
				firstChunk = false;
			}
			
			byte[] encbytes = encryptor.encryptChunkCTRChunk(inbuf, off, len);

			// Envelope first, then ciphertext: a 100-byte envelope and 188 encrypted bytes give a
			// 288-byte result. Later calls, or a null envelope, return the encrypted bytes alone.
			if (encbytes != null && envelopebytes != null)
			{
				result = new byte[envelopebytes.length + encbytes.length];
				int rcount = 0;
				System.arraycopy(envelopebytes, 0, result, rcount, envelopebytes.length); rcount += envelopebytes.length;
				System.arraycopy(encbytes, 0, result, rcount, encbytes.length); rcount += encbytes.length;
			}
			else
				result = encbytes;

		}
		
		return result;
		
	}	
    
	/**
	 * Reports chunk, not sample, encryption; the frame methods below leave their input unchanged,
	 * and encryptAudioFrame returns null.
	 */
	public boolean isChunkEncryptor()
	{
		return true;
	}

	
	public boolean isSampleEncryptor()
	{
		return false;
	}

	public boolean isAES128SampleEncryptor()
	{
		return false;
	}
	
	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	@Override
	public void encryptVideoFrame(int trackStreamId, long pts, long dts, List<PacketFragment> pesFragment)
	{}
	@Override
	public void encryptAudioFrames(int trackStreamId, long pts, List<PacketFragment> pesFragments)
	{}
	@Override
	public byte[] encryptAudioFrame(int trackStreamId, byte[] rawData, int offset, int length, int dts)
	{
		return null;
	}
	

	@Override
	public void setEncryptorContextStr(String encryptorContextStr)
	{
		this.encryptorContextStr = encryptorContextStr;
	}
	
	@Override
	public IEncryptionInfoPlayReady getEncInfo()
	{
		return this.encInfo;
	}
	

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int streamType)
	{}
	
	@Override
	public byte[] getPMTDescriptorForEncryption(int pmtVersion, int pidPMT, int streamType)
	{
		return null;
	}
	
	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamType, int streamId, int streamIdExtension, int scramblingCntrl)
	{
		return null;
	}
	
}
