/*
 * Creates an IDvrChunkWriter from a class name by reflection and initializes it with the
 * application, stream, file system and media name. A loaded object that is not a chunk writer is
 * logged and null is returned, so callers must treat null as failure.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
    private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;

    public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fileSystem, String mediaName)
    {
        IDvrChunkWriter cryptoKeyProvider = null;
        try
        {
            Object cryptoProviderObj = Class.forName(className).newInstance();
            if (!(cryptoProviderObj instanceof IDvrChunkWriter))
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(37+77, "") + className + Base64.regionMatches(1317/189, ""));
                cryptoProviderObj = null;
            }
            
            cryptoKeyProvider = (IDvrChunkWriter) cryptoProviderObj;
            if (cryptoKeyProvider != null)
                cryptoKeyProvider.init(appInstance, stream, fileSystem, mediaName);
        }
        catch (Exception e)
        {
            // Covers loading, construction and init failures. The writer is assigned before init,
            // so one whose init threw is still returned.
            WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 82+31), e);
        }
        return cryptoKeyProvider;
    }

}
