/*
 * Declares what the server exposes for one client connection. It covers the client's identity,
 * addresses and timing, its vhost, application and instance, and the streams it plays and
 * publishes. It also holds its access settings, I/O counters and the calls that settle a
 * connection attempt (accept, reject, redirect) or reach back to the client (call, ping,
 * subscribe). ConnectionHolder carries an IClient for counting, and IClientNotify listeners
 * receive one on each connect, disconnect, accept and reject.
 */
package com.lanteza.wms.client;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * One client connection (RTMP) to an application instance.
 */
public interface IClient
{
	public void reparentClient(IVHost vhost);

	public int getClientId();

	public void shutdownClient();

	public void touch();

	public boolean isConnected();

	public WMSProperties getProperties();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	/**
	 * Three response objects, one each for a stream's audio, video and data, looked up for the
	 * given IMediaStream.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public int getPlayStreamCount();

	public int getPublishStreamCount();

	/**
	 * Raw List types: the interface does not state the element type, so callers cast what they
	 * take out.
	 */
	public List getPlayStreams();

	public List getPublishStreams();

	public ResponseFunctions getRespFunctions();

	public String getFlashVer();

	public void setFlashVer(String flashVer);

	public String getStreamType();

	public void setStreamType(String streamType);

	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	/**
	 * Accepts the pending connection attempt; the overloads add either a message string or a whole
	 * AMF response object.
	 */
	public void acceptConnection();

	public void acceptConnection(String message);

	public void acceptConnection(AMFData responseObj);

	/**
	 * Rejects the pending connection attempt; the overloads take a message string or an AMF
	 * response object, optionally preceded by a description.
	 */
	public void rejectConnection();

	public void rejectConnection(String message);

	public void rejectConnection(AMFData responseObj);

	public void rejectConnection(String description, String message);

	public void rejectConnection(String description, AMFData responseObj);

	/**
	 * Sends the client to destination instead; the overloads add a description and then either a
	 * message string or an AMF response object.
	 */
	public void redirectConnection(String destination);

	public void redirectConnection(String destination, String description);

	public void redirectConnection(String destination, String description, String message);

	public void redirectConnection(String destination, String description, AMFData responseObj);

	public IVHost getVHost();

	/**
	 * Invokes functionName on the client with any number of parameters, handing the outcome to the
	 * given IModuleCallResult; the one-argument form passes only the function name.
	 */
	public void call(String functionName, IModuleCallResult onResult, Object... params);

	public void call(String functionName);

	public String getIp();

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public void clearFastPlaySettings();

	public void setThreadContext();

	/**
	 * Takes an IModulePingResult callback and returns an int.
	 */
	public int ping(IModulePingResult onPingResult);

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public void setShutdownClient(boolean shutdownClient);

	public long getConnectTime();

	public long getPingRoundTripTime();

	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	/**
	 * Three overloads locate a stream's file: by name alone, by name and extension, or by name,
	 * extension and the makePath flag.
	 */
	public File getStreamFile(String streamName);

	public File getStreamFile(String streamName, String streamExt);

	public File getStreamFile(String streamName, String streamExt, boolean makePath);

	public int getBufferTime();

	public void setBufferTime(int bufferTime);

	public AMFObj getResponseAMFObj(int responseIndex);

	public String getQueryStr();

	public String getReferrer();

	public String getPageUrl();

	public String getUri();

	public int getProtocol();

	public HostPort getServerHostPort();

	public boolean isSecure();

	public boolean isSSL();

	public int getIdleFrequency();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * The shared object and stream access settings below are plain strings, each with its own
	 * getter and setter.
	 */
	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public ClientWriteListener getWriteListener();

	/**
	 * Two forms of the same call: the attributes under key are given either as an AMF object or as
	 * a string.
	 */
	public void addAcceptConnectionAttribute(String key, AMFDataObj attributes);

	public void addAcceptConnectionAttribute(String key, String attributes);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String originUrl);

	public int getPingTimeout();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public boolean isLiveRepeater();

	public boolean isFlashVersionH264Capable();

	public boolean isFlashVersion90115();

	public boolean isFlashVersion10();

	public boolean isFlashMediaLiveEncoder();

	/**
	 * Takes the minimum version as an int array and returns an int, unlike the boolean version
	 * checks around it.
	 */
	public int testFlashVersion(int minVersion[]);

	public boolean isObjectEncodingAMF3();

	public boolean isObjectEncodingAMF0();

	public void setObjectEncoding(int objectEncoding);

	public int getObjectEncoding();

	public RTPStream getRTPStream();

	public boolean isEncrypted();

	public void setAcceptConnectionObj(AMFData responseObj);

	public void setAcceptConnectionExObj(AMFDataObj responseObj);

	public void setAcceptConnectionDescription(String acceptConnectionDescription);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ElapsedTimer getElapsedTime();

	public int getLiveRepeaterCapabilities();

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities);

	/**
	 * Subscriptions are made and dropped by stream name; one form also names a media caster, and
	 * fcUnSubscribeAll takes no name.
	 */
	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribeAll();

	public void fcUnSubscribe(String streamName);

	public boolean isValidateFMLEConnections();

	public void setValidateFMLEConnections(boolean validateFMLEConnections);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public boolean isSendCloseOnRejectConnection();

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection);
}
