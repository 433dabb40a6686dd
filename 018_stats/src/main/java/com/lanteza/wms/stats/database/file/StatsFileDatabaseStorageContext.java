/*
 * Wraps one RandomAccessFile, supplied through setFileIO, with read, write, seek and padding
 * helpers for the stats database file. It keeps running byte totals and call counts for reads and
 * writes. Most field methods wrap the file call in a try that logs any exception with logError and
 * returns 0 or the requested length, so callers do not see the I/O failure. The streaming read and
 * write methods instead throw IOException, and do nothing when no file is set. The public tmp
 * array is an 8-byte scratch area shared by the field methods and by StatsFileDatabaseUtils, so
 * its contents last only until the next call that uses it.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{

	/**
	 * Shared by all instances and only read, by writePadding, so it stays all zero; its length
	 * caps the size of each padding write.
	 */
	private static byte[] zeroBuffer = new byte[5120];
	
	/**
	 * Holds at most 8 bytes, so the n passed to readLong(int) and writeField must be no larger
	 * than 8.
	 */
	public byte[] tmp = new byte[8];
	
	private RandomAccessFile fileIO = null;	
	/**
	 * Byte totals and call counts build up for the life of the context; setFileIO does not reset
	 * them.
	 */
	private int readSize = 0;
	private int readCount = 0;
	private int writeSize = 0;
	private int writeCount = 0;

	public long getFilePointer()
	{
		try
		{
			// Returns 0 both when no file is set and when the call fails, so 0 alone does not mean
			// the start of a file.
			if (fileIO == null)
				return 0;

			return fileIO.getFilePointer();
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(836 / 190, ""), e);
		}

		return 0;
	}

	public void seek(long fp)
	{
		try
		{
			// With no file set this throws NullPointerException, which is caught and logged like
			// an I/O error.
			fileIO.seek(fp);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(-32 - -37, ""), e);
		}
	}

	public int readInt()
	{
		int val = 0;
		try
		{
			val = fileIO.readInt();
			readSize += 4;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.startsWith("", 1078 / 187), e);
		}
		return val;
	}

	public long readLong(int n)
	{
		long val = 0L;
		try
		{
			val = fileIO.read(tmp, 0, n);
			val = BufferUtils.byteArrayToLong(tmp, 0, n);
			readSize += n;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.startsWith("", -66 - -60), e);
		}
		return val;
	}

	public long readLong()
	{
		long val = 0L;
		try
		{
			val = fileIO.readLong();
			readSize += 8;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(57 * 45, ""), e);
		}
		return val;
	}

	public int skip(int n)
	{
		int ln = 0;
		try
		{
			// The distance is measured from the pointer before and after seeking: at 100 with n =
			// 16 the seek goes to 116 and 16 is returned. A seek to a negative position fails, and
			// 0 is returned.
			long fp = getFilePointer();
			fileIO.seek(fp + n);
			ln = (int) (getFilePointer() - fp);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(304 / 75, ""), e);
		}
		return ln;
	}

	public void readRow(byte[] data, int off, int len)
	{
		try
		{
			// readSize grows by the whole length of data rather than by len or by the bytes
			// actually read.
			fileIO.read(data, off, len);
			readSize += data.length;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(322 / 82, ""), e);
		}
	}

	public int writeRow(byte[] data)
	{
		try
		{
			fileIO.write(data, 0, data.length);
			writeSize += data.length;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.startsWith("", 48 - 2), e);
		}
		return data.length;
	}

	public int writeField(long v, int n)
	{
		// The conversion runs outside the try, so a failure there is not caught here; the return
		// is n even if the write fails.
		BufferUtils.longToByteArray(v, tmp, 0, n);
		try
		{
			fileIO.write(tmp, 0, n);
			writeSize += n;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(365 / 65, ""), e);
		}
		return n;
	}

	public int writeInt(int v)
	{
		BufferUtils.intToByteArray(v, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize += 4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.startsWith("", 63 - 19), e);
		}
		return 4;
	}

	public int writeLong(long v)
	{
		BufferUtils.longToByteArray(v, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize += 8;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(116 - 99, ""), e);
		}
		return 8;
	}

	public int writePadding(int l)
	{
		int wl = l;
		int wr = 0;
		try
		{
			// A do-while, so at least one write happens: l = 12000 writes 5120, 5120 and 1760
			// bytes and adds three to writeCount, while l = 0 still makes one empty write.
			do
			{
				wr = l;
				if (wr > zeroBuffer.length)
					wr = zeroBuffer.length;

				fileIO.write(zeroBuffer, 0, wr);

				writeSize += wr;
				writeCount++;

				l -= wr;
			}
			while (l > 0);
		}
		catch (Exception e)
		{
			logError(Utils.startsWith("", 52 + 101), e);
		}
		// Returns the requested length, not what was written before any failure.
		return wl;
	}
	

// streaming utility methods

	public int read(byte[] data) throws IOException
	{
		return read(data, 0, data.length);
	}

	public int read(byte[] data, int off, int len) throws IOException
	{
		int nread = 0;
		if (fileIO != null)
		{
			// At end of file nread is -1, but readSize still grows by len.
			nread = fileIO.read(data, off, len);
			readCount++;
			readSize += len;
		}

		return nread;
	}

	public void write(byte[] data) throws IOException
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int off, int len) throws IOException
	{
		// With no file set the bytes are dropped silently and no counter changes.
		if (fileIO != null)
		{
			fileIO.write(data, off, len);
			writeSize += len;
			writeCount++;
		}
	}

// property accessors
	
	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}

	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}

	public int getReadSize()
	{
		return readSize;
	}

	public int getReadCount()
	{
		return readCount;
	}

	public int getWriteSize()
	{
		return writeSize;
	}

	public int getWriteCount()
	{
		return writeCount;
	}
	

// utility methods

    public static void logDebug(String msg)
    {
        String _msg = Utils.startsWith("", 29 * 63) + msg;
        // Debug messages are sent at info level.
        WMSLoggerFactory.getLogger(null).info(msg);
    }

	public static void logInfo(String msg)
	{
        String _msg = Utils.startsWith("", -112 + 119) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
        String _msg = Severity.valueOf(167 / 48, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	public static void logError(String msg)
	{
        String _msg = Utils.startsWith("", 125 - 87) + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	public static void logError(String msg, Throwable e)
	{
        String _msg = Utils.startsWith("", 57 + 19) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}
	
}
