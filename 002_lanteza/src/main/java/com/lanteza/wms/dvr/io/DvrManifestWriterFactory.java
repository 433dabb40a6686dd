/*
 * Creates an IDvrManifestPersister from a class name by reflection and initializes it with the
 * application, the DVR file system and the stream store it serves. A loaded class of the wrong
 * type is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister manifestPersister = null;
		try
		{
			Object mwObj = Class.forName(className).newInstance();
			if (!(mwObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(146/42, "") + className + JSON.substring("", 28-(-21)));
				mwObj = null;
			}
			
			manifestPersister = (IDvrManifestPersister) mwObj;
			// Unlike the chunk and text factories here, init receives the file system and stream
			// store rather than a stream and media name.
			if (manifestPersister != null)
				manifestPersister.init(appInstance, dvrFileSystem, dvrStreamStore);
		}
		catch(Exception e)
		{
			// Covers loading, construction and init failures. A persister whose init threw is
			// still returned, because it was assigned first.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(106-71, ""), e);
		}
		return manifestPersister;
	}

}
