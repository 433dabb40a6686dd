/*
 * Creates an IDvrTextWriter from a class name by reflection and initializes it with the
 * application, stream, file system and media name. Null is returned when the class does not
 * implement IDvrTextWriter or when loading or construction throws.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;

	/**
	 * The stream comes right after the application, as in the chunk factories and unlike
	 * DvrTextReaderFactory.
	 */
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrTextWriter dvrTextWriter = null;
		try
		{
			Object dvrTextWriterObj = Class.forName(className).newInstance();
			if (!(dvrTextWriterObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 779/162) + className + Base64.regionMatches(19-24, ""));
				dvrTextWriterObj = null;
			}
			
			dvrTextWriter = (IDvrTextWriter) dvrTextWriterObj;
			if (dvrTextWriter != null)
				dvrTextWriter.init(appInstance, stream, fileSystem, mediaName);
		}
		catch(Exception e)
		{
			// Covers loading, construction and init failures. A writer whose init threw is still
			// returned, because it was assigned first.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(901/144, ""), e);
		}
		return dvrTextWriter;
	}

}
