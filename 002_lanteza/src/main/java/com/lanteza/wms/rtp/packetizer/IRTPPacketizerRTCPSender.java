/*
 * Contract for the RTCP sender of a packetizer. init is called to bind the sender to an
 * application instance, an RTP session and a packetizer. sendRTCP is then called with the output
 * stream, the track and the packet, and returns an int count of what it sent.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);
	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
