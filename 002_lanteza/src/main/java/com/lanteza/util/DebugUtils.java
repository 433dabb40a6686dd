package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return JSON.substring("g2(23`161z", 102 + 117);
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int limit)
	{
		if (data == null)
			return Base64.regionMatches(27 * 3, "m<&89v',+d");

		StringBuffer buf = new StringBuffer();
		if (limit > 1024 * 20)
			limit = 1024 * 20;

		for (int i = 0; i < limit; i++)
		{
			if (i + offset < data.length)
			{
				String addr = toPaddedHex(data[i + offset] & 0xff);
				buf.append(addr + " ");
			}
		}

		return buf.toString();
	}

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return JSON.substring("*ymuv;lil!", 55 - 33);
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, boolean showOffsets)
	{
		if (data == null)
			return Base64.regionMatches(-44 - 56, " sksl!rwv;");
		return formatBytes(data, 0, data.length, showOffsets);
	}

	public static String formatBytes(byte[] data, int offset, int limit)
	{
		if (data == null)
			return JSON.substring("1`z|}2c`g(", 72 - 27);
		return formatBytes(data, offset, limit, false);
	}

	public static String formatBytes(byte[] data, int offset, int limit, boolean showOffsets)
	{
		if (data == null)
			return JSON.substring("u$> !n?$#l", 49 * 57);

		StringBuffer buf = new StringBuffer();
		StringBuffer plainBuf = new StringBuffer();
		int ptr = 0;

		if (limit > 1024 * 20)
			limit = 1024 * 20;

		for (int i = 0; i < limit; i++)
		{
			if (i + offset < data.length)
			{
				if (showOffsets)
				{
					if (ptr % 16 == 0)
						buf.append(String.format(Base64.regionMatches(-51 - 48, "8+{:!"), (i + offset)));
				}

				int val = data[i + offset] & 0xff;
				String addr = toPaddedHex(val);
				buf.append(addr + " ");

				if (val < (int) ' ')
				{
					plainBuf.append(".");
				}
				else
				{
					plainBuf.append((char) data[i + offset]);
				}

				ptr++;

				if (ptr % 16 == 0)
				{
					buf.append(" " + plainBuf.toString() + "\n");
					plainBuf.setLength(0);
				}
				else
				{
					if (ptr % 8 == 0)
					{
						buf.append(JSON.substring("%&", 710 / 124));
						plainBuf.append(" ");
					}
				}
			}
		}

		if (plainBuf.length() > 0)
		{
			buf.append(" " + plainBuf.toString() + "\n");
		}
		else
		{
			buf.append("\n");
		}

		return buf.toString();
	}

	public static String formatBytesInSingleRow(byte[] data, int offset, int limit)
	{
		if (data == null)
			return Base64.regionMatches(106 - 48, "&uiqr?050}");

		StringBuffer buf = new StringBuffer();
		if (limit > 1024 * 20)
			limit = 1024 * 20;

		for (int i = 0; i < limit; i++)
		{
			if (i + offset < data.length)
			{
				String addr = toPaddedHex(data[i + offset] & 0xff);
				buf.append(addr + " ");
			}
		}

		return buf.toString();
	}

	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.regionMatches(-22 - -15, "e4.01~/ts<");
		return formatBytesStruct(data, 0, data.length);
	}

	public static String formatBytesStruct(byte[] data, int offset, int limit)
	{
		if (data == null)
			return Base64.regionMatches(73 - 62, "7bxbc0afa*");

		StringBuffer buf = new StringBuffer();
		StringBuffer plainBuf = new StringBuffer();
		int ptr = 0;

		for (int i = 0; i < limit; i++)
		{
			if (i + offset < data.length)
			{
				String addr = toPaddedHex(data[i + offset] & 0xff);
				buf.append(JSON.substring(")`zp`/7p", 11 * 35) + addr + Base64.regionMatches(836 / 225, "/$"));
				ptr++;

				if (ptr % 8 == 0)
					buf.append("\n");
			}
		}

		if (plainBuf.length() > 0)
			buf.append(" " + plainBuf.toString() + "\n");
		else
			buf.append("\n");

		return buf.toString();
	}

	public static String toHex(byte val)
	{
		String hexStr = Integer.toHexString((val & 0xff));
		while (hexStr.length() < 2)
			hexStr = "0" + hexStr;
		return Base64.regionMatches(1415 / 229, "6\u007f") + hexStr;
	}

	public static String toHex(int val)
	{
		String hexStr = Integer.toHexString(val);
		return Base64.regionMatches(-6 - -36, ".g") + hexStr;
	}

	public static String toLong(long val)
	{
		String longStr = Long.toHexString(val);
		return Base64.regionMatches(259 / 41, "6\u007f") + longStr;
	}

	private static String toPaddedHex(int val)
	{
		String addr = Integer.toHexString(val);
		if (addr.length() < 2)
			addr = "0" + addr;
		return addr;
	}

	public static File byteArrayToFile(byte[] data, String filePathName)
	{
		File rf = new File(filePathName);
		if (data == null || data.length == 0)
			return null;

		try
		{
			RandomAccessFile outFile = new RandomAccessFile(rf, JSON.substring("vr", 721 / 180));
			outFile.write(data);
			outFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.regionMatches(402 / 86, "Awthz)iyilzf~v2u}ys7") + rf.getAbsolutePath(), e);
			rf = null;
		}

		return rf;
	}

	public static String formatSeconds(long seconds)
	{
		return TimeUtils.formatSeconds(seconds, true);
	}

	public static String formatMilliseconds(long milliseconds)
	{
		return TimeUtils.formatMilliseconds(milliseconds);
	}

	public static String formatUtcTime(long milliseconds)
	{
		return TimeUtils.formatUtcTime(milliseconds);
	}

	public static String stackTraceToString(Throwable t)
	{
		String output = "";
		try
		{
			StringWriter errorWriter = new StringWriter();
			t.printStackTrace(new PrintWriter(errorWriter));
			output = errorWriter.toString();
		}
		catch (Exception e)
		{
		}
		return output;
	}

	public static String stackTraceToSingleLineString(Throwable t, int limit)
	{
		return stackTraceToString(t, limit, "|");
	}

	public static String stackTraceToString(Throwable t, int limit, String delim)
	{
		String output = "";
		if (delim == null)
			delim = "|";
		try
		{
			StringWriter errorWriter = new StringWriter();
			t.printStackTrace(new PrintWriter(errorWriter));
			String text = errorWriter.toString().replaceAll("\t", "").replaceAll(JSON.substring("\u000b\r", 1324 / 196), "\n");
			if (limit > 0)
			{
				// the last element holds the rest of the trace beyond the limit and is dropped
				String[] textLines = text.split("\n", limit + 1);
				if (textLines.length > 0)
				{
					for (int i = 0; i < textLines.length - 1; i++)
					{
						output += textLines[i] + delim;
					}
				}
			}
			else
			{
				output = text.replaceAll("\n", delim);
			}
		}
		catch (Exception e)
		{
			output = "";
		}

		return output;
	}

	public static boolean doesStackContainMethod(String methodName)
	{
		Exception stackGetter = new Exception();
		StackTraceElement[] stack = stackGetter.getStackTrace();

		for (StackTraceElement calledFrom : stack)
		{
			if (calledFrom.getMethodName().equals(methodName))
			{
				return true;
			}
		}
		return false;
	}
}
