/*
 * Each direction has two forms: one works from the stream alone, the other also takes an explicit
 * name, extension and query string.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream to the file it is read from or recorded to.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr);

	public File streamToFileForWrite(IMediaStream stream);

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr);
}
