/*
 * One shared generator, created when the class loads, serves every caller through getInstance.
 * getNextSSRC is synchronized, so the last-issued value it compares against stays consistent
 * across threads.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

/**
 * Hands out the 32 bit synchronization source identifiers (SSRC) of the server's RTP tracks:
 * random (RFC 3550 8.1), never zero and never the same as the previous one.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private long lastSSRC = 0;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// Redraws until the value is nonzero and differs from the previous one. Masking the signed
		// int with 0xffffffffL maps -1 to 4294967295, so results lie in 1..4294967295.
		while (ssrc == 0 || ssrc == lastSSRC)
			ssrc = random.nextInt() & 0xffffffffL;
		lastSSRC = ssrc;
		return ssrc;
	}
}
