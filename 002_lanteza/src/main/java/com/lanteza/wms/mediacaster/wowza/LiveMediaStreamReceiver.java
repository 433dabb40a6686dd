/*
 * Pulls a live stream from a remote origin over a NetConnection and republishes it locally as a
 * clientless stream. init builds the local stream, applies settings and calls connect. connect
 * decodes the candidate URLs and starts a Reconnector on the vhost thread pool, which tries the
 * URLs in turn until a session opens. Replies then move through a chain of callbacks:
 * HandshakeResult sends the connect arguments, ConnectResult asks for a stream, and
 * StreamCreateResult attaches status handlers and sends the play call. IdleHandler and PingResult
 * check that the link is alive, and doWatchdog checks that stream data keeps advancing; both reset
 * the connection when it stops. The inherited lock guards the URL array, its index and the
 * session, while lockReconnector guards the reconnector flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;
	
	/**
	 * Judges a liveness ping sent by IdleHandler. The constructor records the session's
	 * written-byte count and the id of the first queued write at send time. A failed reply is then
	 * forgiven when bytes moved since the ping was sent, or when a newer validation has run. It is
	 * not forgiven when the head of the write queue has not changed since the previous reply.
	 */
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * The validate time stamped when this ping was sent.
		 */
		private long startTime = 0;
		/**
		 * Stays 0 when there was no session at send time, which turns off the byte-progress check
		 * below.
		 */
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection conn, long startTime)
		{
			this.startTime = startTime;			
			IoSession session = ((NetConnection)conn).getSession();
			if (session != null)
			{
				this.writtenBytes = session.getWrittenBytes();
				this.firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}
		
		public void onResult(INetConnection conn, long timeStamp, int transactionId, boolean bSuccess)
		{
			IoSession session = ((NetConnection)conn).getSession();
			long newWrittenBytes = 0;			
			long newFirstWriteRequestId = -1;
			// Set at the end of the previous onResult call, so it holds the queue head seen by the
			// last ping.
			long lastPingWriteId = ((NetConnection)conn).getLastPingWriteId();
			if (session != null)
			{
				newWrittenBytes = session.getWrittenBytes();
				newFirstWriteRequestId = session.getFirstWriteRequestId();
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(53 * 35, "")+contextStr+Base64.regionMatches(13 * 17, "")+bSuccess);		
			
			if (!bSuccess)
			{
				// The same write request is still first in the queue, so nothing was flushed since
				// the last ping and the failure stands.
				if (lastPingWriteId != -1 && lastPingWriteId == newFirstWriteRequestId)
				{
					// ping still in the same place in the queue
				}
				else
				{
					// Bytes were written while the ping was pending, so the link is moving. For
					// example, 5000 bytes at send and 5600 now turns the result into success.
					if (writtenBytes > 0 && newWrittenBytes > 0 && writtenBytes != newWrittenBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 1244 / 219)+conn.getClientId()+Base64.regionMatches(491 / 80, "")+writtenBytes+""+newWrittenBytes);
						bSuccess = true;
					}
					// A different validate time means another validation ran after this ping was
					// sent, so this failure is treated as stale.
					if (startTime != conn.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 865 / 143)+conn.getClientId()+Base64.regionMatches(-3 - -45, "")+startTime+""+conn.getLastValidateTime());
						bSuccess = true;
					}
				}
			}			

			((NetConnection)conn).setLastPingWriteId(newFirstWriteRequestId);
			
			if (!bSuccess)
			{
				// Logged before the reset, because resetConnection removes and closes the session
				// that this check reads.
				logSslFailure();
				
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 116 - 13)+contextStr+Base64.regionMatches(1278 / 192, ""));
				// A dead link restarts the URL rotation from the first URL.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(477 / 132, ""));													
				// Clearing the validating flag lets IdleHandler send the next ping. Stamping the
				// time starts a new quiet window.
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}		
	}
	
	/**
	 * Attached to each NetConnection by HandshakeResult. It sends a ping when the connection has
	 * gone more than 10 seconds without validation and no ping is pending. It also forwards
	 * session open and close events to the receiver.
	 */
	class IdleHandler implements  INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}		

		public void onIdle(INetConnection conn, IoSession session)
		{
			long curTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			// A fixed local window of 10000 ms, used here in place of the outer class's stream
			// timeout. For example, if the last validation was at t=0, an idle call at t=10001
			// sends a ping.
			long streamTimeout = 10000;
			// Zero means the connection was never validated. This first call only stamps the time,
			// so the first ping comes one full window later.
			if (lastValidateTime == 0)
				conn.setLastValidateTime(curTime);
			else if (!conn.isValidatingConnection() && streamTimeout > 0)
			{
				long timeSinceValidation = curTime - lastValidateTime;
				if (timeSinceValidation > streamTimeout)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 55 * 15)+contextStr+Base64.regionMatches(1385 / 222, ""));
					
					// The flag is set before pinging so that later idle calls do not send
					// overlapping pings while this one is pending. PingResult clears it again.
					conn.setValidatingConnection(true);
					curTime = System.currentTimeMillis();
					conn.setLastValidateTime(curTime);
					// The same fresh time is stored on the connection and given to PingResult.
					// This is how PingResult detects a validation that ran later.
					conn.ping(new PingResult(conn, curTime));
				}
			}
		}

		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			// Session events are handed to the receiver. sessionClosed there decides whether to
			// reconnect.
			sessionOpened(session);
		}

		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			sessionClosed(session);
		}		
	}
	
	
	/**
	 * Handles onStatus messages from the origin stream. The status code is read from the info
	 * object at parameter index 3. Three code constants are handled. The first switches to the
	 * next URL when resetOnStreamNotFound is set. The second announces a publish and reads an
	 * optional timecode offset. The third resets timecodes and announces an unpublish. Every code
	 * is debug-logged.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// With fewer than four parameters there is no info object, and the message is ignored.
			if (3 < params.size())
			{
				AMFDataObj ret = params.getObject(3);
				String codeStr = ret.getString(Base64.regionMatches(11 * 19, "")); 
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 23 * 43)+contextStr+JSON.substring("", 113 + 49)+codeStr);
				
				if (codeStr.equals(JSON.substring("", 39 * 37)))
				{
					if (resetOnStreamNotFound)
					{
						String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
						
						logSslFailure();
						
						// Moves to the next URL and wraps around. For example, with 3 URLs and
						// current index 2, the reconnect starts at index 0.
						int startIndex = liveMediaStreamURLIndex + 1;
						startIndex %= liveMediaStreamURL.length;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 8 + 69)+contextStr+Base64.regionMatches(14 - -17, "")+url);
						resetConnection(startIndex);
					}
				}
				
				if (codeStr.equals(Base64.regionMatches(38 - -52, "")))
				{                                                                                                				
					// notifyUnpublish is true when a publish was already announced. Listeners get
					// the matching unpublish before the new publish, so the events stay paired.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					
					String timecodeStr = null;
					long timecode = 0;
					if (ret.containsKey(JSON.substring("", 23 * 35)))
					{
						try
						{
							timecodeStr = ret.getString(Base64.regionMatches(52 - 23, ""));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(""))
								{
									timecodeStr = timecodeStr.substring(0, timecodeStr.length() - 1);
								}
								// If the key is missing or parsing throws, timecode stays 0, so
								// the offset below is reset to 0 rather than keeping the old
								// value.
								timecode = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(-27 - -54, "")+timecode);														
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(
																		Base64.regionMatches(111 + 60, ""),
																		JSON.substring("", 19 * 57),getContextStr(),e.toString()),e);
						}
					}
					// This value is what getStreamTimecodeOffset returns.
					streamTimecodeOffset = timecode;

					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					// Marks that an unpublish is now owed to listeners. resetConnection or the
					// third status code sends it.
					notifyUnpublish = true;
				}			
				
				if (codeStr.equals(Base64.regionMatches(39 * 33, "")))
				{
					// Timecodes are reset first. The unpublish is announced only if a publish was
					// announced before.
					resetStreamTimecodes();
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
								
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(13 - -45, "")+codeStr);
			}		
		}
		
		
	}	

	/**
	 * Reads the code from the info object at parameter index 1 of an onPlayStatus message. The
	 * code is only logged, and only when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj ret = params.getObject(1);
			String codeStr = ret.getString(JSON.substring("", 11 - 31));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -56 - 10)+contextStr+JSON.substring("", 1265 / 182)+codeStr);
		}
		
		
	}	

	/**
	 * Handles the reply to the stream-creation call that ConnectResult sends. The stream id at
	 * parameter index 3 is looked up, or created, on the connection's stream map. Status handlers
	 * are attached before any call is sent for this stream. Then come an optional subscribe call,
	 * an optional packetizer call, and the play call with the current URL's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			int streamId = params.getInt(3);

			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 931 / 183)+contextStr+JSON.substring("", -65 - 5)+stream);
			
			// With no local stream, the sequence stops here. No play call is made, and the
			// watchdog later finds no progress.
			if (stream == null)
				return;
			
			stream.setNetConnection(conn);
			stream.registerOnStatus(new StreamOnStatus(receiver));
			stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

			String streamName = null;
			// The index is read under lock because the Reconnector and the reset paths change it.
			synchronized(lock)
			{
				streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
			}
			
			if (callFCSubscribe)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 338 / 97));
				conn.call(Base64.regionMatches(61 - -53, ""), null, streamName);
			}					

			String packetizerName = mediaCasterStreamItem.getLiveStreamPacketizer();
			String repeaterName = mediaCasterStreamItem.getLiveStreamRepeater(); 
			
			// Sent only when the caster stream item names a packetizer. The repeater name may be
			// null.
			if (packetizerName!= null)
				conn.call(JSON.substring("", -29 - -62), stream, null, packetizerName, repeaterName);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -37 - -47)+contextStr+Base64.regionMatches(38 - -61, "")+streamName);
			
			// The play call goes out last, so every setting call above is sent before it.
			conn.call(Base64.regionMatches(304 / 54, ""), stream, null, streamName);
		}
		
	}

	/**
	 * Handles the connect reply. It first stores repeater capabilities from the info object at
	 * index 3, or 0 when the key is absent. On the success code it may pass a decrypted token to
	 * the origin, records the client id, may send the stream type, and then asks for a stream. On
	 * any other code, or when there is no info object, it moves the start index past the current
	 * URL and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj ret = getParamObj(params,3);
			if (ret != null)
			{
				int rs = 0;
				if (ret.containsKey(Base64.regionMatches(1169 / 235, "")))
				{
					// The value arrives as a Double and is cut to an int, so 3.0 becomes 3.
					rs = ((Double) ret.get(JSON.substring("", 902 / 240)).getValue()).intValue();
				}
				netConnection.setLiveRepeaterCapabilities(rs);

				ret.getString(Base64.regionMatches(75 + 84, "")); 
				String codeStr = ret.getString(JSON.substring("", 85 + 50)); 

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 35 + 106)+contextStr+Base64.regionMatches(28 - -12, "")+codeStr);			

				if (codeStr.equals(Base64.regionMatches(512 / 107, "")))
				{
					String encodedSecret = ret.getString(JSON.substring("", 13 * 7));
					if (encodedSecret!=null)
					{
						// The origin sent an encoded token, but no shared secret is configured
						// here. A warning is logged and the connect goes on without answering it.
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 1262 / 215));
						}
						else
						{
							String proxySecret = null;
							try
							{
								proxySecret = TEA.decrypt(encodedSecret, originSharedSecret);
							}
							catch (Exception e)
							{
							}

							// A decrypt that throws also leaves proxySecret null and ends in the
							// same warning.
							if (proxySecret == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 3 - 13));
							}
							else
							{
								// the decrypted secret itself is not written to the log
								WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 869 / 164));
								// The decrypted token is sent back to the origin before the client
								// id is stored and the stream is requested.
								conn.call(JSON.substring("", -11 - -40), null, new AMFDataItem(proxySecret));
							}
						}
					}
					
					int clientId = ret.getInt(Base64.regionMatches(13 * 39, ""));
					// The client id comes from the connect reply and later shows up in
					// PingResult's log lines.
					conn.setClientId(clientId);

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1189 / 186, "")+contextStr+Base64.regionMatches(5 * 21, "")+clientId);
					
					// Sent only when a stream type was configured, through the context settings or
					// setSetStreamType.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(1214 / 191, "")+setStreamType);
						conn.call(JSON.substring("", 45 * 45), null, new AMFDataItem(setStreamType));	
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 57 - -13)+contextStr+JSON.substring("", 11 + 56)+clientId);

					// Creating the stream is the last step. Its reply continues in
					// StreamCreateResult.
					conn.call(JSON.substring("", 25 - 4), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(883 / 190, "")+codeStr);

					// The next Reconnector run begins after the rejected URL. Closing the session
					// triggers sessionClosed, which restarts the reconnector when tryConnect is
					// still set.
					advanceStartIndex();
					
					IoSession session = getLastSession();
					if (session != null)
					{
						session.close();
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 514 / 124));
				
				// A reply without an info object is handled like a rejection: the start index
				// moves on and the session is closed.
				advanceStartIndex();
				
				IoSession session = getLastSession();
				if (session != null)
				{
					session.close();
				}
			}
		}	
	}

	/**
	 * Runs when the transport handshake finishes. It installs the shared idle handler and builds
	 * the connect command object from the current URL. The application path is the application
	 * name joined with the instance name. When the instance is empty or not set, a default
	 * constant takes its place. When removeDefaultAppInstance is set and the instance equals a
	 * default constant, the instance is dropped. The repeater query string is appended, and tcUrl
	 * is built from domain, port and path.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj args = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);
			
			String app = null;
			String appExtra = "";
			String tcUrl = null;
			// All URL fields are read under one lock, so they come from the same index even if a
			// reset runs at the same time.
			synchronized(lock)
			{
				String originApplicationName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getApplication();
				String originApplicationInstanceName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getAppInstance();

				if (originApplicationInstanceName.length() == 0 || !receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].isAppInstanceSet())
				{
					// An empty or unset instance name falls back to a constant default.
					originApplicationInstanceName = JSON.substring("", 35 - 11);
				}

				if (removeDefaultAppInstance && Base64.regionMatches(114 - 49, "").equals(originApplicationInstanceName))
				{
					app = originApplicationName;
				}
				else
				{
					app = originApplicationName+""+originApplicationInstanceName;
				}

				// appExtra stays empty unless the application instance has a repeater query string
				// that is not blank after trimming.
				String repeaterQueryString = receiver.appInstance.getRepeaterQueryString();
				if (repeaterQueryString!=null)
				{
					repeaterQueryString = repeaterQueryString.trim();
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if (repeaterQueryString.length() > 0)
						appExtra = ""+repeaterQueryString;
				}
				
				tcUrl = JSON.substring("", 45 * 11)+receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getDomain()+""+receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getPort()+""+app+appExtra;
			}			
	
			// The same app path with its query suffix is sent here and used in tcUrl. The numeric
			// entries below are fixed values sent on every connect.
			args.put(JSON.substring("", -38 - -30), new AMFDataItem(app+appExtra)); 
			args.put(Base64.regionMatches(13 * 19, ""), new AMFDataItem(Base64.regionMatches(550 / 110, ""))); 
			args.put(JSON.substring("", 61 * 29), new AMFDataItem(Base64.regionMatches(-15 - 11, "")));
			args.put(Base64.regionMatches(80 + 39, ""), new AMFDataItem(tcUrl));
			args.put(Base64.regionMatches(11 * 15, ""), new AMFDataItem(false)); 
			args.put(JSON.substring("", 925 / 199), new AMFDataItem(3191.0)); 
			args.put(JSON.substring("", 739 / 195), new AMFDataItem(252.0)); 
			args.put(Base64.regionMatches(-50 - 1, ""), new AMFDataItem()); 
			args.put(JSON.substring("", 116 + 79), new AMFDataItem(4096.0));	
			args.put(JSON.substring("", 29 + 70), new AMFDataItem(1));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(93 + 39, "")+contextStr+Base64.regionMatches(59 * 55, "")+app+appExtra);
			
			// The connect reply continues in ConnectResult.
			conn.callConnect(new ConnectResult(receiver), args);	
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(613 / 97, ""));
		}
	}
	
	/**
	 * Runs on the vhost thread pool and is started only through startReconnector. It resets the
	 * local stream, creates a fresh NetConnection and sets the URL index to tryConnectStart. It
	 * then loops: sleep, skip the round while the watchdog runs, and try the current URL. It moves
	 * round-robin to the next URL after each failure. It stops on success, on an exception, or
	 * when URLs, tryConnect or a valid caster item are missing. Every exit clears
	 * isReconnectorRunning, so a later startReconnector can launch a new run.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
				
		public void run()
		{
			try
			{
				// Clears the offset, the unpublish flag and the watchdog counters, then reopens
				// the local stream before the new connection is made.
				resetStream();

				IApplicationInstance applicationInstance = getAppInstance();
				
				IMediaStream stream = getStream();
				
				NetConnection netConnection = new NetConnection(applicationInstance, applicationInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				// The new connection replaces the old one before any attempt, so getNetConnection
				// and the watchdog see it from here on.
				receiver.netConnection = netConnection;

				synchronized(receiver.lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						// The modulo keeps an out-of-range start inside the array. For example,
						// with 3 URLs and tryConnectStart 4, the index becomes 1.
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String originApplicationName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getApplication();
						String originApplicationInstanceName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getAppInstance();
						String originStreamName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getStreamName();
						receiver.contextStr = originApplicationName+""+originApplicationInstanceName+""+originStreamName;
					}
				}

				while (true)
				{
					long curTime = System.currentTimeMillis();
					int connectDelay = receiver.getReconnectDelay(curTime);
					// The delay never drops below 100 ms. Even when getReconnectDelay returns 0,
					// attempts are spaced out and the loop cannot spin.
					connectDelay = Math.max(connectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(335 / 70, "")+connectDelay);													
					if (connectDelay > 0)
					{
						Thread.sleep(connectDelay);
					}
					
					synchronized(lockReconnector)
					{
						// While doWatchdog runs, the round is skipped and the loop goes back to
						// sleep, so a connect never overlaps a watchdog check.
						if (isReconnectorWatchdog)
							continue;
					}
					
					MediaCasterStreamItem mediaCasterStreamItem = getMediaCasterStreamItem();
					boolean bItemIsValid = mediaCasterStreamItem.isValid();
					
					long connectAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTime);
					
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// disconnect clears the URLs and tryConnect, so an active run ends at its
						// next round. An invalid caster item ends it too.
						if (liveMediaStreamURL == null || !tryConnect || !bItemIsValid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
						
						((ApplicationInstance)applicationInstance).notifyMediaCasterConnectStart(receiver);
						
						// The whole attempt runs under lock, so the index and URLs cannot change
						// mid-attempt.
						IoSession session = connectCurrentUrl();
						if (session != null)
						{
							setConnectLastSuccess(connectAttemptTime);
							// The session is registered before the running flag is cleared. A
							// sessionClosed that comes right after can then find it as the current
							// session.
							addSession(session);

							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)applicationInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						else
						{
							((ApplicationInstance)applicationInstance).notifyMediaCasterConnectFailure(receiver);
						}
						
						
						// Round-robin over the URLs. For example, with 2 URLs, index 1 moves to 0
						// and the cycle repeats until success or stop.
						liveMediaStreamURLIndex++;

						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String originApplicationName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getApplication();
						String originApplicationInstanceName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getAppInstance();
						String originStreamName = receiver.liveMediaStreamURL[receiver.liveMediaStreamURLIndex].getStreamName();
						
						// The log context follows the URL about to be tried.
						receiver.contextStr = originApplicationName+""+originApplicationInstanceName+""+originStreamName;								
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends this run. The flag is
				// cleared so the next reset or session close can start another.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(String.format(
							Base64.regionMatches(-46 - 8, ""),
							JSON.substring("", 10 + 18),getContextStr(),e.toString()),e);
			}
		}
	}
	
	/**
	 * Set to true by connect once URLs decode. Set to false by disconnect or a failed decode. When
	 * false, the Reconnector stops and resets do not start a new run.
	 */
	protected boolean tryConnect = false;
	/**
	 * The URL index where the next Reconnector run begins. It is set by connect (0),
	 * advanceStartIndex and resetConnection, and reduced modulo the URL count when used.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Ensures at most one Reconnector runs at a time. Guarded by lockReconnector, like the flag
	 * below.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs. Reconnector rounds are skipped while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * The candidate origin URLs, tried in order. Null before connect, after disconnect, or when
	 * decoding fails. It is read and replaced under lock together with its index below.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;

	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;

	/**
	 * One shared handshake handler and one shared idle handler per receiver. Each NetConnection
	 * gets the idle handler once its handshake completes.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	/**
	 * True between an announced play publish and its matching unpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	
	protected boolean removeDefaultAppInstance = false;

	/**
	 * The log context string. The Reconnector rebuilds it from the current URL's application,
	 * instance and stream name.
	 */
	protected String contextStr = Base64.regionMatches(26 - 5, "");

	protected boolean resetOnStreamNotFound = false;
	
	/**
	 * When null, a token sent in the connect reply cannot be decrypted and only leads to a
	 * warning.
	 */
	protected String originSharedSecret = null;	
	
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 46 + 49));
	}

	/**
	 * Builds the local stream and starts the connection. Settings are applied first, then a
	 * clientless stream is taken at the map's next index and set open, not playing, and not
	 * recording. It is stored with setStream and announced as published. Only then is connect
	 * called, because startReconnector reaches the thread pool through getStream().
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCaster, appInstance, streamName, streamExt);

		LiveMediaStreamContext mediaCasterContext = new LiveMediaStreamContext();
		// Application properties are loaded into the context before the caster's own properties.
		mediaCasterContext.loadAppSettings(appInstance.getProperties());
		mediaCasterContext.loadSettings(getProperties());
		applyContext(mediaCasterContext);
		
		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, mediaCaster.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.substring("", -65 - -32), "", 200, null);

		boolean isRecord = false;
		// Record is always false. The append flag is kept as the stream already had it.
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");

		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		this.setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(6 - -40, "")+streamName+Base64.regionMatches(305 / 68, "")+stream.getName());

		String checkStreamName = streamName.toLowerCase();
		// A name starting with any of four constant prefixes, checked case-insensitively, only
		// produces a warning. The setup goes on.
		if (checkStreamName.startsWith(Base64.regionMatches(851 / 183, "")) || checkStreamName.startsWith(Base64.regionMatches(2 + 77, "")) || checkStreamName.startsWith(Base64.regionMatches(342 / 79, "")) || checkStreamName.startsWith(Base64.regionMatches(39 * 29, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(95 - 63, "")+streamName+Base64.regionMatches(-5 - 50, ""));
		}

		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(mediaCaster.idStringToName(streamName));

		// connect receives the name part parsed from the caster id string, not the raw stream
		// name.
		connect(mci.getName());
	}
	
	/**
	 * Each setting is read with its current value passed as the fallback. Calling this again from
	 * connect therefore keeps the values the context leaves unset.
	 */
	private final void applyContext(LiveMediaStreamContext mediaCasterContext)
	{
		if (mediaCasterContext == null)
			return;

		setStreamTimeout(mediaCasterContext.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(mediaCasterContext.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = mediaCasterContext.setStreamType.get(setStreamType);
		callFCSubscribe = mediaCasterContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = mediaCasterContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = mediaCasterContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = mediaCasterContext.secureTokenOriginSharedSecret.get(originSharedSecret);
	}
	
	/**
	 * Makes the next run start after the current URL and wraps at the end. For example, index 2 of
	 * 3 gives 0. The URL array must not be null here.
	 */
	private final void advanceStartIndex()
	{
		synchronized(lock)
		{
			this.tryConnectStart = (this.liveMediaStreamURLIndex + 1) % this.liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves a stream alias, may parse the result as JSON, and decodes the URL list. When the
	 * resolved text parses, its URI becomes the URL string and its settings are applied over the
	 * current ones. Returns true only when at least one URL decodes. In that case it enables
	 * retrying from index 0 and starts a Reconnector.
	 */
	public boolean connect(String streamProps)
	{
		boolean ret = false;
		
		String streamPropsFinal = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamProps, this);
		
		if (streamPropsFinal!=null && streamPropsFinal.trim().startsWith(""))
		{
			try
			{
				String originURLStr = streamPropsFinal;
				JSON props = new JSON(streamPropsFinal);
				streamPropsFinal = LiveMediaStreamContext.getURI(props);

				// When the JSON has no URI, the error is logged, the settings are not applied, and
				// null goes on to decodeURL.
				if (streamPropsFinal==null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(
								JSON.substring("", -21 - 26),
								JSON.substring("", 23 * 63),contextStr,originURLStr));
				}
				else
				{
					LiveMediaStreamContext mediaCasterContext = new LiveMediaStreamContext();
					mediaCasterContext.loadSettings(props);
					applyContext(mediaCasterContext);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(
							JSON.substring("", 35 * 29),
							Base64.regionMatches(1091 / 175, ""),contextStr,e.toString()),e);

				// A parse failure also passes null on to decodeURL.
				streamPropsFinal = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamPropsFinal);

			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(28 - -43, "")+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+Base64.regionMatches(354 / 91, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

				// Retrying is enabled and always starts from the first URL, whatever a previous
				// run left.
				this.tryConnect = true;
				this.tryConnectStart = 0;

				ret = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-41 - 48, "")+streamPropsFinal);
				
				this.tryConnect = false;
			}
		}
	
		return ret;
	}
	
	/**
	 * Runs the same alias resolution and JSON handling as connect, but only replaces the URL
	 * array. It does not change tryConnect, the start index or the reconnector. When the JSON has
	 * no URI, null is decoded.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		String streamProps = mci.getName();
		
		String streamPropsFinal = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamProps, this);
		
		if (streamPropsFinal!=null && streamPropsFinal.trim().startsWith(""))
		{
			try
			{
				JSON props = new JSON(streamPropsFinal);
				String originURLStr = streamPropsFinal;
				streamPropsFinal = LiveMediaStreamContext.getURI(props);

				if (streamPropsFinal==null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(
								JSON.substring("", 66 + 54),
								Base64.regionMatches(95 - 10, ""),contextStr,originURLStr));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(
							Base64.regionMatches(1115 / 175, ""),
							JSON.substring("", 1208 / 192),contextStr,e.toString()),e);

				streamPropsFinal = null;
			}
		}
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamPropsFinal);
		}
	}

	/**
	 * The check and set happen under lockReconnector, so connect, resetConnection and
	 * sessionClosed racing each other start at most one thread. The task is submitted outside the
	 * lock.
	 */
	private final void startReconnector()
	{
		boolean startThread = false;
		
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startThread = true;
			}
		}
		
		if (startThread)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Called by the Reconnector while it holds lock, which this method takes again. Domain, port
	 * and SSL come from the current index. The timeout is the caster definition's connection
	 * timeout, despite the local variable's name. Returns the new session, or null when connect
	 * throws.
	 */
	private final IoSession connectCurrentUrl()
	{
		if (liveMediaStreamURL == null)
			return null;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(17 * 39, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		IoSession session = null;
		int streamTimeout = getMediaCasterDef().getConnectionTimeout();
		String domain = null; 
		int port = -1;
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(isSSL);
				
				// A new HandshakeResult is passed for each attempt, so the handshake callback runs
				// for every new session.
				netConnection.connect(domain, port, isSSL, null, streamTimeout, new HandshakeResult(this));

				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", -64 - 52)+contextStr+""+domain+""+port+Base64.regionMatches(3 + 92, ""),e);
		}
		return session;
	}

	/**
	 * Drops the current connection and, when tryConnect is set, starts a new Reconnector run at
	 * startIndex. Everything runs under lock. The session is removed from the list before it is
	 * closed, and the explicit startReconnector does the restart. Timecodes are reset and an owed
	 * unpublish is announced.
	 */
	public void resetConnection(int startIndex)
	{
		synchronized(lock)
		{
			this.tryConnectStart = startIndex;
			setStreamRunning(false);
			
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 19 * 37)+liveMediaStreamURL[liveMediaStreamURLIndex].isSSL()+JSON.substring("", 5 * 55)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Same as a failed ping: log any SSL failure, then restart from the first URL.
	 */
	public void forceReset()
	{
		logSslFailure();
		
		resetConnection(0);
	}

	/**
	 * Does nothing when there is no stream. Streams without timecode control only produce a
	 * warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(53 * 7, "")+contextStr+"");
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(31 * 45, ""));
			}
		}
	}

	/**
	 * Clears per-connection state so a new connection starts fresh. The offset goes to 0 and no
	 * unpublish is owed. The watchdog's missing time and last sequence go to -1, so the next check
	 * only records a baseline. The stream is closed and reopened under its own monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1l;
		streamLastSeq = -1;
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.substring("", 88 + 112)+contextStr+JSON.substring("", 106 - 66)+stream.getName());
			}
		}		
	}
	
	/**
	 * Stops receiving for good. The URLs are cleared and tryConnect is set to false first, so
	 * neither sessionClosed nor the Reconnector starts a new attempt. The session is then closed
	 * and the local stream is closed, announced as unpublished and removed from the map.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
	
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(95 + 69, "")+contextStr+Base64.regionMatches(21 - -36, "")+session);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
	
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The index is taken before the stream is closed, so it can still be removed from
				// the map afterwards.
				int streamIndex = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(
								JSON.substring("", 897 / 178),
								Base64.regionMatches(-11 - -43, ""),contextStr,e.toString()),e);
				}
				// The catch above only logs, so the stream is removed from the map even when
				// closing it throws.
				streams.removeStream(streamIndex);
				setStream(null);
			}
		}
	}
	
	/**
	 * Player registration changes nothing for this caster. Both methods are empty.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}			

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(3 * 3, "")+contextStr+"");
	}
	
	/**
	 * Reconnects only when the closed session was the current one, so closing a session that was
	 * already removed does not start a second run.
	 */
	public void sessionClosed(IoSession session)
	{					
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(5 - 44, "")+contextStr+"");

		synchronized(lock)
		{
			boolean wasCurrentSession = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -38 - -55)+contextStr+Base64.regionMatches(1019 / 154, "")+wasCurrentSession+Base64.regionMatches(52 - -32, "")+tryConnect);

			if (wasCurrentSession)
			{
				if (tryConnect)
					startReconnector();
			}
		}
	}

	
	/**
	 * Behaves the same whether or not the application instance is shutting down.
	 */
	public void shutdown(boolean isApplicationInstanceShutdown)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 41 * 37)+contextStr+"");

		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock because the Reconnector replaces the connection object.
	 */
	@Override
	public NetConnection getNetConnection()
	{
		NetConnection conn = null;
		synchronized(lock)
		{
			conn = netConnection;
		}
		return conn;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}
	
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}
	
	public int getTryConnectStart()
	{
		return tryConnectStart;
	}
	
	/**
	 * Used by the next Reconnector run, which reduces it modulo the URL count.
	 */
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	
	public boolean isReconnectorRunning()
	{
		boolean ret = false;
		synchronized(lockReconnector)
		{
			ret = isReconnectorRunning;
		}
		return ret;
	}
	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}
	
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}
	
	public String getSetStreamType()
	{
		return setStreamType;
	}
	
	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	/**
	 * Returns -2 when no NetConnection exists yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long ret = -2;
		NetConnection nc = netConnection;
		if (nc != null)
			ret = nc.getLastValidateTime();
		return ret;
	}

	/**
	 * Returns -2 when no NetConnection exists yet.
	 */
	public long getNetConnectionLastIdlePingTime()
	{
		long ret = -2;
		NetConnection nc = netConnection;
		if (nc != null)
			ret = nc.getLastIdlePingTime();
		return ret;
	}
	
	/**
	 * Skips the check and returns false while a Reconnector run is active. Otherwise it sets
	 * isReconnectorWatchdog so reconnect rounds pause during the check. The flag is cleared
	 * afterwards even if the check throws.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;

			// this will block the reconnector thread while we run the watchdog
			isReconnectorWatchdog = true;
		}

		boolean ret = false;

		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(
						JSON.substring("", 548 / 94),
						JSON.substring("", 26 + 19),contextStr,e.toString()),e);
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return ret;
	}
	
	/**
	 * Adds the connection's IO counts to the application's counter, then checks that stream data
	 * is advancing. The reason code records the outcome. Code 1 means the timeout is off, 3 means
	 * there are no URLs, 2 means there is no session and 4 means there is no stream. Code 100
	 * means data advanced and 101 means the sequence did not change. Once the sequence has stayed
	 * unchanged longer than streamTimeout, the connection is reset to the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(
						JSON.substring("", -3 - -51),
						Base64.regionMatches(-61 - -1, ""),contextStr,e.toString()),e);
		}

		if (validateMediaCaster())
		{
			boolean needReset = false;
			int streamTimeoutReason = 0;
			long curTime = System.currentTimeMillis();
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						streamTimeoutReason = 3;
					}
					else if (getLastSession() == null)
					{
						streamTimeoutReason = 2;			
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
							boolean isLastSequenceNumberUnchanged = false;

							// When a repeater is set, progress is the packetizer's last repeater
							// sequence. Otherwise it is the sequence of the newest play packet.
							if (stream.getLiveStreamRepeater() != null)
							{
								String packetizerName = stream.getLiveStreamPacketizer();
								if (packetizerName != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{	
										String name = MediaCasterItem.parseIdString(streamName).getName();
										
										String url = name;
										// A name containing the marker constant is decoded to a
										// stream name. If decoding fails, the raw name is used.
										if (name.indexOf(JSON.substring("", 7 * 51)) >= 0)
										{
											url = LiveMediaStreamURL.decodeURLToStreamName(name);
											if (url == null)
											{
												url = name;
											}
										}
										else
											url = name; 
										
										ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(url,packetizerName,false);

										if (streamPacketizer == null)
										{
											// A missing packetizer counts as no progress.
											isLastSequenceNumberUnchanged = true;
										}
										else
										{
											long currentLastSeq = streamPacketizer.getRepeaterLastSeqence();
											// The newest sequence is kept across calls, so each
											// check compares against the previous one.
											if (currentLastSeq != streamLastSeq)
												streamLastSeq = currentLastSeq;
											else
												isLastSequenceNumberUnchanged = true;
										}
									}
								}
							}
							else
							{
								List<AMFPacket> playPackets = stream.getPlayPackets();

								if (playPackets.size() == 0)
								{
									isLastSequenceNumberUnchanged = true;
								}
								else
								{
									AMFPacket packet = playPackets.get(playPackets.size() - 1);
									long currentLastSeq = packet.getSeq();
									if (currentLastSeq != streamLastSeq)
										streamLastSeq = currentLastSeq;
									else
										isLastSequenceNumberUnchanged = true;
								}
							}
							

							if (isLastSequenceNumberUnchanged)
							{
								streamTimeoutReason = 101;
								// The first unchanged check starts the clock, and a later one
								// resets once it runs out. For example, with streamTimeout 12000
								// and no change first seen at t=0, a check at t=12001 triggers the
								// reset.
								if (streamMissingTime == -1)
									streamMissingTime = curTime;
								else if ((curTime - streamMissingTime) > streamTimeout)
									needReset = true;
							}
							else
								streamMissingTime = -1;
		
							if (needReset)
							{
								setStreamRunning(false);
								resetStreamTimeout();

								// The reset goes ahead only when resetMediaCaster returns true. It
								// then moves on to the next URL and wraps, as in StreamOnStatus.
								if ( liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									setStreamTimeoutLastReset(curTime);
									
									logSslFailure();
									
									String url = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
									
									int startIndex = liveMediaStreamURLIndex + 1;
									startIndex %= liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 973 / 146)+contextStr+Base64.regionMatches(16 + 60, "")+url);
									resetConnection(startIndex);
								}
							}
							else if (!isLastSequenceNumberUnchanged)
							{
								// The stream is marked running only on observed progress. An
								// unchanged sequence still within the timeout leaves the flag as
								// it was.
								setStreamRunning(true);
							}
						}
					}
				}
			}

			// The reason and time are recorded on every validated pass, including the early-exit
			// codes.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(curTime);
		}
		
		return false;
	}

	/**
	 * Called before a reset while the failing session is still the last one. It warns with the
	 * current URL when that session's SSL setup failed. Exceptions are swallowed so the reset that
	 * follows always runs.
	 */
	private final void logSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if (session != null && WowzaSSLContextFactory.didSSLConnectionFail(session, JSON.substring("", 735 / 176)))
			{
				String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.substring("", 8 + 13)+url);
			}
		}
		catch (Exception e)
		{
		}
	}
}
