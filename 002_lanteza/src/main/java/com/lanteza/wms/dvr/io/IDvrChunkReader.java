/*
 * A caller binds the reader through init to an application instance, stream, file system and media
 * name, and getMediaName returns that name. Bytes are then read with open, read into a buffer and
 * close, and each I/O step may throw IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a chunk artifact of a DVR file system.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public String getMediaName();
	public void open() throws IOException;
	public long length();
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
