/*
 * Supplies the raw key and initialization vector bytes for encrypting streamed media.
 */
package com.lanteza.wms.httpstreamer.util;

public interface IEncryptionInfo
{
	public byte[] getEncKeyBytes();
	public byte[] getEncIVBytes();
}
