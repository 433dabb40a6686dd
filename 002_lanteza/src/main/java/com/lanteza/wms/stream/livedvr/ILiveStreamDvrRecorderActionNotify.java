/*
 * The create and init callbacks get the recorder and its stream name; destroy gets only the
 * recorder.
 */
package com.lanteza.wms.stream.livedvr;

/**
 * Notified when an application instance creates, initializes and destroys a live stream DVR recorder.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);
}
