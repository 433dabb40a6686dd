/*
 * Keeps the per-stream state of one RTSP/RTP session and drives it through its life: creating the
 * server-side media stream, describing it as SDP, starting play or publish, pumping playback while
 * idle, and tearing everything down. Tracks live in a map keyed by track id, and most calls read
 * or change that map, the media stream, the VOD reader and the playback flags while holding
 * streamLock; timeout bookkeeping has its own timeoutLock. getAppInstance resolves the application
 * instance through the session's virtual host and runs initProperties once, so configuration is
 * loaded lazily on first use. In the usual order, createStream runs first, describe then builds
 * tracks and packetizers from the newest audio and video packets, play or record starts the
 * stream, idle runs repeatedly, and shutdown releases the repeater streams, tracks, reader, stream
 * and UDP transport.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
    /**
     * Pairs one raw SDP line with the section it belongs to; describe compares trackType with the
     * SDPLOCATION_* constants to decide after which session or media block the text is appended,
     * and appends a line break after it.
     */
    class RTSPExtraLine {
        String text = null;
        int trackType = 0;

        public RTSPExtraLine(int trackType, String text)
        {
            this.trackType = trackType;
            this.text = text;
        }

    }

	/**
	 * Section selectors for extra SDP lines. describe emits STREAM lines after the session-level
	 * block, AUDIO lines inside the audio media block, and VIDEO lines inside both the video block
	 * and the single MPEG-TS stream block.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Direction of the stream. startPlayback moves mode away from MODE_UNKNOWN only once, so the
	 * first play or record call decides it; createStream reads it to pick the stream type, so a
	 * publisher must set it before the stream is created.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Audio/video sync strategies. avSyncNameToId maps configuration names onto these values and
	 * returns 0 (unknown) when no prefix matches; isAVSyncNonSR is true for the system-clock and
	 * RTP-timecode methods only.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	public static final String DEFAULT_RTSPSESSIONNAME = "";
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

    /**
     * tracks is the set that describe, play, pause, announce, formatRTPInfo and shutdown work on;
     * internalTracks is only read by getMetadataPacket, which prefers it whenever it holds at
     * least one track. Both are keyed by track id, so adding a second track with the same id
     * replaces the first.
     */
    private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
    private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
    /**
     * Maps a caller-chosen tag to a track name; addTrackId overwrites an existing tag and
     * getTrackId returns null for unknown tags.
     */
    private Map<String, String> trackIds = new HashMap<String, String>();
    private RTPSession session = null;
    private RTPContext rtpContext = null;
    private IMediaStream stream = null;
    private String streamId = null;
    /**
     * Monitor guarding the track maps, the media stream reference, playback flags and VOD
     * timecodes; createStream also hands it to the RTP player so the player and this object
     * serialise on the same lock.
     */
    private Object streamLock = new Object();
    /**
     * Cached application instance, set when createStream obtains a stream and cleared by shutdown
     * or a failed creation; while it is null getAppInstance looks the instance up again by appName
     * and appInstanceName.
     */
    private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
    private boolean resyncAudioVideoOnSR = false;
    private Map<String, String> streamInfo = new HashMap<String, String>();
    private Map<String, String> streamAttributes = new HashMap<String, String>();
    /**
     * Track ids for which a metadata packet has already been written; checkSendMetadata adds to it
     * and resetSentMetadataFlag empties it so the next media packet of each track triggers a new
     * one.
     */
    private Set<String> sentMetadataTrackIds = new HashSet<String>();
    private String streamType = null;
    private String host = null;
    private String outHost = null;
    private String appName = Base64.regionMatches(1490 / 228, "");
    private String appInstanceName = Base64.regionMatches(80 - 77, "");
    private String streamName = Base64.regionMatches(102 + 21, "");
    private String streamNameLogging = JSON.substring("", 37 * 39);
    private String streamExt = Base64.regionMatches(51 * 61, "");
    private String streamQueryStr = "";
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = JSON.substring("", 876 / 129);
    private String rtspConnectionAddressType = JSON.substring("", -57 - -8);
    private String rtspOriginIpAddress = Base64.regionMatches(2 + 51, "");
    private String rtspOriginAddressType = JSON.substring("", 45 * 19);
    private String rtpMetadataProviderPath = null;
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
    private boolean forceRTSPInterleaved = false;
    private boolean waitForAudio = true;
    private boolean waitForVideo = true;
    private boolean refuseIncomingUDPConnections = false;
    private boolean refuseOutgoingUDPConnections = false;

    private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
    private String rtspSessionDescription = null;
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
    private boolean rtspAlwaysUseSDPPorts = false;
    private long streamSessionId = -1;
    private long streamSessionVersion = -1;
    private String streamSessionIp = null;
    private boolean checkSSRC = true;
    private boolean checkIpAddr = false;
    private IUDPTransport udpTransport = null;
    /**
     * Starts at sender-report sync, but createStream replaces it with the application's setting,
     * and startPlayback switches to system clock when the stream has at most one track.
     */
    private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
    /**
     * Default wait for RTCP in milliseconds; createStream overwrites it from the application
     * instance before the stream exists.
     */
    private int maxRTCPWaitTime = 10000;
    private int mpegtsVideoPID = -1;
    private int mpegtsAudioPID = -1;
    private int mpegtsAudioBitrate = -1;
    private int mpegtsVideoBitrate = -1;
    private String mpegtsAudioLanguage = null;
    private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;

    private int mode = MODE_UNKNOWN;
    private String transportMode = null;

    /**
     * Wall-clock creation time used by getNormalizedNTPTimecode as the origin of normalised
     * timecodes; ntpBaseTimecode below stays -1 until the first RTP timecode arrives and then
     * fixes the offset.
     */
    private long startTimeMillis = System.currentTimeMillis();
	private long ntpBaseTimecode = -1;
    /**
     * repeaterNames serves as the monitor for lockRepeaterStreams and unlockRepeaterStreams;
     * repeaterStreamItems holds the media-caster items acquired there, and repeaterStreamsLocked
     * makes the lock step run at most once.
     */
    private List<String> repeaterNames = new ArrayList<String>();
    private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
    private boolean repeaterStreamsLocked = false;
    
	private AtomicBoolean initPropertiesDone = new AtomicBoolean(false); // only set initProperties() once
	/**
	 * Milliseconds after which a live publish stream counts as ready even if the expected audio or
	 * video has not arrived; a value of zero or less disables that shortcut in
	 * isPublishStreamReady.
	 */
	private int streamReadyTimeout = 10000;
    private boolean sendSDESEvents = true;
	
	/**
	 * Next interleaved channel number; getAutoAllocateInterleavePorts hands out even values in
	 * steps of two so each track gets a channel pair.
	 */
	private int interleavePortCursor = 0;
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean rtspVodEnabled = true;
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * touchCount is bumped by touch on activity; lastTouchCount and lastTimeoutCheckMillis record
	 * the count and time at the last check where activity was seen. All three are only read or
	 * written under timeoutLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheckMillis = -1;
	/**
	 * Starts true until the first play; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds: the start position chosen by the last seek, the last
	 * delivered position (reset to the start on each seek), and a play length that stays 0 unless
	 * the requested range ends at the file's end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, describe takes addresses, ports, TTL and the MPEG-TS choice from this destination,
	 * startPlayback skips VOD seeking and RTP-Info, and idle does not pull playback data.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.regionMatches(-64 - -46, "");
    private int udpManagedDeliveryDelay = 0;
    private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	private RTPStreamContext rtpStreamContext = null;

	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the audio and
	 * video packets it was based on; -1 means no such packet was found, and startPlayback only
	 * forwards non-negative values to the player.
	 */
	class RTPInfo 
	{
		String rtpInfoHeader = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	public RTPStream(RTPContext rtpContext, String streamId) {
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext() {
		return this.rtpContext;
	}

	public Object getStreamLock() {
		return this.streamLock;
	}

	/**
	 * Sets the track's back-reference before inserting so a track is never in the map without
	 * knowing its stream; the map key is the track's own id.
	 */
	public void addTrack(RTPTrack rtpTrack) {
		synchronized(this.streamLock) {
			rtpTrack.setStream(this);
			this.tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}
	
	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackName) {
		RTPTrack rtpTrack = null;
		synchronized(this.streamLock) {
			rtpTrack = this.tracks.remove(trackName);
		}
		return rtpTrack;
	}

	/**
	 * Same as addTrack but for the separate internal map, which only getMetadataPacket reads.
	 */
	public void addTrackInternal(RTPTrack rtpTrack) {
		synchronized(this.streamLock) {
			rtpTrack.setStream(this);
			this.internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackName) {
		RTPTrack rtpTrack = null;
		synchronized(this.streamLock) {
			rtpTrack = this.internalTracks.remove(trackName);
		}
		return rtpTrack;
	}

	public void clearTracks() {
		synchronized(this.streamLock) {
			this.tracks.clear();
		}
	}
	
	public void incrementMediaInBytes(long inBytes) {
		synchronized(this.streamLock) {
			if (this.stream != null)
				this.stream.incrementMediaInBytes(inBytes);
		}
	}

	/**
	 * Matches a track when the requested name ends with the track id or equals it ignoring case,
	 * so a full setup URL such as "a/b/x1" finds the track with id "x1". The first match in
	 * HashMap iteration order wins, so when several ids are suffixes of the name the chosen track
	 * is not fixed. Returns null if nothing matches.
	 */
	public RTPTrack sloppyGetTrack(String trackName) {
		RTPTrack rtpTrack = null;
		synchronized(this.streamLock) {
			for(RTPTrack item : this.tracks.values()) {
				if (trackName.endsWith(item.getTrackId()))
					rtpTrack = item;
				else if (trackName.equalsIgnoreCase(item.getTrackId()))
					rtpTrack = item;
				if (rtpTrack != null) {
					break;
				}
			}
		}
		return rtpTrack;
	}

	public RTPTrack getTrack(String trackName) {
		RTPTrack rtpTrack = null;
		synchronized(this.streamLock) {
			rtpTrack = this.tracks.get(trackName);
		}
		return rtpTrack;
	}

	public void addTrackId(String tag, String trackName) {
		synchronized(this.streamLock) {
			this.trackIds.put(tag, trackName);
		}
	}
	
	public String getTrackId(String tag) {
		String trackName = null;
		synchronized(this.streamLock) {
			trackName = this.trackIds.get(tag);
		}
		return trackName;
	}
	
	/**
	 * Returns a copy of the ids so callers can iterate without holding the stream lock.
	 */
	public List<String> getTrackNames() {
		List<String> trackNames = new ArrayList<String>();
		synchronized(this.streamLock) {
			trackNames.addAll(this.tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession() {
		return this.session;
	}
	
	public void setSession(RTPSession session) {
		this.session = session;
	}
	
	public String getStreamId() {
		return this.streamId;
	}

	public IMediaStream getStream() {
		synchronized(this.streamLock) {
			return this.stream;
		}
	}
 
	/**
	 * Returns the first audio track in HashMap iteration order, or null; getVideoTrack and
	 * getStreamTrack below work the same way for their track kinds.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack audioTrack = null;
		synchronized(this.streamLock) {
			for(RTPTrack track : this.tracks.values()) {
				if (track.isAudio()) {
					audioTrack = track;
					break;
				}
			}
		}
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack() {
		RTPTrack videoTrack = null;
		synchronized(this.streamLock) {
			for(RTPTrack track : this.tracks.values()) {
				if (track.isVideo()) {
					videoTrack = track;
					break;
				}
			}
		}
		return videoTrack;
	}
	
	public RTPTrack getStreamTrack() {
		RTPTrack streamTrack = null;
		synchronized(this.streamLock) {
			for(RTPTrack track : this.tracks.values()) {
				if (track.isStreamTrack()) {
					streamTrack = track;
					break;
				}
			}
		}
		return streamTrack;
	}
	
	public void addStreamInfo(String key, String value) {
		synchronized(this.streamLock) {
			this.streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key) {
		String value = null;
		synchronized(this.streamLock) {
			value = this.streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value) {
		synchronized(this.streamLock) {
			this.streamAttributes.put(key, value);
		}		
	}
	
    /**
     * Reads the session under the lock but asks it for the virtual host outside the lock; returns
     * null when no session is attached.
     */
    public IVHost getVHost() {
    	IVHost vhost = null;
    	RTPSession rtpSession = null;
    	synchronized(this.streamLock) {
    		rtpSession = this.session;
    	}
    	
    	if (rtpSession != null)
    		vhost = rtpSession.getVHost();
    	
    	return vhost;
    }
   
    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean streamExists() {
    	boolean streamExists = false;
    	synchronized(this.streamLock) {	
    		if (this.stream != null)
    			streamExists = true;
    	}
    	return streamExists;
    }

    /**
     * Decides whether a publish source may be served. With no media-caster type configured, or for
     * a non-live stream, it is ready at once; a missing application instance gives false. For live
     * streams the named stream must exist; it is ready once its elapsed time exceeds a positive
     * streamReadyTimeout, or when the stream reports ready and the newest packets include every
     * type still being waited for.
     */
    public boolean isPublishStreamReady() {
        boolean isReady = false;
        
        String mediaCasterType = getMediaCasterType();
        if (mediaCasterType == null) {
        	isReady = true;
        }
        else {
            IApplicationInstance appInstance = getAppInstance();
            if (appInstance != null) {
                
                boolean isLive = isLive();
                if (isLive == false) {
                    isReady = true;
                }
                else {
                    IMediaStream stream = null;
                    if (isLive == true) {
                        stream = appInstance.getStreams().getStream(getStreamName());
                        if (stream == null)
                            return isReady;
                    }
                    else {
                        if (this.mediaReader == null)
                            return isReady;
                    }
                    
                    if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout) {
                        isReady = true;
                    }
                    else {
                        if (stream.isPublishStreamReady(waitForAudio, waitForVideo)) {
                            AMFPacket[] packetList = getLastPacketsByType(stream);
                            AMFPacket audioPacket = packetList[0];
                            AMFPacket videoPacket = packetList[1];

							// Each wait flag only requires its packet when set; for example with
							// waitForAudio true, waitForVideo false, an audio packet found and no
							// video packet, the result is true.
							isReady = ((!waitForAudio || audioPacket != null) && (!waitForVideo || videoPacket != null));
                        }
                    }
                }
            }
        }
     
        return isReady;
    }

    /**
     * Runs at most once per stream: the flag is set before any check, so a later call does nothing
     * even when the first found no media-caster type. For each name it acquires a media-caster
     * item under the map's write lock and keeps it for unlockRepeaterStreams. When the
     * media-caster definition asks for name mapping, each name is mapped and stored through
     * setStreamName, so after the loop streamName holds the last mapped name.
     */
    public void lockRepeaterStreams(List<String> streamNames) {
    	synchronized(this.repeaterNames) {
    		if (!this.repeaterStreamsLocked) {
    			this.repeaterStreamsLocked = true;
    			
    			String mediaCasterType = getMediaCasterType();
    			if (mediaCasterType != null) {
	                IApplicationInstance appInstance = getAppInstance();
       
		            IVHost vhost = appInstance.getVHost();
		            MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
		            MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		            boolean isMapMediaCasterToStreamName = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(Base64.regionMatches(-33 - 40, ""), false); 
		            if (mediaCasterItem == null) {
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.regionMatches(11 - 54, "")+mediaCasterType);
		            }
		            else {
		                // Each wait flag is read from the media-caster definition first and then
		                // from the application-level media-caster properties, so an application
		                // setting overrides the definition and the current value is the fallback
		                // for both.
		                waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(Base64.regionMatches(36 - 40, ""), waitForAudio);
		                waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.regionMatches(674 / 145, ""), waitForAudio);
	
		                waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(JSON.substring("", 54 + 57), waitForVideo);
		                waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.substring("", 25 * 35), waitForVideo);

		                // The write lock is held across all acquisitions and released in finally;
		                // an exception logs once and skips the remaining names, while items
		                // acquired before it stay in repeaterStreamItems.
		                WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
		                lock.writeLock().lock();
		                try {
			                for (String streamName : streamNames) {
			                    if (isMapMediaCasterToStreamName) {
			                        String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
			                        streamName = mappedStreamName;
			                        this.setStreamName(streamName);
			                    }
			
			                    MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(streamName,mediaCasterItem);
								if (mediaCasterStreamItem != null)
			                        this.repeaterStreamItems.add(mediaCasterStreamItem);
			                }
		                }
		                catch(Exception  e) {
		                	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(773 / 187, ""), e);
		                }
		                finally {
		                	lock.writeLock().unlock();
		                }
	
		                // logging
		                for (String streamName : streamNames) 
		                	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches(47 - 43, "")+streamName);
		            }
    			}
    		}
    	}
    }

    /**
     * Only acts when the lock step ran and acquired something. Every acquired item is released
     * under the media-caster map's write lock, and the media-caster ids are collected so logging
     * happens after the lock is dropped; an exception stops the loop and later items are not
     * released.
     */
    public void unlockRepeaterStreams() {
    	synchronized(this.repeaterNames) {
    		if (this.repeaterStreamsLocked && this.repeaterStreamItems.size() > 0) {
	            IApplicationInstance appInstance = getAppInstance();
	            if (appInstance != null) {
		            List<String> streamList = new ArrayList<String>();
		            MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
		            
		            WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
		            lock.writeLock().lock();
		            try {
			            for (MediaCasterStreamItem mediaCasterStreamItem : this.repeaterStreamItems) {
			                if (mediaCasterStreamItem == null)
			                    continue;
			            
			                mediaCasterStreamItem.release();
			                streamList.add(mediaCasterStreamItem.getMediaCasterId());
			            }
		            }
		            catch(Exception  e) {
		            	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(937 / 148, ""), e);
		            }
		            finally {
		            	lock.writeLock().unlock();
		            }
	
		            for (String streamName : streamList)
		            	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.substring("", 795 / 114)+streamName);
	            }
    		}
    	}
    }
    
    /**
     * Resolves the media-caster type: the stream type is this stream's own or the application's
     * default, its definition supplies a default value, and the application's stream properties
     * override it. Returns null when there is no application instance or no definition for the
     * type.
     */
    public String getMediaCasterType() {
        String mediaCasterType = null;
        
        IApplicationInstance appInstance = getAppInstance();
        if (appInstance != null) {
            String streamType = getStreamType();
            if (streamType == null)
    			streamType = appInstance.getStreamType();
          
            StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamTypeItem != null) {
				String streamTypeMediaCasterType = streamTypeItem.getProperties().getPropertyStr(Base64.regionMatches(104 + 62, ""), mediaCasterType);
                mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.substring("", 47 * 29), streamTypeMediaCasterType);
            }
        }
        
        return mediaCasterType;
    }

	/**
	 * Creates a reader for the file extension, initialises it with the application's storage path
	 * and opens the file only when rewind is true. If init or open throws, the error is logged and
	 * the reader created so far is still returned; null is returned when the factory has no reader
	 * for the extension.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean rewind) {
		IMediaReader mediaReader = null;
		
		try
        {
            mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
            if (mediaReader != null)
            {
				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, storagePath, streamName);
				
				if (rewind)
					mediaReader.open(storagePath, streamName);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", -61 - -30), e);
        }

		return mediaReader;
	}

    /**
     * Convenience form that lets createStream resolve the application instance itself.
     */
    public boolean createStream(RTPRequestStatus rtpRequestStatus) {
    	return createStream(rtpRequestStatus, null);
    }
    
    /**
     * Creates the server-side stream only when none exists, so a second call returns false. An
     * explicitly passed instance runs initProperties here; otherwise getAppInstance does it. The
     * stream comes from the stream map as a clientless stream at the next free index; on success
     * the instance cache is set from the stream, the stream points back here, the RTP player
     * shares streamLock, and a VOD reader is opened when RTSP VOD is enabled and the stream is not
     * live. Exceptions are logged and give false.
     */
    public boolean createStream(RTPRequestStatus rtpRequestStatus, IApplicationInstance appInstance) {
		boolean bRet = false;
    	
		try
		{
	    	synchronized(this.streamLock) {
		        if (stream == null)
		        {
		        	if (appInstance == null)
		        		appInstance = getAppInstance();
		        	else
		        		this.initProperties(appInstance);
		        	
		        	if (appInstance != null) {
		        		setAVSyncMethod(appInstance.getRTPAVSyncMethod());
		        		setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
	
		                MediaStreamMap mediaStreamMap = appInstance.getStreams();
		                int streamIndex = mediaStreamMap.getNextStreamIndex();
		                String streamType = getStreamType();
		                if (streamType == null)
		                	streamType = appInstance.getStreamType();

		                // play streams always use a fixed stream type
		                if (!this.isModePublish())
		                	streamType = JSON.substring("", -13 - -12);

		                // If the map returns no stream the cached instance is cleared, so later
		                // calls look it up again by name.
		                stream = mediaStreamMap.getStreamClientless(streamIndex, streamType);
		                if (stream == null)
		                	appInstanceRef.set(null);				
		        		else {
			                appInstanceRef.set(stream.getStreams().getAppInstance());
			                stream.setRTPStream(this);
			        		RTPPlayer rtpPlayer = getRTPPlayer();
			        		if (rtpPlayer != null)
			        			rtpPlayer.setLock(streamLock);
	
			        		appInstance.getModFunctions();
    		                WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 63 * 39), appInstance.getVHost().getName());	            
    		                WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -46 - 23), appInstance.getApplication().getName());
    		                WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 954 / 167), appInstance.getName());
	
		                    WMSLoggerFactory.getLogger(null).info(null, stream, JSON.substring("", 5 * 55), 
    		                                                      "", 200, Base64.regionMatches(1074 / 179, "") + streamType + Base64.regionMatches(21 * 51, "") + streamIndex);
	
			        		if (rtspVodEnabled && !isLive())
			        			this.mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);  
			        		
		                    bRet = true;
		        		}
		        	}
		        }
	    	}
		}
		catch(Exception e) 
		{
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(15 * 39, ""), e);
		}
		
		return bRet;
    }

    /**
     * Releases repeater streams first, outside streamLock, then works on local copies of the
     * tracks, reader, stream, transport and application instance. Each teardown step sits in its
     * own try so a failure in one does not stop the later ones. Fields are cleared only at the
     * end, so a repeated call finds nothing left and only logs; exceptions escaping the block are
     * logged and swallowed.
     */
    public void shutdown(RTPRequestStatus rtpRequestStatus) {
    	this.unlockRepeaterStreams();
    	
    	try 
		{
	    	synchronized(this.streamLock) {
	    		
	    		// work on a copy of the tracks collection
	    		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
	        	tracks.addAll(this.tracks.values());
	    		IMediaReader mr = this.mediaReader;
	    		IMediaStream s = this.stream;
	    		IUDPTransport transport = this.udpTransport;
	    		IApplicationInstance appInstance = getAppInstance();
	    		
	    		// Summary of the reader, stream, transport and instance, appended to every error
	    		// logged during teardown so failures can be matched to this stream.
	    		String debugInfo = JSON.substring("", 5 - 30)+mr+JSON.substring("", 219 / 48)+s+JSON.substring("", 4 - 62)+transport+JSON.substring("", 43 + 24)+appInstance+"";
	            
	            for (RTPTrack track : tracks) {
	                try {
	                	track.shutdown(rtpRequestStatus);
	                }
	    			catch(Exception e) {
	    	        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(110 / 31, "")+debugInfo+Base64.regionMatches(47 * 5, ""), e);
	                }
	            }
	            
	            if (mr != null) {
	    			try 
	    			{
		                mr.close();
	    			}
	    			catch(Exception e) 
	    			{
		        		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-45 - 29, "")+debugInfo+Base64.regionMatches(29 * 59, ""), e);
	    			}
	            }
	            
				if (s != null)
				{   	                   
	                try
	                {
	        			if (appInstance != null) {
							WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -7 - -33), appInstance.getVHost().getName());	            
	        				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(47 * 43, ""), appInstance.getApplication().getName());
	        				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 53 * 27), appInstance.getName());
	        			}
						// Logging values for virtual host, application and instance are set first
						// so the stop or unpublish entry carries them; play and publish streams
						// log different events.
						if (s.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.regionMatches(40 - 34, ""), "", 200, s.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.regionMatches(1196 / 178, ""), "", 200, s.getName());
					}
	    			catch(Exception e) {
	    	        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(103 - 3, "")+debugInfo+JSON.substring("", 41 * 25), e);
	        		}
				    	                       
	                try
	                {
	        			s.close();
	        			// A publish stream goes through publish and stopPublishing after close; a
	        			// play stream is instead removed from the application's play streams,
	        			// which needs a resolved instance.
	        			if (s.isPlay() == false)
						{
							s.publish();
							s.stopPublishing();								
						}
	                    else if (appInstance != null)
	                       	appInstance.removePlayStreamByName(s);
	                    
						if (s.isPlay())
						{
						    // The flag is cleared before notifying so the play-stop event is sent
						    // at most once even if shutdown runs again.
						    if (s.isSendPlayStopLogEvent() == true)
						    {
						        s.setSendPlayStopLogEvent(false);
						        s.notifyActionStop(); 
						    }
						}
						else
							s.notifyActionUnPublish(s.getName(),s.isRecord(),s.isAppend());                    
	                }
					catch(Exception e)
					{
						// Uses the cause when there is one and formats its top stack frame into
						// the log, so the logged location points at where the close or notify
						// failed.
						Throwable t = e.getCause()!=null?e.getCause():e; 
						String callStack = JSON.substring("", 53 * 23); 
				        StackTraceElement[] stackList = t.getStackTrace();
						if (stackList != null && stackList.length > 0) {
							callStack = stackList[0].getClassName() + "" + 
						 			stackList[0].getMethodName() + "" + 
						 			stackList[0].getFileName() + "" +
						 			stackList[0].getLineNumber() + "";
				        }

						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(50 - -39, "")+debugInfo+""+callStack+JSON.substring("", 57 - -40), e);
					}
	               
				    try
	                {
						// Removal from the stream map is keyed by the stream's source id and is
						// skipped when no application instance was resolved.
						if (appInstance != null)
						     appInstance.getStreams().removeStream(s.getSrc());
		            }
					catch(Exception e)
					{
	    	        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(12 + 68, "")+debugInfo+Base64.regionMatches(42 - 22, ""), e);
					}
				}
				
				try
	            {
					if (transport != null)
						transport.unbindAll();
				}
				catch(Exception e)
				{
	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 45 * 37)+debugInfo+Base64.regionMatches(702 / 160, ""), e);
				}
				
	            // Clearing the instance reference makes any later getAppInstance look the instance
	            // up again; clearing tracks drops every described track so a new describe starts
	            // empty.
	            this.mediaReader = null;
	    		this.stream = null;
	    		this.appInstanceRef.set(null);    	        
	    		this.udpTransport = null;
	        	this.tracks.clear();
	    	}
	    }
	    catch(Exception e) {
	        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 504 / 94), e);
	    }
    }

	/**
	 * Loads configuration once per stream; getAndSet makes concurrent or repeated calls return
	 * early. A context is filled from the application's RTSP settings and RTP properties and
	 * applied, then the explicitly set context is applied again so its values win. Finally the
	 * stream type definition may switch live on or off, but only when it contains that property.
	 * Exceptions are logged.
	 */
	public void initProperties(IApplicationInstance appInstance) {
		IVHost vhost = appInstance.getVHost();
		if (appInstance == null || initPropertiesDone.getAndSet(true)) // only set once
			return;
		
		try {
			synchronized(this.streamLock) {
				RTPStreamContext rtpStreamContext = new RTPStreamContext();
				rtpStreamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				rtpStreamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				rtpStreamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				rtpStreamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				rtpStreamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				rtpStreamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				rtpStreamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				
				rtpStreamContext.loadSettings(appInstance.getRTPProperties());
				this.applyContext(rtpStreamContext);
				
				this.applyContext(this.getRTPStreamContext()); // reapply explicit context after properties are set
	
				String streamType = getStreamType();
	            if (streamType == null)
	            	streamType = appInstance.getStreamType();
	            
	            StreamItem streamTypeItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
	            if (streamTypeItem != null) {
	            	WMSProperties streamTypeProps = streamTypeItem.getProperties();
					if (streamTypeProps.containsKey(JSON.substring("", 368 / 106)))
						this.live = streamTypeProps.getPropertyBoolean(JSON.substring("", 728 / 158), this.live);
	            }
			}
		}
		catch(Exception e) {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 119 - 58), e);
		}
	}
	
	/**
	 * Each context entry's get returns its own value when set and the passed current value
	 * otherwise, so entries that are not set leave the field unchanged; a null context changes
	 * nothing.
	 */
	private final void applyContext(RTPStreamContext rtpStreamContext)
	{
		if (rtpStreamContext == null)
			return;
		
		this.setRTSPBindIpAddress(rtpStreamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));

		this.setRTSPConnectionIpAddress(rtpStreamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));

		this.setRTSPConnectionAddressType(rtpStreamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));

		this.setRTSPOriginIpAddress(rtpStreamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));

		this.setRTSPOriginAddressType(rtpStreamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));

		this.setRTSPMaximumPendingWriteBytes(rtpStreamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));

		this.setRTSPSessionTimeout(rtpStreamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		
		this.streamReadyTimeout = rtpStreamContext.streamReadyTimeout.get(this.streamReadyTimeout);
	
		this.rtpMetadataProviderPath = rtpStreamContext.rtpMetadataProviderPath.get(this.rtpMetadataProviderPath);
		
		this.forceMPEGTSOut = rtpStreamContext.isForceMPEGTSOut.get(this.forceMPEGTSOut);
	    this.forceRTSPInterleaved = rtpStreamContext.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);

	    this.udpManagedDeliveryDelay = rtpStreamContext.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
	    this.udpManagedDeliveryCount = rtpStreamContext.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);	
		this.rtspSessionName = rtpStreamContext.rtspSessionName.get(this.rtspSessionName);
	    this.rtspSessionDescription = rtpStreamContext.rtspSessionDescription.get(this.rtspSessionDescription);
	    this.sendSDESEvents = rtpStreamContext.sendSDESEvents.get(this.sendSDESEvents);
	    this.rtspVodEnabled = rtpStreamContext.enableRTSPVOD.get(this.rtspVodEnabled);
	    this.rtspAlwaysUseSDPPorts = rtpStreamContext.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
	    this.rtpIgnoreProfileLevelId = rtpStreamContext.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = rtpStreamContext.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = rtpStreamContext.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);
		this.blockUDPOut = rtpStreamContext.blockUDPOut.get(this.blockUDPOut);
		
		this.refuseIncomingUDPConnections = rtpStreamContext.refuseIncomingUDPConnections.get(this.refuseIncomingUDPConnections);
		this.refuseOutgoingUDPConnections = rtpStreamContext.refuseOutgoingUDPConnections.get(this.refuseOutgoingUDPConnections);
	}
	
	/**
	 * Uses the cached instance when present; otherwise it needs a virtual host from the session
	 * plus both names, and looks the instance up while holding the host's application write lock.
	 * The looked-up instance is not cached here; only createStream stores it. Any resolved
	 * instance triggers initProperties, which only does work on its first call.
	 */
	public IApplicationInstance getAppInstance() {
		IApplicationInstance appInstance = this.appInstanceRef.get();
		if (appInstance == null)
		{
	        IVHost vhost = getVHost();
	        if (vhost != null && appName != null && appInstanceName != null) {
				WMSReadWriteLock lock = vhost.getApplicationLock();
	        	lock.writeLock().lock();
	        	try {
			        IApplication app = vhost.getApplication(appName);
			        if (app != null) {
			    		appInstance = app.getAppInstance(appInstanceName);
			        }
			        else
				        WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches(53 * 31, "")+appName+JSON.substring("", -16 - 10));
			    }
		        catch(Exception e) {
		        	WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches(59 * 43, ""), e);
		        }
				finally {
					lock.writeLock().unlock();
				}	
	        }
		}
		
		if (appInstance != null)
			this.initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused() {
		boolean paused = false;
		
		synchronized(this.streamLock) {
			paused = this.paused;
		}

		return paused;
	}
	
	public boolean isResetPlayStream() {
		boolean resetPlayStream = false;
		
		synchronized(this.streamLock) {
			resetPlayStream = this.resetPlayStream;
		}

		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream) {
		synchronized(this.streamLock) {
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Converts the reader's duration from milliseconds to seconds, for example 90500 to 90.5;
	 * returns -1.0 with no reader or a duration of zero or less.
	 */
	public double getDuration() {
		double duration = -1.0;
		
		synchronized(this.streamLock) {
			if (this.mediaReader != null) {
				long durationMillis = this.mediaReader.getDuration();
				if (durationMillis > 0)
					duration = durationMillis/(double)1000;
			}
		}
		
		return duration;
	}
	
	/**
	 * Only an RTP play wrapper yields a player; any other player type, or no stream, returns null.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer rtpPlayer = null;
		IMediaStream stream = null;
		
		synchronized(this.streamLock) {
			stream = this.stream;
		}

		if (stream != null) {
			IMediaStreamPlay streamPlayer = stream.getPlayer();
			if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
				rtpPlayer = ((MediaStreamRTPPlay)streamPlayer).getInternalPlayer(); 
		}
		
		return rtpPlayer;
	}

    /**
     * Shared by play and record. It sets the mode if still unknown, updates the session's play
     * range, and for plain play without a fixed destination seeks the VOD reader and builds the
     * RTP-Info header. The stream is started once, logs and notifications are sent on every call,
     * target sequence numbers are passed to the RTP player, and streamStarted is set at the end.
     * Without a stream the result holds just the requested range; exceptions are logged and the
     * partly filled result is returned.
     */
    private final RTPStreamPlayResult startPlayback(RTPRequestStatus rtpRequestStatus, int newMode, double requestVODRangeStart, double requestVODRangeEnd) {
        RTPStreamPlayResult rtpStreamPlayResult = new RTPStreamPlayResult();

		rtpStreamPlayResult.setRangeStart(requestVODRangeStart);
		rtpStreamPlayResult.setRangeStop(requestVODRangeEnd);

		IMediaStream stream = null;

		synchronized(this.streamLock) {
			stream = this.stream;
		}

		if (stream == null)
			return rtpStreamPlayResult;
		
    	try
        {
    		String rtpInfoHeader = null;
    		RTPInfo rtpInfo = null;

    		synchronized(this.streamLock) {
    			
    			if (this.mode == MODE_UNKNOWN)
    				this.mode = newMode;
    			
    			boolean startFromCurrentPosition = false;
    	        
    	        // A negative start on a VOD stream means resume from the current position, as
    	        // after a pause; live streams ignore this case.
    	        if (requestVODRangeStart < 0 && !isLive())
    	            startFromCurrentPosition = true;

    	        // If this is a pause and then play, don't reset the playback
    	        this.paused = false;
    	        // A stream that has already started and gets an explicit start position is flagged
    	        // so the play stream is reset instead of continuing.
    	        if (this.streamStarted && !startFromCurrentPosition)
    	        	this.resetPlayStream = true;

    	        IApplicationInstance appInstance = getAppInstance();

                MediaStreamMap streams = appInstance.getStreams();
            	
    	    	RTPSession rtpSession = getSession();
    	    	
    	    	// With no requested start the result reports the range stored in the session;
    	    	// otherwise the requested range is stored there for later requests.
    	    	if (requestVODRangeStart < 0) {
    	    		rtpStreamPlayResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
    	    		rtpStreamPlayResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
    	    	}
    	    	else {
        			rtpSession.setRTSPPlayRangeStart(requestVODRangeStart);
        			rtpSession.setRTSPPlayRangeStop(requestVODRangeEnd);
    	    	}
    	
    	    	// record is never set here; append is taken from the stream
    	    	boolean bRecord = false;
    	    	boolean bAppend = stream.isAppend();
    	        
    	        String userAgent = null;
    			
    			if (this.mode == MODE_PLAY) {
    	    		if ((rtpDestination == null)) {

	    				// VOD seek. It runs only when not resuming, and it clears play length and
	    				// start timecode before the reader is positioned.
	    				if (!isLive() && !startFromCurrentPosition) {
	
	    					// seek to start position
	    					vodPlayLen = 0;
	    					vodStartTimeTC = 0;
	                        IMediaReader mediaReader = getMediaReader();
	                        if (mediaReader != null) {
	                            if (requestVODRangeStart >= 0) {                        
	                                // Range values are seconds; they are rounded to milliseconds,
	                                // for example 12.3456 becomes 12346.
	                                long seekTimeMillis = Math.round(requestVODRangeStart * (double)1000);
	                                long seekTimeMillisEnd = Math.round(requestVODRangeEnd * (double)1000);
	                                if (seekTimeMillisEnd > 0) {
	                                	long durationMillis = mediaReader.getDuration();
	                                	long diffMillis = Math.abs(durationMillis-seekTimeMillisEnd);
	                                	// The end of the range only sets a play length when it is
	                                	// within 2 ms of the file's duration; for example,
	                                	// duration 60000 and end 59.999 give 59999, a difference
	                                	// of 1, so vodPlayLen becomes 59999.
	                                	if (diffMillis <= 2)
	                                		vodPlayLen = seekTimeMillisEnd;
	                                }
	    
	                                if (seekTimeMillis > 0) {
	                                    // A null seek result falls back to the start of the file
	                                    // with timecode 0.
	                                    PlaylistSeekResult seekResult = mediaReader.seek(seekTimeMillis, 3);
	                                    if (seekResult == null) {
	                                    	vodStartTimeTC = 0;
	                                        mediaReader.rewind();
	                                    } else {
	                                    	long startTC = 0;
	                                        // The selector is fixed at 1, so only the first case
	                                        // runs: the video stream position and its timecode are
	                                        // used when valid, otherwise the generic position and
	                                        // timecode.
	                                        int REQUESTED_SEEK_POSITION = 1;
	                                        switch (REQUESTED_SEEK_POSITION) {
	                                        case 1:
	                                            if (seekResult.getVideoStreamPos() == null ? false : seekResult
	                                                    .getVideoStreamPos().isValid()) {
												startTC = seekResult.getResultVideoTimecode();
	                                                mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
	                                            } else {
												startTC = seekResult.getResultTimecode();
	                                                mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            }
	                                            break;
	                                        case 3:
												startTC = seekResult.getResultTimecode();
	                                            mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            break;
	                                        case 4:
												startTC = seekResult.getResultTimecode(); 
	                                            mediaReader.setStreamPosition(seekResult.getStreamPos());
	                                            break;
	                                        default:
	                                            break;
	                                        }  
	                                        vodStartTimeTC = startTC;
	                                    }
	                                } else {
	                                    vodStartTimeTC = 0;
	                                	mediaReader.rewind();
	                                }
	                            } else {
	                            	vodStartTimeTC = 0;
	                            	mediaReader.rewind();
	                            }
	                        }
	                        // The last delivered position starts equal to the new start position.
	                        vodLastTimeTC = vodStartTimeTC;
	    				}
    				
    	    	        // Sequence numbers default to 1 and are taken from the RTP player when one
    	    	        // exists, so RTP-Info continues the player's numbering.
    	    	        int videoSeq = 1;
    	    	        int audioSeq = 1;

    	                RTPPlayer rtpPlayer = getRTPPlayer();		    
    	                if (rtpPlayer != null) {
    	                    videoSeq = rtpPlayer.getNextVideoSequence();
    	                    audioSeq = rtpPlayer.getNextAudioSequence();    		                	
    	                }
    	                
    	                // When resuming, the player's queued VOD packets are peeked with windows
    	                // of 1000, 2000, … 8000 ms until an audio (8) or video (9) packet appears.
    	                // Its timecode becomes the reported start in seconds, for example 45230
    	                // gives 45.23, and throttling restarts from there.
    	                if (startFromCurrentPosition)
    	                {
    	                	// get last VOD packet timecode 
    	                	long lastTC = -1;
    	        			List<AMFPacket> packets = null;
    	                	for(int i=0; i < 8; i++)
    	                	{
	    	        			packets = rtpPlayer.peekVODPackets(this, 1000+i*1000);
	    	        			for(AMFPacket packet : packets)
	    	        			{
	    	        				int amfType = packet.getType();
	    	        				if (amfType == 8 || amfType == 9) {
	    	        					lastTC = packet.getAbsTimecode();
	    	        					break;
	    	        				}
	    	        			}
	    	        			if (lastTC >= 0)
	    	        				break;
    	                	}
    	        			
    	        			if (lastTC >= 0) {
    	                		rtpStreamPlayResult.setRangeStart((double)lastTC/(double)1000);
    	                		rtpInfoHeader = formatRTPInfo(lastTC, videoSeq, audioSeq);
    	                		
    	                		rtpPlayer.resetVODThrottling(lastTC);
    	                	}
    	        		}
    	        		else {
	    	    	        // Fresh start or seek: the header is derived from the newest packets
	    	    	        // at the requested start.
	    	    	        rtpInfo = getRTPInfo(requestVODRangeStart, videoSeq, audioSeq);
	    	                if (rtpInfo != null)
	    	                    rtpInfoHeader = rtpInfo.rtpInfoHeader;
    	        		}
    	                
    	        		rtpStreamPlayResult.setRTPInfo(rtpInfoHeader);
    	    		}
    			}
		        
				// Starting runs on the stream's own monitor and only the first time. A publisher
				// copies name, extension and query string into the stream and starts publishing; a
				// player marks the stream playing and restarts its player.
				synchronized(stream)
				{
					if (!this.streamStarted)
					{
						if (isModePublish()) {
							stream.setOpen(true);
							stream.setRecord(bRecord);
							stream.setAppend(bAppend); 
							stream.setName(this.streamName);
							stream.setExt(this.streamExt);
							stream.setQueryStr(this.streamQueryStr);
							
				            streams.notifyPlayPublish(stream);
				            stream.startPublishing();
						}
						else {
							stream.setOpen(true);
							stream.setPlay(true);
				
							stream.setName(this.streamName, userAgent, this.streamExt, this.streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);

				        	IMediaStreamPlay player = stream.getPlayer();
				        	if (player != null)
				        	{
				        		player.reset(true);
				        		player.interruptPlay();
				        		player.startPlay();
				        	}
						}
					}

					// Log values are set on every call so each play, seek or publish entry is
					// tagged with host, application and instance names.
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(55 * 9, ""), appInstance.getVHost().getName());	            
					WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 15 * 11), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(47 + 52, ""), appInstance.getName());

					if (isModePublish()) {
				    	getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 31 - -15), "", 200, streamName);
						if (bRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 1321 / 213), "", 200, streamName);
				    	getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName,bRecord,bAppend);			
					}
					else {
						// A play call on a started VOD stream counts as a seek: it logs the seek
						// event and sends a seek notification at vodStartTimeTC instead of a play
						// notification. Resume, seek and plain play each log their own event.
						boolean vodSeek = streamStarted && !isLive();
						
				    	getSession().updateLoggingValues();
						if (startFromCurrentPosition)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 3 * 5), "", 200, streamName);
						else if (vodSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(4 + 75, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 60 + 59), "", 200, streamName);
				    	getSession().clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the application only on the first
						// start, so repeated play calls do not register it twice.
						if (rtpSession != null && !this.streamStarted)
								appInstance.registerPlayRTPSession(rtpSession);
						
						if (vodSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);	
					}
				}
	
	    	    // set sync positions
				IMediaStream mediaStream = getStream();
				// Target sequences only come from getRTPInfo and are only passed on when
				// non-negative and the player is the RTP wrapper.
				if (rtpInfo != null && mediaStream != null) {
					   
					IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay) {
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}
				
		        // On the first start of a stream with zero or one track, sync switches to the
		        // system clock; later calls leave the method as it is.
		        if (this.tracks.size() <= 1) {
		            if (!this.streamStarted)
		                this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
		        }
		        
				// Set last, so a later call sees a started stream and takes the reset, seek and
				// no-restart branches.
				this.streamStarted = true;
    		}

        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 112 - 88), e);
        }
     
        return rtpStreamPlayResult;
    }

    /**
     * -1 for both ends means no requested range, so startPlayback resumes or reuses the range
     * stored in the session.
     */
    public RTPStreamPlayResult record(RTPRequestStatus rtpRequestStatus) {
    	return record(rtpRequestStatus, -1, -1);
    }
    
    public RTPStreamPlayResult record(RTPRequestStatus rtpRequestStatus, double requestVODRangeStart, double requestVODRangeEnd) {
		return startPlayback(rtpRequestStatus, MODE_PUBLISH, requestVODRangeStart, requestVODRangeEnd);
    }

    public RTPStreamPlayResult play(RTPRequestStatus rtpRequestStatus) {
    	return play(rtpRequestStatus, -1, -1);
    }
    
    public RTPStreamPlayResult play(RTPRequestStatus rtpRequestStatus, double requestVODRangeStart, double requestVODRangeEnd) {
		return startPlayback(rtpRequestStatus, MODE_PLAY, requestVODRangeStart, requestVODRangeEnd);
    }

    public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo) {
    	synchronized(this.streamLock) {
	    	for(RTPTrack track : this.tracks.values())
	    		track.attachToWMSSession(rtmpSessionInfo);
    	}
    }

    public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo) {
    	synchronized(this.streamLock) {
	    	for(RTPTrack track : this.tracks.values())
	    		track.detachFromWMSSession(rtmpSessionInfo);
    	}
    }

    /**
     * Marks the stream paused, then pauses each track in turn and stops at the first track whose
     * request status is not good; exceptions are logged.
     */
    public void pause(RTPRequestStatus rtpRequestStatus) {
    	try
        {
    		synchronized(this.streamLock) {
    			this.paused = true;
    	        IMediaStream s = getStream(); 
    	        if (s != null)
    	            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.regionMatches(-9 - -55, ""), "", 200, streamName);
    	        for(RTPTrack track : this.tracks.values()) {
    	        	track.pause(rtpRequestStatus);
                    if (!rtpRequestStatus.isGood())
                    	break;
                }	        
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-61 - 7, ""), e);
    	}
    }

    /**
     * Announces each track and stops at the first failing status; unlike pause it does not take
     * streamLock.
     */
    public void announce(RTPRequestStatus rtpRequestStatus) {
        for(RTPTrack track : this.tracks.values()) {
        	track.announce(rtpRequestStatus);
            if (!rtpRequestStatus.isGood())
            	break;
        }	        
    }
    
    public boolean isResyncAudioVideoOnSR() {
        return resyncAudioVideoOnSR;
    }

    public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
        this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
    }

    /**
     * Builds a metadata data message: two leading string items and a mixed array of stream
     * properties. Each track adds an entry with timescale and sample type, and audio and video
     * tracks also set top-level fields such as channels, sample rate, codec name, dimensions,
     * frame rate and bitrate. Codec ids default to 10 for audio and 7 for video when no stream
     * exists. Stream info and attributes are copied with null values skipped. Any exception is
     * logged and null is returned.
     */
    public byte[] getMetadataPacket() {
		byte[] metaData = null;

		try
        {
        	AMFDataMixedArray amfData = new AMFDataMixedArray();
	
        	IMediaStream stream = getStream();
	    	int audioCodecId = 10;
	    	int videoCodecId = 7;
	    	
	    	if (stream != null) {
	    		audioCodecId = stream.getPublishAudioCodecId();
	    		videoCodecId = stream.getPublishVideoCodecId();
	    	}
	    	
    		AMFDataArray tracksList = new AMFDataArray();
    		
    		Collection<RTPTrack> trackCollection = null;
    		// Internal tracks replace the normal ones whenever at least one exists.
    		if (this.internalTracks.size() > 0)
    			trackCollection = this.internalTracks.values();
    		else
    			trackCollection = this.tracks.values();
    			
	    	for(RTPTrack track : trackCollection) {
	
		    	AMFDataObj trackObj = new AMFDataObj();
		    	trackObj.put(Base64.regionMatches(11 + 60, ""), new AMFDataItem(track.getTimescale()));
		    	trackObj.put(JSON.substring("", 43 * 47), new AMFDataItem(JSON.substring("", 472 / 69)));
	
				AMFDataArray sampleDescriptions = new AMFDataArray();	
				AMFDataObj sampleDescription = new AMFDataObj();
				sampleDescription.put(JSON.substring("", 10 + 44), new AMFDataItem(track.getSampleType()));
				sampleDescriptions.add(sampleDescription);
		    	trackObj.put(JSON.substring("", 2 - -47), sampleDescriptions);
	
		    	int bitRate = track.getBitrate();
	
		    	byte[] codecConfigBytes = track.getCodecConfig();
			    
		    	if (track.isAudio()) {
		    		trackObj.put(JSON.substring("", 61 - 26), "");
	
			    	int channels = track.getChannelCount();
			    	int sampleRate = track.getTimescale();
	
		    		if (codecConfigBytes != null) {
			    		trackObj.put(JSON.substring("", 29 - -33), BufferUtils.encodeHexString(codecConfigBytes));
		
						// Only codec id 10 config bytes are decoded; when decoding succeeds,
						// channels and sample rate from the config replace the track's values.
						if (audioCodecId == 10) {
		   					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, 0);
		   					if (aacFrame != null) {
		   						trackObj.put(Base64.regionMatches(-3 - -64, ""), aacFrame.toString());
		   						channels = aacFrame.getChannels();
		   						sampleRate = aacFrame.getSampleRate();
		   					}
						}
		    		}
		    		
		    		String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
	
		    		amfData.put(JSON.substring("", 708 / 185), new AMFDataItem(channels));
					amfData.put(Base64.regionMatches(16 - 12, ""), new AMFDataItem(sampleRate));
					amfData.put(JSON.substring("", -53 - -57), new AMFDataItem(audioCodecStr));
	
					// Bitrate is divided by 1024 with integer division, for example 128000 becomes
					// 125; zero or negative bitrates are left out.
					if (bitRate > 0)
						amfData.put(Base64.regionMatches(240 / 41, ""), new AMFDataItem(bitRate/1024));
				}
				
				if (track.isVideo()) {
					trackObj.put(Base64.regionMatches(-77 + 96, ""), "");
	
		    		int displayWidth = track.getDisplayWidth();
		    		int displayHeight = track.getDisplayHeight();
		    		int pixelWidth = track.getFrameWidth();
		    		int pixelHeight = track.getFrameHeight();
		    		int frameWidth = track.getDisplayWidth();
		    		int frameHeight = track.getDisplayHeight();
		    		double frameRate = 0;
	
			    	if (codecConfigBytes != null) {
					    // Codec 7 adds profile-level and parameter-set strings parsed from the AVC
					    // config, codec 12 adds VPS, SPS and PPS from the HEVC config; other
					    // codecs add nothing here.
					    switch(videoCodecId) {
					    case 7:
					        H264CodecConfigParts h264CodecParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
					    	if (h264CodecParts != null) {
					        	String profileLevelId = h264CodecParts.getProfileLevelIdStr();
					        	String spropParameterSets = h264CodecParts.getSpropParameterSetsStr();
		
					        	trackObj.put(Base64.regionMatches(15 * 39, ""), profileLevelId);
					        	trackObj.put(JSON.substring("", 27 + 81), spropParameterSets);
					    	}
					        break;
					    case 12:
					        H265CodecConfigParts h265CodecParts = H265Utils.breakApartHVCC(codecConfigBytes, 0, codecConfigBytes.length);
					        if (h265CodecParts != null) {
						        trackObj.put(JSON.substring("", 36 - 5), h265CodecParts.getSpropVPS());
						        trackObj.put(JSON.substring("", -47 - -17), h265CodecParts.getSpropSPS());
						        trackObj.put(JSON.substring("", 44 - 57), h265CodecParts.getSpropPPS());
					        }
					        break;
					    default:
					        break;
					    }
					    
			    		ICodecConfigInfoVideo codecInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfigBytes);
		    			if (codecInfo != null) {
		    				trackObj.put(JSON.substring("", 39 * 3), codecInfo.toString());
		    				
		    				// Codec-derived sizes are used only when the track has neither a
		    				// display width nor height above zero; the frame rate is always taken
		    				// from the codec info when it parses.
		    				if (displayWidth <= 0 && displayHeight <= 0) {
			    				displayWidth = codecInfo.getDisplayWidth();
			    				displayHeight = codecInfo.getDisplayHeight();
			    				pixelWidth = codecInfo.getFrameWidth();
			    				pixelHeight = codecInfo.getFrameHeight();
			    				frameWidth = codecInfo.getDisplayWidth();
			    				frameHeight = codecInfo.getDisplayHeight();
		    				}
	
		    				frameRate = codecInfo.getFrameRate();
		    			}
			    	}
			    	
		    		String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
		    		amfData.put(JSON.substring("", 62 - -38), new AMFDataItem(videoCodecStr));
	
		    		// Dimensions are written only when both display values are positive.
		    		if (displayWidth > 0 && displayHeight > 0) {
			    		amfData.put(Base64.regionMatches(1190 / 232, ""), new AMFDataItem(displayWidth));
			    		amfData.put(Base64.regionMatches(9 * 59, ""), new AMFDataItem(displayHeight));
	
			    		amfData.put(JSON.substring("", 831 / 198), new AMFDataItem(pixelWidth));
			    		amfData.put(JSON.substring("", 230 / 38), new AMFDataItem(pixelHeight));
	
			    		amfData.put(Base64.regionMatches(484 / 83, ""), new AMFDataItem(frameWidth));
			    		amfData.put(Base64.regionMatches(645 / 144, ""), new AMFDataItem(frameHeight));
		    		}
	
		    		if (frameRate > 0)
		    			amfData.put(JSON.substring("", -38 - -24), new AMFDataItem(frameRate));
		    				
			    	if (bitRate > 0)
						amfData.put(JSON.substring("", 12 - 61), new AMFDataItem(bitRate/1024));					
				}
		    	
		    	tracksList.add(trackObj);
	    	}
	    	
	    	amfData.put(JSON.substring("", 769 / 131), tracksList);
	    	
	    	AMFDataObj infoObj = new AMFDataObj();
	    	for(String key : this.streamInfo.keySet()) {
	    		String value = this.streamInfo.get(key);
	    		if (value == null)
	    			continue;
	    		
	    		infoObj.put(key, new AMFDataItem(value));
	    	}
	
	    	AMFDataObj attributes = new AMFDataObj();
	    	for(String key : this.streamAttributes.keySet()) {
	    		String value = this.streamAttributes.get(key);
	    		if (value == null)
					continue;
	
	    		attributes.put(key, new AMFDataItem(value));
	    	}
	
			infoObj.put(JSON.substring("", 649 / 198), attributes);
	
	    	amfData.put(JSON.substring("", -34 - -24), infoObj);
	
	    	AMFDataList dataList = new AMFDataList();
	    	dataList.add(new AMFDataItem(Base64.regionMatches(811 / 170, "")));
	    	dataList.add(new AMFDataItem(JSON.substring("", 21 * 5)));
	    	dataList.add(amfData);
	    	
	    	metaData = dataList.serialize();
        }
        catch(Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(34 - 8, ""), e);
        }
		
		return metaData;
	}
    
    /**
     * Instantiates the provider class named in configuration through reflection on every call;
     * returns null when there is no application instance, no class path, or the class cannot be
     * loaded or created (the failure is logged).
     */
    private final IRTPMetadataProvider createMetadataProvider() {
    	IRTPMetadataProvider rtpMetadataProvider = null;
    	
		IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null)
        	return rtpMetadataProvider;
        
        if (this.rtpMetadataProviderPath == null)
        	return rtpMetadataProvider;
        
        try
        {
			Class<?> c = Class.forName(this.rtpMetadataProviderPath);
			if (c != null) {
				rtpMetadataProvider = (IRTPMetadataProvider)c.newInstance();
				if (rtpMetadataProvider == null)
			        WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.substring("", 50 - 16)+this.rtpMetadataProviderPath);
			}
			else
		        WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.substring("", 53 * 5)+this.rtpMetadataProviderPath);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.substring("", 478 / 127), e);
        }
        
        return rtpMetadataProvider;
    }
    
	/**
	 * A configured provider supplies the bytes; otherwise the built-in getMetadataPacket does. The
	 * bytes are written into the stream as one data packet of type 18 at the given timecode;
	 * nothing is written when there are no bytes or no stream.
	 */
	private final void sendMetadataPacket(long packetTS) {
		try
        {
	    	IRTPMetadataProvider trackMetadataProvider = createMetadataProvider();
		    byte[] bytes = null;
	    	if (trackMetadataProvider != null)
		        bytes = trackMetadataProvider.getMetadataPacket(this);
	    	else
	    		bytes = getMetadataPacket();

	    	IMediaStream currentStream = null;
	    	
	    	synchronized(this.streamLock) {
	    		currentStream = this.stream;
	    	}
	    	
    		if (bytes != null && currentStream != null) {
			    currentStream.setDataType(18);
			    currentStream.setDataTC(packetTS, true);
			    currentStream.setDataSize(bytes.length);
			    currentStream.startDataPacket();
			    currentStream.addDataData(bytes, 0, bytes.length);
    		}
        }
        catch(Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-29 - 34, ""), e);			
        }
	}	
	
	public void resetSentMetadataFlag() {
    	synchronized(this.streamLock) {
    		this.sentMetadataTrackIds.clear();
    	}
	}
	
	/**
	 * Sends metadata at most once per track id until resetSentMetadataFlag; the check and the send
	 * happen under streamLock so two packets of one track cannot both send it.
	 */
	public void checkSendMetadata(long ntpTimecode, RTPTrack rtpTrack) {
    	synchronized(this.streamLock) {
			if (!this.sentMetadataTrackIds.contains(rtpTrack.getTrackId())) {
				this.sendMetadataPacket(ntpTimecode);
				this.sentMetadataTrackIds.add(rtpTrack.getTrackId());
			}
    	}
	}
	
	public void extractCodecConfigFromTrackInfo() {
		for(RTPTrack rtpTrack : this.tracks.values()) {
			rtpTrack.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType() {
		return this.streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return this.streamExt;
	}
	
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	
	public String getStreamName() {
		return this.streamName;
	}
	
	public void setStreamName(String streamName) {
		
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Created on the first call and reused afterwards, so useMulticast only matters the first
	 * time. The class named in the stream's properties (a multicast or unicast key) is tried
	 * first, then a shared transport from the server's port-sharing manager, then the built-in
	 * multicast or unicast transport. The transport gets the application's context string for
	 * logging when an instance resolves.
	 */
	public IUDPTransport getUDPTransport(boolean useMulticast) {

		if (this.udpTransport == null) {
			String transportClassName = null;
			
			IMediaStream stream = getStream();
            if (stream != null) {
				transportClassName = stream.getProperties().getPropertyStr((useMulticast) ? Base64.regionMatches(45 * 37, "") : Base64.regionMatches(54 + 116, ""), transportClassName);
            }
		
			if (transportClassName != null) {
				try
				{
					Class<?> c = Class.forName(transportClassName);
					if (c != null)
						this.udpTransport = (IUDPTransport)c.newInstance();
				}
				catch (Exception e)
				{
		            WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches(-63 - 10, "")+transportClassName+Base64.regionMatches(106 - 76, ""), e);
				}
				
				if (this.udpTransport == null)
			        WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.substring("", 49 * 39)+transportClassName);
			}
			
			// look for shared UDP transport
			if (this.udpTransport == null) {
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (portSharingManager != null)
					this.udpTransport = portSharingManager.getTransport(useMulticast);
			}
			
			// if no shared UDP transport was found, use default
			if (this.udpTransport == null) {
				if (useMulticast) 
					this.udpTransport = new RTPMulticastTransport();
				else
					this.udpTransport = new RTPUDPTransportMina();
			}
			
			if (this.udpTransport != null && this.getAppInstance() != null) {
				this.udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
			}
		}
		
		return this.udpTransport;
	}

	public int getAVSyncMethod() {
		return this.avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return (this.avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || this.avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime() {
		return this.maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy so callers can read it without holding streamLock; getStreamAttributes below
	 * does the same.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> info = new HashMap<String, String>();
		synchronized(this.streamLock) {
			info.putAll(this.streamInfo);
		}
		return info;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(this.streamLock) {
			attributes.putAll(this.streamAttributes);
		}
		return attributes;
	}

	/**
	 * Compares the lowercased name against three prefixes in order and returns the first matching
	 * method id, or 0 when none matches.
	 */
	public static int avSyncNameToId(String name) {
		int id = 0;
		
		if (name.toLowerCase().startsWith(JSON.substring("", 25 * 37)))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.regionMatches(102 + 73, "")))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(JSON.substring("", 33 * 7)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		
		return id;
	}
	
	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID) {
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		return (mode == MODE_PUBLISH);
	}
	
	public boolean isModePlay() {
		return (mode == MODE_PLAY);
	}
	
	public boolean isModeUknown() {
		return (mode == MODE_UNKNOWN);
	}
	
	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}
	
	/**
	 * Called periodically for the session. If the connection exists and a positive session timeout
	 * has passed with no touch, it closes the connection and any tunnelled POST sessions, then
	 * skips playback through the labelled break. Otherwise, for a non-publish stream that is
	 * playing, has a player and no fixed destination, it asks the player to write pending data to
	 * the response's output stream. debugState records how far it got and is included in the
	 * warning on failure.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage rtpResponseMessage) {
			
		String debugStr = Base64.regionMatches(853 / 236, "");
		int debugState = 0;
		
		try {
			synchronized(this.streamLock) {
				checkTimeout: {
					if (ioSession != null) {
						debugState = 1;
						int sessionTimeout = getRTSPSessionTimeout();
			
						if (sessionTimeout > 0) {
							boolean isTimeout = this.isTimeout(System.currentTimeMillis(), sessionTimeout);
							debugState = 2;
							if (isTimeout) {
								RTPSession rtpSession = this.getSession();
								if (rtpSession != null)
									debugStr = rtpSession.getSessionId()+"";		
								
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									debugStr += appInstance.getContextStr()+"";		
								
								IMediaStream stream = getStream(); 
								if (stream != null)
									debugStr += stream.getName();
								
							    debugState = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(25 - 31, "") + debugStr + JSON.substring("", 55 * 51) + sessionTimeout);
								try
								{
									ioSession.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.substring("", 95 - 51) + debugStr + Base64.regionMatches(43 * 47, ""), e);
								}
								
								debugState = 4;
								if (rtpSession != null) {
									String tunnelSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (tunnelSessionId != null && vhost != null) {
										RTSPTunnelingSession tunnelSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
										if (tunnelSession != null) {
											try {
												tunnelSession.closeAllPOSTSessions();
											}
											catch (Exception e) {
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.substring("", -53 - 23) + debugStr + JSON.substring("", 121 + 6), e);
											}
										}
									}
								}
								
								debugState = 5;
								break checkTimeout;
							}
						}
					}
					
					debugState = 6;
					if (!this.isModePublish()) {
						debugState = 7;
						IMediaStream stream = this.getStream();
						if (stream != null) {
							debugState = 8;
							if (stream.isPlaying()) {
								debugState = 9;
								IMediaStreamPlay streamPlayer = stream.getPlayer();
								if (streamPlayer != null) {
									debugState = 10;
									if (this.rtpDestination == null) {
										// Holder for byte counts the player fills in; its values
										// are not read here.
										long [] bytesReceivedHolder = new long[8];
										streamPlayer.play((rtpResponseMessage == null)?null:rtpResponseMessage.getOutputStream(), null, null, null, bytesReceivedHolder);
										debugState = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches(7 - -32, "")+debugStr+""+debugState+Base64.regionMatches(-7 - 60, ""), e);
		}
	}
	
	/**
	 * Walks the stream's play packets from newest to oldest and keeps the first usable audio and
	 * video packets, stopping once both are found. Audio needs at least two bytes and, for codec
	 * 10, a second byte of 1; video must not be a codec config packet. The codec config packet
	 * valid at each chosen packet's timecode is looked up too. Slots are audio, video, audio
	 * config and video config, and missing ones stay null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream) {
    	AMFPacket audioPacket = null;
    	AMFPacket videoPacket = null;
    	AMFPacket audioCodecPacket = null;
    	AMFPacket videoCodecPacket = null;
    	
    	AMFPacket [] packetList = new AMFPacket[4];
    	
    	int inputAudioCodec = stream.getPublishAudioCodecId();
    	stream.getPublishVideoCodecId();
    	
        List<AMFPacket> playPackets = stream.getPlayPackets();	    						
        if (playPackets != null && playPackets.size() > 0) {
			// walk backwards from the newest packet
			for(int i = playPackets.size()-1; i>=0; i--) {
            	AMFPacket rtmpPacket = playPackets.get(i);
            	int type = rtmpPacket.getType();
        		if (type == 8) {
        			if (audioPacket == null && rtmpPacket.getSize() >= 2) {
        				int secondByte = rtmpPacket.getSecondByte();
        				if (inputAudioCodec != 10 || secondByte == 1) {
        					audioPacket = rtmpPacket;
        					audioCodecPacket = stream.getAudioCodecConfigPacket(rtmpPacket.getAbsTimecode());
        				}
        			}
        		}
        		else if (type == 9) {
        			if (videoPacket == null && rtmpPacket.getSize() >= 2) {
        				rtmpPacket.getSecondByte();
        				if (!FLVUtils.isVideoCodecConfig(rtmpPacket)) {
        					videoPacket = rtmpPacket;
        					videoCodecPacket = stream.getVideoCodecConfigPacket(rtmpPacket.getAbsTimecode());
        				}
        			}
        		}
				if (videoPacket != null && audioPacket != null)
					break;
        	}
        }
        
	    packetList[0] = audioPacket;
	    packetList[1] = videoPacket;
	    packetList[2] = audioCodecPacket;
	    packetList[3] = videoCodecPacket;  
	
	    return packetList;
    }

	/**
	 * Reads the file in windows that grow by 1000 ms from the seek point until audio and video are
	 * both found or 12000 ms beyond the start are covered. For example a seek of 5.0 s polls with
	 * maximum timecodes 6000, 7000, … 17000, twelve rounds. Config packets with second byte 0 are
	 * kept as codec packets but not as media, and the reader's position is restored afterwards so
	 * the scan does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mr, double useSeekTS) {
    	AMFPacket audioPacket = null;
    	AMFPacket videoPacket = null;
    	AMFPacket audioCodecPacket = null;
    	AMFPacket videoCodecPacket = null;

    	AMFPacket [] packetList = new AMFPacket[4];

    	PlaylistCursor playlistCursor = new PlaylistCursor();
    	long[] seekPlayLen = new long[8];
		
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults playlistReaderWriteResults = playlistCursor.getWriteResults();
      	
    	List<AMFPacket> packets = new ArrayList<AMFPacket>(); 
        
        int pollDuration = 1000;
        long maxTS = 12000;
        long startPollTS = (useSeekTS < 0)?0:Math.round(useSeekTS*(double)1000);
        long endPollTS = startPollTS + maxTS;
        IMediaReaderStreamPosition seekPosition = mr.getStreamPosition();
        startPollTS += pollDuration;
        
        do {
        	packets.clear();
        
        	writeControl.setMaxTC(startPollTS);
    		mr.writePackets(packets, playlistCursor, writeControl, playlistReaderWriteResults, seekPlayLen, null);
        	for(int i=0; i<packets.size(); i++) {
            	AMFPacket rtmpPacket = packets.get(i);
            	int type = rtmpPacket.getType();
        		if (type == 8) {
        			if (audioPacket == null && rtmpPacket.getSize() >= 2) {
        				int secondByte = rtmpPacket.getSecondByte();
        				int inputCodec = FLVUtils.getAudioCodec(rtmpPacket);
        				// For codec 10 audio only second byte 1 counts as media; second byte 0 is
        				// stored as the codec config, and other values are skipped.
        				if (inputCodec == 10 && secondByte != 1) {
        					if (secondByte == 0)
    	    					audioCodecPacket = rtmpPacket;
    	    				continue;
        				}
        				audioPacket = rtmpPacket;
        			}
        		}
        		else if (type == 9) {
        			if (videoPacket == null && rtmpPacket.getSize() >= 2) {
        				int secondByte = rtmpPacket.getSecondByte();
        				FLVUtils.getVideoCodec(rtmpPacket);
        				if (FLVUtils.isVideoCodecConfig(rtmpPacket)) {
        					if (secondByte == 0)
    	    					videoCodecPacket = rtmpPacket;
        					continue;
        				}
        				videoPacket = rtmpPacket;
        			}
        		}
				if (videoPacket != null && audioPacket != null)
					break;
        	}
        	
    		// Stops polling further windows once both media packets are found; each round clears
    		// the list first so only that window's packets are examined.
    		if (videoPacket != null && audioPacket != null)
    			break;
    		
    		startPollTS += pollDuration;
        }
        while(startPollTS <= endPollTS);
        
        // Restores the position saved before polling, so the caller's reader continues where it
        // was.
        mr.setStreamPosition(seekPosition);
        
        packetList[0] = audioPacket;
        packetList[1] = videoPacket;
        packetList[2] = audioCodecPacket;
        packetList[3] = videoCodecPacket;  

        return packetList;
    }	
	
	public String describe(RTPSession rtpSession, RTPRequestStatus rtpRequestStatus) {
		return describe(rtpSession, 0, rtpRequestStatus);
	}
	
	/**
	 * Replaces tokens in the configured session name with the virtual host name, its home path,
	 * the application, instance and stream names. A null or empty name, before or after expansion,
	 * falls back to the stream name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance) {
		String sessionName = this.rtspSessionName;
		
		if (sessionName != null && !sessionName.isEmpty()) {
	        Map<String,String> tokenMap = new HashMap<String,String>();
	        tokenMap.put(JSON.substring("", 9 * 61), appInstance.getVHost().getName());
	        tokenMap.put(JSON.substring("", 10 - 5), appInstance.getVHost().getHomePath());  
	        tokenMap.put(JSON.substring("", 11 * 51), appInstance.getApplication().getName());
	        tokenMap.put(JSON.substring("", 372 / 58), appInstance.getName());
	        tokenMap.put(Base64.regionMatches(49 * 43, ""), this.getStreamName());        
	
	        sessionName = SystemUtils.expandEnvironmentVariables(sessionName, tokenMap);          		
		}
		
		if (sessionName == null || sessionName.isEmpty())
			sessionName = this.getStreamName();
		
		return sessionName;
	}
	
	/**
	 * Uses the same tokens as the session name, but a null description stays null and the SDP then
	 * has no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance) {
		String sessionDescription = this.rtspSessionDescription;
		
		if (sessionDescription != null) {
	        Map<String,String> tokenMap = new HashMap<String,String>();
	        tokenMap.put(Base64.regionMatches(35 - 30, ""), appInstance.getVHost().getName());
	        tokenMap.put(JSON.substring("", 49 * 49), appInstance.getVHost().getHomePath());  
	        tokenMap.put(JSON.substring("", 57 - -37), appInstance.getApplication().getName());
	        tokenMap.put(JSON.substring("", -50 + 73), appInstance.getName());
	        tokenMap.put(Base64.regionMatches(6 + 89, ""), this.getStreamName());        
	
	        sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, tokenMap);          		
		}
		
		return sessionDescription;
	}
	
	/**
	 * Only acts when MPEG-TS output is on. Existing tracks are cleared first, then the newest
	 * audio and video packets from the live stream or file feed one stream track using the
	 * packetizer at index 0. If the input stream or reader is missing it returns after clearing,
	 * leaving no tracks.
	 */
	public void switchSetupToMPEGTS() {
		IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null)
            return;
        
        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
        
        int defaultStreamTimescale = -1;
        
    	if (this.mpegtsOut) {
	    	// remove old tracks
	    	this.clearTracks();

	    	AMFPacket audioPacket = null;
    		AMFPacket videoPacket = null;
    		AMFPacket audioCodecPacket = null;
    		AMFPacket videoCodecPacket = null;
    	
    		boolean isLive = this.isLive();
    		IMediaStream inputStream = null;
    		IMediaReader fileReader = null;
	    	if (isLive) {
	            inputStream = appInstance.getStreams().getStream(this.getStreamName());
	            if (inputStream == null)
	            	return;
	    	}
	    	else {
    			fileReader = this.mediaReader;
    			if (fileReader == null)
    				return;
	    	}
	    	
    		AMFPacket packets[] = null;
	    	if (isLive)
    			packets = getLastPacketsByType(inputStream);
	    	else
    			packets = getLastPacketsByType(fileReader, -1.0);
    		
    		audioPacket = packets[0];
    		videoPacket = packets[1];
    		audioCodecPacket = packets[2];
    		videoCodecPacket = packets[3];
        
    		int indexId = 0;
	    	RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, indexId);
			if (packetizerItem == null)
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.substring("", 26 + 21)+indexId);
			else {
				IRTPPacketizer udpPacketizer = packetizerItem.getInstance(appInstance, this.getSession());
				if (udpPacketizer == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 70 + 49)+indexId);
				else {
					Base64.regionMatches(44 + 92, "");
		
					RTPTrack track = new RTPTrack(JSON.substring("", 510 / 158));
					this.addTrack(track);
					track.setTrackType(0);
					udpPacketizer.extractStreamInfo(track, audioPacket, audioCodecPacket);
					udpPacketizer.extractStreamInfo(track, videoPacket, videoCodecPacket);
					
					int timescale = udpPacketizer.getDescribeInfo(track, inputStream, null, null, 0, defaultStreamTimescale).getTimescale();
					track.setRTPPacketizer(udpPacketizer);
					track.setTimescale(timescale);
				}
			}
    	}
	}
	
	/**
	 * Builds the SDP text and creates a track with a packetizer for each media section. Returns
	 * null with status 403 when no application instance resolves, or with status 404 when the live
	 * stream or VOD reader is missing. mpegDir above 0 forces MPEG-TS output, below 0 disables it,
	 * and 0 uses the forceMPEGTSOut setting; a destination overrides it by its stream flag. Audio
	 * and video tracks are numbered from 1, so with both present audio gets 1 and video 2.
	 */
	public String describe(RTPSession rtpSession, int mpegDir, RTPRequestStatus rtpRequestStatus) {
    	StringBuffer sdpStr = new StringBuffer();

        IApplicationInstance appInstance = getAppInstance();
        if (appInstance == null) {
        	RTSPStatics.setStatus(rtpRequestStatus, 403);     
        }
        else {
            RTPContext rtpContext = appInstance.getVHost().getRTPContext();
            
            boolean isMulticast = false;
            String ipAddress = this.rtspConnectionIpAddress;
            String hostType = this.rtspOriginAddressType;
            String audioIpAddress = null;
            String videoIpAddress = null;
            int streamPort = 0;
            int videoPort = 0;
            int audioPort = 0;
            int ipTTL = -1;

            // Only a multicast destination replaces the host type, addresses and TTL; its ports
            // replace the defaults of 0 only when positive.
            if (rtpDestination != null) {
        		mpegDir = (rtpDestination.isStream())?1:-1;
    			isMulticast = rtpDestination.isMulticast();
    			if (isMulticast) {
    				hostType = rtpDestination.getHostType();
    				ipAddress = rtpDestination.getHost();
    				audioIpAddress = rtpDestination.getAudioHost();
    				videoIpAddress = rtpDestination.getVideoHost();
    				ipTTL = rtpDestination.getTTL();
    				if (rtpDestination.getAudioPort() > 0)
    					audioPort = rtpDestination.getAudioPort();
    				if (rtpDestination.getVideoPort() > 0)
    					videoPort = rtpDestination.getVideoPort();
    				if (rtpDestination.getStreamPort() > 0)
    					streamPort = rtpDestination.getStreamPort();
    			}
            }
            
        	if (mpegDir > 0)
        		this.mpegtsOut = true;
        	else if (mpegDir < 0)
        		this.mpegtsOut = false;
        	else
        		this.mpegtsOut = this.forceMPEGTSOut;
        	
        	boolean isLive = this.isLive();
        	IMediaStream inputStream = null;
        	IMediaReader fileReader = null;
	    	if (isLive) {
	            inputStream = appInstance.getStreams().getStream(this.getStreamName());
	            if (inputStream == null) {
	            	RTSPStatics.setStatus(rtpRequestStatus, 404);	            	
	            	return (sdpStr.length() == 0)?null:sdpStr.toString();
	            }
	    	}
	    	else {
    			fileReader = this.mediaReader;
    			if (fileReader == null) {
	            	RTSPStatics.setStatus(rtpRequestStatus, 404);	            	
	            	return (sdpStr.length() == 0)?null:sdpStr.toString();
    			}
	    	}

			String profile = Base64.regionMatches(946 / 188, "");
            // The TTL text is only filled in for multicast with a positive TTL, for example a TTL
            // of 16 gives "16".
            String TTLStr = (isMulticast && ipTTL > 0) ? "" + ipTTL : "";
            
            String duration = Base64.regionMatches(1248 / 189, "");
            // VOD duration is the reader's millisecond duration divided by 1000, for example 90500
            // gives 90.5.
            if (!live)
            	duration = Base64.regionMatches(25 + 60, "")+fileReader.getDuration()/(double)1000;
            
            String sessionId = rtpSession.getSessionId();
            String sessionName = this.expandSessionName(appInstance);
            String sessionDescription = this.expandSessionDescription(appInstance);
            
            sdpStr.append(JSON.substring("", 5 + 5));
            sdpStr.append(Base64.regionMatches(37 - -3, "") + sessionId + " " + sessionId + JSON.substring("", 257 / 76) + rtspOriginAddressType + " " + rtspOriginIpAddress + JSON.substring("", 98 + 61));			
            sdpStr.append(Base64.regionMatches(795 / 142, "") + sessionName + JSON.substring("", 195 / 64));			
            if (sessionDescription != null)
            	sdpStr.append(JSON.substring("", 30 - -43) + sessionDescription + Base64.regionMatches(49 + 16, ""));          
            if (ipAddress != null)
            	sdpStr.append(Base64.regionMatches(122 + 110, "") + hostType + " " + ipAddress + TTLStr + Base64.regionMatches(675 / 161, ""));
            sdpStr.append(Base64.regionMatches(116 - 95, ""));
            sdpStr.append(JSON.substring("", 8 + 41) + sdpLang + JSON.substring("", 33 - 47));			
            sdpStr.append(Base64.regionMatches(106 + 49, "") + duration + JSON.substring("", 702 / 139));
            sdpStr.append(JSON.substring("", 39 * 15));
            
            // Session-level extra lines are appended after the fixed session lines, in the order
            // they were added.
            if (rtspExtraLines.size() > 0) {
            	for (RTSPExtraLine rtspExtraLine : rtspExtraLines) {
            		if (rtspExtraLine.trackType != SDPLOCATION_STREAM)
            			continue;
            		
            		sdpStr.append(rtspExtraLine.text+Base64.regionMatches(97 - 88, ""));
        		}
            }
            
            AMFPacket audioPacket = null;
    		AMFPacket videoPacket = null;
    		AMFPacket audioCodecPacket = null;
    		AMFPacket videoCodecPacket = null;
    	
    		AMFPacket packets[] = null;
	    	if (isLive)
    			packets = getLastPacketsByType(inputStream);
	    	else
    			packets = getLastPacketsByType(fileReader, -1.0);
    		
    		audioPacket = packets[0];
    		videoPacket = packets[1];
    		audioCodecPacket = packets[2];
    		videoCodecPacket = packets[3];

    		// Codec ids stay -1 when no packet of that kind was found, and the matching media
    		// section is then skipped.
    		int inputAudioCodec = -1;
    		if (audioPacket != null) 
    			inputAudioCodec = FLVUtils.getAudioCodec(audioPacket);
    		
    		int inputVideoCodec = -1;
    		if (videoPacket != null)
    			inputVideoCodec = FLVUtils.getVideoCodec(videoPacket);
    		
			int defaultStreamTimescale = -1;
            IRTPPacketizer rtpPacketizerStream = null;

            // stream
            if (this.mpegtsOut) {
            	// MPEG-TS output uses one stream track built from both the audio and video
            	// packets; its describe timescale becomes defaultStreamTimescale for the later
            	// sections.
            	int indexId = 0;
				RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, indexId);
				if (packetizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(43 - 22, "")+indexId);
				else {
					rtpPacketizerStream = packetizerItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizerStream == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 579 / 129)+indexId);
					else {
						String trackName = Base64.regionMatches(210 / 40, "");
						RTPTrack track = new RTPTrack(JSON.substring("", 39 * 13));
						this.addTrack(track);
						track.setTrackType(0);
						rtpPacketizerStream.extractStreamInfo(track, audioPacket, audioCodecPacket);
						rtpPacketizerStream.extractStreamInfo(track, videoPacket, videoCodecPacket);
						
						RTPDescribeInfo rtpDescribeInfo = rtpPacketizerStream.getDescribeInfo(track, inputStream, null, null, 0, defaultStreamTimescale);
						
						defaultStreamTimescale = rtpDescribeInfo.getTimescale();
						track.setRTPPacketizer(rtpPacketizerStream);
						track.setTimescale(defaultStreamTimescale);
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdpStr.append(Base64.regionMatches(17 * 5, "") + streamPort + " " + profile + " " + rtpDescribeInfo.getSDPTypeId() + JSON.substring("", 8 - 61));
						sdpStr.append(rtpDescribeInfo.getSDPStr());
						if (rtspExtraLines.size() > 0) {
			            	for (RTSPExtraLine rtspExtraLine : rtspExtraLines) {
			            		if (rtspExtraLine.trackType != SDPLOCATION_VIDEO)
			            			continue;
			            		
			            		sdpStr.append(rtspExtraLine.text+Base64.regionMatches(-64 - -20, ""));
		            		}
			            }
						sdpStr.append(JSON.substring("", -1 - -40) + trackName + JSON.substring("", 11 + 28));
					}
				}
            }
            
	    	// audio	    	
            int trackId = 1;
	    	// Audio section for plain RTP output: a packetizer is chosen by codec id, and a
	    	// missing item or instance only logs, so the SDP then has no audio block.
	    	if (!this.mpegtsOut && inputAudioCodec != -1) {
				RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, inputAudioCodec);
				if (packetizerItem == null) 
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(31 * 49, "")+inputAudioCodec + JSON.substring("", 7 * 41) + FLVUtils.audioCodecToString(inputAudioCodec));
            	else {
    				IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
        			if (rtpPacketizer == null)
    					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("", 1027 / 205)+inputAudioCodec + JSON.substring("", 68 + 66) + FLVUtils.audioCodecToString(inputAudioCodec));
        			else {
	        			String trackName = JSON.substring("", 41 * 5) + (trackId++);
	    				RTPTrack track = new RTPTrack(trackName);
	    				this.addTrack(track);
	    				track.setTrackType(8);
	    				rtpPacketizer.extractStreamInfo(track, audioPacket, audioCodecPacket);
		            	RTPDescribeInfo rtpDescribeAudioInfo = rtpPacketizer.getDescribeInfo(track, inputStream, audioPacket, audioCodecPacket, 0, defaultStreamTimescale);
	
						track.setRTPPacketizer(rtpPacketizerStream != null ? rtpPacketizerStream : rtpPacketizer);
						track.setTimescale(rtpDescribeAudioInfo.getTimescale());
						track.setChannelCount(rtpDescribeAudioInfo.getChannels());
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
				
			    		if (rtpPacketizerStream == null) {
		        	        sdpStr.append(JSON.substring("", 62 - -23) + audioPort + " " + profile + " " + rtpDescribeAudioInfo.getSDPTypeId() + JSON.substring("", 41 - -45));
							if (audioIpAddress != null)
			                	sdpStr.append(Base64.regionMatches(97 - 50, "") + hostType + " " + audioIpAddress + TTLStr + Base64.regionMatches(56 - -61, ""));
							sdpStr.append(rtpDescribeAudioInfo.getSDPStr());
							if (rtspExtraLines.size() > 0) {
				            	for (RTSPExtraLine rtspExtraLine : rtspExtraLines) {
				            		if (rtspExtraLine.trackType != SDPLOCATION_AUDIO)
				            			continue;
				            		
				            		sdpStr.append(rtspExtraLine.text+JSON.substring("", 23 - 60));
			            		}
				            }
		        			sdpStr.append(JSON.substring("", 1293 / 205) + trackName + JSON.substring("", 59 * 3));
		    			}
        			}
        		}
        	}
    		
	    	// video
	    	if (!this.mpegtsOut && inputVideoCodec != -1) {
				RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, inputVideoCodec);
				if (packetizerItem == null) 
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(39 * 49, "")+inputVideoCodec + Base64.regionMatches(8 + 100, "") + FLVUtils.videoCodecToString(inputVideoCodec));
            	else {
        			IRTPPacketizer rtpPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
        			if (rtpPacketizer == null)
    					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(124 + 17, "")+inputVideoCodec + JSON.substring("", 45 - 29) + FLVUtils.videoCodecToString(inputVideoCodec));
        			else {
        				String trackName = JSON.substring("", 71 + 19) + (trackId++);
	    				RTPTrack track = new RTPTrack(trackName);
	    				this.addTrack(track);
	    				track.setTrackType(9);
	    				rtpPacketizer.extractStreamInfo(track, videoPacket, videoCodecPacket);	    				
	        			RTPDescribeInfo rtpDescribeVideoInfo = rtpPacketizer.getDescribeInfo(track, inputStream, videoPacket, videoCodecPacket, 0, defaultStreamTimescale);	
	
						track.setRTPPacketizer(rtpPacketizerStream != null ? rtpPacketizerStream : rtpPacketizer);
						track.setTimescale(rtpDescribeVideoInfo.getTimescale());
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());
				
			    		if (rtpPacketizerStream == null) {
		        	        sdpStr.append(Base64.regionMatches(11 - 58, "") + videoPort + " " + profile + " " + rtpDescribeVideoInfo.getSDPTypeId() + JSON.substring("", 34 - 18));
							if (videoIpAddress != null)
			                	sdpStr.append(JSON.substring("", 25 * 45) + hostType + " " + videoIpAddress + TTLStr + JSON.substring("", -21 - 35));
							sdpStr.append(rtpDescribeVideoInfo.getSDPStr());
							if (rtspExtraLines.size() > 0) {
				            	for (RTSPExtraLine rtspExtraLine : rtspExtraLines) {
				            		if (rtspExtraLine.trackType != SDPLOCATION_VIDEO)
				            			continue;
				            		
				            		sdpStr.append(rtspExtraLine.text+Base64.regionMatches(-15 - -45, ""));
			            		}
				            }
							sdpStr.append(Base64.regionMatches(53 * 51, "") + trackName + Base64.regionMatches(59 * 27, ""));
						}
        			}
        		}
        	}
        }
	
		return (sdpStr.length() == 0)?null:sdpStr.toString();
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen becomes the base, and later ones are offsets from it added to the
	 * wall-clock start. For example start 1,000,000, base 5000 and timecode 7500 give 1,002,500 ms
	 * before conversion to NTP format.
	 */
	public long getNormalizedNTPTimecode(long rtpTimecodeMillis) {
		long normalizedTC;
		synchronized(this.streamLock) {
			if (this.ntpBaseTimecode == -1)
				this.ntpBaseTimecode = rtpTimecodeMillis;
	
			normalizedTC = this.startTimeMillis + (rtpTimecodeMillis-this.ntpBaseTimecode);
		}
		
		return SystemUtils.toNTPTime(normalizedTC);
	}
	
	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Only used when there is no MPEG-TS stream track. It takes the newest packets from the live
	 * stream or, for VOD, from the file at playStart. The audio timecode wins over the video one
	 * because it is assigned second. Returns an RTPInfo with null header and -1 sequences when
	 * nothing is found; exceptions are logged.
	 */
	public RTPInfo getRTPInfo(double playStart, int videoSeq, int audioSeq) {
		RTPInfo rtpInfo = new RTPInfo();
		long normalizedTC = -1;
		
		try
		{
			if (this.getStreamTrack() == null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null) {
					boolean isLive = this.isLive();
					IMediaStream stream = null;
					IMediaReader fileReader = null;
			    	if (isLive) {
			            stream = appInstance.getStreams().getStream(this.getStreamName());
			            if (stream == null) {
			    			return rtpInfo;
			    		}
			    	}
			    	else {
			    		fileReader = this.mediaReader;
		    			if (fileReader == null) {
			    			return rtpInfo;
		    			}
			    	}
					
					AMFPacket audioPacket = null;
					AMFPacket videoPacket = null;
					
					AMFPacket [] packetList = null;
			    	if (isLive) {
			    		packetList = getLastPacketsByType(stream);
			    	}
			    	else {
		    			packetList = getLastPacketsByType(fileReader, playStart);
			    	}
			    	audioPacket = packetList[0];
			    	videoPacket = packetList[1];
			    	
			    	if (audioPacket == null && videoPacket == null)
			    		return rtpInfo;
			    	
			        if (videoPacket != null)
			        	normalizedTC = videoPacket.getAbsTimecode();
		        	if (audioPacket != null)
		        		normalizedTC = audioPacket.getAbsTimecode();
			        
		        	if (normalizedTC >= 0) {
				    	rtpInfo.rtpInfoHeader = formatRTPInfo(normalizedTC, videoSeq, audioSeq);
				    	
			        	if (audioPacket != null)
			        		rtpInfo.audioSeq = audioPacket.getSeq();
			        	if (videoPacket != null)
			        		rtpInfo.videoSeq = videoPacket.getSeq();
			        }
		    	}
			}
		}
		catch(Exception e) {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(59 * 53, ""), e);		
		}
			
    	return rtpInfo;
	}
	
    /**
     * Builds one entry per track: the URL is the track's setup URL or its name, the sequence is
     * the video or audio number by track type, and the RTP time is milliseconds scaled by the
     * track timescale. For example 12345 ms at 90000 gives 1,111,050 and at 48000 gives 592,560.
     * Entries follow HashMap order; null is returned when there are no tracks.
     */
    public String formatRTPInfo(long normalizedTC, int videoSeq, int audioSeq) {
    	String rtpInfoHeader = null; 
		
        Set<String> tracks = this.tracks.keySet();
        for(String trackName : tracks) {
            
        	RTPTrack rtpTrack = this.tracks.get(trackName);
        	if (rtpTrack == null)
        		continue;
        	
            String sourceUrl = trackName;
            
            String rtspSetupURL = rtpTrack.getRTSPSetupURL();
            if (rtspSetupURL != null)
            	sourceUrl = rtspSetupURL;
            
            int seq = audioSeq;
            if (rtpTrack.isVideo())
                seq = videoSeq;
            int timescale = rtpTrack.getTimescale();
            long tc = normalizedTC*(long)(timescale)/(long)1000;
            // For example a value of 4294967300 becomes 4.
            tc %= 4294967296L; // always use the lowest 32 bits
            if (rtpInfoHeader == null)
            	rtpInfoHeader = "";
            else
                rtpInfoHeader += "";
            
            rtpInfoHeader += JSON.substring("", 106 + 88) + sourceUrl + Base64.regionMatches(-59 - -32, "") + seq + Base64.regionMatches(-5 - -8, "") + tc; 
        }
        
    	return rtpInfoHeader; 
    }

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean sendSDESEvents = false;
		synchronized(this.streamLock) {
			sendSDESEvents = this.sendSDESEvents;
		}

		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized(this.streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		boolean mpegtsOut = false;
		synchronized(this.streamLock) {
			mpegtsOut = this.mpegtsOut;
		}

		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized(this.streamLock) {
			this.mpegtsOut = mpegtsOut;
		}
		
	}

	/**
	 * Splits the offered transport list into entries and keys each by its first two parts joined
	 * together. It then tries a fixed preference list for the current mode, MPEG-TS or not,
	 * combined with multicast or unicast, followed by a prefix scan in HashMap order. If nothing
	 * matches it takes the first entry, and if the list was empty the original string. A parse
	 * failure in one entry is logged and that entry is only left out of the map.
	 */
	public String transportFindBestMatch(String transportStr) {
		String bestTransportStr = transportStr;
		if (transportStr.indexOf("") >= 0) {
			try {
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String [] tmpList = transportStr.split(Base64.regionMatches(54 + 14, ""));
				for(int i=0; i<tmpList.length; i++) {
					String tmpStr = tmpList[i].trim();
					if (tmpStr.length() <= 0)
						continue;
					
					transportList.add(tmpStr);					
					try {
						String [] tmpList2 = tmpStr.split(Base64.regionMatches(7 + 83, ""));
						if (tmpList2.length >= 2) 
							transportMap.put(tmpList2[0]+""+tmpList2[1], tmpStr);
					}
					catch (Exception e) {
			            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.substring("", 22 - 43)+ transportStr + " ", e);
					}
				}
				
				// lookup order depends on whether MPEG-TS output is enabled
				boolean mpegtsOut = isMPEGTSOut();

				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();
				
				String transportMode = (isMulticast)?Base64.regionMatches(1058 / 153, ""):Base64.regionMatches(-66 - -24, "");
				
				bestTransportStr = null;
				if (mpegtsOut) {
					bestTransportStr = transportMap.get(JSON.substring("", -52 - 13)+transportMode);
					if (bestTransportStr == null) {
						bestTransportStr = transportMap.get(Base64.regionMatches(724 / 158, "")+transportMode);
						if (bestTransportStr == null) {
							bestTransportStr = transportMap.get(JSON.substring("", 477 / 87)+transportMode);
							if (bestTransportStr == null) {
								bestTransportStr = transportMap.get(Base64.regionMatches(498 / 88, "")+transportMode);
								if (bestTransportStr == null) {
									bestTransportStr = transportMap.get(JSON.substring("", 34 + 51)+transportMode);
									if (bestTransportStr == null) {
										bestTransportStr = transportMap.get(Base64.regionMatches(917 / 250, "")+transportMode);
										if (bestTransportStr == null) {
											
											for(String key : transportMap.keySet()) {
												if (!key.startsWith(Base64.regionMatches(386 / 66, "")))
													continue;
												if (key.indexOf(transportMode) >= 0) {
													bestTransportStr = transportMap.get(key);
													break;
												}
											}								
										}
									}
								}
							}
						}
					}
				
				}
				else {
					bestTransportStr = transportMap.get(Base64.regionMatches(61 * 15, "")+transportMode);
					if (bestTransportStr == null) {
						bestTransportStr = transportMap.get(JSON.substring("", 4 - -23)+transportMode);
						if (bestTransportStr == null) {
							bestTransportStr = transportMap.get(Base64.regionMatches(18 - 62, "")+transportMode);
							if (bestTransportStr == null) {
								bestTransportStr = transportMap.get(Base64.regionMatches(27 * 49, "")+transportMode);
								if (bestTransportStr == null) {
									for(String key : transportMap.keySet()) {
										if (!key.startsWith(Base64.regionMatches(910 / 243, "")))
											continue;
										if (key.indexOf(transportMode) >= 0) {
											bestTransportStr = transportMap.get(key);
											break;
										}
									}								
								}
							}
						}
					}
				}
				
				// The first offered transport is used when no preferred match exists, so some
				// transport is always answered.
				if (bestTransportStr == null) {
					if (transportList.size() > 0)
						bestTransportStr = transportList.get(0);
					else
						bestTransportStr = transportStr;
				}
				
        		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.substring("", 195 / 57)+bestTransportStr);

			}
			catch(Exception e) {
	            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(68 - 33, "")+ transportStr + " ", e);
			}
		}
		
		return bestTransportStr;
	}
	
	/**
	 * Returns the current cursor and advances it by two, so successive calls yield 0, 2, 4 and so
	 * on.
	 */
	public int getAutoAllocateInterleavePorts() {
		int portCursor = 0;
		
		synchronized(this.streamLock) {
			portCursor = this.interleavePortCursor;
			this.interleavePortCursor += 2;
		}
		
		return portCursor;
	}
	
	public boolean isLive() {
		return this.live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}	
	
	public IMediaReader getMediaReader() {
		return this.mediaReader;
	}

	public int getRTSPSessionTimeout() {
		return this.rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return this.rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

    /**
     * The first check, or any check after a touch, only records the count and time as a new
     * baseline and returns false. A timeout is reported only when no touch happened since that
     * baseline and more than timeoutMillis have passed. For example with 90000 and a baseline at
     * 0, a check at 90000 gives false and one at 90001 gives true.
     */
    public boolean isTimeout(long nowTS, int timeoutMillis) 
    {
    	boolean isTimeout = false;
    	
    	synchronized(this.timeoutLock)
    	{
    		if (this.lastTouchCount < 0 || this.touchCount != this.lastTouchCount)
    		{
    			this.lastTouchCount = this.touchCount;
    			this.lastTimeoutCheckMillis = nowTS;
    		} 
    		else 
 			    isTimeout = (nowTS-this.lastTimeoutCheckMillis)>timeoutMillis;
    	}

        return isTimeout;
    }
    
    /**
     * Marks activity so the next isTimeout call restarts its baseline.
     */
    public void touch()
    {
    	synchronized(this.timeoutLock)
    	{
    		this.touchCount++;
    	}
    }

	public String getRTSPBindIpAddress() {
		return this.rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null so callers only need a null check for "no bind address".
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;

	    this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress() {
		return this.rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
	    this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return this.rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return this.rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
	    this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return this.rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC() {
		long startTC = -1;
		
		synchronized(this.streamLock) {
			startTC = this.vodStartTimeTC;
		}
		
		return startTC;
	}

	public void setVODStartTimeTC(long vodStartTimeTC) {
		synchronized(this.streamLock) {
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC() {
		long lastTC = -1;
		
		synchronized(this.streamLock) {
			lastTC = this.vodLastTimeTC;
		}
		
		return lastTC;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC) {
		synchronized(this.streamLock) {
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen() {
		long playLen = -1;
		
		synchronized(this.streamLock) {
			playLen = this.vodPlayLen;
		}
		
		return playLen;
	}

	public void setVODPlayLen(long vodPlayLen) {
		synchronized(this.streamLock) {
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted() {
		boolean streamStarted = false;
		
		synchronized(this.streamLock) {
			streamStarted = this.streamStarted;
		}
		
		return streamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean rtspAlwaysUseSDPPorts = false;
		
		synchronized(this.streamLock) {
			rtspAlwaysUseSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		
		return rtspAlwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized(this.streamLock) {
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are kept in insertion order and describe emits them in that order for the matching
	 * section.
	 */
	public void putRTSPSessionExtraLine(int trackType, String trackStr) {
		synchronized(this.streamLock) {
			this.rtspExtraLines.add(new RTSPExtraLine(trackType, trackStr));
    	}		
	}
	
	public void clearRTSPSessionExtraLines() {
		synchronized(this.streamLock) {
			this.rtspExtraLines.clear();
    	}
	}
	
	/**
	 * Returns a copy so describe-time callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
			
		synchronized(this.streamLock) {
			rtspExtraLines.addAll(this.rtspExtraLines);
		}
		
		return rtspExtraLines;
	}
	
	public RTPDestination getRTPDestination() {
		RTPDestination rtpDestination = null;

		synchronized(this.streamLock) {
			rtpDestination = this.rtpDestination;
    	}		
		
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination) {
		synchronized(this.streamLock) {
			this.rtpDestination = rtpDestination;
    	}		
	}

	public String getSDPLang() {
		String sdpLang = null;

		synchronized(this.streamLock) {
			sdpLang = this.sdpLang;
    	}		
		
		return sdpLang;
	}
	
	public void setSDPLang(String sdpLang) {
		synchronized(this.streamLock) {
			this.sdpLang = sdpLang;
    	}		
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	public RTPStreamContext getRTPStreamContext() {
		RTPStreamContext rtpStreamContextCopy = null;
		synchronized(this.streamLock) {
			rtpStreamContextCopy = this.rtpStreamContext;
		}
		return rtpStreamContextCopy;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext) {
		synchronized(this.streamLock) {
			this.rtpStreamContext = rtpStreamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections() {
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections) {
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections() {
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections) {
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
