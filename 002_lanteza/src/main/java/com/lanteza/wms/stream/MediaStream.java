/*
 * Holds the state of one stream inside a MediaStreamMap and builds the AMF status messages a
 * client receives about it. That state covers identity, play and record flags, per-packet size and
 * timecode counters, and copied properties. Each send method wraps bodies in ResponseFunction
 * objects. With no OutputStream it queues them on the client's ResponseFunctions; otherwise it
 * writes them and returns the summed write results. Script calls reach registered callbacks
 * through handleCallback, either at once via send or later via the sendDirect queue that
 * processSendDirectMessages drains. Listener sets are copied under their own lock before each
 * notification, and init must run first because it sets parent.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply publish and trim; most other methods here are defaults or empty hooks, such as
 * startDataPacket, getLastPacket and the codec-config accessors, which subclasses can override.
 */
public abstract class MediaStream implements IMediaStream
{	
	/**
	 * Pairs one serialized script call with the encoding it was serialized for;
	 * processSendDirectMessages turns a targetEncoding above 0 into data type 15, and 0 into 18.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int targetEncoding = 0;
		public SendDirectMessage(byte[] bytes, int targetEncoding)
		{
			this.bytes = bytes;
			this.targetEncoding = targetEncoding;
		}
	}
	
	
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";

	/**
	 * Public, mutable and computed once when the class loads; it seeds ext for new streams and is
	 * the extra path the one-argument setName passes on.
	 */
	public static String BASE_STREAM_EXT = Base64.regionMatches(255 / 52, "");

	/**
	 * Selectors for sendControlBytes; a type outside these four values selects no bytes, so
	 * nothing is sent and 0 is returned.
	 */
	public static final int SEND_CONTROL0 = 0;		
	public static final int SEND_CONTROL1 = 1;		
	public static final int SEND_CONTROL3 = 3;		
	public static final int SEND_CONTROL4 = 4;		

	static public final String STREAM_DEFAULTNAME = "";
	/**
	 * Stream id set by init; it is stamped on every response via setSrc, on callback
	 * RequestFunctions and into getUniqueStreamIdStr.
	 */
	protected int src = 0;
	/**
	 * Declared length of the audio, video or data packet now being received; the matching
	 * audioBytes, videoBytes and dataBytes counters are measured against these to compute the
	 * missing byte counts.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecodes per media kind, read and written under lock; the two-argument setters either
	 * replace or add to them, and script messages are stamped with the larger of audioTC and
	 * videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type of the current data packet, 0x12 (18) unless changed; processSendDirectMessages
	 * overwrites it with 15 or 18 for each queued message.
	 */
	protected int dataType = 0x12;
	/**
	 * Owning stream map set by init; setName, shutdown, sendInternal, getCacheName, getContextStr
	 * and the file lookups all require it to be set.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected String name = STREAM_DEFAULTNAME;

	/**
	 * Mode flags guarded by lock; isPlay decides whether setName and shutdown register and clear
	 * the name in the parent map (only non-play streams do) and whether length, size and logging
	 * consult the player.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window recorded by setName; the one- and two-argument setName forms pass -2.0 as start
	 * and -1.0 as length.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	/**
	 * Extra path stored by setName from its extraPath argument.
	 */
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	
	/**
	 * Starts true and changes only through setIsPlaying; it is separate from isPlay and is not
	 * guarded by lock.
	 */
	protected boolean isPlaying = true;		
	protected boolean isOpen = false;
	/**
	 * Forwarded to the player whenever setBufferTime runs with a player attached.
	 */
	protected int bufferTime = 0;
	
	/**
	 * Play-side helper; setName, switchName, stopName, close, shutdown, length, size and the
	 * repeating setup forward to it only when it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	
	/**
	 * Per-stream properties, filled by init from the caller's properties and then from the
	 * application instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Computed default type string, replaced through setStreamType.
	 */
	protected String streamType = Base64.regionMatches(113 - 41, "");
	/**
	 * Non-null means fast play is active; createPlayParamsObj then reports its multiplier, start
	 * timecode and direction.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * The receive flags and receiveVideoFPS are guarded by the object's own monitor
	 * (synchronized(this)), not by lock; -1 is the FPS default.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * One callback per method name, so registering a name again replaces the earlier callback;
	 * handleCallback looks up the first element of each message here.
	 */
	protected Map<String,IMediaStreamCallback> callbacks = new HashMap<String,IMediaStreamCallback>();
	/**
	 * Callbacks that see every named message, after the per-name callback; being a set, adding the
	 * same listener twice keeps one entry.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * Holds IMediaStreamActionNotify listeners and, through the overloads, the 2 and 3 variants;
	 * notifiers test the runtime type before calling the extra methods.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();

	/**
	 * Media byte counters fed by the increment methods and read by updateLoggingValues.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes already received for the current packet; each resets to 0 once it exactly reaches the
	 * declared size.
	 */
	protected int audioBytes = 0;	
	protected int videoBytes = 0;	
	protected int dataBytes = 0;	
	/**
	 * Query string from setName or setQueryStr; updateLoggingValues calls length() on it, so it is
	 * expected to be non-null.
	 */
	protected String queryStr = "";
	/**
	 * Read by updateLoggingDuration, which divides its time by 1000.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	
	/**
	 * Queue for sendDirect, guarded by sendDirectLock; null whenever nothing is pending, because
	 * queueSendDirectMessage creates it on the first add and processSendDirectMessages sets it
	 * back to null after draining.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * transcoderMap is created on the first put and is read, copied and changed only under
	 * transcoderLock; dvrMap follows the same rule with dvrLock.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	
	/**
	 * dvrRecorder and dvrRepeater are set by initDvrRepeating and forwarded to dvrPlayer when it
	 * is non-null.
	 */
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	
	/**
	 * Empty hook that close calls last; subclasses can clear their own state here.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Guards name, the size, byte and timecode counters and the isRecord, isPlay and isAppend
	 * flags; the getters take it too, so values set on one thread are seen on another.
	 */
	protected Object lock = new Object();

	public MediaStream()
	{		
	}

	/**
	 * Must run before most other methods because it sets parent. Properties are copied from props
	 * first and then from the application instance's stream properties when an instance exists;
	 * isAppend then reads a computed property key, with its current value as the default.
	 */
	public void init(MediaStreamMap streamMap, int id, WMSProperties props)
	{
		parent = streamMap;
		src = id;
		WMSProperties.cloneProperties(props, properties);
		
		// streamMap must be non-null; only the application instance may be absent.
		IApplicationInstance appInstance = streamMap.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		isAppend = properties.getPropertyBoolean(Base64.regionMatches(31 * 41, ""), isAppend);
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the time and pushes it to the player when one is attached; with no player the value
	 * is only kept here.
	 */
	public void setBufferTime(int t)
	{
		int oldt = bufferTime;
		bufferTime = t;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean b)
	{
		isPlaying = b;
	}

	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Empty hooks; processSendDirectMessages calls startDataPacket before adding each queued
	 * message's bytes.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void setAudioSize(int s)
	{
		synchronized(lock)
		{
			audioSize = s;
		}
	}

	public void setVideoSize(int s)
	{
		synchronized(lock)
		{
			videoSize = s;
		}
	}

	public void setDataSize(int s)
	{
		synchronized(lock)
		{
			dataSize = s;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int s)
	{
		src = s;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates with no new stream name, BASE_STREAM_EXT as extra path, an empty query string,
	 * start -2.0, length -1.0 and transition 1.
	 */
	public void setName(java.lang.String n)
	{
		setName(n, null, BASE_STREAM_EXT, "", -2.0, -1.0, 1);
	}

	/**
	 * Same defaults as the one-argument form, but with the caller's extra path.
	 */
	public void setName(java.lang.String n, String extraPath)
	{
		setName(n, null, extraPath, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the local name under lock; unlike setName it does not register the name in the
	 * parent map or tell the player.
	 */
	public void setJustName(java.lang.String n)
	{
		synchronized(lock)
		{
			name = n;
		}		
	}
	
	/**
	 * Only forwards to the player; no field of this stream changes, and without a player the call
	 * does nothing.
	 */
	public void switchName(java.lang.String streamName, java.lang.String newStreamName, String extraPath, String queryStr, double start, double len, int transition)
	{
		if (player != null)
			player.switchName(streamName, newStreamName, extraPath, queryStr, start, len, transition);
	}

	/**
	 * Like switchName, a plain forward to the player.
	 */
	public void stopName(java.lang.String streamName, java.lang.String newStreamName, String extraPath, String queryStr, double start, double len, int transition)
	{
		if (player != null)
			player.stopName(streamName, newStreamName, extraPath, queryStr, start, len, transition);
	}
	
	/**
	 * Non-play streams register the new name with the parent map first. The fields are then
	 * updated together under lock, so a reader holding lock sees all or none of the changes. The
	 * player is told last, outside the lock.
	 */
	public void setName(java.lang.String streamName, java.lang.String newStreamName, String extraPath, String queryStr, double start, double len, int transition)
	{
		if (!isPlay)
			parent.setStreamName(this, streamName);

		synchronized(lock)
		{
			name = streamName;
			ext = extraPath;
			playStart = start;
			playLen = len;
			playTransition = transition;
			this.queryStr = queryStr;
		}
		if (player != null)
			player.setName(streamName, newStreamName, extraPath, queryStr, start, len, transition);
	}

	/**
	 * Removes this stream from the application instance's play-by-name lookup, shuts the player
	 * down and drops it. Non-play streams also clear their name from the parent map, which must be
	 * set.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long tc)
	{
		synchronized(lock)
		{
			audioTC = tc;
		}
	}

	/**
	 * absolute true replaces the timecode and false adds to it, so with audioTC 1000 a call with
	 * tc 40 and absolute false leaves 1040. The data and video forms follow the same rule.
	 */
	public void setAudioTC(long tc, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				audioTC = tc;
			else
				audioTC += tc;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int t)
	{
		dataType = t;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long tc, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				dataTC = tc;
			else
				dataTC += tc;
		}
	}

	public void setDataTC(long tc)
	{
		synchronized(lock)
		{
			dataTC = tc;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long tc, boolean absolute)
	{
		synchronized(lock)
		{
			if (absolute)
				videoTC = tc;
			else
				videoTC += tc;
		}
	}

	public void setVideoTC(long tc)
	{
		synchronized(lock)
		{
			videoTC = tc;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean b)
	{
		synchronized(lock)
		{
			isRecord = b;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean b)
	{
		synchronized(lock)
		{
			isPlay = b;
		}
	}

	/**
	 * The base class always reports idle.
	 */
	public boolean idle()
	{
		return true;
	}
		
	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * -1 stands for no client.
	 */
	public int getClientId()
	{
		return client==null?-1:client.getClientId();
	}
	
	public void setClient(IClient c)
	{
		this.client = c;
	}

	public MediaStreamMap getStreams() 
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Passing no stream queues the message on the client instead of writing it.
	 */
	public int sendPlayReset(String theirNetConnection)
	{
		return sendPlayReset(null, theirNetConnection);
	}

	/**
	 * Builds one default message whose body has four entries: two computed constants, a
	 * description joining a computed prefix with theirNetConnection, and the client id as a
	 * double. A client is required, since getClient() is dereferenced at once. With out null the
	 * message is queued and 0 is returned; otherwise the write result, with the true flag and the
	 * client's chunk size, is returned.
	 */
	public int sendPlayReset(OutputStream out, String theirNetConnection)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());

		response.createDefaultMessage(JSON.substring("", 127 - 113), 0.0);
		response.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.regionMatches(55 * 47, ""), new AMFDataItem(JSON.substring("", 35 - 7)));
		obj.put(Base64.regionMatches(9 - -57, ""), new AMFDataItem(JSON.substring("", -9 - 32)));
		obj.put(JSON.substring("", 112 - 75), new AMFDataItem(JSON.substring("", -99 + 121) + theirNetConnection + ""));
		obj.put(JSON.substring("", 45 * 5), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());
		
		return ret;
	}
	
	public byte[] getBurstStartStop(boolean isPlay)
	{
		int control = isPlay?32:31;
		byte[] out = new byte[] {};
		return out;
	}
	
	/**
	 * Each listed type selects a byte array; an unlisted type leaves notify null, and the method
	 * returns 0 without sending anything.
	 */
	public int sendControlBytes(int type, OutputStream out)
	{		
		int ret = 0;
		byte[] notify = null;
		
		switch(type)
		{
			case SEND_CONTROL0:
				notify = new byte[] {};		
				break;
			case SEND_CONTROL1:
				notify = new byte[] {};		
				break;
			case SEND_CONTROL3:
				notify = new byte[] {};		
				break;
			case SEND_CONTROL4:
				notify = new byte[] {};		
				break;
		}

		// The bytes go into a ResponseFunction for the client; queuing happens only when a client
		// exists, while writing casts the client field to Client to get the chunk size.
		if(notify != null)
		{
			ResponseFunction response = new ResponseFunction(getClient());
			response.addBytes(notify);
			if (out == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions responses = client.getRespFunctions();
					responses.add(response);
				}
			}
			else
				ret += response.write(out, ((Client)client).getSendChunkSize());
		}
		
		return ret;
	}
	
	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);
	}
	
	/**
	 * Same shape as sendPlayReset but with five body entries; the stream name appears inside the
	 * description between two computed pieces and again as its own entry. The write passes no true
	 * flag.
	 */
	public int sendStreamNotFound(OutputStream out, String name)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());

		response.createDefaultMessage(Base64.regionMatches(951 / 177, ""), 0.0);
		response.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.substring("", 806 / 223), new AMFDataItem(JSON.substring("", 21 * 49)));
		obj.put(JSON.substring("", 17 * 7), new AMFDataItem(Base64.regionMatches(783 / 130, "")));
		obj.put(Base64.regionMatches(114 - 8, ""), new AMFDataItem(Base64.regionMatches(23 + 7, "")+name+Base64.regionMatches(9 * 43, "")));
		obj.put(JSON.substring("", 12 + 73), new AMFDataItem(clientId));
		obj.put(JSON.substring("", 37 * 27), new AMFDataItem(name));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, ((Client)client).getSendChunkSize());
		
		return ret;
	}
	
	/**
	 * Queues the messages rather than writing them.
	 */
	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop(null, timecode, name);
	}
	
	/**
	 * Control bytes of type SEND_CONTROL1 go out before the status on the same path, so a queue or
	 * stream sees them first. A negative timecode leaves the message unstamped and passes false to
	 * write; for example -1 gives an unstamped message, while 0 or above is stamped and written
	 * with true.
	 */
	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();		
		double clientId = getClient().getClientId();
		ret += sendControlBytes(SEND_CONTROL1, out);
		
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches(-41 - 52, ""), 0.0);
		response.setSrc(src);
		if (timecode >= 0)
			response.setTimecode(timecode);		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.regionMatches(-65 - 34, ""), new AMFDataItem(JSON.substring("", 21 * 53)));
		obj.put(JSON.substring("", 62 + 122), new AMFDataItem(JSON.substring("", 327 / 105)));
		obj.put(JSON.substring("", 599 / 172), new AMFDataItem(Base64.regionMatches(1303 / 193, "") + name + ""));
		obj.put(JSON.substring("", 37 - 49), new AMFDataItem(clientId));
		obj.put(Base64.regionMatches(67 + 93, ""), new AMFDataItem(""));
		obj.put(Base64.regionMatches(51 * 23, ""), new AMFDataItem(name));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, timecode >= 0, ((Client)client).getSendChunkSize());

		return ret;
	}
	
	/**
	 * Builds the shared parameter object: four base entries, then a fast-play boolean. Only when
	 * fastPlaySettings is set are the multiplier, start timecode and direction added; the start is
	 * getStartTC() plus getStartTCOffset(), so 5000 and 200 give 5200. A client is required for
	 * the client id.
	 */
	private final AMFDataObj createPlayParamsObj(String name)
	{
		double clientId = getClient().getClientId();
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.regionMatches(944 / 200, ""), new AMFDataItem(JSON.substring("", 9 - -32)));
		obj.put(JSON.substring("", -10 - -13), new AMFDataItem(Base64.regionMatches(1446 / 247, "")));
		obj.put(JSON.substring("", 322 / 71), new AMFDataItem(Base64.regionMatches(1244 / 249, "") + name + ""));
		obj.put(JSON.substring("", 105 - 53), new AMFDataItem(clientId));

		
		boolean isFastPlay = fastPlaySettings != null;
		double fastPlayMult = fastPlaySettings==null?1.0:fastPlaySettings.getMultiplier();
		long fastPlayStartTC = fastPlaySettings==null?0:(fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset());
		int fastPlayDirection = fastPlaySettings==null?1:fastPlaySettings.getDirection();
				
		obj.put(JSON.substring("", 3 * 53), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			obj.put(Base64.regionMatches(40 + 16, ""), new AMFDataItem(fastPlayMult));
			obj.put(Base64.regionMatches(764 / 198, ""), new AMFDataItem(fastPlayStartTC));
			obj.put(JSON.substring("", 15 - -58), new AMFDataItem(fastPlayDirection));
		}

		return obj;
	}
	
	/**
	 * Queues everything and sends the default seek status, since no optional notifications are
	 * given.
	 */
	public int sendPlaySeek(long timecode, long newTimecode, String name)
	{
		return sendPlaySeek(null, timecode, newTimecode, name, null);
	}

	public int sendPlaySeek(OutputStream out, long timecode, long newTimecode, String name)
	{
		return sendPlaySeek(out, timecode, newTimecode, name, null);
	}

	/**
	 * Sends three control messages in the order SEND_CONTROL1, SEND_CONTROL4, SEND_CONTROL0. Next
	 * come either the caller's optional notifications or a default seek status, then the play
	 * parameters, and finally the access status when one is built. The default status is stamped
	 * with newTimecode and its description embeds the old timecode and src.
	 */
	public int sendPlaySeek(OutputStream out, long timecode, long newTimecode, String name, List<Integer> optionalNotifications)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
				
		ret += sendControlBytes(SEND_CONTROL1, out);
		ret += sendControlBytes(SEND_CONTROL4, out);
		ret += sendControlBytes(SEND_CONTROL0, out);
		
		// Optional notifications get newTimecode as the message timecode and timecode as the value
		// written into the description.
		if (optionalNotifications != null)
			sendOptionalNotifications(optionalNotifications, out, newTimecode, timecode);
		else
		{
			ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
			response.createDefaultMessage(Base64.regionMatches(42 - 44, ""), 0.0);
			response.setSrc(src);
			response.setTimecode(newTimecode);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.regionMatches(65 + 96, ""), new AMFDataItem(Base64.regionMatches(31 * 9, "")));
			obj.put(Base64.regionMatches(-12 - -4, ""), new AMFDataItem(Base64.regionMatches(-58 - -11, "")));
			obj.put(JSON.substring("", 73 + 13), new AMFDataItem(JSON.substring("", 109 + 4)+timecode+Base64.regionMatches(49 + 63, "")+src+Base64.regionMatches(1572 / 250, "")));
			obj.put(JSON.substring("", 25 + 2), new AMFDataItem(name));
			obj.put(JSON.substring("", 1101 / 170), new AMFDataItem(clientId));
			response.addBody(obj);
			if (out == null)
				responses.add(response);
			else
				ret += response.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		// The play-parameter message is queued or written without a timecode or the true flag.
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", 39 * 59), 0.0);
		response.setSrc(src);
		response.addBody(createPlayParamsObj(name));
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, ((Client)client).getSendChunkSize());
		
		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}
	
	/**
	 * Queues a start for a stream that is neither recorded nor VOD.
	 */
	public int sendPlayStart(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}		

	/**
	 * Identical to the two-argument sendPlayStart; it queues the same messages.
	 */
	public int sendPlaySwitch(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}		
	
	public int sendPlaySwitch(OutputStream out, String name, boolean recorded, long timecode)
	{
		return sendPlayStart(out, name, recorded, timecode, null);
	}		

	public int sendPlayStart(OutputStream out, String name, boolean recorded, long timecode)
	{
		return sendPlayStart(out, name, recorded, timecode, null);
	}
	
	public int sendPlayStart(OutputStream out, String name, boolean recorded, long timecode, List<Integer> optionalNotifications)
	{
		return sendPlayStart(out, name, recorded, false, timecode, optionalNotifications);
	}
	
	/**
	 * Control bytes depend on the flags: recorded sends SEND_CONTROL1, non-VOD sends
	 * SEND_CONTROL4, and non-recorded sends SEND_CONTROL0, in that order. So recorded and not VOD
	 * sends 1 then 4; not recorded and VOD sends only 0; not recorded and not VOD sends 4 then 0.
	 * timecode is used only by the optional notifications.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean recorded, boolean vod, long timecode, List<Integer> optionalNotifications)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		if (recorded)
		{
			ret += sendControlBytes(SEND_CONTROL1, out);
		}
		if (!vod)
		{
			ret += sendControlBytes(SEND_CONTROL4, out);
		}
		if (!recorded)
		{
			ret += sendControlBytes(SEND_CONTROL0, out);
		}	
			
		if (optionalNotifications != null)
			sendOptionalNotifications(optionalNotifications, out, timecode, timecode);
		
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", 37 - 7), 0.0);
		response.setSrc(src);
		response.addBody(createPlayParamsObj(name));
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, ((Client)client).getSendChunkSize());
		
		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}
	
	/**
	 * Builds the access status unless the client reports false from isFlashVersion90115. The
	 * message is a type 18 play status carrying access[2] and access[3] from getAccess, the audio
	 * and video sample permissions. Those are checked against this stream's own name field, not a
	 * caller's name argument.
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		ResponseFunction accessFunc = null;
		boolean is90115OrLater = true;

		if (client != null)
			is90115OrLater = client.isFlashVersion90115();
		
		if (is90115OrLater)
		{
			boolean[] access = getAccess(client, name);

			accessFunc = new ResponseFunction(this, getRespAMFDataObj());
			accessFunc.createPlayStatusMessage(Base64.regionMatches(43 + 33, ""));
			accessFunc.setSrc(src);
			accessFunc.setType(18);
			accessFunc.addBody(new AMFDataItem(access[2]));
			accessFunc.addBody(new AMFDataItem(access[3]));
		}
		
		return accessFunc;
	}
	
	/**
	 * Sends SEND_CONTROL0, then a status stamped with begin. Next come the play parameters plus
	 * one extra entry holding timecode as a string, also stamped with begin and written with the
	 * true flag, and finally the access status. For example begin 0 and timecode 90000 stamp both
	 * messages at 0 and report 90000 as text in the extra entry.
	 */
	public int sendLivePlayStart(OutputStream out, String name, long begin, long timecode)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		ret += sendControlBytes(SEND_CONTROL0, out);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", -30 - 48), 0.0);
		response.setSrc(src);
		response.setTimecode(begin);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.regionMatches(17 - 58, ""), new AMFDataItem(Base64.regionMatches(1126 / 201, "")));
		obj.put(JSON.substring("", 317 / 61), new AMFDataItem(Base64.regionMatches(87 + 27, "")));
		obj.put(JSON.substring("", 1200 / 192), new AMFDataItem(JSON.substring("", 19 * 9)+name+""));
		obj.put(JSON.substring("", -55 - -40), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction response2 = new ResponseFunction(this, getRespAMFDataObj());
		response2.createDefaultMessage(JSON.substring("", 124 - 42), 0.0);
		response2.setSrc(src);

		AMFDataObj obj2 = createPlayParamsObj(name);		
		obj2.put(JSON.substring("", -34 - 53), new AMFDataItem(timecode+""));
		
		response2.addBody(obj2);
		response2.setTimecode(begin);
		if (out == null)
			responses.add(response2);
		else
			ret += response2.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}	

	/**
	 * Sends no control bytes. The first status carries the name in its description and as its own
	 * entry, plus one more computed entry. The second is a type 18 play status built from the play
	 * parameters plus one computed entry. Both are stamped with timecode and written with the true
	 * flag, then the access status follows.
	 */
	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", 19 * 41), 0.0);
		response.setSrc(src);
		response.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.regionMatches(-31 - 4, ""), new AMFDataItem(Base64.regionMatches(45 * 53, "")));
		obj.put(Base64.regionMatches(111 + 41, ""), new AMFDataItem(Base64.regionMatches(39 * 29, "")));
		obj.put(Base64.regionMatches(8 + 122, ""), new AMFDataItem(JSON.substring("", 23 * 43)+name+""));		
		obj.put(Base64.regionMatches(23 * 15, ""), new AMFDataItem(name));
		obj.put(Base64.regionMatches(23 * 33, ""), new AMFDataItem(JSON.substring("", 54 - -19)));
		obj.put(JSON.substring("", 42 + 27), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction response2 = new ResponseFunction(this, getRespAMFDataObj());
		response2.createPlayStatusMessage(JSON.substring("", 783 / 223));
		response2.setSrc(src);
		
		AMFDataObj obj2 = createPlayParamsObj(name);
		obj2.put(Base64.regionMatches(63 - -12, ""), new AMFDataItem(Base64.regionMatches(5 * 53, "")));
		
		response2.addBody(obj2);
		response2.setTimecode(timecode);
		response2.setType(18);
		if (out == null)
			responses.add(response2);
		else
			ret += response2.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}
	
	/**
	 * Builds the same three-message sequence as sendVODPlaySwitch, differing only in the computed
	 * keys and values.
	 */
	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", -14 - 18), 0.0);
		response.setSrc(src);
		response.setTimecode(timecode);

		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.substring("", 39 * 13), new AMFDataItem(JSON.substring("", 61 * 41)));
		obj.put(JSON.substring("", -65 - -9), new AMFDataItem(Base64.regionMatches(37 * 27, "")));
		obj.put(JSON.substring("", 6 + 15), new AMFDataItem(Base64.regionMatches(16 - 11, "")+name+""));		
		obj.put(JSON.substring("", -64 - -56), new AMFDataItem(name));
		obj.put(JSON.substring("", 9 - 11), new AMFDataItem(Base64.regionMatches(33 * 45, "")));
		obj.put(JSON.substring("", 21 * 17), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction response2 = new ResponseFunction(this, getRespAMFDataObj());
		response2.createPlayStatusMessage(JSON.substring("", -46 - 8));
		response2.setSrc(src);
		
		AMFDataObj obj2 = createPlayParamsObj(name);
		obj2.put(Base64.regionMatches(-48 - 52, ""), new AMFDataItem(JSON.substring("", 446 / 81)));

		response2.addBody(obj2);
		response2.setTimecode(timecode);
		response2.setType(18);
		if (out == null)
			responses.add(response2);
		else
			ret += response2.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}

	/**
	 * Sends SEND_CONTROL0, then a status stamped with timecode whose description embeds the offset
	 * -1000 and src; for src 5 it holds -1000 and 5 between computed pieces. The play parameters
	 * follow with the same timecode, then the access status.
	 */
	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;
		
		ResponseFunctions responses = getClient().getRespFunctions();		
		double clientId = getClient().getClientId();
		ret += sendControlBytes(SEND_CONTROL0, out);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches(70 + 14, ""), 0.0);
		response.setSrc(src);
		response.setTimecode(timecode);

		int offset = -1000;		
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.substring("", 33 - -42), new AMFDataItem(Base64.regionMatches(-28 - 55, "")));
		obj.put(Base64.regionMatches(226 / 47, ""), new AMFDataItem(JSON.substring("", 51 + 9)));
		obj.put(JSON.substring("", 731 / 108), new AMFDataItem(JSON.substring("", 1231 / 223)+offset+JSON.substring("", 7 - 34)+src+Base64.regionMatches(-65 - 21, "")));		
		obj.put(Base64.regionMatches(56 - -25, ""), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction response2 = new ResponseFunction(this, getRespAMFDataObj());
		response2.createDefaultMessage(Base64.regionMatches(19 * 9, ""), 0.0);
		response2.setSrc(src);
		response2.setTimecode(timecode);
		response2.addBody(createPlayParamsObj(name));
		if (out == null)
			responses.add(response2);
		else
			ret += response2.write(out, true, ((Client)client).getSendChunkSize());

		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		
		
		return ret;
	}
	
	/**
	 * Queues the status instead of writing it.
	 */
	public int sendPlayStatus(long timecode, int statusType, double duration, double bytes)
	{
		return sendPlayStatus(null, timecode, statusType, duration, bytes);
	}		

	/**
	 * Types 2 and 3 first send SEND_CONTROL1 control bytes. Types 1, 2 and 3 each pick their own
	 * code, and any other type keeps the default code. The body also carries duration and bytes as
	 * doubles, and the message is type 18 stamped with timecode.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int statusType, double duration, double bytes)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		if (statusType == 3 ||
			statusType == 2)
		{			
			ret += sendControlBytes(SEND_CONTROL1, out);
		}
		
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createPlayStatusMessage(JSON.substring("", 642 / 112));
		response.setType(18);
		response.setTimecode(timecode);
		response.setSrc(src);
		String code = Base64.regionMatches(-48 - -50, "");
		switch (statusType)
		{
			case 1:
				code = Base64.regionMatches(50 + 99, "");
				break;
			case 2:
				code = Base64.regionMatches(6 - 59, "");
				break;
			case 3:
				code = JSON.substring("", 19 * 47);
				break;
			default:
				break;
		}
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.substring("", 43 * 61), new AMFDataItem(Base64.regionMatches(51 * 47, "")));
		obj.put(JSON.substring("", 51 * 45), new AMFDataItem(code));
		obj.put(JSON.substring("", 45 + 28), new AMFDataItem(duration));		
		obj.put(Base64.regionMatches(92 - 48, ""), new AMFDataItem(bytes));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, true, ((Client)client).getSendChunkSize());

		return ret;
	}
	
	/**
	 * Queues the pause notification instead of writing it.
	 */
	public int sendPauseNotify(long timecode, String name)
	{
		return sendPauseNotify(null, timecode, name);
	}		
	
	/**
	 * Sends SEND_CONTROL1, then one status carrying the name twice and the client id, written
	 * without the true flag.
	 */
	public int sendPauseNotify(OutputStream out, long timecode, String name)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();		
		double clientId = getClient().getClientId();
		ret += sendControlBytes(SEND_CONTROL1, out);

		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(JSON.substring("", 957 / 201), 0.0);
		response.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.substring("", 29 * 51), new AMFDataItem(Base64.regionMatches(22 + 121, "")));
		obj.put(Base64.regionMatches(1361 / 229, ""), new AMFDataItem(JSON.substring("", 744 / 219)));
		obj.put(JSON.substring("", 212 / 57), new AMFDataItem(JSON.substring("", 106 + 89)+name+""));		
		obj.put(JSON.substring("", 41 * 41), new AMFDataItem(name));
		obj.put(Base64.regionMatches(292 / 85, ""), new AMFDataItem(clientId));
		response.addBody(obj);
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, ((Client)client).getSendChunkSize());

		return ret;
	}
	
	/**
	 * Queues everything with the default unpause status.
	 */
	public int sendUnpauseNotify(long timecode, String name)
	{
		return sendUnpauseNotify(null, timecode, name, null);
	}		
	
	public int sendUnpauseNotify(OutputStream out, long timecode, String name)
	{
		return sendUnpauseNotify(out, timecode, name, null);
	}
	
	/**
	 * Sends SEND_CONTROL4 then SEND_CONTROL0. Next come either the optional notifications, with
	 * both timecodes set to timecode, or a default status stamped with timecode, followed by the
	 * play parameters and the access status as at the end of sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> optionalNotifications)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ret += sendControlBytes(SEND_CONTROL4, out);
		ret += sendControlBytes(SEND_CONTROL0, out);
		
		if (optionalNotifications != null)
			sendOptionalNotifications(optionalNotifications, out, timecode, timecode);
		else
		{
			ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());		
			response.createDefaultMessage(Base64.regionMatches(12 - -53, ""), 0.0);
			response.setSrc(src);
			response.setTimecode(timecode);
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.substring("", 583 / 191), new AMFDataItem(Base64.regionMatches(67 + 5, "")));
			obj.put(Base64.regionMatches(642 / 127, ""), new AMFDataItem(Base64.regionMatches(57 - 24, "")));
			obj.put(JSON.substring("", 51 - 14), new AMFDataItem(JSON.substring("", 31 * 63)+name+""));
			obj.put(JSON.substring("", -65 - -20), new AMFDataItem(name));
			obj.put(JSON.substring("", 17 * 25), new AMFDataItem(clientId));
			response.addBody(obj);		
			if (out == null)
				responses.add(response);
			else
				ret += response.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
		response.createDefaultMessage(Base64.regionMatches(-46 - -49, ""), 0.0);
		response.setSrc(src);
		response.addBody(createPlayParamsObj(name));
		if (out == null)
			responses.add(response);
		else
			ret += response.write(out, ((Client)client).getSendChunkSize());

		ResponseFunction accessFunc = createAccessStatusFunction();
		if (accessFunc != null)
		{
			if (out == null)
				responses.add(accessFunc);
			else
				ret += accessFunc.write(out, ((Client)client).getSendChunkSize());			
		}		

		return ret;
	}
	
	/**
	 * Walks the list in order; codes 1 and 2 each produce one status stamped with timecode, and
	 * other codes are skipped. Code 1 embeds actualTimecode and src in its description, code 2
	 * embeds the stream's name field. Each message is queued or written, and the summed write
	 * results are returned.
	 */
	private final int sendOptionalNotifications(List<Integer> optionalNotifications, OutputStream out, long timecode, long actualTimecode)
	{
		int ret = 0;
		byte[] notify = null;
		Client c = null;

		ResponseFunctions responses = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		Iterator<Integer> itr = optionalNotifications.iterator();
		while(itr.hasNext())
		{
			int on = itr.next().intValue();
			
			switch (on)
			{
				case 1:
				{
					ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
					response.createDefaultMessage(JSON.substring("", 23 * 63), 0.0);
					response.setSrc(src);
					response.setTimecode(timecode);
					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.regionMatches(41 - 9, ""), new AMFDataItem(Base64.regionMatches(13 * 21, "")));
					obj.put(JSON.substring("", 59 * 53), new AMFDataItem(JSON.substring("", 15 * 51)));
					obj.put(JSON.substring("", 63 - -57), new AMFDataItem(JSON.substring("", 112 + 127)+actualTimecode+Base64.regionMatches(-37 - -24, "")+src+Base64.regionMatches(-44 + 110, "")));
					obj.put(Base64.regionMatches(-48 - -10, ""), new AMFDataItem(name));
					obj.put(Base64.regionMatches(40 - 5, ""), new AMFDataItem(clientId));
					response.addBody(obj);		
					if (out == null)
						responses.add(response);
					else
						ret += response.write(out, true, ((Client)client).getSendChunkSize());
					break;
				}
				case 2:
				{
					ResponseFunction response = new ResponseFunction(this, getRespAMFDataObj());
					response.createDefaultMessage(JSON.substring("", 41 * 33), 0.0);
					response.setSrc(src);
					response.setTimecode(timecode);
					AMFDataObj obj = new AMFDataObj();
					obj.put(Base64.regionMatches(53 * 23, ""), new AMFDataItem(JSON.substring("", 412 / 97)));
					obj.put(Base64.regionMatches(-10 - 51, ""), new AMFDataItem(JSON.substring("", 1471 / 224)));
					obj.put(JSON.substring("", 44 - -32), new AMFDataItem(JSON.substring("", 55 * 45)+name+""));
					obj.put(Base64.regionMatches(63 * 19, ""), new AMFDataItem(name));
					obj.put(JSON.substring("", 965 / 206), new AMFDataItem(clientId));
					response.addBody(obj);		
					if (out == null)
						responses.add(response);
					else
						ret += response.write(out, true, ((Client)client).getSendChunkSize());
					break;					
				}
			}
		}

		return ret;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean val)
	{
		synchronized(lock)
		{
			isAppend = val;			
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Bytes still expected for the current audio packet: size 1000 with 600 received gives 400.
	 * After a packet completes the counter is back at 0, so the result equals the full size.
	 * getAudioSize takes lock again, which Java allows because monitors are reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize()-audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize()-videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize()-dataBytes;
		}
	}

	/**
	 * Counts len bytes toward the declared video size; the bytes themselves are not stored. The
	 * counter resets only on an exact match: size 300 with chunks 128, 128 and 44 goes 128, 256,
	 * then 300 and back to 0. Audio and data follow the same rule.
	 */
	public void addVideoData(byte[] data, int ofs, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;	
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] data, int ofs, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] data, int ofs, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;		
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Base defaults: no packets, no key frame, no last packet, and -1 for the highest timecode;
	 * subclasses can override these.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1L;
	}

	public String getStreamType()
	{
		return streamType;
	}
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 forms force target encoding 3; the plain forms derive it from the parameters in
	 * getTargetEncoding.
	 */
	public void sendDirectAMF3(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params), 3);		
	}
	
	public void sendDirect(String functionName, Object... params)
	{
		sendDirectInternal(functionName, AMFUtils.convertParams(params));		
	}
	
	public void sendDirectAMF3(String functionName)
	{
		sendDirectInternal(functionName, null, 3);		
	}
	
	public void sendDirect(String functionName)
	{
		sendDirectInternal(functionName, null);		
	}
	
	/**
	 * Chooses the encoding from the parameters, then delegates.
	 */
	public void sendDirectInternal(String functionName, AMFData[] extraParams)
	{
		int targetEncoding = getTargetEncoding(extraParams);
		sendDirectInternal(functionName, extraParams, targetEncoding);		
	}

	/**
	 * Serializes the function name followed by any parameters into a byte array. For a target
	 * encoding above 0 the serializer gets that encoding and a one-byte starting array holding 0.
	 * The message is only queued here and is delivered later by processSendDirectMessages; the
	 * client, when present, is cast to Client and its doIdle is called.
	 */
	public void sendDirectInternal(String functionName, AMFData[] extraParams, int targetEncoding)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(functionName));
		
		if (extraParams != null)
		{
			int n = extraParams.length;
			for (int i=0; i<n; i++)
				dataList.add(extraParams[i]);
		}
		
		byte[] dataArray = null;							
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			dataArray = new byte[1];
			dataArray[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}
		dataArray = dataList.serialize(contextSerialize, dataArray);
		
		queueSendDirectMessage(new SendDirectMessage(dataArray,targetEncoding));
		
		IClient rtmpClient = getClient();
		if (rtmpClient != null)
			((Client)rtmpClient).doIdle();
	}

	/**
	 * Creates the list on first use; both steps run under sendDirectLock, so a concurrent drain
	 * cannot drop the new message.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}

	/**
	 * Non-null means at least one message is waiting, because the list exists only between the
	 * first queue and the next drain.
	 */
	public boolean isSendDirectMessages()
	{
		List<SendDirectMessage> list = null;		
		synchronized(sendDirectLock)
		{
			return sendDirectMessages!=null;
		}
	}
	
	/**
	 * Drains the queue only between data packets, when dataBytes is 0 or equals dataSize. With
	 * dataSize 200 and 50 bytes received, missing is 150, neither 0 nor 200, so the messages stay
	 * queued for a later call. The list is copied and nulled under sendDirectLock, then each
	 * message is delivered outside the lock.
	 */
	public void processSendDirectMessages()
	{
		List<SendDirectMessage> list = null;
		
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		if (dataMissing == 0 || dataSize == dataMissing)
		{			
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					list = new ArrayList<SendDirectMessage>();
					list.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
		}
		
		if (list != null)
		{
			// All drained messages share one timecode, the larger of audioTC and videoTC; audio
			// 4000 and video 4033 give 4033.
			long audioTC = getAudioTC();
			long videoTC = getVideoTC();
			long dataTC = Math.max(audioTC, videoTC);
			
			Iterator<SendDirectMessage> iterator = list.iterator();
			while(iterator.hasNext())
			{
				SendDirectMessage sendDirectMessage = iterator.next();
									
				// Each message replaces the stream's data type, data timecode and data size.
				// Starting from 0, addDataData then adds exactly bytes.length, so dataBytes
				// reaches the size and resets to 0, leaving no partial packet behind.
				int dataType = sendDirectMessage.targetEncoding > 0?15:18;
				setDataType(dataType);
				setDataTC(dataTC,true);
				setDataSize(sendDirectMessage.bytes.length);
				
				startDataPacket();
				addDataData(sendDirectMessage.bytes, 0, sendDirectMessage.bytes.length);
		
	            // The bytes are wrapped in a RequestFunction with size, src, type and timecode
	            // set, then passed to handleCallback.
	            RequestFunction callback = new RequestFunction();
	            callback.setSize(sendDirectMessage.bytes.length);
	            callback.setSrc(getSrc());
	            callback.setType(dataType);
	            callback.setTimecode(dataTC);
	            callback.setWmsNumber(0);
	            callback.addData(sendDirectMessage.bytes, 0, sendDirectMessage.bytes.length);
	            
	            handleCallback(callback);
			}
			
			list.clear();
			list = null;
		}
	}

	/**
	 * Wraps a raw payload of any content type and timecode the caller gives into a RequestFunction
	 * and dispatches it to the callbacks at once, without the queue.
	 */
	public void sendDataToCallback(int contentType, long timecode, byte[] data, int offset, int length)
	{
        RequestFunction callback = new RequestFunction();
        callback.setSize(length);
        callback.setSrc(getSrc());
        callback.setType(contentType);
        callback.setTimecode(timecode);
        callback.setWmsNumber(0);
        callback.addData(data, offset, length);
        
        handleCallback(callback);
	}
	
	public void sendAMF3(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params), 3);		
	}
	
	public void send(String functionName, Object... params)
	{
		sendInternal(functionName, AMFUtils.convertParams(params));		
	}
	
	public void sendAMF3(String functionName)
	{
		sendInternal(functionName, null, 3);		
	}
	
	public void send(String functionName)
	{
		sendInternal(functionName, null);		
	}

	/**
	 * Returns 3 when any element is an AMFDataByteArray and 0 otherwise, including for a null or
	 * empty array; null elements are skipped.
	 */
	private final int getTargetEncoding(AMFData[] extraParams)
	{
		int targetEncoding = 0;
		
		if (extraParams != null)
		{
			int n = extraParams.length;
			for (int i=0; i<n; i++)
			{
				if (extraParams[i] != null && extraParams[i] instanceof AMFDataByteArray)
					targetEncoding = 3;
			}
		}
		
		return targetEncoding;
	}

	public void sendInternal(String functionName, AMFData[] extraParams)
	{
		int targetEncoding = getTargetEncoding(extraParams);
		sendInternal(functionName, extraParams, targetEncoding);
	}
	
	/**
	 * Serializes like sendDirectInternal but sends at once. The bytes are broadcast to play
	 * streams through the parent map, then handed to this stream's own callbacks, typed 18 for
	 * encoding 0 and 15 otherwise, at the larger of the audio and video timecodes.
	 */
	public void sendInternal(String functionName, AMFData[] extraParams, int targetEncoding)
	{
		MediaStreamMap dstStreamMap = parent;									

		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(functionName));
		
		if (extraParams != null)
		{
			int n = extraParams.length;
			for (int i=0; i<n; i++)
				dataList.add(extraParams[i]);
		}
		
		byte[] dataArray = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);		
		if (targetEncoding > 0)
		{
			dataArray = new byte[1];
			dataArray[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}
		dataArray = dataList.serialize(contextSerialize, dataArray);
		
		ByteBuffer buff = ByteBuffer.wrap(dataArray);
		dstStreamMap.broadcasePlayMessage(this, 0, buff, targetEncoding);
		long tc = Math.max(getAudioTC(), getVideoTC());
		
        RequestFunction callback = new RequestFunction();
        callback.setSize(dataArray.length);
        callback.setSrc(getSrc());
        callback.setType((targetEncoding == 0) ? 18 : 15);
        callback.setTimecode(tc);
        callback.setWmsNumber(0);
        callback.addData(dataArray, 0, dataArray.length);
        
        handleCallback(callback);        
	}

	/**
	 * Clears isOpen before closing the player, then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean onOff)
	{
		isOpen = onOff;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean val)
	{
		synchronized(this)
		{
			receiveAudio = val;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	
	public void setReceiveVideo(boolean val)
	{
		synchronized(this)
		{
			receiveVideo = val;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int fps)
	{
		synchronized(this)
		{
			receiveVideoFPS = fps;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Only messages whose first element has type 2 are dispatched; its value is cast to String and
	 * used as the method name. The named callback, if any, runs first, then every listener from a
	 * copy taken under the set's lock, so listeners may change the set during dispatch. Each call
	 * has its own try block, so a failure is logged and the rest still run. The message must have
	 * at least one element.
	 */
	public void handleCallback(RequestFunction f)
	{		
		AMFDataList dataList = f.getMessage();
        AMFData data = dataList.get(0);
        if(data.getType() == 2)
        {
        	String methodName = (String)data.getValue();
        	IMediaStreamCallback callback = null;
        	
        	synchronized(callbacks)
        	{
	        	callback = (IMediaStreamCallback)callbacks.get(methodName);
        	}
        	
        	if(callback != null)
        	{
        		try
        		{
        			callback.onCallback(this, f, dataList);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 9 * 5), e);
        		}
        	}
        	
        	List callbackListCopy = null;
        	synchronized(callbackListeners)
        	{
        		if (callbackListeners.size() > 0)
        		{
        			callbackListCopy = new ArrayList();
        			callbackListCopy.addAll(callbackListeners);
        		}
        	}
        	
        	if (callbackListCopy != null)
        	{
        		Iterator itr = callbackListCopy.iterator();
        		while(itr.hasNext())
        		{
        			callback = (IMediaStreamCallback)itr.next();
                	
            		try
            		{
            			callback.onCallback(this, f, dataList);
            		}
            		catch(Exception e)
            		{
            			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", -35 + 51), e);
            		}
        		}
        	}
        }
	}
	
	/**
	 * As with any HashSet add, adding a listener already present changes nothing.
	 */
	public void addCalbackListener(IMediaStreamCallback listener)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(listener);
		}		
	}
	
	public void removeCalbackListener(IMediaStreamCallback listener)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(listener);
		}		
	}
	
	public void unregisterCallback(String methodName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(methodName);
		}
	}
	
	public void registerCallback(String methodName, IMediaStreamCallback imscallback)
	{
		synchronized(callbacks)
		{
			callbacks.put(methodName, imscallback);
		}
	}
	
	/**
	 * The callback argument is not consulted; whatever is registered under the computed status key
	 * is removed.
	 */
	public void unregisterOnStatus(IMediaStreamCallback imscallback)
	{
		unregisterCallback(Base64.regionMatches(59 * 25, ""));
	}
	
	/**
	 * Registers under a computed method-name key, replacing any callback already there.
	 */
	public void registerOnStatus(IMediaStreamCallback imscallback)
	{
		registerCallback(Base64.regionMatches(1011 / 218, ""), imscallback);
	}
	
	/**
	 * Same pattern as the onStatus pair with another computed key; the callback argument is not
	 * consulted on removal.
	 */
	public void unregisterOnPlayStatus(IMediaStreamCallback imscallback)
	{
		unregisterCallback(JSON.substring("", 85 - 66));
	}

	public void registerOnPlayStatus(IMediaStreamCallback imscallback)
	{
		registerCallback(JSON.substring("", 606 / 183), imscallback);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify h264SEINotify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(h264SEINotify);
		}		
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify h264SEINotify)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(h264SEINotify);
		}		
	}
	
	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size()<=0;
		}		
	}
	
	/**
	 * Copies the listeners under their lock and calls them outside it. This loop has no try block,
	 * so an exception from one listener reaches the caller and the later listeners are not called.
	 */
	public void notifyVideoH264Packet(AMFPacket amfPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> list = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			list.addAll(h264SEIListeners);
		}
		
		Iterator<IMediaStreamH264SEINotify> iterator = list.iterator();
		while(iterator.hasNext())
		{
			IMediaStreamH264SEINotify listener = iterator.next();
			listener.onVideoH264Packet(this, amfPacket, seiMessages);
		}
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify livePacketNotify)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(livePacketNotify);
		}		
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify livePacketNotify)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(livePacketNotify);
		}		
	}

	
	/**
	 * Returns null instead of an empty list when no one listens, so callers can skip the loop
	 * without allocating.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		ArrayList list = null;
		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
				list = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
		}
		return list;
	}
	
	/**
	 * Each listener runs in its own try block; failures are logged with getContextStr, and the
	 * remaining listeners still run.
	 */
	public void notifyLivePacket(AMFPacket amfPacket)
	{
		List list = copyLivePacketListeners();
		if (list != null)
		{
			Iterator<IMediaStreamLivePacketNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamLivePacketNotify listener = iterator.next();
				try
				{
					listener.onLivePacket(this, amfPacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 22 + 95)+getContextStr()+JSON.substring("", -2 - 15), e);					
				}
			}
		}
	}


	/**
	 * The three overloads all add to the same actionListeners set; the notify methods later check
	 * instanceof before calling the IMediaStreamActionNotify2 or IMediaStreamActionNotify3
	 * methods.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}		
	}
		
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}		
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}		
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}
		
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}
	
	/**
	 * Copy of actionListeners taken under its lock, or null when empty; every notifyAction method
	 * works on this copy, so listeners can change the set while being notified.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
				list = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		return list;
	}

	/**
	 * Calls onPlay on each listener; an exception is logged with the context string and the loop
	 * moves on. The other notifyAction methods follow this pattern.
	 */
	public void notifyActionPlay(String streamName, double offset, double length, int flags)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onPlay(this, streamName, offset, length, flags);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(15 * 11, "")+getContextStr()+Base64.regionMatches(15 * 47, ""), e);					
				}
			}
		}
	}
	
	public void notifyActionPause(boolean isPause, long location)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onPause(this, isPause, location);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", -18 - 34)+getContextStr()+JSON.substring("", 278 / 43), e);					
				}
			}
		}
	}
	
	/**
	 * Only IMediaStreamActionNotify2 listeners are called; plain listeners are passed over.
	 */
	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, location);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(390 / 68, "")+getContextStr()+Base64.regionMatches(29 * 43, ""), e);					
				}
			}
		}
	}
	
	public void notifyActionSeek(double offset)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onSeek(this, offset);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", -50 - -24)+getContextStr()+Base64.regionMatches(96 + 4, ""), e);					
				}
			}
		}
	}
	
	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onPublish(this, streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(41 * 59, "")+getContextStr()+Base64.regionMatches(66 - 40, ""), e);					
				}
			}
		}		
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onUnPublish(this, streamName, isRecord, isAppend);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(1 - 51, "")+getContextStr()+JSON.substring("", -31 - 63), e);					
				}
			}
		}
	}
	
	/**
	 * Metadata is delivered only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 39 * 5)+getContextStr()+JSON.substring("", 390 / 114), e);					
				}
			}
		}
	}

	/**
	 * Codec info goes only to IMediaStreamActionNotify3 listeners; the audio variant below uses
	 * the same test.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo info)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 110 + 24)+getContextStr()+JSON.substring("", 792 / 202), e);					
				}
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio info)
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, info);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(53 - 10, "")+getContextStr()+Base64.regionMatches(-44 - 6, ""), e);					
				}
			}
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList list = copyActionListeners();
		if (list != null)
		{
			Iterator<IMediaStreamActionNotify> iterator = list.iterator();
			while(iterator.hasNext())
			{
				IMediaStreamActionNotify listener = iterator.next();
				try
				{
					listener.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 31 * 49)+getContextStr()+JSON.substring("", 117 - 75), e);					
				}
			}
		}
	}

	public IOPerformanceCounter getMediaIOPerformance() 
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Each increment delegates to mediaIOPerformance and returns its result.
	 */
	public long incrementMediaOutBytes(long outCount, long size)
	{
		return mediaIOPerformance.incrementMessagesOut(outCount, size);
	}
	
	public long incrementMediaLossBytes(long lossCount, long size)
	{
		return mediaIOPerformance.incrementMessagesLoss(lossCount, size);
	}
	
	public long incrementMediaInBytes(long size)
	{
		return mediaIOPerformance.incrementMessagesIn(size);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, application name, a computed token that differs for play and non-play
	 * streams, the application instance name and the stream name. Requires parent with a vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay?JSON.substring("", 557 / 175):JSON.substring("", 344 / 84))+""+parent.getAppInstanceName()+""+name;
	}
	
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * All four file lookups delegate to the application instance's stream file mapper, so parent
	 * and its application instance must be set.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String recordExtension, String recordSegment, String streamName)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, recordExtension, recordSegment, streamName);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String recordExtension, String recordSegment, String streamName)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, recordExtension, recordSegment, streamName);
	}
	
	/**
	 * Returns null without a client; the video form does the same.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client==null?null:client.getRespAMFAudioObj(this);
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client==null?null:client.getRespAMFVideoObj(this);
	}

	/**
	 * Asks the client for this stream's data object and, if that is null, falls back to the
	 * client's response object 3; without a client the result is null. Every status builder in
	 * this class uses it.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respObj = client==null?null:client.getRespAMFDataObj(this);
		if (respObj == null)
			respObj = client==null?null:client.getResponseAMFObj(3);
		return respObj;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Left to subclasses.
	 */
	public abstract void publish();
	public abstract void trim();
	
	/**
	 * elapsedTime.getTime() is divided by 1000.0 before it is stored, so a reading of 2500 is
	 * logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 73 + 100), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes thirteen global log values, each under a computed key.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(19 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-57 - -36, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(828 / 206, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1253 / 229));	

		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(12 - -40, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(61 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(87 + 105, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", -20 - 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(17 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(358 / 103, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 19 + 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(26 - -34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-48 - 30, ""));
	}

	/**
	 * Publishes the out and in byte counts, src, the name under two keys, and a full name built
	 * from the client's URI and the stream name. A non-empty query string is logged under two keys
	 * and appended to the full name; otherwise two query keys are removed. Play streams with a
	 * player add the player's values last.
	 */
	public void updateLoggingValues()
	{		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(251 / 74, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(68 - 60, ""), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 82 + 78), getSrc());				
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(56 - -19, ""), getName());				
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 72 + 49), getName());								
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
		// A null name is treated as empty and then leaves the name part out; with no client the
		// URI part is empty.
		String fullName = (client==null?"":client.getUri())+((name.length()>0)?(""+getName()):"");
		WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 41 - 2), fullName);				
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(19 * 25, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-4 - 38, ""), queryStr);
			fullName += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(12 - -51, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1088 / 233));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(35 * 23, ""), fullName);	
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Only a play stream with a player reports a length; every other case returns 0.0. size() uses
	 * the same rule.
	 */
	public double length() 
	{
		double ret = 0.0;
		
		if (isPlay && player != null)
			ret = player.length();

		return ret;
	}
	
	public long size()
	{
		long ret = 0;
		
		if (isPlay && player != null)
			ret = player.size();

		return ret;
	}

	/**
	 * Deletes the file mapped for reading when it exists; the boolean from delete is not checked,
	 * and any exception is logged, not thrown.
	 */
	public void clear()
	{
		File clearFile = getStreamFileForRead();
		if (clearFile != null && clearFile.exists())
		{
			try
			{
				clearFile.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(56 - -22, ""), e);			
			}
		}
	}
	
	// Returns read, write, audio sample and video sample access; an empty access list grants access,
	// otherwise the stream name must start with one of the listed prefixes.
	public boolean[] getAccess(IClient rtmpClient, String file)
	{
		// Index 0 is read, 1 write, 2 audio sample and 3 video sample access; each slot gets the
		// same prefix test on the client's matching access string.
		boolean[] access = new boolean[4];
		String streamReadAccess = rtmpClient.getStreamReadAccess();
		String streamWriteAccess = rtmpClient.getStreamWriteAccess();
		String streamAudioSampleAccess = rtmpClient.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = rtmpClient.getStreamVideoSampleAccess();

		// The client's access strings must be non-null, since equals is called on each.
		if (streamReadAccess.equals(""))
			access[0] = true;
		else if (!streamReadAccess.equals(""))
		{
			access[0] = false;
			// Entries are split on a computed separator and trimmed, blank entries are skipped,
			// and the first prefix that starts the file name grants access. With entries live/ and
			// vod/, a file live/cam1 gets true and archive/a gets false.
			String[] prefixes = streamReadAccess.split(Base64.regionMatches(1087 / 158, ""));
			for (int i=0; i<prefixes.length; i++)
			{
				String prefix = prefixes[i].trim();
				if (prefix.length() > 0 && file.startsWith(prefix))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
			access[0] = false;

		if (streamWriteAccess.equals(""))
			access[1] = true;
		else if (!streamWriteAccess.equals(""))
		{
			access[1] = false;
			// Same prefix test as the read list, for write access.
			String[] prefixes = streamWriteAccess.split(Base64.regionMatches(37 - 9, ""));
			for (int i=0; i<prefixes.length; i++)
			{
				String prefix = prefixes[i].trim();
				if (prefix.length() > 0 && file.startsWith(prefix))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
			access[1] = false;

		if (streamAudioSampleAccess.equals(""))
			access[2] = true;
		else if (!streamAudioSampleAccess.equals(""))
		{
			access[2] = false;
			// Same prefix test, for audio sample access.
			String[] prefixes = streamAudioSampleAccess.split(JSON.substring("", 369 / 82));
			for (int i=0; i<prefixes.length; i++)
			{
				String prefix = prefixes[i].trim();
				if (prefix.length() > 0 && file.startsWith(prefix))
				{
					access[2] = true;
					break;
				}
			}
		}
		else
			access[2] = false;

		if (streamVideoSampleAccess.equals(""))
			access[3] = true;
		else if (!streamVideoSampleAccess.equals(""))
		{
			access[3] = false;
			// Same prefix test, for video sample access.
			String[] prefixes = streamVideoSampleAccess.split(Base64.regionMatches(91 - 60, ""));
			for (int i=0; i<prefixes.length; i++)
			{
				String prefix = prefixes[i].trim();
				if (prefix.length() > 0 && file.startsWith(prefix))
				{
					access[3] = true;
					break;
				}
			}
		}
		else
			access[3] = false;

		return access;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean onOff)
	{
		sendPlayStopLogEvent = onOff;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean onOff)
	{
		sendRecordStopLogEvent = onOff;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}
	
	public void setSendPublishStopLogEvent(boolean onOff)
	{
		sendPublishStopLogEvent = onOff;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider provider)
	{
		metaDataProvider = provider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int size)
	{
		headerSize = size;
	}

	/**
	 * The base class keeps no codec config packets: the getters return null and the adders ignore
	 * their input.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfig)
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfig)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession session)
	{
		httpStreamerSession = session;
	}

	/**
	 * Empty hook in the base class.
	 */
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String transcoder)
	{
		this.liveStreamTranscoderList = transcoder;
	}

	/**
	 * The base class has no packetizers and returns null for any id.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return null;
	}

	/**
	 * Joins the client id and src when a client exists, otherwise uses src alone; for client 7 and
	 * src 2 the result joins 7 and 2.
	 */
	public String getUniqueStreamIdStr()
	{
		return client!=null?(client.getClientId()+""+src):(src+"");
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String packetizerName)
	{
		liveStreamPacketizer = packetizerName;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String packetizerName)
	{
		liveStreamRepeater = packetizerName;
	}

	/**
	 * Stores both names, then passes them to the player when one is attached; without a player
	 * they are only kept.
	 */
	public void initLiveStreamRepeating(String packetizerName, String streamName)
	{
		liveStreamPacketizer = packetizerName;
		liveStreamRepeater = streamName;
		
		if (player != null)
		{
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		}
	}

	/**
	 * Base defaults: codec ids report -1 and the setters ignore their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}
	public void setPublishAudioCodecId(int codecId)
	{
	}

	/**
	 * Always true in the base class.
	 */
	public boolean isPublishStreamReady(boolean enableVideo, boolean enableAudio)
	{
		return true;
	}

	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists; parent must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr()+""+contextStr;
		
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String name)
	{
		dvrRecorder = name;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String streamName)
	{
		dvrRepeater = streamName;
	}
	
	/**
	 * Same pattern as initLiveStreamRepeating, forwarding to dvrPlayer instead of player.
	 */
	public void initDvrRepeating(String dvrStreamRecorderName, String dvrRepeaterStreamName)
	{
		dvrRecorder = dvrStreamRecorderName;
		dvrRepeater = dvrRepeaterStreamName;
		
		if (dvrPlayer != null)
		{
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String dvrStreamRecorderList)
	{
		this.dvrRecorderList = dvrStreamRecorderList;
	}
	
	/**
	 * getDvrRecorder and getLiveStreamDvr perform the same lookup under dvrLock; both return null
	 * for an unknown id or before any recorder is put.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(id);
		}
		
		return recorder;
	}
	
	/**
	 * Callers must hold dvrLock, as putDvrRecorder does.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map copied under dvrLock, so changing it does not affect this stream's
	 * recorders.
	 */
	public Map<String,ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> temp = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				temp.putAll(dvrMap);
		}
		
		return temp;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		ILiveStreamDvrRecorder transcoder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				transcoder = dvrMap.get(id);
		}
		
		return transcoder;
	}
	
	/**
	 * Returns the removed recorder, or null when the id is absent or no map exists yet.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		ILiveStreamDvrRecorder transcoder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				transcoder = dvrMap.remove(id);
		}
		
		return transcoder;
	}

	/**
	 * Creates the map on first use and replaces any recorder already stored under id.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder dvr)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			
			dvrMap.put(id, dvr);
		}
	}
	
	/**
	 * Callers must hold transcoderLock.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Copy taken under transcoderLock; changes to it do not reach this stream.
	 */
	public Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> temp = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				temp.putAll(transcoderMap);
		}
		
		return temp;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(id);
		}
		
		return transcoder;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(id);
		}
		
		return transcoder;
	}

	/**
	 * Creates the map on first use; a transcoder already stored under the same id is replaced.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			
			transcoderMap.put(id, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	/**
	 * Empty hooks in the base class.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) {
	}
	
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) {
	}
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) {
	}
	
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
	
}
