/*
 * Adapts the inherited naming of LiveStreamRecordFileVersionDelegate to managed recorders by
 * passing it the recorder's own settings.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * Names a stream recorder's files from the file template (stream name, base name, start time,
 * segment time and segment number), as LiveStreamRecordFileVersionDelegate does for recorders
 * of their own.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public StreamRecorderFileVersionDelegate()
	{
		super();
	}

	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		// Every input is read from the recorder at call time, so the name follows its current
		// segment number and start time.
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}
}
