/*
 * Two callbacks: one gets the stream and its finished File, the other gets the stream and a Map of
 * extra FLV metadata.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Listener for the media writers of an application instance.
 */
public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
