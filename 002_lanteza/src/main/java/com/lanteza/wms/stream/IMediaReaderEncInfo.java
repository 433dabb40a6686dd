/*
 * Separate from IMediaReader, so only readers that implement it expose getEncInfo.
 */
package com.lanteza.wms.stream;

/**
 * A media reader that reports the encryption of the file it reads.
 */
public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
