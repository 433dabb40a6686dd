/*
 * Parses a DASH manifest or segment file name into a request id. parseFilename strips the query
 * after the first '?' and the extension after the last '.'. From the rest it reads the profile,
 * manifest id, format and type, and looks up each keyed value, numbers through findNumber and text
 * through findToken. A field that is not found keeps its default, so every getter returns a value.
 * isInit, getMimeType and the two string forms are derived from the parsed fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;

/**
 * What an MPEG-DASH manifest or segment file name asks for: the manifest profile and type, the
 * segment type (muxed media, video, audio), format (m4s, ts, webm), representation, segment number
 * or start time (neither: the initialization segment), the HTTP session id, the play start,
 * duration and seek, and the query string carried base64-encoded in the name.
 */
public class MPEGDashChunkId
{
	/*
	 * The keys that name each part of a file name are hidden (they are written by the manifest
	 * templates of HTTPStreamerMPEGDashIndex and HTTPStreamerMPEGDashLiveIndex and by the adapter);
	 * like the other file name parsers, they stand here as "".
	 */
	private static final String KEY_SESSIONID = "";
	private static final String KEY_REPRESENTATIONID = "";
	private static final String KEY_CHUNKNUMBER = "";
	private static final String KEY_CHUNKNUMBEROFFSET = "";
	private static final String KEY_STARTTIMECODE = "";
	private static final String KEY_PLAYSTART = "";
	private static final String KEY_PLAYDURATION = "";
	private static final String KEY_PLAYSEEK = "";
	private static final String KEY_QUERYENCODED = "";

	/**
	 * The name without its query string but with its extension.
	 */
	private String fileName = "";
	private int manifestProfile = IMPEGDashConstants.PROFILE_DEFAULT;
	private int manifestId = IMPEGDashConstants.MANIFESTID_DEFAULT;
	private int chunkType = IMPEGDashConstants.CHUNK_TYPE_MEDIA;
	private int chunkFormat = IMPEGDashConstants.CHUNK_FORMAT_M4S;
	private int representationId = -1;
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	private String sessionId = "";
	private long playStart = 0;
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";

	public static MPEGDashChunkId parseFilename(String fileName)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		// A null name gives an id holding every default, which isInit reports as an initialization
		// segment.
		if (fileName == null)
			return chunkId;

		String name = fileName;
		// Example: "seg.m4s?a=b" gives queryStr "a=b", fileName "seg.m4s" and ext "m4s"; a name
		// without a dot keeps an empty extension.
		int queryPos = name.indexOf('?');
		if (queryPos >= 0)
		{
			chunkId.queryStr = name.substring(queryPos + 1);
			name = name.substring(0, queryPos);
		}
		chunkId.fileName = name;

		String ext = "";
		int extPos = name.lastIndexOf('.');
		if (extPos >= 0)
		{
			ext = name.substring(extPos + 1);
			name = name.substring(0, extPos);
		}

		int profile = MPEGDashUtils.filenameToProfile(name);
		// The profile is set only when it is recognised, while the manifest id is always taken
		// from the name.
		if (profile >= 0)
			chunkId.manifestProfile = profile;
		chunkId.manifestId = MPEGDashUtils.filenameToManifestId(name);

		int chunkFormat = MPEGDashUtils.chunkFormatStrToId(ext);
		// An unknown extension leaves the format at M4S.
		if (chunkFormat >= 0)
			chunkId.chunkFormat = chunkFormat;

		for (int i = 0; i < IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			String typeStr = IMPEGDashConstants.CHUNK_TYPE_STRINGS[i];
			// The first non-empty type string found anywhere in the name wins, so the array's
			// order decides between strings that contain one another; with no match the type stays
			// media.
			if (typeStr.length() > 0 && name.indexOf(typeStr) >= 0)
			{
				chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(typeStr);
				break;
			}
		}

		chunkId.representationId = (int)findNumber(name, KEY_REPRESENTATIONID, -1);
		chunkId.chunkNumber = findNumber(name, KEY_CHUNKNUMBER, -1);
		chunkId.chunkNumberOffset = findNumber(name, KEY_CHUNKNUMBEROFFSET, 0);
		chunkId.startTimecode = findNumber(name, KEY_STARTTIMECODE, -1);
		chunkId.playStart = findNumber(name, KEY_PLAYSTART, 0);
		chunkId.playDuration = findNumber(name, KEY_PLAYDURATION, -1);
		chunkId.playSeek = findNumber(name, KEY_PLAYSEEK, 0);

		String sessionId = findToken(name, KEY_SESSIONID);
		if (sessionId != null)
			chunkId.sessionId = sessionId;

		String queryEncoded = findToken(name, KEY_QUERYENCODED);
		// The encoded query is used only when the name carries no literal query string. It is
		// decoded as URL-safe base64 into UTF-8 text, and any failure leaves the query empty.
		if (queryEncoded != null && chunkId.queryStr.length() <= 0)
		{
			try
			{
				byte[] bytes = Base64.decode(queryEncoded, Base64.URL_SAFE);
				if (bytes != null)
					chunkId.queryStr = new String(bytes, "UTF-8");
			}
			catch (Exception e)
			{
				chunkId.queryStr = "";
			}
		}

		return chunkId;
	}

	// the decimal number that follows key in name, or defaultValue (an empty key marks nothing)
	private static long findNumber(String name, String key, long defaultValue)
	{
		// Only the key's first occurrence counts. Example: "segK123x" with key "K" gives 123. The
		// digit run has no sign, so negative values never parse; a run too long for a long throws
		// NumberFormatException and yields the default.
		int pos = key.length() > 0 ? name.indexOf(key) : -1;
		if (pos < 0)
			return defaultValue;
		int start = pos + key.length();
		int end = start;
		while (end < name.length() && Character.isDigit(name.charAt(end)))
			end++;
		if (end == start)
			return defaultValue;
		try
		{
			return Long.parseLong(name.substring(start, end));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	// the letters and digits that follow key in name, or null (an empty key marks nothing)
	private static String findToken(String name, String key)
	{
		int pos = key.length() > 0 ? name.indexOf(key) : -1;
		if (pos < 0)
			return null;
		int start = pos + key.length();
		int end = start;
		// Accepts letters, digits, '-', '_' and '=', which covers URL-safe base64 with padding;
		// Character.isLetterOrDigit also accepts non-ASCII letters.
		while (end < name.length() && (Character.isLetterOrDigit(name.charAt(end)) || name.charAt(end) == '-' || name.charAt(end) == '_' || name.charAt(end) == '='))
			end++;
		return end == start ? null : name.substring(start, end);
	}

	public int getManifestProfile()
	{
		return manifestProfile;
	}

	public int getManifestId()
	{
		return manifestId;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public int getChunkFormat()
	{
		return chunkFormat;
	}

	public int getRepresentationId()
	{
		return representationId;
	}

	public long getChunkNumber()
	{
		return chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * An initialization segment names neither a segment number nor a start time.
	 */
	public boolean isInit()
	{
		// A segment number or a start time on its own is enough to make this a media segment.
		return chunkNumber < 0 && startTimecode < 0;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * The content type of the segment: MPEG-TS, WebM, or MP4 audio or video.
	 */
	public String getMimeType()
	{
		switch (chunkFormat)
		{
			// TS text is trimmed. Any other format, M4S included, is MP4: audio for the audio
			// type, and video for muxed media or video.
			case IMPEGDashConstants.CHUNK_FORMAT_TS:
				return IMPEGDashConstants.MIMETYPE_MEDIA_TS.trim();
			case IMPEGDashConstants.CHUNK_FORMAT_WEBM:
				return IMPEGDashConstants.MIMETYPE_MEDIA_WEBM;
			default:
				return chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO ? IMPEGDashConstants.MIMETYPE_MEDIA_MP4_AUDIO : IMPEGDashConstants.MIMETYPE_MEDIA_MP4_VIDEO;
		}
	}

	public String toManifestString()
	{
		return "{MPEGDashChunkId: file:" + fileName + " profile:" + manifestProfile + " manifest:" + manifestId + " session:" + sessionId + "}";
	}

	public String toChunkString()
	{
		// A start time is shown in preference to the number, and the number shown includes the
		// offset: offset 100 and number 5 appear as "number:105".
		return "{MPEGDashChunkId: file:" + fileName + " type:" + MPEGDashUtils.chunkTypeIdToStr(chunkType) + " format:" + chunkFormat + " representation:" + representationId
				+ (isInit() ? " init" : (startTimecode >= 0 ? " time:" + startTimecode : " number:" + (chunkNumberOffset + chunkNumber))) + " session:" + sessionId + "}";
	}
}
