/*
 * Builds a fragment index for an H.264/MP4 file and later fills those fragments with packets for
 * HTTP streaming. indexFile first loads settings once per reader, then copies track facts from the
 * moov atom into the index item. It then cuts the timeline into chunks at video keyframes, or into
 * fixed time slices when there are none, and may set up a caption provider. fillChunk turns one
 * index entry into a MediaReaderH264Chunk, has the base class fill it, and writes each packet into
 * the packetizer chunk. insertCaptions splices caption data packets into a packet list by
 * timecode. Both public entry points hold lock while touching the file.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings start at the field defaults and are overridden once, from application properties, the
 * first time indexFile runs.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	/**
	 * Used as a format argument in the warning logged when no caption delegate can be created.
	 */
	private static final Object captionsLabel = JSON.substring("", 5 - 58);
	/**
	 * Slack in milliseconds subtracted from chunkDurationTarget, so a keyframe closes a chunk once
	 * it is at least target minus this past the chunk start; with the defaults, a keyframe 9850 ms
	 * after the start ends the chunk.
	 */
	private int minChunkDuration = 150;
	private int chunkDurationTarget = 10000;	// 10 seconds
	/**
	 * Milliseconds; when a play start is set, the first keyframe at or after it becomes the chunk
	 * start only if it lies within this distance, otherwise the keyframe before it is used.
	 */
	private int seekTolerance = 500;			// 1/2 second start tolerance
	
	/**
	 * Makes applyProperties run once per reader; it is cleared even when there is no application
	 * context, which leaves the defaults in place.
	 */
	private boolean propertiesPending = true;
	 
	/*
	 * Timed Text
	 */
	protected String captionsDelegateClass = Base64.regionMatches(41 * 47, "");
	private String captionsLanguage = null;
	/**
	 * Set to the first AMF provider found by initTimedTextDelegates; while null, insertCaptions
	 * does nothing.
	 */
	private ITimedTextProviderAMF captionsProvider = null;
	
	public MediaReaderH264SanJose()
	{
	}

	public void open(String fileName, String extension) 
	{
		setCursorType(0);
		super.open(fileName, extension);
	}
	
	/**
	 * Each setting is read from several property sets in turn, each call passing the current value
	 * as its default, so the last source that defines a key wins and absent keys keep the earlier
	 * value.
	 */
	private final void applyProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpCtx = indexItem.getIndex().getApplicationContext();
			if (httpCtx != null)
			{
				WMSProperties serverProps = httpCtx.getProperties();
				WMSProperties captionProps = httpCtx.getAppInstance().getTimedTextProperties();
				WMSProperties httpProps = httpCtx.getAppInstance().getHTTPStreamerProperties();

				/*
				 *  Load fragmenting properties
				 */
				minChunkDuration = serverProps.getPropertyInt(Base64.regionMatches(-17 - -7, ""), minChunkDuration);
				// Server properties are read first and HTTP streamer properties second, so the
				// HTTP streamer value overrides.
				minChunkDuration = httpProps.getPropertyInt(JSON.substring("", 478 / 129), minChunkDuration);
				seekTolerance = httpProps.getPropertyInt(JSON.substring("", 22 - -51), seekTolerance);
				chunkDurationTarget = serverProps.getPropertyInt(JSON.substring("", 1316 / 211), chunkDurationTarget);
				chunkDurationTarget = httpProps.getPropertyInt(Base64.regionMatches(41 * 35, ""), chunkDurationTarget);

				/*
				 * Load seek storage properties
				 */
				optimizeFileReads = serverProps.getPropertyBoolean(Base64.regionMatches(56 - 9, ""), optimizeFileReads);
				// optimizeFileReads is read from four keys across two property sets; the last one
				// present decides.
				optimizeFileReads = httpProps.getPropertyBoolean(Base64.regionMatches(23 + 76, ""), optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(JSON.substring("", 47 * 53), optimizeFileReads);
				optimizeFileReads = httpProps.getPropertyBoolean(JSON.substring("", 5 * 19), optimizeFileReads);
				optimizeFileReadsBufferSize = serverProps.getPropertyInt(JSON.substring("", -26 - -64), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpProps.getPropertyInt(Base64.regionMatches(35 * 45, ""), optimizeFileReadsBufferSize);
				
				/*
				 * Load timed text properties
				 */
				captionsEnabled = serverProps.getPropertyBoolean(Base64.regionMatches(61 * 53, ""), captionsEnabled);
				// captionsEnabled is read from server properties and then timed-text properties,
				// so the timed-text value wins when both define it.
				captionsEnabled = captionProps.getPropertyBoolean(Base64.regionMatches(839 / 226, ""), captionsEnabled);
				captionsEnabled = serverProps.getPropertyBoolean(JSON.substring("", 13 * 11), captionsEnabled);
				captionsEnabled = captionProps.getPropertyBoolean(JSON.substring("", 61 * 15), captionsEnabled);
				captionsDelegateClass = serverProps.getPropertyStr(Base64.regionMatches(55 * 19, ""), captionsDelegateClass);
				captionsDelegateClass = captionProps.getPropertyStr(Base64.regionMatches(555 / 161, ""), captionsDelegateClass);
			}
			// Cleared outside the context check so a missing context is not retried on later
			// calls.
			propertiesPending = false;
		}
	}

	/**
	 * Creates the caption delegate at most once, and only when captions are enabled; the timed
	 * text is indexed before languages are asked for.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		
		System.out.println(JSON.substring("", 31 * 5));
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this,
					new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance,
							basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);

			// With no delegate, captionsProvider stays null and no captions are inserted.
			if (captionsDelegate == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(173 / 52, ""), captionsLabel, captionsDelegateClass));
			else
			{
				// Index the timed text before determining the caption languages
				captionsDelegate.indexTimedText();

				/*
				 * Use the first AMF captions provider found
				 */
				Map<String, IVODTimedTextProvider> tracks = captionsDelegate.determineCaptionLanguages(captionRequest,
						ITimedTextProviderAMF.class);
				// Picks the first language, in the map's iteration order, whose provider is an AMF
				// provider; later languages are ignored.
				if (tracks != null && !tracks.isEmpty())
				{
					for (String language : tracks.keySet())
					{
						IVODTimedTextProvider provider = tracks.get(language);
						if (provider instanceof ITimedTextProviderAMF)
						{
							captionsProvider = (ITimedTextProviderAMF) provider;

							captionsLanguage = language;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Fills indexItem with media facts and the chunk list, then sets up captions; the chunk
	 * entries built here are what fillChunk later reads.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		applyProperties(indexItem);

		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();

				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);

				// Locals hold per-track results; the video branch runs after the audio branch and
				// reuses duration and sizeSamples.
				double duration = 0;
				long sizeSamples = 0;
				int audioBitrate = 0;
				int videoBitrate = 0;
				// -1 marks unknown; only values above zero are written to the index item.
				int videoWidth = -1;
				int videoHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = Base64.regionMatches(-23 - -38, "");

				if (audioTrak != null)
				{
					long timeScale = audioTrak.getMdiaAtom().getTimescale();
					// Track duration in seconds is media duration over timescale, e.g. 900000 at a
					// timescale of 90000 gives 10.0; bitrate is then size times 8 over seconds, so
					// 1,250,000 over 10 s gives 1,000,000.
					duration = (audioTrak.getMdiaAtom().getDuration() / (double) timeScale);
					sizeSamples = cursor.audioGetTotalTrackSize();
					if (duration >= 0)
						audioBitrate = (int) Math.round((sizeSamples * 8) / duration);
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					extractCodecInfoAudio(audioTrak, indexItem.getCodecInfoAudio());
				}

				if (videoTrak != null)
				{
					QTAtomstbl stblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					long timeScale = videoTrak.getMdiaAtom().getTimescale();
					duration = (videoTrak.getMdiaAtom().getDuration() / (double) timeScale);
					sizeSamples = cursor.videoGetTotalTrackSize();
					if (duration >= 0)
						videoBitrate = (int) Math.round((sizeSamples * 8) / duration);
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					extractCodecInfoVideo(videoTrak, indexItem.getCodecInfoVideo());

					if (stblAtom != null)
					{
						videoWidth = stblAtom.getFrameWidth();
						videoHeight = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
					}
				}
				else
				{
					// Audio-only files get a mime type chosen by whether audioCodec is 2.
					if (audioCodec == 2)
						mimeType = JSON.substring("", 99 + 16);
					else
						mimeType = JSON.substring("", 93 + 13);
				}

				// Metadata is stored both as raw bytes and Base64 encoded.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					indexItem.setMetaDataBytes(metaDataBytes);
					indexItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
				// The reader's duration field is used here, not the per-track durations computed
				// above; the same field bounds chunk stop times below.
				indexItem.setDuration(this.duration);
				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				if (videoWidth > 0)
					indexItem.setWidth(videoWidth);
				if (videoHeight > 0)
					indexItem.setHeight(videoHeight);
				if (displayWidth > 0)
					indexItem.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					indexItem.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					indexItem.setAvcProfile(avcProfile);
				indexItem.setMimeType(mimeType);

				// Play start and duration limit the indexed range in milliseconds; a duration of
				// zero or less means play to the end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				/*
				 *  Warn when the start/end range yields no video keyframes.
				 */
				if (videoKeyFrameCount <= 0 && videoTrak != null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(39 * 57, "")+ stream.getContextStr() + Base64.regionMatches(43 - -44, ""));

				// Keyframe path: each chunk runs from one chosen keyframe to a later one.
				if (videoKeyFrameCount > 0)
				{
					long sampleTimeCode = 0;
					long sampleVideoStart = 0;
					long sampleVideoPrev = 0;
					long timecodeStart = 0;
					long timecodePrev = 0;
					long seekStart = 0;

					HTTPStreamerSanJoseIndexItemH264 sli = null;

					int indexItemCount = 0;

					// true while the final chunk of the index still has to be added
					boolean fillLastItem = true;

					boolean seekSet = false;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long keyFrameSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without changing any chunk state.
						if (keyFrameSample < 0)
						{
							continue;
						}

						// Sample number is converted to a track timecode and then to milliseconds.
						sampleTimeCode = cursor.videoSampleToTimecode(keyFrameSample);
						timecodeStart = cursor.videoTimecodeToTimeMillis(sampleTimeCode);

						//
						// Find the keyframe the playback starts from
						//
						if (!seekSet)
						{
							// Keyframes before playStart are skipped while the last one is
							// remembered. Example: playStart 5000, keyframes at 0, 4000 and 8000,
							// tolerance 500: 8000 is 3000 away, so the first chunk starts at 4000.
							// With no play start, seekStart stays 0.
							if (playStart > 0)
							{
								if (timecodeStart < playStart)
								{
									timecodePrev = timecodeStart;
									sampleVideoPrev = keyFrameSample;
									continue;
								}

								if (Math.abs(timecodeStart - playStart) < seekTolerance)
								{
									seekStart = timecodeStart;
									sampleVideoStart = keyFrameSample;
								}
								else
								{
									seekStart = timecodePrev;
									sampleVideoStart = sampleVideoPrev;
								}
							}

							// The start is chosen only once; later keyframes go straight to the
							// boundary checks.
							seekSet = true;
						}

						// The first keyframe at or past the end of the play range emits one last
						// chunk ending at that range end, capped by duration, marks its last
						// sample -2, and stops the loop so no trailing chunk is added.
						if (playDuration > 0 && timecodeStart >= playStart + playDuration)
						{
							sli = new HTTPStreamerSanJoseIndexItemH264();
							indexItemCount++;
							sli.setIndex(indexItemCount);
							sli.setStartTimecode(seekStart);
							sli.setStopTimecode(Math.min(playStart + playDuration, this.duration));
							sli.setStartVideoSample(sampleVideoStart);
							sli.setLastVideoSample(-2);

							indexItem.addIndexItem(sli);
							fillLastItem = false;
							break;
						}

						// Closes the current chunk at this keyframe. With defaults and keyframes
						// every 3000 ms, 9000 is short of 9850, so the chunk ends at 12000, which
						// also starts the next chunk.
						if ((timecodeStart - seekStart) >= (chunkDurationTarget - minChunkDuration))
						{
							// Complete the current index item
							{
								sli = new HTTPStreamerSanJoseIndexItemH264();
								indexItemCount++;
								sli.setIndex(indexItemCount);
								sli.setStartTimecode(seekStart);
								sli.setStopTimecode(timecodeStart);
								sli.setStartVideoSample(sampleVideoStart);
								sli.setLastVideoSample(keyFrameSample);

								indexItem.addIndexItem(sli);
							}
							seekStart = timecodeStart;
							sampleVideoStart = keyFrameSample;

						}
					}

					// Final index item if requested
					if (fillLastItem && (videoKeyFrameCount > 0))
					{
						// Trailing chunk from the last boundary to the end of the play range or
						// the file; its last sample is -1.
						sli = new HTTPStreamerSanJoseIndexItemH264();
						indexItemCount++;
						sli.setIndex(indexItemCount);
						sli.setStartTimecode(seekStart);
						if (playDuration > 0)
							sli.setStopTimecode(Math.min(playStart + playDuration, this.duration));
						else
							sli.setStopTimecode(this.duration);
						sli.setStartVideoSample(sampleVideoStart);
						sli.setLastVideoSample(-1);

						indexItem.addIndexItem(sli);
					}
				}
				else
				{
					// No-keyframe path: fixed slices of chunkDurationTarget. Duration 25000 with
					// target 10000 gives 0 to 10000, 10000 to 20000 and 20000 to 25000, each with
					// sample bounds of -1.
					long timecodeStart = 0;
					if (playStart > 0)
						timecodeStart = playStart;

					HTTPStreamerSanJoseIndexItemH264 sli = null;

					int indexItemCount = 0;

					long timecodeDuration = 0;

					// timecodeEnd is exclusive
					long timecodeEnd = this.duration;
					if (playDuration > 0)
						timecodeEnd = Math.min(this.duration, playStart + playDuration);

					while (true)
					{
						timecodeDuration = chunkDurationTarget;

						// The last slice is shortened to end exactly at timecodeEnd.
						if (timecodeStart + timecodeDuration > timecodeEnd)
							timecodeDuration = (timecodeEnd - timecodeStart);
						// A start at or past the end yields no slice, which also stops the loop
						// when playStart lies beyond the duration.
						if (timecodeDuration <= 0)
							break;

						sli = new HTTPStreamerSanJoseIndexItemH264();
						indexItemCount++;
						sli.setIndex(indexItemCount);
						sli.setStartTimecode(timecodeStart);
						sli.setStopTimecode(timecodeStart + timecodeDuration);
						sli.setStartVideoSample(-1);
						sli.setLastVideoSample(-1);

						indexItem.addIndexItem(sli);

						timecodeStart += timecodeDuration;
						if (timecodeStart >= timecodeEnd)
							break;
					}
				}

				// The session records the file length and duration, which is divided by 1000 to
				// give seconds.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// An exception ends indexing early; chunk entries already added stay in the index
				// item.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.substring("", 426 / 76), e);
			}
		}

		// Caption setup runs after the lock is released; captionRequest is stored before the
		// delegates are created.
		if (captionsEnabled)
		{
			captionRequest = indexItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Turns one index entry into a filled packetizer chunk; the entry must be the H.264 type built
	 * by indexFile, or the casts throw and the catch marks the fill failed.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem iSli, LiveStreamPacketizerSanJoseChunk chunkItem, int bitrate)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex sanJoseIndex = indexItem.getIndex();
				if (sanJoseIndex != null)
					httpSession = sanJoseIndex.getHttpStreamerSession();

				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.timecodeStart = iSli.getStartTimecode();
				// Chunk duration is stop minus start, e.g. 10000 to 20000 gives 10000.
				chunk.timecodeDuration = iSli.getStopTimecode() - chunk.timecodeStart;
				chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264) iSli).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264) iSli).getLastVideoSample();
				chunk.chunkDurationTarget = chunkDurationTarget;
				chunk.bitrate = bitrate;

				// The base class fills chunk.packets and sets chunk.successful.
				fillChunk(httpSession, chunk);
				// Only failure is recorded here; a success never resets an earlier failure flag.
				if (!chunk.successful)
					chunkItem.setFillSuccessful(false);

				Iterator<MediaReaderH264Packet> packets = chunk.packets.iterator();
				while (packets.hasNext())
				{
					MediaReaderH264Packet packet = packets.next();
					int rtmpPacketType = packet.getPacketType();
					AMFPacket p = packet.getPacket();

					long timecode = p.getAbsTimecode();
					byte[] bodyBuf = p.getData();
					// No header is stripped, so the whole data buffer is written as the body.
					int headerLen = 0;
					int bodyLen = bodyBuf.length - headerLen;

					// Each packet is written as a header, its body and a footer, in list order.
					chunkItem.addRTMPHeader(rtmpPacketType, bodyLen, timecode);
					chunkItem.addBlock(bodyBuf, headerLen, bodyLen);
					chunkItem.addRTMPFooter(bodyLen);
				}

				chunkItem.setStartTimecode(chunk.timecodeStart);
				chunkItem.setDuration(chunk.timecodeDuration);


			}
			catch (Exception e)
			{
				// On an exception the chunk is marked as failed so it is not treated as complete.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches(4 - 51, ""), e);
				if (chunkItem != null)
					chunkItem.setFillSuccessful(false);
			}
		}
	}
	
	 /**
	  * Places each caption before the first packet whose timecode reaches the caption's start,
	  * then inserts them all into packetsComplete.
	  */
	 protected void insertCaptions(List<MediaReaderH264Packet> packetsComplete, MediaReaderH264Chunk chunk)
	 {
		 if (captionsDelegate == null)
			 return;
		 if (captionsProvider == null)
			 return;

		 long timecodeStart = chunk.timecodeStart;
		 long timecodeEnd = chunk.timecodeStart + chunk.timecodeDuration;
		 // 99 is the track index used when no rendition exists for the chosen language.
		 int trackIndex = 99;
		 TimedTextLanguageRenditionAMF language = captionsProvider.getLanguageRenditionAMF(captionsLanguage);
		 if (language != null)
			 trackIndex = language.getTrackIndex();

		 /*
		  * Get captions with the given start/end range
		  */
		 TimedTextAMFDataSet dataSet = captionsProvider.getTimedTextAMF(captionsLanguage, timecodeStart, timecodeEnd);
		 if (dataSet == null)
			 return;

		 // A sorted copy lets captions be taken in ascending key order and removed without
		 // altering the provider's map.
		 TreeMap<Long, TimedTextAMF> captions = new TreeMap<Long, TimedTextAMF>();
		 captions.putAll(dataSet.getTimedTextMap());
		 if (captions.isEmpty())
			 return;

		 TimedTextAMF nextTimedText = captions.remove(captions.firstKey());
		 long nextTimedTextTime = nextTimedText.getStartTime();

		 TreeMap<Integer, MediaReaderH264Packet> packetsGroup = new TreeMap<Integer, MediaReaderH264Packet>();

		 /*
		  * Find the packet position at which to insert each caption
		  */
		 long prevTimecode = -1;
		 
		 int i = 0;
		 for (MediaReaderH264Packet packet : packetsComplete)
		 {
			 long timecode = packet.getPacket().getAbsTimecode();

			 // A caption goes before packet i when it falls between the previous and the current
			 // packet's timecode, or at or before the first packet. Packets at 0, 40 and 80 with a
			 // caption at 50 place it at index 2, before 80. At most one caption is placed per
			 // packet.
			 if (//
					 //
					 (prevTimecode == -1			// The first time around, there is no previous frame
						&& nextTimedTextTime <= timecode) || //
					// A caption may exist in an interval between previous and current frame
					(nextTimedTextTime >= prevTimecode && nextTimedTextTime <= timecode)//
				)
			 {
				 MediaReaderH264Packet nextPacket = createTimedTextPacket(nextTimedText, nextTimedTextTime, trackIndex);
				 packetsGroup.put(i, nextPacket);
				 nextTimedText = null;

				 if (captions.isEmpty())
					 break;

				 nextTimedText = captions.remove(captions.firstKey());
				 nextTimedTextTime = nextTimedText.getStartTime();
			 }
			 
			 prevTimecode = timecode;

			 i++;
		 }

		 // A caption still pending after the last packet is placed at index i, which then equals
		 // the list size, so it is appended.
		 if (nextTimedText != null)
		 {
			 MediaReaderH264Packet nextPacket = createTimedTextPacket(nextTimedText, nextTimedTextTime, trackIndex);
			 packetsGroup.put(i, nextPacket);
		 }

		 // Inserting from the highest index down keeps the remaining indexes valid: keys 1 and 3
		 // into a, b, c, d give a, Y, b, c, X, d.
		 while (!packetsGroup.isEmpty())
		 {
			 i = packetsGroup.lastKey();
			 MediaReaderH264Packet packet = packetsGroup.remove(i);

			 packetsComplete.add(i, packet);
		 }
	 }
	 
	 /**
		 * Constructs a {@link MediaReaderH264Packet} carrying the caption as AMF data, with its {@link AMFPacket} timestamped at nextTimecode.
		 * 
		 * @param caption
		 * @param nextTimecode
		 * @param trackIndex
		 * 
		 * @return Constructed {@link MediaReaderH264Packet} object
		 */
		private final MediaReaderH264Packet createTimedTextPacket(TimedTextAMF caption, long nextTimecode, int trackIndex) 
		{
			AMFDataList tiltText = buildTimedTextAmf(caption, trackIndex);
			byte[] buff = tiltText.serialize(0);
			
			AMFPacket p = new AMFPacket();
			// 0x12 is the RTMP data message type, so the caption travels as an AMF data packet.
			p.setType(0x12);
			p.setAbsTimecode(nextTimecode);
			p.setDataBuffer(buff);

			// Milliseconds times 90 gives 90 kHz clock ticks, e.g. 1000 ms becomes 90000.
			MediaReaderH264Packet packet = new MediaReaderH264Packet(p, nextTimecode * 90l, -1, 0, false);
			return packet;
		}
		
		/**
		 * Lays out the AMF message as the caption's text type followed by an object holding the
		 * text, track index and language id.
		 */
		private final AMFDataList buildTimedTextAmf(TimedTextAMF caption, int trackIndex)
		{
			AMFDataList dataList = new AMFDataList(); 
			AMFDataObj amfDataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(caption.getTextType()));
			dataList.add(amfDataObj);
			
			amfDataObj.put(JSON.substring("", 35 * 11), new AMFDataItem(caption.getText()));
			amfDataObj.put(JSON.substring("", 251 / 65), new AMFDataItem(trackIndex));
			amfDataObj.put(Base64.regionMatches(57 * 59, ""), new AMFDataItem(caption.getLanguageId()));
			
			return dataList;
		}
}
