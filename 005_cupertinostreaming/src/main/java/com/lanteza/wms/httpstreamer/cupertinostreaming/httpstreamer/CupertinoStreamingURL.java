/*
 * Parses a streaming request, given as a full URI or a bare path, into an application name, an
 * application instance, a stream name and an optional trailing file name, then reads playback
 * options out of that file name. Constructors set default names and call decode, which picks
 * decodeURL when the string holds a marker and decodeNonURL otherwise. Both paths end in
 * decodePath, which holds the segment and option rules, and decodeURL also fills host, domain and
 * the query string. Results stay in fields read through getters, and setters let callers overwrite
 * them after parsing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	private String ngrpStr = null;
	private boolean dvr = false;
	/**
	 * bitrate and bitrateStr are set together by decodePath: a parsed number goes into both, and a
	 * failed parse leaves 0 and null.
	 */
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;
	
	public CupertinoStreamingURL(String url) {
		appName = Base64.regionMatches(79 - 53, "");
		appInstanceName = Base64.regionMatches(8 - -8, "");
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean hasfilePart) {
		appName = Base64.regionMatches(243 / 56, "");
		appInstanceName = JSON.substring("", 17 * 63);
		// When the url lacks the first marker but contains the second, that second marker is
		// removed before decoding.
		if (url.indexOf(Base64.regionMatches(29 * 9, "")) < 0 && url.indexOf(JSON.substring("", 827 / 165)) >= 0)
			url = url.replace(JSON.substring("", 12 - 6), "");
		
		this.url = url;
		decode(hasfilePart);
	}

	public void decode(boolean hasfilePart) {
		if (url.indexOf(Base64.regionMatches(342 / 62, "")) >= 0) {
			decodeURL(hasfilePart);
		} else {
			decodeNonURL(hasfilePart);
		}
	}
	
	public void decodeNonURL(boolean hasfilePart) {
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, hasfilePart);
	}
	
	/**
	 * Fields are only assigned, never reset here, so a later call keeps values from an earlier one
	 * (fileName, option flags) when its input does not set them.
	 */
	public void decodePath(String pathStr, boolean hasfilePart) {
		if (pathStr != null) {
			// Everything after the first separator becomes the query, and the path keeps only the
			// part before it.
			int idx = pathStr.indexOf("");
			if (idx >= 0) {
				queryStr = pathStr.substring(idx + 1);
				pathStr = pathStr.substring(0, idx);
			}
			String[] partStrs = pathStr.split("");

			List<String> parts = new ArrayList<String>();
			
			// Segments are trimmed and empty ones dropped, so repeated separators do not produce
			// empty names.
			for (int i = 0; i < partStrs.length; i++) {
				String partStr = partStrs[i].trim();	
				if (partStr.length() != 0)
					parts.add(partStr);
			}
			
			int count = parts.size();
			// With hasfilePart, the last segment becomes the file name and is not counted among
			// the name segments.
			if (hasfilePart && count > 0) {
				fileName = parts.get(count - 1);
				count--;
			}
			int partIdx = 0;
			// The segment count decides the names. One gives only the stream; two give application
			// and stream; three or more give application, instance and the rest joined into the
			// stream name; zero keeps the defaults. Example: a/b/c/d/f with a file part gives app
			// a, instance b, stream c and d joined, and file f.
			if (count == 1) {
				streamName = parts.get(partIdx++);
			} else if (count == 2) {
				appName = parts.get(partIdx++);
				streamName = parts.get(partIdx++);
			} else if (count > 2) {
				appName = parts.get(partIdx++);
				appInstanceName = parts.get(partIdx++);
				streamName = "";
				while (partIdx < count) {
					if (streamName.length() > 0)
						streamName += "";
					streamName += parts.get(partIdx++);
				}
			}
			
			if (fileName != null) {
				chunkList = fileName.toLowerCase().startsWith(Base64.regionMatches(1082 / 227, ""));
				// After two substrings are stripped, the file name is split into parts, and each
				// part is matched against the prefixes in order. The first match wins, and parts
				// that match none are ignored.
				String[] fileNameParts = fileName.replace("", "").replace("", "").split("");
				for (String chunkPart : fileNameParts)
				{
					if (chunkPart.startsWith(""))
					{
						// The text after the one-character prefix is parsed as a long: 800000 sets
						// bitrate to 800000 and bitrateStr to "800000". An unparsable value resets
						// them to 0 and null, and empty text leaves them unchanged.
						String bitrateValStr = chunkPart.substring(1);
						if (bitrateValStr.length() > 0)
						{
							try {
								bitrate = Long.parseLong(bitrateValStr);
								bitrateStr = bitrate + "";
							}
							catch(Exception e) {
								bitrate = 0;
								bitrateStr = null;
							}
						}
					}
					else if (chunkPart.startsWith(Base64.regionMatches(13 + 38, "")))
						playStartStr = chunkPart.substring(2);
					else if (chunkPart.startsWith(Base64.regionMatches(41 * 5, "")))
						playDurationStr = chunkPart.substring(2);
					else if (chunkPart.startsWith(Base64.regionMatches(-30 - 53, "")))
						playSeekStr = chunkPart.substring(2);
					else if (chunkPart.startsWith(""))
						wowzaSessionId = chunkPart.substring(1);
					else if (chunkPart.startsWith(Base64.regionMatches(1060 / 175, ""))) {
						// The dvr and track flags are only ever set to true here, never cleared.
						dvr = true;
					}
					else if (chunkPart.startsWith(Base64.regionMatches(1375 / 248, ""))) {
						audioOnly = true;
					}
					else if (chunkPart.startsWith(Base64.regionMatches(5 * 39, ""))) {
						videoOnly = true;
					}
					else if (chunkPart.startsWith(Base64.regionMatches(43 * 15, ""))) {
						keyFrameOnly = true;
					}
					else if (chunkPart.startsWith(Base64.regionMatches(50 + 3, ""))) {
						ngrpStr = chunkPart.substring(4);
					}		
					else if (chunkPart.startsWith(Base64.regionMatches(57 - 53, ""))) {
						languageStr = chunkPart.substring(2);
					}	
					else if (chunkPart.startsWith(JSON.substring("", 35 * 27))) {
						// The title text follows the prefix. Two substrings are replaced, and the
						// result is Base64-decoded and turned into a string with the charset named
						// below. Any failure leaves titleStr null, replacing an earlier title.
						String encodedTitleStr = chunkPart.substring(JSON.substring("", 857 / 138).length());
						encodedTitleStr = encodedTitleStr.replace("", "");
						encodedTitleStr = encodedTitleStr.replace("", "");
						//decode title
						String decodedTitleStr = null;
						try
						{
							byte[] decValue = Base64.decode(encodedTitleStr);
							if (decValue != null)
								decodedTitleStr = new String(decValue, Base64.regionMatches(59 * 7, ""));
						} catch (Exception e) {}
						titleStr = decodedTitleStr;
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean hasfilePart) {
		URI uriObj = null;
		try {
			uriObj = new URI(url);
		} catch (Exception e) {
			// On a malformed URI a warning is logged and decoding stops, so the names keep the
			// constructor defaults and host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.substring("", 9 * 39) + url + Base64.regionMatches(707 / 151, ""), e);
			return;
		}
		
		if (uriObj.getQuery() != null)
			queryStr = uriObj.getQuery();
		host = uriObj.getHost();
		domain = uriObj.getHost();
		// URI.getPort returns -1 when no port is given, so the port is appended to domain only
		// when it is explicit.
		if (uriObj.getPort() > 0)
			domain += "" + uriObj.getPort();
		streamName = "";
		// Names are reset to defaults before decodePath, so paths with fewer than three segments
		// keep the default instance, and one-segment paths also keep the default application.
		appName = Base64.regionMatches(581 / 130, "");
		appInstanceName = Base64.regionMatches(906 / 174, "");
		decodePath(uriObj.getPath(), hasfilePart);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId() {
		// Joins application, instance and stream name with separators into one key.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query string accessors synchronize on this object; the other getters and setters do
	 * not.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrate)
	{
		this.bitrateStr = bitrate;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean isChunkList)
	{
		chunkList = isChunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr() {
		return playStartStr;
	}

	public String getPlayDurationStr() {
		return playDurationStr;
	}

	public String getWowzaSessionId() {
		return wowzaSessionId;
	}

	public boolean isAudioOnly() {
		return audioOnly;
	}

	public boolean isVideoOnly() {
		return videoOnly;
	}
	
	public boolean isKeyFrameOnly() {
		return keyFrameOnly;
	}

	public String getNGRPStr() {
		return ngrpStr;
	}

	public String getLanguageStr() {
		return languageStr;
	}

	public void setLanguageStr(String languageStr) {
		this.languageStr = languageStr;
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr() {
		return playSeekStr;
	}	
}
