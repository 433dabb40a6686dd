/*
 * Holds the state of one outgoing RTMP connection and queues what it sends. Connect, other
 * commands and pings are built as ResponseFunction objects and added to respFunctions, and doIdle
 * then has the session's idle handling run at once. Answers come back in three ways: through
 * callResults by transaction id, through pingResults by ping id, or through the callbacks map by
 * command name. Each stream that is registered or publishing gets three consecutive chunk stream
 * slots in respAMFObjs from index 5, and frees them once it is in neither list. Byte and message
 * counters, leftover bytes and partly read messages are kept here for the reading side.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * An outgoing RTMP connection from an application instance to another server. The session is
 * opened by the vhost's NetConnectionConnection; NetConnectionAdapter does the handshake and
 * reads and writes the messages, with the state kept here.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step of nextConfirmBytesReceived: it starts at this value and grows by it each time, so
	 * 625500, then 1251000, and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Milliseconds between the keep-alive pings sent by checkLastIdlePing.
	 */
	public static final long IDLE_PING_INTERVAL = 15000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	private String streamType = null;
	private int objectEncoding = 0;
	private IoSession session = null;
	private boolean ssl = false;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	/**
	 * Handshake progress; connect resets it to 0, and checkLastIdlePing sends pings only once it
	 * reaches at least 2.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Base of all ping times and ids; connect resets it, so ping ids restart from small numbers on
	 * each new connection.
	 */
	private long connectTime = System.currentTimeMillis();

	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	/**
	 * Stays -1 until the first checkLastIdlePing after the handshake, which only records the time.
	 */
	private long lastIdlePingTime = -1;

	/**
	 * Both chunk sizes start at 128 bytes; the receiving one is changed through
	 * setReceiveChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	/**
	 * Per chunk stream id slots, one list for reading and one for writing; the constructor makes
	 * slots 0 to 4, and stream slots follow them.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the first of its three slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> respAMFIndexes = new HashMap<IMediaStream, Integer>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Messages whose body is not complete yet, keyed by chunk stream id.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	/**
	 * Bytes received but not processed yet, kept from one read to the next.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;

	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Fills slots 0 to 4 with null so that set() works on them; only slots 3 and 4 get write
		// objects now, and getResponseAMFObj creates the others on demand.
		for (int i = 0; i <= 4; i++)
		{
			reqAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Opens the session to host:port; the handshake follows, then handshakeResult is called.
	 */
	public IoSession connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult handshakeResult)
	{
		return connect(host, port, isSSL, sslConfig, timeout, handshakeResult, null);
	}

	public IoSession connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult handshakeResult, String bindAddress)
	{
		this.ssl = isSSL;
		// A null handshakeResult keeps the one set earlier, so a reconnect can reuse it.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		// The handshake counter and the ping time base are reset before the new session is opened.
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost) appInstance.getVHost();
		// The vhost's NetConnectionConnection opens the session for this object; the returned
		// session is then used for writes, idle handling and close.
		session = vhost.getNetConnectionConnection().connect(this, host, port, isSSL, sslConfig, timeout, null, bindAddress);
		return session;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// Reads the field once, so the null check and the close act on the same session.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
		// Drops the messages that were queued but not written yet.
		respFunctions.clear();
	}

	/**
	 * Has the session handled as idle now, which writes the messages waiting.
	 */
	public void doIdle()
	{
		IoSession ioSession = session;
		if (ioSession == null)
			return;

		// Normally the idle event is fired at once on the filter chain. When the session's handler
		// is already running (getInHandler above 0), a null entry is queued on the session info
		// instead, and the idle event is not fired here.
		boolean fireIdleImmediate = true;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(-37 - (-33), ""));
		if (rtmpSessionInfo != null)
		{
			// Locked on the session, so the getInHandler check and the queueing happen as one
			// step.
			synchronized (ioSession)
			{
				if (rtmpSessionInfo.getInHandler() > 0)
				{
					rtmpSessionInfo.addMessageQueue(null);
					fireIdleImmediate = false;
				}
			}
		}
		// The idle count of the session grows in both cases.
		if (fireIdleImmediate)
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		((BaseIoSession) ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	/**
	 * The client id the other side gave this connection.
	 */
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Type of the streams created for this connection (null: the stream map's default).
	 */
	public String getStreamType()
	{
		return streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	/**
	 * Read from the vhost on each call; it is not stored here.
	 */
	public int getIdleFrequency()
	{
		return ((VHost) appInstance.getVHost()).getNetConnectionIdleFrequency();
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	/**
	 * The stream that receives the media of this connection whatever its message stream id.
	 */
	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	/**
	 * Sends the connect command; args is its command object, params the optional arguments after it.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectArgs, Object... params)
	{
		ResponseFunction function = new ResponseFunction(this);
		// Transaction id 0 means no answer is awaited; otherwise callResults gives the id that
		// links the answer to result.
		int transactionId = (result == null) ? 0 : callResults.add(result);
		function.createDefaultMessage("connect", transactionId);
		// Body entry 2 holds the command object; params are converted and appended after it.
		if (connectArgs != null)
			function.setBody(2, connectArgs);
		AMFData[] values = AMFUtils.convertParams(params);
		if (values != null)
		{
			for (AMFData value : values)
				function.addBody(value);
		}
		// The message is queued first, and then doIdle has it written.
		respFunctions.add(function);
		doIdle();
	}

	public void call(String functionName, INetConnectionCallResult result, Object... params)
	{
		callInternal(functionName, 0, result, params);
	}

	/**
	 * Sends a command on the message stream of a stream (play, publish...).
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// Stream commands go on the stream's src id; a null stream falls back to 0, the connection
		// level.
		callInternal(functionName, (stream == null) ? 0 : stream.getSrc(), result, params);
	}

	/**
	 * Follows the same steps as callConnect, but takes any command name and a src id; nothing is
	 * written until doIdle runs at the end.
	 */
	private void callInternal(String functionName, int src, INetConnectionCallResult result, Object[] params)
	{
		ResponseFunction function = new ResponseFunction(this);
		int transactionId = (result == null) ? 0 : callResults.add(result);
		function.createDefaultMessage(functionName, transactionId);
		function.setSrc(src);
		AMFData[] values = AMFUtils.convertParams(params);
		if (values != null)
		{
			for (AMFData value : values)
				function.addBody(value);
		}
		respFunctions.add(function);
		doIdle();
	}

	public void registerCallback(String functionName, INetConnectionCallback callback)
	{
		// A second registration under the same name replaces the first; the map is locked because
		// handleCallback reads it too.
		synchronized (callbacks)
		{
			callbacks.put(functionName, callback);
		}
	}

	/**
	 * Calls the callback registered for the command the other side sent.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		// Messages that are empty or do not start with a string name are ignored without any log
		// entry.
		if (message == null || message.size() == 0 || message.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;

		String name = message.getString(0);
		INetConnectionCallback callback = null;
		synchronized (callbacks)
		{
			callback = callbacks.get(name);
		}
		if (callback != null)
		{
			// Errors thrown by the callback are logged here and not rethrown.
			try
			{
				callback.onCallback(this, function, message);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnection.class).error("NetConnection.handleCallback: " + name, e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: no callback: " + name);
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Sends a ping (user control event 6 with the time since connecting); result receives
	 * the answer or the timeout. Returns the ping id.
	 */
	public int ping(INetConnectionPingResult result)
	{
		// Example: 5000 ms after connect, pingTime is 5000 and so is pingId; the cast keeps only
		// the low 32 bits, so after 2^31 ms the id turns negative.
		long pingTime = System.currentTimeMillis() - connectTime;
		int pingId = (int) (pingTime & 0xFFFFFFFFL);
		// The last four bytes carry pingId, high byte first.
		byte[] message = new byte[] {
			0x02, 0, 0, 0, 0, 0, 6, 0x04, 0, 0, 0, 0,
			0, 6, (byte) (pingId >> 24), (byte) (pingId >> 16), (byte) (pingId >> 8), (byte) pingId };
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(message);
		// The ping is registered before it is queued, so its entry exists before any answer can be
		// read.
		pingResults.add(pingTime, pingId, result);
		respFunctions.add(function);
		doIdle();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		// Passes the answer to the pingResults entry with that id.
		pingResults.handleResult(this, pingId, success);
	}

	public void checkPingTimeout()
	{
		IoSession ioSession = session;
		// While bytes are still queued for writing, the check is skipped, so a ping still waiting
		// behind them is not timed out.
		if (ioSession != null && ioSession.getScheduledWriteBytes() > 0)
			return;
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Keeps the connection alive: a ping every IDLE_PING_INTERVAL once the handshake is done.
	 */
	public void checkLastIdlePing()
	{
		// Does nothing without a session or before the handshake reaches 2.
		if (session == null || handshake < 2)
			return;
		long now = System.currentTimeMillis();
		// The first call after the handshake only starts the clock. Example: calls at 0, 14000 and
		// 15000 ms send one ping, at 15000.
		if (lastIdlePingTime < 0)
		{
			lastIdlePingTime = now;
			return;
		}
		if (now - lastIdlePingTime >= IDLE_PING_INTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void registerStream(IMediaStream stream)
	{
		// registeredStreams is also the lock for publishStreams, so a check across both lists sees
		// one state.
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
			allocateRespAMFObjs(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
			// The slots stay while the stream still publishes; they are freed only when the stream
			// is in neither list.
			if (!publishStreams.contains(stream))
				releaseRespAMFObjs(stream);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Adds no duplicates; allocateRespAMFObjs returns early for a stream that already has
			// slots.
			if (!publishStreams.contains(stream))
				publishStreams.add(stream);
			allocateRespAMFObjs(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			publishStreams.remove(stream);
			if (!registeredStreams.contains(stream))
				releaseRespAMFObjs(stream);
		}
	}

	/**
	 * Three chunk streams (data, audio, video) per stream, from index 5 on.
	 */
	private void allocateRespAMFObjs(IMediaStream stream)
	{
		synchronized (respAMFObjs)
		{
			// A stream keeps its first group of slots, so calling this twice allocates nothing
			// new.
			if (respAMFIndexes.containsKey(stream))
				return;
			int i = 5;
			// Groups start at 5, 8, 11 and so on, and the first group whose first slot is empty is
			// reused. Example: with one stream at 5 to 7 and a list of size 8, i becomes 8 and the
			// list grows to 11.
			while (i + 2 < respAMFObjs.size() && respAMFObjs.get(i) != null)
				i += 3;
			// Grows the list with nulls so that set() can reach index i+2.
			while (respAMFObjs.size() < i + 3)
				respAMFObjs.add(null);
			respAMFIndexes.put(stream, Integer.valueOf(i));
			for (int j = 0; j < 3; j++)
				respAMFObjs.set(i + j, new AMFObj(i + j, objectEncoding));
		}
	}

	private void releaseRespAMFObjs(IMediaStream stream)
	{
		synchronized (respAMFObjs)
		{
			Integer index = respAMFIndexes.remove(stream);
			if (index != null)
			{
				// The slots are set to null, not removed, so the indexes of other streams stay
				// valid and the group can be reused.
				for (int j = 0; j < 3; j++)
					respAMFObjs.set(index.intValue() + j, null);
			}
		}
	}

	/**
	 * Offset 0 is data, 1 is audio and 2 is video; returns null when the stream has no slots.
	 */
	private AMFObj getRespAMFObj(IMediaStream stream, int offset)
	{
		synchronized (respAMFObjs)
		{
			Integer index = respAMFIndexes.get(stream);
			return (index == null) ? null : respAMFObjs.get(index.intValue() + offset);
		}
	}

	/**
	 * Grows the list up to index and creates the object on first use, so any chunk stream id gets
	 * a write object.
	 */
	public AMFObj getResponseAMFObj(int index)
	{
		synchronized (respAMFObjs)
		{
			while (respAMFObjs.size() <= index)
				respAMFObjs.add(null);
			AMFObj amfObj = respAMFObjs.get(index);
			if (amfObj == null)
			{
				amfObj = new AMFObj(index, objectEncoding);
				respAMFObjs.set(index, amfObj);
			}
			return amfObj;
		}
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 2);
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer chunkStreamId, RequestFunction function)
	{
		partialFunctions.put(chunkStreamId, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int start, int count)
	{
		// A leftOverCID of -1 means no chunk stream continues.
		setLeftOverData(data, start, count, -1);
	}

	/**
	 * Keeps bytes not processed yet (and, for the server's own protocol over RTMP, the chunk stream
	 * whose body continues).
	 */
	public void setLeftOverData(byte[] data, int start, int count, int leftOverCID)
	{
		// The bytes are copied, so the caller's buffer can be reused; with null data the earlier
		// bytes stay and only leftOverCID is set.
		if (data != null)
		{
			leftOverData = new byte[count];
			System.arraycopy(data, start, leftOverData, 0, count);
		}
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	/**
	 * Adds to ioPerf what totalIOPerformance gained since the last call, then keeps a snapshot as
	 * the new baseline; the clone keeps later increments out of that baseline.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter cloneIOPerf = totalIOPerformance.clone();
		ioPerf.addDifference(cloneIOPerf, lastTotalIOPerformance);
		lastTotalIOPerformance = cloneIOPerf;
		return totalIOPerformance;
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	/**
	 * Counts bytes as they arrive; packetComplete counts the message once it is whole.
	 */
	public long incrementTotalInBytes(int bytes)
	{
		return totalIOPerformance.incrementBytesIn(bytes);
	}

	/**
	 * Counts a message received (its bytes were counted on arrival).
	 */
	public void packetComplete()
	{
		totalIOPerformance.incrementMessagesIn();
	}

	public long incrementTotalOutBytes(int bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	public long incrementMediaInBytes(int bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementMediaOutBytes(int bytes, int count)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, count);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold one step, for example from 625500 to 1251000, and returns the new value.
	 */
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
}
