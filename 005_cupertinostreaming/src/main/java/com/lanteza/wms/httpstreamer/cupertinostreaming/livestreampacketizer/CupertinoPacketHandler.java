/*
 * Turns a live stream's packets into chunks that are handed to an ICupertinoChunkWriter. Packets
 * enter through handlePacket and may first be reordered by a LiveReceiverPacketSorter. They are
 * then checked for timecode order, decoded for codec configuration, and wrapped in
 * CupertinoPacketHolder objects, with audio collected into groups, before going to handleHolder.
 * handleHolderInternal decides for each holder whether it is written to the open chunk now or kept
 * in pendingHolders, and whether the chunk must end. handleHolder then replays the kept holders so
 * they land in the next chunk. Codec ids, config info, sample accumulators and chunk counters are
 * shared instance state with no locking, so one instance serves one stream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler {
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;
	
	/**
	 * Result of one handleHolderInternal call. holderAccepted true means the holder was not
	 * written and must be kept for a later replay. flushRequired true means the kept holders must
	 * be replayed now, either because codecs were just resolved or because a chunk boundary was
	 * reached.
	 */
	class HandlerHolderResult
	{
		boolean holderAccepted = false;
		boolean flushRequired = false;
	}
	
	// state
	private boolean firstPacketPending = false;
	/**
	 * While true, non-key video packets are dropped in handlePacket until the first key frame
	 * arrives.
	 */
	private boolean waitingForVideoKey = true;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	private AACFrame aacConfigFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running sample count at aacSampleRate, anchored to a packet timecode. It is -1 until the
	 * first AAC packet, and the MP3 and AC3 accumulators work the same way.
	 */
	private long aacSampleAccum = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleAccum = -1;
	private int ac3SampleRate = -1;
	private long ac3SampleAccum = -1;
	/**
	 * Collects audio holders until audioGroupCount of them are present. The whole group is then
	 * passed to handleHolder as one holder.
	 */
	private CupertinoPacketHolder audioGroup = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Codec read from the first byte of the first packet of each type. startChunkWriter falls back
	 * to it when the publisher never reported a codec id.
	 */
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	/**
	 * False until the codec wait in handleHolderInternal ends. Until then every holder is kept in
	 * pendingHolders and nothing is written.
	 */
	private boolean codecsResolved = false;
	private long firstTimecode = -1;

	/**
	 * Passed to startChunk. It stays 1 unless codec resolution finds an audio-only stream, which
	 * sets it to 2, 3 or 4 by audio codec.
	 */
	private int chunkType = 1;
	/**
	 * Holders kept by handleHolderInternal, in arrival order, waiting to be replayed by
	 * handleHolder.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	// config
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time, counted from the first audio or video holder, to wait for
	 * missing codec ids or configs before resolving codecs anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds. Chunk windows end on multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * A pending list larger than this ends the codec wait. Once a key frame has been found, it
	 * also ends the chunk.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, chunk-break decisions use the video timecode plus its composition offset instead
	 * of the decode timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less feeds packets straight through. A positive value routes them through
	 * packetSorter first.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;

	// current chunk data
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;
	/**
	 * End time (timecode plus duration) of the last audio holder in the current chunk, or -1
	 * before any.
	 */
	private long lastAudioEnd = -1;
	/**
	 * Timecode of the key frame that will start the next chunk, or -1 when none has been chosen.
	 */
	private long keyTimecode = -1;
	private boolean keyFrameFound = false;
	/**
	 * Start of the current chunk in three forms: decode timecode, PTS-adjusted timecode, and 90
	 * kHz timecode. All three are taken from the first holder after a reset.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode1 = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Window opened by the first key frame or audio holder of a chunk. It ends at the next
	 * multiple of chunkDurationTarget.
	 */
	private long chunkWindowStart = -1;
	private long chunkWindowEnd = -1;
	private long chunkKeyCount = 0;
	private long chunkAudioCount = 0;
	private long chunkAudioDuration = 0;
	/**
	 * Reset to 0 by each video holder and raised by each audio holder. It therefore counts audio
	 * holders since the last video holder.
	 */
	private long chunkVideoCount = 0;
	private boolean chunkOpened = false;
	/**
	 * endChunkPending marks an opened chunk that still needs endChunk. chunkReady marks that
	 * per-chunk state must be cleared before the next holder is handled.
	 */
	private boolean endChunkPending = false;
	private boolean chunkReady = false;
	
	/**
	 * Must be set through setChunkWriter before packets arrive, because it is dereferenced without
	 * a null check during codec resolution and chunk writing.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * A video codec-config packet seen while waiting for the first key frame. It is emitted just
	 * before the next video holder that passes the order check.
	 */
	private AMFPacket pendingVideoPacket = null;

	private boolean defaultEnabled = true;
	
	private String streamName = null;
	private int videoDropCount = 0;
	private int audioDropCount = 0;
	private boolean logAudioDrop = true;
	private boolean logVideoDrop = true;
	
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
	/**
	 * Replaced with a new instance on every reset, which discards any packets it was still
	 * buffering.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * When set and no video codec id is known once the codec wait times out, the stream is treated
	 * as H.264 (codec id 7).
	 */
	private boolean assumeStreamHasVideo = false;

	/**
	 * When set, a finished chunk is closed with the timecode of the key frame that starts the next
	 * chunk instead of the current holder's timecode.
	 */
	private boolean customChunkId = false;

	/**
	 * Clears drop counters and last timecodes and installs a fresh sorter. Codec, chunk and
	 * pending-holder state are left as they are.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.regionMatches(414 / 63, "") + getStreamDescription(stream) + "");
	}
	
	/**
	 * Called after too many dropped packets. Unlike resetState, it also clears lastDataTimecode
	 * and sets firstPacketPending, so the next key frame starts a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForVideoKey = true;
		firstPacketPending = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins the application, application-instance and stream names for log lines.
	 */
	private final String getStreamDescription(IMediaStream stream)
	{
		return   stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Entry point for each incoming packet. With sorting on, the packet is added to the sorter
	 * stamped with the current wall-clock time. Whatever packets the sorter releases for that time
	 * and packetSortTime are then handled in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			long nowMS = System.currentTimeMillis();
			this.packetSorter.addPacket(amfPacket, nowMS);
			List<AMFPacket> packetList = packetSorter.getPackets(nowMS, this.packetSortTime);
			if (packetList.size()>0)
			{
				for(AMFPacket packetFromList : packetList)
				{
					this.handlePacketSorted(stream,  packetFromList);
				}
			}
		}
			
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		// Refreshed on every packet because the codec-resolution warnings in handleHolderInternal
		// read it.
		streamName = getStreamDescription(stream);
		
		if (defaultEnabled)
			handlePacket(stream, amfPacket, false);
	}

	/**
	 * Validates one packet, decodes codec config, tracks sample-accurate audio timecodes, and
	 * wraps the packet in a holder for handleHolder. The firstPacket argument is not read.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean firstPacket)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();
			// Zero-size packets are ignored entirely and do not reset drop counters.
			if (packetSize > 0)
			{
				boolean packetHandled = true;
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				
				// The publisher's codec ids are queried on every packet until each becomes known
				// or codecs are resolved. Each id is logged once, when it first appears.
				if (!codecsResolved)
				{
					if (videoCodecId == -1)
					{
						videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 57*19) + getStreamDescription(stream) + JSON.substring("", 53*39) + FLVUtils.videoCodecToString(videoCodecId) + JSON.substring("", 244 / 77) + isValidVideoCodec(videoCodecId));
					}
					if (audioCodecId == -1)
					{
						audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(67 - 64, "") + getStreamDescription(stream) + Base64.regionMatches(55*41, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.regionMatches(925 / 251, "") + isValidAudioCodec(audioCodecId));
					}
				}

				int videoCodec = -1;
				int audioCodec = -1;
				switch (packetType)
				{
					// Type 9 is handled as video, using the FLV video helpers.
					case 9:
					{
						isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
						isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
						videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
						if (detectedVideoCodec == -1 && videoCodec != -1)
							detectedVideoCodec = videoCodec;

						if (isCodecConfig)
						{
							switch(videoCodec)
							{
								case 7:
								{
									H264CodecConfigInfo h264Info = null;
									// The AVCC record is decoded from byte offset 5. A packet of 5
									// bytes or fewer leaves h264Info null, so the config is
									// ignored and videoConfigInfo keeps its old value.
									if (amfPacket.getSize() > 5)
										h264Info = H264Utils.decodeAVCC(amfPacket.getData(), 5);

									if (h264Info != null)
									{
										// Keeps everything after the 5-byte prefix as the raw
										// codec config. For example, a 40-byte packet yields a
										// 35-byte config.
										byte[]h264Config = new byte[amfPacket.getSize()-5];
										System.arraycopy(amfPacket.getData(), 5, h264Config, 0, h264Config.length);
										
										
										videoConfigInfo = new MediaCodecInfoVideo();
										videoConfigInfo.setCodecId(7);
										videoConfigInfo.setVideoLevel(h264Info.levelIDC);
										videoConfigInfo.setVideoProfile(h264Info.profileIDC);
										videoConfigInfo.setVideoWidth(h264Info.width);
										videoConfigInfo.setVideoHeight(h264Info.height);
										videoConfigInfo.setDisplayWidth(h264Info.displayWidth);
										videoConfigInfo.setDisplayHeight(h264Info.displayHeight);
										videoConfigInfo.setFrameRate(h264Info.frameRate);
										videoConfigInfo.setCodecConfig(h264Config);

										// Only the first decoded config is logged. Later configs
										// still replace videoConfigInfo silently.
										if (logVideoConfig)
										{
											String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
											if(videoConfigInfo.getVideoProfile() <= 77 && videoConfigInfo.getVideoLevel() <= 31)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 87 + 84) + getStreamDescription(stream) + JSON.substring("", 52 - 24) + codecsStr + Base64.regionMatches(84 - 19, "") + h264Info.toString());
											else										
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 119 + 65) + getStreamDescription(stream) + JSON.substring("", 15 + 44) + codecsStr + JSON.substring("", 7*5) + h264Info.toString());
											logVideoConfig = false;
										}
									}
									break;
								}
							default:
								break;
							}
						}

						// Until the first key frame, non-key video is marked unhandled and
						// dropped. A config packet among them is saved in pendingVideoPacket so it
						// is not lost.
						if (waitingForVideoKey)
						{
							if (isKeyFrame)
							{
								waitingForVideoKey = false;
							}
							else
							{
								packetHandled = false;
							
								if (isCodecConfig)
								{
									pendingVideoPacket = amfPacket;
								}
							}
						}
						break;
					}
					// Type 8 is handled as audio. Codec 10 has its config decoded with AACUtils,
					// codec 1 with AC3Utils, and codec 2 with the MP3 header decoder.
					case 8:
					{
						isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
						audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
						if (detectedAudioCodec == -1 && audioCodec != -1)
							detectedAudioCodec = audioCodec;
						if (isCodecConfig)
						{
							if (audioCodec==10)
							{
								aacConfigFrame = null;
								// AAC config starts at byte 2 and needs a packet of at least 4
								// bytes. Otherwise aacConfigFrame stays null and AAC timecodes
								// fall back to millisecond times.
								if(amfPacket.getSize() >= 4)
									aacConfigFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
								if (aacConfigFrame != null)
								{
									byte[]aacConfig = new byte[amfPacket.getSize()-2];
									System.arraycopy(amfPacket.getData(), 2, aacConfig, 0, aacConfig.length);

									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(10);
									audioConfigInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
									audioConfigInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
									audioConfigInfo.setAudioChannels(aacConfigFrame.getChannels());
									audioConfigInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
									audioConfigInfo.setCodecConfig(aacConfig);

									if (logAudioConfig)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
										if (aacConfigFrame.getChannels() <= 2 && aacConfigFrame.getSampleRate() <= 48000)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 31*41) + getStreamDescription(stream) + JSON.substring("", 13*49) + codecsStr + JSON.substring("", 810 / 127) + aacConfigFrame.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(-33 - 24, "") + getStreamDescription(stream) + JSON.substring("", 31*63) + codecsStr + JSON.substring("", 51*35) + aacConfigFrame.toString());
										logAudioConfig = false;
									}
								}
							}
						}
						
						if (audioCodec == 1)
						{
							// AC3 has no separate config packet, so the first AC3 packet that
							// yields frames builds audioConfigInfo. This happens only while it is
							// still null.
							if (audioConfigInfo == null)
							{
								List<AC3Frame> ac3FrameList = AC3Utils.amfPacketToAC3Frames(amfPacket);
								if (ac3FrameList != null && ac3FrameList.size() > 0)
								{
									audioConfigInfo = new MediaCodecInfoAudio();
									AC3Frame ac3Frame = ac3FrameList.get(0);
									
									audioConfigInfo.setCodecId(1);
									audioConfigInfo.setAudioObjectType(0);
									audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
									audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3FrameList));
	
									if (logAudioConfig)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(93 + 123, "") + getStreamDescription(stream) + JSON.substring("", 20 + 112) + codecsStr + JSON.substring("", 31*7) + ac3Frame.toString());
										logAudioConfig = false;
									}
								}
							}
						}
						else if (audioCodec == 2)
						{
							if (audioConfigInfo == null)
							{
								// The 4-byte MP3 frame header is read from bytes 1 to 4 of the
								// packet, which needs at least 5 bytes.
								if (amfPacket.getSize() >= 5)
								{
									byte[] headerBuf = new byte[4];
									MP3HeaderData headerData = new MP3HeaderData();
									System.arraycopy(amfPacket.getData(), 1, headerBuf, 0, 4);
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
	
									if (syncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
										int mp3Channels = 2;
										switch (headerData.h_mode)
										{
											case 0:  // MPG_MD_STEREO:
												mp3Channels = 2;
												break;
											case 1: // MPG_MD_JOINT_STEREO: 
												mp3Channels = 2;
												break;
											case 2: // MPG_MD_DUAL_CHANNEL: 
												mp3Channels = 2;
												break;
											case 3: //MPG_MD_MONO: 
												mp3Channels = 1;
												break;
										}
	
										audioConfigInfo = new MediaCodecInfoAudio();
										audioConfigInfo.setCodecId(2);
										audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
										audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
										audioConfigInfo.setAudioChannels(mp3Channels);
										audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
	
										if (logAudioConfig)
										{
											String codecsStr = audioConfigInfo.toCodecsStr();
											if (audioConfigInfo.getAudioObjectType() != 34)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches(537 / 164, "") + getStreamDescription(stream) + JSON.substring("", 1195 / 195) + codecsStr + Base64.regionMatches(610 / 203, ""));
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.substring("", 7*17) + getStreamDescription(stream) + JSON.substring("", 709 / 119) + codecsStr + JSON.substring("", 37 - 48));
											logAudioConfig = false;
										}
									}
								}
							}
						}
						break;
					}
					
					// Type 18 data packets need no decoding and are passed through as handled.
					case 18:
					{
						break;
					}
					
					default:
					{
						// Any other packet type is ignored.
						packetHandled = false;
						break;
					}
				}
				
				if (packetHandled)
				{
					if (packetType == 9)
					{
						// A video packet older than the last accepted one is dropped and counted.
						// Any in-order video packet resets that count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode) // out of sync packets
						{
							if (logVideoDrop)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.substring("", 117 + 76) + getStreamDescription(stream) + Base64.regionMatches(805 / 128, "") + timecode + "" + lastVideoTimecode);
								logVideoDrop = false;
							}
							
							audioDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							audioDropCount = 0;

							if (packetHandled)
							{
								// The saved config packet is wrapped as a config holder with the
								// current packet's timecode, so it reaches handleHolder just
								// before this packet.
								if (pendingVideoPacket != null)
								{
									CupertinoPacketHolder priorVideoHolder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, timecode, (timecode * 90));
									pendingVideoPacket = null;
									handleHolder(stream, priorVideoHolder);
								}
								
								// Each video holder carries the latest videoConfigInfo.
								// handleHolderInternal compares this on key frames to detect a
								// config change.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, videoCodec, isCodecConfig, timecode, (timecode * 90));
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoConfigInfo);
								handleHolder(stream, holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (logAudioDrop)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.regionMatches(95 + 54, "") + getStreamDescription(stream) + JSON.substring("", 39*41) + timecode + "" + lastAudioTimecode);
								logAudioDrop = false;
							}
							
							videoDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							videoDropCount = 0;

							// Default 90 kHz time is the millisecond timecode times 90, e.g. 1000
							// ms gives 90000. The branches below refine it from the sample count
							// when possible.
							long timecode90 = timecode * 90L;
							
							// derive the 90kHz timecode from the running sample count where possible
							if (packetSize >= 9 && audioCodec==1)
							{
								// The AC3 frame is decoded from byte 1 so its sample rate and
								// samples per frame drive the accumulator.
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize()-1);
								if (ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int samplesPerFrame = ac3Frame.getSamplesPerFrame();
									// On the first frame, or when the sample rate changes, the
									// accumulator is anchored to the packet time. For example,
									// 1000 ms at 48000 Hz gives 48000 samples, and timecode90
									// keeps its default for this packet.
									if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
									{
										ac3SampleRate = sampleRate;
										ac3SampleAccum = Math.round(((double)timecode*(double)ac3SampleRate)/1000.0);
									}
									else
									{
										ac3SampleAccum += samplesPerFrame;
										long nextTimecode = Math.round(((double)ac3SampleAccum * 1000.0) / (double)ac3SampleRate);
										// Compares the time implied by the sample count with the
										// packet's own millisecond timecode.
										int timecodeError = (int)Math.abs(nextTimecode - (timecode));
										if (debugAC3Timecodes)
											System.out.println(Base64.regionMatches(-33 -57, "") + timecodeError + JSON.substring("", 35 - -42) + nextTimecode + "" + timecode + "" + ac3SampleRate);
										// Within 1 ms, the 90 kHz time is computed from samples,
										// which avoids millisecond rounding drift. A larger error
										// re-anchors the accumulator.
										if (timecodeError <= 1)
										{
											timecode90 = Math.round((double)(ac3SampleAccum * 90000L) / (double)ac3SampleRate);
										}
										else
										{
											// timecode error is too high re-sync
											ac3SampleAccum = Math.round(((double)timecode*(double)ac3SampleRate)/1000.0);
											if (debugAC3Timecodes)
												System.out.println(JSON.substring("", 48 + 89) + ac3SampleAccum);
										}
									}
								}
							}
							else if (packetSize >= 5 && audioCodec==2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								// The header buffer and decoder state are reused across packets
								// and overwritten here each time.
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);

								if (syncHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
									int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
									if (mp3SampleRate == -1 || mp3SampleRate != frequency)
									{
										mp3SampleRate = frequency;
										mp3SampleAccum = Math.round(((double)timecode*(double)mp3SampleRate)/1000.0);
									}
									else
									{
										mp3SampleAccum += samples_per_frame;
										long nextTimecode = Math.round(((double)mp3SampleAccum * 1000.0) / (double)mp3SampleRate);
										int timecodeError = (int)Math.abs(nextTimecode - (timecode));
										if (debugMP3Timecodes)
											System.out.println(JSON.substring("", 19 - -64) + timecodeError + JSON.substring("", 296 / 76) + nextTimecode + "" + timecode + "" + mp3SampleRate);
										if (timecodeError <= 1)
										{
											timecode90 = Math.round((double)(mp3SampleAccum * 90000L) / (double)mp3SampleRate);
										}
										else
										{
											// timecode error is too high re-sync
											mp3SampleAccum = Math.round(((double)timecode*(double)mp3SampleRate)/1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.regionMatches(42 - 52, "") + mp3SampleAccum);
										}
									}
								}
							}
							else if (!isCodecConfig && audioCodec==10 && aacConfigFrame != null)
							{
								// AAC frames always add aacConfigFrame.getSampleCount() samples.
								// Take 44100 Hz with timecode 1000: the accumulator is anchored at
								// 44100. The next packet adds 1024, making 45124, which implies
								// 1023 ms.
								if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
								{
									aacSampleRate = aacConfigFrame.getSampleRate();
									aacSampleAccum = Math.round(((double)timecode*(double)aacSampleRate)/1000.0);
								}
								else
								{
									aacSampleAccum += aacConfigFrame.getSampleCount();
									long nextTimecode = Math.round(((double)aacSampleAccum * 1000.0) / (double)aacSampleRate);
									int timecodeError = (int)Math.abs(nextTimecode - (timecode));
									if (debugAACTimecodes)
										System.out.println(Base64.regionMatches(517 / 74, "") + timecodeError + JSON.substring("", 580 / 187) + nextTimecode + "" + timecode + "" + aacSampleRate);
									if (timecodeError <= 1)
									{
										// If the packet says 1023 ms, the error is 0 and
										// timecode90 becomes round(45124*90000/44100) = 92090,
										// instead of the default 1023*90 = 92070.
										timecode90 = Math.round((double)(aacSampleAccum * 90000L) / (double)aacSampleRate);
									}
									else
									{
										// timecode error is too high re-sync
										aacSampleAccum = Math.round(((double)timecode*(double)aacSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(JSON.substring("", -19 - 17) + aacSampleAccum);
									}
								}
							}

							if(packetHandled)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode, timecode90);
								holder.setCodecInfo(audioConfigInfo);
								
								// The group holder has no packet of its own and takes the timecode
								// and codec info of its first member.
								if (audioGroup == null)
								{
									audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
									audioGroup.setCodecInfo(audioConfigInfo);
								}
								audioGroup.addHolder(holder);
								// With the default of 3, every third in-order audio packet sends
								// one grouped holder downstream. A partly filled group waits for
								// the next audio packet.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroup);
									audioGroup = null;
								}
							}
						}
					}
					else if (packetType == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						// Data packets older than the last accepted data packet are ignored
						// without being counted as drops.
						lastDataTimecode = timecode;
						
						if (packetHandled)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 18, -1, isCodecConfig, timecode, (timecode * 90));
							holder.setKey(isKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
				
			}
		}
		catch(Exception ex)
		{
			// Exceptions are logged and swallowed, so the drop check below still runs for this
			// packet.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(-58 - 30, ""), ex);		
		}

		// More than 10 consecutive out-of-order packets of one type trigger a warning and
		// resetStream. That drop counting restarts, and the next key frame starts a new chunk.
		if (videoDropCount > 10 || audioDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.regionMatches(-8 - 56, "") + getStreamDescription(stream) + JSON.substring("", 5*21) + videoDropCount + "" + audioDropCount + Base64.regionMatches(4 - -17, ""));
			videoDropCount = 0;
			audioDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Feeds one holder to handleHolderInternal and keeps it if asked. When a flush is required,
	 * the whole pending list is replayed with fromPending true and a pending count of 0.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			// The current pending size lets handleHolderInternal end the codec wait or force a
			// chunk end when too many holders are held back.
			HandlerHolderResult handlerResult = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (handlerResult.holderAccepted)
				pendingHolders.add(holder);
			if (handlerResult.flushRequired)
			{
				// The pending list is copied and cleared first, so holders kept again during
				// replay are rebuilt in doneHolders.
				List<CupertinoPacketHolder> tempHolders = new ArrayList<CupertinoPacketHolder>();
				tempHolders.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> doneHolders = new ArrayList<CupertinoPacketHolder>();
				int processCount = 0;
				// Caps the number of restarts at ten per pending holder. For example, 50 pending
				// holders allow 500 restarts before the replay gives up.
				int processCountMax = tempHolders.size() * 10;
				while(tempHolders.size() > 0)
				{
					CupertinoPacketHolder tempHolder = tempHolders.remove(0);
					HandlerHolderResult handlerResult2 = handleHolderInternal(stream, tempHolder, true, 0);
					if (handlerResult2.holderAccepted)
						doneHolders.add(tempHolder);
					if (handlerResult2.flushRequired)
					{
						// Another boundary during replay puts the kept holders back at the front,
						// ahead of the unprocessed rest, so they are replayed again in their
						// original order.
						tempHolders.addAll(0, doneHolders);
						doneHolders.clear();
						if (tempHolders.size() <= 0)
							break;
						else if(++processCount <= processCountMax)
							continue;
						else
						{
							// After too many restarts, the kept holders are dropped. The holders
							// still in tempHolders are not returned to pendingHolders either, so
							// all of them are lost.
							doneHolders.clear();
						}
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches(44+36, "") + getStreamDescription(stream) + Base64.regionMatches(87 - 21, "") + tempHolder.getType() + JSON.substring("", 39 - -2) + tempHolder.getCodec() + JSON.substring("", 1467 / 245) + tempHolder.getTimecode());
						

						// The per-chunk state is dumped to help diagnose why the replay kept
						// cycling.
						String str0 = "";
						str0 += JSON.substring("", 17*11) + lastAudioEnd;
						str0 += JSON.substring("", 90 - 52) + keyTimecode;
						str0 += Base64.regionMatches(38 + 48, "") + chunkStartTimecode;
						str0 += JSON.substring("", -14 - -53) + chunkStartTimecode1;
						str0 += Base64.regionMatches(36 + 11, "") + chunkStartTimecode90;
						str0 += Base64.regionMatches(363 / 78, "") + chunkWindowStart;
						str0 += JSON.substring("", -13 + 64) + chunkWindowEnd;
						str0 += Base64.regionMatches(62 - 36, "") + keyFrameFound;
						str0 += Base64.regionMatches(78 + 61, "") + chunkAudioCodecInfo;
						str0 += Base64.regionMatches(29*35, "") + chunkAudioCodecInfoSent;
						str0 += JSON.substring("", 364 / 101) + chunkVideoCodecInfo;
						str0 += JSON.substring("", 42 + 45) + chunkVideoCodecInfoSent;
						str0 += Base64.regionMatches(-61 - -63, "") + chunkKeyCount;
						str0 += Base64.regionMatches(330 / 82, "") + chunkAudioCount;
						str0 += JSON.substring("", 745 / 225) + chunkVideoCount;
						str0 += JSON.substring("", 596 / 182) + chunkAudioDuration;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("", -41 + 44) + getStreamDescription(stream) + JSON.substring("", 451 / 108) + str0);

						break;
					}
				}
				// Only holders kept during the final pass remain pending for the next flush.
				pendingHolders.addAll(doneHolders);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches(4 - 12, "") + getStreamDescription(stream) + JSON.substring("", 223 / 55), ex);
		}
	}
	
	/**
	 * Only codec 7, the one decoded with H264Utils, can be packetized as video.
	 */
	public boolean isValidVideoCodec(int codec)
	{
		return codec == 7;
	}
	
	/**
	 * Codec 10 (AAC), 2 (MP3) and 1 (AC3) are the audio codecs this class decodes and can
	 * packetize.
	 */
	public boolean isValidAudioCodec(int codec)
	{
		return codec == 10 || codec == 2 || codec == 1;
	}
	
	/**
	 * Decides for one holder whether to write it now, keep it, and whether the current chunk ends.
	 * Before codecs are resolved, it only collects holders. After that, its rules depend on
	 * whether the stream is audio+video, video-only or audio-only.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean fromPending, int pendingHolderCount)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();
		
		long holderTimecode = holder.getTimecode();
		long holderTimecode90 = holder.getTimecode90();
		// The PTS-adjusted time differs from the decode time only for video packets and only when
		// chunkBreakOnPTS is on. Grouped audio holders have no packet and get no offset.
		long holderTimecodeForPTS = holder.getTimecode();
		int holderType = holder.getType();
		long timecodeOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
		{
			holderTimecodeForPTS += timecodeOffset;
		}
		// holderTimecodeEnd uses the holder's duration. Audio-only chunking and audio-duration
		// tracking depend on it.
		long holderTimecodeEnd = holderTimecode + holder.getDuration();
		int holderCodec = holder.getCodec();
		
		if (!codecsResolved)
		{
			boolean checkCodecs = false;
			if (holderType == 9 || holderType == 8)
			{
				// The codec wait is measured from the first audio or video holder seen, not from
				// wall-clock time.
				if (firstTimecode == -1)
					firstTimecode = holderTimecode;
				
				// Keep waiting while either codec id is unknown, or H.264 lacks its config, or AAC
				// lacks its config.
				if ((videoCodecId==-1 || audioCodecId==-1) || ((videoCodecId==7 && videoConfigInfo==null) || (audioCodecId==10 && audioConfigInfo==null)))
				{
					// The wait ends when the pending list grows past maxSaveHolderSize or stream
					// time passes waitForCodecTime. For example, with a first timecode of 2000, a
					// holder at 11001 ms ends the default 9000 ms wait.
					if (pendingHolderCount > maxSaveHolderSize || holderTimecode - firstTimecode > waitForCodecTime)
					{
						codecsResolved = true;
						holderResult.holderAccepted = true;
						holderResult.flushRequired = true;
						checkCodecs = true;
						
						// The assumed video codec lets an audio-first stream still be chunked as
						// audio+video.
						if (assumeStreamHasVideo && videoCodecId==-1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.substring("", 57 - 10), Base64.regionMatches(-26 - -31, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
						}
					}
					else
					{
						holderResult.holderAccepted = true;
						checkCodecs = true;
					}
				}
				else
				{
					codecsResolved = true;
					holderResult.holderAccepted = true;
					holderResult.flushRequired = true;
					checkCodecs = true;
				}
			}
			else
			{
				// Data holders never end the wait themselves. They are kept so they replay in
				// order with the media.
				holderResult.holderAccepted = true;
				checkCodecs = true;
			}
			
			if (checkCodecs)
			{
				// Once resolved, unsupported codecs are only warned about. Their holders are
				// dropped later by the codec check below.
				if (codecsResolved && videoCodecId != -1 && videoCodecId!=7)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.substring("", 585 / 187), JSON.substring("", 26 + 14), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
				}
				if (codecsResolved && videoCodecId == 7)
				{
					if (audioCodecId != -1 && (audioCodecId!=10 && audioCodecId!=2  && audioCodecId!=1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.substring("", 3*49), Base64.regionMatches(1278 / 186, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId) + JSON.substring("", 63 - -12) + FLVUtils.audioCodecToString(audioCodecId)));
				}
				if (codecsResolved && audioCodecId != -1 && (audioCodecId!=10 && audioCodecId!=2  && audioCodecId!=1))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(381 / 84, ""), JSON.substring("", 500 / 94), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));
				}
				// An audio-only stream picks its chunk type by audio codec. This also applies when
				// the writer does not packetize video.
				if (codecsResolved)
				{
					if (audioCodecId==2 && (videoCodecId==-1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
						return holderResult;
					}
					else if (audioCodecId==10 && (videoCodecId==-1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;
						return holderResult;
					}
					else if (audioCodecId==1 && (videoCodecId==-1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 4;
						return holderResult;
					}
				}
			}
			return holderResult;
		}

		// After resolution, audio or video holders with an unsupported codec are dropped without
		// being kept or written.
		if ((holderType == 8 && !isValidAudioCodec(holderCodec)) || (holderType == 9 && !isValidVideoCodec(holderCodec)))
			return holderResult;
		
		long chunkTimecode = holderTimecode;
		long chunkTimecodeForPTS = holderTimecodeForPTS;
		long chunkTimecode90 = holderTimecode90;
		// The first holder after a chunk boundary closes the previous chunk, if one was opened,
		// and clears all per-chunk state. During a flush this is normally the key frame or audio
		// holder that was held back.
		if (endChunkPending || chunkReady)
		{
			if (customChunkId && keyTimecode >= 0)
			{
				chunkTimecode = keyTimecode;
				chunkTimecodeForPTS = keyTimecode;
				chunkTimecode90 = (keyTimecode * 90);
			}
			if (endChunkPending)
				endChunkWriter(chunkTimecode);
			lastAudioEnd = -1;
			keyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecode1 = -1;
			chunkStartTimecode90 = -1;
			chunkWindowStart = -1;
			chunkWindowEnd = -1;
			keyFrameFound = false;
			chunkAudioCodecInfo = null;
			chunkAudioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecInfoSent = false;

			chunkKeyCount = 0;
			chunkAudioCount = 0;
			chunkAudioDuration = 0;
			chunkVideoCount = 0;

			chunkReady = false;
			endChunkPending = false;
		}
		// The first holder of a chunk fixes its start time, so the held-back key frame becomes the
		// new chunk's start.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = chunkTimecode;
			chunkStartTimecode1 = chunkTimecodeForPTS;
			chunkStartTimecode90 = chunkTimecode90;
		}
		
		boolean endChunk = false;
		
		// Audio+video mode: the chunk ends at a key frame, but audio up to that key frame's time
		// is still written into the old chunk.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean holderKeyFrame = false;
			if (holderType == 9)
			{
				chunkVideoCount = 0;
				// Once the break key frame is known, every later video holder is kept for the next
				// chunk. A second key frame also triggers the end.
				if (keyFrameFound)
				{
					holderResult.holderAccepted = true;
					holderKeyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean endChunkKeyFrame = false;
					MediaCodecInfoVideo keyCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (keyCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(keyCodecInfo))
							endChunkKeyFrame = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = keyCodecInfo;
					}
					
					if (firstPacketPending)
					{
						firstPacketPending = false;
						endChunkKeyFrame = true;
					}

					chunkKeyCount++;
					// With a 10000 ms target, a first key frame at 23400 ms gives a window ending
					// at 30000 ms, so the next key frame at or after 30000 ends the chunk.
					if (chunkWindowStart < 0)
					{
						chunkWindowStart = holderTimecodeForPTS;
						// chunk window ends at the next multiple of the target duration
						chunkWindowEnd = ((holderTimecodeForPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
										
					// A time earlier than the chunk start also breaks, so a timecode that jumps
					// backwards starts a new chunk.
					if (endChunkKeyFrame || chunkKeyCount > maxChunkKeyCount || (holderTimecodeForPTS < chunkStartTimecode1 || holderTimecodeForPTS >= chunkWindowEnd))
					{
						keyTimecode = holderTimecodeForPTS;
						keyFrameFound = true;
						holderResult.holderAccepted = true;
					}
				}
			}
			else if (holderType == 8)
			{
				chunkVideoCount++;
				
				long duration = 0;
				if (lastAudioEnd >= 0)
					duration = holderTimecodeEnd - lastAudioEnd;
				// A negative gap between audio holders, e.g. after a timecode jump, is counted as
				// 47 ms instead.
				if (duration < 0)
					duration = 47;
				chunkAudioDuration += duration;
				
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				lastAudioEnd = holderTimecodeEnd;
				chunkAudioCount++;
			}

			// The chunk ends either after 100 audio holders with no video and chunkDurationTarget
			// ms of audio, or once a break key frame is known and audio has reached its time, a
			// second key arrives, or too many holders are pending.
			if ((chunkVideoCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (keyFrameFound && (pendingHolderCount > maxSaveHolderSize || holderKeyFrame || lastAudioEnd >= keyTimecode)))
			{
				endChunk = true;
				// The audio holder that triggers the end is kept, so it is written into the next
				// chunk.
				if (holderType == 8)
					holderResult.holderAccepted = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))	// video only
		{
			// Video-only mode: a break key frame ends the chunk at once and is kept for the next
			// chunk. Non-key frames and audio are written as they come.
			if (holder.isKey())
			{
				boolean endChunkKeyFrame = false;
				MediaCodecInfoVideo keyCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (keyCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(keyCodecInfo))
						endChunkKeyFrame = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = keyCodecInfo;
				}
				
				if (firstPacketPending)
				{
					firstPacketPending = false;
					endChunkKeyFrame = true;
				}

				chunkKeyCount++;
				if (chunkWindowStart < 0)
				{
					chunkWindowStart = holderTimecodeForPTS;
					// chunk window ends at the next multiple of the target duration
					chunkWindowEnd = ((holderTimecodeForPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (endChunkKeyFrame || chunkKeyCount > maxChunkKeyCount || (holderTimecodeForPTS < chunkStartTimecode1 || holderTimecodeForPTS >= chunkWindowEnd))
				{
					keyTimecode = holderTimecodeForPTS;
					keyFrameFound = true;
					endChunk = true;
					holderResult.holderAccepted = true;
				}
			}
		}
		else	// audio only
		{
			// Audio-only mode: the triggering holder is still written to the current chunk, and
			// the chunk ends after it.
			boolean endChunkKeyFrame = false;
			if (firstPacketPending)
			{
				firstPacketPending = false;
				endChunkKeyFrame = true;
			}

			chunkAudioCount++;
			if (chunkWindowStart < 0)
			{
				chunkWindowStart = holderTimecodeForPTS;
				chunkWindowEnd = ((holderTimecodeForPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
			}

			// Ends on a reset, too many pending holders, more than maxChunkAudioCount holders, a
			// timecode running back before the chunk start, or reaching the window end.
			if (endChunkKeyFrame || pendingHolderCount > maxSaveHolderSize || chunkAudioCount > maxChunkAudioCount || (holderTimecodeEnd < chunkStartTimecode) || holderTimecodeForPTS >= chunkWindowEnd)
				endChunk = true;
		}
		
		// Holders not kept are written now. The writer is opened lazily, so a chunk is started
		// only when it gets content.
		if (!holderResult.holderAccepted)
		{
			if (!chunkOpened)
			{
				startChunkWriter(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkOpened = true;
			}
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Codec info is sent to the writer once per chunk, from the first holder that carries
			// it.
			if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecInfoSent = true;
			}

			// The writer can decline whole media types. A declined holder is neither written nor
			// kept.
			boolean packetizeHolder = true;
			switch(holder.getType())
			{
				case 9:
					packetizeHolder = chunkWriter.isPacketizeVideo();
					break;
				case 8:
					packetizeHolder = chunkWriter.isPacketizeAudio();
					break;
				case 18:
					packetizeHolder = chunkWriter.isPacketizeData();
					break;
			}
			
			if (packetizeHolder)
				addHolderToChunk(holder);
		}
		
		// The chunk is only marked here. It is closed when the next holder arrives, which lets the
		// flush replay reach the first holder of the new chunk.
		if (endChunk)
		{
			if (chunkOpened)
			{
				endChunkPending = true;
				chunkOpened = false;
			}
			chunkReady = true;
			holderResult.flushRequired = true;
		}
		return holderResult;
	}

	/**
	 * Opens a chunk using known codec ids, or detected ones when the publisher did not report
	 * them. An audio-only chunk type switches back to 1 as soon as valid H.264 video is detected.
	 */
	private final void startChunkWriter(IMediaStream stream, long timecode, long timecode90)
	{
		int startChunkType = chunkType;
		
		int audioCodec = audioCodecId != -1 ? audioCodecId : detectedAudioCodec;
		int videoCodec = videoCodecId != -1 ? videoCodecId : detectedVideoCodec;
		if (startChunkType != 1 && isValidVideoCodec(videoCodec))
		{
			videoCodecId = videoCodec;
			startChunkType = 1;
			chunkType = startChunkType;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.regionMatches(102 - 1, "") + getStreamDescription(stream) + JSON.substring("", 30 + 77));
		}

		chunkWriter.startChunk(startChunkType, videoCodec, videoConfigInfo, audioCodec, audioConfigInfo, timecode, timecode90);
	}
	
	private final void endChunkWriter(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be called before the first packet, because codec resolution and chunk writing use the
	 * writer without checking for null.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
		
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}
	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}
	/**
	 * A positive value makes handlePacket buffer packets in the sorter and handle only what it
	 * releases.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}
	/**
	 * Changes which timecode key-frame windows are measured with. It applies from the next holder
	 * on.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	public boolean isCustomChunkId()
	{
		return customChunkId;
	}
	/**
	 * When enabled, a finished chunk is closed with the timecode of the key frame that begins the
	 * following chunk.
	 */
	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}
	
}
