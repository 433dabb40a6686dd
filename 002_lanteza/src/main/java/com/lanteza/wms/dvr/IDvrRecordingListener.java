/*
 * Declares one callback for each recording state change, each given the store; timeReset also
 * carries the old and new times and the time map record.
 */
package com.lanteza.wms.dvr;

/**
 * Notified of the recording state changes of the stream stores of a DVR stream manager.
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord rec);
}
