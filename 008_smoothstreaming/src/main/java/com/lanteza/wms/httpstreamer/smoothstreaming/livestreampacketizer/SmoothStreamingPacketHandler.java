/*
 * Turns a live stream's FLV-style audio, video and data packets into Smooth Streaming fragments
 * for LiveStreamPacketizerSmoothStreaming. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. handlePacketSorted then reads codec config from AAC, MP3, AC-3 and
 * H.264 headers, converts millisecond timecodes into 100-nanosecond units, and appends each media
 * sample both to the packetizer and to a pending fragment held here. A closed fragment (video on a
 * keyframe, audio on duration or on the next video keyframe) joins a pending list, and the
 * build*Headers methods write MP4 moof and mdat box headers only for fragments that already have
 * readAheadSize later fragments behind them. init must run before startStream, because
 * startStream's reset clears fragments on the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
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
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC parameter-set parts taken from the AVC sequence header or, failing that, from the
	 * stream's stored codec config packet; video samples are not fragmented until this is set.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC config that supplies the picture size and the NAL length-prefix size.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the last decoded codec header; it stays -1 until one is parsed,
	 * and while it does the sample-exact audio timecode correction is skipped.
	 */
	protected int audioSamplesPerFrame = -1;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo(); 
	/**
	 * Fragments still receiving samples; each is null between closing one fragment and the next
	 * accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for headers; the oldest is written only once readAheadSize newer
	 * ones follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Video is dropped until the first keyframe, so the first video fragment starts on a keyframe.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecodes in 100-nanosecond units; a packet earlier than these is dropped and
	 * counted as going backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot warning flags, re-armed by resets, so a run of bad packets logs only once.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;

	/**
	 * Consecutive backwards packets per track; more than 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * Set by the first non-config AVC packet; when true and alignAudioWithVideo is on, audio
	 * fragments follow video keyframes instead of their own target duration.
	 */
	protected boolean videoExists = false;
	/**
	 * Raised by each accepted video keyframe and lowered when an audio fragment closes, so one
	 * keyframe closes at most one audio fragment.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Number of keyframes skipped in a row because the open video fragment was still shorter than
	 * the minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three video fragment durations, used to log fragment timing once after
	 * three fragments close.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Holds packets for packetSortTime when sorting is enabled; replaced on each reset, so
	 * buffered packets are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Data-track fragments waiting for read-ahead successors, handled like the audio and video
	 * lists.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	
	/**
	 * Millisecond timecode of the last data-track callback, -1 until the first one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Audio position in samples and the sample rate it is counted in. A rate of -1 means no
	 * position yet, and a sample-rate change restarts the count from the packet timestamp.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier for the BigInteger path of the audio timecode conversion, which is taken when the
	 * long product would overflow.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(JSON.substring("", 86 - 12));
	
	/**
	 * Must be called before startStream or any packet, because nearly every method dereferences
	 * the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
		
	/**
	 * Fully resets all fragment and timing state, including the packetizer's open audio and video
	 * fragments, then logs at info level.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(95 + 63, "")+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Light reset used after repeated backwards timecodes. It clears timecode history, warnings
	 * and the packet sorter, but keeps pending fragments, codec info and the keyframe wait, so
	 * fragmenting carries on from where it was.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();
		
	}
	
	/**
	 * Unlike resetStream, this also drops all pending fragments, requires a new keyframe and
	 * clears the packetizer's current audio and video fragments.
	 */
	private final void resetState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		videoExists = false;
		videoHitKeyFrame = false;

		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;

		lastLiveDataRequestTimecode = -1;
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Rebuilds a fragment's duration from its frames when end minus start came out negative. It
	 * sums the gaps between consecutive frame timecodes, replacing a negative gap with the last
	 * non-negative one, then adds the gap to nextFrameTimecode. Example: frames at 0, 400000 and
	 * 300000 with next 1200000 give 400000 + 400000 + 900000 = 1700000. A fragment with no frames
	 * gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long nextFrameTimecode)
	{
		long duration = 0;
		long lastFrameTimecode = -1;
		long lastDuration = 0;
		
		for(IMP4MediaPacket frame: pendingFragment.frames)
		{
			long ts = frame.getTimecode();
			if (lastFrameTimecode >= 0)
			{
				long diff = ts - lastFrameTimecode;
				if (diff < 0)
					diff = lastDuration;
				else
					lastDuration = diff;
				duration += diff;
			}
			lastFrameTimecode = ts;
		}
		
		if (lastFrameTimecode >= 0)
		{
			long diff = nextFrameTimecode - lastFrameTimecode;
			// A next frame earlier than the last frame also reuses the last good gap.
			if (diff < 0)
				diff = lastDuration;
			duration += diff;
		}
		return duration;
	}
	
	/**
	 * With packetSortTime at zero or below, packets go straight through. Otherwise each packet is
	 * buffered, and only the packets the sorter releases for the current time and sort window are
	 * handled, in the sorter's order.
	 */
	public void handlePacket(long currentTimecode, IMediaStream stream, AMFPacket packet)
	{		
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(currentTimecode, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, currentTimecode);
			List<AMFPacket> outPackets = packetSorter.getPackets(currentTimecode, smoothStreamingPacketizer.packetSortTime); 
			if (outPackets.size() > 0)
			{
				for(int i=0; i<outPackets.size(); i++)
				{
					handlePacketSorted(currentTimecode, stream, outPackets.get(i));
				}
			}					
		}		
	}

	/**
	 * Handles one packet in this order: data-track callbacks first, then audio (type 8), video
	 * (type 9) or data messages (18, 15). Any exception is logged and the packet's remaining steps
	 * are skipped, but the backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long currentTimecode, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();

		boolean closeAudioFragment = false;

		// Smooth Streaming times are in 100-nanosecond units, so a millisecond timecode of 1500
		// becomes 15000000.
		long timecode = packet.getAbsTimecode() * 10000;
		// Starts as the millisecond timecode for data callbacks; the audio branch later reuses it
		// to hold a sample count.
		long adjTimecode = packet.getAbsTimecode();
		
		// A break out of processPacket leaves the try block early, which drops the packet but
		// still reaches the backwards-count check.
		processPacket:
		try
		{
	
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Runs for every packet type, so data-track fragments advance with whichever track
				// arrives. A callback fires on the first packet and then once per
				// dataEventFrequency milliseconds.
				if (lastLiveDataRequestTimecode == -1 || (adjTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
				{
					performDataTrackCallbacks(adjTimecode);
					lastLiveDataRequestTimecode = adjTimecode;
				}
			}
	
			if (packetType == 8)
			{
				if (packetSize >= 2)
				{
					byte[] inputBuffer = packet.getData();
					
					// In an FLV audio tag, byte 0 holds the codec id and byte 1 the AAC packet
					// type (0 for config, 1 for a raw frame).
					int soundInfo = inputBuffer[0]&0xFF;
					int aacPacketType = inputBuffer[1]&0xFF;
		
					int audioCodecId = FLVUtils.getAudioCodec(soundInfo);
					// Only codec ids 10 (AAC), 2 (MP3) and 1 are used; this code parses codec 1 as
					// AC-3. Other audio is ignored.
					if (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1)
					{
						// AAC config packets only update media info and are never added as
						// samples; AAC packet types other than 0 and 1 are ignored.
						if (audioCodecId == 10 && aacPacketType != 1)
						{
							if (aacPacketType == 0)
							{
								AACFrame aacFrameInfo = AACUtils.decodeAACCodecConfig(inputBuffer, 2);
								if (aacFrameInfo != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrameInfo.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrameInfo.getChannels());
									// Bits per sample is fixed at 16, and the packet size is the
									// channel count times two bytes, for example 4 for stereo.
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(aacFrameInfo.getChannels() << 1);
									audioSamplesPerFrame = aacFrameInfo.getSampleCount();
								}

								mediaInfoAudio.setAudioFourCC(JSON.substring("", 19 * 25));
								mediaInfoAudio.setAudioTag(Base64.regionMatches(1132 / 222, ""));
								
								// The WAVEFORMATEX private data is built from the
								// AudioSpecificConfig bytes that follow the two FLV header bytes.
								byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(inputBuffer, 2, packetSize-2);
								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
							}
						}
						else
						{							
							// MP3 media info is derived only once, from the first frame's four
							// header bytes after the FLV byte. Later MP3 packets skip this step
							// because the private data is already set.
							if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() ==  null)
							{
								// Needs the FLV byte plus four MP3 header bytes.
								if (packetSize < 5)
									break processPacket;
								
								byte[] frameBuffer = new byte[4];
								System.arraycopy(inputBuffer, 1, frameBuffer, 0, frameBuffer.length);
								byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frameBuffer);
								if (waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);

								// refresh audio frame size
								MP3HeaderData header = new MP3HeaderData();
								// A zero result means no frame header was found, and the sample
								// rate and samples per frame keep their earlier values.
								int headerFormat = MP3BufferedDecoder.syncHeader((byte)0x00, frameBuffer, header);
						        if (headerFormat != 0)
						        {
						        	MP3BufferedDecoder.decodeHeader(headerFormat, 0, header);
						        	
						        	int sampleRate = MP3BufferedDecoder.frequency(header);
									int channels = 2;
									
									// Mode 3 is single channel, so mono; stereo, joint stereo and
									// dual channel all count as two channels.
									switch((int)header.h_mode)
									{
									case 3:    
										channels = 1;
										break;
										
									case 2:		    	
										channels = 2;
										break;
										
									case 0:						
										channels = 2;
										break;
										
									case 1:				
										channels = 2;
										break;
									}

									mediaInfoAudio.setAudioSamplingRate(sampleRate);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels << 1);
									audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(header);
						        }

						        mediaInfoAudio.setAudioFourCC(JSON.substring("", 109 + 67));
						        mediaInfoAudio.setAudioTag(header.h_layer < 3 ? JSON.substring("", 10 + 3) : JSON.substring("", 469 / 69));
								
						        // Layers below 3 are MPEG audio layer 1 or 2 rather than MP3; a
						        // warning is logged once until the next full reset.
						        if (header.h_layer < 3)
						        {
						        	String message = JSON.substring("", 107 + 59)+MP3Utils.layerToObjectType(header.h_layer); 
									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.substring("", 19 * 61)+stream.getContextStr()+Base64.regionMatches(124 + 33, "")+message+Base64.regionMatches(12 - -48, ""));
										lastAudioCodecWarning = false;
									}
						        }

							}						
							else if (audioCodecId == 1  && mediaInfoAudio.getAudioWaveFormatEx() ==  null && packetSize > 8)
							{
								// AC-3 frame data begins after the single FLV audio byte, and the
								// whole rest of the buffer is parsed.
								int offset = 1;
								int len = inputBuffer.length-offset;
								AC3Frame ac3FrameInfo = AC3Utils.decodeAC3Frame(inputBuffer, offset, len);
								if (ac3FrameInfo != null)
								{
									boolean isEAC3 = ac3FrameInfo.isEAC3();
									byte[] ac3Frame = AC3Utils.ac3FrameToBox(ac3FrameInfo);
									if (ac3Frame != null)
									{
										byte[] waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3FrameInfo,ac3Frame);
										if (waveFormatEx != null)
										{
											mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
											mediaInfoAudio.setAudioSamplingRate(ac3FrameInfo.getSampleRate());
											mediaInfoAudio.setAudioChannels(ac3FrameInfo.getChannels());
											mediaInfoAudio.setAudioBitsPerSample(16);
											// Here the packet size is the frame's byte length, not
											// a per-sample size as for AAC and MP3.
											mediaInfoAudio.setAudioPacketSize(len);

											mediaInfoAudio.setAudioFourCC(isEAC3 ? JSON.substring("", 687 / 119) : Base64.regionMatches(275 / 44, ""));
											mediaInfoAudio.setAudioTag(JSON.substring("", 241 / 35));
											
											audioSamplesPerFrame = ac3FrameInfo.getSamplesPerFrame();
										}
									}

								}
							}
										        
							// Without codec private data no fragment can be described, so frames
							// that arrive before a usable config are dropped.
							if (mediaInfoAudio.getAudioWaveFormatEx() ==  null)
								break processPacket;

							// Rewrites the audio timecode from a running sample count so that
							// fragments line up with audio frames. While the sample rate is
							// unchanged, the count advances by one frame and is converted to
							// milliseconds. If that lands within 1 ms of the packet's own
							// timestamp, the exact count is converted to 100-nanosecond units.
							// Example: at 44100 Hz and 1024 samples, 44100 becomes 45124, which is
							// 1023 ms; a packet stamped 1023 gets 10232199 instead of 10230000.
							if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
							{
							/*
							* this code corrects the timecode for audio frames that appear to have incorrect timestamps
							*/
								if (lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())				
								{
									adjTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
									long newTcStamp = Math.round((adjTimecode * 1000.0) / lastAudioAdjSampleRate);
									int diff = (int) Math.abs(newTcStamp - packet.getAbsTimecode());
									if (debugAudioAdjTimecodes)
										System.out.println(JSON.substring("", 67 + 55)+diff+JSON.substring("", 637 / 136)+newTcStamp+""+packet.getAbsTimecode()+""+lastAudioAdjSampleRate);
										
									if (diff <= 1)
									{
										// 922337203685 times 10000000 is just below
										// Long.MAX_VALUE, so larger counts take the BigInteger
										// path to avoid overflow.
										if (adjTimecode >= 922337203685L)
											timecode = new BigInteger(adjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
										else
											timecode = adjTimecode * 10000000L / lastAudioAdjSampleRate;
											
										lastAudioAdjTimecode = adjTimecode;
									}
									else
									{
										// When the count is off by more than 1 ms, the packet's
										// own timecode stays and the sample count resyncs to it;
										// for example, 2000 ms at 44100 Hz gives 88200.
										lastAudioAdjTimecode = (Math.round((packet.getAbsTimecode() * lastAudioAdjSampleRate) / 1000.0));
										if (debugAudioAdjTimecodes)
										System.out.println(Base64.regionMatches(43 - 13, "")+lastAudioAdjTimecode);
									}
								}
								else
								{
									// On the first audio frame or after a sample-rate change, the
									// count starts from the packet timestamp and this packet's
									// timecode is left unchanged.
									lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
									lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
									lastAudioAdjTimecode = Math.round((double)(packet.getAbsTimecode() * lastAudioAdjSampleRate) / 1000.0);
								}
							}
			      
							if (pendingAudioFragment != null)		// must have mediaInfo
							{
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)  // try to keep fragment in sync to video
								{
									// Closes when the fragment has frames and either a video
									// keyframe has arrived since the last audio close or the
									// accumulated duration has passed the maximum, which is given
									// in milliseconds and scaled by 10000.
									if (pendingAudioFragment.startTime >= 0 && (pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000))))
										closeAudioFragment = true;
								}
								else
								{
									// Without video alignment, closes when the packet jumps before
									// the fragment start or passes the target duration; for
									// example, a 2000 ms target closes once the timecode exceeds
									// start plus 20000000.
									if (pendingAudioFragment.startTime >= 0 && (timecode < pendingAudioFragment.startTime || ((timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))))
										closeAudioFragment = true;
								}
								
								if (closeAudioFragment)
								{
									// Consumes the keyframe signal so the next audio fragment
									// waits for the next keyframe.
									videoHitKeyFrame = false;
									
									// The fragment ends where the current packet starts, and the
									// current packet opens the next fragment.
									pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
									
									pendingAudioFragments.add(pendingAudioFragment);
									// The fragment is ended on the packetizer before its header
									// exists; its header arrives later through
									// setFragmentAudioHeader, once enough read-ahead fragments are
									// present.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);
									
									// Normally yields zero or one header, because only the oldest
									// fragments beyond readAheadSize are written.
									Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioHeaders(pendingAudioFragments);
									Iterator<Long> headerKeys = headerMap.keySet().iterator();
									while(headerKeys.hasNext())
									{
										Long headerKey = headerKeys.next();
										SmoothStreamingFragmentHeader header = headerMap.get(headerKey);
										smoothStreamingPacketizer.setFragmentAudioHeader(headerKey.longValue(), header, mediaInfoAudio);
									}
									headerMap.clear();
									
									pendingAudioFragment = null;
								}
							}

							if (pendingAudioFragment == null)
							{			
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// A fresh fragment starts at the current packet's timecode.
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = timecode;
								
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								// Encrypted fragments collect per-sample PlayReady data, which is
								// later flushed into the header.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
	
							// Backwards packets are dropped and counted; the fragment opened above
							// stays open even if it receives no frame.
							if (lastAdjAudioTimecode >= 0 && timecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.substring("", -8 - 61)+smoothStreamingPacketizer.getContextStr()+JSON.substring("", 21 * 21)+timecode+""+lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{	
								if (lastAdjAudioTimecode >= 0)
								{
									long diff = timecode - lastAdjAudioTimecode;
									// Equal timecodes would add no duration, so an estimate of
									// sample rate divided by samples per frame is added instead;
									// for example, 48000 / 1024 = 46.
									if (diff <= 0)
									{
										int sampleRate = 48000;
										if (mediaInfoAudio != null)
											sampleRate = mediaInfoAudio.getAudioSamplingRate(); 
										
										diff = sampleRate / (audioSamplesPerFrame>0?audioSamplesPerFrame:1024);
									}
									// The video-aligned mode compares durationAccum against the
									// maximum audio duration.
									pendingAudioFragment.durationAccum += diff;
								}
								
								lastAdjAudioTimecode = timecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								// AAC tags have two header bytes and MP3 and AC-3 tags have one;
								// only the codec payload is stored.
								int payloadStart = audioCodecId == 10 ? 2 : 1;
								
								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(timecode);
								
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									// When encryption returns null, the packet is still added but
									// has no payload fragments.
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, inputBuffer, payloadStart, packetSize-payloadStart);
									if (encryptionResult != null)
									{
										mediaPacket.setFragmentList(encryptionResult.getFragments());
										pendingAudioFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									// remove the FLV audio header bytes
									mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(inputBuffer, payloadStart, packetSize-payloadStart));
								}

								// Each sample goes both to the packetizer's open fragment and to
								// the local copy. The local frames and size are needed later for
								// durations, the bitrate and the header's sample table.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
								pendingAudioFragment.frames.add(mediaPacket);
								pendingAudioFragment.size += mediaPacket.getSize();
							}
						}						
					}
				}
			}
			else if (packetType == 9)
			{
				// An FLV video tag has 1 info byte, 1 AVC packet type byte and 3 composition-time
				// bytes, so the payload starts at byte 5.
				if (packetSize >= 5)
				{
					byte[] inputBuffer = packet.getData();
					
					int payloadStart = 5; 
					int payloadLen = packetSize-5;
		
					int videoInfo = inputBuffer[0]&0xFF;
					int avcPacketType = inputBuffer[1]&0xFF;
		
					int videoCodecId = FLVUtils.getVideoCodec(videoInfo);
					if (videoCodecId == 7)
					{
						// AVC packet type 0 carries the AVCC sequence header. Config packets set
						// media info and are never added as samples, and other non-NALU types are
						// ignored.
						if (videoCodecId == 7 && avcPacketType != 1)	// handle the avc packet type
						{
							if (avcPacketType == 0)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(inputBuffer, payloadStart, payloadLen);
								h264CodecConfigInfo = H264Utils.decodeAVCC(inputBuffer, payloadStart);

								if (h264CodecConfigPart != null)
								{
									byte[] newPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(newPrivateData);
								}
								
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(JSON.substring("", 53 * 63));
							}
						}
						else
						{	
							int frameType = FLVUtils.getFrameType(videoInfo);
							int ctts = 0;
							
							videoExists = true;
							// Converts the composition time offset from milliseconds to
							// 100-nanosecond units.
							if (videoCodecId == 7 && packetSize >= 5)
								ctts = FLVUtils.getVideoTimecodeOffset(inputBuffer) * 10000;
								
							// Before the first keyframe, every non-key frame is dropped.
							if (!waitingForKeyFrame || frameType == 1)
							{
								if (frameType == 1)
								{
									videoHitKeyFrame = true;
								}
		
								waitingForKeyFrame = false;
								
								// If the sequence header was missed, the stream's stored codec
								// config for this timecode is used instead; without either, no
								// video samples are kept.
								if (h264CodecConfigPart == null) // try to get the codec part out of the codec config packet
								{
									AMFPacket codecConfig = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
									if (codecConfig != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfig.getData(), 5, codecConfig.getSize()-5);
								}
							
								if (h264CodecConfigPart != null)
								{	
									// start and finish the pending fragments
									if (pendingVideoFragment != null)		
									{
										// allow fragment to force close on a keyframe
										boolean testForFRAGForceClose = frameType == 1 && pendingVideoFragment.frames.size() > 0;
										
										// A keyframe that would close a fragment shorter than the
										// minimum duration is skipped up to three times in a row,
										// and the fourth such keyframe closes the fragment anyway.
										// Example: with a 2000 ms minimum, a keyframe 1 s after
										// the start counts 1 and keeps the fragment open.
										if (testForFRAGForceClose && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											long fragDur = timecode - pendingVideoFragment.startTime;
											if (fragDur > 0 && fragDur < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4)
												{
													testForFRAGForceClose = false;
												}
											}
										}

										if (testForFRAGForceClose)
										{
											// Video fragments close only on a keyframe, so each
											// fragment after the first also begins with one.
											pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
											
											pendingVideoFragments.add(pendingVideoFragment);
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
											videoMinDurationSkipBreakCount = 0;
											
											// track recent fragment durations
											fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											// The index keeps rising past 3, so timing is logged
											// only once, after the first three fragments that
											// follow a full reset.
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String fragmentDurationsStr = "";
												boolean log = true;
												for(int i=0; i<fragmentDurations.length; i++)
												{
													if (i > 0)
														fragmentDurationsStr += "";

													// Integer division gives tenths of a second, then
													// seconds: 20020000 becomes 20 and then 2.0. Any
													// fragment of 4.1 s or more turns the info log into
													// a warning.
													double fragDurTenthsInSec = (fragmentDurations[i] / 1000000L) / 10.0;
													if (fragDurTenthsInSec >= 4.1)
														log = false;
													fragmentDurationsStr += fragDurTenthsInSec+"";
												}
												
												if (log)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.substring("", 707 / 195)+smoothStreamingPacketizer.getContextStr()+JSON.substring("", -56 - -15)+fragmentDurationsStr+"");
												}
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(82 + 85, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches(29 * 31, "")+fragmentDurationsStr+"");
											}
											
											// Headers are written only for fragments beyond
											// readAheadSize. They are passed to the packetizer
											// keyed by start time, along with the current video
											// media info.
											Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoHeaders(pendingVideoFragments);
											Iterator<Long> headerKeys = headerMap.keySet().iterator();
											while (headerKeys.hasNext())
											{
												Long headerKey = headerKeys.next();
												SmoothStreamingFragmentHeader header = headerMap.get(headerKey);
												smoothStreamingPacketizer.setFragmentVideoHeader(headerKey.longValue(), header, mediaInfoVideo);
											}
											headerMap.clear();
											
											pendingVideoFragment = null;
										}
									}

									if (pendingVideoFragment == null)
									{		
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = timecode;

										// Here the timecode equals the new fragment's start time.
										smoothStreamingPacketizer.startFragmentVideo(timecode);
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
										
									}
							
									// Backwards video frames are dropped and counted in the same
									// way as audio ones.
									if (lastAdjVideoTimecode >= 0 && timecode < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(36 - 1, "")+smoothStreamingPacketizer.getContextStr()+JSON.substring("", 809 / 141)+timecode+""+lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;										
										}
										
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{	
										lastAdjVideoTimecode = timecode;					
										lastAdjVideoTimecodeBackwardsCount = 0;

										int nalUnitSize = 4; //  default for smooth
										if (h264CodecConfigInfo != null)
											nalUnitSize = h264CodecConfigInfo.getNALUnitLen();
										
										// variable length NAL not supported... must be converted into 4-byte length of NAL start marker
										if (nalUnitSize != 4)
										{
											// On success the converted buffer replaces the payload
											// entirely, so the start becomes 0 and the length the
											// whole array; on null the original buffer is kept.
											byte[] newData = H264Utils.fixNALUnitSizeLen(inputBuffer, payloadStart, payloadLen, nalUnitSize, 4);
											if (newData != null)
											{
												inputBuffer = newData;
												payloadStart = 0;
												payloadLen = inputBuffer.length;
											}		
										}
										
										PacketFragmentList packetFragments = null;
										
										// Version 2 and above keep the length-prefixed sample as a
										// single fragment, or as encrypted fragments that leave
										// smoothPlayReadyH264ClearSize bytes clear. Older versions
										// pass the sample through
										// H264Utils.breakH264PacketIntoDelimitedNALUnits with the
										// frame type and the codec parts.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, inputBuffer, payloadStart, payloadLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (encryptionResult != null)
												{
													packetFragments = encryptionResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(encryptionResult);
												}
											}
											else
											{
												packetFragments = new PacketFragmentList();
												packetFragments.addPacketFragment(new PacketFragment(inputBuffer, payloadStart, payloadLen));
											}
										}
										else
										{
											packetFragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(inputBuffer, payloadStart, payloadLen, frameType, h264CodecConfigPart);
										}
		
										// A null list, for example from a failed encryption, drops
										// the frame.
										if (packetFragments != null)
										{
											SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
											mediaPacket.setType(9);
											mediaPacket.getFragmentList().addPacketFragments(packetFragments);
											mediaPacket.setTimecode(timecode);
											mediaPacket.setCTTS(ctts);
											mediaPacket.setFrameType(frameType);
		
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
											pendingVideoFragment.frames.add(mediaPacket);
											// The accumulated size feeds calculateBitrate.
											pendingVideoFragment.size += packetFragments.size();
										}
									}
								}	
							}							
						}
					}
				}
			}
			else if (packetType == 18 || packetType == 15)
			{
				// Data messages go to the data handler only when data events are on; they never
				// become fragment samples here.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(packet);
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches(-34 - 5, ""),e);
		}

		// Runs after every packet, even one that threw. More than 10 consecutive backwards packets
		// on either track logs a warning and calls resetStream, which then accepts the next
		// timecode whatever its value.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(13 * 17, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches(33 * 63, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.regionMatches(241 / 63, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Computes the average bitrate over all given fragments as total size times 8 over total
	 * duration, with durations in 100-nanosecond units. Example: 750000 over 60000000 (6 s) gives
	 * 1000000. A zero total duration gives 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		
		Iterator<SmoothStreamingPendingFragment> pendingFragmentsIter = pendingFragments.iterator();
		while(pendingFragmentsIter.hasNext())
		{
			SmoothStreamingPendingFragment pendingFragment = pendingFragmentsIter.next();
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}
		
		if (duration > 0)
			bitrate = (int)((size * 8 * 10000000L) / duration);
		
		return bitrate;
	}
	
	/**
	 * Pops fragments from the front while more than readAheadSize remain and writes an MP4
	 * fragment header for each. The header holds a moof with mfhd, traf, tfhd, trun, sdtp, an
	 * optional PlayReady box and a uuid box, followed by an mdat header sized for the media but
	 * without the media bytes. Results are keyed by fragment start time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The video bitrate is estimated once, the first time headers are built, from every
			// pending fragment.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(19 * 13, "")+smoothStreamingPacketizer.getContextStr()+JSON.substring("", 118 + 109)+bitrate);
					
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}


			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				// After the removal, the next readAheadSize fragments sit at index 0 onward; the
				// first of them bounds this fragment's last timecode.
				SmoothStreamingPendingFragment nextFragment = pendingFragments.get(0); // lookahead
				long lastFragmentStart = nextFragment.startTime;

				MP4FragmentWriterContext headerContext = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia headerMedia = new MP4FragmentWriterMedia();
				headerMedia.packets = fragment.frames; // must contain the video frames for the keyframe
				headerMedia.lastTimecode = lastFragmentStart;
				headerMedia.timescaleAdjust = 1;

				headerMedia.playReadySampleData = fragment.playReadySampleData;
				// Flushed before getFragmentSize and the box writes that read it.
				if (headerMedia.playReadySampleData != null)
					headerMedia.playReadySampleData.flush();
				
				headerMedia.startTimecode = fragment.startTime;
				headerMedia.duration = fragment.duration;
				
				// The start times and durations of the following fragments go into the header
				// media, which is why a fragment must wait for readAheadSize successors.
				headerMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				headerMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					headerMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					headerMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
				}

				// The byte array is sized up front by getFragmentSize, and each write returns the
				// next position, so the box write order must match that size.
				int headerSize = MP4FragmentWriter.getFragmentSize(headerMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(headerMedia); 
				
				byte[] headerData = new byte[headerSize]; 
				
				int pos = 0;
				pos = MP4FragmentWriter.writeStartMOOF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeAtomMFHD(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeStartTRAF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeAtomTFHD(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeAtomTRUN(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeAtomSDTP(headerData, pos, headerContext, headerMedia);
				if (headerMedia.playReadySampleData != null)
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, pos, headerContext, headerMedia);

				pos = MP4FragmentWriter.writeAtomUUID(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeStopTRAF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeStopMOOF(headerData, pos, headerContext);
				// Only the mdat box header is written, carrying mdatSize; the sample bytes were
				// already passed to the packetizer through addFragmentVideoMediaPacket.
				pos = MP4FragmentWriter.writeStartMDAT(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeStopMDAT(headerData, pos, headerContext, mdatSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader(); 
				header.setHeaderData(new PacketFragment(headerData, 0, headerSize));
				headerMap.put(new Long(fragment.startTime), header);
			}
			catch(Exception e)
			{
				// A failing fragment has already been removed from the list, so only its header is
				// lost and the loop moves on.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches(27 - -3, ""),e);
			}
		}

		return headerMap;
	}

	/**
	 * Follows the same steps as buildVideoHeaders for audio fragments, estimating the audio
	 * bitrate and registering read-ahead timecodes on the audio side.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The audio bitrate is estimated once, from all pending audio fragments, the first
			// time headers are built.
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(335 / 64, "")+smoothStreamingPacketizer.getContextStr()+Base64.regionMatches(29 * 49, "")+bitrate);

					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment fragment = pendingFragments.remove(0);
				SmoothStreamingPendingFragment nextFragment = pendingFragments.get(0); // lookahead
				long lastFragmentStart = nextFragment.startTime;

				MP4FragmentWriterContext headerContext = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia headerMedia = new MP4FragmentWriterMedia();
				// Sample sizes and timing for the trun box come from these frames, and the next
				// fragment's start ends the last sample.
				headerMedia.packets = fragment.frames; // must contain the audio frames
				headerMedia.lastTimecode = lastFragmentStart;
				headerMedia.timescaleAdjust = 1;

				headerMedia.playReadySampleData = fragment.playReadySampleData;
				if (headerMedia.playReadySampleData != null)
					headerMedia.playReadySampleData.flush();
				
				headerMedia.startTimecode = fragment.startTime;
				headerMedia.duration = fragment.duration;
				
				headerMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				headerMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					headerMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					headerMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
				}

				int headerSize = MP4FragmentWriter.getFragmentSize(headerMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(headerMedia); 
				
				byte[] headerData = new byte[headerSize]; 
				
				int pos = 0;
				pos = MP4FragmentWriter.writeStartMOOF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeAtomMFHD(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeStartTRAF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeAtomTFHD(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeAtomTRUN(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeAtomSDTP(headerData, pos, headerContext, headerMedia);
				if (headerMedia.playReadySampleData != null)
					pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, pos, headerContext, headerMedia);

				pos = MP4FragmentWriter.writeAtomUUID(headerData, pos, headerContext, headerMedia);
				pos = MP4FragmentWriter.writeStopTRAF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeStopMOOF(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeStartMDAT(headerData, pos, headerContext);
				pos = MP4FragmentWriter.writeStopMDAT(headerData, pos, headerContext, mdatSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader(); 
				header.setHeaderData(new PacketFragment(headerData, 0, headerSize));
				headerMap.put(new Long(fragment.startTime), header);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.substring("", 125 + 77),e);
			}
		}

		return headerMap;
	}
	
	/**
	 * Builds data-track fragments the same way, using the text-track writer and placing the
	 * payload string itself inside the mdat, so each header array holds the whole fragment.
	 * Read-ahead times are filled in but not registered with the packetizer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{								
				SmoothStreamingPendingDataFragment fragment = pendingFragments.remove(0);
				String dataStr = fragment.dataPayload;
				// A null payload produces an empty mdat.
				if (dataStr == null)
					dataStr = "";
				long startTimeStamp = fragment.startTime;
				long duration = fragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();

				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;
				
				media.startTimecode = startTimeStamp;
				media.duration = duration;
				
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}

				int dataLen = dataStr.length();
				// The buffer holds the box headers plus the payload length, and the payload is
				// copied in after the mdat header at the final position.
				int headerSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + dataLen; 
				
				byte[] dataBytes = new byte[headerSize]; 
				
				int pos = 0;
				pos = MP4TextTrackFragmentWriter.writeStartMOOF(dataBytes, pos, context);
				pos = MP4TextTrackFragmentWriter.writeAtomMFHD(dataBytes, pos, context, media);
				pos = MP4TextTrackFragmentWriter.writeStartTRAF(dataBytes, pos, context);
				pos = MP4TextTrackFragmentWriter.writeAtomTFHD(dataBytes, pos, context, media);
				pos = MP4TextTrackFragmentWriter.writeAtomTRUN(dataBytes, pos, context, media);
				pos = MP4TextTrackFragmentWriter.writeAtomSDTP(dataBytes, pos, context, media);
				pos = MP4TextTrackFragmentWriter.writeAtomUUID(dataBytes, pos, context, media);
				pos = MP4TextTrackFragmentWriter.writeStopTRAF(dataBytes, pos, context);
				pos = MP4TextTrackFragmentWriter.writeStopMOOF(dataBytes, pos, context);

				pos = MP4TextTrackFragmentWriter.writeStartMDAT(dataBytes, pos, context);
				MP4TextTrackFragmentWriter.writeStopMDAT(dataBytes, pos, context, dataLen);

				// payload goes right after the mdat box header
				System.arraycopy(dataStr.getBytes(), 0, dataBytes, pos, dataStr.length());

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(dataBytes, 0, headerSize));
				headerMap.put(new Long(fragment.startTime), header);
			}			
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.substring("", 1412 / 222), e);
			}
		}
		
		return headerMap;
	}
		
	/**
	 * Asks the data-track handler for data at this millisecond timecode and queues it as a
	 * fragment of dataEventFrequency length, starting at that time in 100-nanosecond units.
	 * Fragments that now have enough read-ahead successors are passed to the packetizer with their
	 * built headers. Does nothing when there is no handler.
	 */
	public void performDataTrackCallbacks(long adjTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;
		
		String dataStr = dataTrackHandler.getTrackData(adjTimecode);
		
		long dataDuration = smoothStreamingPacketizer.dataEventFrequency * 10000;
		SmoothStreamingPendingDataFragment fragment = new SmoothStreamingPendingDataFragment();
		fragment.startTime = adjTimecode * 10000;
		fragment.duration = dataDuration;
		fragment.dataPayload = dataStr;
		pendingDataFragments.add(fragment);
		
		Map<Long, SmoothStreamingFragmentHeader> headerMap = buildDataHeaders(pendingDataFragments);
		Iterator<Long> headerKeys = headerMap.keySet().iterator();
		while (headerKeys.hasNext())
		{
			Long headerKey = headerKeys.next();
			SmoothStreamingFragmentHeader header = headerMap.get(headerKey);
			// Each data fragment is registered with the fixed callback duration rather than a
			// measured one.
			smoothStreamingPacketizer.addDataFragment(headerKey.longValue(), dataDuration, header);
		}
		headerMap.clear();

	}		
}
