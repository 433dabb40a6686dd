/*
 * Declares serialization of chunk encryption data, either to a new array or into a given array at
 * pos.
 */
package com.lanteza.wms.dvr;

/**
 * Encryption information stored with DVR chunks (HLS AES, PlayReady ...).
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] bytes, int pos);
}
