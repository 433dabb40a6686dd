/*
 * Bridges the inherited simple versioning to the managed recorder interface.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Names a stream recorder's next file by versioning its base file (name_0, name_1, ...).
 */
@SuppressWarnings("deprecation")
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		// Only the base file path is used; stream name, times and segment number play no part.
		return createFileName(recorder.getBaseFilePath());
	}
}
