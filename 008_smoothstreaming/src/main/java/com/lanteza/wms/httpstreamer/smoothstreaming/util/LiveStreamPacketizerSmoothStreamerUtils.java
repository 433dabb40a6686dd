/*
 * Builds a Smooth Streaming live playlist from the first segment of a parsed media list, and
 * separately loads PlayReady key information for a stream from a per-stream file under the
 * application's key path. parseLivePlaylist makes two passes over the segment's renditions: audio
 * renditions (type 8) set the playlist's audio stream name and bitrate, and video renditions (type
 * 9) each become an entry keyed by their bitrate string. Each rendition's name is first resolved
 * through the play alias, then split into name, extension and optional query. The playlist object
 * is created lazily by whichever rendition first survives alias resolution.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	/**
	 * A complete XML document whose SmoothStreamingMedia root element has no children.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";
	public static final String NGRPNAME = "";
	
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	/**
	 * The header and the two closing tags below are fragments for assembling manifest XML piece by
	 * piece.
	 */
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Holds literal attribute text rather than a brace-delimited token.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	
	/**
	 * Returns null both when the key file is absent and when it parses but is not complete, so
	 * callers cannot tell the two apart.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo keyInfo = null;
		String basePath = appInstance.getStreamKeyPath();
		// The file path is the key path, a slash, the stream name and a fixed suffix.
		File keyFile = new File(basePath + "/" + streamName + JSON.substring("", 5 * 25));
		if (keyFile.exists())
		{
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.regionMatches(446 / 116, ""));
		}
		
		// A partially filled key is discarded so that only complete key info ever reaches the
		// caller.
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;
		
		return keyInfo;
	}

	/**
	 * Returns null when there is no media list, no first segment or no renditions, or when no
	 * rendition resolves through its alias. Exceptions are logged, and whatever playlist was built
	 * up to that point is returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext ctx, String indexFileName, String fileExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		// This identifier is used only in log messages, in the form
		// application/instance/extension:indexName.
		String rootId = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + fileExt + ":" + indexFileName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, indexFileName, fileExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(45 * 31, "") + rootId + JSON.substring("", 27 * 25));
				return null;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(63 * 25, "") + rootId + Base64.regionMatches(39 * 7, ""));
				return null;
			}

			List<MediaListRendition> mlentries = mediaListSegment.getRenditions();
			// An empty rendition list is logged and yields null before any playlist is allocated.
			if (mlentries.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.substring("", 296 / 83) + rootId + Base64.regionMatches(1220 / 226, ""));
				return null;
			}
			

			SmoothStreamingLivePlaylistEntry livePlaylistEntry;
			
			// audio renditions (type 8)
			for (MediaListRendition mlentry : mlentries)
			{
				// Renditions flagged as audio-only are excluded from this audio pass.
				if (mlentry.getType() == 8 && !mlentry.isWowzaAudioOnly())
				{
					String streamExt = Base64.regionMatches(1421 / 205, "");
					String streamNameQueryStr = mlentry.getName();
					String bitrate = mlentry.getBitrateTotal()+"";

					String streamName = streamNameQueryStr;

					// A null alias result drops this rendition without allocating the playlist.
					streamNameQueryStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameQueryStr);
					if (streamNameQueryStr == null)
						continue;
					
					// check for extension added to name
					String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameQueryStr, streamExt);
					streamName = streamParts[0];
					streamExt = streamParts[1];
					String queryStr = "";

					// When the marker string is present in the name, a '?' is kept as part of the
					// name instead of starting a query.
					boolean skipQuerySplit = streamName.indexOf(JSON.substring("", 121 + 70)) >= 0;

					
					int questionMarkPos = streamName.indexOf("?");
					// For example, "myStream?token=abc" becomes streamName "myStream" and queryStr
					// "token=abc".
					if (!skipQuerySplit && questionMarkPos >= 0)
					{
						queryStr = streamName.substring(questionMarkPos + 1);
						streamName = streamName.substring(0, questionMarkPos);
					}
					
					boolean isAllocated = false;
					if (livePlaylist == null)
					{
						livePlaylist = new SmoothStreamingLivePlaylist();
						isAllocated = true;
					}
					
					// write out audio bandwidth
					livePlaylist.setAudioStreamName(streamName);
					livePlaylist.setAudioBitrate(bitrate);

					// Only the rendition that allocated the playlist copies its bitrates and type
					// onto the playlist itself.
					if (isAllocated)
					{
						livePlaylist.setEntryBitrateTotal(mlentry.getBitrateTotal());
						livePlaylist.setEntryBitrateAudio(mlentry.getBitrateAudio());
						livePlaylist.setEntryBitrateVideo(mlentry.getBitrateVideo());
						livePlaylist.setEntryType(mlentry.getType());
					}
				}
			}

			// video renditions (type 9)
			for (MediaListRendition mlentry : mlentries)
			{
				if (mlentry.getType() != 9)
					continue;

				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamNameQueryStr = mlentry.getName();
				// The bitrate string is the map key, so two renditions with equal total bitrate
				// collide. For example, 800000 becomes "800000".
				String bitrate = mlentry.getBitrateTotal()+"";
				int bitrateNum = 0;
				
				try
				{
					// If the string does not parse as an int, bitrateNum stays 0.
					bitrateNum = Integer.parseInt(bitrate);
				}
				catch (Exception e) {}

				String queryStr = "";

				String streamName = streamNameQueryStr;

				streamNameQueryStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameQueryStr);
				if (streamNameQueryStr == null)
					continue;

				// check for extension added to name
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameQueryStr, streamExt);
				streamName = streamParts[0];
				streamExt =  streamParts[1];

				boolean skipQuerySplit = streamName.indexOf(JSON.substring("", 37 * 23)) >= 0;

				int questionMarkPos = streamName.indexOf("?");
				if (!skipQuerySplit && questionMarkPos >= 0)
				{
					queryStr = streamName.substring(questionMarkPos + 1);
					streamName = streamName.substring(0, questionMarkPos);
				}

				boolean isAllocated = false;
				// If no audio rendition resolved, the first resolvable video rendition allocates
				// the playlist and supplies its playlist-level bitrates and type.
				if (livePlaylist == null)
				{
					livePlaylist = new SmoothStreamingLivePlaylist();
					isAllocated = true;
				}
				
				// The first rendition with a given bitrate wins. Later ones are logged and
				// skipped, so they never replace the stored entry.
				if (livePlaylist.contains(bitrate))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.substring("", 603 / 146) + rootId + JSON.substring("", 52 + 104) + bitrate);
					continue;
				}
				
				livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();

				// write out video playlist bandwidth
				livePlaylistEntry.setBitrate(bitrate);
				// Bitrate and playlist bitrate are set to the same string.
				livePlaylistEntry.setPlaylistBitrate(bitrate);
				livePlaylistEntry.setStreamName(streamName);
				livePlaylistEntry.setStreamExt(streamExt);
				livePlaylistEntry.setBitrateNum(bitrateNum);

				livePlaylistEntry.setEntryBitrateTotal(mlentry.getBitrateTotal());
				livePlaylistEntry.setEntryBitrateAudio(mlentry.getBitrateAudio());
				livePlaylistEntry.setEntryBitrateVideo(mlentry.getBitrateVideo());
				livePlaylistEntry.setEntryType(mlentry.getType());

				if (isAllocated)
				{
					livePlaylist.setEntryBitrateTotal(mlentry.getBitrateTotal());
					livePlaylist.setEntryBitrateAudio(mlentry.getBitrateAudio());
					livePlaylist.setEntryBitrateVideo(mlentry.getBitrateVideo());
					livePlaylist.setEntryType(mlentry.getType());
				}

				// Entries are stored under their bitrate string, which the contains check above
				// relies on.
				livePlaylist.put(bitrate, livePlaylistEntry);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the root identifier, but the method still returns any
			// partially built playlist rather than null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.substring("", 31 * 35) + rootId + Base64.regionMatches(-4 - 2, ""), e);
		}

		return livePlaylist;
	}

}
