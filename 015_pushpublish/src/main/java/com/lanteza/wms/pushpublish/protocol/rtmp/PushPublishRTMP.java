/*
 * Pushes a local source stream to a remote RTMP server as a publisher and keeps reconnecting it. A
 * Reconnector task on the vhost thread pool builds a NetConnection wrapped in a
 * PushPublishRTMPNetConnectionSession, connects it and registers it as the current session. Server
 * replies then drive a callback chain: handshake, connect (with optional Akamai login), the
 * optional pre-publish calls, stream creation and the publish call. When the stream status reports
 * the expected code, the stream joins the session's publish list, and PublishHandler.play copies
 * packets from the source stream's play list, rebasing timecodes and adding metadata and codec
 * config. IdleHandler and PingResult check the link, and the shared state (session maps, reconnect
 * flags, counters) is guarded by one lock object.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Fields used here but not declared in this class, such as hostname, port, appInstance, srcStream,
 * srcStreamName, reconnectWaitTime, originalTimecodeThreshold, inetAddr, sendingPerfomance and
 * pushPublishStreamDebug, are inherited from PushPublishBase.
 */
public class PushPublishRTMP extends PushPublishBase
{
	/**
	 * Class handed to WMSLoggerFactory.getLogger for every log line this class and its inner
	 * classes write.
	 */
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";

	static public final String CURRENTFLASHVERSION = "";
	static public final String CURRENTFMLEVERSION = "";
	
	
	/**
	 * Turns on verbose info logging of the protocol steps. setDebugLog forces it to true whenever
	 * pushPublishStreamDebug is set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Despite its name this holds a millisecond timestamp: the time of the last periodic
	 * statistics log in sendPackets. -1 means the 30 second interval has not started.
	 * Reconnector.run sets it back to -1.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * Enables one log line per packet sent or skipped in sendPackets. This can produce a large
	 * volume of output.
	 */
	protected boolean debugPackets = false;

	/**
	 * The three collections index the same session holders. addSession and removeSession update
	 * all three together under lock so that they never disagree. The last element of sessionOrder
	 * is treated as the current session by getLastSession, getNetConnection and isCurrentSession.
	 */
	protected Map<INetConnection,PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection,PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession,PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession,PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();

	/**
	 * Guarded by its own monitor rather than lock. Notifications iterate over a copy made by
	 * getLocalListeners.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	/**
	 * Stream name on the remote server. It is the argument of the publish call and of each
	 * pre-publish and close call, so it must be set before connecting.
	 */
	protected String dstStreamName = null;
	protected String dstApplicationName = JSON.substring("", -1 - -64);
	protected String dstAppInstanceName = JSON.substring("", 63 + 45);

	/**
	 * Single monitor for the session collections, the reconnect flags, the packet counters, the
	 * metadata-wait settings and the close timestamp. Listener callbacks such as the destroy
	 * notification in closeSession run while it is held.
	 */
	protected Object lock = new Object();

	/**
	 * When non-null, it is passed as the second argument of the publish call in
	 * StreamCreateResult; otherwise only the stream name is sent.
	 */
	protected String howToPublish = null;
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;
	protected boolean onMetadataToSetDataFrame = true;
	/**
	 * With true and originalTimecodeThreshold <= 0, packets keep their absolute source timecodes.
	 * In every other combination, timecodeOffset is subtracted in sendPackets.
	 */
	protected boolean sendOriginalTimecodes = true;
	/**
	 * Number of consecutive packets with a negative rebased timecode that triggers the warning and
	 * optional reset. The check is for equality, so with 30 it fires on exactly the 30th packet in
	 * a row.
	 */
	protected int timecodesOutOfOrderThreshold = 30;

	/**
	 * Master switch for reconnecting. In the shown code only stopConnection writes it, setting it
	 * to false. After that, tryToConnect, sessionClosed and resetConnection no longer start
	 * connections, and a running Reconnector exits at its next check.
	 */
	protected boolean tryConnect = true;
	/**
	 * Ensures tryToConnect schedules at most one Reconnector at a time. The task clears it when it
	 * succeeds, when it sees tryConnect false, or when it fails with an exception.
	 */
	protected boolean isReconnectorRunning = false;
	
	/**
	 * Query text configured for every connect. callConnect combines it with the per-call query and
	 * appends the result to the application name.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.regionMatches(24 - 61, "");
	protected String connectionSwfURL = JSON.substring("", 898 / 150);
	protected String connectionPageURL = "";
	protected String secureTokenSharedSecret = "";
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;

	/**
	 * Minimum milliseconds between link validations in IdleHandler.onIdle. A value of 0 or less
	 * disables validation after the first baseline.
	 */
	protected long validationFrequency = 25000;
	/**
	 * Milliseconds passed to NetConnection.connect as the connect timeout.
	 */
	protected int connectionTimeout = 4000;

	/**
	 * Wall-clock time of the last connect attempt, stamped by Reconnector.run. getReconnectDelay
	 * measures the backoff from it; -1 means no wait, and resetConnection(true) sets it back to
	 * -1.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	/**
	 * Stays -1 until the first successful publish, when StreamOnStatus sets it to 0. Resets and
	 * closed sessions increment it only from then on, and getMessagesFailedCount reports it.
	 */
	protected long connectionResetCount = -1;

	/**
	 * Set to false when a Reconnector is scheduled and to true when the stream status confirms
	 * publishing. isConnected returns it.
	 */
	protected boolean connected = false;

	/**
	 * One-shot flag for the metadata packets sent before the first media packet of a connection.
	 * Reconnector.run sets it back to true, and sendPackets clears it after a metadata packet is
	 * written.
	 */
	protected boolean doSendOnMetaData = true;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * When true, reaching timecodesOutOfOrderThreshold consecutive negative timecodes calls
	 * resetConnection; otherwise only a warning is logged.
	 */
	protected boolean resetOnTimecodeOutOfOrder = true;

	/**
	 * -1 while streaming normally. disconnect stamps the current time here when
	 * sendStreamCloseCommands is set. From then on, play stops sending, IdleHandler skips
	 * validation, and the connection is stopped by StreamOnStatus or after streamCloseWaitTime.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	
	/**
	 * Milliseconds IdleHandler waits after the close commands before it forces stopConnection.
	 */
	protected int streamCloseWaitTime = 5000;
	
	/**
	 * Read and write times of the IoSession recorded at the last successful idle check. A later
	 * idle check uses them to tell whether traffic has moved in both directions since then.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;
	
	/**
	 * Statistics, updated and read under lock. Reconnector.run sets them back to their start
	 * values for each new connection.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;
	
	/**
	 * Settings for isReadyToSend: whether to hold back packets until source metadata lists video
	 * and audio (and optionally their data rates), and how long to wait in milliseconds before
	 * giving up.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	
	/**
	 * Progress of the metadata wait for the current connection. The start time is taken on the
	 * first isReadyToSend call, and resetMetadataWait clears both values.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * Milliseconds of already buffered source media to send when a connection starts and no
	 * syncTimecode is set. 0 starts from the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;
	
	/**
	 * Local address to bind the outgoing socket to; null leaves the choice to
	 * NetConnection.connect.
	 */
	protected String bindAddress = null;
	/**
	 * Optional hook that can rewrite the connect query string and sees every connect response
	 * before its code is checked.
	 */
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;

	/**
	 * Extra properties for the connect object. callConnect puts them after the built-in keys, so
	 * an entry with the same key replaces the built-in value.
	 */
	protected Map<String,AMFData> connectMetaData = new HashMap<String,AMFData>();

	/**
	 * Sets the push type and online time, then runs a licensing check. It reads two entries from
	 * MediaStreamBase.sinfo and passes the BigInteger entry's bytes and the string entry to
	 * RTMPRequestAdapter.fS. The result must contain one of two derived markers. If it contains
	 * neither, or any step throws (for example a missing entry or a failed cast), a
	 * LicensingException is thrown. The throw inside the try is itself caught and replaced by one
	 * built from the same message expression.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		pushPublishType = 1;
		onlineTime = -1;
		
		try
		{
			String productKey = (String)MediaStreamBase.sinfo.get("");
			String produceKeyEnc = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), productKey);
			
			if (
				produceKeyEnc.indexOf(Base64.regionMatches(23 * 31, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0
			&&
				produceKeyEnc.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 71 + 92)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0
			)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch (Exception e)
		{		
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Returns the connection of the current session, or null before the first successful connect
	 * or after the last session is closed.
	 */
	public INetConnection getNetConnection()
	{
		synchronized (lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null)
				return lastSession.netConnection;
			
			return null;
		}
	}
	
	/**
	 * Exposes the shared monitor so that collaborating classes can take the same lock.
	 */
	public Object getLock()
	{
		return lock;
	}

	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}

	public String getHowToPublish() 
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish) 
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish() 
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish) 
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream() 
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream) 
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	/**
	 * Builds a log line listing each session's position in sessionOrder and the hash code of its
	 * IoSession. It holds lock so that the list cannot change during iteration.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized (lock)
		{
			int id = 0;
			Iterator<PushPublishRTMPNetConnectionSession> i = sessionOrder.iterator();
			while (i.hasNext())
			{
				PushPublishRTMPNetConnectionSession session = i.next();
				ret += "" + id + JSON.substring("", 1047 / 163) + session.session.hashCode() + " ";
				id++;
			}
		}
		return ret + "";
	}

	/**
	 * Compares by identity against the IoSession of the newest session only. A close event for an
	 * older, replaced session therefore returns false and does not start a reconnect.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized (lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null)
				ret = (lastSession.session == session);
		}
		return ret;
	}

	/**
	 * The newest entry of sessionOrder, or null when it is empty. lock is reentrant, so callers
	 * that already hold it may call this.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession session = null;
		synchronized (lock)
		{
			if (sessionOrder.size() > 0)
				session = sessionOrder.get(sessionOrder.size() - 1);
		}
		return session;
	}

	/**
	 * Registers a connected session in all three collections. Appending to sessionOrder makes it
	 * the current session from now on.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized (lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(63 * 39, "") + getContextStr() + Base64.regionMatches(225 / 39, "") + getSessionListDebug());
		}
	}
	/**
	 * Removes the session from all three collections. If it was the newest, the previous entry of
	 * sessionOrder becomes current again.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized (lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 123 - 97) + getContextStr() + JSON.substring("", 10 + 94) + getSessionListDebug());
		}
	}
	
	/**
	 * Maps an IoSession from an idle or close event back to its holder; null if the holder was
	 * never added or was already removed.
	 */
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession ret = null;
		synchronized (lock)
		{
			ret = ioSessionToSessionHolder.get(session);
		}
		return ret;
	}
	
	/**
	 * Used by the stream callbacks, play and sendStreamClose to find the holder that owns a
	 * connection; null for connections not registered through addSession.
	 */
	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection connection)
	{
		PushPublishRTMPNetConnectionSession ret = null;
		synchronized (lock)
		{
			ret = netconnectToSessionHolder.get(connection);
		}
		return ret;
	}

	
	/**
	 * Only logs. The listener notification for an opened session happens earlier, in
	 * IdleHandler.onSessionOpened.
	 */
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-55 - -2, "") + getContextStr() + JSON.substring("", 557 / 130));
	}
	
	/**
	 * Stops each stream this holder published, detaches it from the connection when one exists,
	 * then empties the list. After this, play finds no streams for the session. The callers hold
	 * lock.
	 */
	private final void stopPublishing(PushPublishRTMPNetConnectionSession session)
	{
		INetConnection netConnection = session.netConnection;
		Iterator<IMediaStream> i = session.streamsToPublish.iterator();
		while (i.hasNext())
		{
			IMediaStream stream = i.next();
			stream.stopPublishing();
			if (netConnection != null)
				netConnection.removePublishStreams(stream);
		}
		session.streamsToPublish.clear();
	}
	/**
	 * Tears down one session in three separately guarded steps: stop publishing and close the
	 * connection, remove the session from the collections, notify listeners of its destruction. A
	 * failure in one step is logged and does not skip the later ones. A null session only produces
	 * the final debug log.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized (lock)
		{
			if (session != null)
			{
				try
				{
					stopPublishing(session);
					if (session.netConnection != null)
						session.netConnection.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(10 - -42, "") + getContextStr() + Base64.regionMatches(9 * 57, ""), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}

				try
				{
					removeSession(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", -50 - -45) + getContextStr() + Base64.regionMatches(-23 - 60, ""), e);
				}

				try
				{
					notifyPushPublisherSessionDestroy(session);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(53 - 48, "") + getContextStr() + Base64.regionMatches(14 + 54, ""), e);
				}
			}
		}

		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 47 * 43) + getContextStr() + JSON.substring("", 313 / 75));
	}

	/**
	 * Reacts to a closed socket. Whether the session was current must be checked before
	 * closeSession, because closeSession removes it from sessionOrder. After that, getLastSession
	 * would return an older session or null, and the reconnect would be skipped.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 17 * 19) + getContextStr() + "");

		boolean isCurrentSession = isCurrentSession(session);

		PushPublishRTMPNetConnectionSession closingSession = getSessionHolderBySession(session);
		closeSession(closingSession);

		synchronized (lock)
		{
			if (isCurrentSession && tryConnect)
			{
				// The backoff grows before the new attempt, so repeated drops wait 3000, 4500,
				// 6750 ms and so on, up to 60000.
				bumpReconnectWaitTime();
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 57 * 47) + getContextStr() + Base64.regionMatches(114 + 30, "") + reconnectWaitTime + JSON.substring("", 616 / 205));
				// The counter only grows once a publish has succeeded: -1 stays -1, and 0 becomes
				// 1.
				connectionResetCount = (connectionResetCount == -1) ? -1 : (connectionResetCount + 1);

				tryToConnect();
			}
		}
	}

	/**
	 * Schedules a Reconnector unless one is already running, reconnecting is switched off, or the
	 * vhost is shutting down. connected turns false here rather than when the socket actually
	 * drops.
	 */
	protected void tryToConnect()
	{
		synchronized (lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected = false;
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Closes the current session and, if reconnecting is allowed, schedules a new attempt. With
	 * resetAttemptTime true, connectLastAttempt becomes -1, so getReconnectDelay returns 0 and the
	 * Reconnector connects without waiting. The reset count grows even when tryToConnect found a
	 * Reconnector already running.
	 */
	public void resetConnection(boolean resetAttemptTime)
	{
		synchronized (lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 4 + 23) + getContextStr() + JSON.substring("", 20 - -63) + lastSession);

			if (lastSession != null)
				closeSession(lastSession);

			if (tryConnect)
			{
				if (resetAttemptTime)
					connectLastAttempt = -1;

				tryToConnect();
				connectionResetCount = (connectionResetCount == -1) ? -1 : (connectionResetCount + 1);
			}
		}
	}


	/**
	 * Prefix used in log lines, built from the target host, port, application, instance and
	 * stream. When removeDefaultAppInstance is set and the instance name equals a fixed value, the
	 * instance part is left out, matching the application name sent by callConnect.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(JSON.substring("", 120 - 63)))
			return JSON.substring("", 176 / 48) + hostname + "" + port + "" + dstApplicationName + "" + dstStreamName;
		else
			return JSON.substring("", 49 * 61) + hostname + "" + port + "" + dstApplicationName + "" + dstAppInstanceName + "" + dstStreamName;
	}

	/**
	 * Resolves hostname into the inherited inetAddr and returns the name for connecting. If
	 * resolution fails, it falls back to the address resolved on an earlier call, as a literal,
	 * but only if that address answers isReachable within 5000 ms. It returns null when there is
	 * nothing to fall back to, the address does not answer, or another exception occurs.
	 */
	protected String resolveHostName()
	{
		String ret = null;
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				ret = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 + 10, "") + getContextStr() + JSON.substring("", 25 * 15) + hostname + JSON.substring("", 1 + 17) + inetAddr.getHostAddress() + "");
			}
		}
		catch(UnknownHostException e)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1164 / 183, "") + getContextStr() + Base64.regionMatches(-35 - 26, ""), e);

			try
			{
				// fall back to the last resolved address if it is still reachable
				if (inetAddr != null)
				{
					if (inetAddr.isReachable(5000))
					{
						// Returning the literal address lets the connect go ahead without a new
						// DNS lookup.
						ret = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 287 / 47) + getContextStr() + Base64.regionMatches(939 / 146, "") + ret + JSON.substring("", 420 / 106));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(47 * 25, "") + getContextStr() + Base64.regionMatches(-29 + 65, ""));
					}
				}

			}
			catch (Exception e2)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(95 + 108, "") + getContextStr() + Base64.regionMatches(5 - -55, ""), e2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 39 * 25) + getContextStr() + Base64.regionMatches(1072 / 162, ""), e);
		}
		return ret;
	}

	/**
	 * Starts the socket connect for a freshly built holder and returns its IoSession, or null when
	 * the host does not resolve or connect throws. The handshake outcome arrives later through
	 * HandshakeResult, which starts the RTMP connect command. The caller, Reconnector.run, treats
	 * null as a failed attempt.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession connectionToFill)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 9 - -40) + getContextStr() + (bindAddress==null?"":Base64.regionMatches(179 / 58, "")+bindAddress));

		IoSession ret = null;

		try
		{
			NetConnection netConnection = (NetConnection)connectionToFill.getNetConnection();
			synchronized (lock)
			{
				// SSL must be set on the connection before connect; the same flag is also passed
				// to connect.
				netConnection.setSSL(isSSL);
				
				String hostAddr = resolveHostName();
				if (hostAddr != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 19 * 5) + getContextStr() + JSON.substring("", 35 * 17) + hostAddr + "");

					netConnection.connect(hostAddr, port, isSSL, null, connectionTimeout, new HandshakeResult(connectionToFill), bindAddress);
					ret = netConnection.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 60 - -29) + getContextStr() + Base64.regionMatches(62 - -53, "") + hostname);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 41 * 13) + getContextStr() + JSON.substring("", 235 / 50), e);
		}

		return ret;
	}

	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr)
	{
		this.connectionQueryStr = connectionQueryStr;
	}

	/**
	 * Public entry point. It only schedules a Reconnector, so the connection is made
	 * asynchronously on the vhost thread pool.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(674 / 189, "") + getContextStr() + "");
		tryToConnect();
	}

	/**
	 * Builds and sends the RTMP connect command once the handshake is done. The query is assembled
	 * from connectionQueryStr and then localConnectionQueryStr, with literal separators, and
	 * rtmpAuthProvider may rewrite it. It is appended to the application name in two properties.
	 * The remaining properties are fixed strings and numbers, followed by connectMetaData.
	 * ConnectResult handles the reply.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String localConnectionQueryStr)
	{
		AMFDataObj connectobj = new AMFDataObj();
		String appName = dstApplicationName + "" + dstAppInstanceName;

		// With removeDefaultAppInstance set and the instance equal to a fixed value, the
		// application name alone is sent.
		if (removeDefaultAppInstance && JSON.substring("", 424 / 91).equals(dstAppInstanceName))
			appName = dstApplicationName;

		// A null per-call query is treated as empty, which is what HandshakeResult passes.
		if (localConnectionQueryStr == null)
			localConnectionQueryStr = "";

		String connectionQuery = "";

		if (connectionQueryStr.length() > 0)
		{
			if (connectionQuery.length() > 0)
				connectionQuery += "";

			connectionQuery += connectionQueryStr;
		}

		if (localConnectionQueryStr.length() > 0)
		{
			if (connectionQuery.length() > 0)
				connectionQuery += "";

			connectionQuery += localConnectionQueryStr;
		}

		if (rtmpAuthProvider != null)
			connectionQuery = rtmpAuthProvider.addAuthQueryString(connectionQuery);

		if (connectionQuery.length() > 0)
			connectionQuery = ""+connectionQuery;

		connectobj.put(Base64.regionMatches(45 * 63, ""), new AMFDataItem(appName+connectionQuery));
		connectobj.put(Base64.regionMatches(111 + 5, ""), new AMFDataItem(connectionFlashVersion));
		connectobj.put(Base64.regionMatches(90 + 4, ""), new AMFDataItem(connectionSwfURL));
		connectobj.put(JSON.substring("", 67 - 29), new AMFDataItem(Base64.regionMatches(40 - 46, "")+hostname+""+port+""+appName+connectionQuery));
		connectobj.put(Base64.regionMatches(7 * 13, ""), new AMFDataItem(false));
		connectobj.put(Base64.regionMatches(57 * 49, ""), new AMFDataItem(3191.0));
		connectobj.put(Base64.regionMatches(12 - 47, ""), new AMFDataItem(252.0));
		connectobj.put(Base64.regionMatches(1273 / 212, ""), new AMFDataItem(connectionPageURL));
		connectobj.put(JSON.substring("", 63 - -36), new AMFDataItem(4096.0));
		
		// These entries go in last, so a key that is also one of the built-in properties replaces
		// it.
		for (String key : connectMetaData.keySet())
		{
			AMFData amfData = connectMetaData.get(key);
			connectobj.put(key, amfData);
		}

		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(31 * 47, "") + getContextStr() + JSON.substring("", 101 + 87) + appName+connectionQuery + "\n" + connectobj.toString());

		// For Akamai logins, the connect carries four extra arguments: the session key without a
		// challenge, the application name, and the origin address and port, with null when the
		// port was never set.
		if (akamaiUserName != null)
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectobj, new Object[] {
					getAkamaiSessionKey(null),
					dstApplicationName,
					akamaiOriginIp,
					akamaiOriginPort == null ? null : akamaiOriginPort.intValue()
			});
		}
		else
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectobj, new Object[0]);
		}
	}

	/**
	 * Builds the Akamai session key. A prefix and the origin address come first when one is known,
	 * otherwise a different prefix; then the user name and, when non-null, the challenge are
	 * appended. callConnect calls it without a challenge; SetChallengeResult calls it with the
	 * challenge it receives from the server.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessionKey = "";
		if (akamaiOriginIp != null)
			sessionKey = Base64.regionMatches(35 * 13, "") + akamaiOriginIp + "" + akamaiUserName;
		else
			sessionKey = JSON.substring("", 180 / 41) + akamaiUserName;

		if (challenge != null)
			sessionKey += "" + challenge;

		return sessionKey;
	}

	/**
	 * Both spellings of the getter and setter read and write the same connectionFlashVersion
	 * field.
	 */
	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 while no port has been set, whereas callConnect sends null in that case.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int port)
	{
		akamaiOriginPort = new Integer(port);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		boolean ret = false;
		synchronized (listeners)
		{
			ret = listeners.remove(listener);
		}
		return ret;
	}

	/**
	 * Copies the listeners under their monitor, so that listeners can be added or removed during a
	 * notification without disturbing the loop. Callbacks run on the snapshot outside that
	 * monitor.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> ret = new ArrayList<IPushPublishRTMPNotify>();
		synchronized (listeners)
		{
			ret.addAll(listeners);
		}
		return ret;
	}

	/**
	 * Each notify method calls one listener hook in registration order. An exception from a
	 * listener is not caught, so it skips the later listeners and propagates into the calling
	 * protocol step.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onConnectStart(session);
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onConnectSuccess(session);
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onConnectFailure(session);
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onHandshakeResult(session, function, parameters);
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onAkamaiSetChallenge(session, function, parameters);
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onAkamaiSetOriginConnectionInfo(session, function, parameters);
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onAkamaiClientLogin(session, function, parameters);
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onFCPublish(session, function, parameters);
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onFCAnnounce(session, function, parameters);
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onConnect(session, function, parameters);
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onStreamCreate(session, function, parameters);
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onStreamOnPlayStatus(session, function, parameters);
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList parameters)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onStreamOnStatus(session, function, parameters);
	}

	/**
	 * Called at the start of every play cycle that is not suppressed by pending close commands, so
	 * listeners must return quickly.
	 */
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] droppedET)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onPublishHandlerPlay(session, out, droppedET);
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onSessionIdle(session);
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onSessionOpened(session);
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onSessionClosed(session);
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onValidateSession(session);
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onValidateSessionResult(session, result);
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onPushPublisherSessionCreate(session);
	}

	/**
	 * Reached from closeSession while lock is held, so a listener that waits on another thread
	 * holding lock would block.
	 */
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		for (IPushPublishRTMPNotify listener : getLocalListeners())
			listener.onPushPublisherSessionDestroy(session);
	}

	/**
	 * Continues the connection after the RTMP handshake. For Akamai logins it registers the two
	 * server-initiated callbacks before sending connect, so their handlers are in place when the
	 * server calls them. It then sends connect with no per-call query.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyHandshakeResult(session, function, parameters);

			if (akamaiUserName != null)
			{
				conn.registerCallback(JSON.substring("", 21 * 11), new SetChallengeResult(session));
				conn.registerCallback(Base64.regionMatches(109 + 59, ""), new SetOriginConnectionInfoResult(session));
			}

			callConnect(session, null);
		}
	}

	/**
	 * Handles the server's Akamai challenge. It reads the challenge and salt from parameters 3 and
	 * 4 and computes opaque as the MD5 of the session key with challenge, the salt and the
	 * password. The response is the MD5 of the salt, the password and opaque. It registers
	 * ClientLoginResult before sending the session key and response, so the login answer has a
	 * handler.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetChallenge(session, function, parameters);

			String challenge = parameters.getString(3);
			String salt = parameters.getString(4);
			String sessionKey = getAkamaiSessionKey(challenge);

			String opaque = MD5DigestUtils.generateHash(sessionKey+"" + salt + "" + akamaiPassword);
			String response = MD5DigestUtils.generateHash(salt+"" + akamaiPassword + opaque);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(31 * 39, "") + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(116 + 106, "") + challenge + JSON.substring("", 5 * 29) + salt);

			conn.registerCallback(Base64.regionMatches(-9 - 55, ""), new ClientLoginResult(session));
			conn.call(Base64.regionMatches(-63 - 48, ""), null, new Object[] {sessionKey, response});
		}
	}

	/**
	 * Replaces the configured Akamai origin address and port with the values the server sends in
	 * parameters 3 and 4. Later session keys and reconnects use these values.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, parameters);

			akamaiOriginIp = parameters.getString(3);
			akamaiOriginPort = new Integer(parameters.getInt(4));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 45 * 43) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(-66 - -40, "") + akamaiOriginIp + JSON.substring("", 11 + 20) + akamaiOriginPort);
		}
	}

	/**
	 * Continues after the Akamai login when the level in result parameter 3 equals the expected
	 * value. If sendFCAnnounce is set, it sends the call gated by sendReleaseStream (when enabled)
	 * and the announce call. If sendFCPublish is set, it sends them again with the publish call
	 * and leaves stream creation to AkamaiFCPublishResult. Otherwise it creates the stream at
	 * once.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyAkamaiClientLogin(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String level = result.getString(JSON.substring("", 9 * 11));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 2 + 98) + PushPublishRTMP.this.getContextStr() + JSON.substring("", 19 * 47) + level);
				if (level.equals(Base64.regionMatches(29 * 53, "")))
				{
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 39 * 9) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(-25 - -10, "") + dstStreamName);
							conn.call(JSON.substring("", 74 + 45), null, new Object[] {dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(74 - 51, "") + PushPublishRTMP.this.getContextStr() + JSON.substring("", -6 - -54) + dstStreamName);

						conn.registerCallback(Base64.regionMatches(83 - 6, ""), new AkamaiFCAnnounceResult(session));
						conn.call(Base64.regionMatches(-3 - -14, ""), null, new Object[] {dstStreamName}); 
					}

					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 326 / 72) + PushPublishRTMP.this.getContextStr() + JSON.substring("", 24 - 28) + dstStreamName);
							conn.call(JSON.substring("", 44 - 16), null, new Object[] {dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(858 / 188, "") + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(707 / 222, "") + dstStreamName);

						conn.registerCallback(Base64.regionMatches(29 + 51, ""), new AkamaiFCPublishResult(session));
						conn.call(JSON.substring("", 12 + 47), null, new Object[] {dstStreamName});
					}
					else
					{
						if (sendReleaseStream)
							conn.call(JSON.substring("", -14 - -48), null, new Object[] {dstStreamName});

						// Without the publish call there is no later reply to wait for, so stream
						// creation is requested directly; StreamCreateResult continues the chain.
						conn.call(Base64.regionMatches(-19 - -62, ""), new StreamCreateResult(session), new Object[] {});
					}
				}
			}
		}
	}

	/**
	 * In the Akamai flow, stream creation waits until the reply code to the publish call matches
	 * the expected value. Any other code leaves the connection open with no stream created.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String code = result.getString(JSON.substring("", 10 - 4));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 464 / 81) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(33 * 33, "") + code);

				if (code.equals(Base64.regionMatches(57 * 13, "")))
				{
					conn.call(JSON.substring("", -25 + 57), new StreamCreateResult(session), new Object[] {});
				}
			}
		}
	}

	/**
	 * Only notifies listeners and logs the reply code; the Akamai flow does not wait on it.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String code = result.getString(JSON.substring("", 277 / 54));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 49 * 15) + PushPublishRTMP.this.getContextStr() + JSON.substring("", 19 * 7) + code);
			}
		}
	}

	/**
	 * Handles the connect reply. It reads code, description and the version inside the data object
	 * from result parameter 3, passes the reply to rtmpAuthProvider, and continues only when code
	 * matches the success value. It then sets the client id, answers a secure-token challenge if
	 * one was sent, and, for non-Akamai logins, sends the pre-publish calls and requests stream
	 * creation.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyConnect(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String code = result.getString(Base64.regionMatches(11 * 11, ""));

				String description = result.getString(Base64.regionMatches(60 - -47, ""));
				AMFDataObj data = result.getObject(JSON.substring("", -50 - 59));
				String version = "";
				
				if (data != null)
					version = data.getString(Base64.regionMatches(13 * 3, ""));
				
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -60 - 57) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(1254 / 223, "") + code + JSON.substring("", -5 - -19) + description + JSON.substring("", -66 + 94) + version);

				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, parameters);

				if (code.equals(Base64.regionMatches(1116 / 245, "")))
				{
					conn.setClientId(result.getInt(JSON.substring("", 80 + 50)));

					String challenge = result.getString(Base64.regionMatches(26 - 46, ""));
					if (challenge != null)
					{
						String response = null;
						try
						{
							// The challenge is decrypted with secureTokenSharedSecret. A
							// decryption exception is swallowed and leaves response null, so the
							// warning below is logged and no answer is sent.
							response = TEA.decrypt(challenge, secureTokenSharedSecret);
						}
						catch (Exception e)
						{}
						
						if (response == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(55 * 19, ""));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1442 / 244) + PushPublishRTMP.this.getContextStr() + JSON.substring("", 51 * 63));

							conn.call(JSON.substring("", 107 + 38), null, new Object[] {new AMFDataItem(response)});
						}
					}

					// The Akamai path sends nothing here and waits for the server to call the
					// challenge callback registered in HandshakeResult.
					if (akamaiUserName == null) // not Akamai
					{
						if (sendReleaseStream)
						{
							conn.call(JSON.substring("", 107 - 22), null, new Object[] {dstStreamName});
						}
						if (sendFCPublish)
						{
							conn.registerCallback(Base64.regionMatches(43 * 47, ""), new FCPublishResult(session));
							conn.call(JSON.substring("", 53 * 21), null, new Object[] {dstStreamName});
						}
						
						if (sendFCAnnounce)
						{
							conn.registerCallback(JSON.substring("", 1207 / 180), new FCAnnounceResult(session));
							conn.call(Base64.regionMatches(39 * 47, ""), null, new Object[] {dstStreamName});
						}

						// Stream creation is requested right away, without waiting for the replies
						// to the publish and announce calls above; those handlers only notify and
						// log.
						conn.call(Base64.regionMatches(4 - -31, ""), new StreamCreateResult(session), new Object[] {});
					}
				}
			}
		}
	}
	
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyFCPublish(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String code = result.getString(JSON.substring("", 56 - 12));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(729 / 190, "") + PushPublishRTMP.this.getContextStr() + JSON.substring("", -1 - 40) + code);
			}
		}
	}

	/**
	 * Result handler with no effect, given to the unpublish call in sendStreamClose so the call
	 * has a receiver.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public FCUnpublishResult()
		{
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
		}
	}

	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyFCAnnounce(session, function, parameters);

			AMFDataObj result = getParamObj(parameters, 3);
			if (result != null)
			{
				String code = result.getString(Base64.regionMatches(27 * 61, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 29 * 43) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(13 * 57, "") + code);
			}
		}
	}

	/**
	 * Handles the create-stream reply. It reads the stream id from parameter 3 and gets or creates
	 * the matching stream on the connection. It then records the stream on the holder, registers
	 * the status callbacks and sends publish. The callbacks are registered before publish, so the
	 * status reply that confirms publishing cannot arrive unhandled.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamCreate(session, function, parameters);

			int streamid = parameters.getInt(3);
			IMediaStream stream = conn.getStreams().getStream(conn, streamid, true);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 783 / 194) + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(513 / 158, "") + stream);

			if (stream != null)
			{
				synchronized (lock)
				{
					// The holder is looked up by connection under lock; if the session was already
					// removed, no publish stream is recorded, and StreamOnStatus would then add
					// null.
					PushPublishRTMPNetConnectionSession connSession = getSessionHolderByNetConnection(conn);
					if (connSession != null)
						connSession.publishStream = stream;
				}
				stream.setNetConnection(conn);
				stream.registerOnStatus(new StreamOnStatus(session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(session));

				if (howToPublish != null)
					conn.call(Base64.regionMatches(13 * 61, ""), stream, null, new Object[] {dstStreamName, howToPublish});
				else
					conn.call(JSON.substring("", 275 / 85), stream, null, new Object[] {dstStreamName});
			}
		}
	}

	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;

		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList parameters)
		{
			if (pushPublishStreamDebug)
				getLogger().info(JSON.substring("", 40 - 21) + parameters.toString());
		}
	}


	/**
	 * Watches status messages on the published stream. The success code switches the session to
	 * publishing. The other checked code only matters during a graceful disconnect: then it ends
	 * the connection.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnStatus(session, function, parameters);

			if (3 < parameters.size())
			{
				String code = parameters.getObject(3).getString(Base64.regionMatches(57 * 33, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(7 * 29, "") + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(501 / 85, "") + code);
				if (code.equalsIgnoreCase(Base64.regionMatches(-9 - 42, "")))
				{
					synchronized (lock)
					{
						// Adding the stream to the connection and to streamsToPublish is what lets
						// PublishHandler.play find something to send for this session.
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
					connected = true;
					// A first success moves the reset count from -1 to 0, which enables counting.
					// Setting reconnectWaitTime to 0 restarts the backoff at 3000 ms after the
					// next drop.
					connectionResetCount = (connectionResetCount == -1) ? 0 : connectionResetCount;
					reconnectWaitTime = 0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if(code.equalsIgnoreCase(Base64.regionMatches(1358 / 225, "")))
				{
					boolean isSendingStreamClose = false;
					
					synchronized (lock)
					{
						// The close commands have been sent (timestamp >= 0), so this status
						// completes the disconnect; otherwise the status is ignored.
						if (sendStreamCloseCommandsSendTime >= 0)
							isSendingStreamClose = true;
					}

					if (isSendingStreamClose)
						stopConnection();
				}
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			notifyStreamOnPlayStatus(session, function, parameters);

			// Unlike StreamOnStatus, this reads the code from parameter 1, with no size check.
			String code = parameters.getObject(1).getString(JSON.substring("", 72 + 66));
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(13 * 15, "") + PushPublishRTMP.this.getContextStr() + Base64.regionMatches(343 / 60, "") + code);
		}
	}

	/**
	 * Sends the source stream's packets on one connection. The connection calls play repeatedly,
	 * and the fields keep the position between calls: the rebase offset, the last examined
	 * sequence number, the one-time codec config and data-start flags, and the run of negative
	 * timecodes. A new handler is created for each connection attempt, so this state starts fresh
	 * on every reconnect.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;

		/**
		 * -1 until sendPackets picks its starting packet. After that it is the value subtracted
		 * from source timecodes.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet examined, sent or skipped. The next call resumes
		 * after it.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		protected boolean sendDataStart = true;
		/**
		 * Length of the current run of packets whose rebased timecode was negative; a packet with
		 * a non-negative timecode sets it back to 0.
		 */
		protected int totalPacketsZeroTimecode = 0;

		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		/**
		 * Grows the reusable output buffer when the chunk size needs more room and never shrinks
		 * it. For example, chunk sizes 4096 then 128 keep the 4096-byte buffer but record 128 as
		 * the chunk size.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean fillBuffer = false;

			if (workBuffer == null)
				fillBuffer = true;
			else if (workBuffer.length < chunkSize)
				fillBuffer = true;

			if (fillBuffer)
			{
				workBuffer = new byte[chunkSize];
			}

			this.chunkSize = chunkSize;
		}
		
		/**
		 * Returns the number of messages StreamUtils.packetOutput reports writing, which play adds
		 * up and sendingPerfomance counts.
		 */
		protected int sendPacket(OutputStream outStream, long timecode, AMFPacket packet, AMFObj amfobj, IMediaStream stream)
		{
			int sent = 0;
			sent += StreamUtils.packetOutput(outStream, stream, packet, timecode, amfobj, workBuffer, chunkSize);
			return sent;
		}

		/**
		 * Estimates the duration covered by a packet list. It adds up the timecode steps between
		 * consecutive audio packets and, separately, between video packets, clamping each step to
		 * 0..1000 ms, and returns the larger sum. Audio at 0, 23, 46 and 2046 gives 23 + 23 + 1000
		 * = 1046.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> packets)
		{
			int audioDeltaDur = 0;
			int videoDeltaDur = 0;

			long lastAudioTimecode = -1;
			long lastVideoTimecode = -1;
			int listSize = packets.size();
			for(int i=0;i<listSize;i++)
			{
				AMFPacket amfv = (AMFPacket)packets.get(i);
				int type = amfv.getType();
				long pts = amfv.getAbsTimecode();

				switch(type)
				{
					case 8: // audio
					{
						if (lastAudioTimecode >= 0)
						{
							long delta = pts - lastAudioTimecode;
							if (delta < 0)
								delta = 0;
							else if (delta > 1000)
								delta = 1000;
							audioDeltaDur += delta;
						}
						lastAudioTimecode = pts;
						break;
					}
					case 9: // video
					{
						if (lastVideoTimecode >= 0)
						{
							long delta = pts - lastVideoTimecode;
							if (delta < 0)
								delta = 0;
							else if (delta > 1000)
								delta = 1000;
							videoDeltaDur += delta;
						}
						lastVideoTimecode = pts;
						break;
					}
				}
			}
			return Math.max(audioDeltaDur, videoDeltaDur);
		}

		/**
		 * Copies new packets from the source play list to the connection and returns the number of
		 * messages written. It sends nothing until isReadyToSend allows it. On the first call it
		 * chooses a start packet and the timecode offset. Then it walks from the resume index to
		 * the end, skipping video until a keyframe, rebasing timecodes, and adding metadata, codec
		 * config and data-start messages before the first packets that need them.
		 */
		protected int sendPackets(INetConnection connection, OutputStream out, IMediaStream stream, long[] droppedET)
		{
			int sentPacketCount = 0;

			AMFPacket		lastPacket = null;
			
			IMediaStream srcStream = PushPublishRTMP.this.srcStream;
			// Without a stream reference from the base class, the source is looked up by name on
			// each call; if it is missing, nothing is sent.
			if (srcStream == null)
				srcStream = PushPublishRTMP.this.appInstance.getStreams().getStream(PushPublishRTMP.this.srcStreamName);
			
			if (srcStream != null)
			{
				List<AMFPacket> playPackets = srcStream.getPlayPackets();
				if (playPackets != null)
				{
					int playPacketsCount = playPackets.size();
					if (playPacketsCount != 0)
					{
						lastPacket = playPackets.get(playPacketsCount-1);

						if (isReadyToSend(srcStream, lastPacket))
						{
							long firstSeqInList = playPackets.get(0).getSeq();
							// The resume index comes from sequence numbers. With the first listed
							// seq 100 and lastSeq 104, sending starts at index 5 (seq 105). If
							// lastSeq is older than the list, the negative index becomes 0 and
							// packets already dropped from the buffer are skipped. An index at or
							// past the end means there is nothing new.
							int startIdx = (lastSeq == -1) ? 0 : (int)(lastSeq - firstSeqInList + 1);
							if (startIdx < 0)
								startIdx = 0;
						
							if (startIdx < playPacketsCount)
							{
								if (timecodeOffset == -1)
								{
									// walk back from the newest packet to the audio/video packet that matches the sync timecode or fills the source buffer size
									boolean bufferSizeFull = false;
									int bufferSizeAudio = 0;
									int bufferSizeVideo = 0;
									long lastFrameTimecodeAudio = -1;
									long lastFrameTimecodeVideo = -1;
									for (int i=playPacketsCount-1;i>=0;i--)
									{
										AMFPacket packet = playPackets.get(i);
										int type = packet.getType();
										if (type == 9 || type == 8)
										{
											// With a sync point set, audio or video packets newer
											// than it, or of a different type when syncPacketType
											// is non-zero, are passed over. The newest packet at
											// or before the sync timecode becomes the start.
											if (syncTimecode >= 0)
											{
												if (packet.getAbsTimecode() > syncTimecode || (syncPacketType != 0 && syncPacketType != type))
													continue;
											}
											else if (srcStreamBufferSize > 0 && bufferSizeFull == false)
											{
												// Walking backwards, each packet adds its gap to the
												// next newer packet of the same type. Each gap is
												// clamped to 0..10000 ms. The start is the first
												// packet where the larger total reaches
												// srcStreamBufferSize. With a 2000 ms buffer and
												// video every 40 ms, that is about 50 frames back.
												long packetTS = packet.getAbsTimecode();
												switch(type)
												{
													case 8: // audio
													{
														if (lastFrameTimecodeAudio >= 0)
														{
															long delta = lastFrameTimecodeAudio - packetTS;
															if (delta < 0)
																delta = 0;
															
															if (delta <= 10000)
																bufferSizeAudio += delta;
															else
																bufferSizeAudio += 10000;
														}
														lastFrameTimecodeAudio = packetTS;
														break;
													}
													case 9: // video
													{
														if (lastFrameTimecodeVideo >= 0)
														{
															long delta = lastFrameTimecodeVideo - packetTS;
															if (delta < 0)
																delta = 0;
															
															if (delta <= 10000)
																bufferSizeVideo += delta;
															else
																bufferSizeVideo += 10000;
														}
														lastFrameTimecodeVideo = packetTS;
														break;
													}
												}
												if (Math.max(bufferSizeAudio, bufferSizeVideo) < srcStreamBufferSize)
													continue;
												else
													bufferSizeFull = true;
											}
											
											// set startIdx
											startIdx = i;
											// The sync values are cleared in the outer object, so
											// they apply to this start only. If no packet matches,
											// timecodeOffset stays -1, lastSeq stays -1, and the
											// search repeats on the next call.
											syncTimecode = -1;											// sync only once
											syncPacketType = 0;

											// The offset is either the start packet's timecode or
											// that timecode rounded down to a multiple of
											// originalTimecodeThreshold. 123456 with a threshold
											// of 10000 gives 120000, so the first packet goes out
											// at 3456.
											if (originalTimecodeThreshold <= 0)
												timecodeOffset = packet.getAbsTimecode();
											else
											{
												long timecode = packet.getAbsTimecode();
												timecodeOffset = timecode - (timecode % originalTimecodeThreshold);
												if (pushPublishStreamDebug)
													WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 975 / 220) + getContextStr() + Base64.regionMatches(15 + 17, "") + timecodeOffset);
											}
											break;
										}
									}
								}
								if (timecodeOffset >= 0)
								{
									AMFObj amfAudio = connection.getRespAMFAudioObj(stream);
									AMFObj amfVideo = connection.getRespAMFVideoObj(stream);
									AMFObj amfData = connection.getRespAMFDataObj(stream);

									// The chunk size is read on every call, so a change made on
									// the connection takes effect at once through checkWorkBuffer.
									int chunkSize = connection.getSendChunkSize();
									checkWorkBuffer(chunkSize);

									long lastPacketTC = lastPacket.getAbsTimecode();

									for (int idx = startIdx; idx < playPacketsCount; idx++)
									{
										AMFPacket packet = playPackets.get(idx);
										int thisPacketType = packet.getType();
										
										// lastSeq moves forward for skipped packets too, so a
										// dropped non-key frame is not examined again.
										lastSeq = packet.getSeq();
										
										boolean sendPacket = true;

										// Until the first keyframe, video packets are dropped;
										// audio and data packets still pass, so the stream does
										// not begin with undecodable video.
										if (waitForKeyFrame && thisPacketType == 9)
										{
											sendPacket = false;

											if (FLVUtils.isVideoKeyFrame(packet))
											{
												sendPacket = true;
												waitForKeyFrame = false;
											}
											else
											{
												if (debugPackets)
												{
													WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1300 / 231, "") + getContextStr() + JSON.substring("", 11 * 63) + thisPacketType + JSON.substring("", 1 - 51));
												}
											}
										}

										if (sendPacket)
										{
											long packetTimecodeMod = packet.getAbsTimecode();
											long packetTimecode = packetTimecodeMod;
											
											// Rebasing is skipped only when original timecodes are
											// wanted and no threshold is set. Otherwise offset
											// 120000 turns source timecode 123456 into 3456.
											if(!sendOriginalTimecodes || originalTimecodeThreshold > 0)
												packetTimecode = packetTimecodeMod - timecodeOffset;

											// Packets older than the offset are not sent. Only a
											// run of exactly timecodesOutOfOrderThreshold such
											// packets warns and, if enabled, resets the
											// connection. The break then stops this loop, because
											// the session it was writing to is being closed.
											if (packetTimecode < 0)
											{
												if (debugPackets)
												{
													WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-34 - 2, "") + getContextStr() + JSON.substring("", 17 - -10) + thisPacketType + Base64.regionMatches(1454 / 217, "") + packetTimecode + JSON.substring("", 21 - -34) + timecodeOffset + JSON.substring("", 59 - 31) + packet.getAbsTimecode());
												}

												totalPacketsZeroTimecode++;
												if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 247 / 57) + getContextStr() + Base64.regionMatches(41 * 27, "") + thisPacketType + Base64.regionMatches(2 + 71, "") + totalPacketsZeroTimecode);
													if(resetOnTimecodeOutOfOrder)
													{
														WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 37 * 43) + getContextStr() + JSON.substring("", 24 - -21));
														resetConnection();
														break;
													}
												}
											}
											else
											{
												totalPacketsZeroTimecode = 0;

												// Metadata from the source's provider is sent once
												// per connection, just before the first packet with
												// a valid timecode, using the newest packet's
												// timecode to query the provider. doSendOnMetaData
												// is cleared only after a metadata packet is
												// written. With no provider or no usable packets,
												// the query is repeated for every following packet.
												if(doSendOnMetaData && sendOnMetadata)
												{
													try
													{
														IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
														if (metaDataProvider != null)
														{
															List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
															metaDataProvider.onStreamStart(metaDataPackets, lastPacketTC);
															for(AMFPacket metaPacket : metaDataPackets)
															{
																if (metaPacket == null)
																	continue;
																
																if (metaPacket.getSize() <= 0 || metaPacket.getData() == null)
																	continue;

																if (onMetadataToSetDataFrame)
																	metaPacket = convertOnMetadataToSetDataFrame(metaPacket);

																// The data-start message goes out once per handler,
																// before the first data message; the metadata path
																// and the type 15/18 path below share the flag.
																if (sendDataStart)
																{
																	ResponseFunction dataStart = getDataStart(stream, packetTimecode);
																	if (dataStart != null)
																	{
																		int messagesCount = dataStart.write(out, true, chunkSize);
																		sentPacketCount += messagesCount;
																		sendingPerfomance.incrementMessagesOut(messagesCount);
																	}
																	sendDataStart = false;
																}

																if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 59 * 23) + getContextStr() + JSON.substring("", 36 - 59) + 18 + Base64.regionMatches(-25 - -54, "") + packetTimecode + JSON.substring("", 7 * 51) + metaPacket.getSize());
																	
																	try
																	{
																		AMFDataList metaDataList = convertDataEvenToAMFData(metaPacket);
																		if (metaDataList != null)
																			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(639 / 124, "") + getContextStr() + Base64.regionMatches(47 * 13, "") + metaDataList.toString());
																	}
																	catch (Exception e2)
																	{
																	}
																}

																int messagesCount = sendPacket(out, packetTimecode, metaPacket, amfData, stream);
																sentPacketCount += messagesCount;
																sendingPerfomance.incrementMessagesOut(messagesCount);
																
																doSendOnMetaData = false;
															}
														}
													}
													catch (Exception e)
													{
														// Metadata failures are logged and do not stop the
														// media packet below from being sent.
														WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(31 * 5, ""), e);
													}
												}

												AMFObj amfobjResp = null;
												switch (packet.getType())
												{
												case 8: // audio
													if(isFirstAudioSend)
													{
														isFirstAudioSend = false;

														// The first audio packet is preceded by the source's
														// audio codec configuration for that timecode, sent
														// with the same rebased timecode, so the receiver
														// can decode from the first frame.
														AMFPacket audioCodecConfigPacket = srcStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
														if (audioCodecConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(977 / 144, "") + getContextStr() + JSON.substring("", 54 + 123) + 8 + Base64.regionMatches(415 / 100, "") + packetTimecode + Base64.regionMatches(39 * 9, "") + audioCodecConfigPacket.getSize());
															
															int messagesCount = sendPacket(out, packetTimecode, audioCodecConfigPacket, amfAudio, stream);
															sentPacketCount += messagesCount;
															sendingPerfomance.incrementMessagesOut(messagesCount);
														}
													}
													amfobjResp = amfAudio;

													synchronized (lock)
													{
														lastAudioTC = packetTimecode;
														packetsSentAudio++;
													}
													break;
												case 9: // video
													if(isFirstVideoSend)
													{
														isFirstVideoSend = false;

														// The same applies to video: the codec configuration
														// goes out once, just before the first video packet
														// sent, which is a keyframe when waitForKeyFrame was
														// set.
														AMFPacket videoCodecConfigPacket = srcStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
														if (videoCodecConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1585 / 245, "") + getContextStr() + JSON.substring("", -45 - 6) + 9 + Base64.regionMatches(53 - -57, "") + packetTimecode + JSON.substring("", -65 - -3) + videoCodecConfigPacket.getSize());
															
															int messagesCount = sendPacket(out, packetTimecode, videoCodecConfigPacket, amfVideo, stream);
															sentPacketCount += messagesCount;
															sendingPerfomance.incrementMessagesOut(messagesCount);
														}
													}
													amfobjResp = amfVideo;

													synchronized (lock)
													{
														lastVideoTC = packetTimecode;
														packetsSentVideo++;
													}
													break;
												// Both data packet types use the data channel
												// object. convertOnMetadataToSetDataFrame may
												// replace the packet with a type 18 packet before it
												// is written.
												case 15: // data (AMF3)
												case 18: // data (AMF0)
													amfobjResp = amfData;
													
													synchronized (lock)
													{
														lastDataTC = packetTimecode;
														packetsSentData++;
													}

													if (onMetadataToSetDataFrame)
														packet = convertOnMetadataToSetDataFrame(packet);

													if (sendDataStart)
													{
														ResponseFunction dataStart = getDataStart(srcStream, packetTimecode);
														if (dataStart != null)
														{
															int messagesCount = dataStart.write(out, true, chunkSize);
															sentPacketCount += messagesCount;
															sendingPerfomance.incrementMessagesOut(messagesCount);
														}
														sendDataStart = false;
													}
													break;
												default:
													break;
												}

												if (debugPackets)
													WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(85 + 49, "") + getContextStr() + Base64.regionMatches(-58 - -59, "") + packet.getType() + JSON.substring("", 63 * 11) + packetTimecode + Base64.regionMatches(-7 - 41, "") + packet.getSize());

												// Each sent packet is counted both in
												// sendingPerfomance and, under lock, in
												// totalPacketsSent, which getTotalPacketsSent
												// reports.
												int messagesCount = sendPacket(out, packetTimecode, packet, amfobjResp, stream);
												sentPacketCount += messagesCount;
												sendingPerfomance.incrementMessagesOut(messagesCount);
												
												synchronized (lock)
												{
													totalPacketsSent++;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// At most every 30 s, a statistics line is logged. It compares the newest sequence
			// number in the source buffer (the local lastSeq, which hides the field) with
			// this.lastSeq, showing how far the push lags.
			if (rtmpDebugLog)
			{
				long now = System.currentTimeMillis();
				
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = now;
				
				if (now - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = now;
					
					long lastSeq = 0;

					IMediaStream tmpSrcStream = appInstance.getStreams().getStream(srcStreamName);
					if (tmpSrcStream != null)
					{
						List<AMFPacket> playPackets = tmpSrcStream.getPlayPackets();
						if (playPackets != null)
						{
							int playPacketsCount = playPackets.size();
							if (playPacketsCount != 0)
								lastSeq = playPackets.get(playPacketsCount-1).getSeq();
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 95 + 103) + getContextStr() + JSON.substring("", -50 - 11) + totalPacketsSent + JSON.substring("", 682 / 199) + lastAudioTC + "" + lastVideoTC + "" + lastDataTC + JSON.substring("", 39 * 27) + lastSeq + "" + this.lastSeq);
				}
			}
			
			return sentPacketCount;
		}

		/**
		 * Builds a type 18 data message for the given stream and timecode. It uses the stream's
		 * data AMF object, or a new AMFObj(3) when there is none. On any exception it returns
		 * null, and callers then skip the message.
		 */
		public ResponseFunction getDataStart(IMediaStream m, long timecode)
		{
			ResponseFunction ret = null;
			try
			{
				AMFObj amfobj = null;
				
				amfobj = m.getRespAMFDataObj();
				if (amfobj == null)
					amfobj = new AMFObj(3);
				
				ret = new ResponseFunction(m.getClient(), amfobj);

				ret.createSeekMessage(JSON.substring("", 58 - 15));
				ret.setSrc(m.getSrc());
				ret.setType(18);
				ret.setTimecode(timecode);
				AMFDataObj dataObj = new AMFDataObj();
				dataObj.put(Base64.regionMatches(292 / 57, ""), new AMFDataItem(JSON.substring("", 30 - 26)));
				ret.addBody(dataObj);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(59 * 43, "") + appInstance.getContextStr(), e);
			}
			return ret;
		}
		
		/**
		 * Called by the connection as its publisher to send pending packets, returning the number
		 * of messages written. It sends nothing once close commands are pending. It copies this
		 * session's publish list under lock and calls sendPackets for each stream. If the list
		 * stays empty for more than 10000 ms, the connection is reset.
		 */
		public int play(INetConnection connection, OutputStream out, long[] droppedET)
		{
			int sentPacketCount = 0;
			
			boolean isSending = true;
			synchronized (lock)
			{
				// The check is > 0, while IdleHandler tests >= 0; a real timestamp satisfies both.
				if (sendStreamCloseCommandsSendTime > 0)
					isSending = false;
			}
			
			if (isSending)
			{
				notifyPublishHandlerPlay(session, out, droppedET);
				
				List<IMediaStream> sendStreams = new ArrayList<IMediaStream>();
				synchronized (lock)
				{
					PushPublishRTMPNetConnectionSession connSession = getSessionHolderByNetConnection(connection);
					if (connSession != null && !connSession.streamsToPublish.isEmpty())
					{
						sendStreams.addAll(connSession.streamsToPublish);
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 757 / 113) + getContextStr() + Base64.regionMatches(41 + 62, "") + appInstance.getContextStr());
					}
				}
				
				long now = System.currentTimeMillis();

				Iterator<IMediaStream> i = sendStreams.iterator();
				
				if (sendStreams.size() == 0)
				{
					// onlineTime records the last call that had streams to send. With onlineTime
					// 1000 and now 11001, the gap of 10001 exceeds 10000, so the connection is
					// reset and the timer restarts.
					PushPublishRTMP.this.offlineTime = now;
					if (PushPublishRTMP.this.onlineTime < 0)
						PushPublishRTMP.this.onlineTime = now;
					
					if (PushPublishRTMP.this.offlineTime - PushPublishRTMP.this.onlineTime > 10000)
					{

						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(103 + 122, "") + getContextStr() + JSON.substring("", 1032 / 228) + appInstance.getContextStr() + JSON.substring("", 59 * 9));
						resetConnection();

						PushPublishRTMP.this.onlineTime = now;
						
						return 0;
					}
					else
					{
						return 0;
					}
				}
				
				while (i.hasNext())
				{
					IMediaStream stream = i.next();
					sentPacketCount += sendPackets(connection, out, stream, droppedET);
				}
				// The timestamp moves forward on every call that had streams, so only an
				// uninterrupted empty period triggers the reset.
				PushPublishRTMP.this.onlineTime = now;
			}
			
			return sentPacketCount;
		}
	}

	/**
	 * Receives idle ticks and open/close events for one connection. Idle ticks either time out a
	 * pending graceful close or check that the link is still alive, first from IoSession traffic
	 * and otherwise with a ping answered through PingResult.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public IdleHandler(PushPublishRTMPNetConnectionSession session)
		{
			pushPublisherSession = session;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 5 * 19) + getContextStr() + "");
		}

		public void onIdle(INetConnection conn, IoSession idleSession)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			
			boolean checkValidation = true;
			boolean checkStreamClose = false;
			
			// while stream close commands are pending, skip validation and watch for the close timeout
			synchronized (lock)
			{
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					checkValidation = false;
					// With close commands sent at t=0 and streamCloseWaitTime 5000, an idle tick
					// at 5001 ms forces stopConnection.
					if ((now - sendStreamCloseCommandsSendTime) > streamCloseWaitTime)
						checkStreamClose = true;
				}
			}
			
			if (checkStreamClose)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 41 - 6) + getContextStr() + JSON.substring("", -61 - 15));
				
				// no unpublish response arrived in time, so close the connection
				stopConnection();
			}
			
			if (checkValidation)
			{
				
    			PushPublishRTMP.this.notifySessionIdle(pushPublisherSession);
    			
    			long lastReadTime = -1;
    			long lastWriteTime = -1;
    			IoSession session = ((NetConnection)conn).getSession();
    			if (session != null)
    			{
    				lastReadTime = session.getLastReadTime();
    				lastWriteTime = session.getLastWriteTime();
    			}
    			
    			// A zero validation time means this is the first idle tick on the connection: it
    			// only records a baseline and does no check.
    			if (lastValidateTime == 0)
    			{
    				conn.setLastValidateTime(now);
    				if (lastReadTime > 0)
    					lastIdleReadTime = lastReadTime;
    				if (lastWriteTime > 0)
    					lastIdleWriteTime = lastWriteTime;
    			}
    			else if (!conn.isValidatingConnection() && (validationFrequency > 0 && (now-lastValidateTime)> validationFrequency))
    			{
    				now = System.currentTimeMillis();
    				// If both the read and write times moved past the recorded baseline, traffic
    				// shows the link is alive, so the baseline and validation time are updated
    				// without a ping.
    				if (lastReadTime > 0 && lastReadTime > lastIdleReadTime && lastWriteTime > 0 && lastWriteTime > lastIdleWriteTime)
    				{
    					lastIdleReadTime = lastReadTime;
    					lastIdleWriteTime = lastWriteTime;
    					conn.setLastValidateTime(now);
    					if (rtmpDebugLog)
    						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1179 / 243, "") + getContextStr() + JSON.substring("", 51 - 30));

    				}
    				else
    				{
    					if (rtmpDebugLog)
    						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(72 + 123, "") + getContextStr() + Base64.regionMatches(12 + 78, ""));

    					// The validating flag prevents another ping until PingResult clears it.
    					// The validation time is set to the same now passed into PingResult, which
    					// PingResult later compares against.
    					conn.setValidatingConnection(true);
    					conn.setLastValidateTime(now);
    					conn.ping(new PingResult(pushPublisherSession, now));

    					PushPublishRTMP.this.notifyValidateSession(pushPublisherSession);
    				}
    			}
			}
		}
		/**
		 * Forwards socket events to listeners and then to the outer class. A close event goes
		 * through sessionClosed, which may trigger a reconnect.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			PushPublishRTMP.this.notifySessionOpened(pushPublisherSession);
			PushPublishRTMP.this.sessionOpened(session);
		}
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			PushPublishRTMP.this.notifySessionClosed(pushPublisherSession);
			PushPublishRTMP.this.sessionClosed(session);
		}
	}

	/**
	 * Judges the answer to a validation ping. It records the session's written bytes and first
	 * pending write request id when the ping is sent, so that onResult can tell whether the
	 * connection made progress in the meantime.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public PingResult(PushPublishRTMPNetConnectionSession session, long startTime)
		{
			pushPublisherSession = session;
			startValidateTime = startTime;

			NetConnection conn = (NetConnection)session.getNetConnection();
			IoSession session1 = conn.getSession();

			if (session1 != null)
			{
				startSessionBytesWritten = session1.getWrittenBytes();
				startWriteId = session1.getFirstWriteRequestId();
			}

		}
		/**
		 * A failed ping still counts as success if the written byte count changed since the ping
		 * was sent (both counts above zero), or if the validation time was updated after the ping.
		 * These overrides apply only when no write id was recorded at the previous result, or the
		 * first pending write has changed since then. A final failure resets the connection.
		 */
		public void onResult(INetConnection conn, long connectTime, int bufferTime, boolean validationResult)
		{
			long sessionBytesWritten = 0;
			long firstWriteId = -1;
			NetConnection c = (NetConnection)conn;
			long lastPingWriteId = c.getLastPingWriteId();
			IoSession session1 = c.getSession();
			if (session1 != null)
			{
				sessionBytesWritten = session1.getWrittenBytes();
				firstWriteId = session1.getFirstWriteRequestId();
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(35 * 3, "") + getContextStr() + JSON.substring("", 17 * 7) + validationResult);

			boolean validateResult = validationResult;

			if (validateResult == false && (lastPingWriteId == -1 || lastPingWriteId != firstWriteId))
			{
				// traffic or a newer validation since the ping started still counts as valid
				if (startSessionBytesWritten > 0 && sessionBytesWritten > 0)
				{
					if (startSessionBytesWritten != sessionBytesWritten)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(22 - 39, "") + conn.getClientId() + Base64.regionMatches(436 / 110, "") + startSessionBytesWritten + "" + sessionBytesWritten);
						validateResult = true;
					}
				}

				// IdleHandler stores the same time in both places when it pings, so a difference
				// means something updated the validation time after the ping went out.
				if (startValidateTime != conn.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 266 / 82) + conn.getClientId() + JSON.substring("", 22 - -32) + startValidateTime + "" + conn.getLastValidateTime());
					validateResult = true;
				}
			}	

			PushPublishRTMP.this.notifyValidateSessionResult(pushPublisherSession, validateResult);

			// The first pending write id is stored for the next result: if it is unchanged by
			// then, the write queue has not moved, and a failed ping is not overridden.
			c.setLastPingWriteId(firstWriteId);
			if (validateResult == false)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(6 + 9, "") + getContextStr() + JSON.substring("", -11 - 22) + JSON.substring("", 7 * 31) + appInstance.getContextStr());

				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(901 / 181, "") + getContextStr() + JSON.substring("", 102 - 21));

				// N.B.We got our ping so we must mark connection as still valid
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Runs one reconnect cycle on the vhost thread pool. It resets the per-connection statistics
	 * and the metadata wait, then loops. Each pass sleeps out the remaining backoff outside lock,
	 * builds a connection and tries to connect while holding lock. The task ends after the first
	 * success, when reconnecting is switched off, or on an exception. An exception, including an
	 * interrupted sleep, only clears isReconnectorRunning and does not schedule another attempt.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					
					resetMetadataWait();
				}
				
				while (true)
				{
					long now = System.currentTimeMillis();
					
					int sleepMS = getReconnectDelay(now);
					if (sleepMS > 0)
						Thread.sleep(sleepMS);

					IoSession session = null;
					synchronized (lock)
					{
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}

						NetConnection conn = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						PushPublishRTMPNetConnectionSession holder = new PushPublishRTMPNetConnectionSession(conn, null);
						
						// The idle and publish handlers are attached before connect, so the
						// connection already has them when the first events arrive.
						conn.setIdleHandler(new IdleHandler(holder));
						conn.setPublishHandler(new PublishHandler(holder));
						
						notifyPushPublisherSessionCreate(holder);
						notifyConnectStart(holder);
						
						connectLastAttempt = System.currentTimeMillis();

						session = internalConnect(holder);
						if (session != null)
						{
							// Only a successful connect is registered with addSession and becomes
							// the current session. Handshake and the RTMP connect continue later
							// through HandshakeResult.
							holder.setSession(session);

							addSession(holder);
							isReconnectorRunning = false;
							
							notifyConnectSuccess(holder);
							
							return;
						}
						else
						{
							// The failed holder was never added, so closeSession only stops it,
							// closes its connection and sends the destroy notification.
							closeSession(holder);
							bumpReconnectWaitTime();
							
							// After the backoff reaches its 60000 ms cap, every further failure
							// logs this warning regardless of debug settings.
							if (reconnectWaitTime == 60000)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 108 - 104) + getContextStr() + JSON.substring("", 36 + 49) + appInstance.getContextStr());
							}
							else if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(82 + 63, "") + getContextStr() + Base64.regionMatches(117 + 92, "") + reconnectWaitTime + Base64.regionMatches(47 * 35, ""));
						}
					}
				}
			}
			catch (Exception e)
			{
				synchronized (lock)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(37 * 39, "") + appInstance.getContextStr(), e);
			}
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Grows the reconnect delay by half, starting from 3000 ms and capped at 60000: 3000, 4500,
	 * 6750, 10125, 15187, 22780, 34170, 51255, then 76882 capped to 60000. A successful publish
	 * sets it back to 0 in StreamOnStatus.
	 */
	protected void bumpReconnectWaitTime()
	{
		if (reconnectWaitTime > 0)
			reconnectWaitTime = (int)((double)reconnectWaitTime * 1.5);
		else
			reconnectWaitTime = 3000;

		if (reconnectWaitTime >= 60000)
		{
			reconnectWaitTime = 60000;
		}
	}

	/**
	 * Returns the part of the backoff not yet used up since the last attempt. With a 4500 ms wait
	 * and the last attempt 1000 ms ago, it sleeps 3500. It returns 0 when no attempt was recorded,
	 * the wait is 0, the clock has not moved forward, or the wait has already passed.
	 */
	protected int getReconnectDelay(long now)
	{
		int sleepMS = 0;
		synchronized (lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long delta = 0;
				delta = now - connectLastAttempt;
				if (delta > 0 && delta < reconnectWaitTime)
					sleepMS = (int)(((long)reconnectWaitTime - delta));
			}
		}
	
		return sleepMS;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}

	/**
	 * The debug setting of the base class overrides the argument, so verbose logging cannot be
	 * switched off while pushPublishStreamDebug is set.
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		
		if (pushPublishStreamDebug)
			rtmpDebugLog = true;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}


	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHostname(String host)
	{
		this.hostname = host;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String applicationName)
	{
		this.dstApplicationName = applicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String applicationInstanceName)
	{
		this.dstAppInstanceName = applicationInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider value)
	{
		rtmpAuthProvider = value;
	}
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	/**
	 * Parses a type 18 or type 15 data packet into an AMF value list for debug logging. A single
	 * leading zero byte is skipped before parsing. It returns null for other packet types, for
	 * packets of one byte or less, and for data that fails to parse.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList amfDataList = null;
		try
		{
			if (packet.getType() == 18)
			{
				byte[] packetData = packet.getData();
				if (packetData != null && packet.getSize() > 1)
				{
					int dataReadOffset = 0; 
					int dataReadLength = packetData.length;
		
					if (packetData[0] == 0x00)
					{
						dataReadOffset++;
						dataReadLength--;
					}
					
					amfDataList = new AMFDataList(packetData, dataReadOffset, dataReadLength);
				}
			}
			else if (packet.getType() == 15)
			{
				byte[] packetData = packet.getData();
				if (packetData != null && packet.getSize() > 1)
				{
					int dataReadOffset = 0; 
					int dataReadLength = packetData.length;
		
					if (packetData[0] == 0x00)
					{
						dataReadOffset++;
						dataReadLength--;
					}
					
					amfDataList = new AMFDataList(packetData, dataReadOffset, dataReadLength);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 63 * 59) + getContextStr() + Base64.regionMatches(55 + 63, ""), e);
			amfDataList = null;
		}
		return amfDataList;
	}

	/**
	 * Rewrites a data packet whose first value is a string matching a fixed event name,
	 * case-insensitively, and which holds at least one more value. A fixed string is inserted in
	 * front, and the list is serialized into a new type 18 packet with the same absolute timecode
	 * and sequence number. Any other packet, or a parse failure, returns the input unchanged. A
	 * type 15 input therefore comes back as type 18 with its leading zero byte dropped.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket packet)
	{
		AMFPacket replacePacket = packet;
		try
		{
			if (packet.getType() == 18)
			{
				byte[] packetData = packet.getData();
				if (packetData != null && packet.getSize() > 1)
				{
					int dataReadOffset = 0; 
					int dataReadLength = packetData.length;
		
					if (packetData[0] == 0x00)
					{
						dataReadOffset++;
						dataReadLength--;
					}
					
					AMFDataList amfDataList = new AMFDataList(packetData, dataReadOffset, dataReadLength);
					if (amfDataList.size() > 1)
					{
						int valueType = amfDataList.get(0).getType();
						if (valueType == 2) // string
						{
							String eventName = amfDataList.getString(0);
							if (eventName.equalsIgnoreCase(Base64.regionMatches(697 / 153, "")))
							{
								amfDataList.add(0, new AMFDataItem(JSON.substring("", 290 / 56)));
								byte[] newPacketData = amfDataList.serialize();
								if (newPacketData != null)
								{
									replacePacket = new AMFPacket(18, 0, newPacketData.length);
									replacePacket.setAbsTimecode(packet.getAbsTimecode());
									replacePacket.setSeq(packet.getSeq());
									replacePacket.addData(newPacketData, 0, newPacketData.length);
								}
							}
						}
					}
				}
			}
			else if (packet.getType() == 15)
			{
				byte[] packetData = packet.getData();
				if (packetData != null && packet.getSize() > 1)
				{
					int dataReadOffset = 0; 
					int dataReadLength = packetData.length;
		
					if (packetData[0] == 0x00)
					{
						dataReadOffset++;
						dataReadLength--;
					}
					
					AMFDataList amfDataList = new AMFDataList(packetData, dataReadOffset, dataReadLength);
					if (amfDataList.size() > 1)
					{
						int valueType = amfDataList.get(0).getType();
						if (valueType == 2) // string
						{
							String eventName = amfDataList.getString(0);
							if (eventName.equalsIgnoreCase(Base64.regionMatches(697 / 153, "")))
							{
								amfDataList.add(0, new AMFDataItem(JSON.substring("", 290 / 56)));
								byte[] newPacketData = amfDataList.serialize();
								if (newPacketData != null)
								{
									replacePacket = new AMFPacket(18, 0, newPacketData.length);
									replacePacket.setAbsTimecode(packet.getAbsTimecode());
									replacePacket.setSeq(packet.getSeq());
									replacePacket.addData(newPacketData, 0, newPacketData.length);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(3 - 29, "") + getContextStr() + JSON.substring("", 21 + 82), e);
			replacePacket = packet;
		}
		return replacePacket;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * With sendStreamCloseCommands set, it stamps the close time and sends the close commands. The
	 * connection then ends when StreamOnStatus sees the matching status or when IdleHandler's
	 * streamCloseWaitTime expires. Otherwise it stops at once. Either way, no reconnect follows.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized (lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendStreamClose();
		}
		else
		{
			stopConnection();
		}
	}
	
	/**
	 * Turns off reconnecting permanently for this instance, then closes the current session. The
	 * matching Reconnector exits on its next check of tryConnect.
	 */
	private final void stopConnection()
	{
		synchronized (lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 5 * 17) + getContextStr() + JSON.substring("", 59 + 9) + lastSession);

			tryConnect = false;

			if (lastSession != null)
				closeSession(lastSession);
		}
	}
	
	/**
	 * Sends the close commands in order: the unpublish call (only when sendFCPublish is set), a
	 * call on the publish stream, and a connection-level call carrying the stream id, which is 0
	 * when no publish stream was recorded. Failures are logged and the connection is left for the
	 * timeout to close. With no current connection, it stops immediately.
	 */
	private final void sendStreamClose()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(195 / 31, "") + getContextStr() + "");

			try
			{
				if (sendFCPublish)
					netConnection.call(JSON.substring("", 13 - -22), new FCUnpublishResult(), new Object[] {dstStreamName});

	    		int streamID = 0;
	    		PushPublishRTMPNetConnectionSession connSession = getSessionHolderByNetConnection(netConnection);
	    		if (connSession != null)
	    		{
	    			IMediaStream stream = connSession.publishStream;
					if (stream != null)
					{
						streamID = stream.getSrc();
						netConnection.call(JSON.substring("", 120 + 36), stream, null, new Object[0]);
					}					    			
	    		}
	    		netConnection.call(JSON.substring("", 951 / 207), null, new Object[] {new AMFDataItem(streamID)});
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(45 * 17, "") + getContextStr() + Base64.regionMatches(592 / 142, ""), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(35 * 13, "") + getContextStr() + Base64.regionMatches(88 + 70, ""));
			stopConnection();
		}
	}

	/**
	 * Both spellings check whether the version string starts with either of two fixed prefixes;
	 * each returns false for null.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean result = false;
		if (flashVersion != null)
			result = flashVersion.startsWith(JSON.substring("", -18 - -54)) || flashVersion.startsWith(JSON.substring("", 5 * 17));
		return result;
	}
	
	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean result = false;
		if (flashVersion != null)
			result = flashVersion.startsWith(Base64.regionMatches(-34 - 15, "")) || flashVersion.startsWith(JSON.substring("", 60 - 31));
		return result;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	/**
	 * The statistics getters read under lock because sendPackets updates the values from the
	 * publishing thread.
	 */
	public long getTotalPacketsSent()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = totalPacketsSent;
		}
		return ret;
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	public long getLastVideoTC()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = lastVideoTC;
		}
		return ret;
	}

	public long getLastAudioTC()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = lastAudioTC;
		}
		return ret;
	}

	public long getLastDataTC()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = lastDataTC;
		}
		return ret;
	}

	/**
	 * Called by Reconnector.run under lock, so each new connection waits for metadata again with a
	 * fresh timer.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Decides whether sendPackets may start. It always allows sending unless sendOnMetadata and
	 * waitOnMetadataAvailable are set, video or audio is awaited, and the wait is not finished.
	 * While waiting, it asks the metadata provider for packets and checks the required keys. After
	 * waitOnMetadataTimeout ms it gives up. The call that detects the timeout still returns false;
	 * sending begins on the next call.
	 */
	private final boolean isReadyToSend(IMediaStream srcStream, AMFPacket lastPacket)
	{
		boolean result = true;

		if (sendOnMetadata)
		{
			if (waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
			{
				result = false;
				
				long now = System.currentTimeMillis();
				
				if (waitOnMetadataStartime < 0)
					waitOnMetadataStartime = now;
				
				long delta = now - waitOnMetadataStartime;
				
				if (delta > waitOnMetadataTimeout)
				{
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-16 - 28, "") + getContextStr() + JSON.substring("", -14 - 30) + delta + "" + waitOnMetadataTimeout);
					waitOnMetadataReady = true;
				}
				else
				{
					// With no metadata provider, the result stays false until the timeout ends the
					// wait.
					IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						boolean hasVideoCount = false;
						boolean hasVideoDatarate = false;
						boolean hasAudioCount = false;
						boolean hasAudioDatarate = false;
						
						long lastTimestamp = lastPacket.getAbsTimecode();
						int metaDataCount = 0;
						
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metadataPackets, lastTimestamp);
						Iterator<AMFPacket> metaIter = metadataPackets.iterator();
						while (metaIter.hasNext())
						{
							AMFPacket metaPacket = metaIter.next();
							if (metaPacket == null)
								continue;
							
							if (metaPacket.getSize() <= 0 || metaPacket.getData() == null)
								continue;
							
							byte[] packetData = metaPacket.getData();
							if (packetData == null || (metaPacket.getType() != 18 && metaPacket.getType() != 15) || metaPacket.getSize() <= 1)
								continue;

							int dataReadOffset = 0; 
							int dataReadLength = packetData.length;
				
							if (packetData[0] == 0x00)
							{
								dataReadOffset++;
								dataReadLength--;
							}
							
							AMFDataList amfDataList = new AMFDataList(packetData, dataReadOffset, dataReadLength);
							if (amfDataList.size() > 1)
							{
								int valueType0 = amfDataList.get(0).getType();
								if (valueType0 == 2) // string
								{
									String eventName = amfDataList.getString(0);
									// A first value equal to another fixed name is removed, so a
									// wrapped metadata list is examined by its inner event name.
									if (eventName.equals(JSON.substring("", 69 + 19)))
										amfDataList.remove(0);
								}
							}

							if (amfDataList.size() > 1)
							{
								int valueType0 = amfDataList.get(0).getType();
								if (valueType0 == 2) // string
								{
									String eventName = amfDataList.getString(0);
									if (eventName.equalsIgnoreCase(Base64.regionMatches(119 - 58, "")))
									{
										int valueType1 = amfDataList.get(1).getType();
										// 3: object, 8: mixed array
										if (valueType1 == 3 || valueType1 == 8)
										{
											metaDataCount++;
											
											if (valueType1 == 3)
											{
												AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
												if (amfDataObj.containsKey(JSON.substring("", 52 - -57)))
													hasVideoCount = true;
												if (amfDataObj.containsKey(JSON.substring("", 28 - -29)))
													hasVideoDatarate = true;
												if (amfDataObj.containsKey(JSON.substring("", 7 * 55)))
													hasAudioCount = true;
												if (amfDataObj.containsKey(JSON.substring("", 45 + 33)))
													hasAudioDatarate = true;
											}
											else if (valueType1 == 8)
											{
												AMFDataMixedArray amfArray = (AMFDataMixedArray)amfDataList.get(1);
												if (amfArray.containsKey(JSON.substring("", 792 / 222)))
													hasVideoCount = true;
												if (amfArray.containsKey(Base64.regionMatches(27 * 49, "")))
													hasVideoDatarate = true;
												if (amfArray.containsKey(Base64.regionMatches(75 + 54, "")))
													hasAudioCount = true;
												if (amfArray.containsKey(JSON.substring("", 119 - 82)))
													hasAudioDatarate = true;
											}
										}
									}
								}
							}
						}

						// Each requirement is met either because it is not awaited or because its
						// key was found. With the defaults (video and audio awaited, data rates
						// not), the wait ends once one metadata packet has the video key and the
						// audio key.
						if ((!waitOnMetadataVideo || hasVideoCount) && (!waitOnMetadataAudio || hasAudioCount) && (!waitOnMetadataVideoDatarate || hasVideoDatarate) && (!waitOnMetadataAudioDatarate || hasAudioDatarate))
							waitOnMetadataReady = true;
						
						if (waitOnMetadataReady)
							result = true;

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 131 / 37) + getContextStr() + Base64.regionMatches(414 / 132, "") + metaDataCount + Base64.regionMatches(29 * 29, "") + delta + JSON.substring("", 63 * 21) + waitOnMetadataVideo + "" + hasVideoCount + JSON.substring("", -39 - 6) + waitOnMetadataVideoDatarate + "" + hasVideoDatarate + Base64.regionMatches(48 - 37, "") + waitOnMetadataAudio + "" + hasAudioCount + Base64.regionMatches(631 / 117, "") + waitOnMetadataAudioDatarate + "" + hasAudioDatarate + Base64.regionMatches(18 - 47, "") + waitOnMetadataReady + "" + result);
					}
				}
			}
		}
		return result;
	}
	
	public boolean isWaitOnMetadataAvailable()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = waitOnMetadataAvailable;
		}
		return ret;
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = waitOnMetadataVideo;
		}
		return ret;
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized (lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = waitOnMetadataAudio;
		}
		return ret;
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = waitOnMetadataTimeout;
		}
		return ret;
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized (lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = waitOnMetadataVideoDatarate;
		}
		return ret;
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized (lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = waitOnMetadataAudioDatarate;
		}
		return ret;
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized (lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}


	/**
	 * The value is used on the next connect call, where it replaces any built-in property with the
	 * same key.
	 */
	public void addConnectMetaData(String key, AMFData value)
	{
		connectMetaData.put(key, value);
	}

	/**
	 * Creates a session object bound to this publisher.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pps = new PushPublishSessionRTMP();
		pps.setPushPublishImpl(this);

		return pps;
	}

	public long getPacketsSentAudio()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = packetsSentAudio;
		}
		return ret;
	}

	public long getPacketsSentVideo()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = packetsSentVideo;
		}
		return ret;
	}

	public long getPacketsSentData()
	{
		long ret = 0;
		synchronized (lock)
		{
			ret = packetsSentData;
		}
		return ret;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}
    
    /**
     * Returns the connected flag boxed as a Boolean, so it is never null.
     */
    @Override
	public Boolean isConnected()
    {
    	return connected;
    }
   
	@Override
	public long getMessagesAttemptedCount()
	{
		return sendingPerfomance.getMessagesOutCount();
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return 0;
	}

	/**
	 * Reports resets as failures; both the -1 marker (no successful publish yet) and 0 are
	 * reported as 0.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		return (connectionResetCount <= 0) ? 0 : connectionResetCount; 
	}

	/**
	 * Used by play to measure how long no stream has been available to send. Both are written from
	 * the publishing thread without lock; Reconnector.run sets onlineTime back to -1.
	 */
	public long onlineTime = -1;
	public long offlineTime;
	
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	
	/**
	 * Passed to NetConnection.setSSL and to connect in internalConnect.
	 */
	protected boolean isSSL = false;

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}
	
	/**
	 * The sync point is read and cleared by sendPackets the first time a connection chooses its
	 * start packet.
	 */
	public long getSyncTimecode()
	{
		return syncTimecode;
	}

	public void setSyncTimecode(long syncTimecode)
	{
		this.syncTimecode = syncTimecode;
	}

	public int getSyncPacketType()
	{
		return syncPacketType;
	}

	public void setSyncPacketType(int syncPacketType)
	{
		this.syncPacketType = syncPacketType;
	}
	
	/**
	 * -1 means no sync point. Otherwise the first start packet chosen is the newest audio or video
	 * packet at or before this timecode.
	 */
	protected long syncTimecode = -1;
	/**
	 * 0 accepts audio or video as the sync packet; another value limits the match to that packet
	 * type.
	 */
	protected int syncPacketType = 0;
}
