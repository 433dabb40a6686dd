/*
 * Holds one AES key, a running IV and one Cipher per encryptor. startEncryption hands out the
 * current IV, counts it up and re-initialises the cipher, and encryptData then feeds the sample's
 * protected ranges through that same cipher state. Both are synchronized, but a sample's ranges
 * must follow its startEncryption with no other sample started in between.
 */
package com.lanteza.wms.drm.cenc;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sample encryptor of ISO/IEC 23001-7.
 *
 * 'cenc' (AES-CTR): 8 byte IVs, the counter block of a sample is IV + 64 bit block counter from 0
 * and the key stream runs on over all protected ranges of the sample.
 * 'cbc1' (AES-CBC): 16 byte IVs, the chain runs on over the protected ranges of the sample and
 * only whole blocks are encrypted; a trailing partial block stays clear.
 *
 * The first IV is the CencInfo's where it has one, otherwise random; each sample counts it up by one.
 */
public class CencEncryptor implements ICencEncryptor
{
	public static final int BLOCKSIZE = 16;

	private final int algorithm;
	private final SecretKeySpec keySpec;
	/**
	 * Holds 8 bytes for 'cenc' and 16 for 'cbc1'; each startEncryption moves it up by one.
	 */
	private final byte[] nextIV;
	private Cipher cipher = null;

	public CencEncryptor(CencInfo cencInfo) throws GeneralSecurityException
	{
		this.algorithm = cencInfo.getAlgorithm();
		this.keySpec = new SecretKeySpec(cencInfo.getEncKeyBytes(), "AES");

		int ivLen = algorithm == CencInfo.ALGORITHMID_CBC ? 16 : 8;
		this.nextIV = new byte[ivLen];
		byte[] iv = cencInfo.getEncIVBytes();
		// A given IV longer than ivLen is cut; a shorter one leaves the remaining bytes zero.
		if (iv != null)
			System.arraycopy(iv, 0, nextIV, 0, Math.min(iv.length, ivLen));
		else
			new SecureRandom().nextBytes(nextIV);

		this.cipher = Cipher.getInstance(algorithm == CencInfo.ALGORITHMID_CBC ? "AES/CBC/NoPadding" : "AES/CTR/NoPadding");
	}

	@Override
	public synchronized byte[] startEncryption()
	{
		byte[] iv = nextIV.clone();
		// Big-endian increment with carry; for example, an IV ending 00 FF becomes 01 00, and the
		// loop stops at the first byte that does not wrap.
		for (int i = nextIV.length - 1; i >= 0; i--)
		{
			nextIV[i]++;
			if (nextIV[i] != 0)
				break;
		}

		// With an 8-byte IV, bytes 8-15 stay zero as the block counter; a 16-byte CBC IV fills the
		// block.
		byte[] counter = new byte[16];
		System.arraycopy(iv, 0, counter, 0, iv.length);
		try
		{
			// Re-initialising resets the CTR counter or CBC chain, so each sample starts afresh
			// while the encryptData calls after it carry on the same state.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(counter));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("CencEncryptor.startEncryption: " + e.getMessage(), e);
		}
		return iv;
	}

	/**
	 * Returns the len bytes from data[offset] with the protected ones encrypted.
	 */
	@Override
	public synchronized byte[] encryptData(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		int encLen = len;
		// CBC example: len 40 gives encLen 32, and the last 8 bytes are copied unencrypted.
		if (algorithm == CencInfo.ALGORITHMID_CBC)
			encLen = (len / BLOCKSIZE) * BLOCKSIZE;
		if (encLen > 0)
		{
			// update keeps the cipher state between calls, which is how the key stream or chain
			// runs across a sample's ranges.
			byte[] enc = cipher.update(data, offset, encLen);
			if (enc != null)
				System.arraycopy(enc, 0, out, 0, enc.length);
		}
		if (encLen < len)
			System.arraycopy(data, offset + encLen, out, encLen, len - encLen);
		return out;
	}

	@Override
	public int getBlockSize()
	{
		return BLOCKSIZE;
	}
}
