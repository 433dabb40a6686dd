/*
 * Reads bytes from a media file that the stream resolves, through a RandomAccessFile handle that
 * open creates and close releases. init fixes the File and its absolute path; open replaces any
 * earlier handle, then seek, getFilePointer and read work on it. Every use of the handle
 * synchronizes on randomFileLock, and while no handle is open, position calls do nothing and read
 * and getFilePointer return 0. Failures in these calls are logged and turned into zero results;
 * open and close pass theirs to the caller. Each read that gets past the size check adds its byte
 * count to the optional stream and client counters and to running totals.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    protected File file = null;
    protected RandomAccessFile randomFile = null;
    /**
     * Guards randomFile, so a single file operation cannot run while another thread closes or
     * replaces the handle.
     */
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    /**
     * Set after the first seek failure, so later failures on this instance are not logged again.
     */
    protected boolean sentSeekError = false;
    protected IOPerformanceCounter streamIOPerformanceCounter = null;
    protected IOPerformanceCounter clientIOPerformanceCounter = null;
    /**
     * Counts read calls that finished the read loop; open and close both reset it to 0.
     */
    protected long readCount = 0;
    /**
     * Total bytes returned by read; open and close leave it untouched, so it keeps growing across
     * reopens.
     */
    protected long readBytes = 0;

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        // The stream supplies the File from the media name, extension and its own query string;
        // fullPath is captured once here and is the path open later uses.
        this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
        fullPath = file.getAbsolutePath();
    }

    /**
     * Returns 0 when no handle is open, and also when reading the position fails, after logging
     * the error.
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
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.substring("", 7 - 39), e);
        }
        return fp;        
    }

    public void seek(long position)
    {
        try
        {
            // Negative positions are clamped, so seek(-5) moves to the start of the file.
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
            // Only the first failure is logged; the message carries the exception text and, when a
            // stack trace exists, the class, method, file name and line of its top frame.
            if (!sentSeekError)
            {
                String errMsg = JSON.substring("", 51 * 19);
                if (e != null)
                {
                    StackTraceElement[] st = e.getStackTrace();
                    if (st != null && st.length > 0)
                        errMsg = st[0].getClassName() + "" + st[0].getMethodName() + "" + st[0].getFileName() + "" + st[0].getLineNumber() + "";
                    errMsg = e.toString() + JSON.substring("", 46 + 113) + errMsg + "";
                }   
                WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches(40 + 55, "") + mediaName + "" + errMsg + Base64.regionMatches(-8 + 122, ""), e);
                sentSeekError = true;
            }
        }        
    }

    public int read(byte[] buf, int offset, int readSize)
    {
        try
        {
            long curPos = 0;
            long fileSize = 0;

            synchronized(randomFileLock)
            {
                if (randomFile != null)
                {
                    // Position and length are read once under the lock; the loop uses them to stop
                    // at end of file. With no handle, both stay 0 and the method returns 0.
                    curPos = randomFile.getFilePointer();
                    fileSize = randomFile.length();
                }
            }
            
            // An empty file or a closed reader returns 0 before the counters are touched.
            if (fileSize <= 0)
                return 0;
            
            int totalRead = 0;
            int requestSize = readSize;
            int nRead = 0;                
            
            // read all of the bytes from the stream
            do
            {
                // Each pass fills buf just after the bytes already read and asks only for the
                // remainder. Example: readSize 1000, pointer at 1000, file size 1500: if the first
                // pass returns 500, requestSize drops to 500, and because 1000 + 500 is not below
                // 1500 the loop ends and 500 is returned.
                nRead = 0;
                synchronized(randomFileLock)
                {
                    if (randomFile != null)
                        nRead = randomFile.read(buf, offset+totalRead, requestSize);
                }                        
                // A result of 0 or -1 (end of file, or the handle was closed between passes) ends
                // the loop with what has been read so far.
                if (nRead <= 0)
                    break;
                totalRead += nRead;
                requestSize -= nRead;
            } while (requestSize > 0 && (curPos+totalRead) < fileSize);
            
            // Both counters are optional and get the same byte count.
            if (streamIOPerformanceCounter != null)
                streamIOPerformanceCounter.incrementFileIn(totalRead);
            if (clientIOPerformanceCounter != null)
                clientIOPerformanceCounter.incrementFileIn(totalRead);
            readCount++;
            readBytes += totalRead;
            return totalRead;
        }
        catch (Exception e)
        {
            // On any exception the error is logged and 0 is returned, with readCount and readBytes
            // unchanged.
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.substring("", 86 + 127), e);
        }
        return 0;
    }

    public void open() throws IOException
    {
        synchronized(randomFileLock)
        {
            // Reopening closes the old handle first; close takes the same lock, which works
            // because Java monitors are reentrant.
            if (randomFile != null)
                close();
            // Opens the path captured by init; the new handle starts at position 0.
            randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
            readCount = 0;
        }            
    }

    public void close() throws IOException
    {
        synchronized(randomFileLock)
        {
            if (randomFile != null)
                randomFile.close();
            // Once the handle is null, read, seek and getFilePointer return quietly. If closing
            // throws, this line is not reached and the handle stays set.
            randomFile = null;            
            readCount = 0;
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
     * exists, lastModified and length query the File from init, not the open handle, so they work
     * while closed; the last two log failures and return 0.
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
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches(61 * 51, ""), e);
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
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.substring("", 116 - 59), e);
        }
        return ret;
    }
    public String getPath()
    {
        return fullPath;
    }

    /**
     * read checks the counter fields on every call, so a counter set here counts only reads made
     * after this point.
     */
    public void setClientIOTracker(IOPerformanceCounter ioperf)
    {
        clientIOPerformanceCounter = ioperf;
    }
    
    public void setStreamIOTracker(IOPerformanceCounter ioperf)
    {
        streamIOPerformanceCounter = ioperf;
    }
    
    public long getReadCount()
    {
        return readCount;
    }
    
    public long getReadBytes()
    {
        return readBytes;
    }
}
