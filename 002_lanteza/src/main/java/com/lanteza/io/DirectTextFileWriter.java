/*
 * Writes characters to a file found by joining basePath and mediaName, through a FileWriter that
 * open creates and close releases. Call setAppend before open, because the flag is read only when
 * the FileWriter is created. The char and String writes synchronize on fileLock, do nothing while
 * closed, and log failures instead of throwing them, even though they declare IOException. Text
 * written through FileWriter can stay in its buffer until close, since nothing here flushes.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
    private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
    protected IApplicationInstance appInstance;
    protected IMediaStream stream;
    protected String basePath;
    protected String mediaName;
    protected File file;
    protected String fullPath;
    protected Object fileLock = new Object();
    protected FileWriter fileWriter = null;
    /**
     * Read by open: true keeps existing content and adds at the end, false empties the file first.
     */
    protected boolean append = false;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
    {
        this.appInstance = appInstance;
        this.stream = stream;
        this.basePath = basePath;
        this.mediaName = mediaName;
        // The File is built from basePath and mediaName alone; the stream is stored but not used
        // to find it.
        this.file = new File(this.basePath, this.mediaName);
        this.fullPath = file.getAbsolutePath();
    }

    public void open() throws IOException
    {
        synchronized (fileLock)
        {
            // Reopening closes the current writer first, which flushes and releases it.
            if (fileWriter != null)
                close();
            // Uses the append value current at this moment; changing it later takes effect only
            // after another open.
            this.fileWriter = new FileWriter(file.getAbsolutePath(), append);
        }
    }

    public void close() throws IOException
    {
        synchronized (fileLock)
        {
            if (fileWriter != null)
                fileWriter.close();
            // After a successful close, writes become no-ops until open is called again.
            fileWriter = null;
        }
    }

    public boolean isOpen()
    {
        synchronized (fileLock)
        {
            return fileWriter != null;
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
     * These query the File directly, so they work while the writer is closed; lastModified and
     * length log failures and return 0.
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
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(7 * 15, ""), e);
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
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-32 - -44, ""), e);
        }
        return 0;
    }

    public String getPath()
    {
        return fullPath;
    }

    public void write(byte[] buf, int offset, int readSize)
    {

    }

    public boolean isAppend()
    {
        return append;
    }

    public void setAppend(boolean append)
    {
        this.append = append;
    }

    /**
     * Writes the whole array; a null array throws NullPointerException here, before the lock or
     * the try block is reached.
     */
    public void write(char[] cbuf) throws IOException
    {
        write(cbuf, 0, cbuf.length);
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        try
        {
            // Does nothing when closed. Any exception, including an out-of-range off or len, is
            // logged rather than thrown.
            synchronized (fileLock)
            {
                if (fileWriter != null)
                    fileWriter.write(cbuf, off, len);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 67 + 54), e);
        }
    }

    /**
     * A null string throws NullPointerException from str.length() before the guarded write runs.
     */
    public void write(String str) throws IOException
    {
        write(str, 0, str.length());
    }

    public void write(String str, int off, int len) throws IOException
    {
        try
        {
            // Writes len chars of str starting at index off; the same closed-writer and
            // error-logging rules apply as for char arrays.
            synchronized (fileLock)
            {
                if (fileWriter != null)
                    fileWriter.write(str, off, len);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", -64 - 26), e);
        }
    }

}
