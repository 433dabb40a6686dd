/*
 * Mirrors IRandomAccessReader for output. init names the file, open and close bracket its use, and
 * write puts bytes at the file pointer that seek moves. Unlike open and close, write declares no
 * IOException.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access writer of a media file.
 */
public interface IRandomAccessWriter2
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	public void write(byte[] buf, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
