/*
 * Turns a live stream's packets into recorded chunks. handlePacket can reorder packets by arrival
 * window; handlePacketSorted then filters and checks each video, audio and data packet, pulls
 * codec settings from config packets and frame headers, smooths AAC and MP3 timestamps, and wraps
 * packets in DvrPacketHolder objects, with several audio packets grouped per holder. handleHolder
 * passes holders to handleHolderInternal, which decides chunk boundaries and writes through the
 * IDvrPacketWriter. Holders that cannot be placed yet are parked in pendingHolders and replayed
 * once a codec decision or chunk boundary is reached. setChunkWriter must be called before packets
 * arrive, and all state lives in unsynchronized instance fields.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * One instance holds the timing, codec and chunk state for the packets passed to it.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;

	/**
	 * Outcome of one handleHolderInternal call. keepHolder asks the caller to park the holder for
	 * a later replay instead of treating it as consumed. flushPending asks it to replay every
	 * parked holder now.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushPending = false;
		
		@Override
		public String toString()
		{
			// Reports both flags for log output.
			return Base64.regionMatches(273, "") + keepHolder + JSON.substring("",14) + flushPending;
		}
	}

	/**
	 * Shared by all instances; nothing in this class assigns it, so the info logs it guards stay
	 * off.
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream. The next key frame, or without valid video the next holder, treats
	 * settings as changed and forces a chunk break, then clears the flag.
	 */
	private boolean resetPending = false;

	/**
	 * True while video frames are dropped until the first key frame; starts false when video
	 * recording is off.
	 */
	private boolean waitingForVideoKey = true;

	private long lastAudioTimecode = -1; // waiting for first audio packet
	private long lastVideoTimecode = -1; // waiting for first video packet
	private long lastDataTimecode = -1; // waiting for first data packet
	private long lastAudioDataTimecode = -1; // waiting for first audio data packet
	private long lastVideoDataTimecode = -1; // waiting for first video data packet
	
	/**
	 * Last decoded AAC config, reset to null by a config packet that fails to decode; supplies the
	 * sample rate and per-frame sample count for AAC timestamp smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * Running AAC sample position and its rate; -1 means not yet seeded from a timecode.
	 */
	private int audioSampleRate = -1;
	private long audioPtsTicks = -1;
	
	/**
	 * MP3 counterpart of the AAC sample counter, seeded from the packet timecode.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * Collects audio packet holders until audioGroupCount are gathered, then goes through
	 * handleHolder as one holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids reported by the publishing stream; -1 until known, captured once each.
	 */
	private int publishVideoCodec = -1;
	private int publishAudioCodec = -1;

	/**
	 * First codec ids found in the packets themselves, used by startChunk when the publisher id is
	 * still -1.
	 */
	private int videoCodecSeen = -1;
	private int audioCodecSeen = -1;
	
	/**
	 * Once true, the codec wait in handleHolderInternal is over for good; resetState does not
	 * clear it.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder, the base for the waitForCodecTime timeout.
	 */
	private long firstTimecode = -1;

	/**
	 * Passed to the writer on each startChunk. Stays 1 unless codec resolution finds an audio-only
	 * recording with publisher audio codec 2, 10 or 1, which set 2, 3 or 4.
	 */
	private int chunkStatus = 1;

	/**
	 * Holders returned with keepHolder, in arrival order, waiting for a replay.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Defaults: 3 audio packets per group holder, 8000 ms of codec waiting, 1500 ms minimum and
	 * 2000 ms target chunk length, 500 parked holders before a forced decision, 5000 as the
	 * largest getTimecode() a media packet may carry, and at most 50 key frames or 1000 audio
	 * holders per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, handleHolderInternal adds the video timecode offset to pts before its duration
	 * checks.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	
	/**
	 * Reused buffers for parsing the 4-byte MP3 header of each MP3 packet, allocated on first use.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * Codec info of the current chunk and whether it has been handed to the writer; cleared
	 * whenever a chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * End of the last audio holder in the chunk, and the timecode of the key frame that will open
	 * the next chunk once keyFrameSeen is set.
	 */
	private long lastAudioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	private long keyFrameTimecode = -1;
	private boolean keyFrameSeen = false;
	
	/**
	 * Start of the current chunk; -1 means the next holder processed sets it.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtc = -1;
	
	/**
	 * Per-chunk counters feeding the break rules; all zeroed when a chunk ends.
	 */
	private long videoKeyCount = 0;
	private long audioPacketCount = 0;
	private long audioDurationTotal = 0;
	private long audioPacketsSinceVideo = 0;
	
	/**
	 * chunkStartLogged means startChunk was called for the current chunk, chunkEndPending means
	 * endChunk is still owed, and chunkReady means a boundary was decided and the state must reset
	 * before the next holder.
	 */
	private boolean chunkStartLogged = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;
	
	private IDvrPacketWriter chunkWriter = null;

	private String contextString = "";
	
	/**
	 * Counts of consecutive backward timecodes per media type; more than 10 forces resetStream.
	 * The warn flags limit each warning to once per reset.
	 */
	private int audioGapCount = 0;
	private int videoGapCount = 0;
	private boolean warnAudioGap=true;
	private boolean warnVideoGap=true;
	
	/**
	 * Latest codec settings decoded from config packets or frame headers, attached to new holders.
	 * videoConfigPacket keeps a config packet seen before the first key frame, and metadataPacket
	 * the last data packet recognized as stream metadata.
	 */
	private MediaCodecInfoAudio audioConfig = null;
	private MediaCodecInfoVideo videoConfig = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metadataPacket;
	
	/**
	 * Set by initCapabilities; decide which packet types shouldIgnorePacket drops.
	 */
	private boolean recordAudioEnabled = true;
	private boolean recordVideoEnabled = true;
	private boolean recordDataEnabled = true;
	
	/**
	 * Raw packet logging: a limit of 0 logs every packet, otherwise only the first
	 * debugRawPacketLimit.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * Reorder window in ms; 0 or less passes packets straight through.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Call before packets arrive: it also re-arms the key-frame wait, which is skipped when video
	 * is not recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		recordAudioEnabled = recordAudio;
		recordVideoEnabled = recordVideo;
		recordDataEnabled = recordData;
		waitingForVideoKey = canRecordVideo();
	}

	/**
	 * Names the stream for log messages and clears timing state; unlike resetStream it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		resetState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(46, "") + contextLabel() + "");
	}
	
	/**
	 * Same clearing as startStream, plus resetPending so the next qualifying holder starts a new
	 * chunk. Also called after too many backward timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		resetState();
		
		resetPending = true;
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("",289) + contextLabel() + "");
	}
	
	/**
	 * Clears timing, gap and metadata state, discards parked holders and replaces the sorter,
	 * dropping any packets it still held. The codec decision, the partly filled audio group holder
	 * and the open chunk survive.
	 */
	private final void resetState()
	{
		audioGapCount = 0;
		videoGapCount = 0;
		warnAudioGap=true;
		warnVideoGap=true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		
		waitingForVideoKey = canRecordVideo();

		metadataSent = false;
		pendingHolders.clear();

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one raw packet with type details: key flag, config flag and codec id for video, config
	 * flag and codec id for audio.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String contextStr = String.format(JSON.substring("",39), contextLabel());
		
		int packetType = packet.getType();
		
		if (packetType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(969, ""), contextStr, packet.getAbsTimecode(), isKey?Base64.regionMatches(-68, ""):Base64.regionMatches(4,""), isConfig?JSON.substring("",1121):Base64.regionMatches(101, "efghi"), videoCodecId, packet));
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",5), contextStr, packet.getAbsTimecode(), isConfig?Base64.regionMatches(169, ""):Base64.regionMatches(2013, ""), audioCodecId, packet));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(605, ""), contextStr, packet.getAbsTimecode(), packet));
		}
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("",115), packet.getAbsTimecode(), contextStr, packet.getAbsTimecode(), packet));
		}
	}
	
	/**
	 * Entry point for each incoming packet; raw logging happens before any sorting.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(packet);
			}
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Wall-clock time drives the sorter: each packet is stamped on arrival, and getPackets
			// returns whichever buffered packets it releases for this time and window, possibly
			// none.
			long syncTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, syncTime);
			
			List sortedPackets = packetSorter.getPackets(syncTime, packetSortTime);
			
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : (List<DvrAMFPacket>)sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Checks one packet and turns it into holders. Any exception is logged and the packet dropped;
	 * the gap check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
	
			if (shouldIgnorePacket(packet, packetType))
				return;
		
			long packetTimecode = packet.getAbsTimecode();
			
			// Default pts in 90 kHz ticks, timecode in ms times 90; 1000 ms gives 90000. AAC and
			// MP3 may replace it below.
			long pts = packetTimecode * 90;
			
			int packetSize = packet.getSize();
			
			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				return;
	
			boolean isKey = false;
			boolean isCodecConfig = false;
			boolean validPacket = true;
			int codecId = -1;
	
			if (packetType == 18)
			{
				// inspect AMF data packets
				try
				{
					byte[] dataBuf = packet.getData();
					if (dataBuf != null && dataBuf.length > 0)
					{
						int startPos = 0;
						// A leading zero byte is skipped before the AMF list is parsed.
						if (dataBuf[0] == 0)
							startPos++;
						
						AMFDataList amfList = new AMFDataList(dataBuf, startPos, dataBuf.length-startPos);
						if (amfList.size() > 1)
						{
							if (amfList.get(0).getType() == 2)
							{
								String contentType = amfList.getString(0);
								
								// When the first item is a string equal to a fixed marker it is
								// removed, so the name test below looks at the next string.
								if (contentType.equals(JSON.substring("",107)))
									amfList.remove(0);
			
								if (amfList.size() > 1)
								{
									if (amfList.get(0).getType() == 2)
									{
										if (amfList.getString(0).equalsIgnoreCase(JSON.substring("",6)))
										{
											// Kept so sendMetadataIfNeeded writes this packet
											// instead of asking the stream's metadata provider.
											this.metadataPacket = packet;
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A malformed data packet is only logged; it still goes on as a data packet
					// below.
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(70, "") + contextLabel() + Base64.regionMatches(-18, ""), e);
				}
			}
			
			// Publisher codec ids are polled on every packet until codec resolution finishes.
			if (!codecsResolved)
			{
				if (publishVideoCodec == -1 && canRecordVideo())
				{
					int curVideoCodecId = stream.getPublishVideoCodecId();
					if (curVideoCodecId != -1)
					{
						publishVideoCodec = curVideoCodecId;
						
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(405, "") + contextLabel() + JSON.substring("",3) + FLVUtils.videoCodecToString(curVideoCodecId) + JSON.substring("",175) + isValidVideoCodec(curVideoCodecId));
					}
				}
				if (publishAudioCodec == -1 && canRecordAudio())
				{
					int curAudioCodecId = stream.getPublishAudioCodecId();
					if (curAudioCodecId != -1)
					{
						publishAudioCodec = curAudioCodecId;
	
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("",1) + contextLabel() + JSON.substring("",3) + FLVUtils.audioCodecToString(curAudioCodecId) + Base64.regionMatches(85, "") + isValidAudioCodec(curAudioCodecId));
					}
				}
			}
	
			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// Remembers the first codec id seen in video packets, used when the publisher
				// reports none.
				if (videoCodecSeen == -1 && codecId != -1)
					videoCodecSeen = codecId;

				// extract video codec config info
				if (isCodecConfig && codecId == 7)
				{
					H264CodecConfigInfo h264CodecInfo = null;
					// The AVC config follows a 5-byte header, so packets of 5 bytes or fewer yield
					// no config.
					if (packet.getSize() > 5)
						h264CodecInfo = H264Utils.decodeAVCC(packet.getData(), 5);
	
					if (h264CodecInfo != null)
					{
						// The stored codec config is the packet body after those 5 bytes.
						int codecConfigSize = packet.getSize() - 5;
						byte codecConfig[] = new byte[codecConfigSize];
						System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						
						videoConfig = new MediaCodecInfoVideo();
						videoConfig.setCodecId(7);
						videoConfig.setVideoLevel(h264CodecInfo.levelIDC);
						videoConfig.setVideoProfile(h264CodecInfo.profileIDC);
						videoConfig.setVideoWidth(h264CodecInfo.width);
						videoConfig.setVideoHeight(h264CodecInfo.height);
						videoConfig.setDisplayWidth(h264CodecInfo.displayWidth);
						videoConfig.setDisplayHeight(h264CodecInfo.displayHeight);
						videoConfig.setFrameRate(h264CodecInfo.frameRate);
						videoConfig.setCodecConfig(codecConfig);
					}
				}
				
				// wait for first video key frame before processing data
				if (waitingForVideoKey)
				{
					if (isKey)
						waitingForVideoKey = false;
					else
					{
						// Non-key frames before the first key frame are dropped; a config packet
						// among them is kept in videoConfigPacket.
						validPacket = false;
						if (isCodecConfig)
							this.videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (audioCodecSeen == -1 && codecId != -1)
					audioCodecSeen = codecId;
				
				if (isCodecConfig && codecId == 10)
				{
					aacConfigFrame = null;
					// The AAC config starts at offset 2, so at least 4 bytes are needed to decode
					// it.
					if (packet.getSize() >= 4)
						aacConfigFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (aacConfigFrame != null)
					{
						int codecConfigSize = packet.getSize() - 2;
						byte codecConfig[] = new byte[codecConfigSize];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
						
						audioConfig = new MediaCodecInfoAudio();
						audioConfig.setCodecId(10);
						audioConfig.setAudioObjectType(aacConfigFrame.getProfileObjectType());
						audioConfig.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
						audioConfig.setAudioChannels(aacConfigFrame.getChannels());
						audioConfig.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
						audioConfig.setCodecConfig(codecConfig);
					}
				}
	
				// Codec 1: audioConfig comes from the first frame header that decodes after the
				// 1-byte tag and is not replaced while set.
				if (codecId == 1)
				{
					if (audioConfig == null && packet.getSize() >= 9)
					{
						byte[] audioData = packet.getData();
						int idx = 1;
						AC3Frame frame = AC3Utils.decodeAC3Frame(audioData, idx, packet.getSize() - idx);
						
						if (frame != null)
						{
							audioConfig = new MediaCodecInfoAudio();
							audioConfig.setCodecId(1);
							audioConfig.setAudioObjectType(0);
							audioConfig.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							audioConfig.setAudioChannels(frame.getChannels());
							audioConfig.setAudioSampleFrequency(frame.getSampleRate());
							audioConfig.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
				else if (codecId == 2)
				{
					if (audioConfig == null && packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						
						// The MP3 header is the 4 bytes after the 1-byte tag; syncHeader returns 0
						// when they do not form a header.
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

						int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
						
						if(header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, headerData);
							
							int numChannels = 2;
							// Header mode 3 is the only mono mode; every other mode counts as 2
							// channels.
							switch (headerData.h_mode) 
							{
							case 0:
								numChannels = 2;
								break;
							case 1:
								numChannels = 2;
								break;
							case 2:
								numChannels = 2;
								break;
							case 3: // mono
								numChannels = 1;
								break;
							default:
								break;
							}
							
							audioConfig = new MediaCodecInfoAudio();
							audioConfig.setCodecId(2);
							audioConfig.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioConfig.setAudioChannels(numChannels);
							audioConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							audioConfig.setCodecConfig(headerBytes);
						}
					}
				}
			}
			else if (packetType != 18)
				validPacket = false;
			
			// Other packet types were marked invalid above; only accepted packets reach the
			// timecode checks.
			if (validPacket)
			{
				if (packetType == 9)
				{
					// A video timecode older than the last accepted one is dropped and counted as
					// a gap, e.g. 4960 after 5000. Equal timecodes pass.
					if (lastVideoTimecode>=0 && packetTimecode < lastVideoTimecode)
					{
						if (warnVideoGap)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("",31) + contextLabel() + JSON.substring("",4) + packetTimecode + "" + lastVideoTimecode);
							warnVideoGap=false;
						}
						videoGapCount++;
						validPacket = false;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						// A media packet whose getTimecode() exceeds packetDurationMaximum (5000
						// by default) is dropped; config packets are exempt.
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("",4) + contextLabel() + JSON.substring("",63) + packet);
						validPacket = false;
					}
					else
					{
						lastVideoTimecode=packetTimecode; // update last valid video timecode

						if (!isCodecConfig)
							lastVideoDataTimecode=packetTimecode; // update last valid video timecode for data packets
						
						videoGapCount=0;

						// Metadata is written ahead of the first holder. Video config packets
						// advance lastVideoTimecode but never become holders.
						if (validPacket)
						{
							sendMetadataIfNeeded(stream, packetTimecode);
							
							if (!isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, codecId, isCodecConfig, packetTimecode, pts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKey);
								holder.setCodecInfo(videoConfig);
								handleHolder(holder);
							}
						}
					}
				}
				else if (packetType == 8)
				{
					// Same backward-timecode and maximum checks as for video, counted in
					// audioGapCount.
					if (lastAudioTimecode>=0 && packetTimecode < lastAudioTimecode)
					{
						if (warnAudioGap)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("",84) + contextLabel() + Base64.regionMatches(3, "") + packetTimecode + JSON.substring("",50) + lastAudioTimecode);
							warnAudioGap=false;
						}
						audioGapCount++;
						validPacket = false;
					}
					else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(2703, "") + contextLabel() + JSON.substring("",-76) + packet);
						validPacket = false;
					}
					else
					{
						lastAudioTimecode = packetTimecode;

						if (!isCodecConfig)
							lastAudioDataTimecode = packetTimecode; // update last valid audio timecode for data packets
						
						audioGapCount=0;
						
						// For MP3, pts is rebuilt from a running sample count. On the first packet
						// or a rate change the count is seeded from the timecode; after that each
						// packet adds samplesPerFrame. If the count converted back to ms is within
						// 1 ms of the timecode, pts comes from the count, otherwise the count is
						// reseeded. E.g. at 44100 Hz with 1152 samples per frame, count 0 becomes
						// 1152, which is 26 ms.
						if (packetSize >= 5 && codecId == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							// The header is parsed again for every packet so sample rate changes
							// are caught.
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							
							if(header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								if (mp3SampleRate==-1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SampleCount = Math.round((((double)packetTimecode * (double)mp3SampleRate)/1000.0));
								}
								else
								{
									mp3SampleCount+=samplesPerFrame;
									long newPtsMs = Math.round(((double)(mp3SampleCount * 1000)) /  ((double)mp3SampleRate));
									
									int deltaMs = (int)Math.abs(newPtsMs - packetTimecode);
									
									if (debugMP3Timecodes)
										System.out.println(JSON.substring("",4) + deltaMs + Base64.regionMatches(27, "") + newPtsMs + "" + packetTimecode + "" + mp3SampleRate);
									
									if (deltaMs<=1) // in sync: derive pts from sample count
										pts = Math.round(((double)(mp3SampleCount * 90000)) /  ((double)mp3SampleRate));
									else
									{
										// drifted: resync sample count from timecode
										mp3SampleCount = Math.round((((double)packetTimecode * (double)mp3SampleRate)/1000.0));
										if (debugMP3Timecodes)
											System.out.println(JSON.substring("",3) + mp3SampleCount);
									}
								}
							}
						}
						else if (!isCodecConfig && codecId == 10 && aacConfigFrame !=null)
						{
							// Same scheme for AAC with the config frame's sample count. E.g. 44100
							// Hz, timecode 1000 seeds 44100 ticks; the next 1024-sample packet
							// gives 45124 ticks, which is 1023 ms, so a packet at 1023 gets pts
							// round(45124*90000/44100) = 92090.
							if (audioSampleRate==-1 || audioSampleRate != aacConfigFrame.getSampleRate())
							{
								audioSampleRate = aacConfigFrame.getSampleRate();
								audioPtsTicks = Math.round((((double)packetTimecode * (double)audioSampleRate)/1000.0));
							}
							else
							{
								audioPtsTicks+=aacConfigFrame.getSampleCount();
								long newPtsMs = Math.round(((double)(audioPtsTicks * 1000)) /  ((double)audioSampleRate));

								int deltaMs = (int)Math.abs(newPtsMs - packetTimecode);
								
								if (debugAACTimecodes)
									System.out.println(JSON.substring("",-12) + deltaMs + JSON.substring("",178) + newPtsMs + "" + packetTimecode + "" + audioSampleRate);
								
								if (deltaMs<=1) // in sync: derive pts from sample count
									pts = Math.round(((double)(audioPtsTicks * 90000)) /  ((double)audioSampleRate));
								else
								{
									// drifted: resync sample count from timecode
									audioPtsTicks = Math.round((((double)packetTimecode * (double)audioSampleRate)/1000.0));
									if (debugAACTimecodes)
										System.out.println(JSON.substring("",35) + audioPtsTicks);
								}
							}
						}
	
						if (validPacket)
						{
							sendMetadataIfNeeded(stream, packetTimecode);
							
							// A group holder carries no packet of its own; it takes the timecode,
							// pts and codec info of the first accepted audio packet, which may be
							// a config packet.
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new DvrPacketHolder(null, 8, codecId, false, packetTimecode, pts);
								audioGroupHolder.setCodecInfo(audioConfig);
								audioGroupHolder.setUtcTimecode(packet.getUtcTime());
							}
							
							// Config packets are wrapped but never added, so they do not count
							// toward the group.
							DvrPacketHolder audioPacketHolder = new DvrPacketHolder(packet, 8, codecId, isCodecConfig, packetTimecode, pts);
							audioPacketHolder.setCodecInfo(audioConfig);
							audioPacketHolder.setUtcTimecode(packet.getUtcTime());
							
							if (!isCodecConfig)
								audioGroupHolder.addHolder(audioPacketHolder);
							
							// Once getPacketCount reaches audioGroupCount the group is sent and a
							// new one starts with the next packet.
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
				}		
				else if (packetType == 18)
				{
					// only send data packets that are not older than the last data packet
					if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
					{
						// Data packets at the same or a later timecode are kept; older ones are
						// silently dropped.
						lastDataTimecode = packetTimecode;
						
						sendMetadataIfNeeded(stream, packetTimecode);
						
						if (validPacket && !isCodecConfig)
						{
							// Data holders carry codec -1 and are never key frames.
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, pts);
							holder.setKey(isKey);
							holder.setUtcTimecode(packet.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",5) + contextLabel() + "", e);
		}

		// More than 10 consecutive backward audio or video timecodes resets the stream, which also
		// forces the next chunk break.
		if (audioGapCount>10 || videoGapCount>10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("",122) + contextLabel() + JSON.substring("",5) + audioGapCount + "" + videoGapCount + JSON.substring("",202) );
			audioGapCount = 0;
			videoGapCount = 0;
			resetStream(stream);
		}        
	}
	
	/**
	 * Drops packet types whose recording is disabled; overridable for further filtering.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
			return true;
		if (packetType == 9 && !canRecordVideo())
			return true;
		if (packetType == 18 && !canRecordData())
			return true;

		return false;
	}

	/**
	 * Metadata is tried only once per reset: metadataSent is set even when none is found, so later
	 * packets do not retry.
	 */
	private final void sendMetadataIfNeeded(IMediaStream stream, long timecode)
	{
		// send stream metadata once
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;
			if (this.metadataPacket != null)
				metaDataPacket = metadataPacket;
			else
				metaDataPacket = findStreamMetadata(stream, timecode);
			
			if (metaDataPacket != null)
				writeMetadata(timecode, metaDataPacket);
			
			metadataSent = true;
		}
	}
	
	/**
	 * Asks the provider to fill a list for a stream start at this timecode and uses only the first
	 * packet.
	 */
	private final AMFPacket findStreamMetadata(IMediaStream stream, long timecode)
	{
		if (stream==null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataList, timecode);

		if (metaDataList.size() <= 0)
			return null;
		
		return metaDataList.get(0);
	}
	
	/**
	 * Runs one holder, parks it if asked, and on flushPending replays all parked holders in order,
	 * each against a backlog count of 0. A replayed holder kept again waits in tempHolderList;
	 * when a later replay flushes again, those holders go back to the front and are retried.
	 * loopMax, ten times the starting backlog, caps these retries; past it the remaining holders
	 * are dropped after a diagnostic dump.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// Passing the current backlog size lets handleHolderInternal force decisions once more
			// than maxSaveHolderSize holders wait.
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size()); 

			if (result.keepHolder)
				pendingHolders.add(holder);

			if (result.flushPending)
			{
				// reprocess all pending holders
				List<DvrPacketHolder> pendingList = new ArrayList<DvrPacketHolder>();
				pendingList.addAll(pendingHolders);
				pendingHolders.clear();

				List<DvrPacketHolder> tempHolderList = new ArrayList<DvrPacketHolder>();
				int loopCount = 0;
				int loopMax = pendingList.size() * 10;
				while (pendingList.size() > 0)
				{
					DvrPacketHolder pendingHolder = pendingList.remove(0);
					HandlerHolderResult tempResult = handleHolderInternal(pendingHolder, 0); 

					if (tempResult.keepHolder)
						tempHolderList.add(pendingHolder);

					
					if (tempResult.flushPending)
					{
						pendingList.addAll(0, tempHolderList); // continue to defer unprocessed holders
						tempHolderList.clear();
						if (pendingList.size() > 0)
						{
							loopCount++;
							if (loopCount > loopMax)
							{
								tempHolderList.clear();
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-3, "") + contextLabel() + JSON.substring("",341));
								String msg=""+Base64.regionMatches(6, "") + audioEndTimecode;
								msg+=Base64.regionMatches(1113, "") + keyFrameTimecode;
								msg+=JSON.substring("",47) + chunkStartTimecode;
								msg+=Base64.regionMatches(-11, "") + chunkStartPts;
								msg+=Base64.regionMatches(1, "") + keyFrameSeen;
								msg+=Base64.regionMatches(-36, "") + audioCodecInfo;
								msg+=Base64.regionMatches(3, "") + audioInfoSent;
								msg+=Base64.regionMatches(1517, "") + videoCodecInfo;
								msg+=JSON.substring("",36) + videoInfoSent;
								msg+=Base64.regionMatches(943, "") + videoKeyCount;
								msg+=JSON.substring("",5) + audioPacketCount;
								msg+=JSON.substring("",-107) + audioPacketsSinceVideo;
								msg+=JSON.substring("",4) + audioDurationTotal;
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.substring("",4) + contextLabel() + Base64.regionMatches(5, "") +msg);
								if (debugTossedHolders)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
									logger.warn(JSON.substring("",961) + contextLabel() + JSON.substring("",6));
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
									logger.warn(Base64.regionMatches(59, ""));
									for(DvrPacketHolder pHolder : pendingHolders)
									{
										DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pHolder);
									}
								}
								break;
							}
						}
					}
				}

				// Holders still kept after the replay form the new backlog.
				pendingHolders.addAll(tempHolderList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("",5) + contextLabel() + "", e);
		}
	}
	
	/**
	 * Only codec 7, the one decoded with H264Utils, counts as valid video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return codecId == 7;
	}

	/**
	 * Codec 1 audio gets a config above, but its holders are dropped by handleHolderInternal once
	 * codecs are resolved.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return codecId == 10 || codecId == 2;
	}

	/**
	 * Decides for one holder whether to write it to the current chunk, close the chunk, or park
	 * it. Until codecs are resolved, every holder is parked. After that, invalid codecs are
	 * dropped, a pending chunk end is carried out first, and separate break rules apply to audio
	 * plus video, video-only and audio-only publishing.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long packetTimecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// pts here is the holder timecode in ms, not 90 kHz ticks.
		long pts = holder.getPacketTimecode();

		int packetType = holder.getType();
		int codecId = holder.getCodec();

		long timecodeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			pts+=timecodeOffset;

		// End of this holder, used for audio duration and the audio-only start check.
		long endTimecode = packetTimecode + holder.getDuration();
		
		// Data holders are always parked here. A media holder resolves codecs once every enabled
		// track has a publisher codec, or once more than maxSaveHolderSize holders wait or more
		// than waitForCodecTime ms have passed since the first media holder; e.g. first at 1000, a
		// holder at 9001 is 8001 ms later and resolves. The resolving holder is parked too, and
		// flushPending replays the backlog.
		if (!codecsResolved)
		{
			boolean resolveCheck = false;
			
			if (packetType == 18)
			{
				result.keepHolder = true;
				resolveCheck = true;
			}
			else
			{
				if (firstTimecode==-1)
					firstTimecode = packetTimecode;
				
				if (canRecordAudio() && canRecordVideo() && publishVideoCodec!=-1 && publishAudioCodec!=-1)
				{
					codecsResolved = true;
					resolveCheck = true;

					result.keepHolder = true;
					result.flushPending = true;
				}
				else if (canRecordAudio() && !canRecordVideo() && publishAudioCodec != -1)
				{
					codecsResolved = true;
					resolveCheck = true;

					result.keepHolder = true;
					result.flushPending = true;
				}
				else if (!canRecordAudio() && canRecordVideo() && publishVideoCodec != -1)
				{
					codecsResolved = true;
					resolveCheck = true;

					result.keepHolder = true;
					result.flushPending = true;
				}
				else if (pendingHolderCount > maxSaveHolderSize || ((packetTimecode-firstTimecode)>waitForCodecTime))
				{
					codecsResolved = true;
					resolveCheck = true;

					result.keepHolder = true;
					result.flushPending = true;
				}
				else
	        	{
					result.keepHolder = true;
					resolveCheck = true;
	        	}
			}
			
			if (resolveCheck)
			{
				// With no publisher video, or a writer that does not record video, chunkStatus
				// follows the publisher audio codec; chunkWriter must already be set.
				if (codecsResolved)
				{
		        	if (publishAudioCodec == 2 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
		        	{
		        		chunkStatus = 2;
		        	}
		        	else if (publishAudioCodec == 10 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
		        	{
		        		chunkStatus = 3;
		        	}
		        	else if (publishAudioCodec == 1 && (publishVideoCodec == -1 || !chunkWriter.canRecordVideo()))
		        	{
		        		chunkStatus = 4;
		        	}
				}
					
				return result;
			}
		}

		if (packetType == 8)
		{
			if (!isValidAudioCodec(codecId))
			{
				return result;
			}
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(codecId))
			{
				return result;
			}
			
			// Video holders are dropped while chunkStatus is 2.
			if (chunkStatus == 2)
			{
				logger.warn(String.format(JSON.substring("",178) , Base64.regionMatches(107, ""), contextLabel()));
				return result;
			}
			
		}

		// A boundary decided earlier takes effect on the first holder after it. endChunk runs only
		// if a chunk was started, and every per-chunk value resets, so this holder opens the next
		// chunk.
		if (chunkEndPending || chunkReady)
		{
			if (debugLogging)
				logger.info(String.format(Base64.regionMatches(5, ""), JSON.substring("",173),  contextLabel(), packetTimecode, lastAudioPacketTimecode) );
			
			if (chunkEndPending)
				endChunk(packetTimecode, audioEndTimecode);
			
			audioEndTimecode=-1;
			lastAudioPacketTimecode=-1;
			keyFrameTimecode=-1;
			chunkStartTimecode=-1;
			chunkStartPts=-1;
			chunkStartUtc=-1;
			keyFrameSeen=false;
			audioCodecInfo=null;
			audioInfoSent=false;
			videoCodecInfo=null;
			videoInfoSent=false;
			videoKeyCount=0;
			audioPacketCount=0;
			audioDurationTotal=0;
			audioPacketsSinceVideo=0;
			
			chunkReady=false;
			chunkEndPending=false;
		}
		
		// The first holder after a reset fixes the chunk start timecode, pts and UTC time.
		if (chunkStartTimecode==-1)
		{
			chunkStartTimecode = packetTimecode;
			chunkStartPts = pts;
		}
		if (chunkStartUtc == -1)
			chunkStartUtc = utcTimecode;
		
		boolean endChunkOnHolderAdd=false;

		// Both codecs valid: the chunk ends at a key frame, but only after the audio has caught up
		// to it.
		if (isValidVideoCodec(publishVideoCodec) && isValidAudioCodec(publishAudioCodec))
		{
			boolean keyFrameAfterBreak=false;

			if (packetType == 9)
			{
				audioPacketsSinceVideo=0;
				// After a qualifying key frame, every further video holder is parked for the next
				// chunk, and another key frame ends the chunk at once.
				if (keyFrameSeen)
				{
					result.keepHolder = true;
					keyFrameAfterBreak = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean newVideoInfo=false;
					MediaCodecInfoVideo tempVideoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (tempVideoInfo != null)
					{
						// check if video settings have changed
						if (videoCodecInfo != null && !videoCodecInfo.equals(tempVideoInfo))
							newVideoInfo = true;

						if (videoCodecInfo == null)
							videoCodecInfo = tempVideoInfo;
					}
					
					if (resetPending)
					{
						newVideoInfo = true;
						resetPending = false;
					}
					
					videoKeyCount++;
					// The chunk's first key frame stays in it. A later one opens a new chunk if
					// settings changed, after a reset, past maxChunkKeyCount, if time went
					// backwards, or if pts is more than chunkDurationMinimum past the start, e.g.
					// start 10000 and pts 11600 gives 1600 > 1500.
					if (videoKeyCount > 1)
					{
						if (newVideoInfo || videoKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || (pts - chunkStartTimecode) > chunkDurationMinimum )
						{
							keyFrameTimecode = packetTimecode;
							keyFrameSeen = true;
							result.keepHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				audioPacketsSinceVideo++;
				// Audio duration is how far this holder's end moves past the previous audio end;
				// the first holder adds 0 and a backward step counts as 47.
				long duration = 0;
				if (audioEndTimecode >= 0)
					duration = endTimecode - audioEndTimecode;
				
				if (duration < 0)
					duration = 47;
				audioDurationTotal+=duration;

				// remember first audio codec info of the chunk
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTimecode = endTimecode;
				lastAudioPacketTimecode = packetTimecode;
				audioPacketCount++;
			}
			
			// The chunk ends when audio has run 100 holders without video and totals
			// chunkTargetDuration, or, after a qualifying key frame, once audio passes it, the
			// backlog exceeds maxSaveHolderSize, or another key frame arrives. An audio holder
			// that triggers this is parked and starts the next chunk.
			if((audioPacketsSinceVideo >= 100 && audioDurationTotal >= chunkTargetDuration) || ( keyFrameSeen && ( audioEndTimecode > keyFrameTimecode || pendingHolderCount>maxSaveHolderSize || keyFrameAfterBreak)))
			{
				endChunkOnHolderAdd = true;
				
				if (packetType == 8)
				{
					result.keepHolder = true; // process audio holder of next chunk
				}
			}
		}
		else if (isValidVideoCodec(publishVideoCodec))
		{
			// Video only: just key frames can end the chunk, and a qualifying one is parked to
			// open the next chunk; non-key holders are always written.
			if (holder.isKey())
			{
				boolean newVideoInfo=false;
				MediaCodecInfoVideo tempVideoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (tempVideoInfo != null)
				{
					// check if video settings have changed
					if (videoCodecInfo != null && !videoCodecInfo.equals(tempVideoInfo))
						newVideoInfo = true;

					if (videoCodecInfo == null)
						videoCodecInfo = tempVideoInfo;
				}
				
				if (resetPending)
				{
					newVideoInfo = true;
					resetPending = false;
				}
				
				videoKeyCount++;
				if (newVideoInfo || pendingHolderCount>maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || exceedsChunkDuration(pts) )
				{
					keyFrameTimecode = packetTimecode;
					keyFrameSeen = true;
					endChunkOnHolderAdd = true;
					result.keepHolder = true; // and will not be added to current chunk
				}
			}
		}
		else
		{
			// Without a valid video codec, every holder counts toward maxChunkAudioCount. A break
			// comes after a reset, a large backlog, too many holders, an end before the chunk
			// start, or more than chunkTargetDuration ms since the start (e.g. start 10000, holder
			// at 12001). The triggering holder is parked for the next chunk.
			boolean newAudioInfo=false;

			if (resetPending)
			{
				newAudioInfo = true;
				resetPending = false;
			}

			// companion video missing, only process audio
			audioPacketCount++;
			if (newAudioInfo || pendingHolderCount>maxSaveHolderSize || audioPacketCount > maxChunkAudioCount || endTimecode < chunkStartTimecode || exceedsChunkTarget(packetTimecode) )
			{
				// end chunk here and process holder again
				endChunkOnHolderAdd = true;
				result.keepHolder = true;
			}
		}

		// The holder belongs to the current chunk: the chunk starts lazily on its first write,
		// codec info goes to the writer once per chunk, then the holder is added.
		if (!result.keepHolder)
		{
			if (!chunkStartLogged)
			{
				if (debugLogging)
					logger.info(JSON.substring("",103) + contextLabel() + JSON.substring("",15) + chunkStartTimecode + Base64.regionMatches(1683, "") + chunkStartUtc);
				
				startChunk(chunkStartTimecode, chunkStartUtc);
				chunkStartLogged=true;
			}
				
			// An audio holder can supply codec info when the rule branches above did not record
			// it.
			if (holder.getType() == 8 && audioCodecInfo==null)
			{
				audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			if (audioCodecInfo!=null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioInfoSent = true;
			}
			if (videoCodecInfo!=null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoInfoSent = true;
			}
			
			boolean validPacket = true;
			
			// Types the writer does not record are skipped without a log; other types pass.
			switch(holder.getType())
			{
			case 8:
				if (!chunkWriter.canRecordAudio())
					validPacket=false;
				break;
			case 9:
				if (!chunkWriter.canRecordVideo())
					validPacket=false;
				break;
			case 18:
				if (!chunkWriter.canRecordData())
					validPacket=false;
				break;
			}

			if (validPacket)
				addToChunk(holder);
		}

		// The chunk is not closed here: chunkReady makes the next processed holder close it, and
		// flushPending makes handleHolder replay the parked holders right away.
		if (endChunkOnHolderAdd)
		{
			if (chunkStartLogged)
			{
				chunkEndPending = true;
				chunkStartLogged=false;
			}

			chunkReady = true;
			result.flushPending = true;
		}

		return result;
	}

	/**
	 * Measures from chunkStartTimecode in ms; used for video-only key frame breaks.
	 */
	private final boolean exceedsChunkDuration(long packetPts)
	{
		return (packetPts - chunkStartTimecode) > chunkDurationMinimum;
	}

	/**
	 * Measures from chunkStartTimecode in ms; used for audio-only breaks.
	 */
	private final boolean exceedsChunkTarget(long packetPts)
	{
		return (packetPts - chunkStartTimecode) > chunkTargetDuration;
	}

	/**
	 * Writes the metadata with the timecode of the packet that triggered it.
	 */
	private final void writeMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}

	/**
	 * Falls back to codec ids seen in packets when the publisher reported none, so the writer can
	 * still receive -1.
	 */
	private final void startChunk(long packetTimecode, long packetUtcTimecode)
	{
		int activeAudioCodec = publishAudioCodec;
		if (activeAudioCodec==-1)
			activeAudioCodec=audioCodecSeen;

		int activeVideoCodec = publishVideoCodec;
		if (activeVideoCodec==-1)
			activeVideoCodec=videoCodecSeen;

		chunkWriter.startChunk(chunkStatus, activeVideoCodec, activeAudioCodec, packetTimecode, packetUtcTimecode);
	}

	/**
	 * The first argument is the timecode of the holder opening the next chunk, the second the end
	 * of the chunk's last audio holder, or -1 if it had none.
	 */
	private final void endChunk(long packetTimecode, long endTimecode)
	{
		chunkWriter.endChunk(packetTimecode, endTimecode);
	}

	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 1 sends each audio packet in its own group holder.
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
	 * Milliseconds of media time to wait for publisher codec ids before resolving anyway.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Media packets whose getTimecode() exceeds this are dropped in handlePacketSorted.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	/**
	 * Used for key frame breaks when video is valid.
	 */
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	/**
	 * Used for audio-only breaks and for breaks when video stops while audio continues.
	 */
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before holders are processed; every chunk write and the codec-resolution check
	 * use it without a null check.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	/**
	 * When set, an abandoned replay also logs the holder being processed and the parked holders.
	 */
	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Backlog size beyond which codec resolution and chunk breaks are forced.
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
	 * Key frames per chunk before a break is forced, whatever the elapsed time.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	/**
	 * Reports the flags from initCapabilities, not the writer's own capabilities, which
	 * handleHolderInternal checks separately.
	 */
	public boolean canRecordAudio()
	{
		return recordAudioEnabled;
	}

	public boolean canRecordVideo()
	{
		return recordVideoEnabled;
	}

	public boolean canRecordData()
	{
		return recordDataEnabled;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet; resetState replaces the sorter, dropping packets it still
	 * holds.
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
	 * Changes whether the video timecode offset is added to pts in the break checks.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * Only used when there is no valid video codec.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	/**
	 * Any failure along the chain returns an empty name, so naming never throws.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String streamName = "";
		try
		{
			streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{}
		
		return streamName;
	}

	/**
	 * Overwritten by startStream and resetStream when they are given a stream.
	 */
	public void setContextString(String contextStr)
	{
		this.contextString = contextStr;
	}
	
	/**
	 * Never returns null, so log concatenation stays safe from null text.
	 */
	private final String contextLabel()
	{
		return contextString != null ? contextString : "";
	}
}
