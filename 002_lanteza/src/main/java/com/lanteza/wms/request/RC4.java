/*
 * Keeps its permutation and the x and y indexes between calls, so one instance must see a
 * direction's bytes in order. setKey must run before encrypt, and it resets all of that state.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher: the same call encrypts and decrypts, in place.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats cyclically over the 256 steps. len must be at least 1, because i % 0
			// throws ArithmeticException.
			j = (j + state[i] + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buf, int offset, int len)
	{
		// Splitting a buffer over several calls gives the same bytes as a single call, because the
		// state carries over between calls.
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			// Because this is an XOR with the keystream, the same call both encrypts and decrypts.
			buf[i] ^= (byte) state[(state[x] + state[y]) & 0xFF];
		}
	}
}
