/*
 * Text counterpart of IRandomAccessWriter2: init takes a path and a name without an extension, and
 * the writer carries an append flag with a getter and setter. It accepts raw bytes as well as
 * chars and strings. Only the char and string writes declare IOException; the byte write does not.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writer of a text file.
 */
public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public void write(byte[] buf, int offset, int readSize);

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;
}
