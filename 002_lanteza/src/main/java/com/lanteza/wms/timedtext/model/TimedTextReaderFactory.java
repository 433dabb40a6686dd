/*
 * Builds ready-to-use timed-text readers from reader definitions. The four-argument getInstance
 * looks up a MediaReaderItem by filename in the virtual host's media readers and hands it to the
 * five-argument overload. That overload calls createReader, which loads the item's base class by
 * reflection, instantiates it, and attaches the item and a merged property set. It then gives the
 * reader a disconnected media stream bound to the application's stream map and calls init. Any
 * missing input or failed creation ends in a null result, never an exception.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	/**
	 * Returns null when the application or reader item is null, or when createReader yields
	 * nothing; a non-null reader has always had init called once before it is returned.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstace, MediaReaderItem subtitleReaderItem, String trackName, String streamName, String filename)
	{
		if (appInstace == null || subtitleReaderItem == null)
			return null;

		// Load the reader class...
		ITimedTextReader singleton = createReader(appInstace, subtitleReaderItem);

		// Initialize the new reader instance...
		if (singleton != null)
		{
			MediaStreamMap streams = appInstace.getStreams();

			// The reader gets a MediaStreamDisconnected wired to the application's stream map with
			// empty properties, so it has a stream object named after the file without a live
			// connection.
			IMediaStream mediaStream = new MediaStreamDisconnected();
			mediaStream.init(streams, 0, new WMSProperties());
			mediaStream.setName(streamName, null, filename, null, 0, -1, 1);

			singleton.init(appInstace, mediaStream, filename, trackName, streamName);
		}

		return singleton;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstace, String trackName, String streamName, String filename)
	{
		if (appInstace == null)
			return null;

		IVHost vhost = appInstace.getVHost();
		if (vhost == null)
			return null;

		// The reader definition is picked by filename alone; if this lookup yields null, the
		// overload below returns null.
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(filename);
		return getInstance(appInstace, mediaReaderItem, trackName, streamName, filename);
	}

	/**
	 * Resolves the item's base class name, creates it through its no-argument constructor and
	 * attaches the item and properties. On an exception, the error is logged and whatever the
	 * local reader variable already holds is returned: null if class loading or instantiation
	 * failed.
	 */
	private static ITimedTextReader createReader(IApplicationInstance appInstace, MediaReaderItem subtitleReaderItem)
	{
		ITimedTextReader singleton = null;

		try
		{
			if (subtitleReaderItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(17 * 27, "") + subtitleReaderItem);
				return singleton;
			}

			// Get the reader class...
			String readerClass = subtitleReaderItem.getBaseClass();

			// Create an instance of the reader...
			@SuppressWarnings("unchecked")
			Class<ITimedTextReader> classType = (Class<ITimedTextReader>) Class.forName(readerClass);
			// newInstance needs an accessible no-argument constructor; otherwise it throws into
			// the catch below.
			singleton = classType.newInstance();

			// Was the instance created?
			if (singleton != null)
			{
				// Verify reader type
				if (!(singleton instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(9 * 63, "") + classType + Base64.regionMatches(31 * 47, ""));
					return null;
				}

				// Merge in the application and timed text reader properties...
				WMSProperties props = new WMSProperties();
				// The item's properties are copied first and the application's media-reader
				// properties second into the same object, so with duplicate keys the order of
				// these two calls decides what the reader sees.
				WMSProperties.cloneProperties(subtitleReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstace.getMediaReaderProperties(), props);

				// The reader receives the definition first, then the merged properties.
				singleton.setMediaReaderItem(subtitleReaderItem);
				singleton.setProperties(props);
			}
			else
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(1242 / 230, "") + classType + JSON.substring("", 76 + 45));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 19 * 51), e);
		}

		return singleton;
	}
}
