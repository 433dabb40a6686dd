/*
 * Encodes decoded video frames for one transcoder destination, or forwards source packets
 * unchanged, and delivers each result either to the session's packet sorter or straight to the
 * destination's publisher. Producers call addEncoderFrame or addPassThroughPacket, which queue a
 * holder under the shared lock and call runIfNeeded. run then drains that queue one holder at a
 * time, applies the skip and key-frame rules, drives the native encoder and sends every packet it
 * returns behind an FLV-style video tag header. init must run before setupEncoder, which
 * configures the native encoder in a fixed order and marks the encode as set up even when a step
 * fails. While the destination still needs a codec config, each encoded packet is first used to
 * build and send one; frames go out only once that succeeds.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Created once per destination. The lock taken from the session video is shared with the other
 * workers of that session, so queue access and session-level encode state are serialized with
 * them.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{	
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Built and registered with the session video only when the destination is neither
	 * pass-through nor disabled. It stays null otherwise, and setupEncoder never reaches the code
	 * that reads it in that case.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this destination's frame size among the session's encoder buffers, filled in by
	 * setupEncoder. It is -1 until then and is passed with every native buffer and encode call.
	 */
	private long encoderFrameIndex = -1;
	/**
	 * Handle returned by videoEncoderAdd, -1 until the add succeeds. Every later native encoder
	 * call and the log context key use it.
	 */
	private long nativeEncoderId = -1;
	/**
	 * Passed to videoEncoderSetDefaults together with the profile id. No shown code changes it
	 * from 0.
	 */
	private long encoderFlags = 0;
	private long profileId = 0;
	/**
	 * FIFO of work guarded by lock. Each holder carries either a decoded frame to encode or an AMF
	 * packet to pass through, and run removes from the head.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Configured number of frames to drop between encoded frames. The encoder frame rate is
	 * divided by skipFrameCount + 1, so 30 fps with a count of 2 becomes 10 fps.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastTimecode = -1;
	/**
	 * When true, native frame type stays 0 and source key frames bypass skipping. When false, run
	 * requests a key frame every keyFrameInterval encoded frames.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;	
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * Byte size of the NAL length prefix in encoded H.264/H.265 frames. It starts at 4 and is
	 * replaced by the value read from the codec config in sendH264CodecConfig or
	 * sendH265CodecConfig, and SEI rewriting in sendH264Frame depends on it.
	 */
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * True means the next caption-skip condition is logged. It is cleared after the first warning
	 * and never set again.
	 */
	private boolean warnedCaptionSkip = true;
	/**
	 * Set false after a failed native add-frame is logged and back to true after a success, so a
	 * run of consecutive failures produces one warning.
	 */
	private boolean addFrameErrorReported = true;
	/**
	 * Same one-warning-per-run-of-failures pattern as addFrameErrorReported, applied to fetching
	 * encoded frames.
	 */
	private boolean encodedFramesErrorReported = true;
	
	/**
	 * Reads everything it needs from the destination and the transcoding session, which the base
	 * init sets up. Must precede setupEncoder and any queued work.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destination)
	{
		// contextStr is assigned before super.init runs.
		contextStr = liveStreamTranscoder.getContextStr()+""+destination.getDestination().getName();
		super.init(liveStreamTranscoder);

		this.destinationName = destination.getDestination().getName();
		
		TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = source.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// The worker's monitor becomes the session video's lock. Queue changes here therefore
		// serialize with anything else synchronizing on that session video.
		lock = sessionVideo.getLock();
		
		passThrough = destination.isPassThrough();
		disabled = destination.isDisable();
		
		if (!passThrough && !disabled)
		{
			// The rounding mode depends on the destination codec and is handed to the frame size,
			// so the registered dimensions follow that codec's rounding rule.
			int roundmode = TranscoderStreamUtils.codecIdToFrameSizeRound(destination.getCodec());
			frameSize = new TranscoderVideoFrameSize(destination.getFrameSizeWidth(), destination.getFrameSizeHeight(), destination.getFrameSizeFitMode(), destination.getCrop(), destination.getSrcRect(), destination.getFourcc(), destination.getScaleMode(), roundmode);
			// Registering the size lets the session allocate a matching encoder buffer.
			// setupEncoder later looks this size up to obtain encoderFrameIndex and the actual
			// dimensions.
			sessionVideo.addEncoderFrameSize(frameSize);			
		}
		
		this.destination = destination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(destination.getProfile());
		codecId = destination.getCodec();
		skipFrameCount = destination.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameIntervalFollowSource = destination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores decoder dimensions and rate on the shared session video under the lock. setupEncoder
	 * and sendVP8CodecConfig read the decoder frame rate back, so this should run first for the
	 * rate to be known.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}
	
	/**
	 * Configures the native encoder step by step: buffer crop or source rectangle, add, defaults,
	 * frame rate, bitrate, frame size, key-frame mode, GPU id, optional parameters, apply,
	 * optional parameter logging, initialize. It ends by publishing the actual size and rate to
	 * the session encode. Any failing step logs and abandons the rest.
	 */
	public void setupEncoder()
	{
		long lastError = 0;
		try
		{
			// leaving this block skips the remaining setup steps; the encode is still marked as set up below
			setup:
			{
				if (destination.isPassThrough() || destination.isDisable())
					break setup;
				
				// A null holder means the frame size registered in init is not known to the
				// session video, so no encoder is created.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 504 / 100)+getContextStr()+JSON.substring("", 86 + 22)+frameSize.toString());
					break setup;
				}
				
				encoderFrameIndex = frameSizeHolder.getFrameIndex();
				destination.setFrameSizeIndex(encoderFrameIndex);
				
				int[] crop = destination.getCrop();
				int[] srcRect = destination.getSrcRect();
				double frameRate = sessionVideo.getDecoderFrameRate();
				// The encoder is told the reduced output rate when frames are skipped. For
				// example, 29.97 fps with skipFrameCount 1 gives 14.985 fps.
				if (skipFrameCount > 0)
					frameRate = frameRate / (skipFrameCount + 1);
				
				// Crop takes precedence. A source rectangle is applied only when no crop is set,
				// and neither is applied when both are null.
				if (crop != null)
				{
					// The native call takes a long[4], so the four int crop values are widened
					// into a new array.
					long[] longCrop = new long[4];
					for (int i=0; i<4; ++i)
						longCrop[i] = crop[i];
					
					nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, longCrop);
				}
				else if (srcRect != null)
				{
					long[] longSrcRect = new long[4];
					for (int i=0; i<4; ++i)
						longSrcRect[i] = srcRect[i];
					
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, longSrcRect);
				}
				
				TranscoderLongByReference nativeEncoderIdRef = new TranscoderLongByReference();

				lastError = nativeSession.videoEncoderAdd(nativeObj, destination.getCodec(), destination.getImplementation(), nativeEncoderIdRef);
				if (lastError != 0)	
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 24 - 9)+getContextStr()+Base64.regionMatches(86 - 26, "")+FLVUtils.videoCodecToString(destination.getCodec()));
					break setup;
				}
				
				// From here on every native call and the log context entry use this id.
				nativeEncoderId = nativeEncoderIdRef.value;			
				transcodingSession.addLogContextMap(JSON.substring("", 37 * 41)+nativeEncoderId, destinationName);

				doNativeLogging();
		
				lastError = nativeSession.videoEncoderSetDefaults(nativeObj, nativeEncoderId, profileId, encoderFlags);
				doNativeLogging();
				
				if (lastError != 0)	
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -55 - 15)+getContextStr()+Base64.regionMatches(17 - -42, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(602 / 89, "")+lastError);
					break setup;
				}
		
				lastError = nativeSession.videoEncoderSetFrameRate(nativeObj, nativeEncoderId, frameRate);
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-63 - -13, "")+getContextStr()+JSON.substring("", -15 - 18)+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(581 / 126, "")+lastError);
					break setup;
				}
		
				lastError = nativeSession.videoEncoderSetBitrate(nativeObj, nativeEncoderId, destination.getBitrate());
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(684 / 103, "")+getContextStr()+Base64.regionMatches(35 + 106, "")+FLVUtils.videoCodecToString(destination.getCodec())+JSON.substring("", 47 * 63)+lastError);
					break setup;
				}
		
				lastError = nativeSession.videoEncoderSetFrameSize(nativeObj, nativeEncoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 26 + 98)+getContextStr()+JSON.substring("", 124 - 82)+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(813 / 233, "")+lastError);
					break setup;
				}
				
				lastError = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, nativeEncoderId, (destination.isKeyFrameIntervalFollowSource()?1L:0L));
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(8 - 47, "")+getContextStr()+Base64.regionMatches(1 + 3, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(118 + 87, "")+lastError);
					break setup;
				}
				
				lastError = nativeSession.videoEncoderSetGPUID(nativeObj, nativeEncoderId, destination.getGPUID());
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 59 * 63)+getContextStr()+Base64.regionMatches(29 * 29, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(956 / 167, "")+lastError);
					break setup;
				}
				
				// A failure while setting extra encoding parameters is only logged; setup still
				// goes on to apply parameters and initialize.
				Map mapEncodingParameters = destination.getEncodingParameters();
				if (mapEncodingParameters != null && mapEncodingParameters.size() > 0)
				{
					List nativeValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(mapEncodingParameters, destination.getCodec(), destination.getImplementation());
					
					if (nativeValues != null && nativeValues.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeValueArray = (TranscoderNativeParameterValue[])nativeValues.toArray(new TranscoderNativeParameterValue[nativeValues.size()]);
						lastError = nativeSession.videoEncoderSetParameterValues(nativeObj, nativeEncoderId, nativeValueArray);
						doNativeLogging();
		
						if (lastError != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 52 - 16)+getContextStr()+Base64.regionMatches(7 * 43, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(-48 - -24, "")+lastError);
						}
					}
				}			
				
				// Apply runs after all individual setters, including the extra parameter values,
				// and before the optional read-back and initialize.
				lastError = nativeSession.videoEncoderApplyParameters(nativeObj, nativeEncoderId);
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(27 * 31, "")+getContextStr()+Base64.regionMatches(17 + 59, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(1016 / 250, "")+lastError);
					break setup;
				}
				
				if (destination.isLogEncodingParameters())
				{
					// Reads the current values back from the native encoder so they can be logged.
					// A failed read is logged without aborting setup.
					List nativeValues = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destination.getCodec(), destination.getImplementation(), true);
					if (nativeValues != null && nativeValues.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeValueArray = (TranscoderNativeParameterValue[])nativeValues.toArray(new TranscoderNativeParameterValue[nativeValues.size()]);
						lastError = nativeSession.videoEncoderGetParameterValues(nativeObj, nativeEncoderId, nativeValueArray);
						doNativeLogging();
		
						if (lastError != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 1 - 14)+getContextStr()+Base64.regionMatches(74 - 41, "")+FLVUtils.videoCodecToString(destination.getCodec())+JSON.substring("", 114 - 106)+lastError);
						}
						else
						{										
							// Keyed by settingIndex, so the parameters are logged in ascending
							// index order whatever order the array came back in. A repeated index
							// keeps only the last value.
							TreeMap<Integer, TranscoderNativeParameterValue> parameterMap = new TreeMap<Integer, TranscoderNativeParameterValue>();
							
							for(int i=0; i<nativeValueArray.length; ++i)
							{
								// Each array element is cast to TranscoderNativeParameterHolder;
								// the logging below needs its type, description, group and name
								// accessors.
								TranscoderNativeParameterValue value = (TranscoderNativeParameterHolder)nativeValueArray[i];
								parameterMap.put(new Integer(value.settingIndex), value);
							}
							
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(JSON.substring("", 580 / 156)+getContextStr()+Base64.regionMatches(9 * 41, ""));
							Iterator<Integer> iter = parameterMap.keySet().iterator();
							while(iter.hasNext())
							{
								Integer settingIndex = iter.next();
								TranscoderNativeParameterHolder value = (TranscoderNativeParameterHolder)parameterMap.get(settingIndex);
								
								logger.info(JSON.substring("", 36 - 18)+value.dataTypeToString()+Base64.regionMatches(1639 / 238, "")+value.getDescription());
								logger.info(value.getGroupName()+""+value.getVariableName()+JSON.substring("", 361 / 94)+value.valueToString());																
							}
						}
					}
				}
				
				// Initialization comes last, after every setting has been applied.
				lastError = nativeSession.videoEncoderInitialize(nativeObj, nativeEncoderId);
				doNativeLogging();

				if (lastError != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(702 / 154, "")+getContextStr()+Base64.regionMatches(45 - -50, "")+FLVUtils.videoCodecToString(destination.getCodec())+Base64.regionMatches(520 / 124, "")+lastError);
					break setup;
				}
				
				// Nested locking order is session video lock, then the session encode's own lock.
				// The actual, rounded dimensions are stored, not the requested ones.
				synchronized(lock)
				{				
					TranscoderSessionVideoEncode sessionEncode = sessionVideo.getEncode(destinationName);
					if (sessionEncode != null)
					{
						synchronized(sessionEncode.getLock())
						{
							sessionEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());						
							sessionEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());						
							sessionEncode.setEncoderFrameRate(frameRate);
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 
			// lastError here is the status of the last native call made before the exception, or 0
			// if none had failed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 40 - -21)+getContextStr()+Base64.regionMatches(42 - -18, "")+lastError);
		}
		
		// Reached on success, on any abandoned step, on pass-through or disabled destinations, and
		// after an exception. Listeners are therefore notified that setup finished in every case.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds one summary line from the destination name, bitrate and, if known, the encoder's
	 * codec info. For codec ids 7 and 12, profile and level are turned into names through
	 * H264Utils; other codecs show them as numbers.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoVideo info = sessionVideoEncode.getCodecInfo();
		
		StringBuffer line = new StringBuffer();
		
		line.append(Base64.regionMatches(178 / 40, "")+destinationName+Base64.regionMatches(88 + 60, ""));
		line.append(Base64.regionMatches(-3 - 2, "")+destination.getBitrate()+JSON.substring("", 10 + 20));
		
		if (info != null)
		{
			line.append(JSON.substring("", 1 + 71)+FLVUtils.videoCodecToString(info.getCodecId())+JSON.substring("", -8 - 3));
			line.append(JSON.substring("", 45 * 53)+(info.getCodecId()==7||info.getCodecId()==12?H264Utils.profileIDCToString(info.getVideoProfile()):info.getVideoProfile()+"")+JSON.substring("", 664 / 165));
			line.append(JSON.substring("", 54 - 59)+(info.getCodecId()==7||info.getCodecId()==12?H264Utils.levelIDCToString(info.getVideoLevel()):info.getVideoLevel()+"")+Base64.regionMatches(45 + 14, ""));				
			line.append(JSON.substring("", 198 / 63)+info.getVideoWidth()+""+info.getVideoHeight()+Base64.regionMatches(1182 / 184, ""));
			line.append(Base64.regionMatches(21 * 41, "")+info.getDisplayWidth()+""+info.getDisplayHeight()+Base64.regionMatches(269 / 55, ""));
			line.append(Base64.regionMatches(68 + 79, "")+info.getFrameRate());			
		}
		
		// The line is written only when getAndSetLogStop returns false.
		if (!destination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+line.toString()+"", null, JSON.substring("", -35 - -7), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Queues an unmodified packet behind any frames already pending, so pass-through and encoded
	 * output keep arrival order. runIfNeeded is called while still holding the lock.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for run to encode. The append and the runIfNeeded call happen under
	 * the same lock that run uses to remove holders.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}	
	}
	
	/**
	 * Asks the native side to preprocess the scaled frame in its ring-buffer slot. The slot is
	 * encoderNextFrame modulo the total encoder frames, so frame 17 with 8 slots uses slot 1.
	 * Errors are only logged.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		try
		{
			long lastError = nativeSession.videoEncoderPreprocessFrame(nativeObj, nativeEncoderId, decodedFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), encoderFrameIndex);
			doNativeLogging();
			
			if (lastError != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches(11 * 11, "")+destinationName+JSON.substring("", 22 + 60)+lastError);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 1156 / 242)+getContextStr()+Base64.regionMatches(94 - 6, ""), e);
		}		
	}
	
	/**
	 * An inactive worker reports no work even with frames still queued.
	 */
	@Override
	protected boolean isWorkWaiting() 
	{
		synchronized(lock) 
		{
			if (!active)
				return false;
			
			return pendingFrames.size() > 0;
		}
	}	
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Looks up the source frame recorded at that absolute timecode and returns a copy of its extra
	 * data made by AMFPacket.extraDataClone, so outgoing packets do not hold the source map.
	 * Returns null when there is no frame info or it has no extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
	{
		Map<String, IAMFPacketExtraData> extraData = null;
		
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null)
		{
			extraData = frameInfo.getExtraData();
			if (extraData != null)
			{
				extraData = AMFPacket.extraDataClone(extraData);
			}
		}
		
		return extraData;
	}
	
	/**
	 * Sends one encoded H.264 packet, optionally carrying over captions from the source. Returns
	 * true when the packet had data, even if delivery itself threw, because that inner catch only
	 * logs. Returns false for an empty packet or when an earlier step throws.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet)
	{	
		boolean framesSent = false;
		
		try
		{			
			if(packet.buffer != null && packet.len > 0)
			{
				long videoTimecodeOffset = packet.timecodeOffset;
				
				// Captions are copied only when nothing is being skipped. With skipping the copy
				// is bypassed and a warning is logged once.
				if (destination.isCopyCEA608CaptionsFromSourceStream())
				{
					if (skipFrameCount > 0)
					{
						if (warnedCaptionSkip)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(210 / 47, "")+getContextStr()+JSON.substring("", 13 * 5));
							warnedCaptionSkip = false;
						}
					}
					else
					{
						// The source frame is matched by absolute timecode, which is the decode
						// timecode plus the composition offset.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode+packet.timecodeOffset);
						if (frameInfo != null)
						{
							List<IPacketFragment> seiUnits = frameInfo.getSEINALUnits();
							if (seiUnits != null)
							{
								H264SEIMessage msg = null;
								for(IPacketFragment seiUnit : seiUnits)
								{
									// Source SEI fragments are parsed here with a prefix size of
									// 0, while the encoded frame below is parsed with the field
									// nalUnitLength.
									int nalUnitLength = 0;
									H264SEIMessages seiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, nalUnitLength, seiUnit.getBuffer(), seiUnit.getOffset(), seiUnit.getLen());
									
									// Scanning stops at the first fragment that yields no
									// messages, even if later fragments would have had one.
									if (seiMessages.isEmpty())
										break;
									
									int seiMessageCount = seiMessages.getMessageCount();
									for(int i=0; i<seiMessageCount; ++i)
									{
										H264SEIMessage curMsg = seiMessages.getMessage(i);
										// Only SEI payload type 4 is carried over; the first one
										// found in the source is used.
										if (curMsg.getPayloadType() == 4L)
										{
											msg = curMsg;
											break;
										}
									}
									
									if (msg != null)
										break;
								}
								
								if (msg != null)
								{
									// The encoded frame's own SEI messages are parsed so that any
									// existing type-4 message can be replaced rather than
									// duplicated.
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength);
									
									if (seiMessages != null)
									{
										int seiMessageCount = seiMessages.getMessageCount();
										for(int i=0; i<seiMessageCount; ++i)
										{
											if (seiMessages.getMessage(i).getPayloadType() == 4L)
											{
												// Removes only the first type-4 message; the loop
												// ends right after.
												seiMessages.removeMessage(i);
												break;
											}
										}
									}
									else
										seiMessages = new H264SEIMessages();										
									
									msg.setSEIUnitID(-1);
									seiMessages.addMessage(msg);
									
									seiMessages.setModified(true);
									
									// Injection produces a new byte array. len must be updated to
									// its length, or the header and publisher size below would use
									// the old length.
									packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength).toByteArray(true);
									packet.len = packet.buffer.length;
								}
							}
						}						
					}
				}
				
				// FLV video tag header: codec and frame type, packet type, composition time offset
				int frameTypeValue = packet.frameType;
				// Byte 0 is codecId plus frame type shifted into the high nibble, for example 7 +
				// (1<<4) = 23 for a key frame. Byte 1 is 1, a coded frame rather than a config.
				// Bytes 2 to 4 hold the composition offset as 24-bit big-endian, so an offset of
				// 66 becomes 0, 0, 66.
				byte[] videoFrame = new byte[5];
				videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
				videoFrame[1] = 1;
				videoFrame[2] = (byte)((videoTimecodeOffset>>16)&0xFF);
				videoFrame[3] = (byte)((videoTimecodeOffset>>8)&0xFF);
				videoFrame[4] = (byte)(videoTimecodeOffset&0xFF);
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					// With a sorter, the header and payload go in as two fragments of one holder,
					// using type 9, the FLV video tag type. Without one, they are written straight
					// to the publisher.
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
						sortHolder.addFragment(videoFrame, 0, videoFrame.length);
						sortHolder.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(this.destinationName, sortHolder);
					}
					else
					{
						// startVideoData is given the total size of header plus payload before
						// both parts are appended incrementally, all under the destination lock.
						// No publisher means the packet is dropped.
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoFrame.length+packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(607 / 91, "")+getContextStr()+Base64.regionMatches(59 * 55, ""), e);
				}
				
				framesSent = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 321 / 95)+getContextStr()+Base64.regionMatches(107 + 2, ""), e);
		}
		
		return framesSent;
	}

	/**
	 * Same header and delivery as sendH264Frame but without caption handling. It writes the
	 * composition offset and returns true for any non-empty packet.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet)
	{	
		boolean framesSent = false;
		
		try
		{			
			if(packet.buffer != null && packet.len > 0)
			{
				long videoTimecodeOffset = packet.timecodeOffset;
						
				// FLV video tag header: codec and frame type, packet type, composition time offset
				int frameTypeValue = packet.frameType;
				byte[] videoFrame = new byte[5];
				videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
				videoFrame[1] = 1;
				videoFrame[2] = (byte)((videoTimecodeOffset>>16)&0xFF);
				videoFrame[3] = (byte)((videoTimecodeOffset>>8)&0xFF);
				videoFrame[4] = (byte)(videoTimecodeOffset&0xFF);
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
						sortHolder.addFragment(videoFrame, 0, videoFrame.length);
						sortHolder.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(this.destinationName, sortHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(videoFrame.length+packet.len), packet.timecode, extraData);
								publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-33 - 24, "")+getContextStr()+JSON.substring("", 21 * 51), e);
				}
				
				framesSent = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(470 / 111, "")+getContextStr()+JSON.substring("", 63 * 17), e);
		}
		
		return framesSent;
	}
	
	/**
	 * VP8 frames get the five-byte header with the composition offset forced to zero. The
	 * extra-data lookup still uses timecode plus offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{ 
		boolean framesSent = false;
		
		try
		{			
			if(packet.buffer != null && packet.len > 0)
			{
				// FLV video tag header: codec and frame type, packet type, zero composition time offset
				int frameTypeValue = packet.frameType;
				byte[] videoFrame = new byte[5];
				videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
				videoFrame[1] = 1;
				videoFrame[2] = 0;
				videoFrame[3] = 0;
				videoFrame[4] = 0;
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
						sortHolder.addFragment(videoFrame, 0, videoFrame.length);
						sortHolder.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(this.destinationName, sortHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(packet.len+videoFrame.length), packet.timecode, extraData);
								publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", -49 - 58)+getContextStr()+Base64.regionMatches(121 - 52, ""), e);
				}
				
				framesSent = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(591 / 129, "")+getContextStr()+Base64.regionMatches(821 / 131, ""), e);
		}		
		
		return framesSent;
	}
	
	/**
	 * Uses a one-byte header: codec id plus the frame type in the high nibble. No packet type or
	 * composition offset bytes follow.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean framesSent = false;
		
		try
		{			
			if(packet.buffer != null && packet.len > 0)
			{
				// single-byte FLV video tag header: codec and frame type
				int frameTypeValue = packet.frameType;
				byte[] videoFrame = new byte[1];
				videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
				
				try
				{
					Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
						sortHolder.addFragment(videoFrame, 0, videoFrame.length);
						sortHolder.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(this.destinationName, sortHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(packet.len+videoFrame.length), packet.timecode, extraData);
								publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 165 / 37)+getContextStr()+Base64.regionMatches(-59 - 20, ""), e);
				}
				
				framesSent = true;				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(646 / 132, "")+getContextStr()+Base64.regionMatches(11 - -54, ""), e);
		}
		
		return framesSent;		
	}
	
	/**
	 * The AMF packet's data already contains its own video header, so it is forwarded unchanged at
	 * its absolute timecode. Extra data is looked up at that timecode plus the offset read from
	 * the packet's header. Returns false only when an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = true;
		
		try
		{
			Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(packet));				

			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.getAbsTimecode(), extraData);
				sortHolder.addFragment(packet.getData(), 0, packet.getSize());
				
				packetSorter.addVideoPacket(this.destinationName, sortHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 22 - 52)+getContextStr()+JSON.substring("", 75 + 9), e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Reports success without sending anything, so the codec-config wait for this codec clears on
	 * the first encoded packet.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean success = true;
		return success;
	}
	
	/**
	 * Builds VP8 codec info from the registered frame size and the effective frame rate, stores it
	 * on the session encode and destination, notifies listeners and logs it. It then sends a
	 * header-only config packet. Returns true once the info is stored, even if delivery threw.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{	
		boolean success = false;
		
		try
		{
			MediaCodecInfoVideo info = new MediaCodecInfoVideo();
			// Uses the actual dimensions of the registered frame size for both coded and display
			// size.
			TranscoderVideoFrameSizeHolder frameSize = sessionVideo.getEncoderFrameSize(this.frameSize);

			info.setCodecId(8);
			info.setVideoWidth((int)frameSize.getActualWidth());
			info.setVideoHeight((int)frameSize.getActualHeight());
			info.setDisplayWidth((int)frameSize.getActualWidth());
			info.setDisplayHeight((int)frameSize.getActualHeight());
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);
				
			// A rate of 0 or less, for example before decoder parameters arrive, leaves the frame
			// rate unset in the info.
			if (frameRate > 0.0)
			{
				info.setFrameRate(frameRate);
			}
			
			sessionVideoEncode.setCodecInfo(info);
			
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, info);

			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, info);
			
			logEncoderInfo();
			
			// The first five bytes of the returned array are overwritten with a header: 24 is
			// codec 8 plus key frame 1<<4 (8 + 16). Zeroed bytes mark a config packet with no
			// composition offset.
			byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(info, 0, 5);
			codecConfig[0] = 24;
			codecConfig[1] = 0;
			codecConfig[2] = 0;
			codecConfig[3] = 0;
			codecConfig[4] = 0;
			
			try
			{
				Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
				
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
					sortHolder.addFragment(codecConfig, 0, codecConfig.length);
					
					packetSorter.addVideoPacket(this.destinationName, sortHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(codecConfig.length, packet.timecode, extraData);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 55 * 49)+getContextStr()+JSON.substring("", 1072 / 163), e);
			}
			
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 43 - 19)+getContextStr()+Base64.regionMatches(113 + 43, ""), e);
		}
		
		return success;
	}	
	
	/**
	 * Pulls parameter sets out of an encoded frame, packs them as AVCC and decodes that record to
	 * fill the codec info. Returns false if the packet is empty or any step yields null, so run
	 * keeps waiting and retries with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
	 	try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (configInfo != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo);
					if (codecConfig != null)
					{
						H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig, 0);
						if (h264Info != null)
						{
							MediaCodecInfoVideo info = new MediaCodecInfoVideo();
							info.setCodecId(7);
							info.setVideoLevel(h264Info.levelIDC);
							info.setVideoProfile(h264Info.profileIDC);
							info.setVideoWidth(h264Info.width);
							info.setVideoHeight(h264Info.height);
							info.setDisplayWidth(h264Info.displayWidth);
							info.setDisplayHeight(h264Info.displayHeight);							
							info.setFrameRate(h264Info.frameRate);
							info.setCodecConfig(codecConfig);
							
							// The prefix size learned here is what sendH264Frame later uses to
							// parse and rewrite SEI in encoded frames.
							nalUnitLength = h264Info.getNALUnitLen();
							
							sessionVideoEncode.setCodecInfo(info);
							
						    sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, info);

							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, info);
							
							logEncoderInfo();
							
							// FLV video tag header for the codec config: key frame, config packet type, zero offset
							int frameTypeValue = 1;
							
							byte[] videoFrame = new byte[5];
							videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
							videoFrame[1] = 0;
							videoFrame[2] = (byte)((0>>16)&0xFF);
							videoFrame[3] = (byte)((0>>8)&0xFF);
							videoFrame[4] = (byte)(0&0xFF);
							
							try
							{
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
									sortHolder.addFragment(videoFrame, 0, videoFrame.length);
									sortHolder.addFragment(codecConfig, 0, codecConfig.length);
									
									packetSorter.addVideoPacket(this.destinationName, sortHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{									
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData((int)(videoFrame.length+codecConfig.length), packet.timecode, extraData);
											publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(957 / 144, "")+getContextStr()+JSON.substring("", -7 - 7), e);
							}
							
							success = true;							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 5 * 35)+getContextStr()+JSON.substring("", 16 + 120), e);
		}
		
		return success;
	}
	
	/**
	 * H.265 counterpart of sendH264CodecConfig: builds an HVCC record from the encoded frame and
	 * reads profile, level, sizes, rate and prefix size from it. Returns false when any extraction
	 * step yields null.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo configInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (configInfo != null)
				{
					byte[] codecConfig = H265Utils.codecConfigInfoToHVCC(configInfo);
					if (codecConfig != null)
					{
						H265CodecConfigInfo h265CodecConfig = H265Utils.decodeHVCC(codecConfig, 0);
						if (h265CodecConfig != null)
						{
							MediaCodecInfoVideo info = new MediaCodecInfoVideo();
							
							info.setCodecId(12);
							info.setVideoLevel(h265CodecConfig.getLevel());
							info.setVideoProfile(h265CodecConfig.getProfile());
							info.setVideoWidth(h265CodecConfig.getFrameWidth());
							info.setVideoHeight(h265CodecConfig.getFrameHeight());
							info.setDisplayWidth(h265CodecConfig.getDisplayWidth());
							info.setDisplayHeight(h265CodecConfig.getDisplayHeight());							
							info.setFrameRate(h265CodecConfig.getFrameRate());
							info.setCodecConfig(codecConfig);
							
							nalUnitLength = h265CodecConfig.getNALUnitLen();
							sessionVideoEncode.setCodecInfo(info);
							
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, info);

							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, info);
							
							logEncoderInfo();
							
							// FLV video tag header for the codec config: key frame, config packet type, zero offset
							int frameTypeValue = 1;
							byte[] videoFrame = new byte[5];
							videoFrame[0] = (byte)(codecId+(frameTypeValue<<4));
							videoFrame[1] = 0;
							videoFrame[2] = (byte)((0>>16)&0xFF);
							videoFrame[3] = (byte)((0>>8)&0xFF);
							videoFrame[4] = (byte)(0&0xFF);
					
							try
							{
								Map<String, IAMFPacketExtraData> extraData = getFrameExtraData(packet.timecode+packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, extraData);
									sortHolder.addFragment(videoFrame, 0, videoFrame.length);
									sortHolder.addFragment(codecConfig, 0, codecConfig.length);
									
									packetSorter.addVideoPacket(this.destinationName, sortHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData((int)(videoFrame.length+codecConfig.length), packet.timecode, extraData);
											publisher.addVideoDataInc(videoFrame, 0, videoFrame.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(61 * 27, "")+getContextStr()+JSON.substring("", 99 + 80), e);
							}
						 
							success = true;							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 26 - 46)+getContextStr()+Base64.regionMatches(1172 / 200, ""), e);
		}
		
		return success;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination lock. Does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Drains the queue one holder per pass, taking it under the lock and processing it outside, so
	 * producers can keep adding meanwhile. The loop ends when the worker is inactive, the queue is
	 * empty or more than maxCycleCount holders were taken in this call. An exception while
	 * handling one holder is logged and the loop continues.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		
		while(true) 
		{			
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				synchronized(lock) 
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;						
						runIfNeeded();
						break;
					}
					
					if (pendingFrames.size() > 0)
					{
						encodeFrameHolder = pendingFrames.remove(0);
						cycleCount++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						break;						
					}
				}
				
				// encoderNextFrame is null for pass-through holders, which only reach the packet
				// send further down.
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					
					synchronized(lock)
					{
						// The effective skip is the configured count plus any extra count from the
						// session encode. The skip counter lives on the session encode and is read
						// and written under the lock.
						int currentSkipFrameCount = skipFrameCount+sessionVideoEncode.getSkipFrameCount();
						boolean currentKeyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();			
						
						// In key-frames-only mode only source frames of type 1 are encoded, and
						// the skip counter is reset.
						if (currentKeyFramesOnly)
						{
							encodeFrame = encodeFrameHolder.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (currentSkipFrameCount > 0)
						{					
							// With a skip count of 2 and a counter of 0, frames go skip, skip,
							// encode, and the counter resets on each encode. When following the
							// source, a source key frame is always encoded and restarts the
							// pattern.
							if ((keyFrameIntervalFollowSource && encodeFrameHolder.encoderNextFrame.frameType == 1) || framesSkipped >= currentSkipFrameCount)
							{	
								framesSkipped = 0;
							}
							else
							{
								encodeFrame = false;
								framesSkipped ++;
							}
						}
						else
						{
							framesSkipped = 0;
						}

						// Disabled destinations never encode, but the skip counter is still
						// stored.
						if (disabled)
						{
							encodeFrame = false;
						}
						
						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}
					
					if (encodeFrame)
					{				
						try
						{	
							List<TranscoderPacket> list = new ArrayList<TranscoderPacket>();
							
							long curFrameCount = 0;
							curFrameCount = incFrameCount();

							long nativeFrameType = 0;
							
							// Frame counts 60 and 120 with an interval of 60 request a key frame
							// (1) and others a non-key frame (2). Following the source leaves the
							// type at 0.
							if (!keyFrameIntervalFollowSource)
							{
								// 1 requests a key frame, 2 a non-key frame
								nativeFrameType = (curFrameCount%keyFrameInterval) == 0 ? 1L : 2L;
							}							
							
							sessionVideoEncode.notifyOnBeforeEncodeFrame(destination, curFrameCount);

							long lastError = 0;

							long nativeFlags = 0;							
							
							// The frame is addressed by its ring slot, encoderNextFrame modulo the
							// total encoder frames, within this destination's buffer index.
							lastError = nativeSession.videoEncoderAddFrame(nativeObj, nativeEncoderId, encodeFrameHolder.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, nativeFrameType);
							doNativeLogging();

							if (lastError != 0)
							{
								if (addFrameErrorReported)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches(59 * 43, "")+destinationName+JSON.substring("", 27 - 46)+lastError);								
								addFrameErrorReported = false;
							}
							else
								addFrameErrorReported = true;
							
							// The encoder may return zero, one or several packets for the frame
							// just added, and all of them are handled below.
							lastError = nativeSession.videoEncoderGetEncodedFrames(nativeObj, nativeEncoderId, list);
							doNativeLogging();
							
							if (lastError != 0)
							{
								if (encodedFramesErrorReported)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.substring("", 59 + 8)+destinationName+Base64.regionMatches(47 - 14, "")+lastError);	
								encodedFramesErrorReported = false;
							}
							else
								encodedFramesErrorReported = true;
								
							// Each pending grab copies the frame in this slot at the requested
							// size. When bytes are returned, the copy is processed on the virtual
							// host's handler thread pool.
							if (this.destination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = null;
								frameGrabs = this.destination.getAndClearPendingFrameGrabs();
								
								for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabs)
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrabHolder.width);
									videoFrame.setHeight(frameGrabHolder.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameHolder.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, videoFrame);
									if (videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							sessionVideoEncode.notifyOnAfterEncodeFrame(destination, curFrameCount);
								
							Iterator<TranscoderPacket> iter = list.iterator();
							while (iter.hasNext()) 
							{								
								TranscoderPacket packet = iter.next();
								boolean sendFrame = false;
								// Per-destination flag: while set, each packet is first offered to
								// the codec-specific config sender. Once that succeeds, the flag
								// is cleared and the same packet is also sent as a frame.
								boolean waitForCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();

								if (waitForCodecConfig)
								{	
									setPublishCodec(codecId);
									
									switch(codecId)
									{
										case 9:
											sendFrame = sendH263CodecConfig(packet);
											break;
										case 7:
											sendFrame = sendH264CodecConfig(packet);
											break;
										case 8:
											sendFrame = sendVP8CodecConfig(packet);
											break;
										case 12:
											sendFrame = sendH265CodecConfig(packet);
											break;
										// Codec ids without a config sender clear the wait
										// immediately.
										default:
											sendFrame = true;
											break;
									}
									
									if (sendFrame)
										waitForCodecConfig = false;
									
									sessionDestination.setSendPublisherCodecConfigVideo(waitForCodecConfig);
								}
								
								if (!waitForCodecConfig)
								{
									// Packets for codec ids other than 7, 8, 9 and 12 are not
									// sent.
									switch(codecId)
									{
										case 9:
											sendH263Frame(packet);
											break;
										case 7:
											sendH264Frame(encodeFrameHolder, packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										case 12:
											sendH265Frame(encodeFrameHolder, packet);
											break;
									}
								}
							}						
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.substring("", 122 + 74)+destinationName+Base64.regionMatches(72 + 96, ""),e);
						}
					}
					
					// Called after encoding, skipping, disabling or a failed encode alike, so the
					// scaler worker is told about every decoded frame this worker took.
					videoScalerWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);		
				}
				
				if (encodeFrameHolder.packet != null)
				{					
					sendPassThroughPacket(encodeFrameHolder.packet);
				}
				
				// Runs after every holder, whether it carried an encoded frame or a pass-through
				// packet.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.substring("", 47 * 63), e);
			}			
		}
	}
}
