/*
 * Pulls a live RTP stream into the server by asking a pluggable provider for session description
 * data and building an RTP session and stream from it. connect() marks the caster connected and
 * hands a Reconnector to the virtual host's thread pool, which sleeps, asks the provider for a
 * description and calls openRTPSession until a session exists or the caster is disconnected.
 * doWatchdog checks on each call whether the newest play packet's sequence still advances and,
 * once it has been stalled longer than streamTimeout, calls forceReset to close the session and
 * schedule another reconnect. The inherited lock guards connection and session state, while
 * reconnectLock guards the reconnectPending and watchdogRunning flags so that at most one
 * Reconnector is queued and it never connects while the watchdog is working.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class logClass = RTPMediaCaster.class;
	
	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";
	/**
	 * Integer transport modes; transportMode starts as UDP and init replaces it with the
	 * application instance's configured mode.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Passed to the provider with every description request; a disconnect the provider reports
	 * resets the caster only while it is still connected, so a caster closed by disconnect() is
	 * not restarted.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connected)
					forceReset();
			}
		}
	}
	
	class Reconnector implements Runnable 
	{
		private RTPMediaCaster caster = null;
        
		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}
		public void run() 
		{
	    	int currentConnectCount;
	    	synchronized(lock)
	    	{
	     		// Counted under lock so each Reconnector run logs a distinct attempt number at
	     		// start and end.
	     		reconnectCount++;
	    		currentConnectCount = reconnectCount;
	    	}
	    	
	    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(-7 - -8, "") + caster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.substring("", 1071 / 202) + currentConnectCount);
	    	
			try
			{
		    	int senddescribecount = 0;
		    	
				// Timecodes are reset once per run, before the first attempt, and the stream is
				// marked not running until a session opens.
				resetStreamTimecodes();
				synchronized(lock)
				{
					setStreamRunning(false);
				}
		    	
				while(true)
				{
					// wait to reconnect
                    long connectLastAttempt = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(connectLastAttempt);
					// Floors the delay at 100 ms so the loop never spins; for example a computed
					// delay of 0 still sleeps 100 ms.
					reconnectDelay = Math.max(reconnectDelay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(37 - -62, "") + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					// wait for watchdog processing to finish
					synchronized(reconnectLock)
					{
						// While a watchdog pass is in progress, the loop sleeps again rather than
						// opening a session alongside a watchdog reset.
						if (watchdogRunning)
							continue;
					}
					
			    	boolean isValidSource = getMediaCasterStreamItem().isValid();

			    	// The attempt time is taken after the sleep so it marks the real try; on
			    	// success the same value is stored as the last success time.
			    	connectLastAttempt = System.currentTimeMillis();
			    	setConnectLastAttempt(connectLastAttempt);
			    	resetStreamTimeout();
			    	
					// Leaving the loop for a disconnected caster or an invalid source clears
					// reconnectPending, so a later connect or forceReset can schedule a new run.
					synchronized(lock)
					{
				    	// check for connected or canceled
				    	if (caster == null || !connected || !isValidSource)
				    	{
				    		// allow a later reconnect attempt
				    		synchronized(reconnectLock)
				    		{
				    			reconnectPending = false;
				    		}
				    		break;
				    	}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);
				    	
		        		// attempt open and describe
						try
						{
							// senddescribecount is passed as the attempt number; it starts at 0
							// and grows on every pass, failed or not.
							RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, senddescribecount);
							
							if (sessionDescriptionData.isValid())
							{
								openRTPSession(sessionDescriptionData);				
							}
						}
						catch(Exception e)
						{
			                WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(7 * 19, ""), JSON.substring("", 893 / 135), getContextStr(), e.toString()), e);
						}
		                // Counting after the try block means an attempt that threw still advances
		                // the number the provider sees next time.
		                senddescribecount++;
		                
		                // check for failure
		                if (session == null)
		                {
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
		                }
		                else
		                {
		                	// record the successful connect
		                	setConnectLastSuccess(connectLastAttempt);
		                	
		            		// allow reconnect attempt
		            		synchronized(reconnectLock)
		            		{
		            			// Clearing the flag before leaving lets a later forceReset start a
		            			// fresh Reconnector.
		            			reconnectPending = false;
		            		}

							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
		            		
		        			// Re-enables the port conflict warnings in openRTPSession for any
		        			// later failed attempt.
		        			portsUsable = true;
		                	break;
		                }
		                
		                
					}
				}		
				
			}
			catch (Exception e) 
			{
				// An exception escaping the loop, such as an interrupt during sleep, ends this
				// run; clearing the flag keeps the caster able to reconnect later.
				synchronized(reconnectLock)
				{
					reconnectPending = false;
				}
			   WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 37 * 25), JSON.substring("", 57 + 28), getContextStr(), e.toString()), e);
			}
	    	
	    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(47 * 7, "") + caster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.substring("", 702 / 176) + currentConnectCount);
		}
	}	
	
	/**
	 * True from scheduleReconnect until the Reconnector leaves its loop; while true, further
	 * schedule requests are ignored and doWatchdog skips its checks.
	 */
	private boolean reconnectPending = false;
	/**
	 * Set only around doWatchdogInternal; the Reconnector waits while it is true.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector and the session handler act only
	 * while it is true.
	 */
	private boolean connected = false;
	/**
	 * Assigned only at the end of a fully successful openRTPSession, so null after an attempt
	 * means the attempt failed.
	 */
	private RTPSession session = null;
	private IRTPSessionDescriptionDataProvider sessionDescriptionDataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Class name of the provider, overridable through a media caster property and loaded
	 * reflectively in createProvider.
	 */
	private String providerClassName = JSON.substring("", 3 * 25);
	/**
	 * Cleared after a port conflict so repeated failed attempts don't repeat the warnings; set
	 * again on a successful connect.
	 */
	private boolean portsUsable = true;
	
	private int reconnectCount = 0;
	
	private int transportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.substring("", 899 / 240) + hashCode() + "");
	}

	/**
	 * super.init must run first so getProperties and the application instance are available, and
	 * the provider must exist before connect, because the Reconnector's first attempt asks it for
	 * the session description.
	 */
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(streamItem, mediaCasterDef, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(472 / 112, "") + hashCode() + "");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// A property can override streamTimeout; the current value is the default when the
		// property is absent.
		streamTimeout = getProperties().getPropertyInt(Base64.regionMatches(-33 - -62, ""), streamTimeout);
		providerClassName = getProperties().getPropertyStr(Base64.regionMatches(412 / 63, ""), providerClassName);
		
        createProvider();
		   
        this.streamName = streamName;
        connect();
	}

	/**
	 * Instantiates the provider through its no-argument constructor and hands it this caster; any
	 * failure is logged and leaves the provider null.
	 */
	private final void createProvider()
	{
        try
        {
    	    Class providerClass = Class.forName(providerClassName);
     		if (providerClass != null)
     		{
    	   		synchronized(lock)
    	   	    {
    	  	     sessionDescriptionDataProvider = (IRTPSessionDescriptionDataProvider)providerClass.newInstance();
    	  	     sessionDescriptionDataProvider.init(this);
    	   	    }
     		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(31 * 61, ""), Base64.regionMatches(-4 - 61, ""), getContextStr(), providerClassName, e.toString()), e);
        }
	}
	
	/**
	 * Delegates to the provider, passing the attempt number and the disconnect handler; returns
	 * null when no provider was created.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attempt)
	{
		if (sessionDescriptionDataProvider != null)
			return sessionDescriptionDataProvider.getSessionDescriptionData(getAppInstance(), streamName, attempt, sessionHandler, this);
            
		return null;
	}
	
	public void onSessionStart(RTPSession session)
	{
		if (sessionDescriptionDataProvider != null)
			sessionDescriptionDataProvider.sessionStart(session);
	}
	
	/**
	 * Replaces any open session with one built from the description: decode the SDP into a stream,
	 * check ports, register the session, create and start the stream, and publish the session only
	 * once the stream exists.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
			
			
			// Shadows the field on purpose; the field is assigned only once the stream is running,
			// so the check at the end can tell success from failure.
			RTPSession session = null;
			
			String sdp = sessionDescriptionData.getSessionDescriptionData();

			IApplicationInstance appInstance = getAppInstance();

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			String sessionId = sessions.getNextSessionId();
		
			MediaCasterStreamContext streamContext = sessionDescriptionData.getRTPStreamContext();
			if (streamContext != null)
			{
				// Timeout and reconnect wait come from the stream context when one is supplied,
				// falling back to the current values.
				setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
			}

			// Built from application, instance and stream names, this value is an identifier for
			// the stream, not a network address.
			String clientIP = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, clientIP, sdp);
			stream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			boolean streamValid = true;

			// Only when the provider did not negotiate ports does the caster check each track's
			// incoming RTP and RTCP ports with the application instance; a port of 0 or less is
			// not checked.
			if (!sessionDescriptionData.isPortsNegotiated())
			{
				List<String> trackNames = stream.getTrackNames();
	
				// check for stream conflict
				boolean allPortsValid = true;
				for(String name : trackNames) 
				{
					RTPTrack track = stream.getTrack(name);
					if (track == null)
						continue;
	
					int rtpChannelId = track.getRTPInPortNum();
					int rtcpChannelId = track.getRTCPInPortNum();
	
					boolean isRTPInPortNumValid = true;
					boolean isRTCPInPortNumValid = true;
	
					if (rtpChannelId > 0)
						isRTPInPortNumValid = appInstance.isRTPIncomingDatagramPortValid(rtpChannelId);
	
					if (track.isRTCP() && rtcpChannelId > 0)
						isRTCPInPortNumValid = appInstance.isRTPIncomingDatagramPortValid(rtcpChannelId);
	
					if (!isRTPInPortNumValid)
					{
						// Warnings are logged only while portsUsable is true; after the first
						// conflict it turns false, so later attempts fail quietly until a
						// successful connect re-enables them.
						if (portsUsable)
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.substring("", 61 - 11) + clientIP + Base64.regionMatches(9 * 19, "") + rtpChannelId);
						}
						allPortsValid = false;
					}
	
					if (!isRTCPInPortNumValid)
					{
						if (portsUsable)
						{
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.substring("", 330 / 70) + clientIP + Base64.regionMatches(37 * 31, "") + rtcpChannelId);
						}
						allPortsValid = false;
					}
				}
	
				// error loading session
				if (!allPortsValid)
				{
					// don't repeat the port warnings on later attempts
					portsUsable = false;
					streamValid = false;
				}
	
				if (streamValid)
				{
					// Ports are acquired only after every track passed the check, so one
					// conflicting track leaves no port pair reserved.
					for(String name : trackNames) 
					{
						RTPTrack track = stream.getTrack(name);
						if (track == null)
							continue;
		
						int rtpChannelId = track.getRTPInPortNum();
		
						if (rtpChannelId > 0)
							rtpContext.acquireUDPPortPair(rtpChannelId);
		
					}
				}
			}

			if (streamValid)
			{
				session = new RTPSession(sessionId);
				sessions.addSession(session);
				
				stream.setMode(2);
				
				session.addRTSPStream(stream);
				session.setAppInstance(appInstance);
				stream.setAppName(appInstance.getApplication().getName());
				stream.setAppInstanceName(appInstance.getName());
		
				// Splits the caster's stream name into name and extension, using the item's
				// extension as the default; index 0 is the name and index 1 the extension.
				String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String clientStreamName = streamNames[0];
				String clientStreamExt = streamNames[1];
				
				stream.setStreamName(clientStreamName);
				stream.setStreamNameLogging(clientStreamName);
				stream.setStreamExt(clientStreamExt);
		
				stream.setStreamType(mediaCasterDef.getStreamType());
				stream.setCheckSSRC(false);
				stream.setCheckIpAddr(true);
		
				sessions.notifySessionCreate(appInstance, session);
		
				RTPRequestStatus status = new RTPRequestStatus();
		
				stream.announce(status);
		
				// Announce may already have produced the stream; createStream is only called when
				// it did not.
				if (!stream.streamExists())
				{
					stream.createStream(status, appInstance);
				}
		
				if (stream.streamExists())
				{
					// get the stream we created
					IMediaStream clientStream = stream.getStream();
					setStream(clientStream);
		
					List<String> trackNames = stream.getTrackNames();
					// Each track is set up and played before the stream starts recording.
					for(String name : trackNames) 
					{
						RTPTrack track = stream.getTrack(name);
						if (track == null)
							continue;
		
						track.setup(status, null);
						track.play(status, false);
					}
		
					stream.record(status);
					
					// need to make sure metadata is built
					stream.getMetadataPacket();
					
					// The session becomes visible to the rest of the caster only here, after which
					// the provider is told it started.
					this.session = session;
					onSessionStart(session);
				}
			}

			if (this.session == null)
			{
				// On any failure the reserved session id is removed from the virtual host's
				// sessions.
				sessions.removeSession(sessionId);
			}
		}
	}
	
	/**
	 * Collects the names of streams published by live transcoders of the current stream, then,
	 * under lock, stops the provider session, shuts down the RTP session and removes the live
	 * stream packetizers for the source and every collected transcoder stream.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(1302 / 225, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

		// get a list of transcoder streams 
		List<String> liveStreamPacketizerTranscodeStreamNames = null;
		IMediaStream mediaStream = null;
		synchronized(lock)
		{
	        mediaStream = getStream();
		}
        
		if (mediaStream != null)
		{
			Map<String, ILiveStreamTranscoder> transcoderMap = mediaStream.getLiveStreamTranscoders();
			if (transcoderMap != null)
			{
		        for(ILiveStreamTranscoder liveStreamTranscoder : transcoderMap.values())
		        {
		            List<Publisher> transcodenPublisherList = liveStreamTranscoder.getPublishers();
		            
		            if (transcodenPublisherList != null)
		            {
		                Iterator<Publisher> it = transcodenPublisherList.iterator();
		                while(it.hasNext())
		                {
		                    Publisher publisher = it.next();
		                    IMediaStream stream = publisher.getStream();
		                    
		                    if (stream != null)
		                    {
		                        if (liveStreamPacketizerTranscodeStreamNames == null)
		                            liveStreamPacketizerTranscodeStreamNames = new ArrayList<String>();

		                        liveStreamPacketizerTranscodeStreamNames.add(stream.getName());
		                    }
		                }
		            }
		        }
			}
		}
        
		synchronized(lock)
		{
			// The provider is told to stop even when no session is open, so it receives null in
			// that case.
			if (sessionDescriptionDataProvider != null)
				sessionDescriptionDataProvider.sessionStop(session);

			if (session != null)
			{
				
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(session);
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					streamMap.removeLiveStreamPacketizer(stream.getName());
		
			        // cleanup transcoder streams
			        if (liveStreamPacketizerTranscodeStreamNames != null)
			        {
			            Iterator<String> it = liveStreamPacketizerTranscodeStreamNames.iterator();
			            while(it.hasNext())
			            {
			                String streamName = it.next();
			                streamMap.removeLiveStreamPacketizer(streamName);
			            }
			        }
				}

				setStream(null);
			}      
	
			// Clearing the missing time and last sequence makes the watchdog start its stall
			// detection fresh for the next session.
			session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
		
	}
	
	/**
	 * Always returns true; the actual connect happens later on the thread pool.
	 */
	public boolean connect()
	{
		boolean result = true;
		synchronized(lock)
		{
			connected = true;
			scheduleReconnect();
		}
		return result;		
	}
	
	/**
	 * Test-and-set under reconnectLock guarantees one pending Reconnector; duplicate requests
	 * while one is pending do nothing.
	 */
	private final void scheduleReconnect()
	{
		boolean start = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)
			{
				start = true;
				reconnectPending = true;
			}
		}
		if (start)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(1 + 18, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.substring("", 31 * 15));
	}

	/**
	 * Clearing connected first makes a running Reconnector stop at its next pass and keeps the
	 * session handler from resetting the caster.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(909 / 198, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

			connected = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Closes the session and asks for a reconnect; if a Reconnector is already pending, no second
	 * one is started.
	 */
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.substring("", 51 * 25) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.substring("", 17 + 38));
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream only
	 * produces a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
        
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.regionMatches(79 + 43, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches(21 + 18, ""));
			}
		}
	}
	
	/**
	 * The immediate flag is not used; shutdown behaves like disconnect.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.substring("", 39 + 62) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.substring("", 67 + 20) + streamName);

		disconnect();
	}
	
	/**
	 * Skips the check while a reconnect is pending, and brackets the check with watchdogRunning so
	 * the Reconnector waits; returns the inner result, or false when it throws.
	 */
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectPending)
				return false;
			
			watchdogRunning = true;
		}
		
		boolean needsReset = false;
		try
		{
			needsReset = doWatchdogInternal();
		}
		catch (Exception e)
		{
          WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", -31 - -59), JSON.substring("", 30 - 37), getContextStr(), e.toString()), e);
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return needsReset;
	}
	
	/**
	 * streamTimeoutReason records which branch decided: 1 when the timeout is disabled, 6 with no
	 * session, 4 with no stream, 101 when packets are missing or stalled, otherwise 100, and 0
	 * when the provider's idle call reported an update.
	 */
	public boolean doWatchdogInternal()
	{
		boolean updated = false;
		boolean needsReset = false;
		long updateTime = 0;
		int streamTimeoutReason = 0;

		synchronized(lock)
		{
			if (sessionDescriptionDataProvider != null)
				updated = sessionDescriptionDataProvider.doIdle(this);
		}

		if (validateMediaCaster())
		{
			long now = System.currentTimeMillis();
            
        	if (!updated)
        	{
    			if (streamTimeout <= 0)
    			{
    				// don't check for timeout because timeout=0=disabled
    				streamTimeoutReason = 1;
    			}
    			else
    			{
					synchronized(lock)
					{
						if (session == null)
						{
							streamTimeoutReason = 6;
						}
						else
						{
			            	IMediaStream stream = getStream();
			            	if (stream == null)
			            	{
			            		streamTimeoutReason = 4;
			            	}
			            	else
				            {
								streamTimeoutReason = 100;
				            	boolean packetDropDetected = false;
				            	List<AMFPacket> packets = stream.getPlayPackets();
				            	// An empty play packet list counts as a stall, just like an
				            	// unchanged sequence.
				            	if (packets.size() == 0)
				            	{
				            		streamTimeoutReason = 101;
				            		packetDropDetected = true;
				            	}
				            	else
				            	{
					            	// confirm stream seq is moving
				            		AMFPacket lastPacket = packets.get(packets.size()-1);
									long streamSeq = lastPacket.getSeq();
									// Compares the newest packet's sequence with the value seen on
									// the previous watchdog pass.
									if (streamSeq != streamLastSeq)
									{
										streamLastSeq = streamSeq;
									}
									else
									{
										packetDropDetected = true;
									}
				            	}
				            	
				            	if (packetDropDetected)
				            	{
				            		streamTimeoutReason = 101;
									// The first stalled pass only starts the clock; a reset
									// follows once the stall outlasts streamTimeout, for example
									// with a 12000 ms timeout and the stall seen at 1000, a pass
									// at 14000 gives 13000 and resets while a pass at 12000 gives
									// 11000 and does not.
									if (streamMissingTime == -1)
									{
										streamMissingTime = now;
									}
									else
									{
										long waitTime = now - streamMissingTime;
										if (waitTime > streamTimeout)
										{
											needsReset = true;
											updateTime = waitTime;
										}
									}
									
				            	}
				            	else
				            	{
				    				// Any sequence movement clears the stall clock.
				    				streamMissingTime = -1;
				            	}

								if (needsReset)
								{
									// The stream is marked stopped and the timeout restarted even
									// if resetMediaCaster then refuses the reset.
									setStreamRunning(false);
			
									// make sure we reset the timeout
									resetStreamTimeout();
									// make sure we are allowed to reset
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.substring("", 470 / 108) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(77 - 54, "") + streamTimeout + Base64.regionMatches(-8 - -23, "") + updateTime + Base64.regionMatches(18 + 114, "") + streamTimeoutReason);
										setStreamTimeoutLastReset(now);
										forceReset();
									}
								}
								else
								{
									// The stream is marked running only on a pass where the
									// sequence advanced.
									if (!packetDropDetected)
										setStreamRunning(true);
								}
				            }
						}
					}            		
    			}
        	}
                
			// Recorded on every pass that validateMediaCaster accepts, including passes skipped
			// because the provider reported an update.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}

	/**
	 * Transport mode for RTP requests, set from the application instance in init and changeable
	 * through the setter.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	public void setRTPRequestTransportMode(int streamingTransportMode)
	{
		this.transportMode = streamingTransportMode;
	}
}
