/*
 * A producing worker creates the holder and fills it through addFragment; the sorter session then
 * queues it and later passes it back through sender.addSorterPacket. systime is taken when the
 * holder is built, and the sorter lets the packet go once it has waited bufferSize milliseconds,
 * whether or not its timecode is in order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * An output packet (FLV tag body) of one destination held by the packet sorter until it can be
 * published in timecode order: its type (8 audio, 9 video, 18 data), timecode, extra data, the
 * byte ranges that make it up and the worker that publishes it.
 */
public class TranscoderPacketSorterHolder
{
	/**
	 * May be null; the sorter then drops the holder at release time without sending it anywhere.
	 */
	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public PacketFragmentList fragmentList = new PacketFragmentList();
	/**
	 * Wall-clock milliseconds at construction. The sorter's age test measures from here, so a
	 * holder built well before it is queued is released sooner.
	 */
	public long systime = System.currentTimeMillis();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
