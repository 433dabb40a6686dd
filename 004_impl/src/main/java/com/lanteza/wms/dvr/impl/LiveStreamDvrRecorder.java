/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler, which is given
 * this recorder as its chunk writer, and the writer methods gather audio, video and data holders
 * into pending chunks that endChunk hands to the dvrManager. init reads the configuration and must
 * run before packets arrive, because configurePacketHandler copies the settings into the handler
 * at that point. startChunk creates the pending holders, addToChunk fills them, and endChunk works
 * out each track's duration, checks the tracks against each other, stores the chunk if recording
 * and then clears the holders. Packet and metadata calls are ignored unless the license holder
 * reports valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	
	/**
	 * Static, so every recorder instance shares it; when true, metadata and chunk start calls are
	 * logged.
	 */
	private static boolean debugLogging = false;

	//liveDvr startup and configuration
	private int maxChunkLogs = 10;

	private int chunkDurationMinimum = 1500; /*in ms*/ 		//packetHandler: minimum chunk duration

	private int packetDurationMaximum = 5000; /*in ms*/		//packetHandler: maximum packet duration
	private int chunkTargetDuration = 2000; /*in ms*/		//packetHandler: target duration for a chunk
	private int audioGroupCount = 3;	/*in frames*/			//packetHandler: audio frames per group
	private int waitForCodecTime = 8000; 	/*in ms*/		//packetHandler: how long to wait for codec info
	private int maxSaveHolderSize = 500;					//packetHandler: max packet count size for holders saved from a previous pass
	private int maxChunkAudioCount = 1000;					//packetHandler: maximum audio frames in a chunk
	private int maxChunkDuration = 60000;	 /*in ms*/		//chunk durations above this are recomputed from the packets
	private int timecodeTolerance = 500;	 /*in ms*/		//allowed difference between audio and video chunk timecodes before durations are recomputed
	private int maxAdjustWarnings = 30;						//to keep these warnings from spamming logs, 
															//this is the limit to raise then ignore
															//setting this to -1 would mean there's no limit
	
	private int adjustWarningCount = 0;
	
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	/**
	 * Passed to the handler together with the raw packet debug flag, as the count at which that
	 * logging stops.
	 */
	private int debugRawPacketLimit = 200;	

	/**
	 * Zero by default; it is passed to the handler, and an info line about it is logged only when
	 * it is positive.
	 */
	private int packetSortTime = 0;
	//end liveDvr startup and configuration

	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Counts the logged chunk stores; resetStream clears it, so the log allowance starts over
	 * after a reset.
	 */
	private int chunkLogCount = 0;

	/**
	 * configurePacketHandler hands this to the handler as its writer, so this recorder receives
	 * the writer calls.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * These holders exist between startChunk and endChunk; addToChunk dereferences the audio and
	 * video ones, and the data one for accepted data, without null checks, so startChunk must come
	 * first.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;  		// Chunk information
	protected DvrPacketHolder pendingAudioPackets = null;  		// Chunk information
	protected DvrPacketHolder pendingDataPackets = null;  		// Chunk information
	/**
	 * Makes endChunk log codec details once, on the first chunk this recorder ends; resetStream
	 * does not set it back.
	 */
	private boolean firstChunk = true;	
	
	private LicenseHolder licenseHolder;
	
	/**
	 * Defaults to true and is copied to the handler; init reads it from two properties, and the
	 * second read uses the first result as its fallback.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Every packet and metadata call checks the license holder created here before doing any work.
	 */
	public LiveStreamDvrRecorder() throws LicensingException 
	{
		licenseHolder = new LicenseHolder();
	}

	//configuration loading
	@Override
	public void init(String contextStr, String streamName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		super.init(contextStr, streamName, appInstance, recorderItem);
		WMSProperties props = getProperties();
		// Each property read passes the current field value as its fallback, so the defaults above
		// stand when a setting is absent.
		maxChunkLogs = props.getPropertyInt(Base64.regionMatches(94 - 3, ""), maxChunkLogs);
		packetSortTime = props.getPropertyInt(Base64.regionMatches(35 * 63, ""), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.regionMatches(4 - 59, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(JSON.substring("", 106 - 84), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.regionMatches(94 + 23, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(JSON.substring("", 33 * 47), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.regionMatches(26 + 35, ""), maxSaveHolderSize);
		maxChunkAudioCount = props.getPropertyInt(JSON.substring("", 601 / 98), maxChunkAudioCount);
		maxChunkDuration = props.getPropertyInt(JSON.substring("", 37 * 13), maxChunkDuration);
		timecodeTolerance = props.getPropertyInt(JSON.substring("", 209 / 43), timecodeTolerance);
		maxAdjustWarnings = props.getPropertyInt(JSON.substring("", -11 - -29), maxAdjustWarnings);
			
		canRecordAudio = props.getPropertyBoolean(JSON.substring("", 3 * 5), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.regionMatches(46 + 94, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.regionMatches(-50 - 47, ""), canRecordData);
		
		// Having both audio and video disabled is only logged as an error; init still goes on and
		// configures the handler.
		if(!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-11 - 60, ""), getContextStr()));
		}
		
		String matchingStrPattern = props.getPropertyStr(Base64.regionMatches(33 - 13, ""), null);			//only debug raw packets when the name matches the pattern, an empty pattern matches everything
		debugRawPackets = props.getPropertyBoolean(JSON.substring("", 47 * 15), debugRawPackets);
		if(debugRawPackets && !StringUtils.isEmpty(matchingStrPattern))							//raw packet debugging, limited to names matching the pattern
			debugRawPackets = matchesPattern(contextStr, matchingStrPattern);
		
		debugRawPacketLimit = props.getPropertyInt(JSON.substring("", -15 - 8), debugRawPacketLimit);					//when debugging raw packets, this sets a count to stop logging them on a stream
		debugTossedHolders = props.getPropertyBoolean(Base64.regionMatches(1051 / 179, ""), debugTossedHolders);		//debug the toss/skip/discard holders
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.regionMatches(1031 / 166, ""), chunkBreakOnPTS);			//allow chunks to be broken on PTS
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.substring("", 1063 / 169), chunkBreakOnPTS);				//allow chunks to be broken on PTS
		audioGroupCount = props.getPropertyInt(JSON.substring("", 62 - -12), audioGroupCount);
		
		// The handler gets these settings only here and after a reset, so changing the fields
		// later has no effect on the running handler.
		configurePacketHandler();
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if(packetSortTime > 0)
			logger.info(JSON.substring("", 10 + 7) + getContextStr() + Base64.regionMatches(375 / 114, "") + packetSortTime + JSON.substring("", 45 * 59));
		logger.info(JSON.substring("", 42 - 20) + getContextStr() + Base64.regionMatches(19 * 29, "") + chunkTargetDuration + Base64.regionMatches(83 - 8, ""));
		logger.info(Base64.regionMatches(723 / 113, "") + getContextStr() + JSON.substring("", 37 - -40) + waitForCodecTime + Base64.regionMatches(48 + 112, ""));
		logger.info(Base64.regionMatches(-13 - 42, "") + getContextStr() + Base64.regionMatches(-24 - 32, "") + canRecordAudio());
		logger.info(JSON.substring("", 25 * 21) + getContextStr() + JSON.substring("", 8 + 18) + canRecordVideo());
		logger.info(Base64.regionMatches(119 + 14, "") + getContextStr() + JSON.substring("", -19 - -10) + canRecordData());
	}
	
	/**
	 * Returns true for an empty or null pattern or an exact string match. Otherwise it applies the
	 * pattern as a Java regular expression that must match the whole value, so "live.*" matches
	 * "live/cam1". An invalid pattern or a null value throws inside the try and counts as no
	 * match.
	 */
	private final boolean matchesPattern(String value, String pattern)
	{
		if(StringUtils.isEmpty(pattern))
			return true;
		
		if(pattern.equals(value))		//an exact match needs no regex
			return true;
		
		try
		{
			if(!value.matches(pattern))
				return false;
		}
		catch(Exception e){return false;}
		
		return true;
	}

	/**
	 * Copies every configured setting into the current handler, including the capabilities and
	 * this recorder as chunk writer. It must follow any replacement of packetHandler, as
	 * internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(this.chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(111 + 16, "") + stream.getContextStr() + "");
		// Delegated straight to the handler; this recorder keeps no state of its own for the
		// start.
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 27 * 17) + stream.getContextStr() + "");
		// The old handler is discarded along with anything it held, and the new one needs
		// configuring before use.
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
	
		// resetStream then clears the pending holders and the dvrManager state under the lock.
		resetStream();
	}

	/**
	 * reset the state of the stream, cancel the pending chunks and reset the dvrManager
	 * that manages the dvr file.
	 */
	public void resetStream()
	{
		// Holds the shared lock so it cannot interleave with endChunk, which also holds it while
		// it reads and clears the holders.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			chunkLogCount = 0;

			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// The license is checked for each packet; without a valid license the packet is silently
		// dropped and touch is not called.
		if(licenseHolder == null || !licenseHolder.isValid()) return;

		long firedAt = System.currentTimeMillis();	
		
		// touch gets the wall-clock receive time, and the handler then decides when chunks start,
		// fill and end.
		touch(firedAt);
		packetHandler.handlePacket(stream, packet);
	}
	
	@Override
	public void sendOnMetadata(long timecode, AMFPacket metaDataPack)
	{
		if(licenseHolder == null || !licenseHolder.isValid()) return;

		long firedAt = System.currentTimeMillis();	
		touch(firedAt);
		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-34 - 37, "") + timecode + Base64.regionMatches(-46 - -20, "") + metaDataPack);
		
		// This check comes after touch, so a null metadata packet still counts as activity.
		if(metaDataPack == null)		//nothing to store
			return;

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording when the recorder is set to start on startup, so
				// metadata that arrives before recording begins is still stored.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(timecode, firedAt, metaDataPack);
			}
		}
	}

	@Override
	public void startChunk(int waitForKey, int vPacketCodec, int aPacketCodec, long dvrStartTime, long duration)
	{
		// The wall-clock time becomes the UTC timecode of each newly created holder.
		long firedAt = System.currentTimeMillis();	
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(120 - 37, "") + dvrStartTime + Base64.regionMatches(5 * 9, "") + recordingStreamName + JSON.substring("", 61 * 53) + vPacketCodec + JSON.substring("", 9 + 110) + aPacketCodec);

		// 8: audio, 9: video, 18: data
		if(pendingAudioPackets == null)
		{
			// Only missing holders are created; a holder left over from a chunk that was never
			// ended is reused and keeps its codec and start time.
			pendingAudioPackets = new DvrPacketHolder();	//Create the pending packet holder
			pendingAudioPackets.setUtcTimecode(firedAt);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(aPacketCodec);
		}
		
		if(pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();	//Create the pending packet holder
			pendingVideoPackets.setUtcTimecode(firedAt);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vPacketCodec);
		}

		if(pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();	//Create the pending packet holder
			pendingDataPackets.setUtcTimecode(firedAt);
			// The data holder gets no codec; its timing comes later from the first data packet
			// that addToChunk accepts.
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Writes one info line per track describing its codec, plus warnings from the checks below. A
	 * track with no holder keeps codec -1 and is reported as missing.
	 */
	private final void logCodecs(DvrPacketHolder aPackets, DvrPacketHolder vPackets)
	{
		int vCodec = -1;
		int aCodec = -1;
		MediaCodecInfoAudio crntAudCodecInfo = null;
		MediaCodecInfoVideo crntVidCodecInfo = null;

		if(aPackets != null)
		{
			aCodec = aPackets.getCodec();
			crntAudCodecInfo = (MediaCodecInfoAudio) aPackets.getCodecInfo();
		}
		
		if(pendingVideoPackets != null)
		{
			vCodec = pendingVideoPackets.getCodec();
			crntVidCodecInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String baseLogStr = Base64.regionMatches(49 * 11, "") + this.getContextStr() + "";
		String vLogStr = "";
		String aLogStr = "";
		String vCodecInfo = crntVidCodecInfo == null ? "" : Base64.regionMatches(310 / 55, "") +  crntVidCodecInfo.toString();
		String aCodecInfo = crntAudCodecInfo == null ? "" : Base64.regionMatches(1074 / 194, "") + crntAudCodecInfo.toString();
		
		String vCodecsStr = null;
		String aCodecsStr = null;
		if(vCodec == -1)
		{
			vLogStr = baseLogStr + JSON.substring("", 39 - -49);
			vCodecInfo = "";
		}
		else
		{
			// video codec ids: 7 is AVC, 12 is HEVC
			if((vCodec == 7 || vCodec == 12) && crntVidCodecInfo != null)
				vCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(crntVidCodecInfo, 1);
		
			// For AVC or HEVC with codec info, the codec string from the packetizer utility
			// replaces the bare numeric id.
			vLogStr = baseLogStr + "" + (vCodecsStr == null ? JSON.substring("", 2 + 54) + vCodec : vCodecsStr) + "";
		}
		
		if(aCodec == -1)
		{
			aLogStr = baseLogStr + Base64.regionMatches(314 / 80, "") ;
			aCodecInfo = "";
		}
		else
		{
			if(crntAudCodecInfo != null)
				aCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(crntAudCodecInfo, 1);
		
			aLogStr = baseLogStr + "" + (aCodecsStr == null ? Base64.regionMatches(596 / 119, "") + aCodec : aCodecsStr) + "";
		}

		if(vCodec == 7)
			logger.info(vLogStr + Base64.regionMatches(31 + 70, "") + vCodecInfo);
		else
			logger.info(vLogStr);
		
		// audio codec ids: 10 is AAC, 2 is MP3
		if(aCodec == 10)
			logger.info(aLogStr + Base64.regionMatches(33 * 43, "") + aCodecInfo);
		else if(aCodec == 2)
			logger.info(aLogStr + Base64.regionMatches(4 + 117, "") + aCodecInfo);
		else
			logger.info(aLogStr);
		
		if(aCodec == 2 && crntAudCodecInfo != null && crntAudCodecInfo.getAudioObjectType() != 34)
			logger.warn(aLogStr + Base64.regionMatches(-37 - -1, ""));
		
		// AAC with more than two channels or a sample rate above 48000 gets a warning.
		if(aCodec == 10 && crntAudCodecInfo != null && (crntAudCodecInfo.getAudioChannels() > 2 || crntAudCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(aLogStr + JSON.substring("", 27 * 39) + aCodecInfo);
		
		if(vCodec == 7 && crntVidCodecInfo != null && (crntVidCodecInfo.getVideoProfile() > 77 || crntVidCodecInfo.getVideoLevel() > 31))
			logger.warn(vLogStr +  JSON.substring("", 61 * 61) + vCodecInfo);
		
		// Any video codec other than AVC gets a warning, HEVC included.
		if(vCodec != -1 && vCodec != 7)
			logger.warn(vLogStr +  Base64.regionMatches(33 * 25, "") + vCodecInfo);
		
		// Any audio codec other than AAC or MP3 gets a warning.
		if(aCodec != -1 && (aCodec != 10 && aCodec != 2))
			logger.warn(aLogStr + JSON.substring("", -6 - -63) + aCodecInfo);
		
		// Only one missing-track warning is written; when both tracks are missing, only the audio
		// warning appears.
		if(aCodec == -1)
			logger.warn(aLogStr + Base64.regionMatches(85 - 1, ""));
		else if(vCodec == -1)
			logger.warn(vLogStr + JSON.substring("", 67 - 3));
	}

	@Override
	public void endChunk(long utcTimecode, long sortTimecode)
	{
		// Codecs are logged once, outside the lock, from the holders of this first chunk.
		if(firstChunk)
		{
			logCodecs(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		// The audio end time is the audio holder's start timecode plus its duration; a start of
		// 10010 and a duration of 1980 give 11990. It is computed outside the lock.
		long aEndTime = getPacketEndTime(sortTimecode, pendingAudioPackets);
	
		synchronized (lock)
		{
			DvrPacketHolder vPackets, aPackets, dPackets;
			int vPktDuration = -1, aPktDuration = -1, dPktDuration = -1;
			// A null or empty holder counts as absent, and its duration stays -1 when passed to
			// storeChunks.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0 ? true:false;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0 ? true:false;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0 ? true:false;
			boolean resplit = false;
			vPackets = aPackets = dPackets = null;
			
			if (dvrManager != null)
			{
				if(hasVideo)
				{
					vPackets = pendingVideoPackets;
					// The video duration is the chunk end timecode minus the first video timecode,
					// for example 12000 - 10000 = 2000 ms.
					vPktDuration = (int) (utcTimecode - pendingVideoPackets.getPacketTimecode());
					resplit = false;
					
					// The sent duration is distrusted when it is zero or negative, longer than
					// maxChunkDuration, or when audio exists and its end time is negative or more
					// than timecodeTolerance from the video end. An audio end of 11990 against
					// 12000 differs by 10 and passes the default of 500.
					if(utcTimecode < 0 || vPktDuration <= 0)
						resplit = true;
					else if(vPktDuration > maxChunkDuration)
					{
						resplit = true;
					}
					else if(hasAudio && aEndTime < 0)
						resplit = true;
					else if(hasAudio && Math.abs(aEndTime-utcTimecode) > timecodeTolerance)
						resplit = true;
					// Recomputing sums the packet durations, but keeps the sent value when the two
					// are within 50 ms of each other.
					if(resplit)
					{
						int cleanDur = vPktDuration;
						vPktDuration = resolveChunkDuration(pendingVideoPackets, vPktDuration);
						
						// A warning is written only when the recomputed value really differs, and
						// only up to maxAdjustWarnings times per recorder.
						if(vPktDuration != cleanDur && isAdjustWarningAllowed())
						{
							adjustWarningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).warn(String.format(JSON.substring("", -19 - 17), Base64.regionMatches(40 - -29, ""), this.getContextStr(), cleanDur, vPktDuration));
						}
					}
				}
				if(hasAudio)
				{
					aPackets = pendingAudioPackets;
					// The audio duration runs from the first audio timecode to the audio end time;
					// the same checks as for video apply, mirrored against the video end.
					aPktDuration = (int) (aEndTime - pendingAudioPackets.getPacketTimecode());
					resplit = false;
					
					if(aEndTime < 0 || aPktDuration <= 0)
						resplit = true;
					else if(aPktDuration > maxChunkDuration)
						resplit = true;
					else if(hasVideo && utcTimecode < 0)
						resplit = true;
					else if(hasVideo && Math.abs(aEndTime-utcTimecode) > timecodeTolerance)
						resplit = true;
					
					if(resplit)
					{
						int cleanDur = aPktDuration;
						aPktDuration = resolveChunkDuration(pendingAudioPackets, aPktDuration);
						
						if(aPktDuration != cleanDur && isAdjustWarningAllowed())
						{	
							adjustWarningCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.class).warn(String.format(JSON.substring("", 54 - -29), Base64.regionMatches(18 + 114, ""), this.getContextStr(), cleanDur, aPktDuration));
						}
					}
				}
		
				// Data has no duration of its own: it takes the video duration, else the audio
				// one, else stays -1.
				if(hasData)
				{
					dPackets = pendingDataPackets;
					if(hasVideo)
						dPktDuration = vPktDuration;
					else if(hasAudio)
						dPktDuration = aPktDuration;
				}
				
				// When not recording, or when paused, the chunk is built but not stored, yet the
				// holders below are still cleared, so its packets are dropped.
				if(isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(vPktDuration, vPackets, aPktDuration, aPackets, dPktDuration, dPackets);
					// A negative index means the manager did not store the chunk; that case is
					// always logged, with packet counts and durations.
					if(chunkInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-49 - 6, ""), Base64.regionMatches(222 / 69, ""), this.getContextStr(), aPackets == null ? 0 : aPackets.getPacketCount(), vPackets == null ? 0 : vPackets.getPacketCount(), dPackets == null ? 0 : dPackets.getPacketCount(), aPktDuration, vPktDuration, dPktDuration));	
					}
					else if(maxChunkLogs == 0 || chunkLogCount <= maxChunkLogs)
					{
						chunkLogCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", -63 - 13),
								JSON.substring("", 20 + 105),
								this.getContextStr(),
								chunkInfo.index,
								aPackets == null ? 0 : aPackets.getPacketCount(),
								vPackets == null ? 0 : vPackets.getPacketCount(),
								dPackets == null ? 0 : dPackets.getPacketCount(),
								aPktDuration,
								vPktDuration,
								dPktDuration,
								chunkInfo.aDvrStartTime,
								chunkInfo.vDvrStartTime,
								chunkInfo.dDvrStartTime,
								chunkInfo.aPacketTime,
								chunkInfo.vPacketTime,
								chunkInfo.dPacketTime));
					}
				}
			}
			// Cleared whether or not a manager exists and whether or not the chunk was stored, so
			// the next startChunk creates fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * A negative limit means no limit; otherwise warnings stop once the count reaches the limit,
	 * so the default of 30 allows exactly 30.
	 */
	private final boolean isAdjustWarningAllowed()
	{
		return maxAdjustWarnings < 0 || adjustWarningCount < maxAdjustWarnings;
	}
	
	/**
	 * A sent 2000 against a computed 1980 differs by 20 and keeps 2000, while a computed 1900
	 * replaces it.
	 */
	private final int resolveChunkDuration(DvrPacketHolder pktHolder, int rcvdVidDuration)
	{
		int cmptVidDur = computeDuration(pktHolder);
		if(Math.abs(rcvdVidDuration - cmptVidDur) <= 50) //if the timecodes check out properly then use the sent duration, there's some rounding errors involved with converting it
			cmptVidDur = rcvdVidDuration;

		return cmptVidDur;
	}
	
	/**
	 * Sums leaf holder durations recursively, so nested groups count each packet once; the
	 * duration of a group holder itself is never added.
	 */
	private final int computeDuration(DvrPacketHolder pktHolder)
	{
		int dur = 0;
		if(pktHolder.isGroup())
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Iterator<DvrPacketHolder> iter = ((List)(pktHolder.getHolders())).iterator();
			while(iter.hasNext())
				dur += computeDuration(iter.next());
		}
		else
			dur += pktHolder.getDuration();
		return dur;
	}

	/**
	 * Adds audio, video or data stream packets to the pending holders and updates their
	 * timecode values.
	 */
	@Override
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		// Both timecodes are read before any correction below changes the holder; the second is on
		// a scale of 90 units per millisecond.
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long timeHolder = -1;
		
		if (packetHolder.getType() == 8)
		{
			// Audio codec info, codec and first timecodes are set only while the pending holder
			// still lacks them.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
		
			if(pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
		
			// A timecode of 0 never sets the start, so the first nonzero timecode becomes the
			// holder's start.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);	
				
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(timecode90);
	
				// When the two timecodes disagree by more than one millisecond, a millisecond
				// value is rounded from the 90-unit one and used only if it is within 3 ms. For
				// 1000 and 90270 this gives 1003, a 3 ms change, so both holders take 1003.
				if(Math.abs((timecode*90L)-timecode90) > 90)
				{
					long ms = Math.round(timecode90/90.0);
					
					if(Math.abs(timecode-ms) <= 3)	//ensures it isn't a large change
					{
						timeHolder = ms;
						pendingAudioPackets.setPacketTimecode(ms);
						packetHolder.setPacketTimecode(ms);
					}
				}
			}
			
			transferHolder(packetHolder, pendingAudioPackets);
			
			// Set again after the transfer so the pending holder keeps the corrected start.
			if(timeHolder != -1)
				pendingAudioPackets.setPacketTimecode(timeHolder);
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(timecode90);
	
			// Codec config packets only update the video holder's codec info and codec; they are
			// never added as packets.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo info = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(info);
				if(pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
				transferHolder(packetHolder, pendingVideoPackets);
		}
		else if (packetHolder.getType() == 18)
		{
			// Data is accepted only when it is no earlier than the start of a pending audio or
			// video holder that has a start. With audio starting at 5000 and no video start, data
			// at 4900 is rejected, and rejected data is dropped.
			boolean canXfer = false;
			if(pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && timecode >= pendingAudioPackets.getPacketTimecode())
				canXfer = true;

			if(pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0 && timecode >= pendingVideoPackets.getPacketTimecode())
				canXfer = true;

			if(canXfer)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && timecode != 0)
					pendingDataPackets.setPacketTimecode(timecode);
				if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
					pendingDataPackets.setPacketTimecode90(timecode90);

				transferHolder(packetHolder, pendingDataPackets);
			}
		}
	}
	
	/**
	 * A group sender is flattened by one level, so its child holders are added one by one, and a
	 * group with a null list adds nothing. A sender that is not a group is added whole.
	 */
	private final void transferHolder(DvrPacketHolder senderHolder, DvrPacketHolder receiverHolder)
	{
		if(senderHolder.isGroup())
		{
			@SuppressWarnings("rawtypes")
			List holders = senderHolder.getHolders();
			if(holders != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<DvrPacketHolder> iter = holders.iterator();

				while(iter.hasNext())
					receiverHolder.addHolder(iter.next());
			}
		}
		else
			receiverHolder.addHolder(senderHolder);
	}
	
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Codec info that arrives when there is no pending holder is not kept; only the touch
		// takes effect.
		touch(System.currentTimeMillis());
		if(pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}
	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if(pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	/**
	 * The time this packet and all sub packets ends at 
	 */
	private final long getPacketEndTime(long startTime, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
