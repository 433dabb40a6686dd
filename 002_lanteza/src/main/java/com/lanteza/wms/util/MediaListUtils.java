/*
 * Both public methods go through openMediaList. It picks a reader by extension from the vhost's
 * media readers, builds a disconnected stream for it, and opens the list from the application's
 * storage path. parseMediaList then takes the parsed MediaList, while doesMediaListExist only
 * checks that opening succeeded. Each closes the reader before returning. Any exception is logged
 * and yields null or false.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

/**
 * Reads media lists (SMIL files and the like: groups of renditions of a stream) from an application's
 * content with the media list reader of their extension.
 */
public class MediaListUtils
{
	/**
	 * Opens the media list streamName with the reader of streamExt; the reader is open on return,
	 * or null if there is no reader or the list could not be opened.
	 */
	private static IMediaListReader openMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// No reader for streamExt gives null, so callers report absence rather than throwing.
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (reader == null)
			return null;

		String basePath = appInstance.getStreamStoragePath();
		// The reader needs a stream to work with. This one is initialised with the application's
		// streams and an empty property set, named after the list and its extension, and carries
		// the HTTP session.
		MediaStreamDisconnected mediaStream = new MediaStreamDisconnected();
		mediaStream.init(appInstance.getStreams(), 0, new WMSProperties());
		mediaStream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		mediaStream.setHTTPStreamerSession(httpSession);

		reader.init(appInstance, mediaStream, streamExt, basePath, streamName, httpSession);
		reader.open(basePath, streamName);
		// A reader that failed to open is closed here, so callers only ever receive an open
		// reader.
		if (!reader.isOpen())
		{
			reader.close();
			return null;
		}
		return reader;
	}

	/**
	 * The media list streamName (of type streamExt) of the application; null if it cannot be read.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		try
		{
			IMediaListReader reader = openMediaList(appInstance, streamName, streamExt, httpSession);
			if (reader != null)
			{
				// The list is taken before the reader is closed.
				mediaList = reader.getMediaList();
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + streamExt + ":" + streamName + ": ", e);
		}
		return mediaList;
	}

	/**
	 * True if the media list streamName (of type streamExt) of the application can be opened.
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		try
		{
			IMediaListReader reader = openMediaList(appInstance, streamName, streamExt, httpSession);
			if (reader != null)
			{
				// Existence means only that the reader opened; the list contents are not read.
				exists = true;
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("doesMediaListExist: " + streamExt + ":" + streamName + ": ", e);
		}
		return exists;
	}
}
