/*
 * Builds the smooth streaming index for a stream described by a media list. indexFile parses the
 * list and turns the renditions of its first segment into audio and video index entries. It then
 * hands off to the base class's common indexing. getStreamNames reads back the entries held in the
 * inherited videoEntries and audioEntries maps, so it only reflects this list after indexFile has
 * run. The reloadMediaList flag, shared with the base class, records whether the last parse
 * produced usable renditions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * Buffer size of 64 KiB plus 1 KiB, that is 65536 + 1024 = 66560 bytes.
	 */
	private long chunkBufferSize = 64 * 1024 + 1024;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		super();
	}
	
	/**
	 * Returns each distinct stream name once. Video names come first, in map iteration order,
	 * followed by audio names not already seen; for example, video entries a and b with audio
	 * entries b and c give [a, b, c]. An empty list is returned when both maps are empty.
	 */
	@Override
	public List<String> getStreamNames()
	{
		
		List<String> streamNames = new ArrayList<String>();
		
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		String sName = null;
		
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> videoEntriesIter = videoEntries.values().iterator();
		while(videoEntriesIter.hasNext())
		{
			indexEntry = videoEntriesIter.next();
			sName = indexEntry.getStreamName();
			
			if(!streamNames.contains(sName))
				streamNames.add(sName);
		}

		Iterator<HTTPStreamerSmoothStreamerIndexEntry> audioEntriesIter = audioEntries.values().iterator();
		while(audioEntriesIter.hasNext())
		{
			indexEntry = audioEntriesIter.next();
			sName = indexEntry.getStreamName();
			
			if(!streamNames.contains(sName))
				streamNames.add(sName);
		}
		
		return streamNames;
	}

	/**
	 * Each of the three failure cases (no list, no first segment, empty renditions) sets
	 * reloadMediaList and logs a warning. Like any exception, each one still falls through to
	 * super.indexFile at the end, so the common indexing runs on every path.
	 */
	@Override
	public void indexFile()
	{
		
		// Key used only in log messages; it joins the application name, instance name, extension
		// and stream name with nothing added between them.
		String fileKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			
			// get and process the media list
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches(-16 - -42, "") + fileKey + Base64.regionMatches(630 / 151, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches(15 * 31, "") + fileKey + Base64.regionMatches(11 * 5, ""));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					if (mediaListRenditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.substring("", 33 * 19) + fileKey + JSON.substring("", 801 / 186));
					}
					else
					{
						
						// reset the reload media list flag, since we loaded the renditions fine
						reloadMediaList = false;

						// Counters for entries actually added. A rendition whose alias does not
						// resolve does not advance them, so video entries are numbered
						// contiguously from 0.
						int vEntryIdx = 0;
						int aEntryIdx = 0;
						String streamName = null;
						String playlistBitrate = null;
						HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
						
						// add the audio entries (rendition type 8)
						for(MediaListRendition mlRend:mediaListRenditions)
						{

							// The audio pass runs before the video pass so that aEntryIdx can tell
							// the video pass whether any audio rendition was added. Renditions
							// with the audio-only flag set are skipped in both passes.
							if (mlRend.getType() == 8 && !mlRend.isWowzaAudioOnly())
							{

								String separatorStr = Base64.regionMatches(54 - -51, "");
								streamName = mlRend.getName();
								playlistBitrate = mlRend.getBitrateTotal() + "";

								// decode the stream extension so we can figure out the stream type (if provided)
								String internalStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
								
								// A rendition whose play alias resolves to null is dropped with no
								// log entry and leaves the counters unchanged.
								if (internalStreamName != null)
								{
									// Index 0 is taken as the stream name and index 1 as the
									// stream type. A shorter array would throw, and the outer
									// handler would catch it, ending indexing of the remaining
									// renditions.
									String[] aInternalStreamParts = ModuleUtils.decodeStreamExtension(internalStreamName, separatorStr);
									
									String aDecodedStreamName = aInternalStreamParts[0];
									String aStreamTypeStr = aInternalStreamParts[1];

									String playlistStreamName = aDecodedStreamName;
									int hasTimeIdx = aDecodedStreamName.indexOf(JSON.substring("", 11 * 35));
									int hasStreamIdx = aDecodedStreamName.indexOf("");

									boolean hasTimeFlag = hasTimeIdx >= 0;

									if (!hasTimeFlag && hasStreamIdx >= 0)
									{
										aDecodedStreamName.substring(hasStreamIdx + 1);
										playlistStreamName = aDecodedStreamName.substring(0, hasStreamIdx);
									}
									
									indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(playlistStreamName, aStreamTypeStr, Base64.regionMatches(44 - -4, ""));
									indexEntry.setPlaylistBitrate(playlistBitrate);
									indexEntry.setEntryBitrateTotal(mlRend.getBitrateTotal());
									indexEntry.setEntryBitrateAudio(mlRend.getBitrateAudio());
									indexEntry.setEntryBitrateVideo(mlRend.getBitrateVideo());
									// A positive session-level playStart overrides the rendition's
									// own value. For example, playStart 0 with a rendition start
									// of 5000 gives 5000, while playStart 2000 gives 2000.
									// Duration and seek follow the same rule.
									indexEntry.setPlayStart(playStart > 0 ? playStart : mlRend.getPlayStart());
									indexEntry.setPlayDuration(playDuration > 0 ? playDuration : mlRend.getPlayDuration());
									indexEntry.setPlaySeek(playSeek > 0 ? playSeek : mlRend.getPlaySeek());
									indexEntry.setVODTranscodeNGRP(mlRend.getVODTranscodeNGRP());
									indexEntry.setEntryType(mlRend.getType());
									
									// Every audio rendition is passed under the same fixed key,
									// whereas video entries get an index suffix.
									addAudioEntry(Base64.regionMatches(25 * 39, ""), indexEntry);
									aEntryIdx++;
								}
							}
						}

						// add the video entries (rendition type 9)
						for(MediaListRendition mlRend:mediaListRenditions)
						{
							if (mlRend.getType() == 9 && !mlRend.isWowzaAudioOnly())
							{
								
								streamName = mlRend.getName();
								playlistBitrate = mlRend.getBitrateTotal() + "";

								// decode the stream extension so we can figure out the stream type (if provided)
								String separatorStr = Base64.regionMatches(386 / 69, "");
								String internalStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

								if (internalStreamName != null)
								{
									String[] aInternalStreamParts = ModuleUtils.decodeStreamExtension(internalStreamName, separatorStr);
									String aDecodedStreamName = aInternalStreamParts[0];
									String aStreamTypeStr = aInternalStreamParts[1];

									String playlistStreamName = aDecodedStreamName;
									int hasTimeIdx = aDecodedStreamName.indexOf(Base64.regionMatches(63 * 23, ""));
									int hasStreamIdx = aDecodedStreamName.indexOf("");

									boolean hasTimeFlag = hasTimeIdx >= 0;

									if (!hasTimeFlag && hasStreamIdx >= 0)
									{
										aDecodedStreamName.substring(hasStreamIdx + 1);
										playlistStreamName = aDecodedStreamName.substring(0, hasStreamIdx);
									}
									// Video entries get a numbered name and key: the first video
									// rendition added is suffixed 0, the next 1, and so on.
									indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(playlistStreamName, aStreamTypeStr, Base64.regionMatches(60 - 26, "") + vEntryIdx);
									indexEntry.setPlaylistBitrate(playlistBitrate);
									indexEntry.setEntryBitrateTotal(mlRend.getBitrateTotal());
									indexEntry.setEntryBitrateAudio(mlRend.getBitrateAudio());
									indexEntry.setEntryBitrateVideo(mlRend.getBitrateVideo());
									indexEntry.setPlayStart(playStart > 0 ? playStart : mlRend.getPlayStart());
									indexEntry.setPlayDuration(playDuration > 0 ? playDuration : mlRend.getPlayDuration());
									indexEntry.setPlaySeek(playSeek > 0 ? playSeek : mlRend.getPlaySeek());
									indexEntry.setVODTranscodeNGRP(mlRend.getVODTranscodeNGRP());
									indexEntry.setEntryType(mlRend.getType());

									addVideoEntry(JSON.substring("", 61 - 22) + vEntryIdx, indexEntry);
									
									/*
									 * throw in an extra audio entry for the first video rendition
									 * if there are no other audio entries
									 */
									if(vEntryIdx == 0 && aEntryIdx == 0)
									{
										// Because the audio pass has already run, aEntryIdx of 0
										// here means no audio rendition was added. In that case
										// the first video rendition also supplies an audio entry,
										// built like the video entry but without a playlist
										// bitrate.
										indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(playlistStreamName, aStreamTypeStr, Base64.regionMatches(17 * 57, ""));
										indexEntry.setEntryBitrateTotal(mlRend.getBitrateTotal());
										indexEntry.setEntryBitrateAudio(mlRend.getBitrateAudio());
										indexEntry.setEntryBitrateVideo(mlRend.getBitrateVideo());
										indexEntry.setPlayStart(playStart > 0 ? playStart : mlRend.getPlayStart());
										indexEntry.setPlayDuration(playDuration > 0 ? playDuration : mlRend.getPlayDuration());
										indexEntry.setPlaySeek(playSeek > 0 ? playSeek : mlRend.getPlaySeek());
										indexEntry.setVODTranscodeNGRP(mlRend.getVODTranscodeNGRP());
										indexEntry.setEntryType(mlRend.getType());
										
										addAudioEntry(JSON.substring("", 35 + 40), indexEntry);
										aEntryIdx++;
									}
									// Incremented only after the extra-audio check, so that check
									// fires for the first added video entry alone.
									vEntryIdx++;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception stops processing of the remaining renditions but keeps the entries
			// added so far. Indexing still continues to the base call below.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.substring("", 43 * 53) + fileKey + JSON.substring("", 19 * 59), e);
		}

		// finally perform the common indexing calls
		super.indexFile();
	}

}
