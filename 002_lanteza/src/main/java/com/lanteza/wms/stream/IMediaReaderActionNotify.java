/*
 * Declares callbacks across a media reader's life: create gets only the reader, while init, open,
 * metadata extraction and close also get the stream the reader serves.
 */
package com.lanteza.wms.stream;

/**
 * Listener for the media readers of an application instance.
 */
public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);

	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
