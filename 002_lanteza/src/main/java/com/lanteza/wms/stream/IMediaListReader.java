/*
 * Declares a reader that init sets up with an application instance, a stream, a reader type, paths
 * and an HTTP streamer session; it is then opened and asked for its MediaList.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Reader of a media list file type (e.g. SMIL), made by {@link MediaListReaderFactory}.
 */
public interface IMediaListReader
{
	/**
	 * Takes basePath and mediaName, which open takes as well; the HTTP session given here can
	 * later be replaced through setHTTPStreamerSession.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpSession);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties properties);

	public String getMediaExtension();

	public IHTTPStreamerSession getHTTPStreamerSession();

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public MediaList getMediaList();
}
