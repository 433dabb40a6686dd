/*
 * Forwards only the publish and unpublish of the stream it is attached to, as onPublish and
 * onUnPublish on one recorder; every playback event does nothing.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Passes the publish and unpublish of the recorded stream on to a recorder that records it on its
 * own (without a StreamRecorder), so that it closes its file when the stream goes and opens it
 * again when it comes back.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	/**
	 * Set once by the constructor; every forwarded event goes to this recorder.
	 */
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// The stream name and record flags are not checked, so any publish on the attached stream
		// reaches the recorder.
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
		// playback does not concern the recorder
	}

	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
		// playback does not concern the recorder
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
		// playback does not concern the recorder
	}

	@Override
	public void onStop(IMediaStream stream)
	{
		// playback does not concern the recorder
	}
}
