/*
 * Implemented by RC4. The encrypted handshake installs one instance on the client for each
 * direction.
 */
package com.lanteza.wms.request;

/**
 * Stream cipher of an encrypted RTMP connection; encrypts (or decrypts) bytes in place.
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buf, int offset, int len);
}
