package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
