/*
 * Declares a writer that is configured with its MediaWriterItem, parent stream, version-file and
 * key-frame flags, given metadata entries by name, and fed packets in batches through
 * writePackets. The buffer and timecode lists are raw Lists, so their element types are not
 * checked at compile time.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * Writer of a media file type, made by {@link MediaWriterFactory} from the vhost's {@link MediaWriterList}.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);

	public void setParent(IMediaStream stream);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void putMetaData(String name, AMFData value);

	/**
	 * Writes the buffered packets and their timecodes to the stream's file.
	 *
	 * @param newFile start a new file
	 * @param finalWrite last write: finish the file
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean finalWrite);

	/**
	 * Duration written so far, in milliseconds.
	 */
	public long getDuration();
}
