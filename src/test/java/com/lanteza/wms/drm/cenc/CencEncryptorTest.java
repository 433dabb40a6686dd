/*
 * A helper builds a CencInfo with a fixed key, key id, algorithm, IV and a Widevine entry. The
 * tests create an encryptor from it, encrypt sample ranges and decrypt the joined output with
 * javax.crypto to compare with the plain bytes. The encryptor keeps state: startEncryption opens a
 * sample and returns its IV, and every encryptData call within that sample continues the same CTR
 * key stream or CBC chain, so calls must come in sample and range order.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Common encryption (ISO/IEC 23001-7) of samples as the MPEG-DASH readers and packetizer use it:
 * CencEncryptorFactory.createEncryptor(cencInfo), startEncryption() per sample, encryptData() per
 * protected range. The result must decrypt with javax.crypto as a player decrypts it.
 */
public class CencEncryptorTest
{
	/**
	 * The 16 ASCII bytes make an AES-128 key, shared by the encryptor and by decrypt.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes();

	private static CencInfo cencInfo(int algorithm, byte[] iv)
	{
		CencInfo info = new CencInfo();
		info.setKID("00112233445566778899AABBCCDDEEFF");
		info.setEncKeyBytes(KEY);
		info.setAlgorithm(algorithm);
		info.setIVBytes(iv);
		CencDRMInfoWidevine widevine = new CencDRMInfoWidevine();
		// The Widevine entry gets the same key id and key. A CencInfo without such an entry yields
		// no encryptor, as the second test shows.
		widevine.updateKeyInfo(info.getKIDBytes(), KEY);
		info.addDRM("widevine", widevine);
		return info;
	}

	private static byte[] data(int len, int seed)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(seed + i * 7);
		return b;
	}

	private static byte[] decrypt(String transformation, byte[] iv16, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance(transformation);
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv16));
		// With NoPadding, CBC input must be a whole number of 16 byte blocks, while CTR accepts
		// any length.
		return c.doFinal(data);
	}

	@Test
	public void ctrSamplesDecryptWithKeyStreamRunningOnOverProtectedRanges() throws Exception
	{
		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_CTR, new byte[]{1, 2, 3, 4, 5, 6, 7, (byte)0xFF}));
		assertNotNull(encryptor);

		byte[] ivs = new byte[16];
		for (int sample = 0; sample < 2; sample++)
		{
			byte[] iv = encryptor.startEncryption();
			assertEquals(8, iv.length);
			// Each sample's 8 byte IV is stored at offset 0 or 8 of ivs, so both IVs can be
			// checked together after the loop.
			System.arraycopy(iv, 0, ivs, sample * 8, 8);

			// two protected ranges of one sample (sub-samples): 21 and 40 bytes
			byte[] a = data(30, sample), b = data(40, 100 + sample);
			byte[] encA = encryptor.encryptData(a, 5, 21), encB = encryptor.encryptData(b, 0, 40);
			// Joining the two encrypted ranges (21 + 40 = 61 bytes) lets one CTR decryption prove
			// that b's key stream picks up mid-block at byte 21, where a's ended.
			byte[] joined = Arrays.copyOf(encA, 61);
			System.arraycopy(encB, 0, joined, 21, 40);

			// counter block: 8 byte IV followed by a 64 bit block counter from 0
			byte[] plain = decrypt("AES/CTR/NoPadding", Arrays.copyOf(iv, 16), joined);
			assertArrayEquals(Arrays.copyOfRange(a, 5, 26), Arrays.copyOf(plain, 21));
			assertArrayEquals(b, Arrays.copyOfRange(plain, 21, 61));
		}
		// the next sample's IV counts on by one, carrying into the higher bytes
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte)0xFF, 1, 2, 3, 4, 5, 6, 8, 0}, ivs);
	}

	@Test
	public void cbcChainsWholeBlocksAndInvalidInfoGivesNoEncryptor() throws Exception
	{
		byte[] iv16 = data(16, 9);
		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo(CencInfo.ALGORITHMID_CBC, iv16));
		assertArrayEquals(iv16, encryptor.startEncryption());

		// 20 and 32 bytes: 16 + 32 encrypted in one chain, the trailing 4 of the first range stay clear
		byte[] a = data(20, 1), b = data(32, 2);
		byte[] encA = encryptor.encryptData(a, 0, 20), encB = encryptor.encryptData(b, 0, 32);
		// Bytes 16 to 19 of the first range equal the input, so the partial last block was left
		// untouched.
		assertArrayEquals(Arrays.copyOfRange(a, 16, 20), Arrays.copyOfRange(encA, 16, 20));
		byte[] chain = Arrays.copyOf(encA, 48);
		System.arraycopy(encB, 0, chain, 16, 32);
		// One CBC decryption from iv16 across both ranges succeeds only if b's first block was
		// chained from a's last encrypted block.
		byte[] plain = decrypt("AES/CBC/NoPadding", iv16, chain);
		assertArrayEquals(Arrays.copyOf(a, 16), Arrays.copyOf(plain, 16));
		assertArrayEquals(b, Arrays.copyOfRange(plain, 16, 48));

		// no complete DRM system, no key or no algorithm: the content stays clear
		CencInfo noDrm = new CencInfo();
		noDrm.setKID("00112233445566778899AABBCCDDEEFF");
		noDrm.setEncKeyBytes(KEY);
		noDrm.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		// noDrm has a key, key id and algorithm but no addDRM call.
		assertNull(CencEncryptorFactory.createEncryptor(noDrm));
		CencInfo none = cencInfo(CencInfo.ALGORITHMID_NONE, null);
		// Here the DRM entry is present, but the algorithm is ALGORITHMID_NONE and the IV is null.
		assertNull(CencEncryptorFactory.createEncryptor(none));
	}
}
