/*
 * Persists a DvrChunk's bytes to the store through a chunk writer whose class name comes from the
 * store properties, with a built-in default. A writer is created for each call, opened, given the
 * whole byte array in one write, and closed. Failures are logged and never reach the caller, so
 * persistChunk gives no sign of whether the write happened.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
    private static void writeChunk(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
    {
        try
        {
            String contextStr = appInstance.getContextStr();
            
            String defaultChunkWriter = JSON.substring("", 55*25);
            String chunkWriterName = store.getProperties().getPropertyStr(Base64.regionMatches(33-(-51), ""),
                    defaultChunkWriter);
            
            IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterName,
                    store.getFileSystem(), mediaName);
            // A null writer means the class could not be loaded or was the wrong type. The chunk
            // is then skipped with a warning naming the context and the class.
            if (chunkWriter == null)
            {
                WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(
                        String.format(Base64.regionMatches(112-34, ""),
                                JSON.substring("", -35-(-59)), contextStr, chunkWriterName));
                return;
            }

            // open must come before write. Everything from here to close shares the outer handler,
            // so any failure ends the call with a logged error.
            chunkWriter.open();
            byte[] b = chunk.getBytes();
            chunkWriter.write(b, 0, b.length);
            try
            {
                // A failing close is ignored, so a write that succeeded is not reported as an
                // error.
                chunkWriter.close();
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(
                    String.format(Base64.regionMatches(69-43, ""), Base64.regionMatches(22+18, ""), mediaName), e);
            return;
        }
    }

    /**
     * Writes the chunk and hands back the same chunk instance, whether or not the write succeeded.
     */
    public static DvrChunk persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
    {
        try
        {
            writeChunk(store, appInstance, mediaName, chunk);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(
                    String.format(Base64.regionMatches(44-(-13), ""), Base64.regionMatches(1216/187, ""), mediaName), e);
        }
        return chunk;
    }
}
