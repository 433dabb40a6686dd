/*
 * Cuts a live stream's packets into chunks and hands them to an ISanJoseChunkWriter. Packet types
 * are 8 for audio, 9 for video and 18 for data. Packets can first pass through a
 * LiveReceiverPacketSorter. handlePacketSorted then drops out-of-order packets and video before
 * the first key frame, reads H.264, AAC and MP3 codec info and metadata, and wraps each packet in
 * a SanJosePacketHolder. handleHolder runs every holder through handleHolderInternal, which writes
 * it to the current chunk, parks it in pendingHolders, or signals a chunk break that replays the
 * parked holders. All of this state lives in instance fields that persist across calls. startChunk
 * and endChunk call the writer directly, so setChunkWriter must come before the first packet.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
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

/**
 * Each packet call reads and changes the fields below, so one instance must receive one stream's
 * packets in order.
 */
public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. The next key frame, or the next holder when there is no video codec id,
	 * then forces a chunk break and clears this flag.
	 */
	private boolean pendingFirstChunk = false;
	
	/**
	 * While true, non-key video packets are dropped. The first key frame clears it.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * A value of -1 means no packet of that type has been accepted yet. A packet whose timecode is
	 * below the last accepted one of its type is dropped.
	 */
	private long lastAudioTimecode = -1, lastVideoTimecode = -1, lastDataTimecode = -1;
	/**
	 * Each flag is cleared the first time codec info of its kind is parsed. For MP3 this limits
	 * the object-type warning to one log line.
	 */
	private boolean needVideoCodecInfo = true, needAudioCodecInfo = true;
	
	/**
	 * The most recently decoded AAC config. Its sample rate and per-frame sample count drive the
	 * audio sample position tracking in handlePacketSorted.
	 */
	private AACFrame aacFrame = null;
	/**
	 * A value of -1 means position tracking has not started. Tracking restarts whenever the AAC
	 * sample rate changes.
	 */
	private int audioSampleRate = -1;
	/**
	 * Running audio position in samples, not milliseconds.
	 */
	private long audioSamplePosition = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	/**
	 * A value of -1 means unknown. These ids come from the publishing stream until
	 * chunkingStarted, then stay fixed. Which ids are known selects the chunk break rule in
	 * handleHolderInternal.
	 */
	private int videoCodecId = -1, audioCodecId = -1;
	/**
	 * While false, every holder is parked so the codec ids can be learned before the first chunk
	 * opens.
	 */
	private boolean chunkingStarted = false; 
	/**
	 * Timecode of the first holder seen. It is the baseline for the waitForCodecTime wait.
	 */
	private long firstTimecode = -1;
	/**
	 * Chunk number handed to the writer in startChunk.
	 */
	private int chunkNumber = 1;
	/**
	 * Holders held back from the writer. Their count is passed to handleHolderInternal as
	 * pendingHolderCount.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	// configurable properties
	private int waitForCodecTime = 9000;
	/**
	 * In milliseconds. Video chunks break on key frames at multiples of this value. Streams
	 * without a video codec id break once a chunk lasts this long.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * When more than this many holders are parked, chunking starts during startup or a pending
	 * key-frame break is taken.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Once more key frames than this have been counted in a chunk, the next key frame requests a
	 * break.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode used for chunk boundaries.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * A value of zero or below bypasses the packet sorter.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	
	// calculation properties
	private long audioEndTimecode = -1;
	
	/**
	 * DTS timecode of the key frame that opened a pending break. The break is taken once audio has
	 * reached this time.
	 */
	private long keyTimecode = -1;
	/**
	 * True between spotting a break-worthy key frame and taking the break. Video in that window is
	 * parked.
	 */
	private boolean keyChunkPending = false;
	/**
	 * Timecode and pts of the first holder handled in the current chunk. A value of -1 means the
	 * next holder sets them.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Video time window of the current chunk. The end is the next multiple of chunkDurationTarget
	 * after the first key frame's pts.
	 */
	private long chunkStartVideoTime = -1, chunkEndVideoTime = -1;
	/**
	 * Number of key frames seen in the current chunk.
	 */
	private long keyFrameCount = 0;
	/**
	 * Sums audio time and counts audio packets since the last video packet, for the audio-driven
	 * break rule.
	 */
	private long audioDurationTotal = 0, audioPacketCount = 0;
	
	// current chunk writer
	private boolean chunkStarted = false, chunkEndPending = false,chunkBreakPending = false;
	/**
	 * Receives chunk start and end calls, codec info, metadata and packets.
	 */
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * A count of zero means the next packet of that type is the first in the chunk. For H.264 and
	 * AAC, that first packet gets a codec config frame written before it.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	private boolean ready = true;
	
	/**
	 * Latest parsed codec info. It is attached to every holder created afterwards.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	// current chunk properties
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * The sent flags make the writer receive each chunk's codec info and metadata once. They are
	 * cleared when a break is processed.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Latest metadata packet, taken from a data packet or from the stream's metadata provider. It
	 * is attached to each new holder.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Counts consecutive drops, because accepting a packet of the same type zeroes the count. More
	 * than 10 of either kind triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * Limits the out-of-order warning to one log line per kind until the next reset.
	 */
	private boolean audioWarningPending = true;
	private boolean videoWarningPending = true;
	
	// sorter for out of order packets
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Result of one handleHolderInternal decision. queueHolder parks the holder instead of writing
	 * it. flushQueue makes handleHolder replay all parked holders.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}

	/**
	 * Clears the drop counters and ordering state, then logs a line that includes the stream id.
	 * Chunk state and parked holders are left untouched.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.regionMatches(1116 / 177, "") + getStreamId(stream) + "");
	}

	/**
	 * Clears the same fields as resetState plus lastDataTimecode, and sets pendingFirstChunk so
	 * the next key frame starts a new chunk. Chunk state and parked holders are kept.
	 * handlePacketSorted calls this after too many out-of-order drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioWarningPending = true;
		videoWarningPending = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;

		pendingFirstChunk  = true;
		
		// Replacing the sorter leaves any packets still held by the old one undelivered.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioWarningPending = true;
		videoWarningPending = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the app instance name and the stream name for use in log lines.
	 */
	private final String getStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Delegates with isReset set to false.
		handlePacket(stream, amfPacket, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isReset)
	{
		// Sorting is off, so each packet is handled immediately in arrival order.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isReset);
		}
		else
		{
			// The wall-clock arrival time and packetSortTime are handed to the sorter. Whatever
			// packets it releases are processed in the order it returns them.
			long timecode = System.currentTimeMillis();	
			packetSorter.addPacket(amfPacket, timecode);
			
			List<AMFPacket> packets = packetSorter.getPackets(timecode, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket checkPacket : packets)
				{
					handlePacketSorted(stream, checkPacket, isReset);
				}
			}
		}
	}

	/**
	 * Works in a fixed order: capture metadata, learn the codec ids, parse per-type codec info,
	 * apply the ordering and key-frame rules, then wrap the packet in a holder for handleHolder.
	 * Any exception is logged and ends processing of this packet. The excessive-drop check below
	 * still runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isReset)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			
			int type = amfPacket.getType();
			int size = amfPacket.getSize();
			// Empty packets are skipped entirely, but the drop check at the end still runs for
			// them.
			if (size > 0)
			{
				boolean isKey = false; // video key frame
				boolean handlePacket = true;

				// data packet (18)
				if (type == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped before AMF decoding.
							if (data[0] == 0)
								offset++;
							
							AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);
							// AMF string type (2)
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								// If the first string matches a fixed name, it is removed so the
								// following string is tested as the method name.
								String methodName = dataList.getString(0);
								if (methodName.equals(Base64.regionMatches(57 * 11, "")))
									dataList.remove(0);
								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									methodName = dataList.getString(0);
									// On a case-insensitive match, the whole packet becomes the
									// metadata packet. A parse failure is only logged, and the
									// packet continues as ordinary data.
									if (methodName.equalsIgnoreCase(JSON.substring("", 68 + 64)))
									{
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.substring("", 716 / 175), e);
					}
				}

				// Until metadata is found, the stream's provider is asked on every packet. The
				// first packet it supplies becomes the metadata.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(videoPackets, timecode);
						if (videoPackets.size() > 0)
						{
							AMFPacket checkMetaData = videoPackets.get(0);
							if (checkMetaData != null)
								metaDataPacket = checkMetaData;
						}
					}
				}
				
				// take the codec ids from the publishing stream until chunking starts
				if (!chunkingStarted)
				{
					// Codec ids are read from the publisher only until chunkingStarted. After that
					// they stay fixed even if the publisher changes codec.
					if (videoCodecId == -1)
					{
						int primaryVideoCodecId = stream.getPublishVideoCodecId();
						if (primaryVideoCodecId != -1)
						{
							videoCodecId = primaryVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.substring("", 1350 / 238) + getStreamId(stream) + JSON.substring("", 48 - 35) + FLVUtils.videoCodecToString(primaryVideoCodecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int primaryAudioCodecId = stream.getPublishAudioCodecId();
						if (primaryAudioCodecId != -1)
						{
							audioCodecId = primaryAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(-24 + 51, "") + getStreamId(stream) + JSON.substring("", 85 + 111) + FLVUtils.audioCodecToString(primaryAudioCodecId));
						}
					}
				}
				
				boolean isVideoCodecConfig = false;
				int videoCodec = -1;
				boolean isAudioCodecConfig = false;
				int audioCodec = -1;

				// video packet (9)
				if (type == 9)
				{
					isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isVideoCodecConfig)
					{
						// Config frames are parsed only when the publisher's codec id is 7
						// (H.264). The AVCC data begins after a 5-byte header; a 40-byte packet
						// yields 35 raw config bytes.
						switch (videoCodecId)
						{
							// if the primary publishing stream is H264 (7) then handle the codec config frame
							case 7:
								// parse the avc codec config frame for the packetizers
								H264CodecConfigInfo h264CodecInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
								if (h264CodecInfo != null)
								{
									// create a new codec config frame using the "raw" codec config bytes
									byte[] rawCodecConfig = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, rawCodecConfig, 0, rawCodecConfig.length);
									
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecInfo.frameRate);
									videoCodecInfo.setCodecConfig(rawCodecConfig);
	
									if (needVideoCodecInfo)
									{
										needVideoCodecInfo = false;
									}
								}
								break;
						}
					}

					// if waiting for key frame and non-key frame received then drop all video frames
					if (waitingForKeyFrame)
					{
						if (isKey)
							waitingForKeyFrame = false;
						else
							handlePacket = false;
					}
				}
				// audio packet (8)
				else if (type == 8)
				{
					isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					
					if (isAudioCodecConfig)
					{
						// The AAC config starts after the 2-byte header, so at least 4 bytes are
						// required. For a 6-byte packet, the raw config is 4 bytes.
						if (audioCodec == 10) // aac
						{
							aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
							if (aacFrame != null)
							{
								// create a new codec config frame using the "raw" codec config bytes
								byte[] rawCodecConfig = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, rawCodecConfig, 0, rawCodecConfig.length);
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(rawCodecConfig);
								
								if (needAudioCodecInfo)
								{
									needAudioCodecInfo = false;
								}
							}
						}
					}
                    
                    // check for dynamic audio codec information in the current frame (mp3 is 2)
					if (audioCodec == 2 && audioCodecInfo == null)
                    {
                    	// The MP3 header is read from bytes 1 to 4. This runs on each MP3 packet
                    	// until one parses, because audioCodecInfo stays null until then.
                    	if (amfPacket.getSize() >= 5)
                    	{
		                    byte mp3HeaderBytes[] = new byte[4];
		                    MP3HeaderData mp3Header = new MP3HeaderData();
		                    System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
		                    int frameSize = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
		                    // A frame size of zero means no header sync was found, so the next
		                    // packet tries again.
		                    if (frameSize != 0)
		                    {
		                        MP3BufferedDecoder.decodeHeader(frameSize, 0, mp3Header);
		                        // Channel mode 3 gives one channel. Modes 0 to 2 give two.
		                        int channels = 2;
		                        switch (mp3Header.h_mode)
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
	
		                        audioCodecInfo = new MediaCodecInfoAudio();
		                        audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
		                        audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
		                        audioCodecInfo.setAudioChannels(channels);
		                        audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
		                        
		                        if (needAudioCodecInfo)
		                        {
		                        	String audioCodecStr = audioCodecInfo.toCodecsStr();
		                        	
		                        	// Logged once, when the object type derived from the layer is
		                        	// anything other than 34.
		                        	if (audioCodecInfo.getAudioObjectType() != 34)
		                        		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.regionMatches(63 * 37, "") + getStreamId(stream) + JSON.substring("", 54 - 44) + audioCodecStr + JSON.substring("", 11 * 43));
		                        	
		                        	needAudioCodecInfo = false;
		                        }
	                        }
						}
					}
				}
				else
				if (type != 18)
				{
					handlePacket = false;
				}
				
				if (handlePacket)
				{
					if (type == 9)
					{
						// An equal timecode is accepted. Accepting a packet zeroes the drop count,
						// so the count tracks consecutive drops.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							
							SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isVideoCodecConfig, timecode);
							
							holder.setKey(isKey);
							holder.setCodecInfo(videoCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							
							handleHolder(stream, holder);
						}
						else
						{
							if (videoWarningPending)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.substring("", 427 / 108) + getStreamId(stream) + JSON.substring("", -24 - 22) + timecode + "" + lastVideoTimecode);
								videoWarningPending = false;
							}
							droppedVideoCount++;
						}
					}
					else
					if (type == 8)
					{
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
							
							// The default is the millisecond timecode in 90 kHz units. For
							// example, 1000 ms gives 90000.
							long adjustedAudioTimecode = timecode * 90L;
							if (!isAudioCodecConfig && audioCodec == 10 && aacFrame != null)
							{
								// First AAC frame, or a sample-rate change, so the position is
								// seeded from the timecode. At 44100 Hz, timecode 1000 gives
								// position 44100.
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									// reset audio position
									audioSampleRate = aacFrame.getSampleRate();
									audioSamplePosition = Math.round(timecode * audioSampleRate / 1000.0);
								}
								else
								{
									// Each frame advances the position by its sample count. With
									// 1024 samples, 44100 becomes 45124, which rounds to 1023 ms.
									audioSamplePosition += aacFrame.getSampleCount();
									
									long audioPositionTimecode = Math.round((audioSamplePosition * 1000.0) / audioSampleRate);
																	
									int delta = (int)Math.abs(audioPositionTimecode - timecode);
									
									if (debugAACTimecodes)
										System.out.println(JSON.substring("", 59 * 49) + delta + JSON.substring("", 5 - 48) + audioPositionTimecode + "" + timecode + "" + audioSampleRate);
									
									// allow for a 1ms delta
									if (delta <= 1)
									{
										// When the packet timecode is within 1 ms, the
										// sample-exact time is used: round(45124 × 90000 / 44100)
										// = 92090.
										adjustedAudioTimecode = Math.round((double)(audioSamplePosition * 90000L) / audioSampleRate);
									}
									else
									{
										// reset audio position
										audioSamplePosition =  Math.round(timecode * audioSampleRate / 1000.0);
										
										if (debugAACTimecodes)
											System.out.println(JSON.substring("", 80 - 13) + audioSamplePosition);
									}
								}
							}
							
							SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isAudioCodecConfig, timecode);
	
							holder.setCodecInfo(audioCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							
							handleHolder(stream, holder);
						}
						else
						{
							if (audioWarningPending)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.substring("", -28 - -18) + getStreamId(stream) + JSON.substring("", 57 * 27) + timecode + "" + lastAudioTimecode);
								audioWarningPending = false;
							}
							droppedAudioCount++;
						}
					}
					else
					if (type == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						lastDataTimecode = timecode;
						
						SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
						holder.setMetaDataPacket(metaDataPacket);
						
						handleHolder(stream, holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(419 / 71, ""), e);
		}

		// Either kind exceeding 10 consecutive drops logs a warning, clears both counters and
		// calls resetStream.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.regionMatches(53 * 41, "") + getStreamId(stream) + JSON.substring("", 1 - 2) + droppedAudioCount + "" + droppedVideoCount + Base64.regionMatches(31 * 47, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Asks handleHolderInternal about the new holder, then parks it if told to. On a flush
	 * request, every parked holder is replayed with pendingHolderCount 0. Holders that are parked
	 * again during the replay are collected. When a replayed holder triggers another flush, those
	 * collected holders are put back at the front of the remaining work. Whatever is still parked
	 * when the work runs out is put back on the field.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			// The count passed excludes the current holder, which is added only afterwards.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.queueHolder)
				pendingHolders.add(holder); // retain current packet
			
			if (result.flushQueue)
			{
				// The work list is a copy, so clearing the field does not empty the replay.
				List<SanJosePacketHolder> queueHolders = new ArrayList<SanJosePacketHolder>();
				queueHolders.addAll(pendingHolders);
				
				pendingHolders.clear();
				
				// This local list, not the field, collects holders parked during the replay. It is
				// copied back to the field at the end.
				List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
				
				int loopCount = 0;
				// The replay may flush at most ten times the starting queue size before giving up.
				int maxLoopCount = queueHolders.size() * 10;
				while(queueHolders.size() > 0)
				{
					SanJosePacketHolder checkHolder = queueHolders.remove(0);
					result = handleHolderInternal(checkHolder, true, 0);
					if (result.queueHolder)
						pendingHolders.add(checkHolder); // retain current packet
					
					if (result.flushQueue)
					{
						// For example, with work [K, A1, A2], if K is parked again and A2 triggers
						// a flush, the work becomes [K].
						queueHolders.addAll(0, pendingHolders);
						pendingHolders.clear();
						
						if (queueHolders.size() <= 0)
							break;
						
						loopCount++;
						// When the flush limit is passed, the collected holders and any left in
						// the work list are dropped. The chunk calculation state is then logged.
						if (loopCount > maxLoopCount)
						{
							pendingHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.regionMatches(47 * 15, "") + getStreamId(stream) + Base64.regionMatches(120 - 114, "") + checkHolder.getType() + JSON.substring("", 121 - 48) + checkHolder.getCodec() + JSON.substring("", 42 - 36) + checkHolder.getTimecode());
							String infoStr = "" + Base64.regionMatches(107 - 36, "") + audioEndTimecode;
							infoStr += JSON.substring("", -30 - 33) + keyTimecode;
							infoStr += JSON.substring("", 18 + 38)  + chunkStartTimecode;
							infoStr += Base64.regionMatches(32 - 58, "") + chunkStartPts;
							infoStr += JSON.substring("", 124 - 114) + chunkStartVideoTime;
							infoStr += JSON.substring("", 2 + 110) + chunkEndVideoTime;
							infoStr += Base64.regionMatches(91 + 89, "") + keyChunkPending;
							infoStr += JSON.substring("", 223 / 59) + chunkAudioCodecInfo;
							infoStr += Base64.regionMatches(52 + 14, "") + audioCodecInfoSent;
							infoStr += JSON.substring("", 273 / 69) + chunkVideoCodecInfo;
							infoStr += Base64.regionMatches(27 * 59, "") + videoCodecInfoSent;
							infoStr += JSON.substring("", 43 * 3)  + keyFrameCount;
							infoStr += Base64.regionMatches(241 / 80, "") + audioPacketCount;
							infoStr += JSON.substring("", 19 * 9) + audioDurationTotal;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.substring("", 683 / 155) + getStreamId(stream) + JSON.substring("", 44 + 12) + infoStr);
							break;
						}
						
					}
				}
				
				// restore queue
				this.pendingHolders.addAll(pendingHolders);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(39 * 37, ""), e);
		}
	}

	/**
	 * Decides the fate of one holder and writes it to the chunk writer unless it is parked. The
	 * rule depends on which codec ids are known: with both, video key frames propose a break and
	 * audio decides when to take it; with video only, a key frame breaks at once; with no video
	 * codec id, elapsed duration breaks. A break is only marked here. The old chunk is ended and
	 * the per-chunk state cleared on the next call.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isReset, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		// Uses the holder's duration to get its end time, which drives the audio and
		// duration-based break rules.
		long endTimecode = timecode + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		
		// timecode used to calculate the chunk boundaries
		long pts = holder.getTimecode();

		// if chunk break is calculated using the video PTS time instead of the DTS time then calculate the PTS timecode and set it to the pts variable
		long ptsOffset = 0;
		if (type == 9 && holder.getPacket() != null)
		{
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		// With PTS breaking, a video frame at DTS 1000 with offset 80 is measured at 1080.
		if (chunkBreakOnPTS)
			pts = pts + ptsOffset;
		
		// During startup every holder is parked. Chunking starts, with a flush, once both codec
		// ids are known, more than maxSaveHolderSize holders are parked, or the wait is exceeded.
		// With the first holder at 1000 and a wait of 9000, a holder at 10001 starts chunking.
		if (!chunkingStarted)
		{
			boolean queueHolder = false;
			
			// save the first packet for a minimum frame sync time period 
			if (firstTimecode == -1)
				firstTimecode = holder.getTimecode();
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				chunkingStarted = true;
				
				queueHolder = true;
				result.queueHolder = queueHolder;
				result.flushQueue = true;
			}
			else
			{
				long elapsedTime = holder.getTimecode() - firstTimecode;
				if (pendingHolderCount > maxSaveHolderSize || elapsedTime > waitForCodecTime)
				{
					// start chunking 
					chunkingStarted = true;
					
					queueHolder = true;
					result.queueHolder = queueHolder;
					result.flushQueue = true;
				}
				else
				{
					queueHolder = true;
					result.queueHolder = queueHolder;
				}
			}
			
			// The startup branch always sets queueHolder, so it always returns here. Chunk logic
			// runs only once holders are replayed.
			if (queueHolder)
				return result;
		}
		
		// if chunk break is marked as pending then finish chunk and then reset chunk calculation variables
		if (chunkEndPending || chunkBreakPending)
		{
			if (chunkEndPending)
				endChunk(timecode);
			
			audioEndTimecode = -1;
			
			keyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartVideoTime = -1;
			chunkEndVideoTime = -1;
			
			keyChunkPending = false;
			
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;

			keyFrameCount = 0;
			audioDurationTotal = 0;
			audioPacketCount = 0;
				
			chunkBreakPending = false;
			chunkEndPending = false;
		}

		// default start time for the current chunk - used for calculating chunk duration
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = pts;
		}
		
		// determine if a new chunk with be started
		boolean chunkBreak = false;
		
		// handle audio and video chunk break
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean isValidChunkBreak = false;
			
			if (type == 9)
			{
				// Any video packet clears the count, so the 100-packet rule only fires on a long
				// run of audio without video.
				audioPacketCount = 0;
				
				// While a key-frame break is pending, all video is parked. A further key frame
				// makes the break valid at once.
				if (keyChunkPending)
				{
					// save the key frame to the pending queue
					result.queueHolder = true;
					isValidChunkBreak = holder.isKey();
				}
				else
				if (holder.isKey())
				{
					// check for forced chunk break due to a codec information change, dynamic key frame interval, or key frame interval time
					boolean checkForChunkBreak = false;
					
					// check for forced chunk break
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
					if (videoCodecInfo != null)
					{
						// A key frame whose codec info differs from the chunk's forces a break.
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
							checkForChunkBreak = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}
					
					if (pendingFirstChunk)
					{
						pendingFirstChunk = false;
						checkForChunkBreak = true;
					}

					keyFrameCount++;

					// check for dynamic key frame interval
					if (chunkStartVideoTime < 0)
					{
						chunkStartVideoTime = pts;
						long chunkCount = ((pts / chunkDurationTarget) + 1);
						chunkEndVideoTime = chunkCount * chunkDurationTarget;
					}

					// A break is proposed on a forced reason, too many key frames, pts moving
					// backwards, or pts reaching the chunk end. The key frame is parked so it
					// opens the next chunk.
					if (checkForChunkBreak ||
						keyFrameCount > maxChunkKeyCount || pts < chunkStartPts || pts >= chunkEndVideoTime)
					{
						keyTimecode = timecode;
						keyChunkPending = true;
						
						// save the key frame to the pending queue
						result.queueHolder = true;
					}
				}
			}
			else
			if (type == 8)
			{
				audioPacketCount++;
				
				// Audio duration is the gap between successive audio end times. The first packet
				// adds 0, and a negative gap counts as 47.
				long chunkDuration = 0;
				if (audioEndTimecode >= 0)
					chunkDuration = (endTimecode - audioEndTimecode);
				if (chunkDuration < 0)
					chunkDuration = 47;
				
				audioDurationTotal += chunkDuration;
				
				if (chunkAudioCodecInfo == null)
				{
					MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo(); 
					chunkAudioCodecInfo = audioCodecInfo;
				}

				audioEndTimecode = endTimecode;
			}
			
			// The break is taken on 100 audio packets totalling at least the target, or while a
			// key break is pending and there is an overflow, a valid key frame, or audio that has
			// reached the key frame's time.
			if ((audioPacketCount >= 100 && audioDurationTotal >= chunkDurationTarget) ||
				keyChunkPending &&
					(pendingHolderCount > maxSaveHolderSize || isValidChunkBreak || (audioEndTimecode >= keyTimecode)))
			{
				chunkBreak = true;
				
				// save audio packet to the pending queue
				if (type == 8)
					result.queueHolder = true;
			}
		}
		else
		if (videoCodecId != -1)
		{
			if (holder.isKey())
			{
				// check for forced chunk break due to a codec information change, dynamic key frame interval, or key frame interval time
				boolean checkForChunkBreak = false;
				
				// check for forced chunk break
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						checkForChunkBreak = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}
				
				if (pendingFirstChunk)
				{
					pendingFirstChunk = false;
					checkForChunkBreak = true;
				}
				
				keyFrameCount++;
				
				// check for dynamic key frame interval
				if (chunkStartVideoTime < 0)
				{
					chunkStartVideoTime = pts;
					long chunkCount = ((pts / chunkDurationTarget) + 1);
					chunkEndVideoTime = chunkCount * chunkDurationTarget;
				}
				
				if (checkForChunkBreak ||
					keyFrameCount > maxChunkKeyCount || pts < chunkStartPts || pts >= chunkEndVideoTime)
				{
					keyTimecode = timecode;
					keyChunkPending = true;
					
					// save the key frame to the pending queue
					result.queueHolder = true;
					chunkBreak = true;
				}
			}
		}
		else
		{
			boolean checkForChunkBreak = false;
			
			if (pendingFirstChunk)
			{
				pendingFirstChunk = false;
				checkForChunkBreak = true;
			}
			
			if (checkForChunkBreak || pendingHolderCount > maxSaveHolderSize)
			{
				chunkBreak = true;
			}
			else
			{
				if (endTimecode < chunkStartTimecode)
				{
					chunkBreak = true;
				}
				else
				{
					long chunkDuration = endTimecode - chunkStartTimecode;
					if (chunkDuration >= chunkDurationTarget)
						chunkBreak = true;
				}
			}
		}
		
		// if the holder is not being queued add the holder to the chunk writer
		if (!result.queueHolder)
		{
			// The chunk is opened lazily with the start time captured for it, not with this
			// holder's time.
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			// The metadata goes to the writer once per chunk, timestamped with the first written
			// holder.
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}
			
			// add audio/video codec frame to chunk writer before adding first audio or video packet
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo(); 
				chunkAudioCodecInfo = audioCodecInfo;
			}
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// The writer can refuse whole packet types. A refused holder still counts toward break
			// decisions.
			boolean allowPacket = true;
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						allowPacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						allowPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						allowPacket = false;
					break;
			}
			
			if (allowPacket)
				addToChunk(holder);
		}
		
		// Only marks the break. If a chunk is open, the next call ends it. flushQueue makes the
		// parked holders replay into the next chunk.
		if (chunkBreak)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			chunkBreakPending = true;
			result.flushQueue = true;
		}
		
		return result;
	}
	
	/**
	 * Opens a chunk on the writer with the current chunk number and codec ids, and zeroes the
	 * per-type counters.
	 */
	private final void startChunk(long startTimecode)
	{
		chunkWriter.startChunk(chunkNumber, videoCodecId, audioCodecId, startTimecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	/**
	 * Closes the writer's chunk and zeroes the per-type counters.
	 */
	private final void endChunk(long endTimecode)
	{
		chunkWriter.endChunk(endTimecode);
		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	/**
	 * Writes one holder. Before the first H.264 video or AAC audio packet of a chunk, it first
	 * writes a codec config frame rebuilt from the holder's stored raw config.
	 */
	private final void addToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			// insert codec config frame for H264 (7) video
			if (type == 9 && videoPacketsInChunk == 0)
			{
				int videoCodec = holder.getCodec();
				if(videoCodec == 7)
				{
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						byte[] codecCofig = videoCodecInfo.getCodecConfig();
						if (codecCofig != null)
						{
							// add codec config frame - first byte is the video codec and frame type, second byte is avc command, followed by 24 bit time offset, followed by the avc codec config
							byte[] chunkCodecConfig = new byte[codecCofig.length + 5];
							chunkCodecConfig[0] = (byte)0x17;
							chunkCodecConfig[1] = (byte)0x0;
							System.arraycopy(codecCofig, 0, chunkCodecConfig, 5, codecCofig.length);
		
							AMFPacket codecConfigPacket = new AMFPacket(9, 0, chunkCodecConfig.length);
							codecConfigPacket.setAbsTimecode(timecode);
							codecConfigPacket.addData(chunkCodecConfig, 0, chunkCodecConfig.length);
		
							SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPacket, 9, videoCodec, false, timecode);
							chunkWriter.addToChunk(codecConfigHolder);
						}
					}
				}
			}
			
			// insert codec config frame for AAC (10) audio
			if (type == 8 && audioPacketsInChunk == 0)
			{
				int audioCodec = holder.getCodec();
				if(audioCodec == 10)
				{
					MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					if (audioCodecInfo != null)
					{
						byte[] codecCofig = audioCodecInfo.getCodecConfig();
						if (codecCofig != null)
						{
							// add codec config frame - first byte is the audio codec and sample attributes, second byte is the aac command, followed by the aac codec config
							byte[] chunkCodecConfig = new byte[codecCofig.length + 2];
							chunkCodecConfig[0] = (byte)0xaf;
							chunkCodecConfig[1] = (byte)0x0;
							System.arraycopy(codecCofig, 0, chunkCodecConfig, 2, codecCofig.length);
		
							AMFPacket codecConfigPacket = new AMFPacket(8, 0, chunkCodecConfig.length);
							codecConfigPacket.setAbsTimecode(timecode);
							codecConfigPacket.addData(chunkCodecConfig, 0, chunkCodecConfig.length);
		
							SanJosePacketHolder codecConfigHolder = new SanJosePacketHolder(codecConfigPacket, 8, audioCodec, false, timecode);
							chunkWriter.addToChunk(codecConfigHolder);
						}
					}
				}
			}
			
			// The holder itself follows its config frame, so the config frame is written first
			// with the same timecode.
			chunkWriter.addToChunk(holder);
		}
		
		// The counters advance even when no writer is set.
		if (type == 9)
			videoPacketsInChunk++;
		else
		if (type == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
	}
	
	/*
	 * property for configurable variables
	 */
	
	// wait for codec timeout in milliseconds
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// No check is made on the value. The wait is compared with holder timecode differences in
		// milliseconds.
		this.waitForCodecTime = waitForCodecTime;
	}
	
	// target chunk duration in milliseconds
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Must be positive, because handleHolderInternal divides pts by it.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	// chunk duration tolerance in milliseconds
	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	// sets the chunk fragment writer that is used when chunking out data
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		// Must be set before packets flow, because opening and closing chunks call the writer
		// without a null check.
		this.chunkWriter = chunkWriter;
	}

	// debug setting for AAC timecode calculation
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecdoes)
	{
		this.debugAACTimecodes = debugAACTimecdoes;
	}
	
	// maximum number of holders saved in the pending queue
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Used both as the startup parking limit and as an overflow trigger for pending breaks.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	// maximum key frame count in a chunk before a chunk break is forced
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		// The comparison is strict, so a break needs one more key frame than this value.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	// packet sorter wait time in milliseconds
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// A value of zero or below disables sorting. Changing it does not flush packets already
		// held in the sorter.
		this.packetSortTime = packetSortTime;
	}

	// enables chunk break based on PTS instead of DTS 
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Affects only the pts used for chunk boundaries. Holder timecodes stay DTS.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
