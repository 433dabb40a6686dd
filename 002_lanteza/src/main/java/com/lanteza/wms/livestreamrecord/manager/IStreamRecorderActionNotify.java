/*
 * Receives a callback at each stage of a managed recorder's life, from creation to stop, including
 * segment boundaries.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told about what a stream recorder does: created, started, split, switched to another stream,
 * stopped, and the start and end of each segment.
 */
public interface IStreamRecorderActionNotify
{
	public void onCreateRecorder(StreamRecorder recorder);

	public void onStartRecorder(StreamRecorder recorder);

	public void onSplitRecorder(StreamRecorder recorder);

	/**
	 * newStream is the stream the recorder moves to; LiveStreamRecordManager switches when another
	 * stream publishes the recorded name.
	 */
	public void onSwitchRecorder(StreamRecorder recorder, IMediaStream newStream);

	public void onStopRecorder(StreamRecorder recorder);

	public void onSegmentStart(StreamRecorder recorder);

	public void onSegmentEnd(StreamRecorder recorder);
}
