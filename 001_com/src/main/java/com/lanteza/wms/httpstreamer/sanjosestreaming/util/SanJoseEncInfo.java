/*
 * Bundles one stream's key material as mutable fields. The constructor sets the hex key, its bytes
 * and the URL. The repeater bytes stay null and internal stays false until their setters run. The
 * getters return the stored arrays themselves, not copies, so changing a returned array changes
 * this object's key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/**
 * The AES-128 key of an encrypted HDS stream: the key as a hex string and as bytes, the URL that
 * names it, the key as sent to live repeater edges, and whether the server made the key itself
 * (rather than reading it from a key file).
 */
public class SanJoseEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
