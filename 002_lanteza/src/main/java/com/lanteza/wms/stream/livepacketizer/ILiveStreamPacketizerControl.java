/*
 * One yes-or-no check, made from a packetizer name and a stream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String liveStreamPacketizerName, IMediaStream stream);
}
