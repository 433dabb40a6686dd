/*
 * Receives segment boundary callbacks, each passed the recorder that changed files.
 */
package com.lanteza.wms.livestreamrecord.model;

/**
 * Told by a live stream recorder when it starts and ends a segment (output file).
 */
public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);

	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
