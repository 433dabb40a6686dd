/*
 * All fields are set only in the constructor. The extension is computed on each call rather than
 * stored.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.util.ModuleUtils;

/**
 * What the session logs about the file it streams: its name, size in bytes and length in seconds.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		// A null name gives a null extension. Otherwise the code takes element 1 of the array that
		// ModuleUtils.decodeStreamExtension returns.
		if (fileName == null)
			return null;
		return ModuleUtils.decodeStreamExtension(fileName, null)[1];
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
