/*
 * Supplies the file path for a managed recorder's next output file.
 */
package com.lanteza.wms.livestreamrecord.manager;

/**
 * Names the next output file of a stream recorder.
 */
public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder);
}
