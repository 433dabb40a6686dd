/*
 * Lifecycle of a caption file reader. It is set up by init with the application, stream, reader
 * type, base path and media name, and can also take a media reader item and properties. exists
 * checks for the file, then open, getTimedText for the parsed representation, and close. isOpen
 * and hasValidContents report its state.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * A reader of a caption file (SRT, WebVTT, TTML, SCC) into a timed text representation.
 */
public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String mediaName);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties properties);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public String getPath();

	public String getMediaExtension();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();
}
