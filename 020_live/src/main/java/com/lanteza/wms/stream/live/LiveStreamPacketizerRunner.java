/*
 * Feeds one live stream's packets and resets to packetizers that are named by key, on the pool
 * thread the base runner supplies. setLiveStreamPacketizers replaces the target names. For each
 * queued command, handleCommand looks up the packetizer by name and first starts it for this
 * stream when it was last started for another.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/**
 * Hands the packets of a live stream to its live stream packetizers (HLS, HDS, DASH, Smooth) on the
 * handler thread pool, in the order they arrive.
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase<String>
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	/**
	 * @param liveStreamPacketizers the packetizer names (keys) to feed; each packetizer is looked up
	 * (and created) in the stream map when packets come
	 */
	public void setLiveStreamPacketizers(Map<String, ?> liveStreamPacketizers)
	{
		setTargets(liveStreamPacketizers.keySet());
	}

	@Override
	protected void handleCommand(String name, int command, AMFPacket packet)
	{
		// The lookup passes true, so a missing packetizer is created; a null result skips this
		// name for this one command only.
		ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
		if (packetizer == null)
			return;

		// startStream runs only when the stream the packetizer held before this call is a
		// different one or none, so a run of commands for the same stream starts it once.
		if (packetizer.getAndSetStartStream(stream) != stream)
			packetizer.startStream(stream);

		if (command == COMMAND_PACKET)
		{
			// Only packets stamp the wall clock on the packetizer; a reset leaves it untouched.
			packetizer.touch(System.currentTimeMillis());
			packetizer.handlePacket(stream, packet);
		}
		else if (command == COMMAND_RESETSTREAM)
		{
			packetizer.resetStream(stream);
		}
	}
}
