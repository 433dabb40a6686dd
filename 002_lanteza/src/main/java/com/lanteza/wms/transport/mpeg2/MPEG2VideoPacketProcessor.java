/*
 * Video processor that forwards each PES payload chunk to videoAvailable, together with the packet
 * that holds it and any PES header it starts with.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * Hands the PES data of a video PID to the stream listener.
 */
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int PID, IMPEG2StreamListener listener)
	{
		this.PID = PID;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.videoAvailable(currentPacket, length, pesHeader);
	}
}
