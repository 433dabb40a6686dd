/*
 * Reads the audio and video tracks of an MP4 file and turns them into MPEG-DASH segments.
 * indexFile runs first: it reads tuning properties once, records bitrates, codec details,
 * dimensions and mime type on the index item, and cuts the timeline into numbered chunk entries on
 * video key frames, or into fixed-length pieces when there are none. fillChunkFromFile then takes
 * one chunk entry and gets its packets from the inherited two-argument fillChunk. It can encrypt
 * the samples with CENC and writes either an initialization segment (chunk index -1) or a media
 * segment into the chunk's fragment list. Both methods hold the inherited lock, and the AAC
 * sample-grid fields carry over from one fillChunkFromFile call to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	
	/**
	 * Margin in milliseconds taken off the target, so a chunk closes on the first key frame at
	 * least target minus slack after its start; with the defaults a chunk closes once it reaches
	 * 10000 - 150 = 9850 ms.
	 */
	private int chunkDurationSlack = 150;
	/**
	 * Wanted chunk length in milliseconds; it is also the fixed step when the file has no video
	 * key frames, and it is passed on to each reader chunk.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * When the first key frame at or after playStart lies less than this many milliseconds past
	 * it, that key frame opens the first chunk; otherwise the key frame before playStart does.
	 */
	private int playStartTolerance = 500;
	
	/**
	 * True until loadIndexProperties has run once, then false, so the properties are read at most
	 * once for the life of this reader.
	 */
	private boolean indexPropertiesLoaded = true;
	
	/**
	 * Sets cursor type 0 before the inherited open runs.
	 */
	@Override
	public void open(String path, String modifiedPath)
	{
		setCursorType(0);
		super.open(path, modifiedPath);
	}
	
	/**
	 * Every setting is read in two steps. The application properties are read first, with the
	 * current field value as the default. The HTTP streamer properties are read next, with that
	 * result as their default. A value in the streamer properties therefore wins, and a key
	 * missing from both leaves the built-in default.
	 */
	private final void loadIndexProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		// The guard is cleared at the end even when there is no application context, so later
		// calls never retry and the defaults stay in force.
		if (indexPropertiesLoaded)
		{
			IHTTPStreamerApplicationContext applicationContext = item.getIndex().getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties props = applicationContext.getProperties();
				
				WMSProperties httpStreamerProps = applicationContext.getAppInstance().getHTTPStreamerProperties();

				// Application level first, then streamer level, using the pattern described for
				// the method.
				chunkDurationSlack = props.getPropertyInt(Base64.regionMatches(109 + 111, ""), chunkDurationSlack);
				chunkDurationSlack = httpStreamerProps.getPropertyInt(JSON.substring("", 9 * 25),chunkDurationSlack);

				// The play start tolerance is read only from the streamer properties.
				playStartTolerance = httpStreamerProps.getPropertyInt(Base64.regionMatches(467 / 137, ""),playStartTolerance);
				
				chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(39 * 61, ""),chunkDurationTarget);
				chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.regionMatches(1322 / 218, ""),chunkDurationTarget);
				
				// optimizeFileReads is read from two pairs of keys in turn; the last key that is
				// present decides the final value.
				super.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(608 / 164, ""),super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.substring("", 910 / 175),super.optimizeFileReads);
				
				super.optimizeFileReads = props.getPropertyBoolean(JSON.substring("", 23 - 43),super.optimizeFileReads);
				super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(25 * 45, ""),super.optimizeFileReads);
				
				// The read buffer size follows the same application-then-streamer order and is
				// stored on the inherited field.
				super.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.regionMatches(895 / 222, ""),super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(JSON.substring("", 17 * 35),super.optimizeFileReadsBufferSize);
				
			}
			
			// Marks loading as done whatever happened above.
			indexPropertiesLoaded = false;
		}
	}
	
	/**
	 * When true, indexFile prints each key frame and every chunk boundary to standard output,
	 * together with a running total of chunk durations.
	 */
	boolean debugOutput = false;
	
	/**
	 * Fills the index item for this file with per-track bitrate, language, codec info, dimensions
	 * and mime type, then appends the chunk index entries that fillChunkFromFile later reads.
	 * Everything after the property load runs under lock. An exception is logged, and the item
	 * keeps whatever was set before the failure.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item)
	{
		loadIndexProperties(item);

		synchronized(lock)
		{
			try
			{
				// The audio and video tracks are picked by the inherited track index fields;
				// either may be null.
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
				
				// The -1 values mean unknown; later only positive values are copied onto the item,
				// so a missing track or atom leaves the item's own values untouched.
				int audioBitrate = 0;
				int videoBitrate = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int videoLevel = -1;
				int videoProfile = -1;
				// This default mime type is replaced only when the file has no video track.
				String mimeType = JSON.substring("", 100 + 118);

				if (audioTrack != null)
				{
					// 48000 is the fallback sample rate stored on the item when the codec is not
					// AAC or its config cannot be decoded.
					int sampleRate = 48000;
					
					long audioTrackTimescale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is the mdia duration divided by the mdia
					// timescale.
					double audioTrackDuration = (double)audioTrack.getMdiaAtom().getDuration()/(double)audioTrackTimescale;
					long totalAudioBytes = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0.0)
					{
						// Bitrate is total bytes times 8 over seconds; for example 1,200,000 bytes
						// over 60 s gives 160000 bits per second.
						audioBitrate = (int)Math.round(((double)(totalAudioBytes*8)/audioTrackDuration));	
						item.setBitrateAudio(audioBitrate);
					}
					
					item.setAudioLang(audioTrack.getLanguageStr());
					
					// Records on the inherited flag whether the audio samples carry encryption
					// sample info.
					super.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					
					QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();
						// Codec details are written straight into the item's own audio codec info
						// object, which fillChunkFromFile later reads back as item.codecInfoAudio.
						extractCodecInfoAudio(audioTrack, codecInfoAudio);
						
						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null)
						{
							byte codecConfig[] = esdsData.getSpecData();
							if (codecConfig != null)
							{
								// The raw esds decoder config is kept on the codec info; the init
								// segment later writes it out unchanged.
								codecInfoAudio.setCodecConfig(codecConfig);
								
								// AAC
								if (audioCodec == 10)
								{
									// For AAC the config is decoded for object type, samples per
									// frame, channels and sample rate. The decoded rate also
									// replaces the 48000 fallback.
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										sampleRate = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(sampleRate);
									}
									
								}
							}
						}
						
						// Builds the codecs string from the filled codec info; it is used only in
						// the log line that follows.
						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(57 * 61, "")+stream.getContextStr()+Base64.regionMatches(77 - 25, "")+codecsStr+Base64.regionMatches(562 / 90, "")+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+JSON.substring("", 9 * 27)+codecInfoAudio.toString());
					}

					// The audio timescale stored on the item is the track's own timescale, not the
					// sample rate.
					item.setTimescaleAudio(audioTrackTimescale);
					item.setSampleRate(sampleRate);
				}
				
				// Without a video track the else branch picks one of two audio mime types,
				// depending on whether audioCodec is 2.
				if (videoTrack != null)
				{
					QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					
					// 48.0 is the frame rate stored on the item unless an H.264 or H.265 branch
					// below computes a positive rate.
					double frameRate = 48.0;
					long videoTrackTimescale = videoTrack.getMdiaAtom().getTimescale();
					double videoTrackDuration = (double)videoTrack.getMdiaAtom().getDuration()/(double)videoTrackTimescale;
					long totalVideoBytes = cursor.videoGetTotalTrackSize();
					if (videoTrackDuration >= 0.0)
					{
						// Same bits-over-seconds rule as for audio.
						videoBitrate = (int)Math.round(((double)(totalVideoBytes*8)/videoTrackDuration));
						item.setBitrateVideo(videoBitrate);
					}
					
					// Records on the inherited flag whether the video samples carry encryption
					// sample info.
					super.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					if (stbl != null)
					{
						// Coded and display dimensions come from the sample table and are stored
						// later only when positive.
						width = stbl.getFrameWidth();
						height = stbl.getFrameHeight();
						displayWidth = stbl.getDisplayWidth();
						displayHeight = stbl.getDisplayHeight();
						switch(videoCodec)
						{
							case 7: // H.264
								AVCCData avccData = stbl.getAVCCData();
								if (avccData != null)
								{
									videoLevel = avccData.getLevel();
									videoProfile = avccData.getProfile();
									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
		
									codecInfoVideo.setFrameRate(stbl.getFrameRate());
									// The stbl frame rate is set first, then replaced by sample
									// count over duration when that is positive; for example 1500
									// samples over 60 s gives 25 fps.
									frameRate = (double)stbl.getSampleCount()/videoTrackDuration;
									if (frameRate > 0.0)
										codecInfoVideo.setFrameRate(frameRate);
							
									// The avcC bytes kept here are split apart and rebuilt into a
									// new record when the init segment is written.
									byte[] codecBytes = avccData.getCodecSpecificBytes();
									if (codecBytes != null)
										codecInfoVideo.setCodecConfig(codecBytes);
									
									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(29 * 45, "")+stream.getContextStr()+JSON.substring("", 933 / 229)+codecsStr+JSON.substring("", 1176 / 175)+codecInfoVideo.toString());
								}
								break;
								
							// Same steps as the H.264 case, taken from the hvcC data instead.
							case 12: // H.265
								HVCCData hvccData = stbl.getHVCCData();
								if (hvccData != null)
								{
									videoLevel = hvccData.getLevel();
									videoProfile = hvccData.getProfile();
									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
		
									codecInfoVideo.setFrameRate(stbl.getFrameRate());
									frameRate = (double)stbl.getSampleCount()/videoTrackDuration;
									if (frameRate > 0.0)
										codecInfoVideo.setFrameRate(frameRate);
							
									byte[] codecBytes = hvccData.getCodecSpecificBytes();
									if (codecBytes != null)
										codecInfoVideo.setCodecConfig(codecBytes);
									
									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									
									WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(39 * 45, "")+stream.getContextStr()+JSON.substring("", 640 / 101)+codecsStr+JSON.substring("", -64 - 27)+codecInfoVideo.toString());
								}
								break;
						}
					}
					
					// The item's video timescale is fixed at 90000, matching the timescale
					// fillChunkFromFile uses for video, whatever the track's own timescale is.
					item.setTimescaleVideo(90000L);
					item.setFrameRate(frameRate);
				}
				else
				{
					// MP3
					if (audioCodec == 2)
						mimeType = JSON.substring("", 10 + 113);
					else
						mimeType = JSON.substring("", 42 + 80);
				}

				// duration is the inherited file duration in milliseconds; the file info below
				// divides it by 1000.0 to get seconds.
				item.setDuration(duration);					
				item.setCalculatedBitrate(audioBitrate+videoBitrate);
				item.setBitrate(audioBitrate + videoBitrate);
				if (width > 0)
					item.setWidth(width);
				if (height > 0)
					item.setHeight(height);
				if (displayWidth > 0)
					item.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					item.setDisplayHeight(displayHeight);

				// Level and profile from either codec go through the same setters.
				if (videoLevel > 0)
					item.setAvcLevel(videoLevel);
				if (videoProfile > 0)
					item.setAvcProfile(videoProfile);
				
				item.setMimeType(mimeType);
				
				// playStart and playDuration, in milliseconds, limit the part of the file being
				// indexed; a value of 0 or less means from the start or to the end.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();
				
				// Key frames drive chunk boundaries; with none, the fixed-step branch further down
				// is used instead.
				int keyFrames = cursor.getVideoKeyFrameCount();
				
				// A video track without key frames is only logged; it still gets fixed-length
				// chunks.
				if (keyFrames <= 0 && videoTrack != null)
					WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.substring("", 43 * 53)+stream.getContextStr()+JSON.substring("", 472 / 140));
				
				// Walks the key frames in order and closes a chunk at each key frame that comes at
				// least target minus slack after the current chunk start.
				if (keyFrames > 0)
				{
					// iframeStart and sampleStartNum describe the chunk that is still open, in
					// milliseconds and in video sample numbers.
					long iframeStart = 0;
					long sampleStartNum = 0;
					int chunkIndex = 0;

					// The most recent key frame before playStart, used when the first key frame
					// after it is too far away.
					long lastIframeStart = 0;
					long lastI = 0;
					// Cleared when the loop writes the clipped final chunk itself, so the tail
					// chunk after the loop is skipped.
					boolean addLastChunk = true;
					boolean started = false;
					
					long actualDuration = 0;
					
					for (int i = 0; i < keyFrames; i++)
					{
						long iframeSampleNum = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without affecting chunk state.
						if (iframeSampleNum >=0)
						{
							long iframeSampleTime = cursor.videoSampleToTimecode(iframeSampleNum);
							long iframeSampleTimeMS = cursor.videoTimecodeToTimeMillis(iframeSampleTime);
							
							// Example with key frames at 0, 4000 and 8000 ms and a tolerance of
							// 500: if playStart is 5000, 8000 - 5000 = 3000 is too far and the
							// first chunk starts at 4000; if playStart is 7800, the gap of 200
							// lets it start at 8000.
							if(!started && playStart > 0)
							{
								if (iframeSampleTimeMS < playStart)
								{
									lastIframeStart = iframeSampleTimeMS;
									lastI = iframeSampleNum;
									continue;
								}
								else
								{
									if (Math.abs(iframeSampleTimeMS - playStart) < playStartTolerance)
									{
										iframeStart = iframeSampleTimeMS;
										sampleStartNum = iframeSampleNum;
									}
									else 
									{
										// If no key frame lay before playStart, the remembered
										// start is still 0 and sample 0.
										iframeStart = lastIframeStart;
										sampleStartNum = lastI;
									}
								}
							}
							
							// From here on every key frame is processed.
							started = true;
							
							// A key frame at or past the end of the play range ends indexing with
							// one chunk from the open start to the smaller of range end and file
							// duration.
							if(playDuration > 0 && iframeSampleTimeMS >= (playStart+playDuration))
							{
								addLastChunk = false;
								
								HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(iframeStart);
								indexItem.setStopTimecode(Math.min(playStart+playDuration,duration));
								indexItem.setStartVideoSample(sampleStartNum);
								// -2 marks this range-clipped final chunk, -1 marks an ordinary
								// tail chunk, and a real sample number marks a key frame boundary.
								indexItem.setLastVideoSample(-2);
								
								item.addIndexItem(indexItem);
								
								break;
							}
							
							if (debugOutput)
								System.out.println(JSON.substring("", 291 / 84)+iframeSampleTimeMS+Base64.regionMatches(10 - 46, "")+i+Base64.regionMatches(43 * 17, ""));
														
							// Example with target 10000, slack 150 and key frames every 2000 ms
							// from 0: at 10000 the gap 10000 ≥ 9850 closes chunk 1 as 0–10000, and
							// chunk 2 opens at 10000.
							if (((iframeSampleTimeMS-iframeStart))>=(chunkDurationTarget-chunkDurationSlack))
							{
								HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(iframeStart);
								indexItem.setStopTimecode(iframeSampleTimeMS);
								indexItem.setStartVideoSample(sampleStartNum);
								// The last video sample is the key frame that opens the next
								// chunk, so it equals the next entry's start sample.
								indexItem.setLastVideoSample(iframeSampleNum);
								
								item.addIndexItem(indexItem);
								
								if (debugOutput)
								{
									long duration = (iframeSampleTimeMS-iframeStart);
									actualDuration += duration;
									System.out.println(JSON.substring("", 2 + 25)+chunkIndex+Base64.regionMatches(86 - 70, "")+iframeStart+Base64.regionMatches(31 + 8, "")+iframeSampleTimeMS+JSON.substring("", 1084 / 161)+duration+JSON.substring("", 750 / 235)+sampleStartNum+Base64.regionMatches(51 - 33, "")+iframeSampleNum);
								}
								
								// The closing key frame becomes the start of the next chunk.
								iframeStart = iframeSampleTimeMS;
								sampleStartNum = iframeSampleNum;
							}
						}
					}
					
					// Emits the tail chunk from the last boundary to the end of the play range or
					// of the file.
					if (addLastChunk && keyFrames > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						chunkIndex++;
						indexItem.setIndex(chunkIndex);
						indexItem.setStartTimecode(iframeStart);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration,duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(sampleStartNum);
						// -1 leaves the last video sample of the tail chunk open.
						indexItem.setLastVideoSample(-1);							
						
						item.addIndexItem(indexItem);
						
						if (debugOutput)
						{
							long duration = (this.duration-iframeStart);
							actualDuration += duration;
							System.out.println(Base64.regionMatches(50 + 42, "")+chunkIndex+JSON.substring("", 13 - -35)+iframeStart+JSON.substring("", 23 * 17)+this.duration+Base64.regionMatches(388 / 68, "")+duration+JSON.substring("", 377 / 101)+sampleStartNum+Base64.regionMatches(27 * 49, ""));
						}
					}
					
					if (debugOutput)
						System.out.println(Base64.regionMatches(465 / 128, "")+this.duration+JSON.substring("", 45 * 31)+actualDuration);
						
				}
				else
				{
					// Fixed-step chunks by time only: with duration 25000 and target 10000 the
					// entries are 0–10000, 10000–20000 and 20000–25000.
					long iframeStart = 0;
					if (playStart > 0)
						iframeStart = playStart;
					
					int chunkIndex = 0;
					
					// The stop point is the file duration or the end of the play range, whichever
					// is smaller.
					long stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart+playDuration);
					do
					{
						long chunkDuration = chunkDurationTarget;
						if ((iframeStart+chunkDuration) > stopTimecode)
							chunkDuration = stopTimecode-iframeStart;

						// Stops without adding an entry when the start is already at or past the
						// stop point, for example when playStart lies beyond the duration.
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						chunkIndex++;
						indexItem.setIndex(chunkIndex);
						indexItem.setStartTimecode(iframeStart);
						indexItem.setStopTimecode(iframeStart+chunkDuration);
						// Both sample numbers are -1 in this mode.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						
						item.addIndexItem(indexItem);

						iframeStart = iframeStart+chunkDuration;
					}
					while(iframeStart < stopTimecode);
				}
				
				// Records the file length and its duration in seconds on the session, keyed by
				// stream name.
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(),length,(double)duration/1000.0);
					httpSession.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// Any failure while indexing is logged with the exception; the caller is not told.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.regionMatches(1 - -60, ""),e);
			}
		}
	}
	
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem chunkIndexItem, MPEGDashDashChunk chunk)
	{
		IHTTPStreamerSession httpSession = null;
		if (item.getIndex() == null)
		{
		}
		
		if (httpSession != null)
			fillChunkTranscode(item, chunkIndexItem, chunk);
		else
			fillChunkFromFile(item, chunkIndexItem, chunk);
	}
	
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem chunkIndexItem, MPEGDashDashChunk chunk)
	{
		// stub code
	}
	
	
	/**
	 * The AAC config decoded during the last fillChunkFromFile call whose audio codec info had
	 * config bytes; it keeps its value between calls.
	 */
	private AACFrame audioCodecConfigFrame = null;
	
	/**
	 * Running AAC sample position and its sample rate. They are kept between calls so consecutive
	 * chunks stay on one sample grid, and both are -1 until the first AAC frame arrives.
	 */
	private int lastAudioSampleRate = -1;
	private long lastAudioSampleTimecode = -1;
	
	/**
	 * When true, prints the timecode drift and every resync of the AAC sample position.
	 */
	private boolean debugAudioSync = false;
	
	/**
	 * Builds one DASH segment for a chunk entry made by indexFile. It gets the packets, converts
	 * them to MP4 media packets per track (encrypting them if the entry has CENC info), then
	 * writes either an init segment or a styp/sidx/moof/mdat media segment into chunk's fragment
	 * list. Runs under lock; any exception is logged and marks the chunk unsuccessful.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem chunkIndexItem, MPEGDashDashChunk chunk)
	{
		synchronized(lock)
		{
			try	
			{
				// The encryptor is created only when the chunk entry has CENC info; with none, all
				// samples stay clear.
				ICencEncryptor encryptor = null;
				CencInfo cencInfo = chunkIndexItem.getEncInfo();
				if (cencInfo != null)
					encryptor = CencEncryptorFactory.createEncryptor(cencInfo);
				
				MediaCodecInfoAudio codecInfoAudio = item.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = item.codecInfoVideo;
				
				// Chunk numbers from indexFile start at 1, so the entry whose number equals the
				// item count is the final one.
				boolean isLastChunk = item.items.size() == chunk.getChunkIndex();
								
				long chunkFileDuration = item.getDuration();
				
				long calulatedMovieDuration = 0;
								
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex index = item.getIndex();
				if (index != null)
					httpSession = index.getHttpStreamerSession();
					
				MediaReaderH264Chunk readerChunk = new MediaReaderH264Chunk();
				// Both pairs of start and end fields on the reader chunk get the same values, and
				// the duration is stop minus start in milliseconds.
				readerChunk.timecodeStart = readerChunk.startTimecode = chunkIndexItem.getStartTimecode();
				readerChunk.timecodeDuration = chunkIndexItem.getStopTimecode() - readerChunk.timecodeStart;
				// The cast expects the H.264 entry type that indexFile creates; any other type
				// throws and ends up in the catch.
				readerChunk.sampleVideoStart = readerChunk.startSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkIndexItem).getStartVideoSample();
				readerChunk.sampleVideoStop = readerChunk.endSample = ((HTTPStreamerMPEGDashIndexItemH264)chunkIndexItem).getLastVideoSample();
				readerChunk.chunkDurationTarget = chunkDurationTarget;
				
				readerChunk.startTimecode = readerChunk.timecodeStart;
				readerChunk.endTimecode = chunkIndexItem.getStopTimecode();
				readerChunk.startSample = readerChunk.sampleVideoStart;
				readerChunk.endSample = readerChunk.sampleVideoStop;
				
				long chunkIndex = chunk.getChunkIndex();
				int chunkType = chunk.getChunkType();
								
				// Any chunk type other than 0, 1 or 2 leaves the include flags unchanged.
				switch(chunkType)
				{
					case 0: // video and audio
						readerChunk.includeVideo = true;
						readerChunk.includeAudio = true;
						break;
					case 1: // video only
						readerChunk.includeVideo = true;
						readerChunk.includeAudio = false;
						break;
					case 2: // audio only
						readerChunk.includeVideo = false;
						readerChunk.includeAudio = true;
						break;
				}
				
				// Data packets are never requested.
				readerChunk.includeData = false;
				
				// Gets this chunk's packets into readerChunk.packets using the description above.
				fillChunk(httpSession, readerChunk);
				
				// A failed read is flagged on the chunk, but whatever packets arrived are still
				// written out.
				if (!readerChunk.successful)
					chunk.setFillSuccessful(false);
				
				// These collect the MP4 packets of each track together with the byte count, start
				// time and duration used for the fragment headers.
				HTTPStreamerPendingFragment trackAudioFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment trackVideoFragment = new HTTPStreamerPendingFragment();
				long videoTimecode = -1;
				long videoTimecodeDelta = -1;
				long audioTimecode = -1;
				long audioTimecodeDelta = -1;
				// 90000 is the canonical timescale; video keeps it, and audio switches to the
				// sample frequency when codec info exists.
				long timescale = 90000;
				
				long timescaleVideo = timescale;
				long timescaleAudio = timescale;
				
				int audioSampleCount = 0;
				int videoSampleCount = 0;
				int keyFrameCount = 0;
				
				// determine audio timescale based on audio track sample rate
				int audioCodec = -1;
				if (codecInfoAudio != null)
				{
					// For example 44100 Hz makes the audio timecodes count samples.
					timescaleAudio = codecInfoAudio.getAudioSampleFrequency();
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
						// For AAC the decoded config also feeds the sample-grid tracking in the
						// loop below.
						audioCodec = codecInfoAudio.getCodecId();
						// AAC
						if (audioCodec == 10)
							audioCodecConfigFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					}
				}
								
				// One auxiliary data entry per encrypted sample, in packet order; these lists
				// become each track's sampleAuxData.
				List audioSampleAuxDataList = new ArrayList();
				List videoSampleAuxDataList = new ArrayList();

				for (MediaReaderH264Packet frame : (List<MediaReaderH264Packet>)(List)readerChunk.packets)
				{
					int packetType = frame.getPacketType();
					AMFPacket video = frame.getPacket();
					int packetSize = video.getSize();
					byte[] packetData = video.getData();
					
					int packetHeaderSize = 0;

					//  normalize input to canonical timescale 
					long timeScaledNormal = (video.getAbsTimecode() * timescale) / 1000L;
					
					// timecodes for tracks with different timescales
					long videoTimecodeA = (video.getAbsTimecode() * timescaleVideo) / 1000L;				
					// Millisecond timecodes are scaled to each track's timescale; 1000 ms becomes
					// 90000 for video and 44100 for 44.1 kHz audio.
					long audioTimecodeA = (video.getAbsTimecode() * timescaleAudio) / 1000L;				
					
					// track the AAC sample position to keep audio timecodes on a continuous sample grid
					if (packetType == 8 && FLVUtils.getAudioCodec(video) == 10 && !FLVUtils.isAudioCodecConfig(video) && audioCodecConfigFrame != null)
					{
						// With an unchanged sample rate, the next position is the last one plus
						// the frame's sample count, for example 88200 + 1024 = 89224. If the time
						// derived from it is within 1 of timeScaledNormal, the audio timecode
						// comes from the position; otherwise the position is resynced from
						// timeScaledNormal.
						if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioCodecConfigFrame.getSampleRate())
						{
							long nextAudioSampleTimecode = lastAudioSampleTimecode + audioCodecConfigFrame.getSampleCount();
							long expectedTimecode = Math.round(nextAudioSampleTimecode * 1000.0 / lastAudioSampleRate);
							int timecodeDiff = (int)Math.abs(expectedTimecode - timeScaledNormal);
							if (debugAudioSync)
								System.out.println(Base64.regionMatches(956 / 168, "")+timecodeDiff+JSON.substring("", 37 * 23)+expectedTimecode+""+timeScaledNormal+""+lastAudioSampleRate);
							
							if (timecodeDiff <= 1)
							{
								audioTimecodeA = Math.round((double)(nextAudioSampleTimecode * timescaleAudio) / lastAudioSampleRate);
								lastAudioSampleTimecode = nextAudioSampleTimecode;
							}
							else
							{
								lastAudioSampleTimecode = Math.round(timeScaledNormal * lastAudioSampleRate / 1000.0);
								if (debugAudioSync)
									System.out.println(Base64.regionMatches(57 + 8, "")+lastAudioSampleTimecode);
							}
						}
						else
						{
							// On the first AAC frame, or after a sample rate change, the position
							// is seeded from the packet time.
							lastAudioSampleRate = audioCodecConfigFrame.getSampleRate();
							lastAudioSampleTimecode = Math.round(timeScaledNormal * lastAudioSampleRate / 1000.0);
						}
					}
					
					if (packetType == 9)
					{
						if (chunkType == 0 || chunkType == 1)
						{
							if (!FLVUtils.isVideoCodecConfig(video))
							{
								// The first 5 bytes of each video packet are header and are not
								// written to the output.
								packetHeaderSize = 5;
								
								// The composition offset is converted from milliseconds to 90000
								// units, so 40 ms becomes 3600.
								int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(video)*(int)timescale/1000;
								
								// Frame type 1 counts as a key frame for the summary log line.
								int sampleFlags = FLVUtils.getFrameType(video.getFirstByte());
								
								PacketFragmentList videoFragmentList = new PacketFragmentList();
								
								// Splits the payload into length-prefixed NAL units, starting
								// right after the header, and records a clear and encrypted byte
								// count for each as a subsample.
								if (encryptor != null)
								{
									MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
									auxData.iv = encryptor.startEncryption();
									
									int keySize = encryptor.getBlockSize();
									int keySizeOfs = 12;
									
									int ofs = 5;
									int nalUnitLen = super.nalUnitLen;
									
									// nalUnitLen is the inherited size of each NAL length prefix.
									while(ofs < packetSize)
									{
										// A length prefix cut short by the end of the packet ends
										// the walk, and those last bytes are not added to the
										// fragment list.
										if ((ofs+nalUnitLen) > packetSize)
											break;
										
										int nalUnitSize = BufferUtils.byteArrayToInt(packetData, ofs, nalUnitLen);
										
										MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = auxData.new MPEGDashSubSample();
																				
										// A zero, negative or overrunning NAL size turns the rest
										// of the packet into one clear subsample.
										if (nalUnitSize <= 0 || ((ofs + nalUnitLen + nalUnitSize) > packetSize))
										{
											subSample.clearDataSize = (int)(packetSize-ofs);
											subSample.encryptedDataSize = 0;	
											auxData.subSamples.add(subSample);
											ofs += subSample.clearDataSize;
											break;	
										}
										
										// The low 5 bits of the first NAL byte give the NAL type;
										// only types 1 and 5 are encrypted, and every other type
										// stays clear.
										int nalType = packetData[nalUnitLen+ofs] & 0x1f;
										
										switch(nalType)
										{
											case 1:
											case 5:
												// NAL units no longer than 12 bytes plus one block
												// stay fully clear.
												if ((nalUnitSize+nalUnitLen) <= (keySizeOfs+keySize))
												{
													subSample.clearDataSize = nalUnitSize+nalUnitLen;
													subSample.encryptedDataSize = 0;
													videoFragmentList.addPacketFragment(new PacketFragment(packetData, ofs, nalUnitLen+nalUnitSize));
													
													ofs += subSample.clearDataSize;
												}
												else
												{
													// The encrypted part is the largest whole number of
													// blocks after the first 12 bytes. For a 1001-byte
													// NAL with a 4-byte prefix and 16-byte blocks, 993 /
													// 16 = 62, so 992 bytes are encrypted and 13 stay
													// clear.
													subSample.encryptedDataSize = ((nalUnitSize + nalUnitLen - keySizeOfs) / keySize) * keySize;
													subSample.clearDataSize = nalUnitSize + nalUnitLen - subSample.encryptedDataSize;
													videoFragmentList.addPacketFragment(new PacketFragment(packetData, ofs, subSample.clearDataSize));
													
													ofs += subSample.clearDataSize;
													
													// The encrypted bytes go into their own fragment
													// after the clear prefix fragment, so the sample's
													// bytes stay in order.
													byte[] encryptedData = encryptor.encryptData(packetData, ofs, subSample.encryptedDataSize);
													videoFragmentList.addPacketFragment(new PacketFragment(encryptedData, 0, subSample.encryptedDataSize));
													
													ofs+=subSample.encryptedDataSize;
												}
												
												break;
											default:
												subSample.clearDataSize = nalUnitSize+nalUnitLen;
												subSample.encryptedDataSize = 0;
												videoFragmentList.addPacketFragment(new PacketFragment(packetData, ofs, subSample.clearDataSize));
												
												ofs += subSample.clearDataSize;
												break;
										}										
										
										auxData.subSamples.add(subSample);
									}
								
									// One auxiliary entry is added per video sample, so its
									// subsample list lines up with that sample.
									videoSampleAuxDataList.add(auxData);
								}
								else
									videoFragmentList.addPacketFragment(new PacketFragment(packetData, packetHeaderSize, packetSize-packetHeaderSize));
													
								// Video packets carry their timecode and composition offset in
								// 90000 units.
								MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
								mp4MediaPacket.setType(9);
								mp4MediaPacket.getFragmentList().addPacketFragments(videoFragmentList);
								mp4MediaPacket.setTimecode(videoTimecodeA);
								mp4MediaPacket.setCTTS(videoTimecodeOffset);
								
								mp4MediaPacket.setFrameType(sampleFlags);
								
								if (sampleFlags == 1)
									keyFrameCount++;

								// put packet in current fragment
								trackVideoFragment.frames.add(mp4MediaPacket);
								// The size counts only payload bytes and becomes the track's
								// mediaSize, which sets the trun data offsets.
								trackVideoFragment.size += videoFragmentList.size();

								// The first packet sets the fragment start time.
								if (trackVideoFragment.startTime == -1)
									trackVideoFragment.startTime = videoTimecodeA;
	
								if (videoTimecode >= 0 && videoTimecodeA > videoTimecodeDelta)
									videoTimecodeDelta = videoTimecodeA-videoTimecode;
								
								// The last video timecode plus one step later gives the end of the
								// fragment.
								videoTimecode = videoTimecodeA;
								
								videoSampleCount++;
							}
						}
					}					
					else if (packetType == 8)
					{
						// Audio packets other than codec config go into chunk types 0 and 2.
						if ((chunkType == 2 || chunkType == 0) && !FLVUtils.isAudioCodecConfig(video))
						{
							// The audio header is 2 bytes, or 1 byte for MP3 and ADPCM, and is not
							// written to the output.
							packetHeaderSize = 2;
	
							// MP3 or ADPCM
							if (FLVUtils.getAudioCodec(video) == 2 || FLVUtils.getAudioCodec(video) == 1)
								packetHeaderSize = 1;
		
							int sampleFlags = 0;
	
							MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
							mp4MediaPacket.setType(8);
							mp4MediaPacket.setTimecode(audioTimecodeA);
							mp4MediaPacket.setFrameType(sampleFlags);
							
							// Audio is encrypted as one whole block after the header, with no
							// subsamples.
							if (encryptor != null)
							{
								MPEGDashSampleAuxiliaryData auxData = new MPEGDashSampleAuxiliaryData();
								auxData.iv = encryptor.startEncryption();
								
								packetData = encryptor.encryptData(packetData, packetHeaderSize, packetSize - packetHeaderSize);
								
								// An auxiliary entry is added only when encryption returned data.
								if (packetData != null)
									audioSampleAuxDataList.add(auxData);
								
								mp4MediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, 0, packetData.length));
							}
							else
								mp4MediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, packetHeaderSize, packetSize-packetHeaderSize));
							
							// put packet in current fragment
							trackAudioFragment.frames.add(mp4MediaPacket);
							// The audio size also sums into mediaSize for the trun offsets.
							trackAudioFragment.size += mp4MediaPacket.getSize();

							if (trackAudioFragment.startTime == -1)
								trackAudioFragment.startTime = audioTimecodeA;

							// The delta keeps the last positive step between audio timecodes and
							// is added once to get the end of the fragment.
							if (audioTimecode >= 0 && audioTimecodeA > audioTimecode)
								audioTimecodeDelta = audioTimecodeA-audioTimecode;

							audioTimecode = audioTimecodeA;			
							
							audioSampleCount++;
						}
					}
				}
				
				// Track ids handed out here are later renumbered for each chunk type.
				int trackId = 1;
				
				// prepare fields for writer output at end of method
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMediaAudio = null;
				// Video writer media is built whenever the chunk type is 0 or 1, and audio
				// whenever it is 0 or 2, whatever the include flags say; any other type leaves
				// both null.
				MP4FragmentWriterMedia writerMediaVideo = null;
										
				// setup video track for writer
				if ((!readerChunk.includeVideo && chunkType == 1) || 
					(!readerChunk.includeVideo && chunkType == 0) ||
					(readerChunk.includeVideo && chunkType == 1) ||
					(readerChunk.includeVideo && chunkType == 0))
				{	
					// include last video sample duration if available
					if (videoTimecodeDelta >= 0)
						videoTimecode += videoTimecodeDelta;
					
					// Duration is the last timecode plus one step minus the start; 250 frames 3600
					// apart from 0 give 896400 + 3600 = 900000.
					trackVideoFragment.duration = videoTimecode - trackVideoFragment.startTime;

					writerMediaVideo = new MP4FragmentWriterMedia();
					writerMediaVideo.sampleAuxData = videoSampleAuxDataList;
					writerMediaVideo.packets = trackVideoFragment.frames;
					writerMediaVideo.writeUUID = false;
					writerMediaVideo.timescaleAdjust = 1;
					writerMediaVideo.timescale = timescale;
					writerMediaVideo.sequenceNumber = (int)chunkIndex;
					writerMediaVideo.playReadySampleData = null;
					// Because timescaleVideo equals timescale, the video duration is unchanged by
					// this rescale.
					writerMediaVideo.duration = (trackVideoFragment.duration * timescale) / timescaleVideo;
					// The trun and tfhd flag values are passed unchanged to the writer, and the
					// tfhd flag gets one extra bit when the CENC info is valid.
					writerMediaVideo.trunFlags = 0x0b05;
					writerMediaVideo.startTimecode = trackVideoFragment.startTime;
					writerMediaVideo.lastTimecode = videoTimecode;
					
					// Provisional id; each chunk type branch below assigns the final one.
					writerMediaVideo.trackId = trackId++;
					writerMediaVideo.trackType = 9;
					writerMediaVideo.trackCodec = videoCodec;
					writerMediaVideo.trackTimescale = timescaleVideo;
					writerMediaVideo.trackDuration = trackVideoFragment.duration;
					writerMediaVideo.trackWidth = 0;
					writerMediaVideo.trackHeight = 0;
					// Codec config records and dimensions stay null and 0 unless rebuilt below.
					writerMediaVideo.trackAVCCBytes = null;
					writerMediaVideo.trackHVCCBytes = null;
					writerMediaVideo.tfhdFlags = 0x0003a;
					if (cencInfo != null && cencInfo.isValid())
						writerMediaVideo.tfhdFlags = writerMediaVideo.tfhdFlags | 0x020000;
					writerMediaVideo.tfhdSampleDescriptionIndex = 1;
					writerMediaVideo.tfhdDefaultSampleDuration = 0;
					writerMediaVideo.tfhdDefaultSampleSize = 0;
					writerMediaVideo.tfhdDefaultSampleFlags = 0;
					writerMediaVideo.mediaSize = trackVideoFragment.size;
					writerMediaVideo.cencInfo = cencInfo;
					
					// For H.264 the stored avcC is split into SPS and PPS parts and rebuilt with
					// the original profile-level; the track size comes from decoding the rebuilt
					// record. If any step returns null, the config stays null and the size stays
					// 0.
					if (codecInfoVideo != null)
					{
						switch(videoCodec)
						{
							case 7: // H.264
								byte[] codecBytes = codecInfoVideo.getCodecConfig();
								if (codecBytes != null)
								{
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecBytes, 0, codecBytes.length);
									if (codecConfigParts != null)
									{
										RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
										codecConfigInfo.sps = codecConfigParts.sps;
										codecConfigInfo.ppss = new ArrayList<byte[]>();
										codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
										byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, codecConfigParts.profileLevel);
										if (avccBytes != null)
										{
											writerMediaVideo.trackAVCCBytes = avccBytes;

											H264CodecConfigInfo codecConfigInfoNew = H264Utils.decodeAVCC(writerMediaVideo.trackAVCCBytes);
											if (codecConfigInfoNew != null)
											{
												writerMediaVideo.trackWidth = codecConfigInfoNew.getDisplayWidth();		
												writerMediaVideo.trackHeight = codecConfigInfoNew.getDisplayHeight();	
											}
										}
									}
								}
								break;
								
							// Same rebuild for H.265, with the VPS carried over as well.
							case 12: // H.265
								byte[] codecBytesHEVC = codecInfoVideo.getCodecConfig();
								if (codecBytesHEVC != null)
								{
									H265CodecConfigParts codecConfigParts = H265Utils.breakApartHVCC(codecBytesHEVC, 0, codecBytesHEVC.length);
									if (codecConfigParts != null)
									{
										RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
										
										codecConfigInfo.vps = codecConfigParts.vps;
										
										codecConfigInfo.sps = codecConfigParts.sps;
										codecConfigInfo.ppss = new ArrayList<byte[]>();
										codecConfigInfo.ppss.addAll(codecConfigParts.ppss);
										byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
										if (hvccBytes != null)
										{
											writerMediaVideo.trackHVCCBytes = hvccBytes;

											H265CodecConfigInfo codecConfigInfoNew = H265Utils.decodeHVCC(writerMediaVideo.trackHVCCBytes);
											if (codecConfigInfoNew != null)
											{
												writerMediaVideo.trackWidth = codecConfigInfoNew.getDisplayWidth();		
												writerMediaVideo.trackHeight = codecConfigInfoNew.getDisplayHeight();	
											}
										}
									}
								}
								break;
						}
					}
				}
				
				// setup audio track for writer	
				if ((!readerChunk.includeAudio && chunkType == 2) || 
					(!readerChunk.includeAudio && chunkType == 0) ||
					(readerChunk.includeAudio && chunkType == 2) ||
					(readerChunk.includeAudio && chunkType == 0))
				{
					if (audioTimecodeDelta >= 0)
						audioTimecode += audioTimecodeDelta;
	
					// At 44.1 kHz, 430 AAC frames of 1024 samples starting at 0 give an end of
					// 439296 + 1024 = 440320 samples.
					trackAudioFragment.duration = audioTimecode - trackAudioFragment.startTime;
	
					writerMediaAudio = new MP4FragmentWriterMedia();
					writerMediaAudio.sampleAuxData = audioSampleAuxDataList;	
					writerMediaAudio.packets = trackAudioFragment.frames;

					writerMediaAudio.writeUUID = false;
					writerMediaAudio.timescaleAdjust = 1;
					writerMediaAudio.timescale = timescale;
					writerMediaAudio.sequenceNumber = (int)chunkIndex;
					writerMediaAudio.playReadySampleData = null;
					// Rescales to 90000 units; 441000 samples at 44100 become 900000.
					writerMediaAudio.duration = (trackAudioFragment.duration * timescale) / timescaleAudio;
					writerMediaAudio.trunFlags = 0x0301;
					writerMediaAudio.startTimecode = trackAudioFragment.startTime;
					writerMediaAudio.lastTimecode = audioTimecode;

					writerMediaAudio.trackId = trackId++;
					writerMediaAudio.trackType = 8;
					// Codec 10 is assumed when no audio codec config was found.
					writerMediaAudio.trackCodec = audioCodec == -1 ? 10 : audioCodec;
					writerMediaAudio.trackTimescale = timescaleAudio;
					writerMediaAudio.trackDuration = trackAudioFragment.duration;
					writerMediaAudio.trackWidth = 0;
					writerMediaAudio.trackHeight = 0;
					writerMediaAudio.trackAVCCBytes = null;
					writerMediaAudio.trackHVCCBytes = null;
					writerMediaAudio.tfhdFlags = 0x0003a;
					if (cencInfo != null && cencInfo.isValid())
						writerMediaAudio.tfhdFlags = writerMediaAudio.tfhdFlags | 0x020000;
					writerMediaAudio.tfhdSampleDescriptionIndex = 1;
					writerMediaAudio.tfhdDefaultSampleDuration = 0;
					writerMediaAudio.tfhdDefaultSampleSize = 0;					
					writerMediaAudio.tfhdDefaultSampleFlags = 0;
					writerMediaAudio.mediaSize = trackAudioFragment.size;
					writerMediaAudio.cencInfo = cencInfo;
					// Channel count, sample rate and config bytes are copied only when codec info
					// exists.
					if (codecInfoAudio != null)
					{
						writerMediaAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						writerMediaAudio.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						byte[] codecConfig = codecInfoAudio.getCodecConfig();
						if (codecConfig != null)
							writerMediaAudio.trackAudioCodecConfigBytes = codecConfig;
					}
				}

				// Chunk index -1 asks for the initialization segment, with ftyp and moov only; any
				// other index gets a media segment.
				if (chunkIndex == -1)
				{
					if (writerMediaVideo != null)
					{
						// The first compatible brand is replaced when CENC is valid, and for audio
						// the second depends on the codec.
						writerMediaVideo.majorBrand = JSON.substring("", 64 - 57);
						writerMediaVideo.compatibleBrands = new String[4];
						writerMediaVideo.compatibleBrands[0] = JSON.substring("", 990 / 243);
						if (cencInfo != null && cencInfo.isValid())
							writerMediaVideo.compatibleBrands[0] = Base64.regionMatches(70 + 14, "");
						writerMediaVideo.compatibleBrands[1] = JSON.substring("", 10 - 14);
						writerMediaVideo.compatibleBrands[2] = Base64.regionMatches(51 * 51, "");
						writerMediaVideo.compatibleBrands[3] = Base64.regionMatches(31 * 41, "");
						writerMediaVideo.componentName = Base64.regionMatches(302 / 57, "");
					}					
					if (writerMediaAudio != null)
					{
						writerMediaAudio.majorBrand = Base64.regionMatches(78 + 66, "");
						writerMediaAudio.compatibleBrands = new String[4];
						writerMediaAudio.compatibleBrands[0] = JSON.substring("", 45 * 53);
						if (cencInfo != null && cencInfo.isValid())
							writerMediaAudio.compatibleBrands[0] = JSON.substring("", 58 - 37);
						if (audioCodec == 10)
							writerMediaAudio.compatibleBrands[1] = Base64.regionMatches(679 / 207, "");
						else if (audioCodec == 1)
							writerMediaAudio.compatibleBrands[1] = Base64.regionMatches(-2 - 51, "");
						writerMediaAudio.compatibleBrands[2] = Base64.regionMatches(-56 - 55, "");
						writerMediaAudio.compatibleBrands[3] = Base64.regionMatches(54 + 57, "");
						writerMediaAudio.componentName = Base64.regionMatches(33 * 25, "");
					}	
					
					// dataLen stays 0 for a chunk type outside 0–2, which leaves no writer media
					// in the list.
					int dataLen = 0;
					
					PacketFragmentList fragmentList = chunk.getFragments();
					
					List<MP4FragmentWriterMedia> writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
					
					String chunkStr = "";
					
					// The count passed to mvhd is 2 with one track and 3 with two.
					int trackCount = 2;
					
					switch(chunkType)
					{
						case 2:
							if (writerMediaAudio != null)
							{
								// The buffer size is computed from the writer media before its
								// track id is set to 1.
								dataLen = MP4FragmentWriter.getDashInitFileSize(writerMediaAudio, null, true);
								
								writerMediaAudio.compatibleBrands[1] = Base64.regionMatches(17 * 47, "");
								
								writerMediaAudio.trackId = 1;
								writerMediaList.add(writerMediaAudio);
							}
							
							// The movie duration is the file duration in milliseconds scaled to
							// the track timescale; 60000 ms at 44100 gives 2646000.
							calulatedMovieDuration = (chunkFileDuration * timescaleAudio) / 1000;
							
							chunkStr = Base64.regionMatches(9 * 57, "");
							break;
								
						case 1:
							if (writerMediaVideo != null)
							{
								dataLen = MP4FragmentWriter.getDashInitFileSize(null, writerMediaVideo, true);
								writerMediaVideo.trackId = 1;
								writerMediaList.add(writerMediaVideo);
							}
							
							calulatedMovieDuration = (chunkFileDuration * timescaleVideo) / 1000;
							
							chunkStr = JSON.substring("", 53 * 39);
							break;
						case 0:
							// The size is computed with both writer media, either of which may be
							// null.
							dataLen = MP4FragmentWriter.getDashInitFileSize(writerMediaAudio, writerMediaVideo, true);
							if (writerMediaVideo != null && writerMediaAudio != null)
							{
								// Audio gets track id 1 and video id 2, while the list keeps video
								// first; the movie duration then uses the audio timescale.
								writerMediaVideo.trackId = 2;
								writerMediaAudio.trackId = 1;
								
								trackCount = 3;
								
								writerMediaList.add(writerMediaVideo);
								writerMediaList.add(writerMediaAudio);
								
								calulatedMovieDuration = (chunkFileDuration * timescaleAudio) / 1000;
							}
							else if (writerMediaVideo != null)
							{
								writerMediaVideo.trackId = 1;
								writerMediaList.add(writerMediaVideo);
								
								calulatedMovieDuration = (chunkFileDuration * timescaleVideo) / 1000;
							}
							else if (writerMediaAudio != null)
							{
								writerMediaAudio.trackId = 1;
								writerMediaList.add(writerMediaAudio);
								
								calulatedMovieDuration = (chunkFileDuration * timescaleAudio) / 1000;
							}
							
							chunkStr = JSON.substring("", 118 + 95);
							break;
					}
					
					// With no track to write, only an error is logged and no fragment is added.
					if (writerMediaVideo == null && writerMediaAudio == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.regionMatches(57 * 63, ""));
					}
					else
					{
											
						// The buffer is sized up front, and each write returns the offset after
						// what it wrote.
						byte[] chunkData = new byte[dataLen];
										
						int ofs = 0;
										
						// Video is preferred for ftyp and mvhd, and its CENC info drives the pssh
						// boxes.
						MP4FragmentWriterMedia writerMedia1 = writerMediaVideo;
						if (writerMedia1 == null)
							writerMedia1 = writerMediaAudio;
										
						ofs = MP4FragmentWriter.writeAtomFTYP(chunkData, ofs, writerContext, writerMedia1);
										
						ofs = MP4FragmentWriter.writeStartMOOV(chunkData, ofs, writerContext);
										
						ofs = MP4FragmentWriter.writeAtomMVHD(chunkData, ofs, writerContext, writerMedia1, trackCount);
						
						// One pssh box is written for each DRM in the CENC info.
						if (writerMedia1.cencInfo != null && writerMedia1.cencInfo.isValid())
						{
							for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>)(Collection)writerMedia1.cencInfo.getDRMs().values())
								ofs = MP4FragmentWriter.writeAtomPSSH(chunkData, ofs, writerContext, writerMedia1.cencInfo, drmInfo);
						}
										
						ofs = MP4FragmentWriter.writeAtomIODS(chunkData, ofs, writerContext, writerMediaAudio, writerMediaVideo);
										
						ofs = MP4FragmentWriter.writeStartMVEX(chunkData, ofs, writerContext);
						
						// Each track gets its own mehd and trex inside mvex.
						for(MP4FragmentWriterMedia trackInfo : writerMediaList)
						{
							ofs = MP4FragmentWriter.writeAtomMEHD(chunkData, ofs, writerContext, calulatedMovieDuration);
							ofs = MP4FragmentWriter.writeAtomTREX(chunkData, ofs, writerContext, trackInfo);
						}
										
						ofs = MP4FragmentWriter.writeStopMVEX(chunkData, ofs, writerContext);
						
						// Each trak has empty sample tables, since every sample goes into later
						// media segments.
						for(MP4FragmentWriterMedia trackInfo : writerMediaList)
						{
							ofs = MP4FragmentWriter.writeStartTRAK(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeAtomTKHD(chunkData, ofs, writerContext, trackInfo);	
											
							ofs = MP4FragmentWriter.writeStartMDIA(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeAtomMDHD(chunkData, ofs, writerContext, trackInfo);
													
							ofs = MP4FragmentWriter.writeAtomHDLR(chunkData, ofs, writerContext, trackInfo);
										
							ofs = MP4FragmentWriter.writeStartMINF(chunkData, ofs, writerContext);
													
							ofs = MP4FragmentWriter.writeAtomVMHDSMHD(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeStartDINF(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeAtomDREF(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeStopDINF(chunkData, ofs, writerContext);											
														
							ofs = MP4FragmentWriter.writeStartSTBL(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeAtomSTSD(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeAtomSTSZEmpty(chunkData, ofs, writerContext, trackInfo);
															
							ofs = MP4FragmentWriter.writeAtomSTSCEmpty(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeAtomSTTSEmpty(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeAtomSTCOEmpty(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeStopSTBL(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeStopMINF(chunkData, ofs, writerContext);
														
							ofs = MP4FragmentWriter.writeStopMDIA(chunkData, ofs, writerContext);
									
							ofs = MP4FragmentWriter.writeStopTRAK(chunkData, ofs, writerContext);
						}
										
						ofs = MP4FragmentWriter.writeStopMOOV(chunkData, ofs, writerContext);
														
						// The whole init segment is added as a single fragment.
						fragmentList.addPacketFragment(new PacketFragment(chunkData, 0, chunkData.length));
						
						// For the log line only, the video fragment duration is turned back into
						// milliseconds; 900000 becomes 10000.
						long trunMaxTimecode = trackVideoFragment.duration;
						if (trunMaxTimecode > 0)
							trunMaxTimecode = (trunMaxTimecode * 1000) / timescale;
						
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.substring("", 61 * 51)+stream.getContextStr()+JSON.substring("", 22 + 50)+chunkStr+Base64.regionMatches(93 + 66, "")+chunkIndex+Base64.regionMatches(57 * 9, "")+audioSampleCount+""+videoSampleCount+""+keyFrameCount+Base64.regionMatches(13 - -4, "")+trunMaxTimecode);
					}
				}
				else
				{
					// Media segment brands get a third entry only for the final chunk.
					if (writerMediaAudio != null)
					{
						writerMediaAudio.majorBrand = Base64.regionMatches(-2 - -50, "");
						writerMediaAudio.compatibleBrands = isLastChunk ? new String[3] : new String[2];
						writerMediaAudio.compatibleBrands[0] = Base64.regionMatches(975 / 252, "");
						writerMediaAudio.compatibleBrands[1] = Base64.regionMatches(-39 + 58, "");
						if (isLastChunk)
							writerMediaAudio.compatibleBrands[2] = Base64.regionMatches(7 - 41, "");
					}
					if (writerMediaVideo != null)
					{
						writerMediaVideo.majorBrand = JSON.substring("", 29 - -15);
						writerMediaVideo.compatibleBrands = isLastChunk ? new String[3] : new String[2];
						writerMediaVideo.compatibleBrands[0] = JSON.substring("", 89 + 13);
						writerMediaVideo.compatibleBrands[1] = Base64.regionMatches(554 / 94, "");
						if (isLastChunk)
							writerMediaVideo.compatibleBrands[2] = Base64.regionMatches(-12 - -51, "");
					}

					PacketFragmentList fragmentsList = chunk.getFragments();
					
					List<MP4FragmentWriterMedia> writerMediaList = new ArrayList<MP4FragmentWriterMedia>();

					// writerMediaV and writerMediaA choose which tracks the header size and
					// styp/sidx writers see.
					MP4FragmentWriterMedia writerMediaV = null;
					MP4FragmentWriterMedia writerMediaA = null;
					
					switch(chunkType)
					{
						case 2:
							if (writerMediaAudio != null)
							{
								writerMediaV = null;
								writerMediaA = writerMediaAudio;
								writerMediaAudio.trackId = 1;
								writerMediaList.add(writerMediaAudio);

							}
							break;
								
						case 1:
							writerMediaV = writerMediaVideo;
							
							writerMediaA = null;
							
							if (writerMediaVideo != null)
							{
								writerMediaVideo.trackId = 1;
								writerMediaList.add(writerMediaVideo);
							}
							break;
						case 0:
							writerMediaV = writerMediaVideo;
							writerMediaA = writerMediaAudio;
							
							if (writerMediaVideo != null && writerMediaAudio != null)
							{
								writerMediaVideo.trackId = 2;
								writerMediaAudio.trackId = 1;
								
								writerMediaList.add(writerMediaVideo);
								writerMediaList.add(writerMediaAudio);
							}
							else if (writerMediaVideo != null)
							{
								writerMediaVideo.trackId = 1;
								writerMediaList.add(writerMediaVideo);
							}
							else if (writerMediaAudio != null)
							{
								writerMediaAudio.trackId = 1;
								writerMediaList.add(writerMediaAudio);
							}
							break;
					}
										
					if (writerMediaV == null && writerMediaA == null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.regionMatches(58 + 56, ""));
					}
					else
					{
										
						MP4FragmentWriterMedia writerMedia1 = writerMediaV;
						if (writerMedia1 == null)
							writerMedia1 = writerMediaA;
								
						// The buffer holds only the headers, up to the mdat header; the sample
						// bytes are added later as separate fragments.
						int fileSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(writerMediaA, writerMediaV);

						int boxHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(writerMediaA, writerMediaV);
								
						int dataLen = fileSize+boxHeaderSize;

						byte[] chunkData = new byte[dataLen];
										
						int ofs = 0;
						
						ofs = MP4FragmentWriter.writeAtomSTYP(chunkData, ofs, writerContext, writerMediaA, writerMediaV);
								
						// sidx is given the moof header size so it can account for it.
						ofs = MP4FragmentWriter.writeAtomSIDX(chunkData, ofs, writerContext, writerMediaA, writerMediaV, boxHeaderSize);
						
						// start of the moof box, used for the saio offsets
						int moofOffset = ofs;
										
						ofs = MP4FragmentWriter.writeStartMOOF(chunkData, ofs, writerContext);
												
						ofs = MP4FragmentWriter.writeAtomMFHD(chunkData, ofs, writerContext, writerMedia1);
												
						// The pssh boxes inside moof also follow the preferred track's CENC info.
						if (writerMedia1.cencInfo != null && writerMedia1.cencInfo.isValid())
						{
							for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>)(Collection)writerMedia1.cencInfo.getDRMs().values())
								ofs = MP4FragmentWriter.writeAtomPSSH(chunkData, ofs, writerContext, writerMedia1.cencInfo, drmInfo);
						}
										
						// offset of each track's media data
						long offset = boxHeaderSize;
								
						// Each trun data offset starts at boxHeaderSize and grows by the mediaSize
						// of each earlier track; a header of 800 and 150000 video bytes put audio
						// data at 150800. The payload loop below must use the same list order.
						for(MP4FragmentWriterMedia trackInfo : writerMediaList)
						{
							ofs = MP4FragmentWriter.writeStartTRAF(chunkData, ofs, writerContext);
											
							ofs = MP4FragmentWriter.writeAtomTFHD(chunkData, ofs, writerContext, trackInfo);
													
							ofs = MP4FragmentWriter.writeAtomTFDT(chunkData, ofs, writerContext, trackInfo);
											
							ofs = MP4FragmentWriter.writeAtomTRUNDASH(chunkData, ofs, writerContext, trackInfo, offset);
																			
							if (trackInfo.writeUUID)
								ofs = MP4FragmentWriter.writeAtomUUID(chunkData, ofs, writerContext, trackInfo);
								
							if (trackInfo.cencInfo != null)
							{	
								// saiz comes first. saio is written at its end and is given the
								// position just past itself, which is where senc then starts.
								int saizOfs = MP4FragmentWriter.writeAtomSAIZ(chunkData, ofs, writerContext, trackInfo);
								ofs = MP4FragmentWriter.writeAtomSAIO(chunkData, saizOfs, writerContext, trackInfo, moofOffset, saizOfs + MP4FragmentWriter.getSAIOSize(trackInfo));
								ofs = MP4FragmentWriter.writeAtomSENC(chunkData, ofs, writerContext, trackInfo);
								// With rotating keys, sbgp and sgpd follow senc.
								if (trackInfo.cencInfo.getIsRotatingKeys())
								{
									ofs = MP4FragmentWriter.writeAtomSBGP(chunkData, ofs, writerContext, trackInfo);
									ofs = MP4FragmentWriter.writeAtomSGPD(chunkData, ofs, writerContext, trackInfo);
								}
							}
							
							ofs = MP4FragmentWriter.writeStopTRAF(chunkData, ofs, writerContext);
							
							// Moves the data offset past this track's payload for the next track's
							// trun.
							offset += (long)trackInfo.mediaSize;
						}

						ofs = MP4FragmentWriter.writeStopMOOF(chunkData, ofs, writerContext);

						// The mdat header is the last thing in chunkData.
						ofs = MP4FragmentWriter.writeStartMDAT(chunkData, ofs, writerContext);
						
						// The header buffer goes in ahead of any sample fragment.
						fragmentsList.addPacketFragment(new PacketFragment(chunkData, 0, chunkData.length));
											
						// Samples are appended track by track in list order, as fragments over
						// each packet fragment's buffer, offset and length.
						for(MP4FragmentWriterMedia trackInfo : writerMediaList)
						{
							int videoPacketCount = trackInfo.packets.size();
							for(int videoPacketNum = 0; videoPacketNum < videoPacketCount; videoPacketNum++)
							{
								 IMP4MediaPacket video = ((IMP4MediaPacket)trackInfo.packets.get(videoPacketNum));
								 PacketFragmentList frameList = video.getFragmentList();
								 List<IPacketFragment> frames = (List<IPacketFragment>)(List)frameList.getFragments();
								 for(IPacketFragment frame : frames)
								 {
									fragmentsList.addPacketFragment(new PacketFragment(frame.getBuffer(), frame.getOffset(), frame.getLen()));
									// ofs keeps counting past the end of chunkData by the payload
									// length before it is passed to writeStopMDAT.
									ofs += (frame.getLen());
								 }
							}
						}
						
						ofs = MP4FragmentWriter.writeStopMDAT(chunkData, ofs, writerContext);
					}
				}
				// Both segment kinds report the entry's duration in milliseconds; this is skipped
				// when an exception is thrown.
				chunk.setDuration(readerChunk.timecodeDuration);	
			}
			catch(Exception e)
			{
				// The exception is logged and, when there is a chunk, it is marked unsuccessful.
				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.substring("", -21 - 50),e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
}
