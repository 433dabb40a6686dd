/*
 * Mutable holder. The array starts null and is stored and returned as given, with no copy.
 */
package com.lanteza.wms.mediacaster;

/**
 * A block of bytes read from a media caster's connection.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
