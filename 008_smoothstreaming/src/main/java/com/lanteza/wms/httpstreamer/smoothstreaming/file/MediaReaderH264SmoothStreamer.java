/*
 * Reads a QuickTime/MP4 file through the inherited H.264 reader and serves it as Smooth Streaming
 * fragments. indexEntry runs first. It reads the movie header, fills the entry's audio and video
 * media info (bitrate, duration, codec private data), and builds two sorted maps from fragment
 * start time to first sample: audio every audioFragmentDuration ms, video at each keyframe.
 * getAudioFragment and getVideoFragment later look a requested time up in those maps and read the
 * packets under the shared lock. They PlayReady-encrypt the packets or collect the file's own
 * per-sample encryption data, then pass them to createAudioFragment or createVideoFragment, which
 * write a moof box followed by an mdat box. Map keys and fragment times use 10,000,000 units per
 * second, so a millisecond value times 10,000 gives the same scale.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Crypto holder that also carries a sample description index, a keyframe flag and the media
	 * packet the bytes belong to; sampleDesc starts at -1 and isKey at false until the constructor
	 * sets them.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;

		public HTTPCryptoHolderSmooth(long offset, long sampleDesc, boolean isKey, int type, byte[] packet, int offs, int len, SmoothStreamingMediaPacket pendingFrame)
		{
			super(offset, type, packet, offs, len);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2048;

	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int minChunkCount = 3; // minimum number of chunks
	
	/**
	 * Major version 2 is the default; any value below 2 makes getVideoFragment rewrite each video
	 * sample into delimited NAL units that include the codec config parts.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * These two flags must be set before open, which copies them into openVideoTrack and
	 * openAudioTrack; changing them afterwards does not change which tracks were opened.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry records the file length and the duration in seconds on this session,
	 * keyed by the stream name.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected int playStartTolerance = 500; // allowed distance in ms between the requested playStart and a video keyframe
	
	/**
	 * Cleared by init only after properties were read from an application context, so init tries
	 * again on each call until a context is available.
	 */
	protected boolean init = true;

	public MediaReaderH264SmoothStreamer()
	{
		super();
	}

	/**
	 * Track selection and cursor type 0 are set before super.open so the opened reader uses them.
	 */
	@Override
	public void open(String streamName, String options)
	{
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		setCursorType(0);

		super.open(streamName, options);
	}

	/**
	 * Reads the file-read tuning first from the application properties and then from the HTTP
	 * streamer properties. Each read passes the value found so far as its default, so a key in the
	 * streamer properties overrides the application one, and a missing key keeps the current
	 * value.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		if (init)
		{
			IHTTPStreamerSmoothStreamerIndex streamerIndex = streamerIndexEntry.getStreamerIndex();
			IHTTPStreamerApplicationContext appCtx = streamerIndex.getAppContext();
			if (appCtx != null)
			{
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties streamProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				optimizeFileReads = appProps.getPropertyBoolean(JSON.substring("", 51 * 37), optimizeFileReads);
				optimizeFileReads = streamProps.getPropertyBoolean(JSON.substring("", 403 / 124), optimizeFileReads);
				optimizeFileReads = appProps.getPropertyBoolean(Base64.regionMatches(20 + 116, ""), optimizeFileReads);
				optimizeFileReads = streamProps.getPropertyBoolean(JSON.substring("", 23 * 7), optimizeFileReads);

				optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.regionMatches(894 / 163, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = streamProps.getPropertyInt(Base64.regionMatches(-42 - -39, ""), optimizeFileReadsBufferSize);
				
				init = false;
			}
		}
	}

	/**
	 * Builds the index for one entry under the reader lock. Audio is handled first, then video; a
	 * track that is absent or not requested is switched off on the entry. Any exception is logged
	 * and ends indexing, but maps already attached to the entry keep what was added before the
	 * failure.
	 */
	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		init(streamerIndexEntry);
		
		synchronized (lock)
		{
			try
			{
				long playStart = streamerIndexEntry.getPlayStart();
				long playDuration = streamerIndexEntry.getPlayDuration();
				streamerIndexEntry.getPlaySeek();
		
				QTAtommoov moovAtom = container.getMoovAtom();
				
				streamerIndexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
					
				// extract the audio sample information
				QTAtomtrak atomTrackAudio = moovAtom.getAudioTrack(trackIndexAudio);
				// Audio is indexed only when the file has an audio track at trackIndexAudio and
				// the entry asks for audio.
				if (atomTrackAudio != null && streamerIndexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = streamerIndexEntry.getMediaInfoAudio();

					double audioDuration = 0;
					
					
					long audioMediaTimescale = atomTrackAudio.getMdiaAtom().getTimescale();
					long audioMediaDuration = atomTrackAudio.getMdiaAtom().getDuration();
					
					audioDuration = (double)audioMediaDuration / (double)audioMediaTimescale;
					
					if (audioDuration >= 0)
					{
						// Average bitrate in bits per second is total track bytes times 8 divided
						// by duration in seconds; for example, 2,500,000 bytes over 100 s gives
						// 200,000.
						int bitrateAudio = (int)Math.round((double)((long)8 * cursor.audioGetTotalTrackSize()) / audioDuration);
						
						mediaInfoAudio.setAudioBitrate(bitrateAudio);
						streamerIndexEntry.setEntryBitrateAudio(bitrateAudio);
					}
					
					isPlayReadyEncryptedAudio = atomTrackAudio.isPlayReadySampleInfo();
					streamerIndexEntry.setPlayReadyDecrypt(isPlayReadyDecryption());				

					// extract the codec info
					extractCodecInfoAudio(atomTrackAudio, streamerIndexEntry.getCodecInfoAudio());
					
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(audioMediaDuration));
					
					// Keys are start times relative to the first indexed audio sample; each value
					// holds the absolute start time and first sample number, and the sorted keys
					// let getAudioFragment find a fragment with tailMap.
					SortedMap<Long, SmoothStreamerIndexAudioFrag> indexAudioFrags = new TreeMap<Long, SmoothStreamerIndexAudioFrag>();
					streamerIndexEntry.setAudioFrags(indexAudioFrags);

					// -1 means no base is set yet; the first fragment added sets the base, so its
					// key becomes 0.
					long audioBaseTimecode = -1;
					long sampleCount = cursor.getAudioSampleCount();
					if (sampleCount >= 0)
					{
						long lastFragTimecode = 0;
						long playStartTimecode = 0;
						boolean fragStartLogged = false;
						// With a play start, audio indexing begins at the start time that video
						// indexing stored on the shared streamer index. Without one, a fragment at
						// time 0 and sample 0 is added at once with base 0.
						if (playStart > 0)
						{
							playStartTimecode = streamerIndexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							audioBaseTimecode = 0;
							indexAudioFrags.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));							
						}
						
						long lastAudioSampleDesc = -1;
						long lastAudioSampleRate = -1;
						long lastAudioTimescale = -1;
						long lastAudioSamplePosition = -1;
						long lastAudioSamplesPerFrame = -1;
						long lastSampleIndex = 0;
						long lastSampleTimecode = 0;
						long lastSampleTimMillis = 0;

						long audioTimescaleHint = cursor.getAudioTimescale();
						
						// Walks every sample except the last one; each sample time is taken in
						// track units, then converted to milliseconds and to 10,000,000-per-second
						// units.
						for(long sampleIndex = 0; sampleIndex < sampleCount - 1; sampleIndex++)
						{
							long sampleTimecode = cursor.audioSampleToTimecode(sampleIndex);
							long sampleTimeMillis = cursor.audioTimecodeToTimeMillis(sampleTimecode);
							long sampleTimecodeSL = cursor.audioTimecodeToTimeSL(sampleTimecode);
							long audioSampleDesc = cursor.getSampleDesc();
							// For AAC (codec 10), the sample rate and samples per frame are read
							// again from the codec config only when the sample description
							// changes.
							if (audioCodec == 10 && lastAudioSampleDesc != audioSampleDesc)
							{
								byte[] codecConfig = getAudioCodecConfig(audioSampleDesc);
								if (codecConfig != null)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										lastAudioSampleRate = aacFrame.getSampleRate();
										lastAudioSamplesPerFrame = aacFrame.getSampleCount();
									}
								}
								lastAudioSampleDesc = audioSampleDesc;
							}
							
							// keep AAC timestamps on frame boundaries when the track timescale differs from the sample rate
							if (audioCodec == 10 && lastAudioSampleRate > 0 && audioTimescaleHint != lastAudioSampleRate)
							{
								// Once the counter runs at the sample rate, the next expected
								// position is one frame further on. If that position's time is
								// within 1 ms of the sample's own time, the timestamp comes from
								// the sample count; otherwise the counter resyncs to the sample
								// time. Example at 44,100 Hz with 1,024 samples per frame:
								// position 44,100 (1,000 ms) moves to 45,124, which is 1,023 ms,
								// and a sample at 1,023 ms gets 45,124 × 10,000,000 / 44,100 =
								// 10,232,199.
								if (lastAudioTimescale != -1 && lastAudioTimescale == lastAudioSampleRate)
								{									
									long nextAudioSamplePosition = lastAudioSamplePosition + lastAudioSamplesPerFrame;
									long nextAudioFrameTimeMillis = Math.round(nextAudioSamplePosition * 1000.0 / lastAudioTimescale);
									int diff = (int)Math.abs(nextAudioFrameTimeMillis - sampleTimeMillis);
									if (diff > 1)
										lastAudioSamplePosition = Math.round(sampleTimeMillis * lastAudioTimescale / 1000.0);
									else
									{
										sampleTimecodeSL = nextAudioSamplePosition * 10000000L / lastAudioTimescale;
										lastAudioSamplePosition = nextAudioSamplePosition;
									}
								}
								else
								{
									// This is the first AAC sample with a usable rate, so the
									// counter switches to sample-rate units and is placed at the
									// sample time; 1,000 ms at 44,100 Hz gives 44,100.
									lastAudioTimescale = lastAudioSampleRate;
									lastAudioSamplePosition = Math.round(sampleTimeMillis * lastAudioTimescale / 1000.0);
								}
							}
							
							// Until the first fragment is placed with a play start, samples
							// earlier than the start are only remembered. At the first sample at
							// or after the start, the previous sample's index is used instead if
							// that sample lies closer to the start. The chosen sample opens the
							// first fragment with key 0.
							if (!fragStartLogged && playStart > 0)
							{
								if (sampleTimeMillis < playStartTimecode)
								{
									lastSampleIndex = sampleIndex;
									lastSampleTimecode = sampleTimecode;
									lastSampleTimMillis = sampleTimeMillis;
									continue;
								}
								
								if (Math.abs(sampleTimeMillis - playStartTimecode) > Math.abs(lastSampleTimMillis - playStartTimecode))
								{
									sampleIndex = lastSampleIndex;
									sampleTimecode = lastSampleTimecode;
									sampleTimeMillis = lastSampleTimMillis;
								}
								
								if (audioBaseTimecode < 0)
									audioBaseTimecode = sampleTimecodeSL;

								indexAudioFrags.put(new Long(sampleTimecodeSL-audioBaseTimecode), new SmoothStreamerIndexAudioFrag(sampleTimecodeSL, sampleIndex));
								lastFragTimecode = sampleTimeMillis;
							}
							
							// From here on this stays true, so the start search above runs only
							// once.
							fragStartLogged = true;
							
							// The first sample at or past playStart + playDuration ms ends audio
							// indexing, and the last fragment's end is set to that time in
							// 10,000,000-per-second units; for example, start 10,000 with duration
							// 30,000 gives 400,000,000.
							if (fragStartLogged && playDuration > 0 && sampleTimeMillis >= playStart + playDuration)
							{
								if (indexAudioFrags.size() > 0)
								{
									SmoothStreamerIndexAudioFrag audioFrag = indexAudioFrags.get(indexAudioFrags.lastKey());
									audioFrag.endTimecode = 10000 * (playStart + playDuration);
								}
								break;
							}
							else if (sampleTimeMillis - lastFragTimecode >= audioFragmentDuration)
							{
								if (audioBaseTimecode < 0)
									audioBaseTimecode = sampleTimecodeSL;
								indexAudioFrags.put(new Long(sampleTimecodeSL-audioBaseTimecode), new SmoothStreamerIndexAudioFrag(sampleTimecodeSL, sampleIndex));
								lastFragTimecode = sampleTimeMillis;
							}
						}
					}
					

					// Codec private data for the media info; it stays null when the branch for the
					// codec cannot build it.
					byte[] waveFormatEX = null;
	
					// For AAC, the rate, channels and wave format data come from the codec config
					// of the first sample description; bits per sample is fixed at 16, so the
					// packet size is channels × 2 bytes.
					if (audioCodec == 10)
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							waveFormatEX = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
	
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * (16 / 8));							
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.regionMatches(50 - 11, ""));	
							mediaInfoAudio.setAudioTag(JSON.substring("", 45 + 72));
						}
					}
					else if (audioCodec == 1)
					{
						QTAtomstbl atomStbl = atomTrackAudio == null ? null : atomTrackAudio.getMdiaAtom().getMinfAtom().getStblAtom();
						if (atomStbl != null)
						{
							boolean bDec3 = false;
							byte[] ac3Box = atomStbl.getDAC3Data();
							if (ac3Box == null)
							{
								bDec3 = true;
								ac3Box = atomStbl.getDEC3Data();
							}
							
							if (ac3Box != null)
							{
								AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(ac3Box, 0, ac3Box.length, bDec3);
								if (ac3Frame != null)
								{
									waveFormatEX = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
	
									// A new cursor on the audio track supplies the size used as
									// the packet size; being a separate object, it leaves the
									// reader's own cursor where it was.
									QTMediaCursor cursor = new QTMediaCursor(atomTrackAudio);
									
									mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize((int)cursor.getSize());
									
									mediaInfoAudio.setAudioFourCC(bDec3 ? JSON.substring("", -65 - -54) : Base64.regionMatches(184 / 55, ""));	
									mediaInfoAudio.setAudioTag(Base64.regionMatches(78 - 6, ""));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						boolean handledDecoder = false;
						while (!handledDecoder)
						{
							int atomType = cursor.getCurrentType();
							cursor.getSample();
							
							if (atomType == 8)
							{	
								long sampleOffset = cursor.getFileLoc();
								int sampleSize = (int)cursor.getSize();
	
								byte[] frameBytes = null;
								int offset = 0;
								
								if (sampleSize >= 4)
								{
									frameBytes = new byte[sampleSize];
									int len = 0;
	
									// The file stream is shared, so the seek and the read run
									// under its monitor, keeping another thread from moving the
									// position between them.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(sampleOffset);
										len = videoFileStream.read(frameBytes, offset, sampleSize);
									}
									
									// After a short read the frame is dropped, and the scan moves
									// on to the next sample.
									if (len != sampleSize)
										frameBytes = null;
								}
	
								if (frameBytes != null)
								{
									byte[] mp3HeaderBytes = new byte[4];
									System.arraycopy(frameBytes, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
									waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(mp3HeaderBytes);
									
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
									// syncHeader returns 0 when no frame header is found; the rate
									// and channels then stay unset, but the FourCC and tag are
									// still written.
									if (header != 0)
									{
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
										
										int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										// The default of 2 covers modes 0 to 2 and any value
										// outside 0 to 3.
										int channelCount = 2;
										
										// mode 3 is single channel
										switch (mp3HeaderData.h_mode)
										{
											case 0:
												channelCount = 2;
												break;
											case 1:
												channelCount = 2;
												break;
											case 2:
												channelCount = 2;
												break;
											case 3:
												channelCount = 1;
												break;
										}
										
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channelCount);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channelCount * (16 / 8));
									}
									
									mediaInfoAudio.setAudioFourCC(Base64.regionMatches(-11 - -19, ""));	
									// Layer values up to 2 get one tag and higher layers get the
									// other.
									mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer <= 2 ? Base64.regionMatches(51 + 88, "") : JSON.substring("", 112 + 62));
									
									handledDecoder = true;
								}
							}
							
							cursor.moveNextSample();
							
							if (handledDecoder || cursor.isAtEnd())
							{
								rewind();
								break;
							}
						}
					}
					
					// Stored even when null, so a codec with no matching branch clears any earlier
					// value.
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
				}
				else
				{
					streamerIndexEntry.setAudio(false);
				}
				
				QTAtomtrak atomTrackVideo = moovAtom.getVideoTrack(trackIndexVideo);
				// Video is indexed only when the file has a video track at trackIndexVideo and the
				// entry asks for video.
				if (atomTrackVideo != null && streamerIndexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = streamerIndexEntry.getMediaInfoVideo();

					QTAtomstbl atomStbl = atomTrackVideo == null ? null : atomTrackVideo.getMdiaAtom().getMinfAtom().getStblAtom();
										
					isPlayReadyEncryptedVideo = atomTrackVideo.isPlayReadySampleInfo();
					streamerIndexEntry.setPlayReadyDecrypt(isPlayReadyDecryption());				

					// extract the codec info
					extractCodecInfoVideo(atomTrackVideo, streamerIndexEntry.getCodecInfoVideo());
					
					// Keyed like the audio map, relative to the first indexed keyframe; every
					// keyframe that passes the checks below opens its own fragment.
					SortedMap<Long, SmoothStreamerIndexVideoFrag> indexVideoFrags = new TreeMap<Long, SmoothStreamerIndexVideoFrag>();
					streamerIndexEntry.setVideoFrags(indexVideoFrags);

					long videoBaseTimecode = -1;

					// check for keyframes
					int keyframeCount = cursor.getVideoKeyFrameCount();
					// A track with no keyframes only logs a warning and leaves the map empty, so
					// getVideoFragment finds no fragment for it.
					if (keyframeCount <= 0 && atomTrackVideo != null)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(Base64.regionMatches(1325 / 219, "") + stream.getContextStr() + Base64.regionMatches(53 * 3, ""));
					}
					
					if (keyframeCount > 0)
					{
						boolean fragStartLogged = false;
						boolean firstIndex = true;
						long lastSampleIndex = 0;
						long lastSampleTimecode = 0;
						long lastSampleTimMillis = 0;
						
						for(int keyframeIndex = 0; keyframeIndex < keyframeCount; keyframeIndex++)
						{
							long keyframeSample = cursor.getVideoKeyFrameSample(keyframeIndex);
							// A negative sample number means no sample for that keyframe, and it
							// is skipped.
							if (keyframeSample < 0)
								continue;
							
							long sampleTimecode = cursor.videoSampleToTimecode(keyframeSample);
							long sampleTimeMillis = cursor.videoTimecodeToTimeMillis(sampleTimecode);
							long sampleTimecodeSL = cursor.videoTimecodeToTimeSL(sampleTimecode);
							
							// Keyframes before playStart are only remembered. The first keyframe
							// at or after it is used directly when within playStartTolerance ms;
							// otherwise the preceding keyframe is added first, so playback starts
							// no later than requested. Example: start 10,000 with keyframes at
							// 8,000 and 12,000 gives 2,000 > 500, so 8,000 gets key 0 and 12,000
							// gets key 40,000,000. If no earlier keyframe was seen, the remembered
							// values are still 0.
							if (!fragStartLogged && playStart > 0)
							{
								if (sampleTimeMillis < playStart)
								{
									lastSampleIndex = keyframeSample;
									lastSampleTimecode = sampleTimecodeSL;
									lastSampleTimMillis = sampleTimeMillis;
									continue;
								}
								
								if (Math.abs(sampleTimeMillis - playStart) > playStartTolerance)
								{
									if (firstIndex)
									{
										firstIndex = false;
										// The start time in ms goes on the shared streamer index,
										// where audio indexing reads it back as its own starting
										// point.
										streamerIndexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastSampleTimMillis);
									}
									
									if (videoBaseTimecode < 0)
										videoBaseTimecode = lastSampleTimecode;
									
									indexVideoFrags.put(new Long(lastSampleTimecode-videoBaseTimecode), new SmoothStreamerIndexVideoFrag(lastSampleTimecode, lastSampleIndex));
								}
							}
							
							fragStartLogged = true;
							
							// A keyframe strictly after playStart + playDuration ends video
							// indexing, and the last fragment's end is set to that time in
							// 10,000,000-per-second units.
							if (fragStartLogged && playDuration > 0 && sampleTimeMillis > (playStart + playDuration))
							{
								if (indexVideoFrags.size()> 0)
								{
									SmoothStreamerIndexVideoFrag videoFrag = indexVideoFrags.get(indexVideoFrags.lastKey());
									videoFrag.endTimecode = 10000 * (playStart + playDuration);
								}
								break;
							}

							// When no earlier keyframe was inserted, this keyframe's time becomes
							// the index start.
							if (firstIndex)
							{
								firstIndex = false;
								streamerIndexEntry.getStreamerIndex().setIndexVideoStartTimecode(sampleTimeMillis);
							}
							
							if (videoBaseTimecode < 0)
								videoBaseTimecode = sampleTimecodeSL;
							
							indexVideoFrags.put(new Long(sampleTimecodeSL-videoBaseTimecode), new SmoothStreamerIndexVideoFrag(sampleTimecodeSL, keyframeSample));
						}
					}

					double videoDuration = 0;
					
					long videoMediaTimescale = atomTrackVideo.getMdiaAtom().getTimescale();
					long videoMediaDuration = atomTrackVideo.getMdiaAtom().getDuration();
					
					videoDuration = (double)videoMediaDuration / (double)videoMediaTimescale;
					
					if (videoDuration >= 0)
					{
						// Uses the same formula as the audio bitrate: track bytes × 8 over
						// seconds.
						int bitrateVideo = (int)Math.round((double)((long)8 * cursor.videoGetTotalTrackSize()) / videoDuration);

						mediaInfoVideo.setVideoBitrate(bitrateVideo);
						streamerIndexEntry.setEntryBitrateVideo(bitrateVideo);
					}
					
					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(videoMediaDuration));
				
					mediaInfoVideo.setVideoFourCC(Base64.regionMatches(45 * 35, ""));

					if (atomStbl != null)
					{
						mediaInfoVideo.setVideoWidth(atomStbl.getFrameWidth());
						mediaInfoVideo.setVideoHeight(atomStbl.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(atomStbl.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(atomStbl.getDisplayHeight());
					}

					// Codec private data comes from the avcC config of the first sample
					// description, split into parts and re-encoded; it stays unset if the config
					// is missing or cannot be split.
					byte[] videoCodecConfig = getVideoCodecConfig(0);
					if (videoCodecConfig != null)
					{			
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
						if (configParts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(configParts));
					}
				}
				else
				{
					streamerIndexEntry.setVideo(false);
				}
		
				if (httpStreamerSession != null)
				{
					// The duration is given in seconds, so the reader's millisecond duration is
					// divided by 1,000.
					HTTPStreamerFileInfo streamFileInfo = new HTTPStreamerFileInfo(streamerIndexEntry.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(streamerIndexEntry.getStreamName(), streamFileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(106 + 115, ""), e);
			}
		}
	}

	/**
	 * Finds the first audio fragment whose key is at or after fragTimecode; a request between keys
	 * therefore starts at the next key, not the previous one. With keys 0, 20,000,000 and
	 * 40,000,000, a request for 20,000,000 runs to the third fragment's start. A request for
	 * 40,000,000 runs to that fragment's end time, or to the track duration if no end was set.
	 * Returns null when there is no map, no key at or after the request, or no media packet.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTimecode, int bitrate)
	{
		SmoothStreamerFileFragmentList smoothStreamerFragmentList = null;

		PacketFragmentList packetFragmentList = null;
		
		boolean successful = true;
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = entry.getStreamerIndex();
		if (streamerIndex != null)
			httpSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;
		// Only file reading and frame building happen under the lock; flushing and box writing
		// happen after it is released.
		synchronized (lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexAudioFrag> indexAudioFrags = entry.getAudioFrags();
				if (indexAudioFrags != null)
				{
					SortedMap<Long, SmoothStreamerIndexAudioFrag> tailMap = indexAudioFrags.tailMap(new Long(fragTimecode));
					if (tailMap.size() > 0)
					{
		
						SmoothStreamerIndexAudioFrag startFrag = (SmoothStreamerIndexAudioFrag)tailMap.get(tailMap.firstKey());
						chunk.startSample = startFrag.sample;
						chunk.startTimecode = startFrag.timecode;
						chunk.bitrate = bitrate;
		
						if (tailMap.size() <= 1) // last fragment: ends at its end timecode or at the track end
						{
							if (startFrag.endTimecode > 0)
								chunk.lastTimecode = startFrag.endTimecode;
							else
								chunk.lastTimecode = entry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexAudioFrag> iter = tailMap.values().iterator();
							iter.next();
							SmoothStreamerIndexAudioFrag endFrag = (SmoothStreamerIndexAudioFrag)iter.next();
							chunk.endSample = endFrag.sample;
							chunk.lastTimecode = endFrag.timecode;
						}
					
						// Carries over the end time set during play-duration indexing, if there
						// was one.
						chunk.endTimecode = startFrag.endTimecode;
						
						QTAtomtrak audioTrack = getTrackAudioAtom(trackIndexAudio);
						// When the track has its own PlayReady sample info and the reader is not
						// decrypting, per-sample data is read from the file. Otherwise, key info
						// from the streamer index, if present, makes this method encrypt each
						// sample itself.
						boolean isSampleInfo = audioTrack.isPlayReadySampleInfo();
						if (isPlayReadyDecryption())
							isSampleInfo = false;
						
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if (!isSampleInfo)
						{
							playReadyKeyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
	
							playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
							
						if (isSampleInfo || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();
					
						fillChunkAudio(httpSession, chunk);
						
						// A failed fill does not stop fragment building; the failure is passed on
						// as fillSuccessful on the result.
						if (!chunk.successful)
							successful = false;
		
						for (MediaReaderH264Packet mediaPkt : (List<MediaReaderH264Packet>)chunk.packets)
						{			
							long tc = mediaPkt.getTimecodeAlt();
	
							AMFPacket amfPacket = mediaPkt.getPacket();
							long sampleLoc = mediaPkt.getSample();
						
							// skip over the configuration packets
							if (FLVUtils.isAudioCodecConfig(amfPacket))
							{
								continue;
							}
							else
							{
								byte[] packetBufferData = amfPacket.getData();
								int packetBufferOffset = mediaPkt.getDataOffset();
								int packetBufferLen = packetBufferData.length - packetBufferOffset;
								
								// Encryption works in place on the packet buffer before it is
								// wrapped, so the fragment receives the encrypted bytes.
								if (playReadyKeyInfo != null)
								{
									PlayReadyEncryptionResult prEncryptResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, packetBufferData, packetBufferOffset, packetBufferLen);
									if (prEncryptResult != null)
										playReadySampleData.add(prEncryptResult);
								}
			
								int tagType = 8;
								int frameType = 0;
								
								SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
								pendingFrame.setType(tagType);
								pendingFrame.setTimecode(tc);
								pendingFrame.setFrameType(frameType);
								pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(packetBufferData, packetBufferOffset, packetBufferLen));
								
								if (pendingFragment == null)
									pendingFragment = new SmoothStreamingPendingFragment();
								
								pendingFragment.frames.add(pendingFrame);
								
								if (pendingFragment.startTime == -1)
									pendingFragment.startTime = tc;
								// Running total of payload bytes in this fragment.
								pendingFragment.size += packetBufferLen;
								
								// Uses the file's own encryption data for this sample, found
								// through its sample number.
								if (playReadySampleData != null && playReadyKeyInfo == null)
									playReadySampleData.add(metaFileStream, audioTrack, sampleLoc);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(-5 - 8, "") + fragTimecode, e);
			}
		}
		
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
				packetFragmentList = createAudioFragment(entry, pendingFragment, playReadySampleData, chunk.lastTimecode, fragTimecode);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(797 / 229, ""), e);
			
			successful = false;
		}
		
		if (packetFragmentList != null)
		{
			smoothStreamerFragmentList = new SmoothStreamerFileFragmentList(packetFragmentList);
			smoothStreamerFragmentList.fillSuccessful = successful;
			
			packetFragmentList.setStartTime(chunk.startTimecode);
			// The duration is lastTimecode − startTimecode in 10,000,000-per-second units; for
			// example, 40,000,000 − 20,000,000 = 20,000,000, which is 2 s.
			packetFragmentList.setDuration(chunk.lastTimecode-chunk.startTimecode);
		}
		
		return smoothStreamerFragmentList;
	}
	
	/**
	 * Fragment lookup, end time and PlayReady handling match getAudioFragment. Each video sample
	 * also gets its composition offset, its NAL length fields converted to 4 bytes, and an
	 * optional rewrite into delimited NAL units; encryption comes after those rewrites.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragTimecode, int bitrate)
	{
		SmoothStreamerFileFragmentList smoothStreamerFragmentList = null;
		
		PacketFragmentList packetFragmentList = null;

		boolean successful = true;
		
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = entry.getStreamerIndex();
		if (streamerIndex != null)
			httpSession = streamerIndex.getHttpStreamerSession();

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFragment = null;
		
		PlayReadySampleData playReadySampleData = null;
		synchronized (lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexVideoFrag> indexVideoFrags = entry.getVideoFrags();
				if (indexVideoFrags != null)
				{
					SortedMap<Long, SmoothStreamerIndexVideoFrag> tailMap = indexVideoFrags.tailMap(new Long(fragTimecode));
					if (tailMap.size() > 0)
					{
						SmoothStreamerIndexVideoFrag startFrag = (SmoothStreamerIndexVideoFrag)tailMap.get(tailMap.firstKey());
						chunk.startSample = startFrag.sample;
						chunk.startTimecode = startFrag.timecode;
						chunk.bitrate = bitrate;
		
						if (tailMap.size() <= 1) // last fragment: ends at its end timecode or at the track end
						{
							if (startFrag.endTimecode > 0)
								chunk.lastTimecode = startFrag.endTimecode;
							else
								chunk.lastTimecode = entry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexVideoFrag> iter = tailMap.values().iterator();
							iter.next();
							SmoothStreamerIndexVideoFrag endFrag = (SmoothStreamerIndexVideoFrag)iter.next();
							chunk.endSample = endFrag.sample;
							chunk.lastTimecode = endFrag.timecode;
						}
					
						chunk.endTimecode = startFrag.endTimecode;
	
						QTAtomtrak videoTrack = getTrackVideoAtom(trackIndexVideo);
						boolean isSampleInfo = videoTrack.isPlayReadySampleInfo();
						if (isPlayReadyDecryption())
							isSampleInfo = false;
						
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;	
						if (!isSampleInfo)
						{
							playReadyKeyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
	
							playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}

						if (isSampleInfo || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();
	
						fillChunkVideo(httpSession, chunk);
						
						if (!chunk.successful)
							successful = false;
		
						long sampleDescLast = -1;
						H264CodecConfigParts videoCodecConfigParts = null;
						H264CodecConfigInfo videoCodecConfigInfo = null;
	
						for (MediaReaderH264Packet mediaPkt : (List<MediaReaderH264Packet>)chunk.packets)
						{
							long tc = mediaPkt.getTimecodeAlt();
	
							AMFPacket amfPacket = mediaPkt.getPacket();
	
							// The composition offset in ms times 10,000 gives
							// 10,000,000-per-second units; for example, 40 ms becomes 400,000.
							int offset = FLVUtils.getVideoTimecodeOffset(amfPacket) * 10000;
							int frameType = FLVUtils.getVideoFrameType(amfPacket);
	
							long sampleLoc = mediaPkt.getSample();
							long sampleDesc = mediaPkt.getSampleDesc();
							
							// skip over the configuration packets
							if (FLVUtils.isVideoCodecConfig(amfPacket))
							{
								continue;
							}
							else
							{
								byte[] packetBufferData = amfPacket.getData();
								int packetBufferOffset = mediaPkt.getDataOffset();
								int packetBufferLen = packetBufferData.length - packetBufferOffset;
	
								// The codec config is parsed again only when the sample
								// description changes. If the config is missing, the parts are
								// cleared but the previous config info, and so its NAL length
								// size, is kept.
								if (sampleDescLast != sampleDesc)
								{
									byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
									if (videoCodecConfig != null)
									{
										videoCodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
										videoCodecConfigInfo = H264Utils.decodeAVCC(videoCodecConfig, 0);
									}
									else
									{
										videoCodecConfigParts = null;
									}
									sampleDescLast = sampleDesc;
								}
								
								// NAL length fields are converted to 4 bytes when the avcC config
								// gives another size, such as 2; if the conversion returns null,
								// the original buffer is kept.
								int nalUnitLenSize = 4;
	
								if (videoCodecConfigInfo != null)
									nalUnitLenSize = videoCodecConfigInfo.getNALUnitLen();

								if (nalUnitLenSize != 4)
								{
									byte[] fixedBuffer = H264Utils.fixNALUnitSizeLen(packetBufferData, packetBufferOffset, packetBufferLen, nalUnitLenSize, 4);
									if (fixedBuffer != null)
									{
										packetBufferData = fixedBuffer;
										packetBufferOffset = 0;
										packetBufferLen = packetBufferData.length;
									}
								}
	
								if (smoothStreamingMediaMajorVersion < 2)
								{
									packetBufferData = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetBufferData, packetBufferOffset, packetBufferLen, frameType, videoCodecConfigParts).toByteArray(false);
									packetBufferOffset = 0;
									packetBufferLen = packetBufferData.length;
								}
	
								int tagType = 9;
								
								SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
								pendingFrame.setType(tagType);
								pendingFrame.setTimecode(tc);
								pendingFrame.setCTTS(offset);
								pendingFrame.setFrameType(frameType);
								
								// Encryption runs after the buffer rewrites above, so it covers
								// exactly the bytes placed in the fragment.
								if (playReadyKeyInfo != null)
								{
									PlayReadyEncryptionResult prEncryptResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, packetBufferData, packetBufferOffset, packetBufferLen, 5);
									if (prEncryptResult != null)
										playReadySampleData.add(prEncryptResult);
								}
								
								pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(packetBufferData, packetBufferOffset, packetBufferLen));
								
								if (playReadySampleData != null && playReadyKeyInfo == null)
									playReadySampleData.add(metaFileStream, videoTrack, sampleLoc);
								
								if (pendingFragment == null)
									pendingFragment = new SmoothStreamingPendingFragment();
								
								pendingFragment.frames.add(pendingFrame);
								if (pendingFragment.startTime == -1)
									pendingFragment.startTime = tc;
								pendingFragment.size += packetBufferLen;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.substring("", 113 - 93) + fragTimecode,e);
				successful = false;
			}
		}
		
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFragment != null)
				packetFragmentList = createVideoFragment(entry, pendingFragment, playReadySampleData, chunk.lastTimecode, fragTimecode);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.substring("", 84 + 111),e);
		}
		
		if (packetFragmentList != null)
		{
			smoothStreamerFragmentList = new SmoothStreamerFileFragmentList(packetFragmentList);
			smoothStreamerFragmentList.fillSuccessful = successful;
			packetFragmentList.setStartTime(chunk.startTimecode);
			packetFragmentList.setDuration(chunk.lastTimecode-chunk.startTimecode);
		}
		
		return smoothStreamerFragmentList;
	}

	/**
	 * Writes the moof box (mfhd, then traf with tfhd, trun, sdtp and optional UUID boxes) and the
	 * mdat header into one buffer, followed by the payloads. The write calls follow the same box
	 * set whose size getFragmentSize computed.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragTimecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = entry.getIndex() + 1;
			media.playReadySampleData = playReadySampleData;
	
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
	
			// fragSize covers the header boxes and mediaSize covers the payload bytes.
			int fragSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			
			boolean bInPlace = true;
			int totalSize = fragSize + mediaSize;
			
			// large media data is passed on as separate fragments instead of being copied
			if (mediaSize > 500 * 1024)
			{
				totalSize = fragSize;
				bInPlace = false;
			}
	
			byte[] fragBuffer = new byte[totalSize];
			int outBufferOffset = 0;
			outBufferOffset = MP4FragmentWriter.writeStartMOOF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeAtomMFHD(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeStartTRAF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeAtomTFHD(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeAtomTRUN(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeAtomSDTP(fragBuffer, outBufferOffset, context, media);
			
			if (media.writeUUID)
				outBufferOffset = MP4FragmentWriter.writeAtomUUID(fragBuffer, outBufferOffset, context, media);
			
			if (media.playReadySampleData != null)
				outBufferOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragBuffer, outBufferOffset, context, media);
			
			outBufferOffset = MP4FragmentWriter.writeStopTRAF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeStopMOOF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeStartMDAT(fragBuffer, outBufferOffset, context);
	
			packetFragmentList = new PacketFragmentList();
			packetFragmentList.addPacketFragment(new PacketFragment(fragBuffer, 0, fragBuffer.length));
	
			// Payloads follow packet order, with each packet's fragments in order. The offset
			// advances even when nothing is copied, so it always marks where the mdat data ends.
			int packetCount = media.packets.size();
			for (int idx = 0; idx < packetCount; idx++)
			{
				IMP4MediaPacket mediaPkt = (IMP4MediaPacket)media.packets.get(idx);
				
				for (IPacketFragment pf : (List<IPacketFragment>)mediaPkt.getFragmentList().getFragments())
				{
					if (bInPlace)
					{
						System.arraycopy(pf.getBuffer(), pf.getOffset(), fragBuffer, outBufferOffset, pf.getLen());
					}
					else
					{
						packetFragmentList.addPacketFragment(new PacketFragment(pf.getBuffer(), pf.getOffset(),pf.getLen())); 
					}
					outBufferOffset += pf.getLen();
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(fragBuffer, outBufferOffset, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(956 / 177, ""), e);
		}

		return packetFragmentList;
	}
	
	/**
	 * Unlike the video writer, this one always copies every payload into a single buffer. That
	 * buffer is sized by getFragmentSize(media), so that size must cover both the header boxes and
	 * the payload, and the returned list always holds exactly one fragment.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragTimecode)
	{
		PacketFragmentList packetFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = entry.getIndex() + 1;
			
			media.playReadySampleData = playReadySampleData;
			
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
	
			int fragSize = MP4FragmentWriter.getFragmentSize(media);
	
			byte[] fragBuffer = new byte[fragSize];
			int outBufferOffset = 0;
			outBufferOffset = MP4FragmentWriter.writeStartMOOF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeAtomMFHD(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeStartTRAF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeAtomTFHD(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeAtomTRUN(fragBuffer, outBufferOffset, context, media);
			outBufferOffset = MP4FragmentWriter.writeAtomSDTP(fragBuffer, outBufferOffset, context, media);

			if (media.writeUUID)
				outBufferOffset = MP4FragmentWriter.writeAtomUUID(fragBuffer, outBufferOffset, context, media);
			
			if (media.playReadySampleData != null)
				outBufferOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragBuffer, outBufferOffset, context, media);

			outBufferOffset = MP4FragmentWriter.writeStopTRAF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeStopMOOF(fragBuffer, outBufferOffset, context);
			outBufferOffset = MP4FragmentWriter.writeStartMDAT(fragBuffer, outBufferOffset, context);
	
			int packetCount = media.packets.size();
			for (int idx = 0; idx < packetCount; idx++)
			{
				IMP4MediaPacket mediaPkt = (IMP4MediaPacket)media.packets.get(idx);
				
				for (IPacketFragment pf : (List<IPacketFragment>)mediaPkt.getFragmentList().getFragments())
				{
					System.arraycopy(pf.getBuffer(), pf.getOffset(), fragBuffer, outBufferOffset, pf.getLen());
					outBufferOffset += pf.getLen();
				}
			}
			
			MP4FragmentWriter.writeStopMDAT(fragBuffer, outBufferOffset, context);
			
	
			// The list is built only after all copying is done, so an exception leaves the result
			// null.
			packetFragmentList = new PacketFragmentList();
			packetFragmentList.addPacketFragment(new PacketFragment(fragBuffer, 0, fragBuffer.length));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.substring("", 85 - 11), e);
		}

		return packetFragmentList;
	}

	/**
	 * Plain accessors for the fields read by open, indexEntry and getVideoFragment.
	 */
	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaVersion;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	
	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * True only when the enc method is 1 and a decryptor key exists. In that case the fragment
	 * getters ignore the file's own sample info and encrypt with the index key info if one is
	 * present.
	 */
	private final boolean isPlayReadyDecryption()
	{
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyDecryptorKey = encInfo.getPlayReadyDecryptorKey();
		return encInfo.getEncMethod() == 1 && playReadyDecryptorKey != null;
	}

	/**
	 * Target audio fragment length in ms used by indexEntry; being an instance initializer, it is
	 * set at construction like the fields above.
	 */
	public static final int AUDIODURATIONTARGET = 2000;
	private int audioFragmentDuration = AUDIODURATIONTARGET;
}
