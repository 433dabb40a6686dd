/*
 * Declares one callback per stream action, each given the stream. Play gets a start, a length and
 * an int reset value; publish and unpublish get record and append flags; pause gets a state and a
 * location.
 */
package com.lanteza.wms.stream;

/**
 * Listener for the actions of a stream (play, publish, pause, seek, stop), added with
 * {@link IMediaStream#addClientListener(IMediaStreamActionNotify)}.
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onPause(IMediaStream stream, boolean isPause, double location);

	public void onSeek(IMediaStream stream, double location);

	public void onStop(IMediaStream stream);
}
