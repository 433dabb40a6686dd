/*
 * Creates the writer class named by the writer definition found under the lowercased writer name,
 * then attaches the definition and the parent stream. It returns null after logging when the name
 * is unknown or instantiation throws.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList writerList, String writerName, IMediaStream stream)
	{
		IMediaWriter writer = null;
		try
		{
			// Because of the lowercasing, definitions must be stored under lowercase names to be
			// found; a null writerName throws here and is caught below.
			MediaWriterItem item = writerList.getMediaWriterDef(writerName.toLowerCase());

			if (item != null)
			{
				writer = (IMediaWriter) Class.forName(item.getBaseClass()).newInstance();
				if (writer != null)
				{
					writer.setMediaWriterItem(item);
					writer.setParent(stream);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.substring("", 51 + 42) + writerName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.substring("", 97 + 98), e);
		}
		return writer;
	}
}
