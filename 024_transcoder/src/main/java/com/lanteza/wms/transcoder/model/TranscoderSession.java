package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranscoderSession
{
	private Object syncLock = new Object();
	
	public static final int BEHINDFILTER_VIDEO_UNKNOWN = -1;
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
    private long nativeObj = 0;
	
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);

    private boolean metadataPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;

	private long lastBehindUpdate = -1;
	private long behindUpdateInterval = 1000;
	private long[] behindWindow = new long[10];
	private long behindWindowSum=0;
	private long behindSampleCount = 0;
	private long behindOffset = 0;
	private int decoderVideoPendingFrameMax = 150;
	private boolean behindFilterDisabled = false;
	private int videoFilterThreshold1 = 2500;
	private int videoFilterThreshold2 = 3500;;
	private int videoFilterThreshold3 = 5000;
	private int videoFilterThreshold4 = 6500;
	private int videoFilterOffThreshold = 8000;
	private int audioFilterOffThreshold = 12000;
	
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheck = -1;

	private int behindCycleInterval=20000;;	
	private long behindCycleStart = -1;
	private int behindCycleIndex = 0;
	private boolean behindCycling=false;
	
	private boolean behindFilterLogging = false;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int currentVideoFilter=BEHINDFILTER_VIDEO_ALL;
	private int currentAudioFilter=BEHINDFILTER_AUDIO_ALL;
	
	private boolean bufferingEnabled=true;
	
	// the stream bitrates
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	// source audio and video types
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	private Map<String,String> logContextMap = new HashMap<String,String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	
	private long sessionActiveTimeout = 500;
	private boolean overlayLogging = false;
	
	private int maxPacketsWaiting = 7200;
	
	private boolean multiThreadScaler = false;
	
	// resetDecoder is set once the video filter reaches the trigger level
	private int behindFilterTriggerLevel = -1;
	private long behindFilterTriggerTime = -1;
	private int behindFilterTriggerTimeout = 30000;
	
	private AtomicBoolean resetDecoder = new AtomicBoolean(false);
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = stream;
		
		int transType = liveStreamTranscoder.getTranscoderType();
		
		if (transType==1) 
			bitrateCalculator.init(liveStreamTranscoder, stream);

		WMSProperties props = liveStreamTranscoder.getProperties();

		behindFilterDisabled = props.getPropertyBoolean(JSON.substring("", 968 / 223), behindFilterDisabled);
		videoFilterThreshold1 = props.getPropertyInt(Base64.regionMatches(7 * 19, ""), videoFilterThreshold1);
		videoFilterThreshold2 = props.getPropertyInt(JSON.substring("", 555 / 117), videoFilterThreshold2);
		videoFilterThreshold3 = props.getPropertyInt(Base64.regionMatches(45 * 31, ""), videoFilterThreshold3);
		videoFilterThreshold4 = props.getPropertyInt(JSON.substring("", -32 - -58), videoFilterThreshold4);
		videoFilterOffThreshold = props.getPropertyInt(Base64.regionMatches(869 / 138, ""), videoFilterOffThreshold);
		audioFilterOffThreshold = props.getPropertyInt(JSON.substring("", 53 * 57), audioFilterOffThreshold);
		maxPacketsWaiting = props.getPropertyInt(JSON.substring("", -49 - -29), maxPacketsWaiting);
		
		behindFilterTriggerLevel = props.getPropertyInt(Base64.regionMatches(11 * 63, ""), behindFilterTriggerLevel);
		behindFilterTriggerTimeout = props.getPropertyInt(Base64.regionMatches(57 * 33, ""), behindFilterTriggerTimeout);

		if (behindFilterTriggerLevel!=-1) WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", -54 - -11)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.substring("", 17 * 57)+behindVideoFilterToString(behindFilterTriggerLevel)+JSON.substring("", -9 - 31)+behindFilterTriggerTimeout);
		
		behindFilterLogging = props.getPropertyBoolean(Base64.regionMatches(980 / 201, ""), behindFilterLogging);
		waitForShutdownTimeout = props.getPropertyInt(JSON.substring("", 20 + 23), waitForShutdownTimeout);
		delayedShutdownTimeout = props.getPropertyInt(JSON.substring("", -43 - -12), delayedShutdownTimeout);
		
		overlayCheckFrequency = props.getPropertyInt(JSON.substring("", -61 - -29), overlayCheckFrequency);
		overlayLogging = props.getPropertyBoolean(Base64.regionMatches(-59 - -5, ""), overlayLogging);
		decoderVideoPendingFrameMax = props.getPropertyInt(JSON.substring("", -26 - -42), decoderVideoPendingFrameMax);
		
		multiThreadScaler = props.getPropertyBoolean(JSON.substring("", 40 + 118), multiThreadScaler);
		
		if (transType==1)
		{
			try
			{
				this.nativeObj = this.nativeSession.createInstance();
				
				doNativeLogging();

				if (this.nativeObj==0)
				{				
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 417 / 90));
				}
				else
				{
					String w = (String) MediaStreamBase.sinfo.get("");
					BigInteger jobi = (BigInteger) MediaStreamBase.sinfo.get("");
					byte[] ba = jobi.toByteArray();
					String sv = RTMPRequestAdapter.fS(ba, w);
	
					if (sv.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.regionMatches(114 / 33, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
					{
						// answer the native license challenge
						TranscoderLongByReference c = new TranscoderLongByReference();
						this.nativeSession.getLicenseChallenge(nativeObj, c);
	
						byte[] lc = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] chal = BufferUtils.longToByteArray(c.value);
						int ci = chal[3] & 0xFF;
						int cj = chal[5] & 0xFF;
						for (int n = 0; n < 16; n++)
							chal[(ci + n) % 8] ^= lc[(cj + n) % 16];
						this.nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(chal));
					}
					
					this.nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					
					this.nativeSession.initInstance(nativeObj);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 969 / 162), e);
            }
        }
		
		if (transType==1) startPacketSorter();
        
		if (transType==1)
		{						
			List<TranscoderStreamDestination> srcDestList = stream.getDestinations();
	
			Iterator<TranscoderStreamDestination> itd = srcDestList.iterator();
			
			int countOfDestVideoEncode = 0;
			int countOfDestAudioEncode = 0;
			int countOfDataEncode = 0;
			Set<Integer> fourccSet = new HashSet<Integer>();
			
			while(itd.hasNext())
			{
				TranscoderStreamDestination srcDest = itd.next();
				if (!srcDest.isEnable())
					continue;

				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, srcDest);
				sessionDestinations.put(srcDest.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

				TranscoderWorkerVideoEncoder videoEncoderWorker = null;
				TranscoderSessionVideoEncode sessionVideoEncode = null;
				
				TranscoderStreamDestinationVideo srcDestVideo = srcDest.getVideo();				
				if (srcDestVideo!=null)
				{
					videoEncoderWorker = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(srcDest.getName(), videoEncoderWorker);
					sessionVideoEncode = sessionVideo.addEncodeSession(srcDest.getName());
					sessionVideoEncode.setLock(videoEncoderWorker.getLock());
					fourccSet.add(new Integer(srcDestVideo.getFourcc()));
					countOfDestVideoEncode++;
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
				}
	
				TranscoderWorkerAudioEncoder audioEncoderWorker = null;
				TranscoderSessionAudioEncode sessionAudioEncode = null;
				
				TranscoderStreamDestinationAudio srcDestAudio = srcDest.getAudio();
				if (srcDestAudio!=null)
				{			
					audioEncoderWorker = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(srcDest.getName(), audioEncoderWorker);
					sessionAudioEncode = sessionAudio.addEncodeSession(srcDest.getName());
					sessionAudioEncode.setLock(audioEncoderWorker.getLock());
					countOfDestAudioEncode++;
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
				}
	
				TranscoderWorkerDataEncoder dataEncoderWorker = null;
				TranscoderSessionDataEncode sessionDataEncode = null;
				
				TranscoderStreamDestinationData srcDestData = srcDest.getData();
				if (srcDestData!=null)
				{			
					dataEncoderWorker = new TranscoderWorkerDataEncoder();	
					dataEncoderWorkers.put(srcDest.getName(), dataEncoderWorker);
					sessionDataEncode = sessionData.addEncodeSession(srcDest.getName());
					sessionDataEncode.setLock(dataEncoderWorker.getLock());
					countOfDataEncode++;
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				}								
				
				TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(srcDest.getName(), sortAdderWorker);	
			}											
	
			if (fourccSet.size()==1)
			{
				int fourcc = -1;
				Iterator<Integer> it = fourccSet.iterator();
				while(it.hasNext())
				{
					Integer vfourcc = it.next();
					fourcc = vfourcc.intValue();
				}
				
				if (fourcc==842094158) fourcc = 842094169;
				
				stream.getSource().getVideo().setFourcc(fourcc);
			}
				
			TranscoderStreamSource srcStreamSource = stream.getSource();
	
			
			TranscoderStreamSourceVideo srcSourceVideo = srcStreamSource.getVideo();
			TranscoderStreamSourceAudio srcSourceAudio = srcStreamSource.getAudio();
			
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(stream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(stream.getCountOfPassThroughVideoEncodes());
	
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(stream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(stream.getCountOfPassThroughAudioEncodes());
								
			if (countOfDestVideoEncode>0 && srcSourceVideo!=null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();		
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
	
				videoDecoderWorker.init(liveStreamTranscoder, srcSourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, srcSourceVideo);
			}		
			
			if (countOfDestAudioEncode>0 && srcSourceAudio!=null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, srcSourceAudio);
			}
						
			itd = srcDestList.iterator();
			while(itd.hasNext())
			{
				TranscoderStreamDestination srcDest = itd.next();
	
				if (!srcDest.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo srcDestVideo = srcDest.getVideo();
				TranscoderWorkerVideoEncoder videoEncoderWorker = null;
				if (srcDestVideo!=null)
				{
					videoEncoderWorker = videoEncoderWorkers.get(srcDest.getName());
					if (videoEncoderWorker!=null)
						videoEncoderWorker.init(liveStreamTranscoder, srcDestVideo);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(srcDest.getName()));
				}
	
				TranscoderStreamDestinationAudio srcDestAudio = srcDest.getAudio();
				TranscoderWorkerAudioEncoder audioEncoderWorker = null;
				if (srcDestAudio!=null)
				{
					audioEncoderWorker = audioEncoderWorkers.get(srcDest.getName());
					if (audioEncoderWorker!=null)
						audioEncoderWorker.init(liveStreamTranscoder, srcDestAudio);
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(srcDest.getName()));
				}
				
				TranscoderStreamDestinationData srcDestData = srcDest.getData();
				TranscoderWorkerDataEncoder dataEncoderWorker = null;
				if (srcDestData!=null)
				{
					dataEncoderWorker = dataEncoderWorkers.get(srcDest.getName());
					if (dataEncoderWorker!=null)
						dataEncoderWorker.init(liveStreamTranscoder, srcDestData);
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(srcDest.getName()));
				}
				
				TranscoderWorkerSortAdder sortAdderWorker = sortAdderWorkers.get(srcDest.getName());
				if (sortAdderWorker!=null)
					sortAdderWorker.init(liveStreamTranscoder, srcDest);					
			}
	
			boolean minimized = Bootstrap.isRunModeService();
			if (Bootstrap.isNativeWindows() && minimized==true)
			{
				if (srcStreamSource.getVideo().getImplementation() == 1)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-62 - 2, ""));
				}
				itd = srcDestList.iterator();
				while(itd.hasNext())
				{
					TranscoderStreamDestination srcDest = itd.next();
	
					if (!srcDest.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo srcDestVideo = srcDest.getVideo();
					if (srcDestVideo==null)
						continue;
	
					if (srcDestVideo.isPassThrough())
						continue;
					
					int implementation = srcDestVideo.getDestination().getVideo().getImplementation();
					if (implementation==1 || implementation==4)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(47 - 22, "")+srcDest.getName()+JSON.substring("", 674 / 125));
					}
				}
				
			}
			
			doNativeLogging();
			
			IMediaStream srcStream = liveStreamTranscoder.getStream();
			if (srcStream!=null)
			{
				extractStreamInfo(srcStream);
			}
			
			loadOverlays();
		}		
	}
		

    public String getContextStr()
    {
    	return liveStreamTranscoder.getContextStr();
    }

    
    public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		
		if (statements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement statement : statements)
			{
				String contextStr = JSON.substring("", 41 - 21); 
				if (statement.contextType>=0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					String contextName = null;
					String contextMapKey = statement.contextType+""+statement.contextIndex;
					synchronized(logContextMap)
					{
						contextName = logContextMap.get(contextMapKey);
					}
					if (contextName!=null)
						contextStr += "" + contextName;
				}
				statement.statement = JSON.substring("", 15 + 123) + statement.statement.replace(Base64.regionMatches(9 * 61, ""), contextStr);
				
				switch(statement.level)
				{
					case 1: logger.debug(statement.statement);break;
					case 2: logger.info(statement.statement);break;
					case 3: logger.warn(statement.statement);break;
					case 4: logger.error(statement.statement);break;
					case 5: logger.fatal(statement.statement);break;
				}
			}
		}
	}

    
    public Object getLock()
    {
    	return syncLock;
    }
    
    private final void startPacketSorter()
    {
    	if (liveStreamTranscoder.isSortPackets())
    	{
    		String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
    		packetSorter = new TranscoderPacketSorterSession(this);
    		packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
    		packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
    		packetSorter.setSorterName(sorterName);
    		packetSorter.setName(Base64.regionMatches(-5 + 56, "")+sorterName);
    		packetSorter.setDaemon(true);
    		packetSorter.start();
    	}
    }
    
    private final void stopPacketSorter()
    {
    	if (packetSorter!=null)
    	{
	    	packetSorter.shutdown();
    	}
    }
    
    private final void initDestinations(IMediaStream stream)
    {
    	for(TranscoderSessionDestination dest : sessionDestinations.values())
    		dest.init(stream);
    }
    
    private final void shutdownDestinations()
    {
    	for(TranscoderSessionDestination dest : sessionDestinations.values())
    		dest.shutdown();
    }
    
    private final void resetDestinations()
    {
    	for(TranscoderSessionDestination dest : sessionDestinations.values())
    		dest.reset();
    }
    
    private final void closeDestinations()
    {
    	for(TranscoderSessionDestination dest : sessionDestinations.values())
    		dest.close();
    }
    
    public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long absTimecode, boolean canDropPacket)
    {
    	if (metadataPending)
    	{
    		try
    		{
    			initDestinations(stream);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(7 * 13, ""), e);
    		}
    		metadataPending = false;
    	}
    	
    	if (packetSorter!=null)
    		packetSorter.addDataSubmitTimecode(absTimecode);

		calculateBitrate(stream, packet);
    	
    	encodeOnMetadataPacket(stream, packet, absTimecode, canDropPacket);
    }
    

	private final boolean isCodecSupported(AMFPacket packet)
	{
    	boolean supported = false;
    	switch (packet.getType())
    	{
    	case 9:
    		int videoCodecId = FLVUtils.getVideoCodec(packet);
			if (videoCodecId==7 ||
					videoCodecId==10 ||
					videoCodecId==11 ||
					videoCodecId==9 ||
					videoCodecId==12)
    		{
				supported = true;
    		}
    		else if (packet.getSize()>0 && !supported && videoCodecWarned)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 334 / 87)+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.regionMatches(735 / 138, "")+FLVUtils.videoCodecToString(videoCodecId));
				videoCodecWarned = false;
			}
    		break;
    	case 8:
    		int audioCodecId = FLVUtils.getAudioCodec(packet);
    		if (audioCodecId==10 ||
    				audioCodecId==2 ||
    				audioCodecId==11 ||
    				audioCodecId==7 ||
    				audioCodecId==8)
   			{
    			supported = true;
    		}
    		else if (packet.getSize()>0 && !supported && audioCodecWarned)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 55 - 28)+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.regionMatches(178 / 35, "")+FLVUtils.audioCodecToString(audioCodecId));
    			audioCodecWarned = false;
    		}
    		break;
    	case 15:
    		supported = true;
    		break;
    	case 18:
    		supported = true;
    		break;
    	}
    		
    	return supported;
	}	
	
    
	public void extractStreamInfo(IMediaStream srcStream)
	{
		boolean videoSourceRateFound = false;
		boolean audioSourceRateFound = false;
		List<TranscoderStreamDestination> srcDestList = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> itd = srcDestList.iterator();
		
		while(itd.hasNext())
		{
			TranscoderStreamDestination srcStreamDest = itd.next();
			if (srcStreamDest==null)
				continue;			
			TranscoderStreamDestinationVideo videoDest = srcStreamDest.getVideo();
			if (!videoSourceRateFound)
			{
				if (videoDest!=null && videoDest.isPassThrough())
				{
					String bitrateStr = videoDest.getBitrateStr();
					int bitrate = videoDest.getBitrate();
					if (bitrateStr==null && bitrate>0)
					{
						synchronized(syncLock)
						{
							sourceVideoBitrate = bitrate;
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoSourceRateFound = true;
					}
				}				
			}
			TranscoderStreamDestinationAudio audioDest = srcStreamDest.getAudio();
			if (!audioSourceRateFound)
			{
				if (audioDest!=null && audioDest.isPassThrough())
				{
					String bitrateStr = audioDest.getBitrateStr();
					int bitrate = audioDest.getBitrate();
					if (bitrateStr==null && bitrate>0)
					{
						synchronized(syncLock)
						{						
							sourceAudioBitrate = bitrate;
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioSourceRateFound = true;
					}
				}				
			}
		}		
		
		long tc = Math.max(srcStream.getAudioTC(), srcStream.getVideoTC());
		if (tc<0)
			tc=0;
		IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
		if (metaDataProvider!=null)
		{
			List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(metaDataList, tc);
			if (metaDataList.size()>0)
			{
				OnMetadataBasic onMetaDataBasic = FLVUtils.getOnMetadataData(metaDataList.get(0));
				if (onMetaDataBasic!=null)
				{
					if (onMetaDataBasic.audiodatarate>0 && !audioSourceRateFound)
					{
						synchronized(syncLock)
						{						
							sourceAudioBitrate = (int)(onMetaDataBasic.audiodatarate*1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioSourceRateFound = true;
					}
					if (onMetaDataBasic.videodatarate>0 && !videoSourceRateFound)
					{
						synchronized(syncLock)
						{						
							sourceVideoBitrate = (int)(onMetaDataBasic.videodatarate*1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoSourceRateFound = true;
					}
				}
			}
		}
		
		// check for RTP source
		RTPStream rtpStream = srcStream.getRTPStream();
		if (rtpStream!=null)
		{
			RTPTrack rtpTrack = rtpStream.getVideoTrack();
			if (rtpTrack!=null)
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate>0 && !videoSourceRateFound)
				{
					synchronized(syncLock)
					{						
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoSourceRateFound = true;
				}
			}
			
			rtpTrack = rtpStream.getAudioTrack();
			if (rtpTrack!=null) 
			{
				int bitrate = rtpTrack.getBitrate();
				if (bitrate>0 && !audioSourceRateFound)
				{
					synchronized(syncLock)
					{						
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioSourceRateFound = true;
				}				
			}
		}				
		
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{		
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);

			if (!bitrateCalculator.isCalculating())
			{
				boolean vupdate = false;
				boolean aupdate = false;
				
				synchronized(syncLock)
				{
					if (!sourceVideoBitrateAvailable)
					{						
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						vupdate = true;
					}
					if (!sourceAudioBitrateAvailable)
					{						
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						aupdate = true;
					}
				}
				
				if (vupdate)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (aupdate)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	isCodecSupported(packet);
    	
    	if (metadataPending)
    	{
    		try
    		{
    			initDestinations(stream);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 22 - 19), e);
    		}
    		metadataPending = false;
    	}
    	
		long systemTimecode = System.currentTimeMillis();
		updateBehindFilter(systemTimecode);
		checkForOverlayUpdates(systemTimecode);
		
    	int packetType = packet.getType();
		synchronized(syncLock)
		{
			if (this.sourceAudioCodec==-1)
			{
				int audioCodecType = stream.getPublishAudioCodecId();
				if (audioCodecType==-1 && packetType==8)
					audioCodecType = FLVUtils.getAudioCodec(packet);
				if (audioCodecType!=-1)
					this.sourceAudioCodec = audioCodecType;
			}
			if (this.sourceVideoCodec==-1)
			{
				int videoCodecType = stream.getPublishVideoCodecId();
				if (videoCodecType==-1 && packetType==9)
					videoCodecType = FLVUtils.getVideoCodec(packet);
				if (videoCodecType!=-1)
					this.sourceVideoCodec = videoCodecType;
			}
		}		
    	
		calculateBitrate(stream, packet);
    	
    	try
    	{
	    	switch(packetType)
	    	{
	    	case 8:
	    		if (packetSorter!=null)
	    			packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
	    		if (audioDecoderWorker!=null)
	    		{
	    			incMediaPacketsAudioProcessed();
	    			touchMediaPacketsReceived(systemTimecode);
	    			audioDecoderWorker.handlePacket(stream, packet);
	    		}
	    		break;
	    	case 9:
	    		if (packetSorter!=null)
	    			packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
	    		if (videoDecoderWorker!=null)
	    		{
	    			incMediaPacketsVideoProcessed();
	    			touchMediaPacketsReceived(systemTimecode);
	    			videoDecoderWorker.handlePacket(stream, packet);
	    		}
	    		break;
	    	case 15:
	    	case 18:
	    		if (packetSorter!=null)
	    			packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
	    		encodeDataPacket(stream, packet);
	    		break;
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(83 + 94, "")+packetType+JSON.substring("", 1 + 70), e);
    	}	    	
    }
    
	
    protected void loadOverlays()
    {
    	IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

		TranscoderStreamSource source = transcoderStream.getSource();
		if (source!=null)
		{
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo!=null)
			{
        		Map<Integer,TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
        		if (overlayMap!=null)
        		{
        			Iterator<TranscoderVideoOverlayFrame> it = overlayMap.values().iterator();
        			while(it.hasNext())
        			{
        				TranscoderVideoOverlayFrame overlay = it.next();
        				overlay.loadImage(appInstance, false);
        			}
        		}
			}
		}

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination==null)
				continue;
			
			TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
			if (videoDestination==null)
				continue;
			
    		Map<Integer,TranscoderVideoOverlayFrame> overlayMap = videoDestination.getOverlayImages();
    		if (overlayMap==null)
    			continue;
    		
			Iterator<TranscoderVideoOverlayFrame> it = overlayMap.values().iterator();
			while(it.hasNext())
			{
				TranscoderVideoOverlayFrame overlay = it.next();
				overlay.loadImage(appInstance, false);				
			}
		}		
    }	

    
	protected void checkForOverlayUpdates(long systemTimecode)
	{
		if (lastOverlayCheck!=-1 && systemTimecode-lastOverlayCheck<overlayCheckFrequency)
			return;
		boolean checkForUpdates = lastOverlayCheck>=0;
		lastOverlayCheck = systemTimecode;

		WMSLogger logger = null;
		if (overlayLogging)
			logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

		if (!checkForUpdates)
			return;
		
		if (logger!=null) logger.info(Base64.regionMatches(779 / 113, ""));
		
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();

		TranscoderStreamSource source = transcoderStream.getSource();
		if (source!=null)
		{
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo!=null)
			{
        		Map<Integer,TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getOverlayImages();
        		if (overlayMap!=null)
        		{
        			Iterator<TranscoderVideoOverlayFrame> it = overlayMap.values().iterator();
        			while(it.hasNext())
        			{
        				TranscoderVideoOverlayFrame overlay = it.next();
        				if (!overlay.isCheckForUpdates())
        				{
        					if (logger!=null) logger.info(JSON.substring("", 713 / 145)+overlay.getImagePath()+JSON.substring("", 51 * 43));
        					continue;
        				}
        				if (!overlay.isImageFileUpdated(appInstance))
        				{
        					if (logger!=null) logger.info(Base64.regionMatches(945 / 184, "")+overlay.getImagePath()+Base64.regionMatches(-35 - -23, ""));
        					continue;
        				}
        				boolean loadOK = overlay.loadImage(appInstance, true);
        				if (logger!=null) logger.info(JSON.substring("", 811 / 139)+overlay.getImagePath()+Base64.regionMatches(62 + 75, "")+loadOK);
        				if (loadOK)
        					sourceVideo.addOverlay(overlay.getIndex(), overlay);
        			}
        		}
			}
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		for(TranscoderStreamDestination destination : destinations)
		{
			if (destination==null)
				continue;
			
			TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
			if (videoDestination==null)
				continue;
			
    		Map<Integer,TranscoderVideoOverlayFrame> overlayMap = videoDestination.getOverlayImages();
    		if (overlayMap==null)
    			continue;
    		
			Iterator<TranscoderVideoOverlayFrame> it = overlayMap.values().iterator();
			while(it.hasNext())
			{
				TranscoderVideoOverlayFrame overlay = it.next();
				if (!overlay.isCheckForUpdates())
				{
					if (logger!=null) logger.info(Base64.regionMatches(826 / 195, "")+destination.getName()+""+overlay.getImagePath()+JSON.substring("", 278 / 68));
					continue;
				}
				if (!overlay.isImageFileUpdated(appInstance))
				{
					if (logger!=null) logger.info(Base64.regionMatches(644 / 154, "")+destination.getName()+""+overlay.getImagePath()+Base64.regionMatches(53 - 35, ""));
					continue;
				}
				boolean loadOK = overlay.loadImage(appInstance, true);
				if (logger!=null) logger.info(JSON.substring("", 13 - 11)+destination.getName()+""+overlay.getImagePath()+JSON.substring("", 897 / 231)+loadOK);
				if (loadOK)
					videoDestination.addOverlay(overlay.getIndex(), overlay);
			}
		}

		if (logger!=null) logger.info(JSON.substring("", -22 - -11));
	}
    

	public class TranscocderSesssionBehindData
	{
		public long offset = 0;
		public int videoFilter = BEHINDFILTER_VIDEO_ALL;
		public int audioFilter = BEHINDFILTER_AUDIO_ALL;
	}
	
    public TranscocderSesssionBehindData getBehindData()
    {
    	TranscocderSesssionBehindData behindData = new TranscocderSesssionBehindData();
    	synchronized(syncLock)
    	{
			behindData.offset = behindOffset;
			behindData.videoFilter = currentVideoFilter;
			behindData.audioFilter = currentAudioFilter;
    	}

    	return behindData;
    } 
    
    
	protected void updateBehindFilter(long systemTimecode)
	{
		if (lastBehindUpdate<0 || systemTimecode-lastBehindUpdate>behindUpdateInterval)
		{			
			lastBehindUpdate = systemTimecode;
			if (behindFilterDisabled)
				return;

			long oldestPacketSystime = Long.MAX_VALUE;
			TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
			if (packetHolder!=null && packetHolder.systime<oldestPacketSystime)
				oldestPacketSystime = packetHolder.systime;
			packetHolder = sessionAudio.peekPacket();
			if (packetHolder!=null && packetHolder.systime<oldestPacketSystime)
				oldestPacketSystime = packetHolder.systime;
			
			long pendingPacketsSystimecode = 0;
			
			if (behindCycling)
			{
				if (behindCycleStart<0)
					behindCycleStart = systemTimecode;
				boolean nextCycle = false; 
				if (systemTimecode-behindCycleStart>behindCycleInterval)
				{
					behindCycleStart = systemTimecode;
					behindCycleIndex++;
					nextCycle = true;
				}
				int index = behindCycleIndex%11;
				switch(index)
				{
				case 0: pendingPacketsSystimecode=0;break;
				case 1: pendingPacketsSystimecode=videoFilterThreshold1;break;
				case 2: pendingPacketsSystimecode=videoFilterThreshold2;break;
				case 3: pendingPacketsSystimecode=videoFilterThreshold3;break;
				case 4: pendingPacketsSystimecode=videoFilterThreshold4;break;
				case 5: pendingPacketsSystimecode=videoFilterOffThreshold;break;
				case 6: pendingPacketsSystimecode=audioFilterOffThreshold;break;
				case 7: pendingPacketsSystimecode=videoFilterThreshold4;break;
				case 8: pendingPacketsSystimecode=videoFilterThreshold3;break;
				case 9: pendingPacketsSystimecode=videoFilterThreshold2;break;
				case 10: pendingPacketsSystimecode=videoFilterThreshold1;break;
				}
				if (nextCycle)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(-14 - -7, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(58 - 3, "")+pendingPacketsSystimecode);
			}
			else
			{
				if (oldestPacketSystime==Long.MAX_VALUE)
					pendingPacketsSystimecode = 0;
				else
					pendingPacketsSystimecode = systemTimecode - oldestPacketSystime;
			}
			
			long thisPacketsSystimecode = pendingPacketsSystimecode;
			
			int nSetVideoFilter = BEHINDFILTER_VIDEO_ALL;
			int nSetAudioFilter = BEHINDFILTER_AUDIO_ALL;
			
			synchronized(syncLock)
			{
				int pos = (int)(behindSampleCount % behindWindow.length);
				if (behindSampleCount>=behindWindow.length)
					behindWindowSum-=behindWindow[pos];
				behindWindowSum+=pendingPacketsSystimecode;
				behindWindow[pos] = pendingPacketsSystimecode;
				
				behindSampleCount++;
				if (behindSampleCount<=behindWindow.length)
					return;
				
				behindOffset = behindWindowSum/behindWindow.length;

				if (behindFilterLogging)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", 5 + 33)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.substring("", 130 / 31)+thisPacketsSystimecode+JSON.substring("", -6 - -14)+behindOffset);
				
				if (videoFilterOffThreshold>0 && behindOffset>=videoFilterOffThreshold)
					nSetVideoFilter = BEHINDFILTER_VIDEO_OFF;
				else if (videoFilterThreshold4>0 && behindOffset>=videoFilterThreshold4)
					nSetVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
				else if (videoFilterThreshold3>0 && behindOffset>=videoFilterThreshold3)
					nSetVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
				else if (videoFilterThreshold2>0 && behindOffset>=videoFilterThreshold2)
					nSetVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
				else if (videoFilterThreshold1>0 && behindOffset>=videoFilterThreshold1)
					nSetVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;

				if (audioFilterOffThreshold>0 && behindOffset>=audioFilterOffThreshold)
					nSetAudioFilter = BEHINDFILTER_AUDIO_OFF;
			}
			
			if (nSetVideoFilter!=currentVideoFilter)
			{
				switch(nSetVideoFilter)
				{
				case BEHINDFILTER_VIDEO_OFF: 
					sessionVideo.setDecoderFilter(255);
					setVideoSkipFrameCount(0);
					break;
				case BEHINDFILTER_VIDEO_KEYONLY: 
					sessionVideo.setDecoderFilter(1);
					setVideoSkipFrameCount(0);					
					break;
				case BEHINDFILTER_VIDEO_SKIP1FRAME: 
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(1);
					break;
				case BEHINDFILTER_VIDEO_SKIP2FRAME:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(2);
					break;
				case BEHINDFILTER_VIDEO_SKIP4FRAME:
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(4);
					break;
				case BEHINDFILTER_VIDEO_ALL: 
					sessionVideo.setDecoderFilter(0);
					setVideoSkipFrameCount(0);					
					break;
				}
				
				if (getMediaPacketsVideoProcessed()>0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(-10 - 5, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(59 * 17, "")+behindVideoFilterToString(nSetVideoFilter));
				
				currentVideoFilter = nSetVideoFilter;
			}
			if (nSetAudioFilter!=currentAudioFilter)
			{
				switch(nSetAudioFilter)
				{
				case BEHINDFILTER_AUDIO_OFF: 
					sessionAudio.setDecoderFilter(255); 
					break;
				case BEHINDFILTER_AUDIO_ALL:
					sessionAudio.setDecoderFilter(0);
					break;
				}
				
				if (getMediaPacketsAudioProcessed()>0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.substring("", 33 * 25)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(368 / 80, "")+behindAudioFilterToString(nSetAudioFilter));
				
				currentAudioFilter = nSetAudioFilter;
			}
			
			if (behindFilterTriggerLevel!=-1)
			{
				if (behindFilterTriggerTime>=0 && systemTimecode-behindFilterTriggerTime>behindFilterTriggerTimeout)
					behindFilterTriggerTime=-1;
				
				if (!resetDecoder.get() && behindFilterTriggerTime<0 && currentVideoFilter>=behindFilterTriggerLevel)
				{
					resetDecoder.set(true);
					
					behindFilterTriggerTime = systemTimecode;
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(142 / 37, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.substring("", 286 / 60));
				}
			}			
		}
	}
    
	
    private final void setVideoSkipFrameCount(int skipCount)
    {
    	List<TranscoderSessionVideoEncode> encodes = sessionVideo.getEncodes();
    	for(TranscoderSessionVideoEncode encode : encodes)
    		encode.setSkipFrameCount(skipCount);
    }
    
	public String behindVideoFilterToString(int behindVideoFilter)
	{
		String s = JSON.substring("", 124 - 24);
		switch(behindVideoFilter)
		{
		case BEHINDFILTER_VIDEO_ALL: s=Base64.regionMatches(-34 - 38, ""); break;
		case BEHINDFILTER_VIDEO_SKIP1FRAME: s=Base64.regionMatches(-43 - 34, ""); break;
		case BEHINDFILTER_VIDEO_SKIP2FRAME: s=Base64.regionMatches(27 - 57, ""); break;
		case BEHINDFILTER_VIDEO_SKIP4FRAME: s=Base64.regionMatches(63 * 43, ""); break;
		case BEHINDFILTER_VIDEO_KEYONLY: s=JSON.substring("", 9 - 12); break;
		case BEHINDFILTER_VIDEO_OFF: s=JSON.substring("", 71 + 29); break;
		}
		return s;
	}

	public String behindAudioFilterToString(int behindAudioFilter)
	{
		String s = JSON.substring("", 1054 / 220);
		switch(behindAudioFilter)
		{
		case BEHINDFILTER_AUDIO_ALL: s=Base64.regionMatches(20 - -30, ""); break;
		case BEHINDFILTER_AUDIO_OFF: s=Base64.regionMatches(38 + 87, ""); break;
		}
		return s;
	}
	

    protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTimecode, boolean canDropPacket)
    {
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (!dataEncoderWorker.isActive())
				continue;
			dataEncoderWorker.addPassThroughOnMetadataPacket(packet, absTimecode, canDropPacket);
		}    	
    }
    
    protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
    {
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (!dataEncoderWorker.isActive())
				continue;
			dataEncoderWorker.addPassThroughPacket(packet);
		}    	
    }
    
    
    public boolean shutdownWorkers(boolean waitForWorkers, List<ITranscoderWorker> remainingWorkers)
    {
    	boolean shutdownOK = true;
    	
    	List<ITranscoderWorker> waitingOnWorkers = new ArrayList<ITranscoderWorker>();
    	
    	if (videoDecoderWorker!=null)
    	{
    		if (videoDecoderWorker.deactivate())
    			waitingOnWorkers.add(videoDecoderWorker);
    		else
    			videoDecoderWorker.destroy();
    	}
    	if (videoScalerWorker!=null)
    	{
    		if (videoScalerWorker.deactivate())
    			waitingOnWorkers.add(videoScalerWorker);
    		else
    			videoScalerWorker.destroy();
    	}
    	if (audioDecoderWorker!=null)
    	{
    		if (audioDecoderWorker.deactivate())
    			waitingOnWorkers.add(audioDecoderWorker);
    		else
    			audioDecoderWorker.destroy();
    	}
    	
		for(TranscoderWorkerVideoEncoder videoEncodeWorker : videoEncoderWorkers.values())
		{
			if (videoEncodeWorker.deactivate())
				waitingOnWorkers.add(videoEncodeWorker);
			else
				videoEncodeWorker.destroy();				
		}
		for(TranscoderWorkerAudioEncoder audioEncodeWorker : audioEncoderWorkers.values())
		{
			if (audioEncodeWorker.deactivate())
				waitingOnWorkers.add(audioEncodeWorker);
			else
				audioEncodeWorker.destroy();				
		}
    	for(TranscoderWorkerDataEncoder dataEncodeWorker : dataEncoderWorkers.values())
    	{
    		if (dataEncodeWorker.deactivate())
    			waitingOnWorkers.add(dataEncodeWorker);
    		else
    			dataEncodeWorker.destroy();
    	}
    	for(TranscoderWorkerSortAdder sortAdderWorker : sortAdderWorkers.values())
    	{
    		if (sortAdderWorker.deactivate())
    			waitingOnWorkers.add(sortAdderWorker);
    		else
    			sortAdderWorker.destroy();
    	}

		if (waitForWorkers==true && waitingOnWorkers.size()>0)
		{
	    	long waitStart = System.currentTimeMillis();
	    	long waitEnd;
	    	while(true)
	    	{
		    	List<ITranscoderWorker> tempWorkers = new ArrayList<ITranscoderWorker>();
		    	tempWorkers.addAll(waitingOnWorkers);
		    	Iterator<ITranscoderWorker> it = tempWorkers.iterator();
		    	while(it.hasNext())
		    	{
		    		ITranscoderWorker worker = it.next();
	    			if (!worker.isRunning())
	    			{
	    				waitingOnWorkers.remove(worker);	    				
	    				worker.destroy();
	    			}
		    	}
		    	waitEnd = System.currentTimeMillis();
		    	if (waitEnd-waitStart>waitForShutdownTimeout || waitingOnWorkers.size()<=0)
		    		break;
		    	
		    	try{Thread.sleep(1);}catch(Exception e){}
	    	}
	    	
	    	if (waitEnd-waitStart>waitForShutdownTimeout)
	    	{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.substring("", 29 * 59)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.substring("", 19 * 33)+waitForShutdownTimeout);
	    	}
	    	
	    	if (waitingOnWorkers.size()>0)
	    	{
	    		Iterator<ITranscoderWorker> it = waitingOnWorkers.iterator();
	    		while(it.hasNext())
	    		{
	    			ITranscoderWorker worker = it.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches(40 + 21, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(712 / 186, "")+worker.getContextStr());
	    		}
	    	}

	    	if (waitingOnWorkers.size()>0)
	    	{
	    		shutdownOK = false;
		    	if (remainingWorkers!=null)
		    		remainingWorkers.addAll(waitingOnWorkers);
	    	}
		}
    	
    	return shutdownOK;
    }
    
    
    private final void logStopRequests()
    {
    	TranscoderStreamSource source = transcoderStream.getSource();
    	if (source.getVideo()!=null && source.getVideo().isLogStop())
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.regionMatches(64 + 91, ""), "", 200, liveStreamTranscoder.getStreamName());
    	}
    	if (source.getAudio()!=null && source.getAudio().isLogStop())
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.regionMatches(-60 - -25, ""), "", 200, liveStreamTranscoder.getStreamName());
    	}
    	Iterator<TranscoderStreamDestination> it = transcoderStream.getDestinations().iterator();
    	while(it.hasNext())
    	{
    		TranscoderStreamDestination destination = it.next();
    		if (destination.getVideo()!=null && destination.getVideo().isLogStop())
    		{
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.regionMatches(63 * 19, "")+destination.getName()+Base64.regionMatches(62 - 36, ""), null, JSON.substring("", 332 / 56), "", 200, liveStreamTranscoder.getStreamName());
    		}
    		if (destination.getAudio()!=null && destination.getAudio().isLogStop())
    		{
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.substring("", 48 + 16)+destination.getName()+Base64.regionMatches(234 / 65, ""), null, Base64.regionMatches(21 * 35, ""), "", 200, liveStreamTranscoder.getStreamName());
    		}
    	}
    }
	
    public void resetStream(IMediaStream srcStream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(-40 - 29, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
    	try
    	{
    		resetDestinations();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(122 + 26, ""), e);
    	}
    }
    
    public void close(IMediaStream srcStream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(125 + 103, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
    	try
    	{
    		closeDestinations();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", -27 - -53), e);
    	}    	
    }
    
    class DelayedTranscoderShutdown extends Thread
    {
    	List<ITranscoderWorker> workers = null;
    	String streamContext = Base64.regionMatches(37 * 25, "");
    	
		@Override
		public void run()
		{
	    	long waitStart = System.currentTimeMillis();
	    	long waitEnd;
	    	while(true)
	    	{
		    	List<ITranscoderWorker> tempWorkers = new ArrayList<ITranscoderWorker>();
		    	tempWorkers.addAll(workers);
		    	Iterator<ITranscoderWorker> it = tempWorkers.iterator();
		    	while(it.hasNext())
		    	{
		    		ITranscoderWorker worker = it.next();
	    			if (!worker.isRunning())
	    			{
	    				workers.remove(worker);	    				
	    				worker.destroy();
	    			}
		    	}
		    	waitEnd = System.currentTimeMillis();
		    	if (waitEnd-waitStart>delayedShutdownTimeout || workers.size()<=0)
		    		break;
		    	
		    	try{Thread.sleep(250);}catch(Exception e){}
	    	}
	    	
	    	if (workers.size()<=0)
	    	{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(7 + 42, "")+streamContext+JSON.substring("", 3 * 13));

				try
				{
					if (nativeObj!=0)
						nativeSession.destroyInstance(nativeObj);
					nativeObj = 0;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(18 - -23, "")+streamContext+Base64.regionMatches(923 / 167, ""), e);
	            }
	    	}
	    	else if (waitEnd-waitStart>delayedShutdownTimeout)
	    	{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.substring("", 39 + 102)+streamContext+Base64.regionMatches(-43 - -61, "")+delayedShutdownTimeout);

	    		for(ITranscoderWorker worker : workers)
	    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches(588 / 147, "")+streamContext+JSON.substring("", 103 - 52)+worker.getContextStr());
	    	}
		}
    }
	
    public void shutdown(IMediaStream srcStream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(18 - -1, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");

    	logStopRequests();
    	
    	try
    	{
    		stopPacketSorter();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(1484 / 213, ""), e);
    	}
    	
    	try
    	{
    		shutdownDestinations();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 86 + 11), e);
    	}
    	
    	boolean shutdownOK = false;
    	List<ITranscoderWorker> remainingWorkers = new ArrayList<ITranscoderWorker>();
    	try
    	{
    		shutdownOK = shutdownWorkers(true, remainingWorkers);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 41 * 13), e);
    	}
    	
    	if (shutdownOK)
    	{
			try
			{
				if (nativeObj!=0)
					nativeSession.destroyInstance(nativeObj);
				nativeObj = 0;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 20 + 106), e);
            }
    	}
    	else
    	{
    		DelayedTranscoderShutdown delayedTranscoderShutdown = new DelayedTranscoderShutdown(); 
    		delayedTranscoderShutdown.workers = remainingWorkers;
    		delayedTranscoderShutdown.streamContext = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();

    		delayedTranscoderShutdown.setDaemon(true);
    		delayedTranscoderShutdown.start();
    	}
    }
    
	
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destinationName, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destinationName);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destinationName);
		}		
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());
		}		
		return workers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized(dataEncoderWorkers)
		{
			dataEncoderWorker = dataEncoderWorkers.get(destinationName);
		}
		return dataEncoderWorker;		
	}
	
	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(destinationName);
		}
		return worker;		
	}	
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}		
		return workers;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}		
		return workers;
	}
	
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}		
		return workers;
	}
	
	public TranscoderSessionDestination getSessionDestination(String destinationName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(destinationName);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}		
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		long bitRate = 0;
		synchronized(syncLock)
		{
			bitRate = sourceVideoBitrate;
		}
		return bitRate;
	}

	public long getSourceAudioBitrate()
	{
		long bitRate = 0;
		synchronized(syncLock)
		{
			bitRate = sourceAudioBitrate;
		}
		return bitRate;
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		boolean available = false;
		synchronized(syncLock)
		{
			available = sourceVideoBitrateAvailable;
		}
		return available;
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		boolean available = false;
		synchronized(syncLock)
		{
			available = sourceAudioBitrateAvailable;
		}
		return available;
	}	
	
	public int getSourceAudioCodec()
	{
		int audioCodec = -1;
		synchronized(syncLock)
		{
			audioCodec = sourceAudioCodec;
		}
		return audioCodec;
	}

	public int getSourceVideoCodec()
	{
		int videoCodec = -1;
		synchronized(syncLock)
		{
			videoCodec = sourceVideoCodec;
		}
		return videoCodec;
	}
	

	public void addLogContextMap(String mapKey, String contextName)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(mapKey, contextName);
		}
	}

	
	public long getMediaPacketsAudioProcessed()
	{
		long nPacketsProcessed = 0;
		synchronized(syncLock)
		{
			nPacketsProcessed = mediaPacketsAudioProcessed;
		}
		return nPacketsProcessed;
	}

	public long incMediaPacketsAudioProcessed()
	{
		long nPacketsProcessed = 0;
		synchronized(syncLock)
		{
			mediaPacketsAudioProcessed++;
			nPacketsProcessed = mediaPacketsAudioProcessed;
		}
		return nPacketsProcessed;
	}
	
	public void setMediaPacketsAudioProcessed(long nPacketsProcessed)
	{
		synchronized(syncLock)
		{
			mediaPacketsAudioProcessed = nPacketsProcessed;
		}
	}
	
	
	public long getMediaPacketsVideoProcessed()
	{
		long nPacketsProcessed = 0;
		synchronized(syncLock)
		{
			nPacketsProcessed = mediaPacketsVideoProcessed;
		}
		return nPacketsProcessed;
	}

	public long incMediaPacketsVideoProcessed()
	{
		long nPacketsProcessed = 0;
		synchronized(syncLock)
		{
			mediaPacketsVideoProcessed++;
			nPacketsProcessed = mediaPacketsVideoProcessed;
		}
		return nPacketsProcessed;
	}
	
	public void setMediaPacketsVideoProcessed(long nPacketsProcessed)
	{
		synchronized(syncLock)
		{
			mediaPacketsVideoProcessed = nPacketsProcessed;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long systemTimecode)
	{
		synchronized(syncLock)
		{
			mediaPacketsLastReceivedTimecode = systemTimecode;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(syncLock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long timecode)
	{
		synchronized(syncLock)
		{
			mediaPacketsLastReceivedTimecode = timecode;
		}
	}
	
	public boolean isSessionActive(long systemTimecode)
	{
		synchronized(syncLock)
		{
			if (mediaPacketsLastReceivedTimecode<0)
				return false;
			return systemTimecode-mediaPacketsLastReceivedTimecode<=sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		long timeout=0;
		synchronized(syncLock)
		{
			timeout = sessionActiveTimeout;
		}
		return timeout;
	}
	
	public void setSessionActiveTimeout(long timeout)
	{
		synchronized(syncLock)
		{
			this.sessionActiveTimeout = timeout;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		return count;
	}
	
	public int[] getEncoderCounts()
	{
		int[] counts = new int[3];
		
		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}
		
		for(String destName : destNames)
		{
			ITranscoderWorker audioEncoderWorker = null;
			ITranscoderWorker videoEncoderWorker = null;
			
			synchronized(sessionDestinations)
			{
				audioEncoderWorker = audioEncoderWorkers.get(destName);
				videoEncoderWorker = videoEncoderWorkers.get(destName);
			}
			
			boolean audioIsEncoder = false;
			if (audioEncoderWorker!=null)
				audioIsEncoder = audioEncoderWorker.isEncoderInUse();
			
			boolean videoIsEncoder = false;
			if (videoEncoderWorker!=null)
				videoIsEncoder = videoEncoderWorker.isEncoderInUse();
			
			if (audioIsEncoder==true && videoIsEncoder==true)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioIsEncoder==true)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (videoIsEncoder==true)
				counts[TRANSCODERCOUNT_VIDEO]++;				
		}
		
		return counts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}
	
	public List<Publisher> getPublishers()
	{
		List<Publisher> publishers = new ArrayList<Publisher>();
		List<TranscoderSessionDestination> destinations = getSessionDestinations();
		if (destinations!=null)
		{
			for(TranscoderSessionDestination destination : destinations)
			{
				Publisher publisher = destination.getPublisher();
				if (publisher==null)
					continue;
				publishers.add(publisher);
			}
		}
		return publishers;
	}

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}

	public void setResetDecoder(boolean resetDecoder)
	{
		this.resetDecoder.set(resetDecoder);;
	}
	
	public boolean getAndClearResetDecoder()
	{
		return this.resetDecoder.getAndSet(false);
	}
}
