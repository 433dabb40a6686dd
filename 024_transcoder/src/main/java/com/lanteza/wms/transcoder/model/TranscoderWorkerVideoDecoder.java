/*
 * Runs the video decode stage of a transcoding session. handlePacket queues packets, run picks
 * them up and filters them, and decodePacket feeds each one to a native decoder and passes decoded
 * frames on to the video scaler worker. The first codec config packet starts a one-time setup:
 * decoder creation, decoder and encoder buffer allocation, then encoder setup. The config bytes
 * are kept so the decoder can be rebuilt after a reset. Queue state, counters and the
 * packet-in-process flag live in the shared session video object and are guarded by its lock,
 * while the native decode calls in decodePacket run outside that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Supplies this decoder's fourcc, GPU id, decoding parameters and double-rate flag, and stores
	 * per-frame SEI and extra data keyed by timecode.
	 */
	private TranscoderStreamSourceVideo streamSource = null; 
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays true until the first codec config packet arrives while at least one encoder exists;
	 * until then no frame is sent to the decoder.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Stays true until the first codec config packet has passed size and frame rate to the encoder
	 * workers and set them up; frames are held back until then.
	 */
	private boolean encoderParamsPending = true;
	/**
	 * Frames sent to the native decoder, keyed by their composition timecode, waiting for the
	 * decoder to report a frame with the same timecode; the sorted order lets older entries be
	 * dropped as a group.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Replaced in init by the session's maximum. When a keyframe arrives and this many frames are
	 * still pending, the decoder is reset; zero or less turns the check off.
	 */
	private int pendingFrameLimit = 150;
	/**
	 * Copy of the last codec config that the decoder accepted, including its 5 leading bytes,
	 * replayed after a decoder reset.
	 */
	private byte[] savedCodecConfig = null;
	/**
	 * Length prefix size of NAL units in H.264 frames, taken from the AVCC record; it is used to
	 * split frames when extracting in-band config or SEI units.
	 */
	private int h264NalUnitLength = 4;
	private int h265NalUnitLength = 4;
	/**
	 * Number of native decode and get-frame calls so far, appended to the context string so that
	 * log lines show progress.
	 */
	private long decodeCount = 0;
	private boolean showFrameRateWarning = true;
	private boolean showMaxFrameRateWarning = true;
	/**
	 * True until a codec config has been decoded without error; while it is true each video packet
	 * is checked for codec config, either its own or one found inside the frame.
	 */
	private boolean codecConfigDecodePending = true;
	/**
	 * Set when the decoder rejects a codec config, so the next attempt first re-creates the
	 * decoder.
	 */
	private boolean codecConfigDecodeFailed = false;
	private boolean showCodecInfo = true;
	private boolean showFirstFrameLog = true;
	/**
	 * In double-rate deinterlace mode, each decoded frame is followed by an extra get-frame
	 * request, and encoders receive twice the source frame rate.
	 */
	private boolean deinterlaceDoubleRate = false;
	private double encoderFrameRate = 0;
	/**
	 * Last packet actually added to the decoder; it is re-queued as a get-frame request in
	 * double-rate mode.
	 */
	private TranscoderAMFPacketHolder lastPacketHolder = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource) 
	{
		// Set before super.init, presumably so that any logging during base initialisation already
		// carries this transcoder's context.
		this.contextStr = liveStreamTranscoder.getContextStr();

		super.init(liveStreamTranscoder);
		
		pendingFrameLimit = transcodingSession.getDecoderVideoPendingFrameMax();
		
		sessionVideo = transcodingSession.getSessionVideo();
		// The session video lock is shared with the session and scaler side, so queue changes made
		// here and there are serialised.
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		
		deinterlaceDoubleRate = streamSource.isDeinterlaceDoubleRate();
		if (deinterlaceDoubleRate)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", 699 / 202) + getContextStr() + Base64.regionMatches(431 / 105, ""));
		}
	}
	
	@Override
	public String getContextStr()
	{
		// Appends the running decode count to the inherited context so that repeated log lines can
		// be told apart.
		return this.contextStr + JSON.substring("", 56 + 23) + this.decodeCount;
	}
	
	/**
	 * Sets up output buffers for the encoders once the decoded size is known. It first creates one
	 * buffer set per encoder total frame, then adds a buffer per configured frame size, scaled
	 * from the decoded width and height.
	 */
	public void allocateEncoderBuffers(long decodeFrameWidth, long decodeFrameHeight)
	{
		long retval = 0;
		try
		{
			long videoEncoderTotalFrames = sessionVideo.getEncoderTotalFrames();
			
			retval = nativeSession.videoEncoderBufferSetsCreate(nativeObj,videoEncoderTotalFrames);
			this.doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(45 + 61, "") + getContextStr() + JSON.substring("", 29 + 46), e);
		}
		
		// If buffer set creation failed or threw, no per-size buffers are added at all.
		if(retval != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 1057 / 250) + this.getContextStr() + JSON.substring("", -1 - -3) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder holder:sessionVideo.getEncoderFrameSizes())
			{
				// The holder turns its configured size into an actual size based on the decoded
				// dimensions before the native buffer is requested.
				holder.calculateActualSize(decodeFrameWidth, decodeFrameHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Starts at -1 so that a native call that returns success without filling in an
				// index is still caught by the check below.
				frameIndex.value = -1;
				TranscoderVideoFrameSize frameSize = holder.getVideoFrameSize();
				try
				{
					retval = nativeSession.videoEncoderBufferAdd(nativeObj,holder.getActualWidth(),holder.getActualHeight(),frameSize.getFitMode(),frameSize.getFourcc(),frameSize.getScaleMode(),frameIndex);
					this.doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(33 + 112, "") + getContextStr() + JSON.substring("", 93 + 79) + holder.toString() + Base64.regionMatches(37 - 19, ""), e);
				}
				// A failed size is skipped and keeps no frame index, while the remaining sizes
				// still get their buffers.
				if(retval != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 261 / 63) + getContextStr() + Base64.regionMatches(64 + 47, "") + holder.toString() + Base64.regionMatches(-23 - 3, ""));
					continue;
				}
				
				holder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", -49 - -41) + getContextStr() + Base64.regionMatches(126 - 10, ""), e);
		}
	}
	
	/**
	 * Builds the native decoder in a fixed order: frame size limits, create, GPU id, parameters,
	 * apply, an optional read-back for logging, then initialize. Each non-zero return is logged
	 * and the sequence carries on, so a later step may run against a decoder that failed earlier.
	 * It is called from the first codec config setup with logging on, and without logging to
	 * rebuild the decoder after a failed config or a reset.
	 */
	private final void initDecoder(int videoCodec, boolean logDecoderSettings)
	{
		try
		{
			long ret = 0;
			
			TranscoderStreamSource transcodingSource = liveStreamTranscoder.getTranscodingStream().getSource();
			if (transcodingSource != null)
			{
				// Size limits come from the transcoding stream's source settings and are set
				// before creation; when there is no source they are left as the native defaults.
				nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, transcodingSource.getDecoderFrameSizeWidthMax(), transcodingSource.getDecoderFrameSizeHeightMax(), transcodingSource.getDecoderFrameSizeWidthMin(), transcodingSource.getDecoderFrameSizeHeightMin());
				this.doNativeLogging();
			}
			
			// The decoder implementation is chosen per codec id by the transcoder, and the fourcc
			// comes from this stream source.
			ret = nativeSession.videoDecoderCreate(nativeObj, videoCodec,liveStreamTranscoder.getDecoderVideoImplementation(videoCodec) , streamSource.getFourcc());
			this.doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-41 - -44, "") + getContextStr() + JSON.substring("", 563 / 152) + ret);
			}

			ret = nativeSession.videoDecoderSetGPUID(nativeObj,streamSource.getGPUID());
			this.doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 18 + 76) + getContextStr() + JSON.substring("", 124 - 113) + ret);
			}
			
			Map decoderParams = streamSource.getEncodingParameters();

			if (decoderParams != null && decoderParams.size() > 0)
			{
				// Only decode parameters that resolve to native values are sent; an empty result
				// leaves the decoder parameters untouched before apply.
				List nparamValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decoderParams, 0);
				
				if (nparamValues != null && nparamValues.size() > 0)
				{
					TranscoderNativeParameterValue nparamsDecode[] = (TranscoderNativeParameterValue[])nparamValues.toArray(new TranscoderNativeParameterValue[nparamValues.size()]);
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, nparamsDecode);
					this.doNativeLogging();
					
					if(ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(41 - 30, "") + getContextStr() + JSON.substring("", 5 * 43) + ret);
					}
				}
			}
			
			// Apply runs even when no parameters were set, so the native side always completes its
			// parameter stage before initialize.
			ret = nativeSession.videoDecoderApplyParameters(nativeObj);
			this.doNativeLogging();
			
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 19 * 61) + getContextStr() + JSON.substring("", 54 - -57) + ret);
			}
			
			if(logDecoderSettings && streamSource.isLogDecodingParameters())
			{
				List nparamValues;
				// Reads back the full parameter list so that the values the decoder actually uses
				// can be logged one by one.
				nparamValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				
				if (nparamValues != null && nparamValues.size() > 0)
				{
					TranscoderNativeParameterValue nparamsDecode[] = (TranscoderNativeParameterValue[])nparamValues.toArray(new TranscoderNativeParameterValue[nparamValues.size()]);
					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, nparamsDecode);
					this.doNativeLogging();

					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 175 / 31) + getContextStr() + Base64.regionMatches(23 + 20, "") + ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.substring("", 72 + 94) + getContextStr() + JSON.substring("", 5 * 3));
						for(int i=0;i<nparamsDecode.length;i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) nparamsDecode[i];
							logger.info(Base64.regionMatches(416 / 127, "") + holder.dataTypeToString() + Base64.regionMatches(754 / 159, "") + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName() + JSON.substring("", 640 / 148) + holder.valueToString());
						}
					}					
				}
			}

			ret = nativeSession.videoDecoderInitialize(nativeObj);
			this.doNativeLogging();
			
			if(ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 11 * 17) + getContextStr() + JSON.substring("", 23 + 27) + ret);
			}

			if (logDecoderSettings)
			{
				// Codec info is only present if a codec config packet was parsed successfully;
				// otherwise only an empty message is logged.
				MediaCodecInfoVideo codecInfoVideo = sessionVideo.getCodecInfo();
				StringBuffer sb = new StringBuffer();
				if (codecInfoVideo != null)
				{
					// codec ids 7 (H.264) and 12 (H.265) use the H.264 profile and level names
					sb.append(Base64.regionMatches(253 / 70, "") + FLVUtils.videoCodecToString(codecInfoVideo.getCodecId()) + JSON.substring("", 7 + 72));
					sb.append(Base64.regionMatches(976 / 147, "") + (((codecInfoVideo.getCodecId() == 7) || (codecInfoVideo.getCodecId() == 12))?H264Utils.profileIDCToString(codecInfoVideo.getVideoProfile()):codecInfoVideo.getVideoProfile()+"") + JSON.substring("", 94 + 84));
					sb.append(Base64.regionMatches(3 - -18, "") + (((codecInfoVideo.getCodecId() == 7) || (codecInfoVideo.getCodecId() == 12))?H264Utils.levelIDCToString(codecInfoVideo.getVideoLevel()):codecInfoVideo.getVideoLevel()+"") + Base64.regionMatches(7 * 15, ""));
					sb.append(JSON.substring("", 607 / 190) + codecInfoVideo.getVideoWidth() + "" + codecInfoVideo.getVideoHeight() + Base64.regionMatches(621 / 109, ""));
					sb.append(JSON.substring("", 13 - 46) + codecInfoVideo.getDisplayWidth() + "" + codecInfoVideo.getDisplayHeight() + JSON.substring("", 957 / 253));
					sb.append(JSON.substring("", 664 / 205) + codecInfoVideo.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, JSON.substring("", 245 / 52), "", 200, liveStreamTranscoder.getStreamName());
				// Marks the source so its decode settings are not logged again.
				streamSource.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.substring("", 580 / 147) + getContextStr() + JSON.substring("", 514 / 98), e);
		}
	}
	
	/**
	 * Allocates the native decoder's frame buffers, one per session decoder total frame;
	 * decodePacket later addresses them as decoderNextFrame modulo that count.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long ret = 0;
			long frames = sessionVideo.getDecoderTotalFrames();
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, frames);
			this.doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", -23 - -25) + this.getContextStr() + Base64.regionMatches(9 * 35, "") + ret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(371 / 93, "") + getContextStr() + Base64.regionMatches(99 - 26, ""), e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive, even if packets are still queued.
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket inPacket)
	{
		synchronized(lock)
		{
			// Each packet is wrapped in a holder so that it can later be marked as a double-rate
			// get-frame request.
			TranscoderAMFPacketHolder packetHolder = new TranscoderAMFPacketHolder(inPacket);
			sessionVideo.addPacket(packetHolder);
			// Queuing and the run check happen under the same lock, so a packet cannot be added
			// between the run thread's empty-queue check and its stop.
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Advancing the decoder's current frame can free a buffer slot, so the worker may need
			// to run again.
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Loops until there is no work. Under the lock it picks a packet and decides whether to send
	 * it; outside the lock it calls decodePacket so that native decoding does not block producers.
	 * If a packet is still in process and no get-frame is forced, packetHolder stays null and
	 * sendFrame stays true, so decodePacket only polls the decoder for output.
	 */
	@Override
	public void run()
	{
		int sendFrameCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderAMFPacketHolder packetHolder = null;
				long decoderNextFrame = -1;
				AMFPacket inPacket = null;
				boolean sendFrame = true;
				
				synchronized(lock)
				{
					boolean stopThread = false;
					
					if (!active)
					{
						stopThread = true;
					}
					else
					{
						// A negative next frame means no decoder buffer slot is free, so the
						// thread stops until incDecoderCurrentFrame makes one available.
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							stopThread = true;
						}
						else
						{
							boolean force = false;
							if (deinterlaceDoubleRate)
							{
								// A queued get-frame request must go through even while a packet
								// is in process, otherwise double-rate output would stall.
								TranscoderAMFPacketHolder pkt = sessionVideo.peekPacket();
								if (pkt != null)
									force = pkt.isDoubleRateGetFrame;
							}
							// while a packet is in process and no get-frame is queued, the decoder is polled without a new packet
							if (force || !sessionVideo.isPacketInProcess())
							{
								packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
								{
									stopThread = true;
								}
								else
								{
									inPacket = packetHolder.packet;
									sendFrame = true;
									
									boolean scanDecoderCache = false;
									boolean scanEncoderCache = false;
									
									// Codec config packets and null packets skip filtering and the
									// keyframe wait, so the decoder is always configured.
									if (inPacket != null && !FLVUtils.isVideoCodecConfig(inPacket))
									{
										boolean isVideoKeyframe = FLVUtils.isVideoKeyFrame(inPacket);
										boolean isLastDecodeKeyframe = sessionVideo.isLastDecodeKeyFrame();
										// a double-rate get-frame packet is never treated as a keyframe
										if (packetHolder.isDoubleRateGetFrame)
											isVideoKeyframe = false;
										
										int decodeFrameFilter = sessionVideo.getDecoderFilter();
										
										// filter 255 drops every frame, filter 1 passes keyframes only
										if (decodeFrameFilter == 255)
										{
											sendFrame = false;
										}
										else if (decodeFrameFilter == 1)
										{
											// With filter 1 a frame also passes when the last
											// packet actually decoded was a keyframe.
											if (!(isVideoKeyframe || isLastDecodeKeyframe))
												sendFrame = false;
										}
										
										if (sendFrame)
										{
											// After a wait-for-keyframe request, every non-key
											// frame is dropped until the first keyframe, which
											// clears the wait.
											if (sessionVideo.isWaitForKeyFrame())
											{
												if (isVideoKeyframe)
												{
													sessionVideo.setWaitForKeyFrame(false);
												}
												else
												{
													sendFrame = false;
												}
											}
										}
									}
								}
							}
							
							if (sendFrame && !stopThread)
								sendFrameCount++;
						}
					}
					
					if (stopThread)
					{
						// Clears the running flag before runIfNeeded so that work queued in the
						// meantime can start the worker again instead of being lost.
						this.isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (sendFrame)
					decodePacket(packetHolder, decoderNextFrame);
				
			}
			catch (Exception e)
			{
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(80 - 78, "") + getContextStr() + JSON.substring("", 50 - -17), e);
			}
		}
	}
	
	/**
	 * Finds a frame rate when the codec config gives none. It tries the RTP video track info
	 * first, then the first onMetadata packet the metadata provider emits at stream start. It
	 * returns 0.0 when neither yields a positive value; a track value that does not parse is
	 * ignored.
	 */
	private final double detectFrameRate()
	{
		double frameRate = 0.0;

		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			// try the frame rate of the RTP video track, if any
			if (frameRate <= 0.0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						String tmpfrate = videoTrack.getTrackInfo(Base64.regionMatches(-28 - -32, ""));
						if (tmpfrate != null)
						{
							try
							{
								frameRate = Double.parseDouble(tmpfrate);
							}
							catch(Exception e) {}
						}
					}
				}
			}

			// try values provided by the metadata provider, if any
			if (frameRate <= 0.0)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					// The metadata provider is asked for its start packets at the later of the
					// audio and video timecodes.
					long startTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());

					List metadataPackets = new ArrayList();
					metaDataProvider.onStreamStart(metadataPackets, startTimecode);

					if (metadataPackets.size() > 0)
					{
						OnMetadataBasic onMetadataData = FLVUtils.getOnMetadataData((AMFPacket)metadataPackets.get(0));
						if (onMetadataData != null)
						{
							frameRate = onMetadataData.framerate;
						}
					}
				}
		    }
		}
		
		return frameRate;
	}

	/**
	 * Sends one packet to the native decoder and collects output. Config packets set up or
	 * re-configure the decoder, and other frames are recorded in pendingFrames and added to the
	 * decoder. The decoder is then polled until it reports that the packet is consumed or a frame
	 * is ready. A null holder skips the input part and only polls; a get-frame holder only fetches
	 * an extra frame. Matched frames go to the scaler with their buffer slot.
	 */
	private final void decodePacket(TranscoderAMFPacketHolder packetHolder, long decoderNextFrame)
	{
		long ret = 0;
		boolean doGetFrame = false;
		AMFPacket inPacket = null;
		if(packetHolder!=null)
		{
			inPacket = packetHolder.packet;
			doGetFrame = packetHolder.isDoubleRateGetFrame;
		}

		try
		{
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
		
			if (!doGetFrame && inPacket != null)
			{
				// only video packets (type 9) are decoded
				if(inPacket.getType() != 9)
					return;
			
				boolean isResetFrame = false;
				boolean sendFrame = true;
				
				// When every encoder is pass-through, the packet is copied to them and counted as
				// sent, and nothing is decoded; codec config is still processed below.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int nonCopyCount = 0;
					// send passthrough frame
					Iterator iterator = transcodingSession.getVideoEncoderWorkers().iterator();
					while(iterator.hasNext())
					{
						TranscoderWorkerVideoEncoder worker = (TranscoderWorkerVideoEncoder)iterator.next();
						if (worker.isPassThrough())
						{
							worker.addPassThroughPacket(inPacket);
						}
						else
							nonCopyCount++;
					}
					if (nonCopyCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						sendFrame = false;
					}
				}

				isResetFrame = FLVUtils.isVideoCodecConfig(inPacket);
				
				boolean isVideoKeyframe = FLVUtils.isVideoKeyFrame(inPacket);
				// Codec config packets do not change the last-keyframe state used by the
				// keyframe-only filter in run.
				if(!isResetFrame)
					sessionVideo.setLastDecodeKeyFrame(isVideoKeyframe);
				
				byte[] frameBytes = inPacket.getData();
				int size = inPacket.getSize();
				// FLV video data starts after a 5-byte header (codec and frame type byte, packet
				// type, 3-byte composition offset), so 5 bytes or fewer hold no payload.
				if(size <= 5)
					return;
	
				long ts = inPacket.getAbsTimecode();
	
				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(inPacket);
	
				long frameType = FLVUtils.getFrameType(frameBytes[0]);

				int videoCodec = FLVUtils.getVideoCodec(frameBytes[0]);
				
				// The decoder works on presentation time: for example, an absolute timecode of
				// 1000 with a composition offset of 40 gives 1040, which is also the pendingFrames
				// key.
				ts += videoTimecodeOffset;
				
				if(isResetFrame)
				{
	    			// These hold the parsed display size and frame rate. They stay 0 for unknown
	    			// codecs or failed parsing, in which case encoder buffers are not allocated
	    			// and the fallback frame rate is used.
	    			long acId = 0;
	    			int width = 0;
	    			int height = 0;
	    			double frameRate = 0;
					MediaCodecInfoVideo codecInfo = null;
	    			
					switch (videoCodec)
					{
						case 7: // H.264
							// The AVCC record starts after the 5-byte FLV header; its NAL length
							// size is kept for later frame parsing.
							H264CodecConfigInfo h264ci = H264Utils.decodeAVCC(frameBytes, 5);
							if(h264ci != null)
							{
								sessionVideo.setDecoderConfigInfo(h264ci);
								
								// store in the codec info object
								codecInfo = new MediaCodecInfoVideo();
								byte configBytes[] = new byte[frameBytes.length-5];
								System.arraycopy(frameBytes, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(h264ci.levelIDC);
								codecInfo.setVideoProfile(h264ci.profileIDC);
								codecInfo.setVideoWidth(h264ci.width);
								codecInfo.setVideoHeight(h264ci.height);
								codecInfo.setDisplayWidth(h264ci.displayWidth);
								codecInfo.setDisplayHeight(h264ci.displayHeight);
								codecInfo.setFrameRate(h264ci.frameRate);
								codecInfo.setCodecConfig(configBytes);
								h264NalUnitLength = h264ci.getNALUnitLen();
								width = h264ci.displayWidth;
								height = h264ci.displayHeight;
								frameRate = h264ci.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}	                    	
							break;
						case 10: // MPEG-4
							MPEG4CodecConfigInfo mpeg4ci = MPEG4Utils.decodeConfigBytes(frameBytes, 5, frameBytes.length-5);
							if(mpeg4ci != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg4ci);
								
								// store in the codec info object
								codecInfo = new MediaCodecInfoVideo();
								byte configBytes[] = new byte[frameBytes.length-5];
								System.arraycopy(frameBytes, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(mpeg4ci.level);
								codecInfo.setVideoProfile(mpeg4ci.profile);
								codecInfo.setVideoWidth(mpeg4ci.frameWidth);
								codecInfo.setVideoHeight(mpeg4ci.frameHeight);
								codecInfo.setDisplayWidth(mpeg4ci.displayWidth);
								codecInfo.setDisplayHeight(mpeg4ci.displayHeight);
								codecInfo.setFrameRate(mpeg4ci.frameRate);
								codecInfo.setCodecConfig(configBytes);
								width = mpeg4ci.displayWidth;
								height = mpeg4ci.displayHeight;
								frameRate = mpeg4ci.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}                     	
							break;
	
						case 11: // MPEG-2
							MPEG2CodecConfigInfo mpeg2ci = MPEG2Utils.decodeConfigBytes(frameBytes, 5, frameBytes.length-5);
							if(mpeg2ci != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2ci);
								
								// store in the codec info object
								codecInfo = new MediaCodecInfoVideo();
								byte configBytes[] = new byte[frameBytes.length-5];
								System.arraycopy(frameBytes, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(mpeg2ci.level);
								codecInfo.setVideoProfile(mpeg2ci.profile);
								codecInfo.setVideoWidth(mpeg2ci.frameWidth);
								codecInfo.setVideoHeight(mpeg2ci.frameHeight);
								codecInfo.setDisplayWidth(mpeg2ci.displayWidth);
								codecInfo.setDisplayHeight(mpeg2ci.displayHeight);
								codecInfo.setFrameRate(mpeg2ci.frameRate);
								codecInfo.setCodecConfig(configBytes);
								width = mpeg2ci.displayWidth;
								height = mpeg2ci.displayHeight;
								frameRate = mpeg2ci.frameRate;
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}                     	
							break;
							
						case 12: // H.265
							// The HVCC record starts after the 5-byte header; its NAL length size
							// is kept for SEI and in-band config extraction.
							H265CodecConfigInfo h265ci = H265Utils.decodeHVCC(frameBytes, 5, frameBytes.length-5);
							if(h265ci != null)
							{
								sessionVideo.setDecoderConfigInfo(h265ci);
								
								// store in the codec info object
								codecInfo = new MediaCodecInfoVideo();
								byte configBytes[] = new byte[frameBytes.length-5];
								System.arraycopy(frameBytes, 5, configBytes, 0, configBytes.length);
								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(h265ci.getLevel());
								codecInfo.setVideoProfile(h265ci.getProfile());
								codecInfo.setVideoWidth(h265ci.getFrameWidth());
								codecInfo.setVideoHeight(h265ci.getFrameHeight());
								codecInfo.setDisplayWidth(h265ci.getDisplayWidth());
								codecInfo.setDisplayHeight(h265ci.getDisplayHeight());
								codecInfo.setFrameRate(h265ci.getFrameRate());
								codecInfo.setCodecConfig(configBytes);
								h265NalUnitLength = h265ci.getNALUnitLen();
								width = h265ci.getDisplayWidth();
								height = h265ci.getDisplayHeight();
								frameRate = h265ci.getFrameRate();
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
	
						default:
							break;
					}
	        		if (showCodecInfo)
	        		{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", -18 - 54) + getContextStr() + JSON.substring("", 47 + 101) + (codecInfo!=null?codecInfo.toString():""));
	        			showCodecInfo = false;
	        		}
	        		
					if (frameRate <= 0)
					{
						// Fallback order is codec config, then detectFrameRate, then the
						// transcoder's source stream frame rate. For example, a config rate of 0
						// and metadata giving 25.0 results in 25.0.
						double tmpvalue = detectFrameRate();
						if (tmpvalue > 0.0)
							frameRate = tmpvalue;
					}
						
					// fall back to the transcoder's source stream frame rate
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (showFrameRateWarning)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 59 - -37) + getContextStr() + JSON.substring("", 1321 / 236) + frameRate);
							showFrameRateWarning = false;
						}
					}
						
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above the configured maximum is replaced by the source stream frame
					// rate, not clamped to the maximum: with a maximum of 30 and a detected 60,
					// the result is whatever getSourceStreamFrameRate returns.
					if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (showMaxFrameRateWarning)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1 + 112, "") + getContextStr() + Base64.regionMatches(120 - 105, "") + maxFrameRate + Base64.regionMatches(314 / 87, "") + frameRate);
							showMaxFrameRateWarning = false;
						}
					}
					
	        		// set up the decoder and its buffers once encoders exist
        			if (sessionVideo.getEncoderCount() > 0 && encoderSetupPending)
        			{
        				// Done once: the decoder and its buffers are created only when at least
        				// one encoder exists, so that a config arriving earlier is set up later
        				// when a config is seen again.
        				initDecoder(videoCodec, true);

        				createDecoderBuffers();
        				
        				if (width > 0 && height > 0)
        				{
        					allocateEncoderBuffers(width, height);
        				}
        				
        				// Cleared even when width or height is 0, in which case encoder buffers
        				// are never allocated by this method.
        				encoderSetupPending = false;
        			}

        			// pass the source size and frame rate to each encoder
            		if (encoderParamsPending)
            		{
            			Iterator iterator = transcodingSession.getVideoEncoderWorkers().iterator();
            			// In double-rate mode the encoders get twice the decoded rate, for example
            			// 29.97 becomes 59.94.
            			encoderFrameRate = frameRate * (deinterlaceDoubleRate?2:1);
            			
            			while(iterator.hasNext())
            			{
            				TranscoderWorkerVideoEncoder worker = (TranscoderWorkerVideoEncoder)iterator.next();
                			worker.setSourceVideoParams(width, height, encoderFrameRate);
            				
            				worker.setupEncoder();
            			}
            			encoderParamsPending = false;
            		}
				}
				
				// Reached for every config packet and, until one succeeds, for every frame, so
				// that a stream carrying SPS/PPS only in-band can still configure the decoder.
				if(isResetFrame || codecConfigDecodePending)
				{
					if(sessionVideo.getEncoderCount() > 0)
					{
						byte codecConfigBytes[] = null;
						if(isResetFrame)
						{
							// A config packet already has the 5-byte FLV header that the decoder
							// call below skips.
							codecConfigBytes = frameBytes;
						}
						else
						{
							
	    	    			byte codecInfoBytes[] = null;
	    					switch (videoCodec)
	    					{
	    						case 7: // H.264
	    							RTPPacketCodecConfigInfo h264info = H264Utils.extractCodecConfigFromFrame(frameBytes, 5, size - 5, h264NalUnitLength);
	    							if (h264info != null && h264info.sps != null && h264info.ppss != null)
	    								codecInfoBytes = H264Utils.codecConfigInfoToAVCC(h264info);
	                    	
	                    			break;
	    						case 10: // MPEG-4
	                    			{
    	    							byte[] avccBytes = new byte[size-5];
    	    							System.arraycopy(frameBytes, 5, avccBytes, 0, avccBytes.length);
                    					codecInfoBytes = MPEG4Utils.extractCodecBytes(avccBytes);
                    				}
	    							break;
	                    	
	    						case 11: // MPEG-2
                    			{
    	    							byte[] avccBytes = new byte[size-5];
    	    							System.arraycopy(frameBytes, 5, avccBytes, 0, avccBytes.length);
                    					codecInfoBytes = MPEG2Utils.extractCodecBytes(avccBytes);
                    				}
	    							break;
	                    	
	    						case 12: // H.265
	    							RTPPacketCodecConfigInfo h265info = H265Utils.extractCodecConfigFromFrame(frameBytes, 5, size - 5, h265NalUnitLength);
	    							if (h265info != null && h265info.vps != null && h265info.sps != null && h265info.ppss != null)
	    								codecInfoBytes = H265Utils.codecConfigInfoToHVCC(h265info);
	        						break;
	                    	
	    						default:
	    							break;
	    					}
	
	    					if(codecInfoBytes != null)
	    					{
	    						// Five leading zero bytes are reserved so that this array has the
	    						// same layout as a config packet for the offset-5 decoder call and
	    						// for savedCodecConfig.
	    						codecConfigBytes = new byte[5+codecInfoBytes.length];
	    						System.arraycopy(codecInfoBytes, 0, codecConfigBytes, 5, codecInfoBytes.length);
	    						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(27 * 13, "") + getContextStr() + Base64.regionMatches(-14 - 3, ""));
	    					}
						}
							
						if (codecConfigBytes != null && codecConfigBytes.length > 5)
						{
							// re-create the decoder after a failed codec config before feeding it the codec config
							if (codecConfigDecodeFailed)
								initDecoder(videoCodec, false);

							// Both 5 and length minus 5 skip the FLV header, so the decoder sees
							// only the AVCC, HVCC or raw config bytes.
							ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigBytes, 5L, codecConfigBytes.length-5);
							this.doNativeLogging();

							if (ret != 0)
							{
								// At most 256 config bytes are hex-dumped to keep the log line
								// bounded.
								int logLen = Math.min(256, codecConfigBytes.length - 5);
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-19 - 61, "") + getContextStr() + JSON.substring("", 27 * 3) + ret + "" + logLen + "" + (codecConfigBytes.length - 5) + Base64.regionMatches(268 / 77, "") + BufferUtils.encodeHexString(codecConfigBytes, 5, logLen));
								codecConfigDecodeFailed = true;
							}
							else
							{
								codecConfigDecodeFailed = false;
								
	                    		if (codecConfigBytes != null && codecConfigBytes.length > 5)
	                    		{
	                    			// Copied so that later changes to the packet buffer cannot
	                    			// alter the config that is replayed after a reset.
	                    			savedCodecConfig = new byte[codecConfigBytes.length];
	                    			System.arraycopy(codecConfigBytes, 0, savedCodecConfig, 0, savedCodecConfig.length);
	                    		}
		    					
	                    		codecConfigDecodePending = false;
							}
						}
					}
				}
				
				// Frames are added only after decoder setup, encoder setup and a successful codec
				// config; any other frame returns without polling the decoder.
				if (sendFrame 
					&& !isResetFrame 
					&& !encoderSetupPending 
					&& !encoderParamsPending
					&& !codecConfigDecodePending)
				{
					boolean resetDecoder = false;
					// Resets happen only on keyframes, so the rebuilt decoder can start cleanly
					// from a frame that needs no references.
					if (isVideoKeyframe)
					{
						// A full pendingFrames map means the decoder has stopped returning frames
						// for sent timecodes; for example, with the default limit, 150 unmatched
						// entries trigger a reset.
						if (pendingFrameLimit > 0 && pendingFrames.size() >= pendingFrameLimit)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(23 * 23, "") + getContextStr() + JSON.substring("", 17 - -21) + pendingFrames.size() + JSON.substring("", 543 / 161) + pendingFrameLimit + JSON.substring("", 751 / 138));
							resetDecoder = true;
						}
						else if (liveStreamTranscoder.getTranscodingSession().getAndClearResetDecoder())
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(14 - 53, "") + getContextStr() + Base64.regionMatches(11 * 25, ""));
							resetDecoder = true;
						}
					}
					
					if (resetDecoder)
					{
						// Timecodes sent to the old decoder will never be matched, so they are
						// discarded before it is rebuilt.
						pendingFrames.clear();
						initDecoder(videoCodec, false);
						
	                    if (savedCodecConfig != null)
	                    {
	        				// The rebuilt decoder has no codec config, so the saved one is fed
	        				// again before the keyframe is added.
	        				ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, savedCodecConfig, 5L, savedCodecConfig.length-5);
	        				this.doNativeLogging();

	        				if (ret != 0)
	        				{
	        					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 57 * 27) + getContextStr() + JSON.substring("", 55 - 15) + ret);
	        				}
	                    }
					}
					
					sessionVideo.notifyOnBeforeDecodeFrame(streamSource, this.frameCount);
	
					TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
					decodedFrame.timecode = ts;
					decodedFrame.frameType = frameType;
					TranscoderVideoFrameInfo frameInfo = null;
					// SEI units are only pulled from H.264 and H.265 frames, using the NAL length
					// learned from that codec's config.
					if ((videoCodec == 7 || videoCodec == 12)
						&& liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
					{
						List nalUnits = new ArrayList();
						switch (videoCodec)
						{
							case 7:
								H264Utils.getSEINALUnits(frameBytes, 5, size - 5, nalUnits, h264NalUnitLength);
								break;
							case 12:
								H265Utils.getSEINALUnits(frameBytes, 5, size - 5, nalUnits, h265NalUnitLength);
								break;
							default:
								break;
						}
						if (nalUnits.size() > 0)
						{
							if (frameInfo == null)
								frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
							frameInfo.setSEINALUnits(nalUnits);
						}
					}
		
					if (inPacket.isExtraData())
					{
						Map extraData = inPacket.extraDataClone();
						if (extraData != null)
						{
							if (frameInfo == null)
								frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
							frameInfo.setExtraData(extraData);
						}
					}
		
					if (frameInfo != null)
					{
						// Side data is stored under the same presentation timecode as the pending
						// frame so that it can be matched to the decoded output; trimming keeps
						// that store bounded.
						streamSource.putFrameInfo(ts, frameInfo);
						streamSource.trimFrameInfo();
					}
					
					// A second frame with the same timecode replaces the earlier entry, so only
					// one decoded frame can match that key.
					pendingFrames.put(new Long(ts), decodedFrame);
					
					if (showFirstFrameLog)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", 778 / 112) + getContextStr() + JSON.substring("", 31 - 44) + size + JSON.substring("", 13 * 43) + ts + Base64.regionMatches(-33 - 39, "") + frameType);
						showFirstFrameLog = false;
					}
		
					nativeSession.videoDecoderAddFrame(nativeObj, frameBytes, 5L, size-5, ts, frameType);
					this.doNativeLogging();
					// Marks the packet as in process, so run polls the decoder with a null holder
					// instead of popping new packets until the decoder reports the packet
					// consumed.
					sessionVideo.setPacketInProcess(true);
					sessionVideo.notifyOnAfterDecodeFrame(streamSource, this.frameCount);
					this.frameCount++;
					lastPacketHolder = packetHolder;
				}
				else
				{
					return;
				}
			}
	
			TranscoderLongByReference outFrameStatus = new TranscoderLongByReference();
			TranscoderLongByReference outTimeCode = new TranscoderLongByReference();
			int count = 0;
			
			boolean gotFrame = false;
			
			if (!doGetFrame)
			{
				do
				{
					if (!isActive())
					{
						sessionVideo.setPacketInProcess(false);
						return;
					}
		
					count++;
					// limit the number of decode attempts
					if (count > 100)
					{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(274 / 48, "") + getContextStr() + JSON.substring("", 1135 / 218));
		    			sessionVideo.setPacketInProcess(false);
						return;
					}
		
					outFrameStatus.value = 0;
					outTimeCode.value = -1;
					
					// The buffer slot index wraps around the decoder buffer count: with
					// decoderNextFrame 257 and 8 total frames the decode goes into slot 1.
					ret = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame%decoderTotalFrames, outFrameStatus, outTimeCode);
					this.doNativeLogging();
					decodeCount++;
					
					// A native error clears the in-process flag and leaves the loop without
					// output, so run can move on to the next packet.
					if (ret != 0)
					{
						sessionVideo.setPacketInProcess(false);
						break;
					}
					
					TranscoderDecodedFrame decodedFrame = null;					
					// status bits 0x01 and 0x40 end the wait for this packet
					if ((outFrameStatus.value&1L) == 1L || (outFrameStatus.value&0x40L) == 0x40L)
					{
						sessionVideo.setPacketInProcess(false);
						gotFrame = true;
					}
					
					// status bits 0x02 and 0x04 together mean a decoded frame is available
					if((outFrameStatus.value&2L) == 2L && ((outFrameStatus.value&4L) == 4L))
					{
						if (outTimeCode.value != -1)
						{
							Long key = new Long(outTimeCode.value);
							// drop pending frames older than the decoded one
							SortedMap<Long, TranscoderDecodedFrame> frameDropList = pendingFrames.headMap(key);
							if (!frameDropList.isEmpty())
							{
								frameDropList.clear();
							}
							// A timecode with no pending entry yields null; in that case nothing
							// is forwarded, but the loop still ends.
							decodedFrame = pendingFrames.remove(key);
						}
		
						boolean keyframe = (outFrameStatus.value&8L) == 8L;
						
						// The sent-frame count and scaler hand-off take the shared lock, because
						// run and the scaler side read the same session state.
						synchronized(lock)
						{
							if (decodedFrame != null)
							{
								sessionVideo.incDecoderSentFrames();
								if(videoScalerWorker != null)
								{
									decodedFrame.decoderNextFrame = decoderNextFrame;
									videoScalerWorker.addDecodedFrame(decodedFrame);
								}
							}
						}
						
						// in double-rate mode queue a get-frame request for the same packet
				        if (decodedFrame != null)
						{
	                        if (lastPacketHolder != null && deinterlaceDoubleRate)
	                        {
	                            TranscoderAMFPacketHolder holder = new TranscoderAMFPacketHolder(lastPacketHolder.packet);
	                            holder.isDoubleRateGetFrame = true;
	                            // Queued with index 0 and flagged as get-frame. run checks this
	                            // flag with peekPacket and forces the request through even while a
	                            // packet is in process, and decodePacket then fetches the second
	                            // field-rate frame.
	                            sessionVideo.addPacket(holder, 0);
	                        }
						}

						gotFrame = true;
					}
				}
				while (!gotFrame);
			}
			else
			{
				// handle an up-conversion by getting an individual frame
				outFrameStatus.value = 0;
				outTimeCode.value = -1;
				
				// Fetches an extra output frame into the next buffer slot without sending input;
				// the native side fills in only its timecode.
				nativeSession.videoDecoderGetFrame(nativeObj, decoderNextFrame%decoderTotalFrames, outTimeCode);
				this.doNativeLogging();
				decodeCount++;
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				// A get-frame result has no frame type of its own, so it gets the fixed type 2,
				// not the packet's type.
				decodedFrame.frameType = 2L;
				decodedFrame.timecode = outTimeCode.value;

				synchronized(lock)
				{
					if (decodedFrame != null)
					{
						sessionVideo.incDecoderSentFrames();
						if(videoScalerWorker != null)
						{
							decodedFrame.decoderNextFrame = decoderNextFrame;
							videoScalerWorker.addDecodedFrame(decodedFrame);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", -51 - -18) + this.getContextStr() + Base64.regionMatches(41 * 53, ""), e);
		}
		
	}
}
