/*
 * Reads characters from a file found by joining basePath and mediaName, through a FileReader that
 * open creates and close releases. Every use of the reader synchronizes on fileLock. While no
 * reader is open, read returns 0 and ready returns false. Unlike the random-access classes, read
 * and ready pass I/O errors to the caller, while lastModified and length log failures and return
 * 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
    private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
    protected IApplicationInstance appInstance;
    protected IMediaStream stream;
    protected String basePath;
    protected String mediaName;
    protected File file;
    protected String fullPath;
    protected Object fileLock = new Object();
    protected FileReader fileReader = null;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
        this.stream = stream;
        this.basePath = basePath;
        this.mediaName = mediaName;
        // The File comes straight from basePath and mediaName, with no lookup through the stream.
        this.file = new File(this.basePath, this.mediaName);
        this.fullPath = file.getAbsolutePath();
    }

    public void open() throws IOException
    {
        synchronized (fileLock)
        {
            // Reopening closes the current reader first; the lock is reentrant, so close can take
            // it again.
            if (fileReader != null)
                close();
            this.fileReader = new FileReader(file);
        }
    }

    /**
     * Passes on FileReader's result: the count of chars read, or -1 at end of file. A result of 0
     * can also mean no reader is open.
     */
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        synchronized (fileLock)
        {
            if (fileReader == null)
                return 0;
            return fileReader.read(cbuf, off, len);
        }
    }

    /**
     * True only when a reader is open and the next read will not block.
     */
    public boolean ready() throws IOException
    {
        synchronized (fileLock)
        {
            if (fileReader == null)
                return false;
            return fileReader.ready();
        }
    }

    public void close() throws IOException
    {
        synchronized (fileLock)
        {
            if (fileReader != null)
                fileReader.close();
            // Once the reader is null, read and ready fall back to 0 and false.
            fileReader = null;
        }
    }

    public boolean isOpen()
    {
        synchronized (fileLock)
        {
            return fileReader != null;
        }
    }

    public String getBasePath()
    {
        return basePath;
    }

    public String getMediaName()
    {
        return mediaName;
    }

    /**
     * These query the File directly, so they work whether or not the reader is open.
     */
    public boolean exists()
    {
        return file.exists();
    }

    public long lastModified()
    {
        try
        {
            return file.lastModified();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(25 * 39, ""), e);
        }

        return 0;
    }

    public long length()
    {
        try
        {
            return file.length();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 9 - -16), e);
        }
        return 0;
    }

    public String getPath()
    {
        return fullPath;
    }

}
