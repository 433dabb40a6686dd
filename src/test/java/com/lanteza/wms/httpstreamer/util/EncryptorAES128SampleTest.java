/*
 * Checks that the sample encryptor keeps the whole of an escaped NAL unit: an IDR unit of 64
 * mostly zero bytes goes through encryptVideoFrame with a zero AES key and IV, and the fragment
 * afterwards must have grown and report a length equal to its buffer.
 */
package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptorAES128SampleTest
{
	@Test
	public void escapedNalUnitKeepsItsWholeLength() throws Exception
	{
		EncryptorAES128Sample encryptor = new EncryptorAES128Sample(){};
		// The cipher, key and IV are set straight on the fields, with no padding mode, so the test
		// needs no key exchange or setup call.
		encryptor.cipher = Cipher.getInstance("AES/CBC/NoPadding");
		encryptor.key = new SecretKeySpec(new byte[16], "AES");
		encryptor.paramSpec = new IvParameterSpec(new byte[16]);
		byte[] nal = new byte[64];
		nal[0] = 0x05;	// IDR slice, its unencrypted header holds 00 00 00
		PacketFragment fragment = new PacketFragment(nal);
		encryptor.encryptVideoFrame(7, 0, 0, List.of(fragment));

		// Escaping the zero runs must make the unit longer than its 64 input bytes.
		assertTrue(fragment.getLen() > nal.length);
		// The fragment's length must cover its whole new buffer.
		assertEquals(fragment.getBuffer().length, fragment.getLen());
	}
}
