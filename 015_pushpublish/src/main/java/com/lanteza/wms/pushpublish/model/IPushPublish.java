/*
 * Defines the contract for one push-publish destination. A source stream on this server is sent to
 * a destination host, port and stream name. connect, disconnect and resetConnection drive the
 * link, and isConnected reports its state. init hands over the application instance, the source
 * stream and two parameter maps, and createPushPublishSession wraps the publisher in a session
 * object. Three counters report how many messages were attempted, retried and failed.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

public interface IPushPublish
{
	/**
	 * These are the possible results of getPushPublishType; PushPublishBase starts at
	 * PUSHPUBLISH_TYPE_UNKNOWN and never changes it itself.
	 */
	public static final int PUSHPUBLISH_TYPE_UNKNOWN = 0;
	public static final int PUSHPUBLISH_TYPE_RTMP = 1;
	public static final int PUSHPUBLISH_TYPE_RTP = 2;
	
	public abstract void connect();

	public abstract void disconnect();
	
	public abstract void resetConnection();

	public abstract WMSProperties getProperties();

	public abstract int getMapFileIndex();

	/**
	 * Takes the index as text; PushPublishBase parses it as a decimal int and ignores null.
	 */
	public abstract void setMapFileIndex(String mapIndex);

	public abstract String getSrcStreamName();

	public abstract void setSrcStreamName(String streamName);
	
	public abstract String getDstStreamName();
	
	public abstract void setDstStreamName(String streamName);
	
	public abstract void setStreamName(String streamName);
	
	public String getHostname();

	public abstract void setHost(String dstHostname);
	
	public abstract void setHostname(String dstHostname);
	
	public abstract void setDebugLog(boolean debugLog);

	public abstract int getPort();

	public abstract void setPort(int dstPort);
	
	public abstract void setPort(String dstPort);

	public abstract int getReconnectWaitTime();

	public abstract void setReconnectWaitTime(int reconnectWaitTime);
	
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> srcParameters, HashMap<String, String> saveParameters, boolean debugLog);
	
	public abstract int getPushPublishType();
		
	public IPushPublishSession createPushPublishSession();
    
	public abstract IMediaStream getSrcStream();
			
	public abstract void setSrcStream(IMediaStream srcStream);
	
	public abstract String getContextStr();
	
	public Boolean isConnected();
	
	public abstract long getMessagesAttemptedCount();
	
	public abstract long getMessagesRetriedCount();
	
	public abstract long getMessagesFailedCount();
}
