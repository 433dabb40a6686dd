/*
 * tsWrap reads the PES header values and flags, and it advances continuityCounter once per 188
 * byte packet. So one context has to live per PID for the whole stream, or the counter restarts.
 * Nothing here clears pts, dts, pcr or the flags between packets; the caller sets them for each
 * PES packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * The state of one MPEG-TS elementary stream (PID) while its PES packets are wrapped into
 * 188 byte transport packets: the PES header values of the next packet and the continuity counter.
 */
public class CupertinoTransportStreamPIDContext
{
	/**
	 * Only 13 bits are written: the low 5 bits go into the high byte and the rest into the low
	 * byte.
	 */
	public int pid = 0;
	public byte streamId = 0;
	public long pts = -1;				// 90kHz, -1: none
	public long dts = -1;				// 90kHz, -1: none (or same as pts)
	public long pcr = -1;				// 90kHz, -1: no PCR in this packet
	public boolean isMediaData = true;	// false: the payload already is a complete PES packet (ECM)
	/**
	 * true writes 0 into the PES packet length field whatever the payload size.
	 */
	public boolean sendZeroLengthPES = false;
	/**
	 * Sets data_alignment_indicator in the PES header and random_access_indicator in the first
	 * transport packet.
	 */
	public boolean signalSyncFrame = false;
	public boolean signalDiscontinuity = false;
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}

	public int nextContinuityCounter()
	{
		int counter = continuityCounter;
		// 4 bit counter: returns the current value, then moves on, wrapping 15 to 0.
		continuityCounter = (continuityCounter + 1) & 0x0f;
		return counter;
	}
}
