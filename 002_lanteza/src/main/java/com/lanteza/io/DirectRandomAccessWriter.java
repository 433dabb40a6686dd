/*
 * Writes bytes into a media file that the stream resolves, through a RandomAccessFile handle that
 * open creates and close releases. init fixes the File and its absolute path; seek positions the
 * handle and write copies bytes at the current pointer. Every use of the handle synchronizes on
 * randomFileLock, and calls made while no handle is open do nothing or return 0. Failures in
 * getFilePointer, seek, write, lastModified and length are logged rather than thrown, while open
 * and close pass theirs to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
    /**
     * A single Class constant used by every logging call in this class.
     */
    private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    protected File file = null;
    protected RandomAccessFile randomFile = null;
    /**
     * Serializes open, close, isOpen and each handle operation, so a write cannot overlap a close
     * or a reopen.
     */
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    protected boolean sentSeekError = false;
    protected IOPerformanceCounter streamIOPerformanceCounter = null;
    protected IOPerformanceCounter clientIOPerformanceCounter = null;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        // The stream resolves the File from the media name, extension and its query string;
        // fullPath, taken here, is what open uses.
        this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
        fullPath = file.getAbsolutePath();
    }

    /**
     * Returns 0 when no handle is open, and also when reading the position fails, after logging.
     */
    public long getFilePointer()
    {
        long fp = 0;
        try
        {
            synchronized(randomFileLock)
            {
                if (randomFile != null)
                    fp = randomFile.getFilePointer();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 208 / 34), e);
        }
        return fp;        
    }

    public void seek(long position)
    {
        try
        {
            // Negative positions are clamped, so seek(-1) moves to the start of the file.
            if (position < 0)
                position = 0;
            
            synchronized(randomFileLock)
            {
                if (randomFile != null)
                    randomFile.seek(position);
            }
        }
        catch (Exception e)
        {
            // Only the first seek failure is logged, with the media name; the flag keeps later
            // failures silent.
            if (!sentSeekError)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -32 - -26) + mediaName + Base64.regionMatches(560 / 129, ""), e);
                sentSeekError = true;
            }
        }        
    }

    public void write(byte[] buf, int offset, int readSize)
    {
        try
        {
            // Writes readSize bytes from buf, starting at offset, at the current file pointer and
            // moves the pointer past them; with no handle, the bytes are dropped without notice.
            synchronized(randomFileLock)
            {
                if (randomFile != null)
                    randomFile.write(buf, offset, readSize);
            }
        }
        catch (Exception e)
        {
            // A failed write is only logged; the method returns nothing, so the caller cannot see
            // the failure.
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 63 + 104), e);
        }
    }

    public void open() throws IOException
    {
        synchronized(randomFileLock)
        {
            // Reopening closes the old handle first, under the same reentrant lock.
            if (randomFile != null)
                close();
            // Opens fullPath with the mode string built here; the new handle starts at position 0.
            randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.regionMatches(23 + 84, ""));
        }
    }

    public void close() throws IOException
    {
        synchronized(randomFileLock)
        {
            if (randomFile != null)
                randomFile.close();
            // After a successful close, isOpen returns false and later writes and seeks do
            // nothing. If closing throws, the handle stays set.
            randomFile = null;            
        }            
    }

    public boolean isOpen()
    {
        synchronized(randomFileLock)
        {
            return randomFile != null;
        }
    }

    public int getDirecton()
    {
        return direction;
    }

    public void setDirecton(int i)
    {
        direction = i;        
    }

    public String getBasePath()
    {
        return basePath;
    }

    public String getMediaName()
    {
        return mediaName;
    }

    public String getMediaExtension()
    {
        return mediaExtension;
    }

    /**
     * exists, lastModified and length use the File from init, so they work whether or not a handle
     * is open; the last two log failures and return 0.
     */
    public boolean exists()
    {
        return file.exists();
    }

    public long lastModified()
    {
        long ret = 0;
        try
        {
            ret = file.lastModified();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 103 + 102), e);
        }
        return ret;
    }

    public long length()
    {
        long ret = 0;
        try
        {
            ret = file.length();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -41 - -15), e);
        }
        return ret;
    }

    public String getPath()
    {
        return fullPath;
    }

    public void setClientIOTracker(IOPerformanceCounter ioperf)
    {
        clientIOPerformanceCounter = ioperf;
    }
    
    public void setStreamIOTracker(IOPerformanceCounter ioperf)
    {
        streamIOPerformanceCounter = ioperf;
    }
}
