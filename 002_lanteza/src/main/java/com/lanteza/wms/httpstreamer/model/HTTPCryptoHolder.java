/*
 * Bundles a long offset, an int type and a slice of a byte array (packet, offs, len) into one
 * public-field record filled by the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPCryptoHolder
{
	public long offset = 0;
	public int type = 0;
	public byte[] packet = null;
	public int offs = 0;
	public int len = 0;

	public HTTPCryptoHolder(long offset, int type, byte[] packet, int offs, int len)
	{
		this.offset = offset;
		this.type = type;
		this.packet = packet;
		this.offs = offs;
		this.len = len;
	}
}
