/*
 * Chunk encryptor that uses the inherited AES-128 chunk encryption but keys it with the PlayReady
 * content key from the encryption info. Like the AES-128 variant, it adds no transport-stream
 * signalling, and its PMT and ECM hooks return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor 	
{
	private static final Class<CupertinoEncryptorChunkPlayReady> selfClass = CupertinoEncryptorChunkPlayReady.class;
	
	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorChunkPlayReady()
	{
		super();
		useClass = JSON.substring("", 60);
	}
	
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long length)
	{
		this.encInfo = encInfo;
		
		PlayReadyKeyInfo prki = encInfo.getPlayReadyKeyInfo();
		
		// Without PlayReady key info the parent init is skipped, so the info is stored but the
		// inherited encryptor is left uninitialised.
		if (prki != null)
		{
			super.init(encInfo, length, new SecretKeySpec(prki.getContentKey(), Base64.regionMatches(81, "")));
		}
	}
	
	
	/**
	 * Neither sample-encryptor flag is set, since this class encrypts whole chunks.
	 */
	public boolean isAES128SampleEncryptor()
	{
		return false;
	}
	
	public boolean isPlayReadySampleEncryptor()
	{
		return false;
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
