/*
 * Package-private fields filled by code in the same package; isGoodKey is the check to make before
 * the key is used.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * What a Verimatrix key server answered: the HTTP status and, for a key request, the key, its
 * location (URL) and, for Smooth Streaming, its key id and license acquisition URLs.
 */
public class VerimatrixKeyResponse
{
	public static final int KEYLENGTH = 16;

	/**
	 * -1 means no status was set, which isGoodKey rejects.
	 */
	int code = -1;
	byte[] key = null;
	String keyId = null;
	String laurl = null;
	String lauurl = null;
	String location = null;
	String locationBase = null;

	public VerimatrixKeyResponse()
	{
	}

	/**
	 * A request answered with 2xx and a 128 bit key.
	 */
	public boolean isGoodKey()
	{
		// For example, code 200 with a 16 byte key passes; 204 with 32 bytes, or 404 with 16
		// bytes, does not.
		return code >= 200 && code < 300 && key != null && key.length == KEYLENGTH;
	}

	@Override
	public String toString()
	{
		return "{VerimatrixKeyResponse: code: " + code + " key: " + (key == null ? "null" : key.length + " bytes") + " keyId: " + keyId + " location: " + location + "}";
	}
}
