/*
 * Creates readers and read optimizers from a class name by reflection, which needs a public
 * no-argument constructor. A reader is given the media details through init. When it also tracks
 * performance and a stream is given, it is attached to the stream's I/O counter, plus the client's
 * total counter if the stream has a client. An optimizer only gets the reader. Any failure, such
 * as an unknown class, a wrong type or a constructor error, is logged and null is returned.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader result = null;
		try
		{
			Class mediaStorageClass = Class.forName(className);
			// A class that does not implement the interface fails the cast here and is handled by
			// the catch below.
			result = (IRandomAccessReader)mediaStorageClass.newInstance();
			if (result != null)
			{
				result.init(appInstance, stream, basePath, mediaName, mediaExtension);
				
				// Without a stream no trackers are attached, even if the reader supports them.
				if(result instanceof ITrackRandomAccessReaderPerformance && stream!=null)
				{
					((ITrackRandomAccessReaderPerformance)result).setStreamIOTracker(stream.getMediaIOPerformance());					
					IClient client = stream.getClient();
					if(client!=null)
					{						
						((ITrackRandomAccessReaderPerformance)result).setClientIOTracker(client.getTotalIOPerformanceCounter());					
					}					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.substring("", -42 - -47), e);			
		}
		
		return result;
	}
	
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer result = null;
		try
		{
			Class readerClass = Class.forName(className);
			// Unlike readers, optimizers are not given init; the reader is their only setup.
			result = (IRandomAccessReadOptimizer)readerClass.newInstance();
			if (result != null)
			{
				result.setReader(reader);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(JSON.substring("", 33 * 5), e);			
		}
		
		return result;
	}
}
