/*
 * Text counterpart of IRandomAccessReader: init takes a base path and media name but no extension,
 * and reads fill a char array. read and ready throw IOException, while exists, length and
 * lastModified describe the file.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reader of a text file.
 */
public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public int read(char[] cbuf, int off, int len) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
