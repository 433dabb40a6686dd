/*
 * A reader is given its file by init, opened, used through seek and read around its file pointer,
 * and then closed. exists, length and lastModified describe the file itself.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Random access reader of a media file (local file, HTTP source, memory, media cache...). Readers are
 * made by class name ({@link RandomAccessReaderFactory}) and given their file by init().
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	/**
	 * Reads up to length bytes into buf at offset; returns the number of bytes read.
	 */
	public int read(byte[] buf, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	/**
	 * Reads exactly length bytes into buf at offset.
	 * @throws EOFException if the reader ends before length bytes are read
	 */
	public default void readFully(byte[] buf, int offset, int length) throws IOException
	{
		// Loops because read may return fewer bytes than asked for. A zero or negative count
		// throws EOFException instead of looping forever. For example, asking for 100 bytes when
		// 60 remain reads 60; the next read returns 0 or -1, and the method throws.
		int total = 0;
		while (total < length)
		{
			int count = read(buf, offset + total, length - total);
			if (count <= 0)
				throw new EOFException();
			total += count;
		}
	}
}
