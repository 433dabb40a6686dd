/*
 * Builds a list reader. It lowercases the list type, looks up its definition in MediaReaderList,
 * creates the named class by reflection, and gives the new reader its definition and merged
 * properties. When no definition matches, or when any step throws, the failure is logged.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaListType)
	{
		IMediaListReader mediaListReader = null;
		try
		{
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(mediaListType.toLowerCase());
			if (mediaReaderDef != null)
			{
				// The named class needs a public no-argument constructor and must implement
				// IMediaListReader. Otherwise the exception is caught below and null is returned.
				Class<?> mediaReaderClass = Class.forName(mediaReaderDef.getBaseClass());
				mediaListReader = (IMediaListReader) mediaReaderClass.newInstance();
				if (mediaListReader != null)
				{
					// Definition properties are copied first and the app instance's properties
					// second, so a key present in both ends with the app instance value.
					WMSProperties mediaListReaderProps = new WMSProperties();

					// clone the mediaReaderDef props first
					WMSProperties.cloneProperties(mediaReaderDef.getProperties(), mediaListReaderProps);

					// clone the appInstance media reader props last to make them override
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaListReaderProps);

					mediaListReader.setMediaReaderItem(mediaReaderDef);
					mediaListReader.setProperties(mediaListReaderProps);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(30+125, "") + mediaListType);
			}
		}
		catch (Exception e)
		{
			// A failure after instantiation, for example while copying properties, still returns
			// the partly configured reader.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(59+124, ""), e);
		}
		return mediaListReader;
	}
}
