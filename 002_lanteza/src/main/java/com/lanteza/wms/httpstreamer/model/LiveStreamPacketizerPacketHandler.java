/*
 * Turns a live stream's incoming AMF packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. It then filters each audio, video or data packet, builds codec info
 * and a 90 kHz timecode, and wraps the packet in a LiveStreamPacketizerPacketHolder. handleHolder
 * passes each holder to handleHolderInternal, which holds packets back until both codec ids are
 * known, decides where chunk boundaries fall, and opens, fills and ends chunks through the writer.
 * Holders that belong to the next chunk are saved and replayed after each break, and all timecode
 * and chunk state lives in fields shared across these calls.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Result of one handleHolderInternal call. saveHolder asks the caller to keep the holder for
	 * later replay instead of writing it now. flushSavedHolders asks the caller to replay all
	 * saved holders, which happens at codec lock and after each chunk break.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/**
	 * When set, the next qualifying key frame, or the next holder in audio-only mode, forces a
	 * chunk break, and the flag is cleared once used; doStreamReset does not set it.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video packets are dropped until a key frame arrives; every stream reset sets this again.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type in milliseconds, with -1 meaning none yet; packets
	 * earlier than these are dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Decoded from the latest AAC config packet; its sample rate and sample count drive the
	 * sample-accurate AAC timecodes.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Running AAC position in samples and the rate it was measured at, used to derive 90 kHz
	 * timecodes from sample counts rather than from milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Running MP3 position in samples and its sample rate, kept the same way as for AAC.
	 */
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audio holders while audioGroupCount is above 1; it is null
	 * between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids read from the publishing stream, -1 until known; chunk mode and validity checks
	 * depend on them.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	
	/**
	 * Set once both codec ids are known or the wait runs out; until then every holder is saved
	 * rather than written.
	 */
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen while unlocked, which starts the waitForCodecTime window.
	 */
	protected long codecLockStartTimecode = -1;
	/**
	 * Switched to STREAMMODE_AUDIO at lock when video is unknown or not packetized by the writer;
	 * it is passed to the writer at each startChunk.
	 */
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back for replay, in arrival order; their count is passed to
	 * handleHolderInternal and compared with maxSaveHolderSize.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds to wait for both codec ids before locking anyway, compared with differences of
	 * holder timecodes.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; key frames also break on multiples of this PTS value.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Saved-holder count above which the codec wait ends or a pending break is forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * Key frames allowed in one chunk before the next key frame forces a break.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, key-frame boundaries compare presentation time, which is the timecode plus the
	 * video composition offset, instead of the decode timecode.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Sort window in milliseconds for the packet sorter; 0 or less passes packets straight
	 * through.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;

	protected boolean debugMP3Timecodes = false;
	/**
	 * Reused buffers for parsing each MP3 frame header, created on the first MP3 packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;
	
	/**
	 * Codec info for the current chunk, plus whether it was already given to the writer; both are
	 * reset at each break so every chunk receives it once.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * End time (timecode plus duration) of the last audio holder in the chunk; once it reaches
	 * chunkHitEndKeyTimecode, the pending break happens.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Decode timecode of the key frame that will open the next chunk.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	
	/**
	 * True once a key frame has ended the chunk; after that, video is saved while audio keeps
	 * filling the chunk.
	 */
	protected boolean chunkHitEndKey = false;
	/**
	 * Decode timecode and PTS of the first holder of the current chunk, -1 after a break.
	 */
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * PTS of the chunk's first key frame, and the next multiple of chunkDurationTarget above it,
	 * at or past which a key frame ends the chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	/**
	 * Sum of audio spans in the chunk and the count of audio holders since the last video holder;
	 * together they can force a break during audio-only stretches.
	 */
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
	
	/**
	 * Tracks whether startChunk was called without a matching break, so a chunk is opened lazily
	 * and ended only if open.
	 */
	protected boolean isChunkOpen = false;
	
	/**
	 * Set by a break and acted on by the next valid holder: sendEndChunk ends the open chunk at
	 * that holder's timecode, and either flag resets the per-chunk fields.
	 */
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Video config packet seen before the first key frame; it is emitted just ahead of the next
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Consecutive backward timecodes per type; above 10 the stream is reset. The warning flags
	 * make each type log only its first backward jump until the next reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest codec info parsed from config packets or frame headers, attached to every holder of
	 * that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	protected IMediaStream lastStream = null;

	private long firstReserved = 0L;
	private long secondReserved = 0L;
	private long thirdReserved = 0L;
	
	/**
	 * Records the stream, clears timecode and key-frame state, and logs with the stream's context;
	 * chunk state and codec-lock state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 * 63, "") + getContextStr(stream) + "");
	}
	
	/**
	 * Same reset as startStream without logging; also used when backward timecodes exceed the
	 * limit.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		
		doStreamReset();
	}
	
	/**
	 * Replacing the sorter discards any packets still waiting in the old one.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;		
		lastDataTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the log context from application, instance and stream names, falling back to the last
	 * started stream and then to fixed text when neither is known.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		return JSON.substring("", 59 * 9);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Each arrival is added with the wall-clock time. The sorter returns the packets it
		// releases for that time and window, possibly none, and each is handled in the returned
		// order.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long timeNow = System.currentTimeMillis();
			packetSorter.addPacket(packet, timeNow);
			List<AMFPacket> packetList = packetSorter.getPackets(timeNow, packetSortTime);
			if (packetList.size() > 0)
			{
				for(AMFPacket rpacket : packetList)
				{
					handlePacketSorted(stream, rpacket);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies one packet, drops invalid or out-of-order ones, computes its 90 kHz timecode and
	 * passes it on as a holder. Empty packets are ignored. An exception is logged and drops the
	 * packet, but the backward-timecode check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean useSavedVariables)
	{
		try
		{
			long time = packet.getAbsTimecode();
			int type = packet.getType();
			boolean process = true;
			int size = packet.getSize();
			if (size > 0)
			{
				boolean isConfig = false;
				boolean isKey = false;
				int codec = -1;
				// Until codec lock, codec ids are polled from the stream on every packet, and each
				// id is logged once, when it first becomes known.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 25 * 51) + getContextStr(stream) + JSON.substring("", 764 / 182) + FLVUtils.videoCodecToString(videoCodec) + JSON.substring("", -7 + 123) + isValidVideoCodec(videoCodec));
						}
					}
					if (audioCodec == -1)
					{
						audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(27 * 63, "") + getContextStr(stream) + Base64.regionMatches(45 * 53, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.regionMatches(299 / 79, "") + isValidAudioCodec(audioCodec));
						}
					}
				}
				
				// packet types: 9 video, 8 audio, 18 data
				if (type == 9)
				{
					// Config and key-frame flags and the codec id come from the FLV video tag;
					// video in a codec the writer rejects is dropped here.
					isConfig = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet); 
					codec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (!this.isValidVideoCodec(codec))
						return;
					
					// The video config payload starts after the 5-byte video tag header. For H.264
					// (codec 7) and H.265 (codec 12), the decoded record supplies size, profile,
					// level and frame rate, and the raw record is kept as codec config. Codec 8
					// goes through the WebM track parser.
					if (isConfig)
					{
						switch (codec)
						{
							case 7:
								H264CodecConfigInfo h264CodecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecConfigInfo != null)
								{
									byte[] avcC = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, avcC, 0, avcC.length);
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
									codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
									codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
									codecInfoVideo.setCodecConfig(avcC);
								}
								break;
							case 8:
							{
								byte[] vpC = packet.getData();
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(vpC, 5, vpC.length - 5);
							}
								break;
							case 12:
								H265CodecConfigInfo h265CodecConfigInfo = packet.getSize() > 5 ? H265Utils.decodeHVCC(packet.getData(), 5) : null;
								if (h265CodecConfigInfo != null)
								{
									byte[] avcC = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, avcC, 0, avcC.length);
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(12);
									codecInfoVideo.setVideoLevel(h265CodecConfigInfo.getLevel());
									codecInfoVideo.setVideoProfile(h265CodecConfigInfo.getProfile());
									codecInfoVideo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
									codecInfoVideo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
									codecInfoVideo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
									codecInfoVideo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
									codecInfoVideo.setFrameRate(h265CodecConfigInfo.getFrameRate());
									codecInfoVideo.setCodecConfig(avcC);
								}
							default:
								break;
						}
					}
					
					// Before the first key frame, non-key video is dropped. A config packet among
					// those is kept, so the config still reaches the chunk later.
					if (waitForKeyFrame)
					{
						if (isKey)
						{
							waitForKeyFrame = false;
						}
						else
						{
							process = false;
							if (isConfig)
								saveVideoCodecConfig = packet;
						}
					}
				}
				else if (type == 8)
				{
					// The audio config payload starts after the 2-byte audio tag header.
					isConfig = FLVUtils.isAudioCodecConfig(packet);
					codec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (!this.isValidAudioCodec(codec))
						return;

					if (isConfig)
					{
						switch (codec)
						{
							case 10:
								// An AAC config needs at least 2 payload bytes. The decoded frame
								// also stays in aacFrame for the timecode math further down.
								aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacFrame != null)
								{
									byte[] config = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, config, 0, config.length);
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(config);
								}
								break;
							case 9:
							{
								byte[] vorbis = packet.getData();
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(vorbis, 2, vorbis.length - 2);
							}
							break;
							default:
								break;
						}
					}
					
					// MP3 and codec 1 carry no config packet, so codec info is built once from the
					// first frame header while none is known. The 4 header bytes follow the 1-byte
					// audio tag header.
					if (codec == 2)
					{
						if (codecInfoAudio == null && packet.getSize() >= 5)
						{
							byte[] header = new byte[4];
							MP3HeaderData stream_header = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, header, 0, 4);
							int headerState = MP3BufferedDecoder.syncHeader((byte) 0, header, stream_header);
							if (headerState != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerState, 0, stream_header);
								// Header mode 3 is single channel; modes 0 to 2 are stereo
								// variants and give 2 channels.
								int channels = 2;
								switch (stream_header.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(stream_header.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(stream_header));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(stream_header));
							}
						}
					}
					else if (codec == 1)
					{
						// Codec 1 info comes from an AC3Utils frame decode of the payload, which
						// needs at least 8 payload bytes.
						if (codecInfoAudio == null && packet.getSize() >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if (ac3Frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							}
						}
					}
				}
				else if (type == 18)
				{
					
				}
				else
				{
					// Packet types other than 8, 9 and 18 are dropped.
					process = false;
				}
				
				// The 90 kHz timecode is -1 until set. By default it is the millisecond timecode
				// times 90, e.g. 1500 ms gives 135000.
				long timecode90k = -1;
				if (process)
				{
					
					if (type == 9)
					{
						// A video timecode earlier than the last accepted one drops the packet and
						// counts toward the reset threshold; equal timecodes are accepted.
						if (lastVideoTimecode >= 0 && time < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-19 - -7, "") + getContextStr(stream) + JSON.substring("", -42 - -43) + time + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							// An accepted packet zeroes the backward count, so only consecutive
							// backward jumps lead to a reset.
							lastVideoTimecode = time;
							lastAdjVideoTimecodeBackwardsCount = 0;
							timecode90k = time * 90;
							
							if (process)
							{
								// The held config packet takes this packet's timecode, so it lands
								// in the same chunk just before it.
								if (saveVideoCodecConfig != null)
								{
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, type, codec, true, time, time * 90);
									saveVideoCodecConfig = null;
									handleHolder(stream, holder);
								}
								
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, type, codec, isConfig, time, timecode90k);
								holder.setKey(isKey);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(stream, holder);
							}
						}
					}
					else if (type == 8)
					{
						// Audio uses the same backward-timecode rule as video, with its own
						// counter and warning flag.
						if (lastAudioTimecode >= 0 && time < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 35 * 29) + getContextStr(stream) + Base64.regionMatches(409 / 68, "") + time + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = time;
							lastAdjAudioTimecodeBackwardsCount = 0;
							
							timecode90k = time * 90;
							
							// MP3 keeps a running sample position. If the previous position plus
							// this frame's samples matches the packet time within 1 ms, the 90 kHz
							// timecode comes from the sample count. Otherwise the position resyncs
							// to the packet time and time*90 is used. A sample-rate change also
							// resyncs.
							if (size >= 5 && codec == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int headerState = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (headerState != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerState, 0, mp3HeaderData);

									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long newTC = lastMP3Timecode + samplesPerFrame;
										long newTimecode = (long) Math.round((newTC * 1000.0) / lastMP3SampleRate);
										int diff = (int) Math.abs(newTimecode - time);
										if (debugMP3Timecodes)
											System.out.println(Base64.regionMatches(596 / 133, "") + diff + JSON.substring("", 623 / 192) + newTimecode + "" + time + "" + lastMP3SampleRate);
										// if the diff is within 1 millisecond then set the 90k value
										if (diff <= 1)
										{
											timecode90k = (long) Math.round(((double) newTC * (double) 90000) / (double) lastMP3SampleRate); 
											lastMP3Timecode = newTC;
										}
										else
										{
											// Resync converts the packet time back to a sample
											// position, e.g. 2000 ms at 44100 Hz gives 88200.
											lastMP3Timecode = (long) Math.round((time * lastMP3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.regionMatches(1518 / 217, "") + lastMP3Timecode);
										}
									}
									else
									{
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode = (long) Math.round((time * lastMP3SampleRate) / 1000.0);
									}
								}
							}
							else if (!isConfig && (codec == 10 && aacFrame != null))
							{
								// Example: at 44100 Hz with position 44100 and 1024-sample frames,
								// newTC is 45124, which rounds to 1023 ms. A packet stamped 1023
								// ms then gets round(45124*90000/44100) = 92090, instead of
								// 1023*90 = 92070. Config packets skip this step.
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
								{
									long newTC = lastAACTimecode + aacFrame.getSampleCount();
									long newTimecode = (long) Math.round((newTC * 1000.0) / lastAACSampleRate);
									int diff = (int) Math.abs(newTimecode - time);
									if (debugAACTimecodes)
										System.out.println(JSON.substring("", -65 - -18) + diff + Base64.regionMatches(5 + 45, "") + newTimecode + "" + time + "" + lastAACSampleRate);
									// if the diff is within 1 millisecond then set the 90k value
									if (diff <= 1)
									{
										timecode90k = (long) Math.round(((double) newTC * (double) 90000) / (double) lastAACSampleRate); 
										lastAACTimecode = newTC;
									}
									else
									{
										lastAACTimecode = (long) Math.round((time * lastAACSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(JSON.substring("", 1336 / 250) + lastAACTimecode);
									}
								}
								else
								{
									// On the first AAC frame or a new rate, the position starts at
									// the packet time, and this packet keeps time*90.
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = (long) Math.round((time * lastAACSampleRate) / 1000.0);
								}
							}
							
							if (process)
							{
								// With audioGroupCount above 1, holders are collected into one
								// group holder that takes the first holder's timecodes and codec
								// info. The group is passed on once it holds audioGroupCount
								// packets, e.g. every 3 frames; a partial group waits for later
								// packets.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, type, codec, isConfig, time, timecode90k);
								holder.setCodecInfo(codecInfoAudio);
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, type, codec, false, time, timecode90k);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(stream, audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
								{
									handleHolder(stream, holder);
								}
							}
						}
					}
					else if (type == 18)
					{
						// Data packets only need a timecode not earlier than the last data packet.
						// Earlier ones are dropped silently and do not count toward the reset
						// threshold.
						if (lastDataTimecode < 0 || time >= lastDataTimecode)
						{
							lastDataTimecode = time;
							if (process)
							{
								timecode90k = time * 90;
								// Data holders carry codec -1 and no codec info.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, type, -1, isConfig, time, timecode90k);
								holder.setKey(isKey);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(39 - 60, ""), e);
		}
		
		// More than 10 consecutive backward timecodes on either type logs a warning, zeroes both
		// counts and resets the stream. The next packet of each type is then accepted again, and
		// video waits for a key frame.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 102 - 37) + getContextStr(stream) + JSON.substring("", 532 / 124) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.regionMatches(-48 - -50, ""));
			
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Runs a holder through handleHolderInternal with the current saved count, and saves it if
	 * asked. On a flush, it replays every saved holder in order, including the one just saved,
	 * with the count passed as 0. Exceptions are logged with the stream context.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult retVal = handleHolderInternal(holder, false, savedHolders.size());
			
			if (retVal.saveHolder)
			{
				savedHolders.add(holder);
			}
			
			if (retVal.flushSavedHolders)
			{
				// The field is emptied and replay works on local lists; savedHolders gets its new
				// contents only at the end.
				List<LiveStreamPacketizerPacketHolder> savedHoldersTempOut = new ArrayList<LiveStreamPacketizerPacketHolder>();
				savedHoldersTempOut.addAll(savedHolders);
				savedHolders.clear();
				
				List<LiveStreamPacketizerPacketHolder> savedHoldersTempIn = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int reprocessCount = 0;
				// Guard against endless reprocessing of saved holders
				int reprocessLimit = savedHoldersTempOut.size() * 10;			
				
				// A holder saved again during replay goes to the hold-back list. When replay
				// causes another break, the held-back holders return to the front of the work
				// list, so they are tried in the new chunk before the rest and arrival order is
				// kept.
				while (savedHoldersTempOut.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holder2 = savedHoldersTempOut.remove(0);
					retVal = handleHolderInternal(holder2, true, 0);
					if (retVal.saveHolder)
					{
						savedHoldersTempIn.add(holder2);
					}
					
					if (retVal.flushSavedHolders)
					{
						savedHoldersTempOut.addAll(0, savedHoldersTempIn);
						savedHoldersTempIn.clear();
						// Each such requeue counts toward a limit of ten times the initial list
						// size. Past that limit, the holders still in the work list are not
						// replayed, and the chunk state is logged.
						if (savedHoldersTempOut.size() > 0)
						{
							reprocessCount++;
							if (reprocessCount > reprocessLimit)
							{
								savedHoldersTempIn.clear();
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-11 - -44, "") + getContextStr(stream) + Base64.regionMatches(853 / 135, "") + holder2.getType() + Base64.regionMatches(1179 / 186, "") + holder2.getCodec() + Base64.regionMatches(-61 - 20, "") + holder2.getTimecode());
								String codecInfoStr = "" + Base64.regionMatches(116 + 23, "") + chunkLastAudioTimecode;
								codecInfoStr += Base64.regionMatches(973 / 210, "") + chunkHitEndKeyTimecode;
								codecInfoStr += Base64.regionMatches(93 - 77, "") + chunkStartTimecode;
								codecInfoStr += JSON.substring("", 39 + 32) + chunkStartTimecodePTS;
								codecInfoStr += Base64.regionMatches(18 - -4, "") + chunkStartKeyTimecode;
								codecInfoStr += Base64.regionMatches(73 + 105, "") + chunkStopKeyTimecode;
								codecInfoStr += JSON.substring("", -44 - -25) + chunkHitEndKey;
								codecInfoStr += JSON.substring("", 17 * 29) + chunkCodecInfoAudio;
								codecInfoStr += JSON.substring("", 392 / 94) + chunkCodecInfoAudioSent;
								codecInfoStr += JSON.substring("", 304 / 70) + chunkCodecInfoVideo;
								codecInfoStr += Base64.regionMatches(15 - 6, "") + chunkCodecInfoVideoSent;
								codecInfoStr += Base64.regionMatches(17 + 26, "") + chunkKeyCount;
								codecInfoStr += JSON.substring("", 83 + 106) + chunkAudioInARowCount;
								codecInfoStr += JSON.substring("", 17 - 51) + chunkAudioDuration;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(205 / 66, "") + getContextStr(stream) + Base64.regionMatches(47 * 61, "") + codecInfoStr);
								break;
							}
							continue;
						}
						// A break with nothing left to replay ends the loop.
						break;
					}
				}
				
				// Holders still held back become the new saved list and wait for the next flush.
				savedHolders.addAll(savedHoldersTempIn);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(11 * 51, "") + getContextStr(stream) + Base64.regionMatches(792 / 169, ""), e);
		}
	}
	
	/**
	 * Decides for one holder whether it is written to the current chunk, held back for the next
	 * one, or ends the chunk, and updates the chunk fields as it goes. savedHolders is the
	 * caller's saved count, which is 0 during replay.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean savedStreamReset, int savedHolders)
	{
		HandlerHolderResult retVal = new HandlerHolderResult();
		
		// Key-frame boundaries use timecodePTS. Chunk start and end markers use the decode
		// timecode.
		long timecode = holder.getTimecode();
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		long ptsOffset = 0;
		
		if (type == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (chunkBreakOnPTS)
			timecodePTS += ptsOffset;
		
		long timecodeStop = timecode + holder.getDuration();
		int codec = holder.getCodec();
		
		// Before lock, every holder is saved. Lock happens once both codec ids are known, or when
		// the saved count exceeds maxSaveHolderSize, or when the holder is more than
		// waitForCodecTime past the first one. Example: first holder at 1000 ms, video unknown,
		// wait 9000: a holder at 10001 ms locks. The locking holder is saved too, and the flush
		// replays all of them through the normal path.
		if (!codecIsLocked)
		{
			boolean doReturn = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				retVal.saveHolder = true;
				retVal.flushSavedHolders = true;
				doReturn = true;
			}
			else if (savedHolders > maxSaveHolderSize || (timecode - codecLockStartTimecode) > waitForCodecTime)
			{
				codecIsLocked = true;
				retVal.saveHolder = true;
				retVal.flushSavedHolders = true;
				doReturn = true;
			}
			else
			{
				retVal.saveHolder = true;
				doReturn = true;
			}
			if (doReturn)
			{
				// If video never became known or the writer does not packetize video, the stream
				// becomes audio-only, so video holders fail the validity check below.
				if (codecIsLocked && (videoCodec == -1 || chunkWriter.isPacketizeVideo() == false))
				{
					streamMode = STREAMMODE_AUDIO;
				}
				return retVal;
			}
		}
		
		boolean isValidCodec = true;
		if (type == 8)
			isValidCodec = isValidAudioCodec(codec);
		else if (type == 9)
			isValidCodec = isValidVideoCodec(codec) && streamMode != STREAMMODE_AUDIO;

		// Rejected holders are neither saved nor written.
		if (!isValidCodec)
		{
			return retVal;
		}
		
		// A break recorded by an earlier holder is completed here. The open chunk ends at this
		// holder's timecode and per-chunk state is cleared, so this holder starts the next chunk.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
			{
				endChunk(timecode);
			}
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			clearEndChunk = false;
			sendEndChunk = false;
		}
		
		// The first holder after a reset sets the chunk start, which later becomes the startChunk
		// timecode.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecodePTS;
		}
		
		boolean doBreak = false;
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean endOnAudio = false;
			if (type == 9)
			{
				// Any video holder resets the audio run count, so the run-based break only fires
				// on long stretches of audio without video.
				chunkAudioInARowCount = 0;
				// After the end key frame is found, later video is held for the next chunk. A
				// further key frame forces the break at once through endOnAudio.
				if (chunkHitEndKey)
				{
					retVal.saveHolder = true;
					endOnAudio = holder.isKey();
				}
				else if (holder.isKey())
				{
					// A key frame whose codec info differs from the chunk's starts a new chunk;
					// the first non-null info is adopted for the chunk.
					boolean codecUpdate = false;
					MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();;
					if (newCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(newCodecInfo))
							codecUpdate = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = newCodecInfo;
					}
					
					if (didStreamReset)
					{
						codecUpdate = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					// The first key frame fixes the stop boundary at the next multiple of
					// chunkDurationTarget above its PTS. For example, PTS 23400 with target 10000
					// gives 30000, so chunk ends align to that grid.
					if (chunkStartKeyTimecode <= -1)
					{
						chunkStartKeyTimecode = timecodePTS;
						chunkStopKeyTimecode = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					// The key frame that ends the chunk is saved to begin the next one. The break
					// itself waits for audio to catch up.
					if (codecUpdate || chunkKeyCount > maxChunkKeyCount || (timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode))
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						retVal.saveHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				// Each audio holder adds the span from the previous audio end to its own end; the
				// first audio holder in a chunk adds 0.
				chunkAudioInARowCount++;
				long duration = 0;
				if (chunkLastAudioTimecode >= 0)
					duration = timecodeStop - chunkLastAudioTimecode;
				// overlapping audio gives a negative duration; use a default instead
				if (duration < 0)
					duration = 47;
				chunkAudioDuration += duration;
				
				if (chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				chunkLastAudioTimecode = timecodeStop;
			}
			
			// Break on 100 or more audio holders in a row with at least chunkDurationTarget of
			// audio. Once an end key is pending, also break when the saved count passes the
			// maximum, a second key frame arrives, or audio reaches the key's timecode. Example:
			// with the end key at 30000, audio ending at 29980 is still written, while audio
			// ending at 30003 is saved and triggers the break.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (savedHolders > maxSaveHolderSize || endOnAudio || (chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
			{
				doBreak = true;
				if (type == 8)
					retVal.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// In video-only mode, only key frames matter, and a qualifying key frame breaks at
			// once and is saved to open the next chunk.
			if (holder.isKey())
			{
				boolean codecUpdate = false;
				MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();;
				if (newCodecInfo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(newCodecInfo))
						codecUpdate = true;
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = newCodecInfo;
				}
				
				if (didStreamReset)
				{
					codecUpdate = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;
				if (chunkStartKeyTimecode <= -1)
				{
					chunkStartKeyTimecode = timecodePTS;
					chunkStopKeyTimecode = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
				}
				
				if (codecUpdate || chunkKeyCount > maxChunkKeyCount || (timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode))
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					doBreak = true;
					retVal.saveHolder = true;
				}
			}
		}
		else
		{
			// Breaks on a pending stream reset, a saved count over maxSaveHolderSize, or a holder
			// end before the chunk start or at least chunkDurationTarget after it. The holder is
			// still written before the chunk closes, e.g. with start 0 and target 10000, a holder
			// ending at 10020 goes into this chunk and ends it.
			boolean codecUpdate = false;
			if (didStreamReset)
			{
				codecUpdate = true;
				didStreamReset = false;
			}
			
			if (codecUpdate || savedHolders > maxSaveHolderSize || (timecodeStop < chunkStartTimecode || (timecodeStop - chunkStartTimecode) >= chunkDurationTarget))
			{
				doBreak = true;
			}
		}

		// Holders that are not saved are written. The chunk opens lazily at chunkStartTimecode,
		// codec info is sent once per chunk, and a type the writer does not packetize is skipped.
		if (!retVal.saveHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				if (chunkCodecInfoAudio != null && chunkCodecInfoAudioSent == false)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
				if (chunkCodecInfoVideo != null && chunkCodecInfoVideoSent == false)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
				boolean packetize = true;
				switch(holder.getType())
				{
					case 8:
						packetize = chunkWriter.isPacketizeAudio();
						break;
					case 9:
						packetize = chunkWriter.isPacketizeVideo();
						break;
					case 18:
						packetize = chunkWriter.isPacketizeData();
						break;
				}
				if (packetize)
				{
					addToChunk(holder);
				}
		}
		
		// A break marks an open chunk to be ended by the next holder, always clears chunk state
		// through clearEndChunk, and asks the caller to replay saved holders.
		if (doBreak)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			clearEndChunk = true;
			retVal.flushSavedHolders = true;
		}
		
		return retVal;
	}
	
	protected void startChunk(long timecode)
	{
		// Passes the current mode and both codec ids to the writer; the two trailing arguments are
		// always null here.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode, null, null);
	}
	
	protected void endChunk(long timecodeEnd)
	{
		chunkWriter.endChunk(timecodeEnd);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	/**
	 * Codec support is decided by the writer, so chunkWriter must be set before packets arrive.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 0 or 1 sends each audio holder on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * In milliseconds; it only matters until the codecs lock.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * In milliseconds; it also sets the PTS grid on which key-frame breaks fall.
	 */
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
	 * Must be called before packets arrive, because codec checks and chunk output all call the
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	/**
	 * Exceeding this ends the codec wait or forces a pending break.
	 */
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

	/**
	 * A key frame beyond this count in one chunk forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet; 0 or less bypasses the sorter.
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
	 * Read on every holder, so a change affects the next key-frame boundary check.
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
	
	
}
