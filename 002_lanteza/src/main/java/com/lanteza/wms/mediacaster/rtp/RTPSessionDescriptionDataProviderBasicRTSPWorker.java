/*
 * Runs the client side of an RTSP exchange with a remote server over a MINA IoSession and turns
 * the server's session description into local SDP text, which getSDPData returns. doConnect opens
 * the connection and onOpen sends the first request. Each reply then goes from onMessage through
 * decodeMessage or decodeMessageInterleaved to processResponses and handleResponse.
 * handleRequestResponse matches the reply to pendingRequests by CSeq and sends the next step: one
 * more request after the initial one, then the description, then one request per track, and
 * finally buildSdpData. sessionStart sends the start request and, in interleaved mode, routes
 * packets to track handlers by channel. doIdle sends keep-alives and close releases ports and ends
 * the session. Shared state such as cSeq, pendingRequests, tracks, sessionId and authInfo is
 * mostly guarded by the worker's monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * One worker serves one remote URL. Most entry points synchronize on the worker, while onMessage
 * uses a separate bufferLock to serialise draining of incoming buffers.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * 0x3a98 is 15000. buildSdpData copies this value into pingIntervalMillis when the server
	 * reports no session timeout, so it acts as a keep-alive period in milliseconds.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 0x3a98;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	/**
	 * 0x800 is 2048, the smallest receive buffer decodeMessage allocates. A larger first chunk
	 * gets a buffer of its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 0x800;
	
	/**
	 * Credentials saved after a 401 reply. When resendAuthHeader is on, later requests (ping,
	 * per-track, start, close) call getResponse to add an auth header without waiting for another
	 * challenge.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String realm = null;
		String password = null;
		String username = null;
		String digestRealm = null;
		String digestNonce = null;
		String nonceCount = null;
		String cnonce = null;
		String basicCredentials = null;
		
		/**
		 * Builds a fresh header value for the given command and uri. It rewrites this.uri and
		 * this.command and advances the worker's authNonceCounter, so each call changes the state
		 * that the next call starts from.
		 */
		public String getResponse(String command, String uri)
		{
			String auth = "";
			// Basic credentials are fixed text, so they are returned unchanged and nothing else is
			// recomputed or counted.
			if (basicCredentials != null)
				return basicCredentials;

			try
			{
				URI baseUri = new URI(uri);  								
				// Rebuilding the URI with null user info drops any credentials embedded in it.
				// With authUseFullUri the digest covers the whole cleaned URI; otherwise it covers
				// only the path.
				URI normalizedBaseUri = new URI(baseUri.getScheme(),
						null,
				        baseUri.getHost(),
				        baseUri.getPort(),
				        baseUri.getPath(),
				        baseUri.getQuery(),
				        baseUri.getFragment());  
				
				if (authUseFullUri)
					this.uri = normalizedBaseUri.toString();
				else
					this.uri = baseUri.getPath();		
			}
			catch(Exception e) { }
			
			nonceCount = authNonceCounter+"";			
			while(nonceCount.length() < 8)
				nonceCount = ""+nonceCount;
			
			// The counter is shared with handleRequestResponse, so the first challenge reply and
			// every later header advance one sequence together.
			authNonceCounter++;
			
			this.command = command;
			
			// The digest is computed from the stored challenge values plus the current command and
			// uri, so it matches the exact request line it is attached to.
			String response = MD5DigestUtils.generateAuth(command, this.uri, realm, password, username, digestRealm, digestNonce, nonceCount, cnonce);
			
			auth+=Base64.regionMatches(452 / 75, "")+realm+"";
			auth+=Base64.regionMatches(27 * 39, "")+username+"";
			auth+=JSON.substring("", 810 / 134)+digestRealm+"";
			auth+=Base64.regionMatches(51 * 59, "")+this.uri+"";
			
			// The nonce, count and cnonce fields are appended only when the challenge carried a
			// nonce, matching how handleRequestResponse built the first reply.
			if (digestNonce  != null)
			{
				auth+=Base64.regionMatches(841 / 250, "")+digestNonce+"";
				auth+=JSON.substring("", 63 * 9)+nonceCount;
				auth+=JSON.substring("", 3 * 27)+cnonce+"";
			}

			auth+=JSON.substring("", 61 - 30)+response+"";
			
			return Base64.regionMatches(2 + 72, "")+auth;
		}
	}
	
	/**
	 * A packet slice found while decoding. data refers to the decode array without copying it;
	 * onMessage delivers these to their handlers after the worker lock is released and then clears
	 * the list.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Maps one interleaved channel to the RTP or RTCP handler of a track. sessionStart fills the
	 * map and decodeMessageInterleaved reads it.
	 */
	class TrackHolder
	{
		/**
		 * Cleared on the first packet for this channel so that the info log line appears only once
		 * per channel.
		 */
		boolean active = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
    /**
     * Per-track state. The SDP parse in handleRequestResponse fills lines, trackId, ports,
     * destination, multicast and ttl. The transport header from the per-track reply is then parsed
     * lazily and may overwrite ports, destination and mode.
     */
    class RTSPTrack
    {
    	public String trackId = null;
        /**
         * The SDP lines that belong to this entry, in the order received. buildSdpData replays and
         * rewrites them.
         */
        public List<String> lines = new ArrayList<String>();
        /**
         * Raw transport header copied from the per-track reply. It stays null until that reply
         * arrives, and parseTransport then leaves the SDP-derived values in place.
         */
        public String transport = null;

        /**
         * Set once parseTransport has run, even if it failed, so parsing is attempted at most once
         * per track.
         */
        private boolean parsed = false;
        private int clientPort = 0;
        private int clientCPort = 0;
        private long ssrc = 0;
        private String ssrcStr = null;
        private String destination = null;
        private String mode = null;
        private boolean multicast = false;
        private int ttl = -1;
        /**
         * 0 until a marker is found in the first transport element. The two checks below set 2 or
         * 1, and the second check wins when both markers appear.
         */
        private int transportType = 0;
        private String url = null;

        /**
         * Splits the transport header into elements and sets the fields named by the recognised
         * ones. Elements it does not recognise are ignored, and a null transport only marks the
         * track as parsed.
         */
        private final void parseTransport()
        {
        	try
        	{
        		if (transport != null)
        		{
        			String vals[] = transport.split(JSON.substring("", 19 * 35));
        			if (vals.length > 0)
        			{
        				String t2 = vals[0].trim();
        				if (t2.indexOf(Base64.regionMatches(609 / 95, "")) >= 0)
        					transportType = 2;
        				if (t2.indexOf(JSON.substring("", 1276 / 245)) >= 0)
        					transportType = 1;
        			}

        			for(int i=0;i<vals.length;i++)
        			{
        				String val = vals[i].trim();
        				if (val.equalsIgnoreCase(Base64.regionMatches(645 / 101, "")))
        					multicast = true;
        				else if (val.startsWith(Base64.regionMatches(13 * 25, "")))
        				{
        					int pos = val.indexOf("");
        					if (pos < 0) pos = val.indexOf("");
        					if (pos >= 0)
        					{
        						String ssrcVal = val.substring(pos+1);
        						ssrcStr = ssrcVal;
        						// An SSRC that does not decode as hex leaves ssrc at 0, and
        						// buildSdpData then emits no SSRC line for the track.
        						byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcVal);
        						if (ssrcBytes != null)
        							ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
        					}
        				}
        				else if (val.startsWith(JSON.substring("", 35 * 15)))
        				{
        					int pos = val.indexOf("");
        					if (pos < 0) pos = val.indexOf("");
        					if (pos >= 0)
        						destination = val.substring(pos+1);
        				}
        				else if (val.startsWith(JSON.substring("", 31 * 39)))
        				{
        					int pos = val.indexOf("");
        					if (pos < 0) pos = val.indexOf("");
        					if (pos >= 0)
        						mode = val.substring(pos+1);
        				}
        				else if (val.startsWith(Base64.regionMatches(177 / 33, "")))
        				{
        					int pos = val.indexOf("");
        					if (pos < 0) pos = val.indexOf("");
        					if (pos >= 0)
        					{
        						String portNums = val.substring(pos+1);
        						pos = portNums.indexOf("");
        						if (pos >= 0)
        						{
        							String port1 = portNums.substring(0, pos);
        							String port2 = portNums.substring(pos+1);
        							// A non-numeric port leaves both ports at their previous
        							// values, which usually come from the SDP media line.
        							try
        							{
        								clientPort = Integer.parseInt(port1);
        								clientCPort = Integer.parseInt(port2);
        							}
        							catch (Exception e) {}
        						}
        					}
        				}
        				else if (val.startsWith(JSON.substring("", 58 - -63)))
        				{
        					// When the first element set transportType 2, this element is only
        					// logged as a warning and the ports are not taken from it.
        					if (transportType == 2)
        						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches(19 - 16, "")+transport);
        					else
        					{
        						int pos =val.indexOf("");
            					if (pos < 0) pos = val.indexOf("");
            					if (pos >= 0)
            					{
	        						String portNums = val.substring(pos+1);
	        						pos = portNums.indexOf("");
	        						if (pos >= 0)
	        						{
	        							String port1 = portNums.substring(0, pos);
	        							String port2 = portNums.substring(pos+1);
	        							try
	        							{
	        								clientPort = Integer.parseInt(port1);
	        								clientCPort = Integer.parseInt(port2);
	        							}
	        							catch (Exception e) {}
	        						}
            					}
        					}
        				}
        			}
        		}
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(106 + 63, ""),e);
        	}

            parsed = true;
        }

        /**
         * Unlike the other getters this does not trigger parsing, so it returns null until some
         * other getter has run parseTransport.
         */
        public String getSSRCStr()
        {
	        return ssrcStr;
        }

        /**
         * Each of these getters parses the transport on first use and then returns the cached
         * field.
         */
        public long getSSRC()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return ssrc;
        }

        public int getClientPort()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return clientPort;
        }

        public int getClientCPort()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return clientCPort;
        }

        public String getDestination()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return destination;
        }

        public String getMode()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return mode;
        }

        public boolean isMulticast()
        {
        	if (!parsed)
        		parseTransport();
        	
        	return multicast;
        }

        /**
         * TTL comes only from the SDP connection lines and is never set by the transport header,
         * so no parse is needed.
         */
        public int getTTL()
        {
        	return ttl;
        }
    }	
	
	/**
	 * The constructor stores these names in lower case in rtspCommandSet.
	 */
	public static final String RTSP_COMMANDS[] = 
	{
		JSON.substring("", 3 * 13),
		JSON.substring("", 53 - -45),
		JSON.substring("", -59 - -20),
		Base64.regionMatches(-62 - 2, ""),
		Base64.regionMatches(52 + 84, ""),
		JSON.substring("", 51 * 35),
		Base64.regionMatches(973 / 191, ""),
		JSON.substring("", 22 - -38),
		JSON.substring("", 326 / 84),
		Base64.regionMatches(37 * 51, ""),
		JSON.substring("", 39 - 23)
	};

	private IApplicationInstance appInstance = null;
	
	/**
	 * sdpData is the rewritten description handed out by getSDPData; sdpBody is the raw,
	 * newline-normalised body from the description reply.
	 */
	private String sdpData = null;
	private String sdpBody = null;
	/**
	 * originalUrl is the URL as passed to doConnect. targetUrl is the same URL, minus user info
	 * when removeUserInfo applies, and is the target of every request.
	 */
	private String originalUrl = null;
	private String targetUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	/**
	 * Set by doConnect from the connection result and cleared by onClose. doIdle, close and
	 * sessionStart check it before writing.
	 */
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	
	/**
	 * Next CSeq to assign, starting at 1. Every sent request stores itself in pendingRequests
	 * under this value before it is incremented.
	 */
	private int cSeq = 1;
	
	/**
	 * Accumulation buffer for the non-interleaved path. Bytes from receiveBufferOffset up to
	 * receiveBufferLength have not yet been consumed as complete responses.
	 */
	private byte[] receiveBuffer = null;
	private int receiveBufferLength = 0;
	private int receiveBufferOffset = 0;

	/**
	 * Outstanding requests keyed by CSeq. handleResponse looks up the reply's CSeq here and drops
	 * the contiguous run of lower numbers that precede it.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();	
	/**
	 * trackIds fixes the order in which tracks are set up and emitted. tracks also holds the
	 * session-level root entry, which is not in trackIds.
	 */
	private List<String> trackIds = new ArrayList<String>();
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();	
	/**
	 * Index of the next track in trackIds to set up. Each per-track request increments it until
	 * all tracks are done.
	 */
	private int trackIndex = 0;
	private String sessionId = null;
	/**
	 * Taken from the first reply that carries a session id. buildSdpData uses half of it as the
	 * ping interval.
	 */
	private int sessionTimeout = 0;

	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;	
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;	

	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * Base ports acquired from RTPContext for UDP setup. close releases each one.
	 */
	private List<Integer> udpPortPairs = new ArrayList<Integer>();
	private Set<String> rtspCommandSet = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 keeps doIdle from pinging until buildSdpData starts the keep-alive timer.
	 */
	private long lastPingTime = -1;
	/**
	 * 0x7530 is 30000 ms, used unless buildSdpData derives a different interval.
	 */
	private int pingIntervalMillis = 0x7530;
	/**
	 * The user-info part of the connect URL. It is the source of both basic and digest credentials
	 * when a 401 arrives.
	 */
	private String userInfo = null;
	
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	/**
	 * Unconsumed tail bytes from the last interleaved decode, placed in front of the next chunk.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts interleaved setups. Track n gets channels 2n and 2n+1.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Channel number to handler. sessionStart keys it by the track's RTP and RTCP in-port numbers,
	 * which decodeMessageInterleaved compares with the channel byte.
	 */
	private Map<Integer, TrackHolder> trackHolders = new HashMap<Integer, TrackHolder>();
	
	private List<PenndingInterleaveMessage> pendingInterleaveMessages = new ArrayList<PenndingInterleaveMessage>();
	
	private String contentBaseUrl = null;	
	private boolean debugSession = false;
	/**
	 * Shared counter for the nonce count in digest replies and in every later AuthInfo header.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;
	
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;	
	/**
	 * 1 selects interleaved transport, with data carried on the same connection; 2 selects UDP
	 * port pairs or multicast. It also selects which decode path onMessage takes.
	 */
	private int transportMode = 2;	
	private MediaCaster mediaCaster = null;
	
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;

	/**
	 * Track URL to track id, recorded during setup, so that URLs in the start reply can be mapped
	 * back to track names.
	 */
	private Map<String, String> trackUrlMap = new HashMap<String, String>();
	
	private String keepAliveCommand = JSON.substring("", 46 + 32);
	private String userHeaders = null;
	private Map<String, String> headers = new HashMap<String, String>();
	
    /**
     * Settings are layered, with later layers winning: media-caster properties first, then the
     * RTPMediaCaster transport mode, then an explicit interleaved property, and finally the
     * context passed in.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
    {
    	this.provider  = provider;
    	this.appInstance = appInstance;
    	this.mediaCaster = provider.getMediaCaster();
    	connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
    	handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
    	
    	WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
    	if (mediaCasterProperties != null)
    	{
    		RTPSessionDescriptionDataProviderBasicRTSPContext ctx = new RTPSessionDescriptionDataProviderBasicRTSPContext();
    		ctx.loadSettings(mediaCasterProperties);
    		applyContext(ctx);
    		if (mediaCaster instanceof RTPMediaCaster)
    			transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
    		
    		// When present, the interleaved property overrides both the properties context and the
    		// media caster's mode: true gives 1, false gives 2.
    		if (mediaCasterProperties.containsKey(JSON.substring("", 15 + 109)))
    		{
	    		boolean interleaved = mediaCasterProperties.getPropertyBoolean(JSON.substring("", 837 / 135), false);
	    		if (interleaved)
	    			transportMode = 1;
	    		else
	    			transportMode = 2;
    		}

    	}

    	// Applied last so that per-connection settings override application-wide properties. A
    	// null context is ignored.
    	applyContext(context);

    	// Debug logging on the class logger forces session tracing even if no context enabled it.
    	if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
    		debugSession = true;
    	
    	for(int i=0;i<RTSP_COMMANDS.length;i++)
    		rtspCommandSet.add(RTSP_COMMANDS[i].toLowerCase());  		
    }
    
	/**
	 * Each get call passes the current value as the fallback, so settings missing from the context
	 * keep the earlier value. A null context changes nothing.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;

		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugSession = context.debugRTSPSession.get(debugSession);
		urlDecodeAuthentication = context.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		
		userHeaders = context.rtspUserHeaders.get(userHeaders);
		// Headers are rebuilt from userHeaders on every call, so the last context with user
		// headers defines the extra headers added to every request.
		headers.clear();
		if (userHeaders != null)
		{
			Map<String, String> headersMap = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (headersMap != null)
			{
				headers.putAll(headersMap);
			}
		}
	}
    
	/**
	 * Writes at debug level when it is enabled and otherwise at info level, so session tracing
	 * still appears when debugSession is set only by configuration.
	 */
	public void logDebug(String logStr)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(logStr);
		else
			logger.info(logStr);
	}
	
	public void logDebug(WMSLogger logger, String logStr)
	{
		if (logger.isDebugEnabled())
			logger.debug(logStr);
		else
			logger.info(logStr);
	}
	
	/**
	 * Sends the configured keep-alive command to targetUrl with the session id and saved auth. It
	 * writes to ioSession, so callers must have checked that the session is open.
	 */
	public synchronized void sendPing()
    {
    	try
    	{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.addHeaders(headers);	
			req.setCommand(keepAliveCommand);
			req.setTarget(targetUrl);
			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(JSON.substring("", 127 + 62),authInfo.getResponse(req.getCommand(),req.getTarget()));
			if (sessionId != null)
				req.addHeader(Base64.regionMatches(41 * 51, ""),sessionId);

			// Registering the request lets its reply be matched. Because the reply handler also
			// drops every contiguous lower pending CSeq, an unanswered earlier ping is cleared
			// when a later one is answered.
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			provider.rtspMessageHook(req);

			byte[] buff = req.getMessage();
			
			if (debugSession)
				logDebug(JSON.substring("", 596 / 172)+req.getCommand());
			
			ioSession.write(ByteBuffer.wrap(buff));    		    		
    	}
    	catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(452 / 121, ""),e); }    	
    }
    
    /**
     * Called when the connection opens. It sends the request marked as initial, whose reply
     * triggers the next request in handleRequestResponse.
     */
    public void onOpen(IoSession session)
	{    		 	    
    	try
    	{
    		synchronized(this)
    		{
    			// Credentials from an earlier connection are dropped, so this connection answers
    			// its own challenge before sending any auth header.
    			authInfo = null;    			
    			
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(headers);	
				req.setCommand(Base64.regionMatches(1646 / 253, ""));
				req.setTarget(targetUrl);
				req.setCSeq(cSeq);
				// The initial flag is what makes the reply handler send the follow-up request
				// instead of just marking this one handled.
				req.setInitialReq(true);

				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;

				provider.rtspMessageHook(req);
				
				byte[] buff = req.getMessage();
				
				if (debugSession)
					logDebug(JSON.substring("", 918 / 169)+req.getCommand()+""+targetUrl+"\n"+req.toString());
				
				session.write(ByteBuffer.wrap(buff));    		    		
    		}
    	}
    	catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 20 - -43),e); }
    	// Runs outside the try, so the session is registered by target URL even if building or
    	// writing the first request failed. onClose removes it.
    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}
	
	/**
	 * Clearing ioSession stops doIdle pings and makes close skip sending its final request.
	 */
	public void onClose(IoSession session)
	{
    	synchronized(this)
    	{
			ioSession = null;
    	}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.substring("", -21 - -50));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}
	
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * Queues each incoming buffer and lets only one caller at a time drain the queue. Other
	 * callers return at once after enqueuing, so buffers are decoded in arrival order.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{	
		ByteBuffer buff = null;
		
		synchronized(bufferLock)
		{ 	    
			pendingBuffers.add(message);
			
			// The processing flag is read and set under bufferLock, so exactly one thread takes
			// the role of drainer.
			if (!processing)
			{
				buff = pendingBuffers.remove(0);
				processing = true;
			}
		}
		
		// a null buffer means another caller is already draining the queue
		while(buff != null)
		{
			// In interleaved mode data packets and RTSP replies share the connection. Decoding
			// runs under the worker lock, and the packets it finds are delivered afterwards.
			if (transportMode == 1)
			{ 
				synchronized(this)
				{
					decodeMessageInterleaved(session, buff);
				}
				
				// Handlers run without holding the worker lock, so slow packet handling does not
				// block sendPing, close or other synchronized calls. Only the drainer touches this
				// list.
				for(PenndingInterleaveMessage pendingMessage : pendingInterleaveMessages)
				{
					pendingMessage.handler.handleMessage(null, pendingMessage.data, pendingMessage.offset, pendingMessage.length);
				}
				pendingInterleaveMessages.clear();
			}
			else
			{
				synchronized(this) {
					decodeMessage(session, buff);
				}    			
			}
			// The drainer takes the next buffer or releases the flag while holding bufferLock, so
			// a buffer added in between is picked up either here or by its own caller.
			synchronized(bufferLock)
			{
				if (pendingBuffers.size() > 0)
					buff = pendingBuffers.remove(0);
				else
				{
					processing = false;
					buff = null;
				}
			}
		}		
	}
	
	//handle incoming interleaved data
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// Works on the backing array from index 0 up to limit. It splits the stream into binary
		// frames and text replies and keeps any incomplete tail for the next call.
		byte[] buff = message.array();
		int buffLen = message.limit();
		int offset = 0;

		// The leftover bytes are copied in front of the new chunk so that a frame or reply split
		// across reads is decoded whole.
		if (leftover != null)
		{
			RtmpLeftover oldBuff = leftover;
			leftover = null;

			buff = new byte[oldBuff.len+(buffLen)];
			System.arraycopy(oldBuff.buffer, oldBuff.offset, buff, 0, oldBuff.len);
			System.arraycopy(message.array(), 0, buff, oldBuff.len, buffLen);
			buffLen = buff.length;
		}

		while(true)
		{			
			// 36 starts a binary frame: one channel byte, then a two-byte big-endian length, then
			// the payload.
			if (buff[offset] == 36) //interleaved data
			{
				if ((buffLen-offset) < 4)
					break;

				int chan = buff[offset+1]&0xff;
				// For example, header bytes 36, 0, 0x01, 0x2C give channel 0 and length 0x012C =
				// 300, so 304 bytes must be available before the frame is used.
				int dataLen = ((buff[offset+2]&0xff)<<8)+(buff[offset+3]&0xff);
				// Incomplete frames stop the loop, and the bytes from offset on become leftover.
				if ((buffLen-offset) < dataLen+4)
					break;
				
				// Frames on channels with no holder are skipped by length, so unknown channels do
				// not break framing.
				TrackHolder t = trackHolders.get(new Integer(chan));
				if (t != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					msg.data = buff;
					msg.offset = offset+4;
					msg.length = dataLen;
					msg.handler = t.handler;
					pendingInterleaveMessages.add(msg);
					if (t.active)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches(23 * 13, "")+chan);
						t.active = false;
					}
				}
				
				offset += 4+dataLen;
			}
			else
			{
				// Anything else is treated as a text reply. The two values are header length and
				// body length, and null means the header is not complete yet.
				int headerInfo[] = RTSPRequestMessage.quickParseHeader(buff, offset, buffLen-offset);
				if (headerInfo == null)
					break;

				// A body that has not fully arrived also waits for more data.
				if ((buffLen-offset) < (headerInfo[0]+headerInfo[1]))
					break;

				processResponses(session, buff, offset, headerInfo[0]+headerInfo[1]);
				offset += headerInfo[0]+headerInfo[1];
			}

			if (offset >= buffLen)
				break;
		}
		// Whatever remains from offset on is copied to a fresh array, since the current array may
		// be replaced on the next read.
		if (offset < buffLen)
		{
			byte[] leftBuff = new byte[buffLen-offset];
			System.arraycopy(buff, offset, leftBuff, 0, buffLen-offset);
			RtmpLeftover leftBuffer = new RtmpLeftover();
			leftBuffer.buffer = leftBuff;
			leftBuffer.offset = 0;
			leftBuffer.len = leftBuff.length;
			leftover = leftBuffer;
		}
	}

    
	/**
	 * Non-interleaved path. It appends the chunk to receiveBuffer and consumes as many complete
	 * replies as are present. Partial data stays buffered until later chunks complete it.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
    {
		try
    	{
			if (message != null)
			{
	    		int messageLen = message.remaining();
	    		
	    		if (receiveBuffer == null)
	    		{
	    			receiveBufferOffset = 0;
	    			receiveBufferLength = 0;
	    			// For example, a first 100-byte chunk gets a 2048-byte buffer, while a
	    			// 3000-byte chunk gets a buffer of exactly 3000 bytes.
	    			receiveBuffer = new byte[Math.max(MSGBUFFER_SIZE, messageLen)];
	    		}
	    		
	    		// Grows to exactly the needed size. The consumed prefix before receiveBufferOffset
	    		// is kept, so offsets stay valid.
	    		if ((receiveBufferLength + messageLen) > receiveBuffer.length)
	    		{
		    		byte[] newBuff = new byte[receiveBufferLength + messageLen];
		    		System.arraycopy(receiveBuffer, 0, newBuff, 0, receiveBufferLength);
		    		receiveBuffer = newBuff;	    			
	    		}

	    		message.get(receiveBuffer, receiveBufferLength, messageLen);
	    		receiveBufferLength += messageLen;

	    		// For example, with 100 bytes buffered of which 60 form a complete reply, the
	    		// offset becomes 60. When 50 more bytes arrive, parsing restarts at 60 over 90
	    		// bytes.
	    		int len = processResponses(session, receiveBuffer, receiveBufferOffset, receiveBufferLength-receiveBufferOffset);
	    		receiveBufferOffset += len;
	    		// The buffer is released only once every byte has been consumed, so the next chunk
	    		// starts with a fresh allocation.
	    		if (receiveBufferOffset == receiveBufferLength)
	    		{
	    			receiveBufferOffset = 0;
	    			receiveBufferLength = 0;
	    			receiveBuffer = null;
	    		}
			}
    	}
    	catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 88 - 59),e); }
    }
	
	/**
	 * Parses every complete reply in the range first and handles them afterwards. It returns the
	 * bytes consumed, which is 0 when the first reply is still incomplete.
	 */
	private final int processResponses(IoSession session, byte[] message, int offset, int length)
	{
		int totalLength = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> rtspResponses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
    		while(true)
    		{
    			int rtspMsgLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(message, offset, length);
    			// A length of 0 means the header is incomplete, and a length larger than the
    			// remaining bytes means the body is incomplete. Either way parsing stops and the
    			// rest waits for more data.
    			if (rtspMsgLen == 0 || rtspMsgLen > length)
    				break;
    			
    			RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
    			response.setLoggingContext(contentBaseUrl == null ? Base64.regionMatches(107 + 38, "") : contentBaseUrl);
    			response.parseMessage(message, offset, rtspMsgLen);
    			rtspResponses.add(response);
    			
    			offset += rtspMsgLen;
    			length -= rtspMsgLen;
    			totalLength += rtspMsgLen;
    			
    			// Stops exactly at the end of the range, so the length function is not called with
    			// an empty range.
    			if (length == 0)
    				break;
    		}
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 259 / 74),e); }

		// Handling is separate from parsing, so a parse error on a later reply does not stop
		// earlier replies from being handled. A handler error stops the remaining replies in this
		// batch.
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : rtspResponses)
				handleResponse(session, response);
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(556 / 106, ""),e); }

		return totalLength;
	}
	
	/**
	 * Routes one parsed message. Messages whose protocol matches the marker checked below are
	 * requests from the server and get an answer; all others are replies matched to
	 * pendingRequests.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
	    	int cseq = response.getCSeq();
	    	// A message without a usable CSeq cannot be matched or answered, so it is only logged.
	    	if (cseq < 0)
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 558 / 171));
	    	else
	    	{
	    		String protocol = response.getProtocol();
	    		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	    		if (debugSession)
	    			logDebug(logger, JSON.substring("", 71 + 103)+response.toString());
	    		
	    		// Server-initiated message. The answer echoes its CSeq and carries the session id
	    		// and saved auth, and it is written straight to the session without entering
	    		// pendingRequests.
	    		if (protocol.equalsIgnoreCase(JSON.substring("", -63 - -21)))
	    		{
	    			// The first session id seen from any message is kept, and later ids never
	    			// replace it.
	    			if (sessionId == null)
	    			{
	    				String id = response.getSessionId();
	    				if (id != null)
	    				{
	    					sessionId = id;
	    					sessionTimeout = response.getSessionTimeout();
	    				}
	    			}
	    			
					RTPSessionDescriptionDataProviderBasicRTSPRequest sendResponse = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					sendResponse.addHeaders(headers);
	    			sendResponse.setCommand(response.getResponse());
	    			sendResponse.setTarget(JSON.substring("", -61 - -11));
	    			sendResponse.setProtocol(JSON.substring("", 1306 / 232));
	    			if (sessionId != null)
	    				sendResponse.addHeader(JSON.substring("", 39 * 11),sessionId);
	    			if (authInfo != null)
	    				sendResponse.addHeader(Base64.regionMatches(39 - 16, ""),authInfo.getResponse(sendResponse.getCommand(),sendResponse.getTarget()));
	    			sendResponse.setCSeq(response.getCSeq());
	    			provider.rtspMessageHook(sendResponse);
	    			if (debugSession)
	    				logDebug(logger, JSON.substring("", 96 - 36)+sendResponse.getCommand()+" "+sendResponse.getTarget()+" "+sendResponse.getProtocol()+Base64.regionMatches(72 + 1, "")+response.getCSeq()+Base64.regionMatches(-60 - 25, "")+sessionId);
	    			session.write(ByteBuffer.wrap(sendResponse.getMessage()));
	    		}
	    		else
	    		{
	    			// Replies with no matching pending request, such as late or repeated replies,
	    			// are logged and otherwise ignored.
	    			RTPSessionDescriptionDataProviderBasicRTSPRequest origRequest = pendingRequests.get(new Integer(cseq));
	    			if (origRequest != null)
	    			{
	    				handleRequestResponse(session, origRequest, response);
	    				// After handling, every contiguous lower CSeq is removed. For example, a
	    				// reply to 7 with 5 and 6 pending removes 6 and then 5. The matched
	    				// request itself stays but is flagged as handled.
	    				cseq--;
	    				//clear other requests
	    				while(pendingRequests.remove(new Integer(cseq)) != null) cseq--;
	    			}
	    			else
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 23 - 22)+cseq);
	    		}
	    	}
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 355 / 72),e); }    	
		
	}
	
	/**
	 * Advances the setup sequence based on which request was answered: challenge retry, follow-up
	 * to the initial request, description parse and first track, next track or SDP build,
	 * start-reply timing, or closing the session.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
    	try
    	{
    		if (debugSession)
    			logDebug(Base64.regionMatches(-47 - -37, "")+request.getCommand()+Base64.regionMatches(3 * 23, "")+response.getHeader(Base64.regionMatches(119 + 120, ""))+JSON.substring("", 21 * 31)+response.getStatus()+JSON.substring("", -26 - 49)+request.isHandled());
    		
    		// Handling is guarded so that a second reply with the same CSeq does nothing.
    		if (!request.isHandled())
    		{
    			int status = response.getStatus();
    			if (sessionId == null)
    			{
    				String id = response.getSessionId();
    				if (id != null)
    				{
    					sessionId = id;
    					sessionTimeout = response.getSessionTimeout();
    				}
    			}
    			
    			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
    			// 0x191 is 401. The request is repeated once with credentials built from userInfo.
    			if (status == 0x191) //UNAUTHORIZED
    			{
    				// A 401 reply to a retry that already carried credentials is only warned
    				// about. This avoids an endless challenge loop.
    				if (request.isAuthResponse())
    				{
    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.substring("", 21 * 49)+status+Base64.regionMatches(25 * 35, ""));
    				}
    				else
    				{
		    			if (userInfo != null)
		    			{
		    				int userPos = userInfo.indexOf("");    				
		    				String name = userInfo;
		    				String password = "";
		    				if (userPos >= 0)
		    				{
		    					password = userInfo.substring(userPos+1);
		    					name = userInfo.substring(0, userPos);
		    				}
		    				
		    				// Credentials from the URL may be percent-encoded, so they are decoded
		    				// as UTF-8 when the setting is on, and a decode failure keeps the raw
		    				// text.
		    				if (urlDecodeAuthentication)
		    				{
		    					if (password != null)
		    						try { password = URLDecoder.decode(password, Base64.regionMatches(5 - -34, "")); } catch (Exception e) { }
		    					if (name != null)
		    						try { name = URLDecoder.decode(name, Base64.regionMatches(832 / 234, "")); } catch (Exception e) { }
		    				}
		    				
			    			String auth = null;
			    			String authBasic = null;
			    			String needsAuth = null;
    		    			// The challenge headers are scanned for the digest and basic forms.
    		    			// needsAuth ends up holding the last header and is only used in the
    		    			// warning below.
    		    			List<String> headers = response.getHeaderList(JSON.substring("", 43 * 37));
    		    			for(String header : headers)
    		    			{
    		    				if (header.toLowerCase().startsWith(Base64.regionMatches(37 - 46, "")))
    		    					auth = header;
    		    				else if (header.toLowerCase().startsWith(Base64.regionMatches(52 + 120, "")))
    		    					authBasic = header;
    		    				needsAuth = header;
    		    			}
    		    			
			    			// Digest is preferred whenever both forms are offered.
			    			if (auth != null)
			    			{
			    				String authVals = auth.substring(JSON.substring("", 2 - -9).length());
			    				Map<String, String> authStrs = AuthenticationUtils.parseAuthenticationValues(authVals);
				    			
				    			String nonce_count = null;
				    			String cnonce = null;
				    			
				    			String cmdUrl = null;
					    		try
					    		{
						    		URI baseUri = new URI(targetUrl);  								
						    		// Rebuilt without user info, so credentials in targetUrl never
						    		// enter the digest URI.
						    		URI normalizedBaseUri = new URI(baseUri.getScheme(),
						    				null,
						                    baseUri.getHost(),
						                    baseUri.getPort(),
						                    baseUri.getPath(),
						                    baseUri.getQuery(),
						                    baseUri.getFragment());  
						    				    		
						    		if (authUseFullUri)
						    			cmdUrl = normalizedBaseUri.toString();
						    		else
						    			cmdUrl = baseUri.getPath();		
					    		}
					    		catch(Exception e) { }
			    	    		String cmd = request.getCommand();
			    	    		
			    	    		String opaque = authStrs.get(JSON.substring("", -12 - 45));
			    	    		String realm = authStrs.get(Base64.regionMatches(-28 - 11, ""));
			    	    		String nonce = authStrs.get(JSON.substring("", 59 - -32));
			    	    		if (authStrs.containsKey(Base64.regionMatches(29 - 13, "")))
			    	    			cmdUrl = authStrs.get(Base64.regionMatches(26 + 107, ""));
			    	    		
			    	    		// A fresh cnonce is made from 4 random bytes, giving 8 hex
			    	    		// characters, and is used only when the server sent a nonce.
			    	    		if (nonce != null)
			    	    		{
					    			byte[] nonceVals = new byte[4];
									Random rand = new SecureRandom();
									rand.nextBytes(nonceVals);
									cnonce = BufferUtils.encodeHexString(nonceVals);
				    	    		nonce_count = authNonceCounter+"";
				    	    		while(nonce_count.length() < 8)
				    	    			nonce_count = ""+nonce_count;
				    	    		
				    	    		authNonceCounter++;
			    	    		}
				    			
			    	    		// Saving the challenge values lets AuthInfo.getResponse sign every
			    	    		// later request without another 401 round trip.
			    	    		if (resendAuthHeader)
			    	    		{
			    	    			authInfo = new AuthInfo();
			    	    			authInfo.command = cmd;
			    	    			authInfo.uri = cmdUrl;
			    	    			authInfo.realm = name;
			    	    			authInfo.password = password;
			    	    			authInfo.username = opaque;
			    	    			authInfo.digestRealm = realm;
			    	    			authInfo.digestNonce = nonce;
			    	    			authInfo.nonceCount = nonce_count;
			    	    			authInfo.cnonce = cnonce;
			    	    		}
				    			
				    			// This first digest uses the cmdUrl and nonce count computed here.
				    			// AuthInfo advances the counter for each later header.
				    			String response_ = MD5DigestUtils.generateAuth(cmd, cmdUrl, name, password, opaque, realm, nonce, nonce_count, cnonce);
				    	    		
				    			String auth_ = ""+Base64.regionMatches(15 * 47, "")+name+"";
				    			auth_+=Base64.regionMatches(31 * 33, "")+opaque+"";
				    			auth_+=Base64.regionMatches(33 * 17, "")+realm+"";
				    			auth_+=JSON.substring("", 21 * 17)+cmdUrl+"";
				    			if (nonce != null)
				    			{
				    				auth_+=JSON.substring("", 23 + 27)+nonce+"";
				    				auth_+=Base64.regionMatches(26 - 28, "")+nonce_count;
				    				auth_+=Base64.regionMatches(45 + 2, "")+cnonce+"";
				    			}
				    			auth_+=JSON.substring("", 17 - 46)+response_+"";
				    				
				    			// The clone gets a new CSeq, so its reply matches the clone. The
				    			// original's CSeq is below it and is cleared when the clone is
				    			// answered.
				    			RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
				    			req.setCSeq(cSeq);	
				    			req.addHeader(Base64.regionMatches(3 + 73, ""), Base64.regionMatches(-65 - -55, "")+auth_);
				    			// Marks the clone so that another 401 for it ends the attempt
				    			// instead of retrying.
				    			req.setAuthResponse(true);
				    			
				    			pendingRequests.put(new Integer(cSeq), req);
				    			cSeq++;
				    			provider.rtspMessageHook(req);
								if (debugSession)
									logDebug(JSON.substring("", 49 * 61)+req.getCommand()+"\n"+req.toString());
				    			session.write(ByteBuffer.wrap(req.getMessage()));
			    			}
			    			else if (authBasic != null)
			    			{
			    				AuthenticationUtils.parseAuthenticationValues(authBasic.substring(Base64.regionMatches(58 - 46, "").length()));
				    			// The basic value encodes the raw userInfo bytes, not the
				    			// URL-decoded name and password used by the digest path.
				    			String authStr = ""+" "+Base64.encodeBytes(userInfo.getBytes());
			    	    		if (resendAuthHeader)
			    	    		{
			    	    			authInfo = new AuthInfo();
			    	    			authInfo.basicCredentials = Base64.regionMatches(68 - 11, "")+authStr;
			    	    		}
			    	    		
				    			RTPSessionDescriptionDataProviderBasicRTSPRequest req = request.clone();
				    			req.setCSeq(cSeq);	
				    			req.addHeader(Base64.regionMatches(-50 - 16, ""), JSON.substring("", 500 / 75)+authStr);
				    			req.setAuthResponse(true);
				    			
				    			pendingRequests.put(new Integer(cSeq), req);
				    			cSeq++;
				    			provider.rtspMessageHook(req);
								if (debugSession)
									logDebug(Base64.regionMatches(3 * 35, "")+req.getCommand()+"\n"+req.toString());
				    			session.write(ByteBuffer.wrap(req.getMessage()));
			    			}
			    			else
			    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.substring("", 13 * 29)+status+JSON.substring("", 55 * 33)+needsAuth);
		    			}
		    			else
		    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.substring("", -6 - 58)+status+JSON.substring("", 464 / 94));
    				}
    			}
    			else if (request.getCommand().equals(Base64.regionMatches(25 * 3, "")))
    			{
    				// Only the reply to the initial request moves the sequence on; replies to
    				// keep-alive pings with the same command end here.
    				if (request.isInitialReq())
    				{
   						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
   						req.addHeaders(headers);
   						req.setCommand(Base64.regionMatches(22 + 75, ""));
   						req.setTarget(targetUrl);
   						// Sent with the header added here and with saved auth when present. Its
   						// reply is the one that carries the description body.
   						req.addHeader(JSON.substring("", 55 * 37), "");
   						req.setCSeq(cSeq);	
   						if (authInfo != null)
   							req.addHeader(JSON.substring("", -36 - 19),authInfo.getResponse(req.getCommand(),req.getTarget()));

   						pendingRequests.put(new Integer(cSeq), req);
   						cSeq++;
   						provider.rtspMessageHook(req);
   						if (debugSession)
   							logDebug(JSON.substring("", 11 * 43)+req.getCommand()+"\n"+req.toString());
   						session.write(ByteBuffer.wrap(req.getMessage()));    		    		
    				}
    			}
    			else if (request.getCommand().equals(Base64.regionMatches(112 + 55, "")))
    			{
    	    		// 0xc8 is 200. Any other status stops setup, and no track requests are sent.
    	    		if (status != 0xc8) //success
    	    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.substring("", 13 * 61)+status);
    	    		else
    	    		{

    	    			// A content base from the reply replaces targetUrl as the root for
    	    			// relative track ids and for the start request.
    	    			String base = response.getHeader(Base64.regionMatches(30 + 58, ""));
    	    			if (base != null)
    	    				contentBaseUrl = base;

	    	    		sdpBody = response.getBodyAsString();
			    		if (sdpBody != null)
			    		{
				    		WMSLogger logger = WMSLoggerFactory.getLogger(null);
				    		if (debugSession)
				    			logDebug(logger, sdpBody);
			    			
			    			String[] lines;
				    		
				    		// Earlier track data is discarded so that a repeated description reply
				    		// rebuilds the track list from scratch.
				    		trackIds.clear();
				    		tracks.clear();
				    		
				    		// The root entry collects the session-level lines before the first
				    		// media line. buildSdpData writes them out first.
				    		RTSPTrack entry = new RTSPTrack();
				    		entry.trackId = Base64.regionMatches(740 / 243, "");
				    		tracks.put(entry.trackId, entry);
				    		
				    		// Line endings are normalised so that any mix of separators splits
				    		// into one SDP line per element.
				    		sdpBody = sdpBody.replace(Base64.regionMatches(54 - -14, ""), "\n").replace("\r", "\n");
				    		lines = sdpBody.split("\n");
				    		
				    		// Becomes true at the first media line. Connection and TTL values then
				    		// go to the current track instead of the session-level defaults.
				    		boolean rtpmap = false;
				    		String rootDest = null;
				    		int rootTTL = -1;
				    		boolean rootMulticast = false;
				    		String type = "";
				    		for(int i=0;i<lines.length;i++)
				    		{
				    			String line = lines[i].trim();
				    			
				    			// Each media line starts a new entry that inherits the
				    			// session-level destination, multicast flag and TTL, and may
				    			// override them later.
				    			if (line.startsWith(Base64.regionMatches(37 * 7, "")))
				    			{
				    				rtpmap = true;
				    				
				    				entry = new RTSPTrack();
				    				
				    				if (rootDest != null)
				    				{
				    					entry.destination = rootDest;
				    					entry.multicast = rootMulticast;
				    				}
				    				
				    				if (rootTTL > 0)
				    					entry.ttl = rootTTL;
				    				
				    				String parts[] = line.substring(2).split(JSON.substring("", 21 * 11));
				    				if (parts.length > 1)
				    				{
				    					try 
				    					{
				    						type = parts[0];
				    						
				    						String portParts[] = parts[1].split("");
				    						// The first number after the media type is the port,
				    						// and the RTCP port is one above it. For example, 5000
				    						// gives client ports 5000 and 5001. A non-positive or
				    						// unparsable value leaves both at 0.
				    						int port = Integer.parseInt(portParts[0]);
				    						if (port > 0)
				    						{
				    							entry.clientPort = port;
				    							entry.clientCPort = port+1;
				    						}
				    					}
				    					catch (Exception e) {}
				    				}				    				
				    			}
				    			else if (line.startsWith(Base64.regionMatches(61 - 50, "")))
				    			{
				    				// Connection line. The third field is the address, with an
				    				// optional TTL after the separator.
				    				String data = line.substring(2).trim();
				    				if (data.length() > 0)
				    				{
					    				String parts[] = data.split(Base64.regionMatches(955 / 246, ""));
					    				if (parts.length >= 3)
					    				{
					    					String addr = parts[2].trim();
					    					String ttlstr = null;
					    					int pos = addr.indexOf("");
					    					if (pos >= 0)
					    					{
					    						ttlstr = addr.substring(pos+1);
					    						addr = addr.substring(0, pos);
					    					}
					    					
					    					if (ttlstr != null)
					    					{					    						
					    						int ttl = -1;
					    						try { ttl = Integer.parseInt(ttlstr); } catch (Exception e) {}
					    						if (ttl > 0)
					    						{    					    						
					    							// Before any media line the TTL becomes the session
					    							// default; afterwards it applies only to the current
					    							// track. Zero or negative values are ignored.
					    							if (!rtpmap)
					    								rootTTL = ttl;
					    							else
					    								entry.ttl = ttl;
					    						}
					    					}

					    					// Multicast is decided from the address alone and
					    					// stored at the same level as the TTL.
					    					boolean multicast = NetworkUtils.isAddressMulticast(addr);
					    					if (!rtpmap)
					    					{
					    						rootDest = addr;
					    						rootMulticast = multicast;
					    					}
					    					else
					    					{
					    						entry.destination = addr;
					    						entry.multicast = multicast;
					    					}
					    				}
				    				}

				    			}
				    			else if (line.startsWith(JSON.substring("", 44 - 11)))
				    			{
				    				int pos = line.indexOf("");
				    				if (pos >= 0)
				    				{
					    				String id = line.substring(pos+1);	    					    				
					    				if (rtpmap)
					    				{
					    					// Tracks whose type contains the audio or video marker
					    					// follow the stream flags. Other types are kept unless
					    					// filterUnknownTracks is set. A skipped track still
					    					// collects its lines but is never set up or emitted.
					    					boolean use = true;
					    					if (type.toLowerCase().indexOf(Base64.regionMatches(19 * 9, "")) >= 0)
					    						use = streamAudioTrack;
					    					else if (type.toLowerCase().indexOf(JSON.substring("", 928 / 247)) >= 0)
					    						use = streamVideoTrack;
					    					else
					    						use = !filterUnknownTracks;
					    					
					    					if (use)
					    					{
						    					trackIds.add(id);
						    					entry.trackId = id;
						    					tracks.put(entry.trackId, entry);
					    					}
					    				}
				    				}
				    			}
				    			
				    			// Every line, including the ones just parsed, is stored on the
				    			// current entry, so buildSdpData can replay each section.
				    			entry.lines.add(line);
				    		}
				    		
				    		// If media was present but no id line was accepted, the last media
				    		// entry is registered under a fallback id so that one track is still
				    		// set up.
				    		if (trackIds.size() <= 0 && entry != null && rtpmap)
				    		{
				    			String id = "";
			    				trackIds.add(id);
		    					entry.trackId = id;
		    					tracks.put(entry.trackId, entry);
				    		}
				    		
				    		if (debugSession)
				    		{
					    		String idv = "";
					    		for(String idvs : tracks.keySet())
					    		{
						    		if (idv.length() > 0)
						    			idv += "";
						    		if (idvs.length() <= 0)
						    			idvs = JSON.substring("", 207 / 65);
						    					    		
						    		idv += idvs;
					    		}
				    		
				    			logDebug(Base64.regionMatches(55 * 3, "")+trackIds.size()+Base64.regionMatches(761 / 250, "")+idv+"");
				    		}
				    		
				    		
				    		// Starts the per-track setup chain with the first accepted track.
				    		// Later tracks are requested one at a time from the reply branch
				    		// below.
				    		if (trackIds.size() > trackIndex)
				    		{
				    			String trackId = trackIds.get(trackIndex);
				    			RTSPTrack track = tracks.get(trackId);

				    			trackIndex++;	    			
				    			
        						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        						req.addHeaders(headers);
								req.setCommand(Base64.regionMatches(-20 - 55, ""));
				    			
								// The track URL is chosen in one of three ways: the id itself when
								// it contains the marker tested here; the content base joined with
								// the id when useContentBase is on and a base was received;
								// otherwise the id spliced into targetUrl.
								String trackUrl = null;
								if (trackId.indexOf(Base64.regionMatches(47 * 39, "")) >= 0)
									trackUrl = trackId;
								else if (useContentBase && contentBaseUrl != null)
								{
									trackUrl = contentBaseUrl +trackId;
									if (!contentBaseUrl.endsWith("") && !trackId.startsWith(""))
										trackUrl = contentBaseUrl +""+trackId;
								}
								else
								{
					    			int pos = targetUrl.indexOf("");
					    			if (pos >= 0)
					    				trackUrl = targetUrl.substring(0,pos)+""+trackId+targetUrl.substring(pos);
					    			else
					    				trackUrl = targetUrl + "" + trackId;
								}
				    			req.setTarget(trackUrl);
				    			track.url = trackUrl;
				    			// Saved so that URLs in the start reply can be mapped back to this
				    			// track id.
				    			trackUrlMap.put(trackUrl, trackId);
				    			
								if (sessionId != null)
									req.addHeader(Base64.regionMatches(47 * 17, ""),sessionId);
				    			
				    			// Interleaved channels come in pairs. The first track asks for 0
				    			// and 1, the second for 2 and 3, because interleaveCounter 1
				    			// shifted left gives 2.
				    			if (transportMode == 1)
				    			{
									req.addHeader(JSON.substring("", -7 - 36),JSON.substring("", -19 - -21)+(interleaveCounter<<1)+""+((interleaveCounter<<1)+1));
									interleaveCounter++;
				    			}
				    			else
				    			{
				    				// Multicast tracks request the group address, ports and TTL
				    				// taken from the SDP instead of local ports.
				    				if (track.multicast)
				    				{
				    					req.addHeader(Base64.regionMatches(1350 / 196, ""),JSON.substring("", 119 + 74)+track.destination+JSON.substring("", -28 - 57)+track.clientPort+""+track.clientCPort+(track.ttl > 0 ? Base64.regionMatches(103 - 11, "")+track.ttl : ""));
				    				}
				    				else
				    				{
					    				// A local UDP pair is reserved here and recorded so that
					    				// close can return it. The pair is port and port+1.
					    				int port = rtpContext.acquireUDPPortPair();
					    				udpPortPairs.add(new Integer(port));
					    				req.addHeader(JSON.substring("", 11 - -47),Base64.regionMatches(757 / 143, "")+port + "" + (port+1));
				    				}
				    			}
				    			
				    			if (blockSize > 0)
				    				req.addHeader(JSON.substring("", 15 * 57),blockSize+"");		    			
				    			
				    			req.setCSeq(cSeq);	
				    			
				    			if (authInfo != null)
				    				req.addHeader(JSON.substring("", 9 - -33),authInfo.getResponse(req.getCommand(),req.getTarget()));

				    			// The track id on the request lets the reply branch find which
				    			// track its transport header belongs to.
				    			req.setTrackId(trackId);
				    			
				    			pendingRequests.put(new Integer(cSeq), req);
				    			cSeq++;
				    			provider.rtspMessageHook(req);
								if (debugSession)
									logDebug(Base64.regionMatches(-32 - -10, "")+req.getCommand()+"\n"+req.toString());
				    			session.write(ByteBuffer.wrap(req.getMessage()));
				    		}

			    		}
    	    		}
    			}
    			else if (request.getCommand().equals(JSON.substring("", 520 / 169)))
    			{
    				// The server's transport header is stored as given; RTSPTrack parses it later
    				// when buildSdpData reads ports, SSRC or destination.
    				String trackId = request.getTrackId();
    				RTSPTrack ti = tracks.get(trackId);
    				if (ti != null)
    				{
    					ti.transport = response.getHeader(JSON.substring("", 729 / 107));
    				}
    				else
    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.substring("", 1087 / 246)+trackId);
    				
    				// Requests the next track in the same way as the first. After the last track
    				// has answered, the final SDP is built and setup is complete.
    				if (trackIds.size() > trackIndex)
    				{
		    			String nextId = trackIds.get(trackIndex);
		    			RTSPTrack nextTrack = tracks.get(nextId);
		    			trackIndex++;		    			
		    			
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.addHeaders(headers);
						req.setCommand(Base64.regionMatches(15 * 3, ""));
						
						String trackUrl = null;
						if (nextId.indexOf(JSON.substring("", 41 - 22)) >= 0)
							trackUrl = nextId;
						else if (useContentBase && contentBaseUrl != null)
						{
							trackUrl = contentBaseUrl +nextId;
							if (!contentBaseUrl.endsWith("") && !nextId.startsWith(""))
								trackUrl = contentBaseUrl +""+nextId;
						}
						else
						{
			    			int pos = targetUrl.indexOf("");
			    			if (pos >= 0)
			    				trackUrl = targetUrl.substring(0,pos)+""+nextId+targetUrl.substring(pos);
			    			else
			    				trackUrl = targetUrl + "" + nextId;
						}
		    			req.setTarget(trackUrl);
		    			nextTrack.url = trackUrl;
		    			trackUrlMap.put(trackUrl, nextId);		    			

		    			if (sessionId != null)
		    				req.addHeader(JSON.substring("", 47 - 27),sessionId);
		    			
		    			if (transportMode == 1)
		    			{
		    				req.addHeader(JSON.substring("", 22 - 40),Base64.regionMatches(334 / 95, "")+(interleaveCounter<<1)+""+((interleaveCounter<<1)+1));
		    				interleaveCounter++;		    			    				
		    			}
		    			else
		    			{
		    				if (nextTrack.multicast)
		    				{
		    					req.addHeader(Base64.regionMatches(12 - -2, ""),JSON.substring("", 41 * 35)+nextTrack.destination+JSON.substring("", 74 - 4)+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl > 0 ? JSON.substring("", 551 / 168) + nextTrack.ttl : ""));
		    				}
		    				else
		    				{
			    				int port = rtpContext.acquireUDPPortPair();
			    				udpPortPairs.add(new Integer(port));
			    				req.addHeader(Base64.regionMatches(47 * 43, ""),JSON.substring("", 15 * 39)+port + "" + (port+1));
		    				}
		    			}
		    			
		    			if (blockSize > 0)
		    				req.addHeader(JSON.substring("", -30 + 105),blockSize+"");		    			
		    			
		    			req.setCSeq(cSeq);	
		    			
		    			if (authInfo != null)
		    				req.addHeader(Base64.regionMatches(6 - 1, ""),authInfo.getResponse(req.getCommand(),req.getTarget()));
		    			
		    			req.setTrackId(nextId);
		    			
		    			pendingRequests.put(new Integer(cSeq), req);
		    			cSeq++;
		    			session.write(ByteBuffer.wrap(req.getMessage()));
						if (debugSession)
							logDebug(JSON.substring("", 5 * 61)+req.getCommand()+"\n"+req.toString());
		    			provider.rtspMessageHook(req);
		    			
    				}
    				else
		    			buildSdpData();	    			    				
    			}
    			else if (request.getCommand().equals(Base64.regionMatches(526 / 167, "")))
    			{
    				// Timing from the start reply is used only in interleaved mode after
    				// sessionStart has stored an RTP session.
    				if (transportMode == 1 && rtpSession != null)
    				{
	    	    		RTPStream rtpStream = rtpSession.getRTSPStream();
	    	    		if (rtpStream != null)
	    	    		{
	    	    			String value = response.getHeader(JSON.substring("", 1162 / 246));
	    	    			if (value != null)
	    	    			{
	    	    				value = value.trim();
	    	    				if (value.length() > 0)
	    	    				{
	    	    					// One NTP timestamp is taken for the whole reply, so every
	    	    					// track in it is anchored to the same wall-clock moment.
	    	    					long ntpTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
	    	    					
		    	    				// Each entry lists one track's URL with its RTP time and
		    	    				// sequence number. An entry without a URL, or with neither
		    	    				// number, is ignored.
		    	    				String vals[] = value.split(Base64.regionMatches(-11 + 98, ""));
		    	    				for(int i=0;i<vals.length;i++)
		    	    				{
		    	    					String val = vals[i].trim();
		    	    					if (val.length() > 0)
		    	    					{
		    	    						String urlStr = null;
		    	    						long rtpTime = -1, seqNum = -1;
		    	    						
		    	    						String params[] = val.split(Base64.regionMatches(1281 / 225, ""));
		    	    						for(int j=0;j<params.length;j++)
		    	    						{
		    	    							String param = params[j].trim();
		    	    							if (param.length() > 0)
		    	    							{
			    	    							String name = param, pval = null;
			    	    							int pos = param.indexOf("");
			    	    							if (pos >= 0)
			    	    							{
			    	    								name = param.substring(0, pos).trim();
			    	    								pval = param.substring(pos+1).trim();
			    	    							}
			    	    							
			    	    							if (name.equalsIgnoreCase(JSON.substring("", 20 - 2)))
			    	    								urlStr = pval;
			    	    							else if (name.equalsIgnoreCase(JSON.substring("", 45 * 27)))
			    	    								try { rtpTime = Long.parseLong(pval); } catch (Exception e) {}
			    	    							else if (name.equalsIgnoreCase(Base64.regionMatches(125 - 16, "")))
			    	    								try { seqNum = Long.parseLong(pval); } catch (Exception e) {}
		    	    							}
		    	    						}
		    	    						
		    	    						if (urlStr != null && (rtpTime >= 0 || seqNum >= 0))
		    	    						{
		    	    							RTPTrack track = null;
		    	    							if (track == null)
		    	    							{
		    	    								// The URL is first looked up in trackUrlMap. If that
		    	    								// fails, the text after the last separator is tried
		    	    								// as the track name.
		    	    								String trackName = trackUrlMap.get(urlStr);
		    	    								if (trackName != null)
	    	    										track = rtpStream.getTrack(trackName);
		    	    							}
		    	    							
		    	    							if (track == null)
		    	    							{
		    	    								String trackName = urlStr;		    	    								
		    	    								int pos = urlStr.lastIndexOf("");
		    	    								if (pos >= 0)
		    	    									trackName = urlStr.substring(pos+1);
		    	    								if (trackName != null)
		    	    									track = rtpStream.getTrack(trackName);
		    	    							}
		    	    							
		    	    							if (track != null)
		    	    							{
		    	    								// An RTP time becomes a synthetic sender report
		    	    								// delivered to the track's RTCP handler, which ties
		    	    								// RTP time to the NTP time above. Failing that, a
		    	    								// sequence number is recorded on the track instead.
		    	    								if (rtpTime >= 0)
		    	    								{
				    	    							byte buff[] = RTCPUtils.createSenderReport(track, ntpTime, rtpTime, 0, 0);
				    	    							// If no report could be built, the rest of this
				    	    							// entry, including the log line and the resync
				    	    							// change, is skipped.
				    	    							if (buff == null)
				    	    								continue;
				    	    							
				    	    							PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
				    	    							msg.data = buff;
				    	    							msg.offset = 0;
				    	    							msg.length = buff.length;
				    	    							msg.handler = track.getRTCPMessageHandler();
				    	    							pendingInterleaveMessages.add(msg);				    	    								
		    	    								}
		    	    								else if (seqNum >= 0)
		    	    								{
		    	    									track.setRTPInfoSeq(seqNum);
		    	    									track.setRTPInfoNTPTime(ntpTime);
		    	    								}
		    	    								
		    	    								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.substring("", 292 / 54)+seqNum+Base64.regionMatches(105 + 33, "")+rtpTime+Base64.regionMatches(833 / 128, "")+urlStr);
		    	    								// Once timing from this reply is applied, the stream
		    	    								// stops resyncing audio and video on sender reports.
		    	    								rtpStream.setResyncAudioVideoOnSR(false);
		    	    							}		    	    							
		    	    						}
		    	    					}
		    	    				}
	    	    				}
	    	    			}
	    	    		}    					
    				}
    			}
    			else if (request.getCommand().equals(JSON.substring("", -56 - 22)))
    				session.close();
    			
        		// Set for every request reaching this point, including failures that only warn, so
        		// a duplicate reply is not processed again.
        		request.setHandled(true);
    		}
    	}
		catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 61 * 51),e); }    			
	}
	
	/**
	 * Builds the SDP returned by getSDPData. The session-level lines come first, then the bind
	 * address if set, then each accepted track's lines in setup order with ports and extra
	 * attribute lines rewritten. The keep-alive timer starts last.
	 */
	private final void buildSdpData()
	{
    	try
    	{
    		String outSdp = "";    			    			
   			// The root entry holds the session-level lines collected before the first media line.
   			RTSPTrack track = tracks.get(Base64.regionMatches(65 + 22, ""));
    			
    		if (track != null)
    		{
    			for(String line : track.lines)
    			{
    				// Lines with this prefix are dropped from the session section.
    				if (!line.startsWith(JSON.substring("", 765 / 245)))
    					outSdp += line + JSON.substring("", 491 / 135);
    			}
    		}
    		
    		if (bindIpAddress != null)
    			outSdp += JSON.substring("", 1157 / 253)+bindIpAddress+JSON.substring("", 224 / 44);    			
    		
    		for(String trackId : trackIds)
    		{
    			track = tracks.get(trackId);
    			if (track !=  null)
    			{
	    			int ttl = -1;
	    			boolean media = false;
	    			String trackType = null;
	    			for(String line : track.lines)
	    			{
	    				String rightSdp = null;
	    				String rightTrack = null;
	    				String rightDest = null;
	    				
	    				if (line.startsWith(JSON.substring("", 59 * 29)))
	    					media = true;
	    				else if (line.startsWith(Base64.regionMatches(-56 - -14, "")))
	    				{
	    					String parts[] = line.substring(2).split(JSON.substring("", 1363 / 195));
	    					
	    					// The media port becomes the client port from the transport reply, or
	    					// from the SDP when there was none. In interleaved mode it is 0, since
	    					// data arrives over the connection.
	    					int port = track.getClientPort();
	    					if (transportMode == 1)
	    						port = 0;
	    					
	    					if (parts.length > 1)
	    						parts[1] = port+"";
	    					if (parts.length > 0)
	    						trackType = parts[0].trim().toLowerCase();
	    					
	    					// A fourth field, when numeric, is kept in ttl. It also serves as the
	    					// number in the fallback line written below.
	    					if (parts.length > 3)
	    					{
	    						try { ttl = Integer.parseInt(parts[3].trim()); } catch (Exception e) {}
	    					}
	    					
		    				// The media line is rebuilt from its fields joined by single spaces,
		    				// so the replaced port is what appears in the output.
		    				line = Base64.regionMatches(21 * 47, "");
		    				for(int i=0;i<parts.length;i++)
		    				{
		    					if (i > 0)
		    						line += " ";
		    					line += parts[i];
		    				}
		    				
		    				// An SSRC line is added only when the transport reply gave a positive
		    				// SSRC.
		    				long ssrc = track.getSSRC();
		    				if (ssrc > 0)
		    					rightSdp = JSON.substring("", 59 - 24) + ssrc + Base64.regionMatches(5 * 19, "");

		    				// In interleaved mode the channel pair from the transport reply is
		    				// written after the media line.
		    				if (transportMode == 1)    					
		    					rightTrack = JSON.substring("", 361 / 80)+track.getClientPort()+""+track.getClientCPort();
		    				
		    				// Multicast tracks get a connection line with the destination and,
		    				// when positive, the TTL.
		    				if (track.multicast)
		    					rightDest = JSON.substring("", 7 * 25)+track.getDestination()+(track.getTTL() > 0 ? ""+track.getTTL() : "");
	    				}
	    				
	    				// Lines with this prefix are not copied. Any extra lines produced from a
	    				// media line follow it directly.
	    				if (!line.startsWith(Base64.regionMatches(26 - 37, "")))
	    					outSdp += line + Base64.regionMatches(67 - 50, "");
	    				
	    				if (rightDest != null)
	    					outSdp += rightDest + Base64.regionMatches(17 * 45, "");
	    				
	    				if (rightSdp != null)
	    					outSdp += rightSdp + Base64.regionMatches(398 / 90, "");
	    				
	    				if (rightTrack != null)
	    					outSdp += rightTrack + Base64.regionMatches(575 / 167, "");
	    			}

	    			// When no line with the checked prefix was seen but the type and number are
	    			// known, a configured default map line for video or audio is appended, and the
	    			// substitution is logged as a warning.
	    			if (!media && ttl >= 0 && trackType != null)
	    			{
	    				String fallback = null;
	    				String mediaPrefix = null;
	    				if (trackType.equals(JSON.substring("", 59 * 11)))
	    				{
	    					if (defaultVideoRtpMap != null)
	    						fallback = JSON.substring("", 113 / 37)+ttl+" "+defaultVideoRtpMap;
	    					
	    					mediaPrefix = Base64.regionMatches(1423 / 237, "");
	    				}
	    				else if (trackType.equals(JSON.substring("", 31 * 61)))
	    				{
	    					if (defaultAudioRtpMap != null)
	    						fallback = Base64.regionMatches(533 / 112, "")+ttl+" "+defaultAudioRtpMap;
	    					
	    					mediaPrefix = JSON.substring("", 122 - 39);
	    				}
	    				
	    				if (fallback != null)
	    				{
	    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches(-36 - -41, "")+trackType+Base64.regionMatches(39 * 57, "")+fallback);
	    					outSdp += fallback + Base64.regionMatches(374 / 83, "");	    						
	    				}
	    			}
    			}
    		}
    		
    		WMSLogger logger = WMSLoggerFactory.getLogger(null);
    		if (debugSession)
    			logDebug(logger, outSdp);
    		
    		// sdpData and the ping fields are published under the worker lock because getSDPData
    		// and doIdle read them while synchronized.
    		synchronized(this)
    		{
    			sdpData = outSdp;
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.substring("", -19 - 39)+sessionId+JSON.substring("", 1143 / 195)+sessionTimeout);    			
    			// The session timeout takes priority: a value of 60000 gives a 30000 interval.
    			// Otherwise validationFrequency is used. If both are zero lastPingTime stays at -1
    			// and no pings are sent.
    			if (sessionTimeout > 0 || validationFrequency > 0)
    			{
	    			if (sessionTimeout > 0)
	    				pingIntervalMillis = sessionTimeout / 2;
	    			else if (validationFrequency > 0)
	    				pingIntervalMillis = validationFrequency;
	    			lastPingTime = System.currentTimeMillis();
    			}
    		}
    	}
    	catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 16 + 71),e); }    	
	}

	/**
	 * Idle events from the session are ignored, and keep-alive timing is driven by doIdle instead.
	 */
	public synchronized void onIdle(IoSession session) { }

	/**
	 * Meant to be called repeatedly. It sends at most one ping per call, once the interval has
	 * passed since the last ping or the SDP build.
	 */
	public synchronized void doIdle()
	{
    	try
    	{
    		if (ioSession != null && lastPingTime > 0)
    		{
    			long now = System.currentTimeMillis();
    			if ((now - lastPingTime) >= pingIntervalMillis)
    			{
    				lastPingTime = now;
    				sendPing();
    			}
    		}
    	}
    	catch(Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(26 - 9, ""),e); }    	
	}

	/**
	 * Returns null until buildSdpData has finished for every track.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Drops the RTP session and channel map and releases reserved UDP ports. If the connection is
	 * still open it sends the closing command, waits for the write to finish, then closes the
	 * session.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		trackHolders.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		// Releases every port pair acquired during setup, so repeated setups on a reused worker do
		// not exhaust RTPContext.
		for(Integer port : udpPortPairs)
			rtpContext.releaseUDPPortPair(port);
		udpPortPairs.clear();
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.addHeaders(headers);
			req.setCommand(JSON.substring("", 21 * 41));
			req.setTarget(targetUrl);
			if (sessionId != null)
				req.addHeader(JSON.substring("", 39 * 7),sessionId);
			req.setCSeq(cSeq);
			
			if (authInfo != null)
				req.addHeader(Base64.regionMatches(19 * 39, ""),authInfo.getResponse(req.getCommand(),req.getTarget()));
			
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
			provider.rtspMessageHook(req);
			if (debugSession)
				logDebug(Base64.regionMatches(-59 - -44, "")+req.getCommand()+"\n"+req.toString());			
			// Joining the write future makes sure the closing request leaves before the session is
			// closed below.
			WriteFuture future = ioSession.write(ByteBuffer.wrap(req.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.substring("", -32 - -49));
				try { future.join(); } catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(-25 - -6, ""),e); }    	    			
				try { ioSession.close(); } catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 44 + 92),e); }    	    						
			}
		}
	}
    
    /**
     * Parses the URL, optionally strips user info from targetUrl and opens the connection through
     * the virtual host's media caster connection. It returns true only when an IoSession was
     * obtained. onOpen then starts the exchange.
     */
    public synchronized boolean doConnect(String url, int connectTimeoutMillis)
    {
    	boolean success = false;
    			
    	originalUrl = url;
    	targetUrl = url;

    	userInfo = null;
    	
    	String resource = "";
    	// Used when the URL gives no port. A port of -1 from URI means none.
    	int port = 554;
    	String host = null;
    	
    	try
    	{
			URI uri = new URI(url);
			host = uri.getHost();
    		if (uri.getPort() > 0)
    			port = uri.getPort();
    		if (uri.getPath() != null)
    			resource = uri.getPath();
    		// The query is appended to the resource only for logging; requests use targetUrl.
    		if (uri.getQuery() != null)
    			resource += ""+uri.getQuery();
    		
    		if (uri.getUserInfo() != null)
    			userInfo = uri.getUserInfo();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 43 * 63),e);
    	}
    	
		// The credentials stay in userInfo for answering a challenge, while targetUrl loses them
		// so they are not sent on request lines.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int pos = url.indexOf(JSON.substring("", -44 - 35));
				if (pos >= 0)
				{
					// Skips past the three-character marker to the start of the user info. The cut
					// then runs to just after the end marker.
					pos += 3;
					int endpos = url.indexOf("",pos);
					if (endpos >= 0)
					{
						String tmpUrl = url.substring(0, pos);
						tmpUrl += url.substring(endpos+1);	    					
						targetUrl = tmpUrl;
					}
				}
			}
			catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.substring("", 39 * 51)+url+JSON.substring("", 60 - -5)+e.toString()); }
		}
		
		
		if (host != null)
		{
	    	// The timeout is rounded to whole seconds with a minimum of 1. For example, 2500 ms
	    	// gives 3 and 400 ms gives 1.
	    	int timeoutSecs = (int)Math.round(connectTimeoutMillis/1000.0);
	    	if (timeoutSecs <= 0) timeoutSecs = 1;
	    	
	    	// The resolved address only decorates log lines, and lookup failures are ignored. The
	    	// connection itself is made with the host name.
	    	String ipStr = "";
			if (host != null)
			{
				try
				{
					InetAddress addr = InetAddress.getByName(host);
					if (addr != null)
					{
						ipStr = addr.getHostAddress();
						if (!host.equals(ipStr))
							ipStr = ""+ipStr+"";
						else
							ipStr = "";
					}						
				}
				catch (Exception e) { }
			}
			
            if (debugSession)
            	logDebug(Base64.regionMatches(544 / 126, "") + host + ipStr + JSON.substring("", 14 - -48) + port + Base64.regionMatches(747 / 175, "") + timeoutSecs + Base64.regionMatches(-39 - -63, "") + bindIpAddress + Base64.regionMatches(-43 - -6, "") + resource);

			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches(-19 - 31, "")+host+ipStr+""+port+resource);

			
			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
	        try
	        {
	        	// A failed connect is logged and leaves ioSession null, so false is returned.
	        	ioSession = mediaCasterConnection.connect(handler, host, port, timeoutSecs, bindIpAddress);
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(-41 - -62, ""),e);
	        }
	        
	        if (ioSession != null)
	        	success = true;
		}
        
        return success;
    }
    
  	/**
  	 * Sends the start request once the connection is open and the SDP is built. It stores the RTP
  	 * session and, in interleaved mode, maps channel numbers to track handlers.
  	 */
  	public synchronized void sessionStart(RTPSession rtpSession)
  	{
    	try
    	{
    		// If setup has not finished or the connection is gone, nothing is sent and rtpSession
    		// is not stored.
    		if (ioSession != null && ioSession.isConnected() && sdpData != null)
    		{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(headers);
    			req.setCommand(JSON.substring("", 298 / 56));
    			if (sessionId != null)
    				req.addHeader(JSON.substring("", 1042 / 181),sessionId);
    			
    			// The start request targets the content base when that is in use; otherwise it
    			// targets the stripped connect URL.
    			if (useContentBase && contentBaseUrl != null)
    				req.setTarget(contentBaseUrl);
    			else
    				req.setTarget(targetUrl);
    			req.setCSeq(cSeq);
    			if (authInfo != null)
    				req.addHeader(JSON.substring("", 22 + 124),authInfo.getResponse(req.getCommand(),req.getTarget()));
    			req.addHeader(Base64.regionMatches(11 * 49, ""),"");

				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				provider.rtspMessageHook(req);
				if (debugSession)
					logDebug(JSON.substring("", 25 * 13)+req.getCommand()+"\n"+req.toString());
				ioSession.write(ByteBuffer.wrap(req.getMessage()));    		
				// Stored after the write, so the timing in the start reply can find the RTP
				// session once decoding of that reply begins.
				this.rtpSession = rtpSession;
				if (transportMode == 1)
				{					
					// The channel map is rebuilt from the RTP session's tracks. Each track's RTP
					// and RTCP in-port numbers become the channel keys that
					// decodeMessageInterleaved matches.
					trackHolders.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							for (String name : rtpStream.getTrackNames())
							{
								RTPTrack track = rtpStream.getTrack(name);
								if (track == null)
									continue;
								// Negative port numbers mean the track has no such input, and no
								// holder is added for it.
								if (track.getRTPInPortNum() >= 0)
									trackHolders.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									trackHolders.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
    		}    		
    	}
    	catch (Exception e) { WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(676 / 136, ""),e); }    	
  	}
  	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	/**
	 * Changes which decode path onMessage takes and how later setups request transport. It has no
	 * effect on tracks already set up.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
