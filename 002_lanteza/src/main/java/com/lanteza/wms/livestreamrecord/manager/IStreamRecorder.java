/*
 * Gives a read-only view of one managed recording: where it records (application instance, stream
 * name, file paths) and how it segments and versions its files. It also reports progress: current
 * file, size, duration, segment number, start time, state and error text.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;

import org.joda.time.DateTime;

/**
 * A live stream recording that the live stream record manager runs: its settings and its state.
 */
public interface IStreamRecorder
{
	public IApplicationInstance getAppInstance();

	public String getStreamName();

	public StreamRecorderParameters getRecorderParams();

	public int getRecorderState();

	public String getRecorderStateString();

	public String getErrorString();

	public String getFileFormat();

	public String getSegmentationType();

	public String getVersioningOption();

	public long getSegmentSize();

	public long getSegmentDuration();

	public String getSegmentScheduleString();

	public boolean isStartOnKeyFrame();

	public boolean isRecordData();

	public boolean isMoveFirstVideoFrameToZero();

	public boolean isVersionFile();

	/**
	 * StreamRecorderFileVersionDelegate builds names from this recorder's base path, stream name,
	 * start time, segment number and versioning flag.
	 */
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();

	public String getFilePath();

	public String getBaseFilePath();

	public String getCurrentFile();

	public long getCurrentSize();

	public long getCurrentDuration();

	public int getSegmentNumber();

	public DateTime getStartTime();
}
