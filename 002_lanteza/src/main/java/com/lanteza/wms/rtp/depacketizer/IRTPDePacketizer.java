package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length);
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length);
	public RTPReceiverReportHandler getReceiverReportHandler();
}
