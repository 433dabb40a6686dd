/*
 * Adds overloads of the two lookups that take the requester as a third argument: four play
 * overloads that differ only in that argument's type, and one stream overload for a media caster.
 * Since the play overloads are all reference types, a call passing a bare null as the third
 * argument does not compile until the null is cast to one of them.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Name alias provider that is also told who asks: an RTMP client, an HTTP session, an RTP session,
 * a live stream packetizer or a media caster.
 */
public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);

	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);

	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);

	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);

	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
