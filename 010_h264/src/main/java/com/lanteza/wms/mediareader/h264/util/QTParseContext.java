/*
 * Carries the options and running state of one parse of an MP4 file. The setters give the options:
 * which track kinds to read, the client id and the index file. During the parse the same object
 * hands out track numbers in order and counts the tables that will read from the index file later.
 * It also lends one growing buffer for box data. It holds no locks, so one context serves one
 * parse.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one parse of an MP4 file: which tracks to read, the file the big sample tables are read from as they are
 * used (and how many tables hold on to it), a buffer for box data, and the count of tracks read.
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 65536;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only goes up here; nothing in this class lowers it, so the count never drops below the
	 * number of incIndexRefCount calls.
	 */
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private byte[] atomBuffer = new byte[1024];

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Tables bigger than this are read from the index file in blocks of this size as they are used.
	 */
	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	/**
	 * Number of tables (or fragment indexes) that read from the index file later; while above 0 the file must stay open.
	 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Number of the next track read (0 based).
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	/**
	 * A buffer of at least size bytes for reading box data; it is reused from one call to the next.
	 */
	public byte[] getAtomBuffer(int size)
	{
		// The buffer only grows. Asking for 2000 bytes after 1024 replaces it with a 2000-byte
		// array, and a later request for 500 returns that same array with the old bytes still in
		// it, so a caller must not keep it across calls.
		if (atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
