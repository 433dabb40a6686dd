/*
 * Builds a master playlist text from a parsed media list. indexFile reads the stream's media list
 * and turns each rendition into a PlaylistNode, holding bitrate, peak, size, codecs, play window,
 * language, title and a copy of its properties. Subtitle renditions with auto-select set become
 * CaptionNode entries instead. getPlaylistStr then walks the nodes in insertion order and writes
 * tag lines whose attributes come from per-node properties, with computed defaults. indexFile must
 * run before the lookup and output methods, because playlistNodes, playlistNodesByKey and
 * captionNodes are filled only there.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Index variant whose items are whole renditions rather than media chunks; the state it shares
 * with its base class (appInstance, streamName, streamExt, appContext, playSeek,
 * httpStreamerSession and the WebVTT flags) drives both indexing and output.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase 
{
	/**
	 * Logger key for the warnings that indexFile writes when the media list, its first segment or
	 * its renditions are absent.
	 */
	private static final Class<HTTPStreamerCupertinoIndexPlaylist> ownClass = HTTPStreamerCupertinoIndexPlaylist.class;

	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_AVERAGE_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
	
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";
	
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";
	
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";
	
	/**
	 * One entry per non-subtitle rendition. Every value that getPlaylistStr needs for that
	 * rendition's lines lives here, so output never goes back to the media list.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		/**
		 * Total bitrate of the rendition; it is part of the lookup key and is the value written as
		 * the bitrate.
		 */
		private long bitrate = 0;
		/**
		 * Stays 0 when no peak is known; getBitratePeak then reports bitrate instead.
		 */
		private long bitratePeak = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * -1 means no duration; getPlaylistStr only substitutes a duration when the value is above
		 * 0.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * Filled by indexFile with the source properties plus a lower-cased copy of each key, so
		 * lookups by either spelling find the value.
		 */
		private WMSProperties properties = new WMSProperties();
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.regionMatches(-36-29, ""));
			sb.append(Base64.regionMatches(27+94, "")+streamName+Base64.regionMatches(54+15, ""));
			sb.append(JSON.substring("", 65+102)+bitrate+Base64.regionMatches(1040/231, ""));
			sb.append(JSON.substring("", 779/168)+bitratePeak+JSON.substring("", 1164/180));
			sb.append(JSON.substring("", 409/105)+rendition.toString()+Base64.regionMatches(417/65, ""));
			sb.append(JSON.substring("", 73-63)+width+JSON.substring("", 61*17));
			sb.append(Base64.regionMatches(17*23, "")+height+Base64.regionMatches(-8-5, ""));
			sb.append(Base64.regionMatches(62-(-58), "")+getCodecsStr(1)+JSON.substring("", 660/109));
			sb.append(JSON.substring("", 50-20)+audioCodecsStr+Base64.regionMatches(1310/222, ""));
			sb.append(JSON.substring("", 621/207)+videoCodecsStr+Base64.regionMatches(11-(-58), ""));
			sb.append(JSON.substring("", 30-(-27))+languageStr+Base64.regionMatches(-28-56, ""));
			sb.append(Base64.regionMatches(4-59, "")+titleStr+"");
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * Falls back to the total bitrate when no peak was recorded. For example, bitrate 800000
		 * with peak 0 returns 800000, and peak 1000000 returns 1000000.
		 */
		public long getBitratePeak()
		{
			return bitratePeak > 0 ? bitratePeak : bitrate;
		}
		
		/**
		 * getPlaylistStr uses this to decide whether an average-bandwidth default exists; without
		 * a real peak, only the peak attribute, equal to bitrate, is written.
		 */
		public boolean isBitratePeakAvailable()
		{
			return bitratePeak > 0;
		}
		
		/**
		 * The rendition passed in replaces the default one created by the field initializer; it
		 * carries the audio-only, video-only and key-frame-only flags.
		 */
		public PlaylistNode(String streamName, long bitrate, long bitratePeak, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.bitratePeak = bitratePeak;
			this.rendition = rendition;
		}

		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Chooses codecs in this order: the master codec string, then video plus audio, then audio
		 * alone, then video alone. In the master string each entry is trimmed, empty entries are
		 * skipped, and entries with a given prefix are converted for extXVersion before being
		 * joined. Returns null when none of the three strings is set.
		 */
		public String getCodecsStr(int extXVersion)
		{
			if (codecsStr != null)
			{
				String renditionCodecsStr = "";
				String[] renditionCodecsList = codecsStr.split("");
				for(int c=0;c<renditionCodecsList.length;c++)
				{
					String codec = renditionCodecsList[c].trim();
					if (codec.length() <= 0)
						continue;
					// Lower-casing with the English locale keeps the prefix test independent of
					// the default locale's case rules.
					if (codec.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(60+17, "")))
						codec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codec,extXVersion);

					if (renditionCodecsStr.length() > 0)
						renditionCodecsStr += "";
					renditionCodecsStr += codec;
				}
				return renditionCodecsStr;
			}
			if (audioCodecsStr != null && videoCodecsStr!=null)
			{
				// The local variable shadows the field; this.videoCodecsStr is the raw value, and
				// the converted form is put before the audio codecs.
				String videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.videoCodecsStr,extXVersion);				
		        return videoCodecsStr + "" + audioCodecsStr;
		    }
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr,extXVersion);
			// A null result leaves getPlaylistStr with no codecs default, so no codecs attribute
			// is written unless a property supplies one.
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}
		
		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}
		public String getStreamName()
		{
			return streamName;
		}

		public String getLanguageStr()
		{
			return languageStr;
		}

		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}

		public String getTitleStr()
		{
			return titleStr;
		}

		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
	}
	
	/**
	 * Ordered collection of caption entries; duplicates are allowed, and lookups scan every node
	 * in turn.
	 */
	public class CaptionNodes
	{
		private List<CaptionNode> nodes = new ArrayList<CaptionNode>();

		/**
		 * Returns true at the first node whose containsLanguage accepts lang; indexFile uses this
		 * to leave out languages already held.
		 */
		public boolean containsKey(String lang)
		{
			for(CaptionNode node : nodes)
			{
				if (node.containsLanguage(lang))
					return true;
			}
			return false;
		}
		
		public void add(CaptionNode node)
		{
			nodes.add(node);
		}
		
		public boolean isEmpty()
		{
			return nodes.isEmpty();
		}
		
		/**
		 * Returns the backing list itself, so a caller that modifies it changes this collection.
		 */
		public List<CaptionNode> values()
		{
			return nodes;
		}
	}
	
	/**
	 * One caption entry per auto-selected subtitle rendition: the rendition name, its language
	 * list and its own copy of the rendition properties.
	 */
	public class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.regionMatches(52-(-46), ""));
			sb.append(Base64.regionMatches(49*37, "")+streamName+Base64.regionMatches(101+54, ""));
			sb.append(Base64.regionMatches(49+121, "")+languages+Base64.regionMatches(53*59, ""));
			sb.append("");
			return sb.toString();
		}
		
		public boolean containsLanguage(String lang)
		{
			for(String item : languages)
			{
				if (languages.equals(Base64.regionMatches(1165/242, "")))
					return true;
			}
			return false;
		}
		
		/**
		 * The language list is kept by reference, while the properties are copied into a fresh
		 * object. indexFile constructs one only when srcProps is non-null.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties srcProps)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(srcProps);
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		/**
		 * Replaces the copied properties with the given object itself, so later changes by the
		 * caller show through.
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}

		public List<String> getLanguages()
		{
			return languages;
		}

		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	
	/**
	 * Insertion order here is the order of the rendition lines in the output; the positional
	 * accessors below index into this list.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Lookup by buildNodeKey. When two renditions share a key the later one overwrites the map
	 * entry, but both stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();
	private long chunkSize = 66560L;
	private CaptionNodes captionNodes = new CaptionNodes(); 

	
	public CaptionNodes getCaptionNodes()
	{
		return captionNodes;
	}
	
	/**
	 * Matches only nodes whose language and title were both null when indexed.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Concatenates bitrate, language and title. A null language or title is appended as the text
	 * null, so a lookup with nulls matches a node that was stored with nulls.
	 */
	private static String buildNodeKey(long bitrate, String languageStr, String titleStr)
	{
		return bitrate+"" + languageStr+""+titleStr;
	}
	
	/**
	 * Returns null when no node has the key built from these three values.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate, String languageStr, String titleStr)
	{
		String streamName = null;
		String key = buildNodeKey(bitrate, languageStr,titleStr);
		PlaylistNode node = playlistNodesByKey.get(key);
		if (node != null)
			streamName = node.streamName;
		return streamName;
	}
	
	@Override
	public  void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk,CupertinoStreamingRendition renditionOverride,long chunkStartCookie,boolean disableOffsetCorrection)
	{
	}

	/**
	 * Names as stored, in node order, nulls included; the list stays index-aligned with
	 * playlistNodes.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode node : playlistNodes)
		{
			streamNames.add(node.streamName);
		}
		
		return streamNames;
	}

	/**
	 * Each name goes through adjustStreamName and null results are dropped. The list can therefore
	 * be shorter than playlistNodes, and its positions need not line up with getItemWidth and the
	 * other positional accessors.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(PlaylistNode node : playlistNodes)
		{
			String streamName = adjustStreamName(node.streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	/**
	 * Bitrates in node order, index-aligned with playlistNodes and getStreamNamesRaw.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		
		for(PlaylistNode node : playlistNodes)
		{
			bitrates.add(node.bitrate);
		}
		
		return bitrates;
	}

	/**
	 * Only the upper bound is checked, so a too-large pos returns 0. pos must not be negative,
	 * because ArrayList.get throws for negative indexes.
	 */
	public int getItemWidth(int pos)
	{
		int width = 0;
		if (pos < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(pos);
			if (node != null)
				width = node.getWidth();
		}
		return width;
	}

	/**
	 * Same bounds rule as getItemWidth; returns 0 out of range, or when indexFile left the size
	 * unset.
	 */
	public int getItemHeight(int pos)
	{
		int height = 0;
		if (pos < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(pos);
			if (node != null)
				height = node.getHeight();
		}
		return height;
	}

	/**
	 * Same bounds rule as getItemWidth; returns false for a position past the end.
	 */
	public boolean isAudioOnlyItem(int pos)
	{
		boolean audioOnly = false;
		if (pos < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(pos);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		return audioOnly;
	}
	
	/**
	 * Same bounds rule as getItemWidth; returns false for a position past the end.
	 */
	public boolean isVideoOnlyItem(int pos)
	{
		boolean videoOnly = false;
		if (pos < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(pos);
			if (node != null)
				videoOnly = node.isVideoOnly();
		}
		return videoOnly;
	}

	/**
	 * Same bounds rule as getItemWidth; returns false for a position past the end.
	 */
	public boolean isKeyFrameOnlyItem(int pos)
	{
		boolean keyFrameOnly = false;
		if (pos < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(pos);
			if (node != null)
				keyFrameOnly = node.isKeyFrameOnly();
		}
		return keyFrameOnly;
	}

	/**
	 * Fills the node collections from the first segment of the parsed media list. Nodes are
	 * appended, not replaced, so a second successful call adds another set. On the three early
	 * exits reloadMediaList is set to true and nothing is added; it is cleared only once
	 * renditions exist.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Built only to identify the media list in log messages.
		String medialListKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;  
				
		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (medialist == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.substring("", 648/129)+medialListKey+JSON.substring("", 25-(-37)));
				return;
			}
				
			
			// Only the first segment is indexed; any later segments are ignored here.
			MediaListSegment mediaListSegment = medialist.getFirstSegment();
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.substring("", 73+125)+medialListKey+JSON.substring("", 608/174));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.regionMatches(51+106, "")+medialListKey+JSON.substring("", 833/154));
				return;
			}
			reloadMediaList = false;

			for(MediaListRendition rendition : renditions)
			{
				WMSProperties srcProps = rendition.getProperties();
				
				// subtitle renditions become caption nodes
				if (rendition.getType() == 18)
				{
					// For caption entries the rendition's language value is treated as a list of
					// languages and split by parseCommaSeparatedLanguages.
					String autoSelectStr = rendition.getLanguage();
					boolean autoSelectBool = false;
					// Auto-select defaults to false, so a subtitle rendition without properties,
					// or without that flag, is skipped without a warning.
					if (srcProps != null)
						autoSelectBool = srcProps.getPropertyBoolean(Base64.regionMatches(576/102, ""), autoSelectBool);
					if (autoSelectBool)
					{
						ArrayList<String> vals = MediaListRendition.parseCommaSeparatedLanguages(autoSelectStr);
						// A subtitle rendition with no usable languages is logged and skipped, and
						// no caption node is created for it.
						if (vals == null ||  vals.isEmpty())
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.substring("", -26-59), Base64.regionMatches(36+69, ""), appInstance.getContextStr()));
							continue;
						}
						
						ArrayList<String> langsList = new ArrayList<String>();
						for(String lang : vals)
						{
							// A language for which captionNodes.containsKey is true is logged and
							// left out of this node's list.
							if (captionNodes.containsKey(lang))
							{
								String fmt = JSON.substring("", -52+79);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(fmt, Base64.regionMatches(718/172, ""), appInstance.getContextStr(), lang));
								continue;
							}
							
							langsList.add(lang);
						}
						
						// The node is added even if every language was filtered out, leaving an
						// empty list that produces no caption lines.
						CaptionNode node = new CaptionNode(rendition.getName(), langsList, srcProps);
						captionNodes.add(node);
					}
					// Subtitle renditions never become playlist nodes, so they get no rendition
					// lines and no lookup entry.
					continue;
				}
				String streamName = rendition.getName();
				long bitrateTotal = rendition.getBitrateTotal();
				// The total peak is kept only when the video peak is positive. With video peak 0
				// and total peak 1200000 the node gets 0, and getBitratePeak then reports the
				// total bitrate.
				long bitrateTotalPeak = rendition.getBitrateVideoPeak() > 0 ? rendition.getBitrateTotalPeak() : 0;
				String languageStr = rendition.getLanguage();
				String titleStr = rendition.getTitle();
				
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				boolean isVideoOnly = rendition.isWowzaVideoOnly();
				boolean isKeyFrameOnly = rendition.isWowzaKeyFrameOnly();
				// Renditions of this type are forced to audio-only, overriding all three flags
				// read just above.
				if (rendition.getType() == 8)
				{
					isAudioOnly = true;
					isVideoOnly = false;
					isKeyFrameOnly = false;
				}

				// Three codec sources are kept separately; getCodecsStr decides later which of
				// them wins, per output format.
				String mpegTsCodecs = rendition.getAudioCodecId(); 
				String mpegTsVideoCodecs = rendition.getVideoCodecId(); 
				String mpegTsMasterCodecs = rendition.getCodecId(); 

				int width = rendition.getWidth();
				int height = rendition.getHeight();
				
				PlaylistNode node = new PlaylistNode(streamName, bitrateTotal, bitrateTotalPeak, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));
				
				// Size is stored only when both dimensions are positive; otherwise both stay 0 and
				// no resolution default is computed.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(mpegTsMasterCodecs);
				node.setAudioCodecsStr(mpegTsCodecs);
				node.setVideoCodecsStr(mpegTsVideoCodecs);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				node.setPlaySeek(rendition.getPlaySeek());
				node.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				node.setLanguageStr(languageStr);
				node.setTitleStr(titleStr);
				
				// Properties are copied with their original keys, then again with lower-cased
				// keys, so a key spelled Codecs is reachable as both Codecs and codecs.
				if (srcProps != null)
				{
					WMSProperties destProps = node.getProperties();
					destProps.putAll(srcProps);
					// The double cast lets the raw entry set be iterated. A non-String key fails
					// the cast at run time, and the outer catch then ends indexing.
					for(Map.Entry entry : (Set<Map.Entry>)(Set)srcProps.entrySet())
					{
						destProps.put(((String)entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
					}
				}
				
				// The node is added before the duplicate check, so a rendition with a repeated key
				// still appears in the output.
				playlistNodes.add(node);

				String key = buildNodeKey(bitrateTotal, languageStr, titleStr);
				// A repeated bitrate, language and title triple is only logged; the put below then
				// makes lookups return the later node.
				if (playlistNodesByKey.containsKey(key))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(1417/231, "")+medialListKey+Base64.regionMatches(25*45, "")+bitrateTotal+Base64.regionMatches(47*23, "")+languageStr+JSON.substring("", 208/42)+titleStr);
				
				playlistNodesByKey.put(key, node);
			}
		}
		catch (Exception e)
		{
			// Any exception ends indexing with an error log. Nodes added before the failure stay,
			// and reloadMediaList keeps the value it had reached.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(JSON.substring("", 78-13)+medialListKey+JSON.substring("", 1170/200), e);
		}
	}
	
	/**
	 * Tag kinds are recognized by suffix. getPlaylistStr tests media first, then I-frame, then
	 * stream-inf, and takes the first match.
	 */
	public static boolean isTagStreamInf(String str)
	{
		return str.endsWith(Base64.regionMatches(11-(-15), ""));
	}
	
	public static boolean isTagIFrameStreamInf(String str)
	{
		return str.endsWith(JSON.substring("", (-8)-(-63)));
	}
	
	public static boolean isTagMedia(String str)
	{
		return str.endsWith(Base64.regionMatches(38+114, ""));
	}
	
	/**
	 * Compares against the adjusted names from getStreamNames, which are rebuilt on every call.
	 * searchName must not be null, because equals is called on it.
	 */
	private final boolean containsStreamName(String searchName)
	{
		boolean hasStreamName = false;
		
		List<String> streamNames = getStreamNames();
		for(String streamName:streamNames)
		{
			if (searchName.equals(streamName))
			{
				hasStreamName = true;
				break;
			}
		}
		
		return hasStreamName;
	}
	
	/**
	 * Returns an empty string unless appContext is the Cupertino streamer context. Otherwise it
	 * writes the header, an optional version line, an optional start line, then the caption block
	 * and rendition lines for each node.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition renditionOverride)
	{
		StringBuffer sb = new StringBuffer();
		
		String medialListKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		if (appContextCupertinoStreamer == null)
			return "";

		int extXVersion = appContextCupertinoStreamer.getExtXVersion();
		boolean enableExtXVersionInMasterPlaylist = appContextCupertinoStreamer.isEnableExtXVersionInMasterPlaylist();
		
		// The codec format id, not extXVersion, controls how getCodecsStr converts video codecs;
		// extXVersion only feeds the version line.
		int extXVersionStreamInf = appContextCupertinoStreamer.getCodecStringFormatId();
		appContextCupertinoStreamer.isFloatingPointDurations();
		boolean calculateCodecs = appContextCupertinoStreamer.isCalculateCodecs();
		boolean calculateResolution = appContextCupertinoStreamer.isCalculateResolution();
		// audioGroupId actually holds the subtitle group name; it is formatted into each caption
		// line and appended to stream-inf lines through captionStr.
		String audioGroupId = appContextCupertinoStreamer.getSubtitleGroupName();
		String languageGroup = appContextCupertinoStreamer.getSubtitleListName();
		
		String chunkListSuffix = appContextCupertinoStreamer.getChunklistName();
		
		// Holds the playlist host protocol; it is put in front of quality values that lack a
		// certain marker.
		String codeIFramePath = appContextCupertinoStreamer.getPlaylistHostProtocol();
		String closedCaptionsLevel = appContextCupertinoStreamer.getClosedCaptionValue();
		// A negative program id means no default, so the program attribute appears only if a node
		// property sets it.
		int programId = appContextCupertinoStreamer.getPlaylistProgramId();
		boolean useAverageBandwidth = appContextCupertinoStreamer.isEnableAverageBandwidth();
		
		sb.append(Base64.regionMatches(-43-(-17), ""));
		
		// The version line needs both a positive version and the master-playlist switch.
		if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
			sb.append(JSON.substring("", 62+62).replace("", extXVersion+"")+"\n");

		// playSeek is in milliseconds and is written in seconds, for example 1500 becomes 1.5; the
		// precise-start flag picks the suffix.
		if (playSeek > 0)
		{
			String playSeekBuffer = (playSeek/1000.0)+"";
			
			sb.append(Base64.regionMatches(-49-(-58), "")+playSeekBuffer+JSON.substring("", 45-60)+(appContextCupertinoStreamer.isPreciseStartValue()?JSON.substring("", 57*51):Base64.regionMatches(1012/226, ""))+"\n");
		}
		// Makes sure the caption block is written once, before the lines of the first node that
		// reaches it.
		boolean insertCaptions = true;
		Iterator<PlaylistNode> itr = playlistNodes.iterator();
		// Reused for every tag line and reset with setLength(0) before each one.
		StringBuffer lineSb = new StringBuffer();
		while(itr.hasNext())
		{
			PlaylistNode node = itr.next();
			WMSProperties attNodeProps = node.getProperties();

			int width = node.getWidth();
			int height = node.getHeight();
			String mpegTsCodecs = node.getCodecsStr(extXVersionStreamInf);
			String bitrateStr = node.getBitrate()+"";
			String bitratePeakStr = node.getBitratePeak()+"";
			
			String programIdStr = null;
			if (programId >= 0)
				programIdStr = programId+"";
			
			String streamInfStr = "";
			// The tag type depends on whether the node is key-frame-only and can be overridden by
			// a node property. A value matching none of the three kinds reaches the final else and
			// produces only a warning.
			String streamInfDefaultStr = node.isKeyFrameOnly() ? Base64.regionMatches(-20+31, "") : JSON.substring("", 192/50);
			String streamInfValueStr = attNodeProps.getPropertyStr(JSON.substring("", 310/68), streamInfDefaultStr);
			if (streamInfValueStr != null)
				streamInfStr = streamInfValueStr;
			
			// videoOnlyStr ends up holding the type attribute for media tags; when the property
			// lookup yields null it is empty, and a media tag is then skipped with a warning.
			String videoOnlyStr = node.isVideoOnly() ? JSON.substring("", 22-13) : JSON.substring("", 7-(-10));
			String audioOnlyValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(20-16, ""), videoOnlyStr);
			if (audioOnlyValueStr != null)
				videoOnlyStr = JSON.substring("", 7*11)+audioOnlyValueStr;
			else
				videoOnlyStr = "";
			
			// Each attribute below follows one pattern: a node property overrides a default, a
			// non-null result gets its attribute prefix, and a null result leaves the part empty
			// so the attribute is omitted.
			String programIdStrEx = "";
			String programIdValueStr = attNodeProps.getPropertyStr(JSON.substring("", 80+11), programIdStr);
			if (programIdValueStr != null)
				programIdStrEx = JSON.substring("", 311/49)+programIdValueStr;
			
			String languageStrEx = "";
			String languageDefaultStr = node.getLanguageStr();
			String languageValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(13*5, ""), languageDefaultStr);
			if (languageValueStr != null)
				languageStrEx = Base64.regionMatches(81+28, "")+languageValueStr+"";
			
			// Audio, characteristics, forced, quality, group and video attributes have no default
			// and appear only when a node property sets them.
			String audioValueStrEx = "";
			String audioDefaultStr = null;
			String audioValueStr = attNodeProps.getPropertyStr(JSON.substring("", (-26)-(-34)), audioDefaultStr);
			if (audioValueStr != null)
				audioValueStrEx = JSON.substring("", 58-(-54))+audioValueStr+"";
			
			String titleValueStrEx = "";
			String titleDefaultStr = node.getTitleStr();
			String titleValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(72+35, ""), titleDefaultStr);
			if (titleValueStr != null)
				titleValueStrEx = Base64.regionMatches(505/113, "")+titleValueStr+"";

			String characteristicsValueStrEx = "";
			String characteristicsDefaultStr = null;
			String characteristicsValueStr = attNodeProps.getPropertyStr(JSON.substring("", 41*49), characteristicsDefaultStr);
			if (characteristicsValueStr != null)
				characteristicsValueStrEx = Base64.regionMatches(44-16, "")+characteristicsValueStr;
			
			String forcedValueStrEx = "";
			String forcedDefaultStr = null;
			String forcedValueStr = attNodeProps.getPropertyStr(JSON.substring("", (-24)-(-58)), forcedDefaultStr);
			if (forcedValueStr != null)
				forcedValueStrEx = JSON.substring("", 481/70)+forcedValueStr;
			
			String qualityValueStrEx = "";
			String qualityDefaultStr = null;
			String qualityValueStr = attNodeProps.getPropertyStr(JSON.substring("", 17*21), qualityDefaultStr);
			if (qualityValueStr != null)
				qualityValueStrEx = Base64.regionMatches(877/210, "")+qualityValueStr;

			String groupIdValueStrEx = "";
			String groupIdDefaultStr = null;
			String groupIdValueStr = attNodeProps.getPropertyStr(JSON.substring("", (-9)-(-38)), groupIdDefaultStr);
			if (groupIdValueStr != null)
				groupIdValueStrEx = JSON.substring("", 337/72)+groupIdValueStr+"";
			
			String videoValueStrEx = "";
			String videoDefaultStr = null;
			String videoValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(24+85, ""), videoDefaultStr);
			if (videoValueStr != null)
				videoValueStrEx = Base64.regionMatches(776/193, "")+videoValueStr+"";

			String videoBitratePeakValueStrEx = "";
			// The default comes from getBitratePeak, so this attribute is normally present and
			// equals the bitrate when no peak was recorded.
			String videoBitratePeakDefaultStr = node.getBitratePeak()+"";
			String videoBitratePeakValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(51*37, ""), videoBitratePeakDefaultStr);
			if (videoBitratePeakValueStr != null)
				videoBitratePeakValueStrEx = JSON.substring("", (-43)-(-44))+videoBitratePeakValueStr;
			
			String videoBitrateAverageValueStrEx = "";
			// Average bandwidth is written only when enabled and a real peak exists. Bitrate
			// 800000 with peak 1000000 gives an average default of 800000 beside a peak of
			// 1000000.
			if (useAverageBandwidth)
			{
				String videoBitrateAverageDefaultStr = null;
				if (node.isBitratePeakAvailable())
					videoBitrateAverageDefaultStr = node.getBitrate()+"";
				String videoBitrateAverageValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(28+49, ""), videoBitrateAverageDefaultStr);
				if (videoBitrateAverageValueStr != null)
					videoBitrateAverageValueStrEx = Base64.regionMatches(1253/241, "")+videoBitrateAverageValueStr;
			}

			String codecsValueStrEx = "";
			String codecsDefaultStr = null;
			// The codecs default exists only with calculateCodecs on. A property equal to one
			// sentinel value clears codecs, so the attribute is omitted even when a default
			// exists.
			if (calculateCodecs==true)
				codecsDefaultStr = mpegTsCodecs;
			String codecsValueStr = attNodeProps.getPropertyStr(JSON.substring("", 81+7), codecsDefaultStr);
			if (Base64.regionMatches(75+65, "").equals(codecsValueStr))
				codecsValueStr = null;
			if (codecsValueStr != null)
				codecsValueStrEx = JSON.substring("", 63*15)+codecsValueStr+"";

			String resolutionValueStrEx = "";
			String resolutionDefaultStr = null;
			// The resolution default needs calculateResolution and both dimensions positive, and
			// it joins width and height. A property equal to one sentinel value suppresses the
			// attribute.
			if (calculateResolution)
			{
				if (width > 0 && height > 0)
					resolutionDefaultStr = node.getWidth()+""+node.getHeight();
			}
			String resolutionValueStr = attNodeProps.getPropertyStr(Base64.regionMatches(-25-53, ""), resolutionDefaultStr);
			if (Base64.regionMatches(688/218, "").equals(resolutionValueStr))
				resolutionValueStr = null;
			if (resolutionValueStr != null)
				resolutionValueStrEx = JSON.substring("", 4-(-4))+resolutionValueStr;
			
			String closedCaptionValueStrEx = "";
			// Defaults to the application's closed-caption level. Values other than one keyword,
			// compared case-insensitively, are wrapped before the attribute prefix is added.
			String closedCaptionDefaultStr = closedCaptionsLevel;
			String closedCaptionValueStr = attNodeProps.getPropertyStr(JSON.substring("", 463/67), closedCaptionDefaultStr);
			if (closedCaptionValueStr != null)
			{
				if (!closedCaptionValueStr.toLowerCase(Locale.ENGLISH).equals(Base64.regionMatches(4-26, "")))
					closedCaptionValueStr = ""+closedCaptionValueStr+"";
				closedCaptionValueStrEx = Base64.regionMatches(11*7, "")+closedCaptionValueStr;
			}
			
			// Multi-valued properties are split into trimmed, non-empty entries. Line n of a node
			// uses entry n, and the last entry is repeated when the list is shorter than
			// numRenditions.
			List<String> instreamIdStrArray = new ArrayList<String>();
			String instreamIdStr = attNodeProps.getPropertyStr(JSON.substring("", 6-(-56)), null);
			if (instreamIdStr != null)
			{
				String[] instreamIdArray = instreamIdStr.split("");
				for(int c=0;c<instreamIdArray.length;c++)
				{
					String id = instreamIdArray[c].trim();
					if (id.length() > 0)
						instreamIdStrArray.add(id);
				}
			}
			
			List<String> characteristicsStrArray = new ArrayList<String>();
			String characteristicsStr = attNodeProps.getPropertyStr(Base64.regionMatches(673/154, ""), null);
			if (characteristicsStr != null)
			{
				String[] characteristicsArray = characteristicsStr.split("");
				for(int c=0;c<characteristicsArray.length;c++)
				{
					String val = characteristicsArray[c].trim();
					if (val.length() > 0)
						characteristicsStrArray.add(val);
				}
			}
			
			List<String> forcedStrArray = new ArrayList<String>();
			String forcedStr = attNodeProps.getPropertyStr(Base64.regionMatches(41+14, ""), null);
			if (forcedStr != null)
			{
				String[] forcedArray = forcedStr.split("");
				for(int c=0;c<forcedArray.length;c++)
				{
					String val = forcedArray[c].trim();
					if (val.length() > 0)
						forcedStrArray.add(val);
				}
			}
			
			List<String> qualityStrArray = new ArrayList<String>();
			String qualityStr = attNodeProps.getPropertyStr(Base64.regionMatches(95+39, ""), null);
			if (qualityStr != null)
			{
				String[] qualityArray = qualityStr.split("");
				for(int c=0;c<qualityArray.length;c++)
				{
					String val = qualityArray[c].trim();
					if (val.length() > 0)
						qualityStrArray.add(val);
				}
			}
			
			List<String> groupIdStrArray = new ArrayList<String>();
			String groupIdStr = attNodeProps.getPropertyStr(JSON.substring("", 7*47), null);
			if (groupIdStr != null)
			{
				String[] groupIdArray = groupIdStr.split("");
				for(int c=0;c<groupIdArray.length;c++)
				{
					String val = groupIdArray[c].trim();
					if (val.length() > 0)
						groupIdStrArray.add(val);
				}
			}
			
			// Group ids win over quality values in setting the line count. With 3 group ids and 1
			// quality value a node gets 3 lines; with neither it gets 1.
			int numRenditions = 1;
			if (groupIdStrArray.size() > 0)
				numRenditions = groupIdStrArray.size();
			else if (qualityStrArray.size() > 0)
				numRenditions = qualityStrArray.size();
			
			
			// The WebVTT switch follows the session type: useWebVTTForVODCaptions when isVOD is
			// true, useWebVTTForLiveCaptions otherwise.
			boolean isVOD = httpStreamerSession.getSessionType() == 2;
			boolean useWebVTT = false; 
			if (isVOD)
				useWebVTT = useWebVTTForVODCaptions;
			else
				useWebVTT = useWebVTTForLiveCaptions;
			
			String captionStr = ""; 
			if (useWebVTT && !captionNodes.isEmpty())
			{
				// caption media lines are written only once, before the first rendition
				if (insertCaptions)
				{
					insertCaptions = false;
					// Every caption line is written with auto-select on and default off; nothing
					// in this method changes either value.
					boolean autoSelect = true;
					boolean isDefault = false;
					
					for (CaptionNode node2 : captionNodes.values())
					{
						// A caption node is used only if its own flag property is true; in non-VOD
						// sessions its stream name must also be among the adjusted stream names.
						if (!node2.properties.getPropertyBoolean(Base64.regionMatches(-37-(-64), ""), false))
					 		continue;

					 	boolean isGood = true;
					 	if (!isVOD)
					 	{
						 	if (!containsStreamName(node2.getStreamName()))
						 		isGood = false;
					 	}
					 	if (!isGood)
					 		continue;
						
	
						List<String> subLangArr = node2.getLanguages();
						
						for(String sublang : subLangArr)
						{
							// Each caption line starts from a template whose placeholders get the
							// current bitrate, the subtitle group and language, then title and
							// language parts.
							String mediaLine = Base64.regionMatches(-45-(-53), "");
							mediaLine = mediaLine.replace(JSON.substring("", (-65)-38), JSON.substring("", 25*49)+bitrateStr);
							mediaLine = mediaLine.replace(JSON.substring("", 15*23), languageGroup+""+""+sublang) + JSON.substring("", 53*43);
							// The language and title used here come from the current rendition
							// node, not from the caption node.
							String streamTitleStr = node.getLanguageStr();
							if (streamTitleStr != null)
								mediaLine = mediaLine.replace(JSON.substring("", 15-(-15)), JSON.substring("", 41*45)+streamTitleStr);
							else
								mediaLine = mediaLine.replace(Base64.regionMatches(168/33, ""), "");
							String titleStr = node.getTitleStr();
							if (titleStr != null)
							{
								try
								{
									// The title is Base64-encoded with option 8, then some
									// characters are replaced. If encoding throws, for example on
									// an unknown charset, the title placeholder is just removed.
									String mp4TitleStr = Base64.encodeBytes(titleStr.getBytes(Base64.regionMatches(690/107, "")), 8).replace("", "").replace("","");
									mediaLine = mediaLine.replace(JSON.substring("", 59*55), Base64.regionMatches(61*11, "")+mp4TitleStr);
								}
								catch(Exception e)
								{
									mediaLine = mediaLine.replace(Base64.regionMatches(-46-63, ""), "");
								}
							}
							else
								mediaLine = mediaLine.replace(Base64.regionMatches(-3-49, ""), "");
	
							// In VOD sessions the caption line is tied to the caption node's
							// stream name by an appended suffix.
							if (isVOD)
							{
								String restrict = JSON.substring("", -57-(-22))+node2.streamName;
								mediaLine += restrict;
							}
							
							String sublanganem = TimedTextLanguageUtils.determineCaptionLanguageName(sublang);
							// One formatted caption entry per language, combining group, display
							// name, default and auto-select flags, the built line and the language
							// code.
							String packaging = String.format(JSON.substring("", 47+42), audioGroupId, sublanganem, isDefault?Base64.regionMatches(1040/196, ""):Base64.regionMatches(20-(-63), ""), autoSelect?Base64.regionMatches(86+20, ""):Base64.regionMatches(-37-(-23), ""), mediaLine, sublang );
							sb.append(packaging + "\n");
						}

						// Only the first caption node that qualifies contributes lines; the loop
						// stops after it.
						break;
					}
				}
				// Once captions are active, every later stream-inf line of every node gets the
				// caption group reference, not just the first node's.
				captionStr = Base64.regionMatches(-28-54, "")+audioGroupId+"";
			}
		
			for(int n=0;n<numRenditions;n++)
			{
				// Starting path template, chosen by relativePlaylistPlaylists; group ids or
				// quality values may replace it below.
				String playlistPath = relativePlaylistPlaylists?JSON.substring("", 1022/228):JSON.substring("", (-55)-37);
				
				if (groupIdStrArray.size() > 0)
				{
					// A group id replaces the template entirely and is used as the path for line
					// n.
					playlistPath = n<groupIdStrArray.size()?groupIdStrArray.get(n):groupIdStrArray.get(groupIdStrArray.size()-1);
				}
				else if (qualityStrArray.size() > 0)
				{
					String qualityVal = n<qualityStrArray.size()?qualityStrArray.get(n):qualityStrArray.get(qualityStrArray.size()-1);
					
					// Quality values map as follows: one value gives no path, two pick fixed
					// templates, and any other value is put into a template. That value gets the
					// host protocol prefix unless it already contains a marker.
					if (Base64.regionMatches(23*47, "").equals(qualityVal))
						playlistPath = null;
					else if (JSON.substring("", 49*29).equals(qualityVal))
						playlistPath = JSON.substring("", 1241/232);
					else if (Base64.regionMatches((-60)-32, "").equals(qualityVal))
						playlistPath = Base64.regionMatches(1024/249, "");
					else
					{
						playlistPath = Base64.regionMatches(1609/245, "");
						if (qualityVal.indexOf(Base64.regionMatches(11+87, "")) < 0)
							qualityVal = codeIFramePath + qualityVal;
						playlistPath = playlistPath.replace(Base64.regionMatches(557/164, ""), qualityVal);
					}
				}
				
				if (playlistPath != null)
				{
					// Fills the chunklist name and the bitrate; the placeholders that follow get
					// type, title, language and play window.
					playlistPath = playlistPath.replace(JSON.substring("", 1219/209), "").replace(JSON.substring("", 13*39), chunkListSuffix).replace(Base64.regionMatches((-53)-(-30), ""), JSON.substring("", 23*59)+bitrateStr);
					
					String type = "";
					
					// Audio-only wins over video-only, which wins over key-frame-only; a node with
					// none of these flags gets an empty type.
					if (node.isAudioOnly())
						type = Base64.regionMatches(403/133, "");
					else if (node.isVideoOnly())
						type = Base64.regionMatches(94+125, "");
					else if (node.isKeyFrameOnly())
						type = JSON.substring("", 81-50);
					playlistPath = playlistPath.replace(JSON.substring("", 17*7), type);
					String streamTitleStr = node.getTitleStr();
					if (streamTitleStr != null)
					{
						try
						{
							String mp4TitleStr = Base64.encodeBytes(streamTitleStr.getBytes(JSON.substring("", 1312/200)), 8).replace("", "").replace("", "");
							playlistPath = playlistPath.replace(Base64.regionMatches(47*21, ""), Base64.regionMatches(353/78, "")+mp4TitleStr);
						}
						catch(Exception e)
						{
							playlistPath = playlistPath.replace(Base64.regionMatches(7+68, ""), "");
						}
					}
					else
					{
						playlistPath = playlistPath.replace(Base64.regionMatches(25*63, ""), "");
					}

					String strLang = node.getLanguageStr();
					if (strLang != null)
						playlistPath = playlistPath.replace(JSON.substring("", 61-(-19)), JSON.substring("", 43-39)+strLang);
					else
						playlistPath = playlistPath.replace(JSON.substring("", 94+116), "");
					
					// Play start and duration are substituted only when positive, so the -1
					// duration default leaves its placeholder untouched.
					long playStart = node.getPlayStart();
					if (playStart > 0)
						playlistPath = playlistPath.replace(JSON.substring("", (-59)-14), JSON.substring("", 58+45)+playStart);
					
					long playDuration = node.getPlayDuration();
					if (playDuration > 0)
						playlistPath = playlistPath.replace(JSON.substring("", 1016/165), JSON.substring("", 68+124)+playDuration);
				}
				
				// A media tag needs an instream id, a title and a type; if any is missing it is
				// logged and no line is written.
				if (isTagMedia(streamInfStr))
				{
					if (instreamIdStrArray.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.substring("", 105+66)+medialListKey+JSON.substring("", 89+82)+streamInfStr+Base64.regionMatches(51*61, "")+Base64.regionMatches(31+126, "")); 
					}
					else if (titleValueStrEx.length() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.substring("", 18-(-32))+medialListKey+JSON.substring("", (-44)+110)+streamInfStr+JSON.substring("", 3*25)+JSON.substring("", 70+87)); 
					}
					else if (videoOnlyStr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.substring("", 93-86)+medialListKey+JSON.substring("", 11-33)+streamInfStr+Base64.regionMatches(308/71, "")+JSON.substring("", 47*11)); 
					}
					else
					{
						lineSb.setLength(0);
						lineSb.append(videoOnlyStr);
						// Uses instream id n, or the last one when there are fewer ids than lines.
						lineSb.append(JSON.substring("", 491/110)+(n<instreamIdStrArray.size()?instreamIdStrArray.get(n):instreamIdStrArray.get(instreamIdStrArray.size()-1))+""); 
						lineSb.append(languageStrEx);
						lineSb.append(audioValueStrEx);
						lineSb.append(titleValueStrEx);
						lineSb.append(characteristicsValueStrEx);
						lineSb.append(forcedValueStrEx);
						lineSb.append(qualityValueStrEx);
						lineSb.append(groupIdValueStrEx);
						lineSb.append(videoValueStrEx);
	
						if (playlistPath != null)
							lineSb.append(Base64.regionMatches(114+91, "")+playlistPath+"");
						
						String streamInfStr2 = lineSb.toString();
						if (streamInfStr2.startsWith(""))
							streamInfStr2 = streamInfStr2.substring(1);				
						sb.append(""+streamInfStr+""+streamInfStr2+"\n");
					}
				}
				else if (isTagIFrameStreamInf(streamInfStr))
				{
					lineSb.setLength(0);
					lineSb.append(programIdStrEx);
					lineSb.append(videoBitratePeakValueStrEx);
					lineSb.append(videoBitrateAverageValueStrEx);
					lineSb.append(titleValueStrEx);
					lineSb.append(codecsValueStrEx);
					lineSb.append(resolutionValueStrEx);
					if (forcedStrArray.size() > 0)
						lineSb.append(Base64.regionMatches(208/47, "")+(n<forcedStrArray.size()?forcedStrArray.get(n):forcedStrArray.get(forcedStrArray.size()-1))+"");
					if (playlistPath != null)
						lineSb.append(JSON.substring("", 423/81)+playlistPath+"");
					String streamInfStr2 = lineSb.toString();
					if (streamInfStr2.startsWith(""))
						streamInfStr2 = streamInfStr2.substring(1);				
					sb.append(""+streamInfStr+""+streamInfStr2+"\n");					
				}
				else if (isTagStreamInf(streamInfStr))
				{
					lineSb.setLength(0);
					lineSb.append(programIdStrEx);
					lineSb.append(videoBitratePeakValueStrEx);
					lineSb.append(videoBitrateAverageValueStrEx);
					lineSb.append(titleValueStrEx);
					lineSb.append(codecsValueStrEx);
					lineSb.append(resolutionValueStrEx);
					lineSb.append(closedCaptionValueStrEx);
					if (characteristicsStrArray.size() > 0)
						lineSb.append(Base64.regionMatches((-13)-(-17), "")+(n<characteristicsStrArray.size()?characteristicsStrArray.get(n):characteristicsStrArray.get(characteristicsStrArray.size()-1))+"");
					if (forcedStrArray.size() > 0)
						lineSb.append(Base64.regionMatches(110+12, "")+(n<forcedStrArray.size()?forcedStrArray.get(n):forcedStrArray.get(forcedStrArray.size()-1))+"");
					lineSb.append(captionStr);
					String streamInfStr2 = lineSb.toString();
					if (streamInfStr2.startsWith(""))
						streamInfStr2 = streamInfStr2.substring(1);				
					sb.append(""+streamInfStr+""+streamInfStr2+"\n");

					sb.append(playlistPath+"\n");
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches((-40)-(-15), "")+medialListKey+Base64.regionMatches(51+117, "")+streamInfStr);
			}
		}

		// Header, optional version and start lines, the caption block, then each node's lines in
		// playlistNodes order.
		return sb.toString();
	}

	
}
