/*
 * Declares the HLS encryptor contract: init with PlayReady info and a length, then either encrypt
 * whole chunks or, as a sample encryptor, encrypt frames and supply the PID setup, PMT descriptor
 * and ECM PES data the transport stream needs. close ends its use. isChunkEncryptor and
 * isSampleEncryptor tell a caller which of the two paths applies.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

/**
 * Encrypts HLS media: a chunk encryptor encrypts whole chunks (AES-128, PlayReady),
 * a sample encryptor the frames inside the transport stream.
 */
public interface ICupertinoEncryptor
{
	public void init(IEncryptionInfoPlayReady encInfo, long length);
	public IEncryptionInfoPlayReady getEncInfo();
	public void setEncryptorContextStr(String encryptorContextStr);
	public void close();

	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();

	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean finalChunk);
	public void encryptVideoFrame(int codecId, long pts, long dts, List<PacketFragment> fragmentList);
	public void encryptAudioFrames(int codecId, long pts, List<PacketFragment> fragmentList);
	public byte[] encryptAudioFrame(int codecId, byte[] buffer, int bufferOffset, int bufferLen, int blockOffset);

	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int streamType);
	public byte[] getPMTDescriptorForEncryption(int pmtVersion, int pidPMT, int streamType);
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int streamType, int streamId, int streamIdExtension, int scramblingCntrl);
}
