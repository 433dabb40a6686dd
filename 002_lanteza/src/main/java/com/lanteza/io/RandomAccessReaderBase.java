/*
 * Holds the state shared by random access readers. init() records the application instance,
 * stream, base path, media name and extension, and rewinds the file pointer. seek() and
 * getFilePointer() then move and report that pointer, alongside a read direction. Subclasses do
 * the actual opening and reading.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of random access readers: keeps what init() was given, the file pointer (pos) and the
 * read direction. Subclasses open, read and describe their source.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream mediaStream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	/**
	 * Starts at 1, and init() leaves it unchanged, so a direction set before init() survives it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.mediaStream = mediaStream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Rewinding here means a reader that is initialised again for another media item does not
		// keep the old position.
		this.pos = 0;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		// Negative positions are clamped to 0, but a position past the end is kept as given, so
		// subclasses must check it when they read.
		if (position < 0)
			position = 0;
		pos = position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// Joins the two parts with '/' only and does not append the extension; e.g. base "content"
		// and name "clip" give "content/clip".
		return basePath + "/" + mediaName;
	}
}
