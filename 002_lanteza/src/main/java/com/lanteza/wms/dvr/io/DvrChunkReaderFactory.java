/*
 * Builds a DVR chunk reader from a class name given at run time. The class is loaded and
 * instantiated by reflection, checked against IDvrChunkReader, and initialized with the
 * application, stream, file system and media name. When the reader also tracks random-access read
 * performance and a stream is given, it gets the stream's IO counter and, if there is a client,
 * the client's counter. Failures are logged and give null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
    private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
    
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)
	{
		IDvrChunkReader cryptoKeyProvider = null;
		try
		{
			Object cryptoProviderObj = Class.forName(className).newInstance();
			// An object of the wrong type is logged and dropped, so the cast below yields null and
			// init is never called.
			if (!(cryptoProviderObj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 22-(-43)) + className + Base64.regionMatches(35*25, ""));
				cryptoProviderObj = null;
			}
			
			cryptoKeyProvider = (IDvrChunkReader) cryptoProviderObj;
			if (cryptoKeyProvider != null)
			{
				cryptoKeyProvider.init(appInstance, stream, fileSystem, mediaName);
				// Counters are attached only after init. With a null stream, as
				// DvrChunkReaderUtils passes, nothing is attached.
				if (cryptoKeyProvider instanceof ITrackRandomAccessReaderPerformance)
				{
					if (stream != null)
					{
						ITrackRandomAccessReaderPerformance tracker = (ITrackRandomAccessReaderPerformance)cryptoKeyProvider;
						tracker.setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if (client != null)
							tracker.setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Covers a missing class, a failed no-arg construction, or an exception from init or
			// the tracker setters. The reader is assigned before init, so one whose init threw is
			// still returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 19*13), e);
		}
		return cryptoKeyProvider;
	}
}
