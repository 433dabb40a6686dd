package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * PlayReady sample encryption (PIFF / ISO 23001-7 AES-CTR) as the Smooth Streaming reader calls it:
 * encryptVideoInPlace(..., 5) for H.264 samples with 4 byte NAL lengths, encryptAudioInPlace for audio.
 */
public class PlayReadyUtilsTest
{
	private static final byte[] KEY = "fedcba9876543210".getBytes();

	private static byte[] ctr(byte[] iv8, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(iv8, 16)));
		return c.doFinal(data);
	}

	private static byte[] nal(int type, int size)
	{
		byte[] b = new byte[4 + size];
		b[3] = (byte)size;
		b[4] = (byte)(0x60 | type);
		for (int i = 5; i < b.length; i++)
			b[i] = (byte)(i * 13);
		return b;
	}

	@Test
	public void videoSlicesEncryptedAfterNalHeaderAudioWhole() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(KEY);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		byte[] iv = {9, 8, 7, 6, 5, 4, 3, 2};
		encryptor.init(keyInfo, iv);

		// SPS (clear), IDR slice of 60 bytes, SEI (clear), non-IDR slice of 30 bytes
		byte[] sps = nal(7, 10), idr = nal(5, 60), sei = nal(6, 6), slice = nal(1, 30);
		byte[] sample = new byte[sps.length + idr.length + sei.length + slice.length + 3];
		int p = 3;
		for (byte[] n : new byte[][]{sps, idr, sei, slice})
		{
			System.arraycopy(n, 0, sample, p, n.length);
			p += n.length;
		}
		byte[] original = sample.clone();

		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(encryptor, sample, 3, sample.length - 3, 5);
		assertArrayEquals(iv, result.getIV());
		assertEquals(sample.length - 3, result.getSampleSize());
		// clear: SPS + length and header of the slice; then the next clear run up to the second slice's header
		assertEquals(Arrays.asList(14 + 5, 59, 10 + 5, 29), Arrays.asList(result.getSubSamples().get(0)[0], result.getSubSamples().get(0)[1], result.getSubSamples().get(1)[0], result.getSubSamples().get(1)[1]));
		assertArrayEquals(Arrays.copyOf(original, 3 + 19), Arrays.copyOf(sample, 3 + 19));

		// one key stream over both encrypted ranges of the sample
		int second = 3 + sps.length + idr.length + sei.length + 5;
		byte[] enc = new byte[59 + 29];
		System.arraycopy(sample, 3 + 19, enc, 0, 59);
		System.arraycopy(sample, second, enc, 59, 29);
		byte[] plain = ctr(iv, enc);
		assertArrayEquals(Arrays.copyOfRange(original, 3 + 19, 3 + 19 + 59), Arrays.copyOf(plain, 59));
		assertArrayEquals(Arrays.copyOfRange(original, second, second + 29), Arrays.copyOfRange(plain, 59, 88));

		// the next sample (audio) has the next IV and is encrypted as a whole
		byte[] audio = nal(0, 40), audioOriginal = audio.clone();
		PlayReadyEncryptionResult a = PlayReadyUtils.encryptAudioInPlace(encryptor, audio, 0, audio.length);
		assertArrayEquals(new byte[]{9, 8, 7, 6, 5, 4, 3, 3}, a.getIV());
		assertFalse(a.isSubSamples());
		assertArrayEquals(audioOriginal, ctr(a.getIV(), audio));
	}

	private static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo info = new PlayReadyKeyInfo();
		info.setKeyId("0123456789abcdef".getBytes());
		info.setContentKey(KEY.clone());
		info.setChecksum(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		info.setLicenseURL("http://127.0.0.1/license");
		info.setWRMDSID("dsid");
		return info;
	}

	@Test
	public void keyInfosOfEqualContentHashAlike()
	{
		PlayReadyKeyInfo a = keyInfo(), b = keyInfo();
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertTrue(new HashSet<PlayReadyKeyInfo>(Arrays.asList(a)).contains(b));
	}

	@Test
	public void keyInfoCloneKeepsHeaderFields() throws Exception
	{
		PlayReadyKeyInfo a = keyInfo();
		a.addWRMCustomAttribute("k", "v");
		PlayReadyKeyInfo c = (PlayReadyKeyInfo)a.clone();
		assertEquals(a, c);
		assertEquals("dsid", c.getWRMDSID());
		assertEquals(a.getWRMCustomAttributes(), c.getWRMCustomAttributes());
	}
}
