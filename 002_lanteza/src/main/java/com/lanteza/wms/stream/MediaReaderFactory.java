/*
 * Creates a media reader for a stream name. It looks up the definition by the lowercased name,
 * creates its class by reflection, applies merged properties, and then notifies the application
 * instance. When no definition matches, or when anything throws, an error is logged and null is
 * returned, unless the reader was already created.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaStreamName)
	{
		IMediaReader mediaReader = null;
		try
		{
			// A null stream name throws NullPointerException here, which the catch below logs.
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaStreamName.toLowerCase());
			if (mediaReaderDef != null)
			{
				// The class needs a public no-argument constructor and must implement
				// IMediaReader, or the cast fails.
				Class mediaReaderClass = Class.forName(mediaReaderDef.getBaseClass());
				mediaReader = (IMediaReader) mediaReaderClass.newInstance();
				if (mediaReader != null)
				{
					WMSProperties mediaReaderProps = new WMSProperties();

					// clone the mediaReaderDef props first
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mediaReaderProps);

					// clone the appInstance media reader props last to make them override
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProps);

					mediaReader.setMediaReaderItem(mediaReaderDef);
					mediaReader.setProperties(mediaReaderProps);

					// Notification comes only after the item and properties are set, so listeners
					// receive a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.substring("", 214/66) + mediaStreamName);
			}
		}
		catch (Exception e)
		{
			// If the notification throws, the reader already created is still returned.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.substring("", 711/119), e);
		}
		return mediaReader;
	}
}
