/*
 * A single method that receives each packet holder released by the sorter.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets the packet sorter releases, in timecode order, for one destination.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder);
}
