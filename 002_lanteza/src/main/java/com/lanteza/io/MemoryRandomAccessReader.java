/*
 * Serves reads from a slice of an existing byte array, starting at offset and len bytes long,
 * through the random-access reader interface. open resets the position to 0. Positions are
 * relative to the slice start. init only records names for the path getters. exists is always true
 * and lastModified is always 0.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MemoryRandomAccessReader implements IRandomAccessReader 
{
	/**
	 * The array passed in is kept as given, not copied, so later changes by the owner show
	 * through.
	 */
	private byte[] buffer = null;
	/**
	 * Read position relative to offset, not to the start of the array.
	 */
	private int position = 0;
	private int offset = 0;
	private int len = 0;

	private IApplicationInstance appInstance = null;		
	private IMediaStream stream = null;
	private String basePath = null;	
	private String mediaName = null;
	private String mediaExtension = null;
	private boolean opened = false;
	/**
	 * Only stored and returned; reads ignore it.
	 */
	private int direction = 0;
	
	public MemoryRandomAccessReader()
	{
	}

	public MemoryRandomAccessReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) 
	{
		this.appInstance = appInstance;				
		this.stream = stream;
		this.basePath = basePath;	
		this.mediaName = mediaName;	
		this.mediaExtension = mediaExtension;
	}

	public void open() throws IOException
	{
		opened = true;
		position = 0;
	}
	public void close() throws IOException
	{
		opened = false;
	}
	public boolean isOpen()
	{
		return opened;
	}
	
	public long getFilePointer() 
	{
		return position;
	}

	/**
	 * No range check is made; a position past len makes later reads return 0.
	 */
	public void seek(long offset) 
	{
		position = (int)offset;
	}

	/**
	 * All or nothing: if fewer than length bytes remain, it returns 0 and leaves the position as
	 * it was. Example: len 100 and position 90: a request for 20 bytes returns 0, while a request
	 * for 10 copies buffer[offset+90..offset+99] and moves the position to 100.
	 */
	public int read(byte[] b, int offset, int length) 
	{
		int result = 0;
		if(length <= len-position)
		{
			System.arraycopy(buffer, this.offset+position, b, offset, length);
			position+=length;
			result = length;
		}
		
		return result;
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

	public boolean exists()
	{
		return true;
	}

	public long lastModified()
	{
		return 0;
	}

	public long length()
	{
		return len;
	}

	/**
	 * Joins with "/", and a missing part shows as "null".
	 */
	public String getPath()
	{
		return basePath+"/"+mediaName;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
