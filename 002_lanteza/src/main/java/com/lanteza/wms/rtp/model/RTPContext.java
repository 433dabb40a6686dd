/*
 * Keeps the RTP state for one virtual host: a session registry, a cache of RTPStream objects keyed
 * by stream id, the de-packetizer list, default packetizer descriptors per codec id, and RTSP
 * tunneling sessions keyed by id. UDP port and socket-address calls are passed to the port manager
 * obtained from the Server instance. Packetizer lookups prefer an application's RTP property over
 * the built-in defaults. The stream cache and the tunneling map are guarded by locking on the maps
 * themselves. doWatchdog has to be called repeatedly, because it is the step that shuts down and
 * drops tunneling sessions closed more than 10 seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	
	/**
	 * Guarded by its own monitor. It is keyed by stream id, so caching a second stream with the
	 * same id replaces the first.
	 */
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;	
	/**
	 * Each map is keyed by codec id. The first RTPPacketizerItem argument is 8 for audio, 9 for
	 * video and 0 for stream entries, the same type the getters pass when they build an item from
	 * a property. These maps are not synchronized.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * The map itself is the tunneling lock handed out by getRTSPTunnelingLock, so outside code can
	 * hold it across several of the calls below.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Defaults for audio codec ids 10, 2 and 11. putAudioPacketizerItem can replace them, and
		// an application RTP property overrides them per lookup.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.substring("", 115 + 123)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.substring("", 1192 / 246)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.regionMatches(5 * 19, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.regionMatches(439 / 110, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.regionMatches(211 / 45, "")));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, Base64.regionMatches(39 * 21, "")));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.substring("", 81 + 11)));
	}
	
	public void doWatchdog()
	{
		// The sessions are copied under the lock and shut down outside it, so shutdown() never
		// runs while the map is locked. Each removal takes the lock again on its own.
		List<RTSPTunnelingSession> rtspTunnelingSessionsCopy = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionsCopy = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionsCopy.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (rtspTunnelingSessionsCopy == null)
			return;
		
		// shut down and drop tunneling sessions that were closed more than 10 seconds ago
		long currentTime = System.currentTimeMillis();
		for(RTSPTunnelingSession rtspTunnelingSession : rtspTunnelingSessionsCopy)
		{
			long closeTime = rtspTunnelingSession.getCloseTime();
			// A negative close time means the session is still open.
			if (closeTime < 0)
				continue;
			
			// Example: a session closed at 1000 is reaped at 11001, since 10001 > 10000. At
			// exactly 11000 it waits for the next pass.
			if (currentTime - closeTime > 10000)
			{
				String rtspTunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
				rtspTunnelingSession.shutdown();
				
				synchronized(rtspTunnelingSessions)
				{
					rtspTunnelingSessions.remove(rtspTunnelingSessionId);
				}
			}
		}
	}
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// The property name is a fixed prefix plus the codec name from FLVUtils. A non-null value
		// builds a new type-8 item on every call. Otherwise the default map is used, which yields
		// null for an unknown codec id.
		String propValue = appInstance.getRTPProperties().getPropertyStr(JSON.substring("", -39 - 18) + FLVUtils.audioCodecToString(codecId), null);
		if (propValue != null)
		{
			return new RTPPacketizerItem(8, codecId, propValue);
		}
		
		return audioPacketizerItems.get(new Integer(codecId));
	}
	
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// Same lookup as for audio, with the video codec name and type 9.
		String propValue = appInstance.getRTPProperties().getPropertyStr(JSON.substring("", 19 * 35) + FLVUtils.videoCodecToString(codecId), null);
		if (propValue != null)
		{
			return new RTPPacketizerItem(9, codecId, propValue);
		}
		
		return videoPacketizerItems.get(new Integer(codecId));
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		// Same lookup again, with the stream codec name and type 0.
		String propValue = appInstance.getRTPProperties().getPropertyStr(JSON.substring("", 13 * 51) + FLVUtils.streamCodecToString(codecId), null);
		if (propValue != null)
		{
			return new RTPPacketizerItem(0, codecId, propValue);
		}
		
		return streamPacketizerItems.get(new Integer(codecId));
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost() 
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, not one owned by this context, so holding it serializes
	 * against every user of that manager.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int requestedPort)
	{
		return udpPortManager.acquireUDPPortPair(requestedPort);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streamCache)
		{
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns the removed stream, or null if nothing was cached under that id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		synchronized(streamCache)
		{
			return streamCache.remove(streamId);
		}
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Walks the names in the order the list gives them and returns the first whose instance is
	 * non-null and can handle the track. If several can handle it, the order decides; if none can,
	 * the result is null.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		
		String name = null;
		for(String key : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(key).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				name = key;
				break;
			}
		}
		
		return name;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}
	
	/**
	 * The steps run in order: listeners are notified while the session is still registered and not
	 * yet shut down, then the session is shut down, then it is removed. The disconnect is logged
	 * only if a connect was logged, and the flag is then cleared, so a second call does not log
	 * again. An exception skips the remaining steps and is logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();

		try
		{
			RTPSessions currentSessions = getSessions();
			currentSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			rtpSession.shutdown();
			
			currentSessions.removeSession(rtpSession);
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				// The entry carries status 200 and the session id.
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.regionMatches(16 + 27, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(23 * 17, "") + sessionId + Base64.regionMatches(43 + 90, ""), e);
		}
	}
}
