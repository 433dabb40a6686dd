/*
 * The create and init callbacks get the packetizer and its stream name; destroy gets only the
 * packetizer.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
}
