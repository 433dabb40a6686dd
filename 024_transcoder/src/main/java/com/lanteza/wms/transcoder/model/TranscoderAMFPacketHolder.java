/*
 * Wraps a packet together with the time it was wrapped and a double-rate flag that is false by
 * default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for the decoder, with the system time it arrived (the behind filter
 * measures how long the oldest waiting packet has waited). isDoubleRateGetFrame marks a request to
 * get the second field frame of the previous packet when deinterlacing at double rate.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	/**
	 * Stamped when the holder is built, not when the packet was received, so a holder must be
	 * built as its packet arrives for the measured wait to be right.
	 */
	public long systime = System.currentTimeMillis();
	public boolean isDoubleRateGetFrame = false;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
