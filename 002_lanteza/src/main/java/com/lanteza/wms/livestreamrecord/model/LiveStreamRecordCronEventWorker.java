/*
 * Turns one schedule firing into one splitRecordingNow call on the recorder given to the
 * constructor.
 */
package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the vhost's thread pool when a recorder's segment schedule fires: splits the recording.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		recorder.splitRecordingNow();
	}
}
