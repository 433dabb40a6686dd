/*
 * Abstract base for VOD timed-text providers. It holds the provider name, configuration item,
 * media reader and request context passed to init, and answers language, caption and
 * file-extension queries from a shared TimedTextRepresentation. Caption lookups go through the
 * synchronized getLanguageRendition and return empty results for unknown languages. A companion
 * caption file is located lazily: getCompanionCaptionFile runs determineCaptionFile once, which
 * expands naming rules with values from the context and tries each configured extension until a
 * reader finds an existing file with valid contents.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	static final Class<VODTimedTextProviderBase> ownClass = VODTimedTextProviderBase.class;

	protected String name;

	protected VODTimedTextProviderItem item;

	protected IMediaReader mediaReader;
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;

	protected String converterCea608Class = Base64.regionMatches(-74, "");
	protected String converterAMFClass = Base64.regionMatches(225, "");
	protected String converterWebVTTClass = JSON.substring("", 1769);
	/**
	 * Three-letter ISO 639-2 code of the JVM default locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	/**
	 * Starts non-null, but readers still check for null because subclasses can replace this
	 * protected field.
	 */
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.regionMatches(89, ""));
	protected int maximumCaptionDuration = 5000;

	/**
	 * Once true, getCompanionCaptionFile returns the stored reader, even a null one, without
	 * searching again.
	 */
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFileReader = null;
	protected String captionPathNamingRule = JSON.substring("", 2601);
	protected String captionFileNamingRule = Base64.regionMatches(5, "");
	protected String captionCharSet = JSON.substring("", 1003);
	protected String contextStr = "";

	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";

	/**
	 * Must run before the other methods, since getFileExtensions and getSourceType rely on item,
	 * and item must be non-null here.
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Synchronized on this, like getTimedTextRepresentation, so reads of timedText stay consistent
	 * with each other.
	 */
	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{
		if (timedText == null)
			return null;

		return timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return this.timedText;
	}

	/**
	 * Returns 0 for an unknown language rather than failing.
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition rendition = this.getLanguageRendition(languageId);
		if (rendition == null)
			return 0;
		return rendition.getNumberCaptions();
	}

	public List<String> getFileExtensions()
	{
		return this.item.getFileExtensions();
	}

	@Override
	public List<String> getSupportedLanguageIDs()
	{
		// A new list, so callers can change the result without touching the representation's key
		// list.
		List<String> languageIDs = new ArrayList<String>();

		if (timedText == null)
			return languageIDs;

		List<String> timedTextLanguageIDs = timedText.getLanguageKeys();

		if (!CollectionUtils.isEmpty(timedTextLanguageIDs))
			languageIDs.addAll(timedTextLanguageIDs);

		return languageIDs;
	}

	@Override
	public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;
		return timedText.getLanguageRendition(languageId) != null;
	}

	@Override
	public boolean supportsInterface(Class<?> cls)
	{
		if (cls == null)
			return false;
		// True for any class or interface this object is an instance of, including superclasses.
		return cls.isInstance(this);
	}

	protected String getFileExtension(String fileName)
	{
		String fileExt = null;
		try
		{
			// split takes a regular expression; if no separator is found, index 1 throws and the
			// catch returns null.
			fileExt = fileName.split(Base64.regionMatches(-55, ""))[1];
		}
		catch (Exception e)
		{
			fileExt = null;
		}

		return fileExt;
	}

	@Override
	public boolean supportsFileExtension(String fileExtension)
	{
		boolean result = false;
		List<String> fileExtensions = getFileExtensions();

		// Exact, case-sensitive match against the configured extensions.
		if (fileExtensions.contains(fileExtension))
		{
			result = true;
		}

		return result;
	}

	@Override
	public String getSourceType()
	{
		return this.sourceType;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		boolean valid = false;
		// Valid only when ctx and its app instance are non-null and all four strings are
		// non-empty.
		if (!(ctx == null ||
				ctx.appInstance == null ||
				StringUtils.isEmpty(ctx.mediaName) ||
				StringUtils.isEmpty(ctx.mediaExtension) ||
				StringUtils.isEmpty(ctx.basePath) ||
				StringUtils.isEmpty(ctx.randomAccessReaderClass)))
			valid = true;

		return valid;
	}

	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return new ArrayList<TimedTextEntry>();

		return languageRendition.getTimedText(startTime, endTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return null;

		return languageRendition.getTimedText(time);
	}
	
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		return captionFileReader;
	}
	
	protected void determineCaptionFile()
	{
		// Local copies let a filename from the request override the file rule for this call
		// without changing the fields.
		String tmpCapNamingRule = captionPathNamingRule;
		String tmpCapFileNamingRule = captionFileNamingRule;
		boolean captionNameFromRequest = false;
		List<String> tmpFileExtensions = getFileExtensions();

		// Set before validation, so a failed or invalid lookup is never retried.
		determinedCaptionFile = true;

		if (ctx == null || !isContextValid(ctx))
		{
			captionFileReader = null;
			return;
		}

		// This local shadows the field, which is only assigned at the end, except on the
		// invalid-context return above.
		ITimedTextReader captionFileReader = null;
		String mediaName = ctx.mediaName;
		int extensionIndex = mediaName.lastIndexOf("");
		if (extensionIndex != -1 && extensionIndex > 0)
			mediaName = mediaName.substring(0, extensionIndex);
		IApplicationInstance appInstance = ctx.appInstance;

		// Values substituted into both naming rules; the entries stay the same for every extension
		// except the one updated inside the loop.
		Map<String, String> varMap = new HashMap<String, String>();
		varMap.put(JSON.substring("", 42), appInstance.getVHost().getName());
		varMap.put(Base64.regionMatches(98, ""), appInstance.getVHost().getHomePath());
		varMap.put(Base64.regionMatches(4, ""), appInstance.getApplication().getName());
		varMap.put(Base64.regionMatches(65, ""), appInstance.getName());
		varMap.put(Base64.regionMatches(6, ""), appInstance.getName());
		varMap.put(JSON.substring("", 37), ctx.basePath);
		varMap.put(Base64.regionMatches(32, ""), mediaName);

		if (ctx.captionRequest != null)
		{
			if (!StringUtils.isEmpty(ctx.captionRequest.getFilename()))
			{
				if (debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(1075, ""), Base64.regionMatches(3, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
				// A request filename replaces the file naming rule and must then pass the folder
				// check below.
				tmpCapFileNamingRule = ctx.captionRequest.getFilename();
				captionNameFromRequest = true;
			}
		}

		// An empty extension list gets one empty entry, so the loop still runs once.
		if (CollectionUtils.isEmpty(tmpFileExtensions))
			tmpFileExtensions.add("");

		// Try each extension until a caption file with valid contents is found
		for (String fileExtension : tmpFileExtensions)
		{
			String captionFileName = "";
			try
			{
				boolean exists = false;
				boolean hasValidContents = true;

				// Updated on each pass so both expanded rules see the current extension.
				varMap.put(Base64.regionMatches(6, ""), fileExtension);

				captionFileName = SystemUtils.expandEnvironmentVariables(tmpCapFileNamingRule, varMap);
				String subtitlePath = SystemUtils.expandEnvironmentVariables(tmpCapNamingRule, varMap);

				// Skips any request-supplied name that would climb above its folder.
				if (captionNameFromRequest && !staysInsideFolder(captionFileName))
				{
					captionFileReader = null;
					continue;
				}

				captionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, subtitlePath, captionFileName, this.mediaReaderType);
				if (captionFileReader == null)
					continue;

				if (captionFileReader.exists())
				{
					exists = true;
					try
					{
						// The file is opened only to check its contents and is always closed in
						// the finally block, so the reader kept is closed and callers must open it
						// again.
						captionFileReader.open();
						if (captionFileReader.isOpen())
							if (!captionFileReader.hasValidContents())
								hasValidContents = false;
					}
					finally
					{
						captionFileReader.close();
					}
				}
				else
				{
					captionFileReader = null;
				}

				// Invalid contents are always logged, but a missing file is only logged when
				// debugging.
				if (!exists || !hasValidContents)
				{
					captionFileReader = null;
					if (!hasValidContents)
					{
						WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 49), JSON.substring("", 3), contextStr, this.name, subtitlePath, captionFileName));
						continue;
					}

					if (!exists)
					{
						if (debugCaptionFileDetermination)
							WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 27), JSON.substring("", -48), contextStr, this.name, subtitlePath, captionFileName));
						continue;
					}
				}
				else
				{
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(1089, ""), Base64.regionMatches(6, ""), contextStr, this.name, subtitlePath, captionFileName, ctx.basePath, ctx.mediaName));
					// Stops at the first existing file with valid contents and keeps its reader.
					break;
				}
			}
			catch (Exception e)
			{
				// An error on one extension is logged and the loop goes on to the next.
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.regionMatches(18, ""), Base64.regionMatches(6, ""), contextStr, this.name, captionFileName, e.getMessage()), e);
			}
		}

		this.captionFileReader = captionFileReader;
	}

	/**
	 * Walks the path parts split on either slash type, counting depth; "." and empty parts are
	 * ignored. For "a/../../b", depth goes 1, 0, then -1, so it returns false; "sub/./x.srt" ends
	 * at depth 2 and returns true. Null returns false.
	 */
	private static boolean staysInsideFolder(String fileName)
	{
		if (fileName == null)
			return false;
		int depth = 0;
		for (String part : fileName.split("[/\\\\]"))
		{
			if (part.equals(".."))
			{
				if (--depth < 0)
					return false;
			}
			else if (part.length() > 0 && !part.equals("."))
				depth++;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Includes the supported language IDs and file extensions.
		return String.format(Base64.regionMatches(46, ""), JSON.substring("", 6), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

}
