/*
 * Call startEncryption once per sample before that sample's encryptData calls, because the cipher
 * state carries over between them.
 */
package com.lanteza.wms.drm.cenc;

/**
 * Encrypts the samples of common encryption (ISO/IEC 23001-7) content: startEncryption() begins
 * a sample and returns its IV, encryptData() encrypts the sample's protected ranges in order.
 */
public interface ICencEncryptor
{
	public byte[] startEncryption();

	public byte[] encryptData(byte[] data, int offset, int len);

	public int getBlockSize();
}
