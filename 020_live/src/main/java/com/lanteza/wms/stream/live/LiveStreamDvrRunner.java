/*
 * Adapts the runner base to nDVR recorders: the values of the recorder map become the targets, and
 * every command handled for a recorder first makes sure that recorder was started for this stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/**
 * Hands the packets of a live stream to its nDVR recorders on the handler thread pool, in the order
 * they arrive.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase<ILiveStreamDvrRecorder>
{
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		setTargets(liveStreamDvrs.values());
	}

	@Override
	protected void handleCommand(ILiveStreamDvrRecorder recorder, int command, AMFPacket packet)
	{
		if (recorder == null)
			return;

		// getAndSetStartStream returns the stream the recorder had before, so startStream runs
		// once whenever the stream changes, ahead of any packet or reset.
		if (recorder.getAndSetStartStream(stream) != stream)
			recorder.startStream(stream);

		// Commands other than a packet or a stream reset only trigger the start check above.
		if (command == COMMAND_PACKET)
		{
			recorder.touch(System.currentTimeMillis());
			recorder.handlePacket(stream, packet);
		}
		else if (command == COMMAND_RESETSTREAM)
		{
			recorder.resetStream(stream);
		}
	}
}
