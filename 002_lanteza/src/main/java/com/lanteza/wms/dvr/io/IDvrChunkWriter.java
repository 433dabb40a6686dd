/*
 * Byte-level counterpart of the chunk reader: after init, a caller opens the artifact, writes
 * ranges of byte arrays and closes it. Each I/O step may throw IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a chunk artifact of a DVR file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void write(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
