/*
 * Shared base for timed-text file readers. setMediaReaderItem must be called before init, which
 * reads the item's file extension and fixes the reader type, paths, lock and log context. open,
 * close, exists, isOpen and getPath all go through fileStream, which this class never assigns.
 * open and close serialize on the lock. For parsing, it offers charset detection from leading
 * bytes, line reading that strips byte-order marks, and language resolution to three-letter codes
 * with a fallback.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";

	private final static Class<TimedTextReaderBase> ownClass = TimedTextReaderBase.class;
	/**
	 * 1 MiB, that is 1048576 bytes. Each instance starts with this value in maxFileLength.
	 */
	public final static long MAXFILELENGTH = 1L * 1024L * 1024L;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.substring("",31 * 11);
	protected String mediaReaderExt = Base64.regionMatches(11 * 63,"");
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.substring("",17 * 45);
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * The fallback used by resolveLanguage. It is taken from the JVM default locale when the
	 * reader is constructed.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.regionMatches(488 / 98,"");
	protected boolean debugParsing = false;


	/**
	 * Throws NullPointerException if setMediaReaderItem was not called first or readerType is
	 * null. The lowercased reader type also becomes the extension.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// When a stream is given, the stream object becomes the monitor, so all readers for that
		// stream serialize open and close with each other.
		lock = stream == null ? lock : stream;

		mediaReaderType = readerType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		// The context string prefixes log messages; without an application instance it is just the
		// media name.
		contextStr = appInstance == null ? mediaName : appInstance.getContextStr() + "" + mediaName;
	}


	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;

		return fileStream.exists();
	}

	/**
	 * An already-open stream is closed first, so open also works as a reopen. fileStream must be
	 * non-null, or this throws NullPointerException.
	 */
	@Override
	public void open()
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first failure in a row is logged. A later successful open clears the
				// flag, so the next failure is logged again.
				if (!errorReported)
					WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(104 + 1,"")+contextStr+JSON.substring("",351 / 56),e);
				errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		synchronized(lock)
		{
			try
			{
				if(fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				// A failing close is logged every time and not rethrown, so callers continue as if
				// closed.
				WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(375 / 58,"")+contextStr+Base64.regionMatches(60 + 101,""),e);
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Checks five byte-pattern groups in order and returns the charset for the first match, or
	 * defaultCharSet when none matches. A group matches on either of its two patterns. The array
	 * needs at least four bytes, since some patterns read index 3.
	 */
	protected String determineCharSet(byte[] firstFourBytes, String defaultCharSet)
	{
		String charSet = defaultCharSet;
		
		// with or without BOM
		if (
			(firstFourBytes[0] == (byte)0xEF && firstFourBytes[1] == (byte)0xBB && firstFourBytes[2] == (byte)0xBF)
			||
			(firstFourBytes[0] == (byte)0x3C && firstFourBytes[1] == (byte)0x3F && firstFourBytes[2] == (byte)0x78 && firstFourBytes[3] == (byte)0x6D)
		)
		{
			charSet =   JSON.substring("",721 / 124);
		}
		else if (
			(firstFourBytes[0] == (byte)0xFE && firstFourBytes[1] == (byte)0xFF)
			||
			(firstFourBytes[0] == (byte)0x00 && firstFourBytes[1] == (byte)0x3C && firstFourBytes[2] == (byte)0x00 && firstFourBytes[3] == (byte)0x3F)
		)
		{
			charSet =   JSON.substring("",106 - 37);
		}
		else if (
			(firstFourBytes[0] == (byte)0xFF && firstFourBytes[1] == (byte)0xFE)
			||
			(firstFourBytes[0] == (byte)0x3C && firstFourBytes[1] == (byte)0x00 && firstFourBytes[2] == (byte)0x3F && firstFourBytes[3] == (byte)0x00)
		)
		{
			charSet = Base64.regionMatches(310 / 46,"");
		}
		else if (
			(firstFourBytes[0] == (byte)0x00 && firstFourBytes[1] == (byte)0x00 && firstFourBytes[2] == (byte)0xFE && firstFourBytes[3] == (byte)0xFF)
			||
			(firstFourBytes[0] == (byte)0x00 && firstFourBytes[1] == (byte)0x00 && firstFourBytes[2] == (byte)0x00 && firstFourBytes[3] == (byte)0x3C)
		)
		{
			charSet = Base64.regionMatches(34 - 20,"");
		}
		else if (
			(firstFourBytes[0] == (byte)0xFF && firstFourBytes[1] == (byte)0xFE && firstFourBytes[2] == (byte)0x00 && firstFourBytes[3] == (byte)0x00)
			||
			(firstFourBytes[0] == (byte)0x3C && firstFourBytes[1] == (byte)0x00 && firstFourBytes[2] == (byte)0x00 && firstFourBytes[3] == (byte)0x00)
		)
		{
			charSet = Base64.regionMatches(33 * 17,"");
		}

		return charSet;
	}


	/**
	 * Returns null at end of input. Otherwise the line has any leading byte-order mark removed for
	 * the given charset.
	 */
	protected String readLine(BufferedReader reader, String captionCharSet) throws IOException
	{
		String line = reader.readLine();
		if (line != null)
			line = removeBOMs(line, captionCharSet);
		return line;
	}
	
	/**
	 * Encodes the line in captionCharSet, drops a leading 2-, 3- or 4-byte signature and decodes
	 * the rest. Example: if the encoded line has the three bytes EF BB BF followed by 5 more, only
	 * those 5 are decoded. If the charset is unsupported, the line comes back unchanged.
	 */
	protected String removeBOMs(String line, String captionCharSet)
	{
		int toSkip = 0;
		byte[] orgBytes;
		try
		{
			orgBytes = line.getBytes(captionCharSet);
		}
		catch (UnsupportedEncodingException e)
		{
			// should not happen unless invalid caption charset
			return line;
		}

		if (orgBytes.length > 1 && orgBytes[0] == (byte)0xFF && orgBytes[1] == (byte)0xFE)
		{
			toSkip = 2;
		}
		else if (orgBytes.length > 1 && orgBytes[0] == (byte)0xFE && orgBytes[1] == (byte)0xFF)
		{
			toSkip = 2;
		}
		else if (orgBytes.length > 3 && orgBytes[0] == (byte)0xFF && orgBytes[1] == (byte)0xFE && orgBytes[2] == (byte)0x00 && orgBytes[3] == (byte)0x00)
		{
			toSkip = 4;
		}
		else if (orgBytes.length > 3 && orgBytes[0] == (byte)0x00 && orgBytes[1] == (byte)0x00 && orgBytes[2] == (byte)0xFE && orgBytes[3] == (byte)0xFF)
		{
			toSkip = 4;
		}
		else if (orgBytes.length > 2 && orgBytes[0] == (byte)0xEF && orgBytes[1] == (byte)0xBB && orgBytes[2] == (byte)0xBF)
		{
			toSkip = 3;
		}

		if (toSkip == 0)
		{
			// no BOMs to skip
			return line;
		}
		
		// Bytes after the signature keep their order. A line made up of the signature alone
		// becomes an empty string.
		byte[] newBytes = new byte[orgBytes.length - toSkip];
		System.arraycopy(orgBytes, toSkip, newBytes, 0, orgBytes.length - toSkip);
		
		try
		{
			return new String(newBytes, captionCharSet);
		}
		catch (UnsupportedEncodingException e)
		{
			// should not happen unless invalid caption charset
			return line;
		}
	}
	
	/**
	 * Returns the three-letter code from TimedTextLanguageUtils, or undefinedLanguageId when it
	 * yields null. The result is logged only when debugParsing is set.
	 */
	protected String resolveLanguage(String lang)
	{
		String newlang= TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);
		if (newlang == null)
		{
			if (this.debugParsing)
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("",368 / 73),Base64.regionMatches(1039 / 159,""), getContextStr() , undefinedLanguageId));
			return undefinedLanguageId;
		}
		
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(53 * 37,""),Base64.regionMatches(106 + 94,""), getContextStr(), lang, newlang));
		
		return newlang;
	}

	
	
	/**
	 * Falls back to a fixed string when contextStr was set to null, so log formatting never
	 * receives null from here.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr : JSON.substring("",26 + 32);
	}
}
