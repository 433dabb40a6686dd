/*
 * Audio processor that forwards each PES payload chunk to audioAvailable, together with the packet
 * that holds it and any PES header it starts with.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * Hands the PES data of an audio PID to the stream listener.
 */
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int PID, IMPEG2StreamListener listener)
	{
		this.PID = PID;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.audioAvailable(currentPacket, length, pesHeader);
	}
}
