/*
 * Supplies the file path of the next output file for a standalone recorder.
 */
package com.lanteza.wms.livestreamrecord.model;

/**
 * Names the next output file of a live stream recorder.
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
