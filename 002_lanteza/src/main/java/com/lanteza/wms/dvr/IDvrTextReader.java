/*
 * A caller first binds the reader through init to an application instance, stream, file system and
 * media name. It can then check exists and length, and open, read characters into a buffer and
 * close.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text artifact (a manifest) of a DVR file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
