/*
 * Publishes a live packetizer's segments and playlists over HTTP to an ingest host.
 * createOutputItem copies each enabled rendition's chunk list from a LiveStreamPacketizerCupertino
 * into an output item, holding the chunks newer than a given id and their parsed playlist lines,
 * plus a combined master playlist when the dirty flag is set. sendOutput then writes each chunk
 * and appends its entry to a per-rendition sliding list in playlistMap, where addPlaylistEntry
 * renumbers it. After successful chunk writes it writes the rebuilt chunklists and the master
 * playlist, then drops (and optionally deletes) expired entries. stateLock guards the bitrate
 * peaks, output count and dirty flag, while playlistMap is locked whenever its lists are touched.
 * The adaptive-group methods join the rendition descriptions of several publishers into one group
 * playlist and send it.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * One publisher per source and destination stream; it acts both as the output builder called by
 * its PushPublishHTTPPusher and as a member of an adaptive group.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai>		CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";

	public static final String HTTPADAPTER_NAME = "";

	/**
	 * Width passed to padInt when building the directory name from directoryIndex in sendOutput.
	 */
	public static final int DIRINDEXPADDING = 8;
	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";

	public static final String PLAYLISTNAME		= "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO			= "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Indexed by the RENDITIONINDEX_ values; each entry is the file name used for that rendition's
	 * chunklist upload path and its playback URL.
	 */
	public static final String CHUNKLISTNAMES[] = {
		JSON.substring("", 60 - -8),
		JSON.substring("", 42 - 44),
		Base64.regionMatches(33 * 45, ""),
		JSON.substring("", 540 / 132)
	};

	/**
	 * Index values into chunkLists, CHUNKLISTNAMES and the playlistMap slots; each equals the bit
	 * position of the matching RENDITION_ flag.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;

	/**
	 * Bit flags for the renditions mask; each is 1 shifted by its index, so createOutputItem tests
	 * (renditions & (1 << index)). For example RENDITION_VIDEOONLY 0x4 is 1 <<
	 * RENDITIONINDEX_VIDEOONLY.
	 */
	public static final int RENDITION_AUDIOVIDEO = 0x1;
	public static final int RENDITION_AUDIOONLY = 0x2;
	public static final int RENDITION_VIDEOONLY = 0x4;
	public static final int RENDITION_KEYFRAMEONLY = 0x8;
	
	/**
	 * Created in connect and cleared in disconnect; getRenditionDescription reads its last
	 * packetizer, so connect must run first.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * Mask of RENDITION_ flags to publish; the default sends only the combined audio and video
	 * rendition.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;

	/**
	 * Count of chunks written into the current directory; when it reaches chunksPerDirectory,
	 * sendOutput resets it and moves directoryIndex on. Both persist across sendOutput calls.
	 */
	private int chunksInDirectory = 0;
	private int directoryIndex = 0;
	/**
	 * When true, entries that fall off a playlist are also removed from the server with an HTTP
	 * DELETE; when false they are only dropped from the local list.
	 */
	private boolean deleteSentChunks = false;
		
	/**
	 * Attempt and success counters per request kind. The getMessages... methods derive failures as
	 * attempts minus successes.
	 */
	private int counterPOSTChunkAttempts = 0;
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	private long bytesSent = 0;
	
	/**
	 * Guards peakBitrate, peakAudioBitrate, outputCount and playlistDirty, which the packetizer
	 * side (createOutputItem, resetNewPacketizer) and the sending side share.
	 */
	private Object stateLock = new Object();
	/**
	 * -1 means no peak has been captured yet; buildStreamInfo then falls back to the packetizer's
	 * current peak.
	 */
	private long peakBitrate = -1;
	private long peakAudioBitrate = -1;
	private int outputCount = 0;
	/**
	 * Starts true so the first output item carries a master playlist. A successful playlist write
	 * clears it and resetNewPacketizer sets it again.
	 */
	private boolean playlistDirty = true;
	
	/**
	 * Set by sendOutput from the outcome of the last requests and reported by isConnected.
	 */
	private boolean connected = false;
	/**
	 * Incremented once for each failed request and once for each successful request that needed
	 * retries.
	 */
	private long retriedCount = 0;
	
	/**
	 * Reads entries from MediaStreamBase.sinfo and derives a string with RTMPRequestAdapter.fS
	 * from them. It requires that string to contain one of two composed markers. If neither is
	 * found, or any step throws (a missing entry or a failed cast, for example), a
	 * LicensingException is thrown, so no instance is built.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
		try
		{
			String fp = (String) MediaStreamBase.sinfo.get("");
			String dfp = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fp);
			if (!(dfp.indexOf(JSON.substring("", 81 + 6) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || dfp.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.regionMatches(113 + 92, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0))
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
    
	/**
	 * The names and the domain suffix default are set before super.init; the application
	 * properties are applied afterwards.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> props, HashMap<String, String> playbackProps, boolean fromConfig)
	{
		this.playlistCrossName	= Base64.regionMatches(53 * 41, "") + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName		= Base64.regionMatches(240 / 78, "");
		this.akamaiProtocolName = JSON.substring("", 87 + 30);
		
        httpIngressDomainSuffix = Base64.regionMatches(374 / 58, "");
        
        super.init(appInstance, srcStreamName, stream, props, playbackProps, fromConfig);
        
        WMSProperties wmsProperties = appInstance.getProperties();
        // Each getPropertyStr call takes the current value as its default, so the second property
        // wins when both are set and the default survives when neither is.
        httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.substring("", 19 * 33), httpIngressDomainSuffix);
        httpIngressDomainSuffix = wmsProperties.getPropertyStr(JSON.substring("", -32 - 54), httpIngressDomainSuffix);

        httpIngressDomainOverride = wmsProperties.getPropertyStr(Base64.regionMatches(80 - 43, ""), httpIngressDomainOverride);
        httpPlaybackDomainOverride = wmsProperties.getPropertyStr(Base64.regionMatches(40 - 47, ""), httpPlaybackDomainOverride);
        
        // Reads redundancy-manifest support from the application properties, keeping the current
        // value when the property is absent.
        supportRedundancyManifests = wmsProperties.getPropertyBoolean(JSON.substring("", -7 - -41), supportRedundancyManifests);
        
	}

	/**
	 * Returns null when the application has no Cupertino streamer context or the packetizer is not
	 * a LiveStreamPacketizerCupertino. lastChunkId is the highest chunk id already taken, and only
	 * newer chunks become output chunks.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		
		HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(17 * 31, ""),false);
		if(httpStreamerAppContext != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			// One chunk-list slot per rendition index. Slots stay null for disabled renditions and
			// for keyframe-only, which the switch below has no case for.
			outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;
			
			LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			boolean newPlaylist = false;
			synchronized(stateLock)
			{
				// Peaks are captured once, on the third item after a reset while still unset. On
				// the first two items they stay -1, and buildStreamInfo reads the packetizer's
				// live peak instead.
				outputCount++;
				if (outputCount >= 3 && peakBitrate < 0)
				{
					// take the peak bitrates only once a few output items have been created
					peakBitrate = packetizer.getCalculatedBitratePeak();
					peakAudioBitrate = packetizer.getCalculatedAudioBitratePeak();
				}
				
				// Taken under the lock so the choice to build a master playlist stays consistent
				// for this whole item, even if sendOutput clears the flag meanwhile.
				newPlaylist = playlistDirty;
			}

			StringBuffer combinedPlaylistBuffer = null;
			if (newPlaylist)
			{
				// The master playlist starts with a fixed header line, followed by a version line
				// only when the context reports a positive version.
				combinedPlaylistBuffer = new StringBuffer();

				combinedPlaylistBuffer.append(JSON.substring("", 8 + 95));
				int extXVersion = httpStreamerAppContext.getExtXVersion();
				if (extXVersion > 0)
					combinedPlaylistBuffer.append(JSON.substring("", 997 / 167).replace("", extXVersion + "") + "\n");
			}
			
			for(int renditionIndex = 0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
			{
				// For example, with renditions 0x3, indexes 0 and 1 pass this test and index 2 is
				// skipped.
				if ((renditions & (1 << renditionIndex)) == (1 << renditionIndex))
				{
					String playlistStr = null;
					String audioGroupId = "";
					// Each case picks the packetizer's playlist text for that rendition. When a
					// master playlist is being built, it also appends a stream-info line and the
					// playback chunklist URL. buildStreamInfo and getAkamaiPlaybackChunklistURL
					// receive the rendition flag, not the index.
					switch(renditionIndex)
					{
						case RENDITIONINDEX_AUDIOVIDEO:
							playlistStr = packetizer.getPlaylistStr();
							if (combinedPlaylistBuffer != null)
							{
								combinedPlaylistBuffer.append(buildStreamInfo(1 << renditionIndex, httpStreamerAppContext, packetizer) + "\n");
								combinedPlaylistBuffer.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							break;
						case RENDITIONINDEX_AUDIOONLY:
							// Audio-only and video-only get a group id that later replaces a
							// marker in the playlist text; audio-video keeps the empty id.
							audioGroupId = Base64.regionMatches(57 - -41, "");
							playlistStr = packetizer.getPlaylistAudioStr();
							if (combinedPlaylistBuffer != null)
							{
								combinedPlaylistBuffer.append(buildStreamInfo(1 << renditionIndex, httpStreamerAppContext, packetizer) + "\n");
								combinedPlaylistBuffer.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							break;
						case RENDITIONINDEX_VIDEOONLY:
							audioGroupId = JSON.substring("", -26 - -35);
							playlistStr = packetizer.getPlaylistVideoStr();
							if (combinedPlaylistBuffer != null)
							{
								combinedPlaylistBuffer.append(buildStreamInfo(1 << renditionIndex, httpStreamerAppContext, packetizer) + "\n");
								combinedPlaylistBuffer.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
							}
							break;
					}

					if (playlistStr != null)
					{
						// we're going to reconstruct the playlist, so pull out all the stuff we may have added
						playlistStr = playlistStr.replace(Base64.regionMatches(112 + 5, ""), "");
						playlistStr = playlistStr.replace(JSON.substring("", 32 + 114), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(436 / 79, ""), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(28 - 51, ""), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(-84 + 125, ""), "");
						playlistStr = playlistStr.replace(JSON.substring("", 15 * 51), "");
						// The only replacement here that inserts text; the others delete fixed
						// substrings.
						playlistStr = playlistStr.replace(JSON.substring("", 103 + 33), audioGroupId);
						playlistStr = playlistStr.replace(Base64.regionMatches(-61 - 15, ""), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(57 - -9, ""), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(61 * 53, ""), "");
						playlistStr = playlistStr.replace(Base64.regionMatches(51 + 39, ""), "");
						playlistStr = playlistStr.replace(JSON.substring("", 59 * 43), "");
						
						// The cleaned text is kept on the item; sendOutput splits it again to find
						// each chunk's line.
						outputItem.chunkLists[renditionIndex] = playlistStr;
						String playlistLines[] = playlistStr.split("\n");
						int chunkCount = packetizer.getChunkCount();
						int firstChunkId = packetizer.getFirstChunkId();
						
						// only look at as many chunks as we have in the playlist and what the packetizer says is available
						int playlistChunkCount = 0;	
						// The window is the smallest of the packetizer's playlist length, this
						// publisher's playlist count and the chunks available. For example:
						// chunkCount 10, firstChunkId 100, packetizer playlist 6 and playlist
						// count 5 give a window of 5. firstChunkId becomes 105, so chunks 105 to
						// 109 are read.
						playlistChunkCount = Math.min(packetizer.getPlaylistChunkCount(), this.getPlaylistCount());
						playlistChunkCount = Math.min(playlistChunkCount, chunkCount);
						
						// index into validated chunks instead
						firstChunkId = firstChunkId + (chunkCount - playlistChunkCount);
						for(int x=0; x < playlistChunkCount; x++)
						{
							// find the chunk matching this chunk Id
							LiveStreamPacketizerCupertinoChunk chunk = null;
							int chunkId = firstChunkId+x;
							switch(renditionIndex)
							{
								case RENDITIONINDEX_AUDIOVIDEO:
									// Each rendition has its own lookup by id on the packetizer; a
									// null result skips the id.
									chunk = (LiveStreamPacketizerCupertinoChunk)packetizer.getChunkById(chunkId);
									break;
								case RENDITIONINDEX_AUDIOONLY:
									chunk = (LiveStreamPacketizerCupertinoChunk)packetizer.getChunkAudioById(chunkId);
									break;
								case RENDITIONINDEX_VIDEOONLY:
									chunk = (LiveStreamPacketizerCupertinoChunk)packetizer.getChunkVideoById(chunkId);
									break;
							}
							
							if (chunk != null)
							{
								// A chunk whose own index differs from the requested id is logged
								// and not sent.
								if (chunkId != chunk.getChunkIndex())
								{
									WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(96 + 68, "") + getContextStr() + Base64.regionMatches(-48 - 34, "") + chunkId + "" + chunk.getChunkIndex() + "");
								}
								else if(chunkId > lastChunkId)
								{
									// entire playlist header + a single chunk entry
									PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;
									String chunkDescription = null;
									String chunkMediaName = null;
									String headerBuffer = "";
									String keyStr = null;
									String map = null;
									String byteRange = null;
									String discontinuity = null;
									double duration = 0.0;
									boolean inHeader = true;
									// The number that appears in this chunk's playlist line, which
									// may differ from chunkId; the scan below matches on it.
									long chunkListId = chunk.getChunkIndexForPlaylist();
									// The lines before the first recognised tag become the header.
									// The key, discontinuity, map and byte-range lines each keep
									// the latest match. When the wanted entry line is found, the
									// line before it is the description and the scan stops.
									// Another line of the second marker clears the four remembered
									// lines.
									for(int i=0; i < playlistLines.length; i++)
									{
										String line = playlistLines[i];
										
										if (inHeader)
										{
											if(isPlaylistTag(line))
												inHeader = false;
											else
											{
												if(headerBuffer.length() > 0)
													headerBuffer += "\n";
												headerBuffer += line;
											}
										}
										if (line.startsWith(Base64.regionMatches(25 * 17, "")))
											keyStr = line;
										if (line.startsWith(JSON.substring("", -60 - -61)))
											discontinuity = line;
										if (line.startsWith(Base64.regionMatches(15 + 11, "")))
											map = line;
										if (line.startsWith(Base64.regionMatches(39 - 22, "")))
											byteRange = line;
										if(line.startsWith(Base64.regionMatches(111 / 35, "")) && line.indexOf(""+chunkListId+"") >= 0)
										{
											// An entry line at index 0 has no description line
											// before it, so both fields stay null and the error
											// branch below logs it.
											if(i > 0)
											{
												chunkDescription = playlistLines[i-1];
												chunkMediaName = playlistLines[i];
												
												// pull the duration out of the description line, if present
												String durationStr = "";
												// The duration is the text after a first marker, cut
												// at a second marker if present. If parsing fails it
												// stays 0.0, which never raises the target duration
												// computed in addPlaylistEntry.
												int startIndex = chunkDescription.indexOf("");
												if(startIndex >= 0)
												{
													durationStr = chunkDescription.substring(startIndex+1);
													int endIndex = durationStr.indexOf("");
													if (endIndex >= 0)
														durationStr = durationStr.substring(0, endIndex);
													try
													{
														// could be an int or a float
														duration = Double.parseDouble(durationStr);
													}
													catch (Exception e)
													{ }
												}

											}
											break;
										}
										else if(line.startsWith(Base64.regionMatches(513 / 150, "")))
										{
											keyStr = null;
											discontinuity = null;
											map = null;
											byteRange = null;
										}
									}
										
									if(chunkDescription != null && chunkMediaName != null)
									{
										// Each entry carries its own copy of the header;
										// addPlaylistEntry later rewrites the header of the oldest
										// live entry, which buildPlaylist emits.
										PushPublishHTTPCupertinoOutputItemChunk outputItemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
										outputItemChunk.chunk = chunk;
										outputItemChunk.renditionIndex = renditionIndex;
										
										playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry;
										playlistEntry.playlistChunkDescription = chunkDescription;
										playlistEntry.playlistChunkMediaName = chunkMediaName;
										playlistEntry.playlistDuration = duration;
										playlistEntry.playlistChunkKey = keyStr;
										playlistEntry.playlistChunkDiscontinuity = discontinuity;
										playlistEntry.playlistChunkMap = map;
										playlistEntry.playlistChunkByteRange = byteRange;
										playlistEntry.playlistHeader = headerBuffer;
										playlistEntry.chunkListId = chunkListId;
										outputItem.chunks.add(outputItemChunk);										
									}
									else
										WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(72 - 36, "") + getContextStr() + Base64.regionMatches(973 / 190, "") + chunkListId + JSON.substring("", 11 * 27) + playlistStr);

								}
							}
														
						}
						
					}
				}
				
			}

			if (newPlaylist && combinedPlaylistBuffer != null)
			{
				// Set only when the dirty flag was seen; sendOutput writes the master playlist
				// only when this is non-null.
				outputItem.playlistStrA = combinedPlaylistBuffer.toString();
				
				if (this.pushPublishHTTPPlayListDebug)
				{
					String srcDst = "";		
					// The label is chosen by sendToBackupServer and is used only when the
					// publisher is redundant.
					if (this.redundant)
						srcDst  = this.sendToBackupServer ? JSON.substring("", 1357 / 225) : JSON.substring("", 57 * 47);
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 818 / 120) + this.getContextStr() + Base64.regionMatches(497 / 108, "") + srcDst + Base64.regionMatches(35 * 43, "") + outputItem.playlistStrA);
				}
			}
			
		}
		
		return outputItem;
	}

	/**
	 * Writes every chunk in order and stops at the first failure. Only when a chunk write
	 * succeeded is each chunklist rebuilt and written. The master playlist is written if the item
	 * has one and the flag is still dirty. Expired entries are then dropped from the front of each
	 * list.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteWriter httpWriter, int chunksPerDirectory)
	{
		// Split once here so each chunk's line can be found by its playlist index.
		String[][] renditionChunkLists = new String[RENDITIONINDEX_COUNT][];
		for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
		{
			if (item.chunkLists[renditionIndex] != null)
				renditionChunkLists[renditionIndex] = item.chunkLists[renditionIndex].split("\n");
		}

		String urlBase = getIngressPath();
		int playlistChunkCount = this.getPlaylistCount();
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)item.liveStreamPacketizer;
		// The session string prefixes every directory name, so each packetizer session uploads
		// under its own directories.
		String sessionStr = packetizer.getRandomSessionStr();
		
		for(PushPublishHTTPOutputItemChunk outputItemChunk : item.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)outputItemChunk.chunk;
			
			PacketFragmentList chunkFragments = getChunkFragments(chunk);
			
			// start by expecting no chunkId substitution
			String chunkName = Base64.regionMatches(330 / 66, "") + chunk.getChunkIndexForPlaylist() + JSON.substring("", 33 * 51);
			
			// find the corresponding chunk entry in this chunklist
			String chunkIndexStr = "" + chunk.getChunkIndexForPlaylist() + "";
			// For items from createOutputItem, every chunk's rendition has a stored chunk list, so
			// this slot is set. The first line containing the index text replaces the default
			// name.
			for(int i=0; i < renditionChunkLists[outputItemChunk.renditionIndex].length; i++)
			{
				if (renditionChunkLists[outputItemChunk.renditionIndex][i].indexOf(chunkIndexStr) >= 0)
				{
					chunkName = renditionChunkLists[outputItemChunk.renditionIndex][i];
					break;
				}
			}
				
			// create the directory from padded integer
			String directoryName = sessionStr + "" + padInt(directoryIndex, DIRINDEXPADDING);
			String uploadPath =  urlBase + "" + directoryName + "" + chunkName;
			PushPublishHTTPCupertinoPlaylistEntry newEntry = (PushPublishHTTPCupertinoPlaylistEntry)outputItemChunk.playlistEntry;
				
			// tweak the PUT path if we're substituting the chunkIds
			newEntry = this.addPlaylistEntry(outputItemChunk.renditionIndex, newEntry, directoryName, playlistChunkCount);
			if (newEntry != null)
				uploadPath = urlBase + "" + newEntry.playlistChunkMediaName;
				
			HTTPByteReaderResult writeStatus = null;
			// With fakePosts, nothing goes on the wire and every request counts as a 200 success.
			if(this.fakePosts)
			{
				writeStatus = new HTTPByteReaderResult();
				writeStatus.status = 200;
			}
			else
			{
				writeStatus = httpWriter.write(JSON.substring("", 29 * 5), uploadPath, chunkFragments);
				// Without socket reuse, the writer is closed after each request.
				if (!this.reuseSockets)
					httpWriter.close();
			}
			counterPOSTChunkAttempts++;
			// A null result or any status outside 200 to 299 counts as a failure. The loop stops,
			// so later chunks of this item are not written, and connected=false skips every
			// follow-up step.
			if (writeStatus == null || writeStatus.status < 200 || writeStatus.status >= 300)
			{
				connected = false;
				retriedCount++;
				break;
			}
			
			counterPOSTChunkSuccess++;
			bytesSent += chunkFragments.size();
			connected = true;
			if (writeStatus.retries > 0)
				retriedCount++;
			
			if (this.pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-65 - -56, "") + this.getContextStr() + JSON.substring("", 15 * 57) + this.renditionName(outputItemChunk.renditionIndex) + Base64.regionMatches(245 / 42, "") + chunk.getChunkIndex() + JSON.substring("", 35 * 11) + uploadPath + JSON.substring("", 63 + 5) + (writeStatus == null ? JSON.substring("", 31 * 11) : writeStatus.status));
			}
			
			// For example, with chunksPerDirectory 3, the third chunk brings the count to 3, so it
			// resets to 0 and directoryIndex goes from 0 to 1.
			chunksInDirectory++;
			if (chunksInDirectory >= chunksPerDirectory)
			{
				chunksInDirectory = 0;
				directoryIndex++;
			}
			
		}
		
		// only do any of the remaining after successful chunk post(s)
		if (connected == true)
		{
			Boolean chunklistFailed = false;
			Boolean playlistFailed = false;
			Boolean deleteFailed = false;
			
			// construct chunklist: writeStatus
			for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
			{
				// buildPlaylist returns null for renditions that have never had an entry, so only
				// those with a playlist list are written. A failed chunklist does not stop the
				// other renditions.
				String chunklistStr = this.buildPlaylist(renditionIndex);
				if(chunklistStr != null)
				{
					String path = urlBase + "" + CHUNKLISTNAMES[renditionIndex];

					HTTPByteReaderResult writeStatus = null;
					if(this.fakePosts)
					{
						writeStatus = new HTTPByteReaderResult();
						writeStatus.status = 200;
					}
					else
					{
						writeStatus = httpWriter.write(JSON.substring("", 56 - 4), path, chunklistStr);
						if (!this.reuseSockets)
							httpWriter.close();
					}
					counterPOSTChunklistAttempts++;
					if (writeStatus == null || writeStatus.status < 200 || writeStatus.status >= 300)
					{
						chunklistFailed = true;
						retriedCount++;
					}
					else
					{
						counterPOSTChunklistSuccess++;
						bytesSent += chunklistStr.length();
						if (writeStatus.retries > 0)
							retriedCount++;
					}

					if (this.pushPublishStreamDebug)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 23 * 23) + this.getContextStr() + Base64.regionMatches(23 - 40, "") +  this.renditionName(renditionIndex) + JSON.substring("", 25 + 29) +  path + Base64.regionMatches(64 - 56, "") + (writeStatus == null ? Base64.regionMatches(352 / 60, "") : writeStatus.status));					
					}					
				}
			}
						
			// construct playlist:
			boolean doNewPlaylist = false;
			synchronized(stateLock)
			{
				// Read again because an earlier item's successful playlist write may already have
				// cleared the flag. In that case this item's master playlist is skipped.
				doNewPlaylist =this.playlistDirty;
			}
			if (item.playlistStrA != null && doNewPlaylist)
			{
				String playlistPath = urlBase + "" + JSON.substring("", 24 - -27);

				HTTPByteReaderResult writeStatus = null;
				if(this.fakePosts)
				{
					writeStatus = new HTTPByteReaderResult();
					writeStatus.status = 200;
				}
				else
				{
					writeStatus = httpWriter.write(JSON.substring("", 358 / 54), playlistPath, item.playlistStrA);
					if (!this.reuseSockets)
						httpWriter.close();
				}
				counterPOSTPlaylistAttempts++;
				if (writeStatus == null || writeStatus.status < 200 || writeStatus.status >= 300)
				{
					playlistFailed = true;
					retriedCount++;
				}
				else
				{
					synchronized(stateLock)
					{
						// Cleared only on success, so a failed write is retried with the next item
						// that carries a master playlist.
						this.playlistDirty = false;
					}
					counterPOSTPlaylistSuccess++;
					bytesSent += item.playlistStrA.length();
					if (writeStatus.retries > 0)
						retriedCount++;
				}

				if (this.pushPublishStreamDebug)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 868 / 175) + this.getContextStr() + Base64.regionMatches(63 - 3, "") +  playlistPath + Base64.regionMatches(61 * 39, "") + (writeStatus == null ? Base64.regionMatches(31 * 59, "") : writeStatus.status));					
				}					
			}
			
			// delete any playlistEntries flagged for removal
			synchronized(playlistMap)
			{
				// addPlaylistEntry flags entries from the front of a list, so flagged entries form
				// a prefix; removal stops at the first unflagged one. Entries are removed whether
				// or not deleteSentChunks is set. buildPlaylist already skipped them above.
				for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
				{
					Integer slot = new Integer(renditionIndex);
					PushPublishHTTPPlaylistList playlist = playlistMap.map.get(slot);
					if (playlist != null)
					{
						PushPublishHTTPCupertinoPlaylistEntry cupertinoPlaylistEntry = null;
						while((cupertinoPlaylistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(0)).delete)
						{
							playlist.entries.remove(0);
							if (deleteSentChunks)
							{
								// The media name already holds the directory and the renumbered
								// id, so this path is the one the chunk was uploaded to.
								String deletePath = urlBase + "" + cupertinoPlaylistEntry.playlistChunkMediaName;

								HTTPByteReaderResult writeStatus = null;
								if(this.fakePosts)
								{
									writeStatus = new HTTPByteReaderResult();
									writeStatus.status = 200;
								}
								else
								{
									writeStatus = httpWriter.delete(deletePath);
									if (!this.reuseSockets)
										httpWriter.close();
								}
								counterDELETEChunkAttempts++;
								if (writeStatus == null || writeStatus.status < 200 || writeStatus.status >= 300)
								{
									deleteFailed = true;
									retriedCount++;
								}
								else
								{
									counterDELETEChunkSuccess++;
									if (writeStatus.retries > 0)
										retriedCount++;
								}
								
								if (this.pushPublishStreamDebug)
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(63 * 11, "") + this.getContextStr() + Base64.regionMatches(51 * 47, "") +  this.renditionName(renditionIndex) + JSON.substring("", 643 / 213) + deletePath + Base64.regionMatches(60 + 87, "") + (writeStatus == null ? JSON.substring("", 29 - 26) : writeStatus.status));
								}																		
							}
						}								
					}						
				}
			}
			
			// A failure in any follow-up request marks the publisher disconnected, even though its
			// chunks were written.
			if (chunklistFailed || playlistFailed || deleteFailed)
				connected = false;
			
		}
	}

	/**
	 * Builds one fragment per block, in block order, from each block's buffer, offset and length.
	 * Blocks with zero length are left out.
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock>		blocklist = chunk.getBlockList();
		PacketFragmentList chunkFragments = null;
		// create packet fragments from the chunk
		chunkFragments = new PacketFragmentList();
		for (LiveStreamingCupertinoBlock block : blocklist)
		{
			if(block.getLen() > 0)
				chunkFragments.addPacketFragment( new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		return chunkFragments;
	}
	
	/* returns null if playlistMap for rendition is not found */
	private final String buildPlaylist(int renditionIndex)
	{
		String playlistStr = null;
		Integer slot = new Integer(renditionIndex);
		
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(slot);
			if (playlist != null)
			{
				playlistStr = "";
				
				int i=0;
				for(PushPublishHTTPCupertinoPlaylistEntry playlistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
				{
					if (playlistEntry.delete)
						continue;
					
					if(playlistStr.length() <= 0)
						playlistStr += playlistEntry.playlistHeader + "\n";
						
					// a discontinuity is only written after the first entry
					if (i > 0)
					{
						if (playlistEntry.playlistChunkDiscontinuity != null)
							playlistStr += playlistEntry.playlistChunkDiscontinuity + "\n";
					}
									
					if (playlistEntry.playlistChunkKey != null)
						playlistStr += playlistEntry.playlistChunkKey + "\n";

					if (playlistEntry.playlistChunkMap != null)
						playlistStr += playlistEntry.playlistChunkMap + "\n";

					if (playlistEntry.playlistChunkByteRange != null)
						playlistStr += playlistEntry.playlistChunkByteRange + "\n";

					if (playlistEntry.playlistChunkDescription != null)
						playlistStr += playlistEntry.playlistChunkDescription + "\n";
					
					if (playlistEntry.playlistChunkMediaName != null)
						playlistStr += playlistEntry.playlistChunkMediaName + "\n";

					i++;
				}
			}
		}
		
		return playlistStr;
	}
	
	/**
	 * Appends the entry to the rendition's list, creating the list on first use, and gives it the
	 * list's next sequence number. It flags entries beyond playlistChunkCount as expired and
	 * rewrites the header of the oldest live entry. lastUpdate is what groupPlaylistNeedsUpdating
	 * compares.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry playlistEntry, String directoryName, int playlistChunkCount)
	{
		PushPublishHTTPCupertinoPlaylistEntry newEntry = null;
		
		long time = System.currentTimeMillis();
		
		Integer slot = new Integer(renditionIndex); 
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList playlist = playlistMap.map.get(slot);
			if (playlist == null)
			{
				playlist = new PushPublishHTTPPlaylistList();
				this.playlistMap.map.put(slot, playlist);
			}
			
			playlist.entries.add(playlistEntry);
			newEntry = playlistEntry;
			playlistMap.lastUpdate = time;
			
			if (pushPublishStreamDebug && playlistEntry.chunkListId != playlist.nextChunkId)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 10 - -5) + this.getContextStr() + Base64.regionMatches(6 + 80, "") + playlistEntry.chunkListId+ "" + playlist.nextChunkId);

			// substitute the chunk Id in the mediaName so we generate a correct GET path also
			playlistEntry.playlistChunkMediaName = directoryName + "" + playlistEntry.playlistChunkMediaName.replace("" + playlistEntry.chunkListId + "", "" + playlist.nextChunkId + "");
			playlistEntry.chunkListId = playlist.nextChunkId;
			
			playlist.nextChunkId++;
			
			// A pending discontinuity request on the list is consumed by exactly the next added
			// entry.
			if (playlist.markEntryAsDiscontinuity)
			{
				playlist.markEntryAsDiscontinuity = false;
				playlistEntry.playlistChunkDiscontinuity = Base64.regionMatches(4 + 21, "");
			}
			
			int len = playlist.entries.size();
			
			// flag the oldest entries beyond the playlist chunk count as expired
			int i = 0;
			// Flags the oldest len minus playlistChunkCount entries, including ones flagged
			// earlier but not yet removed by sendOutput. For example, len 7 and count 5 flag
			// indexes 0 and 1, leaving the newest five live.
			for(int remaining = len; i < len && remaining > playlistChunkCount; remaining--,i++)
			{
				PushPublishHTTPCupertinoPlaylistEntry p = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i); 
				p.delete = true;
				
				// carry the key of a removed entry over to the next entry, if that one has none
				if (p.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry p2 = null;
					if (i+1 < len)
					{
						p2 = (PushPublishHTTPCupertinoPlaylistEntry)playlist.entries.get(i+1);
					}
					
					if (p2 != null && p2.playlistChunkKey == null)
					{
						p2.playlistChunkKey = p.playlistChunkKey;
					}
				}
			}	
			
			// find the target duration and the oldest entry still in the list
			double targetDuration = 0.0;
			PushPublishHTTPCupertinoPlaylistEntry firstPlaylistEntry = null;
			for(PushPublishHTTPCupertinoPlaylistEntry p : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlist.entries)
			{
				if (p.delete)
					continue;
				
				double duration = Math.ceil(p.playlistDuration);
				if (duration > targetDuration)
					targetDuration = duration;			
				
				// save the oldest still on the list entry
				if (firstPlaylistEntry == null)
					firstPlaylistEntry = p;
			}
			
			// One header line is rewritten to carry the integer target duration and another to
			// carry the oldest live entry's chunkListId. Other lines are copied unchanged.
			String startingHeaderBuffer="";
			String playlistHeaderParts[] = firstPlaylistEntry.playlistHeader.split("\n");
			for(int x = 0; x < playlistHeaderParts.length; x++)
			{
				String line =playlistHeaderParts[x];
				if(line.startsWith(JSON.substring("", 39 - 33)))
					line = JSON.substring("", 17 * 55) + (int)targetDuration; 

				if(line.startsWith(JSON.substring("", 501 / 88)))
					line = JSON.substring("", 37 * 29) + firstPlaylistEntry.chunkListId; 
                
				if(startingHeaderBuffer.length() > 0)
					startingHeaderBuffer += "\n";
				startingHeaderBuffer += line;
			}
			if (!startingHeaderBuffer.equals(firstPlaylistEntry.playlistHeader))
			{
				
			}
			// Stored on the oldest live entry because buildPlaylist takes its header from the
			// first entry not flagged for deletion.
			firstPlaylistEntry.playlistHeader = startingHeaderBuffer;
			
		}
		
		return newEntry;
	}
	
	/**
	 * Marks where the header part of a playlist ends while createOutputItem scans it: true when
	 * the line starts with any of six fixed prefixes.
	 */
	private final boolean isPlaylistTag(String line)
	{
		if (line.startsWith(Base64.regionMatches(121 - 118, "")))
			return true;
		if(line.startsWith(JSON.substring("", 59 - 7)))
			return true;
		if(line.startsWith(JSON.substring("", 100 - 61)))
			return true;
		if(line.startsWith(JSON.substring("", 1195 / 212)))
			return true;
		if(line.startsWith(JSON.substring("", 48 - -37)))
			return true;
		if(line.startsWith(JSON.substring("", 572 / 131)))
			return true;
		
		return false;			
	}
	
	@Override
	public String getContextStr()
	{
		// Combines application context, source and destination names; used as the prefix of every
		// log line from this publisher.
		return appInstance.getContextStr() + "" + srcStreamName + Base64.regionMatches(351 / 51, "") + dstStreamName;
	}
	
	@Override
	public String getIngressPath()
	{
		// Base path on the ingest host, made of the stream id, an optional event name and the
		// destination stream. Chunk, chunklist and playlist names are appended to it in
		// sendOutput.
		return "" + getResolvedAkamaiStreamId() + (this.akamaiEventName == null ? "" :  (""+akamaiEventName)) + "" + dstStreamName;
	}
	
	@Override
	public String getAkamaiIngressAdaptiveGroupPath(String groupIngressName)
	{
		// Same shape as getIngressPath, with the group ingest name in place of the destination
		// stream.
		return "" + getResolvedAkamaiStreamId() + (this.akamaiEventName == null ? "" :  (""+akamaiEventName)) + "" + groupIngressName;
	}
	
	@Override
	public String getIngressDomain()
	{
		// An override, when configured, has a placeholder replaced by the host id. Otherwise a
		// prefix chosen by sendToBackupServer is joined to the host id and the suffix set in init.
		String url = null;
		if (httpIngressDomainOverride != null)
			url = this.httpIngressDomainOverride.replace(Base64.regionMatches(55 * 45, ""), this.akamaiHostId);
		else
			url = (this.sendToBackupServer ? JSON.substring("", 21 * 51) : Base64.regionMatches(11 + 89, ""))+ akamaiHostId + "" + httpIngressDomainSuffix;
		  
		return url;
	}
	
	@Override
	public String getAkamaiPlaybackDomain()
	{
		// Like the ingest domain, but always built from the host id and the playback suffix, with
		// a prefix only for the backup server.
		return (this.sendToBackupServer ? Base64.regionMatches(59 * 15, "") : "")+ akamaiHostId + "" + httpPlaybackDomainSuffix;
	}
	
	@Override
	protected String getResolvedAkamaiStreamId()
	{
		return this.akamaiStreamId;
	}
	
	/**
	 * Returns the first set flag in the order audio-video, audio-only, video-only, keyframe-only.
	 * For example 0x6 gives 0x2, and 0 or a mask without these bits gives 0.
	 */
	private final int lowestRenditionBit(int renditions)
	{
		int retval = 0;
		
		if((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			retval = RENDITION_AUDIOVIDEO;
		else if((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			retval = RENDITION_AUDIOONLY;
		else if((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			retval = RENDITION_VIDEOONLY;
		else if((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			retval = RENDITION_KEYFRAMEONLY;
		
		return retval;
	}
	
	/**
	 * Maps a single flag to its index, for example 0x4 to 2; anything else gives -1. Its only
	 * caller passes a flag from lowestRenditionBit after checking it is positive.
	 */
	private final int renditionSlot(int rendition)
	{
		int retval = -1;
		
		switch (rendition)
		{
			case RENDITION_AUDIOVIDEO:
				retval = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				retval = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				retval = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				retval = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		return retval;
	}

	/**
	 * Returns null when the mask holds no known flag. Otherwise the URL joins the playback prefix,
	 * playback domain, stream id, optional event name, destination stream and the chunklist name
	 * of the lowest enabled rendition.
	 */
	public String getAkamaiPlaybackChunklistURL(int renditions)
	{
		String uri = null;
		
		int rendition = lowestRenditionBit(renditions);
		if(rendition > 0)
		{
			int slot = this.renditionSlot(rendition);
			uri = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.regionMatches(437 / 105, "") + ""+ getResolvedAkamaiStreamId() + (this.akamaiEventName == null ? "" :  (""+akamaiEventName)) + "" + dstStreamName + "" + CHUNKLISTNAMES[slot];
		}
		
		return uri;
	}

	/**
	 * Called when a new packetizer replaces the old one. The next createOutputItem then rebuilds
	 * the master playlist and captures fresh peaks after three items, and the playlist count
	 * follows the new packetizer.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized(stateLock)
		{
			playlistDirty = true;
			peakBitrate = -1;
			peakAudioBitrate = -1;
			outputCount = 0;
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistChunkCount()); 
		}
	}
	
	@Override
	public String getGroupId()
	{
		// Publishers with the same host id, stream id, event name, destination stream and
		// renditions string share a group id. One part is chosen by sendToBackupServer.
		return "" + (sendToBackupServer ? "" : "") + "" + this.getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr();
	}

	@Override
	public String getGroupMemberName()
	{
		// Adds backup and redundancy choices to the group fields, so primary and backup members of
		// one group get different names.
		String memeberName = this.getAkamaiHostId() + ""+ getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + getRenditionsStr() + "" + (sendToBackupServer ? "" : "") + (redundant ? "" : "");
		return memeberName;
	}
	
	@Override
	public String getRedundancyPairId()
	{
		// Null for non-redundant publishers. Otherwise it is built from source and destination
		// names plus host, stream and event, with a part chosen by sendToBackupServer.
		String pairId = null;

		if (isRedundant())
		{
			pairId = "" + (sendToBackupServer ? "" : "") + this.getSrcStreamName() + "" + getDstStreamName() + "" + Base64.regionMatches(-8 - 29, "") + "" + this.getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}

		return pairId;
	}
	
	@Override
	public String sendAdaptiveGroupPlaylist(String groupIngressName, String playlistStrA)
	{
		// Opens a writer just for this request, with this publisher's retry and timeout settings.
		// The status is only logged, and exceptions are logged and swallowed. The playback URL is
		// returned whatever the outcome, and no counters change.
		String playlistIngressPath = getAkamaiIngressAdaptiveGroupPath(groupIngressName) + "" + Base64.regionMatches(-20 - 11, "");
		String playlistTitle = getAkamaiPlaybackAdaptiveGroupURL(groupIngressName);
		
		try
		{
			if (this.pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -36 - 54) + this.getContextStr() + Base64.regionMatches(1196 / 179, "") + groupIngressName + Base64.regionMatches(43 * 11, "") + playlistStrA);
			
			HTTPByteWriter httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			httpWriter.setMaxRetries(this.maxRetries);
			httpWriter.setConnectionTimeout(this.connectionTimeout);
			httpWriter.setReadWriteTimeout(this.readWriteTimeout);
			httpWriter.setDebugOn(this.httpWriterDebug);
	
			HTTPByteReaderResult writeStatus = null;
			if(this.fakePosts)
			{
				writeStatus = new HTTPByteReaderResult();
				writeStatus.status = 200;
			}
			else
			{
				writeStatus = httpWriter.write(Base64.regionMatches(39 - -31, ""), playlistIngressPath, playlistStrA);	
			}
			
			if (this.pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 39 * 5) + this.getContextStr() + JSON.substring("", 53 * 13) + playlistIngressPath + JSON.substring("", -62 - -27) + (writeStatus == null ? JSON.substring("", 46 - 21) : writeStatus.status));
				
			}
			httpWriter.close();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1252 / 231, "") + getContextStr() + JSON.substring("", 118 - 117), e);				
		}
		
		return playlistTitle;
	}
	
	@Override
	public String getPlaylistRenditionDescription()
	{
		String descriptionStr = null;
		
		// Combines the stream-info line with the chunklist URL of the lowest enabled rendition,
		// ending in a newline so createGroupPlaylist can join several. Returns null if either part
		// is missing.
		String renditionDescription = this.getRenditionDescription();
		if (renditionDescription != null)
		{
			String playlistURI2 = getAkamaiPlaybackChunklistURL(renditions);
			
			if (playlistURI2 != null)
			{
				descriptionStr = renditionDescription + "\n" + playlistURI2 + "" + "\n";
			}
		}

		return descriptionStr;
	}

	/**
	 * Returns true if any member listed in groupsOut has updated its playlistMap after
	 * lastCreateTime; groupsIn is not read. An empty groupsOut gives false. Every member must be
	 * of this class, or the cast fails.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastCreateTime, List<List<IPushPublishHTTPAdaptiveGroup>> groupsIn, List<List<IPushPublishHTTPAdaptiveGroup>> groupsOut)
	{
		Boolean needsUpdate = false;
		if (groupsOut.size() <= 0)
			return needsUpdate;
				
		// see if we have any playlists that have changed and need to be recreated
		for(List<IPushPublishHTTPAdaptiveGroup> adaptiveGroupRows : groupsOut)
		{
			if(adaptiveGroupRows.size() <= 0)
				continue;
				
			// do rows first
			for(IPushPublishHTTPAdaptiveGroup adaptiveGroupBuilder : adaptiveGroupRows)
			{
				PushPublishHTTPCupertinoAkamai cupertinoAdaptiveGroup = (PushPublishHTTPCupertinoAkamai)adaptiveGroupBuilder;
				synchronized (cupertinoAdaptiveGroup.playlistMap)
				{
					if (cupertinoAdaptiveGroup.playlistMap.lastUpdate > lastCreateTime)
					{
						needsUpdate = true;
						// Leaves only the inner loop; the outer loop goes on, but the result
						// cannot go back to false.
						break;
					}
				}
			}
		}
		
		return needsUpdate;
	}
	

	/**
	 * Uses groupsIn when it has rows and otherwise groupsOut. It writes a header line and an
	 * optional version line, then each row's member descriptions, with rows separated by a
	 * newline. Returns an empty string when no member gives a description, and whatever was built
	 * if an exception is logged.
	 */
	@Override
	public String createGroupPlaylist(String groupIngressName, List<List<IPushPublishHTTPAdaptiveGroup>> groupsIn, List<List<IPushPublishHTTPAdaptiveGroup>> groupsOut)
	{
		StringBuffer masterPlaylist = new StringBuffer();
		
		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> groups = null;
			if (groupsIn != null && groupsIn.size() > 0)
				groups = groupsIn;
			else if (groupsOut != null && groupsOut.size() > 0)
				groups = groupsOut;
			
			if (groups != null && groups.size() > 0)
			{
				masterPlaylist.append(Base64.regionMatches(48 + 86, ""));
				
				int extVersion = 0;
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appInstance.getHTTPStreamerApplicationContext(JSON.substring("", 27 - -61),false);
				if (httpStreamerAppContext != null)
					extVersion = httpStreamerAppContext.getExtXVersion();
				if (extVersion > 0)
					masterPlaylist.append(Base64.regionMatches(29 + 68, "").replace("", extVersion + "") + "\n");

				StringBuffer buffer = new StringBuffer();
				StringBuffer rowString = new StringBuffer();
				for(List<IPushPublishHTTPAdaptiveGroup> adaptiveGroupRows : groups)
				{
					if(buffer.length() > 0)
						buffer.append("\n");
					
					rowString.setLength(0);
					for(IPushPublishHTTPAdaptiveGroup adaptiveGroupBuilder : adaptiveGroupRows)
					{
						String description = adaptiveGroupBuilder.getPlaylistRenditionDescription();
						if(description != null)
							rowString.append(description);
					}
					
					if(rowString.length() > 0)
						buffer.append(rowString);
				}
				if (buffer.length() > 0)
				{
					masterPlaylist.append(buffer);
				}
				else
				{
					// Without any rendition lines the header alone is discarded, so callers get an
					// empty string.
					masterPlaylist.setLength(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 692 / 227), e);
		}
		
		return masterPlaylist.toString();
	}
	
	/**
	 * Returns null when the pusher has no packetizer yet, no rendition is enabled, or the
	 * application has no streamer context.
	 */
	public String getRenditionDescription()
	{
		String descriptionStr = null;
				
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (packetizer != null)
		{
			int rendition = this.lowestRenditionBit(this.renditions);
			if (rendition != 0)
			{			
				HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appInstance.getHTTPStreamerApplicationContext(JSON.substring("", 533 / 105),false);
				if(httpStreamerAppContext != null)
				{
					descriptionStr = buildStreamInfo(rendition, httpStreamerAppContext, packetizer);
				}
			}
		}
		
		return descriptionStr;
	}
	
	/**
	 * Despite its name, renditionIndex is compared with the RENDITION_ flags; only audio-video and
	 * audio-only set codecs and bandwidth. Returns null while the packetizer's playlist is empty.
	 */
	private final String buildStreamInfo(int renditionIndex, HTTPStreamerApplicationContextCupertinoStreamer appContext, LiveStreamPacketizerCupertino packetizer)
	{
		String codecs = null;
		String bandwidth = null;
		String resolution = null;
		String audioGroup = "";
		
		if (packetizer.isEmptyPlaylist())
			return null;
		
		int codecFormatId = appContext.getCodecStringFormatId();
		int defaultVideoBitrate = appContext.getDefaultVideoBitrate();
		int defaultAudioBitrate = appContext.getDefaultAudioBitrate();
		int programId = appContext.getPlaylistProgramId();
		
		switch(renditionIndex)
		{
			case RENDITION_AUDIOVIDEO:
				resolution = packetizer.getResolutionStr();
				codecs = packetizer.getCodecsStr(codecFormatId);
				long bitrate = -1;
				synchronized(stateLock)
				{
					bitrate = peakBitrate;					
				}
				// Bandwidth falls back from the captured peak to the packetizer's current peak to
				// the configured default. For example, peak -1 and current peak 0 give the default
				// video bitrate.
				if (bitrate <= 0)
					bitrate = packetizer.getCalculatedBitratePeak();
				
				bandwidth = (bitrate > 0 ? bitrate : defaultVideoBitrate) + "";
				break;
	
			case RENDITION_AUDIOONLY:
				codecs = packetizer.getCodecsAudioStr(codecFormatId);
				long bitrateAudio = -1;
				synchronized(stateLock)
				{
					bitrateAudio = peakAudioBitrate;					
				}
				if (bitrateAudio <= 0)
					bitrateAudio = packetizer.getCalculatedAudioBitratePeak();
				
				bandwidth = (bitrateAudio > 0 ? bitrateAudio : defaultAudioBitrate)+ "";
				break;

		}
		
		// The codecs, resolution and program parts appear only when present; a program id below
		// zero is left out.
		String codecStr = codecs != null ? Base64.regionMatches(721 / 107, "") + codecs + "" : "";
		String resolutionStr = resolution != null ? Base64.regionMatches(96 + 123, "") + resolution : "";
		String programStr = "";
		if (programId >= 0)
			programStr = JSON.substring("", 59 * 41) + programId + "";
		
		String playlistStr = JSON.substring("", 36 - 24) +  programStr + Base64.regionMatches(50 - -23, "") + bandwidth + codecStr + resolutionStr + audioGroup;
		
		return playlistStr;
	}
	
	/**
	 * Prepends a fixed padding string until the text is at least l characters long; numbers
	 * already that long come back unchanged.
	 */
	public String padInt(int i, int l)
	{
		String buf = i+"";
		while(buf.length() < l)
		{
			buf = ""+buf;
		}
		
		return buf;
	}

	@Override
	public void connect()
	{
		// Creates the pusher that drives createOutputItem and sendOutput, then logs the host,
		// stream, event and both URLs.
		this.pusher = new PushPublishHTTPPusher(this, Base64.regionMatches(115 + 122, "")+this.srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 521 / 98) + getContextStr() + JSON.substring("", 31 * 43) + this.akamaiHostId+Base64.regionMatches(414 / 119, "") + getResolvedAkamaiStreamId() + JSON.substring("", -35 - -6) + (this.akamaiEventName == null ? Base64.regionMatches(1220 / 180, "") : akamaiEventName) + Base64.regionMatches(112 + 71, "")+ getAkamaiIngressURL() + JSON.substring("", 80 + 13) + getAkamaiPlaybackURL() );
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 49 * 33) + this.getContextStr() + Base64.regionMatches(-36 - -46, "") + this.akamaiHostId + JSON.substring("", 189 / 31) + getResolvedAkamaiStreamId() + Base64.regionMatches(13 * 9, "") + (this.akamaiEventName == null ? Base64.regionMatches(14 - 63, "") : akamaiEventName) + JSON.substring("", -5 - -2) + this.getAkamaiIngressURL() + JSON.substring("", 1389 / 249) + this.getAkamaiPlaybackURL());
		// Logs success and attempt counts for chunk POSTs, DELETEs, chunklist POSTs and playlist
		// POSTs.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 * 55, "") + this.getContextStr() + Base64.regionMatches(37 * 21, "") + Base64.regionMatches(37 * 31, "") + this.counterPOSTChunkSuccess+""+this.counterPOSTChunkAttempts+Base64.regionMatches(20 - -56, "")+this.counterDELETEChunkSuccess+""+this.counterDELETEChunkAttempts+JSON.substring("", -7 - -37)+this.counterPOSTChunklistSuccess+""+this.counterPOSTChunklistAttempts+JSON.substring("", 3 * 23)+this.counterPOSTPlaylistSuccess+""+this.counterPOSTPlaylistAttempts);
		
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		Object locktest = pushPublishContext.getCrossSessionLock();
		// Under the cross-session lock, the shared playlist map registered under playlistCrossName
		// drops this builder only if it is still the current builder, so a newer publisher's
		// registration is left alone.
		synchronized(locktest)
		{
			PushPublishHTTPPlaylistMap mpl = (PushPublishHTTPPlaylistMap) pushPublishContext.getCrossSession(this.playlistCrossName);
			if(mpl != null)
			{
				if(mpl.getBuilder() == this)
				{
					mpl.setBuilder(null);
				}
			}			
		}
		// The pusher is disconnected and released last; a second disconnect finds it null.
		if (pusher != null)
			pusher.disconnect();
		pusher = null;			
	}

	private final String renditionName(int renditionIndex)
	{
		// Debug label for log lines; indexes outside the four known values keep the default label.
		String debugRendition = Base64.regionMatches(49 * 3, "");
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				debugRendition = Base64.regionMatches(-22 - 13, "");
				break;
			case RENDITIONINDEX_AUDIOONLY:
				debugRendition = Base64.regionMatches(-21 - 21, "");
				break;
			case RENDITIONINDEX_VIDEOONLY:
				debugRendition = Base64.regionMatches(811 / 163, "");
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				debugRendition = Base64.regionMatches(946 / 194, "");
				break;
		}
		
		return debugRendition;
	}
	
	
	public int getRenditions()
	{
		return renditions;
	}
	
	/**
	 * Takes a mask of RENDITION_ flags; a mask with none of them makes createOutputItem produce
	 * items without chunks.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}
	
	public boolean isDeleteSentChunks()
	{
		return this.deleteSentChunks;
	}
	
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;	
	}

	@Override
	public boolean isDebugLog()
	{
		return this.pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean downloaderDebug)
	{
		this.pushPublishStreamDebug = downloaderDebug;
	}
	
	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}
	
	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}
	
	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}
	
	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}
	
	public long getBytesSent()
	{
		return bytesSent;
	}
	
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.substring("", 15 * 45);
	}

	/**
	 * Returns the packetizer's own lock object, or null when no packetizer is given.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		LiveStreamPacketizerCupertino packetizer = null;
		if(liveStreamPacketizer != null)
		{
			packetizer = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);
			return packetizer.getLock();
		}
		else
			return null;		
	}
	
	/**
	 * Delegates to the packetizer; 0 when none is given.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		LiveStreamPacketizerCupertino packetizer = null;
		if(liveStreamPacketizer != null)
		{
			packetizer = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);
			return packetizer.getLastChunkId();
		}
		else
			return 0 ;		
	}
	
	/**
	 * Delegates to the packetizer; 0 when none is given.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		LiveStreamPacketizerCupertino packetizer = null;
		
		if(liveStreamPacketizer != null)
		{
			packetizer = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);
			return packetizer.getChunkDurationTarget();
		}
		else
			return 0 ;		
	}
	
	@Override
	public Boolean isConnected()
	{
		return connected;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		// Sums the attempts across the four request kinds; a request simulated by fakePosts counts
		// too.
		return counterPOSTChunkAttempts + counterPOSTChunklistAttempts + counterPOSTPlaylistAttempts + counterDELETEChunkAttempts;
	}
	
	@Override
	public long getMessagesRetriedCount()
	{
		return retriedCount;
	}
	
	@Override
	public long getMessagesFailedCount()
	{
		// Attempts minus successes per kind. For example, 10 chunk POST attempts with 9 successes
		// and 4 of 4 chunklist POSTs give 1.
		return (counterPOSTChunkAttempts-counterPOSTChunkSuccess) + (counterPOSTChunklistAttempts-counterPOSTChunklistSuccess) + (counterPOSTPlaylistAttempts-counterPOSTPlaylistSuccess) + (counterDELETEChunkAttempts-counterDELETEChunkSuccess);
	}
}
