/*
 * Exposes the state and operations of one such connection. Its parts are: the owning application
 * instance, ids, and the streams registered or published over it; protocol, WOWZ session and
 * handshake state; idle handling with a frequency and a doIdle hook. It also covers function calls
 * with result and callback registries, pings with timeout checks, a validation time and flag, and
 * RTMP response objects and functions. Send and receive chunk sizes, partial request functions,
 * leftover bytes and received-byte counters complete it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outgoing RTMP connection from an application instance to another server (live
 * repeating, push publishing).
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public String getStreamType();

	public int getObjectEncoding();

	public boolean isSSL();

	public int getProtocol();

	public void setProtocol(int protocol);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public int getHandshake();

	public void setHandshake(int handshake);

	public INetConnectionCallResult getHandshakeResult();

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	public void doIdle();

	public INetConnectionPublisher getPublishHandler();

	public void close();

	/**
	 * callConnect takes its connect arguments as an AMFDataObj plus extra parameters. call comes
	 * in two forms, with and without a target IMediaStream.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectArgs, Object... params);

	public void call(String functionName, INetConnectionCallResult result, Object... params);

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult result, Object... params);

	public void registerCallback(String functionName, INetConnectionCallback callback);

	public void handleCallback(RequestFunction function);

	public NetConnectionCallResults getCallResults();

	public int ping(INetConnectionPingResult result);

	public void handlePingResult(int pingId, boolean success);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void addPublishStreams(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	/**
	 * Response objects are fetched by index, or per IMediaStream separately for audio, video and
	 * data.
	 */
	public AMFObj getResponseAMFObj(int index);

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public ResponseFunctions getRespFunctions();

	public int getSendChunkSize();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public List<AMFObj> getReqAMFObjs();

	/**
	 * Partial functions are keyed by chunk stream id, as addPartialFunction's Integer key shows,
	 * and clearPartialFunctions empties them.
	 */
	public Map<Integer, RequestFunction> getPartialFunctions();

	public void addPartialFunction(Integer chunkStreamId, RequestFunction function);

	public void clearPartialFunctions();

	public byte[] getLeftOverData();

	public int getLeftOverCID();

	/**
	 * Leftover data is given as a slice of data by start and count. It can be tagged with a
	 * leftOverCID, which getLeftOverCID returns.
	 */
	public void setLeftOverData(byte[] data, int start, int count);

	public void setLeftOverData(byte[] data, int start, int count, int leftOverCID);

	public void clearLeftOverData();

	public long getTotalInBytes();

	public long getNextConfirmBytesReceived();

	public long incrementNextConfirmBytesReceived();

	public void packetComplete();
}
