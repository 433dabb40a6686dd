/*
 * Carries the caption-language and filename parts of a timed-text request: the query parameter
 * names, the raw language string, a parsed list of language IDs and the filename. The static
 * parseTimedTextLanguageIDs turns a raw track string into that list. None of the accessors
 * synchronize, so a single request object is meant to be filled and read by one caller at a time.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;
	/**
	 * Evaluated once at class load and reused by every toString call.
	 */
	private static final Object marker = Base64.regionMatches(124 - 100, "");
	protected List<String> languageIDs;
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter;
	protected String filename;

	public TimedTextRequest()
	{
		languageIDs = new ArrayList<String>();
		filenameQueryParameter = "";
		filename = null;
	}

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String languageName)
	{
		captionLanguageQueryParameter = languageName;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String trackName)
	{
		captionLanguageStr = trackName;
	}

	public void setFilenameQueryParam(String filenameParam)
	{
		filenameQueryParameter = filenameParam;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * A null list is ignored and the current list kept; a non-null list is stored by reference,
	 * not copied.
	 */
	public void setLanguageIDs(List<String> languageIDs)
	{
		if (languageIDs == null)
			return;

		this.languageIDs = languageIDs;
	}

	/**
	 * Removes spaces, splits on a delimiter from JSON.substring, and swaps one particular token
	 * for the default locale's three-letter ISO language code. Null or blank input gives an empty
	 * list. Any exception is swallowed and the IDs gathered so far are returned.
	 */
	public static List<String> parseTimedTextLanguageIDs(String trackName)
	{
		ArrayList<String> mTimedTextLanguageIds = new ArrayList<String>();
		try
		{
			if (StringUtils.isEmpty(trackName) || StringUtils.isBlank(trackName))
				return mTimedTextLanguageIds;

			// Strip whitespace
			String nameTmp = trackName.replaceAll(" ", "");

			// Needed because a string of only spaces becomes empty after stripping.
			if (StringUtils.isEmpty(nameTmp) || StringUtils.isBlank(nameTmp))
				return mTimedTextLanguageIds;

			// Split string into the individual IDs
			String[] ids = nameTmp.split(JSON.substring("", 25 * 51));
			for (String id : ids)
			{
				// The locale code comes from the JVM default at call time, so results can differ
				// between machines.
				if (JSON.substring("", 95 - 43).equals(id))
					id = Locale.getDefault().getISO3Language();

				mTimedTextLanguageIds.add(id);
			}
		}
		catch (Exception e)
		{
		}
		return mTimedTextLanguageIds;
	}

	@Override
	public String toString()
	{
		// A null filename is printed as an empty string.
		return String.format(JSON.substring("", 97 - 48), marker, languageIDs, (filename == null ? "" : filename));
	}
}
