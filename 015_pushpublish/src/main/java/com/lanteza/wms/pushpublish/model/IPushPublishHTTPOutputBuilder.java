/*
 * Supplies what an HTTP push-publish sender needs from one stream: source and destination names,
 * the ingress domain, port and path, timeouts and a retry limit. It also provides hooks that read
 * chunk ids and target durations from a live stream packetizer, build an output item, send it
 * through an HTTPByteWriter and hand out a per-packetizer lock object.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder 
{
	IApplicationInstance getAppInstance();
	boolean isDebugLog();
	boolean isHttpWriterDebug();
	String getSrcStreamName();
	String getDstStreamName();
	String getLiveStreamPacketizerName();
	int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	String getIngressDomain();
	int getIngressPort();
	String getIngressPath();
	int getConnectionTimeout();
	int getReadWriteTimeout();
	int getMaxRetries();
	void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
	PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int mt);
	void sendOutput(PushPublishHTTPOutputItem srcBuf, HTTPByteWriter httpByteWriter, int chunkDurationTarget);
	Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer);
}
