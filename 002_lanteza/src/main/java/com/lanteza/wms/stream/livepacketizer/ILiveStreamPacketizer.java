/*
 * Declares a packetizer that init ties to a stream name, a packetizer name, an application
 * instance and a LiveStreamPacketizerItem, and that receives the stream's packets through
 * handlePacket. Like ILiveStreamDvrRecorder, it has getAndSetStartStream, startStream,
 * resetStream, isActive and touch. Its own members are a repeater-edge flag with
 * getRepeaterLastSeqence, a numeric id, and separate switches for packetizing audio, video and
 * data.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void shutdown();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public boolean isActive();
	public void touch(long timeElapsed);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
}
