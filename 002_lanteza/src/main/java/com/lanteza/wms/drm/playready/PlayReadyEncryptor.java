/*
 * Wraps one AES content key with two independent cipher states. In sample mode, init sets the key
 * and first IV, startSample hands out an IV, steps it and opens a fresh cipher, and encryptSample
 * feeds the sample's parts through it. In chunk mode, startEncrypt opens a CTR stream from a
 * nonce, encryptChunkCTRChunk continues it, and stopDecrypt drops it. init must come first, since
 * keySpec and nextIV are null until then.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryptor for PlayReady protected content (PIFF 1.1 / ISO 23001-7).
 *
 * Sample mode (Smooth Streaming): each sample gets its own IV from {@link #startSample()};
 * with AES-CTR the counter block is the 8 byte IV followed by a 64 bit block counter
 * starting at 0 (or the 16 byte IV itself), and the key stream runs on over all encrypted
 * parts of the sample. With AES-CBC the IV is 16 bytes, only whole blocks are encrypted and
 * the chain runs on over the encrypted parts of the sample.
 *
 * Chunk mode (the PlayReady envelope of HLS chunks): {@link #startEncrypt(byte[])} starts one
 * AES-CTR key stream from an 8 byte nonce, {@link #encryptChunkCTRChunk(byte[], int, int)}
 * encrypts the chunk's bytes in order, {@link #stopDecrypt()} ends it.
 */
public class PlayReadyEncryptor
{
	private static final Class<PlayReadyEncryptor> CLASS = PlayReadyEncryptor.class;
	private static final Object providerLock = new Object();
	/**
	 * Guarded by providerLock and set before the attempt, so a failed install is not retried.
	 */
	private static boolean providerInitialized = false;

	public static final int BLOCKSIZE = 16;

	private PlayReadyKeyInfo keyInfo = null;
	private SecretKeySpec keySpec = null;
	/**
	 * CTR until init takes the algorithm from the key info.
	 */
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private byte[] nextIV = null;
	private Cipher sampleCipher = null;
	private Cipher chunkCipher = null;

	public PlayReadyEncryptor()
	{
	}

	/**
	 * Installs the Bouncy Castle security provider once, where it is on the class path.
	 */
	public static void initProvider()
	{
		synchronized (providerLock)
		{
			if (providerInitialized)
				return;
			providerInitialized = true;
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).debug("PlayReadyEncryptor.initProvider: " + e.toString());
			}
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo, null);
	}

	public void init(PlayReadyKeyInfo keyInfo, byte[] ivBytes)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		// The later start methods read this keySpec.
		this.keySpec = new SecretKeySpec(keyInfo.getContentKey(), "AES");

		if (ivBytes != null)
			setIV(ivBytes);
		else
		{
			// CBC always uses 16 bytes; CTR uses the key info's IV length and falls back to 8 for
			// anything other than 8 or 16.
			int ivLen = algorithmId == PlayReadyKeyInfo.ALGORITHMID_CBC ? 16 : keyInfo.getIvLen();
			if (ivLen != 8 && ivLen != 16)
				ivLen = 8;
			byte[] iv = new byte[ivLen];
			new SecureRandom().nextBytes(iv);
			setIV(iv);
		}
	}

	/**
	 * Sets the IV of the next sample; the following samples count on from it.
	 */
	public void setIV(byte[] ivBytes)
	{
		byte[] iv = ivBytes;
		// CBC needs a 16-byte IV, so a shorter one is zero-padded and a longer one cut; other
		// algorithms keep the given length.
		if (algorithmId == PlayReadyKeyInfo.ALGORITHMID_CBC && ivBytes.length != 16)
		{
			iv = new byte[16];
			System.arraycopy(ivBytes, 0, iv, 0, Math.min(ivBytes.length, iv.length));
		}
		synchronized (this)
		{
			// The IV is cloned, so later changes to the caller's array do not shift the IV
			// sequence.
			this.nextIV = iv.clone();
		}
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	/**
	 * Starts the encryption of one sample and returns the sample's IV.
	 */
	public synchronized byte[] startSample()
	{
		byte[] iv = nextIV.clone();
		// nextIV moves on under the lock, so concurrent callers each receive a different IV.
		incrementIV(nextIV);
		try
		{
			if (algorithmId == PlayReadyKeyInfo.ALGORITHMID_CBC)
			{
				// A fresh Cipher per sample resets the CBC chain or the CTR counter.
				sampleCipher = Cipher.getInstance("AES/CBC/NoPadding");
				sampleCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			}
			else
			{
				// Example: an 8-byte IV fills bytes 0-7 and leaves 8-15 zero as the block counter,
				// while a 16-byte IV is used whole.
				byte[] counter = new byte[16];
				System.arraycopy(iv, 0, counter, 0, Math.min(iv.length, counter.length));
				sampleCipher = Cipher.getInstance("AES/CTR/NoPadding");
				sampleCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(counter));
			}
		}
		catch (Exception e)
		{
			// After a failure sampleCipher stays null, so encryptSample returns 0 until the next
			// successful startSample.
			sampleCipher = null;
			WMSLoggerFactory.getLogger(CLASS).error("PlayReadyEncryptor.startSample: ", e);
		}
		return iv;
	}

	/**
	 * Encrypts len bytes of the current sample from in[inOff] to out[outOff] and returns the
	 * number encrypted: all of them with AES-CTR, the whole blocks with AES-CBC (the rest stays clear).
	 */
	public synchronized int encryptSample(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		if (sampleCipher == null || len <= 0)
			return 0;
		int encLen = len;
		if (algorithmId == PlayReadyKeyInfo.ALGORITHMID_CBC)
			encLen = (len / BLOCKSIZE) * BLOCKSIZE;
		if (encLen <= 0)
			return 0;
		try
		{
			byte[] enc = sampleCipher.update(in, inOff, encLen);
			if (enc != null)
				System.arraycopy(enc, 0, out, outOff, enc.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("PlayReadyEncryptor.encryptSample: ", e);
			return 0;
		}
		return encLen;
	}

	/**
	 * Starts an AES-CTR key stream for a chunk: counter block = nonce (8 bytes) + 64 bit block counter from 0.
	 */
	public synchronized void startEncrypt(byte[] nonce)
	{
		try
		{
			byte[] counter = new byte[16];
			// Nonce bytes beyond 8 are ignored, and a shorter nonce leaves zeros.
			System.arraycopy(nonce, 0, counter, 0, Math.min(nonce.length, 8));
			chunkCipher = Cipher.getInstance("AES/CTR/NoPadding");
			chunkCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(counter));
		}
		catch (Exception e)
		{
			chunkCipher = null;
			WMSLoggerFactory.getLogger(CLASS).error("PlayReadyEncryptor.startEncrypt: ", e);
		}
	}

	/**
	 * Encrypts the next bytes of the chunk started by {@link #startEncrypt(byte[])}.
	 */
	public synchronized byte[] encryptChunkCTRChunk(byte[] in, int off, int len)
	{
		// Returns null when no chunk stream is open or startEncrypt failed, and an empty array for
		// len 0 or less.
		if (chunkCipher == null)
			return null;
		if (len <= 0)
			return new byte[0];
		byte[] result = chunkCipher.update(in, off, len);
		return result == null ? new byte[0] : result;
	}

	/**
	 * Ends the chunk key stream.
	 */
	public synchronized void stopDecrypt()
	{
		// From here on, encryptChunkCTRChunk returns null until startEncrypt is called again.
		chunkCipher = null;
	}

	/**
	 * Next sample's IV: an 8 byte IV counts up by one; a 16 byte IV counts up in its upper
	 * 8 bytes so that the lower 8 stay free as the block counter of the sample.
	 */
	private static void incrementIV(byte[] iv)
	{
		// Example: in a 16-byte IV, byte 7 at FF wraps to 00 and byte 6 goes up by one, while
		// bytes 8-15 never change; in an 8-byte IV every byte takes part.
		int last = iv.length >= 16 ? 7 : iv.length - 1;
		for (int i = last; i >= 0; i--)
		{
			iv[i]++;
			if (iv[i] != 0)
				break;
		}
	}

	@Override
	public String toString()
	{
		// Shows the algorithm name and key id only, never key material.
		return "{PlayReadyEncryptor: algorithm: " + PlayReadyUtils.algorithmIdToString(algorithmId) + " keyId: " + (keyInfo == null ? "null" : keyInfo.getKeyIdAsString()) + "}";
	}
}
